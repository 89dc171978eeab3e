/*
 * Keeps the game's global state in static fields and holds the routines that restore it from the
 * "OT" record, reset it for a new game, lay out and draw message text, queue soft-key labels or
 * icons, keep actors in a priority-ordered list, and check and step scripted sequences. Saved
 * bytes flow from loadOptions into the static arrays at fixed offsets, and resetGame writes
 * starting values into the same fields. Text goes through showMessage or layoutText, which expand
 * placeholders and build the glyph layout, and drawMessage paints it later. Scripts are tested
 * with scriptReady, begun with startScript and stepped by advanceScript, which hands actions to
 * actors found through keyMap.
 */
import javax.microedition.midlet.MIDlet;

public final class GameState extends Util {
    private static boolean paused;
    private static boolean flagB;
    private static boolean firstLoad = true;
    /**
     * Slots 3 and 4 hold the left and right soft-key icons placed by queueMenuTargets.
     */
    private static Sprite[] sprites = new Sprite[25];
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    private static SpriteSheet font;
    private static int stage;
    private static int cursorY;
    private static int counter;
    static int readPos;
    static int gameMode;
    private static int screenId;
    private static int phase;
    private static int mode;
    static int[] stats = new int[33];
    static int[][] bonusCounts = new int[9][3];
    static byte[] keyMap = new byte[35];
    private static int targetX;
    private static int targetY;
    private static int cursor;
    private static int cellSize;
    private static int battleTurn;
    private static String[] labels = new String[5];
    private static String[] highScoreNames = new String[5];
    private static int[] chainCounts = new int[5];
    private static byte[] itemQty = new byte[5];
    private static byte[] keyBuffer = new byte[16];
    private static String highlightedName;
    private static short[][] levelData;
    private static int[] prices = {450, 350, 300};
    private static byte[] saveData;
    static int direction;
    private static boolean hasSave;
    private static int difficulty3;
    private static int savedTotal;
    private static byte savedMode;
    private static byte barOffsetA;
    private static byte armorLevel;
    private static boolean scriptPaused;
    private static short[][] codes;
    private static byte[][] cons;
    private static int choiceY;
    private static int choiceIndex;
    private static int choiceState;
    private static byte[] choiceIds;
    private static int pendingA;
    private static int pendingB;
    private static int dialogId;
    private static int eventId;
    private static int dialogTarget;
    private static String textOverride;
    private static String textBuffer;
    private static short[] glyphs;
    private static int saveA;
    private static int baseY2;
    private static int saveC;
    private static int panelHeight;
    private static int lineHeight;
    private static int drawPending;
    /**
     * Actors are stored in insertion order; each actor's next and prev hold indices into this
     * array, forming a list sorted by priority whose ends are actorHead and actorTail.
     */
    static Actor[] actors;
    private static int actorHead;
    static int actorIter;
    private static int actorTail;
    static int actorCount;
    private static int actorIndex;
    static int state;
    static int previousState;
    private static int stateParam;
    private static int stateTimer;
    private static int previousParam;
    private static int currentLevel;
    static int bonusPoints;
    private static int[] levelHeader;
    private static int[] equipSlots;
    private static int unlockState;
    private static String playerTitle;
    private static int[][] rangeTable;
    private static int[] visited;
    private static int historyCount;
    private static int[] hpTable;
    private static int[] cooldowns;
    private static int equipmentLockMask;
    static int[] vars;
    private static short[][] itemInfo;
    private static byte[][] levelHeaders;
    /**
     * Index of the running script in scripts, or -1 when none runs.
     */
    private static int hoverSlot;
    /**
     * Read position in scripts[hoverSlot]; entry 0 is a mode flag and steps start at 1 as triples
     * of action, target and time.
     */
    private static int scriptPos;
    private static byte[] scriptsDone;
    private static byte[][] scriptConditions;
    private static short[][] scripts;
    private static int panelTop;
    private static int panelScroll;
    private static byte[][] itemThresholds;
    private static short[][] itemFlags;
    static int[] scores;

