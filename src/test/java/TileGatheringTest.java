import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tile gathering (screen 24) after a new game made by keys up to the store, entered as a trail
 * script enters it (opcode 23 from the trail's screen 14), played on keys: the player steps over
 * the map of difficulty 0 ("/7" 15: pickups at cells 9, 19, 28, 32), picks up the counted tiles
 * and gets the gold in the results, which lead back to the trail's loader. The time test leaves
 * the game on its results; the game on keys leaves it on the trail's loader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TileGatheringTest {

    @BeforeClass
    public static void start() throws Exception {
        new NewGameTest().a_newGameWithTypedNameAndMonthReachesTheStoreWithThePriceChosen();
    }

    private static Field field(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int intOf(String name) throws Exception {
        return (Integer) field(name).get(null);
    }

    /** With the loop held, the trail's screen change; then keys through the title and tutorial. */
    private static void enter() throws Exception {
        Util.state = 1;
        Thread.sleep(200);
        for (Method m : GameState.class.getDeclaredMethods()) {
            if (m.getName().equals("setScreen") && m.getParameterTypes()[1] == int.class) {
                m.setAccessible(true);
                m.invoke(null, 14, 0);
                m.invoke(null, 24, 0);
            }
        }
        Util.state = 0;
        MidletHost.await(() -> intOf("stage") >= 5, 10);
        for (long end = System.currentTimeMillis() + 10000;
                GameState.gameMode != 37 && System.currentTimeMillis() < end;) {
            MidletHost.fire();
        }
        assertEquals(37, GameState.gameMode);
    }

    /** Steps one cell for each key (device keys, or letters the key handlers remap). */
    private static void walk(int... keys) throws InterruptedException {
        for (int key : keys) {
            MidletHost.press(key);
        }
    }

    @Test
    public void a_theTimeLimitEndsTheGame() throws Exception {
        enter();
        long left = (Long) field("comboTimer2").get(null);
        assertTrue(left > 50000L && left <= 60000L);
        field("comboTimer2").set(null, 1000L);
        MidletHost.await(() -> GameState.gameMode == 38, 5);
        assertEquals(0, intOf("currentCount"));
        assertEquals(0, GameState.vars[17]);
        assertEquals(0, GameState.vars[13]);
    }

    @Test
    public void b_withKeysThePlayerPicksUpEveryCountedTileAndTheResultsPayTheTrail()
            throws Exception {
        int gold = GameState.stats[12];
        enter();
        int right = MidletHost.action(Canvas.RIGHT), left = MidletHost.action(Canvas.LEFT);
        int down = MidletHost.action(Canvas.DOWN);
        // from cell 7 to cell 9, on 'g' (keypad 6)
        walk('g', 'g');
        MidletHost.await(() -> intOf("currentCount") == 1, 5);
        assertEquals(-1, GameState.mapCells[9]);
        assertEquals(1, ((int[]) field("statistics").get(null))[12]);
        // 19, then 28, then 32: every tile 18 of the map
        walk(left, left, down, down);
        MidletHost.await(() -> intOf("currentCount") == 2, 5);
        walk(down, right, right, right);
        MidletHost.await(() -> intOf("currentCount") == 3, 5);
        walk(left, left, down);
        MidletHost.await(() -> GameState.gameMode == 38, 5);
        assertEquals(4, intOf("currentCount"));
        // over the goal of 3, and the next difficulty
        assertEquals(2, GameState.vars[17]);
        assertEquals(1, GameState.vars[13]);
        for (long end = System.currentTimeMillis() + 10000;
                GameState.screenId == 24 && System.currentTimeMillis() < end;) {
            MidletHost.fire();
        }
        MidletHost.awaitScreen(13);
        Util.state = 1;
        // 5 gold a tile
        assertEquals(gold + 4 * 5, GameState.stats[12]);
        assertEquals(0, GameState.vars[46]);
    }
}
