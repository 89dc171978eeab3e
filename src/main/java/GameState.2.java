/**
 * Runs a shop screen and a text-entry field, and loads the game's data tables, all through static
 * state shared across frames. initGame sets up a run's starting gold, offers and budget once per
 * request, then opens screen 12. updateFrame first spends five frames on staged loading behind a
 * progress bar. After that, each frame it steps a three-mode shop: mode 0 builds the offer mask,
 * mode 1 browses and buys, and mode 2 animates the gold counter or waits out a message. setText
 * arms the input field, then handleInput is polled each frame while drawInputBox draws the
 * blinking cursor. loadStage is driven step by step by the caller.
 */
public final class GameState extends Util {
   private static boolean paused;
   private static Sprite[] sprites = new Sprite[25];
   static SpriteSheet[] sprites2 = new SpriteSheet[97];
   private static SpriteSheet font;
   private static int stage;
   private static int cursorX;
   private static int phase;
   private static int mode;
   private static int frameTimer;
   static int flags;
   static int[] stats = new int[33];
   static int[] counters = new int[33];
   private static int[] rates = new int[33];
   static int[][] bonusCounts = new int[9][3];
   static byte[] slots = new byte[13];
   static int scrollX;
   static int scrollY;
   private static int targetX;
   private static boolean exitRequested;
   private static short[] cellTable;
   private static short[] cellFlags;
   /**
    * Holds the text being entered, one byte per character; a zero byte marks an empty position,
    * and the 16-byte size caps what setText can copy in.
    */
   private static byte[] keyBuffer = new byte[16];
   private static String inputText;
   /**
    * Index of the last character in keyBuffer, not a count: handleInput keeps substring(0,
    * inputLength + 1), and the value is -1 when everything was stripped.
    */
   private static int inputLength;
   private static short[][] levelData;
   private static int[] offers;
   private static int budget;
   /**
    * Starting gold for a new run; initGame picks one entry at random into stats[12].
    */
   private static int[] prices = new int[]{450, 350, 300};
   /**
    * Each row gives the two offer values followed by a figure that initGame multiplies by 100 for
    * the budget.
    */
   private static int[][] layoutCoords = new int[][]{{240, 200, 280}, {300, 200, 300}, {240, 250, 300}};
   private static byte[] data;
   static int frame;
   private static int buttonCode;
   private static byte[] monthDays;
   /**
    * Bitmask of offered shop slots per level kind, indexed by levelData[currentLevel][1]; an entry
    * of -1 sets every bit, so all eight slots are offered.
    */
   private short[] keyMap2 = new short[]{-1, -1, 68, 100, -1, -1, 76, -1, -1, 196, -1, -1, 68, -1, 69, 84, -1, 70, 68, -1, -1, -1, 68, 68};
   private static byte[] purchased;
   /**
    * Price of each of the eight shop slots, indexed by animPhase.
    */
   private int[] slotCosts = new int[]{199, 399, 50, 299, 399, 199, 50, 199};
   private static boolean multiSlot;
   private static boolean showPanel;
   private static int animPhase;
   /**
    * Bitmask of the slots the shop currently offers; bit n set means slot n is available.
    */
   private static int animalBufferA;
   private static int animalBufferB;
   private static int animalBufferC;
   /**
    * Gold shown on screen, which mode 2 eases toward stats[12] rather than jumping straight to it.
    */
   private static int animalBufferD;
   private static int[] restoreValues;
   private static int bonusAmount;
   static int difficulty4;
   static int compactLayout;
   private static byte barOffsetA;
   private static byte armorLevel;
   private static int[] weaponValues;
   private static int[] armorValues;
   private static short[][] codes;
   private static byte[][] attrTable;
   private static short[][] links;
   private static byte[][] mapAttrs;
   static Actor[] actors;
   static int cursorY3;
   static int cursorZ;
   static int difficulty;
   private static int currentLevel;
   private static byte[][] levelTable;
   static byte[][] spriteBanks;
   static byte[][] spriteAnims;
   static byte[] spriteIndex;
   private static short[] jumpTable;
   private static int[][] levelOffsets;
   private static short[] itemTable;
   private static short[][][] animTable;
   private static short[] chunkTable;
   static int[] vars;
   private static byte[][] opcodeParams;
   private static short[][] itemInfo;
   private static short[][][][] scripts;
   private static byte[][] levelHeaders;
   private static byte[][] conditions;
   private static short[][] scripts2;
   private static short[][][] commandTable;
   private static byte[][] optionSlots;
   private static byte[][] itemData;
   private static long elapsedTicks;
   private static boolean exitFlag;
   private static int keyPressed;
   private static boolean keyPending;

