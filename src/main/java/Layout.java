/**
 * Derives two integer constants from GameConfig's screen width and fixed-point shift.
 */
interface Layout{

	int scaledWidth = (GameConfig.screenWidth * 100) / 1000;
	int scaledShift = (0x000F << GameConfig.fixedPointShift) / 320;
}
