import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   private GameScreen game;
   public int health;
   public byte kind;
   public byte mode;
   public int index;
   public int yOffset;
   public int currentFrame;
   public int frameTick;
   public int duration;
   private int screenX;
   private int screenY;
   private int shadowX;
   private int shadowY;
   public boolean vulnerable = true;
   public Image[] images;
   private Image shadow;
   public int heldDirections;
   public int direction;
   public int hitTimer;
   public int cooldown;
   public byte pose;
   public byte heading;
   public byte frame;
   public byte altitude;
   public byte state;
   public int lane = -1;
   public boolean active;
   public byte attackPower;
   public byte defense;
   public byte[] timers;
   public byte[] chances;
   public int[][] hitHistory;
   public byte spriteId;
   public byte spriteWidth;
   public byte spriteHeight;
   public boolean switchingSides;
   public int baseX;
   public int baseY;
   public int baseZ;
   public int targetX;
   public int targetY;
   public int targetZ;
   public int pushX;
   public int velocityY;
   public byte gravityOffset;
   public byte moveSpeed;
   public byte gearIndex;
   public byte hitMark;
   public int uniqueId;
   public int value;
   public int speedX;
   public int speedY;
   public int lifeTime;
   public boolean expired;
   public int bounce;
   public int ticks;
   public int chaseState = -1;

   Sprite(GameScreen game) {
      this.game = game;
   }

   /**
    * Only stores the references. Nothing is drawn until draw() is called, and it reads these
    * arrays then.
    */
   public final void setFrames(byte newKind, Image[] newImages, Image newShadow) {
      this.kind = newKind;
      this.images = newImages;
      this.shadow = newShadow;
   }

   public final void setAction(byte newState, byte newPoseFrame) {
      // Not vulnerable in states 7, 5, 9, 2 and 15; types 5 and 6 are not whenever switchingSides is set; type 4
      // is not in states 13 and 1.
      if (newState == 7 || newState == 5 || newState == 9 || newState == 2 || newState == 15 || (this.kind == 6 || this.kind == 5) && this.switchingSides || this.kind == 4 && (newState == 13 || newState == 1)) {
         this.vulnerable = false;
      } else {
         this.vulnerable = true;
      }

      if ((this.kind == 6 || this.kind == 5) && newState == 11) {
         this.vulnerable = false;
      }

      // The pose changes only on a real state change, so setting the same state again keeps the
      // running animation.
      if (newState != this.state) {
         // state 20 keeps the current pose
         if (newState != 20) {
            // Types 0 to 4 share row 0 of statePoses, and type t of 5 or more uses row t - 4 (type
            // 6 uses row 2).
            this.setPose(GameScreen.statePoses[this.kind < 5 ? 0 : this.kind - 4][newState], newPoseFrame);
         }

         this.state = newState;
      }
   }

   public final void setSlot(byte newMode, int newIndex, int newYOffset) {
      this.mode = newMode;
      this.index = newIndex;
      this.yOffset = newYOffset;
   }

   /**
    * The second argument is ignored, and the tick count always restarts at 0.
    */
   public final void resetFrame(int newFrame, int unused, int newDuration) {
      this.currentFrame = newFrame;
      this.frameTick = 0;
      this.duration = newDuration;
   }

   public final void setPose(byte newPose, byte newPoseFrame) {
      this.pose = newPose;
      this.frame = newPoseFrame;
   }

   public final void setBase(int newX, int newY, int newZ) {
      this.baseX = newX;
      this.baseY = newY;
      this.baseZ = newZ;
   }

   public final void setTarget(int newX, int newY, int newZ) {
      this.targetX = newX;
      this.targetY = newY;
      this.targetZ = newZ;
   }

   /**
    * Bit 64 wins over bit 32. With neither bit set, direction keeps its old value.
    */
   public final void updateDirection() {
      if ((this.heldDirections & 64) != 0) {
         this.direction = 64;
      } else {
         if ((this.heldDirections & 32) != 0) {
            this.direction = 32;
         }

      }
   }

   /**
    * Positions are scaled by 8/15 (a 240-unit screen fills the 128-pixel playfield), shifted by
    * the given origin and drawn with anchor 20 (TOP | LEFT). State 20 draws nothing.
    */
   public final void draw(Graphics graphics, int offsetX, int offsetY) {
      if (this.state != 20) {
         int pixelX = this.game.relativeX(this) * 8 / 15;
         int pixelY = this.game.relativeY(this) * 8 / 15;
         this.shadowY = this.baseZ * 8 / 15;
         if (this.kind != 8 && this.kind != 9 && this.kind != 19) {
            if (this.kind >= 10 && this.kind <= 13) {
               this.screenY = pixelY;
               this.screenX = pixelX;
               // Types 10 to 13 use icons 7 to 10. When idle (state -1, hitTimer 0) they
               // blink by drawing on even ticks only.
               if (this.hitTimer > 0 || this.state != -1 || this.game.frameCounter % 2 != 0) {
                  graphics.drawImage(GameScreen.icons[7 + (this.kind - 10)], offsetX + this.screenX - GameScreen.spriteAnchors[this.kind][0][0], offsetY + this.screenY - GameScreen.spriteAnchors[this.kind][0][1], 20);
               }

               return;
            }

            if (this.kind == 7) {
               this.screenY = pixelY;
               this.screenX = pixelX;
               int imageIndex = GameScreen.nextRandom(2) + 5;
               // blinks while frame counts down
               if (this.frame <= 0 || this.frame % 2 != 0) {
                  graphics.drawImage(GameScreen.icons[imageIndex], offsetX + this.screenX + GameScreen.spriteAnchors[this.kind][0][0], offsetY + this.screenY, 20);
               }

               // The countdown runs only while the sprite is drawn, and it stops at 0, which ends
               // the blink.
               if (this.frame > 0) {
                  --this.frame;
               }

               return;
            }

            if (this.kind == 18) {
               this.screenY = pixelY;
               this.screenX = pixelX;
               // Type 18 always draws fixed region 112 of table row 0, mirrored (transform 2)
               // unless direction 64.
               graphics.drawRegion(this.images[GameScreen.partRegions[0][112][0]], GameScreen.partRegions[0][112][5], GameScreen.partRegions[0][112][6], GameScreen.partRegions[0][112][3], GameScreen.partRegions[0][112][4], this.direction == 64 ? 0 : 2, offsetX + this.screenX - GameScreen.spriteAnchors[this.kind][0][0], offsetY + this.screenY - GameScreen.spriteAnchors[this.kind][0][1], 20);
               return;
            }

            this.screenY = -GameScreen.spriteAnchors[this.kind][this.direction == 64 ? 0 : 1][1] + pixelY;
            this.screenX = pixelX;
            // The shadow is drawn before the body so it sits underneath. It is skipped for type 0
            // in bossPhase 4 and 5, and for every type in bossPhase 6.
            if ((this.game.bossPhase != 4 && this.game.bossPhase != 5 || this.kind != 0) && this.game.bossPhase != 6) {
               // Type 3 uses shadow anchor row 15, all other types row 14. The shadow starts from
               // the ground point (baseZ), not from the height-lifted baseY.
               this.shadowY -= GameScreen.spriteAnchors[this.kind == 3 ? 15 : 14][0][1];
               this.shadowX = pixelX - GameScreen.spriteAnchors[this.kind == 3 ? 15 : 14][0][0];
               graphics.drawImage(this.shadow, offsetX + this.shadowX, offsetY + this.shadowY, 20);
            }

            if (this.kind != 6 || this.game.bossPhase != 4) {
               // A pose entered at frame -1 is drawn at its first frame until the update moves it on.
               byte shownFrame = this.frame < 0 ? 0 : this.frame;
               // each part is a region {image, x, y, width, height, srcX, srcY}, mirrored when not direction 64
               for(int part = 0; part < GameScreen.poseFrames[this.kind][this.pose][shownFrame].length; ++part) {
                  // Mirroring flips a part about the anchor. With anchor 20, part x 5 and width
                  // 10: direction 64 gives 5 - 20 = -15, otherwise 20 - 5 - 10 = 5.
                  int partX = this.direction == 64 ? GameScreen.partRegions[this.kind][GameScreen.poseFrames[this.kind][this.pose][shownFrame][part]][1] - GameScreen.spriteAnchors[this.kind][0][0] : GameScreen.spriteAnchors[this.kind][0][0] - GameScreen.partRegions[this.kind][GameScreen.poseFrames[this.kind][this.pose][shownFrame][part]][1] - GameScreen.partRegions[this.kind][GameScreen.poseFrames[this.kind][this.pose][shownFrame][part]][3];
                  graphics.drawRegion(this.images[GameScreen.partRegions[this.kind][GameScreen.poseFrames[this.kind][this.pose][shownFrame][part]][0]], GameScreen.partRegions[this.kind][GameScreen.poseFrames[this.kind][this.pose][shownFrame][part]][5], GameScreen.partRegions[this.kind][GameScreen.poseFrames[this.kind][this.pose][shownFrame][part]][6], GameScreen.partRegions[this.kind][GameScreen.poseFrames[this.kind][this.pose][shownFrame][part]][3], GameScreen.partRegions[this.kind][GameScreen.poseFrames[this.kind][this.pose][shownFrame][part]][4], this.direction == 64 ? 0 : 2, offsetX + this.screenX + partX, offsetY + this.screenY + GameScreen.partRegions[this.kind][GameScreen.poseFrames[this.kind][this.pose][shownFrame][part]][2], 20);
               }
            }

            if (this.kind == 3 && this.state == 13) {
               graphics.setColor(255, 255, 255);
               // Draws a white line 1 pixel wide and 160 pixels tall, ending at the anchor 17
               // height above the sprite.
               graphics.fillRect(pixelX + offsetX - GameScreen.spriteAnchors[17][this.direction == 64 ? 1 : 0][0], pixelY + offsetY - GameScreen.spriteAnchors[17][0][1] - 160, 1, 160);
            }

         } else {
            // Type 19 always blinks on even ticks. Types 8 and 9 blink only in pose 0.
            if ((this.pose == 0 || this.kind == 19) && this.game.frameCounter % 2 == 0) {
               return;
            }

            this.screenY = pixelY;
            this.screenX = pixelX;
            // Type 8 maps to image 0, type 9 to image 1 and type 19 to image 11, each drawn 8
            // pixels left of the position.
            graphics.drawImage(GameScreen.icons[this.kind == 8 ? 0 : (this.kind == 9 ? 1 : 11)], offsetX + this.screenX - 8, offsetY + this.screenY, 20);
         }
      }
   }
}