   private void initGame() {
      // The random setup runs only while exitRequested is set and then clears it, so re-entering
      // without a new request keeps the run's gold and budget. For example, layout 0 gives offers
      // 240 and 200 and a budget of 280 * 100 = 28000.
      if (exitRequested) {
         vars[1] = Util.randomInt(0, 3);
         stats[12] = prices[vars[1]];
         barOffsetA = 0;
         armorLevel = 0;
         stats[2] = 300;
         stats[3] = 250;
         int layout = Util.randomInt(0, 3);
         budget = layoutCoords[layout][2] * 100;
         offers = new int[2];

         for (int index = 0; index < 2; index++) {
            offers[index] = layoutCoords[layout][index];
         }

         loadSettings();
         chooseLabels();
         // stats[10] and stats[11] both start from the same daysBefore result.
         stats[11] = daysBefore(Util.randomInt(2, 5), 0);
         stats[10] = stats[11];
         exitRequested = false;
      }

      pauseMusic(0);
      playMusic(0);
      setResourceState(9, 2, 0, 1);
      setResourceState(92, 2, 0, 1);
      setScreen(12, 0);
   }

   private static void setText(String text, int maxLen) {
      inputText = text;
      // Precondition: the text must fit in the 16-byte keyBuffer, or arraycopy throws.
      System.arraycopy(text.getBytes(), 0, keyBuffer, 0, inputText.length());
      if ((inputLength = inputText.length()) >= maxLen) {
         inputLength = maxLen - 1;
      }

      // Clears everything past the copied text, so leftover characters from an earlier entry read
      // as empty.
      for(int i2 = inputText.length(); i2 < keyBuffer.length; ++i2) {
         keyBuffer[i2] = 0;
      }

      // A value of -1 makes the next handleInput call only arm the field and return 0.
      cursorX = -1;
   }

   // Returns 0 when nothing changed, 1 for a typed character, 2 for confirm, 3 for delete.
   private static int handleInput(int maxLen) {
      int result = 0;
      if (cursorX == -1) {
         cursorX = 0;
         return 0;
      } else {
         // Moves the edit position to a fresh zeroed slot when cursorX is 1 and there is still
         // room.
         if (cursorX == 1 && inputLength < maxLen - 1) {
            ++inputLength;
            keyBuffer[inputLength] = 0;
         }

         buttonCode = pollKeyAction();
         byte ch;
         // Lowercase letters are mapped to uppercase, so 'c' (99) becomes 65 + 2 = 67, 'C'. Key
         // code -23 produces a space, which is ignored while nothing has been typed yet. Either
         // one consumes keyPending, so a single press adds only one character.
         if ((keyPressed >= 97 && keyPressed <= 122 || keyPressed == -23) && keyPending) {
            if (keyPressed == -23) {
               keyPending = false;
               if (inputLength == 0) {
                  return 0;
               }

               ch = 32;
            } else {
               ch = (byte)(65 + (keyPressed - 97));
               keyPending = false;
            }

            if (inputLength == -1) {
               inputLength = 0;
            }

            // Appends after an existing character rather than overwriting it. With "AB" and
            // inputLength 1, typing 'c' moves to index 2 and gives "ABC"; once maxLen - 1 is
            // reached, the last character is replaced instead.
            if (keyBuffer[inputLength] != 0 && inputLength < maxLen - 1) {
               ++inputLength;
            }

            keyBuffer[inputLength] = ch;
            cursorX = 5;
            result = 1;
         } else if (buttonCode != 18 && (keyPressed != -22 || !keyPending)) {
            if (buttonCode == 19 || keyPressed == -8 && keyPending) {
               if (keyBuffer[inputLength] == 0 && inputLength > 0) {
                  --inputLength;
               }

               keyBuffer[inputLength] = 0;
               cursorX = 0;
               result = 3;
               keyPending = false;
            }
         } else {
            result = 2;
            keyPending = false;
         }

         if (result != 0) {
            if (result == 2) {
               // strip trailing blanks on confirm
               while(inputLength >= 0 && (keyBuffer[inputLength] == 0 || keyBuffer[inputLength] == 32)) {
                  --inputLength;
               }
            }

            // The buffer is rebuilt as a whole and then cut to inputLength + 1 characters, so any
            // zero bytes past the cut never reach inputText.
            inputText = new String(keyBuffer);
            inputText = inputText.substring(0, inputLength + 1);
         }

         return result;
      }
   }

