// ═══════════════════════════════════════════════════════════════
// LEVEL ACTOR
// ═══════════════════════════════════════════════════════════════

public final class Actor {
   int kind;         // actor category
   int startValue;   // slot number assigned at creation
   int typeId;   // variant type
   int target;   // target index
   int phase;
   int dataOffset;   // value read from level data
   int state;       // update state
   int cooldown;     // FX show timer
   int flags;     // behaviour flags (8 = hidden)
   int animId;     // sprite ID
   Sprite sprite;
   Sprite overlay;
   int baseFrame;        // base frame
   int actionAnim;      // anim table ID
   int[][] positions =
      new int[4][2];  // actor positions
   int savedValue;     // persisted value
   int speed;         // movement speed
   int activeMask;   // active-level bitmask
   int reservedA;  // unused
   int reservedB;  // unused
   int[][] trail;             // ring of [frame, spacing] entries
   int ringIndex;      // ring start index in trail
   int range;     // number of frames to pick from
   int velocityX;        // X velocity
   int velocityY;        // Y velocity

   // ─── construction from level data ───────────────────────────────
   Actor(byte[] data) {
      // The byte for each kind says which optional fields follow in the level data; kind must be 0
      // to 4 or this lookup throws.
      int[] actorFlags = {0x76, 0x49, 0x71, 0x03, 0x43};
      // The read order here must match the layout of the level data: kind, a short, x, y, an
      // optional typeId, animId, then the optional fields in mask-bit order 1, 2, 4, 8, 16, 32.
      kind = data[Game.loadIndex++] & 255;
      dataOffset = Engine.readShort(data, Game.loadIndex);
      Game.loadIndex += 2;
      int fieldMask = actorFlags[kind];
      // Positions are fixed-point with 8 fractional bits. Slots 0, 2 and 3 all start at the spawn
      // point, so the actor begins already at its target and its reset point.
      this.positions[0][0] = this.positions[3][0] =
         this.positions[2][0] = Engine.readShort(data, Game.loadIndex) << 8;
      Game.loadIndex += 2;
      this.positions[0][1] = this.positions[3][1] =
         this.positions[2][1] = Engine.readShort(data, Game.loadIndex) << 8;
      Game.loadIndex += 2;
      // Without bit 64 typeId stays -1, so the update paths that index by typeId must not run for
      // such a kind.
      if ((fieldMask & 64) != 0) {
         this.typeId = data[Game.loadIndex++] & 255;
      } else {
         this.typeId = -1;
      }

      this.animId = data[Game.loadIndex++] & 255;
      // Kind 4 with typeId 0 takes its x from Game.fieldIndex instead of the level data.
      if (kind == 4 && this.typeId == 0 && Game.fieldIndex != -1) {
         this.positions[0][0] = Game.fieldIndex << 8;
      }

      if ((fieldMask & 1) != 0) {
         this.actionAnim = data[Game.loadIndex++] & 255;
      }

      // 0xFF in the data means "none" and maps to -1, as does an absent field.
      if ((fieldMask & 1) == 0 || this.actionAnim == 0xFF) {
         this.actionAnim = -1;
      }

      if ((fieldMask & 2) != 0) {
         this.baseFrame = data[Game.loadIndex++] & 255;
      }

      // Same 0xFF sentinel as actionAnim. Code below that indexes by 2 + baseFrame lands on row 1
      // when baseFrame is -1.
      if ((fieldMask & 2) == 0 || this.baseFrame == 0xFF) {
         this.baseFrame = -1;
      }

      if ((fieldMask & 4) != 0) {
         this.range = data[Game.loadIndex++] & 255;
      }

      if ((fieldMask & 8) != 0) {
         this.flags = data[Game.loadIndex++] & 255;
      }

      if ((fieldMask & 16) != 0) {
         // The stored byte is scaled by 4, so a byte of 3 gives a speed of 12.
         this.speed = (data[Game.loadIndex++] & 255) << 2;
      }

      if ((fieldMask & 32) != 0) {
         this.activeMask = data[Game.loadIndex++] & 255;
      }

      if (Game.focusIndex == 3 && this.animId == 5 && Game.counters[2 + this.baseFrame][2] == 1) {
         this.animId = 67;
      }

      // Hides the actor at creation when its counter row already holds the value 6.
      if (Game.focusIndex == 4 && this.actionAnim >= 0 && this.baseFrame >= 0 && Game.counters[this.baseFrame][1] == 6) {
         this.flags |= 8;
      }

      // This must run after animId may have been replaced above, so the sheet requested is the
      // final one.
      this.startAnimation();
      // The load count at creation becomes the slot number written into Game.enemySlots and
      // Game.digitBuffer.
      this.savedValue = this.startValue = Game.actorCount;
      this.phase = 0;
      Game.addToSortedList(this);
   }

