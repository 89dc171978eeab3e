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
public final class GameState extends Util {
    private static boolean paused;

    /**
     * Slot 22 is the marker placed and drawn by updateStart.
     */
    private static Sprite[] sprites = new Sprite[25];

    /**
     * The indices used here (9, 32, 68, 88, 89) are the same numbers requested in loading stage 2
     * and released again in stage 7.
     */
    static SpriteSheet[] sprites2 = new SpriteSheet[97];

    /**
     * In updateGame, 0–5 are loading steps, 6 is running and 7 is teardown. updateStart only uses
     * 0 (roll) and 1 (wait for confirm).
     */
    private static int stage;

    /**
     * A value of 25 sets introShown, and 25 or 6 sends updateStart's confirm to setScreen(6, 0).
     */
    private static int phase;

    private static int frameTimer;

    /**
     * -1 requests a full redraw in updateGame's draw block, which resets it to 0. updateStart ORs
     * in bit 1 before repainting.
     */
    static int flags;

    /**
     * Index 12 receives the reward rolled by updateStart, and index 5 being zero picks the
     * processStep path after confirming.
     */
    static int[] stats = new int[33];

    /**
     * Entry [6][0] takes the signed bonus and is clamped so it never goes below zero.
     */
    static int[][] bonusCounts = new int[9][3];

    static int scrollX;

    static int scrollY;

    private static byte[] data;

    static int direction;

    static int frame;

    private static int animalBufferA;

    private static int animalBufferB;

    private static int animalBufferC;

    private static int animalBufferD;

    private static int animalBufferE;

    private int dragOffsetX = 0;
    private int dragOffsetY = 0;

    private static int animCounter;

    private static int cheatIndex;

    private static int cooldown;

    static int difficulty4;

    private static int bonusTimer;

    private static int bonusAmount;

    static boolean dirty;

    static int compactLayout;

    /**
     * Forms a linked list: traversal starts at firstActor, follows each actor's next, and stops at
     * -1.
     */
    static Actor[] actors;

    private static int firstActor;

    static int actorIndex;

    static int lastActor;

    /**
     * Indices used here: 1 picks the sheet 88 variant, 7 is the reward threshold, 12 holds the
     * unlocked difficulty, 16 indexes speedScale, and 17 receives the round grade 0, 1 or 2.
     */
    static int[] vars;

    private static int gameMode;

    /**
     * Remaining round time in milliseconds; it counts down only in mode 32 and also shifts the
     * wave strips.
     */
    private static long comboTimer2;

    /**
     * Frame counter for the current screen; zero marks its first frame.
     */
    private static long elapsedTicks;

    /**
     * Full round length in milliseconds, kept so elapsed seconds can be computed against
     * comboTimer2.
     */
    private static long totalMillis;

    /**
     * When set, difficulty2 keeps its previous value and no reward or unlock is granted.
     */
    private static boolean introShown;

    /**
     * Last index into each difficultyTable[5][row]; zero also routes through the tutorial.
     */
    static int difficulty2;

    private static int goalScore;

    private static int currentCount;

    private static Sprite currentEntry;

    static int[] statistics;

    /**
     * Milliseconds left before the result screen once a round has ended; any positive value
     * freezes the round update.
     */
    private static int cooldown2;

    private static boolean hasTimeLimit;

    /**
     * Row [5][5] is the per-success value, [5][6] the goal count and [5][7] the time limit in
     * seconds, each indexed by difficulty2.
     */
    static final int[][][] difficultyTable;

    private static int[] sceneRect;

    /**
     * Per-slot [x, y, w, h] rectangles; the draw rect is the size rect grown by a third.
     */
    private static int[][] animalDrawRect;

    private static int[][] animalCollisionRect;

    private static int[][] animalSize;

    private static int[] animalSpawnTick;

    private static int[] animalAge;

    private static Sprite[] actorSprites;

    /**
     * Column 0 is the animal type, 1 the life stage, 3 a random per-type parameter and 4 a
     * per-type value set on spawn.
     */
    private int[][] animalState;
    private int[][] animalMotion;

    /**
     * Columns 0–2 are stamped with the spawn time.
     */
    private static long[][] animalTimes;

    /**
     * Tutorial message step; 972 plus this value is the next message shown.
     */
    private static int activeIndex2;

    /**
     * Milliseconds to wait before the next tutorial message appears.
     */
    private static long introDelay;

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
    private static int[][] swayTable;

    private static int steerSpeed;

    /**
     * Percentage applied to the sway ramp duration, indexed by vars[16].
     */
    private static int[] speedScale;

    private static Sprite mainActor;

    private static Sprite rushActor;

    private static Sprite targetActor;

