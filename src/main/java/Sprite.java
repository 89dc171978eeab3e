import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One animation of a SpriteSheet played at a position. The statics hold what a stage shares: the
 * tile layers of its map and the sound channels.
 */
final public class Sprite
{
	/* Variable declarations */
	int x;
	int y;
	SpriteSheet sheet;

	/** Animation of the sheet being played; -1 draws nothing. */
	int animation = -1;
	/** Frame of the animation being shown. */
	int frame;

	/** Plays left, 0 for ever. */
	private int loops;
	/** Milliseconds spent on the current frame. */
	private int time;
	private boolean finished;
	private int transform;

	/**
	 * Per layer: camera x and y, cell width and height, map width and height in pixels.
	 */
	static int[][] layerInfo = new int[4][6];
	/**
	 * Per layer: the map's x and y offset, cells per row, rows.
	 */
	static int[][] mapLayout = new int[4][4];
	private static byte[][] layerCells = new byte[4][];
	private static byte[][] layerTransforms = new byte[4][];
	private static SpriteSheet[] layerSheets = new SpriteSheet[4];
	private static int viewWidth;
	private static int viewHeight;
	private static int cellWidth;
	private static int cellHeight;

	/** Players by sound id, as loadSound made them. */
	private static Player[] sounds = new Player[32];
	/** Per channel: the sound id started on it, -1 none, and its priority. */
	private static int[] channelSounds = new int[] { -1, -1, -1, -1 };
	private static int[] channelPriorities = new int[4];
	/* Variable declarations - end */

	Sprite() {
	}

	Sprite(SpriteSheet sheet, int x, int y) {
		this.sheet = sheet;
		this.x = x;
		this.y = y;
	}

	final void setSheet(SpriteSheet sheet) {
		this.sheet = sheet;
	}

	/**
	 * Starts animation anim from its first frame, to play loops times; 0 and -1 repeat it for ever.
	 * Asking again for the animation that is running leaves it running, so callers may ask every
	 * frame.
	 */
	final void setAnimation(int anim, int loops) {
		if (anim != this.animation || this.finished) {
			this.animation = anim;
			this.frame = 0;
			this.time = 0;
			this.finished = false;
			this.loops = (loops < 0) ? 0 : loops;
		}
	}

	final void setFrame(int frame) {
		this.frame = frame;
		this.time = 0;
	}

	/**
	 * True once the plays asked for are over, or the animation reached a frame of time 0, which
	 * holds.
	 */
	final boolean isFinished() {
		return this.finished;
	}

	/**
	 * Advances by ms milliseconds. Each frame lasts its time in the sheet's animation data, in
	 * milliseconds. The last play ends on the last frame.
	 */
	final void update(int ms) {
		if (this.animation < 0 || this.finished) {
			return;
		}
		this.time += ms;
		int duration;
		while ((duration = this.sheet.getFrameTime(this.animation, this.frame)) <= this.time) {
			if (duration == 0) {
				this.finished = true;
				return;
			}
			this.time -= duration;
			if (++this.frame == this.sheet.getAnimFrameCount(this.animation)) {
				if (this.loops > 0 && --this.loops == 0) {
					--this.frame;
					this.finished = true;
					return;
				}
				this.frame = 0;
			}
		}
	}

	/** 0 draws as the sheet holds it, 2 mirrored left to right. */
	final void setTransform(int transform) {
		this.transform = transform;
	}

	final void paint() {
		if (this.animation >= 0) {
			// The sheet's left-right flip is its transform bit 1.
			this.sheet.drawFrame(Util.graphics, this.animation, this.frame, this.x, this.y, this.transform >> 1, 0, 0);
		}
	}

	/* Tile layers */
	/**
	 * The view the layers fill, in pixels, and the cell size of the layers loaded next.
	 */
	static void setViewport(int width, int height, int cellW, int cellH) {
		viewWidth = width;
		viewHeight = height;
		cellWidth = cellW;
		cellHeight = cellH;
	}

	/**
	 * layout holds the cells per row and the rows (a byte each); cells one frame of sheet per cell,
	 * row by row, -1 for none; extra each cell's transform. x and y offset the map. visible and
	 * flags (true and 16 at every caller) are kept for the callers; nothing reads them.
	 */
	static void loadLayers(int layer, byte[] layout, byte[] cells, byte[] extra, SpriteSheet sheet, boolean visible,
			int flags, int x, int y) {
		int[] map = mapLayout[layer];
		int[] info = layerInfo[layer];
		map[0] = x;
		map[1] = y;
		map[2] = layout[0] & 255;
		map[3] = layout[1] & 255;
		info[2] = cellWidth;
		info[3] = cellHeight;
		info[4] = map[2] * cellWidth;
		info[5] = map[3] * cellHeight;
		layerCells[layer] = cells;
		layerTransforms[layer] = extra;
		layerSheets[layer] = sheet;
	}

