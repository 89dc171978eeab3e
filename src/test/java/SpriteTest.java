import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite on the test sheet of SpriteSheetTest: its anim 0 is frame 0 for 2 ms, then frame 1 for 3 ms. */
public class SpriteTest {
    @BeforeClass
    public static void device() {
        UtilTest.host();
    }

    @Test
    public void anAnimationPlayedOnceFinishesAfterItsFramesTime() throws Exception {
        Sprite s = new Sprite(SpriteSheetTest.sheet(), 0, 0);
        s.setAnimation(0, 1);
        s.update(4);
        assertEquals(1, s.frame);
        assertFalse(s.isFinished());
        s.update(1);
        assertTrue(s.isFinished());
        assertEquals(1, s.frame);
        // asked again once finished, it starts over; 0 plays for ever
        s.setAnimation(0, 0);
        s.update(5);
        assertFalse(s.isFinished());
        assertEquals(0, s.frame);
    }

    @Test
    public void aLayerMapFillsTheViewFromTheCamera() throws Exception {
        // 3 x 2 cells of 2 x 2 pixels: frames 0 (red) and 1 (green), -1 empty
        Sprite.setViewport(4, 4, 2, 2);
        Sprite.loadLayers(0, new byte[] {3, 2}, new byte[] {0, 1, 0, 1, 0, -1}, new byte[6], SpriteSheetTest.sheet(), true, 16, 0, 0);
        assertEquals(6, Sprite.layerInfo[0][4]);
        assertEquals(3, Sprite.mapLayout[0][2]);
        Sprite.setCamera(0, 1, 0);
        Image img = Image.createImage(4, 4);
        Sprite.drawAll(img.getGraphics(), 0, 0, 0);
        int[] row0 = {SpriteSheetTest.RED, SpriteSheetTest.GREEN, SpriteSheetTest.GREEN, SpriteSheetTest.RED};
        int[] row1 = {SpriteSheetTest.GREEN, SpriteSheetTest.RED, SpriteSheetTest.RED, SpriteSheetTest.WHITE};
        for (int x = 0; x < 4; x++) {
            assertEquals(row0[x], SpriteSheetTest.pixel(img, x, 1));
            assertEquals(row1[x], SpriteSheetTest.pixel(img, x, 3));
        }
    }
}
