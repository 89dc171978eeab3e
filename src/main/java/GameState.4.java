/*
 * Runs two per-frame state machines that share the stage counter, and keeps the sprite-sheet cache
 * in sprites2 in step with per-slot request bytes. runStageSetup spreads loading work over
 * successive calls and draws a progress bar. It switches screen once loading is done and a key is
 * read. updateStage2 does the same for a results screen, then plays scripted scenes, a timed
 * message roll and transitions until it resets the game. Callers never load or unload sheets
 * directly: they mark slots through setResourceState, and the work happens in the next
 * syncResources call, so a sheet may be used only after that call.
 */
import javax.microedition.lcdui.Canvas;

public final class GameState extends Util {
	private static boolean stateFlag;

	private static boolean active = true;

	private static Sprite[] sprites = new Sprite[25];

	/**
	 * Sheet cache indexed by resource slot 0..96; resourceFlags and resourceStates use the same
	 * index, so all three arrays must keep length 97.
	 */
	static SpriteSheet[] sprites2 = new SpriteSheet[97];

	private static byte[] resourceFlags = new byte[97];

	private static byte[] resourceStates = new byte[97];

	/**
	 * Step counter for both runStageSetup and updateStage2; each call does the work for the
	 * current value and usually advances it, so one step runs per frame.
	 */
	private static int stage;

	private static int cursorY;

	private static int cursorX;

	private static int phase;

	private static int mode;

	private static int frameTimer;

	static int flags;

	static int[] stats = new int[33];

	static int[][] bonusCounts = new int[9][3];

	static int scrollX;

	static int scrollY;

	private static int targetX;

	private static int targetY;

	private static int battleTurn;

	private static int[] chainCounts = new int[5];

	private static int itemIndex;

	private static int itemCount;

	private static byte[] data;

	static int direction;

	private static int cursorMax;

	private static int activeFlag;

	private static int buttonCode;

	private static int difficulty3;

	private static boolean bossDefeated;

	private static int animalBufferE;

	private int dragOffsetX = 0;

	private int dragOffsetY = 0;

	/**
	 * Per-index visibility flags built in updateStage2 stage 0 from bonusCounts; unlike most state
	 * here it is an instance field.
	 */
	private boolean[] inputHeld;

	private static String[] labels2;

	private static int animCounter;

	private static int bonusAmount;

	static int difficulty4;

	private static int playerIndex;

	private static int bonusCount;

	private static int bonusTimer;

	private static int score;

	private static boolean audioMuted;

	static int selectedItem;

	static int hoverItem;

	private static int queuedPage;

	private static int eventId;

	private static short[] glyphs;

	private static int baseY2;

	private static int lineHeight;

	static Actor[] actors;

	private static int firstActor;

	static int actorIndex;

	static int cursorY3;

	static int bonusPoints;

	private static int focusId;

	private static int pendingSubIndex;

	static int[] vars;

	private static int hoverSlot;

	static int actionId;

	private static boolean requestExit;

	private static boolean quitRequested;

	static int difficulty2;