    /* Reads the "OT" record back into the game state. */
    private static void loadOptions() {
        byte[] record;
        byte len;
        byte[] b;
        // With no record, only flagB, difficulty3 and choiceIds get defaults; every other field
        // keeps its current value.
        if ((record = Util.loadRecord("OT")) == null) {
            flagB = false;
            difficulty3 = 0;
            choiceIds[0] = 0;
            choiceIds[1] = 0;
            choiceIds[2] = 0;
            return;
        }
        currentLevel = record[3];
        historyCount = record[43];
        // visited is sized from byte 4 only when first allocated, and later loads reuse that array
        // whatever byte 4 then says.
        if (visited == null) {
            visited = new int[record[4]];
        }
        for (int idx = 0; idx < visited.length; idx++) {
            visited[idx] = record[idx + 5];
        }
        bonusPoints = record[44];
        battleTurn = record[45];
        barOffsetA = record[46];
        armorLevel = record[47];
        labels = new String[5];
        byte[] nameBytes = new byte[7];
        // Each of the five names sits in an 8-byte slot from offset 48: a length byte and then 7
        // text bytes, so slot 2 has its length at 64 and text at 65..71; the length must be at
        // most 7 for substring to succeed.
        for (int s = 0; s < 5; s = (s + 1)) {
            len = record[48 + (s * 8)];
            Util.copyBytes(record, 48 + (s * 8) + 1, nameBytes);
            labels[s] = new String(nameBytes);
            labels[s] = labels[s].substring(0, len);
        }

        // Big-endian ints: hpTable fills 88..159 and cooldowns 160..231, the two blocks being 18
        // entries of 4 bytes each.
        for (int s = 0; s < 18; s++) {
            hpTable[s] = readIntBE(record, 88 + (s << 2));
            cooldowns[s] = readIntBE(record, 160 + (s << 2));
        }
        for (int s = 0; s < 17; s++) {
            // 17 shorts fill 232..265, and the 33 stats ints that follow fill 266..397.
            vars[s + 0] = Util.readShortBE(record, 232 + (s << 1));
        }
        for (int s = 0; s < 33; s++) {
            stats[s + 0] = readIntBE(record, 266 + (s << 2));
        }
        // Ids 8..16 map to rows 0..8, each row being 3 ints at 398 + (row*3 + d)*4; row 2, column
        // 1 is read from 426.
        for (int s = 8; s <= 16; s++) {
            for (int d = 0; d < 3; d++) {
                bonusCounts[s - 8][d] = readIntBE(record, 398 + (((s - 8) * 3) << 2) + (d << 2));
            }
        }
        for (int id = 0; id < 6; id = (id + 1)) {
            for (int s = 0; s < 3; s = (s + 1)) {
                // Six rows of three shorts fill 506..541, and the three equipSlots ints that
                // follow fill 542..553.
                itemFlags[id][s] = Util.readShortBE(record, 506 + (((id * 3) + s) << 1));
            }
        }
        for (int s = 0; s < 3; s = (s + 1)) {
            equipSlots[s] = readIntBE(record, 542 + (s << 2));
        }
        direction = record[554];
        // The title length is at 555 and its bytes start at 556; the buffer is exactly that
        // length, so no trimming is needed.
        b = new byte[len = record[555]];
        Util.copyBytes(record, 556, b);
        playerTitle = new String(b);
        chainCounts = new int[5];
        itemQty = new byte[5];
        highScoreNames = new String[5];
        byte[] nameBuf = new byte[7];
        // High-score entries take 13 bytes each from 1113: a 4-byte int, a quantity byte, a length
        // byte and 7 name bytes, so entry 1 spans 1126..1138 and the block ends at 1177.
        for (int s = 0; s < 5; s++) {
            chainCounts[s] = readIntBE(record, 1113 + (s * 13));
            itemQty[s] = record[1113 + (s * 13) + 4];
            len = record[1113 + (s * 13) + 5];
            Util.copyBytes(record, 1113 + (s * 13) + 6, nameBuf);
            highScoreNames[s] = new String(nameBuf);
            highScoreNames[s] = highScoreNames[s].substring(0, len);
        }
        vars[16] = record[1178];
        // flagB is taken from the record only on the first successful load; later loads keep the
        // value held in memory.
        if (firstLoad) {
            flagB = record[1179] == 1;
            firstLoad = false;
        }
        hasSave = record[1180] == 1;
        difficulty3 = record[1181];
        choiceIds[0] = record[1182];
        choiceIds[1] = record[1183];
        choiceIds[2] = record[1184];
        savedMode = record[1185];
        // savedTotal is read with Util.readInt rather than the local readIntBE.
        savedTotal = Util.readInt(record, 1186);
    }

