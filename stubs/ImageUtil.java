import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for outside code: the extra-content screen (screen 26) and its menu icon come from an
 * online catalogue service that this project cannot have. Here the screen is a plain text page:
 * showText sets it, isReady takes the screen's key actions (21 up, 32 down scroll a line; 25
 * confirm and 26 back leave) and flushCanvas draws it. Extra content exists only when the suite
 * sets the application property Extra-Content to "true" (manifest or JAD).
 */
final class ImageUtil {

    private static String text = "";
    /** First line drawn; the up and down actions move it. */
    private static int topLine;

    static boolean hasExtraContent() {
        return BaseMidlet.midlet != null && "true".equals(BaseMidlet.midlet.getAppProperty("Extra-Content"));
    }

    static void showText(String s, int line) {
        text = s == null ? "" : s;
        topLine = line;
    }

    /** True when the action leaves the screen. */
    static boolean isReady(int action) {
        if (action == 21 && topLine > 0) {
            topLine--;
        } else if (action == 32) {
            topLine++;
        }
        return action == 25 || action == 26;
    }

    /** Clears the screen and draws the text from topLine, wrapped at spaces to the screen width. */
    static void flushCanvas(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, Util.screenWidth, Util.screenHeight);
        g.setColor(0xffffff);
        int line = 0;
        int y = 4;
        int start = 0;
        while (start < text.length() && y < Util.screenHeight) {
            // Takes words while they fit; a single word wider than the screen stands alone.
            int end = start;
            int next = text.indexOf(' ', end + 1);
            while (next != -1 && font.stringWidth(text.substring(start, next)) <= Util.screenWidth - 8) {
                end = next;
                next = text.indexOf(' ', end + 1);
            }
            if (next == -1 && font.stringWidth(text.substring(start)) <= Util.screenWidth - 8 || end == start) {
                end = next == -1 ? text.length() : next;
            }
            if (line++ >= topLine) {
                g.drawString(text.substring(start, end).trim(), 4, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
            }
            start = end + 1;
        }
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        // The menu icon has no image in this version, so there is nothing to draw then.
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }
}
