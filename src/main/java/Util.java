import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of the game canvas: the loop thread, the back buffer the game draws into, the key
 * state, the string table, the resource archives, the "OT" record and number helpers. Everything
 * but the loop is static, so the game reaches it as Util.name. The subclass writes frame(), which
 * the loop runs once per frame between latching and clearing the keys.
 */
abstract class Util extends Canvas implements Runnable {

    /** Screen size the game lays out for; the back buffer has this size. */
    static int screenWidth = AppConfig.screenWidth;
    static int screenHeight = AppConfig.screenHeight;
    /** The back buffer, kept between frames, and its Graphics that all drawing goes through. */
    static Image backBuffer;
    static Graphics graphics;

    /** Milliseconds the last frame took, and the number of frames run. */
    static int frameTime;
    static int frameCounter;

    /** Loop state: 0 runs, 1 is paused, -1 ends the loop and the MIDlet. */
    static volatile int state;

    /**
     * Key codes the game tests: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 keypad 0..9 (so 8, 14,
     * 10, 12 are keypad 2, 8, 4, 6, 11 keypad 5 and 7, 9, 13, 15 the corners), 16 '*', 17 '#', 18
     * left soft key, 19 right soft key. Bit c of keysPressed is set for the frame in which key c
     * went down, bit c of keysHeld while it is down; key is the last code pressed, or -1.
     */
    private static int keysPressed, keysHeld, key = -1;
    private static int pressedBits, downBits, lastKey = -1;

    /**
     * Raised for one frame when the canvas is shown again after something hid it, such as a call:
     * the screen needs a full redraw and play pauses.
     */
    static boolean anyKeyPressed;
    private static boolean shown;

    /** While raised, menus 11 and 50 start on item 1 and menus 30 and 46 on item 0. */
    static boolean menuCursorReset;

    /** Turn size of sineOf's angles, and the quarter turn, so that sineOf(angle - a) is cos a. */
    static final int anglesPerTurn = 360;
    static final int angle = anglesPerTurn / 4;

    /** checkSegment samples a path at tileCount steps and leaves the point in pixelX, pixelY. */
    static final int tileCount = 8;
    static int pixelX, pixelY;

    /** The current string table, from loadStrings. */
    private static String[] strings;
    /** The open archive's name and its entries (StringBuffer by number, null where none). */
    private static String archiveName;
    private static Vector entries;

    private static final Random rng = new Random();
    private static final int FRAME_MS = 60;
    private static long frameStart;
    private static Util instance;
    private static Image screenImage;
    private final MIDlet midlet;
    private Thread thread;

    protected Util(MIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        screenImage = backBuffer = Image.createImage(screenWidth, screenHeight);
        graphics = backBuffer.getGraphics();
    }

    /** One frame of the game; the loop calls it with the keys of this frame latched. */
    abstract void frame();

    /** Shows the canvas and starts the loop, or lets it go on after pause(). */
    public void resume() {
        Display.getDisplay(midlet).setCurrent(this);
        resetFrame();
        state = 0;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    static void pause() {
        state = 1;
    }

    public void run() {
        while (state != -1) {
            long start = System.currentTimeMillis();
            if (state == 0) {
                runOneFrame();
            }
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    /** Times the frame, latches the keys, runs frame(), clears key edges and shows the buffer. */
    void runOneFrame() {
        long now = System.currentTimeMillis();
        frameTime = (int) (now - frameStart);
        frameStart = now;
        synchronized (this) {
            keysPressed = pressedBits;
            keysHeld = downBits | pressedBits;
            key = lastKey;
            anyKeyPressed = shown;
            pressedBits = 0;
            lastKey = -1;
            shown = false;
        }
        frame();
        clearKeys();
        frameCounter++;
        repaint();
        serviceRepaints();
    }

    /** Starts frame timing again, so the next frameTime leaves out a long load. */
    static void resetFrame() {
        frameStart = System.currentTimeMillis();
    }

    protected void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Shows image on the screen now, in the given area, without waiting for the frame's end. */
    static void blit(Image image, int x, int y, int width, int height) {
        screenImage = image;
        instance.repaint(x, y, width, height);
        instance.serviceRepaints();
    }

    protected void showNotify() {
        shown = true;
    }

    protected synchronized void keyPressed(int keyCode) {
        int code = gameKey(keyCode);
        if (code != 0) {
            pressedBits |= 1 << code;
            downBits |= 1 << code;
            lastKey = code;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        downBits &= ~(1 << gameKey(keyCode));
    }

    /** The game's code of a device key (see keysPressed), or 0 for a key the game does not use. */
    private int gameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 6;
        }
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode == KEY_STAR ? 16 : 17;
        }
        if (keyCode == -6 || keyCode == -7) {
            return keyCode == -6 ? 18 : 19;
        }
        try {
            switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            }
        } catch (IllegalArgumentException e) {
            // not a key of this device
        }
        return 0;
    }

