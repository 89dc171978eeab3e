import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** A sheet in SpriteSheet's byte format, drawn on a MicroEmulator image and read back. */
public class SpriteSheetTest {
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff;

    /** MicroEmulator's lcdui, set up as UtilTest does. */
    @BeforeClass
    public static void device() {
        UtilTest.host();
    }

    static byte[] crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        long c = crc.getValue();
        return new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c};
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        o.writeBytes(new byte[] {0, 0, 0, (byte) data.length});
        o.writeBytes(type.getBytes());
        o.writeBytes(data);
        o.writeBytes(crc(type, data));
    }

    /** A page record as the atlas and a "/8" chunk hold it: 2 RGB entries + CRC, 2 alphas + CRC. */
    static byte[] palette(int c0, int c1) {
        byte[] rgb = {(byte) (c0 >> 16), (byte) (c0 >> 8), (byte) c0, (byte) (c1 >> 16), (byte) (c1 >> 8), (byte) c1};
        byte[] alpha = {-1, -1};
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(rgb);
        o.writeBytes(crc("PLTE", rgb));
        o.writeBytes(alpha);
        o.writeBytes(crc("tRNS", alpha));
        return o.toByteArray();
    }

    /**
     * Modules 0 and 1 are the 2x2 halves of a 4x2 image of colour index 0 | 1; frame f draws module f
     * (rect 2x2); anim 0 shows frame 0 for 2 ms, then frame 1 for 3 ms. Palettes: 0 red/green, 1 the same.
     */
    static SpriteSheet sheet() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 4, 0, 0, 0, 2, 8, 3, 0, 0, 0});
        chunk(png, "PLTE", new byte[6]);
        chunk(png, "tRNS", new byte[2]);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(new byte[] {0, 0, 0, 1, 1, 0, 0, 0, 1, 1});
        }
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {0, 0, 0, 0, 0, 0, // 2 skipped, u32 flags
            2, 0, 0, 0, 0, 2, 2, 0, 2, 0, 2, 2, // modules: marker 0, x, y, w, h
            2, 0, 0, 0, 0, 0, 1, 0, 0, 0, // frame-modules: module, dx, dy, flags
            2, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 2, 2, 0, 0, 2, 2, // frames: count, 0, u16 first; rects
            2, 0, 0, 2, 0, 0, 0, 1, 3, 0, 0, 0, // anim frames: frame, time, dx, dy, flags
            1, 0, 2, 0, 0, 0, // anims: count, 0, u16 first anim frame
            (byte) png.size(), 0});
        png.writeTo(o);
        o.writeBytes(new byte[] {2, 2}); // 2 pages of 2 entries
        o.writeBytes(palette(RED, GREEN));
        o.writeBytes(palette(RED, GREEN));
        SpriteSheet s = new SpriteSheet();
        s.load(o.toByteArray(), 0);
        return s;
    }

    static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    @Test
    public void drawsTheFrameAskedForWhereAsked() throws Exception {
        Image img = Image.createImage(10, 10);
        sheet().drawGlyph(img.getGraphics(), 1, 5, 3, 0);
        assertEquals(GREEN, pixel(img, 5, 3));
        assertEquals(GREEN, pixel(img, 6, 4));
        assertEquals(WHITE, pixel(img, 4, 3));
        assertEquals(WHITE, pixel(img, 7, 3));
    }

    @Test
    public void aPaletteChunkDrawsInItsColours() throws Exception {
        SpriteSheet s = sheet();
        s.setPaletteData(1, palette(BLUE, WHITE));
        s.setColorIndex(1);
        Image img = Image.createImage(4, 4);
        s.drawGlyph(img.getGraphics(), 0, 1, 1, 0);
        assertEquals(BLUE, pixel(img, 1, 1));
        s.setColorIndex(0);
        s.drawGlyph(img.getGraphics(), 0, 1, 1, 0);
        assertEquals(RED, pixel(img, 2, 2));
    }
}
