/*
 * Decodes map objects one record at a time from a byte buffer at the shared static readOffset,
 * where a per-type bit mask decides which fields follow and coordinates become fixed-point values
 * with 8 fraction bits. Type 4 and 7 records add triangles to static barrier and trigger tables,
 * type 8 sets the map rectangle, and most other types register with GameCanvas.insertSprite. Each
 * frame, update runs a per-type state machine that moves objects, fills scrolling strips or walks
 * a 35-pixel tile grid. updatePositions then turns world positions into camera-relative cursor
 * positions and advances animators, and draw steps the cursors. Camera, bounds, triangles, saved
 * walker positions and grid-walker state are static and shared by all objects.
 */
import javax.microedition.lcdui.Graphics;

public final class MapObject {
    int objectId;
    /**
     * Record type byte. It indexes the constructor's mask table, so it must lie in 0..13, and it
     * picks the branch taken in update, draw and updatePositions.
     */
    int type;
    /**
     * Bit set read by every type. 0x1 and 0x2 hold facing, 0x8 hides the object from draw and
     * updatePositions for most types, and 0x200, 0x10000 and 0x20000 choose the stepMovement mode.
     * stepMovement also handles 0x400, 0x800 and 0x8000.
     */
    int flags;
    int spriteId;
    int animId;
    /**
     * State of the per-type machine in update. 0 creates cursors, 1 is the usual per-frame step, 3
     * counts as inactive in draw and updatePositions, and 2 and 4 are the key-driven states of
     * types 6 and 12.
     */
    int state;
    int subType;
    /**
     * Main cursor. ensureAnimator creates it lazily in state 0 of most types, and it stays null
     * while spriteId is 0.
     */
    Cursor animator;
    /**
     * Second cursor. For type 2 with subType 13..17 it is a copy on the object's own sprite. For
     * the type 12 walker it is the destination-tile marker on sprites[120], whose animation is -1
     * between moves.
     */
    private Cursor overlayAnimator;
    /**
     * Cursor on sprites[28] that only type 2 objects with subType 13..17 create. It exists while
     * their playerStats slot is 0 or 1, and draw's second pass writes playerStats[23] next to it.
     */
    private Cursor labelAnimator;
    /**
     * Four fixed-point (x, y) rows holding pixels shifted left by 8. Row 0 is the current position
     * and row 1 the target stepMovement moves toward. Row 2 is the spawn position, written only by
     * the constructor. Row 3 is a strip's right edge for types 1 and 11, or the previous position
     * for the type 6 walker.
     */
    int[][] positions;
    /**
     * Movement applied by the last stepMovement call. The camera object's deltaX feeds the
     * parallax motion of strips and type 11 objects.
     */
    private int deltaX;
    private int deltaY;
    /**
     * For stepMovement modes 0x200 and 0x10000 this is a speed relative to the speed of the object
     * registered under subType 7. For the type 6 walker it is a signed speed in pixels per second,
     * kept within -89..89.
     */
    int speed;
    /**
     * GameCanvas text slot attached to this object, or -1 when there is none. While set, update
     * re-places the text above the sprite every frame until timer runs out.
     */
    int textSlot;
    String label;
    /**
     * Countdown for the attached text, lowered by frameDelta. The value 20000 is never counted
     * down, so such text stays until the timer is changed.
     */
    int timer;
    /**
     * Maps a subType (0..52) to the slotIndex of the last registered object with that subType.
     * Other objects use it to find the subType 7 reference speed and the subType 13 object in
     * GameCanvas.sprites2.
     */
    static int[] typeToIndex;
    /**
     * Time left before positions[0] reaches positions[1]. stepMovement subtracts frameDelta from
     * it in its interpolation mode. The type 12 walker uses it to block input during a move and to
     * detect arrival.
     */
    int moveTime;
    int lockTime;
    MapObject linkedObject;
    MapObject partner;
    int slotIndex;
    /**
     * GameCanvas.currentMap at the moment this object was inserted as a sprite.
     */
    int spawnStamp;
    /**
     * Read position in the level buffer, shared by every constructor call. Each record advances it
     * by exactly the bytes it consumed, so it must point at a record's type byte before each call
     * and records must be decoded in order.
     */
    static int readOffset;
    /**
     * Up to 30 barrier triangles from type 4 records, stored as six pixel coordinates x0, y0, x1,
     * y1, x2, y2. The type 6 walker refuses any step that ends inside one. A 31st record would
     * overflow the table.
     */
    private static short[][] barrierPolygons;
    static int barrierCount;
    /**
     * Up to 20 trigger triangles from type 7 records. Element 6 holds the record's subType, which
     * becomes activeTrigger while the walker stands inside the triangle.
     */
    private static short[][] triggerZones;
    static int triggerCount;
    /**
     * subType of the trigger triangle under the type 6 walker, or -1. Type 5 objects whose subType
     * matches it switch to animation animId + 1.
     */
    static int activeTrigger;
    /**
     * Value handed to GameCanvas.moveToTarget when the walker uses a trigger that points at this
     * object. -1, which type 6 state 0 sets, makes that trigger do nothing.
     */
    int lastFrame;
    /**
     * Size in pixels of the visible area, read from the type 0 record, since only types 0 and 8
     * carry bound shorts. Strip filling, camera clamping and the walker's scroll margins all use
     * it.
     */
    private static int boundW;
    private static int boundH;
    /**
     * Map rectangle from the type 8 record: the origin is fixed-point and the size is in pixels.
     * While either size is 0, clampToMap does nothing.
     */
    static int mapOriginX;
    static int mapOriginY;
    static int mapWidth;
    static int mapHeight;
    /**
     * Upper offset above animId for the random animation of each strip piece. When it is 1, a
     * piece may repeat the animation of the piece beside it.
     */
    private int spawnJitter;
    /**
     * Random range added to each strip piece's width. When both jitterMin and jitterMax are 0, no
     * extra width is added.
     */
    private int jitterMin;
    private int jitterMax;
    private int[][] spawnSlots;
    private Cursor[] slotAnimators;
    /**
     * Ring indexes of the strip's leftmost and rightmost pieces. fillStrip moves headIndex down
     * when it prepends a piece and tailIndex up when it appends one, and draw and updatePositions
     * walk the ring starting at headIndex.
     */
    private int headIndex;
    private int tailIndex;
    /**
     * Walker position saved when a trigger is used, one entry per playerStats[35] value (0..22).
     * The constructor of the next type 6 subType 13 object for that value restores and clears it.
     * A 0 in either coordinate means nothing is saved.
     */
    private static int[] savedX;
    private static int[] savedY;
    /**
     * Axis of the type 12 walker's last move: 0 for horizontal, 1 for vertical.
     */
    private static int aiMode;
    /**
     * Tile nibble the type 12 walker last stepped toward, or 8 when it is idle or at the grid
     * edge. Tile 4 blocks movement, and tiles 6 and 15 trigger effects on arrival.
     */
    private static int aiState;
    /**
     * slotIndex of the type 12 subType 52 object, set when that object leaves state 0.
     */
    static int followSlot;

