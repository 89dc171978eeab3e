/**
 * Entity movement: stepping an entity toward a target while sliding along blocking
 * rectangles, and finding a free spot for a rectangle.
 */
public final class GameState extends GameCanvas {
    private static Sprite[] sprites = new Sprite[25];
    private static byte[] byteData;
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
            if (start[0] < GameCanvas.screenWidth >> 1) {
                candidate[0] += 2;
            } else {
                candidate[0] -= 2;
            }

            if (start[1] < GameCanvas.screenHeight >> 1) {
                candidate[1] += 2;
            } else {
                candidate[1] -= 2;
            }
        }

        return candidate;
    }
}