    private static void resetGame() {
        short code = codes[0][cons[0][1]];
        int level = 0;
        // A full wipe happens only in game mode 6 when the code picked from codes[0] by cons[0][1]
        // equals 38.
        if (gameMode == 6 && code == 38) {
            level = 1;
        }
        byte[] record;
        if ((record = Util.loadRecord("OT")) != null) {
            for (int idx = 0; idx < record.length; idx++) {
                // On a full wipe every byte except offsets 1 and 1179 is zeroed.
                if (level != 0) {
                    if (idx != 1 && idx != 1179) {
                        record[idx] = 0;
                    }
                } else if (idx != 1 && idx != 1179 && (idx < 1113) && (idx >= 1178) && idx != 1181) {
                    record[idx] = 0;
                }
            }
            // The record is written back under the same key.
            Util.saveRecord("OT", record);
        }
        // The in-memory high scores and options are cleared only on a full wipe, matching the
        // bytes zeroed above.
        if (level != 0) {
            chainCounts = new int[5];
            itemQty = new byte[5];
            highScoreNames = new String[5];
            difficulty3 = 0;
            choiceIds[0] = 0;
            choiceIds[1] = 0;
            choiceIds[2] = 0;
            savedTotal = 0;
            savedMode = 0;
        }
        // currentLevel -1 and a levelHeader of all -1 mark that no level is loaded.
        currentLevel = -1;
        for (int idx = 0; idx < levelHeader.length; idx++) {
            levelHeader[idx] = -1;
        }
        historyCount = 0;
        // visited is sized to itemInfo.length with -1 as its first entry, leaving historyCount at
        // 1.
        visited = new int[itemInfo.length];
        visited[historyCount++] = -1;
        bonusPoints = 2;
        battleTurn = 0;
        barOffsetA = 0;
        armorLevel = 0;
        for (int idx = 0; idx < 17; idx++) {
            vars[idx] = 0;
        }
        // vars[1] comes from cons[43][1] and then indexes prices, so it must be 0..2; a value of 1
        // gives stats[12] = 350.
        vars[1] = cons[43][1];
        vars[4] = 0;
        vars[8] = 0;
        vars[9] = 0;
        for (int idx = 0; idx < 33; idx++) {
            stats[idx] = 0;
        }
        stats[12] = prices[vars[1]];
        stats[9] = 5;
        // stats[10] and stats[11] start equal, both computed by daysBefore from cons[47][1] + 2.
        stats[11] = daysBefore(cons[47][1] + 2, 0);
        stats[10] = stats[11];
        hoverSlot = -1;
        for (int idx = 0; idx < scriptsDone.length; idx++) {
            scriptsDone[idx] = 0;
        }
        for (int idx = 0; idx < itemFlags.length; idx++) {
            itemFlags[idx][0] = 0;
            itemFlags[idx][2] = 0;
        }
        for (int idx = 0; idx < 18; idx++) {
            // Each hpTable entry is taken from the first byte of its levelHeaders row, so at least
            // 18 rows are needed.
            hpTable[idx] = levelHeaders[idx][0];
            cooldowns[idx] = 0;
        }
        equipmentLockMask = -1;
        for (int idx = 0; idx < 3; idx++) {
            equipSlots[idx] = 0;
        }
        // Column 1 of every bonus row is zeroed and column 0 set to 198; column 2 keeps its value.
        for (int idx = 8; idx <= 16; idx++) {
            bonusCounts[idx - 8][1] = 0;
            bonusCounts[idx - 8][0] = 198;
        }
        direction = 1;
        playerTitle = "";
        hasSave = false;
        clearTempVars();
    }

    /**
     * Returns true only when an "OT" record exists and hasSave, read from byte 1180 by
     * loadOptions, is set.
     */
    private static boolean hasSavedGame() {
        byte[] record;
        if ((record = Util.loadRecord("OT")) != null && hasSave) {
            return true;
        }
        return false;
    }