   private static void drawInputBox(int x, int y, int maxLen) {
      int offset;
      // The cursor shows only on frames 6 to 9 of every ten, which makes it blink.
      if (frameCounter % 10 > 5) {
         // When the text fills all maxLen slots, the underscore is shifted left by 3 so it sits
         // under the last character instead of past it.
         if (inputText.length() != maxLen || keyBuffer[maxLen - 1] == 0) {
            offset = 3;
         } else {
            offset = -3;
         }

         SpriteSheet fontSheet = font;
         String text = inputText;
         fontSheet.drawText(text, null);
         drawText(1, "_", x + SpriteSheet.frameWidth / 2 + offset, y + 3, 3);
      }
   }

   /**
    * Scans animalBufferA bit by bit, starting next to from and going up to 7 or down to 0, and
    * returns the first set bit or -1. With bits 1 and 4 set, a forward scan from 1 gives 4, and
    * from 4 it gives -1.
    */
   private static int findSlot(boolean forward, int from) {
      int bit;
      if (forward) {
         for(bit = from + 1; bit < 8; ++bit) {
            if ((animalBufferA & 1 << bit) != 0) {
               return bit;
            }
         }
      } else {
         for(bit = from - 1; bit >= 0; --bit) {
            if ((animalBufferA & 1 << bit) != 0) {
               return bit;
            }
         }
      }

      return -1;
   }

