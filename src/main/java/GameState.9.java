/*
 * Draws the in-game menu screens and a horizontal item strip, and packs game progress into a
 * fixed-layout save record. Both drawing paths read the shared static tables: codes holds item
 * codes and attrTable holds an item count, a selected index and a bitmask of enabled items. A menu
 * is drawn by measuring its labels with measureLabels, drawing row bars with drawScrollMarker and
 * drawMenuRows, and then placing a cursor sprite. The drawing methods record the selected row's
 * position in boxX and selectedY, and the cursor sprite is placed from those values. writeSave
 * fills a 1190-byte array at fixed offsets and stores it under the key "OT".
 */
import javax.microedition.lcdui.Image;

public final class GameState extends Util {
    private static boolean paused;
    private static boolean flagB;
    private static Sprite[] sprites = new Sprite[25];
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    private static SpriteSheet font;
    private static int stateTimer;
    private static int cursorY;
    static int screenId;
    private static int mode;
    static int[] stats = new int[33];
    static int[][] bonusCounts = new int[9][3];
    private static int battleTurn;
    private static String[] labels = new String[5];
    private static String[] highScoreNames = new String[5];
    private static int[] chainCounts = new int[5];
    private static byte[] ranks = new byte[5];
    private static String highlightedName;
    private static byte[] saveData;
    static int direction;
    private static boolean hasSave;
    private static int difficulty3;
    private static Image icon;
    private static int score;
    private static byte grade;
    private static byte barOffsetA;
    private static byte armorLevel;
    /**
     * Item codes per menu or strip. Menus use the low byte as a text id, and drawItemRow uses the
     * code as a frame index in sprites2[9].
     */
    private static short[][] codes;
    /**
     * Each row is read as [0] item count, [1] selected item index, [2] bitmask where bit k set
     * means item k is enabled.
     */
    private static byte[][] attrTable;
    private static int menuIndex;
    private static int activeIndex;
    private static int cursorX2;
    private static int boxY;
    private static int boxX;
    private static int selectedY;
    private static int activeRank;
    private static int prevRank;
    private static int cursor2;
    /**
     * Slide offsets read by drawItemRow, indexed by distance from the selection (0..2) and by a
     * column pair chosen from activeRank.
     */
    private static byte[][] mapAttrs;
    private static int visibleCount;
    private static int rowHeight;
    private static int drawFlags;
    private static int baseY;
    private static int dialogState;
    private static int scrollOffset;
    private static int pageSize;
    private static int firstVisible;
    private static int lastVisible;
    private static byte[] skillLevels;
    private static int currentLevel;
    static int bonusPoints;
    private static int[] equipSlots;
    private static String playerTitle;
    private static int[] visited;
    private static int historyCount;
    private static int[] hpTable;
    private static int[] cooldowns;
    static int[] vars;
    private static short[][] itemFlags;
    private static int gameMode;
    private static int[] drawSkillMenu;
    private static int[] drawHeader;

