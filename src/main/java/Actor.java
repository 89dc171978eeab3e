// ═══════════════════════════════════════════════════════════════
// LEVEL ACTOR
// ═══════════════════════════════════════════════════════════════

public final class Actor {
   /**
    * Chooses the update and draw branch and indexes the constructor's field-mask table, so only
    * values 0 to 5 are handled.
    */
   int kind;         // actor category
   int index;   // index in GameState.actors, assigned at creation
   /**
    * Holds -1 when the kind's field mask lacks bit 64. Walkers use typeId - 8 as the row in
    * GameState.bonusCounts, and other kinds use typeId directly as the slot in GameState.keyMap or
    * GameState.slots.
    */
   int typeId;   // variant type
   /**
    * Set by updateSpecial to a GameState.slots position from 1 to 8, or to 0 when no actor
    * qualifies.
    */
   int target;   // target index
   int phase;
   int scriptId;   // script id read from level data, matched by the tracks
   /**
    * The meaning depends on the kind. For walkers and floating actors, state 8 returns before any
    * positioning or animation.
    */
   int state;       // update state
   /**
    * update lowers this by one each tick. While it is positive, drawSprite, drawAlt and
    * drawWithEffect also paint the overlay. rollStatusEffect sets it to Integer.MAX_VALUE so the
    * overlay stays up until the value is reset to 0.
    */
   int cooldown;     // FX show timer
   /**
    * Other bits read here: 16 ties movement to the lead actor at GameState.keyMap[5], 32 freezes
    * chooseAnimation, 1 mirrors kind 3, and 64 and 128 pick the overlay of kind 4.
    */
   int flags;     // behaviour flags (8 = hidden)
   /**
    * Indexes GameState.sprites2 and the resource table; 0 means no sprite is built.
    */
   int animId;     // sprite ID
   /**
    * Built lazily in update or loadDeferredSheet once the sheet and its frame table exist, so it
    * can stay null for some ticks after creation.
    */
   Sprite sprite;
   /**
    * Created only in state 0 of walkers and special actors; other kinds keep it null.
    */
   Sprite overlay;
   /**
    * Holds -1 when absent or stored as 0xFF. For trails it is the lowest frame picked; for kind 3
    * it is also the fallback glyph drawn without an animation.
    */
   int baseFrame;        // base frame
   int actionAnim;      // anim table ID
   /**
    * Fixed point with 8 fractional bits. Row 0 is the current position, row 2 the target that
    * moveTowardTarget heads for, row 3 the spawn point restored by walker state 9, and row 1 the
    * cached draw x of kind 3.
    */
   int[][] positions =
      new int[4][2];  // actor positions
   /**
    * Holds the same value as index when created.
    */
   int savedValue;     // persisted value
   /**
    * Stored as the level byte times 4. Trails add speed * GameState.stats[7] to x each moving
    * tick, and drawTrail divides by the lead actor's speed to get the parallax ratio.
    */
   int speed;         // movement speed
   /**
    * Bit number GameState.rowCount must be set for a trail to update, draw or request its sheet.
    */
   int activeMask;   // active-level bitmask
   int reservedA;  // unused
   int reservedB;  // unused
   /**
    * Each of the 30 entries is [frame or -1 for a gap, pixels to advance before the next entry].
    */
   int[][] trail;             // ring of [frame, spacing] entries
   /**
    * Index of the first entry drawn. Each regeneration moves it back by the step, so the entry
    * that was drawn last is reused as the new first one.
    */
   int ringIndex;      // ring start index in trail
   /**
    * Trail frames come from Util.random(baseFrame, baseFrame + range); a range of 1 turns off the
    * repeat check.
    */
   int range;     // number of frames to pick from
   /**
    * Added to positions[0] per moveTowardTarget call, in the same 8-bit fixed point.
    */
   int velocityX;        // X velocity
   int velocityY;        // Y velocity
   int next;        // next actor index in GameState's list, -1 at the tail
   int prev;        // previous actor index, -1 at the head
   int priority;    // list order for GameState.addActor; equal values keep load order
   // Tile map of stages 1, 2, 4 and 6: the bounds are the map in pixels, set by GameState after
   // loading it, and mapWidth by mapHeight is the view the map is drawn into.
   static int boundsX;
   static int boundsY;
   static int boundsWidth;
   static int boundsHeight;
   static int mapWidth = Util.screenWidth;
   static int mapHeight = Util.screenHeight;
   static int playerIndex;   // actors index of the tile game's player

