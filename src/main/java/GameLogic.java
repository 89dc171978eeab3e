/**
 * Advances and draws one step of the game according to gameMode, with every bit of shared state
 * kept in static fields inherited from GameScreen (flags2, stats, counters, cardInfo,
 * actionScript, actors and others). updateGameMode reads key presses through Engine and the entry
 * under each menu's cursor (actionScript[menu][cardInfo[menu][1]]) to switch sub-screens, open
 * dialogs, deliver or collect items and move the player actor. runScript interprets one line of
 * the current script at a time: condition opcodes gate each entry and action opcodes change the
 * shared arrays, call handleAction, change rooms or reload. handleAction carries out the numbered
 * actions called both from modes and from scripts; loadLevel rebuilds state from the save.
 * drawScreen renders a frame from the same mode, slot and flag fields that the logic leaves
 * behind.
 */
public final class GameLogic extends GameScreen {
	
	/**
	 * Handles the current gameMode for one call. Case 2 falls through into case 1 while the mode
	 * is still 1 or 2, and case 19 falls through into case 18. After the switch, effects update
	 * except in modes 12, 13 and 15, and blinkTimer counts down toward zero. Cases that return
	 * early skip both of those steps.
	 */
	static void updateGameMode() throws Exception {
		switch (gameMode) {
		case 0:
			// loadLevel sets flags2[42] to 0 for room types 5 and 7 and to 2 otherwise, which
			// picks slot 3 or slot 5 here; any other value keeps the previous activeSlot.
			if (flags2[42] == 0) {
				activeSlot = 3;
			} else if (flags2[42] == 2) {
				activeSlot = 5;
			}
			actionScript[5][1] = 23;
			actionScript[4][1] = 23;
			// -1 sets every bit of the enable mask, and the press test below checks bit (1 <<
			// cursor), so all entries of the active menu start enabled.
			cardInfo[activeSlot][2] = -1;
			showCardMenu(3, screenWidth >> 1, screenHeight - 42 - 23);
			cardInfo[3][1] = 3;
			bulletCount = counters[6][0];
			resetScroll();
			// With focusIndex 2, rooms from index 34 on go straight to the spawn point through
			// action 4 and the others open sub-screen 17 (walking); any other focus opens
			// sub-screen 1.
			if (focusIndex == 2) {
				if (cheatBonus >= 34) {
					handleAction(4);
				} else {
					setSubScreen(17);
				}
			} else {
				setSubScreen(1);
			}
			// The null test comes first, so enemyMoves is never indexed before it exists.
			if (enemyMoves != null && enemyMoves[cheatBonus][0][0] == 0
					&& roomData[cheatBonus][0] == stats[5]) {
				runScriptEvent();
			}
			break;
		case 2:
			handleMenuInput(focusedMenu);
			setSoftKeys(keySet == 1 ? 1 : 296, -1);
			// Focus 3 ignores confirm keys here; otherwise 18, 5 or 11 triggers the action code
			// stored for the focused menu's highlighted entry.
			if (focusIndex != 3 && (Engine.isPressed(18) || Engine.isPressed(5) || Engine.isPressed(11))) {
				switch (actionScript[focusedMenu][cardInfo[focusedMenu][1]]) {
				case 79:
					openDialog(39, 1);
					break;
				case 80:
					Engine.openResource("/6");
					// The section table is reloaded from resource "/6" every time this entry is
					// chosen; the stream must be closed again before any other resource is opened.
					sectionTable = (short[][]) Engine.readObject(61);
					Engine.closeResource();
					sectionIndex = cheatBonus + sectionTable[cheatBonus][4];
					clearKeys();
					// The forward scan stops at the next row with column 4 equal to zero, and the
					// backward scan then returns to the last zero row before it. Because no zero
					// row lies between the start and that stop, the pair lands on the nearest zero
					// row at or before the start (or -1 if there is none). Example: start 5 with
					// rows 6 and 7 nonzero and row 8 zero gives 8 forward, then 5 backward if row
					// 5 is zero.
					while (++sectionIndex < sectionTable.length && sectionTable[sectionIndex][4] != 0) {
					}
					if (sectionIndex >= 35) {
						sectionIndex = 35;
					}
					while (--sectionIndex > -1 && sectionTable[sectionIndex][4] != 0) {
					}
					if (sectionIndex < -1) {
						sectionIndex = -1;
					}
					setSubScreen(15);
					break;
				case 81:
					refreshItems();
					itemCount = 0;
					itemCursor = 0;
					// A first pass counts the items in states 1, 2 or 3 so that itemOrder can be
					// sized exactly, and a second pass fills it with their indices. When the count
					// is zero, itemOrder keeps whatever array it held before, and callers guard on
					// itemCount.
					for (int item = 0; item < itemStates.length; item++) {
						if (itemStates[item][0] == 1 || itemStates[item][0] == 2 || itemStates[item][0] == 3) {
							itemCount++;
						}
					}
					if (itemCount != 0) {
						itemOrder = new int[itemCount];
						itemCount = 0;
						for (int item = 0; item < itemStates.length; item++) {
							if (itemStates[item][0] == 1 || itemStates[item][0] == 2 || itemStates[item][0] == 3) {
								itemOrder[itemCount] = item;
								itemCount++;
							}
						}
					}
					if (itemCount > 0) {
						// Items in state 1 first, then higher second values within the same state
						for (int first = 0; first < itemOrder.length; first++) {
							for (int second = first + 1; second < itemOrder.length; second++) {
								if (itemStates[itemOrder[second]][0] == 1 && itemStates[itemOrder[first]][0] != 1
										|| itemStates[itemOrder[second]][0] == itemStates[itemOrder[first]][0]
										&& itemStates[itemOrder[first]][1] < itemStates[itemOrder[second]][1]) {
									int swap = itemOrder[first];
									itemOrder[first] = itemOrder[second];
									itemOrder[second] = swap;
								}
							}
						}
					}
					setSubScreen(18);
					break;
				case 82:
					// Once counters[6][0] has reached stats[3], sub-screen 19 opens instead of the
					// three stat changes.
					if (counters[6][0] >= stats[3]) {
						setSubScreen(19);
						break;
					}
					addStat(0, 25, 16);
					addStat(10, 1, 16);
					addStat(1, -10, -1);
					break;
				case 83:
					openDialog(21, 1);
					break;
				case 85:
					openDialog(22, 1);
					break;
				case 86:
					// flags2[7] is shown as tenths in drawScreen (25 reads "2.5"), so this entry
					// is refused with message 406 below that value.
					if (flags2[7] < 25) {
						showMessage(406, -1);
						break;
					}
					addStat(10, 1, 16);
					changeState(20, 0);
					break;
				case 87:
					openDialog(20, 1);
					break;
				case 88:
				case 89:
				case 90:
					// Entries 88 to 90 return to mode 2 only when no battle or event is in state 2
					// and focus is not 2.
					if (focusIndex != 2 && battleState != 2 && eventState != 2) {
						setMode(2, 0);
					}
					break;
				default:
					break;
				}
			}
			// Only modes 1 and 2 continue into the case 1 update below; an action that moved to
			// another mode ends here.
			if (gameMode != 2 && gameMode != 1) {
				break;
			}
		case 1:
			updateActors();
			if (battleState != 2 && eventState != 2) {
				// The panel for the active slot is rebuilt only on the first call after entering
				// mode 1 from another mode.
				if (gameMode == 1 && lastMode != gameMode) {
					showPanel(activeSlot, screenWidth >> 1, screenHeight - 42 - 23, true, 0, 0);
				}
				if (facing == -1) {
					drawFlags |= 2;
				}
				// 0x10 is the enable bit for entry 4 of menu 3 under the (1 << cursor) test, so
				// that entry can be chosen only while no script runs and no dialog is pending. A
				// mask that is already 0 stays 0.
				if (scriptId == -1 && pendingDialog == -1) {
					if (cardInfo[3][2] != 0) {
						cardInfo[3][2] |= 0x10;
					}
				} else {
					cardInfo[3][2] &= ~0x10;
				}
				// A true result from handleMenuInput means the selection moved. Sub-screen 6 then
				// runs for one call and hands over to 7 and then back to 1 once blinkTimer is 0.
				// Actions 22 and 23 pick tab 0, and 24 to 26 pick tabs 1 to 3; for example, 25
				// gives 25 - 24 + 1 = 2.
				if ((battleState != 5 || battleStep != 0) && battleState != 2 && handleMenuInput(activeSlot)) {
					setSubScreen(6);
					switch (actionScript[activeSlot][cardInfo[activeSlot][1]]) {
					case 22:
					case 23:
						selectTab(0, true);
						break;
					case 24:
					case 25:
					case 26:
						selectTab(actionScript[activeSlot][cardInfo[activeSlot][1]] - 24 + 1, true);
						break;
					default:
						break;
					}
				}
				drawFlags &= ~2;
				if (activeSlot == 4) {
					if (activeSlot == focusedMenu) {
						showText(71, screenWidth >> 1, 120, 93, 35, 0);
					} else if (focusedMenu == 9) {
						showText(72 + cardInfo[focusedMenu][1], screenWidth >> 1, 120, 93, 35, 0);
					}
				}
				if (gameMode != 2) {
					// While flags2[39] counts down, confirm in slot 3 cancels it and runs trigger
					// 2. Otherwise each call decrements it, and trigger 4 runs on the call that
					// reaches 0; a start value of 3 fires on the third call.
					if (flags2[4] == 1 || flags2[38] == 1 || flags2[39] != 0) {
						if ((Engine.isPressed(5) || Engine.isPressed(11)) && activeSlot == 3) {
							flags2[39] = 0;
							runScript(2);
							break;
						}
						if (flags2[39] > 0) {
							flags2[39]--;
							if (flags2[39] == 0) {
								runScript(4);
							}
						}
					}
					// Mode 3 sets inputDelay to 2, so after a shop exit the first decrement leaves
					// 1 and action 23 is ignored. The next call reaches 0 and accepts it.
					inputDelay--;
					int panelId = -1;
					// An entry fires only when its bit in the enable mask is set and a key is
					// pressed, or when autoInput has bit 1 without bit 2. Action 0 in room 0 sets
					// both bits, and bit 2 is cleared just after this test, so the automatic press
					// lands on the following call.
					if ((cardInfo[activeSlot][2] & 1 << cardInfo[activeSlot][1]) != 0
							&& (Engine.isPressed(1) || Engine.isPressed(8) || Engine.isPressed(5) || Engine.isPressed(11)
									|| (autoInput & 1) != 0 && (autoInput & 2) == 0)) {
						if ((autoInput & 1) != 0) {
							autoInput &= ~1;
						}
						switch (actionScript[activeSlot][cardInfo[activeSlot][1]]) {
						case 22:
							panelId = 10;
							redrawFlags |= 1;
							break;
						case 23:
							if (inputDelay > 0) {
								break;
							}
							if (activeSlot == 3) {
								panelId = 6;
								break;
							}
							// For action 23, slot 3 uses panel 6 and slot 4 uses panel 7. Slot 5
							// uses panel 8 in rooms of type 6 and panel 7 elsewhere, and any other
							// slot opens nothing.
							if (activeSlot != 4 && (activeSlot != 5 || roomData[cheatBonus][1] == 6)) {
								if (activeSlot == 5) {
									panelId = 8;
								}
								break;
							}
							panelId = 7;
							break;
						case 24:
							if (activeSlot == 5) {
								panelId = 28;
							}
							break;
						case 27:
							panelId = 9;
							break;
						case 28:
							if (!Engine.isPressed(5) && !Engine.isPressed(11)) {
								break;
							}
							collectItem(roomItems[cheatBonus][0]);
							break;
						default:
							break;
						}
						if (panelId != -1) {
							if (panelId == 6) {
								cursorX = 82;
							}
							// Panels 28 and 6, and panels 7 and 10 outside slot 4, are drawn 12
							// pixels lower than the rest.
							if (panelId != 28 && panelId != 6 && (panelId != 7 && panelId != 10 || activeSlot == 4)) {
								showPanel(panelId, cursorX, screenHeight - 42 - 23, true, sprites[9].getFrameHeight(51) + 2, 33);
							} else {
								showPanel(panelId, cursorX, screenHeight - 42 - 23 + 12, true, sprites[9].getFrameHeight(51) + 2, 33);
							}
							setSubScreen(2);
						}
					}
					if ((autoInput & 2) != 0) {
						autoInput &= ~2;
					}
					if (focusIndex == 0 && (activeSlot == 4 || activeSlot == 5)) {
						// Some rooms share the item list of an earlier room
						int room = cheatBonus;
						// Rooms 3, 10, 14, 15, 16, 21, 26 and 33 read the list of the room before
						// them, and room 11 reads room 9; for example, room 15 delivers items
						// stored for room 14. The same mapping is repeated in mode 17 and in
						// action 6.
						if (cheatBonus == 14 || cheatBonus == 16 || cheatBonus == 21 || cheatBonus == 3 || cheatBonus == 10
								|| cheatBonus == 15 || cheatBonus == 26 || cheatBonus == 33) {
							room = cheatBonus - 1;
						}
						if (cheatBonus == 11) {
							room = cheatBonus - 2;
						}
						for (int item = 0; item < itemData.length; item++) {
							if (itemData[item][3] == room && itemStates[item][0] == 1) {
								deliverItem(item);
							}
						}
					}
					// Entry 1 becomes action 28 (collect) while the room's first item is still in
					// state 0, and 23 otherwise; case 28 above collects that same
					// roomItems[cheatBonus][0].
					if (activeSlot == 4 || activeSlot == 5) {
						if (roomItems[cheatBonus][0] != -1 && itemStates[roomItems[cheatBonus][0]][0] == 0) {
							actionScript[activeSlot][1] = 28;
						} else {
							actionScript[activeSlot][1] = 23;
						}
					}
					setSoftKeys(keySet == 1 ? 8 : 303, -1);
					// The pause menu (sub-screen 12) cannot open while fade bits 4 or 8 are active
					// or while in mode 2.
					if ((Engine.isPressed(18) || Engine.anyKeyPressed) && gameMode != 2 && (fadeFlags & 4) == 0
							&& (fadeFlags & 8) == 0) {
						setSubScreen(12);
					}
				}
			}
			break;
		case 3: {
			int selection = 0;
			inputDelay = 2;
			if (shopEntry != -1) {
				setSoftKeys(keySet == 1 ? 1 : 296, -1);
				handleMenuInput(focusedMenu);
				// Each call removes half of the remaining offset, rounded up: 10 becomes 5, then
				// 2, then 1, then 0.
				slideOffset -= slideOffset + 1 >> 1;
				// The panel grows 88 pixels per 500 ms of frame time, in integer steps; a 50 ms
				// frame adds 88 * 50 / 500 = 8, and the width is capped at 88.
				panelWidth += 88 * Engine.frameTime / 500;
				if (panelWidth > 88) {
					panelWidth = 88;
				}
				if (!Engine.isPressed(5) && !Engine.isPressed(11) && !Engine.isPressed(18)) {
					break;
				}
				if (focusIndex == 2) {
					switch (actionScript[focusedMenu][cardInfo[focusedMenu][1]]) {
					// This return skips the updateEffects and blinkTimer steps after the switch
					// for this call.
					case 94:
						stats[19] = 0;
						stats[20] = 0;
						setSubScreen(17);
						openDialog(39, 1);
						if (flags2[4] == 2) {
							flags2[4] = 0;
						}
						return;
					case 95:
						setSubScreen(17);
						break;
					default:
						break;
					}
				}
				resultCode = 0;
				if (focusIndex == 0) {
				}
				break;
			}
			setSoftKeys(keySet == 1 ? 1 : 296, -1);
			if (!Engine.isPressed(5) && !Engine.isPressed(11) && !Engine.isPressed(18)) {
				break;
			}
			// resultCode becomes 1 only when script opcode 37 has raised noticeFlag since the last
			// confirm; the flag is cleared either way.
			resultCode = 0;
			if (noticeFlag != 0) {
				resultCode = 1;
			}
			noticeFlag = 0;
			break;
		}
		case 6:
			blinkTimer = 0;
			setSubScreen(7);
			break;
		case 7:
			// Mode 6 zeroes blinkTimer and moves to 7, and mode 7 returns to sub-screen 1 whenever
			// the timer is 0 at this point.
			if (blinkTimer == 0) {
				setSubScreen(1);
			}
			break;
		case 10:
			if (!Engine.isPressed(18) && !Engine.isPressed(5) && !Engine.isPressed(11)) {
				break;
			}
			setSubScreen(1);
			break;
		case 11: {
			int finished = 0;
			if (activeSlot == 4 || activeSlot == 5) {
				if (roomItems[cheatBonus][0] != -1 && itemStates[roomItems[cheatBonus][0]][0] == 0) {
					actionScript[activeSlot][1] = 28;
				} else {
					actionScript[activeSlot][1] = 23;
				}
			}
			// flags2[34] steps a portrait dialog through bit states. Bit 1 places the portrait
			// off-screen at -95 and moves on to bit 2, and bit 2 moves on to 4. Bit 4 holds the
			// portrait at x 23, 0x10 becomes 32, and 32 finishes after preloading sprites 46, 47,
			// 48 and 75. Mode 17 starts with 9: 9 becomes 10, then 12, confirm turns 12 into 16,
			// and 16 becomes 32 and then finishes.
			if ((flags2[34] & 1) != 0) {
				portraitX = -95;
				flags2[34] &= ~1;
				flags2[34] |= 2;
			} else if ((flags2[34] & 2) != 0) {
				flags2[34] &= ~2;
				flags2[34] |= 4;
			} else if ((flags2[34] & 0x10) != 0) {
				flags2[34] = 32;
			} else if ((flags2[34] & 4) != 0) {
				portraitX = 23;
			} else if ((flags2[34] & 0x20) != 0) {
				portraitX = -95;
				finished = 1;
				loadSprite(46, 2, 0, 1);
				finishLoading();
				loadSprite(47, 2, 0, 1);
				finishLoading();
				loadSprite(48, 2, 0, 1);
				finishLoading();
				loadSprite(75, 2, 0, 1);
				finishLoading();
			}
			if ((flags2[34] & 4) != 0) {
				layers[11].move(1, -1);
			}
			layers[11].setPosition(portraitX, 105);
			if (portraitPos[0] > 0 && portraitPos[1] > 0) {
				layers[12].setPosition(portraitPos[0], portraitPos[1]);
			}
			if (eventId == 205) {
				flashTimer = 1000;
				gainTimer = 1000;
				redrawFlags |= 1;
			}
			if (Engine.isPressed(5) || Engine.isPressed(11)) {
				// Confirm during the slide-in bits (1 or 2) jumps straight to bit 4. Once the
				// portrait is shown, it finishes directly, unless bit 8 is set, in which case it
				// routes through 16 and 32 first.
				if ((flags2[34] & 2) == 0 && (flags2[34] & 1) == 0) {
					if ((flags2[34] & 8) != 0 && (flags2[34] & 4) != 0) {
						flags2[34] = 0;
						flags2[34] = 16;
					} else {
						finished = 1;
					}
				} else {
					if ((flags2[34] & 2) != 0) {
						flags2[34] &= ~2;
					}
					if ((flags2[34] & 1) != 0) {
						flags2[34] &= ~1;
					}
					flags2[34] |= 4;
				}
			}
			updateLayers(-1, -1);
			if (finished == 0 && !skipRequested) {
				break;
			}
			// A skip request forces the 16 state so the next sequence starts from there, and the
			// request is consumed.
			if (skipRequested) {
				flags2[34] = 16;
				skipRequested = false;
			}
			// Negative portrait coordinates stop layer 12 from being placed here and drawn in
			// drawScreen, because both require values above 0.
			portraitPos[0] = -1;
			portraitPos[1] = -1;
			resultCode = 0;
			break;
		}
		case 12:
			// The sound is paused and the overlay flagged only on the first call of the pause
			// menu; step is nonzero afterwards.
			if (step == 0) {
				pauseSound();
				redrawFlags |= 2;
				step++;
			}
			setSoftKeys(keySet == 1 ? 1 : 296, -1);
			showPanel(29, screenWidth >> 1, 70, true, sprites[9].getFrameHeight(74) - 5, 17);
			handleMenuInput(focusedMenu);
			if (!Engine.isPressed(5) && !Engine.isPressed(11) && !Engine.isPressed(18)) {
				break;
			}
			switch (actionScript[focusedMenu][cardInfo[focusedMenu][1]]) {
			// Resuming restores the mode that was active before the pause and sets returnMode to
			// 15.
			case 113:
				pauseSound();
				setSubScreen(lastMode);
				redrawFlags |= 2;
				returnMode = 15;
				break;
			case 115:
			case 116:
				showPanel(11, screenWidth >> 1, 70, true, sprites[9].getFrameHeight(74) - 5, 17);
				// Entries 115 and 116 open the confirmation screen 13 with its cursor on entry 1;
				// mode 13 later reads which of the two was highlighted in menu 29.
				cardInfo[focusedMenu][1] = 1;
				setSubScreen(lastMode);
				setSubScreen(13);
				break;
			case 119:
				changeState(7, 0);
				cardInfo[focusedMenu][1] = 0;
				return;
			case 120:
				// The 20 ms sleeps around pausing and replaying give the sound toggle time to
				// settle. An interrupt during the sleeps is only printed, and the toggle still
				// completes.
				soundOn = !soundOn;
				pauseSound();
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				playSound(1, 2, 1);
				try {
					Thread.sleep(20L);
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			case 121:
				vibrationOn = !vibrationOn;
				break;
			default:
				break;
			}
			break;
		case 13:
			if (step == 0) {
				redrawFlags |= 2;
				step++;
			}
			handleMenuInput(focusedMenu);
			if (!Engine.isPressed(5) && !Engine.isPressed(11) && !Engine.isPressed(18)) {
				break;
			}
			switch (actionScript[focusedMenu][cardInfo[focusedMenu][1]]) {
			case 94:
				// Confirming acts on the entry that led here in menu 29: 115 changes to state 4
				// and 116 to state -1. Entry 95 goes back to the pause menu with its cursor reset
				// to 0.
				if (actionScript[29][cardInfo[29][1]] == 115) {
					changeState(4, 0);
					break;
				}
				if (actionScript[29][cardInfo[29][1]] == 116) {
					changeState(-1, 0);
				}
				break;
			case 95:
				setSubScreen(lastMode);
				setSubScreen(12);
				showPanel(29, screenWidth >> 1, 70, true, sprites[9].getFrameHeight(74) - 5, 17);
				cardInfo[focusedMenu][1] = 0;
				break;
			default:
				break;
			}
			break;
		case 15:
			if (Engine.anyKeyPressed) {
				playSound(0, 1, -1);
			}
			setSoftKeys(-1, keySet == 1 ? 2 : 297);
			// Keys 3 and 10 step forward to the next row whose column 4 is zero, capped at 34.
			// Keys 4 and 12 step back to the previous such row, stopping at -1. Key 19 restores
			// the start index and leaves the map.
			if (!Engine.isPressed(3) && !Engine.isPressed(10)) {
				if (!Engine.isPressed(4) && !Engine.isPressed(12)) {
					if (Engine.isPressed(19)) {
						setSoftKeys(keySet == 1 ? 8 : 303, -1);
						sectionIndex = cheatBonus + sectionTable[cheatBonus][4];
						setSubScreen(1);
					}
					break;
				}
				while (--sectionIndex > -1 && sectionTable[sectionIndex][4] != 0) {
				}
				if (sectionIndex < -1) {
					sectionIndex = -1;
				}
				break;
			}
			while (++sectionIndex < sectionTable.length && sectionTable[sectionIndex][4] != 0) {
			}
			if (sectionIndex >= 34) {
				sectionIndex = 34;
			}
			break;
		case 16:
			if (step == 0) {
				// available collects the offsets 0 to 5 of the nonzero stats 13 to 18. Up to four
				// distinct offsets are then drawn, and any remaining picks are 0. Example: only
				// stats 13 and 16 nonzero gives available [0, 3], picks 0 and 1 are 0 and 3 in
				// random order, and picks 2 and 3 are 0.
				int[] available = new int[6];
				int availableCount = 0;
				for (int index = 13; index <= 18; index++) {
					if (stats[index] != 0) {
						available[availableCount++] = index - 13;
					}
				}
				// Pick up to four different entries at random
				for (int pick = 0; pick < 4; pick++) {
					if (pick >= availableCount) {
						bonusPicks[pick] = 0;
					} else {
						int previous;
						// The draw repeats until no earlier pick holds the same value; because
						// pick is below availableCount, an unused offset always remains to be
						// drawn.
						do {
							bonusPicks[pick] = (byte) available[Engine.random(0, availableCount)];
							for (previous = 0; previous < pick && bonusPicks[pick] != bonusPicks[previous]; previous++) {
							}
						} while (previous != pick);
					}
				}
				timer = 10;
				clearKeys();
				step++;
			} else if (step == 1 && timer == 0) {
				if (Engine.isPressed(5) || Engine.isPressed(11) || Engine.isPressed(18)) {
					timer = 10;
					step++;
				}
			} else if (step == 2 && timer == 0) {
				resultCode = 0;
				runScript(6);
			}
			setSoftKeys(keySet == 1 ? 1 : 296, -1);
			redrawFlags |= 1;
			break;
		case 17: {
			int nextMode = -1;
			// Actor slots 5 and 6 get flag 0x40 when the room still has an uncollected item whose
			// column 4 lies in 1 to 6; the confirm handling below uses that flag to collect.
			for (int slot = 0; slot < roomItems[cheatBonus].length; slot++) {
				if (roomItems[cheatBonus][slot] != -1 && itemStates[roomItems[cheatBonus][slot]][0] == 0
						&& itemData[roomItems[cheatBonus][slot]][4] >= 1 && itemData[roomItems[cheatBonus][slot]][4] <= 6) {
					actors[actorSlots[5]].flags |= 0x40;
					actors[actorSlots[6]].flags |= 0x40;
				}
			}
			updateActors();
			// Kind 0 shows a movement hint. Kinds 5 and 6 take their text from the variant of the
			// actor in that slot, and all other kinds use text 417 + kind - 1; kind 3, for
			// example, shows text 419.
			if (actors[actorSlots[0]].kind == 0) {
				showTextString(new StringBuffer().append("4 , 6 : ").append(Engine.getText(350)).toString(),
						screenWidth >> 1, 125, 93, 35, 1);
			} else {
				if (actors[actorSlots[0]].kind != 5 && actors[actorSlots[0]].kind != 6) {
					showTextString(new StringBuffer().append(" 5 : ").append(Engine.getText(417 + actors[actorSlots[0]].kind - 1))
							.toString(), screenWidth >> 1, 125, 93, 35, 1);
				} else {
					int kind = actors[actorSlots[0]].kind;
					showTextString(new StringBuffer().append(" 5 : ").append(Engine.getText(426 + (actors[actorSlots[kind]].variant - 1)))
							.toString(), screenWidth >> 1, 125, 93, 35, 1);
				}
				int kind = actors[actorSlots[0]].kind;
				if (Engine.isPressed(5) || Engine.isPressed(11)) {
					int handled = 0;
					switch (kind) {
					case 1:
						// Kind 1 opens dialog 38 once per 0x80 mark, and the mark is cleared after
						// use.
						if ((actors[actorSlots[kind]].flags & 0x80) != 0) {
							flags2[4] = 0;
							openDialog(38, 1);
							actors[actorSlots[kind]].flags &= ~0x80;
						}
						break;
					case 2:
					case 5:
					case 6: {
						// Slots 2, 5 and 6 first deliver pending items (0x80) whose column 5
						// matches the actor's variant, then collect room items (0x40) whose column
						// 4 matches it. Only when neither mark is set does the portrait dialog
						// open.
						if ((actors[actorSlots[kind]].flags & 0x80) != 0) {
							int room = cheatBonus;
							if (cheatBonus == 14 || cheatBonus == 16 || cheatBonus == 21 || cheatBonus == 3 || cheatBonus == 10
									|| cheatBonus == 15 || cheatBonus == 26 || cheatBonus == 33) {
								room = cheatBonus - 1;
							}
							if (cheatBonus == 11) {
								room = cheatBonus - 2;
							}
							for (int item = 0; item < itemData.length; item++) {
								if (itemData[item][3] == room && itemStates[item][0] == 1
										&& actors[actorSlots[kind]].variant == itemData[item][5]) {
									deliverItem(item);
									actors[actorSlots[kind]].flags &= ~0x80;
								}
							}
							break;
						}
						if ((actors[actorSlots[kind]].flags & 0x40) != 0) {
							for (int slot = 0; slot < roomItems[cheatBonus].length; slot++) {
								byte itemId = roomItems[cheatBonus][slot];
								if (itemId != -1 && actors[actorSlots[kind]].variant == itemData[itemId][4]) {
									collectItem(itemId);
									actors[actorSlots[kind]].flags &= ~0x40;
								}
							}
							break;
						}
						setSubScreen(11);
						// Kind 2 uses portrait 0, and kinds 5 and 6 use portrait 3. The text is
						// dialogBase indexed by the number of type 6 rooms up to the current one,
						// less one, plus portrait / 3, so kinds 5 and 6 read the next text after
						// kind 2. The value 9 starts the flags2[34] sequence of mode 11.
						int portrait = actors[actorSlots[0]].kind - 2;
						if (kind == 5 || kind == 6) {
							portrait = 3;
						}
						int sectionCount = 0;
						for (int room = 0; room <= cheatBonus; room++) {
							if (roomData[room][1] == 6) {
								sectionCount++;
							}
						}
						sectionCount--;
						if (sprites[46] == null && portrait == 0) {
							loadSprite(46, 1, 0, 1);
							finishLoading();
						}
						if (sprites[75] == null && portrait >= 1 && portrait <= 6) {
							loadSprite(75, 1, 0, 1);
							finishLoading();
						}
						if (kind != 5 && kind != 6) {
							attachSprite(layers[11], 46 + portrait, 0, -95, 105);
						} else {
							attachSprite(layers[11], 75, 0, -95, 105);
						}
						showText(dialogBase[sectionCount] + portrait / 3, screenWidth >> 1, 35, 122, 95, 0);
						setMode(4, -1);
						playSound(0, 2, 1);
						flags2[34] = 9;
						break;
					}
					case 7:
						// Actor coordinates are fixed point with 8 fraction bits, so shifting
						// right by 8 gives the pixel x handed to state 10.
						targetX = actors[actorSlots[0]].coords[0][0] >> 8;
						changeState(10, 0);
						break;
					case 8: {
						// Each ratio counts whole quarters of a maximum: with stats[2] = 100, a
						// quarter is 25, so stats[1] = 40 gives 1. The message depends on which
						// ratios equal exactly 1, and setting nextMode keeps the pause key check
						// below from firing this call.
						int healthQuarter = stats[1] / (stats[2] >> 2);
						int ammoQuarter = counters[6][0] / (stats[3] >> 2);
						int messageId;
						if (healthQuarter == 1 && ammoQuarter == 1) {
							messageId = 432;
						} else if (healthQuarter == 1) {
							messageId = 433;
						} else if (ammoQuarter == 1) {
							messageId = 434;
						} else {
							messageId = 435;
						}
						showMessage(messageId, 11);
						nextMode = 11;
						cardInfo[focusedMenu][1] = 1;
						flags2[4] = 0;
						break;
					}
					default:
						break;
					}
				}
			}
			if (actors[actorSlots[0]] != null && actors[actorSlots[0]].state != 12) {
				if (gameMode == 17 && (Engine.isHeld(3) || Engine.isHeld(10) || Engine.isHeld(4) || Engine.isHeld(12))) {
					// 1280 is 5 pixels in 8-bit fixed point. The sign follows facing and is
					// flipped again for keys 3 and 10. The x coordinate is clamped to 0 through
					// twice the screen width; with a 240-pixel screen, that is 0 to 480 pixels.
					int delta = 1280;
					if (facing == -1) {
						delta = -1280;
					}
					if (Engine.isHeld(3) || Engine.isHeld(10)) {
						delta *= -1;
					}
					if (actors[actorSlots[0]].coords[0][0] >= 0 && actors[actorSlots[0]].coords[0][0] <= screenWidth * 2 << 8) {
						actors[actorSlots[0]].coords[0][0] += delta;
						if (delta < 0 && facing == -1 || delta >= 0 && facing == 1) {
							actors[actorSlots[0]].animation.setAction(2);
						} else {
							actors[actorSlots[0]].animation.setAction(0);
						}
						if (actors[actorSlots[0]].coords[0][0] < 0) {
							actors[actorSlots[0]].coords[0][0] = 0;
						} else if (actors[actorSlots[0]].coords[0][0] > screenWidth * 2 << 8) {
							actors[actorSlots[0]].coords[0][0] = screenWidth * 2 << 8;
						}
					}
					// The camera keeps the player centred, clamped to 0 through one screen width,
					// and the camera target and speed are zeroed so that nothing pulls it
					// elsewhere.
					cameraX = actors[actorSlots[0]].coords[0][0] - (screenWidth >> 1 << 8);
					if (cameraX < 0) {
						cameraX = 0;
						cameraTargetX = 0;
					} else if (cameraX > screenWidth << 8) {
						cameraTargetX = cameraX = screenWidth << 8;
					}
					cameraSpeed = 0;
					targetX = -1;
					// Actor state is 3 while a direction key is held and 2 otherwise; an actor in
					// state 12, set by script opcode 36, is left alone.
					actors[actorSlots[0]].state = 3;
				} else {
					actors[actorSlots[0]].state = 2;
				}
			}
			if ((Engine.isPressed(18) || Engine.anyKeyPressed) && nextMode == -1 && gameMode != 11) {
				setSubScreen(12);
			}
			setSoftKeys(keySet == 1 ? 8 : 303, -1);
			break;
		}
		case 19:
			if (step == 0) {
				// Mode 19 sets step nonzero before falling into mode 18, so the item list's
				// initialization below never runs from here and the list keeps its earlier cursor
				// and text.
				setSoftKeys(-1, keySet == 1 ? 2 : 297);
				step++;
			}
			if (Engine.isPressed(19)) {
				setSubScreen(1);
				setSoftKeys(keySet == 1 ? 8 : 303, -1);
			}
		case 18:
			if (Engine.anyKeyPressed) {
				playSound(0, 1, -1);
			}
			if (step == 0) {
				itemCursor = 0;
				itemHint = "";
				// Item text ids are 226 plus the item index, and text 480 is shown when no item
				// qualified in the list built by entry 81.
				if (itemCount != 0) {
					showTextString(Engine.getText(226 + itemOrder[itemCursor]), screenWidth >> 1, 52, 80, 25, 0);
				} else {
					showTextString(Engine.getText(480), screenWidth >> 1, 52, 80, 25, 0);
				}
				setSoftKeys(-1, keySet == 1 ? 2 : 297);
				step++;
			}
			if (Engine.isPressed(19)) {
				setSubScreen(1);
				setSoftKeys(keySet == 1 ? 8 : 303, -1);
			} else if (itemCount != 0 && (Engine.isPressed(3) || Engine.isPressed(10) || Engine.isPressed(4) || Engine.isPressed(12))) {
				if (!Engine.isPressed(3) && !Engine.isPressed(10)) {
					if (Engine.isPressed(4) || Engine.isPressed(12)) {
						itemCursor++;
						if (itemCursor > itemCount - 1) {
							itemCursor = 0;
						}
					}
				} else {
					itemCursor--;
					if (itemCursor < 0) {
						itemCursor = itemCount - 1;
					}
				}
				showTextString(Engine.getText(226 + itemOrder[itemCursor]), screenWidth >> 1, 52, 80, 25, 0);
			}
			if (itemCount != 0) {
				// Items in state 2 or 3 always get a hint. Items in state 1 get one only when
				// column 0 is 1; otherwise the previous hint text stays.
				if (itemStates[itemOrder[itemCursor]][0] == 1) {
					switch (itemData[itemOrder[itemCursor]][0]) {
					case 1:
						itemHint = Engine.getText(478);
						break;
					default:
						break;
					}
					break;
				}
				if (itemStates[itemOrder[itemCursor]][0] == 2) {
					itemHint = Engine.getText(477);
					break;
				}
				if (itemStates[itemOrder[itemCursor]][0] == 3) {
					itemHint = Engine.getText(462);
				}
				break;
			}
			itemHint = "";
			break;
		default:
			break;
		}
		if (gameMode != 12 && gameMode != 13 && gameMode != 15) {
			updateEffects();
		}
		if (blinkTimer > 0) {
			blinkTimer--;
		}
	}

	/**
	 * Runs one line of the current script and returns false only when no script is active.
	 * scriptLine is advanced before reading, so jumps store the target minus one. Each entry
	 * starts with a flags word; bit 2 adds a menu choice that must equal the cursor of menu
	 * flags2[17], and entries without bit 2 always run. Trigger 0 evaluates conditions only and
	 * returns from the first entry that passes its menu filter. Other triggers run every matching
	 * entry, then apply the deferred item, dialog, repeat, end-of-script and reload steps.
	 */
	static boolean runScript(int trigger) throws Exception {
		if (scriptId == -1) {
			return false;
		}
		scriptLine++;
		int menuId = flags2[17];
		// flags2[16] is cleared on every call, so it holds a menu id only if opcode 17 sets it
		// during this line; action 3 and the next call's menu choice depend on it.
		flags2[16] = -1;
		int itemsChanged = 0;
		int questDialog = 0;
		int conditionMet = 1;
		int repeat = 0;
		int reload = 0;
		int line = scriptLine;
		for (int entry = 0; entry < scripts[scriptId][line].length; entry++) {
			scriptPos = 0;
			short entryFlags;
			short menuChoice;
			if (((entryFlags = scripts[scriptId][line][entry][scriptPos++]) & 2) == 0
					|| (menuChoice = scripts[scriptId][line][entry][scriptPos++]) == cardInfo[menuId][1]) {
				int[] args = new int[5];
				while (scriptPos < scripts[scriptId][line][entry].length) {
					args[0] = scripts[scriptId][line][entry][scriptPos++];
					// opcodeArgs[op][0] is the argument count and [1] the index of the one
					// argument that may vary with the menu choice.
					for (int argIndex = 0; argIndex < opcodeArgs[args[0]][0]; argIndex++) {
						if (argIndex == opcodeArgs[args[0]][1]) {
							// Argument that may depend on the chosen menu entry
							int offset = 0;
							int stride = 1;
							// With entry flag 1, action opcodes store one value per menu option
							// and pick the one at the cursor, then skip all of them. Flag 4
							// doubles both, storing (low, range) pairs and drawing a random value
							// from each pair. Example: cursor 1 with three options under flags 1
							// and 4 reads the pair at offset 2 and advances 6.
							if ((entryFlags & 1) != 0 && args[0] >= 17) {
								offset = cardInfo[menuId][1];
								stride = cardInfo[menuId][0];
							}
							if ((entryFlags & 4) != 0 && args[0] >= 17) {
								offset *= 2;
								stride *= 2;
							}
							args[1 + argIndex] = scripts[scriptId][line][entry][scriptPos + offset];
							// For opcode 17 on flags 21 to 25, an argument whose valueIndex is 123
							// is scaled by stats 0 to 4 instead of holding a plain number.
							if (valueIndex(args[1 + argIndex]) == 123 && args[0] == 17 && args[1] >= 21 && args[1] <= 25) {
								args[1 + argIndex] = valueFactor(args[1 + argIndex]) * stats[args[1] - 21];
							}
							if ((entryFlags & 4) != 0 && args[0] >= 17) {
								short range = scripts[scriptId][line][entry][scriptPos + offset + 1];
								args[1 + argIndex] = Engine.random(args[1 + argIndex], range + 1);
							}
							scriptPos += stride;
						} else {
							args[1 + argIndex] = scripts[scriptId][line][entry][scriptPos++];
						}
						// Bits 8 << argIndex of the entry flags mark arguments that are read from
						// flags2: valueIndex selects the slot and valueFactor the multiplier.
						if (args[0] >= 17 && (entryFlags & 8 << argIndex) != 0) {
							args[1 + argIndex] = valueFactor(args[1 + argIndex]) * flags2[valueIndex(args[1 + argIndex])];
						}
					}
					// Opcodes from 17 on are actions, below are conditions
					if (trigger == 0 && args[0] >= 17) {
						continue;
					}
					conditionMet = 1;
					execute: {
						switch (args[0]) {
						case 0:
							if (eventState == 2) {
								conditionMet = 0;
							}
							break execute;
						case 1:
						case 2:
						case 3:
						case 4:
							// Opcodes 1 to 4 pass when the left side is equal, different, smaller,
							// or at least as large, respectively. A left side of -4 compares the
							// trigger itself; left side 8 compares two flags with each other, and
							// anything else compares a flag with a constant.
							if (args[1] == -4) {
								args[1] = trigger;
							} else if (args[1] == 8) {
								args[1] = flags2[args[1]];
								args[2] = flags2[args[2]];
							} else {
								args[1] = flags2[args[1]];
							}
							if (args[0] == 1 && args[1] != args[2] || args[0] == 2 && args[1] == args[2]
									|| args[0] == 3 && args[1] >= args[2] || args[0] == 4 && args[1] < args[2]) {
								conditionMet = 0;
							}
							break execute;
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							if (args[2] == -9) {
								args[2] = valueIndex(flags2[27]);
							}
							// Opcodes 5 to 9 pass when stats[a] is below, at most, above, at
							// least, or equal to the value; a value of -9 reads it from
							// flags2[27].
							if (args[0] == 5 && stats[args[1]] >= args[2] || args[0] == 6 && stats[args[1]] > args[2]
									|| args[0] == 7 && stats[args[1]] <= args[2] || args[0] == 8 && stats[args[1]] < args[2]
									|| args[0] == 9 && stats[args[1]] != args[2]) {
								conditionMet = 0;
							}
							break execute;
						case 10:
							// With -3 as the member, the entry always fails, but first the number
							// of the first party member (8 to 12) whose counter is below the limit
							// is recorded in flags2[0].
							if (args[3] == -3) {
								for (int member = 8; member <= 12; member++) {
									if (counters[member - 8][args[1]] < args[2]) {
										flags2[0] = member;
										break;
									}
								}
								conditionMet = 0;
								break execute;
							}
							if (counters[args[3] - 8][args[1]] >= args[2]) {
								conditionMet = 0;
							}
							break execute;
						case 11:
						case 12: {
							int first = 9;
							if (args[0] == 11) {
								first = 10;
							}
							int member;
							// Opcode 11 scans members 10 to 12 and opcode 12 scans 9 to 12; the
							// condition fails only when every scanned member has counter column 1
							// equal to 6.
							for (member = first; member <= 12 && counters[member - 8][1] == 6; member++) {
							}
							if (member > 12) {
								conditionMet = 0;
								break execute;
							}
							conditionMet = 1;
							break execute;
						}
						case 13:
							if (roomInfo[2] == -1) {
								conditionMet = 0;
							}
							break execute;
						case 14:
							if (roomInfo[2] != -1) {
								conditionMet = 0;
							}
							break execute;
						case 15:
							if (cheatBonus != args[1]) {
								conditionMet = 0;
							}
							break execute;
						case 16:
							if (roomData[cheatBonus][1] != args[1]) {
								conditionMet = 0;
							}
							break execute;
						case 17:
							// Codes -1 and -6 for flag 0, -7 for flag 14 and -8 for flag 16 pull
							// their values from resolveValue and roomInfo instead of using the
							// literal.
							if (args[1] == 0 && (args[2] == -1 || args[2] == -6)) {
								flags2[args[1]] = resolveValue(args[2]);
							} else if (args[1] == 14 && args[2] == -7) {
								flags2[args[1]] = roomInfo[4];
							} else if (args[1] == 16 && args[2] == -8) {
								flags2[args[1]] = roomInfo[5];
							} else {
								flags2[args[1]] = args[2];
							}
							if (args[1] >= 36 && args[1] <= 37) {
								portraitPos[args[1] - 36] = args[2];
								break execute;
							}
							if (args[1] == 14) {
								// The value 127 for flag 14 draws flags2[2] and flags2[3], and the
								// latter is a multiple of 5 that is doubled when flags2[2] is 0.
								// Any write to flag 14 schedules onItemsChanged after the line.
								if (args[2] == 127) {
									flags2[2] = Engine.random(0, 9);
									flags2[3] = Engine.random(1, 4) * 5;
									if (flags2[2] == 0) {
										flags2[3] <<= 1;
									}
								}
								itemsChanged = 1;
								break execute;
							}
							if (args[1] == 35) {
								questDialog = 1;
								break execute;
							}
							if (args[1] == 40) {
								System.out.println("___________ DIALOG_EVENT_INGAME is removed ____________");
								break execute;
							}
							if (args[1] == 16) {
								// Writing flag 16 also copies it into flag 17, so the next line's
								// menu-choice filter reads the menu named here.
								flags2[17] = flags2[16];
								break execute;
							}
							if (args[1] >= 21 && args[1] <= 25) {
								addStat(args[1] - 21, args[2], 16);
								break execute;
							}
							if (args[1] == 45) {
							}
							break execute;
						case 18:
							stats[args[1]] = args[2];
							break execute;
						case 19:
							addStat(args[1], args[2], 32);
							// Adding to stat 10 also costs stat 1 twice the amount times stats[9],
							// plus one when flags2[4] is 2: an amount of 3 with stats[9] = 2 and
							// flags2[4] = 2 removes 18.
							if (args[1] == 10) {
								bonusTimer = 2000;
								redrawFlags |= 1;
								int multiplier = stats[9];
								if (flags2[4] == 2) {
									multiplier++;
								}
								addStat(1, -args[2] * 2 * multiplier, 32);
							}
							break execute;
						case 20:
						case 21: {
							int from;
							int to;
							// Member -2 applies the change to all party members 8 to 12. Opcode 21
							// on member 14 (counters[6]) also starts the gain display, for 5000
							// when the amount is negative and 1000 otherwise.
							if (args[3] == -2) {
								from = 8;
								to = 12;
							} else {
								from = args[3];
								to = args[3];
							}
							if (args[0] == 21 && from == 14) {
								gainTimer = args[2] < 0 ? 5000 : 1000;
							}
							for (int member = from; member <= to; member++) {
								if (args[0] == 20) {
									counters[member - 8][args[1]] = args[2];
								} else {
									counters[member - 8][args[1]] += args[2];
								}
							}
							break execute;
						}
						case 22:
							setMode(args[1], 0);
							if (args[1] == 3) {
								if (stats[7] == 0) {
									selectTab(stats[8], false);
								}
								cardInfo[3][1] = (byte) (3 - stats[7]);
								break execute;
							}
							if (args[1] == 1) {
								selectTab(0, false);
								cardInfo[3][1] = (byte) (3 - stats[7]);
							}
							break execute;
						case 23:
							changeState(args[1], 0);
							break execute;
						case 24:
							actors[partySlots[args[1]]].state = args[2];
							break execute;
						case 25:
							// -1 jumps to the last line, which ends the script in the checks after
							// the loop; other targets are stored one lower because the next call
							// increments first.
							if (args[1] == -1) {
								scriptLine = scripts[scriptId].length - 1;
								break execute;
							}
							scriptLine = args[1] - 1;
							break execute;
						case 26:
							if (args[1] == -1) {
								endScene();
								break execute;
							}
							if (args[1] == -5) {
								// -5 reads the destination from column 2 of the current room's
								// roomData, and the destination is recorded in flags2[43] before
								// entering.
								args[1] = roomData[cheatBonus][2];
							}
							flags2[43] = args[1];
							enterRoom(args[1]);
							break execute;
						case 27:
							// Action 12 is not run here but deferred to the reload after the loop,
							// so the rest of the line still runs on the current level.
							if (args[1] == 12) {
								reload = 1;
								break execute;
							}
							handleAction(args[1]);
							break execute;
						case 28:
							startFade(args[1], args[2], 0, 0, args[3], args[4]);
							break execute;
						case 29:
							try {
								if (args[1] == -1) {
									stopSound();
								}
								playSound(1, args[1], 1);
								break execute;
							} catch (Exception e) {
								break execute;
							}
						case 30:
							setEffect(args[1], args[2], args[3]);
							break execute;
						case 31:
							clearDialog();
							setMode(7, 0);
							break execute;
						case 32:
							repeat = 1;
							break execute;
						case 33:
							queueState(16, 0);
							resultCode = -1;
							break execute;
						case 34:
							cardInfo[args[1]][2] &= ~args[2];
							break execute;
						case 35:
							cardInfo[args[1]][2] |= args[2];
							break execute;
						case 36:
							if (focusIndex == 2) {
								actors[actorSlots[0]].state = 12;
							}
							break execute;
						case 37:
							// Opcodes 37 and 38 use a plain break, which leaves only the switch.
							// They are the only ones that reach the actor flag step below, which
							// ORs args[2] into the flags of actor slot args[1] when focus is 2.
							if (args[1] == 0) {
								if (hintShown == 0 && cheatBonus >= 1) {
									hintShown = 1;
								}
								showHint();
								noticeFlag = 1;
								break;
							}
							reload = 1;
							break;
						case 38:
							break;
						default:
							break execute;
						}
						if (focusIndex == 2) {
							actors[actorSlots[args[1]]].flags |= args[2];
						}
					}
					// A failed condition stops the rest of this entry; later entries on the line
					// are still tried.
					if (conditionMet == 0) {
						break;
					}
				}
				if (trigger == 0) {
					if (conditionMet != 0) {
						return true;
					}
					return false;
				}
			}
		}
		if (itemsChanged != 0) {
			onItemsChanged();
		}
		if (questDialog != 0) {
			showQuestDialog();
		}
		if (repeat != 0) {
			runScript(3);
		}
		// Reaching the last line clears scriptId so that later calls return false. It also
		// switches to mode 8 when stat 10 or 1 has pending display changes in battle state 3.
		if (scriptId != -1 && scriptLine == scripts[scriptId].length - 1) {
			scriptId = -1;
			if ((displayedStats[10] != 0 || displayedStats[1] != 0) && battleState == 3) {
				setMode(8, 0);
			}
			startFade(0, 16, 0, 0, 0, 0);
			startFade(1, 32, 0, 0, 0, 0);
		}
		// The reload runs after everything else on the line, so the fresh level is what remains.
		if (reload != 0) {
			loadLevel(true);
			for (int member = 8; member <= 12; member++) {
				actors[partySlots[member]].resetPose();
			}
		}
		return true;
	}

	/**
	 * Shows a portrait dialog whose text id comes from flags2[35]. -10 takes roomInfo[6] and
	 * returns when it is negative, setting bit 8 of flags2[34] when no follow-up (roomInfo[7])
	 * exists, so mode 11 finishes after it. -11 takes the follow-up or, if there is none, sets
	 * flags2[34] to 32 to finish. flags2[15] selects the portrait: values below 1 use sprite 46
	 * plus the value, and others use sprite 75.
	 */
	private static void showQuestDialog() {
		if (flags2[35] == -10) {
			if (roomInfo[6] < 0) {
				return;
			}
			if (roomInfo[7] < 0) {
				flags2[34] |= 8;
			}
			flags2[35] = roomInfo[6];
		} else if (flags2[35] == -11) {
			if (roomInfo[7] < 0) {
				flags2[34] = 32;
				return;
			}
			flags2[35] = roomInfo[7];
		} else {
			selectTab(0, false);
			cardInfo[3][1] = 3;
		}
		if (sprites[46] == null && flags2[15] == 0) {
			loadSprite(46, 1, 0, 1);
			finishLoading();
			attachSprite(layers[12], 46, 3, 0, 0);
		}
		if (sprites[75] == null && flags2[15] >= 1 && flags2[15] <= 6) {
			loadSprite(75, 1, 0, 1);
			finishLoading();
		}
		if (flags2[15] < 1) {
			attachSprite(layers[11], 46 + flags2[15], 0, -95, 105);
		} else {
			attachSprite(layers[11], 75, 0, -95, 105);
		}
		setSubScreen(11);
		showText(flags2[35], screenWidth >> 1, 35, 122, 95, 0);
		setMode(4, -1);
	}

	/**
	 * Performs numbered action codes for mode logic and for script opcode 27. Actions 0, 2 and 9
	 * activate menu slots 4, 3 and 5 with all entries enabled and tab 0.
	 */
	static void handleAction(int action) throws Exception {
		if (action == 0) {
			activeSlot = 4;
			cardInfo[activeSlot][2] = -1;
			// Bit 1 of menu 9's mask is enabled only in room 15, and bit 2 only in rooms 0, 8, 27
			// and 29, which are the rooms that action 7 handles.
			if (cheatBonus != 15 && cheatBonus != 15) {
				cardInfo[9][2] &= ~1;
			} else {
				cardInfo[9][2] |= 1;
			}
			if (cheatBonus != 0 && cheatBonus != 8 && cheatBonus != 29 && cheatBonus != 27) {
				cardInfo[9][2] &= ~2;
			} else {
				cardInfo[9][2] |= 2;
			}
			selectTab(0, true);
			// Room 0 sets autoInput bits 1 and 2, so mode 1 presses the first entry by itself one
			// call later.
			if (cheatBonus == 0) {
				autoInput |= 1;
				autoInput |= 2;
				return;
			}
		} else {
			if (action == 9) {
				activeSlot = 5;
				cardInfo[activeSlot][2] = -1;
				cardInfo[5][1] = 0;
				selectTab(0, true);
				return;
			}
			if (action == 10) {
				enterRoom(roomData[cheatBonus][3]);
				return;
			}
			if (action == 2) {
				actorCursor = firstActor;
				while (actorCursor != -1) {
					if (actors[actorCursor].type == 1) {
						// Type 1 actors have coordinate sets 0 and 2 reset to the x of set 3
						// before slot 3 becomes active.
						actors[actorCursor].coords[0][0] = actors[actorCursor].coords[2][0] = actors[actorCursor].coords[3][0];
					}
					actorCursor = actors[actorCursor].next;
				}
				activeSlot = 3;
				cardInfo[activeSlot][2] = -1;
				selectTab(0, true);
				return;
			}
			if (action == 3) {
				int menuId;
				// Each menu id stores bit masks for its entries in flags2[30] onward, and
				// drawScreen reads bits 2k and 2k+1 of flags2[30 + cursor] for entry k. 129 sets
				// bits 0 and 7 (entries 0 and 3), and 67 sets bits 0, 1 and 6 (entries 0 and 3).
				switch (menuId = flags2[16]) {
				case 30:
					flags2[30] = 129;
					flags2[31] = 67;
					cardInfo[menuId][1] = 0;
					return;
				case 31:
					flags2[30] = 66;
					flags2[31] = 129;
					cardInfo[menuId][1] = 1;
					return;
				case 32:
					flags2[30] = 66;
					flags2[31] = 67;
					flags2[32] = 195;
					cardInfo[menuId][1] = 1;
					return;
				case 33:
					flags2[30] = 194;
					flags2[31] = 67;
					cardInfo[menuId][1] = 0;
					return;
				case 34:
					flags2[30] = 129;
					flags2[31] = 66;
					cardInfo[menuId][1] = 0;
					return;
				case 35:
					flags2[30] = 129;
					flags2[31] = 66;
					cardInfo[menuId][1] = 0;
					return;
				case 36:
					flags2[30] = 131;
					flags2[31] = 67;
					cardInfo[menuId][1] = 1;
					return;
				case 37:
					flags2[30] = 66;
					flags2[31] = 129;
					cardInfo[menuId][1] = 1;
					return;
				case 38:
					flags2[30] = 66;
					flags2[31] = 129;
					cardInfo[menuId][1] = 1;
					return;
				case 39:
					flags2[30] = 66;
					flags2[31] = 129;
					cardInfo[menuId][1] = 1;
					return;
				case 40:
					flags2[30] = 66;
					flags2[31] = 129;
					cardInfo[menuId][1] = 1;
					return;
				case 41:
					flags2[30] = 66;
					flags2[31] = 129;
					cardInfo[menuId][1] = 1;
					break;
				default:
					break;
				}
				return;
			}
			if (action == 4) {
				placePlayer(findSpawn()[0]);
				changeState(18, 0);
				return;
			}
			if (action == 5) {
				int unusedIndex = 0;
				int roomId;
				// Room types with column 4 equal to 1 lead to room 2 and the others to room 4, one
				// higher when flags2[7] is above 25 (shown as 2.5).
				if (roomData[cheatBonus][4] == 1) {
					roomId = 2;
				} else {
					roomId = 4;
				}
				if (flags2[7] > 25) {
					roomId++;
				}
				enterRoom(roomId);
				return;
			}
			if (action == 6) {
				enterRoom(roomData[cheatBonus][3]);
				// Marks 0x80 and 0x40 are cleared on actor slots 0 to 12. Slots 1, 5 and 6, plus
				// members 9 to 12 whose counter column 1 is 6, get flag 8; flags2[4] = 2 gives
				// slot 1 the 0x80 mark instead.
				for (int slot = 0; slot < 13; slot++) {
					if (actors[actorSlots[slot]] != null) {
						actors[actorSlots[slot]].flags &= ~0x80;
						actors[actorSlots[slot]].flags &= ~0x40;
						if (slot != 5 && slot != 6 && slot != 1) {
							if (slot >= 9 && slot <= 12 && counters[slot - 9 + 1][1] == 6) {
								actors[actorSlots[slot]].flags |= 8;
							}
						} else {
							actors[actorSlots[slot]].flags |= 8;
						}
					}
				}
				if (flags2[4] == 2) {
					actors[actorSlots[1]].flags &= ~8;
					actors[actorSlots[1]].flags |= 0x80;
				}
				int unusedCount = 0;
				for (int item = 0; item < itemData.length; item++) {
					int room = cheatBonus;
					if (cheatBonus == 14 || cheatBonus == 16 || cheatBonus == 21 || cheatBonus == 3 || cheatBonus == 10 || cheatBonus == 15
							|| cheatBonus == 26 || cheatBonus == 33) {
						room = cheatBonus - 1;
					}
					if (cheatBonus == 11) {
						room = cheatBonus - 2;
					}
					// Each pending item for this room, after the same aliasing as mode 1, marks an
					// actor with 0x80 and its variant. Variant 0 uses slot 2, variants 1, 3 and 5
					// use slot 5, variants 2, 4 and 6 use slot 6, and other values fall to slot 0;
					// slots 5 and 6 lose flag 8.
					if (itemData[item][3] == room && itemStates[item][0] == 1) {
						int slot = 0;
						switch (itemData[item][5]) {
						case 0:
							slot = 2;
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							if (itemData[item][5] != 1 && itemData[item][5] != 3 && itemData[item][5] != 5) {
								slot = 6;
								break;
							}
							slot = 5;
							break;
						default:
							break;
						}
						actors[actorSlots[slot]].flags |= 0x80;
						actors[actorSlots[slot]].variant = itemData[item][5];
						if (slot == 5 || slot == 6) {
							actors[actorSlots[slot]].flags &= ~8;
						}
					}
				}
				// Uncollected room items mark actors the same way with 0x40, using column 4 for
				// the slot and variant; mode 17 collects them through this mark.
				for (int index = 0; index < roomItems[cheatBonus].length; index++) {
					if (roomItems[cheatBonus][index] != -1 && itemStates[roomItems[cheatBonus][index]][0] == 0) {
						int slot = 0;
						byte itemId = roomItems[cheatBonus][index];
						switch (itemData[itemId][4]) {
						case 0:
							slot = 2;
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							if (itemData[itemId][4] != 1 && itemData[itemId][4] != 3 && itemData[itemId][4] != 5) {
								slot = 6;
								break;
							}
							slot = 5;
							break;
						default:
							break;
						}
						actors[actorSlots[slot]].flags |= 0x40;
						actors[actorSlots[slot]].variant = itemData[itemId][4];
						if (slot == 5 || slot == 6) {
							actors[actorSlots[slot]].flags &= ~8;
						}
					}
				}
			} else if (action == 7) {
				// Rooms 0, 8, and 27 or 29 set flags2[27] to 10, 20 or 25 and draw flags2[26];
				// loadLevel later adds flags2[26] to stats[10].
				if (cheatBonus == 0) {
					flags2[27] = 10;
					flags2[26] = Engine.random(3, 7);
					return;
				}
				if (cheatBonus == 8) {
					flags2[27] = 20;
					flags2[26] = Engine.random(1, 6);
					return;
				}
				if (cheatBonus == 29 || cheatBonus == 27) {
					flags2[27] = 25;
					flags2[26] = Engine.random(1, 6);
					return;
				}
			} else {
				if (action == 8) {
					int tab;
					// stats[8] is used when stats[7] is 0. Tab 1 costs 10 of counters[6][0], any
					// other nonzero tab costs 30, and tab 0 costs nothing.
					if ((tab = stats[7]) == 0) {
						tab = stats[8];
					}
					if (tab != 0) {
						if (tab == 1) {
							counters[6][0] -= 10;
						} else {
							counters[6][0] -= 30;
						}
					}
					gainTimer = 1000;
					redrawFlags |= 1;
					return;
				}
				if (action == 11) {
					unlockLevel(1);
					return;
				}
				if (action == 12) {
					loadLevel(true);
					for (int member = 8; member <= 12; member++) {
						actors[partySlots[member]].resetPose();
					}
				}
			}
		}
	}

	/**
	 * Reloads the level from the save. With keepProgress, flags2[12] = 2 restarts the game
	 * instead. Otherwise stats[10] and profileName survive the load, the counter bonus for
	 * flags2[12] 0 or 1 is added, flags2[26] is added to stats[10], and the save is written back.
	 * A room index of -1 after loading goes to state 12 instead.
	 */
	static void loadLevel(boolean keepProgress) throws Exception {
		if (flags2[12] == 2 && keepProgress) {
			restartGame();
			changeState(4, 0);
			return;
		}
		// loadSave overwrites these fields, so they are captured first and written back only when
		// progress is kept.
		int savedStat = stats[10];
		String savedName = profileName;
		GameUi.loadSave();
		if (cheatBonus == -1) {
			changeState(12, 0);
			return;
		}
		resetLevel();
		prepareLevel();
		sceneReady = 1;
		// Room types 5 and 7 get 0 and all others get 2; mode 0 uses this to open slot 3 or slot
		// 5.
		if (roomData[cheatBonus][1] != 5 && roomData[cheatBonus][1] != 7) {
			flags2[42] = 2;
		} else {
			flags2[42] = 0;
		}
		changeState(13, 0);
		if (keepProgress) {
			if (flags2[12] == 0) {
				counters[6][0] += 50;
				counters[0][0] += 150;
			} else if (flags2[12] == 1) {
				counters[6][0] += 25;
				counters[0][0] += 100;
			}
			stats[10] = savedStat + flags2[26];
			profileName = savedName;
			GameUi.writeSave();
		}
	}

	/**
	 * Draws one frame from the state left by updateGameMode. Fade bits 1 and 2 draw an arc of
	 * fadeAmount degrees, bits 4 and 8 draw two bars moving in from top and bottom, and other
	 * nonzero values fill the screen. Any fade forces the status bars to redraw.
	 */
	static void drawScreen() throws Exception {
		if (fadeFlags != 0) {
			Engine.graphics.setColor(0);
			if ((fadeFlags & 1) == 0 && (fadeFlags & 2) == 0) {
				if ((fadeFlags & 4) == 0 && (fadeFlags & 8) == 0) {
					Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
				} else {
					Engine.graphics.fillRect(0, -(screenHeight >> 1) + fadeAmount - 50, screenWidth, screenHeight >> 1);
					Engine.graphics.fillRect(0, screenHeight - fadeAmount - 50, screenWidth, screenHeight >> 1);
				}
			} else {
				Engine.graphics.fillArc((screenWidth >> 1) - 200, (screenHeight >> 1) - 250 + 40, 400, 400, 90, fadeAmount);
			}
			redrawFlags |= 1;
		}
		if ((redrawFlags & 1) != 0) {
			GameUi.drawStatusBars(0, stats[1], displayedStats[1], stats[2], counters[6][0], 1, stats[3]);
		}
		sprites[9].drawFrame(Engine.graphics, 116, screenWidth >> 1, 0, 0);
		if (gameMode == 3) {
			if (shopEntry != -1) {
				int total = 0;
				int offered = 0;
				// An entry counts as offered when its bit in flags2[29] is set and either of its
				// two bits is set in the mask that action 3 stored for the current cursor; any
				// offer, or flags2[46], enlarges the panel by the height of frame 55 less 2.
				for (int bit = 0; bit < 5; bit++) {
					if ((flags2[29] & 1 << bit) != 0 && ((flags2[30 + cardInfo[focusedMenu][1]] & 1 << 2 * bit) != 0
							|| (flags2[30 + cardInfo[focusedMenu][1]] & 1 << 2 * bit + 1) != 0)) {
						offered++;
					}
				}
				if (offered != 0 || flags2[46] != 0) {
					panelTop = baseTop - sprites[9].getFrameHeight(55) + 2;
					panelY = baseY - sprites[9].getFrameHeight(55) + 2;
					panelHeight = baseHeight + sprites[9].getFrameHeight(55) - 2;
				}
			}
			sprites[9].drawFrame(Engine.graphics, 3, screenWidth >> 1, screenHeight - panelHeight, 0);
			sprites[9].drawFrame(Engine.graphics, 4, screenWidth >> 1, screenHeight, 0);
			drawBackground();
			if (shopEntry != -1) {
				drawShopList(0, 0, true);
			}
			if (noticeFlag > 0) {
				drawIcon(74, 85, screenWidth >> 1, 47);
				drawString(1, Engine.getText(443), screenWidth >> 1, 47, 3);
			}
		} else {
			if (gameMode == 11 && (flags2[34] & 4) != 0) {
				sprites[9].drawFrame(Engine.graphics, 70, panelX, panelY, 0);
				drawBackground();
				layers[24].setPosition(120, panelY + 20);
				drawLayer(layers[24]);
				drawLayer(layers[11]);
			}
			if ((redrawFlags & 2) != 0 && (flags2[4] == 1 || flags2[38] == 1 || flags2[39] != 0)) {
				drawLayer(layers[16]);
			}
			if (activeSlot == 4 && gameMode != 11) {
				if (focusIndex == 2) {
					sprites[9].drawFrame(Engine.graphics, 0, screenWidth >> 1, screenHeight - 42, 0);
				} else {
					sprites[9].drawFrame(Engine.graphics, 118, screenWidth >> 1, screenHeight - 42, 0);
				}
			} else {
				sprites[9].drawFrame(Engine.graphics, 115, screenWidth >> 1, screenHeight - 42, 0);
			}
			if ((activeSlot == 4 || focusIndex == 2) && focusIndex == 2) {
				sprites[9].drawFrame(Engine.graphics, 47, screenWidth >> 1, screenHeight - 42, 0);
			}
			if (activeSlot == 4 && gameMode != 11) {
				textColor = 1;
				drawBackground();
				if (focusedMenu == 9) {
					// The tenths value turns red (color 2) when entry 86 would be refused (below
					// 25) or entry 87 is highlighted above 25; 25 itself prints as "2.5".
					if (actionScript[focusedMenu][cardInfo[focusedMenu][1]] == 86) {
						textColor = flags2[7] < 25 ? 2 : 1;
					} else if (actionScript[focusedMenu][cardInfo[focusedMenu][1]] == 87) {
						textColor = flags2[7] > 25 ? 2 : 1;
					}
				}
				drawString(textColor,
						new StringBuffer().append(Engine.getText(475)).append(" : ").append(flags2[7] / 10).append(".")
								.append(flags2[7] % 10).append(" ").append(Engine.getText(482)).toString(),
						screenWidth >> 1, 132, 17);
			} else {
				if (focusIndex == 2 && gameMode != 11) {
					drawBackground();
				}
				sprites[9].drawFrame(Engine.graphics, 1, screenWidth >> 1, screenHeight - 42, 0);
			}
			// The two stat bars appear for slots 3 and 5, for slot 4 during the portrait dialog,
			// and whenever focus is 2.
			if (activeSlot == 3 || activeSlot == 5 || activeSlot == 4 && gameMode == 11 || focusIndex == 2) {
				drawStatBar(stats[5], displayedStats[5], statDeltas[5], 4, 91, screenHeight - 42 + 21, 2);
				drawStatBar(stats[12], displayedStats[12], statDeltas[12], 4, 38, screenHeight - 42 + 21, 2);
			}
			if (focusIndex != 3 && focusIndex != 2) {
				// The command bar sits 16 pixels higher (-23 instead of -7) when slot 4 is active
				// outside mode 11.
				if (activeSlot == 4 && gameMode != 11) {
					GameUi.drawCommandBar(screenHeight - 42 - 23);
				} else {
					GameUi.drawCommandBar(screenHeight - 42 - 7);
				}
				if (gameMode == 2) {
					drawCursor();
				}
			}
			if (gameMode == 12 || gameMode == 13) {
				Engine.graphics.setColor(6240304);
				Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
				Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
				redrawFlags |= 1;
			}
			// The remaining overlays depend on gameMode; the pause menu draws its options only
			// after its first call has set step.
			if (gameMode == 11) {
				if ((flags2[34] & 4) != 0 && portraitPos[0] > 0 && portraitPos[1] > 0) {
					drawLayer(layers[12]);
				}
			} else if (gameMode == 12 && step != 0 || gameMode == 13) {
				drawOptions();
			} else if (gameMode == 15) {
				GameUi.drawSectionMap();
			} else if (gameMode == 16) {
				GameUi.drawBonusScreen(true);
			} else if (gameMode == 18) {
				drawItemList();
			} else if (gameMode == 19) {
				drawStatus();
			}
		}
		drawOverlay();
	}
}
