import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Extra content (screen 26), offered when the suite's properties say there is some. */
public class ExtraContentTest {

    @Test
    public void theMainMenuEntryOpensExtraContentAndItsBackKeyReturnsToTheMenu() throws Exception {
        MidletHost.start("--rms", "memory", "--propertiesjad", "stubs/extra-content.jad");
        // new game, options, online ranking, extra content
        MidletHost.pressAction(Canvas.DOWN, 3);
        MidletHost.fire();
        MidletHost.awaitScreen(26);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.awaitScreen(6);
        // the menu is back on its entry: the next one is quit
        MidletHost.pressAction(Canvas.DOWN, 1);
        MidletHost.fire();
        MidletHost.awaitScreen(-1);
    }
}
