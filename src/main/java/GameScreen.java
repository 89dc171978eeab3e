/**
 * The static state of another version's screen class. Its drawing members moved into GameState
 * (drawScreen as paintScreen, drawMap, dateText as describeDate, monthOf, daysBeforeMonth as
 * daysBefore); this file stays out of the build.
 */
public final class GameScreen
  extends BaseCanvas
{
  /**
   * Actor slots used by fixed index, such as 1 for the location marker, 12 for the pointer, 16 and
   * 22 for overlays, and 0 for the map arrows.
   */
  private static Actor[] actors = new Actor[25];
  static SpriteSheet[] sprites = new SpriteSheet[97];
  private static SpriteSheet font;
  private static int subState;
  static int gameMode;
  private static int modeStep;
  private static int screen;
  private static int screenArg;
  static int redrawFlags;
  static int[] values = new int[33];
  static int[] subValues = new int[33];
  static int[][] slots = new int[9][3];
  static byte[] order = new byte[13];
  private static byte[] slotFlags = new byte[5];
  private static byte[] dataBytes;
  private static int messageCount;
  private static int messageIndex;
  private static int[] messageIds;
  private static String messageText;
  static int tickCount;
  /**
   * Days per month; month lookups walk all 12 entries in order, so it needs at least 12 values.
   */
  private static byte[] monthLengths;
  static int viewMode;
  private static boolean mapHighlight;
  private static int[] pointerPos;
  /**
   * While positive, screen 3 shows text 957 above the panel.
   */
  private static int noticeTimer;
  static boolean needsRedraw;
  /**
   * Counts down once per drawScreen call and forces needsRedraw for as many frames as it held.
   */
  private static int redrawTimer;
  private static short[][] locationTypes;
  private static byte[][] locationState;
  private static short[][] locationTexts;
  private static int currentLocation;
  private static int targetLocation;
  private static int panelX;
  private static int panelY;
  private static int markerX;
  private static int markerY;
  private static int variantFlag;
  private static int descriptionId;
  private static int promptId;
  private static int selection;
  private static String pendingText;
  private static short[] textLayout;
  private static int boxX;
  private static int boxY;
  private static int boxHeight;
  private static int labelColor;
  static Unit[] units;
  private static int savedMapPos;
  static int backgroundType;
  private static int mapSelection;
  /**
   * Number of map points in each region, used to turn a global map index into an index within its
   * region.
   */
  private static int[] regionSizes;
  /**
   * Map point indices already travelled; drawMap reads them until it meets a zero past the first
   * three entries.
   */
  private static int[] visitedPoints;
  static int[] progress;
  private static short[][] mapPoints;
  private static int panelOffset;
  private static short[][] messages;
  private static int[] hitBounds;
  private static int[] clipBounds;
}
