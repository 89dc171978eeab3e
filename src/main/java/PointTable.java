/**
 * Interface whose only member is a constant table of seven int pairs.
 */
interface PointTable {
    /**
     * Implicitly public static final, yet the array elements remain writable.
     */
    int[][] points = {
            {35,10}, {200,10},
            {46,21}, {175,21},
            {110,8}, {110,140},
            {95,119}
    };

}