    /**
     * Stores the most significant byte first, so 0x01020304 becomes 01 02 03 04 from offset
     * onward.
     */
    private static void writeIntBE(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (0xFF & (value >> 24));
        buf[offset++] = (byte) (0xFF & (value >> 16));
        buf[offset++] = (byte) (0xFF & (value >> 8));
        buf[offset] = (byte) (0xFF & (value));
    }

    /**
     * Masking each byte with 0xFF stops sign extension, so a stored 0xFF adds 255 rather than -1.
     */
    private static int readIntBE(byte[] buf, int offset) {
        return ((buf[offset++] & 0xFF) << 24) | ((buf[offset++] & 0xFF) << 16)
                | ((buf[offset++] & 0xFF) << 8) | (buf[offset] & 0xFF);
    }

    /**
     * pendingA and pendingB hold either a text id (0 or more), drawn near the bottom-left or
     * bottom-right edge, or -2 to draw icon sprite 3 or 4; -1 draws nothing.
     */
    private static void showPendingMenus() {
        if (pendingA > -1) {
            drawText(1, Util.getText(pendingA),
                    2, Util.viewHeight, 36);
        } else if (pendingA == -2) {
            initSprite(sprites[3]);
        }
        if (pendingB > -1) {
            drawText(1, Util.getText(pendingB),
                    Util.viewWidth - 2, Util.viewHeight, 40);
        } else if (pendingB == -2) {
            initSprite(sprites[4]);
        }
    }

    /**
     * AppConfig.autoScroll decides which side gets first; when it is off the two ids swap sides.
     */
    private static void queueMenus(int first, int second) {
        if (AppConfig.autoScroll) {
            pendingA = first;
            pendingB = second;
        } else {
            pendingA = second;
            pendingB = first;
        }
    }

    /**
     * The same side swap as queueMenus, but for icon frames; -1 leaves that side empty, and sprite
     * 4 is placed 16 pixels in from the right edge.
     */
    private static void queueMenuTargets(int i1, int i2) {
        if (AppConfig.autoScroll) {
            if (i1 != -1) {
                sprites[3].setFrame(i1, -1);
                sprites[3].posX = -1;
                sprites[3].posY = Util.viewHeight - 1;
                pendingA = -2;
            } else {
                pendingA = -1;
            }
            if (i2 != -1) {
                sprites[4].setFrame(i2, -1);
                sprites[4].posX = (Util.viewWidth - 15) - 1;
                sprites[4].posY = Util.viewHeight - 1;
                pendingB = -2;
            } else {
                pendingB = -1;
            }
        } else {
            if (i2 != -1) {
                sprites[3].setFrame(i2, -1);
                sprites[3].posX = -1;
                sprites[3].posY = Util.viewHeight - 1;
                pendingA = -2;
            } else {
                pendingA = -1;
            }
            if (i1 != -1) {
                sprites[4].setFrame(i1, -1);
                sprites[4].posX = (Util.viewWidth - 15) - 1;
                sprites[4].posY = Util.viewHeight - 1;
                pendingB = -2;
            } else {
                pendingB = -1;
            }
        }
    }

    /**
     * Records the message id in eventId before laying out its text.
     */
    private static void showMessage(int message, int x, int y, int w, int h, int paletteIdx) {
        eventId = message;
        layoutText(Util.getText(message), x, y, w, h, paletteIdx);
    }

    /**
     * layoutText must run before drawMessage because it sets the text, position, width, rows and
     * palette that drawMessage uses.
     */
    private static void layoutText(String text, int x, int y, int width, int height, int paletteIdx) {
        textOverride = text;
        // Placeholders are expanded first so the glyph layout below wraps the final text.
        expandPlaceholders();
        dialogId = 0;
        // When height is -1 the panel height is derived later from glyphs[0] times the line
        // height.
        if (height == -1) {
            panelHeight = Util.viewWidth;
        } else {
            panelHeight = height;
        }
        saveA = x;
        baseY2 = y;
        saveC = width;
        glyphs = font.buildGlyphs(textOverride, saveC);
        int lineH = font.glyphWidth() + font.glyphHeight();
        if (height == -1) {
            panelHeight = glyphs[0] * lineH;
        }
        // lineHeight holds the number of rows that fit, for example 5 when the panel is 60 high
        // and a line is 12.
        lineHeight = panelHeight / lineH;
        drawPending = paletteIdx;
    }