   // ─── construction from level data ───────────────────────────────
   Actor(byte[] data) {
      // The byte for each kind says which optional fields follow in the level data; kind must be 0
      // to 5 or this lookup throws.
      int[] fieldMasks = {0x76, 0x49, 0x71, 0x03, 0x43, 0x49};
      // Masked with 255 so the byte reads as 0 to 255 rather than a signed value.
      kind = data[GameState.recordPos++] & 255;
      // Util.readShort is given the position explicitly, so recordPos is advanced by hand after
      // every two-byte read.
      scriptId = Util.readShort(data, GameState.recordPos);
      GameState.recordPos += 2;
      // Example: kind 3 has mask 0x03, so only actionAnim and baseFrame follow, and the record is
      // 1 + 2 + 2 + 2 + 1 + 2 = 10 bytes. Kind 0 has mask 0x76, which adds typeId, baseFrame,
      // range, speed and activeMask, for 13 bytes.
      int fieldMask = fieldMasks[kind];
      // The current, target and spawn rows all start at the same point, so moveTowardTarget sees
      // the actor at rest. A level x of 100 becomes 25600.
      this.positions[0][0] = this.positions[3][0] =
         this.positions[2][0] = Util.readShort(data, GameState.recordPos) << 8;
      GameState.recordPos += 2;
      this.positions[0][1] = this.positions[3][1] =
         this.positions[2][1] = Util.readShort(data, GameState.recordPos) << 8;
      GameState.recordPos += 2;
      // Bit 64 means a typeId byte follows. The typeId must be read before animId because the
      // record stores it first.
      if ((fieldMask & 64) != 0) {
         this.typeId = data[GameState.recordPos++] & 255;
      } else {
         this.typeId = -1;
      }

      // Every record carries animId, whatever the mask.
      this.animId = data[GameState.recordPos++] & 255;
      // Kind 4 with typeId 0 takes its x from GameState.pendingX instead of the level data.
      if (kind == 4 && this.typeId == 0 && GameState.pendingX != -1) {
         this.positions[0][0] = GameState.pendingX << 8;
      }

      if ((fieldMask & 1) != 0) {
         this.actionAnim = data[GameState.recordPos++] & 255;
      }

      // A missing byte and the value 0xFF both map to -1, which later code treats as no action
      // animation.
      if ((fieldMask & 1) == 0 || this.actionAnim == 0xFF) {
         this.actionAnim = -1;
      }

      if ((fieldMask & 2) != 0) {
         this.baseFrame = data[GameState.recordPos++] & 255;
      }

      // As with actionAnim, a missing byte or 0xFF gives -1.
      if ((fieldMask & 2) == 0 || this.baseFrame == 0xFF) {
         this.baseFrame = -1;
      }

      if ((fieldMask & 4) != 0) {
         this.range = data[GameState.recordPos++] & 255;
      }

      if ((fieldMask & 8) != 0) {
         this.flags = data[GameState.recordPos++] & 255;
      }

      if ((fieldMask & 16) != 0) {
         // Shifted left by 2, so a level byte of 3 gives speed 12.
         this.speed = (data[GameState.recordPos++] & 255) << 2;
      }

      if ((fieldMask & 32) != 0) {
         this.activeMask = data[GameState.recordPos++] & 255;
      }

      // Swaps the sheet from 5 to 67 before the sheet is requested. baseFrame + 2 selects the
      // GameState.bonusCounts row.
      if (GameState.difficulty4 == 3 && this.animId == 5 && GameState.bonusCounts[2 + this.baseFrame][2] == 1) {
         this.animId = 67;
      }

      // An actor whose counter already has status 6 starts hidden.
      if (GameState.difficulty4 == 4 && this.actionAnim >= 0 && this.baseFrame >= 0 && GameState.bonusCounts[this.baseFrame][1] == 6) {
         this.flags |= 8;
      }

      // Runs before the actor joins the list, so sheets that are not deferred are already marked
      // when the first update runs.
      this.requestSheet();
      // The load count at creation becomes the slot number written into GameState.keyMap and
      // GameState.slots.
      this.savedValue = this.index = GameState.actorCount;
      this.phase = 0;
      GameState.addActor(this);
      // Kind 5 belongs to the tile maps: typeId 0 is the view's top-left corner that the maps are
      // drawn from (GameState.hero), typeId 1 the tile game's player.
      if (kind == 5 && this.typeId == 0) {
         // updateTile later overwrites the hero's position each tick with the clamped view corner.
         GameState.hero = this;
      } else if (kind == 5 && this.typeId == 1) {
         playerIndex = this.index;
      }
   }

   // ─── sprite request (some sheets are requested later on demand) ──
   final void requestSheet() {
      // Marks this actor's sheet for loading with GameState.setResourceState unless the kind or
      // animId defers it. Trails whose active bit is clear for the current row never request one.
      if (this.kind == 0 && (this.activeMask & 1 << GameState.rowCount) == 0) {
         return;
      } else if (this.kind == 2 && (GameState.currentLevel != 4 && GameState.currentLevel != 3 && this.animId == 36
            || GameState.currentLevel != 5 && this.animId == 38
            || GameState.currentLevel != 19 && GameState.currentLevel != 6 && this.animId == 53
            || GameState.currentLevel != 24 && GameState.currentLevel != 25 && this.animId == 64
            || GameState.currentLevel != 7 && GameState.currentLevel != 10 && GameState.currentLevel != 11 && this.animId == 78)) {
         return;
      } else if (this.animId == 54) {
         return;
      } else if (this.animId == 26) {
         return;
      } else if (this.animId == 30) {
         return;
      } else if (this.animId == 28) {
         return;
      } else if (this.animId == 66) {
         return;
      } else if (this.animId == 66) {
         return;
      } else if (this.animId == 36) {
         return;
      } else if (this.animId == 72) {
         return;
      } else if (this.animId == 70) {
         return;
      } else if (this.animId == 71) {
         return;
      } else {
         // Only marks the sheet. The deferred path also calls GameState.syncResources, but this
         // one does not.
         GameState.setResourceState(this.animId, 1, 0, 1);
      }
   }

   // Loads a deferred sprite sheet once the actor is forced or visible.
   private boolean loadDeferredSheet(boolean force) {
      // animId 30 always loads when GameState.difficulty4 is 4 or 5, visible or not.
      if (this.animId == 30 && (GameState.difficulty4 == 4 || GameState.difficulty4 == 5)) {
         force = true;
      }

      // Loads only when the sheet is still missing and either force is set or the actor is in an
      // active state (not 0, 7 or 8) and on screen. It returns true only for the listed animIds.
      if (GameState.sprites2[this.animId] == null && (force || this.state != 0 && this.state != 8 && this.state != 7 && this.isOnScreen())) {
         switch (this.animId) {
         case 26:
         case 27:
         case 28:
         case 30:
         case 36:
         case 54:
         case 66:
         case 70:
         case 71:
         case 72:
            GameState.setResourceState(this.animId, 1, 0, 1);
            // Syncing right after marking lets the sprite be built on the same tick.
            GameState.syncResources();
            // Builds the sprite at the current pixel position only if none exists yet and the
            // sheet has a frame table.
            if (this.animId != 0 && this.sprite == null && GameState.sprites2[this.animId] != null
                  && GameState.sprites2[this.animId].frameTable != null) {
               this.sprite = new Sprite(GameState.sprites2[this.animId], this.positions[0][0] >> 8, this.positions[0][1] >> 8);
               if (this.actionAnim != -1) {
                  this.sprite.setAnimation(this.actionAnim, -1);
               }
            }
            return true;
         }
      }

      return false;
   }

   /**
    * Marks and syncs sheet anim, then builds a new sprite from GameState.sprites2[animId] at the
    * current pixel position, replacing any existing one. That sheet must be present by then.
    */
   final void loadSheet(int anim) {
      GameState.setResourceState(anim, 1, 0, 1);
      GameState.syncResources();
      this.sprite = new Sprite(GameState.sprites2[this.animId], this.positions[0][0] >> 8, this.positions[0][1] >> 8);
   }

