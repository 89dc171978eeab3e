/*
 * Runs one level of aiming, shooting and catching animals as a step machine advanced by repeated
 * calls to resetAll. lobbyState 0 to 6 each do one slice of loading or allocation and draw a
 * loading bar, 7 waits for a key, 8 runs one frame of play per call and 9 leaves the level. In the
 * play step the screen is redrawn first, from the state the previous call left, and only then does
 * the gameMode switch update input, the aim cursor, the mainSprite, five animal slots, spawning
 * and the end of the level. Nearly all state is static and shared between the steps, so the arrays
 * built in step 5 and the sprites built in step 6 must exist before step 8 runs. An update sets
 * flags to -1 to ask the next call for a full redraw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Names used here but not declared here, such as screen, screenWidth, frameTime, keyHeld and
 * random, resolve through Util or its ancestors.
 */
public final class GameState extends Util {
    private static boolean paused;
    private static Sprite[] sprites = new Sprite[25];
    /**
     * Indexed by sheet number. This code reads sheets 9, 14, 15, 16 and 68, which are the same
     * numbers it passes to loadSheet during loading.
     */
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    /**
     * Step counter for resetAll: 0 to 6 load, 7 waits for a key, 8 plays and 9 leaves. A gameMode
     * of 18 moves it from 8 to 9.
     */
    private static int lobbyState;
    private static int phase;
    /**
     * Set to -1 at the end of an update so the next play-step call redraws the whole screen. Every
     * drawing path sets it back to 0.
     */
    static int flags;
    static int[] stats = new int[33];
    static int scrollY;
    private static int scroll;
    private static byte[] scriptData;
    static int direction;
    static int frame;
    /**
     * Key action read once per play frame. The values 5 and 11 trigger walking, shooting or
     * catching, depending on the aim.
     */
    private static int keyCode;
    private static int currentButton;
    private static int prevY;
    private static int moveTimer;
    private int timer = 0;
    private int dragOffsetX = 0;
    private static int combo;
    private static int comboState;
    /**
     * Step 4 repeats until this reads -1 after loadPending.
     */
    private static int pendingLoad;
    private static int activePartyIndex;
    private static int pausePhase;
    private static int levelPhase;
    private static byte[] levelText;
    private static int[][] levelPos;
    private static short[] levelTextOffsets;
    private static short[] levelTextLengths;
    private static byte[] mapTriggers;
    private static byte[] keyFrames;
    private static short[] scriptFrames;
    private static byte[] scriptTriggers;
    static int cursorY;
    private static int introState;
    private static int difficultyLevel;
    static int[] vars;
    /**
     * Values handled in the play step: 13 setup, 14 intro, 15 play, 16 tutorial text, 17 results,
     * 18 leave and 39 pause.
     */
    private static int gameMode;
    /**
     * Reduced by frameTime on each play frame once the tutorial is over. It is forced to 0 when
     * endCountdown runs out, which together with levelEnding ends the level.
     */
    private static long timeLeft;
    private static long stateTicks;
    private static long pauseDuration;
    /**
     * The progress icons of modes 9 and 11 slide in for 3000 ms after this time and then slide
     * back out.
     */
    private static long hintTime;
    private static boolean specialLevel;
    private static int scrollX;
    /**
     * Selects the level rules. 9 and 11 count levelStats[7] up to 5, 10 and 13 can end when slot 0
     * reaches the exit, and 12 and 15 change spawning, fleeing and stun movement. It also indexes
     * difficultyTable[0][6] for the quota.
     */
    static int brushCount;
    private static int gemQuota;
    private static int score;
    private static int resultIndex;
    private static Sprite statusIcon;
    /**
     * Slots read here: 0 shots, 1 hits, 2 to 4 kills of types 1 to 3, 5 accuracy percent, 6 total
     * kills, 7 the count checked against 5, and 8, which is capped at 100 when the level ends.
     */
    static int[] levelStats;
    private static int[] resultData;
    private static int spawnMode;
    /**
     * 0 means the end checks are still live, a positive value counts frames down to the end, and
     * -1 means the end has already been triggered.
     */
    private static int endCountdown;
    private static boolean levelEnding;
    static final int[][][] difficultyTable;
    /**
     * Rectangle that the mainSprite is drawn from, with x, y, width and height in slots 0 to 3.
     * Range, heading and reach are all measured from it.
     */
    private static int[] leftSpawnNpcRect;
    /**
     * Aim cursor rectangle. Its size changes with crosshairFrame, and healthSprite is drawn at its
     * centre.
     */
    private static int[] aimRect;
    /**
     * Destination of the current walk. computeMotion fills it for a ground walk, and it is
     * overwritten with the animal's corner when a catch starts.
     */
    private static int[] moveTarget;
    private static int[] targetRect;
    /**
     * Rows hold a rectangle in slots 0 to 3, a slot index in 6 and a kind in 7 (1 for an animal, 3
     * for mainSprite). It is sorted so that sprites lower on screen draw later.
     */
    private static int[][] depthOrder;
    /**
     * Shot cooldown in frames. A shot sets it to 7, it drops by one each play frame, and firing
     * needs it at 0.
     */
    private static long elapsedTimer;
    private static long pauseStartTime;
    private static boolean levelFinished;
    /**
     * Start of the current stun. Recovery waits until 2000 ms have passed since this time.
     */
    private static long stunTime;
    /**
     * State of the mainSprite: 0 aiming, 1 walking to moveTarget, 2 shooting for one frame, 3
     * walking to catch an animal, 4 stunned while levelFinished is set.
     */
    private static int healthState;
    private static int moveSpeed;
    /**
     * 0 or 1 when aiming at empty ground, 2 over a shootable animal, 3 for a 337 ms grace period
     * after leaving one, 4 over an animal in state 6 that can be caught.
     */
    private static int aimState;
    private static int crosshairFrame;
    private static int spawnTicks;
    private static int spawnDelay;
    private static boolean specialSpawned;
    private static int targetIndex;
    private static int catchIndex;
    private static int nearestIndex;
    private static boolean cursorSnapped;
    private static int[][] animalBounds;
    /**
     * Five animal slots, matching animalRect. placeAnimalAt positions them, and overlapsAny and
     * computeMotion read them.
     */
    private static int[][] controlledAnimals;
    private static int[][] animalRect;
    private static int[] hitCounts;
    /**
     * Index of another slot this animal is tied to, or -1 for none.
     */
    private static int[] animalLink;
    private static int[] animalTimers;
    private static int[] directionX;
    private static int[] directionY;
    private static Sprite leftPane;
    private static Sprite impactSprite;
    private static Sprite healthSprite;
    private static Sprite mainSprite;
    private static Sprite[] previewSprites;
    /**
     * Per-slot data. Slot 0 holds the type (1 to 4) and slot 1 the state: 0 free, 1 drawn at the
     * screen edge, 1 to 5 block new spawns, 6 downed and catchable, 7 caught. Slots 4 and 6 are
     * also written.
     */
    private int[][] animalState;
    private int[][] animalMotion;
    /**
     * Four timestamps per animal slot, all shifted by the pause length when play resumes. Slot 3
     * holds the time checked by spawnMode 4.
     */
    private static long[][] spawnTimers;
    private static int[][] spawnPoints;
    private static int[] spawnPointActive;
    /**
     * 0 to 2 while the tutorial runs, -1 once it is done. Timers, walking, fleeing and spawning
     * all wait for -1.
     */
    private static int tutorialStep;
    private static long lastPressedTime;
    private static boolean needRedraw;
    private static int totalSpawned;
    private Sprite cursorIcon;

