/*
 * Holds the game's shared static state and runs several per-frame systems on it: timed slot
 * movement in slots2, a loading screen with a progress bar, a two-stage slide transition, a
 * byte-coded script player, and list menus. The script path goes from loadScript, which reads each
 * track's header from levelBytes and binds it to an actor, through runScript, which counts down
 * each track's delay, to executeCommand, which applies or looks ahead at keyframes. Menus go from
 * initMenu, which places the box and counts rows from attrTable, through handleMenuInput, which
 * moves the selection across enabled items, to drawMenuItems, which draws from the scroll offset
 * in bonus. Everything is static, so only one script and one open menu exist at a time.
 */
import javax.microedition.lcdui.Image;

public final class GameState extends Util {

    private static boolean paused;
    private static boolean flagB;
    private static boolean active = true;
    private static Sprite[] sprites = new Sprite[25];
    /**
     * Entry 63 supplies the selection marker frame and entry 9 the extra frames drawn on screen 6.
     */
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    /**
     * Its ascent plus descent plus one pixel gives the row height openMenu passes on.
     */
    private static SpriteSheet font;
    private static int cursorY;
    static int screenId;
    private static int mode;
    private static int frameTimer;
    static int flags;
    static int[] stats = new int[33];
    /**
     * Column 2 of rows 0 to 4 records which pool chooseLabels drew that label from (1 for
     * cellFlags, 0 for cellTable); row 6 column 0 receives offers[1].
     */
    static int[][] bonusCounts = new int[9][3];
    /**
     * scrollX and scrollY hold the camera position in fixed point with 8 fractional bits, set by
     * script commands 11 and 12.
     */
    static int scrollX;
    static int scrollY;
    private static int targetX;
    private static int targetY;
    /**
     * cursor and cellSize hold the per-tick X and Y steps toward targetX and targetY, computed in
     * executeCommand phase 1.
     */
    private static int cursor;
    private static int cellSize;
    /**
     * Pools of string ids that chooseLabels draws from: cellTable for every row but 1, cellFlags
     * for row 1.
     */
    private static short[] cellTable;
    private static short[] cellFlags;
    private static String[] labels = new String[5];
    private static String highlightedName;
    private static int[] offers;
    private static int budget;
    private static int[][] layoutCoords = {{240, 200, 280}, {300, 200, 300}, {240, 250, 300}};
    private static byte[] data;
    private static int cursorMax;
    private static int difficulty3;
    private static Image icon;
    static int difficulty4;
    /**
     * playerIndex is the slide offset, bonusCount holds the direction bit of the current stage,
     * and bonusTimer counts the ticks left in that stage.
     */
    private static int playerIndex;
    private static int bonusCount;
    private static int bonusTimer;
    static boolean dirty;
    /**
     * Per slot: [0] is the effect id posted when the slot ends, [1] the start value for state 3,
     * [6] the state, [7] a fixed-point position and [8] the per-tick speed used in state 3.
     */
    private static int[][] slots2;
    private static int pendingEffect;
    private static boolean audioMuted;
    /**
     * Index of the loaded script in entityOffsets; -1 when none is attached.
     */
    static int selectedItem;
    private static byte[] levelBytes;
    /**
     * loadScript and runScript clear bit 2 on their own; stopScript sets bit 1.
     */
    static byte scriptFlags;
    /**
     * For each script, the offsets in levelBytes where each track's header starts.
     */
    private static int[][] entityOffsets;
    /**
     * Per track: frameOffsets is the read position of the next keyframe, frameDelays the ticks
     * left before that keyframe is applied.
     */
    private static short[] frameOffsets;
    private static short[] frameDelays;
    /**
     * Smallest remaining delay among running tracks after the last runScript call.
     */
    static int hoverItem;
    /**
     * Track kind from the header: 2 binds the track to an actor, 3 adds one extra byte.
     */
    private static byte[] flags2;
    private static byte[] spriteData;
    /**
     * Actor index that a kind-2 track drives; -1 for other kinds.
     */
    private static short[] actorIds;
    private static byte[] extras;
    /**
     * Keyframes left per track; a track counts as running only while this is non-zero.
     */
    private static byte[] hitFlags;
    /**
     * Bit n is set once script n has been loaded.
     */
    private static int entityCount;
    private static short[][] codes;
    /**
     * Per menu: [0] item count, [1] selected index, [2] bitmask of enabled items, [3] option bits
     * (1 selects the alternate key set, 2 stops the selection from wrapping).
     */
    private static byte[][] attrTable;
    private static int menuIndex;
    private static int activeIndex;
    /**
     * Top-left of the menu box once initMenu has applied the centering or bottom-alignment shift.
     */
    private static int boxX;
    private static int boxY;
    private static int prevRank;
    private static int cursor2;
    private static int visibleCount;
    private static int rowHeight;
    private static int menuFlags;
    private static int drawFlags;
    private static int baseY;
    /**
     * Number of rows drawn at once; initMenu sets it to the full item count.
     */
    private static int dialogState;
    /**
     * Index of the first drawn item, which acts as the scroll offset.
     */
    private static int bonus;
    private static int lastIndex;

