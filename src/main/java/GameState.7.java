/*
 * Holds the static state of a run and draws its HUD, scrolling map and end-of-level screens.
 * adjustStat changes a stat in stats at once and stores the same change, scaled by 256, in
 * counters with a step count in rates. updateStats then drains counters a little each tick,
 * scrolling the map for stat 5 and ticking actor timers in slots2 for stat 10. Both raise bits in
 * flags that drawHud clears again once its flash timers run out. computeTotals and computeScore
 * turn the stats into the figures shown by drawSummary and drawMenu, and insertHighScore files the
 * result with the current grade.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主状态类
 * 负责管理游戏流程、渲染和控制
 */
public final class GameState extends Util {

  private static boolean paused;
  private static boolean active = true;

  private static Sprite[] sprites = new Sprite[25];
  static SpriteSheet[]  sprites2 = new SpriteSheet[97];

  static int   screenId, flags;

  /**
   * Current value of each stat; adjustStat clamps every stat at zero.
   */
  static int[] stats = new int[33];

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
   * Rows 0 to 4 are scored only when column 1 is not 6; row 6 column 0 holds the value that
   * adjustStat adds stat 0 changes to.
   */
  static int[][] bonusCounts = new int[9][3];

  static int   scrollX, scrollY;

  private static int   targetX;
  private static int   targetY;

  private static int cursor, cellSize;
  private static String[] labels = new String[5];
  private static String[] highScoreNames = new String[5];
  private static int[]    chainCounts = new int[5];
  private static byte[]   highScoreGrades = new byte[5];

  private static byte[] data;

  private static int cursorMin;

  private static String[] labels2;
  static int difficulty4;
  static boolean dirty;

  private static int score;

  private static byte grade;

  private static boolean gameOver;

  private static int effectTimer;

  static int moneyEffectTimer;


  private static int flashTimerC;

  private static int counterValue;

  private static byte   barOffsetA, armorLevel;

  private static int[]  barWidths;

  private static int scrollOffset;
  /**
   * Per actor row: column 2 is the distance limit, 3 and 4 are animations, 5 is a countdown, 6 is
   * a state where 0 and 1 mean not drawn, and 7 is an offset with 8 fractional bits.
   */
  private static int[][] slots2;

  private static boolean audioMuted;

  static int selectedItem;

  static int hoverItem;