    /**
     * Lays the strip out left to right, mirroring the order when direction is -1. It leaves the
     * selected slot's x in boxX and moves sprites[0] there.
     */
    private static void drawItemRow(int y) {
        int itemWidth = sprites2[9].frameWidth(49);
        int selectedWidth = sprites2[9].frameWidth(48);
        // Centres the row: (itemWidth*(n-1)+selectedWidth)>>1 is half the total frame width, and
        // n-1 more pixels are taken off. For example, with n=3, item width 20 and selected width
        // 30, i starts 37 pixels left of screen centre.
        int i = (Util.screenWidth >> 1) - (itemWidth * (attrTable[activeIndex][0] - 1) + selectedWidth >> 1)
                - (attrTable[activeIndex][0] - 1);
        for (int k = 0; k < attrTable[activeIndex][0]; k++) {
            int j = k;
            if (direction == -1) {
                j = attrTable[activeIndex][0] - k - 1;
            }
            int distance = -1;
            // A slide offset applies only while activeRank is non-zero and slot j is on the same
            // side of the selection as prevRank.
            if (activeRank != 0 && sign(attrTable[activeIndex][1] - prevRank) == sign(attrTable[activeIndex][1] - j)) {
                distance = abs(attrTable[activeIndex][1] - j);
            }
            int lockFrame = -1;
            int h;
            int frameIdx;
            if (j == attrTable[activeIndex][1]) {
                h = codes[activeIndex][j] + 7;
                frameIdx = 48;
                // The lock overlay tests bit k, the draw position, against the enabled mask.
                if ((attrTable[activeIndex][2] & 1 << k) == 0) {
                    lockFrame = 125;
                }
            } else {
                h = codes[activeIndex][j];
                frameIdx = 49;
                if ((attrTable[activeIndex][2] & 1 << k) == 0) {
                    lockFrame = 124;
                }
            }

            int m = 0;
            int n = 0;
            // Only slots within two places of the selection move. The offsets come from mapAttrs
            // row distance, columns (activeRank-1)*2 and the next one, and are multiplied by
            // sign(selected - j).
            if (distance >= 0 && distance <= 2) {
                int o = sign(attrTable[activeIndex][1] - j);
                m = o * mapAttrs[distance][activeRank - 1 << 1];
                n = o * mapAttrs[distance][(activeRank - 1 << 1) + 1];
            }

            // slotX is half a frame plus 2 pixels past the running edge i, and i then advances the
            // same amount again. Each slot therefore takes its frame width plus about 4 pixels of
            // spacing.
            int slotX = i + ((sprites2[9].frameWidth(frameIdx) - 1 >> 1) + 2);
            int iconX = slotX;
            if (h == 36 || h == 43) {
                iconX += 2;
            }
            if (h == 32) {
                iconX--;
            }

            // The selected slot's background frame is stepped back by activeRank.
            sprites2[9].drawFrame(Util.graphics, frameIdx - (j == attrTable[activeIndex][1] ? activeRank : 0),
                    slotX, y, 0, 0, 0);
            sprites2[9].drawFrame(Util.graphics, h, iconX, y, direction != -1 ? 0 : 1, 0, 0);
            if (lockFrame != -1) {
                sprites2[9].drawFrame(Util.graphics, lockFrame, slotX + n, y, direction != -1 ? 0 : 1, 0, 0);
            }
            if (j == attrTable[activeIndex][1]) {
                boxX = slotX + m;
            }
            i = slotX + ((sprites2[9].frameWidth(frameIdx) - 1 >> 1) + 2);
        }

        sprites[0].x = boxX;
        sprites[0].y = y;
        // Neighbour cursor frames appear only in modes 1 and 2, and only while the selected item
        // is enabled. Frame 0 shows when the next item is enabled, and frame 2 when the previous
        // item is enabled.
        if ((attrTable[activeIndex][2] & 1 << attrTable[activeIndex][1]) != 0 && (mode == 1 || mode == 2)) {
            if (attrTable[activeIndex][1] != attrTable[activeIndex][0] - 1
                    && (attrTable[activeIndex][2] & 1 << attrTable[activeIndex][1] + 1) != 0
                    && mode != 12 && mode != 13
                    && sprites[0].state != -1) {
                sprites[0].setFrame(0);
                initSprite(sprites[0]);
            }
            if (attrTable[activeIndex][1] != 0
                    && (attrTable[activeIndex][2] & 1 << attrTable[activeIndex][1] - 1) != 0
                    && mode != 12 && mode != 13
                    && sprites[0].state != -1) {
                sprites[0].setFrame(2);
                sprites[0].render();
            }
        }
    }

    private static int measureLabels() {
        // Width of the widest enabled label.
        int maxWidth = 0;
        for (int k = 0; k < (attrTable[menuIndex][0]); k++) {
            // Shifting right by k and then left by 31 keeps only bit k, so the result is non-zero
            // exactly when item k is enabled. The method returns 0 when no item is enabled.
            if (((attrTable[menuIndex][2]) >> k << 31 != 0)) {
                // measureText leaves its result in the static SpriteSheet.textWidth, which is read
                // on the next line.
                font.measureText(Util.getText(codes[menuIndex][k] & 0xFF), null);
                if (maxWidth < SpriteSheet.textWidth)
                    maxWidth = SpriteSheet.textWidth;
            }
        }
        return maxWidth;
    }