    /**
     * While true, the tutorial shows its text, and the round update is skipped until a confirm key
     * is pressed.
     */
    private static boolean exitFlag;

    private static void updateStart() {
        if (stage == 0) {
            // The roll picks between a reward and a penalty. With vars[7] ≤ 60, a roll below 75
            // gives a positive stat and bonus; otherwise only a negative bonus is set.
            int difficulty = Util.randomRange(0, 100);
            statistics[12] = 0;
            statistics[13] = 0;

            if (vars[7] <= 60) {
                if (difficulty < 75) {
                    statistics[12] = Util.randomRange(5, 10);
                    statistics[13] = Util.randomRange(10, 20);
                } else {
                    statistics[13] = -Util.randomRange(10, 20);
                }
            } else {
                if (difficulty < 50) {
                    statistics[12] = Util.randomRange(10, 20);
                    statistics[13] = Util.randomRange(20, 40);
                } else {
                    statistics[13] = -Util.randomRange(20, 40);
                }
            }

            // The message is chosen by the bonus sign: 1016 for a penalty, 1015 otherwise.
            showMessage(statistics[13] < 0 ? 1016 : 1015, Util.viewWidth >> 1, Util.viewHeight >> 1, 170, Util.viewHeight, 0);

            Sprite marker = sprites[22];
            marker.x = Util.viewWidth >> 1;
            marker.y = Util.viewHeight - 40;
            // Advancing here makes the roll happen once; later calls only wait in stage 1.
            stage++;
        } else if (stage == 1) {
            if (Util.anyKeyPressed) {
                // Invalidates every actor in the list before repainting, so a key press forces a
                // full redraw of the scene.
                actorIndex = firstActor;

                while (actorIndex != -1) {
                    actors[actorIndex].invalidate();
                    actorIndex = actors[actorIndex].next;
                }

                flags |= 1;
                dirty = true;
                paintScreen();
            }

            drawStage();
            initSprite(sprites[22]);

            // autoScroll anchors the frame at the left edge (x 0, anchor 0); otherwise it is drawn
            // from the right edge (viewWidth, anchor 1).
            if (AppConfig.autoScroll) {
                sprites2[9].drawFrame(Util.canvas, 21, 0, Util.viewHeight, 0, 0, 0);
            } else {
                sprites2[9].drawFrame(Util.canvas, 21, Util.viewWidth, Util.viewHeight, 1, 0, 0);
            }

            // Keys 5, 11 and 18 confirm. Only then are the rolled values applied, e.g. a bonus of
            // -15 on a stored 10 becomes -5 and is clamped to 0.
            if (Util.keyPressed(5)	|| Util.keyPressed(11)	|| Util.keyPressed(18)) {
                stats[12] += statistics[12];
                bonusCounts[6][0] += statistics[13];

                if (bonusCounts[6][0] < 0) {
                    bonusCounts[6][0] = 0;
                }

                // After confirming, phases 25 and 6 return to screen 6; otherwise stats[5] chooses
                // between processStep and clearState.
                if (phase == 25 || phase == 6) {
                    setScreen(6, 0);
                } else if (stats[5] == 0) {
                    processStep(1);
                } else {
                    clearState();
                }
            }
        }
    }

    private void updateGame() {
        if (stage < 0 || stage > 5) {
            if (stage == 6) {
                if (Util.anyKeyPressed) {
                    int backup = flags;
                    flags = -1;
                }

                // The main actor animates every running frame, before the per-mode logic and
                // whatever screen is showing.
                mainActor.update(Util.deltaMillis);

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
                            drawText(1, Util.textOf(691), Util.viewWidth >> 1, Util.viewHeight - 11, 17);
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
                                    introDelay -= Util.deltaMillis;
                                } else if (activeIndex2 == 3) {
                                    targetActor.setSheet(sprites2[68]);
                                    targetActor.x = 50;
                                    targetActor.y = 73;
                                    targetActor.setAnimation(-1, -1);
                                    enterScreen(32, 0L);
                                } else {
                                    showMessage(972 + activeIndex2++, Util.viewWidth >> 1, Util.viewHeight >> 1, (Util.viewWidth >> 1) - 28, Util.viewHeight, 1);
                                    exitFlag = true;
                                    if (activeIndex2 == 1) {
                                        introDelay = 1500L;
                                    }
                                }
                            }
                        } else {
                            // Returning here skips the round update and the redraw block, so the
                            // tutorial text stays on screen untouched.
                            currentEntry.draw();

                            if (Util.keyPressed(18) || Util.keyPressed(5) || Util.keyPressed(11)) {
                                exitFlag = false;
                            }

                            return;
                        }
                        // the tutorial runs the regular round update as well
                    case 32:
                        queueMenuTargets(9, -1);

