import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Pause (screen 14, modes 12 and 13), save ("OT") and Continue. MicroEmulator keeps the records on
 * disk (--rms file, under user.home/.microemulator, here a temporary folder), so a second JVM
 * started on the same folder (main below) is the MIDlet started again, reading "OT" at its start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
    private static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("ot").toFile();
        System.setProperty("user.home", home.getPath());
        MidletHost.start("--rms", "file");
    }

    @AfterClass
    public static void removeHome() throws Exception {
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    private static int intOf(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static void awaitMode(int mode) throws Exception {
        MidletHost.await(() -> intOf("mode") == mode, 20);
    }

    /** Waits for the trail's loader and presses the key it waits for. */
    private static void loaded() throws Exception {
        MidletHost.awaitScreen(13);
        MidletHost.await(() -> intOf("stage") > 6, 10);
        MidletHost.fire();
        MidletHost.awaitScreen(14);
    }

    /** The date, money, party names, level, distance left and the sound option, as one line. */
    private static String trail() throws Exception {
        Method date = GameState.class.getDeclaredMethod("describeDate", int.class);
        date.setAccessible(true);
        Field labels = GameState.class.getDeclaredField("labels");
        labels.setAccessible(true);
        Field paused = GameState.class.getDeclaredField("paused");
        paused.setAccessible(true);
        return date.invoke(null, 0) + " " + GameState.stats[12] + " "
                + String.join(",", (String[]) labels.get(null)) + " " + intOf("currentLevel") + " "
                + GameState.stats[5] + " " + paused.get(null);
    }

    /**
     * The second start: Continue (shown only with a saved game) up to the trail, its line; then
     * the pause menu's main menu entry, confirmed, and a new game there: the lines of "OT"'s
     * hasSave byte on the main menu and after the new game.
     */
    public static void main(String[] args) throws Exception {
        try {
            MidletHost.start("--rms", "file");
            MidletHost.pressAction(Canvas.DOWN, 1);
            MidletHost.fire();
            loaded();
            awaitMode(1);
            System.out.println("> " + trail());
            MidletHost.press(MidletHost.LEFT_SOFT);
            awaitMode(12);
            MidletHost.pressAction(Canvas.UP, 2);
            MidletHost.fire();
            awaitMode(13);
            MidletHost.pressAction(Canvas.UP, 1);
            MidletHost.fire();
            MidletHost.awaitScreen(6);
            System.out.println("> " + Util.loadRecord("OT")[1180]);
            MidletHost.pressAction(Canvas.UP, 1);
            MidletHost.fire();
            MidletHost.awaitScreen(9);
            System.out.println("> " + Util.loadRecord("OT")[1180]);
        } finally {
            System.out.flush();
            Runtime.getRuntime().halt(0);
        }
    }

    @Test
    public void a_aGameSavedOnTheTrailWithThePausesSoundToggleComesBackOnContinueAfterARestartUntilANewGame()
            throws Exception {
        // new game, as NewGameTest plays it; the store; the town
        NewGameTest.toTheStore();
        MidletHost.press(MidletHost.RIGHT_SOFT);
        loaded();
        awaitMode(3);
        MidletHost.fire();
        awaitMode(17);
        // the pause menu: its third entry turns the sound off; back to the town's walker
        MidletHost.press(MidletHost.LEFT_SOFT);
        awaitMode(12);
        MidletHost.pressAction(Canvas.DOWN, 2);
        MidletHost.fire();
        MidletHost.press(MidletHost.RIGHT_SOFT);
        awaitMode(17);
        // the way out, yes: level 1, whose script saves the game (opcode 37)
        int left = MidletHost.action(Canvas.LEFT);
        GloftOTGR.game.keyPressed(left);
        Thread.sleep(2500);
        GloftOTGR.game.keyReleased(left);
        Thread.sleep(300);
        MidletHost.fire();
        awaitMode(3);
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.fire();
        loaded();
        awaitMode(1);
        String saved = trail();
        assertEquals(1, intOf("currentLevel"));

        Process again = new ProcessBuilder("java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                "SaveContinueTest").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(again.getInputStream()))) {
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("> ")) {
                    lines.add(line.substring(2));
                }
            }
        }
        assertEquals(Arrays.asList(saved, "1", "0"), lines);
        assertEquals("true", saved.substring(saved.lastIndexOf(' ') + 1));
    }

    @Test
    public void b_theCanvasHiddenPausesTheTrailResumedAsItWasAndQuitConfirmedEndsTheMidlet()
            throws Exception {
        // setting off at pace 1 (the action strip's item 2), as a call would: another screen over
        // the canvas, then the canvas again; the pause menu opens and the trail stands still (a
        // day, 5 of the distance, takes about a second)
        GloftOTGR.game.keyPressed(MidletHost.action(Canvas.LEFT));
        GloftOTGR.game.keyReleased(MidletHost.action(Canvas.LEFT));
        Thread.sleep(100);
        Display display = Display.getDisplay(GloftOTGR.instance);
        display.setCurrent(new Form("call"));
        display.setCurrent(GloftOTGR.game);
        awaitMode(12);
        assertEquals(20, GameState.stats[5]);
        Thread.sleep(2000);
        assertEquals(20, GameState.stats[5]);
        // resume: the mode the pause left, the strip still on the pace
        GloftOTGR.game.keyPressed(MidletHost.RIGHT_SOFT);
        GloftOTGR.game.keyReleased(MidletHost.RIGHT_SOFT);
        awaitMode(1);
        Thread.sleep(100);
        Field strip = GameState.class.getDeclaredField("attrTable");
        strip.setAccessible(true);
        assertEquals(2, ((byte[][]) strip.get(null))[3][1]);
        assertEquals(1, GameState.stats[7]);
        // the pause menu by its key: quit, the last entry; the question starts on "no"
        MidletHost.press(MidletHost.LEFT_SOFT);
        awaitMode(12);
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.fire();
        awaitMode(13);
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.fire();
        MidletHost.awaitScreen(-1);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == GloftOTGR.instance; i++) {
            Thread.sleep(10);
        }
        assertNotSame(GloftOTGR.instance, MIDletBridge.getCurrentMIDlet());
    }
}
