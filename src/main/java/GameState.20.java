/*
 * Runs one tile-collecting mini-game as a loader, a per-frame state machine and a teardown. Stages
 * 0 to 5 free and load resources, build the sprites, and read the goal and time limit from
 * difficultyTable. Stage 6 steps through screens 34 to 39 (intro, tutorial, play, results, exit),
 * then updates the actors and the pickup sprite and redraws when flags is -1. Stage 7 releases the
 * resources. All state is static and shared, so runStateMachine must be called once per frame with
 * frameTime already set. The key handlers remap QWERTY letters to keypad codes, and the sound
 * helpers wrap Sprite calls and swallow their exceptions.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Util {

    private static boolean paused;
    private static boolean flagB;

    private static Sprite[] sprites = new Sprite[25];
    static SpriteSheet[] sprites2 = new SpriteSheet[97];

    private static int stage;
    private static int cursorY;
    static int screenId;
    private static int phase;
    private static int mode;
    /**
     * Set to -1 by any branch that needs a redraw; the drawing block in stage 6 runs only then and
     * resets it to 0.
     */
    static int flags;
    static int scrollY;
    private static int targetX;
    private static byte[] data;
    static int frame;
    private static int animalBufferA;
    private static int animalBufferB;
    private static int animalBufferC;
    private static int animalBufferD;
    private static int animalBufferE;
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    private static int animCounter;
    private static int cheatIndex;
    private static int bonusAmount;
    static int difficulty4;
    private static int flashTimer;
    private static int countdown;
    private static int score;
    private static int effectTimer;
    static int compactLayout;
    private static int flashTimerC;
    static int selectedItem;
    static Actor[] actors;
    private static int firstActor;
    static int actorIndex;
    static int cursorY3;
    /**
     * Shared progress values: vars[1] selects the palette of sheet 81, vars[13] is the highest
     * difficulty reached, and vars[17] receives the round result (0, 1 or 2).
     */
    static int[] vars;
    private static EventDispatcher dialogBox;
    private static char lastChar;
    private static String inputText;
    private static long caretTime;
    private static int gameMode;
    /**
     * Milliseconds left in the round when hasTimeLimit is set; it counts down by frameTime and may
     * go below zero.
     */
    private static long comboTimer2;
    private static long elapsedTicks;
    private static long totalMillis;
    private static boolean introShown;
    static int difficulty2;
    private static int goalScore;
    private static int currentCount;
    private static Sprite currentEntry;
    static int[] statistics; // [21]: elapsed time in seconds
    /**
     * Delay in milliseconds after the round ends; while it is positive, actors freeze and the
     * result is not yet scored.
     */
    private static int cooldown2;
    private static boolean hasTimeLimit;
    /**
     * Indexed as [6][row][difficulty2]: row 5 is a score multiplier, row 6 the goal count, row 7
     * the time limit in seconds.
     */
    static final int[][][] difficultyTable;
    private static int activeIndex2;
    static int scrollTimer;
    private static Sprite cursor3;
    static Sprite flyingSprite;
    static int flyTime;
    private static int targetTileCount; // number of tiles with id 18 in mapCells
    static byte[] mapTiles;
    static byte[] mapCells;
    static byte[] cellGrid;
    static Actor hero;
    private static int typedKey;
    private static boolean keyDownHandled;
    private static boolean keyPending;
    private static int scrollIndex2;
    private static char[] alphabet;

    /**
     * Each call does one step; stages 0 to 4 advance by one per call, so loading is spread over
     * frames with a progress bar between them.
     */
    private void runStateMachine() {
        if (stage >= 0 && stage <= 5) {
            if (stage == 0) {
                try {
                    Sprite.stopAllSounds();
                }
                catch (Exception ex) {}
                clearList();
                resetResources();
                // phase 25 marks a replay; while introShown is true, difficulty2 is not taken from
                // vars[13] and progress and score bonuses are skipped.
                introShown = phase == 25;
            }
            else if (stage == 1) {
                setLanguageIndex(2);
                prepareStage();
            }
            else if (stage == 2) {
                setResourceState(9, 1, 0, 1);
                setResourceState(63, 1, 0, 1);
                // The palette bit is 1 shifted by vars[1], so only the palette in use is loaded;
                // stage 7 releases the same mask.
                setResourceState(81, 1, 0, 1 << vars[1]);
                setResourceState(80, 1, 0, 1);
                setResourceState(68, 1, 0, 1);
                syncResources();
            }
            else if (stage == 3) {
                if (!introShown) {
                    difficulty2 = vars[13];
                }
                loadStage(6, false);
                syncResources();
                if (bonusAmount != -1) {
                    // Repeats stage 3 next frame, because the ++stage below undoes this decrement,
                    // until bonusAmount reads -1.
                    --stage;
                }
            }
            else if (stage == 4) {
                Util.closeArchive();
                (cursor3 = new Sprite(sprites2[80], 0, 0)).setAnimation(1, -1);
                (flyingSprite = new Sprite(sprites2[9], 0, 0)).setAnimation(-1, -1);
                final Sprite sprite = new Sprite(sprites2[9], 110, 150);
                sprite.setAnimation(35, -1);
                currentEntry = sprite;
                resetLevelState();
                resetStats();
                if (!introShown) {
                    difficulty2 = vars[13];
                }
                currentCount = 0;
                // Worked example: with a limit of 60 in row 7, both timers become 60000 ms. A
                // value of 0 or less means the round only ends when every target tile is
                // collected.
                goalScore = difficultyTable[6][6][difficulty2];
                final long n = totalMillis = difficultyTable[6][7][difficulty2];
                comboTimer2 = n;
                if (n > 0L) {
                    hasTimeLimit = true;
                    comboTimer2 *= 1000L;
                    totalMillis *= 1000L;
                }
                else {
                    hasTimeLimit = false;
                }
                for (actorIndex = firstActor; actorIndex != -1; actorIndex = actors[actorIndex].next) {
                    actors[actorIndex].update();
                }
                // Tiles with id 18 are the collectibles; the round ends when currentCount reaches
                // this count.
                int targetTileCount = 0;
                for (int i = 0; i < mapCells.length; ++i) {
                    if (mapCells[i] == 18) {
                        ++targetTileCount;
                    }
                }
                this.targetTileCount = targetTileCount;
                enterScreen(34, 0L);
            }
            // Percent shown is stage times 100 over 4, so stage 2 draws 50 and stage 4 draws 100.
            drawProgressBar(stage * 100 / 4, screenHeight - 11);
            if (stage < 5) {
                ++stage;
                return;
            }
            // Stage 5 keeps drawing until a key action arrives, then enters stage 6 and starts
            // sound 5.
            if (stage == 5 && pollKeyAction() >= 0) {
                ++stage;
                startEffect(0, 5, 1, 100, 15);
            }
        }
        else if (stage == 6) {
            switch (gameMode) {
                case 34: {
                    enterScreen(35, 0L);
                    break;
                }
                // A key action starts the tutorial only at difficulty 0; other levels go straight
                // to play. Without a key, the screen is just redrawn.
                case 35: {
                    if (pollKeyAction() >= 0) {
                        if (difficulty2 == 0) {
                            enterScreen(36, 0L);
                            activeIndex2 = 0;
                            break;
                        }
                        enterScreen(37, 0L);
                        break;
                    }
                    else {
                        flags = -1;
                        break;
                    }
                }
                // The first tick shows message 970. After 10 ticks, keys 5 or 11 advance to 971,
                // and a third press leaves for play with activeIndex2 reset to -1.
                case 36: {
                    if (elapsedTicks == 0L) {
                        showMessage(970 + activeIndex2, Util.screenWidth >> 1, screenHeight >> 1, (Util.screenWidth >> 1) - 28, screenHeight, 1);
                        queueMenuTargets(-1, -1);
                        flags = -1;
                    }
                    if (elapsedTicks > 10L) {
                        currentEntry.animate(frameTime);
                        if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                            if (++activeIndex2 > 1) {
                                activeIndex2 = -1;
                                enterScreen(37, 0L);
                                return;
                            }
                            showMessage(970 + activeIndex2, Util.screenWidth >> 1, screenHeight >> 1, (Util.screenWidth >> 1) - 28, screenHeight, 1);
                        }
                        flags = -1;
                    }
                    ++elapsedTicks;
                    break;
                }
                // Key 18 or an exit request saves and leaves through screen 39; otherwise the
                // timer and end checks run here.
                case 37: {
                    queueMenuTargets(9, -1);
                    if (!Util.isKeyPressed(18) && !Util.exitRequested) {
                        if (cooldown2 > 0) {
                            cooldown2 -= frameTime;
                            if (cooldown2 <= 0) {
                                // Result 2 beats the goal, 1 meets it exactly, and 0 falls short;
                                // any non-zero result unlocks the next difficulty, capped so
                                // vars[13] stops at 9.
                                if (currentCount > goalScore) {
                                    vars[17] = 2;
                                }
                                else if (currentCount == goalScore) {
                                    vars[17] = 1;
                                }
                                else {
                                    vars[17] = 0;
                                }
                                if (!introShown && vars[17] != 0 && vars[13] < 9) {
                                    vars[13] = difficulty2 + 1;
                                }
                                // Elapsed seconds, with each value truncated separately: a 60000
                                // ms limit with 42500 ms left gives 60 - 42 = 18.
                                statistics[21] = (int)(totalMillis / 1000L - comboTimer2 / 1000L);
                                enterScreen(38, 0L);
                            }
                            flags = -1;
                            break;
                        }
                        if (gameMode == 37) {
                            comboTimer2 -= frameTime;
                            // The round ends when all target tiles are collected or when a set
                            // time limit runs out. The player animation then shows 5 if the goal
                            // was reached, or 6 if not.
                            if (currentCount == targetTileCount || (comboTimer2 <= 0L && hasTimeLimit)) {
                                cooldown2 = 1000;
                                if (currentCount >= goalScore) {
                                    actors[Actor.playerIndex].sprite.setAnimation(5, -1);
                                }
                                else {
                                    cooldown2 = 1000;
                                    actors[Actor.playerIndex].sprite.setAnimation(6, -1);
                                }
                            }
                        }
                        queueMenuTargets(9, -1);
                        flags = -1;
                        break;
                    }
                    saveProgress();
                    enterScreen(39, 0L);
                    return;
                }
                case 38: {
                    if (elapsedTicks == 0L && !introShown) {
                        // On the first tick of a normal game, stat 12 gains its own value times
                        // the row 5 multiplier for this difficulty.
                        adjustStat(12, statistics[12] * difficultyTable[6][5][difficulty2], 16);
                    }
                    ++elapsedTicks;
                    stepStatAnimation();
                    flags = -1;
                    break;
                }
                case 39: {
                    updateScreen();
                    break;
                }
            }
            if (gameMode != 39) {
                for (actorIndex = firstActor; actorIndex != -1; actorIndex = actors[actorIndex].next) {
                    if (gameMode != 38) {
                        switch (actors[actorIndex].kind) {
                            // Kind 5 actors not flagged 0x8 are placed on screen relative to the
                            // hero in 8.8 fixed point. The subtraction binds before the shift, so
                            // 0x3200 against 0x1000 gives 0x2200 >> 8 = 34 pixels.
                            case 5: {
                                final Actor actor = actors[actorIndex];
                                if ((actor.flagBits & 0x8) == 0x0) {
                                    actor.sprite.x = actor.position[0][0] - hero.position[0][0] >> 8;
                                    actor.sprite.y = actor.position[0][1] - hero.position[0][1] >> 8;
                                    if (actor.moveTimer > 0) {
                                        actor.bubble.x = actor.position[2][0] - hero.position[0][0] >> 8;
                                        actor.bubble.y = actor.position[2][1] - hero.position[0][1] >> 8;
                                        actor.bubble.animate(frameTime);
                                    }
                                    actor.sprite.animate(frameTime);
                                    // Bit 0x1 chooses the still frame: 0 when clear, 2 when set.
                                    if ((actor.flagBits & 0x1) == 0x0) {
                                        actor.sprite.setFrame(0);
                                        break;
                                    }
                                    actor.sprite.setFrame(2);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    // Actors only move while play is live: the scroll delay has elapsed, the
                    // screen is 37, and no end delay is running.
                    if (scrollTimer <= 0 && gameMode == 37 && cooldown2 <= 0) {
                        actors[actorIndex].update();
                    }
                }
                scrollTimer -= frameTime;
                if (flyTime > 0) {
                    // Moves the pickup sprite toward (0,0) by the fraction frameTime/flyTime of
                    // the remaining gap, so it lands as flyTime runs out. For example, x 100,
                    // flyTime 200 and frameTime 50 give 100 - 100*50/200 = 75.
                    final int newX = flyingSprite.x + (0 - flyingSprite.x) * frameTime / flyTime;
                    final int newY = flyingSprite.y + (0 - flyingSprite.y) * frameTime / flyTime;
                    flyingSprite.x = newX;
                    flyingSprite.y = newY;
                    flyTime -= frameTime;
                    // On landing, the sprite is hidden, the collected count and stat 12 go up by
                    // one, and sound 10 starts.
                    if (flyTime <= 0) {
                        flyingSprite.setAnimation(-1, -1);
                        ++currentCount;
                        ++statistics[12];
                        startEffect(0, 10, 1, 100, 20);
                    }
                }
            }
            if (flags == -1) {
                sprites2[81].selectPalette(vars[1]);
                sprites2[81].applyPalette(vars[1]);
                for (actorIndex = firstActor; actorIndex != -1; actorIndex = actors[actorIndex].next) {
                    if (actors[actorIndex].spriteId == 5) {
                        final int n = hero.position[0][0] >> 8;
                        final int n2 = hero.position[0][1] >> 8;
                        final int cellWidth = sprites2[80].frameWidth(0);
                        final int cellHeight = sprites2[80].frameHeight(0);
                        // The start offsets are minus the hero's offset inside a cell. Hero x 37
                        // with 16-pixel cells gives 32 - 37 = -5, starting at column 2, so partial
                        // tiles fill the left edge.
                        final int n3 = n / cellWidth * cellWidth - n;
                        final int n4 = n2 / cellHeight * cellHeight - n2;
                        int n5 = n / cellWidth;
                        int n6 = n2 / cellHeight;
                        Sprite.clearScreen(Util.graphics, 0, 0, 0);
                        cursor3.animate(frameTime);
                        // Draw the visible part of the tile map around the hero
                        for (int i = n4; i < Actor.mapHeight; i += cellHeight) {
                            int n7 = n5;
                            for (int j = n3; j < Actor.mapWidth; j += cellWidth) {
                                final byte n8;
                                // mapLayout[0][2] is the row stride of cellGrid; -1 cells are
                                // skipped, and collectible tile 18 also gets the animated cursor3
                                // overlay.
                                if ((n8 = cellGrid[n7 + Sprite.mapLayout[0][2] * n6]) != -1) {
                                    sprites2[80].drawFrame(Util.graphics, n8, j, i, 0, 0, 0);
                                    if (n8 == 18) {
                                        cursor3.x = j;
                                        cursor3.y = i;
                                        cursor3.paint();
                                    }
                                }
                                ++n7;
                            }
                            ++n6;
                        }
                    }
                    else {
                        actors[actorIndex].draw();
                    }
                }
                // Resets the clip to the full screen, because the tile and actor drawing above may
                // have narrowed it, before overlays are drawn.
                Util.graphics.setClip(0, 0, Util.screenWidth, screenHeight);
                if (flyTime > 0) {
                    flyingSprite.animate(frameTime);
                    flyingSprite.paint();
                }
                if (gameMode == 35) {
                    drawLevelSelect();
                }
                else if (gameMode == 36) {
                    drawTravelPanel();
                    if (elapsedTicks > 10L) {
                        currentEntry.paint();
                    }
                }
                else if (gameMode == 38) {
                    drawStatScreen(25, 10, 21);
                }
                else if (gameMode == 39) {
                    startLevel();
                }
                else {
                    drawGameScreen();
                    drawHeader();
                }
                flags = 0;
            }
        }
        else if (stage == 7) {
            prepareLevelData();
            // Dropping the map arrays lets them be collected. The resource calls use state 2 with
            // the same ids and palette mask that stage 2 loaded with state 1.
            mapTiles = null;
            mapCells = null;
            playMusic(10);
            playMusic(7);
            playMusic(6);
            playMusic(5);
            setResourceState(9, 2, 0, 1);
            setResourceState(68, 2, 0, 1);
            setResourceState(81, 2, 0, 1 << vars[1]);
            setResourceState(63, 2, 0, 1);
            Sprite.clearCache(0);
            syncResources();
        }
    }

    private static void stopEffects() {
        try {
            Sprite.stopSound(11);
        }
        catch (Exception ex) {}
    }

    /**
     * Negative ids are ignored; otherwise sound n is loaded from archive "/3", not looped, with
     * any failure swallowed.
     */
    private static void playEffect(final int n) {
        if (n < 0) {
            return;
        }
        try {
            Sprite.loadSound("/3", n, false);
        }
        catch (Exception ex) {}
    }

    private static void playMusic(final int n) {
        if (n < 0) {
            return;
        }
        try {
            Sprite.unloadSound(n);
        }
        catch (Exception ex) {}
    }

    /**
     * Plays sound n2 on channel 0 with n3 and n5. It returns early when n2 is negative, when
     * paused is false, or when channel 0 is already playing n2, so repeat calls never restart a
     * running track.
     */
    static void startEffect(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n2 < 0) {
            return;
        }
        try {
            if (!paused) {
                return;
            }
            if (getMusicId(0) == n2 && isMusicPlaying(0)) {
                return;
            }
            Sprite.playSound(0, n2, n3, 100, n5);
            refreshSound();
        }
        catch (Exception ex) {}
    }

    /**
     * Always queries channel 0, whatever n is, and reports false if the query throws.
     */
    private static boolean isMusicPlaying(final int n) {
        try {
            return Sprite.isSoundPlaying(0);
        }
        catch (Exception ex) {
            return false;
        }
    }

    private static void pauseMusic(final int n) {
        try {
            if (isMusicPlaying(0)) {
                Sprite.pauseSound(0);
                refreshSound();
            }
        }
        catch (Exception ex) {}
    }

    private static void silence() {
        try {
            Sprite.stopAllSounds();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns the id on channel 0, or -1 if the query throws, so callers comparing ids see no
     * match.
     */
    private static int getMusicId(final int n) {
        try {
            return Sprite.getSoundId(0);
        }
        catch (Exception ex) {
            return -1;
        }
    }

    private static void refreshSound() {
        try {
            if (!paused) {
                return;
            }
            Sprite.updateSound();
        }
        catch (Exception ex) {}
    }

    @Override
    public final void keyPressed(final int keyCode) {
        typedKey = -1;
        keyDownHandled = true;
        // On text entry screens, letters are kept as typed characters
        if ((screenId == 9 && (mode == 4 || mode == 6) && cursorY == 2) || (screenId == 29 && mode == 3 && cursorY == 1)) {
            if ((keyCode >= 97 && keyCode <= 122) || keyCode == -23 || keyCode == -22 || keyCode == -8 || keyCode == 63) {
                typedKey = keyCode;
                return;
            }
            keyDownHandled = false;
            super.keyPressed(keyCode);
            return;
        }
        keyDownHandled = false;
        // Map QWERTY letters to the phone keypad keys
        if (keyCode == 101 || keyCode == 69) {
            super.keyPressed(49);
            return;
        }
        if (keyCode == 114 || keyCode == 82) {
            super.keyPressed(50);
            return;
        }
        if (keyCode == 116 || keyCode == 84) {
            super.keyPressed(51);
            return;
        }
        if (keyCode == 100 || keyCode == 68) {
            super.keyPressed(52);
            return;
        }
        if (keyCode == 102 || keyCode == 70) {
            super.keyPressed(53);
            return;
        }
        if (keyCode == 103 || keyCode == 71) {
            super.keyPressed(54);
            return;
        }
        if (keyCode == 120 || keyCode == 88) {
            super.keyPressed(55);
            return;
        }
        if (keyCode == 99 || keyCode == 67) {
            super.keyPressed(56);
            return;
        }
        if (keyCode == 118 || keyCode == 86) {
            super.keyPressed(57);
            return;
        }
        if (keyCode == 63) {
            super.keyPressed(48);
            return;
        }
        if (keyCode == 115 || keyCode == 83) {
            super.keyPressed(42);
            return;
        }
        if (keyCode == 98 || keyCode == 66) {
            super.keyPressed(35);
            return;
        }
        super.keyPressed(keyCode);
    }

    @Override
    public final void keyReleased(final int keyCode) {
        typedKey = -1;
        keyPending = true;
        // On text entry screens, letters are kept as typed characters
        if ((screenId == 9 && (mode == 4 || mode == 6) && cursorY == 2) || (screenId == 29 && mode == 3 && cursorY == 1)) {
            if ((keyCode >= 97 && keyCode <= 122) || keyCode == -23 || keyCode == -22 || keyCode == -8 || keyCode == 63) {
                typedKey = keyCode;
                return;
            }
            keyPending = false;
            super.keyReleased(keyCode);
            return;
        }
        keyPending = false;
        // Map QWERTY letters to the phone keypad keys
        if (keyCode == 101 || keyCode == 69) {
            super.keyReleased(49);
            return;
        }
        if (keyCode == 114 || keyCode == 82) {
            super.keyReleased(50);
            return;
        }
        if (keyCode == 116 || keyCode == 84) {
            super.keyReleased(51);
            return;
        }
        if (keyCode == 100 || keyCode == 68) {
            super.keyReleased(52);
            return;
        }
        if (keyCode == 102 || keyCode == 70) {
            super.keyReleased(53);
            return;
        }
        if (keyCode == 103 || keyCode == 71) {
            super.keyReleased(54);
            return;
        }
        if (keyCode == 120 || keyCode == 88) {
            super.keyReleased(55);
            return;
        }
        if (keyCode == 99 || keyCode == 67) {
            super.keyReleased(56);
            return;
        }
        if (keyCode == 118 || keyCode == 86) {
            super.keyReleased(57);
            return;
        }
        if (keyCode == 63) {
            super.keyReleased(48);
            return;
        }
        if (keyCode == 115 || keyCode == 83) {
            super.keyReleased(42);
            return;
        }
        if (keyCode == 98 || keyCode == 66) {
            super.keyReleased(35);
            return;
        }
        super.keyReleased(keyCode);
    }

    private static void drawCharacterPicker(int i) {
        for (i = 0; i < GameState.alphabet.length; ++i) {
            // The grid has 4 rows with ceil(length/4) columns: 26 characters give 7 columns,
            // placing character i at x 30 + (i%7)*20, y 98 + (i/7)*15.
            final int n = GameState.alphabet.length / 4 + ((GameState.alphabet.length % 4 == 0) ? 0 : 1);
            final int n2 = 30 + i % n * 20;
            final int n3 = 98 + i / n * 15;
            // Loads sheet 9 from archive "/4" the first time it is needed, so the picker can draw
            // even before stage 4 has built it.
            if (GameState.sprites2[9] == null) {
                Util.openArchive("/4");
                GameState.sprites2[9] = new SpriteSheet();
                GameState.sprites2[9].load(Util.readEntry(9), 0);
                Util.closeArchive();
            }
            GameState.sprites2[9].drawFrame(Util.graphics, 202, n2 - 10 + 8, n3 - 7 + 8, 0, 0, 0);
            // The character at scrollIndex2 is drawn in font 2 to mark the selection; all others
            // use font 1.
            if (i == GameState.scrollIndex2) {
                GameState.drawText(2, String.valueOf(GameState.alphabet[i]), n2 - 3, n3, 3);
            }
            else {
                GameState.drawText(1, String.valueOf(GameState.alphabet[i]), n2 - 3, n3, 3);
            }
        }
    }

    /**
     * Runs only on a confirm key (5 or 11) over the selected character. The allowed length is 7
     * while the dialog text is empty and 10 once it has text.
     */
    private static void handleTextInput() {
        int n;
        final String text = GameState.dialogBox.getText();
        if (text.equals("")) {
            n = 7;
        }
        else {
            n = 10;
        }
        byte b;
        for (int i = 0; i < GameState.alphabet.length; ++i) {
            if (GameState.scrollIndex2 == i && (Util.isKeyDown(5) || Util.isKeyDown(11))) {
                b = (byte)GameState.alphabet[i];
                // With the 10-character limit and nothing pending, '0' and '1' cannot be the first
                // pick.
                if (n == 10 && GameState.lastChar == '\0' && (b == 48 || b == 49)) {
                    return;
                }
                if (b != -1) {
                    // Once the dialog has text, characters above '9' are refused, so later picks
                    // are limited to digits and lower codes.
                    if (!text.equals("") && b > 57) {
                        return;
                    }
                    // The previously pending character is committed to inputText before the new
                    // one replaces it, but only while there is room; caretTime then records when
                    // the pick was made.
                    if (GameState.lastChar != '\0' && n > GameState.inputText.length()) {
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(GameState.lastChar).toString();
                    }
                    GameState.lastChar = (char)b;
                    GameState.caretTime = System.currentTimeMillis();
                }
            }
        }
    }
}