	/**
	 * Each call handles one frame. Stages 0..3 do one setup job per frame, stage 4 waits for a
	 * key, stage 5 starts script 0, stage 6 plays it, and stage 7 waits for a confirm key. From
	 * stage 8 a message roll runs in which stage doubles as a tick counter. Several branches
	 * advance stage and fall straight into the next block in the same call.
	 */
	private void updateStage2() {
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
			inputHeld = new boolean[5];
			dragOffsetX = 0;
			dragOffsetY = 0;
			animCounter = 0;
			// Index i is visible unless bonusCounts[i][1] is 6. dragOffsetX then counts visible
			// entries among indices 2..4, so it ranges 0..3.
			for (int index = 0; index < 5; index++)
				inputHeld[index] = bonusCounts[index][1] != 6;
			for (int index = 2; index < 5; index++) {
				if (inputHeld[index])
					dragOffsetX++;
			}
			setLanguageIndex(1);
			drawHeader();
		} else if (stage == 1) {
			clearList();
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
			(labels2 = new String[8])[0] = Util.getString(47 + vars[16]);
			labels2[1] = new StringBuffer().append("").append(stats[10] - stats[11]).toString();
			labels2[2] = new StringBuffer().append("").append(stats[6]).toString();
			labels2[3] = new StringBuffer().append("").append(stats[32]).toString();
			int shownTotal = computeTotals()[1];
			labels2[4] = new StringBuffer().append("").append(shownTotal).append("/5").toString();
			for (int k = 0; k < 3; k++)
				labels2[k + 5] = new StringBuffer().append("").append(stats[k + 29]).toString();
			resetMenu();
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
			drawText(1, Util.getString(287), 110, 22, 17);
			drawText(1, Util.getString(27), Util.screenWidth << 1, 140, 17);
			if (stage == 4 && pollKeyAction() >= 0)
				stage++;
			return;
		}
		if (stage == 5) {
			loadScript(0);
			runScript();
			actorIndex = firstActor;
			// Walks the linked actor list through next until -1. The shared background is drawn
			// once, just before the first actor.
			while (actorIndex != -1) {
				if (actorIndex == firstActor)
					Sprite.drawAll(Util.graphics, 0, 0, 0);
				actors[actorIndex].update();
				actors[actorIndex].draw();
				actorIndex = actors[actorIndex].next;
			}
			int index = 11;
			setMenuState(11, 0);
			stage++;
		} else if (stage == 6) {
			buttonCode = pollKeyAction();
			if (!runScript()) {
				if (selectedItem == 1)
					loadScript(1);
				if (selectedItem == 0 && focusId == -1)
					startEvent(58, 1);
				// Only key codes 18, 5 and 11 count as a confirm; any other positive code is
				// ignored here.
				if (buttonCode > 0 && (buttonCode == 18 || buttonCode == 5 || buttonCode == 11))
					executeOps(1);
			}
			approachTarget();
			updateMode();
			actorIndex = firstActor;
			dragOffsetY = 0;
			while (actorIndex != -1) {
				// Sheet-4 and sheet-3 actors are hidden unless inputHeld[1] or inputHeld[0] is
				// set. Sheet-5 actors are drawn only for the first dragOffsetX of them in list
				// order: with dragOffsetX 2, the third and later are skipped. dragOffsetY is reset
				// above so the count starts fresh each frame.
				if (actors[actorIndex].sheetIndex == 4 && !inputHeld[1] || actors[actorIndex].sheetIndex == 3 && !inputHeld[0]) {
					actorIndex = actors[actorIndex].next;
				} else if (actors[actorIndex].sheetIndex == 5 && dragOffsetY++ >= dragOffsetX) {
					actorIndex = actors[actorIndex].next;
				} else {
					actors[actorIndex].update();
					if (actorIndex == firstActor)
						Sprite.drawAll(Util.graphics, 0, 0, 0);
					actors[actorIndex].draw();
					actorIndex = actors[actorIndex].next;
				}
			}
			if (focusId == -1) {
				fillGradientRect(Util.graphics, 0, 100, Util.screenWidth, 65, 15, 15773784, 0);
				sprites2[9].drawFrame(Util.graphics, 57, Util.screenWidth >> 1, Util.screenHeight - 23, 0, 0, 0);
				sprites2[9].drawFrame(Util.graphics, 14, Util.screenWidth >> 1, Util.screenHeight - 23, 0, 0, 0);
				sprites2[9].drawFrame(Util.graphics, 155, Util.screenWidth >> 1, Util.screenHeight - 23, 0, 0, 0);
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
				sprites2[9].drawFrame(Util.graphics, 12, Util.screenWidth >> 1, 98, 0, 0, 0);
				sprites2[9].drawFrame(Util.graphics, 13, Util.screenWidth >> 1, Util.screenHeight, 0, 0, 0);
				drawHud();
				sprites[22].x = 203;
				sprites[22].y = baseY2 + 22;
				initSprite(sprites[22]);
				if (sprites2[44] != null) {
					sprites2[44].setPalette(vars[1]);
					sprites2[44].applyPalette(vars[1]);
				}
				initSprite(sprites[11]);
			} else if (mode == 19) {
				fillGradientRect(Util.graphics, 0, 100, Util.screenWidth, 65, 15, 15773784, 0);
				sprites2[9].drawFrame(Util.graphics, 57, Util.screenWidth >> 1, Util.screenHeight - 23, 0, 0, 0);
				sprites2[9].drawFrame(Util.graphics, 14, Util.screenWidth >> 1, Util.screenHeight - 23, 0, 0, 0);
				sprites2[9].drawFrame(Util.graphics, 155, Util.screenWidth >> 1, Util.screenHeight - 23, 0, 0, 0);
				sprites2[63].drawFrame(Util.graphics, 13, Util.screenWidth >> 1, Util.screenHeight >> 1, 0, 0, 0);
				drawHud();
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
			drawMenu();
			drawText(1, Util.getString(28), Util.screenWidth >> 1, 225, 3);
			queueMenus(4, -1);
		}
		if (stage >= 8) {
			stage++;
			// stage keeps counting up from 8. Every 25 ticks, or each frame key 18 is held,
			// queuedPage advances by lineHeight and stage drops back to 8. When queuedPage reaches
			// glyphs[0], the next message is shown.
			if (itemIndex <= itemCount && (stage % 25 == 0 || Util.isKeyDown(18))) {
				// After the last message, the roll only waits; holding key 18 then ends the
				// sequence.
				if (itemIndex == itemCount) {
					if (Util.isKeyDown(18))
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
				quitRequested = true;
				if (ImageUtil.hasExtraContent()) {
					focusId = -1;
					hoverSlot = -1;
					Sprite.reset(0);
					clearTempVars();
					clearList();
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
					loadLayer(7);
					setScreen(26, 0);
					resetMenu();
				} else
					setScreen(4, 0);
				return;
			}
			updateTransition();
			// Actors are drawn 20 pixels lower. The matching translate back must run before the
			// letterbox bars, or they and the HUD would be offset.
			Util.graphics.translate(0, 20);
			actorIndex = firstActor;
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
			Util.fillBox(Util.graphics, 0, 0, Util.screenWidth, 50);
			Util.fillBox(Util.graphics, 0, Util.screenHeight - 50, Util.screenWidth, 50);
			if (bonusCount != 0) {
				Util.graphics.setColor(0);
				// bonusCount bits choose the overlay. Bit 1 or 2 gives a circle wipe sized by
				// playerIndex, and bit 4 or 8 gives two half-screen shutters offset by
				// playerIndex. Any other nonzero value blacks out the whole screen.
				if ((bonusCount & 1) == 0 && (bonusCount & 2) == 0) {
					if ((bonusCount & 4) == 0 && (bonusCount & 8) == 0)
						Util.fillBox(Util.graphics, 0, 0, Util.screenWidth, Util.screenHeight);
					else {
						Util.fillBox(Util.graphics, 0, -(Util.screenHeight >> 1) + playerIndex, Util.screenWidth, Util.screenHeight >> 1);
						Util.fillBox(Util.graphics, 0, Util.screenHeight - playerIndex, Util.screenWidth, Util.screenHeight >> 1);
					}
				} else
					Util.drawCircleWipe((Util.screenWidth >> 1) - 200, (Util.screenHeight >> 1) - 200 - 50, 400, 400, 90, playerIndex);
			}
			drawHud();
			drawCursor();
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
			resetStage();
			Sprite.reset(0);
		} else if (stage == 1) {
			setLanguageIndex(2);
			drawHeader();
		} else if (stage == 2) {
			clearList();
			loadStage(vars[46], false);
			if (vars[46] == 0)
				loadLayer(1);
			else
				loadLayer(2);
		} else if (stage == 3) {
			syncResources();
			// Sheets were just reloaded, so every actor's sprite is pointed at the current
			// sprites2 entry for its sheetIndex, and every shadow at sheet 43. Without this,
			// actors would keep references to disposed sheets.
			actorIndex = firstActor;
			while (actorIndex != -1) {
				if (actors[actorIndex].sprite != null)
					actors[actorIndex].sprite.sheet = sprites2[actors[actorIndex].sheetIndex];
				if (actors[actorIndex].shadow != null)
					actors[actorIndex].shadow.sheet = sprites2[43];
				actorIndex = actors[actorIndex].next;
			}
		} else if (stage == 4) {
			loadLayer(4);
			loadLayer(5);
		} else if (stage == 5)
			loadLayer(3);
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
				updateFlags();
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
			pushState(0, 0);
			int flag = 0;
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
							sprites2[res].freePalette(bit, -1);
						resourceStates[res] &= ~(1 << bit);
						resourceStates[res] &= ~(1 << bit + 4);
					}
				if ((resourceStates[res] & 0xf) == 0) {
					sprites2[res].dispose();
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
				if (sprites2[res].pixels == null)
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
							sprites2[res].buildFrames(bit, 0, sprites2[res].frameCount - 1 - 3, -1);
							sprites2[res].buildFrames(bit, sprites2[res].frameCount - 3 + bit, sprites2[res].frameCount - 3 + bit, -1);
						} else if (res == 7) {
							// Sheet 7 always builds frames 0..7. vars[15] 0, 1 or 2 adds the pair
							// 8-9, 10-11 or 12-13, and difficulty4 1 adds all three pairs.
							sprites2[res].buildFrames(bit, 0, 7, -1);
							if (difficulty4 == 1 || vars[15] == 0) {
								sprites2[res].buildFrames(bit, 8, 8, -1);
								sprites2[res].buildFrames(bit, 9, 9, -1);
							}
							if (difficulty4 == 1 || vars[15] == 1) {
								sprites2[res].buildFrames(bit, 10, 10, -1);
								sprites2[res].buildFrames(bit, 11, 11, -1);
							}
							if (difficulty4 == 1 || vars[15] == 2) {
								sprites2[res].buildFrames(bit, 12, 12, -1);
								sprites2[res].buildFrames(bit, 13, 13, -1);
							}
						} else if (res == 44) {
							// Sheet 44 builds frames 0..2 plus a set chosen by vars[1]: 3, 4, 8 or
							// 5, 6, 8 or 5, 6, 7.
							sprites2[res].buildFrames(bit, 0, 2, -1);
							if (vars[1] == 0) {
								sprites2[res].buildFrames(bit, 3, 3, -1);
								sprites2[res].buildFrames(bit, 4, 4, -1);
								sprites2[res].buildFrames(bit, 8, 8, -1);
							} else if (vars[1] == 1) {
								sprites2[res].buildFrames(bit, 5, 5, -1);
								sprites2[res].buildFrames(bit, 6, 6, -1);
								sprites2[res].buildFrames(bit, 8, 8, -1);
							} else if (vars[1] == 2) {
								sprites2[res].buildFrames(bit, 5, 5, -1);
								sprites2[res].buildFrames(bit, 6, 6, -1);
								sprites2[res].buildFrames(bit, 7, 7, -1);
							}
						} else
							sprites2[res].buildFrames(bit, 0, -1, -1);
						if ((resourceFlags[res] & 0x20) != 0)
							sprites2[res].applyPalette(bit);
					}
					resourceStates[res] |= (1 << bit);
					resourceStates[res] &= ~(1 << (bit + 4));
				}
			}
			// Flag 0x40 leaves the sheet uncompacted. Otherwise it is compacted and a garbage
			// collection is requested.
			if ((resourceFlags[res] & 0x40) == 0) {
				(sprites2[res]).compact(true);
				System.gc();
				Thread.yield();
			}
			// The slot ends in the loaded state with no pending request. The repaint and
			// serviceRepaints after each sheet let the screen update during a long load.
			resourceFlags[res] &= ~3;
			resourceFlags[res] |= 4;
			((Canvas) GameMidlet.canvas).repaint();
			((Canvas) GameMidlet.canvas).serviceRepaints();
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
		// The loaded bit 4 survives. States is overwritten as a whole, so the requested nibble
		// becomes mask and the loaded nibble becomes 0. For a fresh slot, state 1 with mask 1
		// gives flags 1 and states 0x10.
		resourceFlags[res] = (byte) (state | resourceFlags[res] & 4 | extra);
		resourceStates[res] = (byte) (mask << 4);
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
		sprite.update(Util.frameDelta);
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
}
