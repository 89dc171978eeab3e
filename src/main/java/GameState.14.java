/**
 * Runs several per-frame screens of a game from shared static state. The ranking, submit and check
 * flows step `dialogStep` through four stages: start a request on `dialogBox`, poll it, branch on
 * the result, then wait for keys. The pause menu acts on the selected entry read from `codes` and
 * `attrTable`. The results screen runs in a fixed order: `initResults` picks `levelIndex`,
 * `resetResults` seeds `statistics`, `curStats` and the row tables from `difficultyTable`, then
 * `updateResults` reveals one row per `Timing.steps` ticks through `animateStat` while
 * `drawResults` renders the revealed rows. Helpers draw placeholder text built from digit sprites
 * and test two rectangles for overlap.
 */
public final class GameState extends Util {
    private static boolean paused;
    private static boolean flagB;
    private static Sprite[] sprites = new Sprite[25];
    /**
     * Sheets in use here are 9, 63 and 68; sheet 68 supplies the digit frames from 33 upward that
     * `drawFormattedText` draws.
     */
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    private static int stage;
    static int screenId;
    private static int phase;
    private static int mode;
    static int flags;
    /**
     * Indexed by stat id; `stats[1]` seeds the attack pool and `stats[12]` is the target that
     * `animalBufferD` eases towards.
     */
    static int[] stats = new int[33];
    static int[] counters = new int[33];
    /**
     * Divisor for easing `animalBufferD`; a zero entry disables the easing.
     */
    private static int[] rates = new int[33];
    /**
     * Entry [6][0] seeds the defense pool in `resetResults` and is also shown in the status bar.
     */
    static int[][] bonusCounts = new int[9][3];
    private static byte[] keyStates = new byte[5];
    private static byte[] keyBuffer = new byte[16];
    private static byte[] data;
    private static int listCount;
    private static int listIndex;
    static int frame;
    private static int buttonCode;
    private static int difficulty3;
    private static int actionCode;
    private static int savedPage;
    private static int animPhase;
    private static int animalBufferA;
    private static int animalBufferB;
    private static int animalBufferC;
    /**
     * Shown value that `updateResults` moves a fraction of the way towards `stats[12]` every
     * frame.
     */
    private static int animalBufferD;
    private static int animalBufferE;
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    static int difficulty4;
    private static int cursorOffset;
    private static int effectTimer;
    static int compactLayout;
    private static short[][] codes;
    private static byte[][] attrTable;
    private static int menuIndex;
    static int[] vars;
    private static EventDispatcher dialogBox;
    private static int itemCount2;
    private static int mode2;
    private static int defaultChoice;
    /**
     * Shared by the ranking, submit and check flows: 0 starts the request, 1 polls until the
     * status is not -1, 2 branches on the result, and 3 waits for keys.
     */
    private static int dialogStep;
    private static int cursorRow;
    /**
     * Status read from `dialogBox` once polling finishes; 0 means success and -2 leads to state
     * 40.
     */
    private static int dialogResult;
    /**
     * Ranking category, kept in 0..7 by the left and right keys.
     */
    private static int categoryIndex;
    private static int pageIndex;
    private static int pageSize;
    private static int gameMode;
    /**
     * Counts ticks of the current `gameMode`; `enterScreen` resets it to 0.
     */
    private static long elapsedTicks;
    private static long startTime;
    private static long elapsedTime;
    private static boolean introShown;
    /**
     * Set to 0 by `initResults` and not read by any code shown here.
     */
    private static int alertOffset;
    /**
     * Either 0 or -1; added to label string ids so that screen 22 at difficulty 4 with `vars[16]`
     * at most 1 shows the preceding string.
     */
    private static int bonusOffset;
    private static int levelIndex;
    static int difficulty2;
    /**
     * Ticks spent on the current result row; -1 means `updateResults` has not run since the last
     * reset.
     */
    private static int pageTick;
    /**
     * Number of result rows already revealed; `drawResults` also draws the row at this index while
     * it is filling.
     */
    private static int rowsFilled;
    /**
     * Once set by a confirm key, every later row finishes immediately, because `animateStat`
     * receives -1.
     */
    private static boolean keyHeld;
    private static Sprite currentEntry;
    /**
     * Target values per stat id. Ids 23 and 24 are the attack and defense pools, and 25 and 26
     * hold the pending attack and defense deltas that `animateStat` applies to them.
     */
    static int[] statistics;
    /**
     * Values currently displayed, moved towards `statistics` by `animateStat`.
     */
    private static int[] curStats;
    /**
     * Stat id of each result row, taken from `difficultyTable[levelIndex][0]`; id 27 marks a
     * text-only row.
     */
    private static int[] gridCells;
    private static int[] labelIds;
    private static int bonusAttack;
    private static int bonusDefense;
    /**
     * Per level: [0] holds the row stat ids, [2] the label string ids, [4] and [5] the attack and
     * defense bonus per difficulty, and [7] and [6] the values substituted for the `%t%` and `%n%`
     * placeholders.
     */
    static final int[][][] difficultyTable;
    private static int returnScreen;
    /**
     * 0 until every labelled row has been drawn; input that closes the results screen is accepted
     * only 2000 ms after this time.
     */
    private static long finishTime;
    private static int[] headerValues;
    private static boolean needsRepaint;

