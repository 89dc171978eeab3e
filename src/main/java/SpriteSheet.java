/*
 * Loads a packed binary sheet of glyphs, frame groups and animations, then draws them and lays out
 * text with them. parseFont reads the sections in their stored order, each reader returning the
 * cursor for the next. readAtlas keeps one image template and a palette record per page, and
 * loadPage writes a page's record into the template and decodes it. Drawing runs from an animation
 * frame to a frame group, whose frames either nest another group or paint one glyph as an image
 * region, rectangle or arc. Text maps each char through charMap to a frame of group 0, so setData
 * must follow a load. Static fields carry measure results, the wrapText output and the line range
 * drawLines hands to drawChars, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SpriteSheet
{
	/**PNG file signature*/
	protected static final byte[] pngSignature = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};
	protected static final byte[] chunkIhdr = new byte[] {73, 72, 68, 82};
	protected static final byte[] chunkPlte = new byte[] {80, 76, 84, 69};
	protected static final byte[] chunkTrns = new byte[] {116, 82, 78, 83};
	protected static final byte[] chunkIdat = new byte[] {73, 68, 65, 84};
	protected static final byte[] ihdrTailIndexed = new byte[] {8, 3, 0, 0, 0};
	protected static final byte[] iendTail = new byte[] {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	static final byte[] zlibHeader = new byte[] { 120, -100, 1 };

	public static int[] crcTable = new int[256];

	static {
		initTables();
	}

	/* Variable declarations */
	private byte[] charMap = emptyBuffer;

	/**
	 * Extra vertical gap between lines; setData sets it to half the height of glyph 0.
	 */
	int leading;
	/**
	 * Added to every glyph advance; setData copies it from the x offset byte of the first
	 * frameTable entry.
	 */
	int letterSpacing;
	/**
	 * Advance for a space char, the width of glyph 0.
	 */
	private int spaceWidth;
	/**
	 * Height of glyph 0; one line step is leading plus this.
	 */
	int lineHeight;
	/**
	 * Toggled by the escape \_ in drawChars and kept across calls until toggled again.
	 */
	private boolean underlined = false;
	/**
	 * Toggled by \^ in drawChars; wrapText and measureLine start their own copies from it and add
	 * one pixel per glyph while it is set.
	 */
	private boolean italic = false;

	private int[] scratchInts = new int[4];

	int lastFrame = -1;

	/**
	 * Widest line found by the latest measureLine call, with the trailing letter spacing taken
	 * off.
	 */
	static int maxLineWidth;
	/**
	 * Height found by the latest measureLine call: lineHeight plus one leading-plus-lineHeight
	 * step per line break.
	 */
	static int totalHeight;
	static byte[] emptyBuffer;
	/**
	 * Shared output of wrapText. Index 0 holds the line count, then line k uses index 2k+1 for its
	 * end and 2k+2 for its width. 100 entries hold the count plus 49 lines; wrapText makes it
	 * longer for a text that could wrap to more.
	 */
	static short[] lineBreaks = new short[100];
	/**
	 * Char range of the line drawLines is drawing; when non-negative it replaces the start and end
	 * that measureLine and drawChars would use. drawLines sets both back to -1 when done.
	 */
	static int rangeStart = -1;
	static int rangeEnd = -1;
	/**
	 * Page index restored after text drawing; code 1 followed by 255 in drawChars also returns to
	 * it.
	 */
	int savedColor;
	static int sentinel = -1;
	static int lastIndex = -1;
	static int counter = 0;

	/**
	 * Number of glyph entries; parseFont stops before the atlas when it is zero or less, and
	 * loadPage then does nothing.
	 */
	int glyphCount;

	/**
	 * Per glyph, read as unsigned: source x and y in the page image, then width and height.
	 */
	byte[] glyphX;
	byte[] glyphY;
	byte[] glyphWidth;
	byte[] glyphHeight;

	/**
	 * Start and extent angle pairs for arc glyphs (types 3 and 4), two entries per arc.
	 */
	short[] arcAngles;
	/**
	 * Pairs of glyph index and offset into arcAngles, in glyph order.
	 */
	short[] arcMap;

	/**
	 * Per frame group: frame count, and the index of its first 4-byte entry in frameTable.
	 */
	byte[] frameCounts;
	short[] frameStart;
	/**
	 * Four unsigned entries per group, used when flag 0x400 is clear; getBoundX and getBoundY read
	 * entries 2 and 3.
	 */
	byte[] glyphBounds;

	/**
	 * Same layout as glyphBounds with 16-bit entries, used when flag 0x400 is set.
	 */
	short[] glyphBoundsWide;

	byte[] kerningTable;
	short[] kerningAdjust;

	byte[] clipData;

	short[] frameOffsetsX;
	short[] frameOffsetsY;

	/**
	 * With flag 0x10 the glyph index byte names a frame group to recurse into; the low four flag
	 * bits are XORed into the transform.
	 */
	byte[] frameTable;	 	// 4 bytes: glyph index, x offset, y offset, flags
	/**
	 * Per animation: frame count, and the index of its first 5-byte entry in frameData.
	 */
	byte[] animFrameCounts;
	short[] animFrameStart;

	byte[] frameData; 		// 5 bytes: frame group, meta, x offset, y offset, flags


	short[][] charPages;

	/**
	 * Image template from readAtlas; loadPage overwrites its palette and transparency regions for
	 * each page before decoding, so one buffer serves all pages.
	 */
	byte[] pngBytes;

	short[] pageFrames;

	/**
	 * 32-bit little-endian header word; only bit 0x400 is tested, to choose 16-bit bounds.
	 */
	int flags;
	int[][] pageWidths;
	byte[][] pageData;

	/**
	 * pageCount records of paletteSize * 4 + 8 bytes each, the palette part first.
	 */
	byte[] atlasBytes;

	/**
	 * Number of page records; it also bounds valid color indexes, since a color is a page.
	 */
	int pageCount;
	/**
	 * Palette entries per page, from 1 to 256; a stored 0 means 256.
	 */
	int paletteSize;
	/**
	 * Index of the page image that glyphs are drawn from; text escapes change it.
	 */
	private int currentColor;

	boolean debugLog;
	/**
	 * Indexed by page, then by slot; loadPage only fills slot 0.
	 */
	Image[][] pageImages;
	Image[] spareImages;

	int[] widthCache;
	int[] heightCache;
	int[] offsetCache;
	int[] scaleCache;
	int[] tintCache;

	/**
	 * Indexed by transform & 7 (bit 0 mirrors x, bit 1 mirrors y, as in drawFrameAt) and gives the
	 * value Graphics.drawRegion takes; for example 1 becomes 2, 2 becomes 1 and 3 stays 3.
	 */
	final static int[] transformMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };

	/**
	 * 0 is an image region, 1 an outlined rectangle, 2 a filled rectangle, 3 an arc outline, 4 a
	 * filled arc; 5 matches no drawing case in paintGlyph.
	 */
	byte[] glyphType;
	/**
	 * Color for types 1 to 4, read as a 32-bit little-endian value.
	 */
	int[] glyphColor;

	static int[] scratchPool = new int[4];
	
	/* Variable declarations - end */

	/* Utilities */
	final void releaseData() {
		// Only references are cleared. The outer charPages, pageWidths, pageData and pageImages
		// arrays stay allocated with null slots, and counts such as glyphCount keep their values.
		glyphX = null;
		glyphY = null;
		glyphWidth = null;
		glyphHeight = null;
		frameCounts = null;
		frameStart = null;
		glyphBounds = null;
		glyphBoundsWide = null;
		kerningTable = null;
		kerningAdjust = null;
		clipData = null;
		frameOffsetsX = null;
		frameOffsetsY = null;
		frameTable = null;
		animFrameCounts = null;
		animFrameStart = null;
		frameData = null;
		if (charPages != null) {
			for (int i = 0; i < charPages.length; ++i) {
				charPages[i] = null;
			}
		}
		if (pageWidths != null) {
			for (int i = 0; i < pageWidths.length; ++i) {
				pageWidths[i] = null;
			}
		}
		if (pageData != null) {
			for (int i = 0; i < pageData.length; ++i) {
				pageData[i] = null;
			}
		}
		atlasBytes = null;
		pngBytes = null;
		pageFrames = null;
		if (pageImages != null) {
			for (int i = 0; i < pageImages.length; ++i) {
				pageImages[i] = null;
			}
		}
		spareImages = null;
		widthCache = null;
		heightCache = null;
		offsetCache = null;
		scaleCache = null;
		tintCache = null;
	}

	/**
	 * Parses a sheet at offset; parseFont does not read the color or flag arguments, so only data
	 * and offset matter, and a failure partway leaves the sections read before it.
	 */
	final void load(byte[] data, int offset) {
		parseFont(data, offset, 0xFFFFFF, 1, null);
	}

	/**
	 * Reads a 16-bit little-endian glyph count, then one record per glyph, and returns the cursor
	 * after them. A first byte of 255, 254, 252 or 251 is followed by a 4-byte color, then width
	 * and height, with 252 and 251 adding two 16-bit angles. 253 is followed by width and height
	 * only. A 0 byte is consumed as a marker; any other value is itself the x of an x, y, width,
	 * height record. The arc angles are then packed in glyph order into arcAngles, with arcMap
	 * pointing at them.
	 */
	private int readGlyphTable(int cursor, byte[] data) {
		int idx = cursor;
		// Cast to short, so a count of 32768 or more reads as negative and no glyph arrays are
		// made.
		this.glyphCount = (short) (((data[idx++] & 255)) + (((data[idx++] & 255)) << 8));
		if (this.glyphCount > 0) {
			this.glyphX = new byte[this.glyphCount];
			this.glyphY = new byte[this.glyphCount];
			this.glyphWidth = new byte[this.glyphCount];
			this.glyphHeight = new byte[this.glyphCount];
			int arcCount = 0;
			// Holds each arc glyph's two angles at 2 * glyph until they are packed below.
			short[] scratch = new short[this.glyphCount << 1];
			this.glyphType = new byte[this.glyphCount];
			this.glyphColor = new int[this.glyphCount];

			for (int glyph = 0; glyph < this.glyphCount; ++glyph) {
				boolean needsPos = true;
				boolean hasScratch = false;
				if ((data[idx] & 255) == 255) {
					++idx;
					needsPos = false;
					this.glyphType[glyph] = 1;
					this.glyphColor[glyph] = (data[idx++] & 255) + ((data[idx++] & 255) << 8) + ((data[idx++] & 255) << 16)
							+ ((data[idx++] & 255) << 24);
				} else if ((data[idx] & 255) == 254) {
					++idx;
					needsPos = false;
					this.glyphType[glyph] = 2;
					this.glyphColor[glyph] = (data[idx++] & 255) + ((data[idx++] & 255) << 8) + ((data[idx++] & 255) << 16)
							+ ((data[idx++] & 255) << 24);
				} else if ((data[idx] & 255) == 253) {
					++idx;
					needsPos = false;
					this.glyphType[glyph] = 5;
				} else if ((data[idx] & 255) == 252) {
					++idx;
					needsPos = false;
					hasScratch = true;
					++arcCount;
					this.glyphType[glyph] = 3;
					this.glyphColor[glyph] = (data[idx++] & 255) + ((data[idx++] & 255) << 8) + ((data[idx++] & 255) << 16)
							+ ((data[idx++] & 255) << 24);
				} else if ((data[idx] & 255) == 251) {
					++idx;
					needsPos = false;
					hasScratch = true;
					++arcCount;
					this.glyphType[glyph] = 4;
					this.glyphColor[glyph] = (data[idx++] & 255) + ((data[idx++] & 255) << 8) + ((data[idx++] & 255) << 16)
							+ ((data[idx++] & 255) << 24);
				} else if ((data[idx] & 255) == 0) {
					++idx;
					this.glyphType[glyph] = 0;
				}
				if (needsPos) {
					this.glyphX[glyph] = data[idx++];
					this.glyphY[glyph] = data[idx++];
				}
				this.glyphWidth[glyph] = data[idx++];
				this.glyphHeight[glyph] = data[idx++];
				if (hasScratch) {
					scratch[(glyph << 1) + 0] = (short) (((data[idx++] & 255)) + (((data[idx++] & 255)) << 8));
					scratch[(glyph << 1) + 1] = (short) (((data[idx++] & 255)) + (((data[idx++] & 255)) << 8));
				}
			}

			if (arcCount > 0) {
				this.arcAngles = new short[arcCount << 1];
				this.arcMap = new short[arcCount << 1];
				int arcIndex = 0;
				short arcOffset = 0;
				// Example: arc glyphs 2 and 5 give arcMap {2, 0, 5, 2}, with their angle pairs at
				// arcAngles 0-1 and 2-3.
				for (short glyph = 0; glyph < this.glyphCount; ++glyph) {
					if (this.glyphType[glyph] == 3 || this.glyphType[glyph] == 4) {
						this.arcMap[(arcIndex << 1) + 0] = glyph;
						this.arcMap[(arcIndex << 1) + 1] = arcOffset;
						this.arcAngles[arcOffset + 0] = scratch[(glyph << 1) + 0];
						this.arcAngles[arcOffset + 1] = scratch[(glyph << 1) + 1];
						arcOffset += 2;
						++arcIndex;
					}
				}
			}
		}
		return idx;
	}

	/**
	 * Reads a 16-bit entry count, then copies 4 bytes per entry as stored into frameTable.
	 */
	private int readFrameBounds(int cursor, byte[] data) {
		int idx = cursor;
		short totalFrames;
		if ((totalFrames = (short) (((data[idx++] & 255)) + (((data[idx++] & 255)) << 8))) > 0) {
			this.frameTable = new byte[(totalFrames << 2)];
			System.arraycopy(data, idx, this.frameTable, 0, this.frameTable.length);
			idx += this.frameTable.length;
		}
		return idx;
	}

	/**
	 * Reads the frame-group count, then per group a count byte, one skipped byte and a 16-bit
	 * first index into frameTable, then four bounds values per group, as bytes or, with flag
	 * 0x400, as 16-bit values.
	 */
	private int readGlyphFrames(int cursor, byte[] data) {
		int idx = cursor;
		short totalGroups;
		if ((totalGroups = (short) (((data[idx++] & 255)) + (((data[idx++] & 255)) << 8))) > 0) {
			this.frameCounts = new byte[totalGroups];
			this.frameStart = new short[totalGroups];
			for (int group = 0; group < totalGroups; ++group) {
				this.frameCounts[group] = data[idx++];
				++idx;
				this.frameStart[group] = (short) (((data[idx++] & 255)) + (((data[idx++] & 255)) << 8));
			}
			int boundsEntries = (totalGroups << 2);
			if ((this.flags & 0x400) == 0) {
				this.glyphBounds = new byte[boundsEntries];
				for (int i = 0; i < boundsEntries; ++i) {
					this.glyphBounds[i] = data[idx++];
				}
			} else {
				this.glyphBoundsWide = new short[boundsEntries];
				for (int i = 0; i < boundsEntries; ++i) {
					this.glyphBoundsWide[i] = (short) (((data[idx++] & 255)) + (((data[idx++] & 255)) << 8));
				}
			}
		}
		return idx;
	}

	/**
	 * Copies 5 bytes per animation frame into frameData.
	 */
	private int readFrameData(int cursor, byte[] data) {
		int idx = cursor;
		short totalFrames;
		if ((totalFrames = (short) (((data[idx++] & 255)) + (((data[idx++] & 255)) << 8))) > 0) {
			this.frameData = new byte[(totalFrames * 5)];
			System.arraycopy(data, idx, this.frameData, 0, this.frameData.length);
			idx += this.frameData.length;
		}
		return idx;
	}

	/**
	 * Reads the animation count and the per-animation counts and start indexes, laid out like the
	 * groups in readGlyphFrames.
	 */
	private int readCharIndex(int cursor, byte[] data) {
		int idx = cursor;
		short totalChars;
		if ((totalChars = (short) (((data[idx++] & 255)) + (((data[idx++] & 255)) << 8))) > 0) {
			this.animFrameCounts = new byte[totalChars];
			this.animFrameStart = new short[totalChars];
			// Per entry: a byte kept in animFrameCounts, one skipped byte, then the 16-bit index of
			// its first entry in frameData.
			for (int ch = 0; ch < totalChars; ++ch) {
				this.animFrameCounts[ch] = data[idx++];
				++idx;
				this.animFrameStart[ch] = (short) (((data[idx++] & 255)) + (((data[idx++] & 255)) << 8));
			}
		}
		return idx;
	}

	/**
	 * Each reader starts where the previous one stopped, so the call order must match the stream.
	 * Any exception, such as reading past the end of data, ends the parse quietly and keeps the
	 * fields read so far. The flags argument is shadowed: this.flags comes from the data.
	 */
	private void parseFont(byte[] data, int offset, int transparentColor, int flags, Image dualMap) {
		try {
			if (data == null) {
				return;
			}
			System.gc();
			int cursor = offset;
			// two header bytes are skipped
			cursor++;
			cursor++;
			// Read before readGlyphFrames, which tests bit 0x400 of it.
			this.flags = (data[cursor++] & 255) + ((data[cursor++] & 255) << 8) + ((data[cursor++] & 255) << 16)
					+ ((data[cursor++] & 255) << 24);
			cursor = readGlyphTable(cursor, data);
			cursor = readFrameBounds(cursor, data);
			cursor = readGlyphFrames(cursor, data);
			cursor = readFrameData(cursor, data);
			cursor = readCharIndex(cursor, data);

			// Without glyphs nothing can be painted, so the atlas is not read and pngBytes stays
			// unset.
			if (this.glyphCount <= 0) {
				System.gc();
				return;
			}

			cursor = readAtlas(cursor, data, transparentColor);
			System.gc();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Unsigned byte 1 of the animation's index-th 5-byte frameData entry.
	 */
	final int getFrameTime(int ch, int index) {
		return this.frameData[((this.animFrameStart[ch] + index) * 5) + 1] & 255;
	}

	final int getAnimFrameCount(int ch) {
		return this.animFrameCounts[ch] & 255;
	}

	final int getFrameCount(int group) {
		return this.frameCounts[group] & 255;
	}

	private int getGlyphWidth(int glyph) {
		return this.glyphWidth[glyph] & 255;
	}

	private int getGlyphHeight(int glyph) {
		return this.glyphHeight[glyph] & 255;
	}

	/**
	 * Reads entry 2 of the group's four bounds values from whichever table the flag chose at parse
	 * time.
	 */
	final int getBoundX(int group) {
		if (this.glyphBounds != null) {
			return this.glyphBounds[(group << 2) + 2] & 255;
		}
		return this.glyphBoundsWide[(group << 2) + 2] & 0xFFFF;
	}

	final int getBoundY(int group) {
		if (this.glyphBounds != null) {
			return this.glyphBounds[(group << 2) + 3] & 255;
		}
		return this.glyphBoundsWide[(group << 2) + 3] & 0xFFFF;
	}

	/**
	 * Signed x offset byte of the group's index-th frameTable entry; + binds before <<, so the
	 * entry starts at (frameStart + index) * 4.
	 */
	final int getFrameOffsetX(int group, int index) {
		int offsetIdx;
		return this.frameTable[(offsetIdx = (this.frameStart[group] + index << 2)) + 1];
	}

	final int getFrameOffsetY(int group, int index) {
		int offsetIdx;
		return this.frameTable[(offsetIdx = (this.frameStart[group] + index << 2)) + 2];
	}

	/**
	 * Frame group drawn by the animation's index-th frame, byte 0 of its entry.
	 */
	final int getAnimFrame(int ch, int index) {
		return this.frameData[(this.animFrameStart[ch] + index) * 5] & 255;
	}

	/**
	 * Draws the entry's frame group at (x, y) shifted by the entry's offsets; a set transform bit
	 * flips the offset's sign. Example: anchor 0 and x offset 3 give deltaX -3, so the group draws
	 * at x + 3, or at x - 3 with bit 0 set. deltaX and deltaY go on as the anchor, which
	 * drawFrameAt passes down but does not use for placement.
	 */
	final void drawFrame(Graphics g, int ch, int index, int x, int y, int transform, int anchorX, int anchorY) {
		int offsetIdx = (this.animFrameStart[ch] + index) * 5;
		int frameType = this.frameData[offsetIdx] & 255;
		int deltaX;
		if ((transform & 1) != 0) {
			deltaX = anchorX + this.frameData[offsetIdx + 2];
		} else {
			deltaX = anchorX - this.frameData[offsetIdx + 2];
		}
		int deltaY;
		if ((transform & 2) != 0) {
			deltaY = anchorY + this.frameData[offsetIdx + 3];
		} else {
			deltaY = anchorY - this.frameData[offsetIdx + 3];
		}
		// & binds tighter than ^, so only the low four flag bits are XORed into transform.
		drawGlyphFrames(g, frameType, x - deltaX, y - deltaY, transform ^ this.frameData[offsetIdx + 4] & 15, deltaX, deltaY);
	}

	final void drawGlyph(Graphics g, int group, int x, int y, int transform) {
		drawGlyphFrames(g, group, x, y, transform, 0, 0);
	}

	/**
	 * Frames draw in order, so later frames paint over earlier ones; a group with count 0 draws
	 * nothing.
	 */
	private void drawGlyphFrames(Graphics g, int group, int x, int y, int transform, int anchorX, int anchorY) {
		int frameCount;
		if ((frameCount = this.frameCounts[group] & 255) > 0) {
			for (int frame = 0; frame < frameCount; ++frame) {
				drawFrameAt(g, group, frame, x, y, transform, anchorX, anchorY);
			}
		}
	}

	/**
	 * Places one frameTable entry relative to (x, y). A mirrored image glyph subtracts offset plus
	 * its own size, so it lands where the unmirrored one would be reflected. Example: x 100,
	 * offset 4, width 10: unmirrored it spans 104 to 114, mirrored drawX is 86 and it spans 86 to
	 * 96. A nested group only negates the offset, since its own frames mirror themselves.
	 */
	private void drawFrameAt(Graphics g, int group, int frame, int x, int y, int transform, int anchorX, int anchorY) {
		int offsetIdx = this.frameStart[group] + frame << 2;
		int flags = this.frameTable[offsetIdx + 3] & 255;
		int glyphIndex = this.frameTable[offsetIdx] & 255;
		int drawX;
		int drawY;
		if ((flags & 0x10) != 0) {
			if ((transform & 1) != 0) {
				drawX = x - this.frameTable[offsetIdx + 1];
			} else {
				drawX = x + this.frameTable[offsetIdx + 1];
			}
			if ((transform & 2) != 0) {
				drawY = y - this.frameTable[offsetIdx + 2];
			} else {
				drawY = y + this.frameTable[offsetIdx + 2];
			}
		} else {
			if ((transform & 1) != 0) {
				drawX = x - (this.frameTable[offsetIdx + 1] + getGlyphWidth(glyphIndex));
			} else {
				drawX = x + this.frameTable[offsetIdx + 1];
			}
			if ((transform & 2) != 0) {
				drawY = y - (this.frameTable[offsetIdx + 2] + getGlyphHeight(glyphIndex));
			} else {
				drawY = y + this.frameTable[offsetIdx + 2];
			}
		}
		// Recursion has no depth limit, so the data must not let a group contain itself, directly
		// or through other groups.
		if ((flags & 0x10) != 0) {
			drawGlyphFrames(g, glyphIndex, drawX, drawY, transform ^ (flags & 15), anchorX, anchorY);
		} else {
			paintGlyph(g, glyphIndex, drawX, drawY, transform ^ (flags & 15));
		}
	}

	/**
	 * Copies a 16-bit length and that many template bytes into pngBytes, then pageCount records of
	 * paletteSize * 3 + 4 palette bytes followed by paletteSize + 4 transparency bytes. Example:
	 * paletteSize 16 gives 52 + 20 = 72 bytes per page, so 3 pages take 216.
	 */
	private int readAtlas(int cursor, byte[] data, int transparentColor) {
		int idx = cursor;
		int pngLength = ((data[idx++] & 255)) + (((data[idx++] & 255)) << 8);
		this.pngBytes = new byte[pngLength];
		System.arraycopy(data, idx, this.pngBytes, 0, pngLength);
		idx += pngLength;
		this.pageCount = data[idx++] & 255;
		this.paletteSize = data[idx++] & 255;
		if (this.paletteSize == 0) {
			this.paletteSize = 256;
		}
		int pageStride = (this.paletteSize * 3 + 4) + this.paletteSize + 4;
		this.atlasBytes = new byte[this.pageCount * pageStride];
		System.arraycopy(data, idx, this.atlasBytes, 0, this.pageCount * pageStride);
		idx += this.pageCount * pageStride;
		return idx;
	}

	/**
	 * Writes the page's palette part into pngBytes at offset 41 and its transparency part 8 bytes
	 * after the palette part ends, then decodes the whole buffer. The template is overwritten each
	 * time, so it holds the last page loaded. w, h and flags are not read; an out-of-range page or
	 * a decode error is printed and leaves the slot empty.
	 */
	final void loadPage(int page, int w, int h, int flags) {
		if (this.pageImages == null) {
			this.pageImages = new Image[this.pageCount][];
		}
		if (this.glyphCount == 0) {
			return;
		}
		try {
			if (this.pageImages[page] == null) {
				this.pageImages[page] = new Image[1];
			}

			int partATableLength = this.paletteSize * 3 + 4;
			int partATrnsLength = this.paletteSize + 4;

			if (this.atlasBytes != null) {
				System.arraycopy(this.atlasBytes, page * (partATableLength + partATrnsLength), this.pngBytes, 41,
						partATableLength);
				System.arraycopy(this.atlasBytes, page * (partATableLength + partATrnsLength) + partATableLength, this.pngBytes,
						41 + partATableLength + 8, partATrnsLength);
			}
			if (this.pngBytes != null) {
				this.pageImages[page][0] = Image.createImage(this.pngBytes, 0, this.pngBytes.length);
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("exception ").append(e).toString());
		}
		System.gc();
	}

	/**
	 * Index -1 drops the whole page, so paintGlyph reloads it on next use; any other index clears
	 * only that slot, and paintGlyph then skips drawing from that page. A page past the array is
	 * ignored.
	 */
	final void releaseImage(int page, int index) {
		if (this.pageImages != null && page < this.pageImages.length) {
			if (index == -1) {
				this.pageImages[page] = null;
			} else if (this.pageImages[page] != null) {
				this.pageImages[page][index] = null;
			}
		}
	}

	/**
	 * Installs a "/8" chunk as page p: one page record as readAtlas keeps it, the palette part then
	 * the transparency part. loadPage builds the page from it. A compacted sheet has no atlas left
	 * and keeps its pages.
	 */
	final void setPaletteData(int page, byte[] chunk) {
		// Same stride as readAtlas: paletteSize * 3 + 4 plus paletteSize + 4 is paletteSize * 4 +
		// 8.
		int pageStride = this.paletteSize * 4 + 8;
		if (this.atlasBytes != null) {
			System.arraycopy(chunk, 0, this.atlasBytes, page * pageStride, pageStride);
		}
	}

	final void clearAtlas() {
		// After this loadPage cannot build pages, so a page not yet loaded, or released later,
		// stays blank.
		this.atlasBytes = null;
		this.pngBytes = null;
		this.pageFrames = null;
		System.gc();
	}

	/**
	 * Types 1 to 4 draw in their own color with Graphics primitives, and only when g is set. Type
	 * 0 copies its region from the current page image, loading that page on first use and skipping
	 * glyphs wholly outside the clip.
	 */
	private void paintGlyph(Graphics g, int glyphIdx, int x, int y, int transform) {
		if (this.debugLog) {
			System.out.println(new StringBuffer().append("PaintModule(g,  ").append(glyphIdx).append(", ").append(x).append(", ").append(y)
					.append(", 0x").append(Integer.toHexString(transform)).append(")").toString());
		}
		if (this.glyphType[glyphIdx] != 0 && g != null) {
			g.setColor(this.glyphColor[glyphIdx]);
			switch (this.glyphType[glyphIdx]) {
			case 1:
				g.drawRect(x, y, getGlyphWidth(glyphIdx), getGlyphHeight(glyphIdx));
				break;
			case 2:
				g.fillRect(x, y, getGlyphWidth(glyphIdx), getGlyphHeight(glyphIdx));
				break;
			case 3:
			case 4:
				if (this.arcMap.length > 0) {
					short mapOffset = -1;
					// Linear scan where the last matching pair wins; a glyph missing from arcMap
					// draws nothing.
					for (int i = 0; i < this.arcMap.length; i += 2) {
						if (this.arcMap[i] == glyphIdx) {
							mapOffset = this.arcMap[i + 1];
						}
					}
					if (mapOffset != -1) {
						short startAngle = this.arcAngles[mapOffset + 0];
						short arcAngle = this.arcAngles[mapOffset + 1];
						if (this.glyphType[glyphIdx] == 3) {
							g.drawArc(x, y, getGlyphWidth(glyphIdx), getGlyphHeight(glyphIdx), startAngle, arcAngle);
						} else {
							g.fillArc(x, y, getGlyphWidth(glyphIdx), getGlyphHeight(glyphIdx), startAngle, arcAngle);
						}
					}
				}
				break;
			}
			return;
		}
		int glyphW = getGlyphWidth(glyphIdx);
		int glyphH = getGlyphHeight(glyphIdx);
		
		if (glyphW > 0 && glyphH > 0) {
			if (g != null) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				// Example: with the clip starting at 0, a glyph at x -10 of width 10 is still
				// drawn, because x + glyphW < clipX is strict.
				if (x + glyphW < clipX || y + glyphH < clipY || x >= clipX + clipW || y >= clipY + clipH) {
					return;
				}
			}
			// currentColor picks the page; each page has the same glyphs with another palette, so
			// switching color switches pages.
			if (this.pageImages == null || this.pageImages[this.currentColor] == null) {
				loadPage(this.currentColor, 0, 0, 0);
			}
			int glyphSrcX = this.glyphX[glyphIdx] & 255;
			int glyphSrcY = this.glyphY[glyphIdx] & 255;
			Image source = this.pageImages[this.currentColor][0];
			// Anchor 0 places the region's top-left corner at (x, y).
			if (isLoaded(source, x, y, glyphW, glyphH, transformMap[transform & 7], glyphSrcX, glyphSrcY)) {
				g.drawRegion(source, glyphSrcX, glyphSrcY, glyphW, glyphH, transformMap[transform & 7], x, y, 0);
			}
			return;
		}
	}

	private static void initTables() {
	}

	static int getMaxLineWidth() {
		return maxLineWidth;
	}

	/**
	 * Derives the text metrics from glyph 0 and the first frameTable entry, so a sheet must be
	 * loaded first. The buffer is indexed by char code, so it needs an entry for every code the
	 * text uses, including 95 for underline and 169.
	 */
	final void setData(byte[] buffer) {
		this.charMap = buffer;
		computeLeading();
		computeSpaceWidth();
		computeLineHeight();
		computeLetterSpacing();
	}

	private void computeLeading() {
		// Rounds down; a height of 13 gives 6.
		this.leading = getGlyphHeight(0) >> 1;
	}
	private void computeSpaceWidth() {
		this.spaceWidth = getGlyphWidth(0);
	}
	private void computeLetterSpacing() {
		this.letterSpacing = this.frameTable[1];
	}
	private void computeLineHeight() {
		this.lineHeight = getGlyphHeight(0);
	}

	// Fills lineBreaks with the line count followed by (end index, width) pairs
	final short[] wrapText(String text, int maxWidth) {
		int textLen = text.length();
		// Every line but the last ends at a char of its own, so a text has at most textLen + 1.
		if (lineBreaks.length < textLen * 2 + 3) {
			lineBreaks = new short[textLen * 2 + 3];
		}
		short lineWidth = 0;
		short bufIdx = 1;
		short lastBreak = 0;
		boolean spaceSeen = false;
		short segmentWidth = 0;
		boolean wasItalic = this.italic;
		// A space records a break point. When a glyph pushes the line past maxWidth after a space
		// was seen, the line ends at that space; a word longer than maxWidth with no earlier space
		// stays on its line.
		for (int idx = 0; idx < textLen; ++idx) {
			char ch = text.charAt(idx);
			if (ch == ' ') {
				lineWidth += this.spaceWidth;
				lastBreak = (short) idx;
				spaceSeen = true;
				segmentWidth = 0;
				// A space that itself overflows ends the line: the run of spaces is skipped, so
				// the next line starts at the first non-space, and the recorded end is just past
				// the run.
				if (lineWidth > maxWidth) {
					spaceSeen = false;
					int trim = lastBreak;
					while (trim >= 0 && text.charAt(trim) == ' ') {
						--trim;
						lineWidth -= this.spaceWidth;
					}

					int next = lastBreak;
					while (next < textLen && text.charAt(next) == ' ') {
						++next;
					}
					lastBreak = (short) (next - 1);
					idx = lastBreak;
					lineBreaks[bufIdx++] = (short) (lastBreak + 1);
					lineBreaks[bufIdx++] = (short) (lineWidth - 0);
					lineWidth = 0;
				}
			} else if (ch == '\\') {
				++idx;
				if (text.charAt(idx) == '^') {
					wasItalic = !wasItalic;
				}
			} else if (ch != '\n' && ch != '^') {
				// Code 1 skips itself and its argument char; code 2 takes the next char as a raw
				// frame index, bypassing charMap; other control codes add nothing.
				if (ch < ' ') {
					if (ch == 1) {
						++idx;
						continue;
					}
					if (ch != 2) {
						continue;
					}
					++idx;
					ch = text.charAt(idx);
				} else {
					ch = (char) (this.charMap[ch] & 255);
				}
				// Frames beyond group 0's count fall back to frame 0, as do frames whose glyph
				// index is out of range.
				if (ch >= getFrameCount(0)) {
					ch = 0;
				}

				int offset = this.frameTable[ch << 2];
				if ((offset &= 255) >= this.glyphCount) {
					offset = 0;
					ch = 0;
				}

				// Example: width 6, x offset 0 and letterSpacing 1 give an advance of 7, or 8 when
				// italic.
				int advance = getGlyphWidth(offset) + this.frameTable[(ch << 2) + 1]
						+ this.letterSpacing;
				advance += wasItalic ? 1 : 0;
				segmentWidth += advance;
				lineWidth += advance;
				// The stored width drops trailing spaces and the word just moved on, held in
				// segmentWidth; idx returns to lastBreak so that word is measured again on the new
				// line.
				if (lineWidth > maxWidth && spaceSeen) {
					spaceSeen = false;
					int trim = lastBreak;
					while (trim >= 0 && text.charAt(trim) == ' ') {
						--trim;
						lineWidth -= this.spaceWidth;
					}

					lineBreaks[bufIdx++] = (short) (lastBreak + 1);
					lineBreaks[bufIdx++] = (short) (lineWidth - segmentWidth);
					lineWidth = 0;
					idx = lastBreak;
				}
			} else {
				// '\n' or '^' forces a break, with the end at the break char, which drawLines
				// skips at the start of the next line.
				lineBreaks[bufIdx++] = (short) idx;
				lineBreaks[bufIdx++] = lineWidth;
				lineWidth = 0;
				segmentWidth = 0;
			}
		}
		
		// A trailing partial line is closed at textLen; an empty text, or one ending in a break,
		// adds no final line.
		if (lineWidth != 0) {
			lineBreaks[bufIdx++] = (short) textLen;
			lineBreaks[bufIdx++] = lineWidth;
		}
		// bufIdx is 1 plus two per line, so halving gives the count; two lines leave bufIdx 5, and
		// 5 / 2 is 2.
		lineBreaks[0] = (short) (bufIdx / 2);
		return lineBreaks;
	}

	/**
	 * Draws up to maxLines lines of a wrapText result from startLine, or all remaining ones when
	 * maxLines is -1. Bit 32 lifts the block by its full height and bit 2 by half; bit 8
	 * right-aligns each line by its stored width and bit 1 centres it.
	 */
	final void drawLines(Graphics g, String text, short[] lines, int x, int y, int startLine, int maxLines, int align) {
		int totalLines = lines[0];
		int lineH = this.lineHeight;
		if (maxLines == -1) {
			maxLines = totalLines;
		}
		if (startLine + maxLines > totalLines) {
			maxLines = totalLines - startLine;
		}
		int step = this.leading + lineH;
		if ((align & 32) != 0) {
			y -= step * (maxLines - 1);
		} else if ((align & 2) != 0) {
			y -= ((step * (maxLines - 1)) >> 1);
		}
		this.savedColor = this.currentColor;
		int drawn = 0;
		for (int line = startLine; line < totalLines && drawn <= maxLines - 1; ++line, ++drawn) {
			// Line k runs from the previous line's end to its own.
			rangeStart = (line > 0) ? lines[(line - 1) * 2 + 1] : 0;
			rangeEnd = lines[line * 2 + 1];
			if (rangeStart < text.length() && (text.charAt(rangeStart) == '\n' || text.charAt(rangeStart) == '^')) {
				++rangeStart;
			}
			int drawX = x;
			int drawY = y + drawn * step;
			if ((align & 43) != 0) {
				if ((align & 8) != 0) {
					// Index (line + 1) * 2 is 2k + 2, this line's width.
					drawX -= lines[(line + 1) * 2];
				} else if ((align & 1) != 0) {
					drawX -= lines[(line + 1) * 2] >> 1;
				}
				if ((align & 32) != 0) {
					drawY -= getGlyphHeight(1);
				} else if ((align & 2) != 0) {
					drawY -= getGlyphHeight(1) >> 1;
				}
			}
			// Align 0 stops drawChars from measuring and shifting again; drawBg false leaves color
			// restoring to this method, so a color change carries on to later lines.
			drawTextAt(g, text, drawX, drawY, 0, false);
		}
		rangeStart = -1;
		rangeEnd = -1;
		this.currentColor = this.savedColor;
	}

	// measures width and height
	final void measure(String text) {
		// Results go to the static maxLineWidth and totalHeight, and a range set by drawLines
		// limits the chars measured.
		measureLine(text, null, 0, 0);
	}

	/**
	 * Sums advances per line over the text, or over buf from 'from' to 'to'; '\n' or '^' closes a
	 * line into maxLineWidth and adds a line step to totalHeight. Example: two chars of width 5
	 * with x offsets 0 and letterSpacing 1 sum to 12, reported as 11 once the trailing spacing is
	 * taken off.
	 */
	private void measureLine(String text, char[] buf, int from, int to) {
		int localWidth = 0;
		maxLineWidth = 0;
		totalHeight = this.lineHeight;
		int start;
		int end;
		if (text != null) {
			start = (rangeStart >= 0) ? rangeStart : 0;
			end = (rangeEnd >= 0) ? rangeEnd : text.length();
		} else {
			start = (rangeStart >= 0) ? rangeStart : from;
			end = (rangeEnd >= 0) ? rangeEnd : to;
		}
		// A local copy, so measuring never changes the italic state.
		boolean italic = this.italic;
		for (int idx = start; idx < end; ++idx) {
			char ch = (text != null) ? text.charAt(idx) : buf[idx];
			if (ch == '\\') {
				++idx;
				if (((text != null) ? text.charAt(idx) : buf[idx]) == '^') {
					italic = !italic;
				}
			} else if (ch > ' ') {
				if (ch == '^') {
					if (localWidth > maxLineWidth) {
						maxLineWidth = localWidth;
					}
					localWidth = 0;
					totalHeight += this.leading + this.lineHeight;
					continue;
				}
				ch = (char) (this.charMap[ch] & 255);
			} else if (ch == ' ') {
				localWidth += this.spaceWidth;
				continue;
			} else if (ch == '\n') {
				if (localWidth > maxLineWidth) {
					maxLineWidth = localWidth;
				}
				localWidth = 0;
				totalHeight += this.leading + this.lineHeight;
				continue;
			} else if (ch == 1) {
				++idx;
				continue;
			} else if (ch == 2) {
				++idx;
				ch = (text != null) ? text.charAt(idx) : buf[idx];
			} else {
				continue;
			}
			// Same advance formula as wrapText and drawChars; code 2's raw index skips charMap.
			localWidth += getGlyphWidth(this.frameTable[ch << 2] & 255) + this.frameTable[(ch << 2) + 1] + this.letterSpacing;
			localWidth += italic ? 1 : 0;
		}
		if (localWidth > maxLineWidth) {
			maxLineWidth = localWidth;
		}
		if (maxLineWidth > 0) {
			// The first entry's x offset byte is letterSpacing, so this takes off the spacing
			// after the last glyph.
			maxLineWidth -= this.frameTable[1];
		} else if (maxLineWidth > 0) {
			maxLineWidth -= this.letterSpacing;
		}
	}

	final void drawText(Graphics g, String text, int x, int y, int align) {
		drawTextAt(g, text, x, y, align, true);
	}
	private void drawTextAt(Graphics g, String text, int x, int y, int align, boolean drawBg) {
		drawChars(g, text, null, 0, 0, x, y, align, drawBg);
	}

	/**
	 * Draws chars left to right, handling escapes inline: \_ toggles underline, \^ italic, and a
	 * backslash with another char sets the color. Code 1 and a char set the page directly, 255
	 * restoring the saved one; code 2 takes the next char as a raw frame index. Underline draws
	 * the frame charMap gives '_' centred under each glyph or space.
	 */
	private void drawChars(Graphics g, String text, char[] buf, int from, int to, int x, int y, int align, boolean drawBg) {
		int frameGlyph;
		int glyph;
		int charIdx;
		// Starts above y by the y offset byte of the first frameTable entry.
		int currentY = y - this.frameTable[2];
		boolean useString = text != null;
		// Only with an alignment bit set is the text measured; measureLine leaves its results in
		// the statics read just below.
		if ((align & 43) != 0) {
			measureLine(text, buf, from, to);
			if ((align & 8) != 0) {
				x -= maxLineWidth;
			} else if ((align & 1) != 0) {
				x -= maxLineWidth >> 1;
			}
			if ((align & 32) != 0) {
				currentY -= totalHeight;
			} else if ((align & 2) != 0) {
				currentY -= totalHeight >> 1;
			}
		}
		int currentX = x;
		if (drawBg) {
			this.savedColor = this.currentColor;
		}
		int start;
		int end;
		if (useString) {
			start = (rangeStart >= 0) ? rangeStart : 0;
			end = (rangeEnd >= 0) ? rangeEnd : text.length();
		} else {
			start = (rangeStart >= 0) ? rangeStart : from;
			end = (rangeEnd >= 0) ? rangeEnd : to;
		}
		for (int idx = start; idx < end; ++idx) {
			char glyphIdx = (text != null) ? text.charAt(idx) : buf[idx];
			if (glyphIdx == 92) {
				++idx;
				char nextVal = (text != null) ? text.charAt(idx) : buf[idx];
				if (nextVal == '_') {
					this.underlined = !this.underlined;
				} else if (nextVal == '^') {
					this.italic = !this.italic;
				} else {
					// Picks page code - 48, so \2 selects page 2 when it exists; setColorIndex
					// ignores anything out of range.
					setColorIndex((nextVal & 255) - 48);
				}
				continue;
			}
			int charIdxVal;
			if (glyphIdx > ' ') {
				// 169 keeps its code and is painted further down as glyph 69 rather than through a
				// frame.
				if (glyphIdx != 169) {
					charIdxVal = this.charMap[glyphIdx] & 255;
					glyphIdx = (char) charIdxVal;
				}
			} else if (glyphIdx == ' ') {
				if (this.underlined) {
					charIdx = this.charMap[95] & 255;
					glyph = this.frameTable[charIdx << 2] & 255;
					// Centres the underline frame across the space width.
					drawFrameAt(g, 0, charIdx,
							currentX + ((this.spaceWidth - getGlyphWidth(glyph)) >> 1), currentY, 0, 0, 0);
				}
				currentX += this.spaceWidth;
				continue;
			} else if (glyphIdx == '\n' || glyphIdx == '^') {
				currentX = x;
				currentY += this.leading + this.lineHeight;
				continue;
			} else if (glyphIdx == 1) {
				++idx;
				charIdx = (text != null) ? text.charAt(idx) : buf[idx];
				// Values below pageCount set the page and 255 restores the saved page; other
				// values are ignored.
				if (charIdx < this.pageCount) {
					this.currentColor = charIdx;
				}
				if (charIdx == 255) {
					this.currentColor = this.savedColor;
				}
				continue;
			} else if (glyphIdx == 2) {
				++idx;
				charIdxVal = (text != null) ? text.charAt(idx) : buf[idx];
				glyphIdx = (char) charIdxVal;
			} else {
				continue;
			}
			// Code 169 is measured by the frame charMap gives it, as measureLine and wrapText do.
			int frame = glyphIdx == 169 ? this.charMap[169] & 255 : glyphIdx;
			frameGlyph = this.frameTable[frame << 2] & 255;
			if (this.underlined) {
				charIdx = this.charMap[95] & 255;
				glyph = this.frameTable[charIdx << 2] & 255;
				drawFrameAt(g, 0, charIdx,
						currentX + ((getGlyphWidth(frameGlyph) - getGlyphWidth(glyph)) >> 1), currentY, 0, 0, 0);
			}
			if (glyphIdx == 169) {
				paintGlyph(g, 69, currentX - 4, currentY + 2, 0);
			} else {
				// The mapped code is a frame index within group 0.
				drawFrameAt(g, 0, glyphIdx, currentX, currentY, 0, 0, 0);
			}
			currentX += getGlyphWidth(frameGlyph) + this.frameTable[(frame << 2) + 1] + this.letterSpacing;
		}
		if (drawBg) {
			// Color escapes inside this call end here when drawBg is set.
			this.currentColor = this.savedColor;
		}
	}

	final void setColorIndex(int colorIdx) {
		// Out-of-range indexes, negatives included, leave the color unchanged.
		if (colorIdx >= 0 && colorIdx < this.pageCount) {
			this.currentColor = colorIdx;
		}
	}

	private boolean isLoaded(Object image, int x, int y, int width, int height, int transform, int srcX, int srcY) {
		// Only a null image stops drawing; the other arguments are not read.
		if (image == null) return false;
		return true;
	}

	SpriteSheet() {
	}
}
