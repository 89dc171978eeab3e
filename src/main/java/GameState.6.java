/**
 * Holds the game's shared state in static fields and advances it one frame at a time through
 * updateMode, which switches on mode and runs that screen's input handling. Menus are tables:
 * codes gives each entry's action code, and attrTable holds the selected entry and a bit mask of
 * enabled entries, so a key press looks up codes[menu][selected] and acts on it. Handlers move
 * between modes with setMenuState and pushState, and between screens with setScreen. cursorY is
 * reused in several modes as a step counter, so setup work runs only while it is 0. After the mode
 * handler, the scene is updated (except in modes 12, 13 and 15) and the activeRank countdown ticks
 * down.
 */
public final class GameState extends Util {
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static boolean active = true;
	/**
	 * Indexed by fixed role: entry 11 is the slide-in picture of modes 11 and 17, and entry 12 is
	 * placed from scroll.
	 */
	private static Sprite[] sprites = new Sprite[25];
	/**
	 * Indexed by sheet id; an entry left null has not been loaded, which mode 17 checks before
	 * requesting sheets 46, 47, 48 and 75.
	 */
	static SpriteSheet[] sprites2 = new SpriteSheet[97];
	/**
	 * Step counter within a mode: 0 runs that mode's one-time setup, higher values mark later
	 * steps.
	 */
	private static int cursorY;
	private static int cursorX;
	private static int phase;
	private static int mode;
	private static int previousMode;
	static int flags;
	static int[] stats = new int[33];
	static int[][] bonusCounts = new int[9][3];
	/**
	 * Maps an id to an index into actors, as in actors[keyMap[target]].
	 */
	static byte[] keyMap = new byte[35];
	/**
	 * Actor indices; slots[0] is the actor moved with the direction keys in mode 17 and used to
	 * center the view.
	 */
	static byte[] slots = new byte[13];
	static int scrollX;
	static int scrollY;
	private static int targetX;
	private static int targetY;
	private static int cursor;
	private static boolean exitRequested;
	private static int[] auxValues = new int[5];
	private static byte[] statusBytes = new byte[5];
	private static byte[] keyBuffer = new byte[16];
	private static String inputText;
	private static int pendingRetries;
	private static short[][] levelData;
	private static byte[] data;
	static int direction;
	private static int listCount;
	private static int listIndex;
	private static int[] listOrder;
	private static String hintText;
	/**
	 * Set to -1 once consumed; any other value makes mode 0 center the view on the slots[0] actor
	 * instead of a fixed start position.
	 */
	static int pendingX;
	private static boolean needsRedraw;
	private short[] keyMap2 = {-1, -1, 68, 100, -1, -1, 76, -1, -1, 196, -1, -1, 68, -1, 69, 84, -1, 70, 68, -1, -1, -1, 68,
			68};
	private static int animalBufferE;
	static int difficulty4;
	private static boolean detailsShown;
	/**
	 * scroll[0] and scroll[1] give the position of sprites[12]; it is applied only while both are
	 * positive, and -1 marks it cleared.
	 */
	private static int[] scroll;
	private static int offsetX;
	private static int bonusCount;
	/**
	 * Decremented every frame in mode 1 and set to 2 by mode 3, so code 33 is ignored on the first
	 * mode-1 frame after a dialog.
	 */
	private static int cooldown;
	private static int flashTimer;
	static boolean dirty;
	private static int countdown;
	private static int effectTimer;
	static int compactLayout;
	private static int counterValue;
	static int selectedItem;
	/**
	 * codes[menu][entry] is the action code the handlers switch on.
	 */
	private static short[][] codes;
	/**
	 * attrTable[menu][1] is the selected entry and attrTable[menu][2] is a bit mask of enabled
	 * entries, tested as 1 << selected.
	 */
	private static byte[][] attrTable;
	private static int menuIndex;
	private static int activeIndex;
	private static int cursorX2;
	/**
	 * Frame countdown decremented at the end of every updateMode call; mode 7 waits for it to
	 * reach 0.
	 */
	private static int activeRank;
	private static int drawFlags;
	private static int baseY;
	private static int audioVolume;
	private static int eventId;
	private static int dialogId;
	private static int saveA;
	private static int baseY2;
	private static int saveC;
	private static int panelHeight;
	private static int drawPending;
	static Actor[] actors;
	static int actorIndex;
	static int phase2;
	static int difficulty;
	private static int hitFlag;
	private static int bonus2;
	private static int currentLevel;
	private static int cursorIndex;
	private static int selectedIndex;
	private static String playerTitle;
	private static int[] stageList;
	private static short[][][] animTable;
	private static short[] chunkTable;
	private static int focusId;
	static int[] vars;
	private static short[][] itemInfo;
	private static int hoverSlot;
	private static short[][][] commandTable;
	/**
	 * Rises with frame time in mode 3 and is capped at 73.
	 */
	private static int energy;
	private static byte[][] optionSlots;
	private static byte[][] itemData;
	private static short[][] itemFlags;
	static int actionId;
	/**
	 * Bit 1 acts as a pending confirm in mode 1 unless bit 2 is set; bit 1 is consumed when used
	 * and bit 2 is cleared every mode-1 frame.
	 */
	private static int inputLatch;

