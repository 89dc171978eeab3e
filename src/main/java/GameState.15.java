/*
 * Runs one level of a game built on Util. startLevel resets every per-level field from
 * difficultyTable, using the level number difficulty2. It then places any starting actors and a
 * non-overlapping spawn box, and enters screen 14. drawHud and drawOverlay paint the count against
 * the goal and the seconds left through the shared Util.graphics. releaseResources drops the
 * level's sprites and arrays when it ends, and navigateBack picks the screen to return to from
 * phase. startLevel writes into spawnBox, targetPos, cursorBox, aimBox and animalState without
 * allocating them, so they must exist before it runs; releaseResources sets spawnBox and
 * animalState to null.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Util {
    private static Sprite[] sprites = new Sprite[25];
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    static int screenId;
    private static int phase;
    private static int frameTimer;
    private static byte[] data;
    static int direction;
    private static int animalBufferA;
    private static int animalBufferE;
    private static int animCounter;
    private static int cheatIndex;
    private static int bonusAmount;
    static int difficulty4;
    private static int cursorOffset;
    private static int playerIndex;
    static int[] vars;
    private static long comboTimer2;
    private static long elapsedTicks;
    private static boolean introShown;
    private static int levelIndex;
    static int difficulty2;
    private static int goalScore;
    private static int currentCount;
    private static int pageTick;
    private static boolean keyHeld;
    static int[] statistics;
    private static int[] curStats;
    private static int spawnKind;
    private static int optionCount;
    private static int cooldown2;
    private static boolean hasTimeLimit;
    private static boolean isPaused;
    /**
     * Indexed as [0][row][level]: row 6 holds the level's goal count and row 7 its time limit in
     * seconds, where zero means no limit.
     */
    static final int[][][] difficultyTable;
    private static int[] spawnBox;
    private static int[] cursorBox;
    private static int[] targetPos;
    private static int[] aimBox;
    private static int[][] drawOrder;
    private static long flashTimer2;
    private static boolean alarmOn;
    private static int actionState;
    private static int actionDuration;
    private static int pointerState;
    private static int spawnTimer;
    private static int spawnInterval;
    private static boolean flagged;
    private static int targetIndex;
    private static int hoverIndex;
    private static boolean isDragging;
    private static int[][] animalDrawRect;
    private static int[][] animalCollisionRect;
    private static int[][] animalSize;
    private static int[] dirX;
    private static int[] dirY;
    private static Sprite aimCursor;
    private static Sprite pointerSprite;
    private static Sprite playerSprite;
    private static Sprite hudSprite;
    private static Sprite[] actorSprites;
    private int[][] animalState;
    private static int activeIndex2;
    private static long introDelay;
    private static boolean needsRepaint;
    private static int totalSpawns;
    private Sprite cursorSprite;

    private static void navigateBack() {
        // Phases 25 and 6 go straight back to screen 6; every other phase clears vars[46] before
        // going to screen 13.
        if (phase == 25 || phase == 6)
            setScreen(6, 0);
        else {
            vars[46] = 0;
            setScreen(13, 0);
        }
    }

    private static void drawHud() {
        // Builds the counter text, for example a count of 3 with a goal of 10 gives "3/10".
        String s = new StringBuffer().append(currentCount).append("/").append(goalScore).toString();
        // comboTimer2 is kept in milliseconds, so 45000 shows as "45"; integer division drops the
        // fraction.
        String t = new StringBuffer().append(comboTimer2 / 1000L).append("").toString();
        // Levels 5 and 6 draw frames 183 and 185, centred across the top, only while elapsedTicks
        // is still zero.
        if ((levelIndex == 5 || levelIndex == 6) && elapsedTicks == 0L) {
            sprites2[9].draw(Util.graphics, 183, Util.screenWidth >> 1, 0, 0, 0, 0);
            sprites2[9].draw(Util.graphics, 185, Util.screenWidth >> 1, 0, 0, 0, 0);
        }
        if (levelIndex == 0)
            if (difficulty2 >= 9 && difficulty2 <= 13) {
                sprites2[9].draw(Util.graphics, 184, Util.screenWidth >> 1, 0, 0, 0, 0);
                sprites2[9].draw(Util.graphics, 187, Util.screenWidth >> 1, 0, 0, 0, 0);
            } else {
                sprites2[9].draw(Util.graphics, 183, Util.screenWidth >> 1, 0, 0, 0, 0);
                sprites2[9].draw(Util.graphics, 186, Util.screenWidth >> 1, 0, 0, 0, 0);
            }
        Util.graphics.setColor(6575716);
        // This is the negation of the level 9 to 13 test above, so the counter box and its text
        // are drawn only when the counter is shown.
        if (levelIndex != 0 || difficulty2 < 9 || difficulty2 > 13)
            Util.graphics.fillRect(27, 5, 20, 7);
        // The timer box is always drawn; its text is placed at the box centre, 171 + 10 = 181
        // across and 5 + 3 = 8 down.
        Util.graphics.fillRect(171, 5, 20, 7);
        if (levelIndex != 0 || difficulty2 < 9 || difficulty2 > 13)
            drawText(1, s, 37, 8, 3);
        drawText(1, t, 181, 8, 3);
    }

    private static void drawOverlay() {
        sprites2[63].draw(Util.graphics, 13, Util.screenWidth >> 1, Util.screenHeight >> 1, 0, 0, 0);
        // The details are drawn only once time has elapsed, or on screen 10.
        if (elapsedTicks > 0L || screenId == 10)
            drawOverlayDetails();
    }

    private void releaseResources() {
        playMusic(10);
        playMusic(7);
        playMusic(6);
        playMusic(5);
        playMusic(9);
        // Resource 9 is released only when introShown is set.
        if (introShown)
            setResourceState(9, 2, 0, 1);
        setResourceState(68, 2, 0, 1);
        setResourceState(15, 2, 0, 1);
        setResourceState(14, 2, 0, 255);
        setResourceState(63, 2, 0, 1);
        // Passes a single-bit mask, so vars[1] = 2 gives 4.
        setResourceState(16, 2, 0, 1 << vars[1]);
        syncResources();
        // Five slots, the same five actors that startLevel resets.
        for (int i = 0; i < 5; i++) {
            actorSprites[i] = null;
            animalDrawRect[i] = null;
            animalSize[i] = null;
            animalCollisionRect[i] = null;
        }

        hudSprite = null;
        playerSprite = null;
        pointerSprite = null;
        aimCursor = null;
        spawnBox = null;
        animalState = null;
        dirX = null;
        dirY = null;
        cursorSprite = null;
        // References are cleared first so that the collection request can reclaim the level's
        // memory before the next screen loads.
        System.gc();
        Thread.yield();
    }

    private void startLevel() {
        resetLevelState();
        isPaused = false;
        hoverIndex = 0;
        isDragging = false;
        spawnTimer = 0;
        spawnInterval = 0;
        pageTick = 0;
        elapsedTicks = 0L;
        for (int i = 0; i < 5; i++)
            resetAnimal(i);
        // With introShown set, the current difficulty2 is kept; otherwise the level comes from
        // vars[11].
        if (!introShown)
            difficulty2 = vars[11];
        currentCount = 0;
        goalScore = difficultyTable[0][6][difficulty2];
        spawnKind = 0;
        activeIndex2 = -1;
        // Chooses spawnKind per level. Some levels also place a starting actor at a fixed offset
        // from the screen centre.
        switch (difficulty2) {
            case 0:
                activeIndex2 = 0;
                introDelay = System.currentTimeMillis();
                spawnAnimal(1, 0);
                animalState[0][1] = 3;
                // Case 0 records introDelay and places actor 0, then falls through so spawnKind
                // ends as 0.
                setAnimalRect(0, (Util.screenWidth >> 1) - 30, (Util.screenHeight >> 1) - 30);
                // falls through

            case 1:
            case 2:
                spawnKind = 0;
                break;

            case 3:
            case 6:
                spawnKind = 1;
                break;

            case 14:
                spawnKind = 1;
                break;

            case 4:
            case 5:
            case 7:
            case 8:
                spawnKind = 4;
                break;

            case 11:
                spawnKind = 3;
                break;

            case 12:
            case 13:
                spawnKind = 3;
                spawnAnimal(3, 0);
                animalState[0][1] = 3;
                setAnimalRect(0, (Util.screenWidth >> 1) - 60, (Util.screenHeight >> 1) - 50);
                break;

            case 10:
                // Only level 10 starts with a non-zero spawnInterval.
                spawnInterval = 85;
                spawnKind = 2;
                spawnAnimal(1, 0);
                animalState[0][1] = 6;
                setAnimalRect(0, Util.screenWidth >> 1, Util.screenHeight >> 1);
                break;

            default:
                break;
        }
        // Adds 1 for a goal and 2 for a time limit, giving 0 to 3. For example, both give 3;
        // levels 16 and up always stay 0.
        optionCount = 0;
        if (difficulty2 < 16) {
            if (goalScore > 0)
                optionCount++;
            if (difficultyTable[0][7][difficulty2] > 0)
                optionCount += 2;
        }
        spawnBox[2] = 13;
        spawnBox[3] = 10;
        spawnBox[4] = 0;
        spawnBox[5] = 0;
        // pick random spawn positions until one does not overlap
        do {
            // The loop has no attempt limit and ends only when overlapsAny reports a free
            // position. On a 240-wide screen the general case draws x from 90 to 150.
            if (difficulty2 == 0) {
                // Level 0 keeps the box below and right of centre, away from actor 0, which is
                // placed 30 above and left of centre.
                spawnBox[0] = Util.randomRange((Util.screenWidth >> 1) + 20, (Util.screenWidth >> 1) + 60);
                spawnBox[1] = Util.randomRange((Util.screenHeight >> 1) + 20, (Util.screenHeight >> 1) + 60);
            } else if (difficulty2 == 13) {
                spawnBox[0] = Util.randomRange((Util.screenWidth >> 1) + 30, (Util.screenWidth >> 1) + 50);
                spawnBox[1] = Util.randomRange((Util.screenHeight >> 1) + 30, (Util.screenHeight >> 1) + 50);
            } else {
                spawnBox[0] = Util.randomRange((Util.screenWidth >> 1) - 30, (Util.screenWidth >> 1) + 30);
                spawnBox[1] = Util.randomRange((Util.screenHeight >> 1) - 30, (Util.screenHeight >> 1) + 30);
            }
        } while (overlapsAny(spawnBox));
        actionState = 0;
        alarmOn = false;
        actionDuration = 8;
        flashTimer2 = 0L;
        flagged = false;
        targetIndex = -1;
        targetPos[2] = 1;
        targetPos[3] = 1;
        // On level 0 the cursor starts near the bottom-right corner; otherwise it starts at the
        // screen centre.
        if (activeIndex2 == 0) {
            cursorBox[0] = Util.screenWidth - 30;
            cursorBox[1] = Util.screenHeight - 30;
        } else {
            cursorBox[0] = Util.screenWidth >> 1;
            cursorBox[1] = Util.screenHeight >> 1;
        }
        cursorBox[2] = 13;
        cursorBox[3] = 13;
        pointerState = 0;
        totalSpawns = 0;
        aimBox[0] = 108;
        aimBox[1] = 2;
        aimBox[2] = 20;
        aimBox[3] = 20;
        // Clears all 27 entries of both statistic arrays before resetStats runs.
        for (int i = 0; i < 27; i++) {
            statistics[i] = 0;
            curStats[i] = 0;
        }

        keyHeld = false;
        resetStats();
        // Converts seconds to milliseconds, so 60 becomes 60000. A value of zero or less leaves
        // hasTimeLimit false.
        comboTimer2 = difficultyTable[0][7][difficulty2];
        cooldown2 = 0;
        if (comboTimer2 > 0L) {
            hasTimeLimit = true;
            comboTimer2 *= 1000L;
        } else {
            hasTimeLimit = false;
        }
        // Allocates one row per collision rectangle plus one spare, with 8 ints each.
        drawOrder = new int[animalCollisionRect.length + 1][8];
        needsRepaint = true;
        enterScreen(14, 0L);
    }

}