   // ─── per-tick update dispatch ─────────────────────────────────────
   final void update() {
      // Tries the deferred load first so the sprite check below can succeed on the same tick.
      this.loadDeferredSheet(false);
      // Builds the sprite once, for sheets loaded by requestSheet; animId 0 never gets a sprite.
      if (this.animId != 0 && this.sprite == null && GameState.sprites2[this.animId] != null
            && GameState.sprites2[this.animId].frameTable != null) {
         this.sprite = new Sprite(GameState.sprites2[this.animId], this.positions[0][0] >> 8, this.positions[0][1] >> 8);
         if (this.actionAnim != -1) {
            this.sprite.setAnimation(this.actionAnim, -1);
         }
      }

      // Kinds outside 0 to 5 skip updating but still count down cooldown.
      switch (this.kind) {
      case 0:
         this.updateTrail();
         break;
      case 1:
         this.updateWalk();
         break;
      case 2:
         this.updateFloating();
         break;
      case 3:
         this.updateFollow();
         break;
      case 4:
         this.updateSpecial();
         break;
      case 5:
         this.updateTile();
      }

      // Decrements after the kind update, so an overlay timer set to 10 during this tick reads 9
      // when drawn.
      if (this.cooldown > 0) {
         --this.cooldown;
      }

   }

   // ─── render dispatcher ────────────────────────────────────────────
   final void draw() {
      // Flag 8 hides every kind, whatever its draw method.
      if ((this.flags & 8) != 0) {
         return;
      }

      // Kinds 2 and 5 use drawWithEffect, which allows a null sprite or overlay. drawSprite and
      // drawAlt paint both without null checks.
      switch (this.kind) {
      case 0:
         this.drawTrail();
         break;
      case 1:
         this.drawSprite();
         break;
      case 2:
         this.drawWithEffect();
         break;
      case 3:
         this.drawStatic();
         break;
      case 4:
         this.drawAlt();
         break;
      case 5:
         this.drawWithEffect();
      }

   }

   // ─── trail generation ────────────────────────────────────────────
   private void updateTrail() {
      // Inactive rows neither scroll nor regenerate the trail.
      if ((this.activeMask & 1 << GameState.rowCount) == 0) {
         return;
      }
      int start;
      // Scrolls with the world while moving, scaled by GameState.stats[7].
      if (this.state != 0 && (GameState.phase2 == 3 || GameState.phase2 == 5 && GameState.counters[5] != 0 || (this.flags & 16) != 0)) {
         this.positions[0][0] += this.speed * GameState.stats[7];
      }

      // Once x is positive, the left end of the trail has come into view, so state 1 prepends new
      // entries. Each new entry pushes x back left by its spacing. typeId 1 is never regenerated.
      if (this.state != 0 && this.positions[0][0] > 0 && this.typeId != 1) {
         this.state = 1;
      }

      switch (this.state) {
      case 0:
         // State 0 registers the trail in GameState.keyMap and falls into case 1 with state still
         // 0, so all 30 entries are filled.
         GameState.keyMap[this.typeId] = (byte) this.index;
         if (this.trail == null) {
            this.trail = new int[30][2];
         }

         // Non-typeId-1 trails start from x 0; subtracting the first spacing below makes x 0 or
         // less, which holds regeneration off until the trail scrolls.
         if (this.typeId != 1) {
            this.positions[0][0] = 0;
         }
      case 1:
         start = 0;
         int end = 30;
         int step = 1;
         // In state 1 only the step new slots just before the old ringIndex are rewritten.
         if (this.state == 1) {
            // For typeId 6 with animId 34, a Util.random(1, 101) roll below 20 makes a three-slot
            // step filled with frame 8.
            if (this.typeId == 6 && this.animId == 34 && Util.random(1, 101) < 20) {
               step = 3;
            }

            // Example: ringIndex 0 and step 1 give 29, and slot 29 becomes the first entry drawn.
            this.ringIndex = (this.ringIndex - step + 30) % 30;
            start = this.ringIndex;
            end = this.ringIndex + step;
         }

         for (int pos = start; pos < end; ++pos) {
            // pos can reach 31 when ringIndex is 29 and the step is 3, so it is wrapped into 0 to
            // 29.
            int slot = (pos + 30) % 30;
            // typeIds 4, 6 and 7 produce gaps until GameState.stats[5] reaches 20; all other types
            // always get a frame.
            if (this.typeId != 6 && this.typeId != 7 && this.typeId != 4 || GameState.stats[5] >= 20) {
               if (step != 3) {
                  this.trail[slot][0] = Util.random(this.baseFrame, this.baseFrame + this.range);
                  int next = this.trail[(slot + 1) % 30][0];
                  // avoid repeating the neighbouring frame
                  if (this.range != 1 && this.trail[slot][0] == next) {
                     // Example: baseFrame 4, range 3 and a neighbour of 5 give (5 - 4 + 1) % 3 + 4
                     // = 6.
                     this.trail[slot][0] = (next - this.baseFrame + 1) % this.range + this.baseFrame;
                  }
               } else {
                  this.trail[slot][0] = 8;
               }
            } else {
               // -1 marks a gap slot. This happens for typeIds 4, 6 and 7 until GameState.stats[5]
               // reaches 20.
               this.trail[slot][0] = -1;
            }

            if (this.trail[slot][0] != -1) {
               // The spacing starts as the frame's width, so entries touch edge to edge; a gap
               // keeps the spacing left in its slot.
               this.trail[slot][1] = GameState.sprites2[this.animId].getBoundX(this.trail[slot][0]);
            }

            // Types 4, 6 and 7 add random extra spacing; the three-slot step of type 6 instead
            // pulls its entries 40 to 60 pixels closer.
            if (this.typeId == 6) {
               if (step != 3) {
                  this.trail[slot][1] += Util.random(120, 480);
               } else {
                  this.trail[slot][1] -= Util.random(40, 60);
               }
            } else if (this.typeId == 7) {
               this.trail[slot][1] += Util.random(200, 480);
            } else if (this.typeId == 4) {
               this.trail[slot][1] += Util.random(10, 120);
            }

            // In state 1 every new entry shifts x left by its spacing; in state 0 only the first
            // entry does, since the rest lie to its right.
            if (this.typeId != 1 && (this.state == 1 || this.state == 0 && pos == start)) {
               this.positions[0][0] -= this.trail[slot][1] << 8;
            }
         }

         // State 2 waits until the scroll above makes x positive again.
         this.state = 2;
         break;
      default:
         break;
      }

   }

