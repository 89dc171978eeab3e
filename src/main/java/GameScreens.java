/**
 * Menu and HUD drawing, script stepping, save data and stage loading.
 */
public final class GameScreens extends GameScreen {

    /**
     * Applies or previews one timed step of the script stream in musicData for slot actionType. A
     * step is a 16-bit time, an unsigned action count, then that many opcode bytes, each followed
     * by its operands. With type 0 the step takes effect and scriptPos advances past it. With any
     * other type nothing is committed, and the step's time and targets are used to turn the
     * current state into per-tick increments. So a type-0 call followed by a non-zero call on the
     * same slot applies one step, then reads the following step as the goal to move toward.
     */
    static void runScript(int actionType, int type)
    {
        // pos is a local copy of the slot's saved offset, so a non-zero type leaves scriptPos
        // untouched and the next type-0 call reads the same step again.
        int pos = scriptPos[actionType];
        int timeValue = readShort(musicData, pos);
        pos += 2;
        // In preview mode spawnTimes already holds the time of the step applied last, so it
        // becomes the gap in ticks. A step applied at 10 with the next step at 40 gives 30. Every
        // division below uses this gap.
        if(type == 0)
            spawnTimes[actionType] = (short)timeValue;
        else
            spawnTimes[actionType] = (short)(timeValue - spawnTimes[actionType]);
        // Masking makes the count 0..255 instead of a signed byte; a zero count leaves the step
        // with only its time.
        int actionCount = musicData[pos++] & 0xff;
        for(int i = 0; i < actionCount; i++)
        {
            int cmdType = musicData[pos++] & 0xff;
            int arg = 0;
            // Each case must consume exactly its operand bytes, or pos falls out of step with the
            // stream. The widths match the table in loadScripts, and an opcode not listed consumes
            // none.
            switch(cmdType)
            {
            // Opcodes 11 and 12 both carry two 16-bit coordinates for the scroll position. Opcode
            // 12 gives the point to centre on, so half the screen size is subtracted to get the
            // top-left corner: x 300 on a 176-wide screen becomes 212.
            case 11: // '\013'
            case 12: // '\f'
                int x = readShort(musicData, pos);
                pos += 2;
                int y = readShort(musicData, pos);
                pos += 2;
                if(cmdType == 12)
                {
                    x -= screenWidth >> 1;
                    y -= screenHeight >> 1;
                }
                if(type == 0)
                {
                    // Positions are kept in 8.8 fixed point, so shifting by 8 turns whole pixels
                    // into the stored units.
                    scrollX = x << 8;
                    scrollY = y << 8;
                } else
                {
                    scrollEndX = x << 8;
                    scrollEndY = y << 8;
                    // Per-tick step toward the target. Moving from x 100 to 160 over a gap of 30
                    // gives (40960 - 25600) / 30 = 512, which is two pixels per tick; integer
                    // division drops any remainder.
                    scrollStepX = (scrollEndX - scrollX) / spawnTimes[actionType];
                    scrollStepY = (scrollEndY - scrollY) / spawnTimes[actionType];
                }
                break;

            // Opcode 21 moves the node whose index is held in enemyFlags for this slot;
            // positions[0] is the start and positions[2] the goal.
            case 21: // '\025'
                int spriteX = readShort(musicData, pos);
                pos += 2;
                int spriteY = readShort(musicData, pos);
                pos += 2;
                if(type == 0)
                {
                    // Applying snaps both start and goal to the new point, so the node stands
                    // still until a preview sets a new goal.
                    nodes[enemyFlags[actionType]].positions[0][0] = nodes[enemyFlags[actionType]].positions[2][0] = spriteX << 8;
                    nodes[enemyFlags[actionType]].positions[0][1] = nodes[enemyFlags[actionType]].positions[2][1] = spriteY << 8;
                } else
                {
                    nodes[enemyFlags[actionType]].positions[2][0] = spriteX << 8;
                    nodes[enemyFlags[actionType]].positions[2][1] = spriteY << 8;
                    // Preview keeps the start, sets the goal and derives the node's per-tick
                    // velocity from the gap, the same way as the scroll step above.
                    nodes[enemyFlags[actionType]].velocityX = (nodes[enemyFlags[actionType]].positions[2][0] - nodes[enemyFlags[actionType]].positions[0][0]) / spawnTimes[actionType];
                    nodes[enemyFlags[actionType]].velocityY = (nodes[enemyFlags[actionType]].positions[2][1] - nodes[enemyFlags[actionType]].positions[0][1]) / spawnTimes[actionType];
                }
                break;

            case 22: // '\026'
                // The operand is a signed byte, unlike the masked opcode and count.
                arg = musicData[pos++];
                if(type == 0)
                {
                    // Under focusIndex 4, a live node (state not negative) of kind above 1 whose
                    // counters entry at index 2 is 1 uses the value two higher.
                    if(focusIndex == 4 && nodes[enemyFlags[actionType]].state >= 0 && nodes[enemyFlags[actionType]].kind > 1 && counters[nodes[enemyFlags[actionType]].kind][2] == 1)
                        arg += 2;
                    // When the node's frame data is not loaded yet but the node is on screen,
                    // beginAction with its current animId runs before frames are looked up.
                    if((nodes[enemyFlags[actionType]].sprite == null || nodes[enemyFlags[actionType]].sprite.frames == null || nodes[enemyFlags[actionType]].sprite.frames.frameData == null) && nodes[enemyFlags[actionType]].isOnScreen())
                        nodes[enemyFlags[actionType]].beginAction(nodes[enemyFlags[actionType]].animId);
                    // Any exception from the frame lookup, such as frame data still absent, is
                    // caught and the step goes on.
                    try
                    {
                        int desiredFrame = nodes[enemyFlags[actionType]].sprite.frames.findFrame(arg);
                        int currentFrame = desiredFrame - 1;
                        // checkFrame is given the value and the frame just before the one
                        // findFrame returned. A result of 0 steps the sprite forward by one;
                        // anything else steps it back.
                        int okFrame = nodes[enemyFlags[actionType]].sprite.frames.checkFrame(arg, currentFrame);
                        if(okFrame == 0)
                            nodes[enemyFlags[actionType]].sprite.stepFrame(arg, 1);
                        else
                            nodes[enemyFlags[actionType]].sprite.stepFrame(arg, -1);
                    }
                    catch(Exception e) { }
                }
                break;

            case 23: // '\027'
                arg = musicData[pos++];
                // Sets the operand's bits in the node's flags. Because the operand is a signed
                // byte, a value with its top bit set also sets every higher bit of the int.
                if(type == 0)
                    nodes[enemyFlags[actionType]].flags |= arg;
                break;

            case 24: // '\030'
                arg = musicData[pos++];
                // Clears the operand's bits; with a negative operand the inverted mask clears the
                // higher bits too.
                if(type == 0)
                    nodes[enemyFlags[actionType]].flags &= ~arg;
                break;

            // The opcodes from here through 44, and 105, have no effect in this method; only their
            // operand bytes are skipped, so the next opcode is read at the right place.
            case 34: // '"'
                pos += 2;
                pos++;
                break;

            case 35: // '#'
                pos += 5;
                break;

            case 39: // '\''
                pos += 5;
                break;

            case 36: // '$'
                pos += 7;
                break;

            case 37: // '%'
                pos++;
                break;

            case 38: // '&'
                pos += 3;
                break;

            case 32: // ' '
                pos++;
                break;

            case 31: // '\037'
                pos += 4;
                break;

            case 41: // ')'
                pos += 4;
                break;

            case 42: // '*'
                pos++;
                break;

            case 44: // ','
                pos++;
                break;

            case 43: // '+'
                pos++;
                break;

            case 105: // 'i'
                pos++;
                break;

            case 106: // 'j'
                // The byte chooses between clearing every bit of the active slot's enable mask (0)
                // and setting all of them (-1). drawMenuRow and the menu drawers test one bit per
                // item of this mask.
                int activate = musicData[pos++];
                if(type == 0)
                    if(activate == 0)
                        cardInfo[activeSlot][2] = 0;
                    else
                        cardInfo[activeSlot][2] = -1;
                break;

            // Opcodes 101 to 104 share a 16-bit node index. 101 and 102 also carry a byte
            // argument; 103 and 104 pass 0.
            case 101: // 'e'
            case 102: // 'f'
            case 103: // 'g'
            case 104: // 'h'
                int nodeIndex = readShort(musicData, pos);
                pos += 2;
                if(cmdType <= 102)
                    arg = musicData[pos++];
                if(type == 0)
                {
                    // A non-zero index gets a wait of 3; index 0 gets none.
                    int waitFrames = nodeIndex != 0 ? 3 : 0;
                    // Subtracting 101 maps the opcodes to 0..3 as the first argument of
                    // applyToActors.
                    applyToActors(cmdType - 100 - 1, arg, 0, 0, waitFrames, nodeIndex);
                }
                break;

            // The sound is played only when the step is applied, not when it is read ahead.
            case 107: // 'k'
                byte soundId = musicData[pos++];
                if(type == 0)
                    try
                    {
                        // Any exception from playback is swallowed, so a sound failure does not
                        // stop the script.
                        playSound(1, soundId, 1);
                    }
                    catch(Exception e) { }
                break;

            // Opcode 13 has five operand bytes, skipped like the others.
            case 13: // '\r'
                pos += 5;
                break;

            // An unknown opcode consumes no operands.
            default:
                break;
            }
        }

        // Only applying a step commits: the cursor moves to the next step and the slot's
        // dataBytesB count goes down by one. Storing pos as a short limits script offsets to
        // 32767.
        if(type == 0)
        {
            scriptPos[actionType] = (short)pos;
            dataBytesB[actionType]--;
        }
    }