    /** True in the frame in which key code went down. */
    static boolean isKeyPressed(int code) {
        return (keysPressed & (1 << code)) != 0;
    }

    /** True while key code is down. */
    static boolean keyHeld(int code) {
        return (keysHeld & (1 << code)) != 0;
    }

    /** The code of the key pressed this frame, or -1. */
    static int readKey() {
        return key;
    }

    /** Forgets this frame's presses, so what runs next in the frame sees no key. */
    static void clearKeys() {
        keysPressed = 0;
        key = -1;
        anyKeyPressed = false;
    }

    static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /** Fills the pie of the ellipse in the box from startAngle over arcAngle degrees. */
    static void drawCircleWipe(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /** Loads string table `table` of archive name; getText then reads it. */
    static void loadStrings(String name, int table) {
        strings = (String[]) parse(readArchive(name).elementAt(table));
    }

    static String getText(int id) {
        return strings[id];
    }

    /** Makes archive name the one the reads below use; opening the open one again does nothing. */
    static void openArchive(String name) {
        if (!name.equals(archiveName)) {
            entries = readArchive(name);
            archiveName = name;
        }
    }

    static void closeArchive() {
        entries = null;
        archiveName = null;
    }

    /** Entry n of the open archive as bytes; it must be a byte[] entry. */
    static byte[] readEntry(int n) {
        return (byte[]) readResource(n);
    }

    /** Entry n of the open archive as the table its type names (byte[], short[][] ...). */
    static Object readResource(int n) {
        return parse(entries.elementAt(n));
    }

    /**
     * Reads an archive. An archive ("/3", "/4", "/6", "/7", "/8", "/EN") is a UTF-8 text file:
     * - a line that starts with '#' is a comment;
     * - a line "@n type" starts entry n, which runs to the next line that starts with '@'. Entries
     *   may come in any order and numbers may be left out. The type is byte[], short[], int[],
     *   byte[][], short[][], int[][], short[][][], int[][][] or String[];
     * - a number type is followed, on the same line or the next ones, by its value written as a
     *   Java array initializer: {1, -2, 3} or {{1, 2}, {}}. Numbers are decimal, apart by commas or
     *   white space; a byte may be written as 0..255 or as -128..127;
     * - a String[] entry holds the lines that follow it, one string each, blank lines too; "\n" in
     *   a line stands for a line break.
     * For example:
     *   @0 byte[] {137, 80, 78, 71}
     *   @81 short[][] {{1, 2},
     *     {3}}
     *   @1 String[]
     *   first string
     *   second string
     */
    private static Vector readArchive(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String text;
        try {
            InputStream in = Util.class.getResourceAsStream(name);
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            text = new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        Vector result = new Vector();
        StringBuffer entry = null;
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            String line = text.substring(start,
                    end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("@")) {
                int space = line.indexOf(' ');
                int n = Integer.parseInt(line.substring(1, space));
                if (result.size() <= n) {
                    result.setSize(n + 1);
                }
                result.setElementAt(entry = new StringBuffer(line.substring(space + 1).trim()), n);
            } else if (entry != null) {
                entry.append('\n').append(line);
            }
        }
        return result;
    }

    /** The table an archive entry's text ("type value") stands for. */
    private static Object parse(Object entry) {
        String text = entry.toString();
        int end = 0;
        while (end < text.length() && text.charAt(end) > ' ') {
            end++;
        }
        String type = text.substring(0, end);
        if (type.equals("String[]")) {
            Vector lines = new Vector();
            for (int start = text.indexOf('\n') + 1; start > 0; start = end + 1) {
                end = text.indexOf('\n', start);
                String line = text.substring(start, end < 0 ? text.length() : end);
                for (int i; (i = line.indexOf("\\n")) >= 0;) {
                    line = line.substring(0, i) + '\n' + line.substring(i + 2);
                }
                lines.addElement(line);
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
        int[] pos = {end};
        return parseArray(text, pos, type.charAt(0), (type.length() - type.indexOf('[')) / 2);
    }

    /** Reads the array initializer at pos[0] of text, of element kind 'b', 's' or 'i'. */
    private static Object parseArray(String text, int[] pos, char kind, int dims) {
        pos[0] = text.indexOf('{', pos[0]) + 1;
        Vector items = new Vector();
        for (char c; (c = text.charAt(pos[0])) != '}';) {
            if (c == '{') {
                items.addElement(parseArray(text, pos, kind, dims - 1));
            } else if (c == '-' || Character.isDigit(c)) {
                int end = pos[0] + 1;
                while (Character.isDigit(text.charAt(end))) {
                    end++;
                }
                items.addElement(new Integer(Integer.parseInt(text.substring(pos[0], end))));
                pos[0] = end;
            } else {
                pos[0]++;
            }
        }
        pos[0]++;
        int n = items.size();
        if (dims > 1) {
            Object[] result = dims == 3 ? (kind == 'i' ? (Object[]) new int[n][][] : new short[n][][])
                    : kind == 'b' ? (Object[]) new byte[n][]
                    : kind == 's' ? (Object[]) new short[n][] : new int[n][];
            items.copyInto(result);
            return result;
        }
        int[] ints = new int[n];
        byte[] bytes = new byte[n];
        short[] shorts = new short[n];
        for (int i = 0; i < n; i++) {
            ints[i] = ((Integer) items.elementAt(i)).intValue();
            bytes[i] = (byte) ints[i];
            shorts[i] = (short) ints[i];
        }
        return kind == 'b' ? (Object) bytes : kind == 's' ? (Object) shorts : ints;
    }

    /** The bytes of record store name, or null when it holds none. */
    static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps data as the one record of record store name. */
    static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the game goes on without the save
        }
    }

    /** A random number from min up to but not including max. */
    static int random(int min, int max) {
        return min + rng.nextInt(max - min);
    }

    /** The sine of angle (anglesPerTurn to a turn), times 1 << AppConfig.trigShift. */
    static int sineOf(int angle) {
        return (int) (Math.sin(angle * 2 * Math.PI / anglesPerTurn) * (1 << AppConfig.trigShift));
    }

    /**
     * Puts in pixelX, pixelY the point at step (of tileCount) on the curve from (x0, y0) to
     * (x2, y2) drawn toward (x1, y1).
     */
    static void checkSegment(int x0, int y0, int x1, int y1, int x2, int y2, int step) {
        int t = step, u = tileCount - step, n = tileCount * tileCount;
        pixelX = (u * u * x0 + 2 * t * u * x1 + t * t * x2) / n;
        pixelY = (u * u * y0 + 2 * t * u * y1 + t * t * y2) / n;
    }

    /** Little-endian short at off, as the stage data stores them. */
    static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 255) | (b[off + 1] << 8));
    }

    /** Big-endian short at off, as writeShort stores them in the record. */
    static short readShortBE(byte[] b, int off) {
        return (short) ((b[off] << 8) | (b[off + 1] & 255));
    }

    static void writeShort(byte[] b, int off, short value) {
        b[off] = (byte) (value >> 8);
        b[off + 1] = (byte) value;
    }

    /** Big-endian int at off, as writeInt stores them. */
    static int readInt(byte[] b, int off) {
        return (readShortBE(b, off) << 16) | (readShortBE(b, off + 2) & 0xffff);
    }

    static void writeInt(byte[] b, int off, int value) {
        writeShort(b, off, (short) (value >> 16));
        writeShort(b, off + 2, (short) value);
    }

    /** Copies all of src into b from off. */
    static void writeBytes(byte[] b, int off, byte[] src) {
        System.arraycopy(src, 0, b, off, src.length);
    }

    /** Fills dst from b, starting at off. */
    static void copyBytes(byte[] b, int off, byte[] dst) {
        System.arraycopy(b, off, dst, 0, dst.length);
    }
}
