interface PositionTable {

    /**
     * Implicitly public static final, yet any row's numbers can still be overwritten.
     */
    int[][] positions = {
                        {35,10},    //Monitor Frame
                        {105,10},   //Monitor Scr
                        {46,21},    //Monitor Text
                        {105,21},   //Score Text
                        {64,8},     //Bottle
                        {64,140},   //Ant
                        {45,119}    //Waiting Ants
    };

}
