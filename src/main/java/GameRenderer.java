/**
 * Draws the game's on-screen interface and advances a frame-by-frame state machine, all through
 * static fields inherited from GameController. runStates switches on state, reads key presses
 * through GameLoop, moves between states with setState, and raises needsRedraw, dirtyFlags and
 * redrawFrames. drawHud reads those same flags to decide which parts of the screen to repaint, and
 * clears needsRedraw only after finishFrame. drawHud calls drawMapTrail for the bottom strip
 * outside states 3 and 11 and drawStatsPanel while state is 16. Menus are tracked by currentMenu
 * and targetMenu, with menuStates[m][1] as the selected row and menuStates[m][2] as a per-row
 * bitmask whose bit for that row must be set before the row acts.
 */
public final class GameRenderer extends GameController {

	/**
	 * Paints the top area first, under control of dirtyFlags bits 1 and 2. It then stops unless
	 * needsRedraw or an overlay state (12, 13, 16, 18) asks for the lower panel. Otherwise it
	 * fills the background, draws the state-specific panel and the overlay for the state, and
	 * finally calls finishFrame and clears needsRedraw.
	 */
	static void drawHud() {
		// The test uses the value before the decrement, so redrawFrames = 5 forces five repaints
		// (5, 4, 3, 2, 1). After that it keeps falling below zero on every call.
		if (redrawFrames-- > 0) {
			needsRedraw = true;
		}

		// Bit value 2 gates animation 16. It is drawn only while one of the sequence conditions
		// holds that runStates case 1 also checks before calling finishSequence.
		if ((dirtyFlags & 2) != 0) {
			if (gameVars[4] == 1 || gameVars[42] == 1 || gameVars[43] != 0) {
				drawAnimation(animations[16]);
			}
		}

		// Bit value 1 repaints the bars and frames 6 and 7, centred at the top of the screen.
		if ((dirtyFlags & 1) != 0) {
			drawBars(0, stats[1], statRemainders[1], stats[2], actorStats[6][0], 1, stats[3]);

			sprites[9].drawFrame(GameLoop.graphics, 6, GameLoop.width >> 1, 0, 0, 0, 0);
			sprites[9].drawFrame(GameLoop.graphics, 7, GameLoop.width >> 1, 0, 0, 0, 0);
		}

		// && binds tighter than ||, so this runs in every state except 15 and 18, and in those two
		// as well when back is pressed. The rectangles use fixed coordinates, while the numbers
		// are drawn at height - 198.
		if (state != 15 && state != 18 || GameLoop.backPressed) {
			int yStart = GameLoop.height - 198;
			GameLoop.graphics.setColor(0x645664);
			GameLoop.graphics.fillRect(37, 18, 23, 8);
			GameLoop.graphics.fillRect(117, 18, 26, 8);
			drawNumber(stats[5], 129, yStart, 3);
			drawNumber(stats[12], 47, yStart, 3);
		}

		if (state == 1) {
			// Animation 1 is placed above the menu only when the selected row of the target menu
			// is enabled and its item is 32, 33 or 37, or 34 in menu 5.
			if (targetMenu == currentMenu && (menuStates[targetMenu][2] & 1 << menuStates[targetMenu][1]) != 0 && (menuItems[currentMenu][menuStates[currentMenu][1]] == 33
					|| menuItems[currentMenu][menuStates[currentMenu][1]] == 37
					|| menuItems[currentMenu][menuStates[currentMenu][1]] == 32
					|| (currentMenu == 5 && menuItems[currentMenu][menuStates[currentMenu][1]] == 34))) {

				animations[1].x = menuX;
				// The offsets 23 and 32 match the menu row position used by openMenu (height - 23
				// - 32). Half of frame 48's width lifts the animation above that row.
				animations[1].y = GameLoop.height - 23 - 32 - (sprites[9].frameWidth(48) >> 1);

				animations[1].setAction(0);
				drawAnimation(animations[1]);
			}
		}

		// the lower panel is only redrawn when something changed or an overlay state is active
		if (!needsRedraw && state != 12 && state != 13 && state != 16 && state != 18) {
			// Returning here also skips finishFrame, so nothing below is drawn for this frame.
			return;
		}

		// gameMode 2 always uses the second colour, even when backgroundMode is 1. Modes other
		// than 1, 2 and 4 outside gameMode 2 get no fill at all.
		if ((backgroundMode == 1) && gameMode != 2) {
			fillPanel(GameLoop.graphics, 0, 138, GameLoop.width, 23 + 60, 15, 0xF0C098, 0);
		} else {
			if ((backgroundMode == 2) || gameMode == 2) {
				fillPanel(GameLoop.graphics, 0, 138, GameLoop.width, 23 + 60, 15, 0xF0B058, 0);
			} else if (backgroundMode == 4) {
				fillPanel(GameLoop.graphics, 0, 138, GameLoop.width, 23 + 60, 15, 0x509038, 0);
			}
		}
		if (state == 3) {
			sprites[9].drawFrame(GameLoop.graphics, 12, GameLoop.width >> 1, GameLoop.height - bottomOffset, 0, 0, 0);
			sprites[9].drawFrame(GameLoop.graphics, 13, GameLoop.width >> 1, GameLoop.height, 0, 0, 0);

			if (selectedTarget != -1) {
				// Assigning -1 sets every bit, so the test below always passes. The top-area bits
				// also stay set for later frames.
				dirtyFlags = -1;

				if ((dirtyFlags & 1) != 0 || (dirtyFlags & 2) != 0) {
					// gameVars[33] is a mask of five members. gameVars[34 + selected row] holds
					// two bits per member, at positions 2i and 2i+1, and a member is counted when
					// either bit is set.
					int nbGuerriers = 0;
					for (int i = 0; i < 5; i++) {
						if ((gameVars[33] & 1 << i) == 0)
							continue;

						if ((gameVars[34 + menuStates[currentMenu][1]] & 1 << i * 2) != 0 || (gameVars[34 + menuStates[currentMenu][1]] & 1 << i * 2 + 1) != 0)
							nbGuerriers++;
					}
					if (nbGuerriers != 0) {
						int iconWidth = sprites[9].frameWidth(80);
						// Centres n icons spaced iconWidth apart. With width 20 and n = 3 the
						// first icon sits at centre - 20, so the icons land at centre - 20, centre
						// and centre + 20.
						int iconX = (GameLoop.width >> 1) - (iconWidth >> 1) * (nbGuerriers - 1);
						for (int i = 0; i < 5; i++) {
							if ((gameVars[33] & 1 << i) == 0)
								continue;

							// Bit 2i alone gives 0, bit 2i+1 alone gives 1, both give 2, and
							// neither leaves -1, which skips the member. val then offsets frames
							// 80 and 83.
							int val = -1;
							if ((gameVars[34 + menuStates[currentMenu][1]] & 1 << i * 2) != 0)
								val++;
							if ((gameVars[34 + menuStates[currentMenu][1]] & 1 << i * 2 + 1) != 0)
								val += 2;

							if (val >= 0) {
								sprites[9].drawFrame(GameLoop.graphics, 80 + val, iconX, 188, 0, 0, 0);
								sprites[9].drawFrame(GameLoop.graphics, 86 + i, iconX, 188, 0, 0, 0);

								// In these menus, member 3 with menuVariant 0 on an even row gets
								// frame 84 drawn twice, 2 pixels above and 2 below, in place of
								// frame 83 + val.
								if ((currentMenu == 15 || currentMenu == 13 || currentMenu == 53 || currentMenu == 26 || currentMenu == 23)
										&& i == 3 && menuVariant == 0 && (menuStates[currentMenu][1] & 1) == 0) {
									sprites[9].drawFrame(GameLoop.graphics, 84, iconX, 186, 0, 0, 0);
									sprites[9].drawFrame(GameLoop.graphics, 84, iconX, 190, 0, 0, 0);
								} else {
									sprites[9].drawFrame(GameLoop.graphics, 83 + val, iconX, 188, 0, 0, 0);
								}
								iconX += iconWidth;
							}
						}
					}
				}

				// Each menuHintTable row starts with a menu id, followed by one hint text per
				// selection row. The hint changes only on frames where none of keys 5, 11 or 18 is
				// pressed, and a later matching row overrides an earlier one.
				for (int i = 0; i < menuHintTable.length; i++) {
					if (currentMenu == menuHintTable[i][0]) {
						if (!GameLoop.keyPressed(5) && !GameLoop.keyPressed(11) && !GameLoop.keyPressed(18)) {
							hintTextId = menuHintTable[i][1 + menuStates[currentMenu][1]];
						}
					}
				}

				if (hintTextId != -1) {
					drawHint();
				}

				// The cursor and overlay are drawn 3 pixels higher. The shift is undone after
				// drawOverlay so the stored cursorY does not drift.
				cursorY -= 3;
				drawCursor(55, 57, 0, cursorX, cursorY, cursorFrame());

				drawOverlay(0, 0, 0);

				cursorY += 3;

				animations[2].setSequence(10, -1);
				drawMenu(currentMenu, true);
				drawMenu(currentMenu, false);

				animations[2].x = cursorX;
				animations[2].y = cursorIconY;
				drawAnimation(animations[2]);
			}

			drawTextBox();

			if (eventId == 978 && subState == 2) {
				// Subtraction binds tighter than >>, so the input line is centred in the box. For
				// example, height 40 with line height plus spacing 14 gives textBoxY + 13.
				drawInput(textBoxX, textBoxY + (textBoxHeight - (font.lineHeight() + font.lineSpacing()) >> 1), 16);
			}

			// runStates turns a non-zero pendingNotice into exitCode 1 on confirm and then clears
			// it.
			if (pendingNotice > 0) {
				drawText(0, GameLoop.text(957), GameLoop.width >> 1, 80, 3);
			}

		} else if (state == 11) {
			// Bit 4 of gameVars[38] is the shown phase of the sequence that runStates case 11
			// steps through.
			if ((gameVars[38] & 4) != 0) {
				sprites[9].drawFrame(GameLoop.graphics, 12, GameLoop.width >> 1, 128, 0, 0, 0);
				sprites[9].drawFrame(GameLoop.graphics, 13, GameLoop.width >> 1, GameLoop.height, 0, 0, 0);

				drawTextBox();
				animations[22].x = 160;
				animations[22].y = textBoxY + 33;
				drawAnimation(animations[22]);

				// Sprite 44 is only loaded in the last phase of case 11, so it can still be null
				// here.
				if (sprites[44] != null) {
					sprites[44].setVariant(gameVars[1]);
					sprites[44].setColorSet(gameVars[1]);
				}
				drawAnimation(animations[11]);
			}
		} else {
			// Frame 53 replaces the scrolling trail when targetMenu is 4 or in gameMode 2.
			if (targetMenu == 4 || gameMode == 2) {
				SpriteFont ft = sprites[9];
				ft.drawFrame(GameLoop.graphics, 53, GameLoop.width >> 1, GameLoop.height - 23, 0, 0, 0);
			} else {
				drawMapTrail(GameLoop.height - 23 - 1);
			}
			SpriteFont ft = sprites[9];
			ft.drawFrame(GameLoop.graphics, 14, GameLoop.width >> 1, GameLoop.height - 23, 0, 0, 0);
			ft.drawFrame(GameLoop.graphics, 137, GameLoop.width >> 1, GameLoop.height - 23, 0, 0, 0);

			if (gameMode != 3 && gameMode != 2) {
				// The party bar is hidden in gameModes 2 and 3, and the move hint appears only in
				// state 2.
				drawPartyBar(GameLoop.height - 23 - 32);

				if (state == 2)
					drawMoveHint();
			}

			if (targetMenu == 4 && state != 11) {
				textStyle = 0;

				drawTextBox();

				if (currentMenu == 9) {
					if (menuItems[currentMenu][menuStates[currentMenu][1]] == 89) {
						// Items 89 and 90 switch to style 2 on opposite sides of 25, matching the
						// gameVars[7] >= 25 rule that item 89 enforces in runStates.
						textStyle = gameVars[7] < 25 ? 2 : 1;
					} else if (menuItems[currentMenu][menuStates[currentMenu][1]] == 90) {
						textStyle = gameVars[7] > 25 ? 2 : 1;
					}
				}
				// gameVars[7] is shown in tenths: 37 prints as "3.7".
				drawText(textStyle, GameLoop.text(1006) + " : " + (gameVars[7] / 10) + "." + (gameVars[7] % 10) + " " + GameLoop.text(1013), GameLoop.width >> 1, 192, 17);

			} else if (gameMode == 2 && state != 11) {
				if (entities[entitySlots[0]].command != 0) {
					// Commands 1 to 4 map to texts 917 to 920. Commands 5 and 6 instead use 926
					// plus the itemType of the entity in slot 5 or 6 minus 8, so itemType 9 gives
					// 927.
					int index = 917 + entities[entitySlots[0]].command - 1;
					if (entities[entitySlots[0]].command == 5 || entities[entitySlots[0]].command == 6) {
						index = 926 + (entities[entitySlots[entities[entitySlots[0]].command]].itemType - 8);
					}
					font.setColorSet(0);

					font.drawString(GameLoop.graphics, GameLoop.text(index), GameLoop.width >> 1, 195, 3, true);
				}
			}

		}

		// State 12 shows its panel only after subState has advanced past the step that opens menu
		// 30.
		if ((state == 12 && subState != 0) || state == 13) {
			drawOptionsPanel();
		} else if (state == 15) {
			drawMapPanel();
		} else if (state == 16) {
			drawStatsPanel(0, true);
		} else if (state == 18) {
			drawEntryPanel();
		} else if (state == 19) {
			sprites[63].drawFrame(GameLoop.graphics, 12, GameLoop.width >> 1, GameLoop.height >> 1, 0, 0, 0);
			drawTextBox();
			animations[22].x = 140;
			animations[22].y = textBoxY + 33 - 8;
			drawAnimation(animations[22]);
		}

		// runStates hides the pointer by setting both coordinates to -1.
		if (pointerPos[0] > 0 && pointerPos[1] > 0) {
			drawAnimation(animations[12]);
		}

		finishFrame();
		needsRedraw = false;
	}