                        // The mode test keeps the tutorial, which falls through into this case,
                        // from exiting this way.
                        if (gameMode == 32 && (Util.keyPressed(18) || Util.anyKeyPressed)) {
                            saveProgress();
                            enterScreen(39, 0L);
                            return;
                        }

                        // A round has ended. When the delay runs out, the grade is 2 above the
                        // goal, 1 at it and 0 below it.
                        if (cooldown2 > 0) {
                            if ((cooldown2 -= Util.deltaMillis) <= 0) {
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
                            comboTimer -= Util.deltaMillis;
                        }

                        // The window opens once the timer falls below 1000. Holding key 11 or 5
                        // then scores: it clears the timer, starts a 1000 ms flash, counts a catch
                        // and adds the per-success value to statistics[22]. If the window expires,
                        // targetActor plays animation 3.
                        if (rushTimer > 0) {
                            if ((rushTimer -= Util.deltaMillis) < 1000) {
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
                            rushTimer = Util.randomRange(3000, 6000);
                            rushActor.setAnimation(9, -1);
                        }

                        // The pulse shrinks by the frame time while the ramp grows to at most 300
                        // ms.
                        if (steerTarget != 0) {
                            int backup = steerTarget;
                            steerTarget -= sign(steerTarget) * Util.deltaMillis;
                            if (steerRamp < 300) {
                                steerRamp += Util.deltaMillis;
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
                            angleDelta = Util.randomRange(-1, 2);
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
                            swayRamp += Util.deltaMillis;
                            if (swayRamp >= swayTable[2][swayIndex] * speedScale[vars[16]] / 100) {
                                swayRamp = swayTable[2][swayIndex] * speedScale[vars[16]] / 100;
                                swayAmount = swayTable[1][swayIndex] << 8;
                            } else {
                                swayAmount += ((swayTable[1][swayIndex] << 8) - swayAmount) * Util.deltaMillis / (swayTable[2][swayIndex] * speedScale[vars[16]] / 100 - swayRamp);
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
                        if (abs((angleFixed += angleDelta * Util.deltaMillis / 1000) >> 8) < 30) {
                            idleTicks = 0;
                        } else {
                            idleTicks += Util.deltaMillis;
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
                            comboTimer2 -= Util.deltaMillis;
                            roundElapsed += Util.deltaMillis;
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
                        stepStatAnimation();

                        flags = -1;
                        break;
                    case 39:
                        updateScreen();
                }

                if (flags == -1) {
                    // Loads and selects the sheet 88 variant chosen by vars[1] before anything is
                    // drawn from it.
                    sprites2[88].loadVariant(vars[1]);
                    sprites2[88].setVariant(vars[1]);

                    // The gradient and the row of sheet 32 tiles (frames 1, 2, 3 repeating every
                    // 20 px) are drawn only on a round's first frame, but every frame on other
                    // screens.
                    if (elapsedTicks == 0L || gameMode != 32) {
                        fillGradientRect(Util.canvas, 0, 0, Util.viewWidth, Util.viewHeight, 10, 6734077, 220085);

                        for (int x = 0; x < Util.viewWidth; x += 20) {
                            int tile = x / 20 % 3;
                            sprites2[32].drawFrame(Util.canvas, tile + 1, x, 73, 0, 0, 0);
                        }
                    }

                    int column;

                    // Three bands of gradient strips follow. The lower two shift with the column
                    // and with comboTimer2, so they move as round time drains.
                    for (column = 0; column < Util.viewWidth; column += 30) {
                        int top = 57 + (1 * Util.sineOf(Util.angle) >> AppConfig.trigShift);
                        fillGradientRect(Util.canvas, column, top, 30, 30, 7, 14610886, 6524916);
                    }

                    for (column = 0; column < Util.viewWidth; column += 30) {
                        int wavePhase = (int)(column + comboTimer2 / 10L);
                        int top = 86 + (2 * Util.sineOf(Util.angle - wavePhase) >> AppConfig.trigShift);
                        fillGradientRect(Util.canvas, column, top, 30, 40, 10, 6524916, 2910708);
                    }

                    for (column = 0; column < Util.viewWidth; column += 10) {
                        int wavePhase = (int)(column + comboTimer2 / 20L);
                        int top = 125 + (3 * Util.sineOf(Util.angle - wavePhase) >> AppConfig.trigShift);
                        fillGradientRect(Util.canvas, column, top, 10, 90, 13, 2910708, 236517);
                    }

                    mainActor.draw();

                    if (rushTimer > 0 && rushTimer < 1000) {
                        rushActor.draw();
                    }

                    sprites2[89].drawFrame(Util.canvas, 0, Util.viewWidth >> 1, 131, 0, 0, 0);
                    Util.canvas.setColor(16711680);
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

                    sprites2[89].drawFrame(Util.canvas, pointerFrame, (Util.viewWidth >> 1) + swingX, 131 - swingY, 0, 0, 0);
                    // In the tutorial, targetActor rides on the pointer; elsewhere it is hidden
                    // once its animation finishes.
                    if (targetActor.animation != -1) {
                        if (gameMode == 31) {
                            targetActor.x = (Util.viewWidth >> 1) + swingX;
                            targetActor.y = 131 - swingY;
                        } else if (targetActor.isFinished()) {
                            targetActor.setAnimation(-1, -1);
                        }

                        targetActor.update(Util.deltaMillis);
                        targetActor.draw();
                    }

                    if (rushTimer > 0 && rushTimer < 1000) {
                        currentEntry.x = (Util.viewWidth >> 1) + swingX;
                        currentEntry.y = 131 - swingY;
                        currentEntry.update(Util.deltaMillis);
                    }

                    // Each screen draws its own overlay. Only the round branch advances
                    // elapsedTicks, which is what limits the background to a round's first frame.
                    if (gameMode == 30) {
                        showPendingMenus();
                    } else if (gameMode == 33) {
                        drawStatScreen(25, 10, 21);
                    } else if (gameMode == 31) {
                        if (exitFlag) {
                            drawTutorial();
                        }
                    } else if (gameMode == 39) {
                        drawExitPrompt();
                    } else {
                        drawHeader2();
                        tickRound();
                        ++elapsedTicks;
                        if (rushTimer > 0 && rushTimer < 1000) {
                            currentEntry.draw();
                        }
                    }

                    flags = 0;
                }
            } else if (stage == 7) {
                // Teardown drops all four actors and marks the same sheets with state 2. Sheet 88
                // uses the vars[1] bit, matching loading stage 2.
                clearState();
                mainActor = null;
                rushActor = null;
                currentEntry = null;
                targetActor = null;
                unloadResource(10);
                unloadResource(7);
                unloadResource(6);
                unloadResource(5);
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
                    Sprite.releaseAll();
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
                // until cooldown reaches -1.
                syncResources();
                if (cooldown != -1) {
                    --stage;
                }
            } else if (stage == 4) {
                Util.resetFrame();
                mainActor = new Sprite(sprites2[88], Util.viewWidth >> 1, 84);
                mainActor.setAnimation(3, -1);
                rushActor = new Sprite(sprites2[88], Util.viewWidth >> 1, 84);
                rushActor.setAnimation(9, -1);
                currentEntry = new Sprite(sprites2[9], 110, 150);
                currentEntry.setAnimation(35, -1);
                targetActor = new Sprite(sprites2[9], Util.viewWidth >> 1, 97);
                targetActor.setAnimation(-1, -1);
                resetLevelState();
                resetStats();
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
                // The limit is stored in seconds, and zero leaves hasTimeLimit untouched. For
                // example, 45 becomes 45000 ms in both counters.
                comboTimer2 = totalMillis = (long)difficultyTable[5][7][difficulty2];
                if (comboTimer2 > 0L) {
                    hasTimeLimit = true;
                    comboTimer2 *= 1000L;
                    totalMillis *= 1000L;
                }

                enterScreen(29, 0L);
            }

            // Progress is stage × 25 %, so the bar is full at stage 4.
            drawProgressBar(stage * 100 / 4, Util.viewHeight - 11);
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

        animalSpawnTick[index] = 0;
        animalAge[index] = 0;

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
            && rect[0] + rect[2] < Util.viewWidth
            && rect[1] + rect[3] < Util.viewHeight;
    }

    /**
     * True only when the rectangle lies wholly past some view edge, so a partly visible rectangle
     * is neither inside nor outside.
     */
    private static boolean isRectOutside(int[] rect) {
        return rect[0] + rect[2] < 0
            || rect[1] + rect[3] < 0
            || rect[0] > Util.viewWidth
            || rect[1] > Util.viewHeight;
    }

    /**
     * Returns the first slot 0–4 whose life stage is 2 to 5, whose type is not 3, which is not the
     * excluded slot and whose size rect overlaps. With no hit, it returns -1 inside sceneRect and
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

        return intersects(sceneRect, rect) ? -1 : -2;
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
                animalState[index][3] = Util.randomRange(1, 6);
                break;
            case 2:
                animalState[index][0] = 2;
                animalState[index][4] = 3;
                animalState[index][3] = Util.randomRange(30, 51);
                break;
            case 3:
                animalState[index][0] = 3;
                animalState[index][4] = 2;
                animalState[index][3] = Util.randomRange(70, 101);
                break;
            case 4:
                animalState[index][0] = 4;
                animalState[index][4] = 4;
                animalState[index][3] = 0;
        }
    }

}
