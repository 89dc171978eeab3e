/*
 * Tests the ranking client EventDispatcher against a RankingServer on loopback. setUp starts the
 * server and installs a proxied MicroEmulator that hands out an in-memory record store and answers
 * the Ranking-URL property with the current url. Each test then starts requests and polls them
 * with await until the status leaves -1; tearDown stops the server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** The ranking client against the stand-in server in stubs/, on a free loopback port. */
public class EventDispatcherTest {

    private RankingServer server;
    private String url;
    private MIDlet midlet;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which port() reads back.
        server = new RankingServer(0);
        url = "http://127.0.0.1:" + server.port();
        // MicroEmulator's side of the MIDlet: its application property Ranking-URL and a record store
        MemoryRecordStoreManager records = new MemoryRecordStoreManager();
        // The url field is read on each property call, so a test that reassigns url before
        // building its EventDispatcher points it elsewhere; other properties give null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> method.getName().equals("getRecordStoreManager")
                        ? records : "Ranking-URL".equals(args[0]) ? url : null));
        midlet = new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Polls as the score screens do, until the status is no longer -1. */
    private static int await(EventDispatcher box) throws InterruptedException {
        // 500 rounds of 10 ms bound the wait to about five seconds; pollPage runs every round.
        for (int i = 0; i < 500 && box.getStatus() == -1; i++) {
            Thread.sleep(10);
            box.pollPage();
        }
        return box.getStatus();
    }

    private static void send(EventDispatcher box, String name, String number, int score) throws Exception {
        box.setName(name);
        box.saveEntry(number);
        box.reset();
        // The extra array is score / 100, so a score of 300 gives {3}, as checked on the page.
        box.record(score, 0, 1, new int[] {score / 100});
        box.finish();
        assertEquals(0, await(box));
    }

    @Test
    public void submittedScoresComeBackRankedInAPage() throws Exception {
        EventDispatcher box = new EventDispatcher(midlet);
        send(box, "BO", "5550002222", 500);
        send(box, "ANNA", "5550001111", 300);
        send(box, "ANNA", "5550001111", 200);
        // ANNA's two sends share one number and come back as one row at her better score, 300, so
        // the page has two rows with BO first at 500.
        box.start(0, 20, 1, 1);
        assertEquals(0, await(box));
        box.close();
        assertEquals(2, box.getCount());
        assertEquals(300, box.getResult());
        assertEquals("BO", box.getName(0));
        assertEquals(1, box.getRank(0));
        assertEquals("ANNA", box.getName(1));
        assertEquals(2, box.getRank(1));
        assertEquals(300, box.getScore(1));
        assertArrayEquals(new int[] {3}, box.getExtra(1));
    }

    @Test
    public void aNameIsCheckedAgainstTheNumberThatHoldsIt() throws Exception {
        EventDispatcher box = new EventDispatcher(midlet);
        send(box, "ANNA", "5550001111", 100);
        // A different number now claims ANNA, which the server answers with 409.
        box.saveEntry("5559999999");
        box.startCheck();
        assertEquals(409, await(box));
        // The saved name and number come back in the next run, and the name is the holder's again
        box.saveEntry("5550001111");
        // The new dispatcher reads the name and number saved in the shared in-memory record store.
        box = new EventDispatcher(midlet);
        assertTrue(box.hasRecord());
        assertEquals("ANNA", box.getPlayerName());
        box.startCheck();
        assertEquals(0, await(box));
    }

    @Test
    public void aServerThatIsNotRunningEndsInError() throws Exception {
        // Closing the socket frees its port, leaving nothing listening there, so the request fails
        // with -2.
        try (ServerSocket free = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + free.getLocalPort();
        }
        EventDispatcher box = new EventDispatcher(midlet);
        box.requestPage(0, 5, 1, 1);
        assertEquals(-2, await(box));
        // A cancelled request ends as -100
        box.startCheck();
        // Cancelling before the poll turns the status into -100.
        box.cancel();
        box.pollCheck();
        assertEquals(-100, box.getStatus());
    }
}