   // ─── walker state machine ────────────────────────────────────────
   private void updateWalk() {
      // typeId - 8 indexes GameState.bonusCounts, so walkers need typeId 8 or more. A counter status of 6
      // hides the actor and parks it in state 8.
      if (GameState.bonusCounts[this.typeId - 8][1] == 6 && (this.flags & 8) == 0) {
         // Parks the walker hidden and registers it, so it can still be found through
         // GameState.keyMap while status 6 lasts.
         this.state = 8;
         this.flags |= 8;
         GameState.keyMap[this.typeId] = (byte) this.index;
      }

      switch (this.state) {
      case 0:
         // Registers the walker and creates its overlay before the first status effect can place
         // anything on it.
         GameState.keyMap[this.typeId] = (byte) this.index;
         this.overlay = new Sprite();
         // typeId 13 starts hidden while GameState.vars[4] is 0.
         if (this.typeId == 13 && GameState.vars[4] == 0) {
            this.flags |= 8;
         }

         if ((this.flags & 8) != 0) {
            this.state = 8;
         } else {
            // Falls into case 1 and breaks, so positioning below already runs on this first tick.
            this.state = 2;
         }
      case 1:
      case 6:
      default:
         break;
      case 5:
         // A dialog choice holds the walker here with the pose it previews in actionAnim.
         if (this.actionAnim >= 0) {
            this.sprite.setAnimation(this.actionAnim, -1);
         }
         break;
      case 4:
         // Starts animation 11 once and fires the effect; any exception from GameState.startEffect
         // is caught so the walker still finishes its exit.
         if (this.sprite.animation != 11) {
            this.sprite.setAnimation(11, 1);

            try {
               GameState.startEffect(1, -1, 1, 100, 15);
            } catch (Exception ignored) {
            }
         }

         // When the exit animation ends, state 7 hides the walker on the next tick.
         if (this.sprite.isFinished()) {
            this.state = 7;
         }
         break;
      case 7:
         this.flags |= 8;
         // Status 6 marks the walker as gone in its counter; updateHealth and rollStatusEffect
         // then skip it.
         GameState.bonusCounts[this.typeId - 8][1] = 6;
         this.state = 8;
         // GameState.stats[9] counts the live walkers with typeIds 8 to 12. Case 10 adds one back.
         if (this.typeId >= 8 && this.typeId <= 12) {
            --GameState.stats[9];
         }

      // Returns before positioning, so parked walkers keep their last screen position and
      // animation.
      case 8:
         return;
      case 2:
         this.chooseAnimation();
         // Idle walkers start moving when GameState.phase2 becomes 3.
         if (GameState.phase2 == 3) {
            this.state = 3;
         }
         break;
      case 3:
         this.moveTowardTarget();
         this.chooseAnimation();
         // A moving walker goes idle in phases 1 and 4 once its x reaches the target; y is not
         // checked.
         if ((GameState.phase2 == 1 || GameState.phase2 == 4) && this.positions[0][0] == this.positions[2][0]) {
            this.state = 2;
         }

         // Sets bit 2 of GameState.inputLatch while a flag-16 walker is still travelling,
         // GameState.hoverSlot is set and GameState.hitCount is 1. updateFloating applies the same
         // rule.
         if (GameState.hoverSlot != -1 && (this.flags & 16) != 0 && (this.positions[2][0] != this.positions[0][0]
               || this.positions[2][1] != this.positions[0][1]) && GameState.hitCount == 1) {
            GameState.inputLatch |= 2;
         }
         break;
      case 9:
         // Clears flag 8 (-9 is every bit but 8), restores x from the spawn row and moves again
         // with no overlay.
         this.flags &= -9;
         this.state = 3;
         this.positions[0][0] = this.positions[3][0];
         this.cooldown = 0;
         break;
      case 10:
         if (this.typeId >= 8 && this.typeId <= 12) {
            ++GameState.stats[9];
         }

         this.flags &= -9;
         // Resets the status to 0, the value chooseAnimation and rollStatusEffect treat as
         // healthy.
         GameState.bonusCounts[this.typeId - 8][1] = 0;
         this.state = 2;
      }

      // Converts to screen pixels. When GameState.direction is -1 the view is mirrored and x is measured
      // from the right edge.
      int screenX = this.positions[0][0] - GameState.scrollX >> 8;
      if (GameState.direction == -1) {
         // Example: with a screen 240 wide, pixel x 40 is drawn at 200.
         screenX = Util.screenWidth - screenX;
      }

      int screenY = this.positions[0][1] - GameState.scrollY >> 8;
      int offsetY = 0;
      // Places the overlay above the current frame by that frame's height.
      if (this.cooldown > 0) {
         offsetY = GameState.sprites2[this.animId]
               .getBoundY(GameState.sprites2[this.animId].getAnimFrame(this.sprite.animation, this.sprite.frame));
         this.overlay.x = screenX;
         this.overlay.y = screenY - offsetY;
         this.overlay.update(Util.frameTime);
         // The overlay is dropped as soon as the counter's status is cleared elsewhere.
         if (GameState.bonusCounts[this.typeId - 8][1] == 0) {
            this.cooldown = 0;
         }
      }

      this.sprite.x = screenX;
      this.sprite.y = screenY;
      if (GameState.direction == -1) {
         // Transform 2 mirrors the sprite to match the flipped view.
         this.sprite.setTransform(2);
      } else {
         this.sprite.setTransform(0);
      }

      // Walker types 10 to 12 in animations 0 to 7 get an extra frame step when Util.random(0,
      // 100) is below 5, so they sometimes run ahead.
      if (this.sprite.animation >= 0 && this.sprite.animation <= 7 && (this.typeId == 10 || this.typeId == 11 || this.typeId == 12)
            && Util.random(0, 100) < 5) {
         this.sprite.update(Util.frameTime);
      }

      this.sprite.update(Util.frameTime);
   }

   private void moveTowardTarget() {
      // Does nothing once both axes have reached the target.
      if (this.positions[2][0] != this.positions[0][0] || this.positions[2][1] != this.positions[0][1]) {
         if ((this.flags & 16) != 0) {
            // Flag 16 moves only horizontally, at the lead actor's speed times GameState.stats[7],
            // in the sign of the remaining distance.
            this.velocityX = GameState.sign(this.positions[2][0] - this.positions[0][0]) * GameState.actors[GameState.keyMap[5]].speed * GameState.stats[7];
            this.velocityY = 0;
         }

         // step toward the target, snapping to it when the step would overshoot
         if ((this.positions[2][0] - this.positions[0][0] ^ this.positions[2][0] - this.positions[0][0] - this.velocityX) >= 0) {
            this.positions[0][0] += this.velocityX;
         } else {
            this.positions[0][0] = this.positions[2][0];
         }

         if ((this.positions[2][1] - this.positions[0][1] ^ this.positions[2][1] - this.positions[0][1] - this.velocityY) >= 0) {
            this.positions[0][1] += this.velocityY;
         } else {
            this.positions[0][1] = this.positions[2][1];
         }

      }
   }

