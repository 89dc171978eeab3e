/**
 * Holds seven fixed x,y integer pairs shared through an interface constant.
 */
interface Coordinates{

	int[][] points = new int[][] {
		{35, 10},
		{136, 10},
		{46, 21},
		{130, 21},
		{87, 8},
		{86, 191},
		{ 71, 161 },
	};
}
