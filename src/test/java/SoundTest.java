import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Sound through Sprite's channels. This machine has no audio device: MicroEmulator's MIDI players
 * open without a sequencer and go through their states in silence, so the channel and the
 * player's state tell what plays.
 */
public class SoundTest {

    @Test
    public void soundOffInTheOptionsStopsWhatPlaysKeepsNewSoundsOffAndIsKeptForTheNextStart() throws Exception {
        MidletHost.start();
        // options, then its first row: sound on (off without a record)
        MidletHost.pressAction(Canvas.DOWN, 1);
        MidletHost.fire();
        MidletHost.fire();
        MidletHost.press(MidletHost.RIGHT_SOFT);
        // new game plays the title music; its back key leads to the menu with the music playing
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.fire();
        MidletHost.await(() -> Sprite.getSoundId(0) == 0 && Sprite.isSoundPlaying(0), 10);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.awaitScreen(6);
        assertTrue(Sprite.isSoundPlaying(0));

        MidletHost.pressAction(Canvas.DOWN, 1);
        MidletHost.fire();
        MidletHost.fire();
        assertFalse(Sprite.isSoundPlaying(0));

        // new game again: past its loading, where the title music starts, nothing plays
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.pressAction(Canvas.UP, 1);
        MidletHost.fire();
        MidletHost.awaitScreen(9);
        MidletHost.await(() -> (Integer) field("stage").get(null) >= 5, 10);
        assertFalse(Sprite.isSoundPlaying(0));

        // A restart's startUp runs loadSave on fresh statics: its first load takes the option
        // from "OT" over the one in memory
        field("paused").set(null, true);
        field("firstLoad").set(null, true);
        Method loadSave = GameState.class.getDeclaredMethod("loadSave");
        loadSave.setAccessible(true);
        loadSave.invoke(null);
        assertFalse((Boolean) field("paused").get(null));
    }

    private static Field field(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
