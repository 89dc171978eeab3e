import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The start: the MIDlet in MicroEmulator, headless, from its start-up to its main menu and out. */
public class GloftOTGRTest {

    /** Waits up to ten seconds for the loop to reach screen id. */
    private static void awaitScreen(int id) throws InterruptedException {
        for (int i = 0; i < 1000 && GameState.screenId != id; i++) {
            Thread.sleep(10);
        }
        assertEquals(id, GameState.screenId);
    }

    /** Presses and releases a key, and leaves the loop a few frames to take it. */
    private static void press(int key) throws InterruptedException {
        GloftOTGR.game.keyPressed(key);
        GloftOTGR.game.keyReleased(key);
        Thread.sleep(300);
    }

    @Test
    public void mainMenuEntriesLeadOnlineAndBackAndQuitEndsTheMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftOTGR"});
        awaitScreen(6);
        Thread.sleep(300);
        Canvas canvas = GloftOTGR.game;
        // new game, continue (hidden without a save), options, online ranking
        press(canvas.getKeyCode(Canvas.DOWN));
        press(canvas.getKeyCode(Canvas.DOWN));
        press(canvas.getKeyCode(Canvas.FIRE));
        awaitScreen(29);
        Thread.sleep(300);
        // the question before going online starts on "no", which leaves through screen 3
        press(canvas.getKeyCode(Canvas.FIRE));
        awaitScreen(6);
        Thread.sleep(300);
        // the menu keeps its selection; past extra content (hidden without any) is quit
        press(canvas.getKeyCode(Canvas.DOWN));
        press(canvas.getKeyCode(Canvas.FIRE));
        awaitScreen(-1);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == GloftOTGR.instance; i++) {
            Thread.sleep(10);
        }
        assertNotSame(GloftOTGR.instance, MIDletBridge.getCurrentMIDlet());
    }
}