    /**
     * Expands a template in currentText in place. Text whose first character is not '%' is left as
     * it is. Otherwise the leading '%' only marks the template, and each later '%' is followed by
     * one code letter that is replaced by a value from game state. The result is built in
     * currentName and then copied to currentText; "%Score %a pts" with flags2[6] = 50 becomes
     * "Score 50 pts". currentText must not be empty, and '%' must not be its last character,
     * because the letter after it is read unchecked.
     */
    static void expandPlaceholders()
    {
        if(currentText.charAt(0) != '%')
            return;
        int startIdx = 0;
        int curIdx = 1;
        currentName = "";
        do
        {
            // When no further '%' remains, the tail from curIdx is appended and the expansion
            // ends; this is the only exit from the loop.
            if((startIdx = currentText.indexOf('%', curIdx)) == -1)
            {
                currentName += currentText.substring(curIdx);
                currentText = currentName;
                return;
            }
            currentName += currentText.substring(curIdx, startIdx);
            // Both indices move past the '%', so curIdx points at the code letter.
            curIdx = ++startIdx;
            switch(currentText.charAt(curIdx))
            {
            case 105: // 'i'
                // The letters 'i' and 'j' use the counters row for flags2[0] minus 8 as an offset
                // into the text table. With a value of 1, 'i' yields text 195; with 7, 'j' yields
                // text 200. flags2[0] must be at least 8.
                currentName += getText(195 + counters[flags2[0] - 8][1] - 1);
                break;

            case 106: // 'j'
                currentName += getText(200 + counters[flags2[0] - 8][1] - 7);
                break;

            case 97: // 'a'
                currentName += flags2[6];
                break;

            case 119: // 'w'
                currentName += absValue(flags2[22]);
                break;

            case 114: // 'r'
                currentName += flags2[3];
                break;

            case 98: // 'b'
                // flags2[7] holds tenths and is shown with one decimal: 37 becomes "3.7".
                currentName = currentName + "" + (flags2[7] / 10) + "." + (flags2[7] % 10);
                break;

            case 115: // 's'
                currentName += absValue(deltas[10]);
                break;

            case 117: // 'u'
                currentName += absValue(deltas[9]);
                break;

            case 99: // 'c'
                currentName += absValue(flags2[27]);
                break;

            case 118: // 'v'
                // Reads the MIDlet-Version attribute of the application descriptor through the
                // MIDlet's getAppProperty.
                currentName += GloftOTGR.instance.getAppProperty("MIDlet-Version");
                break;

            case 101: // 'e'
                currentName += emptyText;
                break;

            case 120: // 'x'
                currentName += stats[5];
                break;

            case 100: // 'd'
                currentName += flags2[26];
                break;

            case 108: // 'l'
                currentName += getText(flags2[5]);
                break;

            case 112: // 'p'
                currentName += getText(128 + flags2[2]);
                break;

            case 110: // 'n'
                currentName += choiceLabels[flags2[0] - 8];
                break;

            case 107: // 'k'
                // A text id in flags2[44] takes priority. With -1 there, saveKey is used, or a
                // single space when saveKey is null, empty or begins with a NUL character.
                if(flags2[44] != -1)
                    currentName += getText(flags2[44]);
                else
                if(saveKey == null || saveKey.length() == 0 || saveKey.charAt(0) == '\0')
                    currentName += " ";
                else
                    currentName += saveKey;
                break;

            case 102: // 'f'
                currentName += stats[12];
                break;

            case 109: // 'm'
                // The bar size is held in hundredths and shown as the whole part, a dot and the
                // remainder: 250 becomes "2.50".
                int unit = barSizes[cursorPos][1] / 100;
                int dec = barSizes[cursorPos][1] % 100;
                currentName = currentName + "" + unit + "." + dec;
                break;

            default:
                // An unknown code letter is reported on standard output and contributes nothing to
                // the text.
                System.out.println((new StringBuffer()).append("Unknown % parameter ").append(currentText.charAt(curIdx)).toString());
                break;
            }
            // Skips the code letter, so the next search for '%' starts right after it.
            startIdx = curIdx + 1;
            curIdx = startIdx;
        } while(true);
    }