    /**
     * Each call performs the one step named by lobbyState and then returns. The caller must keep
     * calling it: loading moves forward one step per call, and play moves forward one frame per
     * call.
     */
    private void resetAll() {
        if (lobbyState >= 0 && lobbyState <= 7) {
            if (lobbyState == 0) {
                try {
                    // Exceptions from flushing are ignored so that the rest of the cleanup still
                    // runs.
                    Sprite.flush();
                } catch (Exception exception) {
                }
                releaseResources();
                clearList();
                levelText = null;
                levelPos = null;
                mapTriggers = null;
                keyFrames = null;
                scriptFrames = null;
                scriptTriggers = null;
                levelTextOffsets = null;
                levelTextLengths = null;
                // specialLevel is fixed here for the rest of the level. For example, phase 25
                // makes it true, which later skips the record update and the vars[11] write.
                specialLevel = phase == 25;
            } else if (lobbyState == 1) {
                startIntroSequence(2);
                redrawScreen();
            } else if (lobbyState == 2) {
                // Steps 2 and 3 request the sheets that the later steps read: 9 for statusIcon, 14
                // for the cursor and effect sprites, 15 for the animals, 16 for mainSprite and 68
                // for cursorIcon.
                loadSheet(9, 1, 0, 1);
                loadSheet(63, 1, 0, 1);
                loadSheet(15, 1, 0, 1);
            } else if (lobbyState == 3) {
                // A special level sets introState to 2 before its sheets load.
                if (specialLevel) {
                    introState = 2;
                }
                loadSheet(68, 1, 0, 1);
                loadSheet(14, 1, 0, 1);
                // The last argument is 1 shifted left by vars[1], so vars[1] = 2 passes 4. The
                // play step later selects palette vars[1] on this same sheet.
                loadSheet(16, 1, 0, 1 << vars[1]);
                loadPending();
            } else if (lobbyState == 4) {
                loadPending();
                // stay on this step until every pending resource is loaded
                if (pendingLoad != -1) {
                    // The decrement is cancelled by the increment at the end of this block, so the
                    // next call runs step 4 again. initSheet(9) also runs on every repeat.
                    lobbyState--;
                }
                initSheet(9);
            } else if (lobbyState == 5) {
                // All rectangles are six ints with x, y, width and height in slots 0 to 3. There
                // are five animal slots and two spawn points, and every loop in the play step
                // assumes these sizes.
                leftSpawnNpcRect = new int[6];
                aimRect = new int[6];
                moveTarget = new int[6];
                targetRect = new int[6];
                animalBounds = new int[5][6];
                animalRect = new int[5][6];
                controlledAnimals = new int[5][6];
                hitCounts = new int[5];
                animalTimers = new int[5];
                spawnTimers = new long[5][4];
                directionX = new int[5];
                directionY = new int[5];
                animalLink = new int[5];
                animalState = new int[5][9];
                animalMotion = new int[5][6];
                spawnPoints = new int[2][6];
                spawnPointActive = new int[2];
                previewSprites = new Sprite[5];
                // mainSprite uses sheet 16. healthSprite (drawn at the aim), impactSprite and
                // leftPane all share sheet 14.
                mainSprite = new Sprite(sprites2[16], 1, 1);
                healthSprite = new Sprite(sprites2[14], 1, 1);
                impactSprite = new Sprite(sprites2[14], 1, 1);
                leftPane = new Sprite(sprites2[14], 1, 1);
            } else if (lobbyState == 6) {
                // One sheet-15 sprite per animal slot. They are positioned from animalRect and
                // drawn in depth order during play.
                for (int i = 0; i < 5; i++) {
                    previewSprites[i] = new Sprite(sprites2[15], 1, 1);
                }
                // cursorIcon animates the next progress icon in modes 9 and 11. statusIcon starts
                // at (110, 150) on sheet 9 and is only drawn and stepped on the tutorial screen.
                cursorIcon = new Sprite(sprites2[68], 0, 0);
                cursorIcon.setSequence(0, 1);
                (statusIcon = new Sprite(sprites2[9], 110, 150)).setSequence(35, -1);
                initInput();
            }
            // Progress uses integer division by 6: step 3 gives 50, step 6 gives 100, and the
            // waiting step 7 passes 116.
            drawLoadingBar(lobbyState * 100 / 6, screenHeight - 11);
            // Returning right after the increment makes exactly one loading step run per call.
            if (lobbyState < 7) {
                lobbyState++;
                return;
            }
            // Step 7 holds until pollKeyAction reports any value of 0 or more. It then counts the
            // entry in stats[26], plays a sound and moves to play.
            if (lobbyState == 7 && pollKeyAction() >= 0) {
                stats[26]++;
                lobbyState++;
                playSound(0, 5, 1, 100, 15);
                return;
            }
        } else {
            if (lobbyState == 8) {
                // The key is read once here, used by every branch below and cleared to -1 before
                // returning, so one press acts for only one frame.
                keyCode = pollKeyAction();
                try {
                    // The palette and selection on sheet 16 follow vars[1], the same value used
                    // when that sheet was loaded.
                    sprites2[16].setPalette(vars[1]);
                    sprites2[16].select(vars[1]);
                    // Drawing comes before the update switch, so each frame shows what the
                    // previous call left behind. Without flags at -1 or an open menu, nothing is
                    // drawn and only the update runs.
                    if (flags == -1 || menuOpen) {
                        screen.setColor(0);
                        fillRect(screen, 0, 0, screenWidth, screenHeight);
                        sprites2[14].draw(screen, 17, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        // Modes 15 and 16 draw the play field. The other modes draw their own
                        // screen over the cleared background: 39 the pause, 14 the level intro and
                        // 17 the results.
                        if (gameMode != 15 && gameMode != 16) {
                            if (gameMode == 39) {
                                drawPause();
                                flags = 0;
                                needRedraw = false;
                            } else if (gameMode == 14) {
                                drawLevelIntro();
                            } else {
                                if (gameMode == 17) {
                                    drawResults(25, 10, 21);
                                }
                                flags = 0;
                                needRedraw = false;
                            }
                        } else {
                            // The depth table is rebuilt only when needRedraw was set by the
                            // previous update, for example by a key or a spawn. Otherwise the
                            // previous order is reused.
                            if (needRedraw) {
                                // Rows below controlledAnimals.length (5) mirror animal slots and
                                // are tagged 1, and any later row mirrors leftSpawnNpcRect and is
                                // tagged 3. Rows for empty slots keep whatever values they held
                                // before.
                                for (int u = 0; u < depthOrder.length; u++) {
                                    if (u < controlledAnimals.length) {
                                        if (animalState[u][1] != 0) {
                                            depthOrder[u][0] = animalRect[u][0];
                                            depthOrder[u][1] = animalRect[u][1];
                                            depthOrder[u][2] = animalRect[u][2];
                                            depthOrder[u][3] = animalRect[u][3];
                                            depthOrder[u][6] = u;
                                            depthOrder[u][7] = 1;
                                        }
                                    } else {
                                        depthOrder[u][0] = leftSpawnNpcRect[0];
                                        depthOrder[u][1] = leftSpawnNpcRect[1];
                                        depthOrder[u][2] = leftSpawnNpcRect[2];
                                        depthOrder[u][3] = leftSpawnNpcRect[3];
                                        depthOrder[u][6] = 0;
                                        depthOrder[u][7] = 3;
                                    }
                                }
                                // sort by bottom edge so lower objects are drawn last
                                for (int i = 0; i < depthOrder.length; i++) {
                                    // Pairwise swap sort on y plus height. Rows with bottoms 80,
                                    // 40 and 60 end up ordered 40, 60, 80, so the sprite lowest on
                                    // screen draws last.
                                    for (int j = i + 1; j < depthOrder.length; j++) {
                                        if (depthOrder[j][1] + depthOrder[j][3] < depthOrder[i][1] + depthOrder[i][3]) {
                                            int[] swap = depthOrder[i];
                                            depthOrder[i] = depthOrder[j];
                                            depthOrder[j] = swap;
                                        }
                                    }
                                }
                            }
                            // The first pass draws mainSprite and every animal except those in
                            // states 0, 1 and 8. Animals in state 1 are drawn in the second pass
                            // so their edge sprites lie on top of everything else.
                            for (int u2 = 0; u2 < depthOrder.length; u2++) {
                                if (depthOrder[u2][7] == 1) {
                                    if (animalState[depthOrder[u2][6]][1] != 1 && animalState[depthOrder[u2][6]][1] != 0
                                            && animalState[depthOrder[u2][6]][1] != 8) {
                                        previewSprites[depthOrder[u2][6]].update();
                                    }
                                } else if (depthOrder[u2][7] == 3) {
                                    mainSprite.update();
                                }
                            }
                            for (int u3 = 0; u3 < depthOrder.length; u3++) {
                                if (depthOrder[u3][7] == 1 && animalState[depthOrder[u3][6]][1] == 1) {
                                    previewSprites[depthOrder[u3][6]].update();
                                }
                            }
                            // leftPane only shows while a walk to a ground target is under way.
                            if (healthState == 1) {
                                leftPane.update();
                            }
                            healthSprite.update();
                            if (!impactSprite.isFinished()) {
                                impactSprite.update();
                            }
                            if (elapsedTimer > 0L) {
                                // elapsedTimer counts down from 7, so the inner length 30 * (7 -
                                // t) / 7 is 0 at t = 7, 12 at t = 4 and 25 at t = 1. The 32 by 4
                                // frame sits at the top left of leftSpawnNpcRect.
                                int nLen = (int) (30L * (7L - elapsedTimer) / 7L);
                                screen.setColor(0);
                                fillRect(screen, leftSpawnNpcRect[0], leftSpawnNpcRect[1], 32, 4);
                                screen.setColor(16711680);
                                fillRect(screen, leftSpawnNpcRect[0] + 1, leftSpawnNpcRect[1] + 1, nLen, 2);
                            }
                            drawPartySprites();
                            if (brushCount == 9 || brushCount == 11) {
                                // drawPos is 5 - levelStats[7], floored at 0. Icons left of it use
                                // frame 30 and later ones frame 31, and the icon at drawPos plays
                                // cursorIcon until that animation finishes. With levelStats[7] =
                                // 2, icons 0 to 2 use frame 30 and icon 3 animates.
                                int drawPos = 5 - levelStats[7];
                                if (drawPos < 0) {
                                    drawPos = 0;
                                }
                                if (scrollX > -1) {
                                    if (39 != gameMode) {
                                        // scrollX rises toward 20 for 3000 ms after hintTime and
                                        // falls afterwards, at 20 units per 500 ms of frameTime,
                                        // so a frameTime of 50 moves it 2 per frame. It does not
                                        // move while paused, and the row disappears once it drops
                                        // below 0.
                                        if (System.currentTimeMillis() - hintTime < 3000L) {
                                            if (scrollX < 20) {
                                                scrollX += 20 * frameTime / 500;
                                            }
                                        } else {
                                            scrollX -= 20 * frameTime / 500;
                                        }
                                    }
                                    for (int f = 0; f < 5; f++) {
                                        if (f == drawPos && !cursorIcon.isFinished()) {
                                            cursorIcon.x = 35 + f * 15;
                                            // The row sits at screenHeight - 10 when scrollX is 20
                                            // and 20 pixels lower when scrollX is 0. The icons are
                                            // spaced 15 apart starting at x 35.
                                            cursorIcon.y = screenHeight - 10 + (20 - scrollX);
                                            cursorIcon.update();
                                            cursorIcon.step(frameTime);
                                        } else {
                                            int nFrame = 30 + (f < drawPos ? 0 : 1);
                                            sprites2[68].draw(screen, nFrame, 35 + f * 15, screenHeight - 10 + (20 - scrollX), 0, 0, 0);
                                        }
                                    }
                                }
                            }
                            // The pending info is hidden on the tutorial screen and during
                            // tutorial step 0.
                            if (gameMode != 16 && (gameMode != 15 || tutorialStep != 0)) {
                                drawPendingInfo();
                            }
                            if (gameMode == 16) {
                                drawTutorial();
                                if (stateTicks > 10L) {
                                    statusIcon.update();
                                }
                            }
                            flags = 0;
                            needRedraw = false;
                        }
                    } else {
                        // needRedraw is cleared on every path, so a request made by the update
                        // below affects only the next draw.
                        needRedraw = false;
                    }
                    switch (gameMode) {
                        case 13:
                            // Case 13 only resets score and takes the quota from
                            // difficultyTable[0][6] at index brushCount. It never changes gameMode
                            // itself.
                            if (keyCode >= 0) {
                                initInput();
                                score = 0;
                                gemQuota = difficultyTable[0][6][brushCount];
                            }
                            break;
                        case 14:
                            if (keyCode >= 0) {
                                changeState(15, 0L);
                            }
                            break;
                        case 15:
                            drawHud(9, -1);
                            // Key 18 or an open menu skips the play update and takes the last else
                            // of this case: saveProgress, then pause mode 39.
                            if (!keyPressed(18) && !menuOpen) {
                                // In tutorial step 0 the tutorial text opens by itself once 1500
                                // ms pass without a press.
                                if (tutorialStep == 0 && System.currentTimeMillis() - lastPressedTime > 1500L) {
                                    changeState(16, 0L);
                                }
                                nearestIndex = findTarget(aimRect, 1);
                                if (levelFinished) {
                                    healthState = 4;
                                }
                                if (healthState != 4) {
                                    // Diagonals are checked first, so holding two direction keys
                                    // moves the aim 9 on both axes instead of 12 on one. Keys 7,
                                    // 9, 13 and 15 act as single diagonal keys.
                                    if (keyHeld(7) || (keyHeld(1) && keyHeld(3)) || (keyHeld(8) && keyHeld(10))) {
                                        aimRect[0] -= 9;
                                        aimRect[1] -= 9;
                                        cursorSnapped = false;
                                    } else if (keyHeld(9) || (keyHeld(1) && keyHeld(4)) || (keyHeld(8) && keyHeld(12))) {
                                        aimRect[0] += 9;
                                        aimRect[1] -= 9;
                                        cursorSnapped = false;
                                    } else if (keyHeld(13) || (keyHeld(2) && keyHeld(3)) || (keyHeld(14) && keyHeld(10))) {
                                        aimRect[0] -= 9;
                                        aimRect[1] += 9;
                                        cursorSnapped = false;
                                    } else if (keyHeld(15) || (keyHeld(2) && keyHeld(4)) || (keyHeld(14) && keyHeld(12))) {
                                        aimRect[0] += 9;
                                        aimRect[1] += 9;
                                        cursorSnapped = false;
                                    } else if (keyHeld(1) || keyHeld(8)) {
                                        aimRect[1] -= 12;
                                        cursorSnapped = false;
                                    } else if (keyHeld(2) || keyHeld(14)) {
                                        aimRect[1] += 12;
                                        cursorSnapped = false;
                                    } else if (keyHeld(3) || keyHeld(10)) {
                                        aimRect[0] -= 12;
                                        cursorSnapped = false;
                                    } else if (keyHeld(4) || keyHeld(12)) {
                                        aimRect[0] += 12;
                                        cursorSnapped = false;
                                    } else if (nearestIndex >= 0 && !cursorSnapped) {
                                        // snap the cursor onto the nearest animal once
                                        int nearest = nearestIndex;
                                        // Centres the aim on the animal, less 5. An animal at
                                        // (100, 40) sized 30 by 20 puts aimRect at (110, 45).
                                        // cursorSnapped prevents another snap until a direction
                                        // key moves the aim.
                                        aimRect[0] = animalRect[nearest][0] + (animalRect[nearest][2] >> 1) - 5;
                                        aimRect[1] = animalRect[nearest][1] + (animalRect[nearest][3] >> 1) - 5;
                                        cursorSnapped = true;
                                    }
                                    // Only key values above 0 ask for a depth rebuild, so value 0
                                    // does not.
                                    if (keyCode > 0) {
                                        needRedraw = true;
                                    }
                                }
                                int[] ints = aimRect;
                                if (ints[0] < 0) {
                                    ints[0] = 0;
                                }
                                if (ints[1] < 0) {
                                    ints[1] = 0;
                                }
                                if (ints[1] + (ints[3] >> 1) > screenHeight - 10) {
                                    ints[1] = screenHeight - 10 - (ints[3] >> 1);
                                }
                                if (ints[0] + ints[2] > screenWidth) {
                                    ints[0] = screenWidth - ints[2];
                                }
                                int spawnStatus;
                                // Over an animal the state becomes 2, or 4 if the animal is in
                                // state 6 (except in mode 10). Leaving a target from state 2
                                // starts the grace state 3, which ends after 337 ms.
                                targetIndex = spawnStatus = findTarget(aimRect, 0);
                                if (spawnStatus >= 0) {
                                    if (animalState[spawnStatus][1] != 6) {
                                        aimState = 2;
                                    } else if (brushCount != 10) {
                                        aimState = 4;
                                    }
                                } else if (aimState == 2) {
                                    pauseStartTime = System.currentTimeMillis();
                                    aimState = 3;
                                } else if (aimState != 3) {
                                    aimState = 0;
                                }
                                // Squared distance from the mainSprite's rectangle to the aim.
                                // Above 32400 (180 squared) gives range 0, above 16900 (130
                                // squared) gives 1, above 6400 (80 squared) gives 2, and anything
                                // else gives 3. For example, dx 100 and dy 50 give 12500, so range
                                // 2.
                                int nDistanceX = aimRect[0] - leftSpawnNpcRect[0];
                                int nDistanceY = aimRect[1] - leftSpawnNpcRect[1];
                                int nDistance = nDistanceX * nDistanceX + nDistanceY * nDistanceY;
                                int range;
                                if (nDistance > 32400) {
                                    range = 0;
                                } else if (nDistance > 16900) {
                                    range = 1;
                                } else if (nDistance > 6400) {
                                    range = 2;
                                } else {
                                    range = 3;
                                }
                                int heading = -1;
                                // The result is compared in 32-wide bands from 16 to 240, and
                                // anything outside 17 to 240 gives heading 2. For example, 100
                                // falls in the band above 80 and gives heading 5.
                                int angle = distance(nDistanceX, nDistanceY);
                                if (angle <= 240 && angle > 16) {
                                    if (angle <= 48) {
                                        heading = 3;
                                    } else if (angle <= 80) {
                                        heading = 4;
                                    } else if (angle <= 112) {
                                        heading = 5;
                                    } else if (angle <= 144) {
                                        heading = 6;
                                    } else if (angle <= 176) {
                                        heading = 7;
                                    } else if (angle <= 208) {
                                        heading = 0;
                                    } else if (angle <= 240) {
                                        heading = 1;
                                    }
                                } else {
                                    heading = 2;
                                }
                                crosshairFrame = 0;
                                // The cooldown drops by exactly one per play frame, whether or not
                                // anything is aimed.
                                if (elapsedTimer > 0L) {
                                    elapsedTimer -= 1L;
                                }
                                switch (aimState) {
                                    case 0:
                                    case 1:
                                        // On empty ground a fire press computes a walk target next
                                        // to the aim. The walk itself only starts once the
                                        // tutorial is over (tutorialStep -1).
                                        if (healthState != 4 && (keyCode == 5 || keyCode == 11)) {
                                            if (tutorialStep == -1) {
                                                healthState = 1;
                                            }
                                            // When the target's y would exceed screenHeight minus
                                            // the rectangle's height, it is pulled up to 2 pixels
                                            // above that limit.
                                            if ((moveTarget = computeMotion(leftSpawnNpcRect, aimRect[0], aimRect[1]))[1]
                                                    > screenHeight - leftSpawnNpcRect[3]) {
                                                moveTarget[1] = screenHeight - leftSpawnNpcRect[3] - 2;
                                            }
                                            leftPane.x = moveTarget[0] + (aimRect[2] >> 1);
                                            leftPane.y = moveTarget[1] + (aimRect[3] >> 1);
                                        }
                                        break;
                                    case 2:
                                        // In mode 10, slot 0 is never shot. aimState becomes 1, so
                                        // the shot code below counts the shot but takes neither
                                        // the hit branch nor the miss branch.
                                        if (brushCount == 10 && spawnStatus == 0) {
                                            aimState = 1;
                                        }
                                        // Firing needs canReach and a cooldown of 0, and each shot
                                        // restarts the 7-frame cooldown. Out of reach the
                                        // crosshair shows frame 6 and firing does nothing. In
                                        // tutorial step 1, just aiming at a reachable target
                                        // advances the tutorial.
                                        if (canReach(leftSpawnNpcRect, aimRect)) {
                                            if (tutorialStep == 1) {
                                                changeState(16, 0L);
                                                return;
                                            }
                                            if ((keyCode == 5 || keyCode == 11) && healthState != 4 && elapsedTimer == 0L) {
                                                elapsedTimer = 7L;
                                                healthState = 2;
                                            }
                                            crosshairFrame = range;
                                            break;
                                        }
                                        crosshairFrame = 6;
                                        break;
                                    case 3:
                                        // During the grace period a fire press still shoots
                                        // instead of walking. Because aimState 3 takes the miss
                                        // branch, the shot lands as a miss at the aim point.
                                        if (System.currentTimeMillis() - pauseStartTime > 337L) {
                                            aimState = 0;
                                            pauseStartTime = System.currentTimeMillis();
                                        }
                                        if ((keyCode == 5 || keyCode == 11) && healthState != 4 && elapsedTimer == 0L) {
                                            elapsedTimer = 7L;
                                            healthState = 2;
                                        }
                                        crosshairFrame = range;
                                        break;
                                    case 4:
                                        // Over a downed animal a fire press starts a catch walk to
                                        // its corner, and catchIndex remembers the slot.
                                        if (healthState != 4 && (keyCode == 5 || keyCode == 11)) {
                                            moveTarget[0] = animalRect[spawnStatus][0];
                                            moveTarget[1] = animalRect[spawnStatus][1];
                                            catchIndex = spawnStatus;
                                            healthState = 3;
                                        }
                                        crosshairFrame = 11;
                                        break;
                                    default:
                                        break;
                                }
                                // The crosshair shrinks as range closes: frame 0 is 13 pixels, 1
                                // is 11, 2 is 9, 3 and the out-of-reach frame 6 are 6, and 4 is 5.
                                // Frame 11 keeps the previous size.
                                switch (crosshairFrame) {
                                    case 0:
                                        aimRect[2] = 13;
                                        aimRect[3] = 13;
                                        break;
                                    case 1:
                                        aimRect[2] = 11;
                                        aimRect[3] = 11;
                                        break;
                                    case 2:
                                        aimRect[2] = 9;
                                        aimRect[3] = 9;
                                        break;
                                    case 3:
                                    case 6:
                                        aimRect[2] = 6;
                                        aimRect[3] = 6;
                                        break;
                                    case 4:
                                        aimRect[2] = 5;
                                        aimRect[3] = 5;
                                        break;
                                    default:
                                        break;
                                }
                                healthSprite.setSequence(crosshairFrame, -1);
                                healthSprite.x = aimRect[0] + (aimRect[2] >> 1);
                                healthSprite.y = aimRect[1] + (aimRect[3] >> 1);
                                healthSprite.step(frameTime);
                                // Walks always move at 8 per frame.
                                moveSpeed = 8;
                                switch (healthState) {
                                    case 0: {
                                        // Five idle sequences cover eight headings by symmetry.
                                        // Heading 0 uses 0, 1 and 7 use 1, 2 and 6 use 2, 3 and 5
                                        // use 3, and 4 uses 4. Headings above 4 are drawn mirrored
                                        // with transform 2.
                                        int nSequence = 0;
                                        switch (heading) {
                                            case 1:
                                            case 7:
                                                nSequence++;
                                                break;
                                            case 2:
                                            case 6:
                                                nSequence += 2;
                                                break;
                                            case 3:
                                            case 5:
                                                nSequence += 3;
                                                break;
                                            case 4:
                                                nSequence += 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        // The aim pose changes only once a shot pose (7 to 11) has
                                        // finished, or when the current sequence is an idle or
                                        // walk pose (below 7) or the stun pose 12.
                                        if (mainSprite.sequence >= 7 && mainSprite.sequence <= 11 && mainSprite.isFinished()
                                                || mainSprite.sequence < 7 || mainSprite.sequence == 12) {
                                            mainSprite.setSequence(nSequence, -1);
                                            if (heading > 4) {
                                                mainSprite.setTransform(2);
                                                break;
                                            }
                                            mainSprite.setTransform(0);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        leftPane.setSequence(5, -1);
                                        leftPane.step(frameTime);
                                        // moveToward returns true on arrival, which ends the walk.
                                        // Facing is sequence 6 while the target is lower and 5
                                        // otherwise, mirrored when the target lies to the left.
                                        if (moveToward(-1, moveTarget, moveSpeed, true)) {
                                            healthState = 0;
                                        }
                                        int nSequence;
                                        if (leftSpawnNpcRect[1] < moveTarget[1]) {
                                            nSequence = 6;
                                        } else {
                                            nSequence = 5;
                                        }
                                        mainSprite.setSequence(nSequence, -1);
                                        if (leftSpawnNpcRect[0] > moveTarget[0]) {
                                            mainSprite.setTransform(2);
                                            break;
                                        }
                                        mainSprite.setTransform(0);
                                        break;
                                    }
                                    case 2: {
                                        // Every shot counts in levelStats[0], whether it hits or
                                        // misses.
                                        levelStats[0]++;
                                        int[] missRect = new int[6];
                                        missRect[2] = 80;
                                        missRect[3] = 80;
                                        missRect[0] = aimRect[0] - missRect[2] / 2;
                                        missRect[1] = aimRect[1] - missRect[3] / 2;
                                        if (tutorialStep == -1) {
                                            // the shot scares the other animals away
                                            for (int i = 0; i < 5; i++) {
                                                // Only animals in states 2 and 3, other than the
                                                // target, react. Type 3 drops its link and goes to
                                                // state 4, type 4 is left alone, and the others go
                                                // to state 5, or in modes 12 and 15 get 4 written to
                                                // slot 4 instead.
                                                if (animalState[i][1] > 1 && animalState[i][1] < 4 && i != spawnStatus) {
                                                    if (animalState[i][0] == 3) {
                                                        animalLink[i] = -1;
                                                        animalState[i][1] = 4;
                                                    } else if (animalState[i][0] != 4) {
                                                        if (brushCount != 12 && brushCount != 15) {
                                                            animalState[i][1] = 5;
                                                        } else {
                                                            animalState[i][4] = 4;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // aimState 2 means the shot is on a target. States 0 and 3
                                        // only place a miss marker at the aim point.
                                        if (aimState != 3 && aimState != 0) {
                                            if (aimState == 2) {
                                                // A type 4 target always counts as a hit: its linked
                                                // slot goes to state 6 and it goes to state 5. If it
                                                // was still in state 2 with slot 6 at 0, it is first
                                                // clamped onto the screen and the linked slot is
                                                // moved onto it.
                                                if (animalState[spawnStatus][0] == 4) {
                                                    levelStats[1]++;
                                                    animalState[animalLink[spawnStatus]][1] = 6;
                                                    if (animalState[spawnStatus][0] == 4 && animalState[spawnStatus][1] == 2
                                                            && animalState[spawnStatus][6] == 0) {
                                                        if (animalRect[spawnStatus][0] < 0) {
                                                            animalRect[spawnStatus][0] = 0;
                                                        } else if (animalRect[spawnStatus][0] + animalRect[spawnStatus][2] > screenWidth) {
                                                            animalRect[spawnStatus][0] = screenWidth - animalRect[spawnStatus][2];
                                                        }
                                                        if (animalRect[spawnStatus][1] < 0) {
                                                            animalRect[spawnStatus][1] = 0;
                                                        } else if (animalRect[spawnStatus][1] + animalRect[spawnStatus][3] > screenHeight) {
                                                            animalRect[spawnStatus][1] = screenHeight - animalRect[spawnStatus][3];
                                                        }
                                                        placeAnimalAt(animalLink[spawnStatus], animalRect[spawnStatus][0],
                                                                animalRect[spawnStatus][1]);
                                                    }
                                                    animalState[spawnStatus][1] = 5;
                                                } else {
                                                    // The chance is 70 plus 10 per crosshairFrame, so
                                                    // range 2 gives 90 and a hit needs random(0, 100)
                                                    // below 90. During the tutorial 101 exceeds every
                                                    // value from 0 to 100, so every roll hits.
                                                    int hitChance = 70 + crosshairFrame * 10;
                                                    if (tutorialStep != -1) {
                                                        hitChance = 101;
                                                    }
                                                    if (hitChance > random(0, 100)) {
                                                        levelStats[1]++;
                                                        // Type 1 falls to a single hit because hitCounts
                                                        // jumps straight to 2. Every other type needs two
                                                        // hits.
                                                        if (animalState[spawnStatus][0] == 1) {
                                                            hitCounts[spawnStatus] = 2;
                                                        } else {
                                                            hitCounts[spawnStatus]++;
                                                        }
                                                        if (hitCounts[spawnStatus] >= 2) {
                                                            // Each kill outside modes 9 and 10 adds 5 to
                                                            // spawnDelay, so the next spawn waits 5 more ticks.
                                                            if (brushCount != 9 && brushCount != 10) {
                                                                spawnDelay += 5;
                                                            }
                                                            if (tutorialStep == 2) {
                                                                changeState(16, 0L);
                                                            }
                                                            // Kills are counted per type in levelStats 2 to 4. A
                                                            // type 3 kill also clears specialSpawned, which lets
                                                            // spawning resume.
                                                            switch (animalState[spawnStatus][0]) {
                                                                case 1:
                                                                    levelStats[2]++;
                                                                    break;
                                                                case 2:
                                                                    levelStats[3]++;
                                                                    break;
                                                                case 3:
                                                                    if (specialSpawned) {
                                                                        specialSpawned = false;
                                                                    }
                                                                    levelStats[4]++;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            animalState[spawnStatus][1] = 6;
                                                            levelStats[6]++;
                                                        } else if (hitCounts[spawnStatus] > 0) {
                                                            // A first hit that does not kill makes type 3 flee
                                                            // to state 4 without its link, and sends the other
                                                            // types to state 5.
                                                            if (animalState[spawnStatus][0] == 3) {
                                                                animalState[spawnStatus][1] = 4;
                                                                if (animalState[spawnStatus][0] == 3) {
                                                                    animalLink[spawnStatus] = -1;
                                                                }
                                                            } else {
                                                                animalState[spawnStatus][1] = 5;
                                                            }
                                                        }
                                                        impactSprite.setSequence(7, 1);
                                                        // The impact marker is placed at a random point
                                                        // inside the target's rectangle.
                                                        int hitX = animalRect[spawnStatus][0] + random(0, animalRect[spawnStatus][2]);
                                                        int hitY = animalRect[spawnStatus][1] + random(0, animalRect[spawnStatus][3]);
                                                        impactSprite.x = hitX;
                                                        impactSprite.y = hitY;
                                                    } else {
                                                        impactSprite.setSequence(8, 1);
                                                        // missRect keeps its 80 by 80 size while random
                                                        // corners are picked within 20 of the animal. The
                                                        // loop repeats, with no limit on tries, until
                                                        // overlaps reports no contact.
                                                        do {
                                                            missRect[0] = random(animalRect[spawnStatus][0] - 20,
                                                                    animalRect[spawnStatus][0] + animalRect[spawnStatus][2] + 20);
                                                            missRect[1] = random(animalRect[spawnStatus][1] - 20,
                                                                    animalRect[spawnStatus][1] + animalRect[spawnStatus][3] + 20);
                                                        } while (overlaps(missRect, animalRect[spawnStatus]));
                                                        impactSprite.x = missRect[0];
                                                        impactSprite.y = missRect[1];
                                                        if (animalState[spawnStatus][0] == 3) {
                                                            animalState[spawnStatus][1] = 4;
                                                            if (animalState[spawnStatus][0] == 3) {
                                                                animalLink[spawnStatus] = -1;
                                                            }
                                                        } else {
                                                            animalState[spawnStatus][1] = 5;
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            impactSprite.setSequence(8, 1);
                                            impactSprite.x = aimRect[0];
                                            impactSprite.y = aimRect[1];
                                        }
                                        // The shot pose uses sequences 7 to 11 with the same
                                        // heading offsets as the idle pose. healthState returns to
                                        // 0 in this same frame, so a shot lasts one update.
                                        int nSequence = 7;
                                        switch (heading) {
                                            case 1:
                                            case 7:
                                                nSequence++;
                                                break;
                                            case 2:
                                            case 6:
                                                nSequence += 2;
                                                break;
                                            case 3:
                                            case 5:
                                                nSequence += 3;
                                                break;
                                            case 4:
                                                nSequence += 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        mainSprite.setSequence(nSequence, 1);
                                        if (heading > 4) {
                                            mainSprite.setTransform(2);
                                        } else {
                                            mainSprite.setTransform(0);
                                        }
                                        playSound(0, 9, 1, 100, 20);
                                        healthState = 0;
                                        break;
                                    }
                                    case 3: {
                                        // On arrival, clearing spawnTimers slot 3 keeps the
                                        // spawnMode 4 follower check from choosing this slot. The
                                        // animal gets 30 in slot 4 and state 7.
                                        if (moveToward(-1, animalRect[catchIndex], moveSpeed, true)) {
                                            spawnTimers[catchIndex][3] = 0L;
                                            animalState[catchIndex][4] = 30;
                                            animalState[catchIndex][1] = 7;
                                            playSound(0, 10, 1, 100, 20);
                                            healthState = 0;
                                        }
                                        int nSequence;
                                        if (leftSpawnNpcRect[1] < moveTarget[1]) {
                                            nSequence = 6;
                                        } else {
                                            nSequence = 5;
                                        }
                                        mainSprite.setSequence(nSequence, -1);
                                        if (leftSpawnNpcRect[0] > moveTarget[0]) {
                                            mainSprite.setTransform(2);
                                            break;
                                        }
                                        mainSprite.setTransform(0);
                                        break;
                                    }
                                    case 4:
                                        // Outside modes 12 and 15 the stun only waits 2000 ms from
                                        // stunTime, and levelFinished is cleared on recovery.
                                        mainSprite.setSequence(12, -1);
                                        if (brushCount != 12 && brushCount != 15) {
                                            if (System.currentTimeMillis() - stunTime > 2000L) {
                                                levelFinished = false;
                                                healthState = 0;
                                            }
                                            break;
                                        }
                                        // In modes 12 and 15 the stunned sprite also moves to
                                        // moveTarget, shrunk to 1 by 1, and recovers only after it
                                        // arrives and 2000 ms have passed.
                                        moveTarget[2] = 1;
                                        moveTarget[3] = 1;
                                        if (moveToward(-1, moveTarget, moveSpeed, false)
                                                && System.currentTimeMillis() - stunTime > 2000L) {
                                            levelFinished = false;
                                            healthState = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                impactSprite.step(frameTime);
                                // mainSprite is anchored 6 pixels in from the rectangle's left
                                // edge, on its bottom edge.
                                mainSprite.x = leftSpawnNpcRect[0] + 6;
                                mainSprite.y = leftSpawnNpcRect[1] + leftSpawnNpcRect[3];
                                mainSprite.step(frameTime);
                                for (int i = 0; i < 5; i++) {
                                    if (animalState[i][1] != 0) {
                                        updateAnimal(i);
                                        // Animals in states above 1 are anchored at the bottom
                                        // centre of their rectangle.
                                        if (animalState[i][1] > 1) {
                                            previewSprites[i].x = animalRect[i][0] + (animalRect[i][2] >> 1);
                                            previewSprites[i].y = animalRect[i][1] + animalRect[i][3];
                                            // State 6 keeps its last facing. Other states face
                                            // right (transform 2) while directionX is positive.
                                            if (animalState[i][1] != 6) {
                                                previewSprites[i].setTransform(0);
                                                if (directionX[i] > 0) {
                                                    previewSprites[i].setTransform(2);
                                                }
                                            }
                                        } else if (animalState[i][1] == 1) {
                                            // State 1 animals are pinned to the screen edge at
                                            // their current y. One off the left side is drawn
                                            // mirrored at x 0; any other is drawn at x
                                            // screenWidth.
                                            previewSprites[i].setTransform(0);
                                            if (animalRect[i][0] < 0) {
                                                previewSprites[i].setTransform(2);
                                                previewSprites[i].x = 0;
                                                previewSprites[i].y = animalRect[i][1];
                                            } else {
                                                previewSprites[i].x = screenWidth;
                                                previewSprites[i].y = animalRect[i][1];
                                            }
                                        } else {
                                            previewSprites[i].x = animalRect[i][0] + (animalRect[i][2] >> 1);
                                            previewSprites[i].y = animalRect[i][1] + animalRect[i][3];
                                        }
                                        previewSprites[i].step(frameTime);
                                    }
                                }
                                if (endCountdown == 0) {
                                    // Modes 10 and 13 end when slot 0 reaches the exit, modes 9
                                    // and 11 when levelStats[7] reaches 5, and mode 13 also when
                                    // the quota is met. Every other mode ends only on the quota.
                                    if (brushCount >= 9 && brushCount <= 13) {
                                        if ((brushCount == 10 || brushCount == 13) && isAtExit(animalRect[0])
                                                || (brushCount == 9 || brushCount == 11) && levelStats[7] >= 5
                                                || brushCount == 13 && (isAtExit(animalRect[0]) || score >= gemQuota)) {
                                            // Except in mode 13, score is forced to -1, so the
                                            // quota test at the end passes only when gemQuota is
                                            // -1 or lower.
                                            if (brushCount != 13) {
                                                score = -1;
                                            }
                                            // With 30, the level ends on the 30th update counting
                                            // this one. With 1, it ends in this same frame,
                                            // because the decrement below runs immediately.
                                            endCountdown = 30;
                                        }
                                    } else if (score >= gemQuota) {
                                        endCountdown = 1;
                                    }
                                }
                                if (endCountdown > 0 && --endCountdown == 0) {
                                    // -1 stops the end checks above from firing again.
                                    endCountdown = -1;
                                    timeLeft = 0L;
                                    levelEnding = true;
                                }
                                // Spawning needs a mode other than 13, a finished tutorial, time
                                // left or no ending in progress, spawnTicks past spawnDelay, and
                                // no follower already out.
                                if (brushCount != 13 && tutorialStep == -1 && (timeLeft > 0L || !levelEnding)
                                        && ++spawnTicks > spawnDelay && !specialSpawned) {
                                    spawnTicks = 0;
                                    boolean allClear = true;
                                    // A spawn only happens when no slot is in states 1 to 5; slots
                                    // in states 0, 6, 7 or 8 do not block it. The first free slot
                                    // then gets one animal.
                                    for (int s = 0; s < 5; s++) {
                                        if (animalState[s][1] >= 1 && animalState[s][1] <= 5) {
                                            allClear = false;
                                        }
                                    }
                                    if (allClear) {
                                        // Exiting through this label abandons the whole spawn from
                                        // inside the position retry loop.
                                        spawnLoop:
                                        for (int s = 0; s < 5; s++) {
                                            if (animalState[s][1] == 0) {
                                                totalSpawned++;
                                                resetAnimal(s);
                                                int idx = s;
                                                needRedraw = true;
                                                int roll = random(0, 100);
                                                animalState[idx][0] = 0;
                                                boolean normalSpawn = true;
                                                int animalType = -1;
                                                int nLinkedIndex = -1;
                                                if (spawnMode == 4) {
                                                    // an animal caught more than five seconds ago gets a follower
                                                    for (int j = 0; j < 5; j++) {
                                                        if (spawnTimers[j][3] != 0L
                                                                && System.currentTimeMillis() - spawnTimers[j][3] > 5000L) {
                                                            normalSpawn = false;
                                                            nLinkedIndex = j;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Type by spawnMode: 0 gives 1; 1 gives 2 on rolls
                                                // below 50 and 1 otherwise, and always 1 in mode 14;
                                                // 2 gives 4; 3 gives 3; 4 gives 3 below 20, 2 from
                                                // 20 to 39 and 1 otherwise. Any other spawnMode
                                                // leaves -1.
                                                switch (spawnMode) {
                                                    case 0:
                                                        animalType = 1;
                                                        break;
                                                    case 1:
                                                        if (brushCount == 14) {
                                                            if (roll >= 50) {
                                                                animalType = 1;
                                                                break;
                                                            }
                                                            animalType = 1;
                                                            break;
                                                        }
                                                        if (roll < 50) {
                                                            animalType = 2;
                                                            break;
                                                        }
                                                        animalType = 1;
                                                        break;
                                                    case 2:
                                                        animalType = 4;
                                                        break;
                                                    case 3:
                                                        animalType = 3;
                                                        break;
                                                    case 4:
                                                        if (roll < 20) {
                                                            animalType = 3;
                                                            break;
                                                        }
                                                        if (roll < 40) {
                                                            animalType = 2;
                                                            break;
                                                        }
                                                        animalType = 1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (normalSpawn) {
                                                    spawnAnimal(animalType, idx);
                                                    int tries = 0;
                                                    int startX;
                                                    int startY;
                                                    do {
                                                        // Outside modes 12 and 15 the animal starts 74
                                                        // pixels beyond the left or right edge, at a random
                                                        // height, and retries until it overlaps no other
                                                        // animal.
                                                        if (brushCount != 12 && brushCount != 15) {
                                                            if (random(0, 2) % 2 == 0) {
                                                                startX = -74;
                                                                startY = random(55, screenHeight - 30);
                                                            } else {
                                                                startX = screenWidth + 74;
                                                                startY = random(30, screenHeight - 30);
                                                            }
                                                        } else {
                                                            // Modes 12 and 15 always start at the right edge
                                                            // near the top. After more than 20 tries the spawn
                                                            // is dropped for this tick, even though resetAnimal
                                                            // and spawnAnimal have already run on the slot.
                                                            if (tries > 20) {
                                                                break spawnLoop;
                                                            }
                                                            startX = screenWidth + 74;
                                                            startY = random(0, 70);
                                                        }
                                                        placeAnimalAt(idx, startX, startY);
                                                        tries++;
                                                    } while (overlapsAny(controlledAnimals[idx]));
                                                    // Modes 12 and 15 force 9, which always takes the
                                                    // first branch below.
                                                    int nRandom = random(10, 30);
                                                    if (brushCount == 12 || brushCount == 15) {
                                                        nRandom = 9;
                                                    }
                                                    // In mode 10 the new animal is linked to slot 0 and
                                                    // heads for slot 0's position.
                                                    if (brushCount == 10) {
                                                        animalState[idx][6] = 1;
                                                        animalMotion[idx][3] = 1;
                                                        animalMotion[idx][2] = 1;
                                                        animalLink[idx] = 0;
                                                        animalMotion[idx][0] = controlledAnimals[0][0];
                                                        animalMotion[idx][1] = controlledAnimals[0][1];
                                                    } else {
                                                        if (nRandom < 10) {
                                                            // This branch crosses to the far side at a random
                                                            // height. In modes 12 and 15 it instead heads off
                                                            // the left edge, 150 lower than where it started.
                                                            animalMotion[idx][3] = 1;
                                                            animalMotion[idx][2] = 1;
                                                            if (brushCount != 12 && brushCount != 15) {
                                                                if (startX < 0) {
                                                                    animalMotion[idx][0] = screenWidth + 74;
                                                                } else {
                                                                    animalMotion[idx][0] = -74;
                                                                }
                                                                animalMotion[idx][1] = random(0, screenHeight);
                                                                animalState[idx][6] = 1;
                                                            } else {
                                                                animalMotion[idx][0] = -74;
                                                                animalMotion[idx][1] = startY + 150;
                                                                animalState[idx][6] = 0;
                                                            }
                                                        } else if (nRandom < 30) {
                                                            // This branch wanders to a random 1 by 1 goal at
                                                            // least 20 pixels inside the screen, redrawn until
                                                            // the goal overlaps no animal.
                                                            animalState[idx][6] = random(1, 3);
                                                            int[] goalRect = new int[6];
                                                            goalRect[3] = 1;
                                                            goalRect[2] = 1;
                                                            do {
                                                                goalRect[0] = random(20, screenWidth - animalRect[idx][2] - 20);
                                                                goalRect[1] = random(20, screenHeight - animalRect[idx][3] - 20);
                                                            } while (overlapsAny(goalRect));
                                                            animalMotion[idx] = computeMotion(controlledAnimals[idx], goalRect[0], goalRect[1]);
                                                        } else {
                                                            animalState[idx][6] = 1;
                                                            // This branch heads for an active spawn point. When
                                                            // both points are active the second one wins,
                                                            // because the loop does not stop early.
                                                            for (int j2 = 0; j2 < 2; j2++) {
                                                                if (spawnPointActive[j2] == 1) {
                                                                    animalMotion[idx] = computeMotion(controlledAnimals[idx],
                                                                            spawnPoints[j2][0], spawnPoints[j2][1]);
                                                                }
                                                            }
                                                        }
                                                        animalLink[idx] = -1;
                                                    }
                                                    // directionX is 1 for an animal entering from the
                                                    // left and -1 from the right. directionY comes from
                                                    // the parity of startY, so startY 120 gives -1.
                                                    directionX[idx] = startX <= 0 ? 1 : -1;
                                                    directionY[idx] = startY % 2 == 0 ? -1 : 1;
                                                    // Only one slot spawns per tick.
                                                    break;
                                                }
                                                // Reached only when spawnMode 4 found a slot caught
                                                // more than 5000 ms ago, so nLinkedIndex is a valid
                                                // slot here. Setting specialSpawned blocks all
                                                // spawns until a type 3 kill clears it.
                                                specialSpawned = true;
                                                // A difficultyLevel above 1 makes the follower type
                                                // 3; otherwise it is type 4.
                                                if (difficultyLevel > 1) {
                                                    spawnAnimal(3, idx);
                                                } else {
                                                    spawnAnimal(4, idx);
                                                }
                                                animalState[idx][6] = 1;
                                                int startY;
                                                int startX;
                                                do {
                                                    // The left side overwrites the first y with one
                                                    // picked from 55 to screenHeight - 30.
                                                    int nDirection = random(0, 2);
                                                    startY = random(30, screenHeight - 30);
                                                    if (nDirection % 2 == 0) {
                                                        startX = -74;
                                                        startY = random(55, screenHeight - 30);
                                                    } else {
                                                        startX = screenWidth + 74;
                                                    }
                                                    placeAnimalAt(idx, startX, startY);
                                                } while (overlapsAny(animalRect[idx]));
                                                // The follower is linked to the caught slot and
                                                // heads for that slot's rectangle.
                                                animalLink[idx] = nLinkedIndex;
                                                animalMotion[idx][0] = animalRect[nLinkedIndex][0];
                                                animalMotion[idx][1] = animalRect[nLinkedIndex][1];
                                                animalMotion[idx][2] = animalRect[nLinkedIndex][2];
                                                animalMotion[idx][3] = animalRect[nLinkedIndex][3];
                                                directionX[idx] = startX <= 0 ? 1 : -1;
                                                directionY[idx] = startY % 2 == 0 ? -1 : 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (timeLeft <= 0L && levelEnding && gameMode == 15) {
                                    // Results are computed once time has run out after an ending,
                                    // and only while still in play mode 15.
                                    if (levelStats[8] > 100) {
                                        levelStats[8] = 100;
                                    }
                                    // Accuracy is hits * 100 / shots, so 7 hits from 10 shots
                                    // gives 70. Zero shots gives 0 instead of dividing by zero.
                                    if (levelStats[0] == 0) {
                                        levelStats[5] = 0;
                                    } else {
                                        levelStats[5] = levelStats[1] * 100 / levelStats[0];
                                    }
                                    // vars[17] becomes 2 at the quota, or 0 in modes 9 and 11 when
                                    // levelStats[7] reached 5. Above half the quota it becomes 1;
                                    // otherwise it is left unchanged. For example, quota 10 and
                                    // score 6 give 1.
                                    if (score >= gemQuota) {
                                        if (brushCount != 9 && brushCount != 11) {
                                            vars[17] = 2;
                                        } else if (levelStats[7] >= 5) {
                                            vars[17] = 0;
                                        } else {
                                            vars[17] = 2;
                                        }
                                    } else if (score > gemQuota >> 1) {
                                        vars[17] = 1;
                                    }
                                    // On a normal level with a nonzero rating, vars[11] becomes
                                    // brushCount + 1 while it is below 8.
                                    if (!specialLevel && vars[17] != 0 && vars[11] < 8) {
                                        vars[11] = brushCount + 1;
                                    }
                                    try {
                                        Sprite.flush();
                                    } catch (Exception exception) {
                                    }
                                    changeState(17, 0L);
                                    // Clearing keyCode keeps the press that ended the level from
                                    // acting on the results screen.
                                    keyCode = -1;
                                }
                                // The clocks run only after the tutorial, so tutorial steps cost
                                // no level time.
                                if (tutorialStep == -1) {
                                    timeLeft -= frameTime;
                                    stateTicks -= frameTime;
                                }
                                flags = -1;
                                break;
                            }
                            // Reached when key 18 or an open menu stopped the play update.
                            // Progress is saved before the pause screen opens.
                            saveProgress();
                            changeState(39, 0L);
                            break;
                        case 16:
                            // The tutorial text is drawn only on the first tick. A press counts
                            // only after 10 ticks, and moving past step 2 sets tutorialStep to -1,
                            // which marks the tutorial done.
                            if (stateTicks == 0L) {
                                drawTextBox(967 + tutorialStep, screenWidth >> 1, screenHeight >> 1, 64, screenHeight, 1);
                                drawHud(-1, -1);
                                flags = -1;
                            }
                            if (stateTicks > 10L) {
                                statusIcon.step(frameTime);
                                if (keyPressed(5) || keyPressed(11)) {
                                    if (++tutorialStep > 2) {
                                        tutorialStep = -1;
                                    }
                                    changeState(15, 0L);
                                }
                                flags = -1;
                            }
                            stateTicks += 1L;
                            break;
                        case 17:
                            // The record is updated when resultIndex reaches half of
                            // resultData.length, and never on a special level.
                            if (resultIndex == resultData.length / 2 && !specialLevel) {
                                updateRecord(1, levelStats[8], 16);
                            }
                            stateTicks += 1L;
                            updateResults();
                            flags = -1;
                            break;
                        case 18:
                            // The next call takes the lobbyState 9 branch and leaves the level.
                            lobbyState++;
                            break;
                        case 39:
                            updatePause();
                            if (gameMode != 39) {
                                // shift running timers by the time spent paused
                                pauseStartTime += pauseDuration;
                                stunTime += pauseDuration;
                                // Per-slot timestamps are moved forward too, so the 5000 ms
                                // follower check and any other timing on them ignore the pause.
                                for (int i = 0; i < 5; i++) {
                                    spawnTimers[i][0] += pauseDuration;
                                    spawnTimers[i][1] += pauseDuration;
                                    spawnTimers[i][2] += pauseDuration;
                                    spawnTimers[i][3] += pauseDuration;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception exception) {
                }
                // keyCode is cleared even when an exception was swallowed above. Such an exception
                // silently ends that frame's update at the point where it was thrown.
                keyCode = -1;
                return;
            }
            if (lobbyState == 9) {
                // vars[11] is raised to at least 1 before leaving.
                if (vars[11] == 0) {
                    vars[11] = 1;
                }
                exitLevel();
                returnToMenu();
            }
        }
    }
}
