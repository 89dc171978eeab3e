/**
 * Holds the game's shared static state and runs its data-driven scripts. processStep either moves
 * to the next level, reading the level header and the current attribute row, or starts the script
 * for the current level's type. selectAction keeps the 18 actions sorted by their weights in
 * hpTable and picks one by random rolls, and resetTimer rebuilds those weights and cooldowns after
 * a pick. runScript points the shared cursor (focusId, pendingSubIndex, offset) at a script and
 * calls executeOps. executeOps decodes one sub-script: opcodes below 17 are tests and the rest are
 * actions. Some actions only raise flags, and their work runs after every entry has been read.
 */
public final class GameState extends Util {
    private static boolean firstFrame = true;
    private static SpriteLayer[] sprites = new SpriteLayer[25];
    /**
     * A null entry means that sheet is not loaded yet; the stage block in executeOps loads sheets
     * 44 to 48, 75 and 93 to 95 on demand.
     */
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    private static int resourceCount;
    static int screenMode;
    static int statusFlags;
    /**
     * Script variables 25 to 29 map onto entries 0 to 4 here, both for the 123 parameter code and
     * for opcode 17 writes.
     */
    static int[] stats = new int[33];
    static int[] counters = new int[33];
    /**
     * Rows are addressed as slot minus 8, so slots 8 to 12 use rows 0 to 4 and slot 14 uses row 6.
     * Column 1 holding 6 marks a slot that the random slot pickers skip.
     */
    static int[][] bonusCounts = new int[9][3];
    /**
     * Opcode 24 uses a script parameter as an index here to find an actor index.
     */
    static byte[] keyMap = new byte[35];
    /**
     * Opcodes 36 and 38 use this table to turn a script parameter into an actor index.
     */
    static byte[] slots = new byte[13];
    private static int stageMarker;
    private static int pathState;
    private static int battleTurn;
    private static int[] chainCounts = new int[5];
    private static byte[] keyBuffer = new byte[16];
    private static int tickCount;
    private static int spawnSlot;
    private static int spawnTimer;
    private static byte[] dataBuffer;
    static int direction;
    private static int progressFlag;
    static int difficulty3;
    /**
     * Receives the values that opcode 17 writes to script variables 40 and 41.
     */
    private static int[] scroll;
    private static int flashTimer;
    static boolean dirty;
    static int difficulty4;
    private static int flashTimerC;
    /**
     * The row comes from vars[21]. Column 0 is how many words the reader skips per alternative,
     * column 1 picks the alternative and guards entries, and column 2 holds flag bits for opcodes
     * 34 and 35.
     */
    private static byte[][] attrTable;
    private static int audioVolume;
    private static int redrawFlag;
    static Actor[] actors;
    private static int animating;
    static int phase2;
    static int difficulty;
    private static int hitFlag;
    /**
     * Indexes itemInfo, is copied into vars[23] and is appended to visited on every level step.
     */
    private static int currentLevel;
    static int bonusPoints;
    /**
     * Read at indices 0 to 7. Entries 1 to 3 give candidate next levels and entry 5 an attribute
     * row. Entries 4, 6 and 7 feed script variables, and -1 or a negative value marks one as
     * absent.
     */
    private static int[] levelHeader;
    /**
     * Holds four shorts per group: entries 0 and 1 are upper bounds and entries 2 and 3 the
     * matching lower bounds.
     */
    private static short[] jumpTable;
    private static int[] visited;
    private static int historyCount;
    /**
     * Bit mask per action; selectAction takes an action only if it shares a bit with the request
     * and is not numerically larger.
     */
    private static short[] itemTable;
    private static int pathIndex;
    /**
     * Per-action selection weight. It sets the sort order and is the bound that a random roll must
     * fall below.
     */
    private static int[] hpTable;
    /**
     * Per-action count of resetTimer calls still to wait before that action's weight starts to
     * grow again.
     */
    private static int[] cooldowns;
    /**
     * Permutation of action ids kept between calls, so each sort starts from the previous order.
     */
    private static int[] order;
    /**
     * Script being run, or -1 when none is active; executeOps returns false at once in that case.
     */
    private static int focusId;
    /**
     * Sub-script last run. executeOps increments it before reading, so -1 means the next call runs
     * sub-script 0.
     */
    private static int pendingSubIndex;
    /**
     * Read position inside the current entry's word array.
     */
    private static int offset;
    /**
     * Script variable bank; indices 17 to 53 are per-run locals that clearTempVars wipes.
     */
    static int[] vars;
    /**
     * Per opcode: entry 0 is the parameter count and entry 1 is the index of the one parameter
     * that may hold per-attribute alternatives.
     */
    private static byte[][] opcodeParams;
    /**
     * Per level: entry 0 seeds stats[5], entry 1 is the level type that processStep branches on,
     * entry 2 is the script used by opcode 26 with -5, and entry 4 seeds vars[5].
     */
    private static short[][] itemInfo;
    /**
     * Indexed as script, sub-script, entry, then word. Each entry is a flags word, an optional
     * attribute guard, then opcodes each followed by their parameters.
     */
    private static short[][][][] scripts;
    /**
     * Per action: entry 0 is the weight after being picked, entry 1 the growth per call, entry 2
     * the cooldown length.
     */
    private static byte[][] timerConfig;
    /**
     * Indexed by row and column through opcode 30; column 2 accumulates and the other columns are
     * overwritten.
     */
    private static short[][] itemFlags;
    static boolean scriptDone;
    static int difficulty2;

