/**
 * Runs one frame of the game loop. runFrame clips the screen and forces a full redraw on the first
 * frame or while busy. When bit value 2 of flags allows input, it reads a key, advances a
 * key-sequence unlock, and runs a countdown-driven state machine keyed on phase2 that resolves
 * turns through adjustStat and picks the next state with pushState or runScript. It then updates
 * every actor in the list that starts at firstActor, keeps music channel 0 in step with
 * highlightIndex, calls updateMode, and paints the actors plus a transition overlay chosen by
 * bonusCount. Almost all state is static and shared, so flags, dirty and needsRedraw carry redraw
 * requests between frames and other code.
 */
public final class GameState extends Util {

    private static boolean active;

    private static boolean paused;

    private static boolean firstRun = true;

    private static Sprite[] sprites = new Sprite[25];

    /**
     * Incremented on every frame that takes the reset path in runFrame, so zero means that path
     * has not run yet.
     */
    private static int stage;

    private static int cursorY;

    static int cameraX;

    static int screenId;

    private static int phase;

    private static int mode;

    private static int frameTimer;

    /**
     * Bit value 1 skips the background fill and is set after the transition overlay is drawn. Bit
     * value 2 enables input handling and actor drawing, and runFrame clears it at the end of every
     * frame.
     */
    static int flags;

    static int[] stats = new int[33];

    static int[] counters = new int[33];

    /**
     * Rows of three counters. Column 0 of row 6 selects the distance band in case 5. Column 1 of
     * rows 0..4 pairs with the actors in keyMap slots 8..12.
     */
    static int[][] bonusCounts = new int[9][3];

    /**
     * Maps slot numbers to indexes into actors. Slots 8..12 and 14 are the ones the turn logic
     * touches.
     */
    static byte[] keyMap = new byte[35];

    static int difficulty2;

    private static int[] table = new int[5];

    private static byte[] keyBuffer = new byte[16];

    private static int bonusPoints;

    private static int[][] layoutCoords = {{240, 200, 280}, {300, 200, 300},
            {240, 250, 300}};

    private static byte[] data;

    static int compactLayout;

    static int scrollX;

    private static boolean needsRedraw;

    private short[] keyMap2 = {-1, -1, 68, 100, -1, -1, 76, -1, -1,
            196, -1, -1, 68, -1, 69, 84, -1, 70, 68, -1, -1, -1, 68, 68};

    private static int animalBufferE;

    private boolean[] inputHeld;

    /**
     * Keys that must arrive in order, tracked by cheatIndex, to set cheatEnabled.
     */
    private static int[] cheatSequence;

    private static int cheatIndex;

    private static boolean cheatEnabled;

    static int difficulty4;

    private static int playerIndex;

    private static int bonusCount;

    private static int transitionDelay;

    static boolean dirty;

    static int frame;

    private static int pendingEffect;

    private static boolean audioMuted;

    static int selectedItem;

    static int itemCount;

    private static byte[][] attrTable;

    private static int activeIndex;

    /**
     * Actors form a list linked by index through padP, starting at firstActor and ending at -1.
     */
    static Actor[] actors;

    private static int firstActor;

    static int actorIndex;

    private static int animating;

    static int phase2;

    static int difficulty;

    /**
     * Countdown that gates the phase2 state machine: it runs once the value is zero or below, and
     * -1 disables it.
     */
    private static int hitFlag;

    /**
     * Step counter for the current phase2 state, where 0 means the state's one-time entry work has
     * not run yet.
     */
    private static int bonus2;

    private static int lastMenu;

    private static int currentLevel;

    static int bonusTotal;

    private static byte[][] levelTable;

    private static short[][][] animTable;

    /**
     * Cursor into animTable[currentLevel] that the distance search only ever moves forward.
     */
    private static int pathIndex;

    private static int focusId;

    static int[] vars;

    private static short[][] itemInfo;

    private static int hoverSlot;

    static int actionId;

    private static boolean requestExit;

    static int bonus1;

    private static int highlightIndex;

    /**
     * Last highlightIndex seen, so a change of selection restarts the music even while a track is
     * still playing.
     */
    private static int lastSelection;

