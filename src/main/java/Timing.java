/**
 * Timing of the results screens: updateResults reveals one row every steps ticks, and
 * animateStat counts a row's value up over the same ticks (value * tick / steps).
 */
final class Timing {

    /** Ticks per row; at the loop's frame time of about 60 ms a row takes a little over a second. */
    static int steps = 20;
}
