import javax.microedition.lcdui.Graphics;

public final class GameState extends Util {

    private static boolean active = true;
    private static Sprite[]          sprites     = new Sprite[25];
    private static int              stage;
    private static int              cursorY;
    static int                      cameraX;
    static int                      screenId;
    static int                      flags;
    static int[]                    stats  = new int[33];
    static int[][]                  bonusCounts = new int[9][3];

    static byte[]                   keyMap = new byte[35];
    static byte[]                   slots = new byte[13];
    static int                      scrollX;
    private static int              cursor;
    private static int              cellSize;
    private static byte[]           smallBuffer = new byte[5];
    private static byte[]           largeBuffer = new byte[16];
    private static int              resetCount;
    private static short[][]        levelData;
    private static int              itemIndex;
    private static int              itemCount;
    private static byte[]           data;
    private static int              activeFlag;
    private short[]                 keyMap2 = {-1, -1, 68, 100, -1, -1, 76, -1, -1, 196, -1, -1, 68, -1, 69, 84, -1, 70, 68, -1, -1, -1, 68, 68};
    private static byte[]           cleared;
    private static boolean          bossDefeated;
    private static int[]            restoreValues;
    private static int              score;
    static int              compactLayout;
    private static int[][]          slots2;
    private static boolean          audioMuted;
    private static byte[][]         attrTable;
    private static int              activeIndex;
    static Actor[]           actors;
    private static int              firstActor;
    static int                      actorIndex;
    private static int              currentLevel;
    private static int[][]          levelOffsets;
    private static short[][][]      animTable;
    private static int              pathIndex;
    static int[]                    vars;
    private static short[][]        itemInfo;
    private static byte[][]         optionSlots;
    private static byte[][]         itemData;
    private static short[][]        itemFlags;
    static int                      actionId;
    private static int              inputLatch;
    private static EventDispatcher  dialogBox;
    private static boolean          textCommitted;
    private static char             lastChar;
    private static String           inputText;
    private static long             caretTime;
    private static int              mode2;
    private static int              defaultChoice;
    private static int              dialogStep;
    private static int              keyCode;
    private static int              nextModeA;
    private static int              nextModeB;