    /**
     * Draws the row of icons for the active slot at height menuY. The row has
     * cardInfo[activeSlot][0] items, item cardInfo[activeSlot][1] is shown as selected, and bits
     * of cardInfo[activeSlot][2] mark enabled items. While frameCounter is non-zero, icons near
     * the selection are shifted by offsets from mapTiles to animate a move. The selected icon's x
     * is left in cameraX, and arrow sprites are then placed there to point at enabled neighbours.
     */
    static void drawMenuRow(int menuY)
    {
        int iconWidth = sprites2[9].getFrameWidth(39);
        int selectedWidth = sprites2[9].getFrameWidth(38);
        int centerX = screenWidth >> 1;
        // Centres the row. Its width is n - 1 plain icons plus one selected icon; half of that is
        // taken from the screen centre, and the trailing term adds n - 1. With 4 items, icons 20
        // wide, selected 24 and centre 88: (60 + 24) >> 1 = 42, 88 - 42 = 46, plus 3 gives 49.
        int startX = (centerX - (iconWidth * (cardInfo[activeSlot][0] - 1) + selectedWidth >> 1)) - (cardInfo[activeSlot][0] - 1) * -1;
        for(int i = 0; i < cardInfo[activeSlot][0]; i++)
        {
            int iconIdx = i;
            // When playerX is -1, the row is drawn in reverse order and icon frames use transform
            // 1 instead of 0.
            if(playerX == -1)
                iconIdx = (cardInfo[activeSlot][0] - i) - 1;
            int offsetDist = -1;
            // During the animation, only items on the same side of the selection as cursorIndex
            // get a distance. The selected item itself gets one only when cursorIndex equals the
            // selection.
            if(frameCounter != 0 && sign(cardInfo[activeSlot][1] - cursorIndex) == sign(cardInfo[activeSlot][1] - iconIdx))
                offsetDist = absValue(cardInfo[activeSlot][1] - iconIdx);
            int overlayFrame = -1;
            int centerFrame;
            int iconFrame;
            if(iconIdx == cardInfo[activeSlot][1])
            {
                // The selected icon uses the item's frame plus 7. The item whose frame is 28
                // alternates its background every 700 ms of a 1400 ms cycle: 46 against 38 when
                // selected, 42 against 39 otherwise.
                if((iconFrame = actionScript[activeSlot][iconIdx] + 7) == 35 && System.currentTimeMillis() % 1400L < 700L)
                    centerFrame = 46;
                else
                    centerFrame = 38;
                // A disabled item (bit i clear) gets overlay 90 when selected and 89 otherwise.
                // The 89 overlay is not set in gameMode2 7, and no overlay is drawn at all in that
                // mode.
                if((cardInfo[activeSlot][2] & 1 << i) == 0)
                    overlayFrame = 90;
            } else
            {
                if((iconFrame = actionScript[activeSlot][iconIdx]) == 28 && System.currentTimeMillis() % 1400L < 700L)
                    centerFrame = 42;
                else
                    centerFrame = 39;
                if((cardInfo[activeSlot][2] & 1 << i) == 0 && gameMode2 != 7)
                    overlayFrame = 89;
            }
            int offsetX = 0;
            int offsetY = 0;
            // Only the selection and the two items on each side move. mapTiles[distance] holds an
            // x,y pair per animation frame, so frameCounter 2 reads entries 2 and 3, and the sign
            // points the shift toward the selection.
            if(offsetDist >= 0 && offsetDist <= 2)
            {
                int unitVector;
                offsetX = (unitVector = sign(cardInfo[activeSlot][1] - iconIdx)) * mapTiles[offsetDist][frameCounter - 1 << 1];
                offsetY = unitVector * mapTiles[offsetDist][(frameCounter - 1 << 1) + 1];
            }
            // Each icon is centred half its background frame's width to the right of startX.
            // startX then moves to that frame's right edge, so a wider selected frame pushes the
            // later icons along.
            int centerXPos = startX + ((sprites2[9].getFrameWidth(centerFrame) - 1 >> 1) + 0);
            int iconXPos = centerXPos + offsetX;
            // The selected background frame counts down with frameCounter, so the animation shows
            // the frames just below it.
            sprites2[9].drawFrame(graphics, centerFrame - (iconIdx == cardInfo[activeSlot][1] ? frameCounter : 0), iconXPos, menuY, 0);
            sprites2[9].drawFrame(graphics, iconFrame, iconXPos, menuY, playerX != -1 ? 0 : 1);
            if(gameMode2 != 7 && overlayFrame != -1)
                sprites2[9].drawFrame(graphics, overlayFrame, centerXPos + offsetX, menuY, playerX != -1 ? 0 : 1);
            // cameraX keeps the selected icon's x, shifted with the animation, for the arrows
            // below and for later drawing.
            if(iconIdx == cardInfo[activeSlot][1])
                cameraX = centerXPos + offsetX;
            startX = centerXPos + ((sprites2[9].getFrameWidth(centerFrame) - 1 >> 1) + 0);
        }

        sprites[0].setPosition(cameraX, menuY);
        // Arrows are shown only in gameMode 1 or 2, and only when the selected item is enabled.
        if((cardInfo[activeSlot][2] & 1 << cardInfo[activeSlot][1]) != 0 && (gameMode == 1 || gameMode == 2))
        {
            // Frame 0 of sprites[0] is applied when the next item exists and is enabled, and frame
            // 2, restarted, when the previous one is. When both hold, sprites[0] is applied twice,
            // once per frame. Either case also needs sprites[0].frameIndex not to be -1.
            if(cardInfo[activeSlot][1] != cardInfo[activeSlot][0] - 1 && (cardInfo[activeSlot][2] & 1 << cardInfo[activeSlot][1] + 1) != 0 && gameMode != 12 && gameMode != 13 && sprites[0].frameIndex != -1)
            {
                sprites[0].setFrame(0);
                applySprite(sprites[0]);
            }
            if(cardInfo[activeSlot][1] != 0 && (cardInfo[activeSlot][2] & 1 << cardInfo[activeSlot][1] - 1) != 0 && gameMode != 12 && gameMode != 13 && sprites[0].frameIndex != -1)
            {
                sprites[0].setFrame(2);
                applySprite(sprites[0]);
                sprites[0].restart();
            }
            // In gameMode 1, when the slot is the active player's and its selected item has action
            // 23, 27 or 22 (or 24 for player 5), sprites[1] is placed above the selection, half a
            // selected icon's width higher.
            if(gameMode == 1 && activeSlot == activePlayer && (cardInfo[activeSlot][2] & 1 << cardInfo[activeSlot][1]) != 0 && (actionScript[activePlayer][cardInfo[activePlayer][1]] == 23 || actionScript[activePlayer][cardInfo[activePlayer][1]] == 27 || actionScript[activePlayer][cardInfo[activePlayer][1]] == 22 || activePlayer == 5 && actionScript[activePlayer][cardInfo[activePlayer][1]] == 24))
            {
                sprites[1].setPosition(cameraX, menuY - (selectedWidth >> 1));
                sprites[1].setFrame(0);
                applySprite(sprites[1]);
            }
        }
    }

