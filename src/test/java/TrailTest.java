import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trail (screens 13 and 14), from a new game made by keys: the town of level 0, level 1
 * (trail), 2 (river), 3 (trail, whose fork leads to the town 4 or the end 34). The tests run in
 * name order on one MIDlet, each going on where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrailTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletHost.start();
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GameState.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length
                    && (args.length == 0 || m.getParameterTypes()[args.length - 1] == int.class)) {
                m.setAccessible(true);
                return m.invoke(GloftOTGR.game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int intOf(String name) throws Exception {
        return field(name).getInt(null);
    }

    /** Waits for the loader and presses the key it waits for. */
    private static void loaded() throws Exception {
        MidletHost.awaitScreen(13);
        MidletHost.await(() -> intOf("stage") > 6, 10);
        MidletHost.fire();
        MidletHost.awaitScreen(14);
    }

    private static void awaitMode(int mode) throws Exception {
        MidletHost.await(() -> intOf("mode") == mode, 20);
    }

    /** Walks the town's walker left, to the way out. */
    private static void toTheWayOut() throws Exception {
        int left = MidletHost.action(Canvas.LEFT);
        GloftOTGR.game.keyPressed(left);
        Thread.sleep(2500);
        GloftOTGR.game.keyReleased(left);
        Thread.sleep(300);
    }

    /** Chooses pace 1 on the action strip and waits until the party stops or a dialog opens. */
    private static void travel() throws Exception {
        MidletHost.pressAction(Canvas.LEFT, 1);
        MidletHost.await(() -> GameState.screenId != 14 || intOf("mode") == 3
                || intOf("phase2") == 1 && GameState.counters[5] == 0 && intOf("selectedItem") == -1, 20);
    }

    @Test
    public void a_aNewGameByKeysReachesTheTownWhoseWayOutAsks() throws Exception {
        // new game, as NewGameTest plays it, then the store's way out
        NewGameTest.toTheStore();
        MidletHost.press(MidletHost.RIGHT_SOFT);
        loaded();
        awaitMode(3);
        // the arrival text is a template: its %l is the level's name
        assertEquals("2.1164 2.1081", field("textOverride").get(null));
        MidletHost.fire();
        awaitMode(17);
        toTheWayOut();
        // the way out asks: "no" (the default) stays in town, "yes" leads to the next level
        MidletHost.fire();
        awaitMode(3);
        MidletHost.fire();
        awaitMode(17);
        assertEquals(0, intOf("currentLevel"));
        MidletHost.fire();
        awaitMode(3);
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.fire();
        loaded();
        assertEquals(1, intOf("currentLevel"));
        awaitMode(1);
    }

    @Test
    public void b_travelAdvancesDateAndDistanceAndUsesFoodAndTheEventRunsItsScript() throws Exception {
        String date = (String) call("describeDate", 0);
        int distance = GameState.stats[5], day = GameState.stats[10], food = GameState.stats[1];
        Actor lead = GameState.actors[GameState.keyMap[5]];
        // the first stop is the trail event at 5: script 18 plays cutscene 21 (the lead walks)
        // and keeps item 0, with the day it was kept in column 1
        travel();
        assertEquals(distance - 5, GameState.stats[5]);
        assertEquals(day + 1, GameState.stats[10]);
        assertTrue(GameState.stats[1] < food);
        assertNotEquals(date, call("describeDate", 0));
        assertEquals(98 << 8, lead.positions[0][0]);
        assertEquals(1, ((short[][]) field("itemFlags").get(null))[0][0]);
        assertEquals(day + 1, ((short[][]) field("itemFlags").get(null))[0][1]);
    }

    @Test
    public void c_theStopMenusMapAndSuppliesAndThePauseMenusMapReturnToPlay() throws Exception {
        // stop menu (menu 6): the map, mode 15, steps along the trail's places and back
        MidletHost.fire();
        awaitMode(2);
        // the selection bar (selectedY, where the cursor goes) is on the selected item's row: the
        // rows stand on the strip, rowHeight apart and drawn 3 higher, whatever the map's scroll
        int top = Util.screenHeight - 23 - 19 - intOf("visibleCount") * intOf("rowHeight") - 3;
        MidletHost.await(() -> intOf("selectedY") == top, 5);
        MidletHost.pressAction(Canvas.DOWN, 1);
        assertEquals(top + intOf("rowHeight"), intOf("selectedY"));
        MidletHost.fire();
        awaitMode(15);
        assertEquals(1, intOf("cursorIndex"));
        MidletHost.pressAction(Canvas.LEFT, 1);
        assertEquals(2, intOf("cursorIndex"));
        MidletHost.press(MidletHost.RIGHT_SOFT);
        awaitMode(1);
        // the supplies list, mode 18 (the menu keeps its selection): item 0, and back
        MidletHost.fire();
        awaitMode(2);
        MidletHost.pressAction(Canvas.DOWN, 1);
        MidletHost.fire();
        awaitMode(18);
        assertEquals(1, intOf("listCount"));
        MidletHost.press(MidletHost.RIGHT_SOFT);
        awaitMode(1);
        // the pause menu's map (code 123) is screen 7; a key goes back to the pause menu
        MidletHost.press(MidletHost.LEFT_SOFT);
        awaitMode(12);
        MidletHost.pressAction(Canvas.DOWN, 1);
        MidletHost.fire();
        MidletHost.awaitScreen(7);
        MidletHost.await(() -> intOf("stage") == 6, 5);
        MidletHost.fire();
        MidletHost.awaitScreen(14);
        assertEquals(12, intOf("mode"));
        MidletHost.press(MidletHost.RIGHT_SOFT);
        awaitMode(1);
    }

    @Test
    public void d_huntingIsEnteredByScriptAndItsEndReturnsToTheTrail() throws Exception {
        // hunting (script 55 on a trail level); the minigame's end returns by navigateBack
        MidletHost.fire();
        awaitMode(2);
        MidletHost.pressAction(Canvas.UP, 2);
        int fire = MidletHost.action(Canvas.FIRE);
        GloftOTGR.game.keyPressed(fire);
        GloftOTGR.game.keyReleased(fire);
        for (long end = System.currentTimeMillis() + 5000;
                GameState.screenId != 20 && System.currentTimeMillis() < end;) {
            Thread.yield();
        }
        Util.pause();
        Thread.sleep(200);
        assertEquals(20, GameState.screenId);
        call("navigateBack");
        Util.state = 0;
        loaded();
        awaitMode(1);
        assertEquals(1, intOf("currentLevel"));
        assertEquals(15, GameState.stats[5]);
    }

    @Test
    public void e_aRandomEventTheRiverAndTheForksChoiceLeadToTheEndOfTheTrail() throws Exception {
        // at 10 a random event (tables 68 and 88) runs its script: a dialog of its text
        travel();
        assertEquals(3, intOf("mode"));
        assertEquals(1166 + intOf("focusId"), intOf("eventId"));
        MidletHost.fire();
        awaitMode(1);
        travel();
        loaded();
        // the river: a template with its width and depth, and the choices of menu 9; ford
        travel();
        assertEquals(9, intOf("menuIndex"));
        // the river's script (27) is given the count of slot 14 in vars[24]
        assertEquals(GameState.bonusCounts[6][0], GameState.vars[24]);
        assertNotEquals(0, GameState.vars[24]);
        // its four choices stand below the text, on the screen
        MidletHost.await(() -> intOf("selectedY") + 4 * intOf("rowHeight") <= Util.screenHeight, 5);
        assertEquals("2.1165 " + GameState.vars[6] + " " + GameState.vars[7] / 10 + "." + GameState.vars[7] % 10,
                field("textOverride").get(null));
        MidletHost.fire();
        loaded();
        assertEquals(3, intOf("currentLevel"));
        // a spawn comes to the wagon with its event; then the fork of level 3 asks (header h4,
        // h5): its first choice is h1, the town of level 4, its second h2, level 34, the end
        travel();
        MidletHost.fire();
        awaitMode(1);
        travel();
        assertEquals(31, intOf("menuIndex"));
        MidletHost.pressAction(Canvas.DOWN, 1);
        MidletHost.fire();
        MidletHost.awaitScreen(18);
        assertEquals(34, intOf("currentLevel"));
        // the end files the score in the local table once
        MidletHost.await(() -> intOf("stage") == 4, 10);
        int[] table = (int[]) field("highScores").get(null);
        assertEquals(intOf("score"), table[0]);
        assertEquals(0, table[1]);
    }
}