    private static void runEventStep(int step) {
        if (step == 0) {
            if (currentLevel != 15 && currentLevel != 15) {
                attrTable[9][2] &= 0xfffffffe;
            } else {
                attrTable[9][2] |= 0x1;
            }
            attrTable[9][2] |= 0x2;
            showPanel(0, true);
            if (currentLevel == 0) {
                inputLatch = inputLatch | 0x1;
                inputLatch = inputLatch | 0x2;
            }
            setupDialog(1021, 9);
        } else if (step == 9) {
            activeIndex = 5;
            attrTable[activeIndex][2] = 0xffffffff;
            attrTable[5][1] = 0;
            showPanel(0, true);
            return;
        } else if (step == 10) {
            short next;
            loadScript(next = itemInfo[currentLevel][3]);

        } else if (step == 2) {
            actorIndex = firstActor;
            while (actorIndex != -1) {
                if (actors[actorIndex].kind == 1) {
                    actors[actorIndex].position[0][0] = actors[actorIndex].position[2][0] = actors[actorIndex].position[3][0];
                }
                actorIndex = actors[actorIndex].next;
            }
            activeIndex = 3;
            attrTable[activeIndex][2] = 0xffffffff;
            showPanel(0, true);
        } else if (step == 3) {
            int mode;
            switch (mode = vars[20]) {
                case 42: {
                    vars[34] = 66;
                    vars[35] = 129;
                    attrTable[mode][1] = 1;
                }
                break;
                case 41: {
                    vars[34] = 66;
                    vars[35] = 129;
                    attrTable[mode][1] = 1;
                }
                break;
                case 40: {
                    vars[34] = 66;
                    vars[35] = 129;
                    attrTable[mode][1] = 1;
                }
                break;
                case 39: {
                    vars[34] = 66;
                    vars[35] = 129;
                    attrTable[mode][1] = 1;
                }
                break;
                case 38: {
                    vars[34] = 66;
                    vars[35] = 129;
                    attrTable[mode][1] = 1;
                }
                break;
                case 37: {
                    vars[34] = 131;
                    vars[35] = 67;
                    attrTable[mode][1] = 1;
                }
                break;
                case 36: {
                    vars[34] = 129;
                    vars[35] = 66;
                    attrTable[mode][1] = 0;
                }
                break;
                case 35: {
                    vars[34] = 129;
                    vars[35] = 66;
                    attrTable[mode][1] = 0;
                }
                break;
                case 34: {
                    vars[34] = 194;
                    vars[35] = 67;
                    attrTable[mode][1] = 1;
                }
                break;
                case 33: {
                    vars[34] = 66;
                    vars[35] = 67;
                    vars[36] = 195;
                    attrTable[mode][1] = 1;
                }
                break;
                case 32: {
                    vars[34] = 66;
                    vars[35] = 129;
                    attrTable[mode][1] = 1;
                }
                break;
                case 31: {
                    vars[34] = 129;
                    vars[35] = 67;
                    attrTable[mode][1] = 0;
                }
                break;
            }
            return;
        } else if (step == 4) {
            insertHighScore(score = computeScore());
            setScreen(18, 0);
            return;
        } else if (step == 5) {
            int count;
            if (itemInfo[currentLevel][4] == 1) {
                count = 2;
            } else {
                count = 4;
            }
            if (vars[7] > 25) {
                count++;
            }
            loadScript(count);
        } else if (step == 6) {
            short next;

            loadScript(next = itemInfo[currentLevel][3]);

            for (int idx = 0; idx < 13; idx++) {
                if (actors[slots[idx]] != null) {
                    actors[slots[idx]].flagBits &= 0xffffff7f;
                    actors[slots[idx]].flagBits &= 0xffffffbf;
                    if (idx != 5 && idx != 6 && idx != 1) {
                        if (idx >= 9 && idx <= 12 && bonusCounts[idx - 9 + 1][1] == 6) {
                            actors[slots[idx]].flagBits |= 8;
                        }
                    } else {
                        actors[slots[idx]].flagBits |= 8;
                    }
                }
            }
            if (vars[4] == 2) {
                actors[slots[1]].flagBits &= 0xfffffff7;
                actors[slots[1]].flagBits |= 0x80;
            }
            short row;
            row = levelData[currentLevel][1];

            int kind;

            for (int idx = 0; idx < itemData.length; idx++) {
                if (itemData[idx][3] == row && itemFlags[idx][0] == 1) {
                    kind = 0;
                    switch (itemData[idx][5]) {
                        case 4:
                            kind = 4;
                            break;
                        case 3:
                            kind = 3;
                            break;
                        case 2:
                            kind = 2;
                            break;
                        case 12:
                        case 10:
                        case 8:
                            kind = 5;
                            break;
                        case 13:
                        case 11:
                        case 9:
                            kind = 6;
                            break;
                    }
                    actors[slots[kind]].flagBits |= 0x80;
                    actors[slots[kind]].phase = itemData[idx][5];
                    if (kind == 5 || kind == 6) {
                        actors[slots[kind]].flagBits &= 0xfffffff7;
                    }
                }
            }
            for (int idx = 0; idx < optionSlots[row].length; idx++) {
                if (optionSlots[row][idx] != -1 && itemFlags[optionSlots[row][idx]][0] == 0) {
                    kind = 0;
                    byte slotIdx2 = optionSlots[row][idx];
                    switch (itemData[slotIdx2][4]) {
                        case 12:
                        case 10:
                        case 8:
                            kind = 5;
                            break;
                        case 13:
                        case 11:
                        case 9:
                            kind = 6;
                            break;
                        case 4:
                            kind = 4;
                            break;
                        case 3:
                            kind = 3;
                            break;
                        case 2:
                            kind = 2;
                            break;
                    }
                    actors[slots[kind]].flagBits |= 0x40;
                    actors[slots[kind]].phase = itemData[slotIdx2][4];
                    if (kind == 5 || kind == 6) {
                        actors[slots[kind]].flagBits &= 0xfffffff7;
                    }
                }
            }
            if (bossDefeated) {
                actors[slots[2 + 3]].flagBits = restoreValues[0];
                actors[slots[2 + 3]].phase = restoreValues[1];
                actors[slots[2 + 3 + 1]].flagBits = restoreValues[2];
                actors[slots[2 + 3 + 1]].phase = restoreValues[3];
                bossDefeated = false;
                return;
            } else {
                cleared = null;
                if (row == 2) {
                    runScript(60, 1);
                }
            }
        } else if (step == 7) {
            vars[1 + 30] = 50;
            vars[1 + 30 - 1] = 1;
        } else if (step == 8) {
            int itemId;
            if ((itemId = stats[7]) == 0) {
                itemId = stats[8];
            }
            if (itemId != 0) {
                if (itemId == 1) {
                    bonusCounts[6][0] -= 10;
                } else {
                    bonusCounts[6][0] -= 30;
                }
            }
            compactLayout = 1000;
            flags |= 1;
        } else if (step == 11) {
            processStep(1);
        } else if (step == 12) {
            enterLevel();
        } else if (step == 13) {
            if (Util.random(0, 101) < 50) {
                adjustStat(12, 200, 16);

                showMessage(1145, Util.screenWidth >> 1, Util.screenHeight >> 1, 79, 69, 1);
            } else {
                showMessage(1146, Util.screenWidth >> 1, Util.screenHeight >> 1, 79, 69, 1);
            }
            int menuId = 19;
            setMenuState(19, 0);
            startEffect(0, -1, 1, 100, 20);
            pushState(4, -1);
        }
    }