   private void chooseAnimation() {
      // Flag 32 keeps whatever animation is already set.
      if ((this.flags & 32) == 0) {
         int pose = GameState.stats[7];
         int altPose = GameState.stats[8];
         // A moving actor uses GameState.stats[8] when it is larger than stats[7].
         if (pose < altPose && this.positions[0][0] != this.positions[2][0]) {
            pose = altPose;
         }

         // Walker types up to 13 pick from pairs. Example: pose 2 gives 4 when the counter is
         // above 50 with status 0, and 5 otherwise; phase 2 uses 9 or 10 instead.
         if (this.typeId <= 13) {
            if (GameState.bonusCounts[6][1] == 1) {
               this.sprite.setAnimation(0, -1);
               return;
            }

            if ((GameState.difficulty == 3 || GameState.difficulty == 5) && pose != 0) {
               this.sprite.setAnimation(8, -1);
               return;
            }

            if (GameState.bonusCounts[this.typeId - 8][0] > 50 && GameState.bonusCounts[this.typeId - 8][1] == 0) {
               if (GameState.phase2 == 2) {
                  if (GameState.bonusCounts[6][1] == 1) {
                     this.sprite.setAnimation(0, -1);
                     return;
                  } else {
                     this.sprite.setAnimation(9, -1);
                     return;
                  }
               } else {
                  this.sprite.setAnimation(0 + pose * 2, -1);
               }
            } else if (GameState.phase2 == 2) {
               this.sprite.setAnimation(10, -1);
            } else {
               this.sprite.setAnimation(1 + pose * 2, -1);
            }
            return;
         } else if (this.typeId == 14) {
            if (GameState.bonusCounts[this.typeId - 8][1] != 0) {
               if (GameState.bonusCounts[this.typeId - 8][1] == 1) {
                  this.sprite.setAnimation(4, -1);
               } else if (GameState.bonusCounts[this.typeId - 8][1] == 2) {
                  this.sprite.setAnimation(7, -1);
               }

               return;
            }
         } else if (this.typeId != 15 && this.typeId != 16) {
            return;
         } else if ((GameState.difficulty == 3 || GameState.difficulty == 5) && pose != 0) {
            this.sprite.setAnimation(4, -1);
            return;
         }

         // typeIds 14 to 16 play the animation numbered after the pose.
         this.sprite.setAnimation(0 + pose, -1);
      }
   }

   private void updateFloating() {
      // When something outside clears flag 8 on a parked actor, it resumes in state 6.
      if ((this.flags & 8) == 0 && this.state == 8) {
         this.state = 6;
      }

      // Registers only while the GameState.keyMap entry is 0.
      if (GameState.keyMap[this.typeId] == 0) {
         GameState.keyMap[this.typeId] = (byte) this.index;
      }

      switch (this.state) {
      case 0:
         // Floating actors start hidden and parked until state 5 or an outside flag change reveals
         // them.
         this.flags |= 8;
         this.state = 8;
         return;
      case 5:
         this.flags &= -9;
         this.state = 6;
         break;
      case 6:
         // The deferred sheet can only load in state 6, since parked states return above.
         this.loadDeferredSheet(false);
         this.moveTowardTarget();
         break;
      case 7:
         this.flags |= 8;
         this.state = 8;
      case 8:
         return;
      }

      if (GameState.hoverSlot != -1 && (this.flags & 16) != 0 && (this.positions[2][0] != this.positions[0][0]
            || this.positions[2][1] != this.positions[0][1]) && GameState.hitCount == 1) {
         GameState.inputLatch |= 2;
      }

      int screenX = this.positions[0][0] - GameState.scrollX >> 8;
      int screenY = this.positions[0][1] - GameState.scrollY >> 8;
      if (GameState.direction == -1) {
         screenX = Util.screenWidth - screenX;
      }

      // typeId 22 switches to animation 1 once it is in the right half of the screen.
      if (this.typeId == 22 && this.sprite != null && screenX > Util.screenWidth >> 1) {
         this.sprite.setAnimation(1, -1);
      }

      // The sprite may still be null while its deferred sheet is missing, so each use is guarded.
      if (GameState.direction == -1 && this.sprite != null) {
         this.sprite.setTransform(2);
      } else if (this.sprite != null) {
         this.sprite.setTransform(0);
      }

      if (this.sprite != null) {
         this.sprite.x = screenX;
         this.sprite.y = screenY;
      }

      if (this.sprite != null) {
         this.sprite.update(Util.frameTime);
      }

   }

   // ─── visibility / follower logic ────────────────────────────────
   final boolean isOnScreen() {
      // Only the right edge is checked, so anything to the left of the screen also counts as on
      // screen.
      int screenX = this.positions[0][0] - GameState.scrollX >> 8;
      return screenX < Util.screenWidth;
   }

   private void updateFollow() {
      // Under GameState.difficulty4 3, actors on sheets 5 or 67 hide when their counter has status
      // 6, as do actors on sheet 4 with bonusCounts[1]; this branch never clears the flag.
      if (GameState.difficulty4 == 3 && ((this.animId == 5 || this.animId == 67) && GameState.bonusCounts[2 + this.baseFrame][1] == 6
            || this.animId == 4 && GameState.bonusCounts[1][1] == 6)) {
         this.flags |= 8;
      } else {
         this.moveTowardTarget();
         int screenX = 0;
         if (GameState.difficulty4 == 2) {
            // positions[1][0] caches the drawing x for drawStatic. It is scrolled only when
            // GameState.difficulty4 is 2.
            screenX = this.positions[1][0] = this.positions[0][0] - GameState.scrollX >> 8;
         } else {
            screenX = this.positions[1][0] = this.positions[0][0] >> 8;
         }

         if (GameState.direction == -1) {
            screenX = Util.screenWidth - screenX;
         }

         // Actors with an action animation or a running sprite animation are drawn from the
         // sprite; the rest are drawn as a static glyph by drawStatic.
         if (this.actionAnim != -1 || this.sprite != null && this.sprite.animation != -1) {
            this.sprite.x = screenX;
            this.sprite.y = this.positions[0][1] >> 8;
            // Flag 1 mirrors the sprite even when the view is not flipped.
            if (GameState.direction == -1 || (this.flags & 1) != 0) {
               this.sprite.setTransform(2);
            } else {
               this.sprite.setTransform(0);
            }

            this.sprite.update(Util.frameTime);
         }
      }
   }