    /**
     * Builds an object from the record at readOffset and leaves readOffset just past that record.
     * Byte fields are unsigned and short fields come from GameCanvas.readShort.
     */
    MapObject(byte[] data) {
        // Indexed by type. The bits of each entry say which fields follow the common header: 0x1
        // two bound shorts, 0x2 sprite byte, 0x4 animation byte, 0x8 jitter byte, 0x10 subType
        // byte, 0x20 and 0x40 width jitter shorts, 0x80 speed short, 0x100 a six-short triangle,
        // 0x400 five skipped bytes, 0x800 a flag-bit byte, and 0x1000 and 0x2000 condition bytes.
        // For example, type 4 has 256, so only a triangle follows its header.
        int[] typeFlags = {1, 10494, 2070, 14486, 256, 10262, 2070, 272, 1, 2070, 1024, 2302, 2070, 0};
        int bitIndex = 0;
        this.type = data[readOffset++] & 0xff;
        // Each triangle table is allocated on the first record of its type. Later records append
        // to it through barrierCount or triggerCount.
        if (this.type == 4 && barrierPolygons == null) {
            barrierPolygons = new short[30][6];
        } else if (this.type == 7 && triggerZones == null) {
            triggerZones = new short[20][7];
        }
        // Common header: object id, then x and y shorts. Each coordinate is shifted into
        // fixed-point and copied into rows 0, 1 and 2, so the object starts at rest at its spawn
        // point. Row 3 stays 0.
        this.objectId = GameCanvas.readShort(data, readOffset);
        readOffset += 2;
        this.positions = new int[4][2];
        int[] row0 = this.positions[0];
        int[] row2 = this.positions[2];
        int[] row1 = this.positions[1];
        int baseX = GameCanvas.readShort(data, readOffset) << 8;
        row1[0] = baseX;
        row2[0] = baseX;
        row0[0] = baseX;
        readOffset += 2;
        int[] row0b = this.positions[0];
        int[] row2b = this.positions[2];
        int[] row1b = this.positions[1];
        int baseY = GameCanvas.readShort(data, readOffset) << 8;
        row1b[1] = baseY;
        row2b[1] = baseY;
        row0b[1] = baseY;
        readOffset += 2;
        int typeMask;
        // Only types 0 and 8 set bit 0x1. Type 8's pair gives the map size, with the origin taken
        // from its header position. Type 0's pair gives the view size boundW and boundH.
        if (((typeMask = typeFlags[this.type]) & 1) != 0) {
            short boundsW = GameCanvas.readShort(data, readOffset);
            readOffset += 2;
            short boundsH = GameCanvas.readShort(data, readOffset);
            readOffset += 2;
            if (this.type == 8) {
                mapOriginX = this.positions[0][0];
                mapOriginY = this.positions[0][1];
                mapWidth = boundsW;
                mapHeight = boundsH;
            } else {
                boundW = boundsW;
                boundH = boundsH;
            }
        }
        // Defaults passed to setSpriteState at the end of the constructor. The sprite, subType and
        // condition rules below override them in order, so the last matching rule wins.
        int animState = 1;
        int flagsA = 0;
        int flagsB = 1;
        if ((typeMask & 2) != 0) {
            this.spriteId = data[readOffset++] & 0xff;
            animState = 1;
            // While playerStats[35] is 0, flagsA starts at 128 except for sprite 27. Sprites 28
            // and 30 always get 128, and sprite 20 adds 0x40.
            if (GameCanvas.playerStats[35] == 0 && this.spriteId != 27) {
                flagsA = 128;
            } else {
                flagsA = 0;
            }
            flagsB = 1;
            if (this.spriteId != 30 && this.spriteId != 28) {
                if (this.spriteId == 20) {
                    flagsA |= 0x40;
                }
            } else {
                flagsA = 128;
            }
            // For playerStats[35] in 0..12 or equal to 18, 19, 20 or 22, sprites 111, 8, 68, 73
            // and 65 are swapped according to playerStats[36]. For example, sprite 8 becomes 63
            // when it is 1, 56 when it is 2, and stays 8 when it is 0. The id chosen for sprite
            // 111 is also stored in GameCanvas.bgmIndex.
            if (GameCanvas.playerStats[35] >= 0 && GameCanvas.playerStats[35] <= 12 || GameCanvas.playerStats[35] == 22 || GameCanvas.playerStats[35] == 19 || GameCanvas.playerStats[35] == 18
                    || GameCanvas.playerStats[35] == 20) {
                if (this.spriteId == 111) {
                    flagsA |= 0x40;
                    if (GameCanvas.playerStats[36] == 1) {
                        this.spriteId = 112;
                    } else if (GameCanvas.playerStats[36] == 0) {
                        this.spriteId = 111;
                    } else if (GameCanvas.playerStats[36] == 2) {
                        this.spriteId = 21;
                    }
                    GameCanvas.bgmIndex = this.spriteId;
                } else if (this.spriteId == 8) {
                    flagsA = 0;
                    if (GameCanvas.playerStats[36] == 1) {
                        this.spriteId = 63;
                    } else if (GameCanvas.playerStats[36] == 2) {
                        this.spriteId = 56;
                    }
                } else if (this.spriteId == 68) {
                    flagsA = 0;
                    if (GameCanvas.playerStats[36] == 1) {
                        this.spriteId = 60;
                    } else if (GameCanvas.playerStats[36] == 0) {
                        this.spriteId = 68;
                    } else if (GameCanvas.playerStats[36] == 2) {
                        this.spriteId = 6;
                        flagsA = 32;
                        flagsB = 1;
                    }
                } else if (this.spriteId == 73) {
                    flagsA = 0;
                    if (GameCanvas.playerStats[36] == 1) {
                        this.spriteId = 59;
                    } else if (GameCanvas.playerStats[36] == 0) {
                        this.spriteId = 73;
                    } else if (GameCanvas.playerStats[36] == 2) {
                        this.spriteId = 74;
                    }
                } else if (this.spriteId == 65) {
                    flagsA = 0;
                    if (GameCanvas.playerStats[36] == 1) {
                        this.spriteId = 65;
                        flagsA = 32;
                        flagsB = 2;
                    } else if (GameCanvas.playerStats[36] == 0) {
                        this.spriteId = 65;
                        flagsA = 32;
                        flagsB = 1;
                    } else if (GameCanvas.playerStats[36] == 2) {
                        this.spriteId = 67;
                    }
                }
            }
        }
        if ((typeMask & 4) != 0) {
            this.animId = data[readOffset++] & 0xff;
        }
        // An animation byte of 255, or no animation byte at all, gives animId -1. ensureAnimator
        // then starts the cursor without choosing an animation.
        if ((typeMask & 4) == 0 || this.animId == 255) {
            this.animId = -1;
        }
        if ((typeMask & 8) != 0) {
            this.spawnJitter = data[readOffset++] & 0xff;
        }
        if ((typeMask & 0x10) != 0) {
            this.subType = data[readOffset++] & 0xff;
            // subTypes 13..17 and 19..21 clear flagsA. Sprite 3 with subType 15..17 reads
            // playerStats[14..16], so subType 16 checks playerStats[15], and a value of 1 switches
            // to sprite 4.
            if (this.subType >= 13 && this.subType <= 17 || this.subType == 19 || this.subType == 20 || this.subType == 21) {
                flagsA = 0;
            }
            if (this.spriteId == 3 && this.subType >= 15 && this.subType <= 17) {
                int slot = this.subType - 15;
                switch (GameCanvas.playerStats[slot + 14]) {
                    case 1:
                        this.spriteId = 4;
                        break;
                    default:
                        break;
                }
            }
        }
        if ((typeMask & 0x20) != 0) {
            this.jitterMin = GameCanvas.readShort(data, readOffset);
            readOffset += 2;
        }
        if ((typeMask & 0x40) != 0) {
            this.jitterMax = GameCanvas.readShort(data, readOffset);
            readOffset += 2;
        }
        if ((typeMask & 0x80) != 0) {
            this.speed = GameCanvas.readShort(data, readOffset);
            readOffset += 2;
        }
        if ((typeMask & 0x100) != 0) {
            if (this.type == 4) {
                for (int index = 0; index < 6; index++) {
                    barrierPolygons[barrierCount][index] = GameCanvas.readShort(data, readOffset);
                    readOffset += 2;
                }
                barrierCount++;
            } else if (this.type == 7) {
                for (int index = 0; index < 6; index++) {
                    triggerZones[triggerCount][index] = GameCanvas.readShort(data, readOffset);
                    readOffset += 2;
                }
                triggerZones[triggerCount][6] = (short) this.subType;
                if (this.subType != 29 && (this.subType != 27 || GameCanvas.playerStats[35] != 9)) {
                    triggerCount++;
                }
            }
        }
        if ((typeMask & 0x400) != 0) {
            // Skips five bytes: one from the pre-increment and two from each addition.
            readOffset = (readOffset = ++readOffset + 2) + 2;
        }
        // A byte from 1 to 32 becomes the single flag bit 1 << (n - 1), and 0 sets nothing. A byte
        // above 32 clears bit n - 33 at the end of the constructor, after the type defaults are
        // added. For example, 42 clears 0x200, so a type 1 or 2 object leaves parallax mode.
        if ((typeMask & 0x800) != 0 && (bitIndex = data[readOffset++] & 0xff) > 0 && bitIndex <= 32) {
            this.flags = 1 << bitIndex - 1;
        }
        if ((typeMask & 0x1000) != 0) {
            int index = data[readOffset++] & 0xff;
            // Only while playerStats[35] is 0: a byte other than 255 that matches neither column 4
            // nor column 5 of levelTable[playerStats[37]] parks the object in state 3. Its sprite
            // state becomes 2, 0, 15.
            if (GameCanvas.playerStats[35] == 0 && index != 255 && index != GameCanvas.levelTable[GameCanvas.playerStats[37]][4] && index != GameCanvas.levelTable[GameCanvas.playerStats[37]][5]) {
                animState = 2;
                flagsA = 0;
                flagsB = 15;
                this.state = 3;
            }
        }
        int flagIndex;
        // A byte other than 255 is checked as flag flagIndex + 262 of level playerStats[37], so 5
        // checks flag 267. If that flag is not set, the object is parked in state 3 the same way.
        if ((typeMask & 0x2000) != 0 && (flagIndex = data[readOffset++] & 0xff) != 255 && !GameCanvas.checkFlag(GameCanvas.playerStats[37], flagIndex + 262)) {
            animState = 2;
            flagsA = 0;
            flagsB = 15;
            this.state = 3;
        }
        if ((typeMask & 2) != 0) {
            GameCanvas.setSpriteState(this.spriteId, animState, flagsA, flagsB);
        }
        // Types 4, 7, 8 and 10 remain data and never become sprites. All other types are stamped
        // with the current map and inserted. Their slotIndex is then recorded under subType, which
        // must be below 53, and a later object with the same subType overwrites the entry.
        if (this.type != 4 && this.type != 7 && this.type != 8 && this.type != 10) {
            this.spawnStamp = GameCanvas.currentMap;
            GameCanvas.insertSprite(this);
            if ((typeMask & 0x10) != 0) {
                if (typeToIndex == null) {
                    typeToIndex = new int[53];
                }
                typeToIndex[this.subType] = this.slotIndex;
            }
        }
        this.textSlot = -1;
        switch (this.type) {
            case 0:
                // The type 0 object becomes the camera: other objects subtract its row 0 to get
                // screen coordinates. It must therefore be decoded before any type 6 subType 13
                // record, which moves it here.
                GameCanvas.focusSprite = this;
                break;
            case 1:
            case 2:
                // Types 1 and 2 start in parallax mode 0x200. Type 3 also gets hide flag 8, which
                // update clears only for subTypes 0, 2 and 3.
                this.flags |= 0x200;
                break;
            case 3:
                this.flags |= 0x208;
                break;
            case 6:
                if (this.subType == 13) {
                    if (savedX == null) {
                        savedX = new int[23];
                        savedY = new int[23];
                    } else if (savedX[GameCanvas.playerStats[35]] != 0 && savedY[GameCanvas.playerStats[35]] != 0) {
                        int[] rowA = this.positions[0];
                        int[] rowB = this.positions[2];
                        int[] rowC = this.positions[1];
                        int savedValueX = savedX[GameCanvas.playerStats[35]];
                        rowC[0] = savedValueX;
                        rowB[0] = savedValueX;
                        rowA[0] = savedValueX;
                        savedX[GameCanvas.playerStats[35]] = 0;
                        int[] rowD = this.positions[0];
                        int[] rowE = this.positions[2];
                        int[] rowF = this.positions[1];
                        int savedValueY = savedY[GameCanvas.playerStats[35]];
                        rowF[1] = savedValueY;
                        rowE[1] = savedValueY;
                        rowD[1] = savedValueY;
                        savedY[GameCanvas.playerStats[35]] = 0;
                    }
                    // Centres the camera on the walker horizontally. screenWidth << 7 is half the
                    // width in fixed-point, so a 240-pixel screen puts the walker 120 px from the
                    // left edge. The target row is clamped to the map and then copied to row 0, so
                    // the camera jumps there instead of sliding.
                    GameCanvas.focusSprite.positions[0][0] = GameCanvas.focusSprite.positions[1][0] = this.positions[0][0] - (GameCanvas.screenWidth << 7);
                    GameCanvas.focusSprite.clampToMap();
                    GameCanvas.focusSprite.positions[0][0] = GameCanvas.focusSprite.positions[1][0];
                    this.speed = 0;
                }
                break;
            case 11:
                this.flags |= 0x10000;
                break;
            default:
                break;
        }
        if (bitIndex > 32) {
            this.flags &= ~(1 << bitIndex - 32 - 1);
        }
    }