    private static void enterLevel() {
        loadOptions();
        if (currentLevel == -1) {
            setScreen(12, 0);
            return;
        }
        markStage();
        loadCellMask();
        activeFlag = 1;
        if (currentLevel == 34 || currentLevel == 35) {
            setScreen(18, 0);
            return;
        }
        if (itemInfo[currentLevel][1] == 5 || itemInfo[currentLevel][1] == 7) {
            vars[46] = 0;
        } else {
            vars[46] = 2;
        }
        setScreen(13, 0);
    }

    private static void applyUnitEffect(int mode, int bits, int unusedA, int unusedB, int filterType, int filterValue) {
        boolean skip;
        actorIndex = firstActor;
        while (actorIndex != -1) {
            skip = false;
            switch (filterType) {
                case 3:
                    if (actors[actorIndex].flags != filterValue) {
                        skip = true;
                    }
                    break;
                case 2:
                    if (actors[actorIndex].spriteId != filterValue) {
                        skip = true;
                    }
                    break;
                case 1:
                    if (actors[actorIndex].kind != filterValue) {
                        skip = true;
                    }
                    break;
            }
            if (!skip) {
                int slotIdx = actors[actorIndex].slot;
                int value = bits;
                int op = mode;
                int target = slotIdx;
                switch (op) {
                    case 4:
                    {
                        Actor actor = actors[target];
                        int k = value;
                        Actor alias = actor;
                        actor.state = k;
                    }
                    break;
                    case 3:
                        for (int k = 0; k <= 2; k++) {
                            actors[target].position[0][k] = actors[target].position[1][k];
                        }
                        break;
                    case 2:
                        for (int k = 0; k <= 2; k++) {
                            actors[target].position[1][k] = actors[target].position[0][k];
                        }
                        break;
                    case 1:
                        actors[target].flagBits &= 0xffffffff ^ value;
                        break;
                    case 0:
                        actors[target].flagBits |= value;
                        break;
                }
            }
            actorIndex = actors[actorIndex].next;
        }
    }
    private static void clearSpawnSlots() {
        for (int idx = 0; idx < slots2.length; idx++) {
            slots2[idx][6] = 0;
        }
    }

    private static void triggerSpawns() {
        int offset = -(itemInfo[currentLevel][0] - stats[5]);
        for (int level = currentLevel; level < currentLevel + 1 && level < 36; level++) {
            for (int idx = level == currentLevel ? pathIndex : 0; idx < animTable[level].length; idx++) {
                int posX;
                if ((posX = animTable[level][idx][0] + offset) > 130) {
                    return;
                }
                if (posX > 0) {
                    if (animTable[level][idx][1] == 4) {
                        animTable[level][idx][1] = 3;
                        animTable[level][idx][2] = (short) selectAction(animTable[level][idx][2], -1);
                        resetTimer(animTable[level][idx][2]);
                    }
                    if (animTable[level][idx][1] == 3) {
                        for (int k = 0; k < levelOffsets.length; k++) {
                            if (levelOffsets[k][0] == animTable[level][idx][2]) {
                                int[] row = levelOffsets[k];
                                int value = posX;
                                int[] src = row;
                                int j2 = 0;
                                while (j2 < slots2.length) {
                                    if (slots2[j2][6] != 0) {
                                        j2++;
                                        continue;
                                    }
                                    for (int col = 0; col < src.length; col++) {
                                        slots2[j2][col] = src[col];
                                    }
                                    slots2[j2][7] = -value << 8;
                                    slots2[j2][8] = 0;
                                    int freeSlot = j2;
                                    break;
                                }
                                animTable[level][idx][1] = 0;
                                break;
                            }
                        }
                    }
                }
            }
            if (level == currentLevel) {
                offset = stats[5];
                continue;
            }
            offset += itemInfo[currentLevel][0];
        }
    }

