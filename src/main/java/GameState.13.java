/*
 * Draws and steps the game's front-end screens: the title menu, an options toggle, the pause menu,
 * name and code entry, the score submission flow and a paged, per-category high score table.
 * renderMenu switches on mode2 to pick what to draw. The update methods run small state machines
 * on dialogStep and talk to dialogBox, which submits and fetches scores and reports the outcome
 * through getSelection. All state lives in static fields that the render and update methods share,
 * so the update methods must run before rendering for their results to show.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Util {

    private static Sprite[] sprites = new Sprite[25];
    /**
     * Indexed by fixed slots: 1 holds the title backdrop frames, 63 the panel and highlight
     * frames, 9 the arrow frames used by the score table.
     */
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    private static SpriteSheet font;
    private static int stage;
    /**
     * Compared with 6 to skip menu input and with 29 to pick the exit path in updateMenu.
     */
    static int screenId;
    private static int extraState;
    static int flags;
    private static byte[] smallBuffer = new byte[5];
    private static int savedCounter;
    private static byte[] byteData;
    private static int savedState;
    private static int savedMode;
    private static int savedStep;
    private static String[] textLines;
    /**
     * Shared submission and lookup object; getSelection returns -1 while busy, 0 on success, -2 or
     * another value on the two failure paths.
     */
    static boolean enabledFlag;
    private static int score;
    private static byte grade;
    static int pendingCount;
    private static byte[][] attrTable;
    private static int menuIndex;
    private static int lastIndex;
    private static short[] glyphs;
    private static EventDispatcher dialogBox;
    private static final int[] optionLabelIds;
    /**
     * Holds menuCount label ids for renderOptions; row i is drawn at y = 90 + 15 * i.
     */
    private static int[] menuLabelIds;
    private static int menuCount;
    /**
     * Read as recordScores[j - 1] for j from itemCount2 down to 1, so it needs at least itemCount2
     * entries.
     */
    private static int[] recordScores;
    private static int itemCount2;
    private static char lastChar;
    private static long caretTime;
    /**
     * Row index of the highlighted entry in renderOptions, from 0 to menuCount - 1.
     */
    private static int menuCursor;
    /**
     * Selects the screen renderMenu draws; -1 suppresses the backdrop, and the score flows set it
     * to -1 when the user cancels a pending request.
     */
    private static int mode2;
    /**
     * Step of the score state machines: 0 starts a request, 1 waits for it, 2 routes the result, 3
     * shows the outcome and handles keys.
     */
    private static int dialogStep;
    /**
     * Only 0 and 1 are used: the label shows a right arrow at 0 and a left arrow at 1.
     */
    private static int optionIndex;
    private static int cursorRow;
    /**
     * Copied from dialogBox.getSelection; -1 means still waiting.
     */
    private static int dialogResult;
    private static int nextModeA;
    private static int nextModeB;
    /**
     * Score table category from 0 to 7; 0 is the overall table and the only one with a title
     * column.
     */
    private static int categoryIndex;
    /**
     * Zero-based page of the score table; rows pageIndex * pageSize up to one page are shown.
     */
    private static int pageIndex;
    private static int pageSize;
    /**
     * Slot 0 is the overall best, slots 1 to 7 the best for each grade, so grade g maps to slot g
     * + 1.
     */
    private static int[] bestScores;
    /**
     * 0 means a new best was recorded, 1 a nonzero score that beat nothing, 2 a zero score;
     * renderMenu case 21 picks its message from it.
     */
    private static int scoreTier;
    /**
     * Indexed by the grade stored with each overall record, giving the text for the TITLE column.
     */
    private static String[] titleNames;
    private static boolean confirmExit;
    /**
     * Read at the end of updateCategory to choose scene 21 over scene 3, then cleared so it fires
     * once.
     */
    private static boolean quitRequested;

    /**
     * Everything runs inside one try block whose catch is empty, so an exception in any draw call
     * ends the frame early without any report.
     */
    private static void renderMenu(Graphics g) {
        try {
            g.setColor(208, 80, 80);
            // The backdrop, notice and panel frame are drawn for every screen except when mode2 is
            // -1; input screens 30 and 31 use panel frame 15 at y 80, the rest frame 2 at y 94.
            if (mode2 != -1) {
                sprites2[1].drawFrame(g, 0, Util.displayWidth >> 1, 0, 0, 0, 0);
                sprites2[1].drawFrame(g, 1, Util.displayWidth >> 1, 88, 0, 0, 0);
                drawText(1, "\u00a9 2010 NORTHWIND GAMES.", (Util.displayWidth >> 1) + 5, 166, 17);
                font.setFont(1);
                if (mode2 == 30 || mode2 == 31) {
                    sprites2[63].drawFrame(g, 15, Util.displayWidth >> 1, 80, 0, 0, 0);
                } else {
                    sprites2[63].drawFrame(g, 2, Util.displayWidth >> 1, 94, 0, 0, 0);
                }
            }
            // While a score request is pending (dialogStep 0 to 2) on screens 20 to 27, only the
            // waiting text and a soft key are drawn and the switch is skipped; the step 3 results
            // are drawn below.
            if (mode2 >= 20 && mode2 <= 27 && dialogStep != 3) {
                drawText(1, Util.getText(126), Util.displayWidth >> 1, 95, 17);
                // The high score screens draw their own soft key label
                if (mode2 != 24 && mode2 != 25) {
                    if (AppConfig.autoScroll) {
                        // The autoScroll flag swaps the soft key between corners: x at the right
                        // edge with anchor 40 (BOTTOM|RIGHT) or x 1 with 36 (BOTTOM|LEFT).
                        drawText(1, Util.getText(94), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                    } else {
                        drawText(1, Util.getText(94), 1, g.getClipHeight() - 1, 36);
                    }
                }
                return;
            }
            switch (mode2) {
                case 1:
                    // This screen draws nothing itself and hands over to scene 20 at once, with
                    // setScene when confirmExit is set and enterScene otherwise.
                    if (confirmExit) {
                        setScene(20);
                    } else {
                        enterScene(20, -1);
                    }
                    break;
                case 2:
                    drawText(1, Util.getText(91), g.getClipWidth() / 2, g.getClipHeight() / 4, 17);
                    g.setColor(192, 176, 0);
                    String string = Util.getText(optionLabelIds[optionIndex]);
                    // Arrows show the directions still open: at index 0 the text becomes "label
                    // ->", at index 1 "<- label".
                    if (optionIndex > 0) {
                        string = new StringBuffer().append("<- ").append(string).toString();
                    }
                    if (optionIndex < 1) {
                        string = new StringBuffer().append(string).append(" ->").toString();
                    }
                    drawText(1, string, g.getClipWidth() / 2, g.getClipHeight() / 2, 17);
                    drawText(1, Util.getText(92), g.getClipWidth() / 2, 145, 3);
                    break;
                case 3:
                    renderOptions(g);
                    break;
                case 4:
                    // One-time setup on the first frame: opening the menu, marking its entry and
                    // bumping stage stops it from repeating on later frames.
                    if (stage == 1) {
                        openMenu(50, Util.displayWidth >> 1, 123);
                        attrTable[menuIndex][1] = 1;
                        flags = -1;
                        stage++;
                    }
                    sprites2[1].drawFrame(g, 0, Util.displayWidth >> 1, 0, 0, 0, 0);
                    sprites2[1].drawFrame(g, 1, Util.displayWidth >> 1, 88, 0, 0, 0);
                    sprites2[63].drawFrame(g, 1, Util.displayWidth >> 1, 94, 0, 0, 0);
                    String pauseText = Util.getText(133);
                    // Wraps the pause text to a width of 79 and draws it centred at y 83; glyphs
                    // is cleared before the font change.
                    short[] wrappedPause = font.wrapText(pauseText, 80 - 1);
                    glyphs = null;
                    font.setFont(1);
                    font.drawWrapped(g, pauseText, wrappedPause, Util.displayWidth >> 1, 83, 0, -1, 1 | 2, -1);
                    showPendingMenus();
                    // A failure in the menu items is caught here so it is only printed and the
                    // rest of the pause screen is kept.
                    try {
                        drawMenuItems(0, 0, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 20:
                    // The greeting with the player's name appears only when dialogBox reports a
                    // stored record.
                    if (dialogBox.hasRecord()) {
                        drawText(1, new StringBuffer().append(Util.getText(121)).append(" ").append(dialogBox.getPlayerName()).toString(), g.getClipWidth() / 2, 90, 17);
                        drawText(1, Util.getText(92), Util.displayWidth >> 1, 145, 3);
                    }
                    break;
                case 21:
                    String text = "";
                    // A scoreTier outside 0 to 2 leaves the message empty.
                    if (scoreTier == 0) {
                        text = Util.getText(127);
                    } else if (scoreTier == 1) {
                        text = Util.getText(129);
                    } else if (scoreTier == 2) {
                        text = Util.getText(130);
                    }
                    drawText(1, text, Util.displayWidth >> 1, 95, 3);
                    drawText(1, Util.getText(92), g.getClipWidth() / 2, 145, 3);
                    break;
                case 22:
                    drawText(1, Util.getText(126), g.getClipWidth() / 2, 95, 17);
                    if (AppConfig.autoScroll) {
                        drawText(1, Util.getText(94), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                    } else {
                        drawText(1, Util.getText(94), 1, g.getClipHeight() - 1, 36);
                    }
                    return;
                case 24:
                case 25:
                    renderHighScores(g);
                    break;
                case 26:
                    drawText(1, Util.getText(92), g.getClipWidth() / 2, 145, 3);
                    drawText(1, Util.getText(122), 5, g.getClipHeight() >> 1, 0);
                    break;
                case 27:
                    drawText(1, Util.getText(92), g.getClipWidth() / 2, 145, 3);
                    drawText(1, Util.getText(123), 5, g.getClipHeight() >> 1, 0);
                    break;
                case 30:
                    String name = dialogBox.getPlayerName();
                    String result;
                    // With no stored name the first input asks for a name of 1 to 7 characters;
                    // once a name exists a second input asks for exactly 10 characters, which is
                    // saved before moving to scene 20.
                    if (name.length() == 0) {
                        result = drawTextInput(Util.getText(113), Util.getText(114), false, -1, 0, 7, g);
                        if (result != null && result.length() > 0 && result.length() <= 7) {
                            // Resetting caretTime and lastChar clears the input state so the next
                            // prompt starts fresh.
                            caretTime = 0;
                            lastChar = '\0';
                            dialogBox.setName(result);
                        }
                    } else {
                        result = drawTextInput(Util.getText(117), Util.getText(118), true, -1, 0, 10, g);
                        if (result != null && result.length() == 10) {
                            caretTime = 0;
                            lastChar = '\0';
                            dialogBox.saveEntry(result);
                            enterScene(20, -1);
                        }
                    }
                    drawCharacterPicker(98);
                    drawText(1, Util.getText(119), g.getClipWidth() / 2, 81, 1);
                    if (AppConfig.autoScroll) {
                        drawText(1, Util.getText(93), 1, g.getClipHeight() - 1, 36);
                        drawText(1, Util.getText(94), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                    } else {
                        drawText(1, Util.getText(94), 1, g.getClipHeight() - 1, 36);
                        drawText(1, Util.getText(93), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                    }
                    break;
                case 31:
                    name = dialogBox.getPlayerName();
                    drawText(1, Util.getText(119), g.getClipWidth() / 2, 81, 1);
                    if (AppConfig.autoScroll) {
                        drawText(1, Util.getText(93), 1, g.getClipHeight() - 1, 36);
                        drawText(1, Util.getText(94), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                    } else {
                        drawText(1, Util.getText(94), 1, g.getClipHeight() - 1, 36);
                        drawText(1, Util.getText(93), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                    }
                    // Unlike case 30, any non-empty result is accepted here and the flow moves to
                    // scene 20 straight away.
                    if (name.length() == 0) {
                        result = drawTextInput(Util.getText(120), Util.getText(114), false, -1, 0, 7, g);
                        if (result != null && result.length() > 0) {
                            caretTime = 0;
                            lastChar = '\0';
                            dialogBox.setName(result);
                            enterScene(20, -1);
                        }
                    }
                    drawCharacterPicker(98);
                    break;
                case 32:
                    renderRecords(g);
                    break;
                case 40:
                    g.setColor(0);
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                    // 13652048 equals 208 * 65536 + 80 * 256 + 80, the same colour set at the top
                    // of the method.
                    g.setColor(13652048);
                    String gameVersion = Util.getText(124).toUpperCase();
                    short[] wrappedLines = font.wrapText(gameVersion, 80 - 1);
                    glyphs = null;
                    font.setFont(1);
                    font.drawWrapped(g, gameVersion, wrappedLines, Util.displayWidth >> 1, 65, 0, -1, 1 | 2, -1);
                    if (AppConfig.autoScroll) {
                        drawText(1, Util.getText(93), 1, g.getClipHeight() - 1, 36);
                        drawText(1, Util.getText(132), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                    } else {
                        drawText(1, Util.getText(93), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                        drawText(1, Util.getText(132), 1, g.getClipHeight() - 1, 36);
                    }
                    break;
                case 41:
                    g.setColor(0);
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                    g.setColor(13652048);
                    // Shows the label with the numeric outcome from getSelection, which is the
                    // value that routed the flow to this screen.
                    drawText(1, new StringBuffer().append(Util.getText(125)).append(":").append(dialogBox.getSelection()).toString(), (Util.displayWidth >> 1), ((Util.displayHeight >> 1) + 15), 1 | 2);
                    if (AppConfig.autoScroll) {
                        drawText(1, Util.getText(93), 1, g.getClipHeight() - 1, 36);
                    } else {
                        drawText(1, Util.getText(93), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                    }
            }
        } catch (Exception exception) {
        }
    }

    private static void renderOptions(Graphics g) {
        drawText(1, Util.getText(112), g.getClipWidth() / 2, 60, 17);
        for (int i = 0; i < menuCount; i++) {
            String string = Util.getText(menuLabelIds[i]);
            if (menuCursor == i) {
                // The selected row gets highlight frame 14 behind it and is drawn with style 0
                // instead of 1.
                sprites2[63].drawFrame(g, 14, g.getClipWidth() / 2, 90 + 15 * i, 0, 0, 0);
                drawText(0, string, g.getClipWidth() / 2, 90 + 15 * i, 1 | 2);
            } else {
                drawText(1, string, g.getClipWidth() / 2, 90 + 15 * i, 1 | 2);
            }
        }
        drawText(1, Util.getText(92), g.getClipWidth() / 2, 145, 1 | 2);
    }

    private static void renderHighScores(Graphics g) {
        String text = "";
        if (AppConfig.autoScroll) {
            text = Util.getText(94);
            drawText(1, text, g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
        } else {
            text = Util.getText(94);
            drawText(1, text, 1, g.getClipHeight() - 1, 36);
        }
        // Copies the back buffer to the screen before the table is drawn over it.
        Util.blit(Util.backBuffer, 0, 0, Util.displayWidth, Util.displayHeight);
        if (mode2 == 24) {
            drawText(1, "PRESS 5 to AROUND PLAYER", g.getClipWidth() / 2, 145, 33);
        } else {
            drawText(1, "PRESS 5 to TOPSCORE", g.getClipWidth() / 2, 145, 33);
        }
        int type = dialogBox.getCount();
        String title = "";
        // Category 0 is not part of the else-if chain below, so its title is set on its own;
        // values above 7 leave the title empty.
        if (categoryIndex == 0) {
            title = "OVERALL";
        }
        if (categoryIndex == 1) {
            title = "PIONEER";
        } else if (categoryIndex == 2) {
            title = "GOLD LOVER";
        } else if (categoryIndex == 3) {
            title = "TRADER";
        } else if (categoryIndex == 4) {
            title = "RUSHER";
        } else if (categoryIndex == 5) {
            title = "TRAPPER";
        } else if (categoryIndex == 6) {
            title = "TOURIST";
        } else if (categoryIndex == 7) {
            title = "SETTLER";
        }
        drawText(1, title, (Util.displayWidth >> 1), 60, 1 | 2);
        int currentPos = 90;
        drawText(1, "NAME", 68, 70, 4 | 2);
        if (categoryIndex == 0) {
            drawText(1, "TITLE", 112, 70, 4 | 2);
        }
        drawText(1, "SCORE", 139, 70, 4 | 2);
        // Shows one page: with pageSize 5, pageIndex 2 and 12 entries, rows 10 and 11 are drawn at
        // y 90 and 105.
        for (int i = pageIndex * pageSize; i < type && i < (pageIndex * pageSize + pageSize); i++) {
            int color = 1;
            // The row whose name equals the player's name is drawn in colour 2 and labelled YOU.
            if (dialogBox.getName(i).compareTo(dialogBox.getPlayerName()) == 0) {
                color = 2;
            } else {
                color = 1;
            }
            // The rank is anchored to the right of x 68 (2|8) and the name to its left (4|2), so
            // the two meet at that x.
            drawText(1, new StringBuffer().append(dialogBox.getRank(i)).append(":").toString(), 68, currentPos, 2 | 8);
            if (dialogBox.getName(i).compareTo(dialogBox.getPlayerName()) == 0) {
                drawText(color, "YOU", 68, currentPos, 4 | 2);
            } else {
                drawText(color, dialogBox.getName(i), 68, currentPos, 4 | 2);
            }
            if (categoryIndex == 0) {
                // The first extra value is the grade stored when the overall score was recorded,
                // used as the index into titleNames.
                int[] extra = dialogBox.getExtra(i);
                drawText(color, new StringBuffer().append("").append(titleNames[extra[0]]).toString(), 112, currentPos, 4 | 2);
            }
            drawText(color, new StringBuffer().append("").append(dialogBox.getScore(i)).toString(), 139, currentPos, 4 | 2);
            currentPos += 15;
        }
        // Arrows for further pages and categories
        if (pageIndex > 0) {
            sprites2[9].drawFrame(g, 63, Util.displayWidth >> 1, 85, 0, 0, 0);
        }
        // The down arrow appears only when a further page starts before the entry count.
        if ((pageIndex + 1) * pageSize < type) {
            sprites2[9].drawFrame(g, 63, Util.displayWidth >> 1, 128, 2, 0, 0);
        }
        // Left and right arrows mark further categories within 0 to 7.
        if (categoryIndex > 0) {
            sprites2[9].drawFrame(g, 63, 71, 60, 6, 0, 0);
        }
        if (categoryIndex < 7) {
            sprites2[9].drawFrame(g, 63, 142, 60, 4, 0, 0);
        }
    }

    private static void renderRecords(Graphics g) {
        // Lists entries from the highest number down, so entry itemCount2 sits at y 20 and each
        // lower one 10 pixels further down.
        for (int j = itemCount2; j > 0; j--) {
            // With itemCount2 3 and cursorRow 1, entry 2 is highlighted at y 30; cursorRow 0
            // highlights the top row.
            if (itemCount2 - cursorRow == j) {
                // 13696768 equals 208 * 65536 + 255 * 256, a green-yellow highlight against the
                // usual colour.
                g.setColor(13696768);
            } else {
                g.setColor(13652048);
            }
            drawText(1, new StringBuffer().append("").append(j).append(" - ").append(recordScores[j - 1]).toString(), g.getClipWidth() / 2, 20 + 10 * (itemCount2 - j), 17);
        }
        g.setColor(13652048);
        if (AppConfig.autoScroll) {
            drawText(1, Util.getText(94), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
            drawText(1, Util.getText(93), 1, g.getClipHeight() - 1, 36);
        } else {
            drawText(1, Util.getText(93), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
            drawText(1, Util.getText(94), 1, g.getClipHeight() - 1, 36);
        }
    }

    private static void updateMenu() {
        // Resource and sprite setup for the menu runs only while stage is 1.
        if (stage == 1) {
            setResourceState(9, 1, 0, 1);
            syncResources();
            placeSprite(sprites[3], 9, 7, 0, Util.displayHeight);
            queueMenuTargets(7, -1);
        }
        if (screenId != 6) {
            handleMenuInput(menuIndex);
        }
        // Keys 18, 5 and 11 confirm the entry in lastIndex; any index other than 0 or 1 is
        // ignored.
        if (Util.isKeyDown(18) || Util.isKeyDown(5) || Util.isKeyDown(11)) {
            switch (lastIndex) {
                case 0:
                    setScene(nextModeA);
                    break;
                case 1:
                    // From screen 29 the second entry leaves the scene system (setScene(-1)) and
                    // switches to screen 3 instead of using nextModeB.
                    if (screenId == 29) {
                        setScene(-1);
                        setScreen(3, 0);
                    } else {
                        setScene(nextModeB);
                    }
                    break;
            }
        }
    }

    private static void saveScore() {
        switch (dialogStep) {
            case 0:
                // A zero score submits nothing and goes straight to step 3 with tier 2.
                if (score == 0) {
                    scoreTier = 2;
                } else {
                    scoreTier = 1;
                    // Param holds the grade only for the overall record; it is set to 0 before any
                    // per-grade record.
                    dialogBox.reset();
                    int param[] = new int[1];
                    param[0] = grade;
                    if (score > bestScores[0]) {
                        dialogBox.record(score, 0, 1, param);
                        scoreTier = 0;
                        bestScores[0] = score;
                    }
                    // Only the category matching the grade can be recorded: grade 3 with score 500
                    // and bestScores[4] 400 records 500 in category 4 and raises that best.
                    for (int i = 0; i < 7; i++) {
                        param[0] = 0;
                        if (grade == i && score > bestScores[i + 1]) {
                            dialogBox.record(score, i + 1, 1, param);
                            scoreTier = 0;
                            bestScores[i + 1] = score;
                        }
                    }
                }
                // Only a new best starts the submission wait; otherwise the flow jumps to step 3,
                // where it waits for a key.
                if (scoreTier == 0) {
                    dialogBox.finish();
                    dialogStep = 1;
                } else {
                    dialogStep = 3;
                }
                break;
            case 1:
                break;
            case 2:
                // 0 continues to the outcome screen; -2 and any other value lead to the two error
                // screens 40 and 41.
                switch (dialogResult) {
                    case 0:
                        dialogStep = 3;
                        break;
                    case -2:
                        setScene(40);
                        break;
                    default:
                        setScene(41);
                }
                return;
            case 3:
                // Keys 5 or 11 leave the result screen for scene 3.
                if (Util.isKeyDown(5) || Util.isKeyDown(11)) {
                    setScene(3);
                }
                return;
            default:
                return;
        }
        // Steps 0 and 1 keep polling the submission until it reports a result
        if (Util.isKeyDown(5) || Util.isKeyDown(11)) {
            // Pressing 5 or 11 while waiting cancels the request and hides the backdrop by setting
            // mode2 to -1.
            dialogBox.clearSelection();
            mode2 = -1;
        }
        dialogBox.poll();
        dialogResult = dialogBox.getSelection();
        if (dialogResult != -1) {
            // Once a result arrives the search stops and step 2 routes it on the next call.
            dialogBox.stopSearch();
            dialogStep = 2;
        }
    }

    /**
     * Fetches the best score of each category in turn, from categoryIndex up to 7, storing each in
     * bestScores before moving on.
     */
    private static void updateCategory() {
        switch (dialogStep) {
            case 0:
                // Asks for a single entry (second argument 1) in the current category.
                dialogBox.start(categoryIndex, 1, 1, 1);
                dialogStep = 1;
                break;
            case 1:
                // Key 19 cancels the wait, clearing the selection and setting mode2 to -1.
                if (Util.isKeyDown(19)) {
                    dialogBox.clearSelection();
                    mode2 = -1;
                }
                dialogBox.update();
                dialogResult = dialogBox.getSelection();
                if (dialogResult != -1) {
                    dialogBox.stopSearch();
                    dialogStep = 2;
                }
                break;
            case 2:
                switch (dialogResult) {
                    case 0:
                        dialogStep = 3;
                        break;
                    case -2:
                        setScene(40);
                        break;
                    default:
                        setScene(41);
                }
                break;
            case 3:
                // The fetched value becomes the threshold saveScore compares against for this
                // category.
                bestScores[categoryIndex] = dialogBox.getResult();
                // Each category but the last moves to the next index and scene 22; after 7 the
                // index wraps to 0 and the flow exits.
                if (categoryIndex < 7) {
                    categoryIndex++;
                    setScene(22);
                } else {
                    categoryIndex = 0;
                    if (quitRequested) {
                        setScene(21);
                        quitRequested = false;
                    } else {
                        setScene(3);
                    }
                }
                break;
        }
    }

    /**
     * Fetches and shows the score table for categoryIndex, then handles paging and category keys
     * on it.
     */
    private static void updateHighScores() {
        switch (dialogStep) {
            case 0:
                // Requests 20 entries for the category, compared with 1 in updateCategory.
                dialogBox.start(categoryIndex, 20, 1, 1);
                dialogStep = 1;
                break;
            case 1:
                // Key 19 while waiting cancels and returns to scene 3.
                if (Util.isKeyDown(19)) {
                    dialogBox.clearSelection();
                    setScene(3);
                }
                dialogBox.update();
                dialogResult = dialogBox.getSelection();
                if (dialogResult != -1) {
                    dialogBox.stopSearch();
                    dialogStep = 2;
                }
                break;
            case 2:
                switch (dialogResult) {
                    case 0:
                        dialogStep = 3;
                        break;
                    case -2:
                        setScene(40);
                        break;
                    default:
                        setScene(41);
                }
                break;
            case 3:
                if (Util.isKeyDown(3) || Util.isKeyDown(10) || Util.isKeyDown(4) || Util.isKeyDown(12) || Util.isKeyDown(1) || Util.isKeyDown(8) || Util.isKeyDown(2) || Util.isKeyDown(14)) {
                    // The count is read before the keys are handled, so the page bound uses the
                    // table now on screen.
                    int count = dialogBox.getCount();
                    int currentCategory = categoryIndex;
                    // Left and right keys change category and reset to page 0; up and down move
                    // the page within 0 and the last page holding entries.
                    if (Util.isKeyDown(3) || Util.isKeyDown(10)) {
                        if (categoryIndex > 0) {
                            categoryIndex--;
                            pageIndex = 0;
                        }
                    } else if (Util.isKeyDown(4) || Util.isKeyDown(12)) {
                        if (categoryIndex < 7) {
                            categoryIndex++;
                            pageIndex = 0;
                        }
                    } else if (Util.isKeyDown(1) || Util.isKeyDown(8)) {
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                    } else if (Util.isKeyDown(2) || Util.isKeyDown(14)) {
                        if ((pageIndex + 1) * pageSize < count) {
                            pageIndex++;
                        }
                    }
                    // Only a category change re-enters scene 24; paging within the current table
                    // just redraws it.
                    if (currentCategory != categoryIndex) {
                        enterScene(24, 3);
                    }
                } else if (Util.isKeyDown(5) || Util.isKeyDown(11)) {
                    enterScene(25, 3);
                    pageIndex = 0;
                } else if (Util.isKeyDown(19)) {
                    dialogBox.clearSelection();
                    setScene(3);
                }
                break;
        }
    }
}