   private void updateFrame() {
      int bit;
      // Loading is spread over frames, one stage per call, and stage 0 saves the kind and phase of
      // the actors in slots 5 and 6 before the lists are cleared. Stage 4 sets flags to -1 so the
      // first shop frame redraws everything.
      if (stage == 0) {
         restoreValues[0] = actors[slots[5]].kind;
         restoreValues[1] = actors[slots[5]].phase;
         restoreValues[2] = actors[slots[6]].kind;
         restoreValues[3] = actors[slots[6]].phase;
         clearList();
         resetResources();

         try {
            // Any exception from flushing sprites is swallowed, so loading carries on.
            Sprite.flush();
         } catch (Exception exc) {
         }
      } else if (stage == 1) {
         setLanguageIndex(1);
         drawHeader();
      } else if (stage == 2) {
         setResourceState(90, 1, 0, 1);
         setResourceState(9, 1, 0, 1);
         setResourceState(91, 1, 0, 1);
         setResourceState(63, 1, 0, 1);
         flushPendingLoads();
      } else if (stage == 3) {
         playEffect(8);
         Util.endBatch();
      } else if (stage == 4) {
         setMenuState(0, 0);
         flags = -1;
      }

      if (stage <= 4) {
         ++stage;
      }

      if (stage < 5) {
         // The bar runs 0 to 100 over four steps; stage 2, for example, shows 2 * 100 / 4 = 50.
         drawProgressBar(stage * 100 / 4, 150);
      } else {
         switch(mode) {
         case 0:
            short levelKind = levelData[currentLevel][1];
            // Counts the offered slots among bits 0 to 7 and starts on the lowest one. A mask of
            // 68 (64 + 4) offers slots 2 and 6, so animalBufferB is 2 and animPhase is 2.
            animalBufferA = keyMap2[levelKind];
            animalBufferB = 0;
            animPhase = -1;

            for(bit = 0; bit < 8; ++bit) {
               if ((animalBufferA & 1 << bit) != 0) {
                  if (animPhase == -1) {
                     animPhase = bit;
                  }

                  ++animalBufferB;
               }
            }

            if (animalBufferB > 1) {
               multiSlot = true;
            }

            // purchased is created only once. At that point, slots 0 and 1 are dropped from the
            // mask (&= -2, &= -3) if barOffsetA is already 2, and slots 4 and 5 are dropped (&=
            // -17, &= -33) if armorLevel is 2.
            if (purchased == null) {
               purchased = new byte[8];
               if (barOffsetA == 2) {
                  animalBufferA &= -2;
                  animalBufferA &= -3;
               }

               if (armorLevel == 2) {
                  animalBufferA &= -17;
                  animalBufferA &= -33;
               }
            }

            animalBufferD = stats[12];
            showMessage(235 + 2 * animPhase + 1, 110, 94, 102, 49, 0);
            setMenuState(1, 0);
            break;
         case 1:
            showPanel = false;
            if (purchased[animPhase] == 1) {
               queueMenuTargets(-1, 8);
            } else {
               queueMenuTargets(7, 8);
            }

            // Slots 2 and 6 are never marked bought by a purchase; they are blocked only while
            // stats[1] equals stats[2] or bonusCounts[6][0] equals stats[3].
            if (stats[1] == stats[2]) {
               purchased[2] = 1;
            }

            if (bonusCounts[6][0] == stats[3]) {
               purchased[6] = 1;
            }

            // Button 19 leaves the shop. It releases resource 91, switches music and sets vars[46]
            // to 2, which makes loadStage step 4 skip its first group of effects.
            if (Util.isPressed(19)) {
               setResourceState(91, 2, 0, 1);
               flushPendingLoads();
               pauseMusic(0);
               playMusic(8);
               queueMenus(-1, -1);
               vars[46] = 2;
               setScreen(13, 0);
               return;
            }

            if (Util.isPressed(18) || Util.isPressed(5) || Util.isPressed(11)) {
               animalBufferC = slotCosts[animPhase];
               animalBufferD = stats[12];
               if (purchased[animPhase] == 1) {
                  return;
               }

               // If there is not enough gold, a centred message appears, exitFlag is set and mode
               // 2 then waits for a key press.
               if (animalBufferC > animalBufferD) {
                  showMessage(153, Util.screenWidth >> 1, Util.screenHeight >> 1, 64, Util.screenHeight, 1);
                  exitFlag = true;
                  elapsedTicks = 10L;
                  setMenuState(2, 0);
                  return;
               }

               startEffect(0, 8, 1, 100, 15);
               // stats[28] counts purchases, but the slot 2 and slot 6 buys, which add 50 to stat
               // 1 or stat 0, undo that increment.
               adjustStat(12, -animalBufferC, 16);
               ++stats[28];
               if ((4 & 1 << animPhase) != 0) {
                  adjustStat(1, 50, 16);
                  --stats[28];
               }

               if ((64 & 1 << animPhase) != 0) {
                  adjustStat(0, 50, 16);
                  --stats[28];
               }

               // Slots 0 and 1 raise barOffsetA, and slots 4 and 5 raise armorLevel, each capped
               // at 2, and both write stats[2] from their table. Buying slot 1 with barOffsetA 0
               // sets stats[2] to weaponValues[1].
               if ((3 & 1 << animPhase) != 0) {
                  ++barOffsetA;
                  if (barOffsetA > 2) {
                     barOffsetA = 2;
                  }

                  stats[2] = weaponValues[barOffsetA];
               }

               if ((48 & 1 << animPhase) != 0) {
                  ++armorLevel;
                  if (armorLevel > 2) {
                     armorLevel = 2;
                  }

                  stats[2] = armorValues[armorLevel];
               }

               if (animPhase != 2 && animPhase != 6) {
                  purchased[animPhase] = 1;
               }

               setMenuState(2, 0);
            }

            // move between the offered slots, wrapping at either end
            if (animalBufferB > 1 && (Util.isHeld(12) || Util.isHeld(4))) {
               // Forward wrap: when nothing lies above the current slot, scanning again from -1
               // starts at bit 0 and finds the lowest offered slot.
               animPhase = findSlot(true, animPhase);
               if (animPhase == -1) {
                  animPhase = findSlot(true, animPhase);
               }
            } else if (animalBufferB > 1 && (Util.isHeld(10) || Util.isHeld(3))) {
               animPhase = findSlot(false, animPhase);
               if (animPhase == -1) {
                  // Backward wrap: starting at 8 makes the scan begin at bit 7 and find the
                  // highest offered slot.
                  animPhase = 8;
                  animPhase = findSlot(false, animPhase);
               }
            }

            // Browsing forces a full redraw every frame.
            flags = -1;
            showMessage(235 + 2 * animPhase + 1, 110, 94, 102, 49, 0);
            break;
         case 2:
            showPanel = true;
            updateStats();
            if (stats[12] != animalBufferD) {
               // Moves the displayed gold by the gap divided by rates[12], which must not be zero.
               // From 350 toward 151 with a rate of 4, the step is -199 / 4 = -49, giving 301.
               // Because the division truncates, small gaps can stop moving, so the snap below
               // finishes the count.
               animalBufferD += (stats[12] - animalBufferD) / rates[12];
            }

            // Returns to browsing once counters 0, 1 and 12 have all reached zero, unless the
            // insufficient-gold message is showing.
            if (!exitFlag && counters[1] == 0 && counters[0] == 0 && counters[12] == 0) {
               animalBufferD = stats[12];
               setMenuState(1, 0);
            }

            buttonCode = pollKeyAction();
            // While that message is showing, any key press dismisses it and returns to browsing.
            if (exitFlag && buttonCode > 0) {
               animalBufferD = stats[12];
               showPanel = false;
               exitFlag = false;
               setMenuState(1, 0);
            }

            flags = 2;
         }

         // A flags value of -1 draws the full background; 1 redraws only the item details; 2
         // redraws only the HUD.
         if (flags == -1) {
            Util.graphics.setColor(0);
            Util.graphics.fillRect(0, 0, Util.screenWidth, Util.screenHeight);
            sprites2[90].drawFrame(Util.graphics, 0, Util.screenWidth >> 1, 90, 0, 0, 0);
            sprites2[90].drawFrame(Util.graphics, 1, Util.screenWidth >> 1, 90, 0, 0, 0);
            if (multiSlot) {
               sprites2[90].drawFrame(Util.graphics, 2, 68, 38, 0, 0, 0);
               sprites2[90].drawFrame(Util.graphics, 3, 155, 38, 0, 0, 0);
            }

            sprites2[90].drawFrame(Util.graphics, 9, Util.screenWidth >> 1, 60, 0, 0, 0);
            sprites2[90].drawFrame(Util.graphics, 10, 87, 134, 0, 0, 0);
            drawText(1, getString(251), 69, 125, 20);
            drawText(1, getString(252), 69, 134, 20);
            sprites2[90].drawFrame(Util.graphics, 11, 136, 134, 0, 0, 0);
         }

         if (flags == -1 || flags == 1) {
            drawText(1, getString(235 + 2 * animPhase), Util.screenWidth >> 1, 38, 3);
            sprites2[91].drawFrame(Util.graphics, 0 + animPhase, Util.screenWidth >> 1, 60, 0, 0, 0);
            drawShopDetails();
            drawText(1, new StringBuffer().append("").append(stats[12]).toString(), 102, 125, 24);
            drawText(1, new StringBuffer().append("").append(slotCosts[animPhase]).toString(), 102, 134, 24);
            if (purchased[animPhase] == 1) {
               sprites2[91].drawFrame(Util.graphics, 8, 121, 129, 0, 0, 0);
            } else {
               sprites2[9].drawFrame(Util.graphics, 188, 136, 134, 0, 0, 0);
            }
         }

         if (exitFlag) {
            drawConfirmBox();
            drawText(1, getString(27), Util.screenWidth >> 1, 194, 3);
         }

         // Because showPanel is set true just before the check, the HUD draws whenever flags is -1
         // or 2.
         showPanel = true;
         if ((flags == -1 || flags == 2) && showPanel) {
            drawHud(0, stats[1], counters[1], stats[2], bonusCounts[6][0], 1, stats[3]);
            sprites2[9].drawFrame(Util.graphics, 6, Util.screenWidth >> 1, 0, 0, 0, 0);
            sprites2[9].drawFrame(Util.graphics, 7, Util.screenWidth >> 1, 0, 0, 0, 0);
            Util.graphics.setColor(6575716);
            Util.graphics.fillRect(39, 14, 20, 7);
            Util.graphics.fillRect(161, 14, 20, 7);
            drawNumber(stats[5], 171, Util.screenHeight - 158, 3);
            drawNumber(animalBufferD, 47, Util.screenHeight - 158, 3);
         }

         showPendingMenus();
      }
   }