    /**
     * Draws a bar centred on centerX: a left cap, a run of capFrame+1 segments, and the cap again
     * with flag 1. For example, with capWidth 4, segmentWidth 10 and width 35, there are 4
     * segments, the total is 48, and x = centerX-24.
     */
    private static void drawScrollMarker(int capFrame, int width, int centerX, int y) {
        int capWidth = sprites2[9].frameWidth(capFrame);
        int segmentWidth = sprites2[9].frameWidth(capFrame + 1);
        // The +1 makes sure there is at least one segment, even when width is 0.
        int extraSegments = width / segmentWidth + 1;
        int x = centerX - (capWidth * 2 + extraSegments * segmentWidth) / 2;

        sprites2[9].drawFrame(Util.graphics, capFrame, x, y, 0, 0, 0);
        int cursorX = x + capWidth;

        for (int i = 0; i < extraSegments; i++) {
            sprites2[9].drawFrame(Util.graphics, capFrame + 1, cursorX, y, 0, 0, 0);
            cursorX += segmentWidth;
        }

        sprites2[9].drawFrame(Util.graphics, capFrame, cursorX + capWidth, y, 1, 0, 0);
    }

    private static void drawMenuRows(int flag, int selectedIndicator, int fillPattern,
                                     int x, int y, int width) {

        // This local hides the static field cursorY for the rest of the method.
        int cursorY = y - 0 * rowHeight;
        int itemsDrawn = 0;
        for (int i = 0; i < (attrTable[menuIndex][0]); i++) {
            // A row is drawn when it is enabled, or when all rows are visible (visibleCount equals
            // the item count), in which case disabled rows are drawn too.
            if (((int) (attrTable[menuIndex][2]) >> i << 31 != 0) || (((attrTable[menuIndex][2]) >> i << 31 == 0) && attrTable[menuIndex][0] == visibleCount)) {
                if (flag != -1)
                    drawScrollMarker(flag, width, x, cursorY);

                // The highlight is matched by counting drawn rows plus scrollOffset, not by the
                // item index i.
                if (selectedIndicator != -1 && (itemsDrawn + scrollOffset) == (attrTable[menuIndex][1])) {
                    drawScrollMarker(selectedIndicator, width, x, cursorY);
                    boxX = (x);
                    selectedY = (cursorY);
                }

                cursorY += rowHeight;
                itemsDrawn++;
            }

            // dialogState caps how many rows are drawn; with dialogState 3, drawing stops after
            // the third drawn row. If dialogState is 0 and the first row is not drawn, the loop
            // stops at once.
            if (itemsDrawn == dialogState)
                break;
        }

    }

