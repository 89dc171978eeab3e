import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game (screen 9) by keys from the main menu, then the general store (screen 12). The tests
 * run in name order on one MIDlet: the store the first one reaches is the one the others use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    static Object field(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void awaitMode(int mode) throws Exception {
        MidletHost.await(() -> (Integer) field("mode") == mode, 10);
    }

    /**
     * From the main menu, a new game by keys: price 1, the leader's name typed, the other names of
     * the pool, offers 0, month 1; it ends in the general store.
     */
    static void toTheStore() throws Exception {
        MidletHost.fire();
        MidletHost.awaitScreen(9);
        MidletHost.await(() -> GameState.cursorY == 1, 10);
        MidletHost.fire();
        awaitMode(2);
        // price 1 of menu 43: 350
        MidletHost.pressAction(Canvas.RIGHT, 1);
        MidletHost.fire();
        awaitMode(3);
        // menu 50, item 0: the names; the leader's field holds a name of the pool: delete it
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.fire();
        awaitMode(4);
        for (int i = 0; i < 7; i++) {
            MidletHost.press(MidletHost.RIGHT_SOFT);
        }
        MidletHost.press('a');
        MidletHost.press('n');
        MidletHost.press('n');
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.press(MidletHost.LEFT_SOFT);
        awaitMode(5);
        MidletHost.fire();
        awaitMode(6);
        // the other names as the pool gave them
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.press(MidletHost.LEFT_SOFT);
        awaitMode(11);
        // offers 0 of menu 51: 280 of the money
        MidletHost.fire();
        awaitMode(8);
        // month 1 of menu 47: the day count starts at daysBefore(3) = 31 + 28 + 31
        MidletHost.pressAction(Canvas.RIGHT, 1);
        MidletHost.fire();
        MidletHost.awaitScreen(12);
        awaitMode(1);
    }

    @Test
    public void a_newGameWithTypedNameAndMonthReachesTheStoreWithThePriceChosen() throws Exception {
        MidletHost.start();
        toTheStore();
        assertEquals("ANN", ((String[]) field("labels"))[0]);
        assertEquals(90, GameState.stats[10]);
        assertEquals(350 - 280, GameState.stats[12]);
        assertEquals(240, GameState.stats[1]);
    }

    @Test
    public void b_aPurchaseBeyondTheMoneyIsRefusedAndChangesNothing() throws Exception {
        // slot 0 costs 199
        assertEquals(0, field("animPhase"));
        MidletHost.fire();
        awaitMode(2);
        assertTrue((Boolean) field("exitFlag"));
        assertEquals(70, GameState.stats[12]);
        assertEquals(240, GameState.stats[1]);
        assertEquals(300, GameState.stats[2]);
        assertEquals((byte) 0, field("barOffsetA"));
        assertArrayEquals(new byte[8], (byte[]) field("purchased"));
        // any key takes the message away
        MidletHost.fire();
        awaitMode(1);
        assertEquals(70, GameState.stats[12]);
    }

    @Test
    public void b_slotTwoIsBlockedOnlyWhileStatOneIsAtItsCap() throws Exception {
        // slot 2 adds 50 to stats[1]: blocked while stats[1] is at its cap stats[2], open again
        // once it is below it, as the trail's travel leaves it
        GameState.stats[1] = GameState.stats[2];
        MidletHost.await(() -> ((byte[]) field("purchased"))[2] == 1, 5);
        GameState.stats[1] = 240;
        MidletHost.await(() -> ((byte[]) field("purchased"))[2] == 0, 5);
    }

    @Test
    public void c_aPurchaseLowersTheMoneyAndRaisesTheItemThenTheStoreLeadsToTheTrail()
            throws Exception {
        // slot 2 costs 50 and adds 50 to stats[1]
        MidletHost.pressAction(Canvas.RIGHT, 2);
        assertEquals(2, field("animPhase"));
        MidletHost.fire();
        assertEquals(20, GameState.stats[12]);
        assertEquals(290, GameState.stats[1]);
        awaitMode(1);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.awaitScreen(13);
        assertEquals(2, GameState.vars[46]);
    }
}
