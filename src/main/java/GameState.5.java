/*
 * Loads a stage from the "/7" resource and holds the result in shared static fields. loadStage
 * optionally rebuilds the actor list from one block, then scans the stage's entity block to record
 * where each entity record starts and to size the per-entity buffers. For some stages it also
 * builds a tile map with Sprite.loadLayers and points Actor's bounds and the camera at it.
 * Util.finishLoad always runs last. Two helpers draw strings and numbers with the shared font
 * sheet.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Util {
	
	private static Sprite[] sprites = new Sprite[25];
	/**
	 * Indices 80 and 92 are passed to Sprite.loadLayers as tile sheets, and index 80 also sets the
	 * viewport cell size.
	 */
	static SpriteSheet[] sprites2 = new SpriteSheet[97];
	private static SpriteSheet font;
	
	static int cameraX;
	
	static int[] stats = new int[33];
	
	static int scrollX;
	
	static int scrollY;
	
	private static int targetX;
	
	private static byte[] data;
	
	static int difficulty4;
	
	private static int layerCount;
	
	/**
	 * Raw entity block for the current stage; the offsets in entityOffsets point into this array.
	 */
	private static byte[] levelBytes;
	
	/**
	 * One row per layer, holding the offset of each entity record in levelBytes.
	 */
	private static int[][] entityOffsets;
	
	private static short[] frameOffsets;
	
	private static short[] frameDelays;
	
	private static byte[] flags2;
	
	private static byte[] spriteData;
	
	private static short[] actorIds;
	
	private static byte[] extras;
	
	private static byte[] hitFlags;
	
	private static int entityCount;
	
	private static int rowCount;
	
	static int difficulty2;
	
	static byte[] mapTiles;
	
	static byte[] mapCells;
	
	/**
	 * For stage 6 this has the same length as mapCells, with every entry set to -1.
	 */
	static byte[] cellGrid;
	
	static Actor hero;
	
	private static void loadStage(final int stage, final boolean skipMain) {
		GameState.difficulty4 = stage;
		
		// If monthOf returns 11, this gives (11 + 1) / 4 = 3.
		GameState.rowCount = (monthOf(GameState.stats[10]) + 1) / 4;
		
		Util.selectResource("/7");
		
		if (!skipMain) {
			GameState.clearList();
			
			final byte[] actors = Util.loadBlock(0 + stage);
			
			// the Actor constructor reads its record from the current position
			cameraX = 0;
			// The loop ends only once cameraX reaches the block length, so each new Actor must
			// move cameraX past its own record.
			while (cameraX < actors.length) {
				new Actor(actors);
			}
		}
		
		int m = 0;
		
		final byte[] bytes = GameState.levelBytes = Util.loadBlock(7 + stage);
		
		int k = 0;
		
		GameState.entityOffsets = new int[GameState.layerCount =
		                                  bytes[k++]] [];
		
		// walk the entity records to find their offsets and the largest layer
		for (int j = 0; j < GameState.layerCount; j++) {
			final int n;
			// m ends as the largest entity count of any layer.
			if ((n = bytes[k++]) > m) {
				m = n;
			}
			
			GameState.entityOffsets[j] = new int[n];
			
			for (int i = 0; i < n; i++) {
				GameState.entityOffsets[j][i] = (short)k;

				// Each record starts with a type byte and one more byte; type 2 adds two bytes and
				// type 3 adds one.
				final int t = bytes[k++];
				k++;
				switch (t) {
				case 2:
					k += 2;
					break;
					
				case 3:
					++k;
					break;
				}
				
				final int n3 = bytes[k++];
				// Each group has two bytes, then an unsigned command count (0 to 255). Each
				// command is an opcode byte followed by a fixed number of operand bytes; an opcode
				// not listed has no operands.
				for (int i2 = 0; i2 < n3; ++i2) {
					k += 2;
					final int n4 = bytes[k++] & 0xFF;
					for (int i3 = 0; i3 < n4; ++i3) {
						switch (bytes[k++] & 0xFF) {
						case 101:
							k += 3;
							break;
							
						case 102:
							k += 3;
							break;

						case 103:
							k += 2;
							break;

						case 104:
							k += 2;
							break;

						case 105:
							k++;
							break;

						case 106:
							k++;
							break;

						case 107:
							k++;
							break;

						case 11:
							k += 4;
							break;

						case 12:
							k += 4;
							break;

						case 13:
							k += 5;
							break;

						case 21:
							k += 4;
							break;

						case 22:
							k++;
							break;

						case 23:
							k++;
							break;

						case 24:
							k++;
							break;

						case 31:
							k += 4;
							break;

						case 32:
							k++;
							break;

						case 34:
							k += 3;
							break;

						case 35:
							k += 5;
							break;

						case 36:
							k += 7;
							break;

						case 37:
							k++;
							break;

						case 38:
							k += 3;
							break;

						case 39:
							k += 5;
							break;

						case 41:
							k += 4;
							break;

						case 42:
							k++;
							break;

						case 43:
							k++;
							break;

						case 44:
							k++;
							break;
						}
					}		
				}
			}
		}
		
		// The per-entity buffers are sized to the largest layer, so they can hold any single
		// layer.
		GameState.flags2 = new byte[m];
		GameState.spriteData = new byte[m];
		GameState.actorIds = new short[m];
		GameState.extras = new byte[m];
		
		GameState.frameOffsets = new short[m];
		GameState.frameDelays = new short[m];
		
		GameState.hitFlags = new byte[m];
		
		GameState.entityCount = 0;
		
		if (stage == 6) {
			// Each map uses three consecutive blocks (layout, cells, extra), so difficulty2 = 2
			// reads blocks 20, 21 and 22.
			final int block = 14 + GameState.difficulty2 * 3;
			
			Sprite.setViewport(Actor.mapWidth, Actor.mapHeight, GameState.sprites2[80].getWidth(0), GameState.sprites2[80].getHeight(0));
			
			final byte[] layout = Util.loadBlock(block);
			final byte[] cells = Util.loadBlock(block + 1);
			
			GameState.mapCells = cells;
			
			GameState.cellGrid = new byte[cells.length];
			for (int c = 0; c < GameState.cellGrid.length; ++c) {
				GameState.cellGrid[c] = -1;
			}
			
			final byte[] extra = Util.loadBlock(block + 2);
			GameState.mapTiles = Util.loadBlock(44);
			
			Sprite.loadLayers(0, layout, cells, extra, GameState.sprites2[80], true, 16, 0, 0);
			
			// The actor bounds cover the whole loaded map, taken from the map's size in
			// spriteInfo.
			Actor.boundsX = 0;
			Actor.boundsY = 0;
			Actor.boundsWidth = Sprite.spriteInfo[0][4];
			Actor.boundsHeight = Sprite.spriteInfo[0][5];	
			Sprite.setCamera(0, GameState.hero.position[0][0] >> 8, GameState.hero.position[0][1] >> 8);
		}
		
		// Stages 1, 2 and 4 load maps from blocks 45, 48 and 51, each a three-block group; other
		// stages besides 6 load no map.
		if (stage == 1) {
			loadLevel(0, 45, 92);
		}
		
		if (stage == 2) {
			loadLevel(0, 48, 92);
		}
		
		if (stage == 4) {
			loadLevel(0, 51, 92);
		}
		
		// Runs after all blocks for the stage are loaded.
		Util.finishLoad();
	}
	
	private static void loadLevel(final int layer, final int block, final int sheet) {
		setResourceState(92, 1, 0, 1);
		
		syncResources();
		
		// "/7" is selected again after the sync so that the loadBlock calls below read from it.
		Util.selectResource("/7");
		Sprite.setViewport(Actor.mapWidth, Actor.mapHeight, 11, 11);
		
		byte[] map = Util.loadBlock(block);
		GameState.mapCells = Util.loadBlock(block + 1);
		byte[] idk = Util.loadBlock(block + 2);
		
		Sprite.loadLayers(0, map, GameState.mapCells, idk, GameState.sprites2[92], true, 16, 0, 0);
		
		Actor.boundsX = 0;
		Actor.boundsY = 0;
		Actor.boundsWidth = Sprite.spriteInfo[0][4];
		Actor.boundsHeight = Sprite.spriteInfo[0][5];		
		// The scroll offsets are reset so the new map starts unscrolled.
		GameState.scrollX = 0;
		GameState.scrollY = 0;
		Sprite.setCamera(0, hero.position[0][0], hero.position[0][1]);
	}
	
	private static void drawText(final int color, final String string, final int x, final int y, final int anchor) {
		final Graphics graphics = Util.graphics;
		
		GameState.font.setColor(color);
		// The string is drawn one pixel below the requested y.
		GameState.font.drawString(graphics, string, x, y + 1, anchor, true);
	}

	private static void drawNumber(final int num, final int x, final int y, final int anchor) {
		GameState.font.setColor(1);
		// The number is turned into a string by concatenation and drawn in colour 1.
		GameState.font.drawString(Util.graphics, "" + num, x, y, 3, true);
	}
	

}