    private static boolean runTrigger() {
        switch (animTable[currentLevel][pathIndex][1]) {
            case 1:
            case 3: {
                short ev;
                if (!runScript(ev = animTable[currentLevel][pathIndex][2], 0)) {
                    int alt;
                    runScript(alt = selectAction(16, -1), 1);
                    break;
                }
                runScript(ev, 1);
                resetTimer(ev);
                break;
            }
            case 2:
            case 4: {
                short ev;
                int alt;
                runScript(alt = selectAction(ev = animTable[currentLevel][pathIndex][2], 16), 1);
                resetTimer(alt);
                break;
            }
            case 5: {
                if (!audioMuted) {
                    for (int idx = 8; idx <= 12; idx++) {
                        actors[keyMap[idx]].bubble();
                    }
                }
                if (actionId != 0) {
                    runScript(actionId, 1);
                    return true;
                }
                return false;
            }
            default: {
                System.out.println("Story_EventsMap_TriggerCrtEvent() default !!!!!!!!!!!!!!!!!!!!!!!");
                return false;
            }
        }
        return true;
    }

    private static void enterScene(int modeA, int modeB) {
        mode2 = defaultChoice;
        defaultChoice = 4;
        nextModeA = modeA;
        nextModeB = modeB;
        dialogStep = 0;

        Util.clearKeys();

        stage = 1;
    }

    private static void setScene(int mode) {
        mode2 = defaultChoice;
        defaultChoice = mode;
        dialogStep = 0;
        Util.clearKeys();
    }

    private static void setSceneSub(int step) {
        dialogStep = step;
    }

    private static String drawTextInput(String title, String subtitle, boolean fixed, int x, int y, int maxLen, Graphics g) {
        try {
            String result = null;
            if (Util.isKeyPressed(19)) {
                if (screenId == 29) {
                    setScene(-1);
                    setScreen(3, 0);
                } else {
                    dialogBox.setTitle("");
                    dialogBox.setMessage("");
                    setScene(-1);
                    setScene(-1);
                    inputText = "";
                    lastChar = '\u0000';
                }
            }
            if (textCommitted) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            }
            g.setColor(208, 80, 80);
            drawText(1, title, Util.screenWidth >> 1, 25, 3);
            drawText(1, subtitle, Util.screenWidth >> 1, 45, 3);
            textCommitted = false;
            if ((!fixed && lastChar == '\u0000') || maxLen <= inputText.length()) {
                if (inputText.length() == 0 && System.currentTimeMillis() - caretTime > 1000L) {
                    drawText(1, new StringBuffer().append(inputText).append("_").toString(), Util.screenWidth >> 1, 70, 3);
                } else {
                    drawText(1, inputText, Util.screenWidth >> 1, 70, 3);
                }
            } else if (!fixed && System.currentTimeMillis() - caretTime <= 1000L) {
                drawText(1, new StringBuffer().append(inputText).append(lastChar).toString(), Util.screenWidth >> 1, 70, 3);
            } else {
                drawText(1, new StringBuffer().append(inputText).append(lastChar).append("_").toString(), Util.screenWidth >> 1, 70, 3);
            }
            if (Util.isKeyPressed(18) && 2 < inputText.length()) {
                if (lastChar != '\u0000' && maxLen > inputText.length()) {
                    inputText = new StringBuffer().append(inputText).append(lastChar).toString();
                }
                result = inputText;
                textCommitted = true;
                if (!fixed) {
                    inputText = "";
                }
                lastChar = '\u0000';
            }
            if ((keyCode = pollKeyAction()) >= 0) {
                if ((keyCode < 6 || keyCode > 15) && keyCode == 16) {
                    caretTime = System.currentTimeMillis();
                    if (inputText.length() > 0) {
                        if (!fixed && maxLen > inputText.length()) {
                            lastChar = inputText.charAt(inputText.length() - 1);
                        } else {
                            lastChar = '\u0000';
                        }
                        caretTime = System.currentTimeMillis();
                        inputText = inputText.substring(0, inputText.length() - 1);
                    } else if (lastChar != '\u0000') {
                        lastChar = '\u0000';
                    } else {
                        result = "";
                    }
                }
                keyCode = 0;
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