   // ─── special actor update ────────────────────────────────────────
   private void updateSpecial() {
      // Special actors always force their deferred sheet to load, visible or not.
      this.loadDeferredSheet(true);
      switch (this.state) {
      case 0:
         // Registers this actor in its GameState.slots slot. typeIds 7 and 8 park in state 8.
         GameState.slots[this.typeId] = (byte) this.index;
         // The overlay draws from sheet 9.
         this.overlay = new Sprite(GameState.sprites2[9], 1, 1);
         if (this.typeId != 8 && this.typeId != 7) {
            this.state = 2;
         } else {
            // typeIds 7 and 8 stay parked but are still animated and positioned below.
            this.state = 8;
         }
         break;
      case 1:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      default:
         break;
      case 2:
      case 3:
         // Clears target so a failed scan leaves 0.
         this.target = 0;

         // pick the first visible actor within 10 tiles
         for (int slot = 1; slot <= 8; ++slot) {
            // Takes the first slot from 1 to 8 whose actor is visible and within 2560 fixed-point
            // units (10 pixels) of this x.
            if (GameState.actors[GameState.slots[slot]] != null && (GameState.actors[GameState.slots[slot]].flags & 8) == 0
                  && this.positions[0][0] > GameState.actors[GameState.slots[slot]].positions[0][0] - 2560
                  && this.positions[0][0] < GameState.actors[GameState.slots[slot]].positions[0][0] + 2560) {
               this.target = slot;
               break;
            }
         }

         // typeId 0 does not count slot 1 as its target.
         if (this.typeId == 0 && this.target == 1) {
            this.target = 0;
         }

         // With no target, an actor between 0 and 7680 (30 pixels) falls back to slot 8.
         if (this.target == 0 && this.positions[0][0] >= 0 && this.positions[0][0] < 7680) {
            this.target = 8;
         }

         // State 3 plays 19, typeId 0 plays 18 and typeId 7 keeps its current animation; any other
         // type plays 0.
         if (this.state == 3) {
            this.actionAnim = 19;
         } else if (this.typeId == 0) {
            this.actionAnim = 18;
         } else if (this.typeId != 7) {
            this.actionAnim = 0;
         }
         break;
      case 12:
         if (this.typeId == 0) {
            // typeId 0 picks 21 or 22 at random once, then keeps it until it finishes and parks in
            // state 8.
            if (this.sprite.animation != 21 && this.sprite.animation != 22) {
               if (Util.random(0, 2) == 0) {
                  this.sprite.setAnimation(21, 4);
               } else {
                  this.sprite.setAnimation(22, 4);
               }
            }

            if (this.sprite.isFinished() && (this.sprite.animation == 21 || this.sprite.animation == 22)) {
               this.state = 8;
            }
         }
      }

      int screenX = this.positions[0][0] - GameState.scrollX >> 8;
      // Every other case reapplies actionAnim each tick, so the state 12 animation is not
      // overwritten.
      if (this.typeId != 0 || this.state != 12) {
         this.sprite.setAnimation(this.actionAnim, -1);
      }

      if (this.actionAnim >= 0) {
         // Height of the current frame, used to lift the overlay above the sprite.
         int offsetY = GameState.sprites2[this.animId]
               .getBoundY(GameState.sprites2[this.animId].getAnimFrame(this.sprite.animation, this.sprite.frame));
         if (this.typeId == 0) {
            // typeId 0 keeps cooldown at 0, so its overlay is positioned and stepped but drawAlt
            // does not paint it.
            this.cooldown = 0;
            if (GameState.direction == -1) {
               this.overlay.x = Util.screenWidth - screenX;
               this.overlay.y = (this.positions[0][1] >> 8) - offsetY;
            } else {
               this.overlay.x = screenX;
               this.overlay.y = (this.positions[0][1] >> 8) - offsetY;
            }

            this.overlay.update(Util.frameTime);
         } else {
            // Priority order is flag 128, flag 64, typeId 8, then typeId 7. Each choice resets
            // cooldown to 10 every tick, so the overlay lasts while its condition holds.
            if ((this.flags & 128) != 0) {
               this.cooldown = 10;
               this.overlay.setAnimation(13, -1);
            } else if ((this.flags & 64) != 0) {
               this.cooldown = 10;
               this.overlay.setAnimation(14, -1);
            } else if (this.typeId == 8) {
               this.cooldown = 10;
               this.overlay.setAnimation(11, -1);
            } else if (this.typeId == 7) {
               this.cooldown = 10;
               this.overlay.setAnimation(12, -1);
            } else {
               this.cooldown = 0;
            }

            if (this.cooldown > 0) {
               int overlayY;
               if (this.typeId != 7 && this.typeId != 8) {
                  overlayY = (this.positions[0][1] >> 8) - offsetY - 5;
               } else {
                  // Types 7 and 8 draw their overlay at the fixed screen y 61; others draw it 5
                  // pixels above the frame.
                  overlayY = 61;
               }

               if (GameState.direction == -1) {
                  this.overlay.x = Util.screenWidth - screenX;
                  this.overlay.y = overlayY;
               } else {
                  this.overlay.x = screenX;
                  this.overlay.y = overlayY;
               }

               this.overlay.update(Util.frameTime);
            }
         }
      }

      if (GameState.direction == -1) {
         this.sprite.x = Util.screenWidth - screenX;
         this.sprite.y = this.positions[0][1] >> 8;
      } else {
         this.sprite.x = screenX;
         this.sprite.y = this.positions[0][1] >> 8;
      }

      this.sprite.update(Util.frameTime);
   }

