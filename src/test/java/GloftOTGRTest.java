import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start: the MIDlet in MicroEmulator, headless, from its start-up to its main menu and out. */
public class GloftOTGRTest {

    @Test
    public void mainMenuEntriesLeadOnlineAndBackAndQuitEndsTheMidlet() throws Exception {
        MidletHost.start();
        // new game, continue (hidden without a save), options, online ranking
        MidletHost.pressAction(Canvas.DOWN, 2);
        MidletHost.fire();
        MidletHost.awaitScreen(29);
        // the question's text, wrapped and placed by the widths wrapText keeps, stands centred
        MidletHost.await(() -> {
            int[] row = new int[Util.screenWidth];
            Util.backBuffer.getRGB(row, 0, row.length, 0, 83, row.length, 1);
            int left = 0;
            int right = row.length - 1;
            while (left < right && (row[left] & 0xffffff) == 0) {
                left++;
            }
            while (right > left && (row[right] & 0xffffff) == 0) {
                right--;
            }
            return Math.abs(left + right - Util.screenWidth) <= 1;
        }, 5);
        Thread.sleep(300);
        // the question before going online starts on "no", which leaves through screen 3
        MidletHost.fire();
        MidletHost.awaitScreen(6);
        Thread.sleep(300);
        // the menu keeps its selection; past extra content (hidden without any) is quit
        MidletHost.pressAction(Canvas.DOWN, 1);
        MidletHost.fire();
        MidletHost.awaitScreen(-1);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == GloftOTGR.instance; i++) {
            Thread.sleep(10);
        }
        assertNotSame(GloftOTGR.instance, MIDletBridge.getCurrentMIDlet());
    }
}