    /**
     * Step 1 chooses and enters the next level. Any other step starts the script for the current
     * level's type (5, 6 or 7) and does nothing for other types.
     */
    private static void processStep(int step) {
        if (step == 1) {
            // With both branches present, the attribute row's column 1 picks one. For example,
            // header[1] = 4, header[2] = 7 and a column value of 1 give level 7, and any value
            // other than 0 or 1 falls to header[3].
            if (levelHeader[1] > 0 && levelHeader[2] > 0) {
                if (attrTable[levelHeader[5]][1] == 0) {
                    currentLevel = levelHeader[1];
                } else if (attrTable[levelHeader[5]][1] == 1) {
                    currentLevel = levelHeader[2];
                } else {
                    currentLevel = levelHeader[3];
                }
            } else if (levelHeader[1] > 0) {
                currentLevel = levelHeader[1];
            } else {
                // With no header target, levels advance in sequence.
                ++currentLevel;
            }

            drawPending();
            difficulty2 = -1;
            if (-1 > -1) {
                setScreen(22, 0);
            } else if (phase2 != 0) {
                vars[46] = 0;
                setScreen(13, 0);
            }

            markStage();
            // Gives scripts the new level number through vars[23].
            vars[23] = currentLevel;
            // The history grows by one entry on every level step, and its bound is not checked
            // here.
            visited[historyCount++] = currentLevel;
            direction = 1;
            stats[5] = itemInfo[currentLevel][0];
            // A header value of -1 keeps the current bonusPoints.
            if (levelHeader[0] != -1) {
                bonusPoints = levelHeader[0];
            }

            vars[5] = itemInfo[currentLevel][4];
            animating = 1;
            pathIndex = 0;
            // Old spawn slots are cleared before the new level's spawns are triggered.
            clearSpawnSlots();
            triggerSpawns();
        } else if (itemInfo[currentLevel][1] == 5) {
            byte group;
            // Level 0 uses group 0, level 8 uses group 1 and every other level of this type uses
            // group 2.
            if (currentLevel == 0) {
                group = 0;
            } else if (currentLevel == 8) {
                group = 1;
            } else {
                group = 2;
            }

            // Each group holds four jumpTable entries. For group 1, vars[6] is drawn from entry 6
            // up to entry 4 and vars[7] from entry 7 up to entry 5, with each upper bound raised
            // by one as in the script reader's ranged parameters.
            vars[6] = Util.random(jumpTable[(group << 2) + 2], jumpTable[group << 2] + 1);
            vars[7] = Util.random(jumpTable[(group << 2) + 3], jumpTable[(group << 2) + 1] + 1);
            vars[24] = bonusCounts[6][0];
            // Mode 1 clears the temporary variables first, so script 27 sees the values set just
            // above and nothing left over from earlier scripts.
            runScript(27, 1);
        } else if (itemInfo[currentLevel][1] == 6) {
            // Counts type-6 steps before running script 28 and marking the state dirty.
            ++battleTurn;
            runScript(28, 1);
            dirty = true;
        } else if (itemInfo[currentLevel][1] == 7) {
            runScript(29, 1);
        }

    }

    /**
     * Wipes indices 17 through 53 inclusive. Variables 0 to 16, such as vars[0], vars[5] and
     * vars[6], keep their values between scripts.
     */
    private static void clearTempVars() {
        for (int i = 17; i < 54; ++i) {
            vars[i] = 0;
        }

    }