   // ─── tile game player ────────────────────────────────────────────
   // Only the player moves: GameState places every kind-5 sprite relative to the hero. Standing on
   // a cell, the player uncovers it and its neighbours in GameState.cellGrid and picks up a tile 18
   // under it, which flies to the counter; a direction key then starts a step of one cell, and the
   // view follows inside the map bounds.
   private void updateTile() {
      // Only the player moves and scrolls; other kind-5 actors stay where they were placed.
      if (this.typeId != 1) {
         return;
      }

      // One cell is the size of frame 0 of sheet 80.
      int cellW = GameState.sprites2[80].getBoundX(0);
      int cellH = GameState.sprites2[80].getBoundY(0);
      int x = this.positions[0][0] >> 8;
      int y = this.positions[0][1] >> 8;
      // Input and uncovering happen only when the player is at rest on a cell.
      if (this.positions[0][0] == this.positions[2][0] && this.positions[0][1] == this.positions[2][1]) {
         int stride = Sprite.mapLayout[0][2];
         // Example: cells 16 by 16 with stride 20 put pixel (48, 32) in cell 2 * 20 + 3 = 43.
         int cell = y / cellH * stride + x / cellW;
         for (int row = -1; row <= 1; ++row) {
            for (int col = -1; col <= 1; ++col) {
               int c = cell + row * stride + col;
               // The column test keeps the block from wrapping onto the next or previous row at
               // the map's sides; the index test drops rows above or below the grid.
               if (x / cellW + col >= 0 && x / cellW + col < stride && c >= 0 && c < GameState.cellGrid.length) {
                  GameState.cellGrid[c] = GameState.mapCells[c];
               }
            }
         }

         // One pickup flies at a time; the next one waits under the player until it has landed.
         if (GameState.mapCells[cell] == 18 && GameState.flyTime <= 0) {
            // Both arrays are set to -1 so the tile is not picked up again or drawn.
            GameState.mapCells[cell] = GameState.cellGrid[cell] = -1;
            // Placed relative to the hero, since hero holds the view corner that kind-5 sprites
            // are drawn from.
            GameState.placeSprite(GameState.flyingSprite, 80, 1, x - (GameState.hero.positions[0][0] >> 8),
                  y - (GameState.hero.positions[0][1] >> 8));
            GameState.flyTime = 500;
         }

         int dx = 0;
         int dy = 0;
         // Keys are checked in the order left, right, up, down, and only the first held key
         // counts, so a step never mixes axes.
         if (Util.keyHeld(3) || Util.keyHeld(10)) {
            dx = -cellW;
         } else if (Util.keyHeld(4) || Util.keyHeld(12)) {
            dx = cellW;
         } else if (Util.keyHeld(1) || Util.keyHeld(8)) {
            dy = -cellH;
         } else if (Util.keyHeld(2) || Util.keyHeld(14)) {
            dy = cellH;
         }

         // A quarter of a cell a tick, and never out of the map.
         if ((dx != 0 || dy != 0) && x + dx >= boundsX && x + dx + cellW <= boundsX + boundsWidth && y + dy >= boundsY
               && y + dy + cellH <= boundsY + boundsHeight) {
            this.positions[2][0] = x + dx << 8;
            this.positions[2][1] = y + dy << 8;
            // dx << 6 is a quarter of dx << 8. Example: a 16-pixel cell gives velocity 1024, which
            // is 4 pixels a tick and 4 ticks a step.
            this.velocityX = dx << 6;
            this.velocityY = dy << 6;
         }
      }

      // Moves on every tick, also while a step is in progress.
      this.moveTowardTarget();
      // Centres the view on the player, then clamps it into the map. Example: bounds 0 to 480,
      // view width 240 and player x 400 give 280, which is clamped to 240.
      int viewX = (this.positions[0][0] >> 8) - (mapWidth >> 1);
      int viewY = (this.positions[0][1] >> 8) - (mapHeight >> 1);
      if (viewX > boundsX + boundsWidth - mapWidth) {
         viewX = boundsX + boundsWidth - mapWidth;
      }

      if (viewX < boundsX) {
         viewX = boundsX;
      }

      if (viewY > boundsY + boundsHeight - mapHeight) {
         viewY = boundsY + boundsHeight - mapHeight;
      }

      if (viewY < boundsY) {
         viewY = boundsY;
      }

      GameState.hero.positions[0][0] = viewX << 8;
      GameState.hero.positions[0][1] = viewY << 8;
      Sprite.setCamera(0, viewX, viewY);
   }

   private void drawTrail() {
      if ((this.activeMask & 1 << GameState.rowCount) == 0) {
         return;
      }

      // Starts at the left end and advances by each entry's spacing, gaps included.
      int cursor = this.positions[0][0];

      for (int step = 0; step < 30; ++step) {
         int slot = (this.ringIndex + step) % 30;
         int frame = this.trail[slot][0];
         // typeId 1 draws only its first entry.
         if (step == 1 && this.typeId == 1) {
            return;
         }

         if (frame != -1) {
            byte offsetX = GameState.sprites2[this.animId].glyphBounds[frame * 4 + 0];
            int width = GameState.sprites2[this.animId].getBoundX(frame);
            // scrolled with parallax relative to the lead actor's speed
            int drawX = cursor - GameState.scrollX * this.speed / GameState.actors[GameState.keyMap[5]].speed >> 8;
            int drawY = this.positions[0][1] - GameState.scrollY >> 8;
            // Tiles fully off the left are skipped. Gap types also drop them to -1 while
            // GameState.stats[5] is below 20.
            if (drawX + width < 0) {
               // While GameState.stats[5] is below 20, off-screen tiles of gap types become gaps,
               // so they stay hidden when the ring reuses them.
               if ((this.typeId == 6 || this.typeId == 7 || this.typeId == 4) && GameState.stats[5] < 20) {
                  this.trail[slot][0] = -1;
               }

               cursor += this.trail[slot][1] << 8;
               continue;
            } else {
               if (drawX > Util.screenWidth) {
                  // The trail is ordered left to right, so the first tile past the right edge ends
                  // the drawing.
                  return;
               }

               // In phase 2 with a high GameState.hitFlag, sheet 42 trails draw only glyph 11 at
               // the first visible entry of typeId 0 and queue the menu targets; typeId 2 draws
               // nothing.
               if (GameState.phase2 == 2 && this.animId == 42 && (this.typeId == 0 || this.typeId == 2) && GameState.hitFlag > 5) {
                  if (this.typeId == 0) {
                     GameState.sprites2[this.animId].drawGlyph(Util.graphics, 11, drawX - offsetX, drawY, 0);
                     GameState.queueMenuTargets(-1, -1);
                  }
               } else if (GameState.direction != -1) {
                  GameState.sprites2[this.animId].drawGlyph(Util.graphics, frame, drawX - offsetX, drawY, 0);
               } else {
                  // Mirrored: x is measured from the right edge and the glyph is drawn flipped.
                  GameState.sprites2[this.animId].drawGlyph(Util.graphics, frame, Util.screenWidth - (drawX - offsetX), drawY, 1);
               }
            }
         }

         cursor += this.trail[slot][1] << 8;
      }

   }

   private void drawSprite() {
      // Assumes the sprite exists; the walker's overlay is painted only while cooldown is
      // positive.
      this.sprite.paint();
      if (this.cooldown > 0) {
         this.overlay.paint();
      }

   }

   private void drawWithEffect() {
      if (this.sprite != null) {
         this.sprite.paint();
      }

      if (this.cooldown > 0 && this.overlay != null) {
         this.overlay.paint();
      }

   }