  static int actorIndex;
  static int phase2;
  static int difficulty;
  private static int currentLevel;
  /**
   * History of level indices, read back from historyCount - 2 by drawMap; -1 marks an entry drawn
   * with its own frame.
   */
  private static int[]     visited;
  private static int    historyCount;
  private static int focusId;
  static int[] vars;
  private static short[][] itemInfo;
  private static short[][] itemFlags;
  private static int highlightIndex;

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
              updateSprites(0);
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
          pushState(3, 0);
        }
      } else
      {
        pushState(1, 0);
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
    // insertHighScore and drawMenu read it.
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
      drawText(1, Util.getString(1143), 110, 22, 17);
    }
    else
    {
      // Inside this branch showMenu is always true, so align is 0.
      int[] totals = computeTotals();

      int totalValue = totals[0];
      int count      = totals[1];
      int sum        = totals[2];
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
        sprites2[90].drawFrame(Util.graphics, 0, Util.screenWidth >> 1, 80, 0, 0, 0);

        sprites2[90].drawFrame(Util.graphics, 1, Util.screenWidth >> 1, 80, 0, 0, 0);

        drawText(align, describeDate(0), 110, 22, 17);
      }
      else {
        offsetX = 4;
      }

      if (!showMenu) {
        offsetY = 7 - summaryId;
        drawText(align, Util.getString(1007), Util.screenWidth >> 1, offsetY + 25, 1);
      }

      // The parameter is reused as a loop counter; its value passed in matters only on the branch
      // without the menu.
      for (summaryId = 0; summaryId < 7; summaryId++) {
        drawText(align, Util.getString(summaryId + 805), 115 + (showMenu ? 4 : -2), offsetY + 35 + summaryId * 10, 24);
      }
      if (showMenu) {

        for (summaryId = 0; summaryId < 7; summaryId++) {
          sprites2[90].drawFrame(Util.graphics, 25, offsetX + 146, offsetY + 38 + summaryId * 10, 0, 0, 0);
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
      drawText(align, Util.getString(rating + 822), offsetX + 146, offsetY + 35 + 20, 17);

      drawText(align, Util.getString(sum + 801), offsetX + 146, offsetY + 35 + 30, 17);
      rating = 0;

      if (stats[3] >= 4) {
        rating = bonusCounts[6][0] / (stats[3] >> 2) < 0 ? 0 : bonusCounts[6][0] / (stats[3] >> 2);
      }

      if (rating > 3) rating = 3;

      drawText(align, Util.getString(rating + 822), offsetX + 146, offsetY + 35 + 40, 17);
      drawText(align, count + "/5", offsetX + 146, offsetY + 35 + 50, 17);

      drawText(align, Util.getString(lastStringId), offsetX + 146, offsetY + 35 + 60, 17);

      if (showMenu) {
        drawText(align, Util.getString(795) + Util.getString(rank + 796), 110, 113, 17);

        // Five empty star frames centred on x 110, with a filled frame drawn over each star up to
        // the rank.
        for (summaryId = 0; summaryId < 5; summaryId++) {
          int val1 = sprites2[10].getFrameWidth(28);
          sprites2[10].drawFrame(Util.graphics, 28, 110 - val1 * 4 / 2 + val1 * summaryId, 124, 0, 0, 0);

          if (summaryId <= rank)
            sprites2[10].drawFrame(Util.graphics, 29, 110 - val1 * 4 / 2 + val1 * summaryId, 124, 0, 0, 0);
        }
      }
    }
  }

  /**
   * 绘制成绩界面
   */
  private static void drawMenu()
  {
    // The result is dropped; the values shown come from labels2, grade and the score field.
    computeTotals();

    sprites2[90].drawFrame(Util.graphics, 0, Util.screenWidth >> 1, 80, 0, 0, 0);

    sprites2[90].drawFrame(Util.graphics, 1, Util.screenWidth >> 1, 80, 0, 0, 0);

    drawText(0, Util.getString(285), 110, 22, 17);

    int i;
    for (i = 0; i < 8; i++) {
      drawText(0, Util.getString(i + 275      ), 119, 35       + i       * 10, 24);
    }

    for (i = 0; i < 8; i++) {
      sprites2[90].drawFrame(Util.graphics, 25, 146, 38 + i * 10, 0, 0, 0);

    }

    for (i = 0; i < 8; i++) {
      // labels2 must hold at least eight entries.
      drawText(0, labels2[i], 146, 35 + i * 10, 17);

    }

    drawText(0, Util.getString(283) + Util.getString(268 + grade), Util.screenWidth >> 1, 113, 17);

    drawText(0, Util.getString(284) + score, Util.screenWidth >> 1, 124, 17);
  }

  /**
   * 插入高分记录
   * @param newScore 新分数
   */
  private static void insertHighScore(int newScore) {
    for (int i = 0; i < 5; i++) {
      // Uses the first entry that is strictly lower, so a tie is placed below the existing score.
      // A score not above any entry is not stored.
      if (newScore > chainCounts[i]) {
        // Moves lower entries down one place, so the fifth entry is lost.
        for (int j = 4; j > i; j--) {
          chainCounts[j] = chainCounts[j - 1];
          highScoreGrades[j] = highScoreGrades[j - 1];

          highScoreNames[j] = highScoreNames[j - 1];
        }

        chainCounts[i] = newScore;
        highScoreGrades[i] = grade;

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
  private static void drawHud(int deltaHp, int hp, int deltaMoney, int money, int maxHp, int maxMoney, int maxMoney2)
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
      sprites2[9].drawFrame(Util.graphics, 0, Util.screenWidth >> 1, 0, 0, 0, 0);

      sprites2[9].drawFrame(Util.graphics, 3, Util.screenWidth >> 1, 0, 0, 0, 0);
    }
    else {
      sprites2[9].drawFrame(Util.graphics, 0 + barOffsetA, Util.screenWidth >> 1, 0, 0, 0, 0);

      sprites2[9].drawFrame(Util.graphics, 3 + armorLevel, Util.screenWidth >> 1, 0, 0, 0, 0);

    }

    int colorIndexHealth = 0;
    if (money >= 4) {
      // Quarter of the maximum reached, capped at the last color: hp 30 of money 100 gives 30 / 25
      // = 1, orange. The check for at least 4 keeps the divisor above zero.
      colorIndexHealth = hp / (money >> 2) < 0 ? 0 : hp / (money >> 2);
    }

    if (colorIndexHealth >= colors.length) colorIndexHealth = colors.length - 1;
    int colorHealth = colors[colorIndexHealth];
    int   healthBarMax = barWidths[barOffsetA];
    int   moneyBarMax = barWidths[armorLevel];
    // The bar is drawn in proportion to the hp field and capped at its width.
    int hpBarWidth = healthBarMax * hp / money;
    if (hpBarWidth > healthBarMax) hpBarWidth = healthBarMax;

    int moneyBarWidth = moneyBarMax * maxHp / maxMoney2;
    if (moneyBarWidth > moneyBarMax) moneyBarWidth = moneyBarMax;

    // Flashes white during the first 200 ms of every 400 ms until the timer runs out.
    if ((effectTimer - Util.frameTime > 0) && (System.currentTimeMillis() % 400L <       200L)) {
      Util.graphics.setColor(16777215);
    } else {
      Util.graphics.setColor(colorHealth);
    }

    Util.fillRect(Util.graphics, 28, 4, hpBarWidth, 6 - 0);

    // Shows a gain or a loss marker sprite next to the left bar while it flashes.
    if ((effectTimer - Util.frameTime > 0) && (deltaMoney != 0) && (focusId != 18)) {
      int fontId;
      if (deltaMoney > 0) fontId       = 18;
      else
        fontId       = 19;
      sprites[fontId]      .x = 38; sprites[fontId].y = 7;

      initSprite(sprites[fontId]);
    }

    if (effectTimer > 0) effectTimer -= Util.frameTime;

    int colorIndexMoney = 0;
    if (maxMoney2 >= 4) {
      colorIndexMoney = maxHp / (maxMoney2 >> 2) < 0 ? 0 : maxHp / (maxMoney2 >> 2);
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

    // counterValue holds the last value shown, so a rise picks marker 23 and a fall picks 24.
    if ((moneyEffectTimer - Util.frameTime > 0) && (counterValue != maxHp) && (focusId != 18)) {
      int fontId;
      if (counterValue < maxHp) fontId       = 23;
      else {
        fontId       = 24;
      }
      sprites[fontId]      .x = 182; sprites[fontId].y = 7;

      initSprite(sprites[fontId]);
    }

    if (moneyEffectTimer > 0)
      moneyEffectTimer -= Util.frameTime;
    else if (maxMoney == 1) {
      counterValue = maxHp;
      if (maxHp < 0) counterValue = 0;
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
    scrollOffset = (sprites2[9].getFrameWidth(64)     << 8);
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
      scrollOffset -= (sprites2[9].getFrameWidth(76) << 8);
    }

    sprites[5].update(Util.frameTime);

    if (screenId == 7) return;

    updateSprites(delta);
  }

  /**
   * 绘制地图
   * @param mapY 地图Y坐标
   */
  private static void drawMap(int mapY)
  {
    int viewW = sprites2[9].getFrameWidth(64);
    int viewH = sprites2[9].getFrameHeight(64);

    int   playerIdx = sprites2[9].getFrameIndex(sprites[5].animation, sprites[5].frame);

    // frameBounds holds four entries per frame; entry 0 is used as the left offset and entry 2 as
    // the width.
    byte leftOffset  = sprites2[9].frameBounds[playerIdx     <<    2];     // 左侧偏移

    int rightOffset = leftOffset + sprites2[9].frameBounds[(playerIdx << 2) +    2];     // 右侧偏移

    int viewX = Util.screenWidth - viewW     >> 1;
    int viewY = mapY - (viewH >> 1);

    // Clips to the size of frame 64, centred across the screen and vertically on mapY.
    Util.setClip(Util.graphics, viewX, viewY, viewW, viewH);

    sprites2[9].drawFrame(Util.graphics, 64, Util.screenWidth >> 1, mapY, 0, 0, 0);

    for (int screenX = scrollOffset >> 8; screenX < Util.screenWidth; screenX += sprites2[9].getFrameWidth(76))
    {
      sprites2[9].drawFrame(Util.graphics, 76, screenX, mapY, 0, 0, 0);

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
        int w1 = sprites2[9].frameBounds[itemIdx     <<    2];

        int screenX = x1 - w1;
        sprites2[9].drawFrame(Util.graphics, itemIdx, screenX, mapY, 0, 0, 0);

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

        int showW = sprites2[9].frameBounds[(showId << 2) +    2] + leftOffset;

        int screenX = baseX - showW;
        sprites2[9].drawFrame(Util.graphics, showId, screenX, mapY, 0, 0, 0);

        x2 = screenX + showW;

        if ((itemInfo[idx][5] & 0x2) != 0) break;
      }

      if (screenId != 7)
      {
        int baseY = mapY;

        playerIdx = sprites2[9].getFrameIndex(sprites[5]      .animation, sprites[5]      .frame);

        leftOffset  = sprites2[9].frameBounds[playerIdx     <<    2];

        rightOffset = sprites2[9].frameBounds[(playerIdx    <<    2) +    2] + leftOffset;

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

            int figureIdx = sprites2[9].getFrameIndex(sprites[(level + 6)].animation, sprites[(level + 6)].frame);

            int leftOffset2 = sprites2[9].frameBounds[figureIdx     <<    2];

            int rightOffset2 = sprites2[9].frameBounds[(figureIdx << 2) + 2] + leftOffset2;

            int x3;
            // A negative offset puts the actor to the left of the player; zero or a positive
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

    sprites[5]      .draw();

    // Restores the full screen clip after the map area.
    int width = Util.screenWidth; int height = Util.screenHeight;
    Util.setClip(Util.graphics, 0, 0, width, height);
  }
}