    /**
     * Returns the id of an action that passes the mask test, a dry run of its own script and a
     * random roll. After ten failed rounds it swaps in the fallback mask if one is given.
     */
    private static int selectAction(int mask, int fallback) {
        int itemId = -1;
        int j;
        // The identity order is built only on the first call; later calls re-sort the order left
        // by the previous call.
        if (order == null) {
            order = new int[18];

            for (j = 0; j < 18; ++j) {
                order[j] = j;
            }
        }

        // insertion sort of the action order by ascending weight
        int i;
        int k;
        // Insertion sort only swaps past strictly greater weights, so equal weights keep their
        // previous relative order.
        for (i = 1; i < 18; ++i) {
            k = hpTable[order[i]];

            for (j = i; j > 0 && hpTable[order[j - 1]] > k; --j) {
                int oldOrder = order[j];
                order[j] = order[j - 1];
                order[j - 1] = oldOrder;
            }
        }

        i = 1;

        do {
            // Scans from the highest weight down, so heavier actions get the first chance in every
            // round.
            for (j = 17; j >= 0; --j) {
                itemId = order[j];
                // The roll's limit is 101 / i, which shrinks from 101 in round 1 to 50 in round 2
                // and 10 in round 10, so low-weight actions pass more easily in later rounds.
                k = Util.random(0, 101 / i);
                // The mask test needs a shared bit and an action mask no larger than the request.
                // runScript with mode 0 only checks the action's conditions and puts the
                // interpreter cursor back, so an active script is not disturbed.
                if ((itemTable[itemId] & mask) != 0 && mask >= itemTable[itemId] && runScript(itemId, 0)
                        && k < hpTable[itemId]) {
                    break;
                }
            }

            // The swap happens at the end of round 10, so rounds 11 onward use the fallback mask.
            if (fallback != -1 && i == 10) {
                mask = fallback;
            }

            ++i;
        } while (j == -1);

        return itemId;
    }

    /**
     * An index of 18 or more changes nothing. Otherwise every other action waits out its cooldown
     * and then gains timerConfig[i][1] weight per call, while the picked action gets its fixed
     * weight and a fresh cooldown.
     */
    private static void resetTimer(int index) {
        if (index < 18) {
            for (int i = 0; i < 18; ++i) {
                if (i != index) {
                    // With a cooldown of 2, an action skips growth on the next two calls and then
                    // grows on every later call.
                    if (cooldowns[i] > 0) {
                        --cooldowns[i];
                    } else {
                        hpTable[i] += timerConfig[i][1];
                    }
                }
            }

            cooldowns[index] = timerConfig[index][2];
            hpTable[index] = timerConfig[index][0];
        }

    }

    /**
     * Mode 0 is a dry run: the cursor is saved, only the test opcodes are evaluated and the cursor
     * is restored. Any other mode clears the temporary variables and leaves the cursor moved, so
     * the next executeOps call goes on with the following sub-script.
     */
    private static boolean runScript(int focus, int mode) {
        int savedFocus = -1;
        int savedSub = -1;
        int savedOffset = -1;
        if (mode == 0) {
            savedFocus = focusId;
            savedSub = pendingSubIndex;
            savedOffset = offset;
        } else {
            clearTempVars();
        }

        focusId = focus;
        // Set to -1 so that the increment in executeOps lands on sub-script 0.
        pendingSubIndex = -1;
        boolean result = executeOps(mode);
        if (mode == 0) {
            focusId = savedFocus;
            pendingSubIndex = savedSub;
            offset = savedOffset;
        }

        return result;
    }