    /**
     * Ranking list flow; in step 1, key 19 cancels the request but polling continues until a
     * status arrives.
     */
    private static void updateRanking() {
        switch (dialogStep) {
        case 0:
            dialogBox.requestPage(categoryIndex, pageSize, 1, 1);
            dialogStep = 1;
            return;
        case 1:
            if (Util.isKeyPressed(19)) {
                dialogBox.cancel();
                mode2 = -1;
            }

            dialogBox.pollPage();

            if ((dialogResult = dialogBox.getStatus()) != -1) {
                dialogBox.close();
                dialogStep = 2;
                return;
            }

            break;
        case 2:
            // A result of 0 or -100 both show the list. -2 goes to state 40, and any other value
            // goes to state 41.
            switch (dialogResult) {
            case 0:
                dialogStep = 3;
                return;
            case -2:
                changeState(40);
                return;
            case -100:
                dialogStep = 3;
                return;
            default:
                changeState(41);
                return;
            }
        case 3:
            // Key pairs 3/10 and 4/12 change the category, while 1/8 and 2/14 change the page.
            if (Util.isKeyPressed(3) || Util.isKeyPressed(10) || Util.isKeyPressed(4) || Util.isKeyPressed(12) || Util.isKeyPressed(1)
                    || Util.isKeyPressed(8) || Util.isKeyPressed(2) || Util.isKeyPressed(14)) {
                final int count = dialogBox.getCount();
                final int prevCategory = categoryIndex;
                if (Util.isKeyPressed(3) || Util.isKeyPressed(10)) {
                    if (categoryIndex > 0) {
                        categoryIndex--;
                        pageIndex = 0;
                    }
                } else if (Util.isKeyPressed(4) || Util.isKeyPressed(12)) {
                    if (categoryIndex < 7) {
                        categoryIndex++;
                        pageIndex = 0;
                    }
                } else if (Util.isKeyPressed(1) || Util.isKeyPressed(8)) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                } else if (Util.isKeyPressed(2) || Util.isKeyPressed(14)) {
                    // A next page exists only while it starts below `count`. With `pageSize` 5 and
                    // `count` 12, pages 0, 1 and 2 are reachable, and at page 2 the test (3*5=15 <
                    // 12) fails.
                    if ((pageIndex + 1) * pageSize < count) {
                        pageIndex++;
                    }
                }
                // A new category needs new data, so state 25 is scheduled to fetch it again; page
                // changes only move within the loaded list.
                if (prevCategory != categoryIndex) {
                    scheduleState(25, 3);
                    return;
                }
            } else if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                scheduleState(24, 3);
                pageIndex = 0;
                return;
            } else if (Util.isKeyPressed(19)) {
                dialogBox.cancel();
                changeState(3);
                return;
            }

