/*
 * Tests Util's archive, record, key and random helpers on MicroEmulator's default device. host
 * sets up its display, fonts, input and in-memory record stores, so that Canvas, Image and
 * record-store calls work with no phone. The other test classes call host from their own
 * BeforeClass for the same reason. It must run before any test here that makes a Util canvas or
 * saves a record.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class UtilTest {

    /** MicroEmulator's default device (for Canvas and Image) and its memory record stores. */
    @BeforeClass
    public static void host() {
        // Only what the device setup reads is given; resources and platform requests are not
        // served.
        EmulatorContext context = new EmulatorContext() {
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            InputMethod input = new J2SEInputMethod();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        // "--rms memory" selects the memory record stores, so the first load in the record test
        // finds no "UtilTest" record and returns null.
        new Common(context).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }

    @Test
    public void archiveEntriesReadBackAsTheCallersCastThem() {
        // The same archive gives raw bytes by entry and typed arrays by resource; the caller's
        // cast has to match the type the resource was stored as.
        Util.openArchive("/util-test");
        assertArrayEquals(new byte[] {1, -1, -2}, Util.readEntry(0));
        assertArrayEquals(new short[][] {{300, -1}, {}}, (short[][]) Util.readResource(2));
        assertArrayEquals(new short[][][] {{{7}}, {}}, (short[][][]) Util.readResource(3));
        Util.closeArchive();
        Util.loadStrings("/util-test", 4);
        assertEquals("two\nlines", Util.getText(1));
    }

    @Test
    public void recordRoundTripKeepsTheLastSave() {
        assertNull(Util.loadRecord("UtilTest"));
        byte[] record = new byte[6];
        // The record is saved, then changed, then saved again; the load must show the second save:
        // -300 as a short in bytes 0 to 1, and 70000 as an int in bytes 2 to 5.
        Util.saveRecord("UtilTest", record);
        Util.writeShort(record, 0, (short) -300);
        Util.writeInt(record, 2, 70000);
        Util.saveRecord("UtilTest", record);
        byte[] loaded = Util.loadRecord("UtilTest");
        assertEquals(-300, Util.readShortBE(loaded, 0));
        assertEquals(70000, Util.readInt(loaded, 2));
    }

    @Test
    public void keyIsPressedForOneFrameAndHeldWhileDown() {
        final String[] seen = new String[3];
        final int[] frames = {0};
        // Each runOneFrame call records one line into seen, which has room for exactly the three
        // frames run below.
        Util canvas = new Util(null) {
            void frame() {
                seen[frames[0]++] = isKeyPressed(11) + " " + keyHeld(11) + " " + readKey() + " "
                        + isKeyPressed(5) + " " + isKeyPressed(18);
            }
        };
        canvas.keyPressed(-6);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        // FIRE is released before any frame runs, yet frame one still reports it pressed; key 11
        // stays held through frame two while KEY_NUM5 is down, and ends after its release.
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.runOneFrame();
        canvas.runOneFrame();
        canvas.keyReleased(Canvas.KEY_NUM5);
        canvas.runOneFrame();
        assertArrayEquals(new String[] {"true true 11 true true", "false true -1 false false",
                "false false -1 false false"}, seen);
    }

    @Test
    public void randomStaysWithinMinUpToMax() {
        boolean[] hit = new boolean[3];
        for (int i = 0; i < 200; i++) {
            // Adding 2 maps -2..0 to indexes 0..2; a result of 1 would index 3 and throw, so max
            // is excluded.
            hit[Util.random(-2, 1) + 2] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true}, hit);
    }
}
