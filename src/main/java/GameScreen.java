/**
 * Draws the game's bottom status panel and the overlays for each screen, all from static state
 * shared across the class. drawScreen is the per-frame entry point. It always draws the cheap
 * status pieces first, then returns early unless a redraw is pending or the screen is 12, 13, 16
 * or 18. Otherwise it repaints the panel background and branches on screen to the location view,
 * map, dialog, options or message list. drawMap draws one region's map, with routes taken from
 * point lists in sprites[10] and visited routes drawn over the rest. dateText, monthOf and
 * daysBeforeMonth turn a day counter into month-and-day text using monthLengths.
 */
public final class GameScreen
  extends BaseCanvas
{
  /**
   * Actor slots used by fixed index, such as 1 for the location marker, 12 for the pointer, 16 and
   * 22 for overlays, and 0 for the map arrows.
   */
  private static Actor[] actors = new Actor[25];
  static SpriteSheet[] sprites = new SpriteSheet[97];
  private static SpriteSheet font;
  private static int subState;
  static int gameMode;
  private static int modeStep;
  private static int screen;
  private static int screenArg;
  static int redrawFlags;
  static int[] values = new int[33];
  static int[] subValues = new int[33];
  static int[][] slots = new int[9][3];
  static byte[] order = new byte[13];
  private static byte[] slotFlags = new byte[5];
  private static byte[] dataBytes;
  private static int messageCount;
  private static int messageIndex;
  private static int[] messageIds;
  private static String messageText;
  static int tickCount;
  /**
   * Days per month; month lookups walk all 12 entries in order, so it needs at least 12 values.
   */
  private static byte[] monthLengths;
  static int viewMode;
  private static boolean mapHighlight;
  private static int[] pointerPos;
  /**
   * While positive, screen 3 shows text 957 above the panel.
   */
  private static int noticeTimer;
  static boolean needsRedraw;
  /**
   * Counts down once per drawScreen call and forces needsRedraw for as many frames as it held.
   */
  private static int redrawTimer;
  private static short[][] locationTypes;
  private static byte[][] locationState;
  private static short[][] locationTexts;
  private static int currentLocation;
  private static int targetLocation;
  private static int panelX;
  private static int panelY;
  private static int markerX;
  private static int markerY;
  private static int variantFlag;
  private static int descriptionId;
  private static int promptId;
  private static int selection;
  private static String pendingText;
  private static short[] textLayout;
  private static int boxX;
  private static int boxY;
  private static int boxHeight;
  private static int labelColor;
  static Unit[] units;
  private static int savedMapPos;
  static int backgroundType;
  private static int mapSelection;
  /**
   * Number of map points in each region, used to turn a global map index into an index within its
   * region.
   */
  private static int[] regionSizes;
  /**
   * Map point indices already travelled; drawMap reads them until it meets a zero past the first
   * three entries.
   */
  private static int[] visitedPoints;
  static int[] progress;
  private static short[][] mapPoints;
  private static int panelOffset;
  private static short[][] messages;
  private static int[] hitBounds;
  private static int[] clipBounds;

  private static void drawScreen()
  {
    // Post-decrement, so a value of 3 forces three redraws before the timer reaches zero and
    // stops.
    if (redrawTimer-- > 0) {
      needsRedraw = true;
    }
    if (((redrawFlags & 0x2) != 0) && ((progress[4] == 1) || (progress[42] == 1) || (progress[43] != 0))) {
      drawActor(actors[16]);
    }
    if ((redrawFlags & 0x1) != 0)
    {
      drawCharacter(0, values[1], subValues[1], values[2], slots[6][0], 1, values[3]);
      sprites[9].drawFrame(graphics, 6, screenWidth >> 1, 0, 0, 0, 0);
      sprites[9].drawFrame(graphics, 7, screenWidth >> 1, 0, 0, 0, 0);
    }
    // Screens 15 and 18 cover the whole display, so the two counters are skipped there unless a
    // full redraw is requested.
    if (((screen != 15) && (screen != 18)) || (fullRedraw))
    {
      graphics.setColor(6575716);
      graphics.fillRect(39, 14, 20, 7);
      graphics.fillRect(161, 14, 20, 7);
      drawNumber(values[5], 171, screenHeight - 158, 3);
      drawNumber(values[12], 47, screenHeight - 158, 3);
    }
    // The marker is shown only when the player stands at the target, the state bit for the
    // location's current sub-state is set in column 2, and the sub-state's type is 32, 33 or 37,
    // or 34 at location 5.
    if ((screen == 1) && (targetLocation == currentLocation) && ((locationState[targetLocation][2] & 1 << locationState[targetLocation][1]) != 0) && ((locationTypes[currentLocation][locationState[currentLocation][1]] == 33) || (locationTypes[currentLocation][locationState[currentLocation][1]] == 37) || (locationTypes[currentLocation][locationState[currentLocation][1]] == 32) || ((currentLocation == 5) && (locationTypes[currentLocation][locationState[currentLocation][1]] == 34))))
    {
      actors[1].x = markerX;
      actors[1].y = screenHeight - 23 - 19 - (sprites[9].frameSize(48) >> 1);
      actors[1].setFrame(0);
      drawActor(actors[1]);
    }
    // Everything above is redrawn every frame; the panel below is repainted only when flagged,
    // except on screens 12, 13, 16 and 18, which always repaint.
    if ((!needsRedraw) && (screen != 12) && (screen != 13) && (screen != 16) && (screen != 18)) {
      return;
    }
    // viewMode 2 overrides backgroundType and always takes the second colour.
    if ((backgroundType == 1) && (viewMode != 2)) {
      drawPanel(graphics, 0, 108, screenWidth, 65, 15, 15777944, 0);
    } else if ((backgroundType == 2) || (viewMode == 2)) {
      drawPanel(graphics, 0, 108, screenWidth, 65, 15, 15773784, 0);
    } else if (backgroundType == 4) {
      drawPanel(graphics, 0, 108, screenWidth, 65, 15, 5279800, 0);
    }
    if (screen == 3)
    {
      sprites[9].drawFrame(graphics, 12, screenWidth >> 1, screenHeight - panelOffset, 0, 0, 0);
      sprites[9].drawFrame(graphics, 13, screenWidth >> 1, screenHeight, 0, 0, 0);
      if (selection != -1)
      {
        redrawFlags = -1;
        if (((~0 & 1) != 0) || ((redrawFlags & 0x2) != 0))
        {
          // Counts the enabled icons (bits in progress[33]) that have at least one of their two
          // state bits set for the current sub-state, so the row can be centred.
          int i3 = 0;
          for (int i4 = 0; i4 < 5; i4++) {
            if (((progress[33] & 1 << i4) != 0) && (((progress[34 + locationState[currentLocation][1]] & 1 << i4 * 2) != 0) || ((progress[34 + locationState[currentLocation][1]] & 1 << i4 * 2 + 1) != 0))) {
              i3++;
            }
          }
          if (i3 != 0)
          {
            int i4 = sprites[9].frameSize(84);
            // Centres the row on the screen: for an icon width of 20 and 3 icons, the first sits
            // 20 left of centre and the next ones follow at the centre and 20 right.
            int i5 = (screenWidth >> 1) - (i4 >> 1) * (i3 - 1);
            for (int i6 = 0; i6 < 5; i6++) {
              if ((progress[33] & 1 << i6) != 0)
              {
                // Even bit alone gives 0, odd bit alone gives 1, and both give 2; this picks among
                // frames 84..86 and 87..89.
                int i2 = -1;
                if ((progress[34 + locationState[currentLocation][1]] & 1 << i6 * 2) != 0) {
                  i2++;
                }
                if ((progress[34 + locationState[currentLocation][1]] & 1 << i6 * 2 + 1) != 0) {
                  i2 += 2;
                }
                if (i2 >= 0)
                {
                  sprites[9].drawFrame(graphics, 84 + i2, i5, 162, 0, 0, 0);
                  sprites[9].drawFrame(graphics, 90 + i6, i5, 162, 0, 0, 0);
                  // At these five locations, icon 3 gets frame 88 drawn twice, offset vertically,
                  // when variantFlag is 0 and the sub-state is even.
                  if (((currentLocation == 15) || (currentLocation == 13) || (currentLocation == 53) || (currentLocation == 26) || (currentLocation == 23)) && (i6 == 3) && (variantFlag == 0) && ((locationState[currentLocation][1] & 0x1) == 0))
                  {
                    sprites[9].drawFrame(graphics, 88, i5, 160, 0, 0, 0);
                    sprites[9].drawFrame(graphics, 88, i5, 164, 0, 0, 0);
                  }
                  else
                  {
                    sprites[9].drawFrame(graphics, 87 + i2, i5, 162, 0, 0, 0);
                  }
                  // Only icons that were drawn advance x, matching the count used for centring.
                  i5 += i4;
                }
              }
            }
          }
          // Every row is scanned without a break, so if several rows match the location, the last
          // one sets descriptionId; while overlays 5, 11 or 18 are active, the previous id is
          // kept.
          for (int i1 = 0; i1 < locationTexts.length; i1++) {
            if ((currentLocation == locationTexts[i1][0]) && (!BaseCanvas.isActive(5)) && (!BaseCanvas.isActive(11)) && (!BaseCanvas.isActive(18))) {
              descriptionId = locationTexts[i1][(1 + locationState[currentLocation][1])];
            }
          }
          if (descriptionId != -1)
          {
            String str = BaseCanvas.text(descriptionId);
            sprites[63].drawFrame(graphics, 13, screenWidth >> 1, 60, 0, 0, 0);
            font.setStyle(1);
            // formatMessage works on pendingText, so the description is swapped in, formatted,
            // read back, and the old pending text restored untouched.
            String str2 = pendingText;
            pendingText = str;
            formatMessage();
            String str3 = pendingText;
            pendingText = str2;
            short[] layout = font.wrapText(str3, 79);
            textLayout = null;
            font.drawString(graphics, str3, layout, screenWidth >> 1, 60, 0, -1, 3, -1);
          }
          // Raised by 3 only for the info box and status, then put back so later uses of panelY
          // are unchanged.
          panelY -= 3;
          drawInfoBox(59, 61, 0, panelX, panelY, measureLabels());
          drawStatus(0, 0, 1);
          panelY += 3;
          actors[2].setAnimation(10, -1);
          drawMarkers(currentLocation, true);
          drawMarkers(currentLocation, false);
          actors[2].x = panelX;
          actors[2].y = markerY;
          drawActor(actors[2]);
        }
      }
      resetTextStyle();
      if ((promptId == 978) && (subState == 2)) {
        // Centres the cursor vertically in the box: half of the box height minus one line height
        // including the gap.
        drawCursor(boxX, boxY + (boxHeight - (font.lineHeight() + font.lineGap()) >> 1), 16);
      }
      if (noticeTimer > 0) {
        drawLabel(1, BaseCanvas.text(957), screenWidth >> 1, 58, 3);
      }
    }
    else if (screen == 11)
    {
      // Bit 2 of progress[38] gates the whole screen 11 overlay.
      if ((progress[38] & 0x4) != 0)
      {
        sprites[9].drawFrame(graphics, 12, screenWidth >> 1, 98, 0, 0, 0);
        sprites[9].drawFrame(graphics, 13, screenWidth >> 1, screenHeight, 0, 0, 0);
        
        resetTextStyle();
        actors[22].x = 203;
        actors[22].y = boxY + 22;
        drawActor(actors[22]);
        if (sprites[44] != null)
        {
          // sprites[44] may not be loaded yet, hence the null check before styling it for
          // progress[1].
          sprites[44].setVariant(progress[1]);
          sprites[44].setStyle(progress[1]);
        }
        drawActor(actors[11]);
      }
    }
    else
    {
      if ((targetLocation == 4) || (viewMode == 2)) {
        sprites[9].drawFrame(graphics, 57, screenWidth >> 1, screenHeight - 23, 0, 0, 0);
      } else {
        drawToolbar(screenHeight - 23);
      }
      sprites[9].drawFrame(graphics, 14, screenWidth >> 1, screenHeight - 23, 0, 0, 0);
      sprites[9].drawFrame(graphics, 155, screenWidth >> 1, screenHeight - 23, 0, 0, 0);
      if ((viewMode != 3) && (viewMode != 2))
      {
        drawItemRow(screenHeight - 23 - 19);
        if (screen == 2) {
          drawInventory();
        }
      }
      if ((targetLocation == 4) && (screen != 11))
      {
        labelColor = 1;
        resetTextStyle();
        // At location 9, sub-state type 89 uses colour 2 while progress[7] is below 25, and type
        // 90 uses it above 25; exactly 25 stays colour 1.
        if (currentLocation == 9)
        {
          if (locationTypes[currentLocation][locationState[currentLocation][1]] == 89) {
            labelColor = progress[7] < 25 ? 2 : 1;
          } else if (locationTypes[currentLocation][locationState[currentLocation][1]] == 90) {
            labelColor = progress[7] > 25 ? 2 : 1;
          }
        }
        // progress[7] is held in tenths: 123 is shown as 12.3.
        drawLabel(labelColor, BaseCanvas.text(1006) + " : " + progress[7] / 10 + "." + progress[7] % 10 + " " + BaseCanvas.text(1013), screenWidth >> 1, 151, 17);
      }
      else if ((viewMode == 2) && (screen != 11) && (units[order[0]].hitIndex != 0))
      {
        int i1;
        // Hit indices 5 and 6 pick their text from the phase of the unit at order[hitIndex]: phase
        // 9 gives text 927. Other indices map linearly: hitIndex 3 gives 919.
        if ((units[order[0]].hitIndex == 5) || (units[order[0]].hitIndex == 6))
        {
          int i2 = units[order[0]].hitIndex;
          i1 = 926 + (units[order[i2]].phase - 8);
        }
        else
        {
          i1 = 917 + units[order[0]].hitIndex - 1;
        }
        font.setStyle(1);
        font.drawText(graphics, BaseCanvas.text(i1), screenWidth >> 1, 136, 3, true);
      }
      if (((screen == 12) && (subState != 0)) || (screen == 13)) {
        drawDialog();
      } else if (screen == 15) {
        drawMap();
      } else if (screen == 16) {
        drawOptions(0, true);
      } else if (screen == 18)
      {
        BaseCanvas.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
        sprites[90].drawFrame(graphics, 0, screenWidth >> 1, 95, 0, 0, 0);
        sprites[90].drawFrame(graphics, 1, screenWidth >> 1, 95, 0, 0, 0);
        drawLabel(1, BaseCanvas.text(1010), screenWidth >> 1, 40, 17);
        if (subState > 0)
        {
          resetTextStyle();
          if (messageCount > 0)
          {
            int i1 = 0;
            if (messageText != "") {
              // Column 0 of the current message selects the label colour: 1 maps to 1, 2 to 0 and
              // 3 to 2; anything else keeps 0.
              if (messages[messageIds[messageIndex]][0] == 1) {
                i1 = 1;
              } else if (messages[messageIds[messageIndex]][0] == 2) {
                i1 = 0;
              } else if (messages[messageIds[messageIndex]][0] == 3) {
                i1 = 2;
              }
            }
            drawLabel(i1, messageText, screenWidth >> 1, 102, 17);
            
            int i2 = messageCount == 0 ? 1 : messageCount;
            // Shows a one-based position, so the first of four messages reads 1/4.
            drawLabel(0, BaseCanvas.text(1012) + " " + (messageIndex + 1) + "/" + i2, screenWidth >> 1, 137, 3);
            // The paging arrows appear only when there is more than one message to step through.
            if (messageCount > 1)
            {
              sprites[90].drawFrame(graphics, 2, 68, 43, 0, 0, 0);
              sprites[90].drawFrame(graphics, 3, 155, 43, 0, 0, 0);
            }
          }
        }
      }
      else if (screen == 19)
      {
        sprites[63].drawFrame(graphics, 13, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
        resetTextStyle();
        actors[22].x = 162;
        actors[22].y = boxY + 22;
        drawActor(actors[22]);
      }
    }
    // The pointer actor is drawn only while both coordinates are positive.
    if ((pointerPos[0] > 0) && (pointerPos[1] > 0)) {
      drawActor(actors[12]);
    }
    updateEffects();
    // Cleared last so that a redraw requested during this frame's drawing is dropped, while
    // redrawTimer can still force the next one.
    needsRedraw = false;
  }
  
  private static void drawMap()
  {
    BaseCanvas.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
    
    // A positive selection is reduced by one before its region is looked up; -2 means the region
    // of the saved map position is used.
    int i4 = mapSelection > 0 ? mapSelection - 1 : mapSelection;
    if (mapSelection == -2) {
      i4 = regionOf(savedMapPos);
    } else {
      i4 = regionOf(i4);
    }
    
    int i6 = 95;
    sprites[90].drawFrame(graphics, 0, screenWidth >> 1, i6, 0, 0, 0);
    sprites[90].drawFrame(graphics, 1, screenWidth >> 1, i6, 0, 0, 0);
    
    // Each region owns three consecutive frames in sprites[10]: i5-1 is the map image, i5 the
    // route point list, and i5+1 the overlay drawn last.
    int i5 = 1 + 3 * i4;
    
    sprites[10].drawFrame(graphics, i5 - 1, 110, i6, 0, 0, 0);
    
    // Each route is stored as 5 points joined by 4 segments, so 35 points give 7 routes.
    int i7 = sprites[10].pointCount(i5) / 5;
    
    graphics.setColor(16711680);
    for (int i1 = 0; i1 < i7; i1++) {
      for (int i2 = 0; i2 < 4; i2++) {
        BaseCanvas.drawLine(sprites[10].pointX(i5, i1 * 5 + i2) + 110, sprites[10].pointY(i5, i1 * 5 + i2) + i6, sprites[10].pointX(i5, i1 * 5 + i2 + 1) + 110, sprites[10].pointY(i5, i1 * 5 + i2 + 1) + i6);
      }
    }

    graphics.setColor(65280);
    int i10, i11;
    // Global route indices split into regions: 0 covers 0..6, 1 covers 7..22 and 2 covers 23..35.
    if (i4 == 0)
    {
      i10 = 0;
      i11 = 7;
    }
    else if (i4 == 1)
    {
      i10 = 7;
      i11 = 23;
    }
    else
    {
      i10 = 23;
      i11 = 36;
    }
    for (int i1 = 0; i1 < visitedPoints.length; i1++) {
      // The first three entries may legitimately be zero, so zero ends the list only from the
      // fourth entry on.
      if ((i1 > 2) && (visitedPoints[i1] == 0)) {
        break;
      }
      // A visited route in this region is redrawn green from its local index: route 9 in region 1
      // starts at point (9-7)*5 = 10.
      if ((visitedPoints[i1] >= 0) && (visitedPoints[i1] >= i10) && (visitedPoints[i1] < i11)) {
        for (int i2 = 0; i2 < 4; i2++)
          BaseCanvas.drawLine(sprites[10].pointX(i5, (visitedPoints[i1] - i10) * 5 + i2) + 110, sprites[10].pointY(i5, (visitedPoints[i1] - i10) * 5 + i2) + i6, sprites[10].pointX(i5, (visitedPoints[i1] - i10) * 5 + i2 + 1) + 110, sprites[10].pointY(i5, (visitedPoints[i1] - i10) * 5 + i2 + 1) + i6);
      } else if ((visitedPoints[i1] >= 0) && (visitedPoints[i1] == 20) && (i4 == 2)) {
        for (int i2 = 0; i2 < 4; i2++) {
          BaseCanvas.drawLine(sprites[10].pointX(i5, i2 + 20 * 3 + 5) + 110, sprites[10].pointY(i5, i2 + 20 * 3 + 5) + i6, sprites[10].pointX(i5, i2 + 20 * 3 + 5 + 1) + 110, sprites[10].pointY(i5, i2 + 20 * 3 + 5 + 1) + i6);
        }
      }
    }
    sprites[10].drawFrame(graphics, i5 + 1, 110, i6, 0, 0, 0);
    
    drawLabel(1, BaseCanvas.text(60), screenWidth >> 1, 40, 17);
    
    int i9 = mapSelection == -2 ? regionOf(savedMapPos) : regionOf(mapSelection);
    // index of the selected point within its region
    int i12 = mapSelection + 1;
    for (int i1 = 0; i1 < i9; i1++) {
      i12 -= regionSizes[i1];
    }
    // The marker is placed at the chosen point of the region's overlay frame, 2 + 3*region, nudged
    // 2 right and 4 down.
    int i2 = (screenWidth >> 1) + sprites[10].pointX(2 + 3 * i9, i12) + 2;
    int i3 = i6 + sprites[10].pointY(2 + 3 * i9, i12) + 4;
    actors[12].x = i2;
    actors[12].y = i3;
    drawActor(actors[12]);
    
    short i8;
    // -1 uses text 24, a stored text id of 22 is replaced by 790, and any other id is shown as
    // stored.
    if (mapSelection == -1) {
      i8 = 24;
    } else if (mapPoints[mapSelection][4] == 22) {
      i8 = 790;
    } else {
      i8 = mapPoints[mapSelection][4];
    }
    if (mapHighlight)
    {
      sprites[90].drawFrame(graphics, 21, screenWidth >> 1, 91, 0, 0, 0);
      resetTextStyle();
    }
    drawTextBox(BaseCanvas.text(i8), 83, 140, 56, 20, 1);
    resetTextStyle();
    sprites[9].drawFrame(graphics, 7, 88, 121, 0, 0, 0);
    drawNumber(values[5], 33 + 118, 140, 3);
    
    boolean z = false;
    // The arrow at x 155 shows from selection 6 up, and the one at x 68 below 23; the arrow actor
    // is drawn and repositioned whenever either shows.
    if (mapSelection >= 6)
    {
      sprites[90].drawFrame(graphics, 3, 155, 43, 0, 0, 0);
      z = true;
    }
    if (mapSelection < 23)
    {
      sprites[90].drawFrame(graphics, 2, 68, 43, 0, 0, 0);
      z = true;
    }
    if (z)
    {
      drawActor(actors[0]);
      actors[0].position();
    }
  }
  
  private static String dateText(int i1)
  {
    // In game mode 7 the date is replaced by fixed text: 265 at mode step 6, otherwise 1005.
    if (gameMode == 7)
    {
      if (modeStep == 6) {
        return BaseCanvas.text(265);
      }
      return BaseCanvas.text(1005);
    }
    if ((i1 == 1) && (currentLocation == 3) && ((locationState[currentLocation][1] == 3) || (locationState[currentLocation][1] == 4))) {
      return BaseCanvas.text(663);
    }
    // The high bits of subValues[10] (above the low 8) are subtracted from the day counter before
    // it is split into month and day.
    int i2 = values[10] - (subValues[10] >> 8);
    int i3 = monthOf(i2);
    int i4 = i2 % 365;
    
    // day within the month
    int i6 = 0;
    for (int i5 = 0; i5 < 12; i5++) {
      // Walks the month lengths: with 31 and 28, day-of-year 40 skips month 0 and lands on day 9
      // of month 1.
      if (i4 < monthLengths[i5])
      {
        i6 = i4;
        break;
      }
      i4 -= monthLengths[i5];
    }
    // Pads to two digits by prefixing 0 and keeping the last two characters: day 6 gives 06, while
    // 015 becomes 15.
    String str1 = new StringBuffer().append("0").append(i6 + 1).toString();
    return BaseCanvas.text(233 + i3) + " " + str1.substring(str1.length() - 2);
  }
  
  private static int monthOf(int i1)
  {
    // A negative counter stays negative after %, so it falls below monthLengths[0] and returns
    // month 0.
    int i2 = i1 % 365;
    for (int i3 = 0; i3 < 12; i3++)
    {
      if (i2 < monthLengths[i3]) {
        return i3;
      }
      i2 -= monthLengths[i3];
    }
    // Reached only when the 12 lengths sum to less than the remaining day, which also maps to
    // month 0.
    return 0;
  }
  
  // days from the start of the year to the start of the given month
  private static int daysBeforeMonth(int i1, int i2)
  {
    // Only the first argument affects the result: a month of 2 returns monthLengths[0] +
    // monthLengths[1], and 0 returns 0.
    int i3 = 0;
    // A month above 12 reads past monthLengths and throws ArrayIndexOutOfBoundsException.
    for (int i5 = 0; i5 < i1; i5++) {
      i3 += monthLengths[i5];
    }
    return i3;
  }
}