    private void runFrame() {
        // Every drawing call this frame is limited to the full screen, which undoes any clip left
        // by earlier painting.
        screen.setClip(0, 0, width, height);

        // Any nonzero bonusCount means a transition is in progress, so the whole screen is redrawn
        // every frame.
        if (bonusCount != 0)
            needsRedraw = true;

        // Setting all flag bits makes this frame skip the background fill and enables input and
        // actor drawing. A pending transition also restarts at playerIndex 0.
        if ((stage == 0) || busy) {
            flags = 0xFFFFFFFF;
            dirty = true;
            needsRedraw = true;
            if (bonusCount != 0) {
                startTransition();
                playerIndex = 0;
            }
            stage++;
        }
        // For modes other than 12, 13, 15 and 18, input is re-enabled unless busy or in mode 16
        // with cursorY not at 2.
        if ((mode != 12) && (mode != 13) && (mode != 15) && (mode != 18))
            if ((mode == 12) || busy || (mode == 16 && cursorY != 2))
                ;
            else
                flags |= 2;

        // Modes 12 and 13 never handle input here, even when the reset path set every flag bit.
        if ((mode != 12) && (mode != 13) && ((flags & 2) != 0)) {
            // A value of -1 means no key was pressed.
            int key = readInput();

            // advance the cheat key sequence
            if (key == cheatSequence[cheatIndex]) {
                // With a four-key sequence, four matching keys in a row take cheatIndex to 4,
                // which wraps it to 0 and enables the cheat. A wrong key resets progress without
                // being tested against the first entry, while -1 leaves progress unchanged.
                cheatIndex += 1;
                if (cheatIndex == cheatSequence.length) {
                    cheatIndex = 0;
                    cheatEnabled = true;
                }
            } else if (key != -1)
                cheatIndex = 0;
            // While key 16 is held, these values are rewritten on every frame, including column 0
            // of every bonusCounts row.
            if (cheatEnabled && isKeyHeld(16)) {
                stats[5] = 5;
                stats[12] = 9999;
                stats[1] = 300;
                for (int i = 0; i < bonusCounts.length; i++)
                    bonusCounts[i][0] = 250;
            }
            // Only allowed when no item is selected. It empties stats[5] and jumps currentLevel to
            // 34.
            if (cheatEnabled && isKeyHeld(17) && (selectedItem == -1)) {
                stats[5] = 0;
                currentLevel = 34;
            }
            if (cheatEnabled)
                System.out.println("cheat mode");

            // On each input frame before phases 1, 2 and 3 do their entry work, the menu state
            // follows difficulty4: 17 when it is 2, otherwise 1.
            if ((bonus2 == 0)
                    && ((phase2 == 1) || (phase2 == 3) || (phase2 == 2))) {
                if (difficulty4 != 2)
                    setMenuState(1, 0);
                else
                    setMenuState(17, 0);
            }

            // In phase 3, reaching 18 while animating loads script 33 once and re-arms the
            // countdown at 400, which delays the state machine.
            if ((phase2 == 3) && (hitFlag == 18) && (animating == 1)) {
                loadScript(33);
                animating = 0;
                hitFlag = 400;
            }

            // Only runs once the countdown has expired. Otherwise the countdown drops by one per
            // frame while positive, and holds in phase 3 while an item is selected.
            if ((hitFlag != -1) && (hitFlag <= 0)) {

                switch (phase2) {

                case 0:
                    // With a level set, state 1 is pushed. With no level (-1), event step 11 runs
                    // and screen 0 is shown.
                    if (currentLevel != -1)
                        pushState(1, 0);
                    else {
                        runEventStep(11);
                        setScreen(0, true);
                    }
                    break;

                case 1:
                    // Outside difficulty 2 this only marks entry done, so nothing further happens
                    // in this phase here.
                    if (difficulty != 2) {
                        if (bonus2 == 0)
                            bonus2++;
                    } else {
                        pushState(5, 0);
                        difficulty = 2;
                    }
                    break;

                case 2:
                    if (bonus2 == 0) {
                        // The first expiry loads script 34, resets sprites while ignoring any
                        // failure, and re-arms 50 frames. The next expiry pushes state 5.
                        loadScript(34);
                        try {
                            Sprite.reset();
                        } catch (final Exception e) {
                        }

                        hitFlag = 50;
                        bonus2++;
                        attrTable[activeIndex][2] = 0;
                    } else
                        pushState(5, 0);

                    break;

                case 3:
                    if (bonus2 == 0) {
                        // Two-step wait: the first expiry re-arms 25 frames, and the second pushes
                        // state 5.
                        hitFlag = 25;
                        bonus2++;
                    } else
                        pushState(5, 0);
                    break;

                case 4:
                    if (focusId != -1)
                        executeOps(7);
                    else
                        pushState(difficulty, lastMenu);
                    break;

                case 5:

                    // The turn is resolved once, on entry. After that, every frame waits below for
                    // the counters and selections to clear.
                    if (bonus2 == 0) {

                        executeOps(4);

                        if ((difficulty == 2) || (difficulty == 3)
                                || (difficulty == 1)) {

                            // At difficulty 2 extra passes come from attrTable[10][1]. For
                            // example, 2 gives three passes, and l runs 1..3 for setScrollOffset.
                            int iterations = 1;

                            if (difficulty == 2) {
                                iterations += attrTable[10][1];

                                stats[27]++;
                            }

                            for (int i = 0; i < iterations; i++) {

                                int l = i + 1;
                                int step = stats[9];

                                if (vars[4] == 2)
                                    step++;

                                int k2 = 0;

                                if ((difficulty == 2) || (difficulty == 1)) {

                                    // Each pass at difficulty 1 or 2 takes 2*step from stats[1].
                                    // For example, stats[9]=3 gives -6, and stats[10] gains 1.
                                    k2 = -2 * step;

                                    adjustStat(10, 1, 16);
                                    adjustStat(1, k2, 16);
                                    setScrollOffset(16, l);
                                } else {

                                    // stats[7] falls back to stats[8] when it is zero, so dist1
                                    // stays 0 only if both are zero.
                                    if (stats[7] == 0)
                                        stats[7] = stats[8];

                                    // Band by bonusCounts[6][0]: below 83 is 0, 83..165 is 1, and
                                    // 166 or more is 2.
                                    int type;
                                    if (bonusCounts[6][0] < 83)
                                        type = 0;
                                    else if (bonusCounts[6][0] < 166)
                                        type = 1;
                                    else
                                        type = 2;

                                    int dist1 = 0;
                                    if (stats[7] != 0)
                                        dist1 = levelTable[type][stats[7] - 1];

                                    // Finds the first entry past the current position
                                    // itemInfo[level][0]-stats[5]. For example, 100-30=70 with an
                                    // entry at 78 gives dist2=8. When no entry is past it, dist2
                                    // is 0xFFFF.
                                    int j = pathIndex;
                                    int dist2;

                                    for (;; j++) {
                                        if (j >= animTable[currentLevel].length) {
                                            dist2 = 0xFFFF;
                                            break;
                                        }

                                        if (animTable[currentLevel][j][0] > itemInfo[currentLevel][0]
                                                - stats[5]) {
                                            pathIndex = j;
                                            dist2 = animTable[currentLevel][j][0]
                                                    - itemInfo[currentLevel][0]
                                                    + stats[5];
                                            break;
                                        }
                                    }

                                    int k5;
                                    // The move is the smallest of stats[5], dist1 and dist2, so
                                    // stats[5] cannot go below zero and the move stops exactly on
                                    // the next entry. For example, 30, 12 and 8 give k5=-8.
                                    if ((stats[5] <= dist1)
                                            && (stats[5] <= dist2))
                                        k5 = -stats[5];
                                    else if (dist2 <= dist1)
                                        k5 = -dist2;
                                    else
                                        k5 = -dist1;

                                    // For example, stats[7]=2 and step 3 give -9. vars[1]==2
                                    // replaces this with -2*step.
                                    k2 = -(stats[7] + 1) * step;

                                    if (vars[1] == 2)
                                        k2 = step * -2;

                                    adjustStat(5, k5, 16);
                                    adjustStat(10, 1, 16);
                                    adjustStat(1, k2, 16);
                                    setScrollOffset(16, l);
                                }

                                // Cleared on every pass, so the actionId tested later comes only
                                // from calls made after the final clearing.
                                actionId = 0;

                                for (int i2 = 8; i2 <= 12; i2++)
                                    actors[keyMap[i2]].adjustMeter();

                                actors[keyMap[14]].adjustMeter();
                            }

                            if ((difficulty == 2) && (stats[1] > 0)) {

                                int chance;

                                // Chance is 5, 7 or 10 for one, two or three passes. For each slot
                                // whose column 1 is not 6, a chance at least the random value
                                // resets that column and the actor's timer.
                                if (iterations == 3)
                                    chance = 10;
                                else if (iterations == 2)
                                    chance = 7;
                                else
                                    chance = 5;

                                for (int l1 = 8; l1 <= 12; l1++)
                                    if ((bonusCounts[l1 - 8][1] != 6)
                                            && (chance >= randomRange(0, 10))) {
                                        bonusCounts[l1 - 8][1] = 0;
                                        actors[keyMap[l1]].timer = 0;
                                    }

                            }

                        }

                        bonus2++;
                    }

                    // The turn waits while counters 5, 1 or 10 are running or a focus, selection
                    // or hover is set. attrTable's entry is held at 0 only while counters 5 or 1
                    // run.
                    if ((counters[5] != 0) || (counters[1] != 0)
                            || (counters[10] != 0) || (focusId != -1)
                            || (selectedItem != -1) || (hoverSlot != -1)) {
                        if ((counters[5] != 0) || (counters[1] != 0))
                            attrTable[activeIndex][2] = 0;

                    } else {

                        // Once idle, the active entry is set to -1 and dirty forces a repaint.
                        attrTable[activeIndex][2] = -1;
                        dirty = true;

                        if ((difficulty == 2) || (difficulty == 1)) {

                            if (pendingEffect != 0) {
                                attrTable[activeIndex][2] = 0;
                                runScript(pendingEffect, 1);
                                pendingEffect = 0;
                            } else
                                pushState(1, 0);

                        } else if (difficulty == 3) {

                            boolean justWon;

                            // vars[16] picks the win test. For 0 and 1, the level is past 1 and
                            // bonusCounts[6][0] is used up. For 2, either that count or stats[9]
                            // is zero. Any other value never wins.
                            switch (vars[16]) {

                            case 0:
                            case 1:
                                if ((currentLevel > 1) && (bonusCounts[6][0] <= 0))
                                    justWon = true;
                                else
                                    justWon = false;
                                break;

                            case 2:
                                if ((bonusCounts[6][0] > 0) && (stats[9] != 0))
                                    justWon = false;
                                else
                                    justWon = true;
                                break;

                            default:
                                justWon = false;
                                break;
                            }

                            // Priority order: the win script, then processStep when stats[5] is
                            // empty, then a pending effect, then the entry or action checks.
                            if (justWon)
                                runScript(53, 1);

                            else if (stats[5] == 0)
                                processStep(0);

                            else if (pendingEffect != 0) {
                                runScript(pendingEffect, 1);
                                pendingEffect = 0;
                            } else {
                                // An exact match means the move ended on the entry the search
                                // found, because k5 stops at dist2. That entry's trigger runs, or
                                // the state repeats.
                                if (animTable[currentLevel][pathIndex][0] == itemInfo[currentLevel][0]
                                        - stats[5]) {
                                    if (!runTrigger())
                                        pushState(difficulty, 0);
                                } else {

                                    if (!audioMuted && (stats[1] <= 0))
                                        for (int k4 = 8; k4 <= 12; k4++)
                                            actors[keyMap[k4]].checkAggro();

                                    if (actionId != 0)
                                        runScript(actionId, 1);
                                    else
                                        pushState(difficulty, 0);
                                }
                            }

                            int i4;
                            // The spawn check runs when stats[10] minus counters[10]>>8 is a
                            // multiple of 10. For example, 23-(768>>8)=20. It also needs stats[5]
                            // above 15 and no hover.
                            if (((i4 = stats[10]
                                    - (counters[10] >> 8))
                                    % 10 == 0)
                                    && stats[5] > 15
                                    && hoverSlot <= -1) {

                                // pick a random spawn among the eligible ones
                                int[] eligible = new int[14];
                                int eligibleCount = 0;
                                int chosen = -1;

                                for (int n = 0; n < 14; n++) {
                                    if (isSpawnable(n)) {
                                        eligible[n] = 1;
                                        eligibleCount++;
                                    } else
                                        eligible[n] = 0;
                                }

                                // Eligible ids are packed into candidates and one is picked by
                                // randomRange. Every candidate is non-negative, so the first pick
                                // is taken.
                                if (eligibleCount > 0) {
                                    int[] candidates;
                                    int size;
                                    do {
                                        candidates = new int[eligibleCount];
                                        size = 0;
                                        for (int n = 0; n < eligible.length; n++)
                                            if (eligible[n] == 1)
                                                candidates[size++] = n;
                                    } while ((chosen = candidates[randomRange(0, size)]) < 0);
                                }

                                if (chosen >= 0)
                                    spawnEnemy(chosen);
                            }

                            // Runs on every idle frame at difficulty 3, whether or not a spawn was
                            // picked.
                            triggerSpawns();
                        }
                    }

                    break;

                case 7:
                    // Waits until transitionDelay reaches zero and bonusCount is 1 or 4, then
                    // restores the saved state and runs ops 8.
                    if ((transitionDelay == 0)
                            && ((bonusCount == 4) || (bonusCount == 1))) {
                        pushState(difficulty, lastMenu);
                        executeOps(8);
                    }
                    break;

                case 8:

                    // Entry resets the screen and the menu once. The state is restored only after
                    // counters 10 and 1 both drain.
                    if (bonus2 == 0) {

                        setScreen(0, false);
                        setMenuState(1, 0);

                        attrTable[activeIndex][2] = 0;
                        bonus2++;
                    }

                    if ((counters[10] == 0) && (counters[1] == 0)) {
                        pushState(difficulty, lastMenu);

                        // Screen choice by phase2: 4 also sets difficulty 1, 1 uses screen 0, and
                        // 3 uses screen stats[8].
                        if (phase2 == 4) {
                            setScreen(0, false);
                            difficulty = 1;
                        } else if (phase2 == 1)
                            setScreen(0, false);
                        else if (phase2 == 3)
                            setScreen(stats[8], false);

                        if ((bonus2 == 0)
                                && ((phase2 == 1) || (phase2 == 3) || (phase2 == 2)))
                            setMenuState(1, 0);
                        else {
                            setMenuState(frameTimer, 0);
                        }

                        attrTable[activeIndex][2] = -1;
                        // For example, stats[7]=1 stores 2.
                        attrTable[3][1] = (byte) (3 - stats[7]);
                        dirty = true;
                    }
                    break;

                default:
                    break;
                }

            } else if ((hitFlag <= 0) || (phase2 == 3) && (selectedItem != -1))
                ;
            else
                hitFlag--;

            // Any screen other than 14 ends the whole frame here, skipping actor updates,
            // updateMode and painting.
            if (screenId != 14)
                return;
            // flag1 stays true while busy or in phase 7, so script-end handling below only follows
            // a step that returns false.
            boolean flag1 = true;

            if (!busy)
                if (phase == 7) {
                }
                else
                {
                    flag1 = stepScript();
                }

            if (!flag1) {
                // selectedItem 8 reloads script 9 instead of stopping. Items 31..33 also re-arm
                // the countdown at 6.
                if (selectedItem != 8) {
                    if ((selectedItem >= 31) && (selectedItem <= 33)) {
                        hitFlag = 6;

                    }
                    stopScript();
                    if ((vars[46] != 2) && (phase2 != 4))
                        executeOps(4);
                } else
                    loadScript(9);
            }

            // actorIndex is the shared static, so each update can see which actor is running.
            for (actorIndex = firstActor; actorIndex != -1; actorIndex = actors[actorIndex].padP)
                actors[actorIndex].update();

            approachTarget();

            if (active) {
                boolean flag = false;

                if ((lastSelection != highlightIndex)) {
                    lastSelection = highlightIndex;
                    flag = true;
                }

                // Focus ids 27..29 pause channel 0 when it is idle or playing a track other than
                // 6. Otherwise music is managed only when not busy, or in mode 15 or 18, outside
                // phase 2 and modes 12 and 13.
                if ((focusId == 27) || (focusId == 28) || (focusId == 29)) {
                    if (!isMusicPlaying(0) || (getMusicId(0) != 6))
                        pauseMusic(0);
                } else if ((!busy || (mode == 15) || (mode == 18))
                        && (phase2 != 2) && (mode != 12) && (mode != 13))
                    if (difficulty4 == 2) {
                        // At difficulty4 2 track 1 is kept playing, and sprites are reset first
                        // when a different track is still playing.
                        if (((getMusicId(0) != 1) || (getMusicId(0) == 1) && !isMusicPlaying(0))) {
                            if (isMusicPlaying(0) && (getMusicId(0) != 1))
                                try {
                                    Sprite.reset();
                                } catch (final Exception exception) {
                                }
                            startEffect(0, 1, 0, 100, 15);
                        }
                    } else if ((flag || (getMusicId(0) != highlightIndex) || ((getMusicId(0) == highlightIndex) && !isMusicPlaying(0))))
                        startEffect(0, highlightIndex, 0, 100, 15);
            }
        }

        // Runs even on frames without input, but screen 14 is checked again because updateMode may
        // change screenId.
        updateMode();
        if (screenId != 14)
            return;

        // vars[46] of 2 or 3 runs ops 5 once, then ends the frame without drawing.
        if ((vars[46] == 3) || (vars[46] == 2)) {
            executeOps(5);
            vars[46] = 0;
            return;
        }
        // One-shot request, cleared before ops 4 run so it fires only once.
        if (requestExit) {
            requestExit = false;
            executeOps(4);
        }

        // One-shot script id, cleared after it is started.
        if (animalBufferE != 0) {
            runScript(animalBufferE, 1);
            animalBufferE = 0;
        }

        // Skipped when bit value 1 is set, which happens on reset frames and after an overlay.
        if ((flags & 1) == 0)
            fillRect(screen, 0, 13, width, height - 13);

        // Actors are drawn when input is enabled outside modes 3, 11, 12 and 19, or whenever a
        // full redraw is pending.
        if ((((flags & 2) != 0) && (mode != 3) && (mode != 11)
                && (mode != 12) && (mode != 19)) || needsRedraw) {

            for (actorIndex = firstActor; actorIndex != -1; actorIndex = actors[actorIndex].padP) {
                // Outside difficulty4 2, each actor is drawn 10 pixels lower and the shift is
                // undone afterwards. At difficulty4 2, all sprites are painted once before the
                // first actor.
                if(difficulty4 == 2)
                    screen.translate(0,0);
                else
                    screen.translate(0,10);
                if ((difficulty4 == 2) && (actorIndex == firstActor))
                    Sprite.paintAll(screen, 0, 0, 0);
                actors[actorIndex].draw();
                if(difficulty4 == 2)
                    screen.translate(0,0);
                else
                    screen.translate(0,-10);
            }
        }

        // paintScreen is skipped only when a full redraw is pending and flags is zero.
        if (!needsRedraw || flags != 0)
            paintScreen();

        if (needsRedraw)
            needsRedraw = false;

        fillRect(screen, 0, 0, width, height);

        // The overlay is drawn over the finished frame while a transition runs and not busy.
        if ((bonusCount != 0) && !busy) {
            screen.setColor(0x000000);
            if (((bonusCount & 1) != 0) || ((bonusCount & 2) != 0))
                drawRing((width >> 1) - (400 >> 1), (height >> 1) - (500 >> 1)
                        + 20, 400, 400, 90, playerIndex);
            else if (((bonusCount & 4) != 0) || ((bonusCount & 8) != 0)) {
                // Bits 4 or 8 close two half-screen bands by playerIndex. For example, height 320
                // and playerIndex 40 put the top band's lower edge at y=40 and the bottom band's
                // top at y=280.
                drawBorder(screen, 0, -(height >> 1) + playerIndex, width,
                        height >> 1);
                drawBorder(screen, 0, height - playerIndex, width, height >> 1);
            } else {

                drawBorder(screen, 0, 0, width, height);
            }
            // Bit value 1 makes the next frame skip the background fill, so the overlay stays
            // under the new frame.
            flags |= 1;
            dirty = true;
        }
        // Clears bit value 2, so input and actor drawing must be re-enabled on every frame.
        flags &= -3;
    }

}