            break;
        }
    }

    /**
     * Row picker for submission: `cursorRow` stays in 0..itemCount2-1, and a confirm key moves on
     * to state 26.
     */
    private static void updateRowSelect() {
        if (Util.isKeyPressed(1)) {
            if (cursorRow > 0) {
                cursorRow--;
            }
        } else if (Util.isKeyPressed(2)) {
            if (cursorRow < itemCount2 - 1) {
                cursorRow++;
            }
        } else if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
            changeState(26);
        } else if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
            changeState(3);
        }
    }

    private static void updateSubmit() {
        switch (dialogStep) {
        case 0:
            // Sends the value counted from the bottom row up. With `itemCount2` 5, row 0 sends 5
            // and row 4 sends 1.
            dialogBox.submit(itemCount2 - cursorRow);
            dialogStep = 1;
            return;
        case 1:
            if (Util.isKeyPressed(19)) {
                dialogBox.cancel();
                changeState(3);
            }

            dialogBox.pollSubmit();

            if ((dialogResult = dialogBox.getStatus()) != -1) {
                dialogBox.close();
                dialogStep = 2;
                return;
            }

            break;
        case 2:
            // This flow has no -100 case, so every non-zero result other than -2 leads to state
            // 41.
            switch (dialogResult) {
            case 0:
                dialogStep = 3;
                return;
            case -2:
                changeState(40);
                return;
            default:
                changeState(41);
                return;
            }
        case 3:
            if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                changeState(3);
                return;
            }

            break;
        }
    }

    /**
     * Same four-step shape as `updateSubmit`, but it starts a check instead of a submission.
     */
    private static void updateCheck() {
        switch (dialogStep) {
        case 0:
            dialogBox.startCheck();
            dialogStep = 1;
            return;
        case 1:
            if (Util.isKeyPressed(19)) {
                dialogBox.cancel();
                changeState(3);
            }

            dialogBox.pollCheck();

            if ((dialogResult = dialogBox.getStatus()) != -1) {
                dialogBox.close();
                dialogStep = 2;
                return;
            }

            break;
        case 2:
            switch (dialogResult) {
            case 0:
                dialogStep = 3;
                return;
            case -2:
                changeState(40);
                return;
            default:
                changeState(41);
                return;
            }
        case 3:
            if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                changeState(3);
                return;
            }

            break;
        }
    }

    private static void updateConfirm() {
        if (Util.isKeyPressed(5) || Util.isKeyPressed(11) || Util.isKeyPressed(18)) {
            // When `dismiss` reports true, only the dialog mode is cleared; otherwise screen 29
            // leaves to screen 3.
            if (dialogBox.dismiss()) {
                mode2 = -1;
                return;
            }

            if (screenId == 29) {
                changeState(-1);
                setScreen(3, 0);
                return;
            }

            mode2 = -1;
        } else if (Util.isKeyPressed(19)) {
            // Key 19 jumps to the state kept in `defaultChoice`.
            changeState(defaultChoice);
        }
    }

    private static void updateNotice() {
        if (Util.isKeyPressed(5) || Util.isKeyPressed(11) || Util.isKeyPressed(18)) {
            dialogBox.dismiss();
            mode2 = -1;
        }
    }

    private static void checkMode() {
        if (mode == 5 && screenId != 9) {
            setScreen(6, 0);
        }
    }

    /**
     * Switches the active mode and restarts its tick count; `flags` -1 is the same value the pause
     * menu writes after every handled selection.
     */
    private static void enterScreen(final int newMode, final long delay) {
        gameMode = newMode;
        elapsedTicks = 0L;
        flags = -1;
    }

    private static void initResults() {
        finishTime = 0L;
        bonusOffset = 0;

        // The four sheets are loaded before `Util.cleanup` runs.
        loadSheet(10);
        loadSheet(7);
        loadSheet(6);
        loadSheet(5);

        Util.cleanup();

        // Maps result screens 19..24 to level rows 2, 0, 3, 4, 5 and 6; any other screen keeps the
        // previous `levelIndex`.
        switch (screenId) {
        case 19:
            levelIndex = 2;
            break;
        case 20:
            levelIndex = 0;
            break;
        case 21:
            levelIndex = 3;
            break;
        case 22:
            levelIndex = 4;

            if (difficulty2 == 4 && vars[16] <= 1) {
                bonusOffset = -1;
            }
            break;
        case 23:
            levelIndex = 5;
            break;
        case 24:
            levelIndex = 6;
            break;
        default:
            break;
        }

        alertOffset = 0;
    }

    private static void initPauseMenu() {
        try {
            try {
                Sprite.stopAll();
            } catch (Exception ex) {
            }
        } catch (Exception ex2) {
        }

        // Start of the pause, from which `updatePauseMenu` measures `elapsedTime`.
        startTime = System.currentTimeMillis();

        if (phase == 25) {
            // While `phase` is 25, clears bit value 4 in attribute word 2 of menu 46.
            attrTable[46][2] &= 0xFFFFFFFB;
        }

        initMenu(46, Util.screenWidth >> 1, 58, true, 8, 3);
        // Attribute word 1 of a menu holds its selected index, so 0 selects the first entry.
        attrTable[menuIndex][1] = 0;
        // Remembers the interrupted mode so that entry 117 can resume it.
        returnScreen = gameMode;
    }

    private void updatePauseMenu() {
        queueMenus(666, -1);

        updateMenu(menuIndex);

        if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
            // Reads the code of the highlighted entry: the selected index is taken from
            // `attrTable`, then looked up in `codes`.
            switch (codes[menuIndex][attrTable[menuIndex][1]]) {
            case 97:
                // Code 97 acts on the entry still selected in menu 46 (119, 120 or 122), chosen
                // before menu 11 was opened.
                if (codes[46][attrTable[46][1]] == 119) {
                    phase = 6;
                    stage++;
                    break;
                }

                if (codes[46][attrTable[46][1]] == 120) {
                    setScreen(-1, 0);
                    break;
                }

                if (codes[46][attrTable[46][1]] == 122) {
                    try {
                        if (screenId == 20) {
                            loadExtras();
                        }
                    } catch (Exception ex3) {
                    }
                    stage++;
                    break;
                }
                break;
            case 98:
                initMenu(46, Util.screenWidth >> 1, Util.screenHeight >> 1, true, 8, 3);
                attrTable[menuIndex][1] = 0;
                break;
            case 119:
            case 120:
                // Opens menu 11 with its second entry preselected, while menu 46 keeps its own
                // selection for code 97 to read later.
                initMenu(11, Util.screenWidth >> 1, 58, true, 8, 3);
                attrTable[menuIndex][1] = 1;
                break;
            case 122:
                initMenu(11, Util.screenWidth >> 1, 58, true, 8, 3);
                attrTable[menuIndex][1] = 1;
                break;
            case 124:
                // Toggles `paused`, stops all sprites and then starts an effect.
                paused = !paused;

                try {
                    Sprite.stopAll();
                } catch (Exception ex4) {
                }

                startEffect(0, 10, 1, 100, 15);
                break;
            case 117:
                enterScreen(returnScreen, 0L);
                needsRepaint = true;
                break;
            case 125:
                flagB = !flagB;
                break;
            default:
                break;
            }

            // Written after every confirm, whatever the selected entry was.
            flags = -1;
        }

        elapsedTime = System.currentTimeMillis() - startTime;
    }

    private static void updateFrame() {
        prepareFrame();
        queueMenus(666, -1);
        finishFrame();
    }

    private static void resetResults() {
        for (int idx = 0; idx < 27; idx++) {
            statistics[idx] = 0;
        }

        // Phase 25 uses fixed starting pools of 150 and 125; other phases take them from
        // `stats[1]` and `bonusCounts[6][0]`.
        if (phase != 25) {
            curStats[23] = statistics[23] = stats[1];
            curStats[24] = statistics[24] = bonusCounts[6][0];
        } else {
            curStats[23] = statistics[23] = 150;
            curStats[24] = statistics[24] = 125;
        }

        statistics[25] = statistics[26] = 0;
        bonusAttack = bonusDefense = 0;
        vars[17] = 0;
        rowsFilled = 0;
        // -1 lets `updateResults` tell the first frame apart; it sets the value to 0 there.
        pageTick = -1;

        try {
            loadSheet(6);
            loadSheet(7);
            Util.cleanup();
        } catch (Exception ex) {
        }

        if (introShown) {
            placeSprite(sprites[18], 9, 2, 0, 0);
            placeSprite(sprites[19], 9, 4, 0, 0);
        }

        effectTimer = 0;
        compactLayout = 0;
        gridCells = difficultyTable[levelIndex][0];
        labelIds = difficultyTable[levelIndex][2];
    }

    private static void updateResults() {
        if (pageTick == -1) {
            pageTick = 0;
        }

        updateTicker();

        if (stats[12] != animalBufferD && rates[12] != 0) {
            // Closes a fraction 1/rates[12] of the gap each frame, using integer division. With a
            // target of 100, a start of 40 and a rate of 4, the value goes 55, 66, 74, and so on,
            // and it stops once the gap falls below the rate.
            animalBufferD += (stats[12] - animalBufferD) / rates[12];
        }

        if (rowsFilled < gridCells.length) {
            if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                keyHeld = true;
            }

            int statId;
            // On screen 19 at difficulty 3, a row for stat 13 shows stat 14 instead.
            if ((statId = gridCells[rowsFilled]) == 13 && screenId == 19 && difficulty2 == 3) {
                statId = 14;
            }

            // Ids from 27 upward are text rows: nothing is animated, but the row still advances.
            if (statId < 27) {
                final boolean held = keyHeld;
                final int startTick = pageTick;
                final int statType = statId;
                int defenseDelta = 0;
                int attackDelta = 0;

                // Some rows also change the pools: stat 11 costs 5 defense each, stat 8 adds its
                // value to attack, and stat 13 gives 5 defense each.
                if (statType == 11) {
                    defenseDelta = -statistics[11] * 5;
                } else if (statType == 8) {
                    attackDelta = statistics[8];
                } else if (statType == 13 || statType == 21) {
                    // On screen 21 the defense gain is 40% of stat 21. For example, a value of 50
                    // gives 40*50/100 = 20.
                    defenseDelta = screenId == 21 ? 40 * statistics[21]
                            / 100 : statistics[13] * 5;
                } else if (statType == 23) {
                    // Table bonuses for pools 23 and 24 apply only when `vars[17]` is non-zero.
                    attackDelta = vars[17] == 0 ? 0
                            : difficultyTable[levelIndex][4][difficulty2];
                } else if (statType == 24) {
                    defenseDelta = vars[17] == 0 ? 0
                            : difficultyTable[levelIndex][5][difficulty2];
                }

                if (defenseDelta != 0 || attackDelta != 0) {
                    // `bonusAttack` and `bonusDefense` accumulate only while rows are being
                    // skipped by a held key.
                    if (held) {
                        bonusAttack += attackDelta;
                        bonusDefense += defenseDelta;
                    }

                    if (attackDelta != 0) {
                        statistics[25] = attackDelta;
                    }

                    if (defenseDelta != 0) {
                        statistics[26] = defenseDelta;
                    }

                    // The pool rows apply their own delta, so only other rows animate the pools
                    // alongside themselves.
                    if (statType != 23 && statType != 24) {
                        if (defenseDelta != 0) {
                            animateStat(24, keyHeld ? -1 : startTick);
                        }

                        if (attackDelta != 0) {
                            animateStat(23, keyHeld ? -1 : startTick);
                        }
                    }
                }

                animateStat(statId, keyHeld ? -1 : pageTick);
            }

            // Moves to the next row when skipping or when `Timing.steps` ticks have passed.
            if (keyHeld || pageTick >= Timing.steps && rowsFilled < gridCells.length) {
                pageTick = 0;

                // Reaching the third-to-last row starts effect 7 when `vars[17]` is 0 and effect 6
                // otherwise. Rows before it return early.
                if (++rowsFilled == gridCells.length - 3) {
                    startEffect(1, (vars[17] == 0 ? 7 : 6), 1, 100, 15);
                } else if (rowsFilled < gridCells.length - 3) {
                    return;
                }
            } else {
                pageTick++;
            }
        } else {
            effectTimer = 0;
            compactLayout = 0;
            currentEntry.update(Util.frameCounter);

            if ((Util.isKeyPressed(5) || Util.isKeyPressed(11))
                    && System.currentTimeMillis() > finishTime + 2000L) {
                // Without the intro, screen 21 with `vars[17]` at 0 goes to mode 41 instead of
                // advancing `stage`.
                if (!introShown && vars[17] == 0 && screenId == 21) {
                    enterScreen(41, 0L);
                    return;
                }

                unloadSheet(6);
                unloadSheet(7);
                stage++;
            }
        }
    }

    // Moves the shown value of a stat towards its target; tickValue -1 jumps straight to it.
    private static void animateStat(final int statId, final int tickValue) {
        if (statId != 23 && statId != 24) {
            // Small targets count up by one per call. Larger ones interpolate: a target of 200
            // with 20 steps at tick 5 gives 50.
            if (statistics[statId] < Timing.steps) {
                curStats[statId]++;
            } else {
                curStats[statId] = statistics[statId] * tickValue / Timing.steps;
            }

            // Clamps at the target; tick -1 snaps straight to it.
            if (curStats[statId] >= statistics[statId] || tickValue == -1) {
                curStats[statId] = statistics[statId];
            }
        } else {
            int delta;
            // For the pools, the delta comes from slot 26 (defense) or 25 (attack). A non-zero
            // delta sets `compactLayout` or `effectTimer` to 1, and `updateResults` clears both
            // once all rows are done.
            if ((delta = statId == 24 ? statistics[26] : statistics[25]) != 0) {
                if (statId == 24) {
                    compactLayout = 1;
                } else if (statId == 23) {
                    effectTimer = 1;
                }
            }

            if (delta <= 0 || curStats[statId] >= statistics[statId] + delta) {
                // Negative delta: the pool steps or interpolates down towards `statistics + delta`
                // and is clamped so it never passes that value.
                if (delta < 0 && curStats[statId] > statistics[statId] + delta) {
                    if (Math.abs(delta) < Timing.steps) {
                        curStats[statId] += delta > 0 ? 1 : -1;
                    } else {
                        curStats[statId] = statistics[statId] + delta * tickValue / Timing.steps;
                    }

                    if ((delta > 0 && curStats[statId] > statistics[statId] + delta) || (delta < 0 && curStats[statId] < statistics[statId] + delta)) {
                        curStats[statId] = statistics[statId] + delta;
                    }
                }
            } else {
                // Positive delta still short of the end value: the pool steps up by one if the
                // delta is small, otherwise it interpolates, then is clamped at the end value.
                if (Math.abs(delta) < Timing.steps) {
                    curStats[statId] += delta > 0 ? 1 : -1;
                } else {
                    curStats[statId] = statistics[statId] + delta * tickValue / Timing.steps;
                }

                if ((delta > 0 && curStats[statId] > statistics[statId] + delta) || (delta < 0 && curStats[statId] < statistics[statId] + delta)) {
                    curStats[statId] = statistics[statId] + delta;
                }
            }

            // At the last tick, or when skipping, the delta is committed into `statistics` and the
            // pool is kept in 0..300. For example, 290 plus a delta of 20 is stored as 300.
            if (tickValue == -1 || tickValue >= Timing.steps) {
                statistics[statId] += delta;
                curStats[statId] = statistics[statId];

                if (curStats[statId] > 300) {
                    statistics[statId] = 300;
                    curStats[statId] = 300;
                } else if (curStats[statId] < 0) {
                    statistics[statId] = 0;
                    curStats[statId] = 0;
                }
            }
        }
    }

    private static void drawResults(int unusedA, int unusedB, int unusedC) {
        final int[] colors = { 16711680, 16744512, 16776960, 65280 };

        sprites2[63].draw(Util.graphics, 5, Util.screenWidth >> 1, 98, 0, 0, 0);

        drawText(1, Util.getString(735), Util.screenWidth >> 1, 40, 3);

        // Draws the revealed rows plus the one still filling, 10 pixels apart, starting 25 pixels
        // above the screen centre.
        for (int idx = 0; idx < rowsFilled + 1 && idx < labelIds.length; idx++) {
            if (gridCells[idx] != 27) {
                final int statIdx = gridCells[idx];
                final int labelId = labelIds[idx];

                // On screen 20 at difficulty 10, rows for stats 6 and 8 are left blank.
                if ((gridCells[idx] != 6 && gridCells[idx] != 8)
                        || screenId != 20 || difficulty2 != 10) {
                    drawText(1,
                            Util.getString(labelId),
                            61, (Util.screenHeight >> 1) - 25 + idx * 10, 6);
                    drawText(1,
                            new StringBuffer()
                                    .append("")
                                    .append(curStats[statIdx]).toString(),
                            Util.screenWidth - 61, (Util.screenHeight >> 1) - 25 + idx * 10, 10);
                }
            } else if (gameMode == 17) {
                // In mode 17, a text row's label is offset by the difficulty and `bonusOffset`.
                drawFormattedText(
                        Util.getString(labelIds[idx]
                                + difficulty2
                                + bonusOffset),
                        61, (Util.screenHeight >> 1) + 21, 6);
            } else {
                drawFormattedText(Util.getString(labelIds[idx]), 61, (Util.screenHeight >> 1) + 21, 6);
            }
        }

        // Stamped only once, on the first frame after every label row has been drawn.
        if (rowsFilled >= labelIds.length && finishTime == 0L) {
            finishTime = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() > finishTime + 2000L && finishTime != 0L) {
            final int frameIdx;
            // The frame of sheet 68 depends on `vars[17]`: 0 gives frame 13, 1 gives frame 0, and
            // anything else gives frame 6.
            if (vars[17] == 0) {
                frameIdx = 13;
            } else if (vars[17] == 1) {
                frameIdx = 0;
            } else {
                frameIdx = 6;
            }

            sprites2[68].draw(Util.graphics, frameIdx, 125, 129, 0, 0, 0);
        }

        if (System.currentTimeMillis() > finishTime + 2000L && finishTime != 0L) {
            currentEntry.x = 110;
            currentEntry.y = 150;
            currentEntry.draw();
        }

        // Without the intro, the status bar is drawn together with the eased `animalBufferD` value
        // and `stats[5]`.
        if (!introShown) {
            drawStatusBar(0, stats[1], counters[1], stats[2], bonusCounts[6][0], 1, stats[3]);
            sprites2[9].draw(Util.graphics, 6, Util.screenWidth >> 1, 0, 0, 0, 0);
            sprites2[9].draw(Util.graphics, 7, Util.screenWidth >> 1, 0, 0, 0, 0);
            Util.graphics.setColor(6575716);
            Util.graphics.fillRect(39, 14, 20, 7);
            Util.graphics.fillRect(161, 14, 20, 7);
            drawNumber(stats[5], 171, Util.screenHeight - 158, 3);
            drawNumber(animalBufferD, 47, Util.screenHeight - 158, 3);
        }
    }

    private static void drawLevelTitle() {
        sprites2[63].draw(Util.graphics, 5, Util.screenWidth >> 1, Util.screenHeight >> 1, 0, 0, 0);

        final String sdtype;
        // Screen 20 at difficulty 9 or higher uses string 996, and at difficulty 0 it uses string
        // 1017. Screen 20 otherwise, and screen 22 at difficulty 4, append the raw difficulty to
        // string 997. All other screens append difficulty2 + 1.
        if (screenId == 20 && difficulty2 >= 9) {
            sdtype = Util.getString(996);
        } else if (screenId == 22 && difficulty2 == 4) {
            sdtype = new StringBuffer().append(Util.getString(997)).append(" ").append(difficulty2).toString();
        } else if (screenId == 20) {
            if (difficulty2 == 0) {
                sdtype = Util.getString(1017);
            } else {
                sdtype = new StringBuffer().append(Util.getString(997)).append(" ").append(difficulty2).toString();
            }
        } else {
            sdtype = new StringBuffer().append(Util.getString(997)).append(" ").append(difficulty2 + 1).toString();
        }

        int titleId = 0;
        // Modes 14, 30 and 35 have their own title strings. Any other mode leaves the id at 0.
        switch (gameMode) {
        case 14:
            titleId = 740;
            break;
        case 30:
            titleId = 761;
            break;
        case 35:
            titleId = 762;
            break;
        default:
            break;
        }

        drawText(1, sdtype, Util.screenWidth >> 1, 40, 3);

        if (gameMode == 14) {
            drawFormattedText(Util.getString(titleId + difficulty2 + bonusOffset), Util.screenWidth >> 1, Util.screenHeight >> 1, 3);
        } else {
            drawFormattedText(Util.getString(titleId), Util.screenWidth >> 1, Util.screenHeight >> 1, 3);
        }

        // The prompt blinks: it is shown during the first 500 ms of every second.
        if (System.currentTimeMillis() % 1000L < 500L) {
            drawText(1, Util.getString(691), Util.screenWidth >> 1, Util.screenHeight - 11, 17);
        }
    }

    // Draws multi-line text; a %t% or %n% placeholder in a line is replaced by a level value drawn with digit sprites.
    private static void drawFormattedText(final String text, final int x, final int y, final int align) {
        int drawX = x;
        int drawY = y;

        int percentPos;
        if ((percentPos = text.indexOf('%')) == -1) {
            drawText(1, text, x, y, align);
            return;
        }

        // Holds at most 10 newline positions, so the text may have at most 11 lines.
        final int[] newlinePos = new int[10];
        int lineCount = 0;

        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\n') {
                newlinePos[lineCount++] = pos;
            }
        }

        lineCount++;

        final String[] lines = new String[lineCount];
        final int textLength = text.length();

        // With no newline, a sentinel at the text length lets the first-line substring cover the
        // whole string.
        if (lineCount == 1) {
            newlinePos[0] = textLength;
        }

        for (int pos = 0; pos < lineCount; pos++) {
            if (pos == 0) {
                lines[pos] = text.substring(0, newlinePos[pos]);
            } else if (pos == lineCount - 1) {
                lines[pos] = text.substring(newlinePos[pos - 1] + 1, textLength);
            } else {
                lines[pos] = text.substring(newlinePos[pos - 1] + 1, newlinePos[pos]);
            }

            // 37 is the same '%' character. The key is the text between the first and second '%'
            // in the line.
            final int firstPct = lines[pos].indexOf(37);
            final int lineLen = lines[pos].length();
            final int secondPct = lines[pos].indexOf(37, firstPct + 1);
            final int lineHeight = sprites2[68].getFrameHeight(33) + 2;

            if (firstPct == -1) {
                drawText(1, lines[pos], x, drawY, align);
            } else {
                final String prefix = lines[pos].substring(0, firstPct);
                final String key = lines[pos].substring(firstPct + 1, secondPct);
                final String suffix = lines[pos].substring(secondPct + 1, lineLen);

                String valueText = "";

                if (key.equals("t")) {
                    valueText = String.valueOf(difficultyTable[levelIndex][7][difficulty2]);
                } else if (key.equals("n")) {
                    valueText = String.valueOf(difficultyTable[levelIndex][6][difficulty2]);
                }

                // Drawn off screen only to measure the widths of prefix and suffix.
                drawText(1, prefix, x, -30, 6);
                final int prefixWidth = SpriteSheet.lastTextWidth;

                drawText(1, suffix, x, -30, 6);
                final int suffixWidth = SpriteSheet.lastTextWidth;

                final int digitWidth = sprites2[68].getFrameWidth(33);
                // Total width is prefix plus one digit frame per character plus suffix. For a
                // prefix of 40, two digits of width 6 and a suffix of 30, the total is 82, so
                // centring at x 88 starts at 47.
                final int totalWidth = prefixWidth + valueText.length() * digitWidth + suffixWidth;

                // Align bit value 1 centres the text, 4 left-aligns it and 8 right-aligns it;
                // otherwise the text starts at the last computed position.
                if ((align & 1) != 0) {
                    drawX = x - (totalWidth >> 1);
                } else if ((align & 4) != 0) {
                    drawX = x;
                } else if ((align & 8) != 0) {
                    drawX = x - totalWidth;
                }

                drawText(1, prefix, drawX, drawY, 6);
                final int valueStartX = drawX + SpriteSheet.lastTextWidth;

                int cursorX;
                final int iconY = drawY - 4;
                final int digitAdvance = sprites2[68].getFrameWidth(33);

                int k = 0;
                for (cursorX = valueStartX; k < valueText.length(); k++) {
                    // Digits map to frames 33 and up: '0' becomes 1 and so frame 33, while '5'
                    // becomes 6 and so frame 38. 'X' uses index 11, which is frame 43.
                    int digitIndex = valueText.charAt(k) - 47;

                    if (valueText.charAt(k) == 'X') {
                        digitIndex = 11;
                    }

                    sprites2[68].draw(Util.graphics, digitIndex + 32, cursorX, iconY, 0, 0, 0);
                    cursorX += digitAdvance;
                }

                // The suffix is placed by the fixed digit advance rather than by `cursorX`; both
                // give the same position.
                drawText(1, suffix, valueStartX + digitWidth * valueText.length(), drawY, 6);
            }

            drawY += lineHeight;
            drawX = x;
        }
    }

    /**
     * Rectangles are given as {x, y, width, height}, and edges count as inclusive. For example,
     * {0,0,10,10} and {10,0,5,5} touch at x 10, so the result is true.
     */
    private static boolean intersects(final int[] a, final int[] b) {
        final int aLeft = a[0];
        final int bLeft = b[0];
        final int aRight = a[0] + a[2];
        final int bRight = b[0] + b[2];
        final int aTop = a[1];
        final int bTop = b[1];
        final int aBottom = a[1] + a[3];
        final int bBottom = b[1] + b[3];

        return aBottom >= bTop && aTop <= bBottom && aRight >= bLeft
                && aLeft <= bRight;
    }
}
