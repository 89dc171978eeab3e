/*
 * MIDlet lifecycle hooks: startApp lazily builds one shared GameState and resumes it, while pause
 * and destroy act through Util's static state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftOTGR extends MIDlet {
    static GameState game = null;
    public static GloftOTGR instance = null;

    public GloftOTGR() {
        instance = this;
    }

    public final void startApp() {
        // Only the first start creates and initializes the game; later starts after a pause just
        // resume the existing instance.
        if (game == null) {
            try {
                game = new GameState(this, Display.getDisplay(this));
                game.initialize();
            } catch (Exception e) {
                // ignored
            }
        }
        game.resume();
    }

    public final void pauseApp() {
        Util.pause();
    }

    public final void destroyApp(final boolean unconditional) {
        if (game != null) {
            Util.state = -1;
        }
    }
}