    private static void drawSelectMenu() {

        // Menus 43, 47 and 51 use a scrolling list that shows pageSize rows at a time. Every other
        // menu takes the plain path further down.
        if (menuIndex == 43 || menuIndex == 47 || menuIndex == 51) {

            int markerX = boxX;
            int labelWidth = measureLabels();

            // Choose the range of rows to show so that the selection stays in view,
            // skipping over hidden rows.
            int topItem = 0;
            int bottomItem;
            // The window ends just after the selection once the selection passes the first page.
            // For example, with pageSize 4 and the selection at 5, the window is rows 2 to 5 (top
            // 2, bottom 6).
            if (attrTable[menuIndex][1] >= pageSize) {
                topItem = attrTable[menuIndex][1] - pageSize + 1;
                bottomItem = attrTable[menuIndex][1] + 1;
            } else {
                bottomItem = 0 + pageSize;
            }

            // A hidden first row moves the window down by one. Each further hidden row in the
            // window extends bottomItem, and that also lengthens this loop's own bound.
            if ((attrTable[menuIndex][2] & 1 << topItem) == 0
                    && ((attrTable[menuIndex][2] & 1 << topItem) != 0 || visibleCount != attrTable[menuIndex][0])
                    && topItem == 0) {
                topItem++;
                bottomItem++;
                for (int i2 = topItem + 1; i2 < bottomItem; i2++) {
                    if ((attrTable[menuIndex][2] & 1 << i2) == 0
                            && ((attrTable[menuIndex][2] & 1 << i2) != 0 || visibleCount != attrTable[menuIndex][0])) {
                        bottomItem++;
                    }
                }
            } else {
                if ((attrTable[menuIndex][2] & 1 << topItem) == 0
                        && ((attrTable[menuIndex][2] & 1 << topItem) != 0 || visibleCount != attrTable[menuIndex][0])
                        && topItem != 0) {
                    // If the top row is hidden and the window is not at the start, the top moves
                    // up once for each hidden row in the window. It moves up again when the new
                    // top is hidden too.
                    for (int i2 = topItem; i2 < bottomItem; i2++) {
                        if ((attrTable[menuIndex][2] & 1 << i2) == 0
                                && ((attrTable[menuIndex][2] & 1 << i2) != 0 || visibleCount != attrTable[menuIndex][0])) {
                            topItem--;
                            if ((attrTable[menuIndex][2] & 1 << topItem) == 0
                                    && ((attrTable[menuIndex][2] & 1 << topItem) != 0 || visibleCount != attrTable[menuIndex][0])) {
                                topItem--;
                            }
                        }
                    }
                } else {
                    // For hidden rows below the top, the top moves up. It takes extra steps when
                    // the window already reaches the last item. If top goes below 0, the whole
                    // window shifts down by one.
                    for (int j2 = topItem + 1; j2 < bottomItem; j2++) {
                        if ((attrTable[menuIndex][2] & 1 << j2) == 0
                                && ((attrTable[menuIndex][2] & 1 << j2) != 0 || visibleCount != attrTable[menuIndex][0])) {
                            topItem--;
                            if ((attrTable[menuIndex][2] & 1 << topItem) == 0
                                    && ((attrTable[menuIndex][2] & 1 << topItem) != 0 || visibleCount != attrTable[menuIndex][0])
                                    && bottomItem == attrTable[menuIndex][0]) {
                                topItem--;
                                if ((attrTable[menuIndex][2] & 1 << topItem) == 0
                                        && ((attrTable[menuIndex][2] & 1 << topItem) != 0 || visibleCount != attrTable[menuIndex][0])
                                        && bottomItem == attrTable[menuIndex][0]) {
                                    topItem--;
                                }
                            }
                            if (topItem < 0) {
                                topItem++;
                                bottomItem++;
                            }
                        }
                    }
                }

                if ((attrTable[menuIndex][2] & 1 << topItem) == 0
                        && ((attrTable[menuIndex][2] & 1 << topItem) != 0 || visibleCount != attrTable[menuIndex][0])
                        && topItem == 0) {
                    topItem++;
                    bottomItem++;
                }
            }
            // These clamps keep firstVisible at 0 or more and lastVisible at most the item count.
            if (topItem < 0) {
                topItem = 0;
                bottomItem++;
            }
            if (bottomItem > (attrTable[menuIndex][0]))
                bottomItem = (attrTable[menuIndex][0]);
            firstVisible = (topItem);
            lastVisible = (bottomItem);

            for (int k2 = firstVisible; k2 < lastVisible; k2++) {
                if (((attrTable[menuIndex][2] & 1 << k2) != 0
                        || (attrTable[menuIndex][2] & 1 << k2) == 0 && visibleCount == attrTable[menuIndex][0])
                        && k2 == attrTable[menuIndex][1]) {
                    // The selection marker is drawn at a fixed y of 125, and only when the
                    // selection falls inside the window.
                    drawScrollMarker(61, labelWidth, markerX, 125);
                }
            }

            // offsetX is taken from boxX on entry, so cursorX2+offsetX is the original boxX, even
            // though boxX is reassigned later in the loop.
            int offsetX = boxX - cursorX2;
            int itemCount = (attrTable[menuIndex][0]);
            int currentY = boxY;

            for (int l = 0; l < itemCount; l++) {
                // Each row's yOffset grows by a third of baseY per row. For example, with baseY 6
                // the offset at row 4 is 6+24/3 = 14.
                int yOffset = baseY + (baseY * (l)) / 3;
                int textStyle;
                if ((attrTable[menuIndex][2] & 1 << l) != 0) {
                    textStyle = 1;
                } else {
                    textStyle = 0;
                }

                // With bit 0 of drawFlags clear, the selected label blinks to style 0 for frames
                // where frameCounter%8 is 4 to 7. Code 36 always uses style 2.
                if ((drawFlags & 1) == 0 && l == attrTable[menuIndex][1] && Util.frameCounter % 8 > 3) {
                    textStyle = 0;
                }
                if (codes[menuIndex][l] == 36) {
                    textStyle = 2;
                }

                if ((attrTable[menuIndex][2] & 1 << l) == 0
                        && ((attrTable[menuIndex][2] & 1 << l) != 0 || visibleCount != attrTable[menuIndex][0])) {
                    // A hidden row pulls currentY back by one row, which cancels the step at the
                    // end of the loop, so hidden rows take up no space.
                    currentY -= rowHeight;
                } else {
                    String boxLabel;
                    // With bit 0 of drawFlags set, the labels come from the labels array, and the
                    // selected row shows highlightedName while the cursorY field is 2. Otherwise
                    // the code's low byte is used as a text id.
                    if ((drawFlags & 1) != 0)
                        if (l == (attrTable[menuIndex][1]) && cursorY == 2) {
                            boxLabel = highlightedName;
                        } else {
                            boxLabel = (labels)[l];
                        }
                    else
                        boxLabel = Util.getText(codes[menuIndex][l] & 0xFF);
                    if (boxLabel != null) {
                        // Toggle rows get ": " and a state word. In menu 1, code 18 reads paused
                        // and the other listed codes read flagB. In menu 30 under mode 12, code
                        // 124 reads paused and the rest read flagB.
                        if ((menuIndex == 1 || (menuIndex == 30 && mode == 12)) &&
                                (codes[menuIndex][l] == 18 || codes[menuIndex][l] == 124 || codes[menuIndex][l] == 19 || codes[menuIndex][l] == 125)) {
                            boxLabel = boxLabel + ": ";
                            if (menuIndex == 1) {
                                if (codes[menuIndex][l] == 18)
                                    boxLabel = boxLabel + (paused ? Util.getText(6) : Util.getText(7));
                                else
                                    boxLabel = boxLabel + (flagB ? Util.getText(6) : Util.getText(7));
                            } else if (menuIndex == 30) {
                                if (codes[menuIndex][l] == 124)
                                    boxLabel = boxLabel + (paused ? Util.getText(97) : Util.getText(98));
                                else
                                    boxLabel = boxLabel + (flagB ? Util.getText(97) : Util.getText(98));
                            }
                        }

                        if (l == (attrTable[menuIndex][1]) &&
                                (screenId == 3 || screenId == 29 || screenId == 6 || screenId == 25 || (screenId == 14 && (mode == 12 || mode == 13)))) {
                            textStyle = 0;
                            if (sprites2[63] != null)
                                sprites2[63].drawFrame(Util.graphics, 14,
                                        cursorX2 + offsetX,
                                        currentY + yOffset, 0, 0, 0);
                        }
                        // Only the selected label is drawn, always at y 125.
                        if (l == (attrTable[menuIndex][1]))
                            drawText(textStyle, boxLabel,
                                    cursorX2 + offsetX, 125, 3);

                        int j3 = 0;
                        if (codes[menuIndex][(attrTable[menuIndex][1])] == 36)
                            j3 = 2;

                        // In menu 0 the code-36 item has an icon that shows for 6 of every 10
                        // frames. The icon's x uses SpriteSheet.textWidth from the latest
                        // measurement, plus 2 more pixels when the selected code is 36.
                        if (menuIndex == 0 && codes[menuIndex][l] == 36 && Util.frameCounter % 10 > 3) {
                            int k3 = (SpriteSheet.textWidth >> 1) + 3;
                            ImageUtil.drawImage(Util.graphics, icon, cursorX2 + offsetX + k3 + j3, currentY + yOffset - 3, 0);
                        }
                    }
                }
                if (l == (attrTable[menuIndex][1])) {
                    boxX = cursorX2;
                    selectedY = (currentY + yOffset);
                }
                currentY += rowHeight;
            }
            if (visibleCount > 1) {
                sprites[2].x = (cursorX2);
                sprites[2].y = 125;
                initSprite(sprites[2]);
            }
            return;
        }

        sprites[2].setAnimation(10, -1);

        // boxY is shifted up here only for the drawing below and restored by the matching step
        // after it. The two adjustments must stay equal, or boxY would drift on every frame.
        if (mode == 11 && screenId == 9)
            boxY -= 8;
        else
            boxY -= 3;

        boxX = (cursorX2);
        // Rows use bar frame 59 and the selected row uses frame 61, both as wide as the widest
        // enabled label.
        drawMenuRows(59, 61, 0, boxX, boxY, measureLabels());
        drawMenuItems(boxX - cursorX2, 0, 1);

        if (mode == 11 && screenId == 9)
            boxY += 8;
        else
            boxY += 3;
        if (visibleCount > 1) {
            sprites[2].x = (cursorX2);
            sprites[2].y = (selectedY);
            initSprite(sprites[2]);
        }
    }

