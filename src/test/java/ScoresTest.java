import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of the trail (screen 18) and the online scenes of screen 29, against the stand-in
 * ranking server, which a JAD's Ranking-URL names. The tests run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {

    private static RankingServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new RankingServer(0);
        File jad = File.createTempFile("ranking", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: GloftOTGR,,GloftOTGR\nMIDlet-Name: GloftOTGR\nMIDlet-Vendor: GloftOTGR\n"
                    + "MIDlet-Version: 1.0.0\nRanking-URL: http://127.0.0.1:" + server.port() + "\n");
        }
        MidletHost.start("--rms", "memory", "--propertiesjad", jad.getPath());
    }

    private static Field field(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    private static void awaitScene(int scene, int step) throws Exception {
        MidletHost.await(() -> get("mode2").equals(scene) && get("dialogStep").equals(step), 10);
    }

    @Test
    public void a_aFinishedTrailPutsItsScoreInTheLocalTableInRankOrder() throws Exception {
        // What a trail of 100 days leaves, with two high scores already in the table
        GameState.stats[11] = 20;
        GameState.stats[10] = 120;
        ((String[]) get("labels"))[0] = "ANNA";
        field("highScores").set(null, new int[] {9000, 4000, 0, 0, 0});
        field("highScoreNames").set(null, new String[] {"BO", "CY", "", "", ""});
        Method setScreen = GameState.class.getDeclaredMethod("setScreen", int.class, int.class);
        setScreen.setAccessible(true);
        setScreen.invoke(null, 18, 0);
        MidletHost.awaitScreen(18);
        // the score board waits for a key, then the closing script for another
        MidletHost.await(() -> get("stage").equals(4), 10);
        // above the blinking prompt, text 27 stands on the screen, centred at y 140
        Util.state = 1;
        Thread.sleep(200);
        int[] row = new int[Util.screenWidth];
        Util.backBuffer.getRGB(row, 0, row.length, 0, 143, row.length, 1);
        Util.state = 0;
        boolean lit = false;
        for (int x = 0; x < row.length; x++) {
            lit |= (row[x] & 0xffffff) != 0;
        }
        assertTrue("text 27 on the screen", lit);
        MidletHost.fire();
        MidletHost.await(() -> get("stage").equals(7), 10);
        MidletHost.fire();
        MidletHost.await(() -> GameState.screenId == 6, 30);
        // 5000 - 10 a day + 500 for each of three party members alive
        assertArrayEquals(new int[] {9000, 5500, 4000, 0, 0}, (int[]) get("highScores"));
        assertArrayEquals(new String[] {"BO", "ANNA", "CY", "", ""}, (String[]) get("highScoreNames"));
        // kept in "OT": score, grade (1: no money spent), name
        byte[] record = Util.loadRecord("OT");
        assertEquals(5500, ((record[1126] & 255) << 24) | ((record[1127] & 255) << 16) | ((record[1128] & 255) << 8) | (record[1129] & 255));
        assertEquals(1, record[1130]);
        assertEquals("ANNA", new String(record, 1132, record[1131]));
    }

    @Test
    public void b_aNameTypedAndTheScoreSubmittedAppearInTheRankingPage() throws Exception {
        Thread.sleep(300);
        // main menu: online ranking, "yes" to going online
        MidletHost.pressAction(Canvas.DOWN, 2);
        MidletHost.fire();
        MidletHost.awaitScreen(29);
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.fire();
        awaitScene(30, 0);
        // the name on the letter picker (7 a row): A, N, N, A
        MidletHost.fire();
        MidletHost.pressAction(Canvas.DOWN, 1);
        MidletHost.pressAction(Canvas.RIGHT, 6);
        MidletHost.fire();
        MidletHost.fire();
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.pressAction(Canvas.LEFT, 6);
        MidletHost.fire();
        MidletHost.press(MidletHost.LEFT_SOFT);
        // the number on the digit picker: 2 3 4 5 6 7 8 9 0 1
        MidletHost.pressAction(Canvas.RIGHT, 2);
        for (int i = 0; i < 10; i++) {
            MidletHost.fire();
            MidletHost.pressAction(Canvas.RIGHT, 1);
        }
        MidletHost.press(MidletHost.LEFT_SOFT);
        // "yes", the greeting, the best scores of the categories, then the trail's score
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.fire();
        awaitScene(20, 3);
        MidletHost.fire();
        awaitScene(21, 3);
        assertEquals(0, get("scoreTier"));
        MidletHost.fire();
        // the list's first entry: the ranking table
        MidletHost.fire();
        awaitScene(24, 3);
        EventDispatcher box = (EventDispatcher) get("dialogBox");
        assertEquals(1, box.getCount());
        assertEquals("ANNA", box.getName(0));
        assertEquals(5500, box.getScore(0));
        assertEquals(1, box.getRank(0));
    }

    @Test
    public void c_withTheServerDownTheErrorSceneLeadsBackToTheMenu() throws Exception {
        server.stop();
        // back out of the table and the list to the main menu, and online again
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.awaitScreen(6);
        Thread.sleep(300);
        MidletHost.fire();
        MidletHost.awaitScreen(29);
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.fire();
        awaitScene(20, 3);
        MidletHost.fire();
        awaitScene(40, 0);
        MidletHost.fire();
        MidletHost.awaitScreen(6);
        assertEquals(-1, get("mode2"));
    }
}