    /* Replaces %x placeholders in the text with game values. */
    private static void expandPlaceholders() {
        if (textOverride.charAt(0) != '%') {
            return;
        }
        int idx = 1;
        textBuffer = "";
        do {
            int pos = textOverride.indexOf('%', idx);
            if (pos == -1) {
                textBuffer += textOverride.substring(idx);
                textOverride = textBuffer;
                break;
            }
            textBuffer += textOverride.substring(idx, pos);
            pos++;
            switch (textOverride.charAt(pos)) {
                case 'a':
                    textBuffer += vars[6];
                    break;
                case 'b':
                    // vars[7] is held in tenths, so 37 prints as "3.7".
                    textBuffer += "" + (vars[7] / 10) + "." + (vars[7] % 10);
                    break;
                case 'c':
                    textBuffer += abs(vars[31]);
                    break;
                case 'd':
                    textBuffer += vars[30];
                    break;
                case 'e':
                    if (playerTitle != null
                            && playerTitle.length() != 0) {
                        textBuffer += playerTitle;
                    } else {
                        textBuffer += Util.getText(Util.randomInt(980, 986));
                    }
                    break;
                case 'f':
                    textBuffer += stats[12];
                    break;
                case 'i':
                    // Codes 'i' and 'j' pick text by column 1 of bonus row vars[0] - 8, so vars[0]
                    // must be 8..16.
                    textBuffer += Util.getText(245
                            + bonusCounts[vars[0] - 8][1] - 1);
                    break;
                case 'j':
                    textBuffer += Util.getText(250
                            + bonusCounts[vars[0] - 8][1] - 7);
                    break;
                case 'k':
                    // Prefers text id vars[48], then highlightedName if it is non-empty and does
                    // not start with NUL, and otherwise a single space.
                    if (vars[48] != -1) {
                        textBuffer += Util.getText(vars[48]);
                    } else if (highlightedName != null
                            && highlightedName.length() != 0
                            && highlightedName.charAt(0) != '\0') {
                        textBuffer += highlightedName;
                    } else {
                        textBuffer += " ";
                    }
                    break;
                case 'l':
                    textBuffer += Util.getText(vars[5]);
                    break;

                case 'm': {
                    int whole = ((int[]) null)[1] / 100;
                    int fraction = ((int[]) null)[1] % 100;
                    textBuffer += "" + whole + "." + fraction;
                    break;
                }
                case 'n':
                    textBuffer += labels[vars[0] - 8];
                    break;

                case 'p':
                    textBuffer += Util.getText(132 + vars[2]);
                    break;
                case 'r':
                    textBuffer += vars[3];
                    break;
                case 's':
                    textBuffer += abs(scores[13]);
                    break;
                case 'u':
                    textBuffer += abs(scores[12]);
                    break;
                case 'v':
                    // Reads the version property declared for the running MIDlet.
                    textBuffer += ((MIDlet) BaseMidlet.midlet)
                            .getAppProperty("MIDlet-Version");
                    break;
                case 'w':
                    textBuffer += abs(vars[26]);
                    break;
                case 'x':
                    textBuffer += stats[5];
                    break;
                default:
                    // An unknown code is printed and adds nothing to the text, and scanning
                    // resumes after the code letter.
                    System.out.println("Unknown % parameter "
                            + textOverride.charAt(pos));
                    break;
            }
            idx = pos + 1;
        } while (true);
    }

    /**
     * A dialogId of -1 hides the message; glyphs are rebuilt on demand if cleared, and drawing
     * starts at row dialogId and shows lineHeight rows.
     */
    private static void drawMessage() {
        if (dialogId == -1) {
            return;
        }
        font.setPalette(drawPending);
        if (glyphs == null) {
            glyphs = font.buildGlyphs(textOverride, saveC);
        }
        font.drawWrapped(Util.graphics, textOverride, glyphs, saveA, baseY2, dialogId, lineHeight, 3, -1);
    }