    private static void drawHeaderLine() {
        int k = 0;
        // Picks the title text id. In menu 11 it depends on cursor2 (3, 4 or 2) and is otherwise
        // 0. All other menus use 663.
        if (menuIndex == 11) {
            if (cursor2 == 3) {
                k = 1148;
            } else if (cursor2 == 4) {
                k = 1149;
            } else if (cursor2 == 2) {
                k = 1151;
            }
        } else {
            k = 663;
        }
        measureLabels();
        font.measureText(Util.getText(k), null);
        if (mode == 12) {
            font.measureText(Util.getText(124) + " : " + Util.getText(97), null);
            sprites2[0x09].frameWidth(74);
        }
        if (menuIndex == 11) {
            boxY = 72;
        } else {
            boxY = 52;
        }
        if (gameMode == 39 && screenId != 14) {
            sprites2[63].drawFrame(Util.graphics, 1, Util.screenWidth >> 1, 65, 0, 0, 0);
        } else {
            sprites2[63].drawFrame(Util.graphics, 3, Util.screenWidth >> 1, 80, 0, 0, 0);
        }
        // The title sits two rows above boxY, which was just set to 72 for menu 11 or 52
        // otherwise.
        drawText(1, Util.getText(k), Util.screenWidth >> 1, boxY - 2 * rowHeight, 3);
        drawMenuItems(0, 0, 1);

    }