   private static void loadStage(int step) {
      switch(step) {
      case 0:
         Util.loadResource("/6");
         // Resources 0 to 60 of "/6" become the scripts array; the other tables are read by fixed
         // index, and index 84 is read but not kept.
         scripts = new short[61][][][];

         for(int index = 0; index < 61; ++index) {
            scripts[index] = (short[][][])Util.readResource(index);
         }

         codes = (short[][])Util.readResource(81);
         attrTable = (byte[][])Util.readResource(82);
         links = (short[][])Util.readResource(95);
         levelTable = (byte[][])Util.readResource(61);
         spriteBanks = (byte[][])Util.readResource(62);
         spriteAnims = (byte[][])Util.readResource(63);
         spriteIndex = (byte[])Util.readResource(64);
         mapAttrs = (byte[][])Util.readResource(65);
         opcodeParams = (byte[][])Util.readResource(66);
         itemInfo = (short[][])Util.readResource(67);
         levelHeaders = (byte[][])Util.readResource(68);
         conditions = (byte[][])Util.readResource(69);
         scripts2 = (short[][])Util.readResource(70);
         commandTable = (short[][][])Util.readResource(71);
         jumpTable = (short[])Util.readResource(74);
         itemData = (byte[][])Util.readResource(73);
         optionSlots = (byte[][])Util.readResource(72);
         levelData = (short[][])Util.readResource(83);
         Util.readResource(84);
         levelOffsets = (int[][])Util.readResource(85);
         cellTable = (short[])Util.readResource(86);
         cellFlags = (short[])Util.readResource(87);
         itemTable = (short[])Util.readResource(88);
         chunkTable = (short[])Util.readResource(90);
         monthDays = (byte[])Util.readResource(93);
         Util.endBatch();
         return;
      case 1:
      case 2:
         setResourceState(9, 1, 0, 1);
         setResourceState(10, 1, 0, 1);
         setResourceState(63, 1, 0, 1);
         setResourceState(90, 1, 64, 0);
         setResourceState(43, 1, 0, 1);
         return;
      case 3:
         placeSprite(sprites[0], 9, 11, 0, 0);
         placeSprite(sprites[1], 9, 12, 0, 0);
         placeSprite(sprites[2], 9, 10, 0, 0);
         placeSprite(sprites[3], 9, 7, 0, Util.screenHeight);
         placeSprite(sprites[4], 9, 8, Util.screenWidth - 16, Util.screenHeight);
         placeSprite(sprites[5], 9, 15, 0, 0);

         for(int index = 6; index <= 10; ++index) {
            placeSprite(sprites[index], 9, 14, 0, 0);
         }

         placeSprite(sprites[12], 9, 38, 0, 0);
         placeSprite(sprites[13], 10, 0, 0, 0);
         placeSprite(sprites[14], 10, 6, 0, 0);
         placeSprite(sprites[15], 9, 22, 0, Util.screenHeight);
         placeSprite(sprites[16], 9, 40, 107, 51);
         placeSprite(sprites[22], 9, 35, 0, 0);
         placeSprite(sprites[18], 9, 2, 0, 0);
         placeSprite(sprites[19], 9, 4, 0, 0);
         placeSprite(sprites[23], 9, 3, 0, 0);
         placeSprite(sprites[24], 9, 5, 0, 0);
      // Step 3 falls through to here, and both steps then break out of the switch to reach the
      // last two placements; every other step returns before them.
      case 6:
         break;
      default:
         return;
      case 4:
         // These effects play only while vars[46] is 0, which leaving the shop changes to 2.
         if (vars[46] == 0) {
            playEffect(4);
            playEffect(3);
            playEffect(2);
            playEffect(6);
            playEffect(7);
         }

         playEffect(10);
         playEffect(1);
         Util.endBatch();
         return;
      case 5:
         Util.loadResource("/6");
         animTable = (short[][][])Util.readResource(89);
         Util.endBatch();
         return;
      case 7:
         playMusic(-1);
         playMusic(10);
         playMusic(4);
         playMusic(3);
         playMusic(2);
         playMusic(1);
         playMusic(6);
         playMusic(7);
         // Step 7 ends by requesting garbage collection and yielding the thread after the music
         // calls.
         System.gc();
         Thread.yield();
         return;
      }

      // steps 3 and 6 both end by placing these two sprites
      placeSprite(sprites[20], 9, 15, 0, 0);
      placeSprite(sprites[21], 9, 15, 0, 0);
   }
}