   private void drawStatic() {
      // A sprite with an animation takes priority; otherwise the base frame is drawn at the cached
      // x.
      if (this.actionAnim != -1 || this.sprite != null && this.sprite.animation != -1) {
         this.sprite.paint();
      } else if (GameState.direction == -1 || (this.flags & 1) != 0) {
         // Mirroring uses Util.screenWidth minus the cached x, and transform 1.
         GameState.sprites2[this.animId].drawGlyph(Util.graphics, this.baseFrame, Util.screenWidth - this.positions[1][0], this.positions[0][1] >> 8,
               1);
      } else {
         // The flags field is passed as the glyph's transform argument.
         GameState.sprites2[this.animId].drawGlyph(Util.graphics, this.baseFrame, this.positions[1][0], this.positions[0][1] >> 8, this.flags);
      }

   }

   private void drawAlt() {
      this.sprite.paint();
      if (this.cooldown > 0) {
         this.overlay.paint();
      }

   }

   // ─── health adjustment ──────────────────────────────────────────
   final void updateHealth() {
      // Walkers whose counter has status 6 are skipped.
      if (GameState.bonusCounts[this.typeId - 8][1] != 6) {
         int delta = 0;
         int pose;
         // At GameState.difficulty 3 a resting pose of 0 falls back to GameState.stats[8].
         if ((pose = GameState.stats[7]) == 0 && GameState.difficulty == 3) {
            pose = GameState.stats[8];
         }

         if (this.typeId == 14) {
            // When GameState.vars[1] is 1, only pose 3 costs 1; otherwise pose 3 costs 2 and pose
            // 2 costs 1.
            if (GameState.vars[1] == 1) {
               if (pose == 3) {
                  --delta;
               }
            } else if (pose == 3) {
               delta -= 2;
            } else if (pose == 2) {
               --delta;
            }

            // Any loss starts GameState.moneyEffectTimer at 1000 and sets bit 1 of
            // GameState.flags.
            if (delta != 0) {
               GameState.moneyEffectTimer = 1000;
               GameState.flags |= 1;
            }
         } else {
            // With GameState.stats[1] at 0, other types lose 20; otherwise the change comes from
            // GameState.spriteBanks, in row 1 for typeIds 10 and up.
            if (GameState.stats[1] == 0) {
               delta = -20;
            } else {
               int row = 0;
               if (this.typeId >= 10) {
                  row = 1;
               }

               delta = GameState.spriteBanks[row][pose];
            }

            int penalty = 0;
            // Difficulties 4 and 5 take a further 1 or 2. Example: a table value of 3 at
            // difficulty 5 gives 1.
            if (GameState.difficulty == 4) {
               penalty = 1;
            } else if (GameState.difficulty == 5) {
               penalty = 2;
            }

            if (penalty > 0) {
               delta -= penalty;
            }
         }

         // Clamped to 0 below and above to GameState.stats[3] for typeId 14, or to 198 for other types.
         GameState.bonusCounts[this.typeId - 8][0] += delta;
         if (GameState.bonusCounts[this.typeId - 8][0] < 0) {
            GameState.bonusCounts[this.typeId - 8][0] = 0;
         } else if (this.typeId == 14) {
            if (GameState.bonusCounts[this.typeId - 8][0] > GameState.stats[3]) {
               GameState.bonusCounts[this.typeId - 8][0] = GameState.stats[3];
            }
         } else if (GameState.bonusCounts[this.typeId - 8][0] > 198) {
            GameState.bonusCounts[this.typeId - 8][0] = 198;
         }
      }
   }

   // ─── status effect roll ─────────────────────────────────────────
   final boolean rollStatusEffect() {
      // Example: a counter of 120 uses row 2 of GameState.spriteAnims.
      int tier = GameState.bonusCounts[this.typeId - 8][0] / 50;
      if (GameState.bonusCounts[this.typeId - 8][1] == 6) {
         return false;
      } else {
         // typeId 8 can roll only when GameState.stats[9] is exactly 1.
         if (this.typeId == 8 && GameState.stats[9] != 1) {
            return false;
         } else {
            // Healthy walkers roll only while no action is pending and the pose is not 0. A hit on
            // column 0 gives status Util.random(1, 5) and action 13; otherwise a roll against
            // GameState.spriteIndex gives status Util.random(7, 9), costs 5 and gives action 14.
            if (GameState.actionId == 0 && GameState.bonusCounts[this.typeId - 8][1] == 0 && GameState.stats[7] != 0) {
               if (Util.random(0, 101) < GameState.spriteAnims[tier][0]) {
                  GameState.bonusCounts[this.typeId - 8][1] = Util.random(1, 5);
                  GameState.placeSprite(this.overlay, 43, 1, 0, 0);
                  GameState.vars[0] = this.typeId;
                  GameState.actionId = 13;
               } else if (Util.random(0, 101) < GameState.spriteIndex[GameState.stats[7] - 1]) {
                  GameState.bonusCounts[this.typeId - 8][1] = Util.random(7, 9);
                  GameState.bonusCounts[this.typeId - 8][0] -= 5;
                  GameState.placeSprite(this.overlay, 43, 0, 0, 0);
                  GameState.vars[0] = this.typeId;
                  GameState.actionId = 14;
               }

               // On a new status, GameState.vars[45] records it and cooldown keeps the overlay up
               // until the status is cleared.
               if (GameState.bonusCounts[this.typeId - 8][1] != 0) {
                  GameState.vars[45] = GameState.bonusCounts[this.typeId - 8][1];
                  this.cooldown = Integer.MAX_VALUE;
                  return true;
               }
            } else if (GameState.bonusCounts[this.typeId - 8][1] != 0 && GameState.actionId == 0) {
               // With a status set, a roll on column 1 starts action 40 for typeId 8, or 15 for
               // other types, and keeps the status.
               if (GameState.stats[7] != 0 && Util.random(0, 100) < GameState.spriteAnims[tier][1]) {
                  GameState.vars[0] = this.typeId;
                  if (this.typeId == 8) {
                     GameState.actionId = 40;
                  } else {
                     GameState.actionId = 15;
                  }

                  return true;
               }

               // Otherwise, a roll on column 2 plus the pose clears the status and overlay, but
               // only while GameState.stats[1] is above 0.
               if (Util.random(0, 101) < GameState.spriteAnims[tier][2 + GameState.stats[7]] && GameState.stats[1] > 0) {
                  GameState.bonusCounts[this.typeId - 8][1] = 0;
                  this.cooldown = 0;
               }
            }

            return false;
         }
      }
   }
}
