import javax.microedition.midlet.MIDlet;

/**
 * Keeps the running MIDlet for the classes that read its application properties, and reads the
 * one that names the online ranking server.
 */
public class BaseMidlet {

    static MIDlet midlet;

    public BaseMidlet(final MIDlet midlet) {
        BaseMidlet.midlet = midlet;
    }

    /**
     * The ranking server's address, from the application property Ranking-URL of the suite (its
     * manifest or JAD), for example "http://localhost:8080"; null when the suite has none.
     */
    static String serverUrl() {
        return midlet.getAppProperty("Ranking-URL");
    }
}
