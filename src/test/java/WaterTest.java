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
 * The river reward (screen 19) and the water game (screen 23), each entered from the trail as the
 * code enters it (the river dialog's choice, a trail script's screen change), and played on keys
 * back to the trail's loader, where the loop is held: the trail's own job takes it on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaterTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletHost.start();
    }

    private static Object get(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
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

    /** With the loop held, a party on the trail with 70 money. */
    private static void party() throws Exception {
        Util.state = 1;
        Thread.sleep(200);
        call("resetGame");
        GameState.stats[1] = 100;
        GameState.stats[2] = 300;
        GameState.stats[3] = 250;
        GameState.stats[5] = 10;
        GameState.stats[12] = 70;
    }

    /** The screen the trail enters, and the loop let go. */
    private static void enterFromTrail(int screen) throws Exception {
        call("setScreen", 14, 0);
        call("setScreen", screen, 0);
        Util.state = 0;
    }

    private static void tap(int gameAction) throws InterruptedException {
        int key = MidletHost.action(gameAction);
        GloftOTGR.game.keyPressed(key);
        GloftOTGR.game.keyReleased(key);
        Thread.sleep(70);
    }

    private static void awaitTrailAndHold() throws Exception {
        MidletHost.awaitScreen(13);
        Util.state = 1;
        assertEquals(0, GameState.vars[46]);
    }

    @Test
    public void a_theRiverRewardRollsByVars7AndConfirmedPaysMoneyAndTheCountKeptAtZero()
            throws Exception {
        party();
        int[][] counts = (int[][]) get("bonusCounts");
        GameState.vars[7] = 40;
        counts[6][0] = 0;
        enterFromTrail(19);
        MidletHost.await(() -> intOf("stage") == 1, 5);
        int[] rolled = (int[]) get("statistics");
        int money = rolled[12], count = rolled[13];
        // vars[7] up to 60: 5..9 money and 10..19 more, or 10..19 less and no money
        assertTrue(count > 0 ? money >= 5 && money < 10 && count >= 10 && count < 20
                : money == 0 && count > -20 && count <= -10);
        tap(Canvas.FIRE);
        awaitTrailAndHold();
        assertEquals(70 + money, GameState.stats[12]);
        assertEquals(Math.max(0, count), counts[6][0]);
    }

    /** The party on the trail enters the water game at level 1 and reaches its intro (30). */
    private static void toTheIntro() throws Exception {
        party();
        GameState.vars[12] = 1;
        enterFromTrail(23);
        MidletHost.await(() -> intOf("stage") == 5, 10);
        MidletHost.fire();
        MidletHost.await(() -> GameState.gameMode == 30, 5);
    }

    @Test
    public void b_withKeysTheRoundScoresOnlyInTheRushWindowAndItsResultsPayAtTheTrail()
            throws Exception {
        toTheIntro();
        MidletHost.fire();
        MidletHost.await(() -> GameState.gameMode == 32, 5);
        int value = ((int[][][]) get("difficultyTable"))[5][5][1];
        boolean outside = false;
        for (long end = System.currentTimeMillis() + 20000;
                intOf("currentCount") == 0 && System.currentTimeMillis() < end;) {
            int rush = intOf("rushTimer"), angle = intOf("angleFixed") >> 8;
            if (rush > 1500 && !outside) {
                // the window is shut for a while yet: no catch
                tap(Canvas.FIRE);
                outside = true;
                assertEquals(0, intOf("currentCount"));
            } else if (rush > 0 && rush < 1000) {
                tap(Canvas.FIRE);
            } else if (Math.abs(angle) > 15 && intOf("steerTarget") == 0) {
                // steer back against the sway
                tap(angle > 0 ? Canvas.LEFT : Canvas.RIGHT);
            } else {
                Thread.sleep(20);
            }
        }
        assertTrue(outside);
        assertEquals(1, intOf("currentCount"));
        int[] statistics = (int[]) get("statistics");
        assertEquals(1, statistics[12]);
        assertEquals(value, statistics[22]);
        // left to the sway, the raft goes over: below the goal of 3, the results
        MidletHost.await(() -> GameState.gameMode == 33, 15);
        assertEquals(0, GameState.vars[17]);
        for (long end = System.currentTimeMillis() + 10000;
                GameState.screenId == 23 && System.currentTimeMillis() < end;) {
            MidletHost.fire();
        }
        awaitTrailAndHold();
        assertEquals(70 + value, GameState.stats[12]);
    }

    @Test
    public void c_aLevelWithoutTimeLimitAfterATimedRoundIsNotLostOnItsFirstFrame() throws Exception {
        // the round before was timed; its way back, the trail's loader, loads level 1 again.
        // Level 1 of the water game then has no time limit (row 7: 0)
        assertTrue((Boolean) get("hasTimeLimit"));
        GameState.currentLevel = 1;
        Util.state = 0;
        MidletHost.await(() -> intOf("stage") > 6, 10);
        int[] limits = ((int[][][]) get("difficultyTable"))[5][7];
        int limit = limits[1];
        limits[1] = 0;
        try {
            toTheIntro();
            // the round goes on; lost on its first frame, it would be at its results (33)
            MidletHost.fire();
            Thread.sleep(300);
            assertEquals(32, GameState.gameMode);
        } finally {
            limits[1] = limit;
        }
    }
}