    // Runs the next step of the current script; with mode 0 only its conditions are evaluated.
    private static boolean executeOps(int mode) {
        if (focusId == -1) {
            return false;
        }
        // A jump by opcode 25 stores its target minus one, so this increment lands on the target
        // on the next call.
        ++pendingSubIndex;
        // The attribute row is read once per call; opcode 17 on variable 20 changes vars[21] only
        // for later calls.
        int attr = vars[21];
        // Reset on each call before the entries can set it; setupDialog later reads it together
        // with vars[18].
        vars[20] = -1;
        // These flags put off work until every entry has been read, so each piece of deferred work
        // runs at most once per call.
        int hasSpawn = 0;
        int hasDialog = 0;
        boolean loop = true;
        int hasStage = 0;
        int hasExit = 0;
        int subIndex = pendingSubIndex;
        for (int entry = 0; entry < scripts[focusId][subIndex].length; ++entry) {
            offset = 0;
            short flags;
            short attr2;
            // Flag bit 2 makes the second word a guard that must equal the attribute row's column
            // 1, or the whole entry is skipped. Because of the short-circuit, the guard word is
            // read only when bit 2 is set.
            if (((flags = scripts[focusId][subIndex][entry][offset++]) & 2) == 0
                    || (attr2 = scripts[focusId][subIndex][entry][offset++]) == attrTable[attr][1]) {
                int[] values = new int[5];

                while (offset < scripts[focusId][subIndex][entry].length) {

                    values[0] = scripts[focusId][subIndex][entry][offset++];

                    // Parameters are read in order. Only the one named by opcodeParams[op][1] can
                    // hold alternatives, and the others take a single word each.
                    for (int p = 0; p < opcodeParams[values[0]][0]; ++p) {
                        if (p == opcodeParams[values[0]][1]) {
                            int adjust = 0;
                            int step = 1;
                            // Flag bit 1 on an action opcode stores one alternative per attribute
                            // value. The reader picks the one at the row's column 1 and skips the
                            // column 0 width; with an adjust of 2 and a step of 3 it reads offset
                            // + 2 and then moves offset on by 3.
                            if ((flags & 1) != 0 && values[0] >= 17) {
                                adjust = attrTable[attr][1];
                                step = attrTable[attr][0];
                            }

                            // Flag bit 4 turns each alternative into a low and high pair, so an
                            // adjust of 1 and a step of 3 become 2 and 6, and words offset + 2 and
                            // offset + 3 give the range.
                            if ((flags & 4) != 0 && values[0] >= 17) {
                                adjust <<= 1;
                                step <<= 1;
                            }

                            values[p + 1] = scripts[focusId][subIndex][entry][offset + adjust];
                            short extra;
                            // A magnitude of 123 in an opcode 17 write to variables 25 to 29
                            // stands for the current value of stats 0 to 4, keeping the sign that
                            // was written.
                            if (abs(values[p + 1]) == 123 && values[0] == 17 && values[1] >= 25 && values[1] <= 29) {
                                values[p + 1] = sign(values[p + 1]) * stats[values[1] - 25];
                            }

                            if ((flags & 4) != 0 && values[0] >= 17) {
                                extra = scripts[focusId][subIndex][entry][offset + adjust + 1];
                                // The drawn value replaces the low bound, with the high bound
                                // raised by one.
                                values[p + 1] = Util.random(values[p + 1], extra + 1);
                            }

                            offset += step;
                        } else {
                            values[p + 1] = scripts[focusId][subIndex][entry][offset++];
                        }

                        // Flag bit 8 << p marks parameter p as a variable index: bit 8 for the
                        // first and bit 16 for the second. Its value is then vars[abs(index)] with
                        // the original sign.
                        if (values[0] >= 17 && (flags & 8 << p) != 0) {
                            values[p + 1] = sign(values[p + 1]) * vars[abs(values[p + 1])];
                        }
                    }

                    // In mode 0 the action opcodes are decoded but not run, so a dry run has no
                    // side effects apart from the cursor.
                    if (mode != 0 || values[0] < 17) {
                        loop = true;
                        switch (values[0]) {
                            case 0:
                                if (difficulty == 2) {
                                    loop = false;
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                {
                                    // The code -4 compares the run mode itself. A first operand of
                                    // 8 reads both operands as variable indices, and otherwise
                                    // only the first operand is read from vars.
                                    if (values[1] == -4) {
                                        values[1] = mode;
                                    } else if (values[1] == 8) {
                                        values[1] = vars[values[1]];
                                        values[2] = vars[values[2]];
                                    } else {
                                        values[1] = vars[values[1]];
                                    }
                                    // The entry goes on only when opcode 1 finds the operands
                                    // equal, opcode 2 finds them different, opcode 3 finds the
                                    // first smaller, or opcode 4 finds it no smaller.
                                    if (values[0] == 1 && values[1] != values[2]
                                            || values[0] == 2 && values[1] == values[2]
                                            || values[0] == 3 && values[1] >= values[2]
                                            || values[0] == 4 && values[1] < values[2]) {
                                        loop = false;
                                    }
                                    break;
                                }
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                {
                                    if (values[2] == -9) {
                                        values[2] = abs(vars[31]);
                                    }
                                    // The entry goes on only when the stat is below the value for
                                    // 5, at most the value for 6, above it for 7, at least it for
                                    // 8, and equal to it for 9.
                                    if (values[0] == 5 && stats[values[1]] >= values[2]
                                            || values[0] == 6 && stats[values[1]] > values[2]
                                            || values[0] == 7 && stats[values[1]] <= values[2]
                                            || values[0] == 8 && stats[values[1]] < values[2]
                                            || values[0] == 9 && stats[values[1]] != values[2]) {
                                        loop = false;
                                    }
                                    break;
                                }
                            case 10:
                                {
                                    // The code -3 stores in vars[0] the first slot from 8 to 12
                                    // whose count in the given column is below the limit, and it
                                    // always ends the entry. Otherwise the entry goes on only
                                    // while the named slot's count is below the limit.
                                    if (values[3] == -3) {
                                        for (int i = 8; i <= 12; ++i) {
                                            if (bonusCounts[i - 8][values[1]] < values[2]) {
                                                vars[0] = i;
                                                break;
                                            }
                                        }
                                        loop = false;
                                    } else if (bonusCounts[values[3] - 8][values[1]] >= values[2]) {
                                        loop = false;
                                    }
                                    break;
                                }
                            case 11:
                            case 12:
                                {
                                    // Opcode 11 looks at slots 10 to 12 and opcode 12 at slots 9
                                    // to 12. The entry goes on if any of them is not in state 6.
                                    int first = 9;
                                    if (values[0] == 11) {
                                        first = 10;
                                    }
                                    int slot;
                                    for (slot = first; slot <= 12; ++slot) {
                                        if (bonusCounts[slot - 8][1] != 6) {
                                            break;
                                        }
                                    }
                                    if (slot > 12) {
                                        loop = false;
                                    }
                                    break;
                                }
                            // Opcode 13 needs header entry 2 to be present (not -1), and opcode 14
                            // needs it to be absent.
                            case 13:
                                if (levelHeader[2] == -1) {
                                    loop = false;
                                }
                                break;
                            case 14:
                                if (levelHeader[2] != -1) {
                                    loop = false;
                                }
                                break;
                            case 15:
                                if (currentLevel != values[1]) {
                                    loop = false;
                                }
                                break;
                            case 16:
                                if (itemInfo[currentLevel][1] != values[1]) {
                                    loop = false;
                                }
                                break;
                            case 17:
                                if (values[1] == 0 && (values[2] == -1 || values[2] == -6)) {
                                    // pick a random slot that is not in state 6, or 8 when none is left
                                    int target = values[1];
                                    int kind = values[2];
                                    int pick = -1;
                                    int open = 0;
                                    // Counts slots 9 to 12 not in state 6; code -6 draws only from
                                    // slot 10 upward.
                                    for (int slot = 9; slot <= 12; ++slot) {
                                        if (bonusCounts[slot - 8][1] != 6) {
                                            ++open;
                                        }
                                    }
                                    int chosen;
                                    if (open == 0) {
                                        chosen = 8;
                                    } else {
                                        // Keeps drawing until the pick lands on a slot that is not
                                        // in state 6.
                                        while (pick == -1) {
                                            if (kind == -1) {
                                                pick = Util.random(9, 13);
                                            } else if (kind == -6) {
                                                pick = Util.random(10, 13);
                                            }

                                            if (bonusCounts[pick - 8][1] == 6) {
                                                pick = -1;
                                            }
                                        }

                                        chosen = pick;
                                    }
                                    vars[target] = chosen;
                                } else if (values[1] == 18 && values[2] == -7) {
                                    vars[values[1]] = levelHeader[4];
                                } else if (values[1] == 20 && values[2] == -8) {
                                    vars[values[1]] = levelHeader[5];
                                } else {
                                    vars[values[1]] = values[2];
                                }

                                // Writes to some variables also cause side effects. Variables 18
                                // and 39 only raise deferred flags, so setupDialog and the stage
                                // display run once after all entries.
                                if (values[1] >= 40 && values[1] <= 41) {
                                    scroll[values[1] - 40] = values[2];
                                } else if (values[1] == 18) {
                                    hasSpawn = 1;
                                } else if (values[1] == 39) {
                                    if (values[2] == -7) {
                                        vars[values[1]] = levelHeader[4];
                                    }

                                    hasStage = 1;
                                } else if (values[1] == 52) {
                                    // These two values roll vars[2] and a multiple of five for
                                    // vars[3], which doubles when vars[2] is 0; a roll of 3 gives
                                    // 15, or 30 when vars[2] is 0.
                                    if (values[2] == 188 || values[2] == 131) {
                                        vars[2] = Util.random(0, 9);
                                        vars[3] = Util.random(1, 4) * 5;
                                        if (vars[2] == 0) {
                                            vars[3] <<= 1;
                                        }
                                    }

                                    setMenuState(19, 0);
                                    startEffect(0, -1, 1, 100, 20);
                                    showMessage(vars[52], Util.screenWidth >> 1, Util.screenHeight >> 1, 79, 69, 0);
                                    redrawFlag = 1;
                                    pushState(4, -1);
                                } else if (values[1] == 44) {
                                    // Negative codes become script ids offset by the slot in
                                    // vars[0] minus 9. For example, -2 with vars[0] = 11 gives 53,
                                    // and -3 on a type-1 slot 10 gives 60.
                                    if (vars[44] < 0) {
                                        int scriptId = vars[44];
                                        int bonusType = bonusCounts[vars[0] - 8][1];
                                        if (scriptId == -1) {
                                            int choices = 2;
                                            if (vars[0] == 9) {
                                                choices = 3;
                                            }

                                            // Slot 9 has three choices and the others two. Choice
                                            // 1 on slot 10 gives 43 for type 7 and 47 otherwise.
                                            switch (Util.random(0, choices)) {
                                                case 0:
                                                    scriptId = 38;
                                                    break;
                                                case 1:
                                                    if (bonusType == 7) {
                                                        scriptId = 42;
                                                    } else {
                                                        scriptId = 46;
                                                    }
                                                    break;
                                                case 2:
                                                    scriptId = 50;
                                                    break;
                                                default:
                                                    break;
                                            }

                                            scriptId += vars[0] - 9;
                                        } else if (scriptId == -2) {
                                            scriptId = 51 + (vars[0] - 9);
                                        } else if (scriptId == -3) {
                                            int base;
                                            if (bonusType == 2) {
                                                base = 63;
                                            } else if (bonusType == 1) {
                                                base = 59;
                                            } else {
                                                base = 55;
                                            }
                                            scriptId = base + (vars[0] - 9);
                                        } else if (scriptId == -5) {
                                            scriptId = 67 + (vars[0] - 9);
                                        } else if (scriptId == -6) {
                                            scriptId = 79 + (vars[0] - 9);
                                        } else if (scriptId == -9) {
                                            scriptId = 97 + (vars[0] - 9);
                                            // Slot 12 with code -9 has no script and resolves to
                                            // -1.
                                            if (vars[0] == 12) {
                                                scriptId = -1;
                                            }
                                        } else if (scriptId == -10) {
                                            scriptId = 107 + (vars[0] - 9);
                                        }

                                        vars[44] = scriptId;
                                    }

                                    // The resolved id stays in vars[44] and is started only if
                                    // checkConditions passes.
                                    if (checkConditions(vars[44])) {
                                        startScript(vars[44]);
                                    }

                                } else if (values[1] == 20) {
                                    // Sets the attribute row that the next executeOps call reads
                                    // at its start.
                                    vars[21] = values[2];
                                } else if (values[1] >= 25 && values[1] <= 29) {
                                    adjustStat(values[1] - 25, values[2], 16);
                                } else if (values[1] != 49 && values[1] == 53) {
                                    audioVolume = values[2];
                                }
                                break;
                            case 18:
                                stats[values[1]] = values[2];
                                break;
                            case 19:
                                adjustStat(values[1], values[2], 32);
                                // A change to stat 10 also starts flashTimerC, sets status bit 1
                                // and removes twice the change times a multiplier from stat 1. A
                                // change of 3 with stats[9] = 2 and vars[4] = 2 gives a multiplier
                                // of 3 and subtracts 18.
                                if (values[1] == 10) {
                                    flashTimerC = 2000;
                                    statusFlags |= 1;
                                    int multiplier = stats[9];
                                    if (vars[4] == 2) {
                                        ++multiplier;
                                    }
                                    adjustStat(1, (-values[2] << 1) * multiplier, 32);
                                }
                                break;
                            case 20:
                            case 21:
                                {
                                    int first;
                                    int last;
                                    // The code -2 covers slots 8 to 12, and 0 means the slot in
                                    // vars[0].
                                    if (values[3] == -2) {
                                        first = 8;
                                        last = 12;
                                    } else {
                                        if (values[3] == 0) {
                                            values[3] = vars[0];
                                        }
                                        first = values[3];
                                        last = values[3];
                                    }
                                    int i;
                                    if (values[0] == 21 && first == 14) {
                                        // Adding to slot 14 sets difficulty4 to 5000 inside
                                        // scripts 14 and 15, and to 1000 anywhere else.
                                        difficulty4 = focusId != 15 && focusId != 14 ? 1000 : 5000;
                                    }
                                    for (i = first; i <= last; ++i) {
                                        // Opcode 20 overwrites the count and opcode 21 adds to it.
                                        if (values[0] == 20) {
                                            bonusCounts[i - 8][values[1]] = values[2];
                                        } else {
                                            bonusCounts[i - 8][values[1]] += values[2];
                                        }
                                    }
                                    break;
                                }
                            case 22:
                                pushState(values[1], 0);
                                // States 3 and 1 also reset the active slot and set attribute row
                                // 3's column 1 to 3 minus stats[7].
                                if (values[1] == 3) {
                                    if (stats[7] == 0) {
                                        setActiveSlot(stats[8], false);
                                    }

                                    attrTable[3][1] = (byte) (3 - stats[7]);
                                } else if (values[1] == 1) {
                                    setActiveSlot(0, false);
                                    attrTable[3][1] = (byte) (3 - stats[7]);
                                }
                                break;
                            case 23:
                                setScreen(values[1], 0);
                                break;
                            case 24:
                                {
                                    Actor actor = actors[keyMap[values[1]]];
                                    int state = values[2];
                                    actor.state = state;
                                    break;
                                }
                            case 25:
                                if (values[1] == -1) {
                                    // The code -1 jumps to the last sub-script. Both branches
                                    // store the target minus one because executeOps increments
                                    // before reading.
                                    pendingSubIndex = scripts[focusId].length - 1;
                                } else {
                                    pendingSubIndex = values[1] - 1;
                                }
                                break;
                            case 26:
                                if (values[1] == -1) {
                                    stopScript();
                                } else {
                                    // The code -5 loads the current level's script. Ids 52, 20 and
                                    // 42 are offset by the slot in vars[0] minus 9, and the script
                                    // id ends up in vars[47].
                                    if (values[1] == -5) {
                                        values[1] = itemInfo[currentLevel][2];
                                    } else if (values[1] == 52 || values[1] == 20 || values[1] == 42) {
                                        values[1] += vars[0] - 9;
                                    }

                                    // Ids 48 and 49 are swapped for other scripts when bonusPoints
                                    // is 1 or 4.
                                    if (values[1] == 48) {
                                        if (bonusPoints == 1) {
                                            values[1] = 51;
                                        } else if (bonusPoints == 4) {
                                            values[1] = 102;
                                        }
                                    }

                                    if (values[1] == 49) {
                                        if (bonusPoints == 1) {
                                            values[1] = 51;
                                        } else if (bonusPoints == 4) {
                                            values[1] = 103;
                                        }
                                    }

                                    vars[47] = values[1];
                                    loadScript(values[1]);
                                }
                                break;
                            case 27:
                                // Event 12 only raises the deferred flag, so tickCounter runs once
                                // after all entries.
                                if (values[1] == 12) {
                                    hasDialog = 1;
                                } else {
                                    runEventStep(values[1]);
                                }

                                break;
                            case 28:
                                applyUnitEffect(values[1], values[2], 0, 0, values[3], values[4]);
                                break;
                            case 29:
                                // Any exception from pausing the music or starting the effect is
                                // caught, and the interpreter goes on with the next opcode.
                                try {
                                    if (values[1] == 6) {
                                        pauseMusic(0);
                                    }
                                    startEffect(1, values[1], 1, 100, 20);
                                    break;
                                } catch (Exception e) {
                                }

                                break;
                            case 30:
                                {
                                    int row = values[1];
                                    int column = values[2];
                                    int amount = values[3];

                                    // Setting column 0 to 1 on a row not already at 1 also counts
                                    // up stats[28].
                                    if (column == 0 && amount == 1 && itemFlags[row][column] != 1) {
                                        ++stats[28];
                                    }

                                    if (column == 2) {
                                        itemFlags[row][column] += (byte) amount;
                                    } else {
                                        itemFlags[row][column] = (byte) amount;
                                        if (column == 0 && amount == 1 && itemFlags[row][column] != 1) {
                                            itemFlags[row][1] = (byte) stats[10];
                                        }
                                    }

                                    // Setting column 0 to either 0 or 1 raises scriptDone.
                                    if (values[2] == 0 && (values[3] == 1 || values[3] == 0)) {
                                        scriptDone = true;
                                    }

                                    break;
                                }
                            case 31:
                                startTransition();
                                pushState(7, 0);
                                break;
                            case 32:
                                // Makes this call re-enter executeOps in mode 3 at the end, which
                                // runs the following sub-script right away.
                                hasExit = 1;
                                break;
                            case 33:
                                setMenuState(16, 0);
                                hitFlag = -1;
                                break;
                            case 34:
                                // Opcode 34 clears the given bits in the attribute row's flags and
                                // opcode 35 sets them.
                                attrTable[values[1]][2] &= ~values[2];
                                break;
                            case 35:
                                attrTable[values[1]][2] |= values[2];
                                break;
                            case 36:
                                if (difficulty3 == 2) {
                                    actors[slots[0]].state = 12;
                                }
                                break;
                            case 37:
                                if (values[1] == 0) {
                                    if (progressFlag == 0 && currentLevel >= 1) {
                                        progressFlag = 1;
                                    }
                                    updateProgress();
                                    flashTimer = 1;
                                } else {
                                    hasDialog = 1;
                                }
                                // fall through: 37 and 38 also set the actor's flag bits
                            case 38:
                                if (difficulty3 == 2) {
                                    actors[slots[values[1]]].flagBits |= values[2];
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // A failed test ends the rest of this entry's opcodes, but later entries are
                    // still read.
                    if (!loop) {
                        break;
                    }
                }

                // A dry run answers from the first entry whose guard passes: true when all its
                // tests passed.
                if (mode == 0) {
                    if (loop) {
                        return true;
                    }

                    return false;
                }
            }
        }

        if (hasSpawn != 0) {
            setupDialog(vars[18], vars[20]);
        }

        stage:
        if (hasStage != 0) {
            // The codes -10 and -11 take stage ids from header entries 6 and 7. A missing target
            // sets bits in vars[38] and may skip the display. Any other value resets the active
            // slot and attribute row 3.
            if (vars[39] == -10) {
                if (levelHeader[6] < 0) {
                    break stage;
                }

                if (levelHeader[7] < 0) {
                    vars[38] |= 8;
                }

                vars[39] = levelHeader[6];
            } else if (vars[39] == -11) {
                if (levelHeader[7] < 0) {
                    vars[38] = 32;
                    break stage;
                }

                vars[39] = levelHeader[7];
            } else {
                setActiveSlot(0, false);
                attrTable[3][1] = 3;
            }

            // vars[19] picks which sheet to show, and a missing sheet is loaded before use; sheet
            // 44 is loaded with the mask 1 << vars[1].
            if (sprites2[44] == null && vars[19] == 0) {
                setResourceState(44, 1, 0, 1 << vars[1]);
                syncResources();
            }

            if (sprites2[47] == null && vars[19] == 3) {
                setResourceState(47, 1, 0, 1);
                syncResources();
            }

            if (sprites2[48] == null && vars[19] == 4) {
                setResourceState(48, 1, 0, 1);
                syncResources();
            }

            if (sprites2[93] == null && vars[19] == 5) {
                setResourceState(93, 1, 0, 1);
                syncResources();
            }

            if (sprites2[94] == null && vars[19] == 6) {
                setResourceState(94, 1, 0, 1);
                syncResources();
            }

            if (sprites2[95] == null && vars[19] == 7) {
                setResourceState(95, 1, 0, 1);
                syncResources();
            }

            if (sprites2[46] == null && vars[19] == 2) {
                setResourceState(46, 1, 0, 1);
                syncResources();
            }

            if (sprites2[75] == null && vars[19] >= 8 && vars[19] <= 13) {
                setResourceState(75, 1, 0, 1);
                syncResources();
            }

            // Values 0 to 4 use sheets 44 to 48, values 5 to 7 use sheets 93 to 95, and anything
            // larger uses sheet 75.
            if (vars[19] < 5) {
                placeSprite(sprites[11], 44 + vars[19], 0, -68, 158);
            } else if (vars[19] == 5) {
                placeSprite(sprites[11], 93, 0, -68, 158);
            } else if (vars[19] == 6) {
                placeSprite(sprites[11], 94, 0, -68, 158);
            } else if (vars[19] == 7) {
                placeSprite(sprites[11], 95, 0, -68, 158);
            } else {
                placeSprite(sprites[11], 75, 0, -68, 158);
            }

            setMenuState(11, 0);
            startEffect(0, -1, 1, 100, 20);
            showMessage(vars[39], 133, 130, 166, 57, 0);
            pushState(4, -1);
        }

        if (hasExit != 0) {
            executeOps(3);
        }

        // Finishing the last sub-script ends the script, so later calls return false until
        // runScript sets a new focus.
        if (pendingSubIndex == scripts[focusId].length - 1) {
            focusId = -1;
            // State 8 is pushed only in phase 3, and only when counter 1 or counter 10 is
            // non-zero.
            if ((counters[10] != 0 || counters[1] != 0) && phase2 == 3) {
                pushState(8, 0);
            }

            applyUnitEffect(0, 16, 0, 0, 0, 0);
            applyUnitEffect(1, 32, 0, 0, 0, 0);
        }

        if (hasDialog != 0) {
            tickCounter();
        }

        // Modes other than 0 always report true, even when a test stopped an entry.
        return true;
    }
}