    /**
     * Runs one frame of the object's state machine. State 0 branches create cursors and call
     * GameCanvas.dispatch(11, slotIndex, n), where n is one of the states handled in the same
     * branch. Afterwards any attached text is re-placed and its timer counted down.
     */
    final void update() {
        // subType 11 objects are skipped here and in draw, so they never animate or move.
        if (this.subType == 11) {
            return;
        }
        switch (this.type) {
            case 0:
                MapObject self = this;
                switch (self.state) {
                    case 0:
                        GameCanvas.dispatch(11, self.slotIndex, 1);
                        break;
                    case 1:
                        self.stepMovement(false);
                        if (GameCanvas.playerStats[35] == 22) {
                            Cursor.moveCursor(0, self.positions[0][0] >> 8, self.positions[0][1] >> 8);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 11:
                self = this;
                switch (self.state) {
                    case 0:
                        // Types 1 and 11 are scrolling strips: a ring of 20 pieces, each holding
                        // an animation id in [0] and a width in pixels in [1]. positions[0][0]
                        // becomes the strip's left edge and positions[3][0] its right edge. Both
                        // start at 0 so fillStrip fills the view from scratch.
                        self.spawnSlots = new int[20][2];
                        // One cursor for each ring slot, all on the object's sprite. fillStrip
                        // later gives each slot its animation.
                        self.slotAnimators = new Cursor[20];
                        for (int slot = 0; slot < 20; slot++) {
                            self.slotAnimators[slot] = new Cursor(GameCanvas.sprites[self.spriteId], 0, 0);
                        }
                        GameCanvas.dispatch(11, self.slotIndex, 1);
                        int[] row0 = self.positions[0];
                        self.positions[3][0] = 0;
                        row0[0] = 0;
                        self.tailIndex = 0;
                        self.headIndex = 0;
                        self.fillStrip();
                        break;
                    case 1:
                        // stepMovement(true) moves only the left edge by deltaX. The same delta is
                        // added to the right edge so the strip keeps its width, and fillStrip then
                        // adds pieces for any gap this opened.
                        self.stepMovement(true);
                        self.positions[3][0] += self.deltaX;
                        self.fillStrip();
                        // Strips with subType 1 or 11 pause in state 3 while playerStats[34] is 0
                        // and resume once it is 1. subType 8 on sprite 52 pauses and resumes the
                        // same way, depending on whether playerStats[12] is 1.
                        if (GameCanvas.playerStats[34] == 0 && (self.subType == 11 || self.subType == 1)
                                || GameCanvas.playerStats[12] != 1 && self.subType == 8 && self.spriteId == 52) {
                            GameCanvas.dispatch(11, self.slotIndex, 3);
                        }
                        break;
                    case 3:
                        if (GameCanvas.playerStats[34] == 1 && (self.subType == 11 || self.subType == 1)
                                || GameCanvas.playerStats[12] == 1 && self.subType == 8 && self.spriteId == 52) {
                            GameCanvas.dispatch(11, self.slotIndex, 1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                self = this;
                switch (self.state) {
                    case 0:
                        self.ensureAnimator();
                        // The overlay copy is created only while expectedVars[1][2] is positive.
                        // State 1 re-checks further conditions each frame and drops or recreates
                        // it.
                        if (self.subType >= 13 && self.subType <= 17 && GameCanvas.expectedVars[1][2] > 0 && self.overlayAnimator == null) {
                            self.overlayAnimator = new Cursor(GameCanvas.sprites[self.spriteId], self.positions[0][0] >> 8, self.positions[0][1] >> 8);
                        }
                        if (self.subType == 13) {
                            // subType 13 objects take their sprite frame from playerStats[13], and
                            // subType 19 objects from playerStats[24]. Types 5 and 6 repeat this
                            // rule in their state 0.
                            GameCanvas.sprites[self.spriteId].setFrame(GameCanvas.playerStats[13]);
                        } else if (self.subType == 19) {
                            GameCanvas.sprites[self.spriteId].setFrame(GameCanvas.playerStats[24]);
                        }
                        GameCanvas.dispatch(11, self.slotIndex, 1);
                        break;
                    case 1:
                        // For subType 13..17, playerStats[17 + subType - 13] is this object's
                        // slot, so subType 14 reads playerStats[18]. A value of 2 parks the object
                        // in state 3, and 0 or 1 shows a label whose animation equals that value.
                        if (self.subType >= 13 && self.subType <= 17 && GameCanvas.playerStats[17 + self.subType - 13] == 2) {
                            GameCanvas.dispatch(11, self.slotIndex, 3);
                            break;
                        }
                        // The overlay is kept only while no dialog is open, combatTimer is not
                        // positive and playerStats[32] is positive. Otherwise it is dropped, and
                        // it is rebuilt once the conditions hold again.
                        if (self.subType >= 13 && self.subType <= 17 && GameCanvas.expectedVars[1][2] > 0 && GameCanvas.activeDialog == -1 && GameCanvas.combatTimer <= 0
                                && GameCanvas.playerStats[32] > 0) {
                            if (self.overlayAnimator == null) {
                                self.overlayAnimator = new Cursor(GameCanvas.sprites[self.spriteId], self.positions[0][0] >> 8, self.positions[0][1] >> 8);
                            }
                        } else {
                            self.overlayAnimator = null;
                        }
                        if (self.subType >= 13 && self.subType <= 17 && (GameCanvas.playerStats[17 + self.subType - 13] == 1 || GameCanvas.playerStats[17 + self.subType - 13] == 0)) {
                            if (self.labelAnimator == null) {
                                self.labelAnimator = new Cursor(GameCanvas.sprites[28], self.positions[0][0] >> 8, self.positions[0][1] >> 8);
                            }
                            self.labelAnimator.setAnimation(0 + GameCanvas.playerStats[17 + self.subType - 13], -1);
                        } else if (self.labelAnimator != null) {
                            self.labelAnimator = null;
                        }
                        // With 0x200 set, the default for type 2, the object only picks an
                        // animation and never moves. A flag byte above 32 that clears 0x200 makes
                        // it move toward positions[1] instead.
                        if ((self.flags & 0x200) != 0) {
                            self.selectAnimation();
                            break;
                        }
                        self.stepMovement(false);
                        break;
                    case 3:
                        // Parked objects release both extra cursors, so draw and updatePositions
                        // find them null.
                        if (self.overlayAnimator != null) {
                            self.overlayAnimator = null;
                        }
                        if (self.labelAnimator != null) {
                            self.labelAnimator = null;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                self = this;
                switch (self.state) {
                    case 0:
                        self.ensureAnimator();
                        GameCanvas.dispatch(11, self.slotIndex, 1);
                        break;
                    case 1:
                        self.stepMovement(true);
                        // Only subTypes 0, 2 and 3 go past this point. Every other type 3 object
                        // keeps flag 8 as the constructor set it.
                        if (self.subType != 2 && self.subType != 3 && self.subType != 0) {
                            break;
                        }
                        // The object is shown by default each frame and hidden again below when it
                        // has no place on the path.
                        self.flags &= ~8;
                        int step = 0;
                        // phase is playerStats[32] - 1, wrapped by a period from
                        // defaults[playerStats[34]]. step is fixedOne only for subType 2 while
                        // playerStats[34] is 0, or subType 3 while it is 1. With period 10,
                        // playerStats[32] 6 and fixedOne 100, tileIndex is 100 * 5 / 10 = 50, and
                        // the position comes from tileCoords[100] and tileCoords[101].
                        short period = GameCanvas.defaults[GameCanvas.playerStats[34]];
                        int phase = (GameCanvas.playerStats[32] - 1) % period;
                        if (self.subType != 2 && self.subType != 3) {
                            // subType 0 has no path: it is hidden while playerStats[34] is 0 and
                            // shown otherwise.
                            if (self.subType == 0 && GameCanvas.playerStats[34] == 0) {
                                self.flags |= 8;
                            }
                            break;
                        }
                        if (self.subType == 2 && GameCanvas.playerStats[34] == 0) {
                            step = GameCanvas.fixedOne;
                        } else if (self.subType == 3 && GameCanvas.playerStats[34] == 1) {
                            step = GameCanvas.fixedOne;
                        }
                        int tileIndex;
                        // The index must lie strictly between 0 and fixedOne. A zero step or phase
                        // gives 0, and a negative phase gives a negative index, and both hide the
                        // object instead of moving it.
                        if ((tileIndex = 0 + step * phase / period) > 0 && tileIndex < GameCanvas.fixedOne) {
                            self.positions[0][0] = GameCanvas.tileCoords[tileIndex << 1] << 8;
                            self.positions[0][1] = GameCanvas.tileCoords[(tileIndex << 1) + 1] << 8;
                            break;
                        }
                        self.flags |= 8;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                self = this;
                switch (self.state) {
                    case 0:
                        self.ensureAnimator();
                        GameCanvas.dispatch(11, self.slotIndex, 1);
                        // Unlike type 2, these frame rules also check the sprite id. A slot value
                        // of 2 parks the object as soon as it is set up.
                        if (self.subType == 13 && self.spriteId == 1) {
                            GameCanvas.sprites[self.spriteId].setFrame(GameCanvas.playerStats[13]);
                        } else if (self.subType == 19 && self.spriteId == 10) {
                            GameCanvas.sprites[self.spriteId].setFrame(GameCanvas.playerStats[24]);
                        }
                        if (self.subType >= 13 && self.subType <= 17 && GameCanvas.playerStats[17 + self.subType - 13] == 2) {
                            GameCanvas.dispatch(11, self.slotIndex, 3);
                        }
                        break;
                    case 1:
                        self.stepMovement(false);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                self = this;
                switch (self.state) {
                    case 0:
                        self.ensureAnimator();
                        // subType 13 is the keyboard walker and continues in state 2. Other type 6
                        // objects go to state 1.
                        if (self.subType == 13) {
                            GameCanvas.dispatch(11, self.slotIndex, 2);
                        } else {
                            GameCanvas.dispatch(11, self.slotIndex, 1);
                        }
                        if (self.subType == 13) {
                            GameCanvas.sprites[self.spriteId].setFrame(GameCanvas.playerStats[13]);
                        } else if (self.subType == 19) {
                            GameCanvas.sprites[self.spriteId].setFrame(GameCanvas.playerStats[24]);
                        }
                        // Until lastFrame changes, a trigger pointing at this object is ignored by
                        // the walker.
                        self.lastFrame = -1;
                        break;
                    case 1:
                        // With flag 0x2000 set, facing flips whenever this object's x lies between
                        // the x values in rows 0 and 3 of the subType 13 object. For the walker,
                        // those rows hold its current and previous positions. Opposite signs of
                        // the two differences make the XOR negative.
                        if ((self.flags & 0x2000) != 0 && (GameCanvas.sprites2[typeToIndex[13]].positions[0][0] - self.positions[0][0]
                                ^ GameCanvas.sprites2[typeToIndex[13]].positions[3][0] - self.positions[0][0]) < 0) {
                            if ((self.flags & 1) != 0) {
                                self.flags &= ~1;
                            } else {
                                self.flags |= 1;
                            }
                        }
                        break;
                    case 2:
                        int posX = self.positions[0][0];
                        int posY = self.positions[0][1];
                        // While combatTimer is non-zero the walker is neither steered nor clamped,
                        // only interpolated. When playerStats[30] is 2, its speed is set to 0.
                        if (GameCanvas.combatTimer == 0) {
                            if (GameCanvas.playerStats[30] != 2) {
                                // Keys 10 or 3 walk toward smaller x and clear flag 1, and keys 12
                                // or 4 walk toward larger x and set it. A walk, or a change of
                                // direction, starts at magnitude 60 and gains 1 per held frame up
                                // to 89. With no key, speed drops to 0 at once.
                                if (!GameCanvas.isKeyPressed(10) && !GameCanvas.isKeyPressed(3)) {
                                    if (!GameCanvas.isKeyPressed(12) && !GameCanvas.isKeyPressed(4)) {
                                        self.speed = 0;
                                    } else {
                                        self.flags |= 1;
                                        if (self.speed > 0) {
                                            self.speed++;
                                            if (self.speed >= 90) {
                                                self.speed = 89;
                                            }
                                        } else if (self.speed <= 0) {
                                            self.speed = 60;
                                        }
                                    }
                                } else {
                                    self.flags &= ~1;
                                    if (self.speed < 0) {
                                        self.speed--;
                                        if (self.speed <= -90) {
                                            self.speed = -89;
                                        }
                                    } else if (self.speed >= 0) {
                                        self.speed = -60;
                                    }
                                }
                                int newX;
                                // Speed is in pixels per second: (speed << 8) * frameDelta / 1000,
                                // so speed 60 with a frameDelta of 50 moves 768, which is 3 px.
                                // The step is taken only when the new point is in no barrier
                                // triangle, and y never changes. Row 3 keeps the old position, and
                                // row 1 is matched to row 0 so stepMovement has no distance left.
                                if (findBarrier(newX = posX + (self.speed << 8) * GameCanvas.frameDelta / 1000, posY, barrierPolygons, barrierCount) == -1) {
                                    self.positions[3][0] = self.positions[0][0];
                                    self.positions[3][1] = self.positions[0][1];
                                    int[] row0 = self.positions[0];
                                    self.positions[1][0] = newX;
                                    row0[0] = newX;
                                    int[] row0Y = self.positions[0];
                                    self.positions[1][1] = posY;
                                    row0Y[1] = posY;
                                }
                            } else {
                                self.speed = 0;
                            }
                            int animIndex = 0;
                            if (self.speed != 0) {
                                int tilt;
                                // Tilt grows with speed: magnitude 60 gives 0, 70 gives 1 and 89
                                // gives 2. The check for 3 caps it at 2, so walking animations are
                                // 2, 4 or 6, and 0 when standing.
                                if ((tilt = 3 * (GameCanvas.abs(self.speed) - 60) / 30) == 3) {
                                    tilt = 2;
                                }
                                animIndex = 0 + 2 * (tilt + 1);
                            }
                            self.animator.setAnimation(animIndex, -1);
                        }
                        self.stepMovement(false);
                        if (GameCanvas.combatTimer == 0 && GameCanvas.playerStats[30] != 2) {
                            // 17920 is 70 << 8, a 70-pixel margin. The camera target moves so the
                            // walker is at least 70 px from the left edge and 70 px short of
                            // boundW on the right, and it is then clamped to the map.
                            if (self.positions[0][0] - 17920 < GameCanvas.focusSprite.positions[0][0]) {
                                GameCanvas.focusSprite.positions[1][0] = self.positions[0][0] - 17920;
                            }
                            if (self.positions[0][0] + 17920 > GameCanvas.focusSprite.positions[0][0] + (boundW << 8)) {
                                GameCanvas.focusSprite.positions[1][0] = self.positions[0][0] + (70 - boundW << 8);
                            }
                            GameCanvas.focusSprite.clampToMap();
                            // After clamping, the walker itself is kept inside the camera target's
                            // view, so it cannot leave the map edge.
                            if (self.positions[0][0] < GameCanvas.focusSprite.positions[1][0]) {
                                self.positions[0][0] = self.positions[1][0] = GameCanvas.focusSprite.positions[1][0];
                            }
                            if (self.positions[0][0] > GameCanvas.focusSprite.positions[1][0] + (boundW << 8)) {
                                self.positions[0][0] = self.positions[1][0] = GameCanvas.focusSprite.positions[1][0] + (boundW << 8);
                            }
                            // The camera is given 60 units of time to reach its new target.
                            GameCanvas.focusSprite.moveTime = 60;
                            GameCanvas.focusSprite.lockTime = 60;
                            int trigger;
                            // Standing in a trigger triangle publishes its stored subType. Type 5
                            // objects with that subType highlight in updatePositions.
                            if ((trigger = findBarrier(self.positions[0][0], self.positions[0][1], triggerZones, triggerCount)) != -1) {
                                activeTrigger = triggerZones[trigger][6];
                            } else {
                                activeTrigger = -1;
                            }
                            // Releasing key 5 or 11 inside a trigger whose target object has a
                            // lastFrame calls moveToTarget with that value and stops the walker.
                            // The walker's position is saved under playerStats[35], so the next
                            // walker built for that value starts there.
                            if ((GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(11)) && activeTrigger != -1
                                    && GameCanvas.sprites2[typeToIndex[activeTrigger]].lastFrame != -1) {
                                GameCanvas.resetState();
                                GameCanvas.moveToTarget(GameCanvas.sprites2[typeToIndex[activeTrigger]].lastFrame);
                                self.speed = 0;
                                self.animator.setAnimation(0, -1);
                                savedX[GameCanvas.playerStats[35]] = self.positions[0][0];
                                savedY[GameCanvas.playerStats[35]] = self.positions[0][1];
                                activeTrigger = -1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                self = this;
                switch (self.state) {
                    case 0:
                        self.ensureAnimator();
                        // subType 52 becomes the grid walker. It faces +x in horizontal mode with
                        // idle animation 62 and a hidden marker cursor on sprites[120], then moves
                        // on in state 4 with aiState 8 so no tile effect is pending.
                        if (self.subType == 52) {
                            self.flags |= 1;
                            followSlot = self.slotIndex;
                            aiMode = 0;
                            self.animator.setAnimation(62, -1);
                            self.overlayAnimator = new Cursor(GameCanvas.sprites[120], 0, 0);
                            self.overlayAnimator.setAnimation(-1, -1);
                            GameCanvas.sprites[self.spriteId].setFrame(GameCanvas.playerStats[13]);
                            GameCanvas.dispatch(11, self.slotIndex, 4);
                            aiState = 8;
                        } else {
                            GameCanvas.dispatch(11, self.slotIndex, 1);
                        }
                        break;
                    case 4:
                        Cursor animA;
                        Cursor animB;
                        Cursor animC;
                        // After a tile 4 bump, the walker waits while bump animation 55, 56 or 66
                        // is still running.
                        if (aiState == 4 && ((animA = self.animator).animId == 55 || (animB = self.animator).animId == 56
                                || (animC = self.animator).animId == 66) && !self.animator.isFinished()) {
                            break;
                        }
                        // A new move is read only when the previous one has finished (moveTime is
                        // 0 or less) and pauseTimer has run out. A tile 15 arrival sets
                        // pauseTimer.
                        if (GameCanvas.pauseTimer <= 0 && self.moveTime <= 0) {
                            boolean moving = true;
                            // Keys 10/3 go left and 12/4 go right, with flag 1 meaning facing +x.
                            // Keys 8/1 go up and 14/2 go down, with flag 2 meaning facing -y. Keys
                            // are checked in that order, so horizontal input wins, and with no
                            // key, moving is false.
                            if (!GameCanvas.isKeyPressed(10) && !GameCanvas.isKeyPressed(3)) {
                                if (!GameCanvas.isKeyPressed(12) && !GameCanvas.isKeyPressed(4)) {
                                    if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1)) {
                                        aiMode = 1;
                                        self.flags |= 2;
                                    } else if (GameCanvas.isKeyPressed(14) || GameCanvas.isKeyPressed(2)) {
                                        aiMode = 1;
                                        self.flags &= ~2;
                                    } else {
                                        moving = false;
                                    }
                                } else {
                                    aiMode = 0;
                                    self.flags |= 1;
                                }
                            } else {
                                aiMode = 0;
                                self.flags &= ~1;
                            }
                            int dx = 0;
                            int dy = 0;
                            if (aiMode == 0) {
                                dx = (self.flags & 1) != 0 ? 1 : -1;
                            } else if (aiMode == 1) {
                                dy = (self.flags & 2) != 0 ? -1 : 1;
                            }
                            if (moving) {
                                // Tiles are 35 pixels square. Position is converted to whole
                                // pixels, then to a tile column and row.
                                int tileX = (self.positions[0][0] >> 8) / 35;
                                int tileY = (self.positions[0][1] >> 8) / 35;
                                // Columns outside 0..mapDims[0][2]-1 and rows outside
                                // 2..mapDims[0][3]-1 cannot be entered. The walker turns idle
                                // (aiState 8) and shows its facing animation instead.
                                if (tileX + dx < 0 || tileX + dx >= Cursor.mapDims[0][2] || tileY + dy < 2 || tileY + dy >= Cursor.mapDims[0][3]) {
                                    aiState = 8;
                                    if (aiMode != 0) {
                                        self.animator.setAnimation((self.flags & 2) == 0 ? 63 : 64, -1);
                                    } else {
                                        self.animator.setAnimation(62, -1);
                                    }
                                } else {
                                    // Tiles are 4-bit values packed two per imageData byte, with
                                    // even indexes in the high nibble. Index 7, for example, reads
                                    // the low nibble of byte 3.
                                    int tileIdx = Cursor.tileIndex(0, tileX + dx, tileY + dy);
                                    int tileByte = GameCanvas.imageData[tileIdx >> 1];
                                    if ((tileIdx & 1) == 0) {
                                        tileByte >>= 4;
                                    }
                                    int tile = tileByte & 0xf;
                                    aiState = tile;
                                    // Any tile except 4 is entered. The target row moves one tile
                                    // (8960 is 35 << 8), and the move and its lock last 500 units.
                                    // The marker cursor shows animation 0 on the target tile
                                    // unless the tile is 8.
                                    if (tile != 4) {
                                        self.positions[1][0] += dx * 8960;
                                        self.positions[1][1] += dy * 8960;
                                        int nextTileX = (self.positions[1][0] >> 8) / 35;
                                        int nextTileY = (self.positions[1][1] >> 8) / 35;
                                        self.overlayAnimator.setAnimation(-1, -1);
                                        if (aiState != 8) {
                                            self.lockTime = 500;
                                            self.moveTime = 500;
                                            self.overlayAnimator.setAnimation(0, -1);
                                        } else {
                                            self.lockTime = 500;
                                            self.moveTime = 500;
                                        }
                                        // The camera keeps one tile of margin to the left of the
                                        // destination and one tile past it on the right, using
                                        // whole tiles that fit on screen. With screenWidth 240 (6
                                        // tiles) and destination column 10, camRight is (10 + 2 -
                                        // 6) * 8960. Vertically the top margin is two tiles.
                                        int camLeft = (nextTileX - 1) * 8960;
                                        int camRight = (nextTileX + 2 - GameCanvas.screenWidth / 35) * 8960;
                                        if (camLeft < GameCanvas.focusSprite.positions[0][0]) {
                                            GameCanvas.focusSprite.positions[1][0] = camLeft;
                                        } else if (camRight > GameCanvas.focusSprite.positions[0][0]) {
                                            GameCanvas.focusSprite.positions[1][0] = camRight;
                                        }
                                        int camTop = (nextTileY - 2) * 8960;
                                        int camBottom = (nextTileY + 2 - GameCanvas.screenHeight / 35) * 8960;
                                        if (camTop < GameCanvas.focusSprite.positions[0][1]) {
                                            GameCanvas.focusSprite.positions[1][1] = camTop;
                                        } else if (camBottom > GameCanvas.focusSprite.positions[0][1]) {
                                            GameCanvas.focusSprite.positions[1][1] = camBottom;
                                        }
                                        GameCanvas.focusSprite.clampToMap();
                                        // The camera's travel time scales with distance, so it
                                        // arrives together with the walker: the walker's time
                                        // times camera distance over walker distance. A camera
                                        // move of two tiles against a one-tile step takes twice as
                                        // long.
                                        if (GameCanvas.focusSprite.positions[1][0] != GameCanvas.focusSprite.positions[0][0]
                                                || GameCanvas.focusSprite.positions[1][1] != GameCanvas.focusSprite.positions[0][1]) {
                                            if (self.positions[1][0] != self.positions[0][0]) {
                                                GameCanvas.focusSprite.lockTime = GameCanvas.focusSprite.moveTime = (self.moveTime + GameCanvas.frameDelta)
                                                        * (GameCanvas.focusSprite.positions[1][0] - GameCanvas.focusSprite.positions[0][0])
                                                        / (self.positions[1][0] - self.positions[0][0]);
                                            } else if (self.positions[1][1] != self.positions[0][1]) {
                                                GameCanvas.focusSprite.lockTime = GameCanvas.focusSprite.moveTime = (self.moveTime + GameCanvas.frameDelta)
                                                        * (GameCanvas.focusSprite.positions[1][1] - GameCanvas.focusSprite.positions[0][1])
                                                        / (self.positions[1][1] - self.positions[0][1]);
                                            } else {
                                                GameCanvas.focusSprite.lockTime = GameCanvas.focusSprite.moveTime = self.moveTime + GameCanvas.frameDelta;
                                            }
                                        }
                                    }
                                    // Tile 4 plays a bump animation for the current axis and
                                    // direction with second argument 1, and the walker stays put.
                                    // Other tiles play the matching walk loop.
                                    if (aiState == 4) {
                                        if (aiMode == 0) {
                                            self.animator.setAnimation(55, 1);
                                        } else if ((self.flags & 2) == 0) {
                                            self.animator.setAnimation(56, 1);
                                        } else {
                                            self.animator.setAnimation(66, 1);
                                        }
                                    } else if (aiMode != 0) {
                                        self.animator.setAnimation((self.flags & 2) == 0 ? 59 : 65, -1);
                                    } else {
                                        self.animator.setAnimation(58, -1);
                                    }
                                }
                            } else {
                                aiState = 8;
                                if (aiMode == 0) {
                                    self.animator.setAnimation(62, -1);
                                } else {
                                    self.animator.setAnimation((self.flags & 2) == 0 ? 63 : 64, -1);
                                }
                            }
                        }
                        // Arrival is the frame on which this stepMovement takes moveTime from
                        // positive to 0 or below, so the effects below fire once per move.
                        int prevMoveTime = self.moveTime;
                        self.stepMovement(false);
                        if (self.moveTime <= 0 && prevMoveTime > 0) {
                            self.overlayAnimator.setAnimation(-1, -1);
                            int dirX = 0;
                            int dirY = 0;
                            if (aiMode == 0) {
                                dirX = (self.flags & 1) != 0 ? 1 : -1;
                            } else if (aiMode == 1) {
                                dirY = (self.flags & 2) != 0 ? -1 : 1;
                            }
                            int cellX = (self.positions[1][0] >> 8) / 35;
                            int cellY = (self.positions[1][1] >> 8) / 35;
                            int wallMask = 0;
                            if (aiMode == 0) {
                                // wallMask is the side the walker came in through, with side bits
                                // 1 toward y-1, 2 toward x-1, 4 toward y+1 and 8 toward x+1.
                                // Moving right (dirX 1) gives 1 << 1 = 2, left gives 8, up (dirY
                                // -1) gives 4 and down gives 1.
                                wallMask |= 1 << 2 - dirX;
                            }
                            if (aiMode == 1) {
                                wallMask |= 1 << 1 - dirY;
                            }
                            int maskUp;
                            int maskLeft;
                            int maskAll;
                            // Each neighbour loses its side facing this cell, and each side it had
                            // is returned and removed from this cell as well, together with the
                            // entry side. force writes this cell even when it had no side mask
                            // yet. For example, moving right gives 2, and if the neighbour above
                            // had side 4 it returns 1, so this cell loses sides 1 and 2.
                            markTile(cellX, cellY,
                                    (maskAll = (maskLeft = (maskUp = wallMask | markTile(cellX, cellY - 1, 4, false)) | markTile(cellX - 1, cellY, 8, false))
                                    | markTile(cellX, cellY + 1, 1, false)) | markTile(cellX + 1, cellY, 2, false), true);
                            // Recomputes bits 4..7 of attrData for this cell and its eight
                            // neighbours, keeping the low nibble. Cells and neighbours in rows
                            // 0..2 or off the grid are skipped, and cells whose tileData2 is
                            // outside 1..15 keep an empty high nibble.
                            for (int dxCell = -1; dxCell <= 1; dxCell++) {
                                for (int dyCell = -1; dyCell <= 1; dyCell++) {
                                    int checkX = cellX + dxCell;
                                    int checkY = cellY + dyCell;
                                    int checkXCopy = checkX;
                                    if (checkX < 0 || checkY < 3 || checkXCopy >= Cursor.mapDims[0][2] || checkY >= Cursor.mapDims[0][3]) {
                                        continue;
                                    }
                                    int cellIdx = checkXCopy + checkY * Cursor.mapDims[0][2];
                                    GameCanvas.attrData[cellIdx] &= 0xf;
                                    if (GameCanvas.tileData2[cellIdx] < 1 || GameCanvas.tileData2[cellIdx] >= 16) {
                                        continue;
                                    }
                                    int cellBits = GameCanvas.tileData2[cellIdx] - 1;
                                    // Corner sides 0..3 pair side bits 1+2, 2+4, 4+8 and 8+1, with
                                    // diagonal cells at (-1,-1), (-1,+1), (+1,+1) and (+1,-1). Bit
                                    // side + 4 is set when the cell has neither bit of the pair
                                    // and the diagonal cell is outside 1..15.
                                    for (int side = 0; side < 4; side++) {
                                        if ((cellBits & 1 << side) != 0 || (cellBits & 1 << (side + 1) % 4) != 0) {
                                            continue;
                                        }
                                        int nx = checkXCopy;
                                        int ny = checkY;
                                        if (side < 2) {
                                            nx--;
                                        } else {
                                            nx++;
                                        }
                                        if (side == 0 || side == 3) {
                                            ny--;
                                        } else {
                                            ny++;
                                        }
                                        if (nx < 0 || ny < 3 || nx >= Cursor.mapDims[0][2]
                                                || ny >= Cursor.mapDims[0][3]) {
                                            continue;
                                        }
                                        int nIdx = nx + ny * Cursor.mapDims[0][2];
                                        if (GameCanvas.tileData2[nIdx] < 1 || GameCanvas.tileData2[nIdx] >= 16) {
                                            GameCanvas.attrData[cellIdx] |= 1 << side + 4;
                                        }
                                    }
                                }
                            }
                            // Screen pixel of the cell centre: 35-pixel tiles, plus 17 (half a
                            // tile rounded down), minus the camera's position.
                            int pixX = cellX * 35 - (GameCanvas.focusSprite.positions[0][0] >> 8) + 17;
                            int pixY = cellY * 35 - (GameCanvas.focusSprite.positions[0][1] >> 8) + 17;
                            if (aiState == 6) {
                                GameCanvas.pieceSprite.setSprite(GameCanvas.sprites[19]);
                                GameCanvas.pieceSprite.setAnimation(103, -1);
                                Cursor piece = GameCanvas.pieceSprite;
                                piece.x = pixX;
                                piece.y = pixY;
                                GameCanvas.fadeTimer = 250;
                                // Tile 6 adds the costTable[5] entry for difficulty2 to both
                                // playerStats[6] and statistics[23], once per arrival, and plays
                                // sound 0 at the cell.
                                GameCanvas.playerStats[6] += GameCanvas.costTable[5][GameCanvas.difficulty2];
                                GameCanvas.statistics[23] += GameCanvas.costTable[5][GameCanvas.difficulty2];
                                GameCanvas.playSound(0, -1, false);
                            } else if (aiState == 15) {
                                GameCanvas.statusSprite.setAnimation(0, 1);
                                Cursor status = GameCanvas.statusSprite;
                                status.x = pixX;
                                status.y = pixY;
                                self.animator.setAnimation(67, -1);
                                // Tile 15 blocks new moves until pauseTimer, taken from
                                // cooldownTable[playerStats[0]], has run out.
                                GameCanvas.pauseTimer = GameCanvas.cooldownTable[GameCanvas.playerStats[0]];
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
        }
        // Attached text follows the object. Its y comes from the current frame's offset and
        // height. The timer counts down only while no dialog is open and it is not 20000. Once it
        // is 0 or below, the slot is cleared and textSlot returns to -1.
        if (this.textSlot != -1) {
            if (this.timer > 0) {
                Cursor cur1;
                Cursor cur2;
                int frame = GameCanvas.sprites[this.spriteId].frameIndexAt((cur1 = this.animator).animId, (cur2 = this.animator).frame);
                int frameH = GameCanvas.sprites[this.spriteId].frameHeight(frame);
                int textY = GameCanvas.sprites[this.spriteId].frameOffset(frame) + frameH;
                int textX = this.positions[0][0] - GameCanvas.focusSprite.positions[0][0] >> 8;
                int textBaseY = this.positions[0][1] - GameCanvas.focusSprite.positions[0][1] >> 8;
                GameCanvas.setText(this.textSlot, this.label, textX, textBaseY + textY - frameH, 35, -1, 1, 0);
                GameCanvas.bounds[this.textSlot][2] -= (GameCanvas.bounds[this.textSlot][4] >> 1) + 10;
                if (GameCanvas.activeDialog == -1 && this.timer != 20000) {
                    this.timer -= GameCanvas.frameDelta;
                    return;
                }
            } else {
                this.timer = -1;
                GameCanvas.clearMenuEntry(this.textSlot);
                this.textSlot = -1;
            }
        }
    }

    /**
     * With pass true, steps the per-type cursors of visible objects. Most types skip state 0,
     * state 3 and flag 8, while type 6 skips only state 0. With pass false, it only handles the
     * label cursor and its number.
     */
    final void draw(boolean pass) {
        if (this.subType == 11) {
            return;
        }
        if (pass) {
            switch (this.type) {
                case 1:
                case 11:
                    MapObject self = this;
                    if (self.state != 0 && self.state != 3 && (self.flags & 8) == 0) {
                        int posX = self.positions[0][0];
                        // Walks the ring from the leftmost piece, adding each piece's width to the
                        // screen x. Pieces wholly left of the screen are skipped, except for
                        // subTypes 8 and 9. The walk ends at the first piece that starts past
                        // boundW, and only slots with an animation are stepped.
                        for (int slot = 0; slot < 20; slot++) {
                            int ring = (self.headIndex + slot) % 20;
                            int px = posX >> 8;
                            if (self.subType == 8 || self.subType == 9 || px + self.spawnSlots[ring][1] >= 0) {
                                if (px > boundW) {
                                    return;
                                }
                                Cursor slotAnim;
                                if ((slotAnim = self.slotAnimators[ring]).animId != -1 && self.subType != 11) {
                                    self.slotAnimators[ring].step();
                                }
                            }
                            posX += self.spawnSlots[ring][1] << 8;
                        }
                        return;
                    }
                    break;
                case 2:
                    self = this;
                    if (self.state != 0 && self.state != 3 && (self.flags & 8) == 0) {
                        if (self.overlayAnimator != null) {
                            self.overlayAnimator.step();
                        }
                        self.animator.step();
                        return;
                    }
                    break;
                case 3:
                    self = this;
                    if (self.state != 0 && self.state != 3 && (self.flags & 8) == 0) {
                        self.animator.step();
                        return;
                    }
                    break;
                case 5:
                    self = this;
                    if ((this.flags & 8) == 0 && self.state != 0 && self.state != 3) {
                        self.animator.step();
                        return;
                    }
                    break;
                case 6:
                    self = this;
                    // Type 6 steps whenever it has left state 0, even while flag 8 is set.
                    if (self.state != 0) {
                        self.animator.step();
                    }
                    return;
                case 12:
                    self = this;
                    // The marker overlay is stepped only while it has an animation, which is
                    // between the start of a move and arrival.
                    if (self.state != 0 && (self.flags & 8) == 0) {
                        self.animator.step();
                        Cursor overlay;
                        if ((overlay = self.overlayAnimator).animId != -1) {
                            self.overlayAnimator.step();
                        }
                        break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // Only type 2 objects create labelAnimator. The number drawn is playerStats[23] as decimal
        // text, 5 px above the label cursor, and only while the object's slot is 0 or 1.
        if (this.state == 1 && (this.flags & 8) == 0 && this.labelAnimator != null) {
            this.labelAnimator.step();
            if (this.subType >= 13 && this.subType <= 17 && (GameCanvas.playerStats[17 + this.subType - 13] == 0 || GameCanvas.playerStats[17 + this.subType - 13] == 1)) {
                Sprite font = GameCanvas.fonts[2];
                Graphics screen = GameCanvas.screenGraphics;
                String text = new StringBuffer().append("").append(GameCanvas.playerStats[23]).toString();
                int labelX = this.labelAnimator.x;
                int labelY = this.labelAnimator.y - 5;
                int drawX = labelX;
                String drawText = text;
                Graphics drawGraphics = screen;
                Sprite fontCopy = font;
                fontCopy.drawString(drawGraphics, drawText, drawX, labelY, 33, true);
            }
        }
    }

    /**
     * Places each visible object's cursors at its screen position, which is world position minus
     * the camera's row 0, shifted out of fixed-point. It sets animator mode 2 or 0 from facing and
     * advances the cursors by frameDelta. For strips it also blanks pieces that scrolled away when
     * the object's flags ask for it.
     */
    final void updatePositions() {
        switch (this.type) {
            case 1:
            case 11:
                MapObject self = this;
                if (self.state != 0 && self.state != 3 && (self.flags & 8) == 0) {
                    int posX = self.positions[0][0];
                    for (int slot = 0; slot < 20; slot++) {
                        int ring = (self.headIndex + slot) % 20;
                        int px = posX >> 8;
                        if (self.subType == 8 || self.subType == 9 || px + self.spawnSlots[ring][1] >= 0) {
                            if (px > boundW) {
                                // A piece that starts past the right edge ends the walk. With flag
                                // 0x4000 or 0x80000 it is also blanked to animation -1 before
                                // returning.
                                if ((self.flags & 0x4000) == 0 && (self.flags & 0x80000) == 0) {
                                    return;
                                }
                                self.slotAnimators[ring].setAnimation(-1, -1);
                                self.spawnSlots[ring][0] = -1;
                                return;
                            }
                            Cursor slotAnim;
                            if ((slotAnim = self.slotAnimators[ring]).animId != -1) {
                                // Same gate as fillStrip: subType 8 animates only while
                                // playerStats[12] is 1, subType 9 only while it is 2, and other
                                // subTypes always. Flag 1 selects mode 2 for every piece.
                                if (self.subType == 8 && GameCanvas.playerStats[12] == 1 || self.subType == 9 && GameCanvas.playerStats[12] == 2
                                        || self.subType != 8 && self.subType != 9) {
                                    self.slotAnimators[ring].stepBy(GameCanvas.frameDelta);
                                    if ((self.flags & 1) != 0) {
                                        self.slotAnimators[ring].setMode(2);
                                    } else {
                                        self.slotAnimators[ring].setMode(0);
                                    }
                                }
                                Cursor slotAnim1;
                                // Strip x is already screen-space, so the piece is placed at its
                                // left edge minus its current frame's x offset. y is the strip's
                                // row 0 made camera-relative.
                                int diffX = px - GameCanvas.sprites[self.spriteId].frameOffsetX(GameCanvas.sprites[self.spriteId].frameIndexAt(self.spawnSlots[ring][0], (slotAnim1 = self.slotAnimators[ring]).frame));
                                int diffY = self.positions[0][1] - GameCanvas.focusSprite.positions[0][1] >> 8;
                                Cursor slotAnim2 = self.slotAnimators[ring];
                                int newX = diffX;
                                int newY = diffY;
                                Cursor slotAnim2Copy = slotAnim2;
                                slotAnim2.x = newX;
                                slotAnim2Copy.y = newY;
                                Cursor slotAnim3;
                                // With flag 0x4000 or 0x40000, a piece whose right end has
                                // scrolled past the left edge is blanked. fillStrip's edges still
                                // count its width.
                                if (px + GameCanvas.sprites[self.spriteId].frameWidth(GameCanvas.sprites[self.spriteId].frameIndexAt(self.spawnSlots[ring][0], (slotAnim3 = self.slotAnimators[ring]).frame)) < 0
                                        && ((self.flags & 0x4000) != 0 || (self.flags & 0x40000) != 0)) {
                                    self.slotAnimators[ring].setAnimation(-1, -1);
                                    self.spawnSlots[ring][0] = -1;
                                }
                            }
                        }
                        posX += self.spawnSlots[ring][1] << 8;
                    }
                    return;
                }
                break;
            case 2:
                self = this;
                if (self.state != 0 && self.state != 3 && (self.flags & 8) == 0) {
                    // The main cursor and overlay sit at the object's screen position. The label
                    // sits at the same x, raised by the height of the main cursor's current frame.
                    int posX = self.positions[0][0] - GameCanvas.focusSprite.positions[0][0] >> 8;
                    int posY = self.positions[0][1] - GameCanvas.focusSprite.positions[0][1] >> 8;
                    Cursor anim = self.animator;
                    int posYCopy = posY;
                    int posXCopy = posX;
                    Cursor animCopy = anim;
                    anim.x = posX;
                    animCopy.y = posY;
                    self.animator.stepBy(GameCanvas.frameDelta);
                    if (self.overlayAnimator != null) {
                        Cursor overlay;
                        (overlay = self.overlayAnimator).x = posXCopy;
                        overlay.y = posYCopy;
                        self.overlayAnimator.stepBy(GameCanvas.frameDelta);
                    }
                    if (self.labelAnimator != null) {
                        if (self.labelAnimator.sprite == GameCanvas.sprites[28]) {
                            int frameH = GameCanvas.sprites[self.spriteId].frameHeight(GameCanvas.sprites[self.spriteId].frameIndexAt(self.animator.animId, self.animator.frame));
                            Cursor labelC = self.labelAnimator;
                            int labelYAdj = posY - frameH;
                            Cursor labelCopy = labelC;
                            labelC.x = posXCopy;
                            labelCopy.y = labelYAdj;
                        } else {
                            Cursor labelD;
                            (labelD = self.labelAnimator).x = posXCopy;
                            labelD.y = posYCopy;
                        }
                        self.labelAnimator.stepBy(GameCanvas.frameDelta);
                    }
                    return;
                }
                break;
            case 3:
                self = this;
                if (self.state != 0 && self.state != 3 && (self.flags & 8) == 0) {
                    int camX;
                    // Parallax: the camera x is scaled by speed over the subType 7 object's speed,
                    // except while playerStats[35] is 0. With camera x 1000 px and a speed half
                    // the reference, the object is shifted by only 500 px.
                    if (GameCanvas.playerStats[35] == 0) {
                        camX = GameCanvas.focusSprite.positions[0][0];
                    } else {
                        camX = GameCanvas.focusSprite.positions[0][0] * self.speed / GameCanvas.sprites2[typeToIndex[7]].speed;
                    }
                    // For subTypes 2 and 3, update sets row 0 from tileCoords, and those values
                    // are used as screen coordinates with no camera offset.
                    if (self.subType == 2 || self.subType == 3) {
                        Cursor anim = self.animator;
                        int posX = self.positions[0][0] >> 8;
                        int posY = self.positions[0][1] >> 8;
                        int posXCopy = posX;
                        Cursor animCopy = anim;
                        anim.x = posX;
                        animCopy.y = posY;
                    } else {
                        Cursor anim = self.animator;
                        int posX = self.positions[0][0] - camX >> 8;
                        int posY = self.positions[0][1] - GameCanvas.focusSprite.positions[0][1] >> 8;
                        int posXCopy = posX;
                        Cursor animCopy = anim;
                        anim.x = posX;
                        animCopy.y = posY;
                    }
                    // Flag 0x2000 makes the object face the subType 13 object: mode 2 while that
                    // object is left of it, mode 0 otherwise.
                    if ((self.flags & 0x2000) != 0) {
                        if (GameCanvas.sprites2[typeToIndex[13]].positions[0][0] < self.positions[0][0]) {
                            self.animator.setMode(2);
                        } else {
                            self.animator.setMode(0);
                        }
                    } else if ((self.flags & 1) != 0) {
                        self.animator.setMode(2);
                    } else {
                        self.animator.setMode(0);
                    }
                    self.animator.stepBy(GameCanvas.frameDelta);
                    return;
                }
                break;
            case 5:
                self = this;
                if ((this.flags & 8) == 0 && self.state != 3) {
                    if ((self.flags & 0x2000) != 0) {
                        if (GameCanvas.sprites2[typeToIndex[13]].positions[0][0] < self.positions[0][0]) {
                            self.animator.setMode(2);
                        } else {
                            self.animator.setMode(0);
                        }
                    } else if ((self.flags & 1) != 0) {
                        self.animator.setMode(2);
                    } else {
                        self.animator.setMode(0);
                    }
                    // The object shows animation animId + 1 while the walker stands in a trigger
                    // with the same subType, and returns to animId afterwards.
                    if (activeTrigger == self.subType) {
                        self.animator.setAnimation(self.animId + 1, -1);
                    } else {
                        Cursor animCheck;
                        if ((animCheck = self.animator).animId != self.animId) {
                            self.animator.setAnimation(self.animId, -1);
                        }
                    }
                    Cursor anim = self.animator;
                    int posX = self.positions[0][0] - GameCanvas.focusSprite.positions[0][0] >> 8;
                    int posY = self.positions[0][1] - GameCanvas.focusSprite.positions[0][1] >> 8;
                    int posXCopy = posX;
                    Cursor animCopy = anim;
                    anim.x = posX;
                    animCopy.y = posY;
                    self.animator.stepBy(GameCanvas.frameDelta);
                    return;
                }
                break;
            case 6:
                self = this;
                // Type 6 is positioned and advanced every frame, whatever its state or flag 8.
                int posX = positions[0][0] - GameCanvas.focusSprite.positions[0][0] >> 8;
                int posY = self.positions[0][1] - GameCanvas.focusSprite.positions[0][1] >> 8;
                if ((self.flags & 1) != 0) {
                    self.animator.setMode(2);
                } else {
                    self.animator.setMode(0);
                }
                Cursor anim;
                (anim = self.animator).x = posX;
                anim.y = posY;
                self.animator.stepBy(GameCanvas.frameDelta);
                return;
            case 12:
                self = this;
                if ((this.flags & 8) == 0) {
                    Cursor animator12 = self.animator;
                    int drawX = self.positions[0][0] - GameCanvas.focusSprite.positions[0][0] >> 8;
                    int drawY = self.positions[0][1] - GameCanvas.focusSprite.positions[0][1] >> 8;
                    int drawXCopy = drawX;
                    Cursor animCopy = animator12;
                    animator12.x = drawX;
                    animCopy.y = drawY;
                    // During a move, the marker overlay sits on the destination tile from row 1.
                    if (self.moveTime > 0) {
                        Cursor overlay = self.overlayAnimator;
                        int overlayX = self.positions[1][0] - GameCanvas.focusSprite.positions[0][0] >> 8;
                        int overlayY = self.positions[1][1] - GameCanvas.focusSprite.positions[0][1] >> 8;
                        int overlayXCopy = overlayX;
                        Cursor overlayCopy = overlay;
                        overlay.x = overlayX;
                        overlayCopy.y = overlayY;
                        self.overlayAnimator.stepBy(GameCanvas.frameDelta);
                    }
                    self.animator.stepBy(GameCanvas.frameDelta);
                    if ((self.flags & 1) == 0) {
                        self.animator.setMode(0);
                        return;
                    }
                    self.animator.setMode(2);
                    break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Clamps the target row 1, not row 0, so a camera showing boundW by boundH pixels stays inside
     * the type 8 map rectangle. With origin 0, mapWidth 480 and boundW 240, x is capped at 240 <<
     * 8.
     */
    private void clampToMap() {
        if (mapWidth == 0 || mapHeight == 0) {
            return;
        }
        if (this.positions[1][0] < mapOriginX) {
            this.positions[1][0] = mapOriginX;
        }
        if (this.positions[1][1] < mapOriginY) {
            this.positions[1][1] = mapOriginY;
        }
        if (this.positions[1][0] + (boundW << 8) > mapOriginX + (mapWidth << 8)) {
            this.positions[1][0] = mapOriginX + (mapWidth - boundW << 8);
        }
        if (this.positions[1][1] + (boundH << 8) > mapOriginY + (mapHeight << 8)) {
            this.positions[1][1] = mapOriginY + (mapHeight - boundH << 8);
        }
    }

    /**
     * Adds pieces until the strip covers the screen. While the left edge is right of 0, a piece is
     * prepended at headIndex; otherwise, while the right edge is short of boundW, one is appended
     * at tailIndex. With both edges at 0, boundW 240 and 100-pixel pieces, three appends bring the
     * right edge to 300 px. subType 8 fills only while playerStats[12] is 1, subType 9 only while
     * it is 2.
     */
    private void fillStrip() {
        if (this.subType == 8 && GameCanvas.playerStats[12] == 1 || this.subType == 9 && GameCanvas.playerStats[12] == 2 || this.subType != 8 && this.subType != 9) {
            while (this.positions[0][0] > 0 || this.positions[3][0] < boundW << 8) {
                int previous;
                int slot;
                if (this.positions[0][0] > 0) {
                    previous = this.headIndex;
                    this.headIndex = (this.headIndex - 1 + 20) % 20;
                    slot = this.headIndex;
                } else {
                    previous = this.tailIndex;
                    this.tailIndex = (this.tailIndex + 1) % 20;
                    slot = this.tailIndex;
                }
                // A piece's width is its animation's first-frame width minus 1, plus a random
                // extra in the jitter range when either bound is non-zero. The roll repeats while
                // it equals the neighbour it is added beside, unless spawnJitter is 1 or the piece
                // is blank.
                do {
                    this.spawnSlots[slot][0] = GameCanvas.randomRange(this.animId, this.animId + this.spawnJitter);
                    this.spawnSlots[slot][1] = GameCanvas.sprites[this.spriteId].frameWidth(GameCanvas.sprites[this.spriteId].frameIndexAt(this.spawnSlots[slot][0], 0)) - 1;
                    if (this.jitterMin != 0 || this.jitterMax != 0) {
                        this.spawnSlots[slot][1] += GameCanvas.randomRange(this.jitterMin, this.jitterMax);
                    }
                    // Flag 0x4000 blanks every piece, 0x40000 only pieces added on the left, and
                    // 0x80000 only pieces added on the right. Blank pieces still occupy their
                    // width.
                    if ((this.flags & 0x4000) != 0) {
                        this.spawnSlots[slot][0] = -1;
                    }
                    if ((this.flags & 0x40000) != 0 && this.positions[0][0] > 0) {
                        this.spawnSlots[slot][0] = -1;
                    }
                    if ((this.flags & 0x80000) != 0 && this.positions[0][0] <= 0) {
                        this.spawnSlots[slot][0] = -1;
                    }
                } while (this.spawnJitter != 1 && this.spawnSlots[slot][0] == this.spawnSlots[previous][0] && this.spawnSlots[slot][0] != -1);
                if (this.subType != 11) {
                    this.slotAnimators[slot].setSprite(GameCanvas.sprites[this.spriteId]);
                }
                this.slotAnimators[slot].setAnimation(this.spawnSlots[slot][0], -1);
                // The edge on the side the piece was added moves outward by its width. This ends
                // the loop once both edges are past the screen.
                if (this.positions[0][0] > 0) {
                    this.positions[0][0] -= this.spawnSlots[slot][1] << 8;
                } else {
                    this.positions[3][0] += this.spawnSlots[slot][1] << 8;
                }
            }
            return;
        }
    }

    /**
     * Animations come in pairs indexed by 2 * playerStats[1]. An object with subType 13..17 uses
     * the odd one while its playerStats slot is not -1, so playerStats[1] = 2 gives 5 instead of
     * 4.
     */
    final void selectAnimation() {
        if (this.subType >= 13 && this.subType <= 17) {
            // With both cursors present, a positive scrollBudget and playerStats[34] at 1,
            // animation 13 plays with second argument 1, and the overlay plays 9 + playerStats[1].
            if (this.animator != null && this.overlayAnimator != null && GameCanvas.scrollBudget > 0 && GameCanvas.playerStats[34] == 1) {
                this.animator.setAnimation(13, 1);
                this.overlayAnimator.setAnimation(9 + GameCanvas.playerStats[1], 1);
                return;
            }
            if (GameCanvas.playerStats[17 + this.subType - 13] != -1) {
                this.animator.setAnimation(1 + 2 * GameCanvas.playerStats[1], -1);
                return;
            }
            // While playerStats[34] is 1 and scrollBudget is used up, subType 13 shows 29 +
            // playerStats[1] instead of the even animation.
            if (GameCanvas.playerStats[34] == 1 && GameCanvas.scrollBudget <= 0 && this.subType == 13) {
                this.animator.setAnimation(29 + GameCanvas.playerStats[1], -1);
                return;
            }
            this.animator.setAnimation(0 + 2 * GameCanvas.playerStats[1], -1);
            return;
        }
        if (this.subType == 19) {
            // subType 19 shifts the even animation by playerStats[22].
            int animBase = GameCanvas.playerStats[22];
            this.animator.setAnimation(animBase + 0 + 2 * GameCanvas.playerStats[1], -1);
            return;
        }
        this.animator.setAnimation(0 + 2 * GameCanvas.playerStats[1], -1);
    }

    // Returns the index of the first triangle that contains the point, or -1.
    private static int findBarrier(int x, int y, short[][] polygons, int count) {
        // Coordinates are converted from fixed-point to pixels. A point is inside when the cross
        // product on all three edges is positive. Triangles must therefore list vertices in the
        // order (0,0), (10,0), (0,10), which gives (2,3) the values 30, 50 and 20. Points on an
        // edge give 0 and are outside, and triangles listed in the opposite order never match.
        int px = x >> 8;
        int py = y >> 8;
        for (int polygon = 0; polygon < count; polygon++) {
            int edge;
            for (edge = 0; edge < 6; edge += 2) {
                short x0 = polygons[polygon][edge];
                short y0 = polygons[polygon][edge + 1];
                short x1 = polygons[polygon][(edge + 2) % 6];
                short y1 = polygons[polygon][(edge + 3) % 6];
                if ((x1 - x0) * (py - y1) - (y1 - y0) * (px - x1) <= 0) {
                    break;
                }
            }
            if (edge >= 6) {
                return polygon;
            }
        }
        return -1;
    }

    /**
     * Removes mask from the side bits of cell (x, y) and returns the opposite side if the cell had
     * any of them. Cells hold 1 plus a 4-bit side mask, and 4 maps to 1, 1 to 4, 8 to 2 and 2 to
     * 8. Cells off the grid or in rows 0..2 return 0.
     */
    private static int markTile(int x, int y, int mask, boolean force) {
        int result = 0;
        if (x < 0 || y < 3 || x >= Cursor.mapDims[0][2] || y >= Cursor.mapDims[0][3]) {
            return 0;
        }
        int idx = x + y * Cursor.mapDims[0][2];
        if (GameCanvas.tileData2[idx] > 1 && GameCanvas.tileData2[idx] <= 16) {
            if ((GameCanvas.tileData2[idx] - 1 & mask) != 0) {
                if (mask >= 4) {
                    result = mask >> 2;
                } else {
                    result = mask << 2;
                }
            }
            // For example, a value of 16 with mask 4 becomes 1 + (15 & ~4) = 12 and returns 1.
            GameCanvas.tileData2[idx] = (byte) (1 + (GameCanvas.tileData2[idx] - 1 & ~mask));
        } else if (force && GameCanvas.tileData2[idx] != 1) {
            if (y == 3) {
                mask |= 1;
            }
            GameCanvas.tileData2[idx] = (byte) (1 + (0xf & ~mask));
        }
        return result;
    }

    /**
     * Moves row 0 by one frame's delta in one of four modes: parallax (0x200), counter-scroll
     * (0x10000), frozen (0x20000) or interpolation toward row 1. On arrival at row 1 it settles
     * the flags that watch for arrival. Flag modes 0x200 and 0x10000 need the subType 7 object to
     * exist with a non-zero speed, since they divide by it.
     */
    private void stepMovement(boolean advance) {
        if ((this.flags & 0x200) != 0) {
            // 10240 is 40 << 8, so each unit of playerStats[1] at the reference speed is 40 px per
            // second. With speed equal to the reference, playerStats[1] at 1 and frameDelta 50,
            // speedBase is 512, which is 2 px.
            int speedBase = GameCanvas.playerStats[1] * this.speed * 10240 * GameCanvas.frameDelta / (1000 * GameCanvas.sprites2[typeToIndex[7]].speed);
            // subTypes 1 and 4 ignore playerStats[1] and stand still while a dialog is open,
            // combatTimer is positive or playerStats[32] is not positive.
            if (this.subType == 4 || this.subType == 1) {
                if (GameCanvas.activeDialog == -1 && GameCanvas.combatTimer <= 0 && GameCanvas.playerStats[32] > 0) {
                    speedBase = 1 * this.speed * 10240 * GameCanvas.frameDelta / (1000 * GameCanvas.sprites2[typeToIndex[7]].speed);
                } else {
                    speedBase = 0;
                }
            }
            // Strip positions are screen-space, so the camera's last deltaX is subtracted after
            // scaling by speed over the reference speed. A layer at half the reference speed
            // drifts by half of each camera move.
            int focusDelta = GameCanvas.focusSprite.deltaX * this.speed / GameCanvas.sprites2[typeToIndex[7]].speed;
            int targetX;
            // With advance set and the object already at its target x, the new target is a full
            // screen width away in the direction of net motion, so strips keep scrolling instead
            // of stopping.
            if (advance & this.positions[0][0] == this.positions[1][0]) {
                targetX = this.positions[0][0] + GameCanvas.sign(speedBase - focusDelta) * (GameCanvas.screenWidth << 8);
            } else {
                targetX = this.positions[1][0];
            }
            this.deltaX = GameCanvas.interpolate(1, this.positions[0][0], targetX, this.moveTime, speedBase - focusDelta);
            this.deltaY = 0;
        } else if ((this.flags & 0x10000) != 0) {
            // With playerStats[1] at 1 the speed is (reference - speed) / reference of 40 px per
            // second, and each further unit adds the full reference speed. The camera delta is
            // subtracted unscaled.
            int speedBase = ((GameCanvas.playerStats[1] - 1) * GameCanvas.sprites2[typeToIndex[7]].speed + (GameCanvas.sprites2[typeToIndex[7]].speed - this.speed)) * 10240 * GameCanvas.frameDelta
                    / (1000 * GameCanvas.sprites2[typeToIndex[7]].speed);
            int focusDelta = GameCanvas.focusSprite.deltaX;
            int targetX;
            if (advance & this.positions[0][0] == this.positions[1][0]) {
                targetX = this.positions[0][0] + GameCanvas.sign(speedBase - focusDelta) * (GameCanvas.screenWidth << 8);
            } else {
                targetX = this.positions[1][0];
            }
            this.deltaX = GameCanvas.interpolate(1, this.positions[0][0], targetX, this.moveTime, speedBase - focusDelta);
            this.deltaY = 0;
        } else if ((this.flags & 0x20000) != 0) {
            this.deltaX = 0;
            this.deltaY = 0;
        } else {
            // Interpolation mode: GameCanvas.interpolate with mode 0 gives the step toward row 1
            // for the time left, and only this mode counts moveTime down.
            this.deltaX = GameCanvas.interpolate(0, this.positions[0][0], this.positions[1][0], this.moveTime, 0);
            this.deltaY = GameCanvas.interpolate(0, this.positions[0][1], this.positions[1][1], this.moveTime, 0);
            this.moveTime -= GameCanvas.frameDelta;
        }
        this.positions[0][0] += this.deltaX;
        this.positions[0][1] += this.deltaY;
        // On exact arrival, 0x800 turns into the hide flag 8, 0x400 clears bit 2 of
        // GameCanvas.controlFlags (it stays set while moving), and 0x8000 sets 0x100 in
        // GameCanvas.flags. Each of these fires once because its flag is cleared here.
        if (this.positions[0][0] == this.positions[1][0] && this.positions[0][1] == this.positions[1][1]) {
            if ((this.flags & 0x800) != 0) {
                this.flags |= 8;
                this.flags &= ~0x800;
            }
            if ((this.flags & 0x400) != 0) {
                this.flags &= ~0x400;
                GameCanvas.controlFlags &= ~2;
            }
            if ((this.flags & 0x8000) != 0) {
                this.flags &= ~0x8000;
                GameCanvas.flags |= 0x100;
            }
            this.moveTime = 0;
        } else {
            if ((this.flags & 0x400) != 0) {
                GameCanvas.controlFlags |= 2;
            }
        }
    }

    /**
     * Creates the main cursor once at the current pixel position and starts animId unless it is
     * -1. spriteId 0 leaves the cursor null. Exceptions are caught and their stack trace printed,
     * so the calling state carries on.
     */
    private void ensureAnimator() {
        try {
            if (this.spriteId != 0 && this.animator == null) {
                this.animator = new Cursor(GameCanvas.sprites[this.spriteId], this.positions[0][0] >> 8, this.positions[0][1] >> 8);
                if (this.animId != -1) {
                    this.animator.setAnimation(this.animId, -1);
                }
            }
        } catch (Exception ex) {
            new StringBuffer().append("Exception anim: ").append(this.animator).append("    sprId: ").append(this.spriteId)
                    .append("    animId").append(this.animId);
            ex.printStackTrace();
        }
    }

    /**
     * Draws a white box of w by h pixels centred on (x, y), edged with frames of sprites[19]: 226
     * and 227 along the top and bottom, 229 and 228 along the sides, 230 to 233 at the corners,
     * and 225 at the bottom centre. Nothing is drawn when the box lies wholly off screen.
     */
    static void drawSelection(int x, int y, int w, int h) {
        if (x + (w >> 1) < 0 || x - (w >> 1) > GameCanvas.screenWidth || y + (h >> 1) < 0 || y - (h >> 1) > GameCanvas.screenHeight) {
            return;
        }
        int screenWidth = GameCanvas.screenWidth;
        int screenHeight = GameCanvas.screenHeight;
        GameCanvas.setClipRect(GameCanvas.screenGraphics, 0, 0, screenWidth, screenHeight);
        GameCanvas.screenGraphics.setColor(16777215);
        int top = y - (h >> 1);
        int left = x - (w >> 1);
        GameCanvas.fillRectangle(GameCanvas.screenGraphics, left, top, w, h);
        int frameW = GameCanvas.sprites[19].frameWidth(226);
        int frameH = GameCanvas.sprites[19].frameHeight(226);
        int frameW2 = GameCanvas.sprites[19].frameWidth(229);
        int frameH2 = GameCanvas.sprites[19].frameHeight(229);
        // Clips to the box's width, extended by one edge-frame height above and below, so edge
        // tiles that run past the sides are cut off.
        GameCanvas.setClipRect(GameCanvas.screenGraphics, left, top - frameH, w, h + (frameH << 1));
        int cursorX = left + (frameW >> 1);
        int topY;
        int bottomY;
        // Tiles step by frameW, and the last tile is placed flush with the right edge. Adding x +
        // w then ends the loop. For x 50, w 100 and frameW 20, tiles are drawn at 10, 30, 50, 70
        // and 90.
        do {
            Sprite sprite = GameCanvas.sprites[19];
            Graphics gfx = GameCanvas.screenGraphics;
            topY = top;
            int drawX = cursorX;
            Graphics gfxCopy = gfx;
            Sprite spriteCopy = sprite;
            spriteCopy.drawFrame(gfxCopy, 226, drawX, topY, 0, 0, 0);
            Sprite sprite2 = GameCanvas.sprites[19];
            Graphics gfx2 = GameCanvas.screenGraphics;
            bottomY = y + (h >> 1);
            int drawX2 = cursorX;
            Graphics gfxCopy2 = gfx2;
            Sprite spriteCopy2 = sprite2;
            spriteCopy2.drawFrame(gfxCopy2, 227, drawX2, bottomY, 0, 0, 0);
            if (cursorX + frameW + (frameW >> 1) < x + (w >> 1)) {
                cursorX += frameW;
            } else if (cursorX == x + (w >> 1) - (frameW >> 1)) {
                cursorX += x + w;
            } else {
                cursorX = x + (w >> 1) - (frameW >> 1);
            }
        } while (cursorX + (frameW >> 1) <= x + (w >> 1));
        // Clips to the box's height, extended by one side-frame width left and right, before
        // tiling the sides.
        GameCanvas.setClipRect(GameCanvas.screenGraphics, left - frameW2, topY, w + (frameW2 << 1), h);
        int cursorY = top + (frameH2 >> 1);
        int leftX;
        int rightX;
        do {
            Sprite sprite = GameCanvas.sprites[19];
            Graphics gfx = GameCanvas.screenGraphics;
            int drawY = cursorY;
            leftX = left;
            Graphics gfxCopy = gfx;
            Sprite spriteCopy = sprite;
            spriteCopy.drawFrame(gfxCopy, 229, leftX, drawY, 0, 0, 0);
            Sprite sprite2 = GameCanvas.sprites[19];
            Graphics gfx2 = GameCanvas.screenGraphics;
            int drawY2 = cursorY;
            rightX = x + (w >> 1);
            Graphics gfxCopy2 = gfx2;
            Sprite spriteCopy2 = sprite2;
            spriteCopy2.drawFrame(gfxCopy2, 228, rightX, drawY2, 0, 0, 0);
            // Same tiling as the top and bottom edges, stepping by frameH2 down to a last tile
            // flush with the bottom.
            if (cursorY + frameH2 + (frameH2 >> 1) < bottomY) {
                cursorY += frameH2;
            } else if (cursorY == bottomY - (frameH2 >> 1)) {
                cursorY += y + h;
            } else {
                cursorY = bottomY - (frameH2 >> 1);
            }
        } while (cursorY + (frameH2 >> 1) <= bottomY);
        int screenWidth2 = GameCanvas.screenWidth;
        int screenHeight2 = GameCanvas.screenHeight;
        GameCanvas.setClipRect(GameCanvas.screenGraphics, 0, 0, screenWidth2, screenHeight2);
        Sprite sprite = GameCanvas.sprites[19];
        Graphics gfx = GameCanvas.screenGraphics;
        int drawY3 = top;
        int drawX3 = left;
        Graphics gfxCopy = gfx;
        Sprite spriteCopy = sprite;
        // Corners are drawn with the full-screen clip. leftX, topY, rightX and bottomY still hold
        // the box's left, top, right and bottom from the tiling loops.
        spriteCopy.drawFrame(gfxCopy, 230, leftX, topY, 0, 0, 0);
        Sprite sprite2 = GameCanvas.sprites[19];
        Graphics gfx2 = GameCanvas.screenGraphics;
        int rightXCopy = rightX;
        Graphics gfxCopy2 = gfx2;
        Sprite spriteCopy2 = sprite2;
        spriteCopy2.drawFrame(gfxCopy2, 231, rightX, drawY3, 0, 0, 0);
        Sprite sprite3 = GameCanvas.sprites[19];
        Graphics gfx3 = GameCanvas.screenGraphics;
        int bottomYCopy = bottomY;
        Graphics gfxCopy3 = gfx3;
        Sprite spriteCopy3 = sprite3;
        spriteCopy3.drawFrame(gfxCopy3, 232, drawX3, bottomY, 0, 0, 0);
        Sprite sprite4 = GameCanvas.sprites[19];
        Graphics gfx4 = GameCanvas.screenGraphics;
        int bottomYCopy2 = bottomYCopy;
        Graphics gfxCopy4 = gfx4;
        Sprite spriteCopy4 = sprite4;
        spriteCopy4.drawFrame(gfxCopy4, 233, rightXCopy, bottomYCopy2, 0, 0, 0);
        Sprite sprite5 = GameCanvas.sprites[19];
        Graphics gfx5 = GameCanvas.screenGraphics;
        Sprite spriteCopy5 = sprite5;
        spriteCopy5.drawFrame(gfx5, 225, x, bottomYCopy2, 0, 0, 0);
    }
}
