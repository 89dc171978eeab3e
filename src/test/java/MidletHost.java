import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * The MIDlet started as the README's headless start does (MicroEmulator, RMS in memory unless
 * other arguments are given), its loop running in real time, and keys pressed on its canvas.
 * Test classes fork a JVM each, so each starts the MIDlet once.
 */
final class MidletHost {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts GloftOTGR and waits for the main menu. */
    static void start(String... hostArgs) throws Exception {
        String[] args = hostArgs.length > 0 ? hostArgs : new String[] {"--rms", "memory"};
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--appclassloader";
        all[args.length + 1] = "system";
        all[args.length + 2] = "GloftOTGR";
        Headless.main(all);
        awaitScreen(6);
        Thread.sleep(300);
    }

    /** The device key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    static int action(int gameAction) {
        return GloftOTGR.game.getKeyCode(gameAction);
    }

    /** Presses and releases a device key, and leaves the loop a few frames to take it. */
    static void press(int key) throws InterruptedException {
        GloftOTGR.game.keyPressed(key);
        GloftOTGR.game.keyReleased(key);
        Thread.sleep(300);
    }

    /** Presses a game action's key n times. */
    static void pressAction(int gameAction, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            press(action(gameAction));
        }
    }

    static void fire() throws InterruptedException {
        press(action(Canvas.FIRE));
    }

    /** Waits up to ten seconds for the loop to reach screen id. */
    static void awaitScreen(int id) throws Exception {
        await(() -> GameState.screenId == id, 10);
        assertEquals(id, GameState.screenId);
    }

    /** Waits up to seconds for condition, and fails if it never holds. */
    static void await(Callable<Boolean> condition, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L;
                !condition.call() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        assertTrue("condition not reached in " + seconds + " s", condition.call());
    }
}