    /**
     * Each array read here must already be allocated, and hpTable and cooldowns need 18 entries
     * each.
     */
    private static void writeSave() {
        // Fixed-offset save record, stored under "OT".
        byte[] abyte2 = new byte[1190];

        // Each stored skill level only rises to the matching vars[11..13] value, compared as
        // bytes, so the record keeps the best level reached.
        if ((byte) vars[0xB] > skillLevels[0])
            skillLevels[0] = (byte) vars[0xB];
        if ((byte) (vars[0xC]) > skillLevels[1])
            skillLevels[1] = (byte) vars[0xC];
        if ((byte) (vars[0xD]) > skillLevels[2])
            skillLevels[2] = (byte) vars[0xD];

        abyte2[3] = (byte) currentLevel;
        abyte2[43] = (byte) historyCount;
        if (visited != null) {
            // Offset 4 holds the visited count, and the entries follow from offset 5, one byte
            // each.
            abyte2[4] = (byte) visited.length;

            for (int i1 = 0; i1 < visited.length; i1++)
                abyte2[i1 + 5] = (byte) visited[i1];
        }
        abyte2[44] = (byte) bonusPoints;
        abyte2[45] = (byte) battleTurn;

        abyte2[46] = barOffsetA;
        abyte2[47] = armorLevel;

        byte[] abyte3;
        // There are five name slots of 8 bytes from offset 48: a length byte, then up to 7 name
        // bytes. A null name is replaced with "TOM", and that is written back into labels. An
        // exception in a slot is swallowed, and the remaining slots are still written.
        for (int j2 = 0; j2 < 5; j2++) {
            if (labels[j2] == null)
                labels[j2] = "TOM";
            abyte3 = labels[j2].getBytes();
            try {
                abyte2[48 + j2 * 8] = (byte) labels[j2].length();
                Util.writeBytes(abyte2, 48 + j2 * 8 + 1, abyte3);
            } catch (Exception ex) {
            }
        }

        // hpTable fills offsets 88-159 and cooldowns fills 160-231, as 18 four-byte ints each.
        for (int j2 = 0; j2 < 18; j2++) {
            writeIntBE(abyte2, 88 + (j2 << 2), hpTable[j2]);
            writeIntBE(abyte2, 160 + (j2 << 2), cooldowns[j2]);
        }

        // vars[0..16] are written as shorts at 232-265, so any value outside the short range is
        // cut down to 16 bits.
        for (int j2 = 0; j2 < 17; j2++) {
            Util.writeShort(abyte2, 232 + (j2 << 1), (short) vars[j2 + 0]);
        }

        for (int j2 = 0; j2 < 33; j2++) {
            writeIntBE(abyte2, 266 + (j2 << 2), stats[j2 + 0]);
        }

        // bonusCounts rows 0-8 are written row by row as 4-byte ints at 398-505. For example, row
        // 2, column 1 lands at 398+24+4 = 426.
        for (int j2 = 8; j2 <= 16; j2++)
            for (int j12 = 0; j12 < 3; j12++) {
                writeIntBE(abyte2,
                        398 + (((j2 - 8) * 3) << 2) + (j12 << 2), bonusCounts[j2 - 8][j12]);
            }

        // itemFlags is 6 by 3 shorts at 506-541, and equipSlots then takes 542-553.
        for (int j2 = 0; j2 < 6; j2++)
            for (int j12 = 0; j12 < 3; j12++) {
                Util.writeShort(abyte2, 506 + (j2 * 3 + j12 << 1),
                        itemFlags[j2][j12]);
            }

        for (int j2 = 0; j2 < 3; j2++) {
            writeIntBE(abyte2, 542 + (j2 << 2), equipSlots[j2]);
        }

        abyte2[554] = (byte) direction;
        // The title length is a single byte. The title bytes start at 556, with 557 bytes of room
        // before the score table at 1113.
        abyte2[555] = (byte) playerTitle.length();
        byte abyte0[] = playerTitle.getBytes();
        System.arraycopy(abyte0, 0, abyte2, 556, abyte0.length);

        // There are five score records of 13 bytes from offset 1113: a 4-byte chain count, a rank
        // byte, a name length byte and up to 7 name bytes. A null name is stored as an empty
        // string.
        for (int j2 = 0; j2 < 5; j2++) {
            if (highScoreNames[j2] == null)
                highScoreNames[j2] = "";
            abyte3 = highScoreNames[j2].getBytes();
            try {
                writeIntBE(abyte2, 1113 + j2 * 13, chainCounts[j2]);
                abyte2[1113 + j2 * 13 + 4] = ranks[j2];
                abyte2[1113 + j2 * 13 + 5] = (byte) highScoreNames[j2].length();
                Util.writeBytes(abyte2, 1113 + j2 * 13 + 6, abyte3);
            } catch (Exception ex) {
            }
        }

        // vars[16] is stored again here as a single byte, after the five score records end at
        // 1178.
        abyte2[1178] = (byte) vars[16];

        abyte2[1179] = (byte) (flagB ? 1 : 0);

        abyte2[1180] = (byte) (hasSave ? 1 : 0);

        abyte2[1181] = (byte) difficulty3;
        abyte2[1182] = skillLevels[0];
        abyte2[1183] = skillLevels[1];
        abyte2[1184] = skillLevels[2];
        abyte2[1185] = grade;

        // The score's 4 bytes fill offsets 1186-1189, the last bytes of the 1190-byte record.
        Util.writeInt(abyte2, 1186, score);

        Util.saveRecord("OT", abyte2);
    }
}
