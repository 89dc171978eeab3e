/*
 * Runs a set of setup screens as a per-frame state machine. updateScreen2 first spreads loading
 * over five calls and shows a progress bar. After that it runs one branch per mode: mode selects
 * the current step, and cursorY counts sub-steps inside it, with 0 meaning first-frame setup.
 * setScreen and setMenuState reset those counters, so every screen or mode that is entered runs
 * its setup again. Menu choices are stored in shared static arrays and fields before initGame or a
 * script takes over, and drawing runs after the logic only when flags is -1 or redraw is set.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Util {
	private static boolean stateFlag;
	private static Sprite sprites[] = new Sprite[25];

	static SpriteSheet[] sprites2 = new SpriteSheet[97];

	private static int stage;
	private static int cursorY;
	private static int cursorX;
	static int screenId;
	private static int phase;
	private static int mode;
	private static int frameTimer;
	static int flags;
	/**
	 * Game-wide values filled from the menus; for example, index 12 gets the chosen price and
	 * indices 10 and 11 get the daysBefore result in mode 8.
	 */
	static int stats[] = new int[33];
	private static int targetX;
	private static String labels[] = new String[5];
	private static byte scratch[] = new byte[5];
	private static byte keyBuffer[] = new byte[16];
	private static String highlightedName;
	/**
	 * Gates the mode 4 and 6 input prompts: queueMenus(1, 9) is used while coins is positive, or
	 * zero with cursorX above 0; otherwise queueMenus(3, -1) is used.
	 */
	private static int coins;
	private static int offers[];
	private static int budget;
	/**
	 * Indexed by the choice in menu 43; the chosen entry goes into stats[12] and is drawn as the
	 * "$" label in mode 2.
	 */
	private static int prices[] = { 450, 350, 300 };
	/**
	 * One row per choice in menu 51: the first two values become offers, and the third is drawn as
	 * the "$" label and multiplied by 100 to give budget.
	 */
	private static int layoutCoords[][] = { { 240, 200, 280 },
			{ 300, 200, 300 }, { 240, 250, 300 } };
	private static byte data[];
	private static boolean needsRedraw;
	private static boolean bonusEnabled;
	private static long elapsedMillis;
	static boolean dirty;
	private static boolean gameOver;
	static int difficulty;
	private static byte barOffsetA, armorLevel;
	static int selectedItem;
	/**
	 * Bitmask that decides whether script k is loaded: each loadScript(k) is skipped while bit
	 * 1<<k is set (script 0 uses bit 1, and so on up to script 5 with bit 32). Going back to mode
	 * 1 clears it.
	 */
	private static int entityCount;
	private static byte attrTable[][];
	private static int menuIndex;
	private static int boxX, boxY;
	private static int cursorX2, cursorY2;
	private static int visibleCount;
	private static int drawFlags;
	/**
	 * Vertical slide-in distance for the list modes; it is set when the menu opens and halved
	 * every drawn frame until it reaches 0.
	 */
	private static int slideOffset;
	static Actor actors[];
	private static int firstActor;
	static int actorIndex;
	static int phase2;
	static int compactLayout;
	static int actorCount;
	static int vars[];
	private static int visibleEntityIdx[];
	private static int keyPressed;
	private static boolean keyDownHandled;

	/**
	 * Keeps the outgoing screen in phase so the next screen can tell where it came from. It
	 * restarts the new screen at the given stage and clears cursorX.
	 */
	private static void setScreen(int id, int arg) {
		phase = screenId;
		screenId = id;
		stage = arg;
		cursorX = 0;
	}

	private static void changeMenuState(int state) {
		setMenuState(state, 0);
	}

	/**
	 * Re-entering the current mode does nothing, so the mode's sub-step counter is not reset.
	 * Otherwise the old mode is kept in frameTimer and cursorY goes back to 0, which makes the new
	 * mode run its first-frame setup.
	 */
	private static void setMenuState(int state, int sub) {
		if ((mode == state)) {
			return;
		}
		if (state == 1 || state == 17) {
			dirty = true;
		}
		frameTimer = mode;
		mode = state;
		cursorY = 0;
		if ((state == 16) && (screenId == 14)) {
			gameOver = true;
		}
		needsRedraw = true;

	}

	/**
	 * Draws h pixels as steps bands of h / steps rows each, moving each RGB channel by a fixed
	 * integer step per band. The leftover h % steps rows are filled with the exact end colour.
	 * With h = 65 and steps = 15, each band is 4 rows tall and covers 60 rows, and the last 5 rows
	 * are filled with to. Going from 0xf0b058 to 0, red falls by 16 per band.
	 */
	private static void fillGradientRect(Graphics graphics, int x, int y, int w,
			int h, int steps, int from, int to) {
		if (steps <= 1) {
			return;
		}
		int stepH = h / steps;
		int remainH = h % steps;
		int dR = (to >> 16 & 255) - (from >> 16 & 255);
		int dG = (to >> 8 & 255) - (from >> 8 & 255);
		int dB = (to & 255) - (from & 255);
		int stepR = dR / steps;
		int stepG = dG / steps;
		int stepB = dB / steps;
		for (int n = 0; n < steps; n++) {
			// The additions bind tighter than the shifts, so each channel is offset first and then
			// moved into place.
			int color = (from >> 16 & 255) + stepR * n << 16
				| (from >> 8 & 255) + stepG * n << 8 | (from & 255) + stepB * n;
			graphics.setColor(color);
			graphics.fillRect(x, y + n * stepH, w, stepH);
		}
		graphics.setColor(to);
		graphics.fillRect(x, y + steps * stepH, w, remainH);
	}

	/**
	 * Returns -1 when there is no usable key. That covers codes 0 and -1, the codes 20 to 23, and
	 * code 19 on screen 12; any other code is passed on unchanged.
	 */
	public static int pollKeyAction() {
		int key = readKey();
		if ((key == 0) || (key == -1) || (key == 21) || (key == 20)
			|| (key == 23) || (key == 22)) {
			return -1;
		}

		if ((screenId == 12) && (key == 19)) {
			return -1;
		}
		return key;
	}

	private static void updateSelection2() {
		// On its first call this shows string 26 once and moves stage forward, so the text is not
		// shown again on later frames.
		if (stage == 0) {
			ImageUtil.showText(getString(26), 0);
			stage++;
		}

		int key = pollKeyAction();
		int action = 0;
		// Folds pairs or triples of key codes into one action code, with 0 when the key has no
		// action. The result is passed to ImageUtil.isReady to decide whether to leave this
		// screen.
		switch (key) {
			case 2:
			case 14:
				action = 32;
				break;
			case 3:
			case 10:
				action = 23;
				break;
			case 4:
			case 12:
				action = 24;
				break;
			case 1:
			case 8:
				action = 21;
				break;
			case 5:
			case 11:
			case 18:
				action = 25;
				break;
			case 19:
				action = 26;
				break;

		}
		if (ImageUtil.isReady(action)) {
			// Coming from screen 18 with bonusEnabled set leads to screen 6 at stage 1, mode 5 and
			// scene 22. Any other path leads to screen 6 from stage 0.
			if ((phase == 18) && bonusEnabled) {
				setScreen(6, 1);
				setMenuState(5, 0);
				enterScene(22, -1);
			} else {
				setScreen(6, 0);
			}
		}
		ImageUtil.flushCanvas(canvas);
	}

	private void updateScreen2() {
		int inputResult = 0;
		// Loading takes one stage per call. The progress bar shows (stage - 1) * 100 / 4 after the
		// increment: 0, 25, 50 and 75 for the first four calls. The fifth call goes on to the menu
		// logic in the same frame.
		if (stage == 0) {
			clearList();
			pauseMusic(0);
		} else if (stage == 1) {
			loadStage(1, false);
			drawHeader();
		} else if (stage == 2) {
			setResourceState(9, 1, 0, 1);
			setResourceState(96, 1, 0, 1);
			syncResources();
		} else if (stage == 3) {
			placeSprite(sprites[2], 9, 10, 0, 0);
		} else if (stage == 4) {
			int cXOffset = 0;
			setMenuState(cXOffset, 0);
			// cursorY is reset here as well because setMenuState returns early when mode is
			// already 0.
			cursorY = cXOffset;
			flags = -1;
		}
		if ((stage == 4) || redraw) {
			int oA = 1;
			int oB = 15;
			int offC = 0;
			int oD = 100;
			startEffect(offC, 0, oA, oD, oB);
		}
		if (stage <= 4) {
			stage++;
		}
		if (stage < 5) {
			drawProgressBar(((stage - 1) * 100) / 4, 150);
			return;
		}
		// While the name field in modes 4 and 6 has focus, keys go to handleInput. Any nonzero
		// result forces a full redraw through flags.
		if ((cursorY == 2) && ((mode == 4) || (mode == 6))) {
			inputResult = handleInput(7);
			if (inputResult != 0) {
				flags = -1;
			}
		}
		switch (mode) {
			case 0:
				// Draws the actors once in the setup frame, so the scene is on screen before the
				// first full redraw.
				if (cursorY == 0) {
					layoutText(getString(161), Util.screenWidth >> 1, 120, 178,
							106, 0);
					queueMenus(1, 2);
					if ((entityCount & 32) == 0) {
						loadScript(5);
					}
					runScript();
					for (actorIndex = firstActor; actorIndex != -1; actorIndex = actors[actorIndex].padP) {
						actors[actorIndex].update();
						actors[actorIndex].draw();
					}
					cursorY++;
				}
				if (isKeyDown(18) || isKeyDown(5) || isKeyDown(11)) {
					setMenuState(1, 0);
				} else if (isKeyDown(19)) {
					setScreen(6, 0);
					return;
				}
				break;
			case 1:
				if (cursorY == 0) {
					layoutText(getString(163), Util.screenWidth >> 1, 120, 178,
							106, 0);
					if ((entityCount & 1) == 0) {
						loadScript(0);
					}
					queueMenus(-1, -1);
					cursorY++;
				}
				if (!runScript()) {
					setMenuState(2, 0);
				}
				break;
			case 2:
				if (cursorY == 0) {
					// Row height is the height of frame 61 plus 2. slideOffset starts far enough
					// down to begin the list off-screen before easing up.
					int oB = (sprites2[9].measure(61)) + 2;
					initMenu(43, Util.screenWidth >> 1, 140, true, oB, 3);
					slideOffset = (Util.screenHeight - 140)
						+ ((oB * visibleCount) >> 1);
					queueMenus(1, 2);
					cursorY++;
				}
				// Moving the selection sets cursorY back to 1, so the description text below is
				// laid out again for the highlighted item.
				if (handleMenuInput(menuIndex)) {
					cursorY = 1;
				}
				if (cursorY == 1) {
					layoutText(getString(164 + attrTable[43][1]),
							(Util.screenWidth >> 1), 105, 178, 60, 0);
					vars[1] = attrTable[43][1];
					cursorY++;
				}
				if (isKeyDown(18) || isKeyDown(5) || isKeyDown(11)) {
					setMenuState(3, 0);
					vars[1] = attrTable[43][1];
					stats[12] = prices[vars[1]];
				} else if (isKeyDown(19)) {
					setScreen(6, 0);
					return;
				}
				break;
			case 3:
				if (cursorY == 0) {
					int oB = (sprites2[9].measure(61)) + 2;
					int offsetX = 0;
					if ((sprites2[9].measure(117)) <= 70) {
						offsetX = 4;
					}
					initMenu(50, (Util.screenWidth >> 1), 140 + offsetX, true,
							oB, 3);
					slideOffset = (Util.screenHeight - 140)
						+ ((oB * visibleCount) >> 1);
					// Opens the menu with item 1 highlighted.
					attrTable[menuIndex][1] = 1;
					layoutText(getString(162), (Util.screenWidth >> 1),
							105 - offsetX, 178, 106, 0);
					if ((entityCount & 2) == 0) {
						loadScript(1);
					}
					queueMenus(-1, -1);
					cursorY++;
				}
				handleMenuInput(menuIndex);
				// The confirm and back keys are read only once the running script has finished, so
				// input can't cut a script short.
				if (selectedItem == 1) {
					if (!runScript()) {
						queueMenus(1, 2);
						if (isKeyDown(18) || isKeyDown(5) || isKeyDown(11)) {
							chooseLabels();
							// Item 0 goes to name entry (mode 4). Item 1 plays script 2 if it
							// hasn't played yet; otherwise it skips to mode 10.
							switch (attrTable[menuIndex][1]) {
								case 0:
									setMenuState(4, 0);
									break;
								case 1:
									if ((entityCount & 4) == 0) {
										queueMenus(-1, -1);
										loadScript(2);
									} else {
										setMenuState(10, 0);
										entityCount = 0;
									}
									break;
							}
						} else if (isKeyDown(19)) {
							setMenuState(1, 0);
							entityCount = 0;
						}
					}
				}
				if ((selectedItem == 2) && !runScript()) {
					setMenuState(10, 0);
				}
				break;
			case 4:
				if (cursorY == 0) {
					layoutText(getString(167), Util.screenWidth >> 1, 130, 178,
							40, 0);
					attrTable[44][2] = 1;
					attrTable[44][1] = 0;
					initMenu(44, Util.screenWidth >> 1, 100, true,
							(sprites2[9].measure(61)) + 2, 17);
					drawFlags |= 1;
					setText(labels[attrTable[44][1]], 7);
					// Setup lands directly on sub-step 2, so the name field has focus first.
					// Sub-step 1 is list navigation.
					cursorY = 2;
				}
				if (cursorY == 1) {
					queueMenus(1, 2);
				} else if (cursorY == 2) {
					if ((coins > 0) || ((coins == 0) && (cursorX > 0))) {
						queueMenus(1, 9);
					} else {
						queueMenus(3, -1);
					}
				}
				if ((cursorY == 1) && (inputResult == 0)) {
					if (isKeyDown(5) || isKeyDown(11)) {
						setText(labels[attrTable[44][1]], 7);
						cursorY = 2;
					}
					if (isKeyDown(18)) {
						setMenuState(5, 0);
						break;
					}
					if (isKeyDown(19)) {
						setMenuState(1, 0);
						entityCount = 0;
					}
					break;
				}
				if (cursorY == 2) {
					// A name is committed on key 18, or when key -22 arrives with keyDownHandled
					// set. An empty highlightedName leaves the stored label unchanged.
					if (isKeyDown(18)
						|| ((keyPressed == -22) && keyDownHandled)) {
						if (highlightedName.length() > 0) {
							labels[attrTable[44][1]] = highlightedName;
						}
						keyDownHandled = false;
					}
					// Result 2 from handleInput moves focus back to the list.
					if (inputResult == 2) {
						cursorY = 1;
					}
				}
				break;
			case 5:
				if (cursorY == 0) {
					layoutText(getString(168), Util.screenWidth >> 1, 120, 178,
							106, 0);
					queueMenus(4, -1);
					if ((entityCount & 2) == 0) {
						loadScript(1);
					}
					cursorY++;
				}
				if (isKeyDown(18) || isKeyDown(5) || isKeyDown(11)) {
					setMenuState(6, 0);
				}
				break;
			case 6:
				if (cursorY == 0) {
					// Opens the same name list as mode 4, but on entry 1 and with a different
					// value in attrTable[44][2].
					attrTable[44][2] = -1;
					attrTable[44][1] = 1;
					sprites2[9].measure(117);
					initMenu(44, Util.screenWidth >> 1, 92, true,
							(sprites2[9].measure(61)) + 2, 17);
					drawFlags |= 1;
					setText(labels[attrTable[44][1]], 7);
					cursorY = 2;
				}
				if (cursorY == 1) {
					queueMenus(1, 2);
				} else if (cursorY == 2) {
					if ((coins > 0) || ((coins == 0) && (cursorX > 0))) {
						queueMenus(1, 9);
					} else {
						queueMenus(3, -1);
					}
				}
				// Sub-step 4 commits the highlighted name on key 1 or 2 only while coins is
				// positive, and then returns to the list.
				if ((cursorY == 4)
					&& (isKeyDown(1) || isKeyDown(2) || ((keyPressed == -22) && keyDownHandled))) {
					if ((highlightedName.length() > 0) && (coins > 0)) {
						labels[attrTable[44][1]] = highlightedName;
					}
					cursorY = 1;
				}
				if ((cursorY == 1) && (inputResult == 0)) {
					handleMenuInput(menuIndex);
					if (isKeyDown(5) || isKeyDown(11)) {
						setText(labels[attrTable[44][1]], 7);
						cursorY = 2;
					} else if (isKeyDown(18)) {
						if ((entityCount & 4) == 0) {
							loadScript(2);
							queueMenus(-1, -1);
							// Sub-step 3 waits for script 2; mode 10 follows when the script
							// finishes and selectedItem is 2.
							cursorY = 3;
						} else {
							setMenuState(10, 0);
						}
					} else if (isKeyDown(19)) {
						setMenuState(1, 0);
						entityCount = 0;
					}
				} else if (cursorY == 2) {
					if (isKeyDown(18)
						|| ((keyPressed == -22) && keyDownHandled)) {
						if (highlightedName.length() > 0) {
							labels[attrTable[44][1]] = highlightedName;
						}
						keyDownHandled = false;
						cursorY = 1;
					}
					if (inputResult == 2) {
						cursorY = 1;
					}
				}
				if ((selectedItem == 2) && !runScript()) {
					setMenuState(10, 0);
				}
				break;
			case 7:
				if (cursorY == 0) {
					layoutText(getString(199), Util.screenWidth >> 1, 120, 178,
							106, 0);
					queueMenus(-1, -1);
					cursorY++;
					elapsedMillis = 0;
				}
				// Accumulates frame time so the message stays on screen for at least 2000 ms,
				// whatever the frame rate.
				elapsedMillis += frameDelta;
				if (elapsedMillis >= 2000) {
					setMenuState(8, 0);
					entityCount = 0;
				}
				break;
			case 8:
				if (cursorY == 0) {
					int oB = (sprites2[9].measure(61)) + 2;
					initMenu(47, Util.screenWidth >> 1, 140, true, oB, 3);
					slideOffset = (Util.screenHeight - 140)
						+ ((oB * visibleCount) >> 1);
					queueMenus(1, 2);
					cursorY++;
				}
				if (handleMenuInput(menuIndex)) {
					cursorY = 1;
				}
				if (cursorY == 1) {
					layoutText(getString(200 + attrTable[menuIndex][1]),
							(Util.screenWidth >> 1), 105, 178, 60, 0);
					cursorY++;
				}
				if (isKeyDown(18) || isKeyDown(5) || isKeyDown(11)) {
					// Options 0, 1 and 2 pass 2, 3 and 4 to daysBefore. stats[10] and stats[11]
					// both start from that result.
					stats[11] = daysBefore(attrTable[47][1] + 2, 0);
					stats[10] = stats[11];
					initGame();
				} else if (isKeyDown(19)) {
					setMenuState(1, 0);
					entityCount = 0;
				}
				break;
			case 9:
				if (cursorY == 0) {
					layoutText(getString(169), Util.screenWidth >> 1, 120, 178,
							106, 0);
					queueMenus(1, 2);
					cursorY++;
				}
				if (isKeyDown(18) || isKeyDown(5) || isKeyDown(11)) {
					initGame();
				} else if (isKeyDown(19)) {
					setMenuState(7, 0);
				}
				break;
			case 10:
				if (cursorY == 0) {
					if ((entityCount & 8) == 0) {
						loadScript(3);
					}
					layoutText(getString(144), Util.screenWidth >> 1, 120, 178,
							106, 0);
					queueMenus(-1, -1);
					cursorY++;
				}
				if (!runScript()) {
					setMenuState(11, 0);
					// Clears selectedItem so the mode 11 menu takes input until a script sets it
					// to 4.
					selectedItem = -1;
				}
				break;
			case 11:
				if ((cursorY == 0)) {
					initMenu(51, 110, 122, true,
						(sprites2[9].measure(61)) + 2, 17);
					attrTable[menuIndex][1] = 0;
					queueMenus(1, 2);
					cursorY++;
				}
				if ((selectedItem != 4) && (handleMenuInput(menuIndex))) {
					cursorY = 1;
				}
				if ((cursorY == 1)) {
					vars[15] = attrTable[menuIndex][1];
					layoutText(getString(145 + attrTable[menuIndex][1]), Util
						.screenWidth >> 1, 105, 178, 60, 0);
					cursorY++;
				}
				if (selectedItem != 4) {
					if (isKeyDown(18) || isKeyDown(5) || isKeyDown(11)) {
						barOffsetA = 0;
						armorLevel = 0;
						stats[2] = 300;
						stats[3] = 250;
						vars[15] = attrTable[menuIndex][1];
						// For example, choice 1 gives a budget of 300 * 100 = 30000 and offers of
						// {300, 200}.
						budget = layoutCoords[vars[15]][2] * 100;
						offers = new int[2];
						for (int n = 0; n < 2; n++) {
							offers[n] = layoutCoords[vars[15]][n];
						}
						loadSettings();
						if ((entityCount & 16) == 0) {
							loadScript(4);
							queueMenus(-1, -1);
						} else {
							setMenuState(7, 0);
						}
					} else if (isKeyDown(19)) {
						setMenuState(1, 0);
						entityCount = 0;
					}
				}
				if ((selectedItem == 4) && !runScript()) {
					setMenuState(7, 0);
				}
				break;
			default:
				break;
		}
		// Skips drawing on any frame where the mode left cursorY at 0.
		if (cursorY == 0) {
			return;
		}
		if ((flags == -1) || redraw) {
			for (actorIndex = firstActor; actorIndex != -1; actorIndex = actors[actorIndex].padP) {
				actors[actorIndex].update();
				if (actorIndex == firstActor) {
					// The background is drawn after the first actor updates but before any actor
					// draws, so it sits beneath all of them.
					Sprite.drawBackground(canvas, 0, 0, 0);
				}
				actors[actorIndex].draw();
			}
			fillGradientRect(canvas, 0, 74, Util.screenWidth, 65, 15, 0xf0b058,
				0);
			drawText(1, getString(160), Util.screenWidth >> 1, 3, 3);
			sprites2[9].draw(canvas, 117, Util.screenWidth >> 1,
				Util.screenHeight - sprites2[9].measure(117), 0, 0, 0);
			if ((mode == 0) || (mode == 1) || (mode == 2) || (mode == 4)
				|| (mode == 5) || (mode == 8) || (mode == 7) || (mode == 9)
				|| (mode == 3) || (mode == 10) || (mode == 11)) {
				drawTextBox();
			}
			// The easing steps for an offset of 100 are 50, 25, 12, 6, 3, 1 and 0, so the list
			// settles in seven frames.
			if ((mode == 2) || (mode == 8) || (mode == 3) || (mode == 11)) {
				drawSkills();
				// ease the slide-in offset toward zero
				slideOffset -= slideOffset + 1 >> 1;
			} else if ((mode == 4) || (mode == 6)) {
				if (cursorY == 2) {
					// The panel frame depends on focus: 115 while the name field is active, 61
					// otherwise.
					drawPanel(-1, 115, 0, boxX, boxY, 57);
				} else {
					drawPanel(-1, 61, 0, boxX, boxY, 57);
				}
				drawMenuItems(0, 0, 1);
				if (cursorY == 2) {
					drawInputBox(cursorX2, cursorY2, 7);
				}
				if (mode == 6) {
					sprites[2].x = boxX;
					sprites[2].y = cursorY2;
					initSprite(sprites[2]);
				}
				if (cursorY == 1) {
					drawText(1, getString(230), (Util.screenWidth >> 1), 160,
						3);
				}
			}
			if (mode == 8 || mode == 2) {
				// The price and option graphics wait until the list has finished sliding in.
				if (slideOffset == 0) {
					if ((mode == 2)) {
						int cX = 0;
						if ((attrTable[43][1] != 0)) {
							cX = -10;
						}
						drawText(1, "$" + prices[attrTable[43][1]], (Util
							.screenWidth >> 1)
							+ cX, 146, 3);
					}
					if ((mode == 8)) {
						int cX;
						int offsetX;
						// Each option picks two frame offsets, one for the left group and one for
						// the right: option 0 uses (1, 0), option 1 uses (2, 2), and option 2 uses
						// (0, 1).
						if ((attrTable[47][1] == 0)) {
							cX = 1;
							offsetX = 0;
						} else if ((attrTable[47][1] == 1)) {
							cX = 2;
							offsetX = 2;
						} else {
							cX = 0;
							offsetX = 1;
						}
						// The left group starts half the width of frame 84 left of centre. The
						// right group is moved a full frame 84 width further right.
						int oB = -((sprites2[9].measureWidth(84) >> 1));
						sprites2[9].draw(canvas, 84 + cX, (Util.screenWidth >> 1)
							+ oB, 146, 0, 0, 0);
						sprites2[9].draw(canvas, 90, (Util.screenWidth >> 1) + oB,
							146, 0, 0, 0);
						sprites2[9].draw(canvas, 87 + cX, (Util.screenWidth >> 1)
							+ oB, 146, 0, 0, 0);
						oB = oB + sprites2[9].measureWidth(84);
						sprites2[9].draw(canvas, 84 + offsetX, (Util.screenWidth >> 1)
							+ oB, 146, 0, 0, 0);
						sprites2[9].draw(canvas, 93, (Util.screenWidth >> 1) + oB,
							146, 0, 0, 0);
						sprites2[9].draw(canvas, 87 + offsetX,
							(Util.screenWidth >> 1) + oB, 146, 0, 0, 0);
					}
				}
				// For non-zero choices the "$" price is shifted 10 pixels left, and three frames
				// are drawn 10 pixels right of centre, with frame 92 or 91 picked by the choice.
				if ((mode == 2) && (attrTable[43][1] != 0)) {
					sprites2[9].draw(canvas, 84, (Util.screenWidth >> 1) + 10,
						146, 0, 0, 0);
					if ((attrTable[43][1] == 1)) {
						sprites2[9].draw(canvas, 92,
							(Util.screenWidth >> 1) + 10, 146, 0, 0, 0);
					} else {
						sprites2[9].draw(canvas, 91,
							(Util.screenWidth >> 1) + 10, 146, 0, 0, 0);
					}
					sprites2[9].draw(canvas, 87, (Util.screenWidth >> 1) + 10,
						146, 0, 0, 0);
				}
			} else if (mode == 11) {
				drawText(1, "$" + (layoutCoords[attrTable[menuIndex][1]][2]),
					(Util.screenWidth >> 1), 153, 3);
			}
			if (mode == 8) {
				sprites2[96].draw(canvas, 0 + attrTable[47][1],
					Util.screenWidth >> 1, 41, 0, 0, 0);
			}
			// Pending menus are drawn after everything else, so they always appear on top.
			showPendingMenus();
		}
	}
}