    /* Appends the actor and links it into the list ordered by priority. */
    static void addActor(Actor actor) {
        if (actorCount == 0) {
            actor.next = -1;
            actor.prev = -1;
        } else {
            // The scan skips every actor with priority less than or equal to the new one, so equal
            // priorities keep insertion order; with 1, 3, 3, 5 a new 3 goes before the 5.
            actorIter = actorHead;
            while (actorIter != -1 && actors[actorIter].priority <= actor.priority) {
                actorIter = actors[actorIter].next;
            }
            // The new actor's index is actorCount because that is the slot it is about to take; it
            // is linked in before actorIter.
            if (actorIter != -1) {
                actor.prev = actors[actorIter].prev;
                actor.next = actorIter;
                if (actors[actorIter].prev != -1) {
                    actors[actors[actorIter].prev].next = actorCount;
                }
                actors[actorIter].prev = actorCount;
            } else {
                // No actor has a higher priority, so the new one becomes the tail.
                actor.prev = actorTail;
                actor.next = actorIter;
                actors[actorTail].next = actorCount;
            }
        }
        if (actor.prev == -1) {
            actorHead = actorCount;
        }
        if (actor.next == -1) {
            actorTail = actorCount;
        }
        // Slots are never reused, so actorCount must stay below actors.length until clearActors
        // resets the list.
        actors[actorCount++] = actor;
    }

