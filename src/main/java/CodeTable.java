/**
 * Holds one constant table of integer pairs, which is implicitly public, static and final.
 */
interface CodeTable {

    /**
     * Each inner array has exactly two entries.
     */
    int[][] pairs = {{0b0_100011,0b0_1010},//#
            {0b0_10001000,0b0_1010},
            {0b0_101110,0b0_10101},//.
            {0b0_10000010,0b0_10101},
            {0b0_1010111,0b0_1000},//W
            {0b0_1010110,0b0_010110010},//V
            {0b0_1000111,0b0_010010100}//G
    };
}