   // ─── sprite request (some sheets are requested later on demand) ──
   final void startAnimation() {
      if (this.kind == 0 && (this.activeMask & Game.currentLevel) == 0) {
         return;
      } else if (this.kind == 2 && (Game.cheatBonus != 4 && Game.cheatBonus != 3 && this.animId == 36
            || Game.cheatBonus != 5 && this.animId == 38
            || Game.cheatBonus != 19 && Game.cheatBonus != 6 && this.animId == 53
            || Game.cheatBonus != 24 && Game.cheatBonus != 25 && this.animId == 64
            || Game.cheatBonus != 7 && Game.cheatBonus != 10 && Game.cheatBonus != 11 && this.animId == 78)) {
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
         Game.setSpriteState(this.animId, 1, 0, 1);
      }
   }

   // Loads a deferred sprite sheet once the actor is forced or visible.
   private boolean tryBeginAction(boolean force) {
      // animId 30 always loads when Game.focusIndex is 4 or 5, visible or not.
      if (this.animId == 30 && (Game.focusIndex == 4 || Game.focusIndex == 5)) {
         force = true;
      }

      // Unless forced, an actor in state 0, 7 or 8 never triggers the load, and it must also be on
      // screen.
      if (Game.sprites2[this.animId] == null && (force || this.state != 0 && this.state != 8 && this.state != 7 && this.isOnScreen())) {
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
            Game.setSpriteState(this.animId, 1, 0, 1);
            Game.flushSprites();
            // The sprite is built right after the flush so the actor can be shown in the same
            // tick.
            if (this.animId != 0 && this.sprite == null && Game.sprites2[this.animId] != null
                  && Game.sprites2[this.animId].frames != null) {
               this.sprite = new Sprite(Game.sprites2[this.animId], this.positions[0][0] >> 8, this.positions[0][1] >> 8);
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
    * The sheet requested is anim, but the sprite is built from this actor's own animId, so the two
    * are expected to match.
    */
   final void beginAction(int anim) {
      Game.setSpriteState(anim, 1, 0, 1);
      Game.flushSprites();
      this.sprite = new Sprite(Game.sprites2[this.animId], this.positions[0][0] >> 8, this.positions[0][1] >> 8);
   }

   // ─── per-tick update dispatch ─────────────────────────────────────
   final void update() {
      this.tryBeginAction(false);
      // Builds the sprite on the first tick its sheet has frames, so sheets that load late still
      // get one.
      if (this.animId != 0 && this.sprite == null && Game.sprites2[this.animId] != null
            && Game.sprites2[this.animId].frames != null) {
         this.sprite = new Sprite(Game.sprites2[this.animId], this.positions[0][0] >> 8, this.positions[0][1] >> 8);
         if (this.actionAnim != -1) {
            this.sprite.setAnimation(this.actionAnim, -1);
         }
      }

      switch (this.kind) {
      case 0:
         this.updateBurst();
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
      }

      // The overlay shows only while cooldown is above zero, so this countdown controls how long
      // it stays.
      if (this.cooldown > 0) {
         --this.cooldown;
      }

   }

   // ─── render dispatcher ────────────────────────────────────────────
   final void draw() {
      // Flag 8 hides an actor for every kind.
      if ((this.flags & 8) != 0) {
         return;
      }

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
      }

   }

   // ─── trail generation ────────────────────────────────────────────
   private void updateBurst() {
      if ((this.activeMask & Game.currentLevel) == 0) {
         return;
      }
      int start;
      // Scrolls with the world while moving, scaled by Game.stats[7].
      if (this.state != 0 && (Game.bannerMode == 3 || Game.bannerMode == 5 && Game.itemLimits[5] != 0 || (this.flags & 16) != 0)) {
         this.positions[0][0] += this.speed * Game.stats[7];
      }

      // Once the anchor has scrolled past 0, new tiles must be prepended. typeId 1 never rebuilds.
      if (this.state != 0 && this.positions[0][0] > 0 && this.typeId != 1) {
         this.state = 1;
      }

      switch (this.state) {
      case 0:
         // Case 0 has no break: it falls into case 1 so the first tick fills all 30 slots.
         Game.enemySlots[this.typeId] = (byte) this.startValue;
         if (this.trail == null) {
            this.trail = new int[30][2];
         }

         if (this.typeId != 1) {
            this.positions[0][0] = 0;
         }
      case 1:
         start = 0;
         int end = 30;
         int step = 1;
         if (this.state == 1) {
            if (this.typeId == 6 && this.animId == 34 && Engine.randomInRange(1, 101) < 20) {
               step = 3;
            }

            // Moves the ring start backward by step and wraps. For example, ringIndex 0 with step
            // 1 gives 29.
            this.ringIndex = (this.ringIndex - step + 30) % 30;
            start = this.ringIndex;
            end = this.ringIndex + step;
         }

         for (int pos = start; pos < end; ++pos) {
            int slot = (pos + 30) % 30;
            if (this.typeId != 6 && this.typeId != 7 && this.typeId != 4 || Game.stats[5] >= 20) {
               if (step != 3) {
                  this.trail[slot][0] = Engine.randomInRange(this.baseFrame, this.baseFrame + this.range);
                  int next = this.trail[(slot + 1) % 30][0];
                  // avoid repeating the neighbouring frame
                  if (this.range != 1 && this.trail[slot][0] == next) {
                     // Moves to the next frame in range, wrapping. For example, baseFrame 10,
                     // range 4 and a neighbour of 13 gives (3 + 1) % 4 + 10 = 10.
                     this.trail[slot][0] = (next - this.baseFrame + 1) % this.range + this.baseFrame;
                  }
               } else {
                  // Frame 8 is used for the step-3 case regardless of baseFrame.
                  this.trail[slot][0] = 8;
               }
            } else {
               // -1 marks a gap slot. This happens for typeIds 4, 6 and 7 until Game.stats[5]
               // reaches 20.
               this.trail[slot][0] = -1;
            }

            // A gap keeps its old spacing, and the random offsets below still add to it.
            if (this.trail[slot][0] != -1) {
               this.trail[slot][1] = Game.sprites2[this.animId].frameWidth(this.trail[slot][0]);
            }

            if (this.typeId == 6) {
               if (step != 3) {
                  this.trail[slot][1] += Engine.randomInRange(120, 480);
               } else {
                  this.trail[slot][1] -= Engine.randomInRange(40, 60);
               }
            } else if (this.typeId == 7) {
               this.trail[slot][1] += Engine.randomInRange(200, 480);
            } else if (this.typeId == 4) {
               this.trail[slot][1] += Engine.randomInRange(10, 120);
            }

            // While filling initially, only the first tile moves the anchor. While prepending,
            // each new tile moves it left by its own width.
            if (this.typeId != 1 && (this.state == 1 || this.state == 0 && pos == start)) {
               this.positions[0][0] -= this.trail[slot][1] << 8;
            }
         }

         // State 2 is idle until the anchor scrolls past 0 again.
         this.state = 2;
         break;
      default:
         break;
      }

   }

   // ─── walker state machine ────────────────────────────────────────
   private void updateWalk() {
      // typeId - 8 indexes Game.counters, so walkers need typeId 8 or more. A counter status of 6
      // hides the actor and parks it in state 8.
      if (Game.counters[this.typeId - 8][1] == 6 && (this.flags & 8) == 0) {
         this.state = 8;
         this.flags |= 8;
         Game.enemySlots[this.typeId] = (byte) this.startValue;
      }

      switch (this.state) {
      case 0:
         Game.enemySlots[this.typeId] = (byte) this.startValue;
         this.overlay = new Sprite();
         if (this.typeId == 13 && Game.flags2[4] == 0) {
            this.flags |= 8;
         }

         if ((this.flags & 8) != 0) {
            this.state = 8;
         } else {
            this.state = 2;
         }
      // Case 0 ends here without the screen update being skipped, so the position is set on the
      // first tick.
      case 1:
      case 5:
      case 6:
      default:
         break;
      case 4:
         // Animation 11 is started once, and the sound with it. A failure to play the sound must
         // not stop the state machine.
         if (this.sprite.animation != 11) {
            this.sprite.setAnimation(11, 1);

            try {
               Game.playSound(1, -1, 1);
            } catch (Exception ignored) {
            }
         }

         if (this.sprite.isFinished()) {
            this.state = 7;
         }
         break;
      case 7:
         this.flags |= 8;
         Game.counters[this.typeId - 8][1] = 6;
         this.state = 8;
         // Game.stats[9] counts the live walkers with typeIds 8 to 12. Case 10 adds one back.
         if (this.typeId >= 8 && this.typeId <= 12) {
            --Game.stats[9];
         }

      // Case 7 falls through to this return, so a finished walker skips the sprite update below.
      case 8:
         return;
      case 2:
         this.chooseAnimation();
         if (Game.bannerMode == 3) {
            this.state = 3;
         }
         break;
      case 3:
         this.moveTowardTarget();
         this.chooseAnimation();
         if ((Game.bannerMode == 1 || Game.bannerMode == 4) && this.positions[0][0] == this.positions[2][0]) {
            this.state = 2;
         }

         if (Game.targetIndex != -1 && (this.flags & 16) != 0 && (this.positions[2][0] != this.positions[0][0]
               || this.positions[2][1] != this.positions[0][1]) && Game.hitCount == 1) {
            Game.audioFormat |= 2;
         }
         break;
      case 9:
         // -9 clears bit 8 only and shows the actor again.
         this.flags &= -9;
         this.state = 3;
         this.positions[0][0] = this.positions[3][0];
         this.cooldown = 0;
         break;
      case 10:
         if (this.typeId >= 8 && this.typeId <= 12) {
            ++Game.stats[9];
         }

         this.flags &= -9;
         Game.counters[this.typeId - 8][1] = 0;
         this.state = 2;
      }

      // Converts to screen pixels. When Game.playerX is -1 the view is mirrored and x is measured
      // from the right edge.
      int screenX = this.positions[0][0] - Game.scrollX >> 8;
      if (Game.playerX == -1) {
         screenX = Game.screenWidth - screenX;
      }

      int screenY = this.positions[0][1] - Game.scrollY >> 8;
      int offsetY = 0;
      // Places the overlay above the current frame by that frame's offset.
      if (this.cooldown > 0) {
         offsetY = Game.sprites2[this.animId]
               .frameOffset(Game.sprites2[this.animId].frameIndex(this.sprite.animation, this.sprite.frame));
         this.overlay.moveTo(screenX, screenY - offsetY);
         this.overlay.advance(Engine.frameTime);
         if (Game.counters[this.typeId - 8][1] == 0) {
            this.cooldown = 0;
         }
      }

      this.sprite.moveTo(screenX, screenY);
      if (Game.playerX == -1) {
         this.sprite.setDirection(2);
      } else {
         this.sprite.setDirection(0);
      }

      // Gives the idle poses of typeIds 10 to 12 an occasional extra advance, so they drift out of
      // step.
      if (this.sprite.animation >= 0 && this.sprite.animation <= 7 && (this.typeId == 10 || this.typeId == 11 || this.typeId == 12)
            && Engine.randomInRange(0, 100) < 5) {
         this.sprite.advance(Engine.frameTime);
      }

      this.sprite.advance(Engine.frameTime);
   }

   private void moveTowardTarget() {
      if (this.positions[2][0] != this.positions[0][0] || this.positions[2][1] != this.positions[0][1]) {
         if ((this.flags & 16) != 0) {
            // With flag 16 the actor matches the lead actor's speed along x only, moving toward
            // the target.
            this.velocityX = Game.sign(this.positions[2][0] - this.positions[0][0]) * Game.nodes[Game.enemySlots[5]].speed * Game.stats[7];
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
      // Flag 32 freezes the current animation.
      if ((this.flags & 32) == 0) {
         int pose = Game.stats[7];
         int altPose = Game.stats[8];
         // While the actor is still moving, the larger of the two stat values picks the pose.
         if (pose < altPose && this.positions[0][0] != this.positions[2][0]) {
            pose = altPose;
         }

         if (this.typeId <= 13) {
            if (Game.counters[6][1] == 1) {
               this.sprite.setAnimation(0, -1);
               return;
            }

            if ((Game.difficulty == 3 || Game.difficulty == 5) && pose != 0) {
               this.sprite.setAnimation(8, -1);
               return;
            }

            if (Game.counters[this.typeId - 8][0] > 50 && Game.counters[this.typeId - 8][1] == 0) {
               if (Game.bannerMode == 2) {
                  if (Game.counters[6][1] == 1) {
                     this.sprite.setAnimation(0, -1);
                     return;
                  } else {
                     this.sprite.setAnimation(9, -1);
                     return;
                  }
               } else {
                  // Each pose has a pair of animations, 2 * pose and 2 * pose + 1, chosen by
                  // whether the counter is above 50 with no status.
                  this.sprite.setAnimation(0 + pose * 2, -1);
               }
            } else if (Game.bannerMode == 2) {
               this.sprite.setAnimation(10, -1);
            } else {
               this.sprite.setAnimation(1 + pose * 2, -1);
            }
            return;
         } else if (this.typeId == 14) {
            if (Game.counters[this.typeId - 8][1] != 0) {
               if (Game.counters[this.typeId - 8][1] == 1) {
                  this.sprite.setAnimation(4, -1);
               } else if (Game.counters[this.typeId - 8][1] == 2) {
                  this.sprite.setAnimation(7, -1);
               }

               return;
            }
         } else if (this.typeId != 15 && this.typeId != 16) {
            return;
         } else if ((Game.difficulty == 3 || Game.difficulty == 5) && pose != 0) {
            this.sprite.setAnimation(4, -1);
            return;
         }

         this.sprite.setAnimation(0 + pose, -1);
      }
   }

   private void updateFloating() {
      // Showing a hidden floater from outside restarts it in state 6.
      if ((this.flags & 8) == 0 && this.state == 8) {
         this.state = 6;
      }

      // A slot holding 0 counts as unclaimed.
      if (Game.enemySlots[this.typeId] == 0) {
         Game.enemySlots[this.typeId] = (byte) this.startValue;
      }

      switch (this.state) {
      case 0:
         this.flags |= 8;
         this.state = 8;
         return;
      case 5:
         this.flags &= -9;
         this.state = 6;
         break;
      case 6:
         this.tryBeginAction(false);
         this.moveTowardTarget();
         break;
      // Case 7 falls through to return, so a floater that was just hidden is not drawn or moved
      // this tick.
      case 7:
         this.flags |= 8;
         this.state = 8;
      case 8:
         return;
      }

      if (Game.targetIndex != -1 && (this.flags & 16) != 0 && (this.positions[2][0] != this.positions[0][0]
            || this.positions[2][1] != this.positions[0][1]) && Game.hitCount == 1) {
         Game.audioFormat |= 2;
      }

      int screenX = this.positions[0][0] - Game.scrollX >> 8;
      int screenY = this.positions[0][1] - Game.scrollY >> 8;
      if (Game.playerX == -1) {
         screenX = Game.screenWidth - screenX;
      }

      // typeId 22 switches to animation 1 once on the right half of the screen.
      if (this.typeId == 22 && screenX > Game.screenWidth >> 1) {
         this.sprite.setAnimation(1, -1);
      }

      if (Game.playerX == -1) {
         this.sprite.setDirection(2);
      } else if (this.sprite != null) {
         this.sprite.setDirection(0);
      }

      if (this.sprite != null) {
         this.sprite.moveTo(screenX, screenY);
      }

      if (this.sprite != null) {
         this.sprite.advance(Engine.frameTime);
      }

   }

   // ─── visibility / follower logic ────────────────────────────────
   final boolean isOnScreen() {
      // Only the right edge is tested, so an actor that is off to the left still counts as on
      // screen.
      int screenX = this.positions[0][0] - Game.scrollX >> 8;
      return screenX < Game.screenWidth;
   }

   private void updateFollow() {
      if (Game.focusIndex == 3 && ((this.animId == 5 || this.animId == 67) && Game.counters[2 + this.baseFrame][1] == 6
            || this.animId == 4 && Game.counters[1][1] == 6)) {
         this.flags |= 8;
      } else {
         this.moveTowardTarget();
         int screenX = 0;
         if (Game.focusIndex == 2) {
            // positions[1][0] caches the drawing x for drawStatic. It is scrolled only when
            // Game.focusIndex is 2.
            screenX = this.positions[1][0] = this.positions[0][0] - Game.scrollX >> 8;
         } else {
            screenX = this.positions[1][0] = this.positions[0][0] >> 8;
         }

         if (Game.playerX == -1) {
            screenX = Game.screenWidth - screenX;
         }

         if (this.actionAnim != -1 || this.sprite != null && this.sprite.animation != -1) {
            this.sprite.moveTo(screenX, this.positions[0][1] >> 8);
            if (Game.playerX == -1 || (this.flags & 1) != 0) {
               this.sprite.setDirection(2);
            } else {
               this.sprite.setDirection(0);
            }

            this.sprite.advance(Engine.frameTime);
         }
      }
   }

   // ─── special actor update ────────────────────────────────────────
   private void updateSpecial() {
      this.tryBeginAction(true);
      switch (this.state) {
      case 0:
         // Registers this actor in its Game.digitBuffer slot. typeIds 7 and 8 park in state 8.
         Game.digitBuffer[this.typeId] = (byte) this.startValue;
         this.overlay = new Sprite(Game.sprites2[9], 1, 1);
         if (this.typeId != 8 && this.typeId != 7) {
            this.state = 2;
         } else {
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
         this.target = 0;

         // pick the first visible actor within 10 tiles
         for (int slot = 1; slot <= 8; ++slot) {
            // 2560 is 10 << 8 in fixed point, and both sides of the test are strict.
            if (Game.nodes[Game.digitBuffer[slot]] != null && (Game.nodes[Game.digitBuffer[slot]].flags & 8) == 0
                  && this.positions[0][0] > Game.nodes[Game.digitBuffer[slot]].positions[0][0] - 2560
                  && this.positions[0][0] < Game.nodes[Game.digitBuffer[slot]].positions[0][0] + 2560) {
               this.target = slot;
               break;
            }
         }

         if (this.typeId == 0 && this.target == 1) {
            this.target = 0;
         }

         // 7680 is 30 << 8. With no nearby actor, positions in that band default to target 8.
         if (this.target == 0 && this.positions[0][0] >= 0 && this.positions[0][0] < 7680) {
            this.target = 8;
         }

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
            if (this.sprite.animation != 21 && this.sprite.animation != 22) {
               if (Engine.randomInRange(0, 2) == 0) {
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

      int screenX = this.positions[0][0] - Game.scrollX >> 8;
      // Outside the state-12 exit animation for typeId 0, actionAnim overrides the sprite every
      // tick.
      if (this.typeId != 0 || this.state != 12) {
         this.sprite.setAnimation(this.actionAnim, -1);
      }

      if (this.actionAnim >= 0) {
         int offsetY = Game.sprites2[this.animId]
               .frameOffset(Game.sprites2[this.animId].frameIndex(this.sprite.animation, this.sprite.frame));
         if (this.typeId == 0) {
            this.cooldown = 0;
            if (Game.playerX == -1) {
               this.overlay.moveTo(Game.screenWidth - screenX, (this.positions[0][1] >> 8) - offsetY);
            } else {
               this.overlay.moveTo(screenX, (this.positions[0][1] >> 8) - offsetY);
            }

            this.overlay.advance(Engine.frameTime);
         } else {
            if ((this.flags & 128) != 0) {
               // Flags 128 and 64 take precedence over the type-based overlay, and each holds it
               // for 10 ticks.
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
                  // typeIds 7 and 8 draw their overlay at a fixed row instead of above the sprite.
                  overlayY = 61;
               }

               if (Game.playerX == -1) {
                  this.overlay.moveTo(Game.screenWidth - screenX, overlayY);
               } else {
                  this.overlay.moveTo(screenX, overlayY);
               }

               this.overlay.advance(Engine.frameTime);
            }
         }
      }

      if (Game.playerX == -1) {
         this.sprite.moveTo(Game.screenWidth - screenX, this.positions[0][1] >> 8);
      } else {
         this.sprite.moveTo(screenX, this.positions[0][1] >> 8);
      }

      this.sprite.advance(Engine.frameTime);
   }

   private void drawTrail() {
      if ((this.activeMask & Game.currentLevel) == 0) {
         return;
      }

      // Walks the ring from ringIndex, advancing by each tile's spacing in fixed point.
      int cursor = this.positions[0][0];

      for (int step = 0; step < 30; ++step) {
         int slot = (this.ringIndex + step) % 30;
         int frame = this.trail[slot][0];
         // typeId 1 draws only its first tile.
         if (step == 1 && this.typeId == 1) {
            return;
         }

         if (frame != -1) {
            byte offsetX = Game.sprites2[this.animId].frameData[frame * 4 + 0];
            int width = Game.sprites2[this.animId].frameWidth(frame);
            // scrolled with parallax relative to the lead actor's speed
            int drawX = cursor - Game.scrollX * this.speed / Game.nodes[Game.enemySlots[5]].speed >> 8;
            int drawY = this.positions[0][1] - Game.scrollY >> 8;
            // Tiles fully off the left are skipped. Gap types also drop them to -1 while
            // Game.stats[5] is below 20.
            if (drawX + width < 0) {
               if ((this.typeId == 6 || this.typeId == 7 || this.typeId == 4) && Game.stats[5] < 20) {
                  this.trail[slot][0] = -1;
               }

               cursor += this.trail[slot][1] << 8;
               continue;
            } else {
               // Tiles run left to right, so the first tile past the right edge ends the loop.
               if (drawX > Game.screenWidth) {
                  return;
               }

               if (Game.bannerMode == 2 && this.animId == 42 && (this.typeId == 0 || this.typeId == 2) && Game.costBase > 5) {
                  if (this.typeId == 0) {
                     Game.sprites2[this.animId].draw(Engine.graphics, 11, drawX - offsetX, drawY, 0);
                     Game.setMenuStates(-1, -1);
                  }
               } else if (Game.playerX != -1) {
                  Game.sprites2[this.animId].draw(Engine.graphics, frame, drawX - offsetX, drawY, 0);
               } else {
                  Game.sprites2[this.animId].draw(Engine.graphics, frame, Game.screenWidth - (drawX - offsetX), drawY, 1);
               }
            }
         }

         cursor += this.trail[slot][1] << 8;
      }

   }

   private void drawSprite() {
      this.sprite.render();
      if (this.cooldown > 0) {
         this.overlay.render();
      }

   }

   private void drawWithEffect() {
      if (this.sprite != null) {
         this.sprite.render();
      }

      if (this.cooldown > 0 && this.overlay != null) {
         this.overlay.render();
      }

   }

   private void drawStatic() {
      // Without an animation, draws baseFrame directly at the cached x. Mirrored output uses flip
      // 1.
      if (this.actionAnim != -1 || this.sprite != null && this.sprite.animation != -1) {
         this.sprite.render();
      } else if (Game.playerX == -1 || (this.flags & 1) != 0) {
         Game.sprites2[this.animId].draw(Engine.graphics, this.baseFrame, Game.screenWidth - this.positions[1][0], this.positions[0][1] >> 8,
               1);
      } else {
         Game.sprites2[this.animId].draw(Engine.graphics, this.baseFrame, this.positions[1][0], this.positions[0][1] >> 8, this.flags);
      }

   }

   private void drawAlt() {
      this.sprite.render();
      if (this.cooldown > 0) {
         this.overlay.render();
      }

   }

   // ─── health adjustment ──────────────────────────────────────────
   final void updateHealth() {
      // A status of 6 freezes the counter.
      if (Game.counters[this.typeId - 8][1] != 6) {
         int delta = 0;
         int pose;
         if ((pose = Game.stats[7]) == 0 && Game.maxDepth == 3) {
            pose = Game.stats[8];
         }

         if (this.typeId == 14) {
            if (Game.flags2[1] == 1) {
               if (pose == 3) {
                  --delta;
               }
            } else if (pose == 3) {
               delta -= 2;
            } else if (pose == 2) {
               --delta;
            }

            if (delta != 0) {
               Game.bonusB = 1000;
               Game.dirtyFlags |= 1;
            }
         } else {
            if (Game.stats[1] == 0) {
               delta = -20;
            } else {
               int row = 0;
               if (this.typeId >= 10) {
                  row = 1;
               }

               // Row 0 serves typeIds below 10 and row 1 the rest, with pose as the column.
               delta = Game.dialogText[row][pose];
            }

            int penalty = 0;
            if (Game.difficulty == 4) {
               penalty = 1;
            } else if (Game.difficulty == 5) {
               penalty = 2;
            }

            if (penalty > 0) {
               delta -= penalty;
            }
         }

         // Clamped to 0 below and above to Game.stats[3] for typeId 14, or to 198 for other types.
         Game.counters[this.typeId - 8][0] += delta;
         if (Game.counters[this.typeId - 8][0] < 0) {
            Game.counters[this.typeId - 8][0] = 0;
         } else if (this.typeId == 14) {
            if (Game.counters[this.typeId - 8][0] > Game.stats[3]) {
               Game.counters[this.typeId - 8][0] = Game.stats[3];
            }
         } else if (Game.counters[this.typeId - 8][0] > 198) {
            Game.counters[this.typeId - 8][0] = 198;
         }
      }
   }

   // ─── status effect roll ─────────────────────────────────────────
   final boolean rollStatusEffect() {
      // Counters are capped at 198, so tier is 0 to 3. A typeId 14 counter above 199 would give a
      // larger tier.
      int tier = Game.counters[this.typeId - 8][0] / 50;
      if (Game.counters[this.typeId - 8][1] == 6) {
         return false;
      } else {
         if (this.typeId == 8 && Game.stats[9] != 1) {
            return false;
         } else {
            if (Game.attackAction == 0 && Game.counters[this.typeId - 8][1] == 0 && Game.stats[7] != 0) {
               if (Engine.randomInRange(0, 101) < Game.iconBytes[tier][0]) {
                  Game.counters[this.typeId - 8][1] = Engine.randomInRange(1, 5);
                  Game.drawSpriteAt(this.overlay, 43, 1, 0, 0);
                  Game.flags2[0] = this.typeId;
                  Game.attackAction = 13;
               } else if (Engine.randomInRange(0, 101) < Game.bitmapBytes2[Game.stats[7] - 1]) {
                  // A status from 7 to 9 also costs 5 points of the counter, which can go below 0
                  // here.
                  Game.counters[this.typeId - 8][1] = Engine.randomInRange(7, 9);
                  Game.counters[this.typeId - 8][0] -= 5;
                  Game.drawSpriteAt(this.overlay, 43, 0, 0, 0);
                  Game.flags2[0] = this.typeId;
                  Game.attackAction = 14;
               }

               if (Game.counters[this.typeId - 8][1] != 0) {
                  Game.flags2[41] = Game.counters[this.typeId - 8][1];
                  // Integer.MAX_VALUE keeps the overlay showing until the status clears. update
                  // only counts it down.
                  this.cooldown = Integer.MAX_VALUE;
                  return true;
               }
            } else if (Game.counters[this.typeId - 8][1] != 0 && Game.attackAction == 0) {
               if (Game.stats[7] != 0 && Engine.randomInRange(0, 100) < Game.iconBytes[tier][1]) {
                  Game.flags2[0] = this.typeId;
                  if (this.typeId == 8) {
                     Game.attackAction = 40;
                  } else {
                     Game.attackAction = 15;
                  }

                  return true;
               }

               // Clearing the status also hides the overlay at once.
               if (Engine.randomInRange(0, 101) < Game.iconBytes[tier][2 + Game.stats[7]] && Game.stats[1] > 0) {
                  Game.counters[this.typeId - 8][1] = 0;
                  this.cooldown = 0;
               }
            }

            return false;
         }
      }
   }
}