    /**
     * actorHead and actorTail are left as they are, but the next addActor on the empty list
     * overwrites both.
     */
    private static void clearActors() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        actorIndex = 0;
        actorCount = 0;
        // The collector and other threads get a chance to run once the references are dropped.
        System.gc();
        Thread.yield();
    }

    /**
     * An item in state 1 moves to state 3 once the level value in levelData[currentLevel][1]
     * exceeds its threshold [3] and its column 2 exceeds threshold [2]; currentLevel must be
     * valid.
     */
    private static void updateItemFlags() {
        for (int i = 0; i < itemFlags.length; i++) {
            short level = levelData[currentLevel][1];
            byte limit = itemThresholds[i][3];
            if (itemFlags[i][0] == 1 && level > limit && itemFlags[i][2] > itemThresholds[i][2]) {
                itemFlags[i][0] = 3;
            }
        }
    }

    /**
     * Row 2 holds two upper bounds and row 0 the three results; with bounds 5 and 11, a value of 7
     * returns rangeTable[0][1].
     */
    private static int rangeIndex(int value) {
        if (value <= rangeTable[2][0]) {
            return rangeTable[0][0];
        }
        if (value <= rangeTable[2][1]) {
            return rangeTable[0][1];
        }
        return rangeTable[0][2];
    }

    private static void markUnlocked() {
        int range = rangeIndex(currentLevel);
        int shift = rangeTable[1][range];
        // Parsed as (1 << currentLevel) >> shift, so level 9 with shift 6 sets bit 3; the range
        // result indexes both equipSlots and rangeTable[1], so it must be 0..2.
        equipSlots[range] |= 1 << currentLevel >> shift;
        unlockState = -2;
    }

    /* Checks whether every condition of the given script holds. */
    private static boolean scriptReady(int id) {
        int pos = 0;
        boolean ok = true;
        // Ids 0..13 run once, tracked in scriptsDone, and id -1 is never ready.
        if (id >= 0 && id < 14 && scriptsDone[id] == 1) {
            return false;
        }
        if (id == -1) {
            return false;
        }
        while (pos < scriptConditions[id].length) {
            // Opcode 0 takes a target and fails if its bonus column 1 is 6; opcode 1 compares
            // currentLevel, and opcode 2 a stat index, against an op and a limit; opcode 3 passes
            // if any of its listed targets has column 1 equal to 0.
            switch (scriptConditions[id][pos++]) {
                case 0: {
                    byte target = scriptConditions[id][pos++];
                    if (bonusCounts[target - 8][1] == 6) {
                        ok = false;
                    }
                    break;
                }
                case 1:
                case 2: {
                    int value;
                    if (scriptConditions[id][pos - 1] == 1) {
                        value = currentLevel;
                    } else {
                        value = stats[scriptConditions[id][pos++]];
                    }
                    byte op = scriptConditions[id][pos++];
                    byte limit = scriptConditions[id][pos++];
                    // op 0 requires value < limit and op 1 requires value > limit, so [2, 5, 0,
                    // 10] passes while stats[5] is below 10.
                    if (op == 0 && value >= limit || op == 1 && value <= limit) {
                        ok = false;
                    }
                    break;
                }
                case 3: {
                    byte count = scriptConditions[id][pos++];
                    ok = false;
                    for (int n = 0; n < count; n++) {
                        byte target = scriptConditions[id][pos++];
                        if (bonusCounts[target - 8][1] == 0) {
                            ok = true;
                        }
                    }
                    break;
                }
                // An unknown opcode consumes only its own byte.
                default:
                    break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * hoverSlot and scriptPos must be set before advanceScript runs the first step.
     */
    private static void startScript(int id) {
        hoverSlot = id;
        scriptPos = 1;
        advanceScript();
    }

    /* Runs the next step of the current script, or ends it. */
    static void advanceScript() {
        boolean hasStep;
        if (hoverSlot != -1) {
            // A script whose flag is 1 runs a single random triple, redrawing until the triple's
            // target has a bonus column 1 other than 6; positions drawn are 1 plus a multiple of
            // 3, and the next call ends the script because scriptPos is no longer 1.
            if (scripts[hoverSlot][0] == 1) {
                if (scriptPos == 1) {
                    short target;
                    do {
                        scriptPos = Util.randomInt(0, scripts[hoverSlot].length / 3) * 3 + 1;
                        target = scripts[hoverSlot][scriptPos + 1];
                    } while (bonusCounts[target - 8][1] == 6);
                    hasStep = true;
                } else {
                    hasStep = false;
                }
            } else if (scriptPos < scripts[hoverSlot].length) {
                hasStep = true;
            } else {
                hasStep = false;
            }
        } else {
            hasStep = false;
        }
        // While scriptPaused is set, the pending script ends here instead of running its step.
        if (hasStep && !scriptPaused) {
            short action = scripts[hoverSlot][scriptPos++];
            short target = scripts[hoverSlot][scriptPos++];
            // The stored time is multiplied by 20, and the target is mapped through keyMap to an
            // actor index.
            int time = scripts[hoverSlot][scriptPos++] * 20;
            actors[keyMap[target]].action = action;
            actors[keyMap[target]].timer = time;
            return;
        }
        // Only ids 0..13 are marked done, matching the check in scriptReady.
        if (hoverSlot >= 0 && hoverSlot < 14) {
            scriptsDone[hoverSlot] = 1;
        }
        scriptPos = 1;
        hoverSlot = -1;
    }

    /**
     * previousState changes only on a real change of state, while previousParam always takes the
     * old param, and the state timer restarts.
     */
    private static void setState(int newState, int param) {
        previousParam = stateParam;
        if (state != newState) {
            previousState = state;
        }
        state = newState;
        stateParam = param;
        stateTimer = 0;
    }

    private static void openDialog(int message, int target) {
        dialogTarget = target;
        int rowHeight = sprites2[9].frameHeight(61) + 1;
        // showMessage runs first because the placement below depends on the panelHeight it
        // computes.
        showMessage(message, Util.viewWidth >> 1, Util.viewHeight, 182, -1, 0);
        // With a choice list, bit 2 of cons[target][3] is set, the text is centred at 118 plus
        // half the panel, and the choices start one row below it; a panel of 40 and row of 12 give
        // baseY2 138 and choiceY 170.
        if (target != -1) {
            cons[target][3] |= 2;
            openChoiceMenu(target, Util.viewWidth >> 1, Util.viewHeight, true, rowHeight, 17);
            choiceState = 2;
            baseY2 = 118 + panelHeight / 2;
            choiceY = 118 + panelHeight + rowHeight;
            choiceIndex = 0;
            panelScroll = 0;
        } else {
            baseY2 = Util.viewHeight - 31;
        }
        panelTop = 62;
        setConstEntry(3, 0);
        setFlag(0, false);
        cons[3][1] = 3;
        setState(4, -1);
    }

    private static void loadLevelHeader() {
        // Bit i of itemInfo[currentLevel][5] says whether header slot i has a value, and the
        // values are packed from index 6; mask 0b101 sets slot 0 from [6] and slot 2 from [7], and
        // the rest get -1, leaving readPos just after the last value read.
        readPos = 6;
        for (int i = 0; i < 9; i++) {
            if ((itemInfo[currentLevel][5] & 1 << i) != 0) {
                levelHeader[i] = itemInfo[currentLevel][readPos++];
            } else {
                levelHeader[i] = -1;
            }
        }
    }
}