    /**
     * Draws the active player's items as a vertical text list, starting at startX plus
     * cameraOffset and startY plus a running y. Each item's colour comes from its enable bit, the
     * blinking selection and special action 34, and hidden items take no space. Toggle items get
     * their on or off state appended. For the selected item, it places the side arrows and records
     * cameraX and cursorY for later drawing.
     */
    static void drawMenuOptions(int startX, int startY, int selColor)throws Exception
    {
        // Outside card mode, in gameMode 3 and for players other than 11 and 49, drawRow draws the
        // whole list instead.
        if(!isCardMode() && activePlayer != 11 && gameMode == 3 && activePlayer != 49)
        {
            drawRow(-1, 51, 0, cameraX, cameraY, measureCardNames());
            return;
        }
        int fixedX = 32;
        int currentY = cameraY;
        for(int i = 0; i < cardInfo[activePlayer][0]; i++)
        {
            // The extra gap grows with the index by a third of cardPadding per item, with integer
            // division: cardPadding 6 and item 4 give 6 + 8 = 14.
            int yOffset = cardPadding + (cardPadding * i) / 3;
            int textColor;
            // selColor and 1 - selColor swap between 0 and 1, so enabled items get one colour and
            // disabled items the other.
            if((cardInfo[activePlayer][2] & 1 << i) != 0)
                textColor = selColor;
            else
                textColor = 1 - selColor;
            // When bit 0 of cardDirection is clear, the selected item switches to the other colour
            // on ticks 4 to 7 of every 8, making it blink.
            if((cardDirection & 1) == 0 && i == cardInfo[activePlayer][1] && (tickCounter % 8) > 3)
                textColor = 1 - selColor;
            // An enabled item with action 34 is drawn in colour 2.
            if(actionScript[activePlayer][i] == 34 && textColor == selColor)
                textColor = 2;
            // The condition reduces to: the item is disabled and cardCount differs from the item
            // count. Such items are skipped, and subtracting cardY cancels the step added at the
            // end of the loop, so they leave no gap.
            if((cardInfo[activePlayer][2] & 1 << i) == 0 && ((cardInfo[activePlayer][2] & 1 << i) != 0 || cardCount != cardInfo[activePlayer][0]))
            {
                currentY -= cardY;
            } else
            {
                String menuText;
                // With bit 0 of cardDirection set, the entries are name labels, and at stage 2 the
                // selected one shows saveKey. Otherwise the action byte, read unsigned, is a text
                // id.
                if((cardDirection & 1) != 0)
                {
                    if(i == cardInfo[activePlayer][1] && stage == 2)
                        menuText = saveKey;
                    else
                        menuText = choiceLabels[i];
                } else
                {
                    menuText = getText(actionScript[activePlayer][i] & 0xff);
                }
                if(menuText != null)
                {
                    // For players 1 and 45, and for player 29 in gameMode 12, actions 16, 17, 120
                    // and 121 are toggles. Player 1 appends text 6 or 7, the others 94 or 95.
                    // Action 16 for player 1, or 120 for the others, follows paused; any other
                    // follows debugEnabled.
                    if((activePlayer == 1 || activePlayer == 29 && gameMode == 12 || activePlayer == 45) && (actionScript[activePlayer][i] == 16 || actionScript[activePlayer][i] == 120 || actionScript[activePlayer][i] == 17 || actionScript[activePlayer][i] == 121))
                    {
                        menuText += ": ";
                        if(activePlayer == 1)
                        {
                            if(actionScript[activePlayer][i] == 16)
                                menuText += paused ? getText(6) : getText(7);
                            else
                                menuText += debugEnabled ? getText(6) : getText(7);
                        } else
                        if(activePlayer == 29 || activePlayer == 45)
                            if(actionScript[activePlayer][i] == 120)
                                menuText += paused ? getText(94) : getText(95);
                            else
                                menuText += debugEnabled ? getText(94) : getText(95);
                    }
                    // Player 11 in gameMode 3 outside card mode lays entries out side by side on
                    // cameraY, 64 apart from x 32, instead of down the list.
                    if(activePlayer == 11 && gameMode == 3 && !isCardMode())
                    {
                        drawTextOn(textColor, menuText, fixedX, cameraY, 3);
                        fixedX += 64;
                    } else
                    {
                        drawTextOn(textColor, menuText, startX + cameraOffset, startY + currentY + yOffset, 3);
                    }
                    // The two side arrows sit around the selected text, each half the Sprite2
                    // width plus half of frame 114 plus 6 pixels from the centre. Player 29 places
                    // them but does not apply them.
                    if(i == cardInfo[activePlayer][1] && (gameMode2 == 3 || gameMode2 == 6 || gameMode2 == 25 || gameMode2 == 14 && (gameMode == 12 || gameMode == 13)))
                    {
                        int xOffset = (Sprite2.getWidth() >> 1) + ((sprites2[9].getFrameWidth(114) >> 1) + 6);
                        sprites[20].setPosition((startX + cameraOffset) - xOffset, startY + currentY + yOffset);
                        sprites[21].setPosition((startX + cameraOffset) + (xOffset - 1), startY + currentY + yOffset);
                        if(activePlayer != 29)
                        {
                            applySprite(sprites[20]);
                            applySprite(sprites[21]);
                        }
                    }
                    // With music on, player 0's action 34 gets frame 113 just right of centre,
                    // shown on ticks 4 to 9 of every 10.
                    if(musicEnabled && activePlayer == 0 && actionScript[activePlayer][i] == 34 && tickCounter % 10 > 3)
                    {
                        int gapToEdge = (Sprite2.getWidth() >> 1) + 3;
                        sprites2[9].drawFrame(graphics, 113, (startX + cameraOffset + gapToEdge) - 1, startY + currentY + yOffset, 0);
                    }
                }
            }
            // cursorY keeps the selected item's y relative to startY, including its padding.
            if(i == cardInfo[activePlayer][1])
            {
                cameraX = cameraOffset;
                cursorY = currentY + yOffset;
            }
            currentY += cardY;
        }
    }

    /**
     * Draws the same list as drawMenuOptions, with a choice of range. When paged,
     * computeVisibleRange sets animTick and continueCount, and only items in that window are drawn
     * at their list positions. When not paged, every item is walked but only the selected one is
     * drawn, at fixedY. Action 34 is coloured 2 in gameMode 0 whether it is enabled or not.
     */
    static void drawPagedMenuOptions(int startX, int startY, int selColor, int param4, int param5, boolean paged, int fixedY)throws Exception
    {
        int start;
        int end;
        if(!paged)
        {
            start = 0;
            end = cardInfo[activePlayer][0];
        } else
        {
            computeVisibleRange();
            start = animTick;
            end = continueCount;
        }
        int currentY = cameraY;
        for(int i = start; i < end; i++)
        {
            int yOffset = cardPadding + (cardPadding * i) / 3;
            int textColor;
            if((cardInfo[activePlayer][2] & 1 << i) != 0)
                textColor = selColor;
            else
                textColor = 1 - selColor;
            if((cardDirection & 1) == 0 && i == cardInfo[activePlayer][1] && (tickCounter % 8) > 3)
                textColor = 1 - selColor;
            if(actionScript[activePlayer][i] == 34 && gameMode == 0)
                textColor = 2;
            if((cardInfo[activePlayer][2] & 1 << i) == 0 && ((cardInfo[activePlayer][2] & 1 << i) != 0 || cardCount != cardInfo[activePlayer][0]))
            {
                currentY -= cardY;
            } else
            {
                String menuText;
                if((cardDirection & 1) != 0)
                {
                    if(i == cardInfo[activePlayer][1] && stage == 2)
                        menuText = saveKey;
                    else
                        menuText = choiceLabels[i];
                } else
                {
                    menuText = getText(actionScript[activePlayer][i] & 0xff);
                }
                if(menuText != null)
                {
                    if((activePlayer == 1 || activePlayer == 29 && gameMode == 12) && (actionScript[activePlayer][i] == 16 || actionScript[activePlayer][i] == 120 || actionScript[activePlayer][i] == 17 || actionScript[activePlayer][i] == 121))
                    {
                        menuText += ": ";
                        if(activePlayer == 1)
                        {
                            if(actionScript[activePlayer][i] == 16)
                                menuText += paused ? getText(6) : getText(7);
                            else
                                menuText += debugEnabled ? getText(6) : getText(7);
                        } else
                        if(activePlayer == 29)
                            if(actionScript[activePlayer][i] == 120)
                                menuText += paused ? getText(94) : getText(95);
                            else
                                menuText += debugEnabled ? getText(94) : getText(95);
                    }
                    if(!paged)
                    {
                        if(i == cardInfo[activePlayer][1])
                            drawTextOn(textColor, menuText, startX + cameraOffset, fixedY, 3);
                    } else
                    {
                        drawTextOn(textColor, menuText, startX + cameraOffset, startY + currentY + yOffset, 3);
                    }
                    if(i == cardInfo[activePlayer][1] && (gameMode2 == 3 || gameMode2 == 6 || gameMode2 == 25 || gameMode2 == 14 && (gameMode == 12 || gameMode == 13)))
                    {
                        int xOffset = (Sprite2.getWidth() >> 1) + ((sprites2[9].getFrameWidth(114) >> 1) + 6);
                        sprites[20].setPosition((startX + cameraOffset) - xOffset, startY + currentY + yOffset);
                        sprites[21].setPosition((startX + cameraOffset) + (xOffset - 1), startY + currentY + yOffset);
                        if(gameMode2 == 6 && gameMode == 0)
                        {
                            // With gameMode2 6 in gameMode 0, sprites 22 and 23 are also drawn at
                            // fixed points.
                            sprites[22].setPosition(75, 76);
                            sprites[23].setPosition(52, 140);
                            applySprite(sprites[22]);
                            applySprite(sprites[23]);
                        }
                        applySprite(sprites[20]);
                        // The right arrow is left out on player 0's action 34 while music is on;
                        // frame 113 takes that side instead.
                        if(activePlayer != 0 || actionScript[activePlayer][i] != 34 || !musicEnabled)
                            applySprite(sprites[21]);
                    }
                    int offsetX = 0;
                    // When the selected item is action 34, the frame 113 mark is moved 9 pixels
                    // further right.
                    if(actionScript[activePlayer][cardInfo[activePlayer][1]] == 34)
                        offsetX = 9;
                    if(musicEnabled && activePlayer == 0 && actionScript[activePlayer][i] == 34 && tickCounter % 10 > 3)
                    {
                        int gapToEdge;
                        if(activePlayer == 0 && actionScript[activePlayer][i] == 34 && tickCounter % 10 > 3)
                        {
                            gapToEdge = (Sprite2.getWidth() >> 1) + 3;
                            sprites2[9].drawFrame(graphics, 113, ((startX + cameraOffset + gapToEdge) - 1) + offsetX, startY + currentY + yOffset, 0);
                        }
                    }
                }
            }
            if(i == cardInfo[activePlayer][1])
            {
                cameraX = cameraOffset;
                cursorY = currentY + yOffset;
            }
            currentY += cardY;
        }

    }