	// Runs one frame of the current mode: reads keys and drives menus, screens and scripted actions.
	private static void updateMode() {
		// Case 2 can continue into case 1, and case 17 shares movement code with nothing else;
		// every other case ends with break or return.
		switch (mode) {
		case 0:
			// activeIndex keeps its previous value when vars[46] is neither 0 nor 2 and
			// animalBufferE is not 57.
			if (vars[46] == 0) {
				activeIndex = 3;
			} else if (vars[46] == 2) {
				activeIndex = 5;
			}

			if (animalBufferE == 57) {
				activeIndex = 5;
			}

			codes[5][1] = 33;
			codes[4][1] = 33;
			// -1 sets every bit of the mask, enabling every entry of the chosen menu.
			attrTable[activeIndex][2] = -1;
			openMenu(3, Util.screenWidth >> 1, Util.screenHeight - 23 - 19);
			attrTable[3][1] = 3;
			resetScroll();
			scrollBy(256);
			hoverSlot = -1;
			counterValue = bonusCounts[6][0];
			if (pendingX != -1) {
				// Centers on the actor and clamps to 0..9216; for example a position of 60000
				// gives 8800, while 70000 gives 18800 and is clamped to 9216.
				scrollX = actors[slots[0]].position[0][0] - 51200;
				if (scrollX < 0) {
					scrollX = 0;
					targetX = 0;
				} else if (scrollX > 9216) {
					scrollX = 9216;
					targetX = 9216;
				}

				cursor = 0;
				pendingX = -1;
			} else if (difficulty4 != 2) {
				targetX = 32768;
				scrollX = 32768;
			} else {
				targetX = 9216;
				scrollX = 9216;
			}

			targetY = 0;
			scrollY = 0;
			if (difficulty4 == 2) {
				setMenuState(17, 0);
			} else {
				setMenuState(1, 0);
			}

			// The trigger fires only when animTable was loaded and the current level's first entry
			// is 0 and its item info matches stats[5].
			if (animTable != null && animTable[currentLevel][0][0] == 0 && itemInfo[currentLevel][0] == stats[5]) {
				runTrigger();
			}

			queueMenuTargets(-1, -1);
			dirty = true;
			cursorX2 = -10;
			break;
		case 2:
			{
				// When the bonus count reaches stats[3], menu 6 is rebuilt with bit 0 cleared,
				// disabling its first entry.
				if (menuIndex == 6 && bonusCounts[6][0] >= stats[3]) {
					attrTable[6][2] &= -2;
					initMenu(6, cursorX2, Util.screenHeight - 23 - 19, true, sprites2[9].frameWidth(61) + 2, 33);
				}

				handleMenuInput(menuIndex);
				queueMenuTargets(7, -1);
				dirty = true;
				if (difficulty4 != 3 && (Util.keyPressed(18) || Util.keyPressed(5) || Util.keyPressed(11))) {
					// The keys 18, 5 and 11 act on the code of the entry currently selected in
					// menuIndex.
					switch (codes[menuIndex][attrTable[menuIndex][1]]) {
					case 82:
						runScript(55, 1);
						break;
					case 83:
						Util.openArchive("/6");
						// levelData is read from the archive here, before cursorIndex is derived
						// from it; mode 15 then relies on this data.
						levelData = (short[][]) Util.readObject(83);
						Util.closeArchive();
						cursorIndex = currentLevel + levelData[currentLevel][4];
						// Finds where the level's stage sits in stageList; with no match
						// selectedIndex is left unchanged, and with duplicates the last match
						// wins.
						for (int i = 0; i < stageList.length; i++) {
							if (stageList[i] == cursorIndex) {
								selectedIndex = i;
							}
						}

						setMenuState(15, 0);
						queueMenuTargets(-1, 8);
						break;
					case 84:
						loadItems();
						listCount = 0;
						listIndex = 0;
						// Counts kinds 1 to 3 first so listOrder can be sized exactly, then fills
						// it in a second pass; with no matches listOrder is not reallocated and
						// listCount stays 0.
						for (int i = 0; i < itemFlags.length; i++) {
							if (itemFlags[i][0] == 1 || itemFlags[i][0] == 2 || itemFlags[i][0] == 3) {
								listCount++;
							}
						}

						if (listCount != 0) {
							listOrder = new int[listCount];
							listCount = 0;
							for (int i = 0; i < itemFlags.length; i++) {
								if (itemFlags[i][0] == 1 || itemFlags[i][0] == 2 || itemFlags[i][0] == 3) {
									listOrder[listCount] = i;
									listCount++;
								}
							}
						}

						// Items of kind 1 come first; items of the same kind are ordered by descending value.
						if (listCount > 0) {
							// Exchange sort in place: each later element that should precede
							// position i is swapped into it.
							for (int i = 0; i < listOrder.length; i++) {
								for (int j = i + 1; j < listOrder.length; j++) {
									if (itemFlags[listOrder[j]][0] == 1 && itemFlags[listOrder[i]][0] != 1
											|| itemFlags[listOrder[j]][0] == itemFlags[listOrder[i]][0]
													&& itemFlags[listOrder[i]][1] < itemFlags[listOrder[j]][1]) {
										int tmp = listOrder[i];
										listOrder[i] = listOrder[j];
										listOrder[j] = tmp;
									}
								}
							}
						}

						setMenuState(18, 0);
						queueMenuTargets(-1, 8);
						break;
					case 85:
						adjustStat(1, -10, 16);
						adjustStat(0, 25, 16);
						adjustStat(10, 1, 16);
						break;
					case 91:
					case 92:
					case 93:
						// Opens only when none of difficulty4, phase2 and difficulty is 2.
						if (difficulty4 != 2 && phase2 != 2 && difficulty != 2) {
							hoverSlot = -1;
							flags |= 1;
							pushState(2, 0);
							queueMenuTargets(-1, -1);
						}
						break;
					default:
						break;
					}
				}

				// If the menu action switched to a mode other than 1 or 2, the frame ends here;
				// otherwise execution continues into the mode-1 handling below.
				if (mode != 2 && mode != 1) {
					break;
				}
			}
		case 1:
			updateStats();
			if (phase2 != 2 && difficulty != 2) {
				// The active menu is built once, on the first frame after mode changes to 1.
				if (mode == 1 && previousMode != mode) {
					initMenu(activeIndex, Util.screenWidth >> 1, Util.screenHeight - 23 - 19, true, 0, 0);
				}

				if (direction == -1) {
					drawFlags |= 2;
				}

				// Bit 4 of menu 3's mask is set only while nothing is focused or selected and the
				// mask is non-zero, and is cleared otherwise.
				if (focusId == -1 && selectedItem == -1) {
					if (attrTable[3][2] != 0) {
						attrTable[3][2] |= 16;
					}
				} else {
					attrTable[3][2] &= -17;
				}

				// handleMenuInput returns true when an entry was chosen; this is skipped in phase2
				// 2, and in phase2 5 unless bonus2 is set.
				if ((phase2 != 5 || bonus2 != 0) && phase2 != 2 && handleMenuInput(activeIndex)) {
					setMenuState(6, 0);
					switch (codes[activeIndex][attrTable[activeIndex][1]]) {
					case 32:
					case 33:
						selectOption(0, true);
						break;
					case 34:
					case 35:
					case 36:
						// The option index is taken from menu 3's selection: code 35 gives 35 - 34
						// + 1 = 2.
						selectOption(codes[3][attrTable[3][1]] - 34 + 1, true);
						break;
					default:
						break;
					}
				}

				drawFlags &= -3;
				if (mode != 2) {
					// vars[43] counts down one per frame and runs ops 4 when it reaches 0; a
					// confirm on menu 3 cancels the count, runs ops 2 and ends this frame's
					// handling.
					if (vars[4] == 1 || vars[42] == 1 || vars[43] != 0) {
						if ((Util.keyPressed(5) || Util.keyPressed(11)) && activeIndex == 3) {
							vars[43] = 0;
							executeOps(2);
							break;
						}

						if (vars[43] > 0) {
							vars[43]--;
							if (vars[43] == 0) {
								executeOps(4);
							}
						}
					}

					cooldown--;
					int nextMenu = -1;
					// An entry acts only if its enabled bit is set, for example selected entry 2
					// needs bit 4, and a key or the pending-confirm latch fired.
					if ((attrTable[activeIndex][2] & 1 << attrTable[activeIndex][1]) != 0 && (Util.keyPressed(1) || Util.keyPressed(8)
							|| Util.keyPressed(5) || Util.keyPressed(11) || (inputLatch & 1) != 0 && (inputLatch & 2) == 0)) {
						if ((inputLatch & 1) != 0) {
							inputLatch &= -2;
						}

						switch (codes[activeIndex][attrTable[activeIndex][1]]) {
						case 32:
							nextMenu = 10;
							flags |= 1;
							break;
						case 33:
							if (cooldown <= 0) {
								if (activeIndex == 3) {
									cursorX2 = 128;
									nextMenu = 6;
								} else if (activeIndex != 4 && (activeIndex != 5 || itemInfo[currentLevel][1] == 6)) {
									if (activeIndex == 5) {
										nextMenu = 8;
									}
								} else {
									nextMenu = 7;
								}
							}
							break;
						case 34:
							if (activeIndex == 5) {
								nextMenu = 29;
							}
							break;
						case 37:
							nextMenu = 9;
							break;
						default:
							break;
						}

						if (nextMenu != -1) {
							// Menu 6 gets all entries enabled only when no item is selected and
							// the bonus is below stats[3]; otherwise its first entry is disabled.
							if (nextMenu == 6) {
								if (selectedItem == -1 && bonusCounts[6][0] < stats[3]) {
									attrTable[nextMenu][2] = -1;
								} else {
									attrTable[nextMenu][2] &= -2;
								}
							}

							initMenu(nextMenu, cursorX2, Util.screenHeight - 23 - 19, true, sprites2[9].frameWidth(61) + 2, 33);
							setMenuState(2, 0);
						}
					}

					if ((inputLatch & 2) != 0) {
						inputLatch &= -3;
					}

					if (selectedItem != -1 && selectedItem == 72) {
						queueMenuTargets(-1, -1);
					} else {
						queueMenuTargets(9, -1);
					}

					// Back opens mode 12 unless item 72 is selected or bonusCount has bit 4 or bit
					// 8 set.
					if ((Util.keyPressed(18) || Util.softBackPressed) && mode != 2) {
						if (selectedItem == -1 || selectedItem != 72) {
							if ((bonusCount & 4) == 0) {
								if ((bonusCount & 8) == 0) {
									setMenuState(12, 0);
								}
							}
						}
					}
				}
			}
			break;
		case 3:
			cooldown = 2;
			dirty = true;
			if (dialogId != -1) {
				queueMenuTargets(7, -1);
				handleMenuInput(menuIndex);
				// Halves baseY toward 0 each frame, rounding the step up: 10 becomes 5, then 2,
				// then 1, then 0.
				baseY -= baseY + 1 >> 1;
				// The rise scales with frame time: a frame of 100 adds 73 * 100 / 500 = 14.
				if ((energy += 73 * Util.frameTime / 500) > 73) {
					energy = 73;
				}

				if (vars[22] != 0) {
					hoverSlot = -1;
					// Each row of commandTable is pairs of command and target id; every target's
					// actor gets the command with command mode 5.
					for (int i = 0; i < commandTable[vars[22]][attrTable[menuIndex][1]].length; i += 2) {
						short command;
						if (commandTable[vars[22]][attrTable[menuIndex][1]][i] != -1) {
							command = commandTable[vars[22]][attrTable[menuIndex][1]][i];
						} else {
							command = -1;
						}

						short target = commandTable[vars[22]][attrTable[menuIndex][1]][i + 1];
						actors[keyMap[target]].command = command;
						actors[keyMap[target]].commandMode = 5;
					}
				}

				if (!Util.keyPressed(5) && !Util.keyPressed(11) && !Util.keyPressed(18)) {
					break;
				}

				needsRedraw = true;
				audioVolume = -1;
				// With difficulty4 2, code 97 resets two stats, returns to mode 17 and runs script
				// 55, leaving at once; any other entry sets countdown to 5.
				if (difficulty4 == 2) {
					switch (codes[menuIndex][attrTable[menuIndex][1]]) {
					case 97:
						stats[21] = 0;
						stats[22] = 0;
						setMenuState(17, 0);
						runScript(55, 1);
						if (vars[4] == 2) {
							vars[4] = 0;
						}
						return;
					case 98:
						setMenuState(17, 0);
						break;
					default:
						break;
					}

					countdown = 5;
				}

				// Menu 9 always ends the frame here, whichever code was chosen.
				if (menuIndex == 9) {
					switch (codes[menuIndex][attrTable[menuIndex][1]]) {
					case 86:
						runScript(32, 1);
						return;
					case 88:
						runScript(33, 1);
						break;
					case 89:
						// Code 89 needs vars[7] of at least 25; below that a dialog is shown
						// instead.
						if (vars[7] < 25) {
							setupDialog(876, -1);
							return;
						}

						adjustStat(10, 1, 16);
						setScreen(19, 0);
						return;
					case 90:
						runScript(31, 1);
						return;
					default:
						break;
					}
					return;
				}

				hoverSlot = -1;
				hitFlag = 0;
				if (difficulty4 == 0) {
					actors[keyMap[8]].command = -1;
					actors[keyMap[8]].commandMode = 0;
					actors[keyMap[9]].command = -1;
					actors[keyMap[9]].commandMode = 0;
				}
				break;
			}

			// Name entry: step 0 opens the text input if the title is missing or blank, step 2
			// polls it, and step 1 waits for key 19 to edit again or key 18 to finish.
			if (eventId == 978 && vars[48] == -1) {
				if (cursorY == 0) {
					if (playerTitle == "" || playerTitle == null || playerTitle.trim().length() == 0) {
						openTextInput(playerTitle, 16);
					}

					cursorY = 2;
				}

				if (cursorY == 2) {
					int inputResult;
					// Any non-zero poll result redraws the message; result 2 also ends editing and
					// keeps the text only when it is non-empty.
					if ((inputResult = pollTextInput(16)) != 0) {
						showMessage(978, saveA, baseY2, saveC, panelHeight, drawPending);
					}

					if (inputResult == 2) {
						cursorY = 1;
						if (inputText.length() > 0) {
							playerTitle = inputText;
						}
					}

					// The second target 675 is queued when retries are pending or the key buffer
					// has content.
					if (pendingRetries <= 0 && (pendingRetries != 0 || keyBuffer[0] == 0)) {
						queueMenus(667, -1);
						break;
					}

					queueMenus(667, 675);
					break;
				}

				if (Util.keyPressed(19)) {
					openTextInput(playerTitle, 16);
					cursorY = 2;
				} else if (Util.keyPressed(18)) {
					hitFlag = 0;
				}

				queueMenuTargets(7, 8);
				break;
			}

			queueMenuTargets(7, -1);
			if (!Util.keyPressed(5) && !Util.keyPressed(11) && !Util.keyPressed(18)) {
				break;
			}

			hitFlag = 0;
			// hitFlag becomes 1 only if flashTimer was running when the dialog was dismissed.
			if (flashTimer != 0) {
				hitFlag = 1;
			}

			flashTimer = 0;
			break;
		case 6:
			// Mode 6 sets a countdown of 3 and passes to mode 7, which returns to mode 1 once
			// activeRank reaches 0, three mode-7 frames later.
			activeRank = 3;
			setMenuState(7, 0);
			break;
		case 7:
			if (activeRank == 0) {
				setMenuState(1, 0);
			}
			break;
		case 10:
			if (Util.keyPressed(18) || Util.keyPressed(5) || Util.keyPressed(11)) {
				setMenuState(1, 0);
			}
			break;
		case 11:
			{
				dirty = true;
				boolean flag = false;
				// vars[38] is a bit set stepped one stage per frame: bit 1 moves to bit 2, bit 2
				// to bit 4, bit 16 becomes 32, and bit 32 ends the sequence after requesting
				// sheets.
				if ((vars[38] & 1) != 0) {
					offsetX = -68;
					vars[38] &= -2;
					vars[38] |= 2;
				} else if ((vars[38] & 2) != 0) {
					vars[38] &= -3;
					vars[38] |= 4;
				} else if ((vars[38] & 16) != 0) {
					vars[38] = 32;
				} else if ((vars[38] & 4) != 0) {
					offsetX = 0;
				} else if ((vars[38] & 32) != 0) {
					// Each resource change is followed by a sync, except sheets 93 to 95, which
					// share the sync after sheet 46.
					offsetX = -68;
					flag = true;
					setResourceState(44, 2, 0, 1);
					syncResources();
					setResourceState(47, 2, 0, 1);
					syncResources();
					setResourceState(48, 2, 0, 1);
					syncResources();
					setResourceState(75, 2, 0, 1);
					syncResources();
					setResourceState(93, 2, 0, 1);
					setResourceState(94, 2, 0, 1);
					setResourceState(95, 2, 0, 1);
					setResourceState(46, 2, 0, 1);
					syncResources();
				}

				if ((vars[38] & 4) != 0) {
					sprites[11].setAnimation(0, -1);
				}

				// offsetX slides sprites[11] between -68 and 0 at the height used by mode 17 when
				// the picture was placed.
				sprites[11].x = offsetX;
				sprites[11].y = 158;
				if (scroll[0] > 0 && scroll[1] > 0) {
					sprites[12].x = scroll[0];
					sprites[12].y = scroll[1];
				}

				if (eventId == 255) {
					effectTimer = 1000;
					compactLayout = 1000;
					flags |= 1;
				}

				if (Util.keyPressed(5) || Util.keyPressed(11)) {
					// A confirm during bits 1 or 2 skips straight to bit 4; with bits 8 and 4 both
					// set it restarts at 16; otherwise it ends the sequence.
					if ((vars[38] & 2) != 0 || (vars[38] & 1) != 0) {
						if ((vars[38] & 2) != 0) {
							vars[38] &= -3;
						}

						if ((vars[38] & 1) != 0) {
							vars[38] &= -2;
						}

						vars[38] |= 4;
					} else if ((vars[38] & 8) != 0 && (vars[38] & 4) != 0) {
						vars[38] = 0;
						vars[38] = 16;
					} else {
						flag = true;
					}

					needsRedraw = true;
					flags |= 1;
				}

				queueMenuTargets(-1, -1);
				if (difficulty4 == 2) {
					flags |= 1;
				}

				// Ending clears the extra sprite position so it is no longer drawn, and an exit
				// request also restarts the sequence at bit 16.
				if (flag || exitRequested) {
					if (exitRequested) {
						vars[38] = 16;
						exitRequested = false;
					}

					scroll[0] = -1;
					scroll[1] = -1;
					needsRedraw = true;
					hitFlag = 0;
				}
				break;
			}
		case 12:
			// The first frame stops playback, ignoring any failure, and builds menu 30 with its
			// first entry selected.
			if (cursorY == 0) {
				try {
					Sprite.stopPlayback();
				} catch (Exception ignored) {
				}

				initMenu(30, Util.screenWidth >> 1, 52, true, 8, 17);
				attrTable[30][1] = 0;
				flags |= 2;
				cursorY++;
			}

			queueMenuTargets(7, 8);
			handleMenuInput(menuIndex);
			if (Util.keyPressed(19)) {
				try {
					Sprite.stopPlayback();
				} catch (Exception ignored) {
				}

				setMenuState(previousMode, 0);
				flags |= 2;
				queueMenuTargets(9, -1);
				dirty = true;
				phase = 15;
			}

			if (Util.keyPressed(18) || Util.keyPressed(5) || Util.keyPressed(11)) {
				switch (codes[menuIndex][attrTable[menuIndex][1]]) {
				case 117:
					try {
						Sprite.stopPlayback();
					} catch (Exception ignored) {
					}

					setMenuState(previousMode, 0);
					// Unlike the other exits, code 117 replaces flags with -1, setting every bit.
					flags = -1;
					queueMenuTargets(9, -1);
					dirty = true;
					phase = 15;
					break;
				case 119:
				case 120:
					queueMenuTargets(7, -1);
					initMenu(11, Util.screenWidth >> 1, 52, true, 8, 17);
					// Menu 11 is the confirmation for the 119 or 120 choice; mode 13 then reads
					// which of the two is still selected in menu 30.
					attrTable[menuIndex][1] = 1;
					setMenuState(previousMode, 0);
					setMenuState(13, 0);
					flags |= 1;
					break;
				case 123:
					setScreen(7, 0);
					return;
				case 124:
					soundOn = !soundOn;

					try {
						Sprite.stopPlayback();
					} catch (Exception ignored) {
					}

					// Turning sound on or off stops playback first, then starts the effect.
					startEffect(0, 10, 1, 100, 15);
					break;
				case 125:
					vibrationOn = !vibrationOn;
					break;
				default:
					break;
				}
			}
			break;
		case 13:
			if (cursorY == 0) {
				flags |= 2;
				flags |= 1;
				++cursorY;
			}

			handleMenuInput(menuIndex);
			if (Util.keyPressed(18) || Util.keyPressed(5) || Util.keyPressed(11)) {
				switch (codes[menuIndex][attrTable[menuIndex][1]]) {
				case 97:
					// Confirming on menu 11 goes to screen 4 for 119 or screen -1 for 120; code 98
					// cancels back to mode 12 with menu 30 rebuilt.
					if (codes[30][attrTable[30][1]] == 119) {
						setScreen(4, 0);
					} else if (codes[30][attrTable[30][1]] == 120) {
						setScreen(-1, 0);
					}
					break;
				case 98:
					setMenuState(previousMode, 0);
					setMenuState(12, 0);
					initMenu(30, Util.screenWidth >> 1, 52, true, 8, 17);
					attrTable[menuIndex][1] = 0;
					flags |= 1;
					break;
				default:
					break;
				}
			}
			break;
		case 15:
			queueMenuTargets(-1, 8);
			// Left and right move through stageList and stop at the ends without wrapping; they
			// are ignored while details are shown.
			if (!detailsShown && (Util.keyPressed(3) || Util.keyPressed(10))) {
				if (++selectedIndex > stageList.length - 1) {
					selectedIndex = stageList.length - 1;
				}

				cursorIndex = stageList[selectedIndex];
				dirty = true;
			} else if (Util.keyPressed(5) || Util.keyPressed(11)) {
				detailsShown = !detailsShown;
				dirty = true;
			} else if (!detailsShown && (Util.keyPressed(4) || Util.keyPressed(12))) {
				if (--selectedIndex < 0) {
					selectedIndex = 0;
				}

				cursorIndex = stageList[selectedIndex];
				dirty = true;
			} else if (Util.keyPressed(19)) {
				queueMenuTargets(9, -1);
				detailsShown = false;
				dirty = true;
				flags |= 1;
				// Key 19 leaves and resets cursorIndex to the current level's stage.
				cursorIndex = currentLevel + levelData[currentLevel][4];
				setMenuState(1, 0);
			}

			if (detailsShown) {
				// Details use the text for the stage: cursorIndex 4 gives text 1085.
				layoutText(Util.getText(1081 + cursorIndex), Util.screenWidth >> 1, 91, 72, Util.screenHeight, 0);
			}
			break;
		case 16:
			queueMenus(1150, -1);
			if (cursorY == 0) {
				int[] pool = new int[8];
				int count = 0;

				int i;
				// Collects, as 0 to 7, the indices of stats[13] to stats[20] that are non-zero.
				for (i = 13; i <= 20; ++i) {
					if (stats[i] != 0) {
						pool[count++] = i - 13;
					}
				}

				i = 0;

				// Fills four slots with distinct random picks from the pool; slots past the pool size get 0.
				while (true) {
					if (i >= 4) {
						cursorX = 1;
						cursorY++;
						break;
					}

					if (i >= count) {
						data[i] = 0;
					} else {
						int j;
						// Draws from the pool again until the value differs from every slot filled
						// before it.
						do {
							data[i] = (byte) pool[Util.randomInt(0, count)];

							for (j = 0; j < i; ++j) {
								if (data[i] == data[j]) {
									break;
								}
							}
						} while (j != i);
					}

					++i;
				}
			} else if (cursorY == 1 && cursorX == 0) {
				if (Util.keyPressed(5) || Util.keyPressed(11) || Util.keyPressed(18)) {
					cursorX = 1;
					cursorY++;
				}
			} else if (cursorY == 2 && cursorX == 0) {
				hitFlag = 0;
				executeOps(6);
			}

			flags |= 1;
			break;
		case 17:
			{
				flags |= 1;
				short levelSlots = levelData[currentLevel][1];
				int nextMenu = -1;

				// If any option slot of this level holds a kind-0 item whose itemData[4] is 8 to
				// 13, the actors in slots 5 and 6 get bit 64.
				for (int i = 0; i < optionSlots[levelSlots].length; ++i) {
					if (optionSlots[levelSlots][i] != -1 && itemFlags[optionSlots[levelSlots][i]][0] == 0
							&& itemData[optionSlots[levelSlots][i]][4] >= 8 && itemData[optionSlots[levelSlots][i]][4] <= 13) {
						actors[slots[5]].flagBits |= 64;
						actors[slots[6]].flagBits |= 64;
					}
				}

				updateStats();
				int hitIndex = actors[slots[0]].hitIndex;

				if (Util.keyPressed(5) || Util.keyPressed(11)) {
					switch (hitIndex) {
					case 1:
						// Bit 128 on the hit actor marks a pending script; running it clears the
						// bit so it fires once.
						if ((actors[slots[hitIndex]].flagBits & 128) != 0) {
							vars[4] = 0;
							runScript(54, 1);
							actors[slots[hitIndex]].flagBits &= -129;
						}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						{
							if ((actors[slots[hitIndex]].flagBits & 128) != 0) {
								for (int i = 0; i < itemData.length; ++i) {
									if (itemData[i][3] == levelSlots && itemFlags[i][0] == 1
											&& actors[slots[hitIndex]].phase == itemData[i][5]) {
										vars[8] = itemFlags[i][2];
										vars[9] = itemData[i][2];
										// Each item has two scripts: item i runs 35 + 2i here, for
										// example 41 for item 3, and 34 + 2i below.
										runScript((i << 1) + 35, 1);
										actors[slots[hitIndex]].flagBits &= -129;
									}
								}
								break;
							}

							if ((actors[slots[hitIndex]].flagBits & 64) != 0) {
								for (int i = 0; i < optionSlots[levelSlots].length; ++i) {
									byte itemIndex = optionSlots[levelSlots][i];
									if (actors[slots[hitIndex]].phase == itemData[itemIndex][4]) {
										runScript((itemIndex << 1) + 34, 1);
										actors[slots[hitIndex]].flagBits &= -65;
									}
								}
								break;
							}

							// With neither bit set, the hit opens mode 11; hits 5 and 6 share kind
							// 5 and sheet 75, while kinds 2 to 4 use sheets 46 to 48.
							setMenuState(11, 0);
							int kind = actors[slots[0]].hitIndex;
							if (hitIndex == 5 || hitIndex == 6) {
								kind = 5;
							}

							short chunkSlot = levelData[currentLevel][1];
							if (sprites2[46] == null && kind == 2) {
								setResourceState(46, 1, 0, 1);
								syncResources();
							}

							if (sprites2[47] == null && kind == 3) {
								setResourceState(47, 1, 0, 1);
								syncResources();
							}

							if (sprites2[48] == null && kind == 4) {
								setResourceState(48, 1, 0, 1);
								syncResources();
							}

							if (sprites2[75] == null && kind >= 8 && kind <= 13 || hitIndex == 5 || hitIndex == 6) {
								setResourceState(75, 1, 0, 1);
								syncResources();
							}

							if (hitIndex != 5 && hitIndex != 6) {
								placeSprite(sprites[11], kind + 44, 0, -68, 158);
							} else {
								placeSprite(sprites[11], 75, 0, -68, 158);
							}

							// The message text is the level's base entry plus kind - 2, so kind 3
							// uses the entry after the base.
							showMessage(chunkTable[chunkSlot] + (kind - 2), 133, 130, 166, 57, 0);
							pushState(4, -1);
							startEffect(0, -1, 1, 100, 20);
							vars[38] = 9;
							break;
						}
					case 7:
						// Stores the position in coarser units: 25600 gives 100, which mode 0
						// later uses to center the view.
						pendingX = actors[slots[0]].position[0][0] >> 8;
						setScreen(10, 0);
						break;
					case 8:
						{
							// Each ratio is a value divided by a quarter of its limit, so 30 of 40
							// gives 30 / 10 = 3; both at 1 or below pick 932, only one picks 933
							// or 934, and neither picks -1.
							int statRatio = stats[1] / (stats[2] >> 2);
							int bonusRatio = bonusCounts[6][0] / (stats[3] >> 2);
							if (statRatio > 1 || bonusRatio > 1) {
								if (statRatio <= 1) {
									audioVolume = 933;
								} else if (bonusRatio <= 1) {
									audioVolume = 934;
								} else {
									audioVolume = -1;
								}
							} else {
								audioVolume = 932;
							}

							setupDialog(935, 11);
							nextMenu = 11;
							attrTable[menuIndex][1] = 1;
							vars[4] = 0;
							break;
						}
					default:
						break;
					}
				}

				if (actors[slots[0]] != null && actors[slots[0]].state != 12) {
					if (mode == 17 && (Util.keyHeld(3) || Util.keyHeld(10) || Util.keyHeld(4) || Util.keyHeld(12))) {
						// Moves 1280 per frame; the sign follows direction and is flipped for keys
						// 3 and 10, and the sprite transform follows the sign.
						int step = 1280;
						if (direction == -1) {
							step = -1280;
						}

						if (Util.keyHeld(3) || Util.keyHeld(10)) {
							step = -step;
						}

						// Moves only while inside 0..65536, then clamps back into that range.
						if (actors[slots[0]].position[0][0] >= 0 && actors[slots[0]].position[0][0] <= 65536) {
							actors[slots[0]].position[0][0] += step;
							if (step < 0 && direction == -1 || step >= 0 && direction == 1) {
								actors[slots[0]].sprite.setTransform(2);
							} else {
								actors[slots[0]].sprite.setTransform(0);
							}

							if (actors[slots[0]].position[0][0] < 0) {
								actors[slots[0]].position[0][0] = 0;
							} else if (actors[slots[0]].position[0][0] > 65536) {
								actors[slots[0]].position[0][0] = 65536;
							}
						}

						// Centers the view, clamped to 0..9216: a position of 30000 gives 1840.
						scrollX = actors[slots[0]].position[0][0] - 28160;
						if (scrollX < 0) {
							scrollX = 0;
							targetX = 0;
						} else if (scrollX > 9216) {
							scrollX = 9216;
							targetX = 9216;
						}

						cursor = 0;
						pendingX = -1;
						// State 3 while moving and 2 while standing; an actor in state 12 is left
						// alone.
						actors[slots[0]].state = 3;
					} else {
						actors[slots[0]].state = 2;
					}
				}

				// Back opens mode 12 only when this frame chose no menu and did not switch to mode
				// 11.
				if (Util.keyPressed(18) || Util.softBackPressed) {
					if (nextMenu == -1) {
						if (mode != 11) {
							setMenuState(12, 0);
						}
					}
				}

				queueMenuTargets(9, -1);
				break;
			}
		case 18:
			if (cursorY == 0) {
				listIndex = 0;
				hintText = "";
				// With an empty list, a fixed text is shown and the arrow keys are ignored.
				if (listCount != 0) {
					layoutText(Util.getText(308 + listOrder[listIndex]), Util.screenWidth >> 1, 89, 80, 25, 0);
				} else {
					layoutText(Util.getText(1011), Util.screenWidth >> 1, 89, 80, 25, 0);
				}

				queueMenuTargets(-1, 8);
				dirty = true;
				cursorY++;
			}

			if (Util.keyPressed(19)) {
				setMenuState(1, 0);
				queueMenuTargets(9, -1);
				dirty = true;
				flags |= 1;
			} else if (listCount != 0 && (Util.keyPressed(3) || Util.keyPressed(10) || Util.keyPressed(4) || Util.keyPressed(12))) {
				if (Util.keyPressed(3) || Util.keyPressed(10)) {
					// Unlike mode 15 the list wraps: going back from entry 0 of 3 lands on entry
					// 2.
					if (--listIndex < 0) {
						listIndex = listCount - 1;
					}

					dirty = true;
				} else if (Util.keyPressed(4) || Util.keyPressed(12)) {
					if (++listIndex > listCount - 1) {
						listIndex = 0;
					}

					dirty = true;
				}

				layoutText(Util.getText(308 + listOrder[listIndex]), Util.screenWidth >> 1, 89, 80, 25, 0);
			}

			if (listCount != 0) {
				// A kind-1 item sets its hint only when itemData[..][0] is 1; otherwise the
				// previous hint stays.
				if (itemFlags[listOrder[listIndex]][0] == 1) {
					switch (itemData[listOrder[listIndex]][0]) {
					case 1:
						hintText = Util.getText(1009);
					}
				} else if (itemFlags[listOrder[listIndex]][0] == 2) {
					hintText = Util.getText(1008);
				} else if (itemFlags[listOrder[listIndex]][0] == 3) {
					hintText = Util.getText(995);
				}
			} else {
				hintText = "";
			}
			break;
		case 19:
			{
				dirty = true;
				flags |= 1;
				if (scroll[0] > 0 && scroll[1] > 0) {
					sprites[12].x = scroll[0];
					sprites[12].y = scroll[1];
				}

				boolean confirmed = false;
				if (Util.keyPressed(5) || Util.keyPressed(11)) {
					confirmed = true;
				}

				queueMenuTargets(-1, -1);
				// Same dismissal as mode 11: clears the extra sprite position and restarts
				// vars[38] at 16 on an exit request.
				if (confirmed || exitRequested) {
					if (exitRequested) {
						vars[38] = 16;
						exitRequested = false;
					}

					scroll[0] = -1;
					scroll[1] = -1;
					hitFlag = 0;
				}
				break;
			}
		default:
			break;
		}

		// Modes 12, 13 and 15 skip the scene update.
		if (mode != 12 && mode != 13 && mode != 15) {
			updateScene();
		}

		if (activeRank > 0) {
			activeRank--;
		}
	}
}