	/** x and y are the map pixel drawn at the view's top left corner. */
	static void setCamera(int layer, int x, int y) {
		layerInfo[layer][0] = x;
		layerInfo[layer][1] = y;
	}

	/**
	 * Draws the layers from first on, each filling the view from its camera, the view's top left
	 * corner at x, y on g.
	 */
	static void drawAll(Graphics g, int x, int y, int first) {
		for (int layer = first; layer < layerCells.length; ++layer) {
			byte[] cells = layerCells[layer];
			if (cells == null) {
				continue;
			}
			int[] info = layerInfo[layer];
			int[] map = mapLayout[layer];
			int left = info[0] - map[0];
			int top = info[1] - map[1];
			// The first column and row are rounded down, also left of and above the map.
			int col0 = left / info[2];
			if (col0 * info[2] > left) {
				--col0;
			}
			int row = top / info[3];
			if (row * info[3] > top) {
				--row;
			}
			for (int drawY = row * info[3] - top; drawY < viewHeight; drawY += info[3], ++row) {
				for (int col = col0, drawX = col0 * info[2] - left; drawX < viewWidth; drawX += info[2], ++col) {
					if (row >= 0 && row < map[3] && col >= 0 && col < map[2] && cells[row * map[2] + col] != -1) {
						layerSheets[layer].drawGlyph(g, cells[row * map[2] + col] & 255, x + drawX, y + drawY,
								layerTransforms[layer][row * map[2] + col]);
					}
				}
			}
		}
	}

	static void clearLayer(int layer) {
		layerCells[layer] = null;
		layerTransforms[layer] = null;
		layerSheets[layer] = null;
	}

	/* Sound */
	/**
	 * Makes a player of entry id of archive. A Standard MIDI File ("MThd") plays as MIDI, anything
	 * else as WAV. loop (false at every caller) is kept for them; playSound sets the plays.
	 * Without an audio device MicroEmulator still makes MIDI players, which then run through their
	 * states in silence, but it throws for WAV: that sound stays unloaded, playing it throws too,
	 * and the game's callers, which swallow sound failures, go on without it.
	 */
	static void loadSound(String archive, int id, boolean loop) throws Exception {
		if (sounds[id] == null) {
			Util.openArchive(archive);
			byte[] data = Util.readEntry(id);
			Util.closeArchive();
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), (data[0] == 'M') ? "audio/midi" : "audio/x-wav");
			player.realize();
			player.prefetch();
			sounds[id] = player;
		}
	}

	static void unloadSound(int id) {
		if (sounds[id] != null) {
			sounds[id].close();
			sounds[id] = null;
		}
	}

	/**
	 * Starts loaded sound id from its beginning on channel ch, loops times (0 for ever) at volume
	 * vol (0 to 100). It does not cut a sound of higher priority that still plays on ch.
	 */
	static void playSound(int ch, int id, int loops, int vol, int prio) throws Exception {
		if (isSoundPlaying(ch)) {
			if (channelPriorities[ch] > prio) {
				return;
			}
			sounds[channelSounds[ch]].stop();
		}
		Player player = sounds[id];
		player.stop();
		player.setMediaTime(0);
		player.setLoopCount((loops == 0) ? -1 : loops);
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null) {
			volume.setLevel(vol);
		}
		player.start();
		channelSounds[ch] = id;
		channelPriorities[ch] = prio;
	}

	static boolean isSoundPlaying(int ch) {
		int id = channelSounds[ch];
		return id >= 0 && sounds[id] != null && sounds[id].getState() == Player.STARTED;
	}

	static int getSoundId(int ch) {
		return channelSounds[ch];
	}

	static void pauseSound(int ch) throws Exception {
		if (isSoundPlaying(ch)) {
			sounds[channelSounds[ch]].stop();
		}
	}

	/** Stops sound id wherever it plays. */
	static void stopSound(int id) throws Exception {
		if (sounds[id] != null) {
			sounds[id].stop();
		}
	}

	/** Channels whose sound has ended, or was paused or stopped, are free again. */
	static void updateSound() {
		for (int ch = 0; ch < channelSounds.length; ++ch) {
			if (!isSoundPlaying(ch)) {
				channelSounds[ch] = -1;
			}
		}
	}

	/** Stops every sound, which frees every channel. The players stay loaded. */
	static void flush() throws Exception {
		for (int id = 0; id < sounds.length; ++id) {
			stopSound(id);
		}
		updateSound();
	}
}
