import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftOTGR extends MIDlet {
    static GameController game = null;
    public static GloftOTGR instance = null;

    public GloftOTGR() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again after each pause, so the controller is built only once; later calls
        // just resume it.
        if (game == null) {
            try {
                game = new GameController(this, Display.getDisplay(this));
                game.initialize();
            } catch (Exception e) {
                // ignored
            }
        }
        game.resume();
    }

    public final void pauseApp() {
        GameLoop.pause();
    }

    public final void destroyApp(final boolean unconditional) {
        if (game != null) {
            GameLoop.state = -1;
        }
    }
}
