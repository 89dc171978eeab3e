/*
 * Runs a set of setup screens as a per-frame state machine. updateNewGame first spreads loading
 * over five calls and shows a progress bar. After that it runs one branch per mode: mode selects
 * the current step, and cursorY counts sub-steps inside it, with 0 meaning first-frame setup.
 * setScreen and setMenuState reset those counters, so every screen or mode that is entered runs
 * its setup again. Menu choices are stored in shared static arrays and fields before initGame or a
 * script takes over, and drawing runs after the logic only when flags is -1 or redraw is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Util {
	private static boolean stateFlag;
	/**
	 * Indexed by fixed role: entry 11 is the slide-in picture of modes 11 and 17, and entry 12 is
	 * placed from scroll.
	 */
	private static Sprite sprites[] = new Sprite[25];

	/**
	 * Sheet cache indexed by resource slot 0..96; resourceFlags and resourceStates use the same
	 * index, so all three arrays must keep length 97.
	 */
	static SpriteSheet[] sprites2 = new SpriteSheet[97];

	/**
	 * Step counter for both runStageSetup and updateEnding; each call does the work for the
	 * current value and usually advances it, so one step runs per frame.
	 */
	private static int stage;
	/**
	 * Step counter within a mode: 0 runs that mode's one-time setup, higher values mark later
	 * steps.
	 */
	static int cursorY;
	private static int cursorX;
	/**
	 * Compared with 6 to skip menu input and with 29 to pick the exit path in updateMenu.
	 */
	static int screenId;
	/**
	 * A value of 25 sets introShown, and 25 or 6 sends updateStart's confirm to setScreen(6, 0).
	 */
	private static int phase;
	private static int mode;
	private static int lastMode;
	/**
	 * Bit value 1 skips the background fill and is set after the transition overlay is drawn. Bit
	 * value 2 enables input handling and actor drawing, and runFrame clears it at the end of every
	 * frame.
	 */
	static int flags;
	/**
	 * Game-wide values filled from the menus; for example, index 12 gets the chosen price and
	 * indices 10 and 11 get the daysBefore result in mode 8.
	 */
	static int stats[] = new int[33];
	private static int targetX;
	private static String labels[] = new String[5];
	private static byte scratch[] = new byte[5];
	/**
	 * Holds the text being entered, one byte per character; a zero byte marks an empty position,
	 * and the 16-byte size caps what setText can copy in.
	 */
	private static byte keyBuffer[] = new byte[16];
	private static String highlightedName;
	/**
	 * Gates the mode 4 and 6 input prompts: queueMenus(1, 9) is used while nameEnd is positive, or
	 * zero with cursorX above 0; otherwise queueMenus(3, -1) is used.
	 */
	private static int nameEnd;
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
	/**
	 * Index of the loaded script in entityOffsets; -1 when none is attached.
	 */
	static int selectedItem;
	/**
	 * Bitmask that decides whether script k is loaded: each loadScript(k) is skipped while bit
	 * 1<<k is set (script 0 uses bit 1, and so on up to script 5 with bit 32). Going back to mode
	 * 1 clears it.
	 */
	private static int entityCount;
	/**
	 * The row comes from vars[21]. Column 0 is how many words the reader skips per alternative,
	 * column 1 picks the alternative and guards entries, and column 2 holds flag bits for opcodes
	 * 34 and 35.
	 */
	private static byte attrTable[][];
	private static int menuIndex;
	/**
	 * Top-left of the menu box once initMenu has applied the centering or bottom-alignment shift.
	 */
	private static int boxX, boxY;
	private static int cursorX2, cursorY2;
	private static int visibleCount;
	private static int drawFlags;
	/**
	 * Vertical slide-in distance for the list modes; it is set when the menu opens and halved
	 * every drawn frame until it reaches 0.
	 */
	private static int slideOffset;
	/**
	 * Actors are stored in insertion order; each actor's next and prev hold indices into this
	 * array, forming a list sorted by priority whose ends are actorHead and actorTail.
	 */
	static Actor actors[] = new Actor[25];
	/**
	 * Index of the first actor in the actor list; -1 when there are none.
	 */
	private static int actorHead = -1;
	static int actorIndex;
	static int phase2;
	static int compactLayout;
	static int actorCount;
	/**
	 * Indices used here: 1 picks the sheet 88 variant, 7 is the reward threshold, 12 holds the
	 * unlocked difficulty, 16 indexes speedScale, and 17 receives the round grade 0, 1 or 2.
	 */
	static int vars[] = new int[54];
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
	 * Otherwise the old mode is kept in lastMode and cursorY goes back to 0, which makes the new
	 * mode run its first-frame setup.
	 */
	private static void setMenuState(int state, int sub) {
		if ((mode == state)) {
			return;
		}
		if (state == 1 || state == 17) {
			dirty = true;
		}
		lastMode = mode;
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

	private static void updateExtraContent() {
		// On its first call this shows string 26 once and moves stage forward, so the text is not
		// shown again on later frames.
		if (stage == 0) {
			ImageUtil.showText(Util.getText(26), 0);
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
			// Coming from screen 18 with the trail's score still to submit (quitRequested) leads to
			// screen 6 at stage 1, mode 5 and scene 22. Any other path leads to screen 6 from stage 0.
			if ((phase == 18) && quitRequested) {
				setScreen(6, 1);
				setMenuState(5, 0);
				enterScene(22, -1);
			} else {
				setScreen(6, 0);
			}
		}
		ImageUtil.flushCanvas(Util.graphics);
	}

	private void updateNewGame() {
		int inputResult = 0;
		// Loading takes one stage per call. The progress bar shows (stage - 1) * 100 / 4 after the
		// increment: 0, 25, 50 and 75 for the first four calls. The fifth call goes on to the menu
		// logic in the same frame.
		if (stage == 0) {
			clearActors();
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
			setMenuState(0, 0);
			// cursorY is reset here as well because setMenuState returns early when mode is
			// already 0.
			cursorY = 0;
			flags = -1;
		}
		if ((stage == 4) || Util.anyKeyPressed) {
			startEffect(0, 0, 1, 100, 15);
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
					layoutText(Util.getText(161), Util.screenWidth >> 1, 120, 178,
							106, 0);
					queueMenus(1, 2);
					if ((entityCount & 32) == 0) {
						loadScript(5);
					}
					runScript();
					for (actorIndex = actorHead; actorIndex != -1; actorIndex = actors[actorIndex].next) {
						actors[actorIndex].update();
						actors[actorIndex].draw();
					}
					cursorY++;
				}
				if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
					setMenuState(1, 0);
				} else if (Util.isKeyPressed(19)) {
					setScreen(6, 0);
					return;
				}
				break;
			case 1:
				if (cursorY == 0) {
					layoutText(Util.getText(163), Util.screenWidth >> 1, 120, 178,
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
					int oB = (sprites2[9].getBoundY(61)) + 2;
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
					layoutText(Util.getText(164 + attrTable[43][1]),
							(Util.screenWidth >> 1), 105, 178, 60, 0);
					vars[1] = attrTable[43][1];
					cursorY++;
				}
				if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
					setMenuState(3, 0);
					vars[1] = attrTable[43][1];
					stats[12] = prices[vars[1]];
				} else if (Util.isKeyPressed(19)) {
					setScreen(6, 0);
					return;
				}
				break;
			case 3:
				if (cursorY == 0) {
					int oB = (sprites2[9].getBoundY(61)) + 2;
					int offsetY = 0;
					if ((sprites2[9].getBoundY(117)) <= 70) {
						offsetY = 4;
					}
					initMenu(50, (Util.screenWidth >> 1), 140 + offsetY, true,
							oB, 3);
					slideOffset = (Util.screenHeight - 140)
						+ ((oB * visibleCount) >> 1);
					// Opens the menu with item 1 highlighted.
					attrTable[menuIndex][1] = 1;
					layoutText(Util.getText(162), (Util.screenWidth >> 1),
							105 - offsetY, 178, 106, 0);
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
						if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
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
						} else if (Util.isKeyPressed(19)) {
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
					layoutText(Util.getText(167), Util.screenWidth >> 1, 130, 178,
							40, 0);
					attrTable[44][2] = 1;
					attrTable[44][1] = 0;
					initMenu(44, Util.screenWidth >> 1, 100, true,
							(sprites2[9].getBoundY(61)) + 2, 17);
					drawFlags |= 1;
					setText(labels[attrTable[44][1]], 7);
					// Setup lands directly on sub-step 2, so the name field has focus first.
					// Sub-step 1 is list navigation.
					cursorY = 2;
				}
				if (cursorY == 1) {
					queueMenus(1, 2);
				} else if (cursorY == 2) {
					if ((nameEnd > 0) || ((nameEnd == 0) && (cursorX > 0))) {
						queueMenus(1, 9);
					} else {
						queueMenus(3, -1);
					}
				}
				if ((cursorY == 1) && (inputResult == 0)) {
					if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
						setText(labels[attrTable[44][1]], 7);
						cursorY = 2;
					}
					if (Util.isKeyPressed(18)) {
						setMenuState(5, 0);
						break;
					}
					if (Util.isKeyPressed(19)) {
						setMenuState(1, 0);
						entityCount = 0;
					}
					break;
				}
				if (cursorY == 2) {
					// A name is committed on key 18, or when key -22 arrives with keyDownHandled
					// set. An empty highlightedName leaves the stored label unchanged.
					if (Util.isKeyPressed(18)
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
					layoutText(Util.getText(168), Util.screenWidth >> 1, 120, 178,
							106, 0);
					queueMenus(4, -1);
					if ((entityCount & 2) == 0) {
						loadScript(1);
					}
					cursorY++;
				}
				if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
					setMenuState(6, 0);
				}
				break;
			case 6:
				if (cursorY == 0) {
					// Opens the same name list as mode 4, but on entry 1 and with a different
					// value in attrTable[44][2].
					attrTable[44][2] = -1;
					attrTable[44][1] = 1;
					sprites2[9].getBoundY(117);
					initMenu(44, Util.screenWidth >> 1, 92, true,
							(sprites2[9].getBoundY(61)) + 2, 17);
					drawFlags |= 1;
					setText(labels[attrTable[44][1]], 7);
					cursorY = 2;
				}
				if (cursorY == 1) {
					queueMenus(1, 2);
				} else if (cursorY == 2) {
					if ((nameEnd > 0) || ((nameEnd == 0) && (cursorX > 0))) {
						queueMenus(1, 9);
					} else {
						queueMenus(3, -1);
					}
				}
				// Sub-step 4 commits the highlighted name on key 1 or 2 only while nameEnd is
				// positive, and then returns to the list.
				if ((cursorY == 4)
					&& (Util.isKeyPressed(1) || Util.isKeyPressed(2) || ((keyPressed == -22) && keyDownHandled))) {
					if ((highlightedName.length() > 0) && (nameEnd > 0)) {
						labels[attrTable[44][1]] = highlightedName;
					}
					cursorY = 1;
				}
				if ((cursorY == 1) && (inputResult == 0)) {
					handleMenuInput(menuIndex);
					if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
						setText(labels[attrTable[44][1]], 7);
						cursorY = 2;
					} else if (Util.isKeyPressed(18)) {
						if ((entityCount & 4) == 0) {
							loadScript(2);
							queueMenus(-1, -1);
							// Sub-step 3 waits for script 2; mode 10 follows when the script
							// finishes and selectedItem is 2.
							cursorY = 3;
						} else {
							setMenuState(10, 0);
						}
					} else if (Util.isKeyPressed(19)) {
						setMenuState(1, 0);
						entityCount = 0;
					}
				} else if (cursorY == 2) {
					if (Util.isKeyPressed(18)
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
					layoutText(Util.getText(199), Util.screenWidth >> 1, 120, 178,
							106, 0);
					queueMenus(-1, -1);
					cursorY++;
					elapsedMillis = 0;
				}
				// Accumulates frame time so the message stays on screen for at least 2000 ms,
				// whatever the frame rate.
				elapsedMillis += Util.frameTime;
				if (elapsedMillis >= 2000) {
					setMenuState(8, 0);
					entityCount = 0;
				}
				break;
			case 8:
				if (cursorY == 0) {
					int oB = (sprites2[9].getBoundY(61)) + 2;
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
					layoutText(Util.getText(200 + attrTable[menuIndex][1]),
							(Util.screenWidth >> 1), 105, 178, 60, 0);
					cursorY++;
				}
				if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
					// Options 0, 1 and 2 pass 2, 3 and 4 to daysBefore. stats[10] and stats[11]
					// both start from that result.
					stats[11] = daysBefore(attrTable[47][1] + 2, 0);
					stats[10] = stats[11];
					initGame();
				} else if (Util.isKeyPressed(19)) {
					setMenuState(1, 0);
					entityCount = 0;
				}
				break;
			case 9:
				if (cursorY == 0) {
					layoutText(Util.getText(169), Util.screenWidth >> 1, 120, 178,
							106, 0);
					queueMenus(1, 2);
					cursorY++;
				}
				if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
					initGame();
				} else if (Util.isKeyPressed(19)) {
					setMenuState(7, 0);
				}
				break;
			case 10:
				if (cursorY == 0) {
					if ((entityCount & 8) == 0) {
						loadScript(3);
					}
					layoutText(Util.getText(144), Util.screenWidth >> 1, 120, 178,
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
						(sprites2[9].getBoundY(61)) + 2, 17);
					attrTable[menuIndex][1] = 0;
					queueMenus(1, 2);
					cursorY++;
				}
				if ((selectedItem != 4) && (handleMenuInput(menuIndex))) {
					cursorY = 1;
				}
				if ((cursorY == 1)) {
					vars[15] = attrTable[menuIndex][1];
					layoutText(Util.getText(145 + attrTable[menuIndex][1]), Util
						.screenWidth >> 1, 105, 178, 60, 0);
					cursorY++;
				}
				if (selectedItem != 4) {
					if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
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
						applyOffers();
						if ((entityCount & 16) == 0) {
							loadScript(4);
							queueMenus(-1, -1);
						} else {
							setMenuState(7, 0);
						}
					} else if (Util.isKeyPressed(19)) {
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
		if ((flags == -1) || Util.anyKeyPressed) {
			for (actorIndex = actorHead; actorIndex != -1; actorIndex = actors[actorIndex].next) {
				actors[actorIndex].update();
				if (actorIndex == actorHead) {
					// The background is drawn after the first actor updates but before any actor
					// draws, so it sits beneath all of them.
					Sprite.drawAll(Util.graphics, 0, 0, 0);
				}
				actors[actorIndex].draw();
			}
			fillGradientRect(Util.graphics, 0, 74, Util.screenWidth, 65, 15, 0xf0b058,
				0);
			drawText(1, Util.getText(160), Util.screenWidth >> 1, 3, 3);
			sprites2[9].drawGlyph(Util.graphics, 117, Util.screenWidth >> 1,
				Util.screenHeight - sprites2[9].getBoundY(117), 0);
			if ((mode == 0) || (mode == 1) || (mode == 2) || (mode == 4)
				|| (mode == 5) || (mode == 8) || (mode == 7) || (mode == 9)
				|| (mode == 3) || (mode == 10) || (mode == 11)) {
				drawMessage();
			}
			// The easing steps for an offset of 100 are 50, 25, 12, 6, 3, 1 and 0, so the list
			// settles in seven frames.
			if ((mode == 2) || (mode == 8) || (mode == 3) || (mode == 11)) {
				drawSelectMenu();
				// ease the slide-in offset toward zero
				slideOffset -= slideOffset + 1 >> 1;
			} else if ((mode == 4) || (mode == 6)) {
				if (cursorY == 2) {
					// The panel frame depends on focus: 115 while the name field is active, 61
					// otherwise.
					drawMenuRows(-1, 115, 0, boxX, boxY, 57);
				} else {
					drawMenuRows(-1, 61, 0, boxX, boxY, 57);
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
					drawText(1, Util.getText(230), (Util.screenWidth >> 1), 160,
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
						int groupX = -((sprites2[9].getBoundX(84) >> 1));
						sprites2[9].drawGlyph(Util.graphics, 84 + cX, (Util.screenWidth >> 1)
							+ groupX, 146, 0);
						sprites2[9].drawGlyph(Util.graphics, 90, (Util.screenWidth >> 1) + groupX,
							146, 0);
						sprites2[9].drawGlyph(Util.graphics, 87 + cX, (Util.screenWidth >> 1)
							+ groupX, 146, 0);
						groupX = groupX + sprites2[9].getBoundX(84);
						sprites2[9].drawGlyph(Util.graphics, 84 + offsetX, (Util.screenWidth >> 1)
							+ groupX, 146, 0);
						sprites2[9].drawGlyph(Util.graphics, 93, (Util.screenWidth >> 1) + groupX,
							146, 0);
						sprites2[9].drawGlyph(Util.graphics, 87 + offsetX,
							(Util.screenWidth >> 1) + groupX, 146, 0);
					}
				}
				// For non-zero choices the "$" price is shifted 10 pixels left, and three frames
				// are drawn 10 pixels right of centre, with frame 92 or 91 picked by the choice.
				if ((mode == 2) && (attrTable[43][1] != 0)) {
					sprites2[9].drawGlyph(Util.graphics, 84, (Util.screenWidth >> 1) + 10,
						146, 0);
					if ((attrTable[43][1] == 1)) {
						sprites2[9].drawGlyph(Util.graphics, 92,
							(Util.screenWidth >> 1) + 10, 146, 0);
					} else {
						sprites2[9].drawGlyph(Util.graphics, 91,
							(Util.screenWidth >> 1) + 10, 146, 0);
					}
					sprites2[9].drawGlyph(Util.graphics, 87, (Util.screenWidth >> 1) + 10,
						146, 0);
				}
			} else if (mode == 11) {
				drawText(1, "$" + (layoutCoords[attrTable[menuIndex][1]][2]),
					(Util.screenWidth >> 1), 153, 3);
			}
			if (mode == 8) {
				sprites2[96].drawGlyph(Util.graphics, 0 + attrTable[47][1],
					Util.screenWidth >> 1, 41, 0);
			}
			// Pending menus are drawn after everything else, so they always appear on top.
			showPendingMenus();
		}
	}

/**
 * Runs a shop screen and a text-entry field, and loads the game's data tables, all through static
 * state shared across frames. initGame sets up a run's starting gold, offers and budget once per
 * request, then opens screen 12. updateStore first spends five frames on staged loading behind a
 * progress bar. After that, each frame it steps a three-mode shop: mode 0 builds the offer mask,
 * mode 1 browses and buys, and mode 2 animates the gold counter or waits out a message. setText
 * arms the input field, then handleInput is polled each frame while drawInputBox draws the
 * blinking cursor. loadStage is driven step by step by the caller.
 */

   private static boolean paused;
   /**
    * Its ascent plus descent plus one pixel gives the row height openMenu passes on.
    */
   private static SpriteSheet font;
   /**
    * Part of each stat change still to be animated, with 8 fractional bits; updateStats drains it
    * towards zero.
    */
   static int[] counters = new int[33];
   /**
    * Steps left to finish draining the matching counters entry; adjustStat overwrites it on every
    * change.
    */
   private static int[] rates = new int[33];
   /**
    * Rows are addressed as slot minus 8, so slots 8 to 12 use rows 0 to 4 and slot 14 uses row 6.
    * Column 1 holding 6 marks a slot that the random slot pickers skip.
    */
   static int[][] bonusCounts = new int[9][3];
   /**
    * Actor indices; slots[0] is the actor moved with the direction keys in mode 17 and used to
    * center the view.
    */
   static byte[] slots = new byte[13];
   /**
    * scrollX and scrollY hold the camera position in fixed point with 8 fractional bits, set by
    * script commands 11 and 12.
    */
   static int scrollX;
   static int scrollY;
   private static boolean exitRequested;
   /**
    * Pools of string ids that chooseLabels draws from: cellTable for every row but 1, cellFlags
    * for row 1.
    */
   private static short[] cellTable;
   private static short[] cellFlags;
   private static String inputText;
   /**
    * Index of the last character in keyBuffer, not a count: handleInput keeps substring(0,
    * inputLength + 1), and the value is -1 when everything was stripped.
    */
   private static int inputLength;
   private static short[][] levelData;
   static int frame;
   private static int buttonCode;
   private static byte[] monthDays;
   /**
    * Bitmask of offered shop slots per level kind, indexed by levelData[currentLevel][1]; an entry
    * of -1 sets every bit, so all eight slots are offered.
    */
   private short[] offerMasks = new short[]{-1, -1, 68, 100, -1, -1, 76, -1, -1, 196, -1, -1, 68, -1, 69, 84, -1, 70, 68, -1, -1, -1, 68, 68};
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
   private static int offeredSlots;
   private static int offeredCount;
   private static int slotPrice;
   /**
    * Gold shown on screen, which mode 2 eases toward stats[12] rather than jumping straight to it.
    */
   private static int shownGold;
   private static int[] restoreValues = new int[4];
   private static int bonusAmount = -1;
   static int difficulty4;
   /**
    * Bar caps per upgrade level 0..2: weaponValues for stats[2] (barOffsetA), armorValues for
    * stats[3] (armorLevel). Level 0 is the cap a new game starts with.
    */
   private static int[] weaponValues = {300, 400, 500};
   private static int[] armorValues = {250, 350, 450};
   /**
    * Item codes per menu or strip. Menus use the low byte as a text id, and drawItemRow uses the
    * code as a frame index in sprites2[9].
    */
   private static short[][] codes;
   private static short[][] links;
   /**
    * Slide offsets read by drawItemRow, indexed by distance from the selection (0..2) and by a
    * column pair chosen from activeRank.
    */
   private static byte[][] mapAttrs;
   static int cursorY3;
   static int cursorZ;
   /**
    * Indexes itemInfo, is copied into vars[23] and is appended to visited on every level step.
    */
   static int currentLevel;
   private static byte[][] levelTable;
   static byte[][] spriteBanks;
   static byte[][] spriteAnims;
   static byte[] spriteIndex;
   /**
    * Holds four shorts per group: entries 0 and 1 are upper bounds and entries 2 and 3 the
    * matching lower bounds.
    */
   private static short[] jumpTable;
   private static int[][] levelOffsets;
   /**
    * Bit mask per action; selectAction takes an action only if it shares a bit with the request
    * and is not numerically larger.
    */
   private static short[] itemTable;
   private static short[][][] animTable;
   private static short[] chunkTable;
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
   private static byte[][] levelHeaders;
   private static byte[][] conditions;
   private static short[][] scripts2;
   private static short[][][] commandTable;
   private static byte[][] optionSlots;
   private static byte[][] itemData;
   /**
    * Counts ticks of the current `gameMode`; `enterScreen` resets it to 0.
    */
   private static long elapsedTicks;
   /**
    * While true, the tutorial shows its text, and the round update is skipped until a confirm key
    * is pressed.
    */
   private static boolean exitFlag;
   private static boolean keyPending;

   private void initGame() {
      // The random setup runs only while exitRequested is set and then clears it, so re-entering
      // without a new request keeps the run's gold and budget. For example, layout 0 gives offers
      // 240 and 200 and a budget of 280 * 100 = 28000.
      if (exitRequested) {
         vars[1] = Util.random(0, 3);
         stats[12] = prices[vars[1]];
         barOffsetA = 0;
         armorLevel = 0;
         stats[2] = 300;
         stats[3] = 250;
         int layout = Util.random(0, 3);
         budget = layoutCoords[layout][2] * 100;
         offers = new int[2];

         for (int index = 0; index < 2; index++) {
            offers[index] = layoutCoords[layout][index];
         }

         applyOffers();
         chooseLabels();
         // stats[10] and stats[11] both start from the same daysBefore result.
         stats[11] = daysBefore(Util.random(2, 5), 0);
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
      // updateNewGame reads the field's text as highlightedName and its last index as nameEnd.
      highlightedName = inputText;
      nameEnd = inputLength;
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
               if (keyBuffer[0] == 0) {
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
               if (inputLength == -1) {
                  inputLength = 0;
               }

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

         highlightedName = inputText;
         nameEnd = inputLength;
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

         font.measure(inputText);
         drawText(1, "_", x + SpriteSheet.maxLineWidth / 2 + offset, y + 3, 3);
      }
   }

   /**
    * Scans offeredSlots bit by bit, starting next to from and going up to 7 or down to 0, and
    * returns the first set bit or -1. With bits 1 and 4 set, a forward scan from 1 gives 4, and
    * from 4 it gives -1.
    */
   private static int findSlot(boolean forward, int from) {
      int bit;
      if (forward) {
         for(bit = from + 1; bit < 8; ++bit) {
            if ((offeredSlots & 1 << bit) != 0) {
               return bit;
            }
         }
      } else {
         for(bit = from - 1; bit >= 0; --bit) {
            if ((offeredSlots & 1 << bit) != 0) {
               return bit;
            }
         }
      }

      return -1;
   }

   private void updateStore() {
      int bit;
      // Loading is spread over frames, one stage per call, and stage 0 saves the kind and phase of
      // the actors in slots 5 and 6 before the lists are cleared. Stage 4 sets flags to -1 so the
      // first shop frame redraws everything.
      if (stage == 0) {
         restoreValues[0] = actors[slots[5]].flags;
         restoreValues[1] = actors[slots[5]].phase;
         restoreValues[2] = actors[slots[6]].flags;
         restoreValues[3] = actors[slots[6]].phase;
         clearActors();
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
         Util.closeArchive();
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
            // The general store comes before the first level (currentLevel -1) and takes kind 0.
            short levelKind = currentLevel < 0 ? 0 : levelData[currentLevel][1];
            // Counts the offered slots among bits 0 to 7 and starts on the lowest one. A mask of
            // 68 (64 + 4) offers slots 2 and 6, so offeredCount is 2 and animPhase is 2.
            offeredSlots = offerMasks[levelKind];
            offeredCount = 0;
            animPhase = -1;

            for(bit = 0; bit < 8; ++bit) {
               if ((offeredSlots & 1 << bit) != 0) {
                  if (animPhase == -1) {
                     animPhase = bit;
                  }

                  ++offeredCount;
               }
            }

            if (offeredCount > 1) {
               multiSlot = true;
            }

            // purchased is created once a game. At that point, slots 0 and 1 are dropped from the
            // mask (&= -2, &= -3) if barOffsetA is already 2, and slots 4 and 5 are dropped (&=
            // -17, &= -33) if armorLevel is 2.
            if (purchased == null) {
               purchased = new byte[8];
               if (barOffsetA == 2) {
                  offeredSlots &= -2;
                  offeredSlots &= -3;
               }

               if (armorLevel == 2) {
                  offeredSlots &= -17;
                  offeredSlots &= -33;
               }
            }

            shownGold = stats[12];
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
            } else {
               purchased[2] = 0;
            }

            if (bonusCounts[6][0] == stats[3]) {
               purchased[6] = 1;
            } else {
               purchased[6] = 0;
            }

            // Button 19 leaves the shop. It releases resource 91, switches music and sets vars[46]
            // to 2, which makes loadStage step 4 skip its first group of effects.
            if (Util.isKeyPressed(19)) {
               setResourceState(91, 2, 0, 1);
               flushPendingLoads();
               pauseMusic(0);
               playMusic(8);
               queueMenus(-1, -1);
               vars[46] = 2;
               setScreen(13, 0);
               return;
            }

            if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
               slotPrice = slotCosts[animPhase];
               shownGold = stats[12];
               if (purchased[animPhase] == 1) {
                  return;
               }

               // If there is not enough gold, a centred message appears, exitFlag is set and mode
               // 2 then waits for a key press.
               if (slotPrice > shownGold) {
                  showMessage(153, Util.screenWidth >> 1, Util.screenHeight >> 1, 64, Util.screenHeight, 1);
                  exitFlag = true;
                  elapsedTicks = 10L;
                  setMenuState(2, 0);
                  return;
               }

               startEffect(0, 8, 1, 100, 15);
               // stats[28] counts purchases, but the slot 2 and slot 6 buys, which add 50 to stat
               // 1 or stat 0, undo that increment.
               adjustStat(12, -slotPrice, 16);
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
               // at 2, and each writes its bar's cap from its table (stats[2] left, stats[3] right).
               // Buying slot 1 with barOffsetA 0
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

                  stats[3] = armorValues[armorLevel];
               }

               if (animPhase != 2 && animPhase != 6) {
                  purchased[animPhase] = 1;
               }

               setMenuState(2, 0);
            }

            // move between the offered slots, wrapping at either end
            if (offeredCount > 1 && (Util.keyHeld(12) || Util.keyHeld(4))) {
               // Forward wrap: when nothing lies above the current slot, scanning again from -1
               // starts at bit 0 and finds the lowest offered slot.
               animPhase = findSlot(true, animPhase);
               if (animPhase == -1) {
                  animPhase = findSlot(true, animPhase);
               }
            } else if (offeredCount > 1 && (Util.keyHeld(10) || Util.keyHeld(3))) {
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
            if (stats[12] != shownGold) {
               // Moves the displayed gold by the gap divided by rates[12], which must not be zero.
               // From 350 toward 151 with a rate of 4, the step is -199 / 4 = -49, giving 301.
               // Because the division truncates, small gaps can stop moving, so the snap below
               // finishes the count.
               shownGold += (stats[12] - shownGold) / rates[12];
            }

            // Returns to browsing once counters 0, 1 and 12 have all reached zero, unless the
            // insufficient-gold message is showing.
            if (!exitFlag && counters[1] == 0 && counters[0] == 0 && counters[12] == 0) {
               shownGold = stats[12];
               setMenuState(1, 0);
            }

            buttonCode = pollKeyAction();
            // While that message is showing, any key press dismisses it and returns to browsing.
            if (exitFlag && buttonCode > 0) {
               shownGold = stats[12];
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
            sprites2[90].drawGlyph(Util.graphics, 0, Util.screenWidth >> 1, 90, 0);
            sprites2[90].drawGlyph(Util.graphics, 1, Util.screenWidth >> 1, 90, 0);
            if (multiSlot) {
               sprites2[90].drawGlyph(Util.graphics, 2, 68, 38, 0);
               sprites2[90].drawGlyph(Util.graphics, 3, 155, 38, 0);
            }

            sprites2[90].drawGlyph(Util.graphics, 9, Util.screenWidth >> 1, 60, 0);
            sprites2[90].drawGlyph(Util.graphics, 10, 87, 134, 0);
            drawText(1, Util.getText(251), 69, 125, 20);
            drawText(1, Util.getText(252), 69, 134, 20);
            sprites2[90].drawGlyph(Util.graphics, 11, 136, 134, 0);
         }

         if (flags == -1 || flags == 1) {
            drawText(1, Util.getText(235 + 2 * animPhase), Util.screenWidth >> 1, 38, 3);
            sprites2[91].drawGlyph(Util.graphics, 0 + animPhase, Util.screenWidth >> 1, 60, 0);
            drawMessage();
            drawText(1, new StringBuffer().append("").append(stats[12]).toString(), 102, 125, 24);
            drawText(1, new StringBuffer().append("").append(slotCosts[animPhase]).toString(), 102, 134, 24);
            if (purchased[animPhase] == 1) {
               sprites2[91].drawGlyph(Util.graphics, 8, 121, 129, 0);
            } else {
               sprites2[9].drawGlyph(Util.graphics, 188, 136, 134, 0);
            }
         }

         if (exitFlag) {
            drawOverlay();
            drawText(1, Util.getText(27), Util.screenWidth >> 1, 194, 3);
         }

         // Because showPanel is set true just before the check, the HUD draws whenever flags is -1
         // or 2.
         showPanel = true;
         if ((flags == -1 || flags == 2) && showPanel) {
            drawHud(0, stats[1], counters[1], stats[2], bonusCounts[6][0], 1, stats[3]);
            sprites2[9].drawGlyph(Util.graphics, 6, Util.screenWidth >> 1, 0, 0);
            sprites2[9].drawGlyph(Util.graphics, 7, Util.screenWidth >> 1, 0, 0);
            Util.graphics.setColor(6575716);
            Util.graphics.fillRect(39, 14, 20, 7);
            Util.graphics.fillRect(161, 14, 20, 7);
            drawNumber(stats[5], 171, Util.screenHeight - 158, 3);
            drawNumber(shownGold, 47, Util.screenHeight - 158, 3);
         }

         showPendingMenus();
      }
   }

   private static void loadStage(int step) {
      switch(step) {
      case 0:
         Util.openArchive("/6");
         // Resources 0 to 60 of "/6" become the scripts array; the other tables are read by fixed
         // index, and index 84 is the minigames' difficultyTable.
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
         scriptConditions = (byte[][])Util.readResource(69);
         actionScripts = (short[][])Util.readResource(70);
         commandTable = (short[][][])Util.readResource(71);
         jumpTable = (short[])Util.readResource(74);
         itemData = (byte[][])Util.readResource(73);
         optionSlots = (byte[][])Util.readResource(72);
         levelData = (short[][])Util.readResource(83);
         difficultyTable = (int[][][])Util.readResource(84);
         levelOffsets = (int[][])Util.readResource(85);
         cellTable = (short[])Util.readResource(86);
         cellFlags = (short[])Util.readResource(87);
         itemTable = (short[])Util.readResource(88);
         chunkTable = (short[])Util.readResource(90);
         monthDays = (byte[])Util.readResource(93);
         Util.closeArchive();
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
         Util.closeArchive();
         return;
      case 5:
         Util.openArchive("/6");
         animTable = (short[][][])Util.readResource(89);
         Util.closeArchive();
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

/**
 * Runs one frame of the game loop. runFrame clips the screen and forces a full redraw on the first
 * frame or while busy. When bit value 2 of flags allows input, it reads a key, advances a
 * key-sequence unlock, and runs a countdown-driven state machine keyed on phase2 that resolves
 * turns through adjustStat and picks the next state with setState or runScript. It then updates
 * every actor in the list that starts at actorHead, keeps music channel 0 in step with
 * highlightIndex, calls updateMode, and paints the actors plus a transition overlay chosen by
 * bonusCount. Almost all state is static and shared, so flags, dirty and needsRedraw carry redraw
 * requests between frames and other code.
 */

    private static boolean active = true;

    private static boolean firstRun = true;

    static int recordPos;

    /**
     * Maps slot numbers to indexes into actors. Slots 8..12 and 14 are the ones the turn logic
     * touches.
     */
    static byte[] keyMap = new byte[35];

    /**
     * Last index into each difficultyTable[5][row]; zero also routes through the tutorial.
     */
    static int difficulty2;

    private static int[] table = new int[5];

    static int bonusPoints;

    private static int animalBufferE;

    /**
     * Per-index visibility flags built in updateEnding stage 0 from bonusCounts; unlike most state
     * here it is an instance field.
     */
    private boolean[] walkerAlive;

    /**
     * Keys that must arrive in order, tracked by cheatIndex, to set cheatEnabled.
     */
    private static int[] cheatSequence = new int[4];

    private static int cheatIndex;

    private static boolean cheatEnabled;

    /**
     * playerIndex is the slide offset, bonusCount holds the direction bit of the current stage,
     * and bonusTimer counts the ticks left in that stage.
     */
    private static int playerIndex;

    private static int bonusCount;

    private static int transitionDelay;

    private static int pendingEffect;

    private static boolean audioMuted;

    static int itemCount;

    /**
     * While it is -1, animals react to the player; otherwise animal 0 cannot finish resting.
     */
    private static int activeIndex;

    private static int animating;

    /**
     * Countdown that gates the phase2 state machine: it runs once the value is zero or below, and
     * -1 disables it.
     */
    static int hitFlag;

    /**
     * Actor holds the pending confirm (inputLatch bit 2) while a follower walks under a script
     * and this is 1. Bit 2 counts only while the confirm (bit 1) is pending, so the hold is always
     * meant: nothing changes it.
     */
    static int hitCount = 1;

    /**
     * Step counter for the current phase2 state, where 0 means the state's one-time entry work has
     * not run yet.
     */
    private static int bonus2;

    private static int lastMenu;

    static int bonusTotal;

    /**
     * Cursor into animTable[currentLevel] that the distance search only ever moves forward.
     */
    private static int pathIndex;

    /**
     * Script being run, or -1 when none is active; executeOps returns false at once in that case.
     */
    private static int focusId = -1;

    /**
     * Index of the running script in actionScripts, or -1 when none runs.
     */
    static int hoverSlot;

    static int actionId;

    private static boolean requestExit;

    static int bonus1;

    private static int highlightIndex;

    /**
     * Last highlightIndex seen, so a change of selection restarts the music even while a track is
     * still playing.
     */
    private static int lastSelection;

    private void runFrame() {
        // Every drawing call this frame is limited to the full screen, which undoes any clip left
        // by earlier painting.
        Util.graphics.setClip(0, 0, Util.screenWidth, Util.screenHeight);

        // Any nonzero bonusCount means a transition is in progress, so the whole screen is redrawn
        // every frame.
        if (bonusCount != 0)
            needsRedraw = true;

        // Setting all flag bits makes this frame skip the background fill and enables input and
        // actor drawing. A pending transition also restarts at playerIndex 0.
        if ((stage == 0) || Util.anyKeyPressed) {
            flags = 0xFFFFFFFF;
            dirty = true;
            needsRedraw = true;
            if (bonusCount != 0) {
                startTransition();
                playerIndex = 0;
            }
            stage++;
        }
        // For modes other than 12, 13, 15 and 18, input is re-enabled unless busy or in mode 16
        // with cursorY not at 2.
        if ((mode != 12) && (mode != 13) && (mode != 15) && (mode != 18))
            if ((mode == 12) || Util.anyKeyPressed || (mode == 16 && cursorY != 2))
                ;
            else
                flags |= 2;

        // Modes 12 and 13 never handle input here, even when the reset path set every flag bit.
        if ((mode != 12) && (mode != 13) && ((flags & 2) != 0)) {
            // A value of -1 means no key was pressed.
            int key = pollKeyAction();

            // advance the cheat key sequence
            if (key == cheatSequence[cheatIndex]) {
                // With a four-key sequence, four matching keys in a row take cheatIndex to 4,
                // which wraps it to 0 and enables the cheat. A wrong key resets progress without
                // being tested against the first entry, while -1 leaves progress unchanged.
                cheatIndex += 1;
                if (cheatIndex == cheatSequence.length) {
                    cheatIndex = 0;
                    cheatEnabled = true;
                }
            } else if (key != -1)
                cheatIndex = 0;
            // While key 16 is held, these values are rewritten on every frame, including column 0
            // of every bonusCounts row.
            if (cheatEnabled && Util.keyHeld(16)) {
                stats[5] = 5;
                stats[12] = 9999;
                stats[1] = 300;
                for (int i = 0; i < bonusCounts.length; i++)
                    bonusCounts[i][0] = 250;
            }
            // Only allowed when no item is selected. It empties stats[5] and jumps currentLevel to
            // 34.
            if (cheatEnabled && Util.keyHeld(17) && (selectedItem == -1)) {
                stats[5] = 0;
                currentLevel = 34;
            }
            if (cheatEnabled)
                System.out.println("cheat mode");

            // On each input frame before phases 1, 2 and 3 do their entry work, the menu state
            // follows difficulty4: 17 when it is 2, otherwise 1.
            if ((bonus2 == 0)
                    && ((phase2 == 1) || (phase2 == 3) || (phase2 == 2))) {
                if (difficulty4 != 2)
                    setMenuState(1, 0);
                else
                    setMenuState(17, 0);
            }

            // In phase 3, reaching 18 while animating loads script 33 once and re-arms the
            // countdown at 400, which delays the state machine.
            if ((phase2 == 3) && (hitFlag == 18) && (animating == 1)) {
                loadScript(33);
                animating = 0;
                hitFlag = 400;
            }

            // Only runs once the countdown has expired. Otherwise the countdown drops by one per
            // frame while positive, and holds in phase 3 while an item is selected.
            if ((hitFlag != -1) && (hitFlag <= 0)) {

                switch (phase2) {

                case 0:
                    // With a level set, state 1 is pushed. With no level (-1), event step 11 runs
                    // and screen 0 is shown.
                    if (currentLevel != -1)
                        setState(1, 0);
                    else {
                        runEventStep(11);
                        setScreen(0, true);
                    }
                    break;

                case 1:
                    // Outside difficulty 2 this only marks entry done, so nothing further happens
                    // in this phase here.
                    if (difficulty != 2) {
                        if (bonus2 == 0)
                            bonus2++;
                    } else {
                        setState(5, 0);
                        difficulty = 2;
                    }
                    break;

                case 2:
                    if (bonus2 == 0) {
                        // The first expiry loads script 34, resets sprites while ignoring any
                        // failure, and re-arms 50 frames. The next expiry pushes state 5.
                        loadScript(34);
                        try {
                            Sprite.flush();
                        } catch (final Exception e) {
                        }

                        hitFlag = 50;
                        bonus2++;
                        attrTable[activeIndex][2] = 0;
                    } else
                        setState(5, 0);

                    break;

                case 3:
                    if (bonus2 == 0) {
                        // Two-step wait: the first expiry re-arms 25 frames, and the second pushes
                        // state 5.
                        hitFlag = 25;
                        bonus2++;
                    } else
                        setState(5, 0);
                    break;

                case 4:
                    if (focusId != -1)
                        executeOps(7);
                    else
                        setState(difficulty, lastMenu);
                    break;

                case 5:

                    // The turn is resolved once, on entry. After that, every frame waits below for
                    // the counters and selections to clear.
                    if (bonus2 == 0) {

                        executeOps(4);

                        if ((difficulty == 2) || (difficulty == 3)
                                || (difficulty == 1)) {

                            // At difficulty 2 extra passes come from attrTable[10][1]. For
                            // example, 2 gives three passes, and l runs 1..3 for setSlotSpeed.
                            int iterations = 1;

                            if (difficulty == 2) {
                                iterations += attrTable[10][1];

                                stats[27]++;
                            }

                            for (int i = 0; i < iterations; i++) {

                                int l = i + 1;
                                int step = stats[9];

                                if (vars[4] == 2)
                                    step++;

                                int k2 = 0;

                                if ((difficulty == 2) || (difficulty == 1)) {

                                    // Each pass at difficulty 1 or 2 takes 2*step from stats[1].
                                    // For example, stats[9]=3 gives -6, and stats[10] gains 1.
                                    k2 = -2 * step;

                                    adjustStat(10, 1, 16);
                                    adjustStat(1, k2, 16);
                                    setSlotSpeed(16, l);
                                } else {

                                    // stats[7] falls back to stats[8] when it is zero, so dist1
                                    // stays 0 only if both are zero.
                                    if (stats[7] == 0)
                                        stats[7] = stats[8];

                                    // Band by bonusCounts[6][0]: below 83 is 0, 83..165 is 1, and
                                    // 166 or more is 2.
                                    int type;
                                    if (bonusCounts[6][0] < 83)
                                        type = 0;
                                    else if (bonusCounts[6][0] < 166)
                                        type = 1;
                                    else
                                        type = 2;

                                    int dist1 = 0;
                                    if (stats[7] != 0)
                                        dist1 = levelTable[type][stats[7] - 1];

                                    // Finds the first entry past the current position
                                    // itemInfo[level][0]-stats[5]. For example, 100-30=70 with an
                                    // entry at 78 gives dist2=8. When no entry is past it, dist2
                                    // is 0xFFFF.
                                    int j = pathIndex;
                                    int dist2;

                                    for (;; j++) {
                                        if (j >= animTable[currentLevel].length) {
                                            dist2 = 0xFFFF;
                                            break;
                                        }

                                        if (animTable[currentLevel][j][0] > itemInfo[currentLevel][0]
                                                - stats[5]) {
                                            pathIndex = j;
                                            dist2 = animTable[currentLevel][j][0]
                                                    - itemInfo[currentLevel][0]
                                                    + stats[5];
                                            break;
                                        }
                                    }

                                    int k5;
                                    // The move is the smallest of stats[5], dist1 and dist2, so
                                    // stats[5] cannot go below zero and the move stops exactly on
                                    // the next entry. For example, 30, 12 and 8 give k5=-8.
                                    if ((stats[5] <= dist1)
                                            && (stats[5] <= dist2))
                                        k5 = -stats[5];
                                    else if (dist2 <= dist1)
                                        k5 = -dist2;
                                    else
                                        k5 = -dist1;

                                    // For example, stats[7]=2 and step 3 give -9. vars[1]==2
                                    // replaces this with -2*step.
                                    k2 = -(stats[7] + 1) * step;

                                    if (vars[1] == 2)
                                        k2 = step * -2;

                                    adjustStat(5, k5, 16);
                                    adjustStat(10, 1, 16);
                                    adjustStat(1, k2, 16);
                                    setSlotSpeed(16, l);
                                }

                                // Cleared on every pass, so the actionId tested later comes only
                                // from calls made after the final clearing.
                                actionId = 0;

                                for (int i2 = 8; i2 <= 12; i2++)
                                    actors[keyMap[i2]].updateHealth();

                                actors[keyMap[14]].updateHealth();
                            }

                            if ((difficulty == 2) && (stats[1] > 0)) {

                                int chance;

                                // Chance is 5, 7 or 10 for one, two or three passes. For each slot
                                // whose column 1 is not 6, a chance at least the random value
                                // resets that column and the actor's timer.
                                if (iterations == 3)
                                    chance = 10;
                                else if (iterations == 2)
                                    chance = 7;
                                else
                                    chance = 5;

                                for (int l1 = 8; l1 <= 12; l1++)
                                    if ((bonusCounts[l1 - 8][1] != 6)
                                            && (chance >= Util.random(0, 10))) {
                                        bonusCounts[l1 - 8][1] = 0;
                                        actors[keyMap[l1]].cooldown = 0;
                                    }

                            }

                        }

                        bonus2++;
                    }

                    // The turn waits while counters 5, 1 or 10 are running or a focus, selection
                    // or hover is set. attrTable's entry is held at 0 only while counters 5 or 1
                    // run.
                    if ((counters[5] != 0) || (counters[1] != 0)
                            || (counters[10] != 0) || (focusId != -1)
                            || (selectedItem != -1) || (hoverSlot != -1)) {
                        if ((counters[5] != 0) || (counters[1] != 0))
                            attrTable[activeIndex][2] = 0;

                    } else {

                        // Once idle, the active entry is set to -1 and dirty forces a repaint.
                        attrTable[activeIndex][2] = -1;
                        dirty = true;

                        if ((difficulty == 2) || (difficulty == 1)) {

                            if (pendingEffect != 0) {
                                attrTable[activeIndex][2] = 0;
                                runScript(pendingEffect, 1);
                                pendingEffect = 0;
                            } else
                                setState(1, 0);

                        } else if (difficulty == 3) {

                            boolean justWon;

                            // vars[16] picks the win test. For 0 and 1, the level is past 1 and
                            // bonusCounts[6][0] is used up. For 2, either that count or stats[9]
                            // is zero. Any other value never wins.
                            switch (vars[16]) {

                            case 0:
                            case 1:
                                if ((currentLevel > 1) && (bonusCounts[6][0] <= 0))
                                    justWon = true;
                                else
                                    justWon = false;
                                break;

                            case 2:
                                if ((bonusCounts[6][0] > 0) && (stats[9] != 0))
                                    justWon = false;
                                else
                                    justWon = true;
                                break;

                            default:
                                justWon = false;
                                break;
                            }

                            // Priority order: the win script, then processStep when stats[5] is
                            // empty, then a pending effect, then the entry or action checks.
                            if (justWon)
                                runScript(53, 1);

                            else if (stats[5] == 0)
                                processStep(0);

                            else if (pendingEffect != 0) {
                                runScript(pendingEffect, 1);
                                pendingEffect = 0;
                            } else {
                                // An exact match means the move ended on the entry the search
                                // found, because k5 stops at dist2. That entry's trigger runs, or
                                // the state repeats.
                                if (animTable[currentLevel][pathIndex][0] == itemInfo[currentLevel][0]
                                        - stats[5]) {
                                    if (!runTrigger())
                                        setState(difficulty, 0);
                                } else {

                                    if (!audioMuted && (stats[1] <= 0))
                                        for (int k4 = 8; k4 <= 12; k4++)
                                            actors[keyMap[k4]].rollStatusEffect();

                                    if (actionId != 0)
                                        runScript(actionId, 1);
                                    else
                                        setState(difficulty, 0);
                                }
                            }

                            // The spawn check runs when stats[10] minus counters[10]>>8 is a
                            // multiple of 10. For example, 23-(768>>8)=20. It also needs stats[5]
                            // above 15 and no hover.
                            if (((stats[10]
                                    - (counters[10] >> 8))
                                    % 10 == 0)
                                    && stats[5] > 15
                                    && hoverSlot <= -1) {

                                // pick a random spawn among the eligible ones
                                int[] eligible = new int[14];
                                int eligibleCount = 0;
                                int chosen = -1;

                                for (int n = 0; n < 14; n++) {
                                    if (scriptReady(n)) {
                                        eligible[n] = 1;
                                        eligibleCount++;
                                    } else
                                        eligible[n] = 0;
                                }

                                // Eligible ids are packed into candidates and one is picked by
                                // randomRange. Every candidate is non-negative, so the first pick
                                // is taken.
                                if (eligibleCount > 0) {
                                    int[] candidates;
                                    int size;
                                    do {
                                        candidates = new int[eligibleCount];
                                        size = 0;
                                        for (int n = 0; n < eligible.length; n++)
                                            if (eligible[n] == 1)
                                                candidates[size++] = n;
                                    } while ((chosen = candidates[Util.random(0, size)]) < 0);
                                }

                                if (chosen >= 0)
                                    startScript(chosen);
                            }

                            // Runs on every idle frame at difficulty 3, whether or not a spawn was
                            // picked.
                            triggerSpawns();
                        }
                    }

                    break;

                case 7:
                    // Waits until transitionDelay reaches zero and bonusCount is 1 or 4, then
                    // restores the saved state and runs ops 8.
                    if ((transitionDelay == 0)
                            && ((bonusCount == 4) || (bonusCount == 1))) {
                        setState(difficulty, lastMenu);
                        executeOps(8);
                    }
                    break;

                case 8:

                    // Entry resets the screen and the menu once. The state is restored only after
                    // counters 10 and 1 both drain.
                    if (bonus2 == 0) {

                        setScreen(0, false);
                        setMenuState(1, 0);

                        attrTable[activeIndex][2] = 0;
                        bonus2++;
                    }

                    if ((counters[10] == 0) && (counters[1] == 0)) {
                        setState(difficulty, lastMenu);

                        // Screen choice by phase2: 4 also sets difficulty 1, 1 uses screen 0, and
                        // 3 uses screen stats[8].
                        if (phase2 == 4) {
                            setScreen(0, false);
                            difficulty = 1;
                        } else if (phase2 == 1)
                            setScreen(0, false);
                        else if (phase2 == 3)
                            setScreen(stats[8], false);

                        if ((bonus2 == 0)
                                && ((phase2 == 1) || (phase2 == 3) || (phase2 == 2)))
                            setMenuState(1, 0);
                        else {
                            setMenuState(lastMode, 0);
                        }

                        attrTable[activeIndex][2] = -1;
                        // For example, stats[7]=1 stores 2.
                        attrTable[3][1] = (byte) (3 - stats[7]);
                        dirty = true;
                    }
                    break;

                default:
                    break;
                }

            } else if ((hitFlag <= 0) || (phase2 == 3) && (selectedItem != -1))
                ;
            else
                hitFlag--;

            // Any screen other than 14 ends the whole frame here, skipping actor updates,
            // updateMode and painting.
            if (screenId != 14)
                return;
            // flag1 stays true while busy or in phase 7, so script-end handling below only follows
            // a step that returns false.
            boolean flag1 = true;

            if (!Util.anyKeyPressed)
                if (phase == 7) {
                }
                else
                {
                    flag1 = runScript();
                }

            if (!flag1) {
                // selectedItem 8 reloads script 9 instead of stopping. Items 31..33 also re-arm
                // the countdown at 6.
                if (selectedItem != 8) {
                    if ((selectedItem >= 31) && (selectedItem <= 33)) {
                        hitFlag = 6;

                    }
                    stopScript();
                    if ((vars[46] != 2) && (phase2 != 4))
                        executeOps(4);
                } else
                    loadScript(9);
            }

            // actorIndex is the shared static, so each update can see which actor is running.
            for (actorIndex = actorHead; actorIndex != -1; actorIndex = actors[actorIndex].next)
                actors[actorIndex].update();

            approachTarget();

            if (active) {
                boolean flag = false;

                if ((lastSelection != highlightIndex)) {
                    lastSelection = highlightIndex;
                    flag = true;
                }

                // Focus ids 27..29 pause channel 0 when it is idle or playing a track other than
                // 6. Otherwise music is managed only when not busy, or in mode 15 or 18, outside
                // phase 2 and modes 12 and 13.
                if ((focusId == 27) || (focusId == 28) || (focusId == 29)) {
                    if (!isMusicPlaying(0) || (getMusicId(0) != 6))
                        pauseMusic(0);
                } else if ((!Util.anyKeyPressed || (mode == 15) || (mode == 18))
                        && (phase2 != 2) && (mode != 12) && (mode != 13))
                    if (difficulty4 == 2) {
                        // At difficulty4 2 track 1 is kept playing, and sprites are reset first
                        // when a different track is still playing.
                        if (((getMusicId(0) != 1) || (getMusicId(0) == 1) && !isMusicPlaying(0))) {
                            if (isMusicPlaying(0) && (getMusicId(0) != 1))
                                try {
                                    Sprite.flush();
                                } catch (final Exception exception) {
                                }
                            startEffect(0, 1, 0, 100, 15);
                        }
                    } else if ((flag || (getMusicId(0) != highlightIndex) || ((getMusicId(0) == highlightIndex) && !isMusicPlaying(0))))
                        startEffect(0, highlightIndex, 0, 100, 15);
            }
        }

        // Runs even on frames without input, but screen 14 is checked again because updateMode may
        // change screenId.
        updateMode();
        if (screenId != 14)
            return;

        // vars[46] of 2 or 3 runs ops 5 once, then ends the frame without drawing.
        if ((vars[46] == 3) || (vars[46] == 2)) {
            executeOps(5);
            vars[46] = 0;
            return;
        }
        // One-shot request, cleared before ops 4 run so it fires only once.
        if (requestExit) {
            requestExit = false;
            executeOps(4);
        }

        // One-shot script id, cleared after it is started.
        if (animalBufferE != 0) {
            runScript(animalBufferE, 1);
            animalBufferE = 0;
        }

        // Skipped when bit value 1 is set, which happens on reset frames and after an overlay.
        if ((flags & 1) == 0)
            Util.setClip(Util.graphics, 0, 13, Util.screenWidth, Util.screenHeight - 13);

        // Actors are drawn when input is enabled outside modes 3, 11, 12 and 19, or whenever a
        // full redraw is pending.
        if ((((flags & 2) != 0) && (mode != 3) && (mode != 11)
                && (mode != 12) && (mode != 19)) || needsRedraw) {

            for (actorIndex = actorHead; actorIndex != -1; actorIndex = actors[actorIndex].next) {
                // Outside difficulty4 2, each actor is drawn 10 pixels lower and the shift is
                // undone afterwards. At difficulty4 2, all sprites are painted once before the
                // first actor.
                if(difficulty4 == 2)
                    Util.graphics.translate(0,0);
                else
                    Util.graphics.translate(0,10);
                if ((difficulty4 == 2) && (actorIndex == actorHead))
                    Sprite.drawAll(Util.graphics, 0, 0, 0);
                actors[actorIndex].draw();
                if(difficulty4 == 2)
                    Util.graphics.translate(0,0);
                else
                    Util.graphics.translate(0,-10);
            }
        }

        // paintScreen is skipped only when a full redraw is pending and flags is zero.
        if (!needsRedraw || flags != 0)
            paintScreen();

        if (needsRedraw)
            needsRedraw = false;

        Util.setClip(Util.graphics, 0, 0, Util.screenWidth, Util.screenHeight);

        // The overlay is drawn over the finished frame while a transition runs and not busy.
        if ((bonusCount != 0) && !Util.anyKeyPressed) {
            Util.graphics.setColor(0x000000);
            if (((bonusCount & 1) != 0) || ((bonusCount & 2) != 0))
                Util.drawCircleWipe((Util.screenWidth >> 1) - (400 >> 1), (Util.screenHeight >> 1) - (500 >> 1)
                        + 20, 400, 400, 90, playerIndex);
            else if (((bonusCount & 4) != 0) || ((bonusCount & 8) != 0)) {
                // Bits 4 or 8 close two half-screen bands by playerIndex. For example, height 320
                // and playerIndex 40 put the top band's lower edge at y=40 and the bottom band's
                // top at y=280.
                Util.fillRect(Util.graphics, 0, -(Util.screenHeight >> 1) + playerIndex, Util.screenWidth,
                        Util.screenHeight >> 1);
                Util.fillRect(Util.graphics, 0, Util.screenHeight - playerIndex, Util.screenWidth, Util.screenHeight >> 1);
            } else {

                Util.fillRect(Util.graphics, 0, 0, Util.screenWidth, Util.screenHeight);
            }
            // Bit value 1 makes the next frame skip the background fill, so the overlay stays
            // under the new frame.
            flags |= 1;
            dirty = true;
        }
        // Clears bit value 2, so input and actor drawing must be re-enabled on every frame.
        flags &= -3;
    }

/*
 * Runs two per-frame state machines that share the stage counter, and keeps the sprite-sheet cache
 * in sprites2 in step with per-slot request bytes. runStageSetup spreads loading work over
 * successive calls and draws a progress bar. It switches screen once loading is done and a key is
 * read. updateEnding does the same for a results screen, then plays scripted scenes, a timed
 * message roll and transitions until it resets the game. Callers never load or unload sheets
 * directly: they mark slots through setResourceState, and the work happens in the next
 * syncResources call, so a sheet may be used only after that call.
 */

	private static byte[] resourceFlags = new byte[97];

	private static byte[] resourceStates = new byte[97];

	private static int targetY;

	private static int battleTurn;

	private static int[] highScores = new int[5];

	private static int itemIndex;

	static int direction;

	private static int cursorMax;

	private static int activeFlag;

	static int difficulty3;

	private static boolean bossDefeated;

	private int aliveWalkers = 0;

	private int drawnWalkers = 0;

	private static String[] labels2;

	private static int animCounter;

	private static int bonusTimer;

	private static int score;

	/**
	 * Smallest remaining delay among running tracks after the last runScript call.
	 */
	static int hoverItem;

	private static int queuedPage;

	/**
	 * drawProgressBar redraws the message when this is one of the ids that drawHeader passes to
	 * showMessage; drawHeader sets it to -1 when it shows nothing.
	 */
	private static int eventId;

	private static short[] glyphs;

	private static int baseY2;

	private static int lineHeight;

	/**
	 * Sub-script last run. executeOps increments it before reading, so -1 means the next call runs
	 * sub-script 0.
	 */
	private static int pendingSubIndex;

	/**
	 * Read at the end of updateCategory to choose scene 21 over scene 3, then cleared so it fires
	 * once.
	 */
	private static boolean quitRequested;

	/**
	 * Each call handles one frame. Stages 0..3 do one setup job per frame, stage 4 waits for a
	 * key, stage 5 starts script 0, stage 6 plays it, and stage 7 waits for a confirm key. From
	 * stage 8 a message roll runs in which stage doubles as a tick counter. Several branches
	 * advance stage and fall straight into the next block in the same call.
	 */
	private void updateEnding() {
		int endFlag = 0;
		if (stage == 0) {
			// The score is computed once and recorded in the high-score list before any state is
			// cleared.
			insertHighScore(score = computeScore());
			focusId = -1;
			hoverSlot = -1;
			clearTempVars();
			audioMuted = false;
			try {
				Sprite.flush();
			} catch (Exception e1) {
			}
			resetResources();
			walkerAlive = new boolean[5];
			aliveWalkers = 0;
			drawnWalkers = 0;
			animCounter = 0;
			// Index i is visible unless bonusCounts[i][1] is 6. aliveWalkers then counts visible
			// entries among indices 2..4, so it ranges 0..3.
			for (int index = 0; index < 5; index++)
				walkerAlive[index] = bonusCounts[index][1] != 6;
			for (int index = 2; index < 5; index++) {
				if (walkerAlive[index])
					aliveWalkers++;
			}
			setLanguageIndex(1);
			drawHeader();
		} else if (stage == 1) {
			clearActors();
			loadStage(4, false);
		} else if (stage == 2) {
			// Requests palette 0 of sheets 9 and 63, plus sheet 90 with no palettes and flag 64 so
			// it is not compacted; syncResources must run before placeSprite can bind sheet 9.
			setResourceState(9, 1, 0, 1);
			setResourceState(63, 1, 0, 1);
			setResourceState(90, 1, 64, 0);
			syncResources();
			placeSprite(sprites[22], 9, 35, 0, 0);
		} else if (stage == 3) {
			difficulty3 = 2;
			(labels2 = new String[8])[0] = Util.getText(47 + vars[16]);
			labels2[1] = new StringBuffer().append("").append(stats[10] - stats[11]).toString();
			labels2[2] = new StringBuffer().append("").append(stats[6]).toString();
			labels2[3] = new StringBuffer().append("").append(stats[32]).toString();
			int shownTotal = computeTotals()[1];
			labels2[4] = new StringBuffer().append("").append(shownTotal).append("/5").toString();
			for (int k = 0; k < 3; k++)
				labels2[k + 5] = new StringBuffer().append("").append(stats[k + 29]).toString();
			Util.clearKeys();
			cursorY = 0;
			flags = -1;
		}
		// Stage 4 is never advanced here; only the key check below moves it to 5, which holds the
		// screen until the player presses something.
		if (stage <= 3)
			stage++;
		if (stage < 5) {
			// The percentage is stage*100/3, so stages 1, 2 and 3 show 33, 66 and 100.
			drawProgressBar(stage * 100 / 3, 150);
			drawText(1, Util.getText(287), 110, 22, 17);
			drawText(1, Util.getText(27), Util.screenWidth >> 1, 140, 17);
			if (stage == 4 && pollKeyAction() >= 0)
				stage++;
			return;
		}
		if (stage == 5) {
			loadScript(0);
			runScript();
			actorIndex = actorHead;
			// Walks the linked actor list through next until -1. The shared background is drawn
			// once, just before the first actor.
			while (actorIndex != -1) {
				if (actorIndex == actorHead)
					Sprite.drawAll(Util.graphics, 0, 0, 0);
				actors[actorIndex].update();
				actors[actorIndex].draw();
				actorIndex = actors[actorIndex].next;
			}
			setMenuState(11, 0);
			stage++;
		} else if (stage == 6) {
			buttonCode = pollKeyAction();
			if (!runScript()) {
				if (selectedItem == 1)
					loadScript(1);
				if (selectedItem == 0 && focusId == -1)
					runScript(58, 1);
				// Only key codes 18, 5 and 11 count as a confirm; any other positive code is
				// ignored here.
				if (buttonCode > 0 && (buttonCode == 18 || buttonCode == 5 || buttonCode == 11))
					executeOps(1);
			}
			approachTarget();
			updateMode();
			actorIndex = actorHead;
			drawnWalkers = 0;
			while (actorIndex != -1) {
				// Sheet-4 and sheet-3 actors are hidden unless walkerAlive[1] or walkerAlive[0] is
				// set. Sheet-5 actors are drawn only for the first aliveWalkers of them in list
				// order: with aliveWalkers 2, the third and later are skipped. drawnWalkers is reset
				// above so the count starts fresh each frame.
				if (actors[actorIndex].animId == 4 && !walkerAlive[1] || actors[actorIndex].animId == 3 && !walkerAlive[0]) {
					actorIndex = actors[actorIndex].next;
				} else if (actors[actorIndex].animId == 5 && drawnWalkers++ >= aliveWalkers) {
					actorIndex = actors[actorIndex].next;
				} else {
					actors[actorIndex].update();
					if (actorIndex == actorHead)
						Sprite.drawAll(Util.graphics, 0, 0, 0);
					actors[actorIndex].draw();
					actorIndex = actors[actorIndex].next;
				}
			}
			if (focusId == -1) {
				fillGradientRect(Util.graphics, 0, 100, Util.screenWidth, 65, 15, 15773784, 0);
				sprites2[9].drawGlyph(Util.graphics, 57, Util.screenWidth >> 1, Util.screenHeight - 23, 0);
				sprites2[9].drawGlyph(Util.graphics, 14, Util.screenWidth >> 1, Util.screenHeight - 23, 0);
				sprites2[9].drawGlyph(Util.graphics, 155, Util.screenWidth >> 1, Util.screenHeight - 23, 0);
				if (selectedItem == 1) {
					Util.graphics.setColor(0);
					// Closing letterbox: two black bars grow by 5 pixels a frame. Once animCounter
					// exceeds half the screen height, stage moves to 7 and the stage-7 block runs
					// in this same call.
					Util.graphics.fillRect(0, 0, Util.screenWidth, animCounter);
					Util.graphics.fillRect(0, Util.screenHeight - animCounter, Util.screenWidth, animCounter);
					if ((animCounter += 5) > Util.screenHeight / 2)
						stage++;
				}
			} else if (mode == 11 && (vars[38] & 4) != 0) {
				sprites2[9].drawGlyph(Util.graphics, 12, Util.screenWidth >> 1, 98, 0);
				sprites2[9].drawGlyph(Util.graphics, 13, Util.screenWidth >> 1, Util.screenHeight, 0);
				drawMessage();
				sprites[22].x = 203;
				sprites[22].y = baseY2 + 22;
				initSprite(sprites[22]);
				if (sprites2[44] != null) {
					sprites2[44].setColorIndex(vars[1]);
					sprites2[44].setColorIndex(vars[1]);
				}
				initSprite(sprites[11]);
			} else if (mode == 19) {
				fillGradientRect(Util.graphics, 0, 100, Util.screenWidth, 65, 15, 15773784, 0);
				sprites2[9].drawGlyph(Util.graphics, 57, Util.screenWidth >> 1, Util.screenHeight - 23, 0);
				sprites2[9].drawGlyph(Util.graphics, 14, Util.screenWidth >> 1, Util.screenHeight - 23, 0);
				sprites2[9].drawGlyph(Util.graphics, 155, Util.screenWidth >> 1, Util.screenHeight - 23, 0);
				sprites2[63].drawGlyph(Util.graphics, 13, Util.screenWidth >> 1, Util.screenHeight >> 1, 0);
				drawMessage();
				sprites[22].x = 162;
				sprites[22].y = baseY2 + 22;
				initSprite(sprites[22]);
			}
		}
		if (stage == 7) {
			// A confirm key enters the message roll. itemCount is 20 when ImageUtil reports extra
			// content, otherwise 19, and message 208 + itemIndex is shown first.
			if ((buttonCode = pollKeyAction()) == 18 || buttonCode == 5 || buttonCode == 11) {
				stage++;
				if (ImageUtil.hasExtraContent())
					itemCount = 20;
				else
					itemCount = 19;
				itemIndex = 0;
				showMessage(208 + itemIndex, Util.screenWidth >> 1, Util.screenHeight - 30, Util.screenWidth, 35, 1);
			}
			Util.graphics.setColor(0);
			Util.graphics.fillRect(0, 0, Util.screenWidth, Util.screenHeight);
			drawFinalResults();
			drawText(1, Util.getText(28), Util.screenWidth >> 1, 225, 3);
			queueMenus(4, -1);
		}
		if (stage >= 8) {
			stage++;
			// stage keeps counting up from 8. Every 25 ticks, or each frame key 18 is held,
			// queuedPage advances by lineHeight and stage drops back to 8. When queuedPage reaches
			// glyphs[0], the next message is shown.
			if (itemIndex <= itemCount && (stage % 25 == 0 || Util.isKeyPressed(18))) {
				// After the last message, the roll only waits; holding key 18 then ends the
				// sequence.
				if (itemIndex == itemCount) {
					if (Util.isKeyPressed(18))
						endFlag = 1;
				} else {
					stage = 8;
					if ((queuedPage += lineHeight) >= glyphs[0]) {
						itemIndex++;
						showMessage(208 + itemIndex, Util.screenWidth >> 1, Util.screenHeight - 30, Util.screenWidth, 35, 1);
						if (itemIndex == itemCount)
							queueMenus(44, -1);
					}
				}
			}
			// When the current script finishes, the code either starts a transition (no bonusCount
			// bits set) or, once bonusTimer is 0 with bit 1 or 4 set, loads the next script. Going
			// past script 13 ends the sequence.
			if (!runScript()) {
				if (bonusCount == 0)
					startTransition();
				else if (bonusTimer == 0 && ((bonusCount & 4) != 0 || (bonusCount & 1) != 0))
					if (++selectedItem > 13)
						endFlag = 1;
					else
						loadScript(selectedItem);
			}
			// On exit the game is reset and quitRequested set. The next screen is 26, after
			// reloading sheets 1, 63 and 9 with palette 0, or screen 4 when there is no extra
			// content.
			if (endFlag != 0) {
				try {
					Sprite.flush();
				} catch (Exception e1) {
				}
				resetGame();
				writeSave();
				quitRequested = true;
				if (ImageUtil.hasExtraContent()) {
					focusId = -1;
					hoverSlot = -1;
					try {
						Sprite.flush();
					} catch (Exception e1) {
					}
					clearTempVars();
					clearActors();
					resetResources();
					syncResources();
					setResourceState(1, 1, 0, 1);
					setResourceState(63, 1, 0, 1);
					setResourceState(9, 1, 0, 1);
					syncResources();
					try {
						Sprite.flush();
					} catch (Exception e1) {
					}
					loadStage(7);
					setScreen(26, 0);
					Util.clearKeys();
				} else
					setScreen(4, 0);
				return;
			}
			updateTransition();
			// Actors are drawn 20 pixels lower. The matching translate back must run before the
			// letterbox bars, or they and the HUD would be offset.
			Util.graphics.translate(0, 20);
			actorIndex = actorHead;
			while (actorIndex != -1) {
				// In this stage an actor of kind 5 marks where the shared background is drawn in
				// list order, instead of being updated itself.
				if (actors[actorIndex].kind == 5)
					Sprite.drawAll(Util.graphics, 0, 0, 0);
				else {
					actors[actorIndex].update();
					actors[actorIndex].draw();
				}
				actorIndex = actors[actorIndex].next;
			}
			Util.graphics.translate(0, -20);
			Util.graphics.setColor(0);
			Util.graphics.setClip(0, 0, Util.screenWidth, Util.screenHeight);
			// Fixed 50-pixel black bars at top and bottom frame the roll.
			Util.fillRect(Util.graphics, 0, 0, Util.screenWidth, 50);
			Util.fillRect(Util.graphics, 0, Util.screenHeight - 50, Util.screenWidth, 50);
			if (bonusCount != 0) {
				Util.graphics.setColor(0);
				// bonusCount bits choose the overlay. Bit 1 or 2 gives a circle wipe sized by
				// playerIndex, and bit 4 or 8 gives two half-screen shutters offset by
				// playerIndex. Any other nonzero value blacks out the whole screen.
				if ((bonusCount & 1) == 0 && (bonusCount & 2) == 0) {
					if ((bonusCount & 4) == 0 && (bonusCount & 8) == 0)
						Util.fillRect(Util.graphics, 0, 0, Util.screenWidth, Util.screenHeight);
					else {
						Util.fillRect(Util.graphics, 0, -(Util.screenHeight >> 1) + playerIndex, Util.screenWidth, Util.screenHeight >> 1);
						Util.fillRect(Util.graphics, 0, Util.screenHeight - playerIndex, Util.screenWidth, Util.screenHeight >> 1);
					}
				} else
					Util.drawCircleWipe((Util.screenWidth >> 1) - 200, (Util.screenHeight >> 1) - 200 - 50, 400, 400, 90, playerIndex);
			}
			drawMessage();
			showPendingMenus();
		}
	}

	/**
	 * Loading sequence of seven steps, one per call, with a progress bar of stage*100/6. Once
	 * stage passes 6 and a key is read, queuedPage is set to -1 and screen 14 is shown. stage
	 * keeps rising on later calls, but no branch matches it any more.
	 */
	private static void runStageSetup() {
		if (stage == 0) {
			eventId = -1;
			try {
				Sprite.flush();
			} catch (Exception e1) {
			}
			resetResources();
			audioMuted = false;
			silence();
			try {
				Sprite.flush();
			} catch (Exception e1) {
			}
		} else if (stage == 1) {
			setLanguageIndex(2);
			drawHeader();
		} else if (stage == 2) {
			clearActors();
			loadStage(vars[46], false);
			if (vars[46] == 0)
				loadStage(1);
			else
				loadStage(2);
		} else if (stage == 3) {
			syncResources();
			// Sheets were just reloaded, so every actor's sprite is pointed at the current
			// sprites2 entry for its sheetIndex, and every shadow at sheet 43. Without this,
			// actors would keep references to disposed sheets.
			actorIndex = actorHead;
			while (actorIndex != -1) {
				if (actors[actorIndex].sprite != null)
					actors[actorIndex].sprite.sheet = sprites2[actors[actorIndex].animId];
				if (actors[actorIndex].overlay != null)
					actors[actorIndex].overlay.sheet = sprites2[43];
				actorIndex = actors[actorIndex].next;
			}
		} else if (stage == 4) {
			loadStage(4);
			loadStage(5);
		} else if (stage == 5)
			loadStage(3);
		else if (stage == 6) {
			// vars[46] selects the area set up here. Area 0 picks animalBufferE from activeFlag
			// and phase, and phases 20..24 run event step 2 and set requestExit instead. In area
			// 2, phase 10 sets bossDefeated and a focus of 28 is queued when none is set.
			if (vars[46] == 0) {
				applyUnitEffect(4, 7, 0, 0, 1, 2);
				if (activeFlag == 1)
					animalBufferE = 57;
				else if (phase >= 20 && phase <= 24) {
					runEventStep(2);
					requestExit = true;
				} else
					animalBufferE = 30;
				clearSpawnSlots();
				triggerSpawns();
				updateItemFlags();
			} else if (vars[46] == 2) {
				if (phase == 10)
					bossDefeated = true;
				if (focusId == -1) {
					focusId = 28;
					pendingSubIndex = 3;
				}
				clearSpawnSlots();
			}
			activeFlag = 0;
			setState(0, 0);
			setMenuState(0, 0);
		}
		drawProgressBar(stage * 100 / 6, 150);
		if (++stage > 6 && pollKeyAction() >= 0) {
			queuedPage = -1;
			setScreen(14, 0);
		}
	}

	/**
	 * Calls syncResources at least once and repeats it for as long as bonusAmount is not -1.
	 */
	private static void flushPendingLoads() {
		do
			syncResources();
		while (bonusAmount != -1);
	}

	// resourceFlags: low two bits request (1 = load, 2 = unload), bit 2 = loaded.
	// resourceStates: low nibble = loaded palettes, high nibble = requested palettes.
	static void syncResources() {
		// First pass: handles unload requests. Each requested palette that is loaded is freed, and
		// both its loaded and requested bits are cleared. If no palette is left loaded, the sheet
		// is disposed and the slot fully cleared; otherwise only the request bits are dropped.
		for (int res = 0; res < 97; res++)
			if ((resourceFlags[res] & 3) == 2) {
				for (int bit = 0; bit < 4; bit++)
					if ((resourceStates[res] & 1 << bit + 4) != 0) {
						if ((resourceStates[res] & 1 << bit) != 0)
							sprites2[res].releaseImage(bit, -1);
						resourceStates[res] &= ~(1 << bit);
						resourceStates[res] &= ~(1 << bit + 4);
					}
				if ((resourceStates[res] & 0xf) == 0) {
					sprites2[res].releaseData();
					sprites2[res] = null;
					resourceFlags[res] = 0;
					System.gc();
					Thread.yield();
				} else
					resourceFlags[res] &= ~3;
			}
		int needBitmaps = 0;
		for (int res = 0; res < 97; res++) {
			// Second pass: creates and reads each sheet requested for loading whose slot is empty.
			// Entry number equals slot number in archive "/4".
			if (((resourceFlags[res] & 3) == 1) && (sprites2[res] == null)) {
				Util.openArchive("/4");
				if (res == 3 || res == 7 || res == 16 || res == 81 || res == 88 || res == 44)
					needBitmaps = 1;
				if (sprites2[res] == null)
					sprites2[res] = new SpriteSheet();
				if (sprites2[res].frameTable == null)
					sprites2[res].load(Util.readEntry(res), 0);
			}
		}
		Util.closeArchive();
		// Sheets 3, 7, 16, 81, 88 and 44 take three palette chunks each from archive "/8", in that
		// slot order, at entries 0..2, 3..5 and so on up to 15..17. Every one of them that is
		// present is refilled, not only the newly loaded one.
		if (needBitmaps != 0) {
			Util.openArchive("/8");
			if (sprites2[3] != null) {
				byte[] chunk0 = (byte[]) Util.readEntry(0);
				sprites2[3].setPaletteData(0, chunk0);
				byte[] chunk1 = (byte[]) Util.readEntry(1);
				sprites2[3].setPaletteData(1, chunk1);
				byte[] chunk2 = (byte[]) Util.readEntry(2);
				sprites2[3].setPaletteData(2, chunk2);
			}
			if (sprites2[7] != null) {
				byte[] chunk0 = (byte[]) Util.readEntry(3);
				sprites2[7].setPaletteData(0, chunk0);
				byte[] chunk1 = (byte[]) Util.readEntry(4);
				sprites2[7].setPaletteData(1, chunk1);
				byte[] chunk2 = (byte[]) Util.readEntry(5);
				sprites2[7].setPaletteData(2, chunk2);
			}
			if (sprites2[16] != null) {
				byte[] chunk0 = (byte[]) Util.readEntry(6);
				sprites2[16].setPaletteData(0, chunk0);
				byte[] chunk1 = (byte[]) Util.readEntry(7);
				sprites2[16].setPaletteData(1, chunk1);
				byte[] chunk2 = (byte[]) Util.readEntry(8);
				sprites2[16].setPaletteData(2, chunk2);
			}
			if (sprites2[81] != null) {
				byte[] chunk0 = (byte[]) Util.readEntry(9);
				sprites2[81].setPaletteData(0, chunk0);
				byte[] chunk1 = (byte[]) Util.readEntry(10);
				sprites2[81].setPaletteData(1, chunk1);
				byte[] chunk2 = (byte[]) Util.readEntry(11);
				sprites2[81].setPaletteData(2, chunk2);
			}
			if (sprites2[88] != null) {
				byte[] chunk0 = (byte[]) Util.readEntry(12);
				sprites2[88].setPaletteData(0, chunk0);
				byte[] chunk1 = (byte[]) Util.readEntry(13);
				sprites2[88].setPaletteData(1, chunk1);
				byte[] chunk2 = (byte[]) Util.readEntry(14);
				sprites2[88].setPaletteData(2, chunk2);
			}
			if (sprites2[44] != null) {
				byte[] chunk0 = (byte[]) Util.readEntry(15);
				sprites2[44].setPaletteData(0, chunk0);
				byte[] chunk1 = (byte[]) Util.readEntry(16);
				sprites2[44].setPaletteData(1, chunk1);
				byte[] chunk2 = (byte[]) Util.readEntry(17);
				sprites2[44].setPaletteData(2, chunk2);
			}
			Util.closeArchive();
		}
		// Third pass: builds frames for each requested palette not yet loaded, then marks it
		// loaded and clears its request bit.
		for (int res = 0; res < 97; res++) {
			if ((resourceFlags[res] & 3) != 1)
				continue;
			for (int bit = 0; bit < 4; bit++) {
				if ((resourceStates[res] & (1 << (bit + 4))) != 0) {
					if ((resourceStates[res] & (1 << bit)) == 0) {
						if (res == 3) {
							// Sheet 3 builds every frame except the last four, plus one of those
							// four picked by palette. With frameCount 20 and bit 2, that is frames
							// 0..16 and frame 19.
							sprites2[res].loadPage(bit, 0, sprites2[res].frameCounts.length - 1 - 3, -1);
							sprites2[res].loadPage(bit, sprites2[res].frameCounts.length - 3 + bit, sprites2[res].frameCounts.length - 3 + bit, -1);
						} else if (res == 7) {
							// Sheet 7 always builds frames 0..7. vars[15] 0, 1 or 2 adds the pair
							// 8-9, 10-11 or 12-13, and difficulty4 1 adds all three pairs.
							sprites2[res].loadPage(bit, 0, 7, -1);
							if (difficulty4 == 1 || vars[15] == 0) {
								sprites2[res].loadPage(bit, 8, 8, -1);
								sprites2[res].loadPage(bit, 9, 9, -1);
							}
							if (difficulty4 == 1 || vars[15] == 1) {
								sprites2[res].loadPage(bit, 10, 10, -1);
								sprites2[res].loadPage(bit, 11, 11, -1);
							}
							if (difficulty4 == 1 || vars[15] == 2) {
								sprites2[res].loadPage(bit, 12, 12, -1);
								sprites2[res].loadPage(bit, 13, 13, -1);
							}
						} else if (res == 44) {
							// Sheet 44 builds frames 0..2 plus a set chosen by vars[1]: 3, 4, 8 or
							// 5, 6, 8 or 5, 6, 7.
							sprites2[res].loadPage(bit, 0, 2, -1);
							if (vars[1] == 0) {
								sprites2[res].loadPage(bit, 3, 3, -1);
								sprites2[res].loadPage(bit, 4, 4, -1);
								sprites2[res].loadPage(bit, 8, 8, -1);
							} else if (vars[1] == 1) {
								sprites2[res].loadPage(bit, 5, 5, -1);
								sprites2[res].loadPage(bit, 6, 6, -1);
								sprites2[res].loadPage(bit, 8, 8, -1);
							} else if (vars[1] == 2) {
								sprites2[res].loadPage(bit, 5, 5, -1);
								sprites2[res].loadPage(bit, 6, 6, -1);
								sprites2[res].loadPage(bit, 7, 7, -1);
							}
						} else
							sprites2[res].loadPage(bit, 0, -1, -1);
						if ((resourceFlags[res] & 0x20) != 0)
							sprites2[res].setColorIndex(bit);
					}
					resourceStates[res] |= (1 << bit);
					resourceStates[res] &= ~(1 << (bit + 4));
				}
			}
			// Flag 0x40 leaves the sheet uncompacted. Otherwise it is compacted and a garbage
			// collection is requested.
			if ((resourceFlags[res] & 0x40) == 0) {
				(sprites2[res]).clearAtlas();
				System.gc();
				Thread.yield();
			}
			// The slot ends in the loaded state with no pending request. The repaint and
			// serviceRepaints after each sheet let the screen update during a long load.
			resourceFlags[res] &= ~3;
			resourceFlags[res] |= 4;
			GloftOTGR.game.repaint();
			GloftOTGR.game.serviceRepaints();
		}
	}

	/**
	 * Requests unload of all four palettes in every slot. Slots that were never loaded only lose a
	 * pending load request.
	 */
	private static void resetResources() {
		for (int res = 0; res < 97; res++)
			setResourceState(res, 2, 0, 15);
	}

	/**
	 * state 1 requests loading the palettes in mask, and state 2 requests unloading them. extra
	 * ORs in option flags such as 0x20 or 0x40. A load of palettes that are all already loaded
	 * only cancels any pending unload, and an unload of a sheet that is not loaded only cancels
	 * any pending load.
	 */
	static void setResourceState(int res, int state, int extra, int mask) {
		if (state == 1) {
			// Nonzero when some palette in mask is not yet loaded. With loaded nibble 0x1 and mask
			// 1 the result is 0, so the call returns early.
			int bits = (~(resourceStates[res] & 0xf) & mask) != 0 ? 1 : 0;
			if ((resourceFlags[res] & 4) != 0 && bits == 0) {
				if ((resourceFlags[res] & 2) != 0)
					resourceFlags[res] &= ~2;
				return;
			}
		} else if (state == 2 && (resourceFlags[res] & 4) == 0) {
			if ((resourceFlags[res] & 1) != 0)
				resourceFlags[res] &= ~1;
			return;
		}
		resourceFlags[res] &= ~3;
		// The loaded bit 4 survives. The requested nibble becomes mask and the loaded nibble
		// survives too. For a fresh slot, state 1 with mask 1 gives flags 1 and states 0x10.
		resourceFlags[res] = (byte) (state | resourceFlags[res] & 4 | extra);
		resourceStates[res] = (byte) (mask << 4 | resourceStates[res] & 0xf);
	}

	static void placeSprite(Sprite sprite, int index, int frame, int x, int y) {
		// Binds the cached sheet at slot index, so that slot must already be loaded by
		// syncResources.
		sprite.setSheet(sprites2[index]);
		sprite.setAnimation(frame, -1);
		sprite.x = x;
		sprite.y = y;
	}

	private static void initSprite(Sprite sprite) {
		// Advances the animation by the frame delta and paints it; it is called every frame, not
		// only once.
		sprite.update(Util.frameTime);
		sprite.paint();
	}

	private static void setLanguageIndex(int index) {
		// cursorMax remembers the last string table index loaded from "/EN", so a table is
		// reloaded only when the index changes.
		if (cursorMax != index) {
			cursorMax = index;
			Util.loadStrings("/EN", index);
		}
	}

/*
 * Loads a stage from the "/7" resource and holds the result in shared static fields. loadStage
 * optionally rebuilds the actor list from one block, then scans the stage's entity block to record
 * where each entity record starts and to size the per-entity buffers. For some stages it also
 * builds a tile map with Sprite.loadLayers and points Actor's bounds and the camera at it.
 * Util.finishLoad always runs last. Two helpers draw strings and numbers with the shared font
 * sheet.
 */

	
	private static int layerCount;
	
	/**
	 * Raw entity block for the current stage; the offsets in entityOffsets point into this array.
	 */
	private static byte[] levelBytes;
	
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
	
	static int rowCount;
	
	static byte[] mapTiles;
	
	static byte[] mapCells;
	
	/**
	 * For stage 6 this has the same length as mapCells, with every entry set to -1.
	 */
	static byte[] cellGrid;
	
	static Actor hero;
	
	private static void loadStage(final int stage, final boolean skipMain) {
		GameState.difficulty4 = stage;
		
		// If monthOf returns 11, this gives (11 + 1) / 4 = 3.
		GameState.rowCount = (monthOf(GameState.stats[10]) + 1) / 4;
		
		Util.openArchive("/7");
		
		if (!skipMain) {
			GameState.clearActors();
			
			final byte[] records = Util.readEntry(0 + stage);
			
			// the Actor constructor reads its record from the current position
			recordPos = 0;
			// The loop ends only once recordPos reaches the block length, so each new Actor must
			// move recordPos past its own record.
			while (recordPos < records.length) {
				new Actor(records);
			}
		}
		
		int m = 0;
		
		final byte[] bytes = GameState.levelBytes = Util.readEntry(7 + stage);
		
		int k = 0;
		
		GameState.entityOffsets = new int[GameState.layerCount =
		                                  bytes[k++]] [];
		
		// walk the entity records to find their offsets and the largest layer
		for (int j = 0; j < GameState.layerCount; j++) {
			final int n;
			// m ends as the largest entity count of any layer.
			if ((n = bytes[k++]) > m) {
				m = n;
			}
			
			GameState.entityOffsets[j] = new int[n];
			
			for (int i = 0; i < n; i++) {
				GameState.entityOffsets[j][i] = (short)k;

				// Each record starts with a type byte and one more byte; type 2 adds two bytes and
				// type 3 adds one.
				final int t = bytes[k++];
				k++;
				switch (t) {
				case 2:
					k += 2;
					break;
					
				case 3:
					++k;
					break;
				}
				
				final int groupCount = bytes[k++];
				// Each group has two bytes, then an unsigned command count (0 to 255). Each
				// command is an opcode byte followed by a fixed number of operand bytes; an opcode
				// not listed has no operands.
				for (int i2 = 0; i2 < groupCount; ++i2) {
					k += 2;
					final int commandCount = bytes[k++] & 0xFF;
					for (int i3 = 0; i3 < commandCount; ++i3) {
						switch (bytes[k++] & 0xFF) {
						case 101:
							k += 3;
							break;
							
						case 102:
							k += 3;
							break;

						case 103:
							k += 2;
							break;

						case 104:
							k += 2;
							break;

						case 105:
							k++;
							break;

						case 106:
							k++;
							break;

						case 107:
							k++;
							break;

						case 11:
							k += 4;
							break;

						case 12:
							k += 4;
							break;

						case 13:
							k += 5;
							break;

						case 21:
							k += 4;
							break;

						case 22:
							k++;
							break;

						case 23:
							k++;
							break;

						case 24:
							k++;
							break;

						case 31:
							k += 4;
							break;

						case 32:
							k++;
							break;

						case 34:
							k += 3;
							break;

						case 35:
							k += 5;
							break;

						case 36:
							k += 7;
							break;

						case 37:
							k++;
							break;

						case 38:
							k += 3;
							break;

						case 39:
							k += 5;
							break;

						case 41:
							k += 4;
							break;

						case 42:
							k++;
							break;

						case 43:
							k++;
							break;

						case 44:
							k++;
							break;
						}
					}		
				}
			}
		}
		
		// The per-entity buffers are sized to the largest layer, so they can hold any single
		// layer.
		GameState.flags2 = new byte[m];
		GameState.spriteData = new byte[m];
		GameState.actorIds = new short[m];
		GameState.extras = new byte[m];
		
		GameState.frameOffsets = new short[m];
		GameState.frameDelays = new short[m];
		
		GameState.hitFlags = new byte[m];
		
		GameState.entityCount = 0;
		
		if (stage == 6) {
			// Each map uses three consecutive blocks (layout, cells, extra), so difficulty2 = 2
			// reads blocks 20, 21 and 22.
			final int block = 14 + GameState.difficulty2 * 3;
			
			Sprite.setViewport(Actor.mapWidth, Actor.mapHeight, GameState.sprites2[80].getBoundX(0), GameState.sprites2[80].getBoundY(0));
			
			final byte[] layout = Util.readEntry(block);
			final byte[] cells = Util.readEntry(block + 1);
			
			GameState.mapCells = cells;
			
			GameState.cellGrid = new byte[cells.length];
			for (int c = 0; c < GameState.cellGrid.length; ++c) {
				GameState.cellGrid[c] = -1;
			}
			
			final byte[] extra = Util.readEntry(block + 2);
			GameState.mapTiles = Util.readEntry(44);
			
			Sprite.loadLayers(0, layout, cells, extra, GameState.sprites2[80], true, 16, 0, 0);
			
			// The actor bounds cover the whole loaded map, taken from the map's size in
			// layerInfo.
			Actor.boundsX = 0;
			Actor.boundsY = 0;
			Actor.boundsWidth = Sprite.layerInfo[0][4];
			Actor.boundsHeight = Sprite.layerInfo[0][5];	
			Sprite.setCamera(0, GameState.hero.positions[0][0] >> 8, GameState.hero.positions[0][1] >> 8);
		}
		
		// Stages 1, 2 and 4 load maps from blocks 45, 48 and 51, each a three-block group; other
		// stages besides 6 load no map.
		if (stage == 1) {
			loadLevel(0, 45, 92);
		}
		
		if (stage == 2) {
			loadLevel(0, 48, 92);
		}
		
		if (stage == 4) {
			loadLevel(0, 51, 92);
		}
		
		// Runs after all blocks for the stage are loaded.
		Util.closeArchive();
	}
	
	private static void loadLevel(final int layer, final int block, final int sheet) {
		setResourceState(92, 1, 0, 1);
		
		syncResources();
		
		// "/7" is selected again after the sync so that the loadBlock calls below read from it.
		Util.openArchive("/7");
		Sprite.setViewport(Actor.mapWidth, Actor.mapHeight, 11, 11);
		
		byte[] map = Util.readEntry(block);
		GameState.mapCells = Util.readEntry(block + 1);
		byte[] extra = Util.readEntry(block + 2);
		
		Sprite.loadLayers(0, map, GameState.mapCells, extra, GameState.sprites2[92], true, 16, 0, 0);
		
		Actor.boundsX = 0;
		Actor.boundsY = 0;
		Actor.boundsWidth = Sprite.layerInfo[0][4];
		Actor.boundsHeight = Sprite.layerInfo[0][5];		
		// The scroll offsets are reset so the new map starts unscrolled.
		GameState.scrollX = 0;
		GameState.scrollY = 0;
		Sprite.setCamera(0, hero.positions[0][0] >> 8, hero.positions[0][1] >> 8);
	}
	
	private static void drawText(final int color, final String string, final int x, final int y, final int anchor) {
		GameState.font.setColorIndex(color);
		// The string is drawn one pixel below the requested y.
		GameState.font.drawText(Util.graphics, string, x, y + 1, anchor);
	}

	private static void drawNumber(final int num, final int x, final int y, final int anchor) {
		GameState.font.setColorIndex(1);
		// The number is turned into a string by concatenation and drawn in colour 1.
		GameState.font.drawText(Util.graphics, "" + num, x, y, 3);
	}

/**
 * Holds the game's shared state in static fields and advances it one frame at a time through
 * updateMode, which switches on mode and runs that screen's input handling. Menus are tables:
 * codes gives each entry's action code, and attrTable holds the selected entry and a bit mask of
 * enabled entries, so a key press looks up codes[menu][selected] and acts on it. Handlers move
 * between modes with setMenuState and setState, and between screens with setScreen. cursorY is
 * reused in several modes as a step counter, so setup work runs only while it is 0. After the mode
 * handler, the scene is updated (except in modes 12, 13 and 15) and the activeRank countdown ticks
 * down.
 */

	private static int previousMode;
	/**
	 * cursor and cellSize hold the per-tick X and Y steps toward targetX and targetY, computed in
	 * executeCommand phase 1.
	 */
	private static int cursor;
	private static int[] auxValues = new int[5];
	private static byte[] statusBytes = new byte[5];
	private static int pendingRetries;
	private static int listCount;
	private static int listIndex;
	private static int[] listOrder;
	private static String hintText;
	/**
	 * Set to -1 once consumed; any other value makes mode 0 center the view on the slots[0] actor
	 * instead of a fixed start position.
	 */
	static int pendingX = -1;
	private static boolean detailsShown;
	/**
	 * scroll[0] and scroll[1] give the position of sprites[12]; it is applied only while both are
	 * positive, and -1 marks it cleared.
	 */
	private static int[] scroll = new int[2];
	private static int offsetX;
	/**
	 * Decremented every frame in mode 1 and set to 2 by mode 3, so code 33 is ignored on the first
	 * mode-1 frame after a dialog.
	 */
	private static int cooldown;
	private static int flashTimer;
	private static int countdown;
	private static int effectTimer;
	private static int shownMoney;
	/**
	 * Frame countdown decremented at the end of every updateMode call; mode 7 waits for it to
	 * reach 0.
	 */
	private static int activeRank;
	private static int baseY;
	private static int audioVolume;
	private static int dialogId;
	private static int saveA;
	private static int saveC;
	private static int panelHeight;
	private static int drawPending;
	private static int cursorIndex;
	private static int selectedIndex;
	private static String playerTitle = "";
	private static int[] stageList;
	/**
	 * Rises with frame time in mode 3 and is capped at 73.
	 */
	private static int panelRise;
	/**
	 * Indexed by row and column through opcode 30; column 2 accumulates and the other columns are
	 * overwritten.
	 */
	private static short[][] itemFlags = new short[6][3];
	/**
	 * Bit 1 acts as a pending confirm in mode 1 unless bit 2 is set; bit 1 is consumed when used
	 * and bit 2 is cleared every mode-1 frame.
	 */
	static int inputLatch;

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
			shownMoney = bonusCounts[6][0];
			if (pendingX != -1) {
				// Centers on the actor and clamps to 0..9216; for example a position of 60000
				// gives 8800, while 70000 gives 18800 and is clamped to 9216.
				scrollX = actors[slots[0]].positions[0][0] - 51200;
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
					initMenu(6, cursorX2, Util.screenHeight - 23 - 19, true, sprites2[9].getBoundY(61) + 2, 33);
				}

				handleMenuInput(menuIndex);
				queueMenuTargets(7, -1);
				dirty = true;
				if (difficulty4 != 3 && (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11))) {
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
						levelData = (short[][]) Util.readResource(83);
						Util.closeArchive();
						cursorIndex = currentLevel + levelData[currentLevel][4];
						// The map's places: the start (-1) and every level that is a place of its
						// own (offset 0), in the order of the trail.
						int places = 1;
						for (int i = 0; i < levelData.length; i++) {
							if (levelData[i][4] == 0) {
								places++;
							}
						}
						stageList = new int[places];
						stageList[0] = -1;
						for (int i = 0, place = 1; i < levelData.length; i++) {
							if (levelData[i][4] == 0) {
								stageList[place++] = i;
							}
						}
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
						updateItemFlags();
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
							setState(2, 0);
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
						setScreen(0, true);
						break;
					case 34:
					case 35:
					case 36:
						// The option index is taken from menu 3's selection: code 35 gives 35 - 34
						// + 1 = 2.
						setScreen(codes[3][attrTable[3][1]] - 34 + 1, true);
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
						if ((Util.isKeyPressed(5) || Util.isKeyPressed(11)) && activeIndex == 3) {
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
					if ((attrTable[activeIndex][2] & 1 << attrTable[activeIndex][1]) != 0 && (Util.isKeyPressed(1) || Util.isKeyPressed(8)
							|| Util.isKeyPressed(5) || Util.isKeyPressed(11) || (inputLatch & 1) != 0 && (inputLatch & 2) == 0)) {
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

							initMenu(nextMenu, cursorX2, Util.screenHeight - 23 - 19, true, sprites2[9].getBoundY(61) + 2, 33);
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
					if ((Util.isKeyPressed(18) || Util.anyKeyPressed) && mode != 2) {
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
				if ((panelRise += 73 * Util.frameTime / 500) > 73) {
					panelRise = 73;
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
						actors[keyMap[target]].actionAnim = command;
						actors[keyMap[target]].state = 5;
					}
				}

				if (!Util.isKeyPressed(5) && !Util.isKeyPressed(11) && !Util.isKeyPressed(18)) {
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
							openDialog(876, -1);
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
					actors[keyMap[8]].actionAnim = -1;
					actors[keyMap[8]].state = 0;
					actors[keyMap[9]].actionAnim = -1;
					actors[keyMap[9]].state = 0;
				}
				break;
			}

			// Name entry: step 0 opens the text input if the title is missing or blank, step 2
			// polls it, and step 1 waits for key 19 to edit again or key 18 to finish.
			if (eventId == 978 && vars[48] == -1) {
				if (cursorY == 0) {
					if (playerTitle == "" || playerTitle == null || playerTitle.trim().length() == 0) {
						setText(playerTitle, 16);
					}

					cursorY = 2;
				}

				if (cursorY == 2) {
					int inputResult;
					// Any non-zero poll result redraws the message; result 2 also ends editing and
					// keeps the text only when it is non-empty.
					if ((inputResult = handleInput(16)) != 0) {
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

				if (Util.isKeyPressed(19)) {
					setText(playerTitle, 16);
					cursorY = 2;
				} else if (Util.isKeyPressed(18)) {
					hitFlag = 0;
				}

				queueMenuTargets(7, 8);
				break;
			}

			queueMenuTargets(7, -1);
			if (!Util.isKeyPressed(5) && !Util.isKeyPressed(11) && !Util.isKeyPressed(18)) {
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
			if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
				setMenuState(1, 0);
			}
			break;
		case 11:
			{
				dirty = true;
				boolean finished = false;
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
					finished = true;
					setResourceState(44, 2, 0, 1 << vars[1]);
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

				if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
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
						finished = true;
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
				if (finished || exitRequested) {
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
					Sprite.flush();
				} catch (Exception ignored) {
				}

				initMenu(30, Util.screenWidth >> 1, 52, true, 8, 17);
				attrTable[30][1] = 0;
				flags |= 2;
				cursorY++;
			}

			queueMenuTargets(7, 8);
			handleMenuInput(menuIndex);
			if (Util.isKeyPressed(19)) {
				try {
					Sprite.flush();
				} catch (Exception ignored) {
				}

				setMenuState(lastMode, 0);
				flags |= 2;
				queueMenuTargets(9, -1);
				dirty = true;
				phase = 15;
			}

			if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
				switch (codes[menuIndex][attrTable[menuIndex][1]]) {
				case 117:
					try {
						Sprite.flush();
					} catch (Exception ignored) {
					}

					setMenuState(lastMode, 0);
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
					setMenuState(lastMode, 0);
					setMenuState(13, 0);
					flags |= 1;
					break;
				case 123:
					setScreen(7, 0);
					return;
				case 124:
					paused = !paused;

					try {
						Sprite.flush();
					} catch (Exception ignored) {
					}

					// Turning sound on or off stops playback first, then starts the effect.
					startEffect(0, 10, 1, 100, 15);
					break;
				case 125:
					flagB = !flagB;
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
			if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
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
					setMenuState(lastMode, 0);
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
			if (!detailsShown && (Util.isKeyPressed(3) || Util.isKeyPressed(10))) {
				if (++selectedIndex > stageList.length - 1) {
					selectedIndex = stageList.length - 1;
				}

				cursorIndex = stageList[selectedIndex];
				dirty = true;
			} else if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
				detailsShown = !detailsShown;
				dirty = true;
			} else if (!detailsShown && (Util.isKeyPressed(4) || Util.isKeyPressed(12))) {
				if (--selectedIndex < 0) {
					selectedIndex = 0;
				}

				cursorIndex = stageList[selectedIndex];
				dirty = true;
			} else if (Util.isKeyPressed(19)) {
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
							data[i] = (byte) pool[Util.random(0, count)];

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
				if (Util.isKeyPressed(5) || Util.isKeyPressed(11) || Util.isKeyPressed(18)) {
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
						actors[slots[5]].flags |= 64;
						actors[slots[6]].flags |= 64;
					}
				}

				updateStats();
				int hitIndex = actors[slots[0]].target;

				if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
					switch (hitIndex) {
					case 1:
						// Bit 128 on the hit actor marks a pending script; running it clears the
						// bit so it fires once.
						if ((actors[slots[hitIndex]].flags & 128) != 0) {
							vars[4] = 0;
							runScript(54, 1);
							actors[slots[hitIndex]].flags &= -129;
						}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						{
							if ((actors[slots[hitIndex]].flags & 128) != 0) {
								for (int i = 0; i < itemData.length; ++i) {
									if (itemData[i][3] == levelSlots && itemFlags[i][0] == 1
											&& actors[slots[hitIndex]].phase == itemData[i][5]) {
										vars[8] = itemFlags[i][2];
										vars[9] = itemData[i][2];
										// Each item has two scripts: item i runs 35 + 2i here, for
										// example 41 for item 3, and 34 + 2i below.
										runScript((i << 1) + 35, 1);
										actors[slots[hitIndex]].flags &= -129;
									}
								}
								break;
							}

							if ((actors[slots[hitIndex]].flags & 64) != 0) {
								for (int i = 0; i < optionSlots[levelSlots].length; ++i) {
									byte itemIndex = optionSlots[levelSlots][i];
									if (itemIndex != -1 && actors[slots[hitIndex]].phase == itemData[itemIndex][4]) {
										runScript((itemIndex << 1) + 34, 1);
										actors[slots[hitIndex]].flags &= -65;
									}
								}
								break;
							}

							// With neither bit set, the hit opens mode 11; hits 5 and 6 share kind
							// 5 and sheet 75, while kinds 2 to 4 use sheets 46 to 48.
							setMenuState(11, 0);
							int kind = actors[slots[0]].target;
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
							setState(4, -1);
							startEffect(0, -1, 1, 100, 20);
							vars[38] = 9;
							break;
						}
					case 7:
						// Stores the position in coarser units: 25600 gives 100, which mode 0
						// later uses to center the view.
						pendingX = actors[slots[0]].positions[0][0] >> 8;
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

							openDialog(935, 11);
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
						if (actors[slots[0]].positions[0][0] >= 0 && actors[slots[0]].positions[0][0] <= 65536) {
							actors[slots[0]].positions[0][0] += step;
							if (step < 0 && direction == -1 || step >= 0 && direction == 1) {
								actors[slots[0]].sprite.setTransform(2);
							} else {
								actors[slots[0]].sprite.setTransform(0);
							}

							if (actors[slots[0]].positions[0][0] < 0) {
								actors[slots[0]].positions[0][0] = 0;
							} else if (actors[slots[0]].positions[0][0] > 65536) {
								actors[slots[0]].positions[0][0] = 65536;
							}
						}

						// Centers the view, clamped to 0..9216: a position of 30000 gives 1840.
						scrollX = actors[slots[0]].positions[0][0] - 28160;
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
				if (Util.isKeyPressed(18) || Util.anyKeyPressed) {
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

			if (Util.isKeyPressed(19)) {
				setMenuState(1, 0);
				queueMenuTargets(9, -1);
				dirty = true;
				flags |= 1;
			} else if (listCount != 0 && (Util.isKeyPressed(3) || Util.isKeyPressed(10) || Util.isKeyPressed(4) || Util.isKeyPressed(12))) {
				if (Util.isKeyPressed(3) || Util.isKeyPressed(10)) {
					// Unlike mode 15 the list wraps: going back from entry 0 of 3 lands on entry
					// 2.
					if (--listIndex < 0) {
						listIndex = listCount - 1;
					}

					dirty = true;
				} else if (Util.isKeyPressed(4) || Util.isKeyPressed(12)) {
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
				if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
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
			updateTransition();
		}

		if (activeRank > 0) {
			activeRank--;
		}
	}

/*
 * Holds the static state of a run and draws its HUD, scrolling map and end-of-level screens.
 * adjustStat changes a stat in stats at once and stores the same change, scaled by 256, in
 * counters with a step count in rates. updateStats then drains counters a little each tick,
 * scrolling the map for stat 5 and ticking actor timers in slots2 for stat 10. Both raise bits in
 * flags that drawHud clears again once its flash timers run out. computeTotals and computeScore
 * turn the stats into the figures shown by drawSummary and drawFinalResults, and insertHighScore files the
 * result with the current grade.
 */

/**
 * 游戏主状态类
 * 负责管理游戏流程、渲染和控制
 */

  private static String[] highScoreNames = new String[5];
  private static byte[]   highScoreGrades = new byte[5];

  private static int cursorMin;

  private static byte grade;

  static int moneyEffectTimer;


  private static int flashTimerC;

  /**
   * Width in pixels of a HUD bar at its upgrade level 0..2 (barOffsetA, armorLevel).
   */
  private static int[]  barWidths = {40, 50, 60};

  private static int scrollOffset;
  /**
   * Per slot: [0] is the effect id posted when the slot ends, [1] the start value for state 3,
   * [6] the state, [7] a fixed-point position and [8] the per-tick speed used in state 3.
   */
  private static int[][] slots2 = new int[5][9];
  /**
   * History of level indices, read back from historyCount - 2 by drawMap; -1 marks an entry drawn
   * with its own frame.
   */
  private static int[]     visited;
  private static int    historyCount;

  /**
   * 修改玩家状态值
   * @param statIndex 状态索引
   * @param delta 变化量
   * @param duration 持续时间
   */
  private static void adjustStat(int statIndex, int delta, int duration)
  {
    dirty = true;

    // Clamps the change so the stat never goes below zero: a stat of 3 with delta -5 becomes delta
    // -3.
    if (stats[statIndex] + delta < 0) {
      delta = -stats[statIndex];
    }

    stats[statIndex] += delta;

    if (statIndex == 5) {
      stats[6] -= delta;
      stats[21] -= delta;
    }

    // The counter keeps the delta given here, so the cap on stat 1 further down does not shorten
    // its animation.
    counters[statIndex] += delta << 8;

    rates[statIndex] = duration;

    // Stat 10 also adds to stat 22, and to 25 or 24 depending on the screen that setScreen stored
    // in stats[7].
    if (statIndex == 10) {
      stats[22] += delta;

      if (stats[7] == 1) {
        stats[25] += delta;
      } else if (stats[7] == 3) {
        stats[24] += delta;
      }
    } else if (statIndex == 1) {
      if (stats[statIndex] > stats[2]) {
        stats[statIndex] = stats[2];
      }

      // Starts the 1000 ms flash of the left HUD bar; stats[17] sums every loss.
      effectTimer = 1000;

      if (delta < 0) {
        stats[17] += Math.abs(delta);
      }
    }
    else if (statIndex == 0) {
      // Stat 0 adds to bonusCounts[6][0], which is capped at stats[3] and makes the right HUD bar
      // flash.
      bonusCounts[6][0] += delta;

      if (bonusCounts[6][0] > stats[3]) {
        bonusCounts[6][0] = stats[3];
      }

      moneyEffectTimer = 1000;
    } else if (statIndex == 12) {
      if (delta < 0) {
        // Losses are summed as positive numbers in stats[23], gains in stats[32]; computeScore
        // reads stats[23] for the grade.
        stats[23] -= delta;
      } else {
        stats[32] += delta;
      }
    }
  }

  /**
   * 更新所有状态
   */
  private static void updateStats()
  {
    for (int i = 0; i < 33; i++) {
      if (counters[i] != 0) {
        // The step count drops before the division, so each tick takes an even share of what is
        // left. A delta of 3 with duration 3 gives 768, then 384 after one tick and 0 after two.
        --rates[i];

        if (i == 5) {
          // Scrolls by the share drained this tick, with its sign flipped.
          scrollBy(-counters[i] / rates[i]);

          flags |= 4;
        } else if (i != 1)
        {
          if (i == 10) {
            if (difficulty == 2) {
              updateSlots(0);
            }
            // True when this tick's share crosses at least one whole unit of the 8-bit fixed-point
            // counter, so the actor timers below tick once per whole unit of stat 10.
            if (((counters[i] - 1 >> 8) - (counters[i] - counters[i] / rates[i] - 1 >> 8) >= 1) && (phase2
              != 1)) {
              for (int k = 0; k < slots2.length; k++) {
                if ((slots2[k][6] != 1) && (slots2[k][6] != 0)) {
                  // An actor leaves play (state 0) when its countdown is zero, or when it is under
                  // 10 while stats[5] is zero. Otherwise the countdown only drops by one.
                  if ((slots2[k][5] == 0) || ((slots2[k][5] < 10) &&
                    (stats[5] == 0))) {
                    if (slots2[k][6] == 3) {
                      audioMuted = false;
                    }
                    slots2[k][6] = 0;
                  }
                  else {
                    --slots2[k][5];
                  }

                }

              }

            }

            flags |= 1;
          }
        }
        else {
          flags |= 1;
        }

        counters[i] -= counters[i] / rates[i];
      }

      // Stat 1 is capped at stats[2] on every pass, even with no change pending.
      if ((i == 1) && (stats[1] > stats[2])) {
        stats[1] = stats[2];
      }
    }
  }

  /**
   * 设置当前屏幕
   * @param screen 屏幕ID
   * @param animate 是否使用动画
   */
  private static void setScreen(int screen, boolean animate)
  {
    // The previous screen is recorded only on a real change, so calling again with the same screen
    // keeps the older one in stats[8].
    if (screen != stats[7]) {
      stats[8] = stats[7];
    }

    stats[7] = screen;
    highlightIndex = (stats[7] + 1);

    // No transition in phases 5 and 7. A positive screen pushes state 3 unless phase 3 is already
    // running; screen 0 or below pushes state 1.
    if ((animate) && (phase2 != 5) && (phase2 != 7)) {
      if (stats[7] > 0) {
        if (phase2 != 3) {
          setState(3, 0);
        }
      } else
      {
        setState(1, 0);
      }
    }
    cursorMin |= 1;
    flags |= 1;
  }

  /**
   * 计算各种统计值
   * @return 包含总值、数量和平均值的数组
   */
  private static int[] computeTotals()
  {
    int total = 0; // 第一个总值
    int count = 0; // 第二个值
    int sum   = 0; // 第三个值

    for (int i = 0; i < 5; i++) {
      // Example: two scored rows holding 120 and 60 give shares 2 and 1, a total of 400 + 300 =
      // 700, count 2 and an average of 3 / 2 = 1.
      if (bonusCounts[i][1] != 6) {
        int share = bonusCounts[i][0] / 50;

        count++;
        sum += share;
        total += 200 + share * 100;
      }
    }

    int avgCapped = sum / count;

    if (avgCapped > 3) {
      avgCapped = 3;
    }

    total += 50;

    total += stats[1] / 25;

    total += stats[12] / 5;

    // vars[1] multiplies the total, so a value of 1 doubles it.
    total *= 1 + vars[1];

    int[] result = new int[3];

    result[0] = total;
    result[1] = count;
    result[2] = avgCapped;

    return result;
  }

  /**
   * 计算最终分数
   * @return 总分
   */
  private static int computeScore()
  {
    // Starts at 5000 and takes 10 per net unit of stats[10] minus stats[11]; a net of 20 leaves
    // 4800. The local variable hides the score field, which is left unchanged here.
    int score = 5000 - (stats[10] - stats[11]) * 10;

    score += stats[12];

    for (int i = 2; i < 5; i++) {
      if (bonusCounts[i][1] != 6) {
        score += 500;
      }
    }

    score += stats[28] * 50;

    for (int i = 0; i < 6; i++) {
      if (itemFlags[i][0] == 2) {
        score += 150;
      }
    }

    // Weights the summary ranks that drawSummary counts into stats 29, 30 and 31.
    score += stats[29] * 30 + stats[30] * 20 + stats[31] * 10;

    // Adds half the score for each unit of vars[16], so a value of 1 gives one and a half times
    // the score.
    score += score / 2 * vars[16];

    if (score < 0) score = 0;
    // The first rule that matches sets the grade. Grade 0 is kept when none matches, and
    // insertHighScore and drawFinalResults read it.
    grade = 0;

    if (stats[23] == 0) {
      grade = 1;
    }
    else if (stats[23] >= 1000) {
      grade = 2;
    }
    else if (stats[24] * 100 / (stats[10] - stats[11]) > 75) {
      grade = 3;
    }
    else if (stats[26] >= 6) {
      grade = 4;
    }
    else if (stats[25] * 100 / (stats[10] - stats[11]) > 75) {
      grade = 5;
    }
    else if (stats[27] >= 6) {
      grade = 6;
    }

    return score;
  }

  /**
   * 绘制游戏结算界面
   * @param summaryId 总结ID
   * @param showMenu 是否显示菜单
   */
  private static void drawSummary(int summaryId, boolean showMenu)
  {
    if (!showMenu) {
      drawText(1, Util.getText(1143), 110, 22, 17);
    }
    else
    {
      // Inside this branch showMenu is always true, so align is 0.
      int[] totals = computeTotals();

      int totalValue = totals[0];
      int count      = totals[1];
      int average    = totals[2];
      int align = !showMenu ? 1 : 0;
      // Each 1000 above 2000 raises the rank by one, clamped to 0 through 4; a total of 3500 gives
      // rank 1.
      int rank = (totalValue - 2000) / 1000;

      if (rank < 0) {
        rank = 0;
      }

      if (rank >= 5) {
        rank = 4;
      }

      // gameOver is cleared after one rank is counted, so redrawing this screen counts it only
      // once.
      if ((gameOver) && (showMenu)) {
        if (rank >= 3)
          stats[29]++;
        else if (rank >= 1)
          stats[30]++;
        else {
          stats[31]++;
        }

        gameOver = false;
      }

      int lastStringId = currentLevel < 0 ? 793 : 792;
      int offsetX = 0; int offsetY = 0;

      if (showMenu) {
        sprites2[90].drawGlyph(Util.graphics, 0, Util.screenWidth >> 1, 80, 0);

        sprites2[90].drawGlyph(Util.graphics, 1, Util.screenWidth >> 1, 80, 0);

        drawText(align, describeDate(0), 110, 22, 17);
      }
      else {
        offsetX = 4;
      }

      if (!showMenu) {
        offsetY = 7 - summaryId;
        drawText(align, Util.getText(1007), Util.screenWidth >> 1, offsetY + 25, 1);
      }

      // The parameter is reused as a loop counter; its value passed in matters only on the branch
      // without the menu.
      for (summaryId = 0; summaryId < 7; summaryId++) {
        drawText(align, Util.getText(summaryId + 805), 115 + (showMenu ? 4 : -2), offsetY + 35 + summaryId * 10, 24);
      }
      if (showMenu) {

        for (summaryId = 0; summaryId < 7; summaryId++) {
          sprites2[90].drawGlyph(Util.graphics, 25, offsetX + 146, offsetY + 38 + summaryId * 10, 0);
        }

      }

      drawText(align, "" + stats[6], offsetX + 146, offsetY + 35, 17);
      drawText(align, "" + (stats[10] - stats[11]), offsetX + 146, offsetY + 45, 17);

      int rating = 0;

      // Rates stat 1 in quarters of stats[2], capped at 3: 30 out of 100 gives 30 / 25 = 1. The
      // check for at least 4 keeps the divisor above zero.
      if (stats[2] >= 4) {
        rating = stats[1] / (stats[2] >> 2) < 0 ? 0 : stats[1] / (stats[2] >> 2);
      }

      if (rating > 3) rating = 3;
      drawText(align, Util.getText(rating + 822), offsetX + 146, offsetY + 35 + 20, 17);

      drawText(align, Util.getText(average + 801), offsetX + 146, offsetY + 35 + 30, 17);
      rating = 0;

      if (stats[3] >= 4) {
        rating = bonusCounts[6][0] / (stats[3] >> 2) < 0 ? 0 : bonusCounts[6][0] / (stats[3] >> 2);
      }

      if (rating > 3) rating = 3;

      drawText(align, Util.getText(rating + 822), offsetX + 146, offsetY + 35 + 40, 17);
      drawText(align, count + "/5", offsetX + 146, offsetY + 35 + 50, 17);

      drawText(align, Util.getText(lastStringId), offsetX + 146, offsetY + 35 + 60, 17);

      if (showMenu) {
        drawText(align, Util.getText(795) + Util.getText(rank + 796), 110, 113, 17);

        // Five empty star frames centred on x 110, with a filled frame drawn over each star up to
        // the rank.
        for (summaryId = 0; summaryId < 5; summaryId++) {
          int starWidth = sprites2[10].getBoundX(28);
          sprites2[10].drawGlyph(Util.graphics, 28, 110 - starWidth * 4 / 2 + starWidth * summaryId, 124, 0);

          if (summaryId <= rank)
            sprites2[10].drawGlyph(Util.graphics, 29, 110 - starWidth * 4 / 2 + starWidth * summaryId, 124, 0);
        }
      }
    }
  }

  /**
   * 绘制成绩界面
   */
  private static void drawFinalResults()
  {
    // The result is dropped; the values shown come from labels2, grade and the score field.
    computeTotals();

    sprites2[90].drawGlyph(Util.graphics, 0, Util.screenWidth >> 1, 80, 0);

    sprites2[90].drawGlyph(Util.graphics, 1, Util.screenWidth >> 1, 80, 0);

    drawText(0, Util.getText(285), 110, 22, 17);

    int i;
    for (i = 0; i < 8; i++) {
      drawText(0, Util.getText(i + 275      ), 119, 35       + i       * 10, 24);
    }

    for (i = 0; i < 8; i++) {
      sprites2[90].drawGlyph(Util.graphics, 25, 146, 38 + i * 10, 0);

    }

    for (i = 0; i < 8; i++) {
      // labels2 must hold at least eight entries.
      drawText(0, labels2[i], 146, 35 + i * 10, 17);

    }

    drawText(0, Util.getText(283) + Util.getText(268 + grade), Util.screenWidth >> 1, 113, 17);

    drawText(0, Util.getText(284) + score, Util.screenWidth >> 1, 124, 17);
  }

  /**
   * 插入高分记录
   * @param newScore 新分数
   */
  private static void insertHighScore(int newScore) {
    for (int i = 0; i < 5; i++) {
      // Uses the first entry that is strictly lower, so a tie is placed below the existing score.
      // A score not above any entry is not stored.
      if (newScore > highScores[i]) {
        // Moves lower entries down one place, so the fifth entry is lost.
        for (int j = 4; j > i; j--) {
          highScores[j] = highScores[j - 1];
          scoreGrades[j] = scoreGrades[j - 1];

          highScoreNames[j] = highScoreNames[j - 1];
        }

        highScores[i] = newScore;
        scoreGrades[i] = grade;

        highScoreNames[i] = labels[0];

        break;
      }
    }
  }

  /**
   * 平滑过渡到目标位置
   */
  private static void approachTarget()
  {
    if (scrollX != targetX) {
      // XOR of the two distances is non-negative only when the step keeps scrollX on the same side
      // of the target. From 0 towards 10 with a step of 4 it moves to 4 and then 8, and then it
      // snaps to 10 instead of going to 12. The step must point towards the target.
      if ((scrollX + cellSize - targetX ^ scrollX - 
        targetX) >= 0)
        scrollX += cellSize;
      else {
        scrollX = targetX;
      }
    }

    if (scrollY != targetY)
      if ((scrollY + cursor - targetY ^ scrollY - 
        targetY) >= 0)
        scrollY += cursor;
      else
        scrollY = targetY;
  }

  /**
   * 绘制顶部状态栏
   */
  private static void drawHud(int unused, int hp, int hpChange, int maxHp, int money, int syncCounter, int maxMoney)
  {
    // Red, orange, yellow and green, picked by how full the bar is.
    int[] colors = { 16711680, 16744512, 16776960, 65280 };

    if ((screenId != 10) && (screenId != 20) && (screenId != 23) && (screenId != 24) && (difficulty4 != 2) && 
      (screenId != 7)) {
      if (phase2 == 2)
        fillGradientRect(Util.graphics, 0, 0, Util.screenWidth, 31, 10, 0, 0);
      else
        fillGradientRect(Util.graphics, 0, 0, Util.screenWidth, 31, 2, 1471475, 1471475);
    }

    if (screenId == 7) {
      sprites2[9].drawGlyph(Util.graphics, 0, Util.screenWidth >> 1, 0, 0);

      sprites2[9].drawGlyph(Util.graphics, 3, Util.screenWidth >> 1, 0, 0);
    }
    else {
      sprites2[9].drawGlyph(Util.graphics, 0 + barOffsetA, Util.screenWidth >> 1, 0, 0);

      sprites2[9].drawGlyph(Util.graphics, 3 + armorLevel, Util.screenWidth >> 1, 0, 0);

    }

    int colorIndexHealth = 0;
    if (maxHp >= 4) {
      // Quarter of the maximum reached, capped at the last color: hp 30 of maxHp 100 gives 30 / 25
      // = 1, orange. The check for at least 4 keeps the divisor above zero.
      colorIndexHealth = hp / (maxHp >> 2) < 0 ? 0 : hp / (maxHp >> 2);
    }

    if (colorIndexHealth >= colors.length) colorIndexHealth = colors.length - 1;
    int colorHealth = colors[colorIndexHealth];
    int   healthBarMax = barWidths[barOffsetA];
    int   moneyBarMax = barWidths[armorLevel];
    // The bar is drawn in proportion to the hp field and capped at its width.
    int hpBarWidth = healthBarMax * hp / maxHp;
    if (hpBarWidth > healthBarMax) hpBarWidth = healthBarMax;

    int moneyBarWidth = moneyBarMax * money / maxMoney;
    if (moneyBarWidth > moneyBarMax) moneyBarWidth = moneyBarMax;

    // Flashes white during the first 200 ms of every 400 ms until the timer runs out.
    if ((effectTimer - Util.frameTime > 0) && (System.currentTimeMillis() % 400L <       200L)) {
      Util.graphics.setColor(16777215);
    } else {
      Util.graphics.setColor(colorHealth);
    }

    Util.fillRect(Util.graphics, 28, 4, hpBarWidth, 6 - 0);

    // Shows a gain or a loss marker sprite next to the left bar while it flashes.
    if ((effectTimer - Util.frameTime > 0) && (hpChange != 0) && (focusId != 18)) {
      int fontId;
      if (hpChange > 0) fontId       = 18;
      else
        fontId       = 19;
      sprites[fontId]      .x = 38; sprites[fontId].y = 7;

      initSprite(sprites[fontId]);
    }

    if (effectTimer > 0) effectTimer -= Util.frameTime;

    int colorIndexMoney = 0;
    if (maxMoney >= 4) {
      colorIndexMoney = money / (maxMoney >> 2) < 0 ? 0 : money / (maxMoney >> 2);
    }
    if (colorIndexMoney >= colors.length) colorIndexMoney = colors.length - 1;
    int colorMoney = colors[colorIndexMoney];

    if ((moneyEffectTimer - Util.frameTime > 0) && (System.currentTimeMillis() % 400L < 200L)) {
      Util.graphics.setColor(16777215);
    } else {
      Util.graphics.setColor(colorMoney);
    }

    // The right bar grows to the left from x 192.
    Util.fillRect(Util.graphics, 192 - moneyBarWidth, 4, moneyBarWidth, 6);

    // shownMoney holds the last value shown, so a rise picks marker 23 and a fall picks 24.
    if ((moneyEffectTimer - Util.frameTime > 0) && (shownMoney != money) && (focusId != 18)) {
      int fontId;
      if (shownMoney < money) fontId       = 23;
      else {
        fontId       = 24;
      }
      sprites[fontId]      .x = 182; sprites[fontId].y = 7;

      initSprite(sprites[fontId]);
    }

    if (moneyEffectTimer > 0)
      moneyEffectTimer -= Util.frameTime;
    else if (syncCounter == 1) {
      shownMoney = money;
      if (money < 0) shownMoney = 0;
    }

    if (screenId != 10)
    {
      int align = (flashTimerC > 0) && (System.currentTimeMillis() %       400L <       200L) ? 2 : 1;

      drawText(align, describeDate(difficulty4 == 0 ? 1 : 0), Util.screenWidth >> 1, 2, 17);
    }

    if (flashTimerC > 0) flashTimerC -= Util.frameTime;
    // Clears the redraw bit that updateStats and setScreen set, but only once every flash timer
    // has run out.
    if ((flashTimerC <= 0) && (moneyEffectTimer <= 0) && 
      (effectTimer <= 0)) flags &= ~1;
  }

  /**
   * 重置滚动
   */
  private static void resetScroll()
  {
    // The offset carries 8 fractional bits.
    scrollOffset = (sprites2[9].getBoundX(64)     << 8);
  }

  /**
   * 滚动地图
   * @param delta 滚动量
   */
  private static void scrollBy(int delta)
  {
    // Subtracts whole tile widths (frame 76, scaled by 256) until the offset is negative, so
    // drawMap always starts its tiles at or left of the screen edge.
    for (scrollOffset += delta; scrollOffset >= 0; ) {
      scrollOffset -= (sprites2[9].getBoundX(76) << 8);
    }

    sprites[5].update(Util.frameTime);

    if (screenId == 7) return;

    updateSlots(delta);
  }

  /**
   * 绘制地图
   * @param mapY 地图Y坐标
   */
  private static void drawMap(int mapY)
  {
    int viewW = sprites2[9].getBoundX(64);
    int viewH = sprites2[9].getBoundY(64);

    int   playerIdx = sprites2[9].getAnimFrame(sprites[5].animation, sprites[5].frame);

    // frameBounds holds four entries per frame; entry 0 is used as the left offset and entry 2 as
    // the width.
    byte leftOffset  = sprites2[9].glyphBounds[playerIdx     <<    2];     // 左侧偏移

    int rightOffset = leftOffset + sprites2[9].glyphBounds[(playerIdx << 2) +    2];     // 右侧偏移

    int viewX = Util.screenWidth - viewW     >> 1;
    int viewY = mapY - (viewH >> 1);

    // Clips to the size of frame 64, centred across the screen and vertically on mapY.
    Util.setClip(Util.graphics, viewX, viewY, viewW, viewH);

    sprites2[9].drawGlyph(Util.graphics, 64, Util.screenWidth >> 1, mapY, 0);

    for (int screenX = scrollOffset >> 8; screenX < Util.screenWidth; screenX += sprites2[9].getBoundX(76))
    {
      sprites2[9].drawGlyph(Util.graphics, 76, screenX, mapY, 0);

    }

    if (screenId != 7)
    {
      // Places the current level's piece behind the player. It uses the distance left in stats[5]
      // minus the part still animating in counters[5], so the piece slides along while the counter
      // drains.
      int x1 = (Util.screenWidth >> 1) + rightOffset + itemInfo[currentLevel][0] - (stats[5] - (counters[5] >> 8));

      // Walks the history backwards and lays pieces right to left, stopping once x passes the
      // screen width.
      for (int level = historyCount - 2; level >= 0; level--)
      {
        int itemIdx;
        if    (visited[level] == -1) itemIdx       = 67;
        else {
          itemIdx       = 66 + (itemInfo[visited[level]][1] - 5);
        }
        int w1 = sprites2[9].glyphBounds[itemIdx     <<    2];

        int screenX = x1 - w1;
        sprites2[9].drawGlyph(Util.graphics, itemIdx, screenX, mapY, 0);

        x1 = screenX + w1;
        if (visited[level] != -1) x1 += itemInfo[visited[level]][0];

        if (x1 > Util.screenWidth) {
          break;
        }
      }

      int x2 = (Util.screenWidth >> 1) + leftOffset - 5;

      // Draws at most the current level and the next one ahead, stopping at index 36, below x 0,
      // or at a piece with bit 2 of column 5 set.
      for (int level = 0; level < 2; level++) {
        int idx = currentLevel + level;

        if (idx >= 36) {
          break;
        }
        int baseX;
        if (level == 0) baseX = x2 - (stats[5] - (counters[5] >> 8));
        else {
          baseX = x2 - itemInfo[idx][0];
        }
        if (baseX < 0) break;
        int showId = 66 + (itemInfo[idx][1] - 5);

        int showW = sprites2[9].glyphBounds[(showId << 2) +    2] + leftOffset;

        int screenX = baseX - showW;
        sprites2[9].drawGlyph(Util.graphics, showId, screenX, mapY, 0);

        x2 = screenX + showW;

        if ((itemInfo[idx][5] & 0x2) != 0) break;
      }

      if (screenId != 7)
      {
        int baseY = mapY;

        playerIdx = sprites2[9].getAnimFrame(sprites[5]      .animation, sprites[5]      .frame);

        leftOffset  = sprites2[9].glyphBounds[playerIdx     <<    2];

        rightOffset = sprites2[9].glyphBounds[(playerIdx    <<    2) +    2] + leftOffset;

        for (int level = 0; level < slots2.length; level++)
          if ((slots2[level][6] != 0) && (slots2[level][6] != 1))
          {
            int s2 = slots2[level][7] >> 8;

            // Switches to animation 3 once the offset reaches the limit in column 2 and the sprite
            // is not showing animation 4. Otherwise it shows animation 4, and first runs script 52
            // on level 1 when a state 3 actor was on animation 3.
            if ((sprites[(level + 6)].animation != slots2[level][4]     ) && (abs(slots2[level][7]) >= 
              abs(slots2[level][2]     << 8)))
            {
              sprites[(level + 6)].setAnimation(slots2[level][3], -1);
            }
            else
            {
              if ((currentLevel == 1) && (slots2[level][6] == 3) && 
                (sprites[(level + 6)].animation == slots2[level][3]     )) {
                runScript(52, 1);
              }

              sprites[(level + 6)].setAnimation(slots2[level][4], -1);

            }

            int figureIdx = sprites2[9].getAnimFrame(sprites[(level + 6)].animation, sprites[(level + 6)].frame);

            int leftOffset2 = sprites2[9].glyphBounds[figureIdx     <<    2];

            int rightOffset2 = sprites2[9].glyphBounds[(figureIdx << 2) + 2] + leftOffset2;

            int x3;
            // A negative or zero offset puts the actor to the left of the player; a positive
            // offset puts it to the right of the player's frame.
            if (s2 <= 0) x3 = -rightOffset2 + leftOffset + s2;
            else
              x3 = rightOffset + s2 - leftOffset2;
            x3 += (Util.screenWidth >> 1);

            // Actor rows use sprites from index 6 on, so slots2 can hold at most 19 rows in the 25
            // slot array.
            sprites[(level + 6)      ].x = x3; sprites[(level + 6)].y = baseY;

            initSprite(sprites[(level + 6)      ]);
          }
      }
    }

    sprites[5]      .x = (Util.screenWidth >> 1); sprites[5].y = mapY;

    sprites[5]      .paint();

    // Restores the full screen clip after the map area.
    Util.setClip(Util.graphics, 0, 0, Util.screenWidth, Util.screenHeight);
  }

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

    private static boolean flagB;
    private static int cellSize;
    private static Image icon;
    /**
     * loadScript and runScript clear bit 2 on their own; stopScript sets bit 1.
     */
    static byte scriptFlags;
    private static int prevRank;
    private static int cursor2;
    private static int rowHeight;
    private static int menuFlags;
    /**
     * Number of rows drawn at once; initMenu sets it to the full item count.
     */
    private static int rowLimit;
    /**
     * Index of the first drawn item, which acts as the scroll offset.
     */
    private static int bonus;
    private static int lastIndex;

    /**
     * Moves every slot by one tick. The test (v ^ (v - step)) < 0 is true when the new position
     * has a different sign from the old one, meaning it crossed zero: for example, an old value of
     * -10 plus a step of 16 gives 6, and 6 ^ -10 is negative. State 1 counts up with elapsed until
     * that crossing, then switches to state 3. States 2 and 4 end when the integer part reaches
     * zero or crosses it. State 3 moves by its own speed and keeps audio muted until it reaches
     * zero.
     */
    private static void updateSlots(int elapsed) {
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
                        // setSlotSpeed later supplies the speed for state-3 slots.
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
    private static void setSlotSpeed(int offset, int speed) {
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
                drawText(1, Util.getText(cursorMax == 1 ? 92 : 691), Util.screenWidth >> 1, y, 17);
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
                  labels[i] = Util.getText(codes2[i]);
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
                actorIndex = actorHead;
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
                   actors[actorIds[index]].positions[0][0] = actors[actorIds[index]].positions[2][0] = temp << 8;
                   actors[actorIds[index]].positions[0][1] = actors[actorIds[index]].positions[2][1] = temp2 << 8;
               } else {
                   actors[actorIds[index]].positions[2][0] = temp << 8;
                   actors[actorIds[index]].positions[2][1] = temp2 << 8;
                   actors[actorIds[index]].velocityX = (actors[actorIds[index]].positions[2][0] - actors[actorIds[index]].positions[0][0]) / frameDelays[index];
                   actors[actorIds[index]].velocityY = (actors[actorIds[index]].positions[2][1] - actors[actorIds[index]].positions[0][1]) / frameDelays[index];
               }
               break;
           case 22:
               // Animation id
               count2 = levelBytes[i++];

               if (phase == 0) {
                   if (difficulty4 == 4) {
                       if (actors[actorIds[index]].state >= 0 && actors[actorIds[index]].kind > 1 && bonusCounts[actors[actorIds[index]].kind][2] == 1) {
                           count2 += 2;
                       }
                   }

                   // Create the sprite if it is missing and the actor is on screen
                   if ((actors[actorIds[index]].sprite == null || actors[actorIds[index]].sprite.sheet == null || actors[actorIds[index]].sprite.sheet.frameTable == null) && actors[actorIds[index]].isOnScreen()) {
                       actors[actorIds[index]].loadSheet(actors[actorIds[index]].animId);
                   }

                   // An animation whose last frame has delay 0 is started with 1, any other with
                   // -1. Exceptions are swallowed, so an actor with no sprite does not halt the
                   // script.
                   try {
                       int anim = actors[actorIds[index]].sprite.sheet.getAnimFrameCount(count2) - 1;
                       if (actors[actorIds[index]].sprite.sheet.getFrameTime(count2, anim) == 0) {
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
                   actors[actorIds[index]].flags |= count2;
               }
               break;
           case 24:
               // Extra flags to clear
               count2 = levelBytes[i++]; // flags

               // Clear actor flags
               if (phase == 0) {
                   actors[actorIds[index]].flags &= ~count2;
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

               if (phase == 0) {
                   try {
                       startEffect(1, count2, 1, 100, 15);
                   } catch (Exception e) { }
               }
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
        initMenu(id, x, y, true, font.lineHeight + font.leading + 1, 2 | 1);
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
        // Resets when the menu or its position changes. A centred or bottom-aligned menu keeps its
        // shifted top in boxY, so each call resets it: the trail rebuilds menu 6 so once its first
        // item is disabled. A reset keeps an enabled selection.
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
            rowLimit = attrTable[menuIndex][0];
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
                // Under option 2, a move that would wrap, or that finds no other enabled item, is
                // refused and the selection stays put.
                if (pos == prevRank || (pos - prevRank) / abs(pos - prevRank) != dir) {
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
                // rowLimit - 1. With 4 rows and the selection on 6, bonus goes from 0 to 3.
                if (bonus > attrTable[id][1]) bonus = attrTable[id][1];
                if (bonus + rowLimit - 1 < attrTable[id][1]) bonus = attrTable[id][1] - rowLimit + 1;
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
            if (bonus + rowLimit - 1 < attrTable[id][1]) bonus = attrTable[id][1] - rowLimit + 1;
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
                    str = Util.getText(codes[menuIndex][j] & 0xff);
                }

                // append labels
                if (str != null) {
                    // Append the setting's current value
                    if ((menuIndex == 1 || (menuIndex == 30 && mode == 12) || menuIndex == 46)
                            && (codes[menuIndex][j] == 18 || codes[menuIndex][j] == 124 || codes[menuIndex][j] == 19 || codes[menuIndex][j] == 125)) {
                        str += ": ";
                        if (menuIndex == 1) {
                            if (codes[menuIndex][j] == 18) {
                                str += (paused) ? Util.getText(6) : Util.getText(7);
                            } else {
                                str += (flagB) ? Util.getText(6) : Util.getText(7);
                            }
                        } else if (menuIndex == 30 || menuIndex == 46) {
                            if (codes[menuIndex][j] == 124) {
                                str += (paused) ? Util.getText(97) : Util.getText(98);
                            } else {
                                str += (flagB) ? Util.getText(97) : Util.getText(98);
                            }
                        }
                    }

                    if (j == attrTable[menuIndex][1]) {
                        // On these screens the selected row gets the marker frame and is drawn
                        // with style 0 instead of its size.
                        if (screenId == 23 || screenId == 24 || screenId == 20 || screenId == 3 || screenId == 29 || screenId == 6 || screenId == 25 || (screenId == 14 && (mode == 12 || mode == 13))) {
                            active = false;
                            if (sprites2[63] != null) {
                                sprites2[63].drawGlyph(Util.graphics, 14, boxX + offsetX, y + offsetY, 0);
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
                        if (codes[menuIndex][j] == 36 && Util.frameCounter % 10 > 3) {
                            int iconOffset = (SpriteSheet.maxLineWidth >> 1) + 3;
                            ImageUtil.drawImage(Util.graphics, icon, boxX + offsetX + iconOffset, y + offsetY - 3, 0);
                        }
                    }
                }
                count++;
            }

            // advance item base
            y += rowHeight;

            if (count == rowLimit) {
                break;
            }
        }

        if (screenId == 6) {
            // Drawn at fixed coordinates on screen 6 in mode 2 unless difficulty3 is 2.
            if (2 == mode && difficulty3 != 2) {
                sprites2[9].drawGlyph(Util.graphics, 152, 91, 126, 0);
                sprites2[9].drawGlyph(Util.graphics, 152, 126, 126, 0);
            }
        }
    }

/*
 * Draws the in-game menu screens and a horizontal item strip, and packs game progress into a
 * fixed-layout save record. Both drawing paths read the shared static tables: codes holds item
 * codes and attrTable holds an item count, a selected index and a bitmask of enabled items. A menu
 * is drawn by measuring its labels with measureLabels, drawing row bars with drawScrollMarker and
 * drawMenuRows, and then placing a cursor sprite. The drawing methods record the selected row's
 * position in boxX and selectedY, and the cursor sprite is placed from those values. writeSave
 * fills a 1190-byte array at fixed offsets and stores it under the key "OT".
 */

    private static int stateTimer;
    private static byte[] ranks = new byte[5];
    private static byte[] saveData;
    private static boolean hasSave;
    private static int selectedY;
    private static int pageSize;
    private static int firstVisible;
    private static int lastVisible;
    private static byte[] skillLevels = new byte[3];
    private static int[] equipSlots = new int[3];
    /**
     * Per-action selection weight. It sets the sort order and is the bound that a random roll must
     * fall below.
     */
    private static int[] hpTable = new int[18];
    /**
     * Per-action count of resetTimer calls still to wait before that action's weight starts to
     * grow again.
     */
    private static int[] cooldowns = new int[18];
    /**
     * Values handled in the play step: 13 setup, 14 intro, 15 play, 16 tutorial text, 17 results,
     * 18 leave and 39 pause.
     */
    static int gameMode;
    private static int[] drawSkillMenu;
    private static int[] drawHeader;

    /**
     * Lays the strip out left to right, mirroring the order when direction is -1. It leaves the
     * selected slot's x in boxX and moves sprites[0] there.
     */
    private static void drawItemRow(int y) {
        int itemWidth = sprites2[9].getBoundX(49);
        int selectedWidth = sprites2[9].getBoundX(48);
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
                // The lock overlay tests bit j, the item's index, against the enabled mask.
                if ((attrTable[activeIndex][2] & 1 << j) == 0) {
                    lockFrame = 125;
                }
            } else {
                h = codes[activeIndex][j];
                frameIdx = 49;
                if ((attrTable[activeIndex][2] & 1 << j) == 0) {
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
            int slotX = i + ((sprites2[9].getBoundX(frameIdx) - 1 >> 1) + 2);
            int iconX = slotX;
            if (h == 36 || h == 43) {
                iconX += 2;
            }
            if (h == 32) {
                iconX--;
            }

            // The selected slot's background frame is stepped back by activeRank.
            sprites2[9].drawGlyph(Util.graphics, frameIdx - (j == attrTable[activeIndex][1] ? activeRank : 0),
                    slotX, y, 0);
            sprites2[9].drawGlyph(Util.graphics, h, iconX, y, direction != -1 ? 0 : 1);
            if (lockFrame != -1) {
                sprites2[9].drawGlyph(Util.graphics, lockFrame, slotX + n, y, direction != -1 ? 0 : 1);
            }
            if (j == attrTable[activeIndex][1]) {
                boxX = slotX + m;
            }
            i = slotX + ((sprites2[9].getBoundX(frameIdx) - 1 >> 1) + 2);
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
                    && sprites[0].animation != -1) {
                sprites[0].setFrame(0);
                initSprite(sprites[0]);
            }
            if (attrTable[activeIndex][1] != 0
                    && (attrTable[activeIndex][2] & 1 << attrTable[activeIndex][1] - 1) != 0
                    && mode != 12 && mode != 13
                    && sprites[0].animation != -1) {
                sprites[0].setFrame(2);
                sprites[0].paint();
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
                // measure leaves its result in the static SpriteSheet.maxLineWidth, which is read
                // on the next line.
                font.measure(Util.getText(codes[menuIndex][k] & 0xFF));
                if (maxWidth < SpriteSheet.maxLineWidth)
                    maxWidth = SpriteSheet.maxLineWidth;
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
        int capWidth = sprites2[9].getBoundX(capFrame);
        int segmentWidth = sprites2[9].getBoundX(capFrame + 1);
        // The +1 makes sure there is at least one segment, even when width is 0.
        int extraSegments = width / segmentWidth + 1;
        int x = centerX - (capWidth * 2 + extraSegments * segmentWidth) / 2;

        sprites2[9].drawGlyph(Util.graphics, capFrame, x, y, 0);
        int cursorX = x + capWidth;

        for (int i = 0; i < extraSegments; i++) {
            sprites2[9].drawGlyph(Util.graphics, capFrame + 1, cursorX, y, 0);
            cursorX += segmentWidth;
        }

        sprites2[9].drawGlyph(Util.graphics, capFrame, cursorX + capWidth, y, 1);
    }

    private static void drawMenuRows(int rowFrame, int selectedFrame, int fillPattern,
                                     int x, int y, int width) {

        // This local hides the static field cursorY for the rest of the method.
        int cursorY = y - 0 * rowHeight;
        int itemsDrawn = 0;
        for (int i = 0; i < (attrTable[menuIndex][0]); i++) {
            // A row is drawn when it is enabled, or when all rows are visible (visibleCount equals
            // the item count), in which case disabled rows are drawn too.
            if (((int) (attrTable[menuIndex][2]) >> i << 31 != 0) || (((attrTable[menuIndex][2]) >> i << 31 == 0) && attrTable[menuIndex][0] == visibleCount)) {
                if (rowFrame != -1)
                    drawScrollMarker(rowFrame, width, x, cursorY);

                // The highlight goes to the row of the selected item i.
                if (selectedFrame != -1 && i == (attrTable[menuIndex][1])) {
                    drawScrollMarker(selectedFrame, width, x, cursorY);
                    boxX = (x);
                    selectedY = (cursorY);
                }

                cursorY += rowHeight;
                itemsDrawn++;
            }

            // rowLimit caps how many rows are drawn; with rowLimit 3, drawing stops after
            // the third drawn row. A rowLimit of 0 sets no cap.
            if (itemsDrawn != 0 && itemsDrawn == rowLimit)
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
                                sprites2[63].drawGlyph(Util.graphics, 14,
                                        cursorX2 + offsetX,
                                        currentY + yOffset, 0);
                        }
                        // Only the selected label is drawn, always at y 125.
                        if (l == (attrTable[menuIndex][1]))
                            drawText(textStyle, boxLabel,
                                    cursorX2 + offsetX, 125, 3);

                        int j3 = 0;
                        if (codes[menuIndex][(attrTable[menuIndex][1])] == 36)
                            j3 = 2;

                        // In menu 0 the code-36 item has an icon that shows for 6 of every 10
                        // frames. The icon's x uses SpriteSheet.maxLineWidth from the latest
                        // measurement, plus 2 more pixels when the selected code is 36.
                        if (menuIndex == 0 && codes[menuIndex][l] == 36 && Util.frameCounter % 10 > 3) {
                            int iconOffset = (SpriteSheet.maxLineWidth >> 1) + 3;
                            ImageUtil.drawImage(Util.graphics, icon, cursorX2 + offsetX + iconOffset + j3, currentY + yOffset - 3, 0);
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
        font.measure(Util.getText(k));
        if (mode == 12) {
            font.measure(Util.getText(124) + " : " + Util.getText(97));
            sprites2[0x09].getBoundX(74);
        }
        if (menuIndex == 11) {
            boxY = 72;
        } else {
            boxY = 52;
        }
        if (gameMode == 39 && screenId != 14) {
            sprites2[63].drawGlyph(Util.graphics, 1, Util.screenWidth >> 1, 65, 0);
        } else {
            sprites2[63].drawGlyph(Util.graphics, 3, Util.screenWidth >> 1, 80, 0);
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
                writeIntBE(abyte2, 1113 + j2 * 13, highScores[j2]);
                abyte2[1113 + j2 * 13 + 4] = scoreGrades[j2];
                abyte2[1113 + j2 * 13 + 5] = (byte) highScoreNames[j2].length();
                Util.writeBytes(abyte2, 1113 + j2 * 13 + 6, abyte3);
            } catch (Exception ex) {
            }
        }

        // vars[16] is stored again here as a single byte, after the five score records end at
        // 1178.
        abyte2[1178] = (byte) vars[16];

        // The two options: sound (paused) at 1 and vibration (flagB) at 1179, which a wipe keeps.
        abyte2[1] = (byte) (paused ? 1 : 0);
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

/*
 * Keeps the game's global state in static fields and holds the routines that restore it from the
 * "OT" record, reset it for a new game, lay out and draw message text, queue soft-key labels or
 * icons, keep actors in a priority-ordered list, and check and step scripted sequences. Saved
 * bytes flow from loadSave into the static arrays at fixed offsets, and resetGame writes
 * starting values into the same fields. Text goes through showMessage or layoutText, which expand
 * placeholders and build the glyph layout, and drawMessage paints it later. Scripts are tested
 * with scriptReady, begun with startScript and stepped by advanceScript, which hands actions to
 * actors found through keyMap.
 */

    private static boolean firstLoad = true;
    static int counter;
    static int readPos;
    private static byte[] scoreGrades = new byte[5];
    private static int savedScore;
    private static byte savedGrade;
    private static boolean scriptPaused;
    private static int choiceY;
    private static int choiceIndex;
    private static int choiceState;
    private static byte[] choiceIds = new byte[3];
    private static int pendingA;
    private static int pendingB;
    private static int dialogTarget;
    private static String textOverride;
    private static String textBuffer;
    static int actorIter;
    private static int actorTail;
    static int state;
    static int previousState;
    private static int stateParam;
    private static int previousParam;
    /**
     * Read at indices 0 to 7. Entries 1 to 3 give candidate next levels and entry 5 an attribute
     * row. Entries 4, 6 and 7 feed script variables, and -1 or a negative value marks one as
     * absent.
     */
    private static int[] levelHeader = new int[9];
    private static int unlockState;
    private static int[][] rangeTable = {{0, 1, 2}, {0, 12, 24}, {11, 23}};
    private static int equipmentLockMask;
    /**
     * Read position in actionScripts[hoverSlot]; entry 0 is a mode flag and steps start at 1 as
     * triples of action, target and time.
     */
    private static int scriptPos;
    private static byte[] scriptsDone = new byte[14];
    private static byte[][] scriptConditions;
    private static short[][] actionScripts;
    private static int panelTop;
    private static int panelScroll;
    private static byte[][] itemThresholds;
    static int[] scores;

    /* Reads the "OT" record back into the game state. */
    private static void loadSave() {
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
        highScores = new int[5];
        scoreGrades = new byte[5];
        highScoreNames = new String[5];
        byte[] nameBuf = new byte[7];
        // High-score entries take 13 bytes each from 1113: a 4-byte int, a grade byte, a length
        // byte and 7 name bytes, so entry 1 spans 1126..1138 and the block ends at 1177.
        for (int s = 0; s < 5; s++) {
            highScores[s] = readIntBE(record, 1113 + (s * 13));
            scoreGrades[s] = record[1113 + (s * 13) + 4];
            len = record[1113 + (s * 13) + 5];
            Util.copyBytes(record, 1113 + (s * 13) + 6, nameBuf);
            highScoreNames[s] = new String(nameBuf);
            highScoreNames[s] = highScoreNames[s].substring(0, len);
        }
        vars[16] = record[1178];
        // The options are taken from the record only on the first successful load; later loads
        // keep the values held in memory.
        if (firstLoad) {
            paused = record[1] == 1;
            flagB = record[1179] == 1;
            firstLoad = false;
        }
        hasSave = record[1180] == 1;
        difficulty3 = record[1181];
        choiceIds[0] = record[1182];
        choiceIds[1] = record[1183];
        choiceIds[2] = record[1184];
        savedGrade = record[1185];
        // savedScore is read with Util.readInt rather than the local readIntBE.
        savedScore = Util.readInt(record, 1186);
    }

    private static void resetGame() {
        short code = codes[0][attrTable[0][1]];
        int fullWipe = 0;
        // A full wipe happens only in game mode 6 when the code picked from codes[0] by
        // attrTable[0][1] equals 38.
        if (gameMode == 6 && code == 38) {
            fullWipe = 1;
        }
        byte[] record;
        if ((record = Util.loadRecord("OT")) != null) {
            for (int idx = 0; idx < record.length; idx++) {
                // On a full wipe every byte except offsets 1 and 1179 is zeroed.
                // Otherwise the high scores (1113..1177) and difficulty3 (1181) are kept too, and
                // the game with its hasSave byte (1180) goes.
                if (fullWipe != 0) {
                    if (idx != 1 && idx != 1179) {
                        record[idx] = 0;
                    }
                } else if (idx != 1 && idx != 1179 && (idx < 1113 || idx >= 1178) && idx != 1181) {
                    record[idx] = 0;
                }
            }
            // The record is written back under the same key.
            Util.saveRecord("OT", record);
        }
        // The in-memory high scores and options are cleared only on a full wipe, matching the
        // bytes zeroed above.
        if (fullWipe != 0) {
            highScores = new int[5];
            scoreGrades = new byte[5];
            highScoreNames = new String[5];
            difficulty3 = 0;
            choiceIds[0] = 0;
            choiceIds[1] = 0;
            choiceIds[2] = 0;
            savedScore = 0;
            savedGrade = 0;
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
        // The store makes its bought slots anew for the new game.
        purchased = null;
        for (int idx = 0; idx < 17; idx++) {
            vars[idx] = 0;
        }
        // vars[1] comes from attrTable[43][1] and then indexes prices, so it must be 0..2; a value
        // of 1 gives stats[12] = 350.
        vars[1] = attrTable[43][1];
        vars[4] = 0;
        vars[8] = 0;
        vars[9] = 0;
        for (int idx = 0; idx < 33; idx++) {
            stats[idx] = 0;
        }
        stats[12] = prices[vars[1]];
        stats[9] = 5;
        // stats[10] and stats[11] start equal, both computed by daysBefore from attrTable[47][1]
        // + 2.
        stats[11] = daysBefore(attrTable[47][1] + 2, 0);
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
     * loadSave, is set.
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
                    2, Util.screenHeight, 36);
        } else if (pendingA == -2) {
            initSprite(sprites[3]);
        }
        if (pendingB > -1) {
            drawText(1, Util.getText(pendingB),
                    Util.screenWidth - 2, Util.screenHeight, 40);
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
    static void queueMenuTargets(int first, int second) {
        if (AppConfig.autoScroll) {
            if (first != -1) {
                sprites[3].setAnimation(first, -1);
                sprites[3].x = -1;
                sprites[3].y = Util.screenHeight - 1;
                pendingA = -2;
            } else {
                pendingA = -1;
            }
            if (second != -1) {
                sprites[4].setAnimation(second, -1);
                sprites[4].x = (Util.screenWidth - 15) - 1;
                sprites[4].y = Util.screenHeight - 1;
                pendingB = -2;
            } else {
                pendingB = -1;
            }
        } else {
            if (second != -1) {
                sprites[3].setAnimation(second, -1);
                sprites[3].x = -1;
                sprites[3].y = Util.screenHeight - 1;
                pendingA = -2;
            } else {
                pendingA = -1;
            }
            if (first != -1) {
                sprites[4].setAnimation(first, -1);
                sprites[4].x = (Util.screenWidth - 15) - 1;
                sprites[4].y = Util.screenHeight - 1;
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
            panelHeight = Util.screenWidth;
        } else {
            panelHeight = height;
        }
        saveA = x;
        baseY2 = y;
        saveC = width;
        glyphs = font.wrapText(textOverride, saveC);
        int lineH = font.lineHeight + font.leading;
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
                        textBuffer += Util.getText(Util.random(980, 986));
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
                    textBuffer += BaseMidlet.midlet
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
        font.setColorIndex(drawPending);
        if (glyphs == null) {
            glyphs = font.wrapText(textOverride, saveC);
        }
        font.drawLines(Util.graphics, textOverride, glyphs, saveA, baseY2, dialogId, lineHeight, 3);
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
            byte limit = itemData[i][3];
            if (itemFlags[i][0] == 1 && level > limit && itemFlags[i][2] > itemData[i][2]) {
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
            if (actionScripts[hoverSlot][0] == 1) {
                if (scriptPos == 1) {
                    short target;
                    do {
                        scriptPos = Util.random(0, actionScripts[hoverSlot].length / 3) * 3 + 1;
                        target = actionScripts[hoverSlot][scriptPos + 1];
                    } while (bonusCounts[target - 8][1] == 6);
                    hasStep = true;
                } else {
                    hasStep = false;
                }
            } else if (scriptPos < actionScripts[hoverSlot].length) {
                hasStep = true;
            } else {
                hasStep = false;
            }
        } else {
            hasStep = false;
        }
        // While scriptPaused is set, the pending script ends here instead of running its step.
        if (hasStep && !scriptPaused) {
            short action = actionScripts[hoverSlot][scriptPos++];
            short target = actionScripts[hoverSlot][scriptPos++];
            // The stored time is multiplied by 20, and the target is mapped through keyMap to an
            // actor index.
            int time = actionScripts[hoverSlot][scriptPos++] * 20;
            actors[keyMap[target]].state = action;
            actors[keyMap[target]].cooldown = time;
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
     * The state is runFrame's phase2 and its param the countdown hitFlag (-1: wait, as a dialog does
     * until it is dismissed). The previous state (difficulty) changes only on a real change of
     * state, while lastMenu always takes the old param, and the step counter bonus2 restarts.
     */
    private static void setState(int newState, int param) {
        lastMenu = hitFlag;
        if (phase2 != newState) {
            difficulty = phase2;
        }
        phase2 = newState;
        hitFlag = param;
        bonus2 = 0;
    }

    private static void openDialog(int message, int target) {
        dialogTarget = target;
        int rowHeight = sprites2[9].getBoundY(61) + 1;
        // showMessage runs first because the placement below depends on the panelHeight it
        // computes.
        showMessage(message, Util.screenWidth >> 1, Util.screenHeight, 182, -1, 0);
        // With a choice list, bit 2 of attrTable[target][3] is set, the text is centred at 118 plus
        // half the panel, and the choices start one row below it, at choiceY; a panel of 40 and
        // row of 12 give baseY2 138 and choiceY 170.
        if (target != -1) {
            attrTable[target][3] |= 2;
            choiceY = 118 + panelHeight + rowHeight;
            initMenu(target, Util.screenWidth >> 1, choiceY, true, rowHeight, 17);
            choiceState = 2;
            baseY2 = 118 + panelHeight / 2;
            choiceIndex = 0;
            panelScroll = 0;
        } else {
            baseY2 = Util.screenHeight - 31;
        }
        panelTop = 62;
        setMenuState(3, 0);
        setScreen(0, false);
        attrTable[3][1] = 3;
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

/**
 * Holds the game's shared static state and runs its data-driven scripts. processStep either moves
 * to the next level, reading the level header and the current attribute row, or starts the script
 * for the current level's type. selectAction keeps the 18 actions sorted by their weights in
 * hpTable and picks one by random rolls, and resetTimer rebuilds those weights and cooldowns after
 * a pick. runScript points the shared cursor (focusId, pendingSubIndex, offset) at a script and
 * calls executeOps. executeOps decodes one sub-script: opcodes below 17 are tests and the rest are
 * actions. Some actions only raise flags, and their work runs after every entry has been read.
 */

    private static boolean firstFrame = true;
    private static int resourceCount;
    static int screenMode;
    static int statusFlags;
    private static int stageMarker;
    private static int pathState;
    private static int tickCount;
    private static int spawnSlot;
    private static int spawnTimer;
    private static byte[] dataBuffer;
    private static int redrawFlag;
    /**
     * Permutation of action ids kept between calls, so each sort starts from the previous order.
     */
    private static int[] order;
    /**
     * Read position inside the current entry's word array.
     */
    private static int offset;
    /**
     * Per action: entry 0 is the weight after being picked, entry 1 the growth per call, entry 2
     * the cooldown length.
     */
    private static byte[][] timerConfig;
    static boolean scriptDone;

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

            markUnlocked();
            difficulty2 = -1;
            if (-1 > -1) {
                setScreen(22, 0);
            } else if (phase2 != 0) {
                vars[46] = 0;
                setScreen(13, 0);
            }

            loadLevelHeader();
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
            // runScript's mode 1 would clear vars[24] (17 to 53) after the store, so its steps
            // run here with the clearing first: script 27 sees the values set just above and
            // nothing left over from earlier scripts.
            clearTempVars();
            vars[24] = bonusCounts[6][0];
            focusId = 27;
            pendingSubIndex = -1;
            executeOps(1);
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
     * and then gains levelHeaders[i][1] weight per call, while the picked action gets its fixed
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
                        hpTable[i] += levelHeaders[i][1];
                    }
                }
            }

            cooldowns[index] = levelHeaders[index][2];
            hpTable[index] = levelHeaders[index][0];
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
        // Reset on each call before the entries can set it; openDialog later reads it together
        // with vars[18].
        vars[20] = -1;
        // These flags put off work until every entry has been read, so each piece of deferred work
        // runs at most once per call.
        int hasDialog = 0;
        int hasEnterLevel = 0;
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
                                    // Counts the slots the code draws from that are not in state
                                    // 6: 9 to 12, or 10 to 12 for code -6.
                                    for (int slot = kind == -6 ? 10 : 9; slot <= 12; ++slot) {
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
                                // and 39 only raise deferred flags, so openDialog and the stage
                                // display run once after all entries.
                                if (values[1] >= 40 && values[1] <= 41) {
                                    scroll[values[1] - 40] = values[2];
                                } else if (values[1] == 18) {
                                    hasDialog = 1;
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
                                    setState(4, -1);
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
                                    // scriptReady passes.
                                    if (scriptReady(vars[44])) {
                                        startScript(vars[44]);
                                    }

                                } else if (values[1] == 20) {
                                    // Sets the attribute row that the next executeOps call reads
                                    // at its start: the menu vars[20] now holds, -8 resolved.
                                    vars[21] = vars[20];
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
                                setState(values[1], 0);
                                // States 3 and 1 also reset the active slot and set attribute row
                                // 3's column 1 to 3 minus stats[7].
                                if (values[1] == 3) {
                                    if (stats[7] == 0) {
                                        setScreen(stats[8], false);
                                    }

                                    attrTable[3][1] = (byte) (3 - stats[7]);
                                } else if (values[1] == 1) {
                                    setScreen(0, false);
                                    attrTable[3][1] = (byte) (3 - stats[7]);
                                }
                                break;
                            case 23:
                                setScreen(values[1], 0);
                                break;
                            case 24:
                                {
                                    Actor actor = actors[keyMap[values[1]]];
                                    actor.state = values[2];
                                    break;
                                }
                            case 25:
                                if (values[1] == -1) {
                                    // The code -1 ends the script: the last index makes the end
                                    // check below close it. Other targets are stored minus one
                                    // because executeOps increments before reading.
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
                                // Event 12 only raises the deferred flag, so enterLevel runs once
                                // after all entries.
                                if (values[1] == 12) {
                                    hasEnterLevel = 1;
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
                                        // The day goes to column 1 before the store, while
                                        // the old value is still there to test.
                                        if (column == 0 && amount == 1 && itemFlags[row][column] != 1) {
                                            itemFlags[row][1] = (short) stats[10];
                                        }
                                        itemFlags[row][column] = (byte) amount;
                                    }

                                    // Setting column 0 to either 0 or 1 raises scriptDone.
                                    if (values[2] == 0 && (values[3] == 1 || values[3] == 0)) {
                                        scriptDone = true;
                                    }

                                    break;
                                }
                            case 31:
                                startTransition();
                                setState(7, 0);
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
                                    if (!hasSave && currentLevel >= 1) {
                                        hasSave = true;
                                    }
                                    writeSave();
                                    flashTimer = 1;
                                } else {
                                    hasEnterLevel = 1;
                                }
                                // fall through: 37 and 38 also set the actor's flag bits
                            case 38:
                                if (difficulty3 == 2) {
                                    actors[slots[values[1]]].flags |= values[2];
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

        // A dry run where no entry's guard passes has nothing to run.
        if (mode == 0) {
            return false;
        }

        if (hasDialog != 0) {
            openDialog(vars[18], vars[20]);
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
                setScreen(0, false);
                attrTable[3][1] = 3;
            }

            // vars[19] picks which sheet to show, and a missing sheet is loaded before use; sheet
            // 44 is loaded with the mask 1 << vars[1].
            if (sprites2[44] == null && vars[19] == 0) {
                setResourceState(44, 1, 0, 1 << vars[1]);
                syncResources();
            }

            if (sprites2[45] == null && vars[19] == 1) {
                setResourceState(45, 1, 0, 1);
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
            setState(4, -1);
        }

        if (hasExit != 0) {
            executeOps(3);
        }

        // Finishing the last sub-script ends the script, so later calls return false until
        // runScript sets a new focus. A call from opcode 32 above may have ended it already.
        if (focusId != -1 && pendingSubIndex == scripts[focusId].length - 1) {
            focusId = -1;
            // State 8 is pushed only in phase 3, and only when counter 1 or counter 10 is
            // non-zero.
            if ((counters[10] != 0 || counters[1] != 0) && phase2 == 3) {
                setState(8, 0);
            }

            applyUnitEffect(0, 16, 0, 0, 0, 0);
            applyUnitEffect(1, 32, 0, 0, 0, 0);
        }

        if (hasEnterLevel != 0) {
            enterLevel();
        }

        // Modes other than 0 always report true, even when a test stopped an entry.
        return true;
    }

    private static byte[]           smallBuffer = new byte[5];
    private static byte[]           largeBuffer = new byte[16];
    private static int              resetCount;
    private static byte[]           cleared;
    /**
     * Shared submission and lookup object; getStatus returns -1 while busy, 0 on success, -2 or
     * another value on the two failure paths.
     */
    private static EventDispatcher  dialogBox;
    private static boolean          textCommitted;
    private static char             lastChar;
    private static long             caretTime;
    /**
     * Selects the screen renderMenu draws; -1 suppresses the backdrop, and the score flows set it
     * to -1 when the user cancels a pending request.
     */
    private static int              mode2 = -1;
    private static int              previousScene;
    /**
     * Shared by the ranking, submit and check flows: 0 starts the request, 1 polls until the
     * status is not -1, 2 branches on the result, and 3 waits for keys.
     */
    private static int              dialogStep;
    /**
     * Key action read once per play frame. The values 5 and 11 trigger walking, shooting or
     * catching, depending on the aim.
     */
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
            setScreen(0, true);
            if (currentLevel == 0) {
                inputLatch = inputLatch | 0x1;
                inputLatch = inputLatch | 0x2;
            }
            openDialog(1021, 9);
        } else if (step == 9) {
            activeIndex = 5;
            attrTable[activeIndex][2] = 0xffffffff;
            attrTable[5][1] = 0;
            setScreen(0, true);
            return;
        } else if (step == 10) {
            short next;
            loadScript(next = itemInfo[currentLevel][3]);

        } else if (step == 2) {
            actorIndex = actorHead;
            while (actorIndex != -1) {
                if (actors[actorIndex].kind == 1) {
                    actors[actorIndex].positions[0][0] = actors[actorIndex].positions[2][0] = actors[actorIndex].positions[3][0];
                }
                actorIndex = actors[actorIndex].next;
            }
            activeIndex = 3;
            attrTable[activeIndex][2] = 0xffffffff;
            setScreen(0, true);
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
            // screen 18 files the score (updateEnding, stage 0)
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
                    actors[slots[idx]].flags &= 0xffffff7f;
                    actors[slots[idx]].flags &= 0xffffffbf;
                    if (idx != 5 && idx != 6 && idx != 1) {
                        if (idx >= 9 && idx <= 12 && bonusCounts[idx - 9 + 1][1] == 6) {
                            actors[slots[idx]].flags |= 8;
                        }
                    } else {
                        actors[slots[idx]].flags |= 8;
                    }
                }
            }
            if (vars[4] == 2) {
                actors[slots[1]].flags &= 0xfffffff7;
                actors[slots[1]].flags |= 0x80;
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
                    actors[slots[kind]].flags |= 0x80;
                    actors[slots[kind]].phase = itemData[idx][5];
                    if (kind == 5 || kind == 6) {
                        actors[slots[kind]].flags &= 0xfffffff7;
                    }
                }
            }
            for (int idx = 0; idx < optionSlots[row].length; idx++) {
                if (optionSlots[row][idx] != -1 && itemFlags[optionSlots[row][idx]][0] == 0) {
                    kind = 0;
                    byte item = optionSlots[row][idx];
                    switch (itemData[item][4]) {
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
                    actors[slots[kind]].flags |= 0x40;
                    actors[slots[kind]].phase = itemData[item][4];
                    if (kind == 5 || kind == 6) {
                        actors[slots[kind]].flags &= 0xfffffff7;
                    }
                }
            }
            if (bossDefeated) {
                actors[slots[2 + 3]].flags = restoreValues[0];
                actors[slots[2 + 3]].phase = restoreValues[1];
                actors[slots[2 + 3 + 1]].flags = restoreValues[2];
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
            setMenuState(19, 0);
            startEffect(0, -1, 1, 100, 20);
            setState(4, -1);
        }
    }

    private static void enterLevel() {
        loadSave();
        if (currentLevel == -1) {
            setScreen(12, 0);
            return;
        }
        loadLevelHeader();
        markUnlocked();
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
        actorIndex = actorHead;
        while (actorIndex != -1) {
            skip = false;
            switch (filterType) {
                case 3:
                    if (actors[actorIndex].scriptId != filterValue) {
                        skip = true;
                    }
                    break;
                case 2:
                    if (actors[actorIndex].animId != filterValue) {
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
                int slotIdx = actors[actorIndex].index;
                int value = bits;
                int op = mode;
                int target = slotIdx;
                switch (op) {
                    case 4:
                    {
                        Actor actor = actors[target];
                        int k = value;
                        actor.state = k;
                    }
                    break;
                    case 3:
                        for (int k = 0; k < 2; k++) {
                            actors[target].positions[0][k] = actors[target].positions[1][k];
                        }
                        break;
                    case 2:
                        for (int k = 0; k < 2; k++) {
                            actors[target].positions[1][k] = actors[target].positions[0][k];
                        }
                        break;
                    case 1:
                        actors[target].flags &= 0xffffffff ^ value;
                        break;
                    case 0:
                        actors[target].flags |= value;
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
                        actors[keyMap[idx]].rollStatusEffect();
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
        previousScene = mode2;
        mode2 = 4;
        nextModeA = modeA;
        nextModeB = modeB;
        dialogStep = 0;

        Util.clearKeys();

        stage = 1;
    }

    private static void setScene(int mode) {
        previousScene = mode2;
        mode2 = mode;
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

/*
 * Draws and steps the game's front-end screens: the title menu, an options toggle, the pause menu,
 * name and code entry, the score submission flow and a paged, per-category high score table.
 * renderMenu switches on mode2 to pick what to draw. The update methods run small state machines
 * on dialogStep and talk to dialogBox, which submits and fetches scores and reports the outcome
 * through getStatus. All state lives in static fields that the render and update methods share,
 * so the update methods must run before rendering for their results to show.
 */

    private static int extraState;
    private static int savedCounter;
    private static byte[] byteData;
    private static int savedState;
    private static int savedStep;
    private static String[] textLines;
    static boolean enabledFlag;
    static int pendingCount;
    private static int[] optionLabelIds;
    /**
     * Holds menuCount label ids for renderOptions; row i is drawn at y = 90 + 15 * i.
     */
    private static int[] menuLabelIds = {115, 116, 131};
    private static int menuCount = 3;
    /**
     * Read as recordScores[j - 1] for j from itemCount2 down to 1, so it needs at least itemCount2
     * entries.
     */
    private static int[] recordScores;
    private static int itemCount2;
    /**
     * Row index of the highlighted entry in renderOptions, from 0 to menuCount - 1.
     */
    private static int menuCursor;
    /**
     * Only 0 and 1 are used: the label shows a right arrow at 0 and a left arrow at 1.
     */
    private static int optionIndex;
    private static int cursorRow;
    /**
     * Status read from `dialogBox` once polling finishes; 0 means success and -2 leads to state
     * 40.
     */
    private static int dialogResult;
    /**
     * Score table category from 0 to 7; 0 is the overall table and the only one with a title
     * column.
     */
    private static int categoryIndex;
    /**
     * Zero-based page of the score table; rows pageIndex * pageSize up to one page are shown.
     */
    private static int pageIndex;
    /**
     * Slot 0 is the overall best, slots 1 to 7 the best for each grade, so grade g maps to slot g
     * + 1.
     */
    private static int[] bestScores = new int[8];
    /**
     * 0 means a new best was recorded, 1 a nonzero score that beat nothing, 2 a zero score;
     * renderMenu case 21 picks its message from it.
     */
    private static int scoreTier;
    /**
     * Indexed by the grade stored with each overall record, giving the text for the TITLE column.
     */
    private static String[] titleNames = {"PIONEER", "GOLD LOVER", "TRADER", "RUSHER", "TRAPPER", "TOURIST", "SETTLER"};
    private static boolean confirmExit;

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
                sprites2[1].drawGlyph(g, 0, Util.screenWidth >> 1, 0, 0);
                sprites2[1].drawGlyph(g, 1, Util.screenWidth >> 1, 88, 0);
                drawText(1, "\u00a9 2010 NORTHWIND GAMES.", (Util.screenWidth >> 1) + 5, 166, 17);
                font.setColorIndex(1);
                if (mode2 == 30 || mode2 == 31) {
                    sprites2[63].drawGlyph(g, 15, Util.screenWidth >> 1, 80, 0);
                } else {
                    sprites2[63].drawGlyph(g, 2, Util.screenWidth >> 1, 94, 0);
                }
            }
            // While a score request is pending (dialogStep 0 to 2) on screens 20 to 27, only the
            // waiting text and a soft key are drawn and the switch is skipped; the step 3 results
            // are drawn below.
            if (mode2 >= 20 && mode2 <= 27 && dialogStep != 3) {
                drawText(1, Util.getText(126), Util.screenWidth >> 1, 95, 17);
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
                        openMenu(50, Util.screenWidth >> 1, 123);
                        attrTable[menuIndex][1] = 1;
                        flags = -1;
                        stage++;
                    }
                    sprites2[1].drawGlyph(g, 0, Util.screenWidth >> 1, 0, 0);
                    sprites2[1].drawGlyph(g, 1, Util.screenWidth >> 1, 88, 0);
                    sprites2[63].drawGlyph(g, 1, Util.screenWidth >> 1, 94, 0);
                    String pauseText = Util.getText(133);
                    // Wraps the pause text to a width of 79 and draws it centred at y 83; glyphs
                    // is cleared before the font change.
                    short[] wrappedPause = font.wrapText(pauseText, 80 - 1);
                    glyphs = null;
                    font.setColorIndex(1);
                    font.drawLines(g, pauseText, wrappedPause, Util.screenWidth >> 1, 83, 0, -1, 1 | 2);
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
                        drawText(1, Util.getText(92), Util.screenWidth >> 1, 145, 3);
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
                    drawText(1, text, Util.screenWidth >> 1, 95, 3);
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
                    String errorText = Util.getText(124).toUpperCase();
                    short[] wrappedLines = font.wrapText(errorText, 80 - 1);
                    glyphs = null;
                    font.setColorIndex(1);
                    font.drawLines(g, errorText, wrappedLines, Util.screenWidth >> 1, 65, 0, -1, 1 | 2);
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
                    // Shows the label with the numeric outcome from getStatus, which is the
                    // value that routed the flow to this screen.
                    drawText(1, new StringBuffer().append(Util.getText(125)).append(":").append(dialogBox.getStatus()).toString(), (Util.screenWidth >> 1), ((Util.screenHeight >> 1) + 15), 1 | 2);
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
                sprites2[63].drawGlyph(g, 14, g.getClipWidth() / 2, 90 + 15 * i, 0);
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
        Util.blit(Util.backBuffer, 0, 0, Util.screenWidth, Util.screenHeight);
        if (mode2 == 24) {
            drawText(1, "PRESS 5 to AROUND PLAYER", g.getClipWidth() / 2, 145, 33);
        } else {
            drawText(1, "PRESS 5 to TOPSCORE", g.getClipWidth() / 2, 145, 33);
        }
        int count = dialogBox.getCount();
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
        drawText(1, title, (Util.screenWidth >> 1), 60, 1 | 2);
        int currentPos = 90;
        drawText(1, "NAME", 68, 70, 4 | 2);
        if (categoryIndex == 0) {
            drawText(1, "TITLE", 112, 70, 4 | 2);
        }
        drawText(1, "SCORE", 139, 70, 4 | 2);
        // Shows one page: with pageSize 5, pageIndex 2 and 12 entries, rows 10 and 11 are drawn at
        // y 90 and 105.
        for (int i = pageIndex * pageSize; i < count && i < (pageIndex * pageSize + pageSize); i++) {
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
            sprites2[9].drawGlyph(g, 63, Util.screenWidth >> 1, 85, 0);
        }
        // The down arrow appears only when a further page starts before the entry count.
        if ((pageIndex + 1) * pageSize < count) {
            sprites2[9].drawGlyph(g, 63, Util.screenWidth >> 1, 128, 2);
        }
        // Left and right arrows mark further categories within 0 to 7.
        if (categoryIndex > 0) {
            sprites2[9].drawGlyph(g, 63, 71, 60, 6);
        }
        if (categoryIndex < 7) {
            sprites2[9].drawGlyph(g, 63, 142, 60, 4);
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
            placeSprite(sprites[3], 9, 7, 0, Util.screenHeight);
            queueMenuTargets(7, -1);
        }
        if (screenId != 6) {
            handleMenuInput(menuIndex);
        }
        // Keys 18, 5 and 11 confirm the entry in lastIndex; any index other than 0 or 1 is
        // ignored.
        if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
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
                if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                    setScene(3);
                }
                return;
            default:
                return;
        }
        // Steps 0 and 1 keep polling the submission until it reports a result
        if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
            // Pressing 5 or 11 while waiting cancels the request and hides the backdrop by setting
            // mode2 to -1.
            dialogBox.cancel();
            mode2 = -1;
        }
        dialogBox.poll();
        dialogResult = dialogBox.getStatus();
        if (dialogResult != -1) {
            // Once a result arrives the search stops and step 2 routes it on the next call.
            dialogBox.close();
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
                if (Util.isKeyPressed(19)) {
                    dialogBox.cancel();
                    mode2 = -1;
                }
                dialogBox.poll();
                dialogResult = dialogBox.getStatus();
                if (dialogResult != -1) {
                    dialogBox.close();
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
                if (Util.isKeyPressed(19)) {
                    dialogBox.cancel();
                    setScene(3);
                }
                dialogBox.poll();
                dialogResult = dialogBox.getStatus();
                if (dialogResult != -1) {
                    dialogBox.close();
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
                if (Util.isKeyPressed(3) || Util.isKeyPressed(10) || Util.isKeyPressed(4) || Util.isKeyPressed(12) || Util.isKeyPressed(1) || Util.isKeyPressed(8) || Util.isKeyPressed(2) || Util.isKeyPressed(14)) {
                    // The count is read before the keys are handled, so the page bound uses the
                    // table now on screen.
                    int count = dialogBox.getCount();
                    int currentCategory = categoryIndex;
                    // Left and right keys change category and reset to page 0; up and down move
                    // the page within 0 and the last page holding entries.
                    if (Util.isKeyPressed(3) || Util.isKeyPressed(10)) {
                        if (categoryIndex > 0) {
                            categoryIndex--;
                            pageIndex = 0;
                        }
                    } else if (Util.isKeyPressed(4) || Util.isKeyPressed(12)) {
                        if (categoryIndex < 7) {
                            categoryIndex++;
                            pageIndex = 0;
                        }
                    } else if (Util.isKeyPressed(1) || Util.isKeyPressed(8)) {
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                    } else if (Util.isKeyPressed(2) || Util.isKeyPressed(14)) {
                        if ((pageIndex + 1) * pageSize < count) {
                            pageIndex++;
                        }
                    }
                    // Only a category change re-enters scene 24; paging within the current table
                    // just redraws it.
                    if (currentCategory != categoryIndex) {
                        enterScene(24, 3);
                    }
                } else if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                    enterScene(25, 3);
                    pageIndex = 0;
                } else if (Util.isKeyPressed(19)) {
                    dialogBox.cancel();
                    setScene(3);
                }
                break;
        }
    }

/**
 * Runs several per-frame screens of a game from shared static state. The ranking, submit and check
 * flows step `dialogStep` through four stages: start a request on `dialogBox`, poll it, branch on
 * the result, then wait for keys. The pause menu acts on the selected entry read from `codes` and
 * `attrTable`. The results screen runs in a fixed order: `initResults` picks `levelIndex`,
 * `resetResults` seeds `statistics`, `curStats` and the row tables from `difficultyTable`, then
 * `updateResults` reveals one row per `Timing.steps` ticks through `animateStat` while
 * `drawResults` renders the revealed rows. Helpers draw placeholder text built from digit sprites
 * and test two rectangles for overlap.
 */

    private static byte[] keyStates = new byte[5];
    private static int actionCode;
    private static int savedPage;
    private static int cursorOffset;
    private static long startTime;
    private static long elapsedTime;
    /**
     * When set, difficulty2 keeps its previous value and no reward or unlock is granted.
     */
    private static boolean introShown;
    /**
     * Set to 0 by `initResults` and never read.
     */
    private static int alertOffset;
    /**
     * Either 0 or -1; added to label string ids so that screen 22 at difficulty 4 with `vars[16]`
     * at most 1 shows the preceding string.
     */
    private static int bonusOffset;
    private static int levelIndex;
    /**
     * Ticks spent on the current result row; -1 means `updateResults` has not run since the last
     * reset.
     */
    private static int pageTick;
    /**
     * Number of result rows already revealed; `drawResults` also draws the row at this index while
     * it is filling.
     */
    private static int rowsFilled;
    /**
     * Once set by a confirm key, every later row finishes immediately, because `animateStat`
     * receives -1.
     */
    private static boolean keyHeld;
    private static Sprite currentEntry;
    /**
     * Target values per stat id. Ids 23 and 24 are the attack and defense pools, and 25 and 26
     * hold the pending attack and defense deltas that `animateStat` applies to them.
     */
    static int[] statistics;
    /**
     * Values currently displayed, moved towards `statistics` by `animateStat`.
     */
    private static int[] curStats;
    /**
     * Stat id of each result row, taken from `difficultyTable[levelIndex][0]`; id 27 marks a
     * text-only row.
     */
    private static int[] rowStatIds;
    private static int[] labelIds;
    private static int bonusAttack;
    private static int bonusDefense;
    /**
     * Per level: [0] holds the row stat ids, [2] the label string ids, [4] and [5] the attack and
     * defense bonus per difficulty, and [7] and [6] the values substituted for the `%t%` and `%n%`
     * placeholders.
     */
    static int[][][] difficultyTable;
    private static int returnMode;
    /**
     * 0 until every labelled row has been drawn; input that closes the results screen is accepted
     * only 2000 ms after this time.
     */
    private static long finishTime;
    private static int[] headerValues;
    private static boolean needsRepaint;

    /**
     * Ranking list flow; in step 1, key 19 cancels the request but polling continues until a
     * status arrives.
     */
    private static void updateRanking() {
        switch (dialogStep) {
        case 0:
            dialogBox.requestPage(categoryIndex, pageSize, 1, 1);
            dialogStep = 1;
            return;
        case 1:
            if (Util.isKeyPressed(19)) {
                dialogBox.cancel();
                mode2 = -1;
            }

            dialogBox.pollPage();

            if ((dialogResult = dialogBox.getStatus()) != -1) {
                dialogBox.close();
                dialogStep = 2;
                return;
            }

            break;
        case 2:
            // A result of 0 or -100 both show the list. -2 goes to state 40, and any other value
            // goes to state 41.
            switch (dialogResult) {
            case 0:
                dialogStep = 3;
                return;
            case -2:
                setScene(40);
                return;
            case -100:
                dialogStep = 3;
                return;
            default:
                setScene(41);
                return;
            }
        case 3:
            // Key pairs 3/10 and 4/12 change the category, while 1/8 and 2/14 change the page.
            if (Util.isKeyPressed(3) || Util.isKeyPressed(10) || Util.isKeyPressed(4) || Util.isKeyPressed(12) || Util.isKeyPressed(1)
                    || Util.isKeyPressed(8) || Util.isKeyPressed(2) || Util.isKeyPressed(14)) {
                final int count = dialogBox.getCount();
                final int prevCategory = categoryIndex;
                if (Util.isKeyPressed(3) || Util.isKeyPressed(10)) {
                    if (categoryIndex > 0) {
                        categoryIndex--;
                        pageIndex = 0;
                    }
                } else if (Util.isKeyPressed(4) || Util.isKeyPressed(12)) {
                    if (categoryIndex < 7) {
                        categoryIndex++;
                        pageIndex = 0;
                    }
                } else if (Util.isKeyPressed(1) || Util.isKeyPressed(8)) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                } else if (Util.isKeyPressed(2) || Util.isKeyPressed(14)) {
                    // A next page exists only while it starts below `count`. With `pageSize` 5 and
                    // `count` 12, pages 0, 1 and 2 are reachable, and at page 2 the test (3*5=15 <
                    // 12) fails.
                    if ((pageIndex + 1) * pageSize < count) {
                        pageIndex++;
                    }
                }
                // A new category needs new data, so state 25 is scheduled to fetch it again; page
                // changes only move within the loaded list.
                if (prevCategory != categoryIndex) {
                    enterScene(25, 3);
                    return;
                }
            } else if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                enterScene(24, 3);
                pageIndex = 0;
                return;
            } else if (Util.isKeyPressed(19)) {
                dialogBox.cancel();
                setScene(3);
                return;
            }

            break;
        }
    }

    /**
     * Row picker for submission: `cursorRow` stays in 0..itemCount2-1, and a confirm key moves on
     * to state 26.
     */
    private static void updateRowSelect() {
        if (Util.isKeyPressed(1)) {
            if (cursorRow > 0) {
                cursorRow--;
            }
        } else if (Util.isKeyPressed(2)) {
            if (cursorRow < itemCount2 - 1) {
                cursorRow++;
            }
        } else if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
            setScene(26);
        } else if (Util.isKeyPressed(19)) {
            setScene(3);
        }
    }

    private static void updateSubmit() {
        switch (dialogStep) {
        case 0:
            // Sends the value counted from the bottom row up. With `itemCount2` 5, row 0 sends 5
            // and row 4 sends 1.
            dialogBox.submit(itemCount2 - cursorRow);
            dialogStep = 1;
            return;
        case 1:
            if (Util.isKeyPressed(19)) {
                dialogBox.cancel();
                setScene(3);
            }

            dialogBox.pollSubmit();

            if ((dialogResult = dialogBox.getStatus()) != -1) {
                dialogBox.close();
                dialogStep = 2;
                return;
            }

            break;
        case 2:
            // This flow has no -100 case, so every non-zero result other than -2 leads to state
            // 41.
            switch (dialogResult) {
            case 0:
                dialogStep = 3;
                return;
            case -2:
                setScene(40);
                return;
            default:
                setScene(41);
                return;
            }
        case 3:
            if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                setScene(3);
                return;
            }

            break;
        }
    }

    /**
     * Same four-step shape as `updateSubmit`, but it starts a check instead of a submission.
     */
    private static void updateCheck() {
        switch (dialogStep) {
        case 0:
            dialogBox.startCheck();
            dialogStep = 1;
            return;
        case 1:
            if (Util.isKeyPressed(19)) {
                dialogBox.cancel();
                setScene(3);
            }

            dialogBox.pollCheck();

            if ((dialogResult = dialogBox.getStatus()) != -1) {
                dialogBox.close();
                dialogStep = 2;
                return;
            }

            break;
        case 2:
            switch (dialogResult) {
            case 0:
                dialogStep = 3;
                return;
            case -2:
                setScene(40);
                return;
            default:
                setScene(41);
                return;
            }
        case 3:
            if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                setScene(3);
                return;
            }

            break;
        }
    }

    private static void updateConfirm() {
        if (Util.isKeyPressed(5) || Util.isKeyPressed(11) || Util.isKeyPressed(18)) {
            // When `dismiss` reports true, only the dialog mode is cleared; otherwise screen 29
            // leaves to screen 3.
            if (dialogBox.dismiss()) {
                mode2 = -1;
                return;
            }

            if (screenId == 29) {
                setScene(-1);
                setScreen(3, 0);
                return;
            }

            mode2 = -1;
        } else if (Util.isKeyPressed(19)) {
            // Key 19 jumps to the state kept in `previousScene`.
            setScene(previousScene);
        }
    }

    private static void updateNotice() {
        if (Util.isKeyPressed(5) || Util.isKeyPressed(11) || Util.isKeyPressed(18)) {
            dialogBox.dismiss();
            mode2 = -1;
        }
    }

    private static void checkMode() {
        if (mode == 5 && screenId != 9) {
            setScreen(6, 0);
        }
    }

    GameState(MIDlet midlet, Display display) {
        super(midlet);
        dialogBox = new EventDispatcher(midlet);
    }

    /**
     * One-time setup: the sprites that the screens place on the sheets, the minigames' result
     * figures, and the hunting slots that the hunt's first clean-up (releaseResources) clears.
     */
    void initialize() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite();
        }
        statistics = new int[27];
        curStats = new int[27];
        actorSprites = new Sprite[5];
        animalDrawRect = new int[5][];
        animalCollisionRect = new int[5][];
        animalSize = new int[5][];
    }

    /**
     * One frame of the screen that screenId names; Util's loop runs it with the frame's keys
     * latched and shows the back buffer after it. Screen -1 ends the loop and the MIDlet.
     */
    void frame() {
        switch (screenId) {
        case -1:
            Util.state = -1;
            break;
        case 0:
            startUp();
            break;
        case 3:
        case 4:
        case 6:
        case 29:
            updateMainMenu();
            break;
        case 7:
            updateMapScreen();
            break;
        case 9:
            updateNewGame();
            break;
        case 10:
        case 12:
            updateStore();
            break;
        case 13:
            runStageSetup();
            break;
        case 14:
            runFrame();
            break;
        case 18:
            updateEnding();
            break;
        case 19:
            updateStart();
            break;
        case 20:
            updateHunt();
            break;
        case 23:
            updateGame();
            break;
        case 24:
            runStateMachine();
            break;
        case 26:
            updateExtraContent();
            break;
        }
    }

    /**
     * Screen 7, the map of play's pause menu (code 123): the trail strip without its places and
     * spawns under the HUD, as the screen-7 branches of drawHud, drawMap, scrollBy and describeDate
     * draw it (text 1005 for the date, 265 from stage 6). From stage 6 a key goes back to play,
     * whose pause menu is still open.
     */
    private static void updateMapScreen() {
        Util.graphics.setColor(0);
        Util.fillRect(Util.graphics, 0, 0, Util.screenWidth, Util.screenHeight);
        scrollBy(256);
        drawHud(0, stats[1], counters[1], stats[2], bonusCounts[6][0], 1, stats[3]);
        drawMap(Util.screenHeight - 23);
        if (stage < 6) {
            stage++;
        } else if (pollKeyAction() >= 0) {
            setScreen(14, 0);
        }
    }

    /**
     * Screen 0, the start: the font and strings table 0 for the progress bar, the "OT" options and
     * the title sound, then loadStage steps 0, 1, 3, 4 and 5 one a frame, and the main menu.
     */
    private static void startUp() {
        if (font == null) {
            Util.openArchive("/4");
            font = new SpriteSheet();
            font.load(Util.readEntry(97), 0);
            font.setData(Util.readEntry(98));
            Util.closeArchive();
            Util.loadStrings("/EN", 0);
            loadSave();
            playEffect(0);
        }
        loadStage(stage < 2 ? stage : stage + 1);
        if (stage == 1) {
            // Step 3 places sprites on the sheets of step 1, so they load first, with the
            // title backdrop.
            setResourceState(1, 1, 0, 1);
            syncResources();
        }
        drawProgressBar(++stage * 100 / 5, 150);
        if (stage == 5) {
            setScreen(6, 0);
        }
    }

    /**
     * Screen 6, the main menu (menu 0) and its options (menu 1), under the online ranking scenes
     * when one is shown; screen 29 holds only the scenes. Screens 3 and 4, 29 once its scenes end,
     * extra content (26, also shown after the ending) and the minigames 19..24 (their pause's main
     * menu) lead back to it with the front end's strings, sheets, sprites and title sound (which
     * new game plays) loaded again.
     */
    private static void updateMainMenu() {
        if (screenId != 6 && mode2 == -1 || phase == 26 || phase >= 19 && phase <= 24) {
            resetResources();
            setResourceState(1, 1, 0, 1);
            loadStage(1);
            syncResources();
            loadStage(3);
            loadStage(7);
            playEffect(0);
            setLanguageIndex(0);
            setScreen(6, 0);
        }
        checkMode();
        if (screenId == 6 && stage == 0) {
            // Continue is shown only with a saved game, extra content only where there is some.
            int hidden = 0;
            for (int i = 0; i < attrTable[0][0]; i++) {
                if (codes[0][i] == 2 && !hasSavedGame()
                        || codes[0][i] == 36 && !ImageUtil.hasExtraContent()) {
                    hidden |= 1 << i;
                }
            }
            attrTable[0][2] = (byte) ~hidden;
            menuIndex = -1;
            openMenu(0, Util.screenWidth >> 1, 123);
            setMenuState(2, 0);
            queueMenuTargets(7, -1);
            stage++;
        }
        if (screenId == 6) {
            handleMenuInput(menuIndex);
        }
        Util.graphics.setColor(0);
        Util.fillRect(Util.graphics, 0, 0, Util.screenWidth, Util.screenHeight);
        if (mode2 != -1) {
            updateScene();
            renderMenu(Util.graphics);
            return;
        }
        if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
            switch (codes[menuIndex][attrTable[menuIndex][1]]) {
            case 1:
                resetGame();
                setScreen(9, 0);
                return;
            case 2:
                enterLevel();
                return;
            case 3:
                openMenu(1, Util.screenWidth >> 1, 123);
                queueMenuTargets(7, 8);
                break;
            case 4:
                setScreen(29, 0);
                setScene(1);
                return;
            case 36:
                setScreen(26, 0);
                return;
            case 120:
                setScreen(-1, 0);
                return;
            case 18:
                // As in the pause menus: what plays stops, and the effect plays when sound is on.
                paused = !paused;
                silence();
                startEffect(0, 10, 1, 100, 15);
                writeSave();
                break;
            case 19:
                flagB = !flagB;
                writeSave();
                break;
            }
        } else if (Util.isKeyPressed(19) && menuIndex == 1) {
            stage = 0;
        }
        sprites2[1].drawGlyph(Util.graphics, 0, Util.screenWidth >> 1, 0, 0);
        sprites2[1].drawGlyph(Util.graphics, 1, Util.screenWidth >> 1, 88, 0);
        drawMenuItems(0, 0, 1);
        showPendingMenus();
    }

    /** Runs the update of scene mode2 of screens 6 and 29; renderMenu draws the scene. */
    private static void updateScene() {
        switch (mode2) {
        case 3:
            // The online list that every flow comes back to: the ranking table, the name check
            // or the local high scores to submit one of (scene 32, entry j being score j of the
            // table); key 19 leaves the scenes.
            if (Util.isKeyPressed(1) || Util.isKeyPressed(2)) {
                menuCursor = (menuCursor + (Util.isKeyPressed(1) ? menuCount - 1 : 1)) % menuCount;
            } else if ((Util.isKeyPressed(5) || Util.isKeyPressed(11)) && menuCursor == 2) {
                recordScores = highScores;
                dialogBox.reset();
                for (itemCount2 = 0; itemCount2 < 5 && highScores[itemCount2] > 0; itemCount2++) {
                    dialogBox.record(highScores[itemCount2], 0, 1, new int[] {scoreGrades[itemCount2]});
                }
                cursorRow = 0;
                setScene(32);
            } else if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                setScene(menuCursor == 0 ? 24 : 27);
            } else if (Util.isKeyPressed(19)) {
                setScene(-1);
            }
            break;
        case 4:
            updateMenu();
            break;
        case 20:
            // The greeting asks for the name and number first (scene 30) while none is saved;
            // with them it greets the player by name, and a key fetches the best score of each
            // category (scene 22), which leads on to the score of a finished trail (21) or to
            // the list.
            if (!dialogBox.hasRecord()) {
                inputText = "";
                setScene(30);
            } else if (dialogStep != 3) {
                dialogStep = 3;
            } else if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                setScene(22);
            }
            break;
        case 21:
            saveScore();
            break;
        case 22:
            updateCategory();
            break;
        case 24:
        case 25:
            // Rows a page: the table has room for three between its arrows (y 85 and 128)
            pageSize = 3;
            updateHighScores();
            break;
        case 26:
            updateSubmit();
            break;
        case 27:
            updateCheck();
            break;
        case 30:
        case 31:
            handleTextInput();
            break;
        case 32:
            updateRowSelect();
            break;
        case 40:
            updateConfirm();
            break;
        case 41:
            updateNotice();
            break;
        }
    }

    /**
     * Switches the active mode and restarts its tick count; `flags` -1 is the same value the pause
     * menu writes after every handled selection.
     */
    private static void enterScreen(final int newMode, final long delay) {
        gameMode = newMode;
        elapsedTicks = 0L;
        flags = -1;
    }

    private static void initResults() {
        finishTime = 0L;
        bonusOffset = 0;

        // The four sheets are loaded before `Util.cleanup` runs.
        playEffect(10);
        playEffect(7);
        playEffect(6);
        playEffect(5);

        Util.closeArchive();

        // Maps result screens 19..24 to level rows 2, 0, 3, 4, 5 and 6; any other screen keeps the
        // previous `levelIndex`.
        switch (screenId) {
        case 19:
            levelIndex = 2;
            break;
        case 20:
            levelIndex = 0;
            break;
        case 21:
            levelIndex = 3;
            break;
        case 22:
            levelIndex = 4;

            if (difficulty2 == 4 && vars[16] <= 1) {
                bonusOffset = -1;
            }
            break;
        case 23:
            levelIndex = 5;
            break;
        case 24:
            levelIndex = 6;
            break;
        default:
            break;
        }

        alertOffset = 0;
    }

    private static void initPauseMenu() {
        try {
            try {
                Sprite.flush();
            } catch (Exception ex) {
            }
        } catch (Exception ex2) {
        }

        // Start of the pause, from which `updatePauseMenu` measures `elapsedTime`.
        startTime = System.currentTimeMillis();

        if (phase == 25) {
            // While `phase` is 25, clears bit value 4 in attribute word 2 of menu 46.
            attrTable[46][2] &= 0xFFFFFFFB;
        }

        initMenu(46, Util.screenWidth >> 1, 58, true, 8, 3);
        // Attribute word 1 of a menu holds its selected index, so 0 selects the first entry.
        attrTable[menuIndex][1] = 0;
        // Remembers the interrupted mode so that entry 117 can resume it.
        returnMode = gameMode;
    }

    private void updatePauseMenu() {
        queueMenus(666, -1);

        handleMenuInput(menuIndex);

        if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
            // Reads the code of the highlighted entry: the selected index is taken from
            // `attrTable`, then looked up in `codes`.
            switch (codes[menuIndex][attrTable[menuIndex][1]]) {
            case 97:
                // Code 97 acts on the entry still selected in menu 46 (119, 120 or 122), chosen
                // before menu 11 was opened.
                if (codes[46][attrTable[46][1]] == 119) {
                    phase = 6;
                    stage++;
                    break;
                }

                if (codes[46][attrTable[46][1]] == 120) {
                    setScreen(-1, 0);
                    break;
                }

                if (codes[46][attrTable[46][1]] == 122) {
                    try {
                        if (screenId == 20) {
                            stopAllSounds();
                        }
                    } catch (Exception ex3) {
                    }
                    stage++;
                    break;
                }
                break;
            case 98:
                initMenu(46, Util.screenWidth >> 1, Util.screenHeight >> 1, true, 8, 3);
                attrTable[menuIndex][1] = 0;
                break;
            case 119:
            case 120:
                // Opens menu 11 with its second entry preselected, while menu 46 keeps its own
                // selection for code 97 to read later.
                initMenu(11, Util.screenWidth >> 1, 58, true, 8, 3);
                attrTable[menuIndex][1] = 1;
                break;
            case 122:
                initMenu(11, Util.screenWidth >> 1, 58, true, 8, 3);
                attrTable[menuIndex][1] = 1;
                break;
            case 124:
                // Toggles `paused`, stops all sprites and then starts an effect.
                paused = !paused;

                try {
                    Sprite.flush();
                } catch (Exception ex4) {
                }

                startEffect(0, 10, 1, 100, 15);
                break;
            case 117:
                enterScreen(returnMode, 0L);
                needsRepaint = true;
                break;
            case 125:
                flagB = !flagB;
                break;
            default:
                break;
            }

            // Written after every confirm, whatever the selected entry was.
            flags = -1;
        }

        elapsedTime = System.currentTimeMillis() - startTime;
    }

    private static void updateSoftKeyFrame() {
        handleMenuInput(menuIndex);
        queueMenus(666, -1);
        updateTransition();
    }

    private static void resetResults() {
        for (int idx = 0; idx < 27; idx++) {
            statistics[idx] = 0;
        }

        // Phase 25 uses fixed starting pools of 150 and 125; other phases take them from
        // `stats[1]` and `bonusCounts[6][0]`.
        if (phase != 25) {
            curStats[23] = statistics[23] = stats[1];
            curStats[24] = statistics[24] = bonusCounts[6][0];
        } else {
            curStats[23] = statistics[23] = 150;
            curStats[24] = statistics[24] = 125;
        }

        statistics[25] = statistics[26] = 0;
        bonusAttack = bonusDefense = 0;
        vars[17] = 0;
        rowsFilled = 0;
        keyHeld = false;
        // -1 lets `updateResults` tell the first frame apart; it sets the value to 0 there.
        pageTick = -1;

        try {
            playEffect(6);
            playEffect(7);
            Util.closeArchive();
        } catch (Exception ex) {
        }

        if (introShown) {
            placeSprite(sprites[18], 9, 2, 0, 0);
            placeSprite(sprites[19], 9, 4, 0, 0);
        }

        effectTimer = 0;
        compactLayout = 0;
        rowStatIds = difficultyTable[levelIndex][0];
        labelIds = difficultyTable[levelIndex][2];
    }

    private static void updateResults() {
        if (pageTick == -1) {
            pageTick = 0;
        }

        updateStats();

        if (stats[12] != shownGold && rates[12] != 0) {
            // Closes a fraction 1/rates[12] of the gap each frame, using integer division. With a
            // target of 100, a start of 40 and a rate of 4, the value goes 55, 66, 74, and so on,
            // and it stops once the gap falls below the rate.
            shownGold += (stats[12] - shownGold) / rates[12];
        }

        if (rowsFilled < rowStatIds.length) {
            if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                keyHeld = true;
            }

            int statId;
            // On screen 19 at difficulty 3, a row for stat 13 shows stat 14 instead.
            if ((statId = rowStatIds[rowsFilled]) == 13 && screenId == 19 && difficulty2 == 3) {
                statId = 14;
            }

            // Ids from 27 upward are text rows: nothing is animated, but the row still advances.
            if (statId < 27) {
                final int statType = statId;
                int defenseDelta = 0;
                int attackDelta = 0;

                // Some rows also change the pools: stat 11 costs 5 defense each, stat 8 adds its
                // value to attack, and stat 13 gives 5 defense each.
                if (statType == 11) {
                    defenseDelta = -statistics[11] * 5;
                } else if (statType == 8) {
                    attackDelta = statistics[8];
                } else if (statType == 13 || statType == 21) {
                    // On screen 21 the defense gain is 40% of stat 21. For example, a value of 50
                    // gives 40*50/100 = 20.
                    defenseDelta = screenId == 21 ? 40 * statistics[21]
                            / 100 : statistics[13] * 5;
                } else if (statType == 23) {
                    // Table bonuses for pools 23 and 24 apply only when `vars[17]` is non-zero.
                    attackDelta = vars[17] == 0 ? 0
                            : difficultyTable[levelIndex][4][difficulty2];
                } else if (statType == 24) {
                    defenseDelta = vars[17] == 0 ? 0
                            : difficultyTable[levelIndex][5][difficulty2];
                }

                if (defenseDelta != 0 || attackDelta != 0) {
                    // `bonusAttack` and `bonusDefense` accumulate only while rows are being
                    // skipped by a held key.
                    if (keyHeld) {
                        bonusAttack += attackDelta;
                        bonusDefense += defenseDelta;
                    }

                    if (attackDelta != 0) {
                        statistics[25] = attackDelta;
                    }

                    if (defenseDelta != 0) {
                        statistics[26] = defenseDelta;
                    }

                    // The pool rows apply their own delta, so only other rows animate the pools
                    // alongside themselves.
                    if (statType != 23 && statType != 24) {
                        if (defenseDelta != 0) {
                            animateStat(24, keyHeld ? -1 : pageTick);
                        }

                        if (attackDelta != 0) {
                            animateStat(23, keyHeld ? -1 : pageTick);
                        }
                    }
                }

                animateStat(statId, keyHeld ? -1 : pageTick);
            }

            // Moves to the next row when skipping or when `Timing.steps` ticks have passed.
            if (keyHeld || pageTick >= Timing.steps && rowsFilled < rowStatIds.length) {
                pageTick = 0;

                // Reaching the third-to-last row starts effect 7 when `vars[17]` is 0 and effect 6
                // otherwise. Rows before it return early.
                if (++rowsFilled == rowStatIds.length - 3) {
                    startEffect(1, (vars[17] == 0 ? 7 : 6), 1, 100, 15);
                } else if (rowsFilled < rowStatIds.length - 3) {
                    return;
                }
            } else {
                pageTick++;
            }
        } else {
            effectTimer = 0;
            compactLayout = 0;
            currentEntry.update(Util.frameTime);

            if ((Util.isKeyPressed(5) || Util.isKeyPressed(11))
                    && System.currentTimeMillis() > finishTime + 2000L) {
                // Without the intro, screen 21 with `vars[17]` at 0 goes to mode 41 instead of
                // advancing `stage`.
                if (!introShown && vars[17] == 0 && screenId == 21) {
                    enterScreen(41, 0L);
                    return;
                }

                playMusic(6);
                playMusic(7);
                stage++;
            }
        }
    }

    // Moves the shown value of a stat towards its target; tickValue -1 jumps straight to it.
    private static void animateStat(final int statId, final int tickValue) {
        if (statId != 23 && statId != 24) {
            // Small targets count up by one per call. Larger ones interpolate: a target of 200
            // with 20 steps at tick 5 gives 50.
            if (statistics[statId] < Timing.steps) {
                curStats[statId]++;
            } else {
                curStats[statId] = statistics[statId] * tickValue / Timing.steps;
            }

            // Clamps at the target; tick -1 snaps straight to it.
            if (curStats[statId] >= statistics[statId] || tickValue == -1) {
                curStats[statId] = statistics[statId];
            }
        } else {
            int delta;
            // For the pools, the delta comes from slot 26 (defense) or 25 (attack). A non-zero
            // delta sets `compactLayout` or `effectTimer` to 1, and `updateResults` clears both
            // once all rows are done.
            if ((delta = statId == 24 ? statistics[26] : statistics[25]) != 0) {
                if (statId == 24) {
                    compactLayout = 1;
                } else if (statId == 23) {
                    effectTimer = 1;
                }
            }

            if (delta <= 0 || curStats[statId] >= statistics[statId] + delta) {
                // Negative delta: the pool steps or interpolates down towards `statistics + delta`
                // and is clamped so it never passes that value.
                if (delta < 0 && curStats[statId] > statistics[statId] + delta) {
                    if (Math.abs(delta) < Timing.steps) {
                        curStats[statId] += delta > 0 ? 1 : -1;
                    } else {
                        curStats[statId] = statistics[statId] + delta * tickValue / Timing.steps;
                    }

                    if ((delta > 0 && curStats[statId] > statistics[statId] + delta) || (delta < 0 && curStats[statId] < statistics[statId] + delta)) {
                        curStats[statId] = statistics[statId] + delta;
                    }
                }
            } else {
                // Positive delta still short of the end value: the pool steps up by one if the
                // delta is small, otherwise it interpolates, then is clamped at the end value.
                if (Math.abs(delta) < Timing.steps) {
                    curStats[statId] += delta > 0 ? 1 : -1;
                } else {
                    curStats[statId] = statistics[statId] + delta * tickValue / Timing.steps;
                }

                if ((delta > 0 && curStats[statId] > statistics[statId] + delta) || (delta < 0 && curStats[statId] < statistics[statId] + delta)) {
                    curStats[statId] = statistics[statId] + delta;
                }
            }

            // At the last tick, or when skipping, the delta is committed into `statistics`, its
            // slot is cleared so that a later row cannot add it again, and the pool is kept in
            // 0..300. For example, 290 plus a delta of 20 is stored as 300.
            if (tickValue == -1 || tickValue >= Timing.steps) {
                statistics[statId] += delta;
                statistics[statId == 24 ? 26 : 25] = 0;
                curStats[statId] = statistics[statId];

                if (curStats[statId] > 300) {
                    statistics[statId] = 300;
                    curStats[statId] = 300;
                } else if (curStats[statId] < 0) {
                    statistics[statId] = 0;
                    curStats[statId] = 0;
                }
            }
        }
    }

    private static void drawResults(int unusedA, int unusedB, int unusedC) {
        final int[] colors = { 16711680, 16744512, 16776960, 65280 };

        sprites2[63].drawGlyph(Util.graphics, 5, Util.screenWidth >> 1, 98, 0);

        drawText(1, Util.getText(735), Util.screenWidth >> 1, 40, 3);

        // Draws the revealed rows plus the one still filling, 10 pixels apart, starting 25 pixels
        // above the screen centre.
        for (int idx = 0; idx < rowsFilled + 1 && idx < labelIds.length; idx++) {
            if (rowStatIds[idx] != 27) {
                final int statIdx = rowStatIds[idx];
                final int labelId = labelIds[idx];

                // On screen 20 at difficulty 10, rows for stats 6 and 8 are left blank.
                if ((rowStatIds[idx] != 6 && rowStatIds[idx] != 8)
                        || screenId != 20 || difficulty2 != 10) {
                    drawText(1,
                            Util.getText(labelId),
                            61, (Util.screenHeight >> 1) - 25 + idx * 10, 6);
                    drawText(1,
                            new StringBuffer()
                                    .append("")
                                    .append(curStats[statIdx]).toString(),
                            Util.screenWidth - 61, (Util.screenHeight >> 1) - 25 + idx * 10, 10);
                }
            } else if (gameMode == 17) {
                // In mode 17, a text row's label is offset by the difficulty and `bonusOffset`.
                drawFormattedText(
                        Util.getText(labelIds[idx]
                                + difficulty2
                                + bonusOffset),
                        61, (Util.screenHeight >> 1) + 21, 6);
            } else {
                drawFormattedText(Util.getText(labelIds[idx]), 61, (Util.screenHeight >> 1) + 21, 6);
            }
        }

        // Stamped only once, on the first frame after every label row has been drawn.
        if (rowsFilled >= labelIds.length && finishTime == 0L) {
            finishTime = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() > finishTime + 2000L && finishTime != 0L) {
            final int frameIdx;
            // The frame of sheet 68 depends on `vars[17]`: 0 gives frame 13, 1 gives frame 0, and
            // anything else gives frame 6.
            if (vars[17] == 0) {
                frameIdx = 13;
            } else if (vars[17] == 1) {
                frameIdx = 0;
            } else {
                frameIdx = 6;
            }

            sprites2[68].drawGlyph(Util.graphics, frameIdx, 125, 129, 0);
        }

        if (System.currentTimeMillis() > finishTime + 2000L && finishTime != 0L) {
            currentEntry.x = 110;
            currentEntry.y = 150;
            currentEntry.paint();
        }

        // Without the intro, the status bar is drawn together with the eased `shownGold` value
        // and `stats[5]`.
        if (!introShown) {
            drawHud(0, stats[1], counters[1], stats[2], bonusCounts[6][0], 1, stats[3]);
            sprites2[9].drawGlyph(Util.graphics, 6, Util.screenWidth >> 1, 0, 0);
            sprites2[9].drawGlyph(Util.graphics, 7, Util.screenWidth >> 1, 0, 0);
            Util.graphics.setColor(6575716);
            Util.graphics.fillRect(39, 14, 20, 7);
            Util.graphics.fillRect(161, 14, 20, 7);
            drawNumber(stats[5], 171, Util.screenHeight - 158, 3);
            drawNumber(shownGold, 47, Util.screenHeight - 158, 3);
        }
    }

    private static void drawLevelTitle() {
        sprites2[63].drawGlyph(Util.graphics, 5, Util.screenWidth >> 1, Util.screenHeight >> 1, 0);

        final String levelName;
        // Screen 20 at difficulty 9 or higher uses string 996, and at difficulty 0 it uses string
        // 1017. Screen 20 otherwise, and screen 22 at difficulty 4, append the raw difficulty to
        // string 997. All other screens append difficulty2 + 1.
        if (screenId == 20 && difficulty2 >= 9) {
            levelName = Util.getText(996);
        } else if (screenId == 22 && difficulty2 == 4) {
            levelName = new StringBuffer().append(Util.getText(997)).append(" ").append(difficulty2).toString();
        } else if (screenId == 20) {
            if (difficulty2 == 0) {
                levelName = Util.getText(1017);
            } else {
                levelName = new StringBuffer().append(Util.getText(997)).append(" ").append(difficulty2).toString();
            }
        } else {
            levelName = new StringBuffer().append(Util.getText(997)).append(" ").append(difficulty2 + 1).toString();
        }

        int titleId = 0;
        // Modes 14, 30 and 35 have their own title strings. Any other mode leaves the id at 0.
        switch (gameMode) {
        case 14:
            titleId = 740;
            break;
        case 30:
            titleId = 761;
            break;
        case 35:
            titleId = 762;
            break;
        default:
            break;
        }

        drawText(1, levelName, Util.screenWidth >> 1, 40, 3);

        if (gameMode == 14) {
            drawFormattedText(Util.getText(titleId + difficulty2 + bonusOffset), Util.screenWidth >> 1, Util.screenHeight >> 1, 3);
        } else {
            drawFormattedText(Util.getText(titleId), Util.screenWidth >> 1, Util.screenHeight >> 1, 3);
        }

        // The prompt blinks: it is shown during the first 500 ms of every second.
        if (System.currentTimeMillis() % 1000L < 500L) {
            drawText(1, Util.getText(691), Util.screenWidth >> 1, Util.screenHeight - 11, 17);
        }
    }

    // Draws multi-line text; a %t% or %n% placeholder in a line is replaced by a level value drawn with digit sprites.
    private static void drawFormattedText(final String text, final int x, final int y, final int align) {
        int drawX = x;
        int drawY = y;

        int percentPos;
        if ((percentPos = text.indexOf('%')) == -1) {
            drawText(1, text, x, y, align);
            return;
        }

        // Holds at most 10 newline positions, so the text may have at most 11 lines.
        final int[] newlinePos = new int[10];
        int lineCount = 0;

        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\n') {
                newlinePos[lineCount++] = pos;
            }
        }

        lineCount++;

        final String[] lines = new String[lineCount];
        final int textLength = text.length();

        // With no newline, a sentinel at the text length lets the first-line substring cover the
        // whole string.
        if (lineCount == 1) {
            newlinePos[0] = textLength;
        }

        for (int pos = 0; pos < lineCount; pos++) {
            if (pos == 0) {
                lines[pos] = text.substring(0, newlinePos[pos]);
            } else if (pos == lineCount - 1) {
                lines[pos] = text.substring(newlinePos[pos - 1] + 1, textLength);
            } else {
                lines[pos] = text.substring(newlinePos[pos - 1] + 1, newlinePos[pos]);
            }

            // 37 is the same '%' character. The key is the text between the first and second '%'
            // in the line.
            final int firstPct = lines[pos].indexOf(37);
            final int lineLen = lines[pos].length();
            final int secondPct = lines[pos].indexOf(37, firstPct + 1);
            final int lineHeight = sprites2[68].getBoundY(33) + 2;

            if (firstPct == -1) {
                drawText(1, lines[pos], x, drawY, align);
            } else {
                final String prefix = lines[pos].substring(0, firstPct);
                final String key = lines[pos].substring(firstPct + 1, secondPct);
                final String suffix = lines[pos].substring(secondPct + 1, lineLen);

                String valueText = "";

                if (key.equals("t")) {
                    valueText = String.valueOf(difficultyTable[levelIndex][7][difficulty2]);
                } else if (key.equals("n")) {
                    valueText = String.valueOf(difficultyTable[levelIndex][6][difficulty2]);
                }

                // Drawn off screen only to measure the widths of prefix and suffix.
                drawText(1, prefix, x, -30, 6);
                final int prefixWidth = SpriteSheet.maxLineWidth;

                drawText(1, suffix, x, -30, 6);
                final int suffixWidth = SpriteSheet.maxLineWidth;

                final int digitWidth = sprites2[68].getBoundX(33);
                // Total width is prefix plus one digit frame per character plus suffix. For a
                // prefix of 40, two digits of width 6 and a suffix of 30, the total is 82, so
                // centring at x 88 starts at 47.
                final int totalWidth = prefixWidth + valueText.length() * digitWidth + suffixWidth;

                // Align bit value 1 centres the text, 4 left-aligns it and 8 right-aligns it;
                // otherwise the text starts at the last computed position.
                if ((align & 1) != 0) {
                    drawX = x - (totalWidth >> 1);
                } else if ((align & 4) != 0) {
                    drawX = x;
                } else if ((align & 8) != 0) {
                    drawX = x - totalWidth;
                }

                drawText(1, prefix, drawX, drawY, 6);
                final int valueStartX = drawX + SpriteSheet.maxLineWidth;

                int cursorX;
                final int iconY = drawY - 4;
                final int digitAdvance = sprites2[68].getBoundX(33);

                int k = 0;
                for (cursorX = valueStartX; k < valueText.length(); k++) {
                    // Digits map to frames 33 and up: '0' becomes 1 and so frame 33, while '5'
                    // becomes 6 and so frame 38. 'X' uses index 11, which is frame 43.
                    int digitIndex = valueText.charAt(k) - 47;

                    if (valueText.charAt(k) == 'X') {
                        digitIndex = 11;
                    }

                    sprites2[68].drawGlyph(Util.graphics, digitIndex + 32, cursorX, iconY, 0);
                    cursorX += digitAdvance;
                }

                // The suffix is placed by the fixed digit advance rather than by `cursorX`; both
                // give the same position.
                drawText(1, suffix, valueStartX + digitWidth * valueText.length(), drawY, 6);
            }

            drawY += lineHeight;
            drawX = x;
        }
    }

    /**
     * Rectangles are given as {x, y, width, height}, and edges count as inclusive. For example,
     * {0,0,10,10} and {10,0,5,5} touch at x 10, so the result is true.
     */
    private static boolean intersects(final int[] a, final int[] b) {
        final int aLeft = a[0];
        final int bLeft = b[0];
        final int aRight = a[0] + a[2];
        final int bRight = b[0] + b[2];
        final int aTop = a[1];
        final int bTop = b[1];
        final int aBottom = a[1] + a[3];
        final int bBottom = b[1] + b[3];

        return aBottom >= bTop && aTop <= bBottom && aRight >= bLeft
                && aLeft <= bRight;
    }

/*
 * Runs one level of a game built on Util. startLevel resets every per-level field from
 * difficultyTable, using the level number difficulty2. It then places any starting actors and a
 * non-overlapping spawn box, and enters screen 14. drawHud and drawOverlay paint the count against
 * the goal and the seconds left through the shared Util.graphics. releaseResources drops the
 * level's sprites and arrays when it ends, and navigateBack picks the screen to return to from
 * phase. startLevel writes into spawnBox, targetPos, cursorBox, aimBox and animalState without
 * allocating them, so they must exist before it runs; releaseResources sets spawnBox and
 * animalState to null.
 */

    /**
     * Milliseconds left in the round when hasTimeLimit is set; it counts down by frameTime and may
     * go below zero.
     */
    private static long comboTimer2;
    private static int goalScore;
    private static int currentCount;
    private static int spawnKind;
    private static int optionCount;
    /**
     * Delay in milliseconds after the round ends; while it is positive, actors freeze and the
     * result is not yet scored.
     */
    private static int cooldown2;
    private static boolean hasTimeLimit;
    private static boolean isPaused;
    private static int[] spawnBox;
    private static int[] cursorBox;
    private static int[] targetPos;
    private static int[] aimBox;
    private static int[][] drawOrder;
    private static long flashTimer2;
    private static boolean alarmOn;
    /**
     * A value of 1 skips the player-ahead test for type 4 animals, so they go straight to leaving.
     */
    private static int actionState;
    private static int actionDuration;
    private static int pointerState;
    private static int spawnInterval;
    private static boolean flagged;
    private static int targetIndex;
    private static int hoverIndex;
    private static boolean isDragging;
    /**
     * Per-slot [x, y, w, h] rectangles; the draw rect is the size rect grown by a third.
     */
    private static int[][] animalDrawRect;
    private static int[][] animalCollisionRect;
    private static int[][] animalSize;
    private static int[] dirX;
    private static int[] dirY;
    private static Sprite aimCursor;
    private static Sprite pointerSprite;
    /**
     * Animation 0 is played once on every hit on the player.
     */
    private static Sprite playerSprite;
    private static Sprite hudSprite;
    private static Sprite[] actorSprites;
    /**
     * Per-slot data. Slot 0 holds the type (1 to 4) and slot 1 the state: 0 free, 1 drawn at the
     * screen edge, 1 to 5 block new spawns, 6 downed and catchable, 7 caught. Slots 4 and 6 are
     * also written.
     */
    private int[][] animalState;
    /**
     * Tutorial message step; 972 plus this value is the next message shown.
     */
    private static int activeIndex2;
    /**
     * Milliseconds to wait before the next tutorial message appears.
     */
    private static long introDelay;
    private static int totalSpawns;
    private Sprite cursorSprite;

    private static void navigateBack() {
        // Phases 25 and 6 go straight back to screen 6; every other phase clears vars[46] before
        // going to screen 13.
        if (phase == 25 || phase == 6)
            setScreen(6, 0);
        else {
            vars[46] = 0;
            setScreen(13, 0);
        }
    }

    private static void drawHud() {
        // Builds the counter text, for example a count of 3 with a goal of 10 gives "3/10".
        String s = new StringBuffer().append(currentCount).append("/").append(goalScore).toString();
        // comboTimer2 is kept in milliseconds, so 45000 shows as "45"; integer division drops the
        // fraction.
        String t = new StringBuffer().append(comboTimer2 / 1000L).append("").toString();
        // Levels 5 and 6 draw frames 183 and 185, centred across the top, only while elapsedTicks
        // is still zero.
        if ((levelIndex == 5 || levelIndex == 6) && elapsedTicks == 0L) {
            sprites2[9].drawGlyph(Util.graphics, 183, Util.screenWidth >> 1, 0, 0);
            sprites2[9].drawGlyph(Util.graphics, 185, Util.screenWidth >> 1, 0, 0);
        }
        if (levelIndex == 0)
            if (difficulty2 >= 9 && difficulty2 <= 13) {
                sprites2[9].drawGlyph(Util.graphics, 184, Util.screenWidth >> 1, 0, 0);
                sprites2[9].drawGlyph(Util.graphics, 187, Util.screenWidth >> 1, 0, 0);
            } else {
                sprites2[9].drawGlyph(Util.graphics, 183, Util.screenWidth >> 1, 0, 0);
                sprites2[9].drawGlyph(Util.graphics, 186, Util.screenWidth >> 1, 0, 0);
            }
        Util.graphics.setColor(6575716);
        // This is the negation of the level 9 to 13 test above, so the counter box and its text
        // are drawn only when the counter is shown.
        if (levelIndex != 0 || difficulty2 < 9 || difficulty2 > 13)
            Util.graphics.fillRect(27, 5, 20, 7);
        // The timer box is always drawn; its text is placed at the box centre, 171 + 10 = 181
        // across and 5 + 3 = 8 down.
        Util.graphics.fillRect(171, 5, 20, 7);
        if (levelIndex != 0 || difficulty2 < 9 || difficulty2 > 13)
            drawText(1, s, 37, 8, 3);
        drawText(1, t, 181, 8, 3);
    }

    private static void drawOverlay() {
        sprites2[63].drawGlyph(Util.graphics, 13, Util.screenWidth >> 1, Util.screenHeight >> 1, 0);
        // The details are drawn only once time has elapsed, or on screen 10.
        if (elapsedTicks > 0L || screenId == 10)
            drawMessage();
    }

    private void releaseResources() {
        playMusic(10);
        playMusic(7);
        playMusic(6);
        playMusic(5);
        playMusic(9);
        // Resource 9 is released only when introShown is set.
        if (introShown)
            setResourceState(9, 2, 0, 1);
        setResourceState(68, 2, 0, 1);
        setResourceState(15, 2, 0, 1);
        setResourceState(14, 2, 0, 255);
        setResourceState(63, 2, 0, 1);
        // Passes a single-bit mask, so vars[1] = 2 gives 4.
        setResourceState(16, 2, 0, 1 << vars[1]);
        syncResources();
        // Five slots, the same five actors that startLevel resets.
        for (int i = 0; i < 5; i++) {
            actorSprites[i] = null;
            animalDrawRect[i] = null;
            animalSize[i] = null;
            animalCollisionRect[i] = null;
        }

        hudSprite = null;
        playerSprite = null;
        pointerSprite = null;
        aimCursor = null;
        spawnBox = null;
        animalState = null;
        dirX = null;
        dirY = null;
        cursorSprite = null;
        // References are cleared first so that the collection request can reclaim the level's
        // memory before the next screen loads.
        System.gc();
        Thread.yield();
    }

    private void startLevel() {
        initResults();
        isPaused = false;
        hoverIndex = 0;
        isDragging = false;
        spawnTimer = 0;
        spawnInterval = 0;
        pageTick = 0;
        elapsedTicks = 0L;
        for (int i = 0; i < 5; i++)
            resetAnimal(i);
        // With introShown set, the current difficulty2 is kept; otherwise the level comes from
        // vars[11].
        if (!introShown)
            difficulty2 = vars[11];
        currentCount = 0;
        goalScore = difficultyTable[0][6][difficulty2];
        spawnKind = 0;
        activeIndex2 = -1;
        // Chooses spawnKind per level. Some levels also place a starting actor at a fixed offset
        // from the screen centre.
        switch (difficulty2) {
            case 0:
                activeIndex2 = 0;
                introDelay = System.currentTimeMillis();
                spawnAnimal(1, 0);
                animalState[0][1] = 3;
                // Case 0 records introDelay and places actor 0, then falls through so spawnKind
                // ends as 0.
                setAnimalRect(0, (Util.screenWidth >> 1) - 30, (Util.screenHeight >> 1) - 30);
                // falls through

            case 1:
            case 2:
                spawnKind = 0;
                break;

            case 3:
            case 6:
                spawnKind = 1;
                break;

            case 14:
                spawnKind = 1;
                break;

            case 4:
            case 5:
            case 7:
            case 8:
                spawnKind = 4;
                break;

            case 11:
                spawnKind = 3;
                break;

            case 12:
            case 13:
                spawnKind = 3;
                spawnAnimal(3, 0);
                animalState[0][1] = 3;
                setAnimalRect(0, (Util.screenWidth >> 1) - 60, (Util.screenHeight >> 1) - 50);
                break;

            case 10:
                // Only level 10 starts with a non-zero spawnInterval.
                spawnInterval = 85;
                spawnKind = 2;
                spawnAnimal(1, 0);
                animalState[0][1] = 6;
                setAnimalRect(0, Util.screenWidth >> 1, Util.screenHeight >> 1);
                break;

            default:
                break;
        }
        // Adds 1 for a goal and 2 for a time limit, giving 0 to 3. For example, both give 3;
        // levels 16 and up always stay 0.
        optionCount = 0;
        if (difficulty2 < 16) {
            if (goalScore > 0)
                optionCount++;
            if (difficultyTable[0][7][difficulty2] > 0)
                optionCount += 2;
        }
        spawnBox[2] = 13;
        spawnBox[3] = 10;
        spawnBox[4] = 0;
        spawnBox[5] = 0;
        // pick random spawn positions until one does not overlap
        do {
            // The loop has no attempt limit and ends only when overlapsAny reports a free
            // position. On a 240-wide screen the general case draws x from 90 to 150.
            if (difficulty2 == 0) {
                // Level 0 keeps the box below and right of centre, away from actor 0, which is
                // placed 30 above and left of centre.
                spawnBox[0] = Util.random((Util.screenWidth >> 1) + 20, (Util.screenWidth >> 1) + 60);
                spawnBox[1] = Util.random((Util.screenHeight >> 1) + 20, (Util.screenHeight >> 1) + 60);
            } else if (difficulty2 == 13) {
                spawnBox[0] = Util.random((Util.screenWidth >> 1) + 30, (Util.screenWidth >> 1) + 50);
                spawnBox[1] = Util.random((Util.screenHeight >> 1) + 30, (Util.screenHeight >> 1) + 50);
            } else {
                spawnBox[0] = Util.random((Util.screenWidth >> 1) - 30, (Util.screenWidth >> 1) + 30);
                spawnBox[1] = Util.random((Util.screenHeight >> 1) - 30, (Util.screenHeight >> 1) + 30);
            }
        } while (overlapsAny(spawnBox));
        actionState = 0;
        alarmOn = false;
        actionDuration = 8;
        flashTimer2 = 0L;
        flagged = false;
        targetIndex = -1;
        targetPos[2] = 1;
        targetPos[3] = 1;
        // On level 0 the cursor starts near the bottom-right corner; otherwise it starts at the
        // screen centre.
        if (activeIndex2 == 0) {
            cursorBox[0] = Util.screenWidth - 30;
            cursorBox[1] = Util.screenHeight - 30;
        } else {
            cursorBox[0] = Util.screenWidth >> 1;
            cursorBox[1] = Util.screenHeight >> 1;
        }
        cursorBox[2] = 13;
        cursorBox[3] = 13;
        pointerState = 0;
        totalSpawns = 0;
        aimBox[0] = 108;
        aimBox[1] = 2;
        aimBox[2] = 20;
        aimBox[3] = 20;
        // Clears all 27 entries of both statistic arrays before resetResults runs.
        for (int i = 0; i < 27; i++) {
            statistics[i] = 0;
            curStats[i] = 0;
        }

        keyHeld = false;
        resetResults();
        // Converts seconds to milliseconds, so 60 becomes 60000. A value of zero or less leaves
        // hasTimeLimit false.
        comboTimer2 = difficultyTable[0][7][difficulty2];
        cooldown2 = 0;
        if (comboTimer2 > 0L) {
            hasTimeLimit = true;
            comboTimer2 *= 1000L;
        } else {
            hasTimeLimit = false;
        }
        // Allocates one row per collision rectangle plus one spare, with 8 ints each.
        drawOrder = new int[animalCollisionRect.length + 1][8];
        // The play step and the animals read this set-up under their own names.
        depthOrder = drawOrder;
        caughtCount = currentCount;
        brushCount = level = difficulty2;
        spawnMode = spawnKind;
        spawnTicks = spawnTimer;
        spawnDelay = spawnInterval;
        tutorialStep = activeIndex2;
        lastPressedTime = introDelay;
        levelEnding = hasTimeLimit;
        endCountdown = cooldown2;
        needsRepaint = true;
        enterScreen(14, 0L);
    }

/*
 * Runs one level of aiming, shooting and catching animals as a step machine advanced by repeated
 * calls to updateHunt. stage 0 to 6 each do one slice of loading or allocation and draw a
 * loading bar, 7 waits for a key, 8 runs one frame of play per call and 9 leaves the level. In the
 * play step the screen is redrawn first, from the state the previous call left, and only then does
 * the gameMode switch update input, the aim cursor, the mainSprite, five animal slots, spawning
 * and the end of the level. Nearly all state is static and shared between the steps, so the arrays
 * built in step 5 and the sprites built in step 6 must exist before step 8 runs. An update sets
 * flags to -1 to ask the next call for a full redraw.
 */

    /**
     * Step counter for updateHunt: 0 to 6 load, 7 waits for a key, 8 plays and 9 leaves. A gameMode
     * of 18 moves it from 8 to 9.
     */
    private static int lobbyState;
    private static byte[] scriptData;
    private static int currentButton;
    private static int prevY;
    private static int moveTimer;
    private int timer = 0;
    private static int combo;
    private static int comboState;
    /**
     * Step 4 repeats until this reads -1 after syncResources.
     */
    private static int pendingLoad;
    private static int activePartyIndex;
    private static int pausePhase;
    private static int levelPhase;
    private static byte[] levelText;
    private static int[][] levelPos;
    private static short[] levelTextOffsets;
    private static short[] levelTextLengths;
    private static byte[] mapTriggers;
    private static byte[] keyFrames;
    private static short[] scriptFrames;
    private static byte[] scriptTriggers;
    private static int introState;
    private static int difficultyLevel;
    /**
     * Reduced by frameTime on each play frame once the tutorial is over. It is forced to 0 when
     * endCountdown runs out, which together with levelEnding ends the level.
     */
    private static long timeLeft;
    private static long stateTicks;
    private static long pauseDuration;
    /**
     * The progress icons of modes 9 and 11 slide in for 3000 ms after this time and then slide
     * back out.
     */
    private static long hintTime;
    private static boolean specialLevel;
    /**
     * Selects the level rules. 9 and 11 count levelStats[7] up to 5, 10 and 13 can end when slot 0
     * reaches the exit, and 12 and 15 change spawning, fleeing and stun movement. It also indexes
     * difficultyTable[0][6] for the quota.
     */
    static int brushCount;
    private static int gemQuota;
    private static int resultIndex;
    private static Sprite statusIcon;
    /**
     * Slots read here: 0 shots, 1 hits, 2 to 4 kills of types 1 to 3, 5 accuracy percent, 6 total
     * kills, 7 the count checked against 5, and 8, which is capped at 100 when the level ends.
     */
    static int[] levelStats;
    private static int[] resultData;
    private static int spawnMode;
    /**
     * 0 means the end checks are still live, a positive value counts frames down to the end, and
     * -1 means the end has already been triggered.
     */
    private static int endCountdown;
    private static boolean levelEnding;
    /**
     * Rectangle that the mainSprite is drawn from, with x, y, width and height in slots 0 to 3.
     * Range, heading and reach are all measured from it.
     */
    private static int[] leftSpawnNpcRect;
    /**
     * Aim cursor rectangle. Its size changes with crosshairFrame, and crosshairSprite is drawn at its
     * centre.
     */
    private static int[] aimRect;
    /**
     * Destination of the current walk. findFreeSpot fills it for a ground walk, and it is
     * overwritten with the animal's corner when a catch starts.
     */
    private static int[] moveTarget;
    private static int[] targetRect;
    /**
     * Rows hold a rectangle in slots 0 to 3, a slot index in 6 and a kind in 7 (1 for an animal, 3
     * for mainSprite). It is sorted so that sprites lower on screen draw later.
     */
    private static int[][] depthOrder;
    /**
     * Shot cooldown in frames. A shot sets it to 7, it drops by one each play frame, and firing
     * needs it at 0.
     */
    private static long elapsedTimer;
    private static long aimLostTime;
    private static boolean levelFinished;
    /**
     * Start of the current stun. Recovery waits until 2000 ms have passed since this time.
     */
    private static long stunTime;
    /**
     * State of the mainSprite: 0 aiming, 1 walking to moveTarget, 2 shooting for one frame, 3
     * walking to catch an animal, 4 stunned while levelFinished is set.
     */
    private static int healthState;
    private static int moveSpeed;
    /**
     * 0 or 1 when aiming at empty ground, 2 over a shootable animal, 3 for a 337 ms grace period
     * after leaving one, 4 over an animal in state 6 that can be caught.
     */
    private static int aimState;
    private static int crosshairFrame;
    private static int spawnTicks;
    private static int spawnDelay;
    private static boolean specialSpawned;
    private static int catchIndex;
    private static int nearestIndex;
    private static boolean cursorSnapped;
    private static int[][] animalBounds;
    /**
     * Five animal slots, matching animalRect. setAnimalRect positions them, and overlapsAny and
     * findFreeSpot read them.
     */
    private static int[][] controlledAnimals;
    private static int[][] animalRect;
    private static int[] hitCounts;
    /**
     * Index of another slot this animal is tied to, or -1 for none.
     */
    private static int[] animalLink;
    private static int[] animalTimers;
    /**
     * Both hold +1 or -1 and are recomputed each update; directionY 1 plays the base frame and -1
     * plays frame + 1.
     */
    private static int[] directionX;
    private static int[] directionY;
    private static Sprite walkMarker;
    private static Sprite impactSprite;
    private static Sprite crosshairSprite;
    private static Sprite mainSprite;
    private static Sprite[] previewSprites;
    private int[][] animalMotion;
    /**
     * Four timestamps per animal slot, all shifted by the pause length when play resumes. Slot 3
     * holds the time checked by spawnMode 4.
     */
    private static long[][] spawnTimers;
    private static int[][] spawnPoints;
    private static int[] spawnPointActive;
    /**
     * 0 to 2 while the tutorial runs, -1 once it is done. Timers, walking, fleeing and spawning
     * all wait for -1.
     */
    private static int tutorialStep;
    private static long lastPressedTime;
    private static boolean needRedraw;
    private static int totalSpawned;
    private Sprite cursorIcon;

    /**
     * Each call performs the one step named by stage and then returns. The caller must keep
     * calling it: loading moves forward one step per call, and play moves forward one frame per
     * call.
     */
    private void updateHunt() {
        if (stage >= 0 && stage <= 7) {
            if (stage == 0) {
                try {
                    // Exceptions from flushing are ignored so that the rest of the cleanup still
                    // runs.
                    Sprite.flush();
                } catch (Exception exception) {
                }
                releaseResources();
                clearActors();
                levelText = null;
                levelPos = null;
                mapTriggers = null;
                keyFrames = null;
                scriptFrames = null;
                scriptTriggers = null;
                levelTextOffsets = null;
                levelTextLengths = null;
                // specialLevel is fixed here for the rest of the level. For example, phase 25
                // makes it true, which later skips the record update and the vars[11] write.
                specialLevel = phase == 25;
                introShown = specialLevel;
            } else if (stage == 1) {
                setLanguageIndex(2);
                drawHeader();
            } else if (stage == 2) {
                // Steps 2 and 3 request the sheets that the later steps read: 9 for statusIcon, 14
                // for the cursor and effect sprites, 15 for the animals, 16 for mainSprite and 68
                // for cursorIcon.
                setResourceState(9, 1, 0, 1);
                setResourceState(63, 1, 0, 1);
                setResourceState(15, 1, 0, 1);
            } else if (stage == 3) {
                // A special level sets introState to 2 before its sheets load.
                if (specialLevel) {
                    introState = 2;
                }
                setResourceState(68, 1, 0, 1);
                setResourceState(14, 1, 0, 1);
                // The last argument is 1 shifted left by vars[1], so vars[1] = 2 passes 4. The
                // play step later selects palette vars[1] on this same sheet.
                setResourceState(16, 1, 0, 1 << vars[1]);
                syncResources();
            } else if (stage == 4) {
                syncResources();
                // stay on this step until every pending resource is loaded
                if (bonusAmount != -1) {
                    // The decrement is cancelled by the increment at the end of this block, so the
                    // next call runs step 4 again. playEffect(9) also runs on every repeat.
                    stage--;
                }
                playEffect(9);
            } else if (stage == 5) {
                // All rectangles are six ints with x, y, width and height in slots 0 to 3. There
                // are five animal slots and two spawn points, and every loop in the play step
                // assumes these sizes.
                leftSpawnNpcRect = new int[6];
                aimRect = new int[6];
                moveTarget = new int[6];
                targetRect = new int[6];
                animalBounds = new int[5][6];
                animalRect = new int[5][6];
                controlledAnimals = new int[5][6];
                hitCounts = new int[5];
                animalTimers = new int[5];
                spawnTimers = new long[5][4];
                directionX = new int[5];
                directionY = new int[5];
                animalLink = new int[5];
                animalState = new int[5][9];
                animalMotion = new int[5][6];
                spawnPoints = new int[2][6];
                spawnPointActive = new int[2];
                previewSprites = new Sprite[5];
                // mainSprite uses sheet 16. crosshairSprite (drawn at the aim), impactSprite and
                // walkMarker all share sheet 14.
                mainSprite = new Sprite(sprites2[16], 1, 1);
                crosshairSprite = new Sprite(sprites2[14], 1, 1);
                impactSprite = new Sprite(sprites2[14], 1, 1);
                walkMarker = new Sprite(sprites2[14], 1, 1);
                // The level set-up, the animals and the shared results know these same arrays
                // and sprites under their own names.
                spawnBox = playerRect = playerBox = leftSpawnNpcRect;
                cursorBox = aimRect;
                targetPos = moveTarget;
                aimBox = corralRect = targetRect;
                animalStates = animalState;
                animalSize = animalRects = entityHitRects = animalRect;
                animalCollisionRect = drawRects = entityRects = controlledAnimals;
                animalDrawRect = hitBoxes = entityDrawRects = animalBounds;
                targetRects = animalMotion;
                partnerIndex = animalLink;
                animalTimes = spawnTimers;
                animalHitCounts = hitCounts;
                animalSlowFlags = slowFlags = animalTimers;
                actorSprites = animalSprites = previewSprites;
                playerSprite = mainSprite;
                levelStats = statistics;
            } else if (stage == 6) {
                // One sheet-15 sprite per animal slot. They are positioned from animalRect and
                // drawn in depth order during play.
                for (int i = 0; i < 5; i++) {
                    previewSprites[i] = new Sprite(sprites2[15], 1, 1);
                }
                // cursorIcon animates the next progress icon in modes 9 and 11. statusIcon starts
                // at (110, 150) on sheet 9 and is only drawn and stepped on the tutorial screen.
                cursorIcon = new Sprite(sprites2[68], 0, 0);
                cursorIcon.setAnimation(0, 1);
                (statusIcon = new Sprite(sprites2[9], 110, 150)).setAnimation(35, -1);
                currentEntry = statusIcon;
                startLevel();
            }
            // Progress uses integer division by 6: step 3 gives 50, step 6 gives 100, and the
            // waiting step 7 passes 116.
            drawProgressBar(stage * 100 / 6, screenHeight - 11);
            // Returning right after the increment makes exactly one loading step run per call.
            if (stage < 7) {
                stage++;
                return;
            }
            // Step 7 holds until pollKeyAction reports any value of 0 or more. It then counts the
            // entry in stats[26], plays a sound and moves to play.
            if (stage == 7 && pollKeyAction() >= 0) {
                stats[26]++;
                stage++;
                startEffect(0, 5, 1, 100, 15);
                return;
            }
        } else {
            if (stage == 8) {
                // The key is read once here, used by every branch below and cleared to -1 before
                // returning, so one press acts for only one frame.
                keyCode = pollKeyAction();
                try {
                    // The palette and selection on sheet 16 follow vars[1], the same value used
                    // when that sheet was loaded.
                    sprites2[16].setColorIndex(vars[1]);
                    sprites2[16].setColorIndex(vars[1]);
                    // Drawing comes before the update switch, so each frame shows what the
                    // previous call left behind. Without flags at -1 or an open menu, nothing is
                    // drawn and only the update runs.
                    if (flags == -1 || Util.anyKeyPressed) {
                        Util.graphics.setColor(0);
                        Util.fillRect(Util.graphics, 0, 0, screenWidth, screenHeight);
                        sprites2[14].drawGlyph(Util.graphics, 17, screenWidth >> 1, screenHeight >> 1, 0);
                        // Modes 15 and 16 draw the play field. The other modes draw their own
                        // screen over the cleared background: 39 the pause, 14 the level intro and
                        // 17 the results.
                        if (gameMode != 15 && gameMode != 16) {
                            if (gameMode == 39) {
                                drawHeaderLine();
                                flags = 0;
                                needRedraw = false;
                            } else if (gameMode == 14) {
                                drawLevelTitle();
                            } else {
                                if (gameMode == 17) {
                                    drawResults(25, 10, 21);
                                }
                                flags = 0;
                                needRedraw = false;
                            }
                        } else {
                            // The depth table is rebuilt only when needRedraw was set by the
                            // previous update, for example by a key or a spawn. Otherwise the
                            // previous order is reused.
                            if (needRedraw) {
                                // Rows below controlledAnimals.length (5) mirror animal slots and
                                // are tagged 1, and any later row mirrors leftSpawnNpcRect and is
                                // tagged 3. Rows for empty slots keep whatever values they held
                                // before.
                                for (int u = 0; u < depthOrder.length; u++) {
                                    if (u < controlledAnimals.length) {
                                        if (animalState[u][1] != 0) {
                                            depthOrder[u][0] = animalRect[u][0];
                                            depthOrder[u][1] = animalRect[u][1];
                                            depthOrder[u][2] = animalRect[u][2];
                                            depthOrder[u][3] = animalRect[u][3];
                                            depthOrder[u][6] = u;
                                            depthOrder[u][7] = 1;
                                        }
                                    } else {
                                        depthOrder[u][0] = leftSpawnNpcRect[0];
                                        depthOrder[u][1] = leftSpawnNpcRect[1];
                                        depthOrder[u][2] = leftSpawnNpcRect[2];
                                        depthOrder[u][3] = leftSpawnNpcRect[3];
                                        depthOrder[u][6] = 0;
                                        depthOrder[u][7] = 3;
                                    }
                                }
                                // sort by bottom edge so lower objects are drawn last
                                for (int i = 0; i < depthOrder.length; i++) {
                                    // Pairwise swap sort on y plus height. Rows with bottoms 80,
                                    // 40 and 60 end up ordered 40, 60, 80, so the sprite lowest on
                                    // screen draws last.
                                    for (int j = i + 1; j < depthOrder.length; j++) {
                                        if (depthOrder[j][1] + depthOrder[j][3] < depthOrder[i][1] + depthOrder[i][3]) {
                                            int[] swap = depthOrder[i];
                                            depthOrder[i] = depthOrder[j];
                                            depthOrder[j] = swap;
                                        }
                                    }
                                }
                            }
                            // The first pass draws mainSprite and every animal except those in
                            // states 0, 1 and 8. Animals in state 1 are drawn in the second pass
                            // so their edge sprites lie on top of everything else.
                            for (int u2 = 0; u2 < depthOrder.length; u2++) {
                                if (depthOrder[u2][7] == 1) {
                                    if (animalState[depthOrder[u2][6]][1] != 1 && animalState[depthOrder[u2][6]][1] != 0
                                            && animalState[depthOrder[u2][6]][1] != 8) {
                                        previewSprites[depthOrder[u2][6]].paint();
                                    }
                                } else if (depthOrder[u2][7] == 3) {
                                    mainSprite.paint();
                                }
                            }
                            for (int u3 = 0; u3 < depthOrder.length; u3++) {
                                if (depthOrder[u3][7] == 1 && animalState[depthOrder[u3][6]][1] == 1) {
                                    previewSprites[depthOrder[u3][6]].paint();
                                }
                            }
                            // walkMarker only shows while a walk to a ground target is under way.
                            if (healthState == 1) {
                                walkMarker.paint();
                            }
                            crosshairSprite.paint();
                            if (!impactSprite.isFinished()) {
                                impactSprite.paint();
                            }
                            if (elapsedTimer > 0L) {
                                // elapsedTimer counts down from 7, so the inner length 30 * (7 -
                                // t) / 7 is 0 at t = 7, 12 at t = 4 and 25 at t = 1. The 32 by 4
                                // frame sits at the top left of leftSpawnNpcRect.
                                int nLen = (int) (30L * (7L - elapsedTimer) / 7L);
                                Util.graphics.setColor(0);
                                Util.fillRect(Util.graphics, leftSpawnNpcRect[0], leftSpawnNpcRect[1], 32, 4);
                                Util.graphics.setColor(16711680);
                                Util.fillRect(Util.graphics, leftSpawnNpcRect[0] + 1, leftSpawnNpcRect[1] + 1, nLen, 2);
                            }
                            showPendingMenus();
                            if (brushCount == 9 || brushCount == 11) {
                                // drawPos is 5 - levelStats[7], floored at 0. Icons left of it use
                                // frame 30 and later ones frame 31, and the icon at drawPos plays
                                // cursorIcon until that animation finishes. With levelStats[7] =
                                // 2, icons 0 to 2 use frame 30 and icon 3 animates.
                                int drawPos = 5 - levelStats[7];
                                if (drawPos < 0) {
                                    drawPos = 0;
                                }
                                if (scrollX > -1) {
                                    if (39 != gameMode) {
                                        // scrollX rises toward 20 for 3000 ms after hintTime and
                                        // falls afterwards, at 20 units per 500 ms of frameTime,
                                        // so a frameTime of 50 moves it 2 per frame. It does not
                                        // move while paused, and the row disappears once it drops
                                        // below 0.
                                        if (System.currentTimeMillis() - hintTime < 3000L) {
                                            if (scrollX < 20) {
                                                scrollX += 20 * frameTime / 500;
                                            }
                                        } else {
                                            scrollX -= 20 * frameTime / 500;
                                        }
                                    }
                                    for (int f = 0; f < 5; f++) {
                                        if (f == drawPos && !cursorIcon.isFinished()) {
                                            cursorIcon.x = 35 + f * 15;
                                            // The row sits at screenHeight - 10 when scrollX is 20
                                            // and 20 pixels lower when scrollX is 0. The icons are
                                            // spaced 15 apart starting at x 35.
                                            cursorIcon.y = screenHeight - 10 + (20 - scrollX);
                                            cursorIcon.paint();
                                            cursorIcon.update(frameTime);
                                        } else {
                                            int nFrame = 30 + (f < drawPos ? 0 : 1);
                                            sprites2[68].drawGlyph(Util.graphics, nFrame, 35 + f * 15, screenHeight - 10 + (20 - scrollX), 0);
                                        }
                                    }
                                }
                            }
                            // The pending info is hidden on the tutorial screen and during
                            // tutorial step 0.
                            if (gameMode != 16 && (gameMode != 15 || tutorialStep != 0)) {
                                drawHud();
                            }
                            if (gameMode == 16) {
                                drawOverlay();
                                if (elapsedTicks > 10L) {
                                    statusIcon.paint();
                                }
                            }
                            flags = 0;
                            needRedraw = false;
                        }
                    } else {
                        // needRedraw is cleared on every path, so a request made by the update
                        // below affects only the next draw.
                        needRedraw = false;
                    }
                    switch (gameMode) {
                        case 13:
                            // Case 13 only resets score and takes the quota from
                            // difficultyTable[0][6] at index brushCount. It never changes gameMode
                            // itself.
                            if (keyCode >= 0) {
                                startLevel();
                                score = 0;
                                gemQuota = difficultyTable[0][6][brushCount];
                            }
                            break;
                        case 14:
                            if (keyCode >= 0) {
                                enterScreen(15, 0L);
                            }
                            break;
                        case 15:
                            queueMenuTargets(9, -1);
                            // Key 18 or an open menu skips the play update and takes the last else
                            // of this case: initPauseMenu, then pause mode 39.
                            if (!Util.isKeyPressed(18) && !Util.anyKeyPressed) {
                                // In tutorial step 0 the tutorial text opens by itself once 1500
                                // ms pass without a press.
                                if (tutorialStep == 0 && System.currentTimeMillis() - lastPressedTime > 1500L) {
                                    enterScreen(16, 0L);
                                }
                                nearestIndex = findTarget(aimRect, 1);
                                if (levelFinished) {
                                    healthState = 4;
                                }
                                if (healthState != 4) {
                                    // Diagonals are checked first, so holding two direction keys
                                    // moves the aim 9 on both axes instead of 12 on one. Keys 7,
                                    // 9, 13 and 15 act as single diagonal keys.
                                    if (keyHeld(7) || (keyHeld(1) && keyHeld(3)) || (keyHeld(8) && keyHeld(10))) {
                                        aimRect[0] -= 9;
                                        aimRect[1] -= 9;
                                        cursorSnapped = false;
                                    } else if (keyHeld(9) || (keyHeld(1) && keyHeld(4)) || (keyHeld(8) && keyHeld(12))) {
                                        aimRect[0] += 9;
                                        aimRect[1] -= 9;
                                        cursorSnapped = false;
                                    } else if (keyHeld(13) || (keyHeld(2) && keyHeld(3)) || (keyHeld(14) && keyHeld(10))) {
                                        aimRect[0] -= 9;
                                        aimRect[1] += 9;
                                        cursorSnapped = false;
                                    } else if (keyHeld(15) || (keyHeld(2) && keyHeld(4)) || (keyHeld(14) && keyHeld(12))) {
                                        aimRect[0] += 9;
                                        aimRect[1] += 9;
                                        cursorSnapped = false;
                                    } else if (keyHeld(1) || keyHeld(8)) {
                                        aimRect[1] -= 12;
                                        cursorSnapped = false;
                                    } else if (keyHeld(2) || keyHeld(14)) {
                                        aimRect[1] += 12;
                                        cursorSnapped = false;
                                    } else if (keyHeld(3) || keyHeld(10)) {
                                        aimRect[0] -= 12;
                                        cursorSnapped = false;
                                    } else if (keyHeld(4) || keyHeld(12)) {
                                        aimRect[0] += 12;
                                        cursorSnapped = false;
                                    } else if (nearestIndex >= 0 && !cursorSnapped) {
                                        // snap the cursor onto the nearest animal once
                                        // Centres the aim on the animal, less 5. An animal at
                                        // (100, 40) sized 30 by 20 puts aimRect at (110, 45).
                                        // cursorSnapped prevents another snap until a direction
                                        // key moves the aim.
                                        aimRect[0] = animalRect[nearestIndex][0] + (animalRect[nearestIndex][2] >> 1) - 5;
                                        aimRect[1] = animalRect[nearestIndex][1] + (animalRect[nearestIndex][3] >> 1) - 5;
                                        cursorSnapped = true;
                                    }
                                    // Only key values above 0 ask for a depth rebuild, so value 0
                                    // does not.
                                    if (keyCode > 0) {
                                        needRedraw = true;
                                    }
                                }
                                if (aimRect[0] < 0) {
                                    aimRect[0] = 0;
                                }
                                if (aimRect[1] < 0) {
                                    aimRect[1] = 0;
                                }
                                if (aimRect[1] + (aimRect[3] >> 1) > screenHeight - 10) {
                                    aimRect[1] = screenHeight - 10 - (aimRect[3] >> 1);
                                }
                                if (aimRect[0] + aimRect[2] > screenWidth) {
                                    aimRect[0] = screenWidth - aimRect[2];
                                }
                                int spawnStatus;
                                // Over an animal the state becomes 2, or 4 if the animal is in
                                // state 6 (except in mode 10). Leaving a target from state 2
                                // starts the grace state 3, which ends after 337 ms.
                                targetIndex = spawnStatus = findTarget(aimRect, 0);
                                selectedAnimal = targetIndex;
                                if (spawnStatus >= 0) {
                                    if (animalState[spawnStatus][1] != 6) {
                                        aimState = 2;
                                    } else if (brushCount != 10) {
                                        aimState = 4;
                                    }
                                } else if (aimState == 2) {
                                    aimLostTime = System.currentTimeMillis();
                                    aimState = 3;
                                } else if (aimState != 3) {
                                    aimState = 0;
                                }
                                // Squared distance from the mainSprite's rectangle to the aim.
                                // Above 32400 (180 squared) gives range 0, above 16900 (130
                                // squared) gives 1, above 6400 (80 squared) gives 2, and anything
                                // else gives 3. For example, dx 100 and dy 50 give 12500, so range
                                // 2.
                                int nDistanceX = aimRect[0] - leftSpawnNpcRect[0];
                                int nDistanceY = aimRect[1] - leftSpawnNpcRect[1];
                                int nDistance = nDistanceX * nDistanceX + nDistanceY * nDistanceY;
                                int range;
                                if (nDistance > 32400) {
                                    range = 0;
                                } else if (nDistance > 16900) {
                                    range = 1;
                                } else if (nDistance > 6400) {
                                    range = 2;
                                } else {
                                    range = 3;
                                }
                                int heading = -1;
                                // The result is compared in 32-wide bands from 16 to 240, and
                                // anything outside 17 to 240 gives heading 2. For example, 100
                                // falls in the band above 80 and gives heading 5.
                                int angle = angleOf(nDistanceX, nDistanceY);
                                if (angle <= 240 && angle > 16) {
                                    if (angle <= 48) {
                                        heading = 3;
                                    } else if (angle <= 80) {
                                        heading = 4;
                                    } else if (angle <= 112) {
                                        heading = 5;
                                    } else if (angle <= 144) {
                                        heading = 6;
                                    } else if (angle <= 176) {
                                        heading = 7;
                                    } else if (angle <= 208) {
                                        heading = 0;
                                    } else if (angle <= 240) {
                                        heading = 1;
                                    }
                                } else {
                                    heading = 2;
                                }
                                crosshairFrame = 0;
                                // The cooldown drops by exactly one per play frame, whether or not
                                // anything is aimed.
                                if (elapsedTimer > 0L) {
                                    elapsedTimer -= 1L;
                                }
                                switch (aimState) {
                                    case 0:
                                    case 1:
                                        // On empty ground a fire press computes a walk target next
                                        // to the aim. The walk itself only starts once the
                                        // tutorial is over (tutorialStep -1).
                                        if (healthState != 4 && (keyCode == 5 || keyCode == 11)) {
                                            if (tutorialStep == -1) {
                                                healthState = 1;
                                            }
                                            // When the target's y would exceed screenHeight minus
                                            // the rectangle's height, it is pulled up to 2 pixels
                                            // above that limit.
                                            if ((moveTarget = findFreeSpot(leftSpawnNpcRect, aimRect[0], aimRect[1]))[1]
                                                    > screenHeight - leftSpawnNpcRect[3]) {
                                                moveTarget[1] = screenHeight - leftSpawnNpcRect[3] - 2;
                                            }
                                            walkMarker.x = moveTarget[0] + (aimRect[2] >> 1);
                                            walkMarker.y = moveTarget[1] + (aimRect[3] >> 1);
                                        }
                                        break;
                                    case 2:
                                        // In mode 10, slot 0 is never shot. aimState becomes 1, so
                                        // the shot code below counts the shot but takes neither
                                        // the hit branch nor the miss branch.
                                        if (brushCount == 10 && spawnStatus == 0) {
                                            aimState = 1;
                                        }
                                        // Firing needs sweepBetween and a cooldown of 0, and each shot
                                        // restarts the 7-frame cooldown. Out of reach the
                                        // crosshair shows frame 6 and firing does nothing. In
                                        // tutorial step 1, just aiming at a reachable target
                                        // advances the tutorial.
                                        if (sweepBetween(leftSpawnNpcRect, aimRect)) {
                                            if (tutorialStep == 1) {
                                                enterScreen(16, 0L);
                                                return;
                                            }
                                            if ((keyCode == 5 || keyCode == 11) && healthState != 4 && elapsedTimer == 0L) {
                                                elapsedTimer = 7L;
                                                healthState = 2;
                                            }
                                            crosshairFrame = range;
                                            break;
                                        }
                                        crosshairFrame = 6;
                                        break;
                                    case 3:
                                        // During the grace period a fire press still shoots
                                        // instead of walking. Because aimState 3 takes the miss
                                        // branch, the shot lands as a miss at the aim point.
                                        if (System.currentTimeMillis() - aimLostTime > 337L) {
                                            aimState = 0;
                                            aimLostTime = System.currentTimeMillis();
                                        }
                                        if ((keyCode == 5 || keyCode == 11) && healthState != 4 && elapsedTimer == 0L) {
                                            elapsedTimer = 7L;
                                            healthState = 2;
                                        }
                                        crosshairFrame = range;
                                        break;
                                    case 4:
                                        // Over a downed animal a fire press starts a catch walk to
                                        // its corner, and catchIndex remembers the slot.
                                        if (healthState != 4 && (keyCode == 5 || keyCode == 11)) {
                                            moveTarget[0] = animalRect[spawnStatus][0];
                                            moveTarget[1] = animalRect[spawnStatus][1];
                                            catchIndex = spawnStatus;
                                            healthState = 3;
                                        }
                                        crosshairFrame = 11;
                                        break;
                                    default:
                                        break;
                                }
                                // The crosshair shrinks as range closes: frame 0 is 13 pixels, 1
                                // is 11, 2 is 9, 3 and the out-of-reach frame 6 are 6, and 4 is 5.
                                // Frame 11 keeps the previous size.
                                switch (crosshairFrame) {
                                    case 0:
                                        aimRect[2] = 13;
                                        aimRect[3] = 13;
                                        break;
                                    case 1:
                                        aimRect[2] = 11;
                                        aimRect[3] = 11;
                                        break;
                                    case 2:
                                        aimRect[2] = 9;
                                        aimRect[3] = 9;
                                        break;
                                    case 3:
                                    case 6:
                                        aimRect[2] = 6;
                                        aimRect[3] = 6;
                                        break;
                                    case 4:
                                        aimRect[2] = 5;
                                        aimRect[3] = 5;
                                        break;
                                    default:
                                        break;
                                }
                                crosshairSprite.setAnimation(crosshairFrame, -1);
                                crosshairSprite.x = aimRect[0] + (aimRect[2] >> 1);
                                crosshairSprite.y = aimRect[1] + (aimRect[3] >> 1);
                                crosshairSprite.update(frameTime);
                                // Walks always move at 8 per frame.
                                moveSpeed = 8;
                                switch (healthState) {
                                    case 0: {
                                        // Five idle sequences cover eight headings by symmetry.
                                        // Heading 0 uses 0, 1 and 7 use 1, 2 and 6 use 2, 3 and 5
                                        // use 3, and 4 uses 4. Headings above 4 are drawn mirrored
                                        // with transform 2.
                                        int nSequence = 0;
                                        switch (heading) {
                                            case 1:
                                            case 7:
                                                nSequence++;
                                                break;
                                            case 2:
                                            case 6:
                                                nSequence += 2;
                                                break;
                                            case 3:
                                            case 5:
                                                nSequence += 3;
                                                break;
                                            case 4:
                                                nSequence += 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        // The aim pose changes only once a shot pose (7 to 11) has
                                        // finished, or when the current sequence is an idle or
                                        // walk pose (below 7) or the stun pose 12.
                                        if (mainSprite.animation >= 7 && mainSprite.animation <= 11 && mainSprite.isFinished()
                                                || mainSprite.animation < 7 || mainSprite.animation == 12) {
                                            mainSprite.setAnimation(nSequence, -1);
                                            if (heading > 4) {
                                                mainSprite.setTransform(2);
                                                break;
                                            }
                                            mainSprite.setTransform(0);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        walkMarker.setAnimation(5, -1);
                                        walkMarker.update(frameTime);
                                        // moveToward returns true on arrival, which ends the walk.
                                        // Facing is sequence 6 while the target is lower and 5
                                        // otherwise, mirrored when the target lies to the left.
                                        if (moveToward(-1, moveTarget, moveSpeed, true)) {
                                            healthState = 0;
                                        }
                                        int nSequence;
                                        if (leftSpawnNpcRect[1] < moveTarget[1]) {
                                            nSequence = 6;
                                        } else {
                                            nSequence = 5;
                                        }
                                        mainSprite.setAnimation(nSequence, -1);
                                        if (leftSpawnNpcRect[0] > moveTarget[0]) {
                                            mainSprite.setTransform(2);
                                            break;
                                        }
                                        mainSprite.setTransform(0);
                                        break;
                                    }
                                    case 2: {
                                        // Every shot counts in levelStats[0], whether it hits or
                                        // misses.
                                        levelStats[0]++;
                                        int[] missRect = new int[6];
                                        missRect[2] = 80;
                                        missRect[3] = 80;
                                        missRect[0] = aimRect[0] - missRect[2] / 2;
                                        missRect[1] = aimRect[1] - missRect[3] / 2;
                                        if (tutorialStep == -1) {
                                            // the shot scares the other animals away
                                            for (int i = 0; i < 5; i++) {
                                                // Only animals in states 2 and 3, other than the
                                                // target, react. Type 3 drops its link and goes to
                                                // state 4, type 4 is left alone, and the others go
                                                // to state 5, or in modes 12 and 15 get 4 written to
                                                // slot 4 instead.
                                                if (animalState[i][1] > 1 && animalState[i][1] < 4 && i != spawnStatus) {
                                                    if (animalState[i][0] == 3) {
                                                        animalLink[i] = -1;
                                                        animalState[i][1] = 4;
                                                    } else if (animalState[i][0] != 4) {
                                                        if (brushCount != 12 && brushCount != 15) {
                                                            animalState[i][1] = 5;
                                                        } else {
                                                            animalState[i][4] = 4;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // aimState 2 means the shot is on a target. States 0 and 3
                                        // only place a miss marker at the aim point.
                                        if (aimState != 3 && aimState != 0) {
                                            if (aimState == 2) {
                                                // A type 4 target always counts as a hit: its linked
                                                // slot goes to state 6 and it goes to state 5. If it
                                                // was still in state 2 with slot 6 at 0, it is first
                                                // clamped onto the screen and the linked slot is
                                                // moved onto it.
                                                if (animalState[spawnStatus][0] == 4) {
                                                    levelStats[1]++;
                                                    animalState[animalLink[spawnStatus]][1] = 6;
                                                    if (animalState[spawnStatus][0] == 4 && animalState[spawnStatus][1] == 2
                                                            && animalState[spawnStatus][6] == 0) {
                                                        if (animalRect[spawnStatus][0] < 0) {
                                                            animalRect[spawnStatus][0] = 0;
                                                        } else if (animalRect[spawnStatus][0] + animalRect[spawnStatus][2] > screenWidth) {
                                                            animalRect[spawnStatus][0] = screenWidth - animalRect[spawnStatus][2];
                                                        }
                                                        if (animalRect[spawnStatus][1] < 0) {
                                                            animalRect[spawnStatus][1] = 0;
                                                        } else if (animalRect[spawnStatus][1] + animalRect[spawnStatus][3] > screenHeight) {
                                                            animalRect[spawnStatus][1] = screenHeight - animalRect[spawnStatus][3];
                                                        }
                                                        setAnimalRect(animalLink[spawnStatus], animalRect[spawnStatus][0],
                                                                animalRect[spawnStatus][1]);
                                                    }
                                                    animalState[spawnStatus][1] = 5;
                                                } else {
                                                    // The chance is 70 plus 10 per crosshairFrame, so
                                                    // range 2 gives 90 and a hit needs random(0, 100)
                                                    // below 90. During the tutorial 101 exceeds every
                                                    // value from 0 to 100, so every roll hits.
                                                    int hitChance = 70 + crosshairFrame * 10;
                                                    if (tutorialStep != -1) {
                                                        hitChance = 101;
                                                    }
                                                    if (hitChance > random(0, 100)) {
                                                        levelStats[1]++;
                                                        // Type 1 falls to a single hit because hitCounts
                                                        // jumps straight to 2. Every other type needs two
                                                        // hits.
                                                        if (animalState[spawnStatus][0] == 1) {
                                                            hitCounts[spawnStatus] = 2;
                                                        } else {
                                                            hitCounts[spawnStatus]++;
                                                        }
                                                        if (hitCounts[spawnStatus] >= 2) {
                                                            // Each kill outside modes 9 and 10 adds 5 to
                                                            // spawnDelay, so the next spawn waits 5 more ticks.
                                                            if (brushCount != 9 && brushCount != 10) {
                                                                spawnDelay += 5;
                                                            }
                                                            if (tutorialStep == 2) {
                                                                enterScreen(16, 0L);
                                                            }
                                                            // Kills are counted per type in levelStats 2 to 4. A
                                                            // type 3 kill also clears specialSpawned, which lets
                                                            // spawning resume.
                                                            switch (animalState[spawnStatus][0]) {
                                                                case 1:
                                                                    levelStats[2]++;
                                                                    break;
                                                                case 2:
                                                                    levelStats[3]++;
                                                                    break;
                                                                case 3:
                                                                    if (specialSpawned) {
                                                                        specialSpawned = false;
                                                                    }
                                                                    levelStats[4]++;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            animalState[spawnStatus][1] = 6;
                                                            levelStats[6]++;
                                                        } else if (hitCounts[spawnStatus] > 0) {
                                                            // A first hit that does not kill makes type 3 flee
                                                            // to state 4 without its link, and sends the other
                                                            // types to state 5.
                                                            if (animalState[spawnStatus][0] == 3) {
                                                                animalState[spawnStatus][1] = 4;
                                                                if (animalState[spawnStatus][0] == 3) {
                                                                    animalLink[spawnStatus] = -1;
                                                                }
                                                            } else {
                                                                animalState[spawnStatus][1] = 5;
                                                            }
                                                        }
                                                        impactSprite.setAnimation(7, 1);
                                                        // The impact marker is placed at a random point
                                                        // inside the target's rectangle.
                                                        int hitX = animalRect[spawnStatus][0] + random(0, animalRect[spawnStatus][2]);
                                                        int hitY = animalRect[spawnStatus][1] + random(0, animalRect[spawnStatus][3]);
                                                        impactSprite.x = hitX;
                                                        impactSprite.y = hitY;
                                                    } else {
                                                        impactSprite.setAnimation(8, 1);
                                                        // missRect keeps its 80 by 80 size while random
                                                        // corners are picked within 20 of the animal. The
                                                        // loop repeats, with no limit on tries, until
                                                        // overlaps reports no contact.
                                                        do {
                                                            missRect[0] = random(animalRect[spawnStatus][0] - 20,
                                                                    animalRect[spawnStatus][0] + animalRect[spawnStatus][2] + 20);
                                                            missRect[1] = random(animalRect[spawnStatus][1] - 20,
                                                                    animalRect[spawnStatus][1] + animalRect[spawnStatus][3] + 20);
                                                        } while (intersects(missRect, animalRect[spawnStatus]));
                                                        impactSprite.x = missRect[0];
                                                        impactSprite.y = missRect[1];
                                                        if (animalState[spawnStatus][0] == 3) {
                                                            animalState[spawnStatus][1] = 4;
                                                            if (animalState[spawnStatus][0] == 3) {
                                                                animalLink[spawnStatus] = -1;
                                                            }
                                                        } else {
                                                            animalState[spawnStatus][1] = 5;
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            impactSprite.setAnimation(8, 1);
                                            impactSprite.x = aimRect[0];
                                            impactSprite.y = aimRect[1];
                                        }
                                        // The shot pose uses sequences 7 to 11 with the same
                                        // heading offsets as the idle pose. healthState returns to
                                        // 0 in this same frame, so a shot lasts one update.
                                        int nSequence = 7;
                                        switch (heading) {
                                            case 1:
                                            case 7:
                                                nSequence++;
                                                break;
                                            case 2:
                                            case 6:
                                                nSequence += 2;
                                                break;
                                            case 3:
                                            case 5:
                                                nSequence += 3;
                                                break;
                                            case 4:
                                                nSequence += 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        mainSprite.setAnimation(nSequence, 1);
                                        if (heading > 4) {
                                            mainSprite.setTransform(2);
                                        } else {
                                            mainSprite.setTransform(0);
                                        }
                                        startEffect(0, 9, 1, 100, 20);
                                        healthState = 0;
                                        break;
                                    }
                                    case 3: {
                                        // On arrival, clearing spawnTimers slot 3 keeps the
                                        // spawnMode 4 follower check from choosing this slot. The
                                        // animal gets 30 in slot 4 and state 7.
                                        if (moveToward(-1, animalRect[catchIndex], moveSpeed, true)) {
                                            spawnTimers[catchIndex][3] = 0L;
                                            animalState[catchIndex][4] = 30;
                                            animalState[catchIndex][1] = 7;
                                            startEffect(0, 10, 1, 100, 20);
                                            healthState = 0;
                                        }
                                        int nSequence;
                                        if (leftSpawnNpcRect[1] < moveTarget[1]) {
                                            nSequence = 6;
                                        } else {
                                            nSequence = 5;
                                        }
                                        mainSprite.setAnimation(nSequence, -1);
                                        if (leftSpawnNpcRect[0] > moveTarget[0]) {
                                            mainSprite.setTransform(2);
                                            break;
                                        }
                                        mainSprite.setTransform(0);
                                        break;
                                    }
                                    case 4:
                                        // Outside modes 12 and 15 the stun only waits 2000 ms from
                                        // stunTime, and levelFinished is cleared on recovery.
                                        mainSprite.setAnimation(12, -1);
                                        if (brushCount != 12 && brushCount != 15) {
                                            if (System.currentTimeMillis() - stunTime > 2000L) {
                                                levelFinished = false;
                                                healthState = 0;
                                            }
                                            break;
                                        }
                                        // In modes 12 and 15 the stunned sprite also moves to
                                        // moveTarget, shrunk to 1 by 1, and recovers only after it
                                        // arrives and 2000 ms have passed.
                                        moveTarget[2] = 1;
                                        moveTarget[3] = 1;
                                        if (moveToward(-1, moveTarget, moveSpeed, false)
                                                && System.currentTimeMillis() - stunTime > 2000L) {
                                            levelFinished = false;
                                            healthState = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                impactSprite.update(frameTime);
                                // mainSprite is anchored 6 pixels in from the rectangle's left
                                // edge, on its bottom edge.
                                mainSprite.x = leftSpawnNpcRect[0] + 6;
                                mainSprite.y = leftSpawnNpcRect[1] + leftSpawnNpcRect[3];
                                mainSprite.update(frameTime);
                                for (int i = 0; i < 5; i++) {
                                    if (animalState[i][1] != 0) {
                                        updateAnimal(i);
                                        // Animals in states above 1 are anchored at the bottom
                                        // centre of their rectangle.
                                        if (animalState[i][1] > 1) {
                                            previewSprites[i].x = animalRect[i][0] + (animalRect[i][2] >> 1);
                                            previewSprites[i].y = animalRect[i][1] + animalRect[i][3];
                                            // State 6 keeps its last facing. Other states face
                                            // right (transform 2) while directionX is positive.
                                            if (animalState[i][1] != 6) {
                                                previewSprites[i].setTransform(0);
                                                if (directionX[i] > 0) {
                                                    previewSprites[i].setTransform(2);
                                                }
                                            }
                                        } else if (animalState[i][1] == 1) {
                                            // State 1 animals are pinned to the screen edge at
                                            // their current y. One off the left side is drawn
                                            // mirrored at x 0; any other is drawn at x
                                            // screenWidth.
                                            previewSprites[i].setTransform(0);
                                            if (animalRect[i][0] < 0) {
                                                previewSprites[i].setTransform(2);
                                                previewSprites[i].x = 0;
                                                previewSprites[i].y = animalRect[i][1];
                                            } else {
                                                previewSprites[i].x = screenWidth;
                                                previewSprites[i].y = animalRect[i][1];
                                            }
                                        } else {
                                            previewSprites[i].x = animalRect[i][0] + (animalRect[i][2] >> 1);
                                            previewSprites[i].y = animalRect[i][1] + animalRect[i][3];
                                        }
                                        previewSprites[i].update(frameTime);
                                    }
                                }
                                // The animals count their catches in caughtCount; the HUD shows
                                // currentCount.
                                currentCount = caughtCount;
                                if (endCountdown == 0) {
                                    // Modes 10 and 13 end when slot 0 reaches the exit, modes 9
                                    // and 11 when levelStats[7] reaches 5, and mode 13 also when
                                    // the quota is met. Every other mode ends only on the quota.
                                    if (brushCount >= 9 && brushCount <= 13) {
                                        if ((brushCount == 10 || brushCount == 13) && isRectOutside(animalRect[0])
                                                || (brushCount == 9 || brushCount == 11) && levelStats[7] >= 5
                                                || brushCount == 13 && (isRectOutside(animalRect[0]) || caughtCount >= goalScore)) {
                                            // Except in mode 13, score is forced to -1, so the
                                            // quota test at the end passes only when gemQuota is
                                            // -1 or lower.
                                            if (brushCount != 13) {
                                                caughtCount = -1;
                                            }
                                            // With 30, the level ends on the 30th update counting
                                            // this one. With 1, it ends in this same frame,
                                            // because the decrement below runs immediately.
                                            endCountdown = 30;
                                        }
                                    } else if (caughtCount >= goalScore) {
                                        endCountdown = 1;
                                    }
                                }
                                if (endCountdown > 0 && --endCountdown == 0) {
                                    // -1 stops the end checks above from firing again.
                                    endCountdown = -1;
                                    comboTimer2 = 0L;
                                    levelEnding = true;
                                }
                                // Spawning needs a mode other than 13, a finished tutorial, time
                                // left or no ending in progress, spawnTicks past spawnDelay, and
                                // no follower already out.
                                if (brushCount != 13 && tutorialStep == -1 && (comboTimer2 > 0L || !levelEnding)
                                        && ++spawnTicks > spawnDelay && !specialSpawned) {
                                    spawnTicks = 0;
                                    boolean allClear = true;
                                    // A spawn only happens when no slot is in states 1 to 5; slots
                                    // in states 0, 6, 7 or 8 do not block it. The first free slot
                                    // then gets one animal.
                                    for (int s = 0; s < 5; s++) {
                                        if (animalState[s][1] >= 1 && animalState[s][1] <= 5) {
                                            allClear = false;
                                        }
                                    }
                                    if (allClear) {
                                        // Exiting through this label abandons the whole spawn from
                                        // inside the position retry loop.
                                        spawnLoop:
                                        for (int s = 0; s < 5; s++) {
                                            if (animalState[s][1] == 0) {
                                                totalSpawned++;
                                                resetAnimal(s);
                                                int idx = s;
                                                needRedraw = true;
                                                int roll = random(0, 100);
                                                animalState[idx][0] = 0;
                                                boolean normalSpawn = true;
                                                int animalType = -1;
                                                int nLinkedIndex = -1;
                                                if (spawnMode == 4) {
                                                    // an animal caught more than five seconds ago gets a follower
                                                    for (int j = 0; j < 5; j++) {
                                                        if (spawnTimers[j][3] != 0L
                                                                && System.currentTimeMillis() - spawnTimers[j][3] > 5000L) {
                                                            normalSpawn = false;
                                                            nLinkedIndex = j;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Type by spawnMode: 0 gives 1; 1 gives 2 on rolls
                                                // below 50 and 1 otherwise, and always 1 in mode 14;
                                                // 2 gives 4; 3 gives 3; 4 gives 3 below 20, 2 from
                                                // 20 to 39 and 1 otherwise. Any other spawnMode
                                                // leaves -1.
                                                switch (spawnMode) {
                                                    case 0:
                                                        animalType = 1;
                                                        break;
                                                    case 1:
                                                        if (brushCount == 14) {
                                                            if (roll >= 50) {
                                                                animalType = 1;
                                                                break;
                                                            }
                                                            animalType = 1;
                                                            break;
                                                        }
                                                        if (roll < 50) {
                                                            animalType = 2;
                                                            break;
                                                        }
                                                        animalType = 1;
                                                        break;
                                                    case 2:
                                                        animalType = 4;
                                                        break;
                                                    case 3:
                                                        animalType = 3;
                                                        break;
                                                    case 4:
                                                        if (roll < 20) {
                                                            animalType = 3;
                                                            break;
                                                        }
                                                        if (roll < 40) {
                                                            animalType = 2;
                                                            break;
                                                        }
                                                        animalType = 1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (normalSpawn) {
                                                    spawnAnimal(animalType, idx);
                                                    int tries = 0;
                                                    int startX;
                                                    int startY;
                                                    do {
                                                        // Outside modes 12 and 15 the animal starts 74
                                                        // pixels beyond the left or right edge, at a random
                                                        // height, and retries until it overlaps no other
                                                        // animal.
                                                        if (brushCount != 12 && brushCount != 15) {
                                                            if (random(0, 2) % 2 == 0) {
                                                                startX = -74;
                                                                startY = random(55, screenHeight - 30);
                                                            } else {
                                                                startX = screenWidth + 74;
                                                                startY = random(30, screenHeight - 30);
                                                            }
                                                        } else {
                                                            // Modes 12 and 15 always start at the right edge
                                                            // near the top. After more than 20 tries the spawn
                                                            // is dropped for this tick, even though resetAnimal
                                                            // and spawnAnimal have already run on the slot.
                                                            if (tries > 20) {
                                                                break spawnLoop;
                                                            }
                                                            startX = screenWidth + 74;
                                                            startY = random(0, 70);
                                                        }
                                                        setAnimalRect(idx, startX, startY);
                                                        tries++;
                                                    } while (overlapsAny(controlledAnimals[idx]));
                                                    // Modes 12 and 15 force 9, which always takes the
                                                    // first branch below.
                                                    int nRandom = random(10, 30);
                                                    if (brushCount == 12 || brushCount == 15) {
                                                        nRandom = 9;
                                                    }
                                                    // In mode 10 the new animal is linked to slot 0 and
                                                    // heads for slot 0's position.
                                                    if (brushCount == 10) {
                                                        animalState[idx][6] = 1;
                                                        animalMotion[idx][3] = 1;
                                                        animalMotion[idx][2] = 1;
                                                        animalLink[idx] = 0;
                                                        animalMotion[idx][0] = controlledAnimals[0][0];
                                                        animalMotion[idx][1] = controlledAnimals[0][1];
                                                    } else {
                                                        if (nRandom < 10) {
                                                            // This branch crosses to the far side at a random
                                                            // height. In modes 12 and 15 it instead heads off
                                                            // the left edge, 150 lower than where it started.
                                                            animalMotion[idx][3] = 1;
                                                            animalMotion[idx][2] = 1;
                                                            if (brushCount != 12 && brushCount != 15) {
                                                                if (startX < 0) {
                                                                    animalMotion[idx][0] = screenWidth + 74;
                                                                } else {
                                                                    animalMotion[idx][0] = -74;
                                                                }
                                                                animalMotion[idx][1] = random(0, screenHeight);
                                                                animalState[idx][6] = 1;
                                                            } else {
                                                                animalMotion[idx][0] = -74;
                                                                animalMotion[idx][1] = startY + 150;
                                                                animalState[idx][6] = 0;
                                                            }
                                                        } else if (nRandom < 30) {
                                                            // This branch wanders to a random 1 by 1 goal at
                                                            // least 20 pixels inside the screen, redrawn until
                                                            // the goal overlaps no animal.
                                                            animalState[idx][6] = random(1, 3);
                                                            int[] goalRect = new int[6];
                                                            goalRect[3] = 1;
                                                            goalRect[2] = 1;
                                                            do {
                                                                goalRect[0] = random(20, screenWidth - animalRect[idx][2] - 20);
                                                                goalRect[1] = random(20, screenHeight - animalRect[idx][3] - 20);
                                                            } while (overlapsAny(goalRect));
                                                            animalMotion[idx] = findFreeSpot(controlledAnimals[idx], goalRect[0], goalRect[1]);
                                                        } else {
                                                            animalState[idx][6] = 1;
                                                            // This branch heads for an active spawn point. When
                                                            // both points are active the second one wins,
                                                            // because the loop does not stop early.
                                                            for (int point = 0; point < 2; point++) {
                                                                if (spawnPointActive[point] == 1) {
                                                                    animalMotion[idx] = findFreeSpot(controlledAnimals[idx],
                                                                            spawnPoints[point][0], spawnPoints[point][1]);
                                                                }
                                                            }
                                                        }
                                                        animalLink[idx] = -1;
                                                    }
                                                    // directionX is 1 for an animal entering from the
                                                    // left and -1 from the right. directionY comes from
                                                    // the parity of startY, so startY 120 gives -1.
                                                    directionX[idx] = startX <= 0 ? 1 : -1;
                                                    directionY[idx] = startY % 2 == 0 ? -1 : 1;
                                                    // Only one slot spawns per tick.
                                                    break;
                                                }
                                                // Reached only when spawnMode 4 found a slot caught
                                                // more than 5000 ms ago, so nLinkedIndex is a valid
                                                // slot here. Setting specialSpawned blocks all
                                                // spawns until a type 3 kill clears it.
                                                specialSpawned = true;
                                                // A difficultyLevel above 1 makes the follower type
                                                // 3; otherwise it is type 4.
                                                if (difficultyLevel > 1) {
                                                    spawnAnimal(3, idx);
                                                } else {
                                                    spawnAnimal(4, idx);
                                                }
                                                animalState[idx][6] = 1;
                                                int startY;
                                                int startX;
                                                do {
                                                    // The left side overwrites the first y with one
                                                    // picked from 55 to screenHeight - 30.
                                                    int nDirection = random(0, 2);
                                                    startY = random(30, screenHeight - 30);
                                                    if (nDirection % 2 == 0) {
                                                        startX = -74;
                                                        startY = random(55, screenHeight - 30);
                                                    } else {
                                                        startX = screenWidth + 74;
                                                    }
                                                    setAnimalRect(idx, startX, startY);
                                                } while (overlapsAny(animalRect[idx]));
                                                // The follower is linked to the caught slot and
                                                // heads for that slot's rectangle.
                                                animalLink[idx] = nLinkedIndex;
                                                animalMotion[idx][0] = animalRect[nLinkedIndex][0];
                                                animalMotion[idx][1] = animalRect[nLinkedIndex][1];
                                                animalMotion[idx][2] = animalRect[nLinkedIndex][2];
                                                animalMotion[idx][3] = animalRect[nLinkedIndex][3];
                                                directionX[idx] = startX <= 0 ? 1 : -1;
                                                directionY[idx] = startY % 2 == 0 ? -1 : 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (comboTimer2 <= 0L && levelEnding && gameMode == 15) {
                                    // Results are computed once time has run out after an ending,
                                    // and only while still in play mode 15.
                                    if (levelStats[8] > 100) {
                                        levelStats[8] = 100;
                                    }
                                    // Accuracy is hits * 100 / shots, so 7 hits from 10 shots
                                    // gives 70. Zero shots gives 0 instead of dividing by zero.
                                    if (levelStats[0] == 0) {
                                        levelStats[5] = 0;
                                    } else {
                                        levelStats[5] = levelStats[1] * 100 / levelStats[0];
                                    }
                                    // vars[17] becomes 2 at the quota, or 0 in modes 9 and 11 when
                                    // levelStats[7] reached 5. Above half the quota it becomes 1;
                                    // otherwise it is left unchanged. For example, quota 10 and
                                    // score 6 give 1.
                                    if (caughtCount >= goalScore) {
                                        if (brushCount != 9 && brushCount != 11) {
                                            vars[17] = 2;
                                        } else if (levelStats[7] >= 5) {
                                            vars[17] = 0;
                                        } else {
                                            vars[17] = 2;
                                        }
                                    } else if (caughtCount > goalScore >> 1) {
                                        vars[17] = 1;
                                    }
                                    // On a normal level with a nonzero rating, vars[11] becomes
                                    // brushCount + 1 while it is below 8.
                                    if (!specialLevel && vars[17] != 0 && vars[11] < 8) {
                                        vars[11] = brushCount + 1;
                                    }
                                    try {
                                        Sprite.flush();
                                    } catch (Exception exception) {
                                    }
                                    enterScreen(17, 0L);
                                    // Clearing keyCode keeps the press that ended the level from
                                    // acting on the results screen.
                                    keyCode = -1;
                                }
                                // The clocks run only after the tutorial, so tutorial steps cost
                                // no level time.
                                if (tutorialStep == -1) {
                                    comboTimer2 -= frameTime;
                                    stateTicks -= frameTime;
                                }
                                flags = -1;
                                break;
                            }
                            // Reached when key 18 or an open menu stopped the play update.
                            // Progress is saved before the pause screen opens.
                            initPauseMenu();
                            enterScreen(39, 0L);
                            break;
                        case 16:
                            // The tutorial text is drawn only on the first tick. A press counts
                            // only after 10 ticks, and moving past step 2 sets tutorialStep to -1,
                            // which marks the tutorial done.
                            if (elapsedTicks == 0L) {
                                showMessage(967 + tutorialStep, screenWidth >> 1, screenHeight >> 1, 64, screenHeight, 1);
                                queueMenuTargets(-1, -1);
                                flags = -1;
                            }
                            if (elapsedTicks > 10L) {
                                statusIcon.update(frameTime);
                                if (Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                                    if (++tutorialStep > 2) {
                                        tutorialStep = -1;
                                    }
                                    enterScreen(15, 0L);
                                }
                                flags = -1;
                            }
                            elapsedTicks += 1L;
                            break;
                        case 17:
                            // The food shot (levelStats[8]) goes to the party's stats[1] on
                            // the first tick of the results, and never on a special level.
                            if (elapsedTicks == 0L && !specialLevel) {
                                adjustStat(1, levelStats[8], 16);
                            }
                            elapsedTicks += 1L;
                            updateResults();
                            flags = -1;
                            break;
                        case 18:
                            // The next call takes the stage 9 branch and leaves the level.
                            stage++;
                            break;
                        case 39:
                            updatePauseMenu();
                            pauseDuration = elapsedTime;
                            if (gameMode != 39) {
                                // shift running timers by the time spent paused
                                aimLostTime += pauseDuration;
                                stunTime += pauseDuration;
                                // Per-slot timestamps are moved forward too, so the 5000 ms
                                // follower check and any other timing on them ignore the pause.
                                for (int i = 0; i < 5; i++) {
                                    spawnTimers[i][0] += pauseDuration;
                                    spawnTimers[i][1] += pauseDuration;
                                    spawnTimers[i][2] += pauseDuration;
                                    spawnTimers[i][3] += pauseDuration;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception exception) {
                }
                // keyCode is cleared even when an exception was swallowed above. Such an exception
                // silently ends that frame's update at the point where it was thrown.
                keyCode = -1;
                return;
            }
            if (stage == 9) {
                // vars[11] is raised to at least 1 before leaving.
                if (vars[11] == 0) {
                    vars[11] = 1;
                }
                releaseResources();
                navigateBack();
            }
        }
    }

/**
 * Entity movement: stepping an entity toward a target while sliding along blocking
 * rectangles, and finding a free spot for a rectangle.
 */

    /**
     * Rects are int[6] arrays whose first four slots are x, y, width and height; only those four
     * are read here.
     */
    private static int[] playerRect;
    /**
     * Cleared at the start of each sliding or direct step in moveToward; it is not set to true in
     * the code shown.
     */
    private static boolean arrived;
    /**
     * Indexed by entity, like entityRects and entityDrawRects; moveToward shifts all three by the
     * same amount so they stay aligned.
     */
    private static int[][] entityHitRects;
    private static int[][] entityRects;
    private static int[][] entityDrawRects;
    /**
     * Set on every call to moveToward, including calls that return early because the target is
     * already reached.
     */
    private static boolean moving;

    // Moves one step toward the target; a negative index moves the player.
    // Returns true when the target is reached or touched.
    private boolean moveToward(int entityIndex, int[] target, int speed, boolean slide) {
        moving = true;
        int[] rect;
        if (entityIndex < 0) {
            rect = playerRect;
        } else {
            rect = entityRects[entityIndex];
        }

        // The step count is the larger of the per-axis distances divided by speed, so both axes
        // arrive together: dx=30, dy=-10, speed=4 gives stepsX=7, stepsY=2, steps=7, and a step of
        // (4, -1) with integer truncation.
        int dx = target[0] - rect[0];
        int dy = target[1] - rect[1];
        int stepsX = dx / speed;
        int stepsY = dy / speed;
        boolean slideX = false;
        boolean touching = false;
        if (stepsX < 0) {
            stepsX = -stepsX;
        }

        if (stepsY < 0) {
            stepsY = -stepsY;
        }

        int steps;
        if (stepsX > stepsY) {
            steps = stepsX;
        } else {
            steps = stepsY;
        }

        int moveX = 0;
        int moveY = 0;
        // Zero means both distances are below speed, so the entity is close enough to count as
        // arrived; it also stops the divisions by steps below from dividing by zero.
        if (steps == 0) {
            return true;
        }

        // Probes one step ahead and undoes it, so touching the target is detected without actually
        // moving.
        rect[0] += dx / steps;
        rect[1] += dy / steps;
        if (intersects(rect, target)) {
            touching = true;
        }
        rect[0] -= dx / steps;
        rect[1] -= dy / steps;
        if (touching) {
            return true;
        }

        arrived = false;
        // Each probe adds a trial offset to rect, calls overlapsAny, then subtracts the offset
        // again, so rect[0] and rect[1] end every branch where they started.
        if (slide) {
            // rect[4] and rect[5] hold the current sliding direction on each axis
            rect[0] += dx / steps;
            boolean slideY;
            // When the horizontal part is blocked, movement switches to vertical sliding. An unset
            // rect[5] takes the sign of dy if the vertical step is free, and the opposite sign if
            // it is blocked too.
            if (overlapsAny(rect)) {
                rect[0] -= dx / steps;
                slideY = true;
                if (rect[5] == 0) {
                    rect[1] += dy / steps;
                    if (overlapsAny(rect)) {
                        if (dy <= 0) {
                            rect[5] = 1;
                        } else {
                            rect[5] = -1;
                        }
                    } else if (dy > 0) {
                        rect[5] = 1;
                    } else {
                        rect[5] = -1;
                    }

                    rect[1] -= dy / steps;
                }
            } else {
                // When x is free, the full diagonal is tested; a block there starts horizontal
                // sliding in dx's direction, and a clear diagonal resets rect[4] so a later
                // obstacle picks a fresh direction.
                rect[1] += dy / steps;
                if (overlapsAny(rect)) {
                    slideX = true;
                    if (rect[4] == 0) {
                        if (dx > 0) {
                            rect[4] = 1;
                        } else {
                            rect[4] = -1;
                        }
                    }
                } else {
                    rect[4] = 0;
                }

                rect[1] -= dy / steps;
                rect[0] -= dx / steps;
                slideY = false;
            }

            // Reached only when both earlier probes were clear; the same test runs again with the
            // axes swapped, trying y first and then the diagonal.
            if (!slideX && !slideY) {
                rect[1] += dy / steps;
                if (overlapsAny(rect)) {
                    rect[1] -= dy / steps;
                    slideX = true;
                    if (rect[4] == 0) {
                        rect[0] += dx / steps;
                        if (overlapsAny(rect)) {
                            if (dx / steps <= 0) {
                                rect[4] = 1;
                            } else {
                                rect[4] = -1;
                            }
                        } else if (dx > 0) {
                            rect[4] = 1;
                        } else {
                            rect[4] = -1;
                        }

                        rect[0] -= dx / steps;
                    }
                } else {
                    rect[0] += dx / steps;
                    if (overlapsAny(rect)) {
                        slideY = true;
                        if (rect[5] == 0) {
                            if (dy > 0) {
                                rect[5] = 1;
                            } else {
                                rect[5] = -1;
                            }
                        }
                    } else {
                        rect[5] = 0;
                    }

                    rect[0] -= dx / steps;
                    rect[1] -= dy / steps;
                    slideX = false;
                }
            }

            // Leaving the allowed area overrides both stored directions with the signs of dx and
            // dy, so the slide heads back toward the target.
            if (isRectOutside(rect)) {
                if (dy > 0) {
                    rect[5] = 1;
                } else {
                    rect[5] = -1;
                }

                if (dx > 0) {
                    rect[4] = 1;
                } else {
                    rect[4] = -1;
                }
            }

            // A slide moves along one axis only, at full speed rather than the per-step offset.
            // rect[4] or rect[5] gives the sign, and the sign of dx or dy is used when that value
            // is 0.
            if (slideX) {
                if (rect[4] == 0) {
                    if (dx < 0) {
                        moveX = -speed;
                    } else {
                        moveX = speed;
                    }
                } else {
                    moveX = rect[4] * speed;
                }
            } else if (slideY) {
                if (rect[5] == 0) {
                    if (dy < 0) {
                        moveY = -speed;
                    } else {
                        moveY = speed;
                    }
                } else {
                    moveY = rect[5] * speed;
                }
            } else {
                moveX = dx / steps;
                moveY = dy / steps;
            }
        } else {
            moveX = dx / steps;
            moveY = dy / steps;
        }

        // The player has one rectangle; an entity has three parallel rectangles that all move
        // together.
        if (entityIndex < 0) {
            playerRect[0] += moveX;
            playerRect[1] += moveY;
        } else {
            entityRects[entityIndex][0] += moveX;
            entityRects[entityIndex][1] += moveY;
            entityDrawRects[entityIndex][0] += moveX;
            entityDrawRects[entityIndex][1] += moveY;
            entityHitRects[entityIndex][0] += moveX;
            entityHitRects[entityIndex][1] += moveY;
        }

        return false;
    }

    // Starting at (x, y), shifts a rectangle of the given size toward the screen centre
    // until it overlaps nothing.
    private int[] findFreeSpot(int[] rect, int x, int y) {
        // start keeps the original position, so the direction toward the centre is chosen once and
        // stays fixed for the whole search. Slots 4 and 5 of both arrays stay 0.
        int[] start = new int[6];
        int[] candidate = new int[6];
        candidate[0] = x;
        start[0] = x;
        candidate[1] = y;
        start[1] = y;
        start[2] = candidate[2] = rect[2];
        start[3] = candidate[3] = rect[3];

        // Each pass moves 2 pixels on both axes. With screenWidth 240 and x=200, 200 is not below
        // 120, so the candidate moves left.
        while (overlapsAny(candidate)) {
            if (start[0] < Util.screenWidth >> 1) {
                candidate[0] += 2;
            } else {
                candidate[0] -= 2;
            }

            if (start[1] < Util.screenHeight >> 1) {
                candidate[1] += 2;
            } else {
                candidate[1] -= 2;
            }
        }

        return candidate;
    }

/**
 * Game logic for the animals: per-frame behaviour, targeting and level rules.
 */

    static int status;
    private static long timeRemaining;
    /**
     * Set to the current time whenever an animal reaches the player and scores a hit in
     * updateAnimal.
     */
    private static long lastHitTime;
    /**
     * Each hit on the player raises a negative value to zero; positive values are left as they
     * are.
     */
    private static int hitStreak;
    static int level;
    /**
     * Raised in state 7 when an animal of the type the current level asks for reaches the corral;
     * level 10 lowers it instead.
     */
    private static int caughtCount;
    /**
     * Set to 30 when a type 3 animal is corralled in level 13.
     */
    private static int bonusTicks;
    /**
     * Target rect for animals in state 7, passed to moveToward with its last argument false.
     */
    private static int[] corralRect;
    /**
     * While true, further contacts with the player add no hit; playerHitTime records when it was
     * set.
     */
    private static boolean playerHit;
    private static long playerHitTime;
    /**
     * Cleared whenever a type 3 or 4 animal is reset or leaves the screen.
     */
    private static boolean largeAnimalPresent;
    /**
     * In state 6, the animal at this index shows its highlighted caught frame (36, 35 or 34)
     * instead of the plain one.
     */
    private static int selectedAnimal;
    /**
     * When targetLocked is true, findTarget returns lockedTarget without searching.
     */
    private static int lockedTarget;
    private static boolean targetLocked;
    /**
     * Per-animal rects hit-tested by findTarget in mode 1.
     */
    private static int[][] hitBoxes;
    /**
     * Per-animal rects compared by y in findTarget and used by overlapsAny; entry 0 is also the
     * goal of walking and resting animals in level 10.
     */
    private static int[][] drawRects;
    /**
     * Current x, y, width and height of each animal; a corralled animal is parked at (-74, -74).
     */
    private static int[][] animalRects;
    /**
     * A positive flag gives speed 2 instead of 4 while attacking or leaving.
     */
    private static int[] slowFlags;
    /**
     * Index of the other animal an attacker or carrier works on; -1 makes a type 3 animal go for
     * the player instead.
     */
    private static int[] partnerIndex;
    private static Sprite[] animalSprites;
    /**
     * Per-animal ints: slot 0 type (1 to 5), slot 1 state (0 to 8), slot 3 value added to
     * stats[8], slot 4 speed, slot 6 stops left, slot 8 the state saved before a reaction.
     */
    private int[][] animalStates;
    /**
     * Rect each animal walks toward; a 1x1 rect marks a point destination.
     */
    private int[][] targetRects;
    /**
     * Per-animal times: slot 0 start of the entry wait, slot 1 start of a rest, slot 2 start of a
     * reaction, slot 3 end of the caught animation (0 while it still plays).
     */
    private static long[][] animalTimes;

    /** Runs one step of the state machine of the animal at the given index. */
    private void updateAnimal(int index) {
        // State 0 marks an empty slot, so an inactive animal does nothing this frame, not even a
        // direction update.
        if (animalStates[index][1] == 0) {
            return;
        }
        int sizeW = 0;
        int sizeH = 0;
        // types 3 and 4 are the large animals
        int large = 0;
        if (animalStates[index][0] == 3 || animalStates[index][0] == 4) {
            large = 1;
        }
        int[] reach = new int[6];
        // The reach box widens the animal's rect by the margin on every side: 20 while resting, 30
        // while walking or reacting. For example, x 100 and width 20 in state 2 give a reach of x
        // 70 and width 80.
        int margin = 0;
        if (animalStates[index][1] == 3) {
            margin = 20;
        } else if (animalStates[index][1] == 2 || animalStates[index][1] == 4) {
            margin = 30;
        }
        reach[0] = animalRects[index][0] - margin;
        reach[1] = animalRects[index][1] - margin;
        // Width and height grow by twice the margin, because the box grows by the margin on both
        // sides.
        reach[2] = animalRects[index][2] + (margin << 1);
        reach[3] = animalRects[index][3] + (margin << 1);

        // reaction to the player coming close
        if (tutorialStep == -1 && level != 12 && level != 15 && animalStates[index][1] >= 2
                && animalStates[index][1] < 4 && isRectInside(animalRects[index])) {
            boolean touched = false;
            if (intersects(playerRect, reach)) {
                touched = true;
            }
            switch (animalStates[index][0]) {
                case 1:
                case 2:
                    if (touched) {
                        // Types 1 and 2 record when the reaction started and save the current
                        // state in slot 8. This lets type 2 return to that state later.
                        animalTimes[index][2] = System.currentTimeMillis();
                        animalStates[index][8] = animalStates[index][1];
                        animalStates[index][1] = 4;
                    }
                    break;
                case 3:
                    if (touched) {
                        if (level == 11) {
                            // In level 11 a type 3 animal always charges the player, with no
                            // partner.
                            partnerIndex[index] = -1;
                            animalStates[index][1] = 4;
                            break;
                        }
                        // Any result of -1 or higher starts the reaction, so -1 makes the charge
                        // go for the player; lower values leave the state unchanged.
                        partnerIndex[index] = findCollidingAnimal(index, reach);
                        if (partnerIndex[index] >= -1) {
                            animalStates[index][1] = 4;
                        }
                    }
                    break;
                case 4: {
                    large = 1;
                    int target = findCollidingAnimal(index, reach);
                    // In level 10 a type 4 animal reacts only when no target was found, it has not
                    // yet hit the player and it still has stops left.
                    if (level == 10) {
                        if (target == -1 && hitCounts[index] == 0 && animalStates[index][6] > 0) {
                            animalStates[index][1] = 4;
                        }
                        break;
                    }
                    if (target >= 0) {
                        // A type 4 animal that finds another animal sends that animal, not itself,
                        // into leaving.
                        animalStates[target][1] = 5;
                        break;
                    }
                    if (target == -1) {
                        // Otherwise this animal switches to leaving, unless the check below runs
                        // and finds no player in front of it, in which case it keeps its state.
                        if (!sweepBetween(playerRect, animalRects[index]) && actionState != 1) {
                            int facing = directionX[index];
                            boolean playerAhead;
                            if (isRectInside(animalRects[index])) {
                                // area in front of the animal in its walking direction
                                int[] front = new int[6];
                                // The front box is four widths wide and two heights tall, centred
                                // vertically on the animal. For x 100, y 50, width 20 and height
                                // 10, facing right gives x 120, y 45, width 80 and height 20;
                                // facing left gives x 20.
                                if (facing > 0) {
                                    front[0] = animalRects[index][0] + animalRects[index][2];
                                    front[1] = animalRects[index][1] - (animalRects[index][3] >> 1);
                                } else {
                                    front[0] = animalRects[index][0] - (animalRects[index][2] << 2);
                                    front[1] = animalRects[index][1] - (animalRects[index][3] >> 1);
                                }
                                front[2] = animalRects[index][2] << 2;
                                front[3] = animalRects[index][3] << 1;
                                playerAhead = intersects(playerRect, front) && sweepBetween(playerRect, animalRects[index]);
                            } else {
                                playerAhead = false;
                            }
                            if (!playerAhead) {
                                break;
                            }
                        }
                        animalStates[index][1] = 5;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Equal coordinates count as -1, so an animal level with its target faces left or up.
        if (targetRects[index][0] > animalRects[index][0]) {
            directionX[index] = 1;
        } else {
            directionX[index] = -1;
        }
        if (targetRects[index][1] > animalRects[index][1]) {
            directionY[index] = 1;
        } else {
            directionY[index] = -1;
        }
        int frame = 0;
        // The label lets the nested type switches leave the outer state switch directly.
        stateSwitch:
        switch (animalStates[index][1]) {
            case 0:
                return;
            case 1: {
                // waiting before entering the screen
                if (System.currentTimeMillis() - animalTimes[index][0] < 3000L) {
                    // For three seconds after slot 0's time the animal only plays its waiting
                    // animation; both branches play the same animation.
                    if (animalRects[index][0] < 0) {
                        animalSprites[index].setAnimation(large + 19, -1);
                        return;
                    }
                    animalSprites[index].setAnimation(large + 19, -1);
                    return;
                }
                animalSprites[index].setFrame(0);
                // In levels 9 and 11 animals skip walking and react at once.
                if (level != 9 && level != 11) {
                    animalStates[index][1] = 2;
                } else {
                    animalStates[index][1] = 4;
                }
                // An animal parked off the left edge is placed one width left of the screen, one
                // off the right edge at screenWidth, and one already on screen at x 0.
                int startX = 0;
                if (animalRects[index][0] < 0) {
                    startX = -animalRects[index][2];
                } else if (animalRects[index][0] > Util.screenWidth) {
                    startX = Util.screenWidth;
                }
                setAnimalRect(index, startX, animalRects[index][1]);
                return;
            }
            case 2:
                // Base walking frame for each type; frame + 1 is used when the animal moves
                // upward.
                switch (animalStates[index][0]) {
                    case 1:
                        frame = 0;
                        break;
                    case 2:
                        frame = 6;
                        break;
                    case 3:
                        frame = 12;
                        break;
                    case 4:
                        frame = 24;
                        break;
                    default:
                        break;
                }
                // A large animal with a partner and stops left leaves as soon as that partner is
                // not in the caught state.
                if (partnerIndex[index] >= 0 && (animalStates[index][0] == 4 || animalStates[index][0] == 3)
                        && animalStates[index][6] > 0 && animalStates[partnerIndex[index]][1] != 6) {
                    animalStates[index][1] = 5;
                }
                // In level 10, walking animals that still have stops head for drawRects[0] instead
                // of their own target.
                if (level == 10 && animalStates[index][6] > 0) {
                    targetRects[index][0] = drawRects[0][0];
                    targetRects[index][1] = drawRects[0][1];
                    targetRects[index][2] = drawRects[0][2];
                    targetRects[index][3] = drawRects[0][3];
                }
                // A true result from moveToward counts as arrival. With stops left the animal
                // starts resting and records the rest start time; with none left its slot is
                // reset.
                if (moveToward(index, targetRects[index], animalStates[index][4], true)) {
                    if (animalStates[index][6] > 0) {
                        animalTimes[index][1] = System.currentTimeMillis();
                        animalStates[index][1] = 3;
                    } else {
                        if (large == 1) {
                            largeAnimalPresent = false;
                        }
                        resetAnimal(index);
                    }
                } else {
                    // A type 4 animal with no stops left carries its partner, which is kept in
                    // state 8 at the carrier's position. In level 10 the carrier uses frame 26.
                    if (animalStates[index][0] == 4 && animalStates[index][6] == 0) {
                        // the carried animal moves along
                        animalRects[partnerIndex[index]][0] = animalRects[index][0];
                        animalRects[partnerIndex[index]][1] = animalRects[index][1];
                        setAnimalRect(partnerIndex[index], animalRects[partnerIndex[index]][0], animalRects[partnerIndex[index]][1]);
                        animalStates[partnerIndex[index]][1] = 8;
                        if (level == 10) {
                            frame = 26;
                        }
                    }
                    if (directionY[index] == 1) {
                        animalSprites[index].setAnimation(frame, -1);
                    } else {
                        animalSprites[index].setAnimation(frame + 1, -1);
                    }
                }
                // Once its stops are used up, an animal that leaves the screen frees its slot, and
                // a type 4 carrier also deactivates its carried partner.
                if (animalStates[index][6] == 0 && isRectOutside(animalRects[index])) {
                    resetAnimal(index);
                    if (large == 1) {
                        largeAnimalPresent = false;
                    }
                    if (animalStates[index][0] == 4) {
                        animalStates[partnerIndex[index]][1] = 0;
                        return;
                    }
                }
                break;
            case 3: {
                // resting at the reached target
                switch (animalStates[index][0]) {
                    // Resting frame for each type. In level 13 a type 3 animal uses frame 18 and
                    // always faces down.
                    case 1:
                        frame = 2;
                        break;
                    case 2:
                        frame = 4;
                        break;
                    case 3:
                        if (level == 13) {
                            frame = 18;
                            directionY[index] = 1;
                            break;
                        }
                        frame = 14;
                        break;
                    case 4:
                        frame = 24;
                        break;
                    default:
                        break;
                }
                // Precedence makes this (activeIndex != -1 && index == 0) || level == 13. Those
                // animals have their rest start renewed every frame, so their rest never times
                // out.
                if (tutorialStep != -1 && index == 0 || level == 13) {
                    animalTimes[index][1] = System.currentTimeMillis();
                }
                // A rest lasts 3000 ms, or 1500 ms in level 10.
                int restTime = 3000;
                if (level == 10) {
                    restTime = 1500;
                }
                if (System.currentTimeMillis() - animalTimes[index][1] > restTime) {
                    // Each finished rest uses up one stop. A partner is released: a type 4 carrier
                    // sets it to carried (8), and other animals free it (0).
                    animalStates[index][6]--;
                    if (partnerIndex[index] >= 0) {
                        if (animalStates[index][0] == 4) {
                            animalStates[partnerIndex[index]][1] = 8;
                        } else {
                            animalStates[partnerIndex[index]][1] = 0;
                        }
                    }
                    if (animalStates[index][6] > 0) {
                        // The next stop is a 1x1 point at a random spot where the animal fits on
                        // screen, drawn again until it overlaps no active animal.
                        int[] next = new int[6];
                        next[3] = 1;
                        next[2] = 1;
                        do {
                            next[0] = Util.random(0, Util.screenWidth - animalRects[index][2]);
                            next[1] = Util.random(0, Util.screenHeight - animalRects[index][3]);
                        } while (overlapsAny(next));
                        targetRects[index] = next;
                    } else {
                        // With no stops left the animal heads for the off-screen corner away from
                        // the player.
                        targetRects[index] = offscreenRect(animalRects[index]);
                    }
                    animalStates[index][1] = 2;
                    return;
                }
                // A resting animal in level 10 keeps aiming at drawRects[0]. It leaves if it has
                // not reached that rect, or once animal 0 is being carried.
                if (level == 10) {
                    targetRects[index][0] = drawRects[0][0];
                    targetRects[index][1] = drawRects[0][1];
                    targetRects[index][2] = drawRects[0][2];
                    targetRects[index][3] = drawRects[0][3];
                    if (!moveToward(index, targetRects[index], animalStates[index][4], true) || animalStates[0][1] == 8) {
                        animalStates[index][1] = 5;
                    }
                }
                if (directionY[index] == 1) {
                    animalSprites[index].setAnimation(frame, -1);
                    return;
                }
                animalSprites[index].setAnimation(frame + 1, -1);
                return;
            }
            case 4:
                // reaction to the player
                switch (animalStates[index][0]) {
                    case 1:
                    case 4:
                        // Type 1 animals in level 9 and type 4 animals in level 10 charge the
                        // player at speed 4, turning to face them.
                        if (level == 9 && animalStates[index][0] == 1 || level == 10 && animalStates[index][0] == 4) {
                            // run at the player
                            animalStates[index][4] = 4;
                            if (animalRects[index][0] - playerRect[0] > 0) {
                                directionX[index] = -1;
                            } else {
                                directionX[index] = 1;
                            }
                            targetRects[index][0] = playerRect[0];
                            targetRects[index][1] = playerRect[1];
                            targetRects[index][2] = playerRect[2];
                            targetRects[index][3] = playerRect[3];
                            if (moveToward(index, targetRects[index], animalStates[index][4], true)) {
                                // A hit counts only while levelFinished is false; it raises the
                                // animal's and the global hit counts and starts the player's hit
                                // animation.
                                if (!levelFinished) {
                                    hitCounts[index]++;
                                    levelStats[7]++;
                                    if (hitStreak < 0) {
                                        hitStreak = 0;
                                    }
                                    lastHitTime = System.currentTimeMillis();
                                    playerSprite.setAnimation(0, 1);
                                    levelFinished = true;
                                    stunTime = System.currentTimeMillis();
                                }
                                // After hitting, a level 10 type 4 animal walks back to animal 0
                                // with one stop and makes it its partner; a type 1 animal leaves.
                                if (animalStates[index][0] == 4) {
                                    animalStates[index][1] = 2;
                                    animalStates[index][6] = 1;
                                    partnerIndex[index] = 0;
                                    targetRects[index][0] = animalRects[0][0];
                                    targetRects[index][1] = animalRects[0][1];
                                    targetRects[index][3] = 1;
                                    targetRects[index][2] = 1;
                                } else {
                                    animalStates[index][1] = 5;
                                }
                            }
                            if (animalStates[index][0] == 4) {
                                frame = 24;
                            }
                        } else {
                            switch (animalStates[index][0]) {
                                case 1:
                                    frame = 2;
                                    break;
                                case 4:
                                    frame = 24;
                                    break;
                                default:
                                    break;
                            }
                            // In every other case types 1 and 4 flee: type 1 after 1000 ms of
                            // reaction, type 4 at once.
                            if (System.currentTimeMillis() - animalTimes[index][2] > 1000L || animalStates[index][0] == 4) {
                                animalStates[index][1] = 5;
                            }
                        }
                        if (directionY[index] == 1) {
                            animalSprites[index].setAnimation(frame, -1);
                            break stateSwitch;
                        }
                        animalSprites[index].setAnimation(frame + 1, -1);
                        break stateSwitch;
                    case 2:
                        // Type 2 reacts for at most 2000 ms. It plays frame 10 or 11 while the
                        // player stays within reach, then returns to the state saved in slot 8.
                        if (System.currentTimeMillis() - animalTimes[index][2] > 2000L) {
                            animalStates[index][1] = 5;
                            break stateSwitch;
                        }
                        if (intersects(playerRect, reach)) {
                            if (directionY[index] == 1) {
                                animalSprites[index].setAnimation(10, -1);
                                break stateSwitch;
                            }
                            animalSprites[index].setAnimation(11, -1);
                            break stateSwitch;
                        }
                        animalStates[index][1] = animalStates[index][8];
                        break stateSwitch;
                    case 3:
                        // attack the partner animal or the player
                        if (slowFlags[index] > 0) {
                            animalStates[index][4] = 2;
                        } else {
                            animalStates[index][4] = 4;
                        }
                        if (partnerIndex[index] >= 0) {
                            targetRects[index][0] = animalRects[partnerIndex[index]][0];
                            targetRects[index][1] = animalRects[partnerIndex[index]][1];
                            targetRects[index][2] = animalRects[partnerIndex[index]][2];
                            targetRects[index][3] = animalRects[partnerIndex[index]][3];
                        } else {
                            targetRects[index][0] = playerRect[0];
                            targetRects[index][1] = playerRect[1];
                            targetRects[index][2] = playerRect[2];
                            targetRects[index][3] = playerRect[3];
                        }
                        // On arrival the attack animation 16 or 17 is started once and then
                        // awaited. When it ends, the partner is caught (state 6) or, with no
                        // partner, the player takes a hit; then the attacker leaves.
                        if (moveToward(index, targetRects[index], animalStates[index][4], true)) {
                            if (animalSprites[index].animation != 17 && animalSprites[index].animation != 16) {
                                if (directionY[index] == 1) {
                                    animalSprites[index].setAnimation(16, 1);
                                } else {
                                    animalSprites[index].setAnimation(17, 1);
                                }
                            }
                            // The break while the attack animation is still running leaves only
                            // the type switch, and the return below ends the update.
                            if (animalSprites[index].animation != 17 && animalSprites[index].animation != 16
                                    || !animalSprites[index].isFinished()) {
                                break;
                            }
                            if (partnerIndex[index] >= 0) {
                                animalStates[partnerIndex[index]][1] = 6;
                            } else if (!levelFinished) {
                                hitCounts[index]++;
                                levelStats[7]++;
                                if (hitStreak < 0) {
                                    hitStreak = 0;
                                }
                                lastHitTime = System.currentTimeMillis();
                                playerSprite.setAnimation(0, 1);
                                levelFinished = true;
                                stunTime = System.currentTimeMillis();
                            }
                            animalStates[index][1] = 5;
                            break stateSwitch;
                        }
                        if (directionY[index] == 1) {
                            animalSprites[index].setAnimation(12, -1);
                            break stateSwitch;
                        }
                        animalSprites[index].setAnimation(13, -1);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                // leaving the screen
                switch (animalStates[index][0]) {
                    case 1:
                        frame = 0;
                        break;
                    case 2:
                        frame = 8;
                        break;
                    case 3:
                        frame = 12;
                        break;
                    case 4:
                        frame = 24;
                        break;
                    default:
                        break;
                }
                // Speed is 2 for slowed animals and 4 otherwise.
                if (slowFlags[index] > 0) {
                    animalStates[index][4] = 2;
                } else {
                    animalStates[index][4] = 4;
                }
                // The exit corner is recomputed every frame, so a moving player can turn the
                // animal toward another corner.
                targetRects[index] = offscreenRect(animalRects[index]);
                if (moveToward(index, targetRects[index], animalStates[index][4], true)) {
                    resetAnimal(index);
                    if (large == 1) {
                        largeAnimalPresent = false;
                    }
                }
                if (directionY[index] == 1) {
                    animalSprites[index].setAnimation(frame, -1);
                    return;
                }
                animalSprites[index].setAnimation(frame + 1, -1);
                return;
            case 6:
                // caught: resize to the caught sprite
                switch (animalStates[index][0]) {
                    // Each type takes a fixed caught size, for example 14 by 9 for type 2. In
                    // level 10 types 1 and 5 take a 7 by 7 size with frame 29.
                    case 1:
                        sizeW = 9;
                        sizeH = 5;
                        if (level == 10) {
                            sizeW = 7;
                            sizeH = 7;
                            frame = 29;
                            break;
                        }
                        if (animalTimes[index][3] == 0L) {
                            frame = 21;
                            break;
                        }
                        if (selectedAnimal == index) {
                            frame = 36;
                            break;
                        }
                        frame = 33;
                        break;
                    case 2:
                        sizeW = 14;
                        sizeH = 9;
                        if (animalTimes[index][3] == 0L) {
                            frame = 22;
                            break;
                        }
                        if (selectedAnimal == index) {
                            frame = 35;
                            break;
                        }
                        frame = 32;
                        break;
                    case 3:
                        sizeW = 21;
                        sizeH = 21;
                        if (animalTimes[index][3] == 0L) {
                            frame = 23;
                            break;
                        }
                        if (selectedAnimal == index) {
                            frame = 34;
                            break;
                        }
                        frame = 31;
                        break;
                    case 5:
                        if (level == 10) {
                            sizeW = 7;
                            sizeH = 7;
                            frame = 29;
                            break;
                        }
                        frame = 28;
                        sizeW = 15;
                        sizeH = 18;
                        break;
                    default:
                        break;
                }
                // While slot 3 of its times is 0, the caught animation plays once. Its end time is
                // recorded, and the animal is resized and pushed back onto the screen.
                if (animalTimes[index][3] == 0L) {
                    if (animalSprites[index].isFinished()) {
                        animalTimes[index][3] = System.currentTimeMillis();
                    } else {
                        animalSprites[index].setAnimation(frame, 1);
                    }
                    animalRects[index][2] = sizeW;
                    animalRects[index][3] = sizeH;
                    if (!isRectInside(animalRects[index])) {
                        if (animalRects[index][0] < 0) {
                            animalRects[index][0] = 0;
                        } else if (animalRects[index][0] + animalRects[index][2] > Util.screenWidth) {
                            animalRects[index][0] = Util.screenWidth - animalRects[index][2];
                        }
                        // Vertical clamping returns early, so the play call below is skipped that
                        // frame.
                        if (animalRects[index][1] < 0) {
                            animalRects[index][1] = 0;
                            return;
                        }
                        if (animalRects[index][1] + animalRects[index][3] > Util.screenHeight) {
                            animalRects[index][1] = Util.screenHeight - animalRects[index][3];
                            return;
                        }
                    }
                    break;
                }
                // Level 10's small caught frame passes 0 rather than 1 as play's second argument.
                if (level == 10 && frame == 29) {
                    animalSprites[index].setAnimation(frame, 0);
                    return;
                }
                animalSprites[index].setAnimation(frame, 1);
                return;
            case 7:
                // dragged into the corral
                if (moveToward(index, corralRect, animalStates[index][4]++, false)) {
                    // On arrival the animal's value is banked in levelStats[8], the animal parked
                    // off screen at (-74, -74).
                    levelStats[8] += animalStates[index][3];
                    animalRects[index][0] = -74;
                    animalRects[index][1] = -74;
                    // count the animals the level asks for
                    switch (level) {
                        case 0:
                        case 1:
                        case 2:
                            if (animalStates[index][0] == 1) {
                                caughtCount++;
                            }
                            break;
                        case 3:
                            if (animalStates[index][0] == 2) {
                                caughtCount++;
                            }
                            break;
                        case 4:
                        case 5:
                            if (animalStates[index][0] == 3) {
                                caughtCount++;
                            }
                            break;
                        case 6:
                            if (animalStates[index][0] == 2) {
                                caughtCount++;
                            }
                            break;
                        case 7:
                        case 8:
                            if (animalStates[index][0] == 3) {
                                caughtCount++;
                            }
                            break;
                        case 9:
                            // Levels 9 and 11 end the time once five hits on the player have been
                            // counted.
                            if (levelStats[7] >= 5) {
                                comboTimer2 = 0L;
                            }
                            break;
                        case 10:
                            // In level 10, caughtCount drops and time ends only when animal 0 is
                            // inactive or this animal counts as outside the screen.
                            if (animalStates[0][1] != 0 && !isRectOutside(animalRects[index])) {
                                break;
                            }
                            caughtCount--;
                            comboTimer2 = 0L;
                            break;
                        case 11:
                            if (levelStats[7] >= 5) {
                                comboTimer2 = 0L;
                            }
                            break;
                        case 13:
                            if (animalStates[index][0] == 3) {
                                caughtCount++;
                                bonusTicks = 30;
                            }
                            break;
                        case 14:
                            if (animalStates[index][0] == 1) {
                                caughtCount++;
                            }
                            break;
                        case 15:
                            if (animalStates[index][0] == 3) {
                                caughtCount++;
                            }
                            break;
                        default:
                            break;
                    }
                    // The slot becomes free for a new animal only after the corral is reached.
                    animalStates[index][1] = 0;
                }
                break;
            default:
                break;
        }
    }

    /** Returns a 1x1 rect just off the screen corner that lies away from the player. */
    private static int[] offscreenRect(int[] rect) {
        // The result is a 1x1 point 74 pixels beyond the corner facing away from the player. For
        // example, an animal at (10, 10) with the player at (50, 60) gets (-74, -74). If either
        // coordinate equals the player's, no branch matches and the point stays at (0, 0).
        int[] res = new int[6];
        res[2] = 1;
        res[3] = 1;
        if (rect[0] < playerRect[0] && rect[1] < playerRect[1]) {
            res[0] = -74;
            res[1] = -74;
        } else if (rect[0] > playerRect[0] && rect[1] > playerRect[1]) {
            res[0] = Util.screenWidth + 74;
            res[1] = Util.screenHeight + 74;
        } else if (rect[0] > playerRect[0] && rect[1] < playerRect[1]) {
            res[0] = Util.screenWidth + 74;
            res[1] = -74;
        } else if (rect[0] < playerRect[0] && rect[1] > playerRect[1]) {
            res[0] = -74;
            res[1] = Util.screenHeight + 74;
        }
        return res;
    }

    /** Returns true if the rect collides with an active animal or, in game mode 15, with the player. */
    private boolean overlapsAny(int[] rect) {
        // In level 10 a caught type 5 animal in slot 0 still blocks its drawRect.
        if (level == 10 && this.animalStates[0][1] == 6 && this.animalStates[0][0] == 5
                && intersects(drawRects[0], rect)) {
            return true;
        }
        // Only animals in states 2 to 5 block. The reference comparison keeps a rect from
        // colliding with itself when it is one of the drawRects.
        for (int i = 0; i < 5; i++) {
            if ((this.animalStates[i][1] > 1) &&
                    (this.animalStates[i][1] < 6) &&
                    (intersects(drawRects[i], rect)) &&
                    (rect != drawRects[i])) {
                return true;
            }
        }
        if (gameMode == 15 && intersects(rect, playerRect) && rect != playerRect && playerRect != null) {
            return true;
        }
        return false;
    }

    /**
     * Finds the animal under the given rect, preferring the lowest one on screen.
     * Returns -1 if only the player is hit and -2 if nothing is.
     */
    private int findTarget(int[] rect, int mode) {
        // A locked target skips the search entirely.
        if (targetLocked) {
            return lockedTarget;
        }

        int[] found = new int[5];
        int count = 0;

        // Animals in states 0, 1, 7 and 8 are never picked, nor is type 5 in level 10.
        for (int i = 0; i < 5; i++) {
            if ((this.animalStates[i][1] < 2) || (this.animalStates[i][1] > 6) ||
                    ((level == 10) && (this.animalStates[i][0] == 5)))
                continue;
            // Mode 0 tests each animal's own rect. Mode 1 tests its hit box and leaves out caught
            // animals; any other mode finds nothing.
            if (mode == 0) {
                if (intersects(animalRects[i], rect)) {
                    found[(count++)] = i;
                }
            } else if ((mode == 1) &&
                    (intersects(hitBoxes[i], rect)) &&
                    (this.animalStates[i][1] != 6)) {
                found[(count++)] = i;
            }
        }
        if (count > 0) {
            if (count > 1) {
                // Each later candidate that is lower on screen, or that is not caught while
                // found[0] is, moves into found[0]. For example, candidates at y 40 and y 70
                // return the one at y 70.
                for (int i = 1; i < count; i++) {
                    if ((drawRects[found[i]][1] > drawRects[found[0]][1]) ||
                            ((this.animalStates[found[0]][1] == 6) &&
                                    (this.animalStates[found[i]][1] != 6))) {
                        int temp = found[0];
                        found[0] = found[i];
                        found[i] = temp;
                    }
                }
            }

            // When the best candidate is not the locked one, any lock is dropped.
            if (lockedTarget != found[0]) {
                targetLocked = false;
            }
            return found[0];
        }


        // With no animal found, -1 reports that only the player overlaps the rect and -2 that
        // nothing does.
        if (intersects(playerRect, rect)) {
            return -1;
        }

        return -2;
    }

    private boolean sweepBetween(int[] rectA, int[] rectB) {
        // Uses the centre of each rect, for example x 10 with width 20 gives 20, and calls
        // Util.checkSegment with both centres for every tile index before returning true.
        int x1 = rectA[0] + (rectA[2] >> 1);
        int y1 = rectA[1] + (rectA[3] >> 1);
        int x2 = rectB[0] + (rectB[2] >> 1);
        int y2 = rectB[1] + (rectB[3] >> 1);

        int cx = x1 + (x2 - x1);
        int cy = y1 + (y2 - y1);
        int[] tile = new int[6];
        for (int i = 0; i < Util.tileCount; i++) {
            Util.checkSegment(x1, y1, cx, cy, x2, y2, i);
            tile[0] = Util.pixelX;
            tile[1] = Util.pixelY;
            tile[2] = 2;
            tile[3] = 2;
        }
        return true;
    }

/**
 * Runs a timed minigame as a staged state machine, with all of its state held in static fields.
 * updateGame uses stages 0–5 to load, stage 6 to run, and stage 7 to tear down. Loading releases
 * sprites, requests sheets, waits for the sync, builds four Sprite actors and reads the goal and
 * time limit for difficulty2 from difficultyTable. While running, gameMode moves through screens
 * 29–33 and 39. In the round, angleFixed drifts away from zero under the sway table and the player
 * steers it back, and holding a key during the short rushTimer window scores. updateStart is a
 * separate two-step reward prompt, and the animal helpers fill parallel per-slot arrays indexed
 * 0–4.
 */

    static int lastActor;

    /**
     * Full round length in milliseconds, kept so elapsed seconds can be computed against
     * comboTimer2.
     */
    private static long totalMillis;

    private static int[] playerBox;

    private static int[] animalHitCounts;

    private static int[] animalSlowFlags;

    /**
     * Milliseconds the pointer flashes after a successful catch.
     */
    private static int comboTimer;
    /**
     * Counts down to the catch window, which is open while the value is between 1 and 999.
     */
    private static int rushTimer;
    /**
     * Pointer angle in 8.8 fixed point, so angleFixed >> 8 is whole degrees.
     */
    private static int angleFixed;
    /**
     * Angle rate in angleFixed units per second; it is applied as angleDelta * deltaMillis / 1000.
     */
    private static int angleDelta;
    /**
     * A ±300 ms steering pulse, re-armed while a direction key is held and decayed toward zero.
     */
    private static int steerTarget;
    /**
     * Builds from 0 to 300 ms while steering and scales steerSpeed linearly.
     */
    private static int steerRamp;
    private static int swayAmount;
    private static int swayRamp;
    /**
     * Milliseconds spent in a real round, compared against swayTable[0] to advance swayIndex.
     */
    private static int roundElapsed;
    private static int swayIndex;
    /**
     * Milliseconds the pointer has stayed at 30 degrees or more from centre.
     */
    private static int idleTicks;

    /**
     * Row 0 holds the time thresholds in seconds, row 1 the target sway rate (shifted left by 8),
     * and row 2 the ramp duration in ms before speedScale is applied.
     */
    private static int[][] swayTable = {{15, 30, 45}, {20, 30, 40}, {2000, 1500, 1000}};

    private static int steerSpeed;

    /**
     * Percentage applied to the sway ramp duration, indexed by vars[16].
     */
    private static int[] speedScale = {100, 80, 60};

    private static Sprite mainActor;

    private static Sprite rushActor;

    private static Sprite targetActor;

    private static void updateStart() {
        if (stage == 0) {
            // The roll picks between a reward and a penalty. With vars[7] ≤ 60, a roll below 75
            // gives a positive stat and bonus; otherwise only a negative bonus is set.
            int roll = Util.random(0, 100);
            statistics[12] = 0;
            statistics[13] = 0;

            if (vars[7] <= 60) {
                if (roll < 75) {
                    statistics[12] = Util.random(5, 10);
                    statistics[13] = Util.random(10, 20);
                } else {
                    statistics[13] = -Util.random(10, 20);
                }
            } else {
                if (roll < 50) {
                    statistics[12] = Util.random(10, 20);
                    statistics[13] = Util.random(20, 40);
                } else {
                    statistics[13] = -Util.random(20, 40);
                }
            }

            // The message is chosen by the bonus sign: 1016 for a penalty, 1015 otherwise.
            showMessage(statistics[13] < 0 ? 1016 : 1015, Util.screenWidth >> 1, Util.screenHeight >> 1, 170, Util.screenHeight, 0);
            // drawOverlay shows the message only once elapsedTicks is past 0, as the store sets it.
            elapsedTicks = 10L;

            Sprite marker = sprites[22];
            marker.x = Util.screenWidth >> 1;
            marker.y = Util.screenHeight - 40;
            // Advancing here makes the roll happen once; later calls only wait in stage 1.
            stage++;
        } else if (stage == 1) {
            if (Util.anyKeyPressed) {
                // Invalidates every actor in the list before repainting, so a key press forces a
                // full redraw of the scene.
                actorIndex = actorHead;

                while (actorIndex != -1) {
                    actors[actorIndex].draw();
                    actorIndex = actors[actorIndex].next;
                }

                flags |= 1;
                dirty = true;
                paintScreen();
            }

            drawOverlay();
            initSprite(sprites[22]);

            // autoScroll anchors the frame at the left edge (x 0, anchor 0); otherwise it is drawn
            // from the right edge (viewWidth, anchor 1).
            if (AppConfig.autoScroll) {
                sprites2[9].drawGlyph(Util.graphics, 21, 0, Util.screenHeight, 0);
            } else {
                sprites2[9].drawGlyph(Util.graphics, 21, Util.screenWidth, Util.screenHeight, 1);
            }

            // Keys 5, 11 and 18 confirm. Only then are the rolled values applied, e.g. a bonus of
            // -15 on a stored 10 becomes -5 and is clamped to 0.
            if (Util.isKeyPressed(5)	|| Util.isKeyPressed(11)	|| Util.isKeyPressed(18)) {
                stats[12] += statistics[12];
                bonusCounts[6][0] += statistics[13];

                if (bonusCounts[6][0] < 0) {
                    bonusCounts[6][0] = 0;
                }

                // After confirming, phases 25 and 6 return to screen 6; otherwise stats[5] chooses
                // between processStep and navigateBack.
                if (phase == 25 || phase == 6) {
                    setScreen(6, 0);
                } else if (stats[5] == 0) {
                    processStep(1);
                } else {
                    navigateBack();
                }
            }
        }
    }

    private void updateGame() {
        if (stage < 0 || stage > 5) {
            if (stage == 6) {
                if (Util.anyKeyPressed) {
                    flags = -1;
                }

                // The main actor animates every running frame, before the per-mode logic and
                // whatever screen is showing.
                mainActor.update(Util.frameTime);

                switch (gameMode) {
                    case 29:
                        // Screen 29 exists only to pass straight into 30 on the next frame.
                        enterScreen(30, 0L);
                        break;
                    case 30:
                        // Once a menu choice is made, difficulty 0 goes through the tutorial (31).
                        // Other levels hide targetActor at (50, 73) and start the round (32).
                        if (pollKeyAction() >= 0) {
                            if (difficulty2 == 0) {
                                enterScreen(31, 0L);
                            } else {
                                targetActor.setSheet(sprites2[68]);
                                targetActor.x = 50;
                                targetActor.y = 73;
                                targetActor.setAnimation(-1, -1);
                                enterScreen(32, 0L);
                            }
                        } else if (System.currentTimeMillis() % 1000L < 500L) {
                            drawText(1, Util.getText(691), Util.screenWidth >> 1, Util.screenHeight - 11, 17);
                        }
                        break;
                    case 31:
                        // Tutorial steps run while no text is pending or a key is held; otherwise
                        // the text is shown until confirmed.
                        if (!exitFlag || Util.anyKeyPressed) {
                            // First tutorial frame: start at message 0 after a 1500 ms delay.
                            if (elapsedTicks == 0L) {
                                activeIndex2 = 0;
                                introDelay = 1500L;
                                ++elapsedTicks;
                            }

                            // From the second message on, targetActor plays animation 38 once it
                            // has no animation.
                            if (activeIndex2 == 1 && targetActor.animation == -1) {
                                targetActor.setAnimation(38, -1);
                            }

                            // Trace: after 1500 ms, message 972 shows and the delay resets to
                            // 1500. After confirming and waiting, 973 shows. 974 then follows
                            // right after the next confirm, because the delay is not reset again.
                            // When the step reaches 3, the round starts.
                            if (!Util.anyKeyPressed) {
                                if (introDelay > 0L) {
                                    introDelay -= Util.frameTime;
                                } else if (activeIndex2 == 3) {
                                    targetActor.setSheet(sprites2[68]);
                                    targetActor.x = 50;
                                    targetActor.y = 73;
                                    targetActor.setAnimation(-1, -1);
                                    enterScreen(32, 0L);
                                } else {
                                    showMessage(972 + activeIndex2++, Util.screenWidth >> 1, Util.screenHeight >> 1, (Util.screenWidth >> 1) - 28, Util.screenHeight, 1);
                                    exitFlag = true;
                                    if (activeIndex2 == 1) {
                                        introDelay = 1500L;
                                    }
                                }
                            }
                        } else {
                            // Returning here skips the round update and the redraw block, so the
                            // tutorial text stays on screen untouched.
                            currentEntry.paint();

                            if (Util.isKeyPressed(18) || Util.isKeyPressed(5) || Util.isKeyPressed(11)) {
                                exitFlag = false;
                            }

                            return;
                        }
                        // the tutorial runs the regular round update as well
                    case 32:
                        queueMenuTargets(9, -1);

                        // The mode test keeps the tutorial, which falls through into this case,
                        // from exiting this way.
                        if (gameMode == 32 && (Util.isKeyPressed(18) || Util.anyKeyPressed)) {
                            initPauseMenu();
                            enterScreen(39, 0L);
                            return;
                        }

                        // A round has ended. When the delay runs out, the grade is 2 above the
                        // goal, 1 at it and 0 below it.
                        if (cooldown2 > 0) {
                            if ((cooldown2 -= Util.frameTime) <= 0) {
                                if (currentCount > goalScore) {
                                    vars[17] = 2;
                                } else if (currentCount == goalScore) {
                                    vars[17] = 1;
                                } else {
                                    vars[17] = 0;
                                }

                                // Passing raises the unlocked level to difficulty2 + 1, but only
                                // outside the intro and while it is still below 5.
                                if (!introShown && vars[17] != 0 && vars[12] < 5) {
                                    vars[12] = difficulty2 + 1;
                                }

                                // Whole seconds played, e.g. 60000 ms total and 12500 left give 60
                                // - 12 = 48.
                                statistics[21] = (int)(totalMillis / 1000L - comboTimer2 / 1000L);
                                enterScreen(33, 0L);
                            }

                            // Returning before flags is set leaves the last drawn frame in place
                            // until results appear.
                            return;
                        }

                        if (comboTimer > 0) {
                            comboTimer -= Util.frameTime;
                        }

                        // The window opens once the timer falls below 1000. Holding key 11 or 5
                        // then scores: it clears the timer, starts a 1000 ms flash, counts a catch
                        // and adds the per-success value to statistics[22]. If the window expires,
                        // targetActor plays animation 3.
                        if (rushTimer > 0) {
                            if ((rushTimer -= Util.frameTime) < 1000) {
                                if (Util.keyHeld(11) || Util.keyHeld(5)) {
                                    rushTimer = 0;
                                    comboTimer = 1000;
                                    ++currentCount;
                                    mainActor.setAnimation(10, 1);
                                    startEffect(0, 10, 1, 100, 20);
                                    statistics[22] += difficultyTable[5][5][difficulty2];
                                    ++statistics[12];
                                    targetActor.setAnimation(1, 1);
                                } else if (rushTimer <= 0) {
                                    targetActor.setAnimation(3, 1);
                                }
                            }
                        } else if (gameMode != 31) {
                            // Outside the tutorial, an expired timer is re-armed 3–6 s ahead. The
                            // tutorial only opens the window through the idle rule below.
                            rushTimer = Util.random(3000, 6000);
                            rushActor.setAnimation(9, -1);
                        }

                        // The pulse shrinks by the frame time while the ramp grows to at most 300
                        // ms.
                        if (steerTarget != 0) {
                            int backup = steerTarget;
                            steerTarget -= sign(steerTarget) * Util.frameTime;
                            if (steerRamp < 300) {
                                steerRamp += Util.frameTime;
                                if (steerRamp > 300) {
                                    steerRamp = 300;
                                }
                            }

                            // The XOR is ≤ 0 when the two values differ in sign or one is zero.
                            // For example, 20 minus 33 ms gives -13, so overshooting zero clears
                            // both the pulse and the ramp.
                            if ((steerTarget ^ backup) <= 0) {
                                steerTarget = 0;
                                steerRamp = 0;
                            }
                        }

                        // During the tutorial, steering is ignored until the fourth message.
                        if(gameMode != 31 || activeIndex2 > 2) {
                            if (Util.keyHeld(10) || Util.keyHeld(3)) {
                                steerTarget = -300;
                            } else if (Util.keyHeld(12) || Util.keyHeld(4)) {
                                steerTarget = 300;
                            }
                        }

                        // At full ramp, steerSpeed is ±30720; at a 150 ms ramp it is half that.
                        // Without input it halves each frame instead.
                        angleDelta = 0;
                        if (steerTarget != 0) {
                            steerSpeed = sign(steerTarget) * 30720 * steerRamp / 300;
                        } else {
                            steerSpeed -= steerSpeed / 2;
                        }

                        angleDelta += steerSpeed;

                        // Sway is multiplied by the sign of the angle, so an exact zero angle
                        // would never move. Random nudges are retried until the delta is non-zero.
                        while (angleFixed == 0 && angleDelta == 0) {
                            angleDelta = Util.random(-1, 2);
                        }

                        // Moves to the next sway stage once the round passes that stage's
                        // threshold, stopping at the last column.
                        if (roundElapsed > swayTable[0][swayIndex] * 1000
                            && swayIndex < swayTable[0].length - 1) {
                            ++swayIndex;
                        }

                        // If this frame's delta would carry the angle across zero, the sway
                        // restarts from nothing on the new side.
                        if ((angleFixed ^ (angleFixed + angleDelta)) < 0) {
                            swayAmount = 0;
                            swayRamp = 0;
                        }

                        // The ramp length is swayTable[2] scaled by speedScale percent. Sway eases
                        // toward its target by deltaMillis over the remaining ramp, e.g. target
                        // 5120, sway 2048, length 1000, ramp 640 after a 40 ms frame gives
                        // +3072*40/360 = +341.
                        if (swayRamp < swayTable[2][swayIndex] * speedScale[vars[16]] / 100) {
                            swayRamp += Util.frameTime;
                            if (swayRamp >= swayTable[2][swayIndex] * speedScale[vars[16]] / 100) {
                                swayRamp = swayTable[2][swayIndex] * speedScale[vars[16]] / 100;
                                swayAmount = swayTable[1][swayIndex] << 8;
                            } else {
                                swayAmount += ((swayTable[1][swayIndex] << 8) - swayAmount) * Util.frameTime / (swayTable[2][swayIndex] * speedScale[vars[16]] / 100 - swayRamp);
                            }
                        }

                        // Sway always pushes in the direction the angle already leans, so the
                        // pointer keeps falling unless steered back.
                        angleDelta += sign(angleFixed) * swayAmount;

                        // While the first tutorial message is pending, the pointer stays frozen.
                        if (gameMode == 31 && activeIndex2 == 0) {
                            angleDelta = 0;
                        }

                        // Integrates the rate over the frame; idle time builds only while the
                        // pointer sits 30 degrees or more off centre.
                        if (abs((angleFixed += angleDelta * Util.frameTime / 1000) >> 8) < 30) {
                            idleTicks = 0;
                        } else {
                            idleTicks += Util.frameTime;
                        }

                        // Holding there for over 2 s opens a catch window immediately, unless one
                        // is already open.
                        if ((rushTimer <= 0 || rushTimer > 1000) && idleTicks > 2000) {
                            rushTimer = 1000;
                            idleTicks = 0;
                        }

                        // Set by reaching the edge outside the tutorial, or by running out of
                        // time.
                        boolean lost = false;

                        // 23040 is 90 degrees in 8.8 fixed point
                        if (abs(angleFixed >> 8) >= 90) {
                            if (gameMode == 31) {
                                angleFixed = sign(angleFixed) * 23040;
                            } else {
                                lost = true;
                            }
                        } else if (mainActor.animation != 10 || mainActor.isFinished()) {
                            // The pose follows the angle band: below 30 is centred, 30–59 uses 4
                            // or 6 and 60 or more uses 5 or 7, picked by the side of centre.
                            int currentAngle = abs(angleFixed >> 8);

                            if (currentAngle > 90) {
                                angleFixed = sign(angleFixed) * 23040;
                                currentAngle = abs(angleFixed >> 8);
                            }

                            if (currentAngle < 30) {
                                mainActor.setAnimation(3, -1);
                            } else if (currentAngle < 60) {
                                mainActor.setAnimation(angleFixed < 0 ? 4 : 6, -1);
                            } else {
                                mainActor.setAnimation(angleFixed < 0 ? 5 : 7, -1);
                            }
                        }

                        // A timed-out round ends only after any catch animation 10 has finished.
                        if ((mainActor.animation != 10 || mainActor.isFinished())
                            && comboTimer2 <= 0L
                            && hasTimeLimit) {
                            lost = true;
                        }

                        // Meeting the goal plays animation 11; otherwise timers are cleared and
                        // animation 8 plays once. Either way, results open after a 10 ms delay.
                        if (lost) {
                            if (currentCount >= goalScore) {
                                mainActor.setAnimation(11, -1);
                                cooldown2 = 10;
                            } else {
                                rushTimer = 0;
                                comboTimer = 0;
                                mainActor.setAnimation(8, 1);
                                cooldown2 = 10;
                            }
                        }

                        // Both clocks run only in a real round, so the tutorial never times out
                        // and stays on the first sway stage.
                        if (gameMode == 32) {
                            comboTimer2 -= Util.frameTime;
                            roundElapsed += Util.frameTime;
                        }

                        flags = -1;
                        break;
                    case 33:
                        // On the result screen's first frame, outside the intro, the reward passed
                        // is catches times the per-success value.
                        if (elapsedTicks == 0L) {
                            if (!introShown) {
                                adjustStat(12, statistics[12] * difficultyTable[5][5][difficulty2], 16);
                            }
                        }

                        ++elapsedTicks;
                        updateResults();

                        flags = -1;
                        break;
                    case 39:
                        updatePauseMenu();
                }

                if (flags == -1) {
                    // Loads and selects the sheet 88 variant chosen by vars[1] before anything is
                    // drawn from it.
                    sprites2[88].setColorIndex(vars[1]);
                    sprites2[88].setColorIndex(vars[1]);

                    // The gradient and the row of sheet 32 tiles (frames 1, 2, 3 repeating every
                    // 20 px) are drawn only on a round's first frame, but every frame on other
                    // screens.
                    if (elapsedTicks == 0L || gameMode != 32) {
                        fillGradientRect(Util.graphics, 0, 0, Util.screenWidth, Util.screenHeight, 10, 6734077, 220085);

                        for (int x = 0; x < Util.screenWidth; x += 20) {
                            int tile = x / 20 % 3;
                            sprites2[32].drawGlyph(Util.graphics, tile + 1, x, 73, 0);
                        }
                    }

                    int column;

                    // Three bands of gradient strips follow. The lower two shift with the column
                    // and with comboTimer2, so they move as round time drains.
                    for (column = 0; column < Util.screenWidth; column += 30) {
                        int top = 57 + (1 * Util.sineOf(Util.angle) >> AppConfig.trigShift);
                        fillGradientRect(Util.graphics, column, top, 30, 30, 7, 14610886, 6524916);
                    }

                    for (column = 0; column < Util.screenWidth; column += 30) {
                        int wavePhase = (int)(column + comboTimer2 / 10L);
                        int top = 86 + (2 * Util.sineOf(Util.angle - wavePhase) >> AppConfig.trigShift);
                        fillGradientRect(Util.graphics, column, top, 30, 40, 10, 6524916, 2910708);
                    }

                    for (column = 0; column < Util.screenWidth; column += 10) {
                        int wavePhase = (int)(column + comboTimer2 / 20L);
                        int top = 125 + (3 * Util.sineOf(Util.angle - wavePhase) >> AppConfig.trigShift);
                        fillGradientRect(Util.graphics, column, top, 10, 90, 13, 2910708, 236517);
                    }

                    mainActor.paint();

                    if (rushTimer > 0 && rushTimer < 1000) {
                        rushActor.paint();
                    }

                    sprites2[89].drawGlyph(Util.graphics, 0, Util.screenWidth >> 1, 131, 0);
                    Util.graphics.setColor(16711680);
                    // Places the pointer on a 25-pixel radius around (viewWidth/2, 131),
                    // converting degrees to sine-table steps with anglesPerTurn / 360.
                    int degrees = angleFixed >> 8;
                    int swingX = 25 * Util.sineOf(Util.angle - degrees * Util.anglesPerTurn / 360) >> AppConfig.trigShift;
                    degrees = angleFixed >> 8;
                    int swingY = 25 * Util.sineOf(degrees * Util.anglesPerTurn / 360) >> AppConfig.trigShift;
                    int pointerFrame = 1;

                    // During the success flash, frame 3 alternates with frame 1 every 100 ms.
                    if (comboTimer > 0 && System.currentTimeMillis() % 200L < 100L) {
                        pointerFrame = 3;
                    }

                    sprites2[89].drawGlyph(Util.graphics, pointerFrame, (Util.screenWidth >> 1) + swingX, 131 - swingY, 0);
                    // In the tutorial, targetActor rides on the pointer; elsewhere it is hidden
                    // once its animation finishes.
                    if (targetActor.animation != -1) {
                        if (gameMode == 31) {
                            targetActor.x = (Util.screenWidth >> 1) + swingX;
                            targetActor.y = 131 - swingY;
                        } else if (targetActor.isFinished()) {
                            targetActor.setAnimation(-1, -1);
                        }

                        targetActor.update(Util.frameTime);
                        targetActor.paint();
                    }

                    if (rushTimer > 0 && rushTimer < 1000) {
                        currentEntry.x = (Util.screenWidth >> 1) + swingX;
                        currentEntry.y = 131 - swingY;
                        currentEntry.update(Util.frameTime);
                    }

                    // Each screen draws its own overlay. Only the round branch advances
                    // elapsedTicks, which is what limits the background to a round's first frame.
                    if (gameMode == 30) {
                        // the level's title, goal and time (drawLevelTitle's mode 30)
                        drawLevelTitle();
                        showPendingMenus();
                    } else if (gameMode == 33) {
                        drawResults(25, 10, 21);
                    } else if (gameMode == 31) {
                        if (exitFlag) {
                            drawOverlay();
                        }
                    } else if (gameMode == 39) {
                        drawHeaderLine();
                    } else {
                        drawHud();
                        showPendingMenus();
                        ++elapsedTicks;
                        if (rushTimer > 0 && rushTimer < 1000) {
                            currentEntry.paint();
                        }
                    }

                    flags = 0;
                }
            } else if (stage == 7) {
                // Teardown drops all four actors and marks the same sheets with state 2. Sheet 88
                // uses the vars[1] bit, matching loading stage 2.
                navigateBack();
                mainActor = null;
                rushActor = null;
                currentEntry = null;
                targetActor = null;
                playMusic(10);
                playMusic(7);
                playMusic(6);
                playMusic(5);
                setResourceState(9, 2, 0, 1);
                setResourceState(68, 2, 0, 1);
                setResourceState(88, 2, 0, 1 << vars[1]);
                setResourceState(89, 2, 0, 1);
                setResourceState(63, 2, 0, 1);
                setResourceState(32, 2, 0, 1);
                syncResources();
            }
        } else {
            if (stage == 0) {
                // Any exception from releasing sprites is discarded so that loading continues.
                try {
                    Sprite.flush();
                } catch (Exception ignored) {
                }

                resetResources();
                introShown = phase == 25;
            } else if (stage == 1) {
                setLanguageIndex(2);
                drawHeader();
            } else if (stage == 2) {
                // Requests the sheets with state 1; for sheet 88, only the variant bit 1 <<
                // vars[1] is requested.
                setResourceState(9, 1, 0, 1);
                setResourceState(63, 1, 0, 1);
                setResourceState(88, 1, 0, 1 << vars[1]);
                setResourceState(89, 1, 0, 1);
                setResourceState(68, 1, 0, 1);
                setResourceState(32, 1, 0, 1);
            } else if (stage == 3) {
                // Decrementing here cancels the increment below, so loading stays at this step
                // until bonusAmount reads -1.
                syncResources();
                if (bonusAmount != -1) {
                    --stage;
                }
            } else if (stage == 4) {
                Util.resetFrame();
                mainActor = new Sprite(sprites2[88], Util.screenWidth >> 1, 84);
                mainActor.setAnimation(3, -1);
                rushActor = new Sprite(sprites2[88], Util.screenWidth >> 1, 84);
                rushActor.setAnimation(9, -1);
                currentEntry = new Sprite(sprites2[9], 110, 150);
                currentEntry.setAnimation(35, -1);
                targetActor = new Sprite(sprites2[9], Util.screenWidth >> 1, 97);
                targetActor.setAnimation(-1, -1);
                initResults();
                resetResults();
                comboTimer = 0;
                rushTimer = 0;
                angleFixed = 0;
                angleDelta = 0;
                steerTarget = 0;
                steerRamp = 0;
                swayAmount = 0;
                swayRamp = 0;
                roundElapsed = 0;
                swayIndex = 0;
                idleTicks = 0;
                steerSpeed = 0;
                // The intro keeps difficulty2 as it was; otherwise the unlocked level from
                // vars[12] is used.
                if (!introShown) {
                    difficulty2 = vars[12];
                }

                currentCount = 0;
                goalScore = difficultyTable[5][6][difficulty2];
                // The limit is stored in seconds, and zero clears hasTimeLimit. For example, 45
                // becomes 45000 ms in both counters.
                comboTimer2 = totalMillis = (long)difficultyTable[5][7][difficulty2];
                if (comboTimer2 > 0L) {
                    hasTimeLimit = true;
                    comboTimer2 *= 1000L;
                    totalMillis *= 1000L;
                } else {
                    hasTimeLimit = false;
                }

                enterScreen(29, 0L);
            }

            // Progress is stage × 25 %, so the bar is full at stage 4.
            drawProgressBar(stage * 100 / 4, Util.screenHeight - 11);
            // Stages advance once per call up to 5. Stage 5 then waits for a key action before
            // starting an effect and entering stage 6.
            if (stage < 5) {
                ++stage;
            } else if (stage == 5 && pollKeyAction() >= 0) {
                ++stage;
                startEffect(0, 5, 1, 100, 15);
            }
        }
    }

    /**
     * Clears every array entry for one slot. Column 4 is reset to 3 and motion columns 2 and 3 to
     * 1. The sprite is parked at (-5, -5), just off screen.
     */
    private void resetAnimal(int index) {
        animalState[index][0] = 0;
        animalState[index][1] = 0;
        animalState[index][4] = 3;
        animalState[index][2] = 0;
        animalState[index][3] = 0;
        animalState[index][5] = 0;
        animalState[index][6] = 0;
        animalState[index][8] = 0;

        animalTimes[index][1] = 0L;
        animalTimes[index][2] = 0L;
        animalTimes[index][0] = 0L;
        animalTimes[index][3] = 0L;

        animalMotion[index][0] = 0;
        animalMotion[index][1] = 0;
        animalMotion[index][2] = 1;
        animalMotion[index][3] = 1;

        animalHitCounts[index] = 0;
        animalSlowFlags[index] = 0;

        actorSprites[index].x = -5;
        actorSprites[index].y = -5;
        initSprite(actorSprites[index]);
    }

    /**
     * Takes [x, y, w, h] and is true only when the rectangle lies strictly within the view;
     * touching an edge counts as not inside.
     */
    private static boolean isRectInside(int[] rect) {
        return rect[0] > 0
            && rect[1] > 0
            && rect[0] + rect[2] < Util.screenWidth
            && rect[1] + rect[3] < Util.screenHeight;
    }

    /**
     * True only when the rectangle lies wholly past some view edge, so a partly visible rectangle
     * is neither inside nor outside.
     */
    private static boolean isRectOutside(int[] rect) {
        return rect[0] + rect[2] < 0
            || rect[1] + rect[3] < 0
            || rect[0] > Util.screenWidth
            || rect[1] > Util.screenHeight;
    }

    /**
     * Returns the first slot 0–4 whose life stage is 2 to 5, whose type is not 3, which is not the
     * excluded slot and whose size rect overlaps. With no hit, it returns -1 inside playerBox and
     * -2 beyond it.
     */
    private int findCollidingAnimal(int exclude, int[] rect) {
        for (int i = 0; i < 5; ++i) {
            if (animalState[i][1] > 1
                && animalState[i][1] < 6
                && intersects(animalSize[i], rect)
                && i != exclude
                && animalState[i][0] != 3) {
                return i;
            }
        }

        return intersects(playerBox, rect) ? -1 : -2;
    }

    /**
     * Sets the size from the type. The collision rect is the bottom strip of it (type 1 uses the
     * whole box), e.g. type 2 at (10, 20) is 22×33 with collision y = 20 + 33 - 17 = 36. Any other
     * type keeps the previous width and height.
     */
    private void setAnimalRect(int index, int x, int y) {
        animalSize[index][0] = x;
        animalSize[index][1] = y;

        switch(animalState[index][0]) {
            case 1:
                animalSize[index][2] = 15;
                animalSize[index][3] = 15;
                animalCollisionRect[index][0] = animalSize[index][0];
                animalCollisionRect[index][1] = animalSize[index][1];
                animalCollisionRect[index][2] = animalSize[index][2];
                animalCollisionRect[index][3] = animalSize[index][3];
                break;
            case 2:
                animalSize[index][2] = 22;
                animalSize[index][3] = 33;
                animalCollisionRect[index][0] = x;
                animalCollisionRect[index][1] = y + animalSize[index][3] - 17;
                animalCollisionRect[index][2] = 22;
                animalCollisionRect[index][3] = 17;
                break;
            case 3:
                animalSize[index][2] = 40;
                animalSize[index][3] = 40;
                animalCollisionRect[index][0] = x;
                animalCollisionRect[index][1] = y + animalSize[index][3] - 20;
                animalCollisionRect[index][2] = 40;
                animalCollisionRect[index][3] = 20;
                break;
            case 4:
                animalSize[index][2] = 22;
                animalSize[index][3] = 22;
                animalCollisionRect[index][0] = x;
                animalCollisionRect[index][1] = y + animalSize[index][3] - 20;
                animalCollisionRect[index][2] = 22;
                animalCollisionRect[index][3] = 20;
                break;
            case 5:
                animalSize[index][2] = 7;
                animalSize[index][3] = 7;
                animalCollisionRect[index][0] = x;
                animalCollisionRect[index][1] = y + animalSize[index][3] - 7;
                animalCollisionRect[index][2] = 7;
                animalCollisionRect[index][3] = 7;
                System.out.println("animalCollisionRect[animalIndex][MINIGAME.RECT_X] : " + animalCollisionRect[index][0]);
                System.out.println("animalCollisionRect[animalIndex][MINIGAME.RECT_Y] : " + animalCollisionRect[index][1]);
        }

        // Grows the box by a third around its centre, e.g. width 40 at x 100 gives draw x 94 and
        // width 53.
        animalDrawRect[index][0] = x - animalSize[index][2] / 6;
        animalDrawRect[index][1] = y - animalSize[index][3] / 6;
        animalDrawRect[index][2] = animalSize[index][2] + animalSize[index][2] / 3;
        animalDrawRect[index][3] = animalSize[index][3] + animalSize[index][3] / 3;
    }

    /**
     * Stamps three timestamps with the current time and sets life stage 1. Each type sets its own
     * column 4 and random column 3 range. An unlisted type leaves column 0 unchanged.
     */
    private void spawnAnimal(int type, int index) {
        animalTimes[index][1] = System.currentTimeMillis();
        animalTimes[index][2] = System.currentTimeMillis();
        animalTimes[index][0] = System.currentTimeMillis();
        animalState[index][1] = 1;

        switch(type) {
            case 1:
                animalState[index][0] = 1;
                animalState[index][4] = 3;
                animalState[index][3] = Util.random(1, 6);
                break;
            case 2:
                animalState[index][0] = 2;
                animalState[index][4] = 3;
                animalState[index][3] = Util.random(30, 51);
                break;
            case 3:
                animalState[index][0] = 3;
                animalState[index][4] = 2;
                animalState[index][3] = Util.random(70, 101);
                break;
            case 4:
                animalState[index][0] = 4;
                animalState[index][4] = 4;
                animalState[index][3] = 0;
        }
    }

/*
 * Runs one tile-collecting mini-game as a loader, a per-frame state machine and a teardown. Stages
 * 0 to 5 free and load resources, build the sprites, and read the goal and time limit from
 * difficultyTable. Stage 6 steps through screens 34 to 39 (intro, tutorial, play, results, exit),
 * then updates the actors and the pickup sprite and redraws when flags is -1. Stage 7 releases the
 * resources. All state is static and shared, so runStateMachine must be called once per frame with
 * frameTime already set. The key handlers remap QWERTY letters to keypad codes, and the sound
 * helpers wrap Sprite calls and swallow their exceptions.
 */

    static int scrollTimer;
    private static Sprite cursor3;
    static Sprite flyingSprite;
    static int flyTime;
    private static int targetTileCount; // number of tiles with id 18 in mapCells
    private static int pickerIndex;
    private static char[] alphabet;

    /**
     * Each call does one step; stages 0 to 4 advance by one per call, so loading is spread over
     * frames with a progress bar between them.
     */
    private void runStateMachine() {
        if (stage >= 0 && stage <= 5) {
            if (stage == 0) {
                try {
                    Sprite.flush();
                }
                catch (Exception ex) {}
                clearActors();
                resetResources();
                // phase 25 marks a replay; while introShown is true, difficulty2 is not taken from
                // vars[13] and progress and score bonuses are skipped.
                introShown = phase == 25;
            }
            else if (stage == 1) {
                setLanguageIndex(2);
                drawHeader();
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
                initResults();
                resetResults();
                if (!introShown) {
                    difficulty2 = vars[13];
                }
                currentCount = 0;
                // Worked example: with a limit of 60 in row 7, both timers become 60000 ms. A
                // value of 0 or less means the round only ends when every target tile is
                // collected.
                goalScore = difficultyTable[6][6][difficulty2];
                comboTimer2 = totalMillis = difficultyTable[6][7][difficulty2];
                if (comboTimer2 > 0L) {
                    hasTimeLimit = true;
                    comboTimer2 *= 1000L;
                    totalMillis *= 1000L;
                }
                else {
                    hasTimeLimit = false;
                }
                for (actorIndex = actorHead; actorIndex != -1; actorIndex = actors[actorIndex].next) {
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
                        currentEntry.update(frameTime);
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
                    if (!Util.isKeyPressed(18) && !Util.anyKeyPressed) {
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
                    initPauseMenu();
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
                    updateResults();
                    flags = -1;
                    break;
                }
                case 39: {
                    updatePauseMenu();
                    break;
                }
            }
            if (gameMode != 39) {
                for (actorIndex = actorHead; actorIndex != -1; actorIndex = actors[actorIndex].next) {
                    if (gameMode != 38) {
                        switch (actors[actorIndex].kind) {
                            // Kind 5 actors not flagged 0x8 are placed on screen relative to the
                            // hero in 8.8 fixed point. The subtraction binds before the shift, so
                            // 0x3200 against 0x1000 gives 0x2200 >> 8 = 34 pixels.
                            case 5: {
                                final Actor actor = actors[actorIndex];
                                if ((actor.flags & 0x8) == 0x0) {
                                    actor.sprite.x = actor.positions[0][0] - hero.positions[0][0] >> 8;
                                    actor.sprite.y = actor.positions[0][1] - hero.positions[0][1] >> 8;
                                    if (actor.cooldown > 0) {
                                        actor.overlay.x = actor.positions[2][0] - hero.positions[0][0] >> 8;
                                        actor.overlay.y = actor.positions[2][1] - hero.positions[0][1] >> 8;
                                        actor.overlay.update(frameTime);
                                    }
                                    actor.sprite.update(frameTime);
                                    // Bit 0x1 chooses the still frame: 0 when clear, 2 when set.
                                    if ((actor.flags & 0x1) == 0x0) {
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
                sprites2[81].setColorIndex(vars[1]);
                sprites2[81].setColorIndex(vars[1]);
                for (actorIndex = actorHead; actorIndex != -1; actorIndex = actors[actorIndex].next) {
                    if (actors[actorIndex].animId == 5) {
                        final int n = hero.positions[0][0] >> 8;
                        final int n2 = hero.positions[0][1] >> 8;
                        final int cellWidth = sprites2[80].getBoundX(0);
                        final int cellHeight = sprites2[80].getBoundY(0);
                        // The start offsets are minus the hero's offset inside a cell. Hero x 37
                        // with 16-pixel cells gives 32 - 37 = -5, starting at column 2, so partial
                        // tiles fill the left edge.
                        final int n3 = n / cellWidth * cellWidth - n;
                        final int n4 = n2 / cellHeight * cellHeight - n2;
                        int n5 = n / cellWidth;
                        int n6 = n2 / cellHeight;
                        Sprite.drawAll(Util.graphics, 0, 0, 0);
                        cursor3.update(frameTime);
                        // Draw the visible part of the tile map around the hero
                        for (int i = n4; i < Actor.mapHeight; i += cellHeight) {
                            int n7 = n5;
                            for (int j = n3; j < Actor.mapWidth; j += cellWidth) {
                                final byte n8;
                                // mapLayout[0][2] is the row stride of cellGrid; -1 cells are
                                // skipped, and collectible tile 18 also gets the animated cursor3
                                // overlay.
                                if ((n8 = cellGrid[n7 + Sprite.mapLayout[0][2] * n6]) != -1) {
                                    sprites2[80].drawGlyph(Util.graphics, n8, j, i, 0);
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
                    flyingSprite.update(frameTime);
                    flyingSprite.paint();
                }
                if (gameMode == 35) {
                    drawLevelTitle();
                }
                else if (gameMode == 36) {
                    drawOverlay();
                    if (elapsedTicks > 10L) {
                        currentEntry.paint();
                    }
                }
                else if (gameMode == 38) {
                    drawResults(25, 10, 21);
                }
                else if (gameMode == 39) {
                    drawHeaderLine();
                }
                else {
                    drawHud();
                    showPendingMenus();
                }
                flags = 0;
            }
        }
        else if (stage == 7) {
            navigateBack();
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
            setResourceState(80, 2, 0, 1);
            setResourceState(63, 2, 0, 1);
            Sprite.clearLayer(0);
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
     * Plays sound soundId on channel 0 with loops and priority; channel and volume are not read.
     * It returns early when soundId is negative, when paused is false, or when channel 0 is
     * already playing soundId, so repeat calls never restart a running track.
     */
    static void startEffect(final int channel, final int soundId, final int loops, final int volume, final int priority) {
        if (soundId < 0) {
            return;
        }
        try {
            if (!paused) {
                return;
            }
            if (getMusicId(0) == soundId && isMusicPlaying(0)) {
                return;
            }
            Sprite.playSound(0, soundId, loops, 100, priority);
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
            Sprite.flush();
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
        keyPressed = -1;
        keyDownHandled = true;
        // On text entry screens, letters are kept as typed characters
        if ((screenId == 9 && (mode == 4 || mode == 6) && cursorY == 2) || (screenId == 29 && mode == 3 && cursorY == 1)) {
            if ((keyCode >= 97 && keyCode <= 122) || keyCode == -23 || keyCode == -22 || keyCode == -8 || keyCode == 63) {
                keyPressed = keyCode;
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
        keyPressed = -1;
        keyPending = true;
        // On text entry screens, letters are kept as typed characters
        if ((screenId == 9 && (mode == 4 || mode == 6) && cursorY == 2) || (screenId == 29 && mode == 3 && cursorY == 1)) {
            if ((keyCode >= 97 && keyCode <= 122) || keyCode == -23 || keyCode == -22 || keyCode == -8 || keyCode == 63) {
                keyPressed = keyCode;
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
            GameState.sprites2[9].drawGlyph(Util.graphics, 202, n2 - 10 + 8, n3 - 7 + 8, 0);
            // The character at pickerIndex is drawn in font 2 to mark the selection; all others
            // use font 1.
            if (i == GameState.pickerIndex) {
                GameState.drawText(2, String.valueOf(GameState.alphabet[i]), n2 - 3, n3, 3);
            }
            else {
                GameState.drawText(1, String.valueOf(GameState.alphabet[i]), n2 - 3, n3, 3);
            }
        }
    }

    /**
     * Picks the selected character on a confirm key (5 or 11). The allowed length is 7
     * while the dialog text is empty and 10 once it has text.
     */
    private static void handleTextInput() {
        int n;
        final String text = GameState.dialogBox.getPlayerName();
        if (text.equals("")) {
            n = 7;
        }
        else {
            n = 10;
        }
        // The picker holds the letters of a name, then the digits of the number; left and right
        // walk it one character, up and down one row of drawCharacterPicker's four.
        GameState.alphabet = (n == 7 ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ" : "0123456789").toCharArray();
        final int columns = (GameState.alphabet.length + 3) / 4;
        if (Util.isKeyPressed(3) || Util.isKeyPressed(10)) {
            --GameState.pickerIndex;
        } else if (Util.isKeyPressed(4) || Util.isKeyPressed(12)) {
            ++GameState.pickerIndex;
        } else if (Util.isKeyPressed(1) || Util.isKeyPressed(8)) {
            GameState.pickerIndex -= columns;
        } else if (Util.isKeyPressed(2) || Util.isKeyPressed(14)) {
            GameState.pickerIndex += columns;
        }
        GameState.pickerIndex = (GameState.pickerIndex + GameState.alphabet.length) % GameState.alphabet.length;
        byte b;
        for (int i = 0; i < GameState.alphabet.length; ++i) {
            if (GameState.pickerIndex == i && (Util.isKeyPressed(5) || Util.isKeyPressed(11))) {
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

/*
 * The main screen's redraw (paintScreen), the route map, and the calendar date text.
 */

    /**
     * Description text id shown in mode 3; it keeps its value while no row of links matches the
     * current menu.
     */
    private static int descriptionId;
    private static int variantFlag;
    private static int backgroundType;
    private static int savedMapPos;
    /**
     * Number of map points in each region: routes 0..6, 7..22 and 23..35.
     */
    private static int[] regionSizes = { 7, 16, 13 };

    private static void paintScreen()
    {
    // Post-decrement, so a value of 3 forces three redraws before the timer reaches zero and
    // stops.
    if (countdown-- > 0) {
      dirty = true;
    }
    if (((flags & 0x2) != 0) && ((vars[4] == 1) || (vars[42] == 1) || (vars[43] != 0))) {
      initSprite(sprites[16]);
    }
    if ((flags & 0x1) != 0)
    {
      drawHud(0, stats[1], counters[1], stats[2], bonusCounts[6][0], 1, stats[3]);
      sprites2[9].drawGlyph(Util.graphics, 6, Util.screenWidth >> 1, 0, 0);
      sprites2[9].drawGlyph(Util.graphics, 7, Util.screenWidth >> 1, 0, 0);
    }
    // Modes 15 and 18 cover the whole display, so the two counters are skipped there unless a
    // full redraw is requested.
    if (((mode != 15) && (mode != 18)) || (needsRedraw))
    {
      Util.graphics.setColor(6575716);
      Util.graphics.fillRect(39, 14, 20, 7);
      Util.graphics.fillRect(161, 14, 20, 7);
      drawNumber(stats[5], 171, Util.screenHeight - 158, 3);
      drawNumber(stats[12], 47, Util.screenHeight - 158, 3);
    }
    // The marker is shown only when the player stands at the target, the state bit for the
    // menu's current selection is set in column 2, and the selection's code is 32, 33 or 37,
    // or 34 in menu 5.
    if ((mode == 1) && (activeIndex == menuIndex) && ((attrTable[activeIndex][2] & 1 << attrTable[activeIndex][1]) != 0) && ((codes[menuIndex][attrTable[menuIndex][1]] == 33) || (codes[menuIndex][attrTable[menuIndex][1]] == 37) || (codes[menuIndex][attrTable[menuIndex][1]] == 32) || ((menuIndex == 5) && (codes[menuIndex][attrTable[menuIndex][1]] == 34))))
    {
      sprites[1].x = boxX;
      sprites[1].y = Util.screenHeight - 23 - 19 - (sprites2[9].getBoundY(48) >> 1);
      sprites[1].setFrame(0);
      initSprite(sprites[1]);
    }
    // Everything above is redrawn every frame; the panel below is repainted only when flagged,
    // except in modes 12, 13, 16 and 18, which always repaint.
    if ((!dirty) && (mode != 12) && (mode != 13) && (mode != 16) && (mode != 18)) {
      return;
    }
    // difficulty4 2 overrides backgroundType and always takes the second colour.
    if ((backgroundType == 1) && (difficulty4 != 2)) {
      fillGradientRect(Util.graphics, 0, 108, Util.screenWidth, 65, 15, 15777944, 0);
    } else if ((backgroundType == 2) || (difficulty4 == 2)) {
      fillGradientRect(Util.graphics, 0, 108, Util.screenWidth, 65, 15, 15773784, 0);
    } else if (backgroundType == 4) {
      fillGradientRect(Util.graphics, 0, 108, Util.screenWidth, 65, 15, 5279800, 0);
    }
    if (mode == 3)
    {
      sprites2[9].drawGlyph(Util.graphics, 12, Util.screenWidth >> 1, Util.screenHeight - panelRise, 0);
      sprites2[9].drawGlyph(Util.graphics, 13, Util.screenWidth >> 1, Util.screenHeight, 0);
      if (dialogId != -1)
      {
        flags = -1;
        if (((~0 & 1) != 0) || ((flags & 0x2) != 0))
        {
          // Counts the enabled icons (bits in vars[33]) that have at least one of their two
          // state bits set for the current selection, so the row can be centred.
          int i3 = 0;
          for (int i4 = 0; i4 < 5; i4++) {
            if (((vars[33] & 1 << i4) != 0) && (((vars[34 + attrTable[menuIndex][1]] & 1 << i4 * 2) != 0) || ((vars[34 + attrTable[menuIndex][1]] & 1 << i4 * 2 + 1) != 0))) {
              i3++;
            }
          }
          if (i3 != 0)
          {
            int i4 = sprites2[9].getBoundX(84);
            // Centres the row on the screen: for an icon width of 20 and 3 icons, the first sits
            // 20 left of centre and the next ones follow at the centre and 20 right.
            int i5 = (Util.screenWidth >> 1) - (i4 >> 1) * (i3 - 1);
            for (int i6 = 0; i6 < 5; i6++) {
              if ((vars[33] & 1 << i6) != 0)
              {
                // Even bit alone gives 0, odd bit alone gives 1, and both give 2; this picks among
                // frames 84..86 and 87..89.
                int i2 = -1;
                if ((vars[34 + attrTable[menuIndex][1]] & 1 << i6 * 2) != 0) {
                  i2++;
                }
                if ((vars[34 + attrTable[menuIndex][1]] & 1 << i6 * 2 + 1) != 0) {
                  i2 += 2;
                }
                if (i2 >= 0)
                {
                  sprites2[9].drawGlyph(Util.graphics, 84 + i2, i5, 162, 0);
                  sprites2[9].drawGlyph(Util.graphics, 90 + i6, i5, 162, 0);
                  // In these five menus, icon 3 gets frame 88 drawn twice, offset vertically,
                  // when variantFlag is 0 and the selection is even.
                  if (((menuIndex == 15) || (menuIndex == 13) || (menuIndex == 53) || (menuIndex == 26) || (menuIndex == 23)) && (i6 == 3) && (variantFlag == 0) && ((attrTable[menuIndex][1] & 0x1) == 0))
                  {
                    sprites2[9].drawGlyph(Util.graphics, 88, i5, 160, 0);
                    sprites2[9].drawGlyph(Util.graphics, 88, i5, 164, 0);
                  }
                  else
                  {
                    sprites2[9].drawGlyph(Util.graphics, 87 + i2, i5, 162, 0);
                  }
                  // Only icons that were drawn advance x, matching the count used for centring.
                  i5 += i4;
                }
              }
            }
          }
          // Every row is scanned without a break, so if several rows match the menu, the last
          // one sets descriptionId.
          for (int row = 0; row < links.length; row++) {
            if (menuIndex == links[row][0]) {
              descriptionId = links[row][(1 + attrTable[menuIndex][1])];
            }
          }
          if (descriptionId != -1)
          {
            String description = Util.getText(descriptionId);
            sprites2[63].drawGlyph(Util.graphics, 13, Util.screenWidth >> 1, 60, 0);
            font.setColorIndex(1);
            // expandPlaceholders works on textOverride, so the description is swapped in,
            // expanded, read back, and the old text restored untouched.
            String savedText = textOverride;
            textOverride = description;
            expandPlaceholders();
            String expandedText = textOverride;
            textOverride = savedText;
            short[] layout = font.wrapText(expandedText, 79);
            glyphs = null;
            font.drawLines(Util.graphics, expandedText, layout, Util.screenWidth >> 1, 60, 0, -1, 3);
          }
          // Raised by 3 only for the menu rows, then put back so later uses of boxY are
          // unchanged.
          boxY -= 3;
          drawMenuRows(59, 61, 0, boxX, boxY, measureLabels());
          drawMenuItems(0, 0, 1);
          boxY += 3;
          sprites[2].setAnimation(10, -1);
          sprites[2].x = boxX;
          sprites[2].y = selectedY;
          initSprite(sprites[2]);
        }
      }
      drawMessage();
      if ((eventId == 978) && (cursorY == 2)) {
        // Centres the cursor vertically in the box: half of the box height minus one line height
        // including the gap.
        drawInputBox(saveA, baseY2 + (panelHeight - (font.lineHeight + font.leading) >> 1), 16);
      }
      if (flashTimer > 0) {
        drawText(1, Util.getText(957), Util.screenWidth >> 1, 58, 3);
      }
    }
    else if (mode == 11)
    {
      // Bit 2 of vars[38] gates the whole mode 11 overlay.
      if ((vars[38] & 0x4) != 0)
      {
        sprites2[9].drawGlyph(Util.graphics, 12, Util.screenWidth >> 1, 98, 0);
        sprites2[9].drawGlyph(Util.graphics, 13, Util.screenWidth >> 1, Util.screenHeight, 0);

        drawMessage();
        sprites[22].x = 203;
        sprites[22].y = baseY2 + 22;
        initSprite(sprites[22]);
        if (sprites2[44] != null)
        {
          // sprites2[44] may not be loaded yet, hence the null check before styling it for
          // vars[1].
          sprites2[44].setColorIndex(vars[1]);
          sprites2[44].setColorIndex(vars[1]);
        }
        initSprite(sprites[11]);
      }
    }
    else
    {
      if ((activeIndex == 4) || (difficulty4 == 2)) {
        sprites2[9].drawGlyph(Util.graphics, 57, Util.screenWidth >> 1, Util.screenHeight - 23, 0);
      } else {
        drawMap(Util.screenHeight - 23);
      }
      sprites2[9].drawGlyph(Util.graphics, 14, Util.screenWidth >> 1, Util.screenHeight - 23, 0);
      sprites2[9].drawGlyph(Util.graphics, 155, Util.screenWidth >> 1, Util.screenHeight - 23, 0);
      if ((difficulty4 != 3) && (difficulty4 != 2))
      {
        drawItemRow(Util.screenHeight - 23 - 19);
        if (mode == 2) {
          drawSelectMenu();
        }
      }
      if ((activeIndex == 4) && (mode != 11))
      {
        int labelColor = 1;
        drawMessage();
        // In menu 9, code 89 uses colour 2 while vars[7] is below 25, and code 90 uses it above
        // 25; exactly 25 stays colour 1.
        if (menuIndex == 9)
        {
          if (codes[menuIndex][attrTable[menuIndex][1]] == 89) {
            labelColor = vars[7] < 25 ? 2 : 1;
          } else if (codes[menuIndex][attrTable[menuIndex][1]] == 90) {
            labelColor = vars[7] > 25 ? 2 : 1;
          }
        }
        // vars[7] is held in tenths: 123 is shown as 12.3.
        drawText(labelColor, Util.getText(1006) + " : " + vars[7] / 10 + "." + vars[7] % 10 + " " + Util.getText(1013), Util.screenWidth >> 1, 151, 17);
      }
      else if ((difficulty4 == 2) && (mode != 11) && (actors[slots[0]].target != 0))
      {
        int textId;
        // Hit indices 5 and 6 pick their text from the phase of the actor at slots[target]:
        // phase 9 gives text 927. Other indices map linearly: target 3 gives 919.
        if ((actors[slots[0]].target == 5) || (actors[slots[0]].target == 6))
        {
          int target = actors[slots[0]].target;
          textId = 926 + (actors[slots[target]].phase - 8);
        }
        else
        {
          textId = 917 + actors[slots[0]].target - 1;
        }
        font.setColorIndex(1);
        font.drawText(Util.graphics, Util.getText(textId), Util.screenWidth >> 1, 136, 3);
      }
      if (((mode == 12) && (cursorY != 0)) || (mode == 13)) {
        drawHeaderLine();
      } else if (mode == 15) {
        drawMap();
      } else if (mode == 16) {
        drawSummary(0, true);
      } else if (mode == 18)
      {
        // the screens of the map and the supplies list fill black, as runFrame's overlay does
        Util.graphics.setColor(0x000000);
        Util.fillRect(Util.graphics, 0, 0, Util.screenWidth, Util.screenHeight);
        sprites2[90].drawGlyph(Util.graphics, 0, Util.screenWidth >> 1, 95, 0);
        sprites2[90].drawGlyph(Util.graphics, 1, Util.screenWidth >> 1, 95, 0);
        drawText(1, Util.getText(1010), Util.screenWidth >> 1, 40, 17);
        if (cursorY > 0)
        {
          drawMessage();
          if (listCount > 0)
          {
            int i1 = 0;
            if (hintText != "") {
              // Column 0 of the current item selects the label colour: 1 maps to 1, 2 to 0 and
              // 3 to 2; anything else keeps 0.
              if (itemFlags[listOrder[listIndex]][0] == 1) {
                i1 = 1;
              } else if (itemFlags[listOrder[listIndex]][0] == 2) {
                i1 = 0;
              } else if (itemFlags[listOrder[listIndex]][0] == 3) {
                i1 = 2;
              }
            }
            drawText(i1, hintText, Util.screenWidth >> 1, 102, 17);

            int itemTotal = listCount == 0 ? 1 : listCount;
            // Shows a one-based position, so the first of four items reads 1/4.
            drawText(0, Util.getText(1012) + " " + (listIndex + 1) + "/" + itemTotal, Util.screenWidth >> 1, 137, 3);
            // The paging arrows appear only when there is more than one item to step through.
            if (listCount > 1)
            {
              sprites2[90].drawGlyph(Util.graphics, 2, 68, 43, 0);
              sprites2[90].drawGlyph(Util.graphics, 3, 155, 43, 0);
            }
          }
        }
      }
      else if (mode == 19)
      {
        sprites2[63].drawGlyph(Util.graphics, 13, Util.screenWidth >> 1, Util.screenHeight >> 1, 0);
        drawMessage();
        sprites[22].x = 162;
        sprites[22].y = baseY2 + 22;
        initSprite(sprites[22]);
      }
    }
    // The pointer sprite is drawn only while both coordinates are positive.
    if ((scroll[0] > 0) && (scroll[1] > 0)) {
      initSprite(sprites[12]);
    }
    updateTransition();
    // Cleared last so that a redraw requested during this frame's drawing is dropped, while
    // countdown can still force the next one.
    dirty = false;
    }

    private static void drawMap()
    {
    Util.graphics.setColor(0x000000);
    Util.fillRect(Util.graphics, 0, 0, Util.screenWidth, Util.screenHeight);

    // A positive selection is reduced by one before its region is looked up; -2 means the region
    // of the saved map position is used.
    int region = cursorIndex > 0 ? cursorIndex - 1 : cursorIndex;
    if (cursorIndex == -2) {
      region = regionOf(savedMapPos);
    } else {
      region = regionOf(region);
    }

    int mapY = 95;
    sprites2[90].drawGlyph(Util.graphics, 0, Util.screenWidth >> 1, mapY, 0);
    sprites2[90].drawGlyph(Util.graphics, 1, Util.screenWidth >> 1, mapY, 0);

    // Each region owns three consecutive frames in sheet 10: routeFrame-1 is the map image,
    // routeFrame the route point list (the module offsets of that frame), and routeFrame+1 the
    // overlay drawn last.
    int routeFrame = 1 + 3 * region;

    sprites2[10].drawGlyph(Util.graphics, routeFrame - 1, 110, mapY, 0);

    // Each route is stored as 5 points joined by 4 segments, so 35 points give 7 routes.
    int routeCount = sprites2[10].getFrameCount(routeFrame) / 5;

    Util.graphics.setColor(16711680);
    for (int i1 = 0; i1 < routeCount; i1++) {
      for (int i2 = 0; i2 < 4; i2++) {
        Util.graphics.drawLine(sprites2[10].getFrameOffsetX(routeFrame, i1 * 5 + i2) + 110, sprites2[10].getFrameOffsetY(routeFrame, i1 * 5 + i2) + mapY, sprites2[10].getFrameOffsetX(routeFrame, i1 * 5 + i2 + 1) + 110, sprites2[10].getFrameOffsetY(routeFrame, i1 * 5 + i2 + 1) + mapY);
      }
    }

    Util.graphics.setColor(65280);
    int i10, i11;
    // Global route indices split into regions: 0 covers 0..6, 1 covers 7..22 and 2 covers 23..35.
    if (region == 0)
    {
      i10 = 0;
      i11 = 7;
    }
    else if (region == 1)
    {
      i10 = 7;
      i11 = 23;
    }
    else
    {
      i10 = 23;
      i11 = 36;
    }
    for (int i1 = 0; i1 < visited.length; i1++) {
      // The first three entries may legitimately be zero, so zero ends the list only from the
      // fourth entry on.
      if ((i1 > 2) && (visited[i1] == 0)) {
        break;
      }
      // A visited route in this region is redrawn green from its local index: route 9 in region 1
      // starts at point (9-7)*5 = 10.
      if ((visited[i1] >= 0) && (visited[i1] >= i10) && (visited[i1] < i11)) {
        for (int i2 = 0; i2 < 4; i2++)
          Util.graphics.drawLine(sprites2[10].getFrameOffsetX(routeFrame, (visited[i1] - i10) * 5 + i2) + 110, sprites2[10].getFrameOffsetY(routeFrame, (visited[i1] - i10) * 5 + i2) + mapY, sprites2[10].getFrameOffsetX(routeFrame, (visited[i1] - i10) * 5 + i2 + 1) + 110, sprites2[10].getFrameOffsetY(routeFrame, (visited[i1] - i10) * 5 + i2 + 1) + mapY);
      } else if ((visited[i1] >= 0) && (visited[i1] == 20) && (region == 2)) {
        for (int i2 = 0; i2 < 4; i2++) {
          Util.graphics.drawLine(sprites2[10].getFrameOffsetX(routeFrame, i2 + 20 * 3 + 5) + 110, sprites2[10].getFrameOffsetY(routeFrame, i2 + 20 * 3 + 5) + mapY, sprites2[10].getFrameOffsetX(routeFrame, i2 + 20 * 3 + 5 + 1) + 110, sprites2[10].getFrameOffsetY(routeFrame, i2 + 20 * 3 + 5 + 1) + mapY);
        }
      }
    }
    sprites2[10].drawGlyph(Util.graphics, routeFrame + 1, 110, mapY, 0);

    drawText(1, Util.getText(60), Util.screenWidth >> 1, 40, 17);

    int markerRegion = cursorIndex == -2 ? regionOf(savedMapPos) : regionOf(cursorIndex);
    // index of the selected point within its region
    int point = cursorIndex + 1;
    for (int i1 = 0; i1 < markerRegion; i1++) {
      point -= regionSizes[i1];
    }
    // The marker is placed at the chosen point of the region's overlay frame, 2 + 3*region, nudged
    // 2 right and 4 down.
    int markerX = (Util.screenWidth >> 1) + sprites2[10].getFrameOffsetX(2 + 3 * markerRegion, point) + 2;
    int markerY = mapY + sprites2[10].getFrameOffsetY(2 + 3 * markerRegion, point) + 4;
    sprites[12].x = markerX;
    sprites[12].y = markerY;
    initSprite(sprites[12]);

    short i8;
    // -1 uses text 24, a stored text id of 22 is replaced by 790, and any other id is shown as
    // stored.
    if (cursorIndex == -1) {
      i8 = 24;
    } else if (itemInfo[cursorIndex][4] == 22) {
      i8 = 790;
    } else {
      i8 = itemInfo[cursorIndex][4];
    }
    if (detailsShown)
    {
      sprites2[90].drawGlyph(Util.graphics, 21, Util.screenWidth >> 1, 91, 0);
      drawMessage();
    }
    layoutText(Util.getText(i8), 83, 140, 56, 20, 1);
    drawMessage();
    sprites2[9].drawGlyph(Util.graphics, 7, 88, 121, 0);
    drawNumber(stats[5], 33 + 118, 140, 3);

    boolean z = false;
    // The arrow at x 155 shows from selection 6 up, and the one at x 68 below 23; the arrow
    // sprite is drawn whenever either shows.
    if (cursorIndex >= 6)
    {
      sprites2[90].drawGlyph(Util.graphics, 3, 155, 43, 0);
      z = true;
    }
    if (cursorIndex < 23)
    {
      sprites2[90].drawGlyph(Util.graphics, 2, 68, 43, 0);
      z = true;
    }
    if (z)
    {
      initSprite(sprites[0]);
    }
    }

    // Region of a global map index, from regionSizes.
    private static int regionOf(int index)
    {
    int region = 0;
    while (region < regionSizes.length - 1 && index >= regionSizes[region]) {
      index -= regionSizes[region++];
    }
    return region;
    }

    private static String describeDate(int i1)
    {
    // On screen 7 the date is replaced by fixed text: 265 at stage 6, otherwise 1005.
    if (screenId == 7)
    {
      if (stage == 6) {
        return Util.getText(265);
      }
      return Util.getText(1005);
    }
    if ((i1 == 1) && (menuIndex == 3) && ((attrTable[menuIndex][1] == 3) || (attrTable[menuIndex][1] == 4))) {
      return Util.getText(663);
    }
    // The high bits of counters[10] (above the low 8) are subtracted from the day counter before
    // it is split into month and day.
    int i2 = stats[10] - (counters[10] >> 8);
    int i3 = monthOf(i2);
    int i4 = i2 % 365;

    // day within the month
    int i6 = 0;
    for (int i5 = 0; i5 < 12; i5++) {
      // Walks the month lengths: with 31 and 28, day-of-year 40 skips month 0 and lands on day 9
      // of month 1.
      if (i4 < monthDays[i5])
      {
        i6 = i4;
        break;
      }
      i4 -= monthDays[i5];
    }
    // Pads to two digits by prefixing 0 and keeping the last two characters: day 6 gives 06, while
    // 015 becomes 15.
    String str1 = new StringBuffer().append("0").append(i6 + 1).toString();
    return Util.getText(233 + i3) + " " + str1.substring(str1.length() - 2);
    }

    private static int monthOf(int i1)
    {
    // A negative counter stays negative after %, so it falls below monthDays[0] and returns
    // month 0.
    int i2 = i1 % 365;
    for (int i3 = 0; i3 < 12; i3++)
    {
      if (i2 < monthDays[i3]) {
        return i3;
      }
      i2 -= monthDays[i3];
    }
    // Reached only when the 12 lengths sum to less than the remaining day, which also maps to
    // month 0.
    return 0;
    }

    // days from the start of the year to the start of the given month
    private static int daysBefore(int i1, int i2)
    {
    // Only the first argument affects the result: a month of 2 returns monthDays[0] +
    // monthDays[1], and 0 returns 0.
    int i3 = 0;
    // A month above 12 reads past monthDays and throws ArrayIndexOutOfBoundsException.
    for (int i5 = 0; i5 < i1; i5++) {
      i3 += monthDays[i5];
    }
    return i3;
    }

/*
 * The direction of a vector, and the sound stop on leaving the hunting game.
 */

    /**
     * Direction of (dx, dy) in 256ths of a turn: 0 is +x, 64 is +y (screen down), 128 is -x and
     * 192 is -y. For example, (10, 10) gives 32. The angle inside an octant uses
     * atan(t) ~ t*pi/4 + 0.273*t*(1-t), rounded, so the result is within one unit.
     */
    private static int angleOf(int dx, int dy) {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // t is the smaller side over the larger one, in 1024ths.
        int t = ax >= ay ? (ay << 10) / ax : (ax << 10) / ay;
        int a = (32 * t + 11 * t * (1024 - t) / 1024 + 512) >> 10;
        if (ay > ax) {
            a = 64 - a;
        }
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    /**
     * Leaving the hunting game (screen 20) from the pause menu ends its play the way its own
     * ending does before the results: every sound is stopped.
     */
    private static void stopAllSounds() throws Exception {
        Sprite.flush();
    }
}
