/**
 * Game logic for the animals: per-frame behaviour, targeting and level rules.
 */
public final class GameState extends Util {

    /**
     * Holds 25 sprite slots.
     */
    private static Sprite[] sprites = new Sprite[25];
    static int status;
    private static byte[] levelData;
    static int counter;
    private static int gameMode;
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
     * Index 7 counts hits on the player and index 8 sums the value in slot 3 of each corralled
     * animal.
     */
    static int[] stats;
    /**
     * Set to 30 when a type 3 animal is corralled in level 13.
     */
    private static int bonusTicks;
    /**
     * Rects are int[6] arrays whose first four slots are x, y, width and height; only those four
     * are read here.
     */
    private static int[] playerRect;
    /**
     * Target rect for animals in state 7, passed to moveAnimal with its last argument false.
     */
    private static int[] corralRect;
    /**
     * While true, further contacts with the player add no hit; playerHitTime records when it was
     * set.
     */
    private static boolean playerHit;
    private static long playerHitTime;
    /**
     * A value of 1 skips the player-ahead test for type 4 animals, so they go straight to leaving.
     */
    private static int actionState;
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
    private static int[] hitCounts;
    /**
     * Both hold +1 or -1 and are recomputed each update; directionY 1 plays the base frame and -1
     * plays frame + 1.
     */
    private static int[] directionX;
    private static int[] directionY;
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
    /**
     * While it is -1, animals react to the player; otherwise animal 0 cannot finish resting.
     */
    private static int activeIndex;
    /**
     * Animation 0 is played once on every hit on the player.
     */
    private Sprite playerSprite;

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
        if (activeIndex == -1 && level != 12 && level != 15 && animalStates[index][1] >= 2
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
                        partnerIndex[index] = findNearbyTarget(index, reach);
                        if (partnerIndex[index] >= -1) {
                            animalStates[index][1] = 4;
                        }
                    }
                    break;
                case 4: {
                    large = 1;
                    int target = findNearbyTarget(index, reach);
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
                        animalSprites[index].play(large + 19, -1);
                        return;
                    }
                    animalSprites[index].play(large + 19, -1);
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
                // A true result from moveAnimal counts as arrival. With stops left the animal
                // starts resting and records the rest start time; with none left its slot is
                // reset.
                if (moveAnimal(index, targetRects[index], animalStates[index][4], true)) {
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
                        animalSprites[index].play(frame, -1);
                    } else {
                        animalSprites[index].play(frame + 1, -1);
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
                if (activeIndex != -1 && index == 0 || level == 13) {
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
                            next[0] = Util.randomInt(0, Util.screenWidth - animalRects[index][2]);
                            next[1] = Util.randomInt(0, Util.screenHeight - animalRects[index][3]);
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
                    if (!moveAnimal(index, targetRects[index], animalStates[index][4], true) || animalStates[0][1] == 8) {
                        animalStates[index][1] = 5;
                    }
                }
                if (directionY[index] == 1) {
                    animalSprites[index].play(frame, -1);
                    return;
                }
                animalSprites[index].play(frame + 1, -1);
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
                            if (moveAnimal(index, targetRects[index], animalStates[index][4], true)) {
                                // A hit counts only while playerHit is false; it raises the
                                // animal's and the global hit counts and starts the player's hit
                                // animation.
                                if (!playerHit) {
                                    hitCounts[index]++;
                                    stats[7]++;
                                    if (hitStreak < 0) {
                                        hitStreak = 0;
                                    }
                                    lastHitTime = System.currentTimeMillis();
                                    playerSprite.play(0, 1);
                                    playerHit = true;
                                    playerHitTime = System.currentTimeMillis();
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
                            animalSprites[index].play(frame, -1);
                            break stateSwitch;
                        }
                        animalSprites[index].play(frame + 1, -1);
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
                                animalSprites[index].play(10, -1);
                                break stateSwitch;
                            }
                            animalSprites[index].play(11, -1);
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
                        if (moveAnimal(index, targetRects[index], animalStates[index][4], true)) {
                            if (animalSprites[index].currentAnimation != 17 && animalSprites[index].currentAnimation != 16) {
                                if (directionY[index] == 1) {
                                    animalSprites[index].play(16, 1);
                                } else {
                                    animalSprites[index].play(17, 1);
                                }
                            }
                            // The break while the attack animation is still running leaves only
                            // the type switch, and the return below ends the update.
                            if (animalSprites[index].currentAnimation != 17 && animalSprites[index].currentAnimation != 16
                                    || !animalSprites[index].isFinished()) {
                                break;
                            }
                            if (partnerIndex[index] >= 0) {
                                animalStates[partnerIndex[index]][1] = 6;
                            } else if (!playerHit) {
                                hitCounts[index]++;
                                stats[7]++;
                                if (hitStreak < 0) {
                                    hitStreak = 0;
                                }
                                lastHitTime = System.currentTimeMillis();
                                playerSprite.play(0, 1);
                                playerHit = true;
                                playerHitTime = System.currentTimeMillis();
                            }
                            animalStates[index][1] = 5;
                            break stateSwitch;
                        }
                        if (directionY[index] == 1) {
                            animalSprites[index].play(12, -1);
                            break stateSwitch;
                        }
                        animalSprites[index].play(13, -1);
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
                if (moveAnimal(index, targetRects[index], animalStates[index][4], true)) {
                    resetAnimal(index);
                    if (large == 1) {
                        largeAnimalPresent = false;
                    }
                }
                if (directionY[index] == 1) {
                    animalSprites[index].play(frame, -1);
                    return;
                }
                animalSprites[index].play(frame + 1, -1);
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
                        animalSprites[index].play(frame, 1);
                    }
                    animalRects[index][2] = sizeW;
                    animalRects[index][3] = sizeH;
                    if (!isRectInside(animalRects[index])) {
                        if (animalRects[index][0] < 0) {
                            // An animal past the left edge is moved to x equal to its new width,
                            // for example 9 for type 1.
                            animalRects[index][0] = 0 + animalRects[index][2];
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
                    animalSprites[index].play(frame, 0);
                    return;
                }
                animalSprites[index].play(frame, 1);
                return;
            case 7:
                // dragged into the corral
                if (moveAnimal(index, corralRect, animalStates[index][4]++, false)) {
                    // On arrival the animal's value is banked in stats[8] and the animal is parked
                    // off screen at (-74, -74).
                    stats[8] += animalStates[index][3];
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
                            if (stats[7] >= 5) {
                                timeRemaining = 0L;
                            }
                            break;
                        case 10:
                            // In level 10, caughtCount drops and time ends only when animal 0 is
                            // inactive or this animal counts as outside the screen.
                            if (animalStates[0][1] != 0 && !isRectOutside(animalRects[index])) {
                                break;
                            }
                            caughtCount--;
                            timeRemaining = 0L;
                            break;
                        case 11:
                            if (stats[7] >= 5) {
                                timeRemaining = 0L;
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
}