	/**
	 * Runs one frame of the state machine. Case 2 falls through into case 1 so entities keep
	 * updating while a submenu is open. After the switch, updateCommon runs except in states 12,
	 * 13 and 15 or after an early return, and transitionTimer counts down.
	 */
	static void runStates() {

		switch (state) {

		case 0:
			// gameVars[46] of 0 selects menu 3 and 2 selects menu 5; any other value keeps the
			// current targetMenu. Scene 57 always uses menu 5.
			if (gameVars[46] == 0) {
				targetMenu = 3;
			} else if (gameVars[46] == 2) {
				targetMenu = 5;
			}

			if (sceneId == 57) {
				targetMenu = 5;
			}

			menuItems[5][1] = 33;
			menuItems[4][1] = 33;
			// -1 sets every bit, enabling all rows of the target menu.
			menuStates[targetMenu][2] = -1;
			placeMenu(3, GameLoop.width >> 1, GameLoop.height - 23 - 32);
			menuStates[3][1] = 3;

			resetItems();

			resetHero(256);
			targetIndex = -1;
			savedLife = actorStats[6][0];

			stopAllEntities();

			if (gameMode == 2) {
				setState(17);
			} else {
				setState(1);
			}

			// Place events start only when the first event code of the place is 0 and
			// placeData[placeIndex][0] equals stats[5].
			if (placeEvents != null) {
				if (placeEvents[placeIndex][0][0] == 0 && placeData[placeIndex][0] == stats[5]) {
					startPlaceEvents();
				}
			}

			setSoftKeys(-1, -1);
			needsRedraw = true;

			// menuX positions the submenus opened in cases 1 and 2. Item 33 moves it to 109 when
			// the target menu is 3.
			menuX = -10;
			break;

		case 2:
			// Follows the same rule as opening menu 6 in case 1: once actorStats[6][0] reaches
			// stats[3], row 0 is disabled and the menu is reopened.
			if (currentMenu == 6 && actorStats[6][0] >= stats[3]) {
				menuStates[6][2] &= ~1;
				openMenu(6, menuX, GameLoop.height - 23 - 32, true, sprites[9].frameHeight(57) + 2, 33);
			}

			updateMenu(currentMenu);
			setSoftKeys(7, -1);
			needsRedraw = true;

			if (gameMode != 3) {
				if (GameLoop.keyPressed(18) || GameLoop.keyPressed(5) || GameLoop.keyPressed(11)) {
					switch (menuItems[currentMenu][menuStates[currentMenu][1]]) {
					case 85:
						changeStat(1, -10, 16);
						changeStat(0, 25, 16);
						changeStat(10, 1, 16);
						break;
					case 82:
						startScene(55, 1);
						break;
					case 83:
						// The map table must be loaded from resource 83 before state 15 reads
						// mapData.
						GameLoop.openResource("/6");
						mapData = (short[][]) GameLoop.readResource(83);
						GameLoop.closeResource();

						mapDestination = placeIndex + mapData[placeIndex][4];
						// The last matching place wins. If none matches, mapCursor keeps its
						// previous value.
						for (int i = 0; i < mapPlaces.length; i++) {
							if (mapPlaces[i] == mapDestination) {
								mapCursor = i;
							}
						}

						setState(15);
						setSoftKeys(-1, 8);
						break;
					case 84:
						collectEntries();
						entryCount = 0;
						entryIndex = 0;
						// Two passes, first counting the entries with status 1, 2 or 3 and then
						// filling entryList. When none qualify, entryList is not reallocated, but
						// entryCount 0 keeps it from being read.
						for (int i = 0; i < entryStatus.length; i++) {
							if ((entryStatus[i][0] == 1)
									|| (entryStatus[i][0] == 2)
									|| (entryStatus[i][0] == 3)) {
								entryCount++;
							}
						}
						if (entryCount != 0) {
							entryList = new int[entryCount];
							entryCount = 0;
							for (int i = 0; i < entryStatus.length; i++) {
								if ((entryStatus[i][0] == 1)
										|| (entryStatus[i][0] == 2)
										|| (entryStatus[i][0] == 3)) {
									entryList[entryCount] = i;
									entryCount++;
								}
							}
						}
						if (entryCount > 0) {
							// Exchange sort: status-1 entries move ahead of the others, and equal
							// statuses are ordered by entryStatus[..][1] descending, while
							// statuses 2 and 3 are not ordered against each other. For example,
							// statuses/values a(2,5), b(1,3), c(1,8) end as c, b, a.
							for (int i = 0; i < entryList.length; i++) {
								for (int j = i + 1; j < entryList.length; j++) {
									if ((entryStatus[entryList[j]][0] == 1) && (entryStatus[entryList[i]][0] != 1)) {
										int temp = entryList[i];
										entryList[i] = entryList[j];
										entryList[j] = temp;
									} else if ((entryStatus[entryList[j]][0] == entryStatus[entryList[i]][0]) && (entryStatus[entryList[i]][1] < entryStatus[entryList[j]][1])) {
										int temp = entryList[i];
										entryList[i] = entryList[j];
										entryList[j] = temp;
									}
								}
							}
						}
						setState(18);
						setSoftKeys(-1, 8);
						break;
					case 91:
					case 92:
					case 93:
						// Ignored in gameMode 2 or while player or partner state is 2.
						if (gameMode != 2 && playerState != 2 && partnerState != 2) {
							targetIndex = -1;
							dirtyFlags |= 1;
							setActorAction(2, 0);
							setSoftKeys(-1, -1);
						}
						break;
					default:
						break;
					}
				}
			}

			// Falls through into case 1 only when the state is still 1 or 2 after the submenu
			// handling.
			if ((state != 2) && (state != 1)) {
				break;
			}
		case 1:
			updateEntities();

			// While player or partner is in state 2, nothing below runs, so menus and keys are
			// frozen.
			if ((playerState == 2) || (partnerState == 2)) {
				break;
			}

			// The target menu is reopened only on the first frame in state 1, detected by
			// previousState differing from state.
			if (state == 1 && previousState != state) {
				openMenu(targetMenu, GameLoop.width >> 1, GameLoop.height - 23 - 32, true, 0, 0);
			}

			if (facing == -1) {
				// Set only for the updateMenu call below and cleared right after it.
				inputFlags |= 2;
			}

			if (pendingAction == -1 && activeEvent == -1) {
				// Row 4 of menu 3 is enabled only with no pending action and no active event. It
				// is disabled again as soon as either exists.
				if (menuStates[3][2] != 0) {
					menuStates[3][2] |= 1 << 4;
				}
			} else {
				menuStates[3][2] &= ~(1 << 4);
			}

			if (!((playerState == 5) && (playerStep == 0)) && !(playerState == 2) && updateMenu(targetMenu)) {
				setState(6);
				switch (menuItems[targetMenu][menuStates[targetMenu][1]]) {
				case 32:
				case 33:
					startAction(0, true);
					break;
				case 34:
				case 35:
				case 36:
					// Uses menu 3's selection: item 35 gives action 35 - 34 + 1 = 2.
					startAction(menuItems[3][menuStates[3][1]] - 34 + 1, true);
					break;
				}
			}

			inputFlags &= ~2;

			// Skipped while a submenu is open, including when case 2 has fallen through.
			if (state != 2) {
				if (gameVars[4] == 1 || gameVars[42] == 1 || gameVars[43] != 0) {
					// Confirm on menu 3 cuts the sequence short and skips the rest of the frame.
					// Otherwise gameVars[43] counts down and ends the sequence with code 4 when it
					// reaches 0.
					if ((GameLoop.keyPressed(5) || GameLoop.keyPressed(11)) && targetMenu == 3) {
						gameVars[43] = 0;
						finishSequence(2);
						break;
					} else if (gameVars[43] > 0) {
						gameVars[43]--;
						if (gameVars[43] == 0) {
							finishSequence(4);
						}
					}
				}

				// State 3 resets the cooldown to 2 on every frame. The first frame back in state 1
				// brings it to 1 and ignores item 33; the second brings it to 0 and allows it.
				actionCooldown--;
				int nextMenu = -1;
				// The selected row must be enabled. Then a key press, or auto-action bit 1 without
				// bit 2, triggers it. Bit 1 is consumed once used, and bit 2 is cleared after each
				// pass, so it blocks only one frame.
				if (((menuStates[targetMenu][2] & 1 << menuStates[targetMenu][1]) != 0)
						&& ((GameLoop.keyPressed(1) || GameLoop.keyPressed(8) || GameLoop.keyPressed(5) || GameLoop
								.keyPressed(11)) || ((autoActionFlags & 1) != 0 && (autoActionFlags & 2) == 0))) {

					if ((autoActionFlags & 1) != 0) {
						autoActionFlags &= ~1;
					}

					switch (menuItems[targetMenu][menuStates[targetMenu][1]]) {
					case 32:
						nextMenu = 10;
						dirtyFlags |= 1;
						break;
					case 33:
						if (actionCooldown <= 0) {
							if (targetMenu == 3) {
								menuX = 109;
								nextMenu = 6;
							} else if (targetMenu == 4 || (targetMenu == 5 && placeData[placeIndex][1] != 6)) {
								nextMenu = 7;
							} else if (targetMenu == 5) {
								nextMenu = 8;
							}
						}
						break;
					case 34:
						if (targetMenu == 5) {
							nextMenu = 29;
						}
						break;
					case 37:
						nextMenu = 9;
						break;
					}

					if (nextMenu != -1) {

						if (nextMenu == 6) {
							// Row 0 of menu 6 is disabled while an event is active or
							// actorStats[6][0] has reached stats[3]. Otherwise all rows are
							// enabled.
							if (activeEvent != -1 || actorStats[6][0] >= stats[3]) {
								menuStates[nextMenu][2] &= ~1;
							} else {
								menuStates[nextMenu][2] = -1;
							}
						}

						openMenu(nextMenu, menuX, GameLoop.height - 23 - 32, true, sprites[9].frameHeight(57) + 2, 33);
						setState(2);
					}
				}

				if ((autoActionFlags & 2) != 0) {
					autoActionFlags &= ~2;
				}

				// Equivalent to activeEvent != 72; event 72 hides the soft keys and keeps state 12
				// from opening.
				if (activeEvent == -1 || activeEvent != 72) {
					setSoftKeys(9, -1);
				} else {
					setSoftKeys(-1, -1);
				}

				if ((GameLoop.keyPressed(18) || GameLoop.backPressed) && state != 2 && (activeEvent == -1 || activeEvent != 72)) {
					setState(12);
				}
			}

			break;

		case 3:
			actionCooldown = 2;
			needsRedraw = true;

			if (selectedTarget != -1) {
				setSoftKeys(7, -1);

				updateMenu(currentMenu);

				// Halves the offset toward zero, rounding up: 10 becomes 5, then 2, then 1, then
				// 0.
				slideOffset -= slideOffset + 1 >> 1;
				// Integer maths: a frameTime of 50 adds 10 per call, capped at 100.
				progress += 100 * GameLoop.frameTime / 500;
				if (progress > 100) {
					progress = 100;
				}

				if (gameVars[22] != 0) {
					int bloc, combo;

					targetIndex = -1;
					// skillTable rows hold (key, slot) pairs for the selected row. Each entity
					// found through entityIndex[slot] gets that target key and mode 5.
					for (int i = 0; i < skillTable[gameVars[22]][menuStates[currentMenu][1]].length; i += 2) {
						short key;
						if (skillTable[gameVars[22]][menuStates[currentMenu][1]][i] != -1) {
							key = skillTable[gameVars[22]][menuStates[currentMenu][1]][i];
						} else {
							key = -1;
						}
						bloc = skillTable[gameVars[22]][menuStates[currentMenu][1]][i + 1];
						combo = entityIndex[bloc];

						entities[combo].targetKey = key;
						entities[combo].mode = 5;
					}
				}

				if (GameLoop.keyPressed(5) || GameLoop.keyPressed(11) || GameLoop.keyPressed(18)) {
					stateChanged = true;
					hintTextId = -1;

					if (gameMode == 2) {
						// Item 97 returns at once, skipping redrawFrames, updateCommon and the
						// timer countdown. Other items in gameMode 2 force five repaints.
						switch (menuItems[currentMenu][menuStates[currentMenu][1]]) {
						case 97:
							stats[21] = stats[22] = 0;
							setState(17);
							startScene(55, 1);
							if (gameVars[4] == 2)
								gameVars[4] = 0;
							return;
						case 98:
							setState(17);
							break;
						}
						redrawFrames = 5;
					}

					if (currentMenu == 9) {
						switch (menuItems[currentMenu][menuStates[currentMenu][1]]) {
						case 86:
							startScene(32, 1);
							break;
						case 90:
							startScene(31, 1);
							break;
						case 88:
							startScene(33, 1);
							break;
						case 89:
							// Item 89 needs gameVars[7] of at least 25, shown as 2.5; otherwise
							// message 876 appears. Returning skips the generic exit below and
							// updateCommon.
							if (gameVars[7] < 25) {
								showMessage(876, -1);
							} else {
								changeStat(10, 1, 16);
								changeScreen(19, 0);
							}
							break;
						}
						return;
					}

					targetIndex = -1;
					exitCode = 0;
					if (gameMode == 0) {
						// In gameMode 0, the entities at indexes 8 and 9 lose their target and go
						// back to mode 0.
						entities[entityIndex[8]].targetKey = -1;
						entities[entityIndex[8]].mode = 0;
						entities[entityIndex[9]].targetKey = -1;
						entities[entityIndex[9]].mode = 0;
					}
				}

			} else if (eventId == 978 && gameVars[48] == -1) {
				if (subState == 0) {
					// Null is tested before trim, so a null text does not reach trim.
					if (inputText == "" || inputText == null
							|| inputText.trim().length() == 0) {
						openTextInput(inputText, 16);
					}
					subState = 2;
				}
				if (subState == 2) {
					int event = pollTextInput(16);
					// Any non-zero poll result fires event 978. Result 2 ends editing and keeps
					// the edited text only if it is non-empty.
					if (event != 0) {
						triggerEvent(978, textStyle);
					}
					if (event == 2) {
						subState = 1;
						if (editedText.length() > 0) {
							inputText = editedText;
						}
					}
					if (linesRemaining > 0 || (linesRemaining == 0 && pageFlags[0] != 0)) {
						setSoftKeyLabels(667, 675);
					} else {
						setSoftKeyLabels(667, -1);
					}
				} else {
					// After editing, key 19 reopens the input and key 18 sets exitCode 0.
					if (GameLoop.keyPressed(19)) {
						openTextInput(inputText, 16);
						subState = 2;
					} else {
						if (GameLoop.keyPressed(18)) {
							exitCode = 0;
						}
					}
					setSoftKeys(7, 8);
				}
			} else {
				setSoftKeys(7, -1);

				if (GameLoop.keyPressed(5) || GameLoop.keyPressed(11) || GameLoop.keyPressed(18)) {
					exitCode = 0;
					// Confirm reports exitCode 1 when a notice was pending and clears it.
					if (pendingNotice != 0) {
						exitCode = 1;
					}
					pendingNotice = 0;
				}
			}

			break;
		case 6:
			// The timer counts down at the end of every call. 3 drops to 2 here, and state 7
			// switches back on its third call, when the timer reads 0.
			transitionTimer = 3;
			setState(7);
			break;
		case 7:
			if (transitionTimer == 0) {
				setState(1);
			}
			break;
		case 10:
			if (GameLoop.keyPressed(18) || GameLoop.keyPressed(5) || GameLoop.keyPressed(11)) {
				setState(1);
			}
			break;
		case 11:
			needsRedraw = true;
			int action = 0;
			// gameVars[38] holds phase bits tested in this order. Case 17 starts it at 9: bit 1
			// moves to 10, bit 2 moves to 12 and waits. Confirm with bits 8 and 4 gives 16, the
			// next frame gives 32, and 32 slides the hand out, loads sprites and exits.
			if ((gameVars[38] & 1) != 0) {
				handX = -95;

				gameVars[38] &= ~1;
				gameVars[38] |= 2;

			} else if ((gameVars[38] & 2) != 0) {
				gameVars[38] &= ~2;
				gameVars[38] |= 4;

			} else if ((gameVars[38] & 16) != 0) {
				gameVars[38] = 32;

			} else if ((gameVars[38] & 4) != 0) {
				handX = 0;

			} else if ((gameVars[38] & 32) != 0) {
				handX = -95;

				action = 1;

				loadSprite(44, 2, 0, 1);
				finishLoading();
				loadSprite(47, 2, 0, 1);
				finishLoading();
				loadSprite(48, 2, 0, 1);
				finishLoading();
				loadSprite(75, 2, 0, 1);
				finishLoading();
				loadSprite(93, 2, 0, 1);
				loadSprite(94, 2, 0, 1);
				loadSprite(95, 2, 0, 1);

				loadSprite(46, 2, 0, 1);
				finishLoading();
			}

			if ((gameVars[38] & 4) != 0) {
				animations[11].setSequence(0, -1);
			}
			animations[11].x = handX;
			animations[11].y = 205;

			if (pointerPos[0] > 0 && pointerPos[1] > 0) {
				animations[12].x = pointerPos[0];
				animations[12].y = pointerPos[1];
			}

			if (eventId == 255) {
				debugHealth = 1000;
				debugMaxHealth = 1000;
				dirtyFlags |= 1;
			}

			if (GameLoop.keyPressed(5) || GameLoop.keyPressed(11)) {

				// Confirm during the first two phases jumps straight to phase 4. It exits
				// immediately only when neither those phases nor bits 8 and 4 apply.
				if ((gameVars[38] & 2) != 0 || (gameVars[38] & 1) != 0) {
					if ((gameVars[38] & 2) != 0) {
						gameVars[38] &= ~2;
					}
					if ((gameVars[38] & 1) != 0) {
						gameVars[38] &= ~1;
					}
					gameVars[38] |= 4;
				} else if ((gameVars[38] & 8) != 0 && (gameVars[38] & 4) != 0) {
					// Only the second store matters: the value becomes 16, which clears bits 8 and
					// 4.
					gameVars[38] = 0;
					gameVars[38] = 16;
				} else {
					action = 1;
				}

				stateChanged = true;
				dirtyFlags |= 1;
			}

			setSoftKeys(-1, -1);

			if (gameMode == 2) {
				dirtyFlags |= 1;
			}

			// The state stays until confirm or forceReturn. forceReturn restarts the sequence at
			// 16 and exits in the same frame.
			if (action == 0 && !forceReturn) {
				break;
			}

			if (forceReturn) {
				gameVars[38] = 16;
				forceReturn = false;
			}

			// -1 makes drawHud stop drawing the pointer animation.
			pointerPos[0] = pointerPos[1] = -1;
			stateChanged = true;
			exitCode = 0;

			break;

		case 12:
			if (subState == 0) {
				// The first frame replaces any open menus with menu 30 and resets its selection to
				// 0. subState then advances so this runs once.
				closeMenus();
				openMenu(30, GameLoop.width >> 1, 70, true, 10, 17);
				menuStates[30][1] = 0;
				dirtyFlags |= 1 << 1;

				subState++;
			}
			setSoftKeys(7, 8);

			updateMenu(currentMenu);
			if (GameLoop.keyPressed(19)) {
				// Back restores the previous state. menuDelay 15 is set here and by item 117.
				closeMenus();

				setState(previousState);
				dirtyFlags |= 1 << 1;
				setSoftKeys(9, -1);

				needsRedraw = true;
				menuDelay = 15;
			}

			if (GameLoop.keyPressed(18) || GameLoop.keyPressed(5) || GameLoop.keyPressed(11)) {
				switch (menuItems[currentMenu][menuStates[currentMenu][1]]) {
				case 117:
					closeMenus();

					setState(previousState);
					dirtyFlags |= 1 << 1;
					setSoftKeys(9, -1);

					needsRedraw = true;
					menuDelay = 15;
					break;

				case 119:
				case 120:
					setSoftKeys(7, -1);
					// Items 119 and 120 open confirmation menu 11 with row 1 selected. State 13
					// then acts on it.
					openMenu(11, GameLoop.width >> 1, 70, true, 10, 17);
					menuStates[currentMenu][1] = 1;
					setState(previousState);
					setState(13);
					dirtyFlags |= 1;
					break;

				case 123:
					changeScreen(7, 0);
					// Returning skips updateCommon and the timer countdown.
					return;
				case 124:
					soundOn = !soundOn;
					closeMenus();
					playEffect(0, 6, 1, 100, 15);
					break;
				case 125:
					vibrationOn = !vibrationOn;
					break;
				}
			}
			break;
		case 13:
			if (subState == 0) {
				dirtyFlags |= (1 << 1);
				dirtyFlags |= 1;
				subState++;
			}

			updateMenu(currentMenu);

			if ((GameLoop.keyPressed(18) || GameLoop.keyPressed(5) || GameLoop.keyPressed(11))) {

				switch (menuItems[currentMenu][menuStates[currentMenu][1]]) {
				case 97:
					// Yes (97) acts on the row chosen in menu 30: 119 calls changeScreen(4, 0) and
					// 120 calls changeScreen(-1, 0). No (98) returns to menu 30.
					if (menuItems[30][menuStates[30][1]] == 119) {
						changeScreen(4, 0);
					} else if (menuItems[30][menuStates[30][1]] == 120) {
						changeScreen(-1, 0);
					}
					break;
				case 98:
					setState(previousState);
					setState(12);

					openMenu(30, GameLoop.width >> 1, 70, true, 10, 17);
					menuStates[currentMenu][1] = 0;

					dirtyFlags |= 1;

					break;
				}
			}
			break;
		case 15:
			setSoftKeys(-1, 8);
			// The cursor moves only while the info popup is hidden and is clamped to the ends of
			// mapPlaces. Confirm toggles the popup.
			if (!mapInfoShown && (GameLoop.keyPressed(3) || GameLoop.keyPressed(10))) {
				if (++mapCursor > mapPlaces.length - 1) {
					mapCursor = mapPlaces.length - 1;
				}
				mapDestination = mapPlaces[mapCursor];
				needsRedraw = true;
			} else if (GameLoop.keyPressed(5) || GameLoop.keyPressed(11)) {
				mapInfoShown = !mapInfoShown;
				needsRedraw = true;
			} else if (!mapInfoShown && (GameLoop.keyPressed(4) || GameLoop.keyPressed(12))) {
				if (--mapCursor < 0) {
					mapCursor = 0;
				}
				mapDestination = mapPlaces[mapCursor];
				needsRedraw = true;

			} else if (GameLoop.keyPressed(19)) {
				setSoftKeys(9, -1);
				mapInfoShown = false;
				needsRedraw = true;
				dirtyFlags |= 1;
				// Leaving resets the destination to placeIndex + mapData[placeIndex][4], the same
				// value computed when the map was opened.
				mapDestination = placeIndex + mapData[placeIndex][4];
				setState(1);
			}

			if (mapInfoShown == true) {
				// The popup text is refreshed every frame from text 1081 + mapDestination.
				setPopupText(GameLoop.text(1081 + mapDestination), GameLoop.width >> 1, 100, 100,
						GameLoop.height, 0);
			}
			break;
		case 16:
			setSoftKeys(7, -1);
			if (subState == 0) {
				// pick up to four distinct random entries among the non-zero stats 13..20
				int available = 0;
				int[] randomArray = new int[8];
				for (int i = 13; i <= 20; i++) {
					if (stats[i] != 0) {
						// Stores offsets 0 to 7. For example, stats 14 and 17 give [1, 4], and
						// available is 2.
						randomArray[available] = i - 13;
						available++;
					}
				}

				for (int i = 0; i < 4; i++) {
					if (i >= available) {
						randomOrder[i] = 0;
					} else {
						int j;
						// The candidates are distinct, and i < available leaves at least one
						// unused, so redrawing on a duplicate eventually ends. Slots past
						// available stay 0.
						do {
							randomOrder[i] = (byte) randomArray[GameLoop.random(0, available)];

							for (j = 0; j < i; ++j) {
								if (randomOrder[i] == randomOrder[j]) {
									break;
								}
							}
						} while (i != j);
					}
				}

				// Waits until waitFlag has been cleared again before reacting in subState 1 or 2.
				waitFlag = 1;
				subState++;
			} else if (subState == 1 && waitFlag == 0) {
				if (GameLoop.keyPressed(5) || GameLoop.keyPressed(11) || GameLoop.keyPressed(18)) {
					waitFlag = 1;
					subState++;
				}
			} else if (subState == 2 && waitFlag == 0) {
				exitCode = 0;
				finishSequence(6);

			}
			dirtyFlags |= 1;

			break;
		case 17:

			boolean rebutState = false;

			dirtyFlags |= 1;
			int mobSpriteId = mapData[placeIndex][1];

			// When any unresolved entry of this place has type 8 to 13, the entities in slots 5
			// and 6 get bit 6, which enables the triggerEntry path below.
			for (int i = 0; i < placeEntries[mobSpriteId].length; i++) {
				if (placeEntries[mobSpriteId][i] == -1) {
					continue;
				}
				if (entryStatus[placeEntries[mobSpriteId][i]][0] == 0) {
					if (entryData[placeEntries[mobSpriteId][i]][4] >= 8
							&& entryData[placeEntries[mobSpriteId][i]][4] <= 13) {
						entities[entitySlots[1 + 4]].statusFlags |= (1 << 6);
						entities[entitySlots[1 + 5]].statusFlags |= (1 << 6);
					}
				}
			}

			updateEntities();
			int act = entities[entitySlots[0]].command;

			if (GameLoop.keyPressed(5) || GameLoop.keyPressed(11)) {
				int dt = act;
				switch (dt) {
				case 1:
					// Bit 7 marks a pending action: slot 1 starts scene 54 and clears the bit.
					if ((entities[entitySlots[act]].statusFlags & (1 << 7)) != 0) {
						gameVars[4] = 0;
						startScene(54, 1);
						entities[entitySlots[act]].statusFlags &= ~(1 << 7);
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					// With bit 7 set, status-1 entries of this place whose item type matches are
					// resolved. The case then ends even if nothing matched.
					if ((entities[entitySlots[act]].statusFlags & (1 << 7)) != 0) {
						for (int i = 0; i < entryData.length; i++) {
							if (entryData[i][3] != mobSpriteId) {
								continue;
							}
							if (entryStatus[i][0] == 1) {
								if (entities[entitySlots[act]].itemType == entryData[i][5]) {
									resolveEntry(i);
									entities[entitySlots[act]].statusFlags &= ~(1 << 7);
								}
							}
						}
						break;
					}

					if ((entities[entitySlots[act]].statusFlags & (1 << 6)) != 0) {
						for (int i = 0; i < placeEntries[mobSpriteId].length; i++) {
							byte entryId = placeEntries[mobSpriteId][i];
							if (entryId == -1) {
								continue;
							}
							if (entities[entitySlots[act]].itemType == entryData[entryId][4]) {
								triggerEntry(entryId);
								entities[entitySlots[act]].statusFlags &= ~(1 << 6);
							}
						}
						break;
					}

					// With neither bit set, the command opens the state-11 image sequence.
					setState(11);

					int mioType = entities[entitySlots[0]].command;
					if (dt == 5 || dt == 6) {
						mioType = 5;
					}

					int monsterImg = mapData[placeIndex][1];
					// mioType 2, 3 and 4 need sprites 46, 47 and 48, the same ids setAnimation
					// uses as mioType + 44.
					if (sprites[46] == null && mioType == 2) {
						loadSprite(46, 1, 0, 1);
						finishLoading();
					}
					if (sprites[47] == null && mioType == 3) {
						loadSprite(47, 1, 0, 1);
						finishLoading();
					}
					if (sprites[48] == null && mioType == 4) {
						loadSprite(48, 1, 0, 1);
						finishLoading();
					}
					// && binds tighter than ||, so commands 5 and 6 load sprite 75 whether or not
					// it is already present.
					if (sprites[75] == null && mioType >= 8 && mioType <= 13
							|| dt == 5 || dt == 6) {
						loadSprite(75, 1, 0, 1);
						finishLoading();
					}

					if (dt == 5 || dt == 6) {
						setAnimation(animations[11], 75, 0, -95, 205);
					} else {
						setAnimation(animations[11], mioType + 44, 0, -95, 205);
					}

					// The image id is the place's base image plus mioType - 2; type 5 gives base +
					// 3.
					showImage(monsterImages[monsterImg] + (mioType - 2), 120, 165, 110, 110, 0);
					setActorAction(4, -1);

					playEffect(0, -1, 1, 100, 20);

					// 9 sets phase bits 8 and 1, the starting point of case 11's sequence.
					gameVars[38] = 9;

					break;
				case 7:
					// Positions are stored with 8 fraction bits, so >> 8 gives pixels.
					scrollTarget = entities[entitySlots[0]].positions[0][0] >> 8;
					changeScreen(10, 0);
					break;

				case 8:
					// Counts quarters: stats[1] = 30 with stats[2] = 100 gives 30 / 25 = 1, which
					// counts as low.
					int hm = stats[1] / (stats[2] >> 2);
					int fm = actorStats[6][0] / (stats[3] >> 2);
					if (hm <= 1 && fm <= 1) {
						hintTextId = 932;
					} else if (hm <= 1) {
						hintTextId = 933;
					} else if (fm <= 1) {
						hintTextId = 934;
					} else {
						hintTextId = -1;
					}
					showMessage(935, 11);
					// Keeps key 18 in this same frame from opening the options state.
					rebutState = true;

					menuStates[currentMenu][1] = 1;
					gameVars[4] = 0;
					break;
				}
			}

			if (entities[entitySlots[0]] != null && entities[entitySlots[0]].aiState != 12) {
				if (state == 17 && (GameLoop.keyHeld(3) || GameLoop.keyHeld(10) || GameLoop.keyHeld(4) || GameLoop.keyHeld(12))) {

					// 1280 is 5 pixels in 8.8 fixed point. The sign flips once for facing -1 and
					// once for keys 3 or 10, so facing 1 with key 3 moves by -5 pixels.
					int decal = 1280;
					if (facing == -1) {
						decal = -decal;
					}

					if (GameLoop.keyHeld(3) || GameLoop.keyHeld(10)) {
						decal = -decal;
					}

					// The hero moves only while inside 0 to twice the screen width and is clamped
					// back into that range. Walk action 2 plays when moving toward facing.
					if (entities[entitySlots[0]].positions[0][0] >= 0
							&& entities[entitySlots[0]].positions[0][0] <= (GameLoop.width << 1) << 8) {
						entities[entitySlots[0]].positions[0][0] += decal;
						if ((decal < 0 && facing == -1)
								|| (decal >= 0 && facing == 1)) {
							entities[entitySlots[0]].animation.setAction(2);
						} else {
							entities[entitySlots[0]].animation.setAction(0);
						}

						if (entities[entitySlots[0]].positions[0][0] < 0) {
							entities[entitySlots[0]].positions[0][0] = 0;
						} else if (entities[entitySlots[0]].positions[0][0] > (GameLoop.width << 1) << 8) {
							entities[entitySlots[0]].positions[0][0] = (GameLoop.width << 1) << 8;
						}
					}

					// The view keeps the hero centred and is clamped to 0 up to one screen width,
					// matching the two-screen-wide area.
					scrollX = entities[entitySlots[0]].positions[0][0] - ((GameLoop.width >> 1) << 8);
					if (scrollX < 0) {
						scrollX = 0;
						scrollTargetX = 0;
					} else if (scrollX > (GameLoop.width) << 8) {
						scrollX = (GameLoop.width) << 8;
						scrollTargetX = scrollX;
					}

					scrollSpeed = 0;
					scrollTarget = -1;
					entities[entitySlots[0]].aiState = 3;
				} else {
					entities[entitySlots[0]].aiState = 2;
				}
			}

			if ((GameLoop.keyPressed(18) || GameLoop.backPressed) && !rebutState && state != 11) {
				setState(12);
			}
			setSoftKeys(9, -1);

			break;
		case 18:
			if (subState == 0) {
				entryIndex = 0;
				entryLabel = "";
				if (entryCount != 0) {
					// Entry texts start at 308; text 1011 is shown when the list is empty.
					setPopupText(GameLoop.text(308 + entryList[entryIndex]), GameLoop.width >> 1, 103, 120, 35, 0);
				} else {
					setPopupText(GameLoop.text(1011), GameLoop.width >> 1, 103, 120, 35, 0);
				}
				setSoftKeys(-1, 8);
				needsRedraw = true;
				subState++;
			}

			if (GameLoop.keyPressed(19)) {
				setState(1);
				setSoftKeys(9, -1);
				needsRedraw = true;
				dirtyFlags |= 1;
			} else if (entryCount != 0 && (GameLoop.keyPressed(3) || GameLoop.keyPressed(10) || GameLoop.keyPressed(4)
					|| GameLoop.keyPressed(12))) {
				// Keys 3 and 10 go back and 4 and 12 go forward, wrapping at both ends of the
				// list.
				if (GameLoop.keyPressed(3) || GameLoop.keyPressed(10)) {
					if (--entryIndex < 0) {
						entryIndex = entryCount - 1;
					}
					needsRedraw = true;
				} else if (GameLoop.keyPressed(4) || GameLoop.keyPressed(12)) {
					if (++entryIndex > entryCount - 1) {
						entryIndex = 0;
					}
					needsRedraw = true;
				}

				setPopupText(GameLoop.text(308 + entryList[entryIndex]), GameLoop.width >> 1,
						103, 120, 35, 0);
			}

			if (entryCount != 0) {
				// A status-1 entry whose entryData[..][0] is not 1 keeps whatever label was set
				// before.
				if (entryStatus[entryList[entryIndex]][0] == 1) {
					switch (entryData[entryList[entryIndex]][0]) {
						case 1:
							entryLabel = GameLoop.text(1009);
							break;
					}
				} else if (entryStatus[entryList[entryIndex]][0] == 2) {
					entryLabel = GameLoop.text(1008);
				} else if (entryStatus[entryList[entryIndex]][0] == 3) {
					entryLabel = GameLoop.text(995);
				}
			} else {
				entryLabel = "";
			}
			break;
		case 19:
			needsRedraw = true;
			dirtyFlags |= 1;

			if (pointerPos[0] > 0 && pointerPos[1] > 0) {
				animations[12].x = pointerPos[0];
				animations[12].y = pointerPos[1] + 10;
			}

			// action is the local declared under case 11. The switch body is one scope, so it is
			// assigned here before use.
			action = 0;

			if (GameLoop.keyPressed(5) || GameLoop.keyPressed(11)) {
				action = 1;
			}

			setSoftKeys(-1, -1);

			if (action == 0 && !forceReturn) {
				break;
			}
			if (forceReturn) {
				gameVars[38] = 16;
				forceReturn = false;
			}

			pointerPos[0] = pointerPos[1] = -1;

			exitCode = 0;

			break;
		default:
			break;
		}
		// States 12, 13 and 15 skip updateCommon.
		if ((state != 12) && (state != 13) && (state != 15)) {
			updateCommon();
		}

		if (transitionTimer > 0) {
			transitionTimer--;
		}
	}

	static void drawStatsPanel(int selected, boolean page1) {

		// With page1 false, only the heading is drawn.
		if (page1 == false) {
			int top = 33;
			drawText(0, GameLoop.text(1143), 90, top, 17);
			return;
		}

		int[] summary = computeSummary();
		int killedCreatures = summary[0];
		int score = summary[1];
		int visitedHeaven = summary[2];

		// Java division truncates toward zero: 4500 kills give rank 2, and 1500 give -500 / 1000 =
		// 0. The result is then clamped to 0 to 4.
		int rank = (killedCreatures - 2000) / 1000;
		if (rank < 0) {
			rank = 0;
		}

		if (rank >= 5) {
			rank = 4;
		}
		// Counts the result once in stats 29 (rank 3 or more), 30 (rank 1 or 2) or 31 (rank 0).
		// Clearing statsPending stops later repaints from counting it again.
		if (statsPending && page1 == true) {
			if (rank >= 3) {
				stats[10 + 19]++;
			} else if (rank >= 1) {
				stats[10 + 20]++;
			} else {
				stats[10 + 21]++;
			}
			statsPending = false;
		}

		int difficulty = ratingTextId();

		int offsetPage2 = 0;
		int roundRobin = 0;

		if (page1) {
			sprites[90].drawFrame(GameLoop.graphics, 0, GameLoop.width >> 1, 110, 0, 0, 0);
			sprites[90].drawFrame(GameLoop.graphics, 1, GameLoop.width >> 1, 110, 0, 0, 0);
			drawText(0, titleText(0), 90, 33, 17);
		} else {
			offsetPage2 = 19;
		}

		if (!page1) {
			roundRobin = 10 - selected;
			drawText(0, GameLoop.text(1007), GameLoop.width >> 1, roundRobin + 46, 1);
		}

		// Seven labels (texts 805 to 811) sit in rows 14 pixels apart from y = 60. The values are
		// drawn in the same rows at x = 140.
		for (int i = 0; i < 7; i++) {
			drawText(0, GameLoop.text(805 + i), 105, 60 + roundRobin + i * 14, 24);
		}
		if (page1) {
			for (int i = 0; i < 7; i++) {
				sprites[90].drawFrame(GameLoop.graphics, 25, offsetPage2 + 140, roundRobin + 63 + i * 14, 0, 0, 0);
			}
		}

		int i = 0;
		drawText(0, "" + stats[6], offsetPage2 + 140, 60 + roundRobin + i * 14, 17);
		++i;

		int kpCap = stats[10] - stats[11];
		drawText(0, kpCap + "", offsetPage2 + 140, 60 + roundRobin + i * 14, 17);
		++i;

		int courage = 0;
		// The ratio is stats[1] per quarter of stats[2], clamped 0 to 3; the >= 4 guard keeps the
		// quarter from being zero. 60 of 100 gives 2 and text 824.
		if (stats[2] >= 4) {
			courage = (stats[1] / (stats[2] >> 2) < 0) ? 0
					: stats[1] / (stats[2] >> 2);
		}

		if (courage > 3) {
			courage = 3;
		}
		drawText(0, GameLoop.text(819 + 3 + courage), offsetPage2 + 140, 60 + roundRobin + i * 14, 17);
		++i;

		drawText(0, GameLoop.text(798 + 3 + visitedHeaven), offsetPage2 + 140, 60 + roundRobin + i * 14, 17);
		++i;

		int fun = 0;
		if (stats[3] >= 4) {
			// Same quarter rule for actorStats[6][0] against stats[3].
			fun = (actorStats[6][0] / (stats[3] >> 2) < 0) ? 0 : actorStats[6][0]
					/ (stats[3] >> 2);
		}
		if (fun > 3) {
			fun = 3;
		}
		drawText(0, GameLoop.text(819 + 3 + fun), offsetPage2 + 140, 60 + roundRobin + i * 14, 17);
		++i;

		drawText(0, "" + score + "/" + 5, offsetPage2 + 140, 60 + roundRobin + i * 14, 17);
		++i;

		drawText(0, GameLoop.text(difficulty), offsetPage2 + 140, 60 + roundRobin + i * 14, 17);

		if (page1 == true) {
			drawText(0, GameLoop.text(795) + GameLoop.text(796 + rank), 90, 180, 17);
		}

		if (page1 == true) {
			for (i = 0; i < 5; i++) {
				int w = sprites[10].frameWidth(28);
				// Five icons are centred on x = 90, from 90 - 2w to 90 + 2w. The filled mark
				// covers indexes 0 through rank, so rank 0 still fills one.
				sprites[10].drawFrame(GameLoop.graphics, 28, 90 - w * 4 / 2 + w * i, 170, 0, 0, 0);
				if (i <= rank) {
					sprites[10].drawFrame(GameLoop.graphics, 29, 90 - w * 4 / 2 + w * i, 170, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Draws the bottom trail strip clipped to frame 60's rectangle: a tiled background scrolled by
	 * trailScroll, then names of past places to the right of the centre animation and of the
	 * current and next place to the left. The clip is reset to the full screen at the end so later
	 * drawing is not cut.
	 */
	static void drawMapTrail(int y) {

		int w = sprites[9].frameWidth(60);
		int h = sprites[9].frameHeight(60);

		int frame = sprites[9].frameIndex(animations[5].sequence, animations[5].step);
		// frameData holds four values per frame; entry 0 plus entry 2 gives _endFrame.
		byte _beginFrame = sprites[9].frameData[frame << 2];
		int _endFrame = sprites[9].frameData[(frame << 2) + 2] + _beginFrame;

		GameLoop.setClip(GameLoop.graphics, (GameLoop.width - w) >> 1, y - (h >> 1), w, h);

		sprites[9].drawFrame(GameLoop.graphics, 60, GameLoop.width >> 1, y, 0, 0, 0);

		int i = trailScroll >> 8;
		for (; i < GameLoop.width; i += sprites[9].frameWidth(72)) {
			sprites[9].drawFrame(GameLoop.graphics, 72, i, y, 0, 0, 0);
		}

		if (mapMode != 7) {
			// Starts from the right edge of the centre frame, plus the current place's length,
			// minus the progress stats[5] - (statRemainders[5] >> 8).
			i = (GameLoop.width >> 1) + _endFrame + placeData[placeIndex][0]
					- (stats[5] - (statRemainders[5] >> 8));
			for (int j = trailCount - 2; j >= 0; j--) {
				// Trail slots holding -1 use name frame 63 and add no length.
				int leaderName = 62 + (trailPlaces[j] != -1 ? (placeData[trailPlaces[j]][1] - 5) : 1);
				byte _beginName = sprites[9].frameData[leaderName << 2];
				int _beginNameY = i - _beginName;

				sprites[9].drawFrame(GameLoop.graphics, leaderName, _beginNameY, y, 0, 0, 0);
				i = _beginNameY + _beginName;

				if (trailPlaces[j] != -1) {
					i += placeData[trailPlaces[j]][0];
				}
				// Stops once names would start past the right edge.
				if (i > GameLoop.width) {
					break;
				}
			}

			i = (GameLoop.width >> 1) + _beginFrame - 5;
			for (int j = 0; j < 2; j++) {
				int m = placeIndex + j;
				// Place indexes end at 35. A place with bit 2 in placeData[..][5] ends the row, as
				// does a name starting left of 0.
				if (m >= 36) {
					break;
				}

				// The current place is offset by the progress made into it; the next place is
				// offset by its own length.
				int nameX = j == 0 ? i - (stats[5] - (statRemainders[5] >> 8))
						: i - placeData[m][0];

				if (nameX < 0) {
					break;
				}
				int leaderName = 62 + (placeData[m][1] - 5);
				int nameWidth = sprites[9].frameData[(leaderName << 2) + 2] + _beginFrame;
				int _endNameY = nameX - nameWidth;

				sprites[9].drawFrame(GameLoop.graphics, leaderName, _endNameY, y, 0, 0, 0);
				i = _endNameY + nameWidth;
				if ((placeData[m][5] & 2) != 0) {
					break;
				}
			}

			if (mapMode != 7) {
				drawTrailMarkers(y);
			}
		}

		animations[5].x = GameLoop.width >> 1;
		animations[5].y = y;
		animations[5].draw();
		GameLoop.setClip(GameLoop.graphics, 0, 0, GameLoop.width, GameLoop.height);
	}

}