  /**
   * drawProgressBar redraws the message when this is one of the ids that drawHeader passes to
   * showMessage; drawHeader sets it to -1 when it shows nothing.
   */
  private static int eventId;
  static Actor[] actors;
  /**
   * Index of the first actor in the actor list; -1 when there are none.
   */
  private static int firstActor;
  static int actorIndex;
  static int cursorY3;
  static int phase2;
  static int difficulty;
  private static int currentLevel;
  static int bonusPoints;
  static int actionId;
  static int difficulty2;

    /**
     * Moves every slot by one tick. The test (v ^ (v - step)) < 0 is true when the new position
     * has a different sign from the old one, meaning it crossed zero: for example, an old value of
     * -10 plus a step of 16 gives 6, and 6 ^ -10 is negative. State 1 counts up with elapsed until
     * that crossing, then switches to state 3. States 2 and 4 end when the integer part reaches
     * zero or crosses it. State 3 moves by its own speed and keeps audio muted until it reaches
     * zero.
     */
    private static void updateSprites(int elapsed) {
        for (int i = 0; i < slots2.length; i++) {
            int step = (slots2[i][6] == 3) ? slots2[i][8] : elapsed;
            slots2[i][7] += step;

            switch (slots2[i][6]) {
                case 1:
                    if ((slots2[i][7] ^ (slots2[i][7] - step)) < 0) {
                        slots2[i][6] = 3;
                        if (currentLevel == 1) {
                            pendingEffect = 51;
                        }
                        // Restarts the position at [1] in fixed point with no speed;
                        // setScrollOffset later supplies the speed for state-3 slots.
                        slots2[i][7] = slots2[i][1] << 8;
                        slots2[i][8] = 0;
                    }
                    break;
                case 2:
                case 4:
                    if (slots2[i][7] >> 8 == 0 || ((slots2[i][7] ^ (slots2[i][7] - step)) < 0)) {
                        pendingEffect = slots2[i][0];
                        slots2[i][6] = 0;
                    }
                    // screenWidth << 7 is half the screen width in 8-bit fixed point; with a width
                    // of 240 that is 30720, which equals 120 << 8.
                    if (slots2[i][7] >= Util.screenWidth << 7) {
                        slots2[i][6] = 0;
                    }
                    break;
                case 3:
                    audioMuted = true;

                    // Keeps moving while the integer part is non-zero and no sign change happened
                    // this tick.
                    if (slots2[i][7] >> 8 != 0 && ((slots2[i][7] ^ (slots2[i][7] - step)) >= 0)) break;

                    pendingEffect = slots2[i][0];
                    slots2[i][6] = 0;
                    audioMuted = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gives every state-3 slot a speed of speed * -426 when stats[7] is 1 or 2 or difficulty is 2,
     * and zero otherwise. For example, a speed of 2 gives -852, about 3.3 pixels per tick after
     * the >> 8, moving down toward the zero that ends state 3.
     */
    private static void setScrollOffset(int offset, int speed) {
        for (int i = 0; i < slots2.length; i++) {
            if (slots2[i][6] == 3) {
                if (stats[7] == 1 || difficulty == 2) {
                    slots2[i][8] = speed * -426;
                } else if (stats[7] == 2) {
                    slots2[i][8] = speed * -426;
                } else
                    slots2[i][8] = 0;
            }
        }
    }

    /**
     * Zero counts as positive.
     */
    static int sign(int n) {
        return (n >= 0) ? 1 : -1;
    }

    private static int abs(int n) {
        return n < 0 ? -n : n;
    }

    /**
     * Clears the screen to black and redraws the current loading message when one is showing. A
     * percent above 100 shows a blinking prompt instead of the bar. Otherwise the bar is 100
     * pixels wide, so one pixel stands for one percent: 40 on a 240-pixel screen starts at x = 70
     * and fills 40 green pixels.
     */
    private static void drawProgressBar(int percent, int y) {
        Util.graphics.setColor(0);
        int w = Util.screenWidth;
        int h = Util.screenHeight;
        Util.fillRect(Util.graphics, 0, 0, w, h);

        if ((eventId >= 936 && eventId <= 949) || eventId == 286) {
            // The summary is drawn only when cursorMax is 2 and currentLevel is below 36.
            if (cursorMax == 2 && currentLevel < 36) {
                drawSummary(20, false);
            }
            drawMessage();
        }

        if (percent > 100) {
            // Blinking prompt
            if (System.currentTimeMillis() % 1000 < 500) {
                drawText(1, Util.getString(cursorMax == 1 ? 92 : 691), Util.screenWidth >> 1, y, 17);
            }
        } else {
            // Progress bar
            int filled = 100 * percent / 100;
            int x = (Util.screenWidth - 100) >> 1;
            Util.graphics.setColor(0xffffff);
            // The white frame is one pixel larger on each side: 102 by 11 around the 100 by 9 bar.
            Util.fillRect(Util.graphics, x - 1, y - 1, 100 + 2, 11);
            Util.graphics.setColor(0xff0000);
            Util.fillRect(Util.graphics, x, y, 100, 10 - 1);
            Util.graphics.setColor(0x00ff00);
            Util.fillRect(Util.graphics, x, y, filled, 10 - 1);
            drawText(1, percent + "%", Util.screenWidth >> 1, y, 17);
        }
        // Sets every bit of flags, as handleMenuInput does whenever the selection changes.
        flags = -1;
    }

    /**
     * With cursorMax 2 it shows a random message from the range 936 to 949 that drawProgressBar
     * checks. On screen 18 with cursorMax 1 it shows message 286. In both cases the box is
     * centered and 6 pixels narrower than the screen. In every other case it clears eventId.
     */
    private static void drawHeader() {
        if (cursorMax == 2) {
            showMessage(Util.random(936, 950), Util.screenWidth >> 1, Util.screenHeight >> 1, Util.screenWidth - 6, Util.screenHeight >> 1, 1);
            return;
        } else if (screenId == 18 && cursorMax == 1) {
            showMessage(286, Util.screenWidth >> 1, Util.screenHeight >> 1, Util.screenWidth - 6, Util.screenHeight >> 1, 1);
            return;
        }
        eventId = -1;
    }

    /**
     * Fills labels with five strings whose codes are all distinct, picking at random and retrying
     * until an unused code turns up. Because codes2 starts as zeros, a code of 0 always counts as
     * taken. Each pool must therefore hold enough distinct non-zero codes, or the retry loop never
     * ends.
     */
    private static void chooseLabels() {
        // Pick 5 distinct choices
        short[] codes2 = new short[5];
        for (int i = 0; i < codes2.length; i++) {
            // The condition reduces to i == 1, so only row 1 draws from cellFlags.
            bonusCounts[i][2] = (i != 0 && i == 1) ? 1 : 0;
            short[] arr = (bonusCounts[i][2] == 0) ? cellTable : cellFlags;

            while (true) {
                boolean has = false;
                int index = Util.random(0, arr.length);
                for (int j = 0; j < codes2.length; j++) {
                    if (arr[index] == codes2[j]) {
                        has = true;
                        break;
                    }
                }
                if (!has) {
                  codes2[i] = arr[index];
                  labels[i] = Util.getString(codes2[i]);
                  break;
                }
            }
        }
    }

    private static void applyOffers() {
        stats[1] = offers[0];
        bonusCounts[6][0] = offers[1];
        // The division truncates: a budget of 250 takes 2 from stats[12].
        stats[12] -= budget / 100;
    }

    /**
     * Starts the slide with direction bit 4; updateTransition follows it with bit 8.
     */
    private static void startTransition() {
        bonusCount = 4;
        bonusTimer = 3;
    }

    /**
     * Each stage lasts three ticks, and stages with bit 1 or bit 4 chain into the stage with bit 2
     * or bit 8. With a screen height of 320, bit 4 gives offsets 54, 107 and 160, then bit 8 gives
     * 106, 53 and 0, after which bonusCount becomes 0. Bits 1 and 2 run the same pattern over 360:
     * -120, -240, -360, then 240, 120, 0.
     */
    private static void updateTransition() {
        if (bonusTimer > 0) {
            bonusTimer--;
            if ((bonusCount & 1) != 0) {
                playerIndex = -(360 - 360 * bonusTimer / 3);
            } else if ((bonusCount & 2) != 0) {
                playerIndex = 360 * bonusTimer / 3;
            } else if ((bonusCount & 4) != 0) {
                playerIndex = (Util.screenHeight >> 1) - ((Util.screenHeight >> 1) * bonusTimer / 3);
            } else if ((bonusCount & 8) != 0) {
                playerIndex = (Util.screenHeight >> 1) * bonusTimer / 3;
            }
        } else if (bonusTimer == 0) {
            if ((bonusCount & 4) != 0 || (bonusCount & 1) != 0) {
                bonusCount = ((bonusCount & 4) != 0) ? 8 : 2;
                bonusTimer = 3;
            } else {
                bonusCount = 0;
            }
        }
    }

    /**
     * Loads the script from table into the attributes of the script object.
     *
     * @param script the index of table
     */
    private static void loadScript(int script) {
        selectedItem = script;
        scriptFlags &= ~2;
        for (int track = 0; track < entityOffsets[selectedItem].length; track++) {
            int pos = entityOffsets[selectedItem][track];
            // Header layout: kind byte, a sprite byte, a short actor scriptId for kind 2, an extra
            // byte for kind 3, then a keyframe count byte. frameOffsets is left pointing at the
            // first keyframe.
            flags2[track] = levelBytes[pos++];
            spriteData[track] = levelBytes[pos++];
            if (flags2[track] == 2) {
                // Find the actor this track controls
                short id = Util.readShort(levelBytes, pos);
                pos += 2;
                // Walks the actor list to find the actor whose scriptId matches the header.
                actorIndex = firstActor;
                while (actorIndex != -1) {
                    if (actors[actorIndex].scriptId == id) {
                        actorIds[track] = (short) actors[actorIndex].index;
                        break;
                    }
                    actorIndex = actors[actorIndex].next;
                }
            } else {
                actorIds[track] = -1;
            }
            if (flags2[track] == 3) {
                extras[track] = levelBytes[pos++];
            } else {
                extras[track] = -1;
            }
            // A delay of zero makes the next runScript call apply the first keyframe at once.
            frameDelays[track] = 0;
            hitFlags[track] = levelBytes[pos++];
            frameOffsets[track] = (short) pos;
        }
        entityCount |= 1 << script;
    }

    /**
     * Advances the attached script by one tick.
     *
     * @return true if there is no script, if it was just interrupted, or while
     * any of its tracks still has commands left
     */
    private static boolean runScript() {
        if (selectedItem == -1) {
            return true;
        }
        if ((scriptFlags & 2) != 0) {
            scriptFlags &= ~2;
            return true;
        }
        // 65535 is above any short delay, so the first running track always replaces it.
        hoverItem = 65535;
        boolean running = false;
        // When a delay runs out, phase 0 applies the due keyframe. If more keyframes remain, phase
        // 1 then reads the next one ahead to set the new delay and the per-tick steps. Keyframe
        // times are counted from the script's start: with times 0 and 30, phase 0 sets the delay
        // to 0, phase 1 turns it into 30 - 0 = 30, and each position step becomes the distance
        // divided by 30.
        for (int track = 0; track < entityOffsets[selectedItem].length; track++) {
            if (hitFlags[track] != 0) {
                frameDelays[track]--;
                if (frameDelays[track] <= 0) {
                    executeCommand(track, 0);
                    if (hitFlags[track] == 0) {
                        continue;
                    }
                    executeCommand(track, 1);
                }
                if (frameDelays[track] < hoverItem) {
                    hoverItem = frameDelays[track];
                }
                running = true;
            }
        }
        // false once every track has used up its keyframes.
        return running;
    }

    /**
     * Stops the attached script, if any.
     */
    private static void stopScript() {
        // Clearing selectedItem makes later runScript calls return true straight away.
        if (selectedItem == -1) return;
        scriptFlags |= 1;
        selectedItem = -1;
    }

    /**
     * Runs a command.
     *
     * @param index index in script's frame array
     */
    private static void executeCommand(int index, int phase) {
        // A keyframe is a short time, a command count byte, then the commands, each a type byte
        // followed by its operands. Phase 0 applies the commands and moves frameOffsets past the
        // keyframe. Phase 1 only reads them to set end points and steps, so the same keyframe is
        // read again when it becomes due.
        int i = frameOffsets[index];
        short time = Util.readShort(levelBytes, i);
        i += 2;

        if (phase == 0) {
            frameDelays[index] = time;
        } else {
            // Turns the absolute time of the next keyframe into ticks from now, because phase 0
            // has just stored the current keyframe's time.
            frameDelays[index] = (short) (time - frameDelays[index]);
        }

        int count = levelBytes[i++] & 0xff;
        for (int j = 0; j < count; j++) {
          int type = levelBytes[i++] & 0xff;
          int temp = 0;
          int count2;
          switch (type) {
              case 11:
              case 12:
                  temp = Util.readShort(levelBytes, i);
                  i += 2;
                  int temp2 = Util.readShort(levelBytes, i);
                  i += 2;

                  // Relative position
                 if (type == 12) {
                     // Type 12 gives a center point; it is turned into a top-left corner. For
                     // example, (200, 150) on a 240 by 320 screen becomes (80, -10).
                     temp -= Util.screenWidth >> 1;
                     temp2 -= Util.screenHeight >> 1;
                 }

                 if (phase == 0) {
                     scrollX = temp << 8;
                     scrollY = temp2 << 8;
                 } else {
                     targetX = temp << 8; targetY = temp2 << 8;
                     cursor = (targetX - scrollX) / frameDelays[index];
                     cellSize = (targetY - scrollY) / frameDelays[index];
                 }
                 break;
             // Commands not acted on here still skip their operand bytes, so the next type byte is
             // read at the right offset.
             case 13:
                 i += 5;
                 break;
             case 41:
                 i += 4;
                 break;
           case 21:
               // Actor position
               temp = Util.readShort(levelBytes, i); i += 2;
               temp2 = Util.readShort(levelBytes, i); i += 2;

               // Set start and end position, or only the end position and the step
               if (phase == 0) {
                   // Phase 0 sets both the start point path[0] and the end point path[2], so the
                   // actor jumps there. Phase 1 sets only the end point and the step per tick.
                   actors[actorIds[index]].path[0][0] = actors[actorIds[index]].path[2][0] = temp << 8;
                   actors[actorIds[index]].path[0][1] = actors[actorIds[index]].path[2][1] = temp2 << 8;
               } else {
                   actors[actorIds[index]].path[2][0] = temp << 8;
                   actors[actorIds[index]].path[2][1] = temp2 << 8;
                   actors[actorIds[index]].stepX = (actors[actorIds[index]].path[2][0] - actors[actorIds[index]].path[0][0]) / frameDelays[index];
                   actors[actorIds[index]].stepY = (actors[actorIds[index]].path[2][1] - actors[actorIds[index]].path[0][1]) / frameDelays[index];
               }
               break;
           case 22:
               // Animation id
               count2 = levelBytes[i++];

               if (phase == 0) {
                   if (difficulty4 == 4) {
                       if (actors[actorIds[index]].targetIndex >= 0 && actors[actorIds[index]].groupIndex > 1 && bonusCounts[actors[actorIds[index]].groupIndex][2] == 1) {
                           count2 += 2;
                       }
                   }

                   // Create the sprite if it is missing and the actor is on screen
                   if ((actors[actorIds[index]].sprite == null || actors[actorIds[index]].sprite.animation == null || actors[actorIds[index]].sprite.animation.frames == null) && actors[actorIds[index]].isOnScreen()) {
                       actors[actorIds[index]].setSpriteType(actors[actorIds[index]].typeId);
                   }

                   // An animation whose last frame has delay 0 is started with 1, any other with
                   // -1. Exceptions are swallowed, so an actor with no sprite does not halt the
                   // script.
                   try {
                       int anim = actors[actorIds[index]].sprite.animation.getFrameCount(count2) - 1;
                       if (actors[actorIds[index]].sprite.animation.getFrameDelay(count2, anim) == 0) {
                           actors[actorIds[index]].sprite.setAnimation(count2, 1);
                       } else {
                           actors[actorIds[index]].sprite.setAnimation(count2, -1);
                       }
                   }
                   catch (Exception e) {
                   }
               }
               break;
           case 23:
               // Extra flags to set
               count2 = levelBytes[i++]; // flags

               // Set actor flags
               if (phase == 0) {
                   actors[actorIds[index]].flagBits |= count2;
               }
               break;
           case 24:
               // Extra flags to clear
               count2 = levelBytes[i++]; // flags

               // Clear actor flags
               if (phase == 0) {
                   actors[actorIds[index]].flagBits &= ~count2;
               }
               break;
           case 31:
               i += 4;
               break;
           case 34:
               i += 3;
               break;
           case 32:
               i += 1;
               break;
           case 35:
               i += 5;
               break;
           case 36:
               i += 7;
               break;
           case 37:
               i++; // byte
               break;
           case 38:
               i += 3;
               break;
           case 39:
               i += 5;
               break;
           case 42:
                count2 = levelBytes[i++] & 0xff;
                break;
           case 43:
           case 44:
               i += 1;
               break;
           case 101:
           case 102:
           case 103:
           case 104:
               // Types 101 to 104 map to effect kinds 0 to 3; only 101 and 102 carry the extra
               // signed byte. A non-zero short switches the fifth argument from 0 to 3.
               count2 = Util.readShort(levelBytes, i); i += 2;
               temp = 0;
               if (type <= 102) {
                   temp = levelBytes[i++];
               }

               if (phase == 0) {
                   applyUnitEffect(type - 100 - 1, temp, 0, 0, (count2 == 0) ? 0 : 3, count2);
               }
               break;
           case 105:
               temp = levelBytes[i++];
               break;
           case 106:
               count2 = levelBytes[i++];
               // Enables or disables every item of menu activeIndex at once through its enabled
               // mask.
               if (phase == 0) {
                   if (count2 == 0) {
                       attrTable[activeIndex][2] = 0;
                   } else {
                       attrTable[activeIndex][2] = (byte)0xff;
                   }
               }
               break;
           case 107:
               count2 = levelBytes[i++];

               // This command is not limited to phase 0, so it also runs when phase 1 reads its
               // keyframe ahead.
               try {
                   startEffect(1, count2, 1, 100, 15);
               } catch (Exception e) { }
               break;
           }
        }

        // Only phase 0 uses up the keyframe and advances the track.
        if (phase == 0) {
            frameOffsets[index] = (short) i;
            hitFlags[index]--;
        }
    }


    /**
     * Initializes a menu as a dialog.
     *
     * @param id the menu id
     * @param x the x of the dialog's center
     * @param y the y of the dialog's center
     */
    private static void openMenu(int id, int x, int y) {
        // The dialog is centered vertically (flag 2), and its row height is the font height plus
        // one pixel.
        initMenu(id, x, y, true, font.getAscent() + font.getDescent() + 1, 2 | 1);
    }

    /**
     * Initializes a menu.
     *
     * @param menu the menu index
     * @param x the top left corner of the menu
     * @param y the top left corner of the menu
     * @param resetPositions true to count only enabled items and move the
     * selection onto an enabled item
     * @param rowH the number of pixels in between rows in the menu.  Used for
     * scrolling.
     * @param flagsIn layout flags; 2 centers the menu vertically, 32 aligns it
     * to the bottom
     */
    private static void initMenu(int menu, int x, int y, boolean resetPositions, int rowH, int flagsIn) {
        // Resets only when the menu or its position changes, so calling this every frame keeps the
        // current scroll and selection.
        if (menu != menuIndex || boxX != x || boxY != y) {
            menuIndex = menu;
            boxX = x;
            boxY = y;
            baseY = 0;
            rowHeight = rowH;
            visibleCount = attrTable[menuIndex][0];

            // Count enabled items and keep the selection on an enabled one
            if (resetPositions) {
                for (int i = 0; i < attrTable[menuIndex][0]; i++) {
                    // A disabled item lowers visibleCount. If the current selection is disabled,
                    // it moves to the first enabled item found.
                    if ((attrTable[menuIndex][2] & 1 << i) == 0) {
                        visibleCount--;
                    } else if ((attrTable[menuIndex][2] & 1 << attrTable[menuIndex][1]) == 0) {
                        attrTable[menuIndex][1] = (byte) i;
                    }
                }
            }

            prevRank = attrTable[menuIndex][1];

            menuFlags = flagsIn;
            if ((flagsIn & 2) != 0) { // center the dialog
                // For example, 4 visible rows of 12 pixels move the box up 24 pixels so it centers
                // on y.
                boxY -= visibleCount * rowHeight / 2;
            } else if ((menuFlags & 32) != 0) { // bottom justify
                boxY -= visibleCount * rowHeight;
            }

            drawFlags = 0;
            bonus = 0;
            dialogState = attrTable[menuIndex][0];
        }
    }

    /**
     * Runs the same wrapping search as handleMenuInput but never stores the new position. Under
     * option 2, a move that would wrap only plays animation 42 (forward) or 41 (backward) on
     * sprites[2]. At least one item must be enabled, or the search never ends.
     */
    private static void moveSelection(int id, boolean backward) {
        int dir;
        if (backward) dir = -1;
        else dir = 1;

        // Seek to next position
        prevRank = attrTable[id][1];
        int pos = prevRank;
        do {
            // Adding the item count before the modulo keeps a backward step from 0 non-negative;
            // in mode 6, item 0 is always skipped.
            pos = (pos + dir + attrTable[id][0]) % attrTable[id][0];
            if (mode == 6 && pos == 0) {
                pos = (pos + dir + attrTable[id][0]) % attrTable[id][0];
            }
        } while ((attrTable[id][2] & 1 << pos) == 0);

        if ((attrTable[id][3] & 2) != 0) {
            // A wrap shows as a sign opposite to dir: with 5 items, going forward from 4 lands on
            // 0, and (0 - 4) / 4 = -1.
            if ((pos - prevRank) / abs(pos - prevRank) != dir) {
                if (dir > 0) {
                    sprites[2].setAnimation(42, -1);
                } else {
                    sprites[2].setAnimation(41, -1);
                }
                return;
            }
        }
    }


    /**
     * Handles generic user menu input.
     *
     * @return true if the position moved in the menu
     */
    private static boolean handleMenuInput(int id) {
        // When the cursor reset is raised, menus 50 and 11 start on item 1 and menus 30 and 46 on
        // item 0.
        if (Util.menuCursorReset) {
            if (id == 50 || id == 11) {
                attrTable[id][1] = 1;
            } else if (id == 46 || id == 30) {
                attrTable[id][1] = 0;
            }
            flags = -1;
        }

        int dir = 0;
        // (1 << count) - 1 masks only the real items; with 3 items it is binary 111.
        if ((attrTable[id][2] & (1 << attrTable[id][0]) - 1) == 0) return false; // no enabled items

        // Without option 1, keys 2 or 14 move forward and keys 1 or 8 move back; with option 1,
        // keys 4 or 12 move forward and keys 3 or 10 move back.
        if (((attrTable[id][3] & 1) == 0 && ((Util.isKeyPressed(2) || Util.isKeyPressed(14))))
               || ((attrTable[id][3] & 1) != 0 && (Util.isKeyPressed(4) || Util.isKeyPressed(12)))) {
           dir = 1;
           flags = -1;
       } else if (((attrTable[id][3] & 1) == 0 && ((Util.isKeyPressed(1) || Util.isKeyPressed(8))))
                  || ((attrTable[id][3] & 1) != 0 && (Util.isKeyPressed(3) || Util.isKeyPressed(10)))) {
           dir = -1;
           flags = -1;
       }
       // drawFlags bit 2 reverses both directions.
       if ((drawFlags & 2) != 0) dir = -dir;

       if (dir != 0) { // position change, next:
           dirty = true;

            // Seek to next position
            prevRank = attrTable[id][1];
            int pos = prevRank;
            do {
                pos = (pos + dir + attrTable[id][0]) % attrTable[id][0];
                if (mode == 6 && pos == 0) {
                    pos = (pos + dir + attrTable[id][0]) % attrTable[id][0];
                }
            } while ((attrTable[id][2] & 1 << pos) == 0);

            if ((attrTable[id][3] & 2) != 0) {
                // Under option 2, a move that would wrap is refused and the selection stays put.
                if ((pos - prevRank) / abs(pos - prevRank) != dir) {
                    return false;
                }
            }

            attrTable[id][1] = (byte) pos;
            boolean temp = (mode == 13) || (menuIndex == 11);
            if (!temp) {
                cursor2 = pos;
            }

            if (menuIndex == id) {
                // Slides the window so the selection stays within rows bonus to bonus +
                // dialogState - 1. With 4 rows and the selection on 6, bonus goes from 0 to 3.
                if (bonus > attrTable[id][1]) bonus = attrTable[id][1];
                if (bonus + dialogState - 1 < attrTable[id][1]) bonus = attrTable[id][1] - dialogState + 1;
            }

            return true;
        }

        // Keep the selection inside the visible rows
        if (menuIndex == id) {
            // With no key pressed, the window restarts at the first enabled item and is then
            // clamped around the selection.
            int pos = 0;
            bonus = 0;
            while ((attrTable[id][2] & 1 << pos) == 0) {
                pos++;
                bonus++;
            }

            if (bonus > attrTable[id][1]) bonus = attrTable[id][1];
            if (bonus + dialogState - 1 < attrTable[id][1]) bonus = attrTable[id][1] - dialogState + 1;
        }

        return false;
    }


    /**
     * Draws the menu items.
     *
     * @param offsetX the x offset relative to the menu bounding box
     * @param offsetY the y offset relative to the menu bounding box
     * @param unused
     */
    private static void drawMenuItems(int offsetX, int offsetY, int unused) {
        int count = 0;
        int y = boxY;

        // Draw the visible items starting at the scroll offset
        for (int i = bonus; i < attrTable[menuIndex][0]; i++) {
            int j = i;

            boolean active = true;
            int size = 1;

            if (menuIndex == 0) {
                if (codes[menuIndex][j] == 36) size = 2;
            }

            // Disabled items take no row when only enabled items are counted
            if ((attrTable[menuIndex][2] & 1 << j) == 0 && visibleCount != attrTable[menuIndex][0]) {
                // This cancels the y advance at the end of the loop, so the skipped item takes no
                // space and is not counted.
                y -= rowHeight;
            } else {
                // draw item
                String str;
                // drawFlags bit 1 draws the chosen labels, with highlightedName on the selected
                // row when cursorY is 2; otherwise the text comes from the string table by the
                // item's code.
                if ((drawFlags & 1) != 0) {
                    if (j == attrTable[menuIndex][1] && cursorY == 2) {
                        str = highlightedName;
                    } else {
                        str = labels[j];
                    }
                } else {
                    str = Util.getString(codes[menuIndex][j] & 0xff);
                }

                // append labels
                if (str != null) {
                    // Append the setting's current value
                    if ((menuIndex == 1 || (menuIndex == 30 && mode == 12) || menuIndex == 46)
                            && (codes[menuIndex][j] == 18 || codes[menuIndex][j] == 124 || codes[menuIndex][j] == 19 || codes[menuIndex][j] == 125)) {
                        str += ": ";
                        if (menuIndex == 1) {
                            if (codes[menuIndex][j] == 18) {
                                str += (paused) ? Util.getString(6) : Util.getString(7);
                            } else {
                                str += (flagB) ? Util.getString(6) : Util.getString(7);
                            }
                        } else if (menuIndex == 30 || menuIndex == 46) {
                            if (codes[menuIndex][j] == 124) {
                                str += (paused) ? Util.getString(97) : Util.getString(98);
                            } else {
                                str += (flagB) ? Util.getString(97) : Util.getString(98);
                            }
                        }
                    }

                    if (j == attrTable[menuIndex][1]) {
                        // On these screens the selected row gets the marker frame and is drawn
                        // with style 0 instead of its size.
                        if (screenId == 23 || screenId == 24 || screenId == 20 || screenId == 3 || screenId == 29 || screenId == 6 || screenId == 25 || (screenId == 14 && (mode == 12 || mode == 13))) {
                            active = false;
                            if (sprites2[63] != null) {
                                sprites2[63].drawFrame(Util.graphics, 14, boxX + offsetX, y + offsetY, 0, 0, 0);
                            }
                            lastIndex = j;
                        }
                    }

                    // Mode 6 draws no label for the first item
                    if (mode != 6 || j != 0) {
                        drawText(active ? size : 0, str, boxX + offsetX, y + offsetY, 3);
                    }

                    // Blinking icon beside item 36
                    if (menuIndex == 0) {
                        // Visible on 6 of every 10 frames, half the last text width plus 3 pixels
                        // to the right of the item's center.
                        if (codes[menuIndex][j] == 36 && Util.frameCount % 10 > 3) {
                            int x_adjust = (SpriteSheet.textWidth >> 1) + 3;
                            Renderer.drawImage(Util.graphics, icon, boxX + offsetX + x_adjust, y + offsetY - 3, 0);
                        }
                    }
                }
                count++;
            }

            // advance item base
            y += rowHeight;

            if (count == dialogState) {
                break;
            }
        }

        if (screenId == 6) {
            // Drawn at fixed coordinates on screen 6 in mode 2 unless difficulty3 is 2.
            if (2 == mode && difficulty3 != 2) {
                sprites2[9].drawFrame(Util.graphics, 152, 91, 126, 0, 0, 0);
                sprites2[9].drawFrame(Util.graphics, 152, 126, 126, 0, 0, 0);
            }
        }
    }
}
