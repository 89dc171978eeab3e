/**
 * Derives values from Constants as implicitly public static final interface fields.
 */
interface DerivedConstants {
    /**
     * Right shift halves q rounding down, so 7 gives 3.
     */
    int halfQ = Constants.q >> 1;
    int pOffset = Constants.p - 50;
    int halfQCopy = DerivedConstants.halfQ;
}