    /**
     * Loads or prepares one group of resources chosen by loadType. Types 0 and 5 read objects from
     * the pack "/6" into the static tables. Types 1 and 2 set sprite bank states, and 3 and 6 bind
     * sprite slots to bank frames and positions. Types 4 and 7 preload and release the same list
     * of clips; an unknown type does nothing.
     */
    static void loadStage(int loadType)throws Exception
    {
        switch(loadType)
        {
        case 0: // '\0'
            try
            {
                // A 20 ms sleep comes before the loads in each case; an interruption is printed
                // and ignored.
                Thread.sleep(20L);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // loadPack must run before loadObject, which reads by index from the opened pack.
            loadPack("/6");
            try
            {
                Thread.sleep(20L);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Objects 0 to 41 are the 42 sound tables, loaded in order so object i lands in slot
            // i.
            soundTables = new short[42][][][];
            for(int i = 0; i < 42; i++)
                soundTables[i] = (short[][][])loadObject(i);

            actionScript = (byte[][])loadObject(59);
            cardInfo = (byte[][])loadObject(60);
            damageMatrix = (byte[][])loadObject(42);
            dialogText = (byte[][])loadObject(43);
            iconBytes = (byte[][])loadObject(44);
            bitmapBytes2 = (byte[])loadObject(45);
            mapTiles = (byte[][])loadObject(46);
            soundBanks = (byte[][])loadObject(47);
            roomData = (short[][])loadObject(48);
            enemyTiming2 = (byte[][])loadObject(49);
            kernelWeights = (short[])loadObject(52);
            enemyTypes = (byte[][])loadObject(51);
            voiceData = (byte[][])loadObject(50);
            layoutTable = (short[][])loadObject(61);
            loadObject(62);
            fontMetrics = (short[])loadObject(63);
            fontKerning = (short[])loadObject(64);
            depthTable = (short[])loadObject(65);
            keyframeCounts = (short[])loadObject(67);
            hudLayout = (short[][])loadObject(70);
            bitmapBytes = (byte[])loadObject(71);
            // Resources are released only after every object has been read.
            BaseCanvas.releaseResources();
            break;

        case 1: // '\001'
        case 2: // '\002'
            try
            {
                Thread.sleep(20L);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            setSpriteState(9, 1, 0, 1);
            setSpriteState(10, 1, 0, 1);
            setSpriteState(43, 1, 0, 1);
            break;

        case 3: // '\003'
            try
            {
                Thread.sleep(20L);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Each slot gets a bank (9 or 10), a frame and a start position. Slots 3, 4 and 15
            // start on the bottom edge, and slot 4 at the right corner.
            drawSpriteAt(sprites[0], 9, 5, 0, 0);
            drawSpriteAt(sprites[1], 9, 6, 0, 0);
            drawSpriteAt(sprites[2], 9, 4, 0, 0);
            drawSpriteAt(sprites[3], 9, 1, 0, screenHeight);
            drawSpriteAt(sprites[4], 9, 2, screenWidth, screenHeight);
            drawSpriteAt(sprites[6], 9, 13, 0, 0);
            drawSpriteAt(sprites[7], 9, 13, 0, 0);
            drawSpriteAt(sprites[8], 9, 13, 0, 0);
            drawSpriteAt(sprites[9], 9, 13, 0, 0);
            drawSpriteAt(sprites[10], 9, 13, 0, 0);
            drawSpriteAt(sprites[13], 10, 0, 0, 0);
            drawSpriteAt(sprites[14], 10, 6, 0, 0);
            drawSpriteAt(sprites[15], 9, 9, 0, screenHeight);
            drawSpriteAt(sprites[16], 9, 10, 60, 40);
            drawSpriteAt(sprites[24], 9, 20, 0, 0);
            drawSpriteAt(sprites[18], 9, 18, 0, 0);
            drawSpriteAt(sprites[19], 9, 19, 0, 0);
            // falls through to the arrow sprite setup

        case 6: // '\006'
            // Type 3 also reaches this code, so both types set up arrow slots 20 to 23, which the
            // menu drawers use.
            drawSpriteAt(sprites[20], 9, 22, 0, 0);
            drawSpriteAt(sprites[21], 9, 23, 0, 0);
            drawSpriteAt(sprites[22], 9, 25, 0, 0);
            drawSpriteAt(sprites[23], 9, 24, 0, 0);
            break;

        case 4: // '\004'
            try
            {
                Thread.sleep(20L);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            for(int i = -1; i <= -1; i++)
                preloadClip(i);

            // The clip list here must match the one released under type 7.
            preloadClip(-1);
            preloadClip(-1);
            preloadClip(2);
            preloadClip(-1);
            BaseCanvas.releaseResources();
            break;

        case 5: // '\005'
            try
            {
                Thread.sleep(20L);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            loadPack("/6");
            enemyMoves = (short[][][])loadObject(66);
            BaseCanvas.releaseResources();
            break;

        case 7: // '\007'
            try
            {
                Thread.sleep(20L);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            for(int i = -1; i <= -1; i++)
                releaseClip(i);

            // This is the same list as type 4, so every clip preloaded there is released here.
            releaseClip(-1);
            releaseClip(-1);
            releaseClip(2);
            releaseClip(-1);
            Thread.yield();
            break;
        }
    }

    /**
     * Reads the 932-byte record "OT" and spreads it into the game state at fixed offsets,
     * mirroring writeSaveData. With no record, it calls markFinished and leaves every field as it
     * was. Single-byte fields come back as signed bytes, so they hold -128..127.
     */
    static void loadSaveData()throws Exception
    {
        byte aBuf[];
        if((aBuf = BaseCanvas.readRecord("OT")) == null)
        {
            markFinished();
            return;
        }
        cheatBonus = aBuf[3];
        bonusTimer = aBuf[41];
        // An existing flagBits array is kept, and its own length decides how many bytes are read,
        // not the count stored at offset 4.
        if(flagBits == null)
            flagBits = new int[aBuf[4]];
        for(int i = 0; i < flagBits.length; i++)
            flagBits[i] = aBuf[5 + i];

        currentLevel = aBuf[42];
        deathCount = aBuf[43];
        choiceLabels = new String[5];
        byte aBuf2[] = new byte[9];
        // Five name labels, each 10 bytes from offset 44: a length byte and up to 9 characters.
        // The stored length must be 0..9 for the substring to work.
        for(int i = 0; i < 5; i++)
        {
            int len = aBuf[44 + 10 * i];
            readBytes(aBuf, 44 + 10 * i + 1, aBuf2);
            choiceLabels[i] = new String(aBuf2);
            choiceLabels[i] = choiceLabels[i].substring(0, len);
        }

        // The fields follow back to back: 9 ints at 94, 9 at 130, 13 shorts at 166, 21 ints at
        // 192, 9 rows of 3 ints at 276, 5 rows of 3 shorts at 384, and 3 ints at 414, ending at
        // 425.
        for(int i = 0; i < 9; i++)
        {
            cooldowns[i] = readInt(aBuf, 94 + i * 4);
            cooldownTimers[i] = readInt(aBuf, 130 + i * 4);
        }

        for(int i = 0; i < 13; i++)
            flags2[0 + i] = readShort(aBuf, 166 + i * 2);

        for(int i = 0; i < 21; i++)
            stats[0 + i] = readInt(aBuf, 192 + i * 4);

        for(int i = 8; i <= 16; i++)
        {
            for(int j = 0; j < 3; j++)
                counters[i - 8][j] = readInt(aBuf, 276 + (i - 8) * 3 * 4 + j * 4);
        }

        for(int i = 0; i < 5; i++)
        {
            for(int j = 0; j < 3; j++)
                cardLayout[i][j] = readShort(aBuf, 384 + (3 * i + j) * 2);
        }

        for(int i = 0; i < 3; i++)
            rankCounts[i] = readInt(aBuf, 414 + i * 4);

        // The text at 428 may run up to offset 856, where the score table begins.
        playerX = aBuf[426];
        int emptyLen = aBuf[427];
        byte emptyBuf[] = new byte[emptyLen];
        readBytes(aBuf, 428, emptyBuf);
        emptyText = new String(emptyBuf);
        highScores = new int[5];
        choiceKeys = new String[5];
        byte aBuf3[] = new byte[9];
        // Five score entries, 14 bytes each from 857: a 4-byte score, a length byte and up to 9
        // characters.
        for(int i = 0; i < 5; i++)
        {
            highScores[i] = readInt(aBuf, 857 + 14 * i);
            int len = aBuf[857 + 14 * i + 4];
            readBytes(aBuf, 857 + 14 * i + 5, aBuf3);
            choiceKeys[i] = new String(aBuf3);
            choiceKeys[i] = choiceKeys[i].substring(0, len);
        }

        // flags2[12] was already read among the shorts at 190; the byte at 927 is read last and
        // replaces it.
        flags2[12] = aBuf[927];
        // Each flag is true only when its byte is exactly 1.
        debugEnabled = aBuf[928] == 1;
        musicEnabled = aBuf[929] == 1;
        exitRequested = aBuf[930] == 1;
        bannerX = aBuf[931];
    }

    /**
     * Draws the two gauges of a HUD row at y row, each at most 23 pixels wide. The first, at x 15,
     * shows newHp of maxHp; the second, at x 53, shows newMax of prevMax. Each takes a colour by
     * quarter of its maximum and flashes white, with an up or down marker, while its timer bonusA
     * or bonusB runs. The timers and scrollOffset count down by frameDelta here, and bit 0 of
     * dirtyFlags is cleared once all three are spent.
     */
    static void drawGauge(int row, int newHp, int prevBonus, int maxHp, int newMax, int prevHp, int prevMax)throws Exception
    {
        int aColors[] = {
            0xff0000, 0xff8040, 0xffff00, 0xff00 };
        sprites2[9].drawFrame(graphics, 79, screenWidth >> 1, row, 0);
        int hpColor = 0;
        // The colour is the quarter index: with maxHp 100 and newHp 60, 60 / 25 = 2, which is
        // yellow. A negative result is raised to 0, anything past 3 is capped, and with a maximum
        // under 4 the colour stays red.
        if(maxHp >= 4)
        {
            if(newHp / (maxHp >> 2) < 0)
                hpColor = 0;
            else
                hpColor = newHp / (maxHp >> 2);
        }
        if(hpColor >= aColors.length)
            hpColor = aColors.length - 1;
        int hpColorVal = aColors[hpColor];
        // The width scales to 23 pixels, so 60 of 100 gives 13; values above the maximum are
        // capped at 23.
        int hpWidth = (23 * newHp) / maxHp;
        if(hpWidth > 23)
            hpWidth = 23;
        int maxHpWidth = (23 * newMax) / prevMax;
        if(maxHpWidth > 23)
            maxHpWidth = 23;
        // While the timer is still above one frame's time, the bar is white for 200 ms of every
        // 400.
        if(bonusA - frameDelta > 0 && System.currentTimeMillis() % 400L < 200L)
            graphics.setColor(0xffffff);
        else
            graphics.setColor(hpColorVal);
        graphics.fillRect(15, 2 + row, hpWidth, 8);
        // The marker uses sprite 18 for a positive prevBonus and 19 for a negative one. A zero
        // prevBonus, or actionTarget 9, shows none.
        if(bonusA - frameDelta > 0 && prevBonus != 0 && actionTarget != 9)
        {
            int sfxIdx;
            if(prevBonus > 0)
                sfxIdx = 18;
            else
                sfxIdx = 19;
            sprites[sfxIdx].setPosition(18, 2 + row);
            applySprite(sprites[sfxIdx]);
        }
        if(bonusA > 0)
            bonusA -= frameDelta;
        int hpColor2 = 0;
        if(prevMax >= 4)
        {
            if(newMax / (prevMax >> 2) < 0)
                hpColor2 = 0;
            else
                hpColor2 = newMax / (prevMax >> 2);
        }
        if(hpColor2 >= aColors.length)
            hpColor2 = aColors.length - 1;
        int hpColor2Val = aColors[hpColor2];
        if(bonusB - frameDelta > 0 && System.currentTimeMillis() % 400L < 200L)
            graphics.setColor(0xffffff);
        else
            graphics.setColor(hpColor2Val);
        graphics.fillRect(53, 2 + row, maxHpWidth, 8);
        // bulletCount holds the value last shown for the second gauge; a value below newMax picks
        // the sprite 18 marker, otherwise 19.
        if(bonusB - frameDelta > 0 && bulletCount != newMax && actionTarget != 9)
        {
            int sfxIdx;
            if(bulletCount < newMax)
                sfxIdx = 18;
            else
                sfxIdx = 19;
            sprites[sfxIdx].setPosition(56, 2 + row);
            applySprite(sprites[sfxIdx]);
        }
        // Only after the second timer has run out, and only when prevHp is 1, does bulletCount
        // catch up with newMax, never going below 0.
        if(bonusB > 0)
            bonusB -= frameDelta;
        else
        if(prevHp == 1)
        {
            bulletCount = newMax;
            if(bulletCount < 0)
                bulletCount = 0;
        }
        int iStrColor;
        if(scrollOffset > 0 && System.currentTimeMillis() % 400L < 200L)
            iStrColor = 2;
        else
            iStrColor = 1;
        // The text at x 80 is drawn in colour 2 for half of every 400 ms while scrollOffset is
        // positive.
        drawTextOn(iStrColor, describeDate(focusIndex != 0 ? 0 : 1), 80, 1 + row, 20);
        if(scrollOffset > 0)
            scrollOffset -= frameDelta;
        // -2 has every bit set except bit 0, so only bit 0 is cleared.
        if(scrollOffset <= 0 && bonusB <= 0 && bonusA <= 0)
            dirtyFlags &= -2;
        sprites2[9].drawFrame(graphics, 80, 64, row - 1, 0);
    }

    /**
     * Draws the results panel from the three totals returned by computeTotals. Labels run down the
     * left at x 16 and values are drawn at x 108. When hasInfo is false, the values move 18 to the
     * right and a centred title replaces the header frames. With hasInfo set, the panel also lists
     * up to four item counts and a rank line with five star icons.
     */
    static void drawStatusPanel(boolean hasInfo)throws Exception
    {
        int totals[] = computeTotals();
        int progress = totals[0];
        int room = totals[1];
        int state = totals[2];
        int drawMode = hasInfo ? 0 : 1;
        int rank;
        // Rank rises one step per 1000 above 2000 and is kept within 0..4: 4500 gives 2, and
        // anything under 3000 gives 0.
        if((rank = (progress - 2000) / 1000) < 0)
            rank = 0;
        if(rank >= 5)
            rank = 4;
        int infoOffsetX = 0;
        if(hasInfo)
        {
            sprites2[10].drawFrame(graphics, 0, 64, 67, 0);
            sprites2[10].drawFrame(graphics, 1, 64, 67, 0);
            drawTextOn(drawMode, describeDate(0), 64, 23, 17);
        }
        else
            infoOffsetX = 18;

        if(!hasInfo)
            drawTextOn(drawMode, getText(476), screenWidth >> 1, 24, 1);
        // Four labels, texts 387, 388, 390 and 391, sit on rows 34 to 64, 10 apart, beside the
        // four values drawn next.
        for(int i = 0; i < 2; i++)
            drawTextOn(1, getText(387 + i), 16, 34 + 10 * i, 0);

        for(int i = 0; i < 2; i++)
            drawTextOn(1, getText(390 + i), 16, 34 + 10 * (i + 2), 0);

        drawTextOn(1, (new StringBuffer()).append("").append(stats[6]).toString(), 108 + infoOffsetX, 34, 24);
        drawTextOn(1, (new StringBuffer()).append("").append(stats[10] - stats[11]).toString(), 108 + infoOffsetX, 44, 24);
        // The third total selects a text starting at id 383.
        drawTextOn(1, getText(383 + state), 108 + infoOffsetX, 54, 24);
        drawTextOn(1, (new StringBuffer()).append("").append(room).append("/5").toString(), 108 + infoOffsetX, 64, 24);
        if(hasInfo)
        {
            int y = 84;
            // Items are listed until the first zero code, or after four. Code c shows text 392 + c
            // and the count stats[13 + c].
            for(int i = 0; i < 4 && itemCodes[i] != 0; i++)
            {
                drawTextOn(drawMode, getText(392 + itemCodes[i]), 16, y, 0);
                drawTextOn(drawMode, (new StringBuffer()).append("").append(stats[13 + itemCodes[i]]).toString(), 108 + infoOffsetX, y, 24);
                y += 10;
            }

            drawTextOn(1, (new StringBuffer()).append(getText(377)).append(getText(378 + rank)).toString(), 64, 115, 17);
            // Five stars are spaced by the frame width, with the middle one at x 64. Frame 24
            // fills stars 0 through rank, so even rank 0 fills one star.
            for(int i = 0; i < 5; i++)
            {
                int iconWidth;
                iconWidth = sprites2[10].getFrameWidth(23);
                sprites2[10].drawFrame(graphics, 23, (64 - 4 * iconWidth / 2) + iconWidth * i, 126, 0);
                if(i <= rank)
                    sprites2[10].drawFrame(graphics, 24, (64 - 4 * iconWidth / 2) + iconWidth * i, 126, 0);
            }

        }
    }

    /**
     * Packs the game state into 932 bytes at the offsets loadSaveData reads, and stores it as
     * record "OT". Byte and short fields are cut to 8 and 16 bits, so a level of 200 would be read
     * back as -56. Missing labels are stored as "TOM" and missing keys as empty strings, and those
     * defaults are also written back into the arrays.
     */
    static void writeSaveData()
    {
        byte aBuf[] = new byte[932];
        aBuf[3] = (byte)cheatBonus;
        aBuf[41] = (byte)bonusTimer;
        // With flagBits null, offset 4 stays 0 and no flag bytes are written.
        if(flagBits != null)
        {
            aBuf[4] = (byte)flagBits.length;
            for(int i = 0; i < flagBits.length; i++)
                aBuf[5 + i] = (byte)flagBits[i];

        }
        aBuf[42] = (byte)currentLevel;
        aBuf[43] = (byte)deathCount;
        for(int i = 0; i < 5; i++)
        {
            if(choiceLabels[i] == null)
                choiceLabels[i] = "TOM";
            byte aBuf2[] = choiceLabels[i].getBytes();
            // An exception while writing a label is dropped; its length byte is already set by
            // then.
            try
            {
                aBuf[44 + 10 * i] = (byte)choiceLabels[i].length();
                writeBytes(aBuf, 44 + 10 * i + 1, aBuf2);
            }
            catch(Exception e) { }
        }

        for(int i = 0; i < 9; i++)
        {
            writeInt(aBuf, 94 + i * 4, cooldowns[i]);
            writeInt(aBuf, 130 + i * 4, cooldownTimers[i]);
        }

        for(int i = 0; i < 13; i++)
            writeShort(aBuf, 166 + i * 2, (short)flags2[0 + i]);

        for(int i = 0; i < 21; i++)
            writeInt(aBuf, 192 + i * 4, stats[0 + i]);

        for(int i = 8; i <= 16; i++)
        {
            for(int j = 0; j < 3; j++)
                writeInt(aBuf, 276 + (i - 8) * 3 * 4 + j * 4, counters[i - 8][j]);
        }

        for(int i = 0; i < 5; i++)
        {
            for(int j = 0; j < 3; j++)
                writeShort(aBuf, 384 + (3 * i + j) * 2, cardLayout[i][j]);
        }

        for(int i = 0; i < 3; i++)
            writeInt(aBuf, 414 + i * 4, rankCounts[i]);

        aBuf[426] = (byte)playerX;
        // The length byte holds the string's length, and the bytes from getBytes are copied from
        // offset 428 on.
        aBuf[427] = (byte)emptyText.length();
        byte emptyBuf[];
        System.arraycopy(emptyBuf = emptyText.getBytes(), 0, aBuf, 428, emptyBuf.length);
        for(int i = 0; i < 5; i++)
        {
            if(choiceKeys[i] == null)
                choiceKeys[i] = "";
            byte aBuf2[] = choiceKeys[i].getBytes();
            try
            {
                writeInt(aBuf, 857 + 14 * i, highScores[i]);
                aBuf[857 + 14 * i + 4] = (byte)choiceKeys[i].length();
                writeBytes(aBuf, 857 + 14 * i + 5, aBuf2);
            }
            catch(Exception e) { }
        }

        aBuf[927] = (byte)flags2[12];
        aBuf[928] = (byte)(debugEnabled ? 1 : 0);
        aBuf[929] = (byte)(musicEnabled ? 1 : 0);
        aBuf[930] = (byte)(exitRequested ? 1 : 0);
        aBuf[931] = (byte)bannerX;
        BaseCanvas.saveRecord("OT", aBuf);
    }

    /**
     * Indexes a script buffer and keeps it as musicData for runScript. It walks every event and
     * action to record in animationFrames where each action starts. It then sizes the per-slot
     * arrays to the largest action count of any event. Counts are read as signed bytes, so each
     * must be 0..127, and flags is reset to 0.
     */
    static void loadScripts(byte aBuf[])
    {
        int maxActions = 0;
        int pos = 0;
        musicData = aBuf;
        int numEvents = aBuf[pos++];
        fadeAmount = numEvents;
        animationFrames = new short[numEvents][];
        for(int j = 0; j < numEvents; j++)
        {
            int numActions;
            if((numActions = aBuf[pos++]) > maxActions)
                maxActions = numActions;
            animationFrames[j] = new short[numActions];
            for(int k = 0; k < numActions; k++)
            {
                // Each action's start offset is stored before its header is read; offsets past
                // 32767 would wrap in the short.
                animationFrames[j][k] = (short)pos;
                // The action header is a target type byte and one more byte, then 2 extra bytes
                // for type 2 or 1 for type 3.
                int targetType = aBuf[pos++];
                pos++;
                if(targetType == 2)
                    pos += 2;
                else
                if(targetType == 3)
                    pos++;
                int numCmds = aBuf[pos++];
                for(int c = 0; c < numCmds; c++)
                {
                    int cmdType = 0;
                    // Each command record has the layout runScript reads as a step: a 2-byte time,
                    // an unsigned count, then opcodes with their operands.
                    pos += 2;
                    int numParams = aBuf[pos++] & 0xff;
                    for(int p = 0; p < numParams; p++)
                    {
                        // Operand widths here must match runScript. Opcodes 11, 12, 21, 31 and 41
                        // take four bytes; 13, 35 and 39 take five; 36 takes seven; 34, 38, 101
                        // and 102 take three; 103 and 104 take two; the remaining listed opcodes
                        // take one. Unknown opcodes take none.
                        switch(cmdType = aBuf[pos++] & 0xff)
                        {
                        case 11: // '\013'
                            pos += 4;
                            break;

                        case 12: // '\f'
                            pos += 4;
                            break;

                        case 13: // '\r'
                            pos += 5;
                            break;

                        case 21: // '\025'
                            pos += 4;
                            break;

                        case 22: // '\026'
                            pos++;
                            break;

                        case 23: // '\027'
                            pos++;
                            break;

                        case 24: // '\030'
                            pos++;
                            break;

                        case 34: // '"'
                            pos += 2;
                            pos++;
                            break;

                        case 35: // '#'
                            pos += 5;
                            break;

                        case 39: // '\''
                            pos += 5;
                            break;

                        case 36: // '$'
                            pos += 7;
                            break;

                        case 37: // '%'
                            pos++;
                            break;

                        case 38: // '&'
                            pos += 3;
                            break;

                        case 32: // ' '
                            pos++;
                            break;

                        case 31: // '\037'
                            pos += 4;
                            break;

                        case 41: // ')'
                            pos += 4;
                            break;

                        case 42: // '*'
                            pos++;
                            break;

                        case 44: // ','
                            pos++;
                            break;

                        case 43: // '+'
                            pos++;
                            break;

                        case 105: // 'i'
                            pos++;
                            break;

                        case 106: // 'j'
                            pos++;
                            break;

                        case 107: // 'k'
                            pos++;
                            break;

                        case 101: // 'e'
                            pos += 3;
                            break;

                        case 102: // 'f'
                            pos += 3;
                            break;

                        case 103: // 'g'
                            pos += 2;
                            break;

                        case 104: // 'h'
                            pos += 2;
                            break;
                        }
                    }

                }

            }

        }

        // Every per-slot array gets one entry per action of the largest event, so slot indices up
        // to that count minus one are valid for any event.
        scriptOpcodes = new byte[maxActions];
        levelData = new byte[maxActions];
        enemyFlags = new short[maxActions];
        dataBytesA = new byte[maxActions];
        scriptPos = new short[maxActions];
        spawnTimes = new short[maxActions];
        dataBytesB = new byte[maxActions];
        flags = 0;
    }

    /**
     * Draws the map cursor screen: the backdrop graph, a marker for pendingZone with a line down
     * to y 92, the zone's text, and side arrows for certain zones.
     */
    static void drawMapCursor()throws Exception
    {
        drawGraph(53, 0, -1);
        int zone = pendingZone;
        int markerX;
        int markerY;
        // With no pending zone (-1), the marker sits 27 right of centre at y 80. Otherwise,
        // layoutTable columns 5 and 6 give its offset from the centre and from y 53.
        if(pendingZone == -1)
        {
            markerX = (screenWidth >> 1) + 27;
            markerY = 80;
        } else
        {
            markerX = (screenWidth >> 1) + layoutTable[pendingZone][5];
            markerY = 53 + layoutTable[pendingZone][6];
        }

        // The line is three pixels wide: black lines at x - 1 and x + 1 with an orange one between
        // them, running from 4 below the marker down to y 92.
        graphics.setColor(0);
        graphics.drawLine((markerX - 1) + 0, markerY + 4, (markerX - 1) + 0, 92);
        graphics.drawLine((markerX + 1) + 0, markerY + 4, (markerX + 1) + 0, 92);
        graphics.setColor(0xff8a00);
        graphics.drawLine(markerX + 0, markerY + 4, markerX + 0, 92);
        sprites[13].setAnimation(3, -1);
        sprites[13].setPosition(markerX, markerY);
        applySprite(sprites[13]);
        short textId;
        // Text 371 is shown when there is no zone, and 372 when the zone's roomData column 4 is
        // 22. Otherwise that column's value is itself the text id.
        if(pendingZone == -1)
            textId = 371;
        else
        if(roomData[zone][4] == 22)
            textId = 372;
        else
            textId = roomData[zone][4];
        drawCardIcon(74, 93, screenWidth >> 1, 92);
        drawTextOn(0, getText(textId), 53, 92, 3);
        // Checks the zone against every entry of stageMasks[2] except the last. Zones 23 and 7 put
        // frame 0 of sprites[0] 44 right of centre; a matching entry puts frame 2, restarted, 44
        // left of centre.
        for(int k = 0; k < stageMasks[2].length - 1; k++)
        {
            boolean isUpdate = false;
            if(zone == 23 || zone == 7)
            {
                sprites[0].setPosition((screenWidth >> 1) + 44, 53);
                sprites[0].setFrame(0);
                isUpdate = true;
            } else
            if(zone == stageMasks[2][k])
            {
                sprites[0].setPosition((screenWidth >> 1) - 44, 53);
                sprites[0].setFrame(2);
                isUpdate = true;
            }
            if(isUpdate)
            {
                applySprite(sprites[0]);
                sprites[0].restart();
            }
        }


    }
}
