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
 * Hunting (screen 20) after a new game made by keys up to the store, entered as a trail script
 * enters it, played on keys: animals shot and caught against the level's goal and time, the
 * results, and back to the trail with the food. The time test leaves the game on the results,
 * where a new hunt may start; the hunt on keys leaves it on the trail's loader, which the trail's
 * own job takes on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HuntingTest {

    @BeforeClass
    public static void start() throws Exception {
        new NewGameTest().a_newGameWithTypedNameAndMonthReachesTheStoreWithThePriceChosen();
    }

    private static Field field(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String name) throws Exception {
        return field(name).get(GloftOTGR.game);
    }

    private static int intOf(String name) throws Exception {
        return (Integer) get(name);
    }

    private static void call(String name, Object... args) throws Exception {
        for (Method m : GameState.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length
                    && (args.length < 2 || m.getParameterTypes()[1] == int.class)) {
                m.setAccessible(true);
                m.invoke(null, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * With the loop held: hunting level `level` and the trail's screen change (script opcode 23).
     * Then the key that ends the loading and the one that closes the level's title.
     */
    private static void enterHunt(int level) throws Exception {
        Util.state = 1;
        Thread.sleep(200);
        ((int[]) get("vars"))[11] = level;
        call("setScreen", 20, 0);
        Util.state = 0;
        MidletHost.await(() -> intOf("stage") == 7, 10);
        MidletHost.fire();
        MidletHost.fire();
        MidletHost.await(() -> GameState.gameMode == 15, 5);
    }

    /** Presses a key for one frame. */
    private static void tap(int gameAction) throws InterruptedException {
        int key = MidletHost.action(gameAction);
        GloftOTGR.game.keyPressed(key);
        GloftOTGR.game.keyReleased(key);
        Thread.sleep(70);
    }

    @Test
    public void withKeysTheHuntEndsInResultsCountingTheAnimalsShotAndTheFoodReachesTheParty()
            throws Exception {
        int food0 = GameState.stats[1], hunts = GameState.stats[26];
        enterHunt(1);
        int shot = 0;
        int[] seen = new int[5];
        for (long end = System.currentTimeMillis() + 60000;
                GameState.gameMode == 15 && System.currentTimeMillis() < end;) {
            int[][] state = (int[][]) get("animalState");
            int[][] rect = (int[][]) get("animalRect");
            int[] aim = (int[]) get("aimRect");
            int target = -1;
            for (int i = 0; i < 5; i++) {
                if (state[i][1] == 6 && seen[i] != 6) {
                    shot++;
                }
                seen[i] = state[i][1];
                // on screen, walking, resting, fleeing or down (6, caught first)
                if (state[i][1] >= 2 && state[i][1] <= 6 && rect[i][0] >= 0 && rect[i][1] >= 0
                        && rect[i][0] < Util.screenWidth && (target < 0 || state[i][1] == 6)) {
                    target = i;
                }
            }
            int aimState = intOf("aimState");
            if ((aimState == 2 || aimState == 4) && intOf("healthState") == 0) {
                // over an animal: shoot it, or over a fallen one: go and catch it
                tap(Canvas.FIRE);
            } else if (target >= 0) {
                int dx = rect[target][0] + rect[target][2] / 2 - aim[0] - aim[2] / 2;
                int dy = rect[target][1] + rect[target][3] / 2 - aim[1] - aim[3] / 2;
                tap(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Canvas.RIGHT : Canvas.LEFT)
                        : (dy > 0 ? Canvas.DOWN : Canvas.UP));
            } else {
                Thread.sleep(60);
            }
        }
        assertEquals(17, GameState.gameMode);
        // animals are still on the results: one shot in the last frame of play counts too
        int[][] state = (int[][]) get("animalState");
        for (int i = 0; i < 5; i++) {
            if (state[i][1] == 6 && seen[i] != 6) {
                shot++;
            }
        }
        assertEquals(intOf("goalScore"), intOf("currentCount"));
        int[] statistics = (int[]) get("statistics");
        int[] rows = (int[]) get("rowStatIds");
        MidletHost.await(() -> intOf("rowsFilled") == rows.length, 20);
        // the row of animals shot
        assertEquals(shot, statistics[6]);
        assertEquals(shot, ((int[]) get("curStats"))[6]);
        int food = statistics[8];
        assertTrue(food > 0);
        for (long end = System.currentTimeMillis() + 5000;
                GameState.screenId == 20 && System.currentTimeMillis() < end;) {
            MidletHost.fire();
        }
        MidletHost.awaitScreen(13);
        Util.state = 1;
        assertEquals(food0 + food, GameState.stats[1]);
        // one hunt more, and the next level
        assertEquals(hunts + 1, GameState.stats[26]);
        assertEquals(2, ((int[]) get("vars"))[11]);
    }

    @Test
    public void timeLimitEndsTheHunt() throws Exception {
        enterHunt(1);
        // the level's 60 s run down in play; cut short
        long left = (Long) get("comboTimer2");
        assertTrue(left > 50000L && left < 60000L);
        field("comboTimer2").set(null, 1000L);
        MidletHost.await(() -> GameState.gameMode == 17, 5);
        assertEquals(0, intOf("currentCount"));
        assertEquals(0, ((int[]) get("vars"))[17]);
    }
}
