import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Extra content (screen 26), offered when the suite's properties say there is some. The tests run
 * in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtraContentTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletHost.start("--rms", "memory", "--propertiesjad", "stubs/extra-content.jad");
    }

    private static Field field(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int intOf(String name) throws Exception {
        return field(name).getInt(null);
    }

    @Test
    public void a_theMainMenuEntryOpensExtraContentAndItsBackKeyReturnsToTheMenu() throws Exception {
        // new game, options, online ranking, extra content
        MidletHost.pressAction(Canvas.DOWN, 3);
        MidletHost.fire();
        MidletHost.awaitScreen(26);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.awaitScreen(6);
        // the menu is back on its entry
        assertEquals(36, ((short[][]) field("codes").get(null))[0][((byte[][]) field("attrTable").get(null))[0][1]]);
    }

    @Test
    public void b_theEndingLeadsThroughExtraContentToTheOnlineQuestionInTheMenusTexts() throws Exception {
        String menuText = Util.getText(1);
        Method setScreen = GameState.class.getDeclaredMethod("setScreen", int.class, int.class);
        setScreen.setAccessible(true);
        setScreen.invoke(null, 18, 0);
        MidletHost.await(() -> GameState.screenId == 18 && intOf("stage") == 4, 10);
        MidletHost.fire();
        MidletHost.await(() -> intOf("stage") == 7, 10);
        MidletHost.fire();
        MidletHost.awaitScreen(26);
        for (long end = System.currentTimeMillis() + 10000;
                GameState.screenId == 26 && System.currentTimeMillis() < end;) {
            MidletHost.fire();
        }
        MidletHost.await(() -> GameState.screenId == 6 && intOf("mode2") == 4, 10);
        // the front end's strings are back, as on the way from extra content without a score
        MidletHost.await(() -> menuText.equals(Util.getText(1)), 5);
        assertEquals(4, intOf("mode2"));
        MidletHost.fire();
        MidletHost.await(() -> intOf("mode2") == -1, 10);
    }
}
