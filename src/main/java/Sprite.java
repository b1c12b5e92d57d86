import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   private GameEngine game;
   public int health;
   public byte type;
   public int mode;
   public int index;
   public int yOffset;
   public int frame;
   public int frameTick;
   public int duration;
   private int screenX;
   private int screenY;
   private int drawX;
   private int drawY;
   public boolean visible = true;
   public Image[] images;
   private Image shadow;
   public int flags;
   public int facing;
   public int hitTimer;
   public int cooldown;
   public byte pose;
   public byte direction;
   public byte poseFrame;
   public byte altitude;
   public byte state;
   public int target = -1;
   public boolean dead;
   public byte attackPower;
   public byte defense;
   public byte[] animData;
   public byte[] animOrder;
   public int[][] layout;
   public byte spriteId;
   public byte spriteWidth;
   public byte spriteHeight;
   public boolean grounded;

   Sprite(GameEngine game) {
      this.game = game;
   }

   /**
    * Only stores the references. Nothing is drawn until draw() is called, and it reads these
    * arrays then.
    */
   public final void setImages(byte newType, Image[] newImages, Image newShadow) {
      this.type = newType;
      this.images = newImages;
      this.shadow = newShadow;
   }

   public final void setState(byte newState, byte newPoseFrame) {
      // Hidden in states 7, 5, 9, 2 and 15; types 5 and 6 are hidden whenever grounded; type 4 is
      // hidden in states 13 and 1.
      if (newState == 7 || newState == 5 || newState == 9 || newState == 2 || newState == 15 || (this.type == 6 || this.type == 5) && this.grounded || this.type == 4 && (newState == 13 || newState == 1)) {
         this.visible = false;
      } else {
         this.visible = true;
      }

      if ((this.type == 6 || this.type == 5) && newState == 11) {
         this.visible = false;
      }

      // The pose changes only on a real state change, so setting the same state again keeps the
      // running animation.
      if (newState != this.state) {
         // state 20 keeps the current pose
         if (newState != 20) {
            // Types 0 to 4 share row 0 of poseTable, and type t of 5 or more uses row t - 4 (type
            // 6 uses row 2).
            this.setPose(GameEngine.poseTable[this.type < 5 ? 0 : this.type - 4][newState], newPoseFrame);
         }

         this.state = newState;
      }
   }

   public final void setSlot(int newMode, int newIndex, int newYOffset) {
      this.mode = newMode;
      this.index = newIndex;
      this.yOffset = newYOffset;
   }

   /**
    * The second argument is ignored, and the tick count always restarts at 0.
    */
   public final void resetFrame(int newFrame, int unused, int newDuration) {
      this.frame = newFrame;
      this.frameTick = 0;
      this.duration = newDuration;
   }

   public final void setPose(byte newPose, byte newPoseFrame) {
      this.pose = newPose;
      this.poseFrame = newPoseFrame;
   }

   /**
    * Bit 64 wins over bit 32. With neither bit set, facing keeps its old value.
    */
   public final void updateFacing() {
      if ((this.flags & 64) != 0) {
         this.facing = 64;
      } else {
         if ((this.flags & 32) != 0) {
            this.facing = 32;
         }

      }
   }

   /**
    * All positions are shifted by 56, 198 and drawn with anchor 20 (TOP | LEFT). State 20 draws
    * nothing.
    */
   public final void draw(Graphics graphics, int offsetX, int offsetY) {
      if (this.state != 20) {
         int baseX = this.game.screenXOf(this);
         int baseY = GameEngine.screenYOf(this);
         this.drawY = this.yOffset;
         if (this.type != 8 && this.type != 9 && this.type != 19) {
            if (this.type >= 10 && this.type <= 13) {
               this.screenY = baseY;
               this.screenX = baseX;
               // Types 10 to 13 use smallImages 7 to 10. When idle (state -1, hitTimer 0) they
               // blink by drawing on even ticks only.
               if (this.hitTimer > 0 || this.state != -1 || this.game.tick % 2 != 0) {
                  graphics.drawImage(GameEngine.smallImages[7 + (this.type - 10)], 56 + this.screenX - GameEngine.anchorOffsets[this.type][0][0], 198 + this.screenY - GameEngine.anchorOffsets[this.type][0][1], 20);
               }

               return;
            }

            if (this.type == 7) {
               this.screenY = baseY;
               this.screenX = baseX;
               int imageIndex = GameEngine.randomInt(2) + 5;
               // blinks while poseFrame counts down
               if (this.poseFrame <= 0 || this.poseFrame % 2 != 0) {
                  graphics.drawImage(GameEngine.smallImages[imageIndex], 56 + this.screenX + GameEngine.anchorOffsets[this.type][0][0], 198 + this.screenY, 20);
               }

               // The countdown runs only while the sprite is drawn, and it stops at 0, which ends
               // the blink.
               if (this.poseFrame > 0) {
                  --this.poseFrame;
               }

               return;
            }

            if (this.type == 18) {
               this.screenY = baseY;
               this.screenX = baseX;
               // Type 18 always draws fixed region 112 of table row 0, mirrored (transform 2)
               // unless facing 64.
               graphics.drawRegion(this.images[GameEngine.frameRegions[0][112][0]], GameEngine.frameRegions[0][112][5], GameEngine.frameRegions[0][112][6], GameEngine.frameRegions[0][112][3], GameEngine.frameRegions[0][112][4], this.facing == 64 ? 0 : 2, 56 + this.screenX - GameEngine.anchorOffsets[this.type][0][0], 198 + this.screenY - GameEngine.anchorOffsets[this.type][0][1], 20);
               return;
            }

            this.screenY = -GameEngine.anchorOffsets[this.type][this.facing == 64 ? 0 : 1][1] + baseY;
            this.screenX = baseX;
            // The shadow is drawn before the body so it sits underneath. It is skipped for type 0
            // in modes 4 and 5, and for every type in mode 6.
            if ((this.game.gameMode != 4 && this.game.gameMode != 5 || this.type != 0) && this.game.gameMode != 6) {
               // Type 3 uses shadow anchor row 15, all other types row 14. The shadow starts from
               // yOffset, not from baseY.
               this.drawY -= GameEngine.anchorOffsets[this.type == 3 ? 15 : 14][0][1];
               this.drawX = baseX - GameEngine.anchorOffsets[this.type == 3 ? 15 : 14][0][0];
               graphics.drawImage(this.shadow, 56 + this.drawX, 198 + this.drawY, 20);
            }

            if (this.type != 6 || this.game.gameMode != 4) {
               // each part is a region {image, x, y, width, height, srcX, srcY}, mirrored when not facing 64
               for(int part = 0; part < GameEngine.frameParts[this.type][this.pose][this.poseFrame].length; ++part) {
                  // Mirroring flips a part about the anchor. With anchor 20, part x 5 and width
                  // 10: facing 64 gives 5 - 20 = -15, otherwise 20 - 5 - 10 = 5.
                  int partX = this.facing == 64 ? GameEngine.frameRegions[this.type][GameEngine.frameParts[this.type][this.pose][this.poseFrame][part]][1] - GameEngine.anchorOffsets[this.type][0][0] : GameEngine.anchorOffsets[this.type][0][0] - GameEngine.frameRegions[this.type][GameEngine.frameParts[this.type][this.pose][this.poseFrame][part]][1] - GameEngine.frameRegions[this.type][GameEngine.frameParts[this.type][this.pose][this.poseFrame][part]][3];
                  graphics.drawRegion(this.images[GameEngine.frameRegions[this.type][GameEngine.frameParts[this.type][this.pose][this.poseFrame][part]][0]], GameEngine.frameRegions[this.type][GameEngine.frameParts[this.type][this.pose][this.poseFrame][part]][5], GameEngine.frameRegions[this.type][GameEngine.frameParts[this.type][this.pose][this.poseFrame][part]][6], GameEngine.frameRegions[this.type][GameEngine.frameParts[this.type][this.pose][this.poseFrame][part]][3], GameEngine.frameRegions[this.type][GameEngine.frameParts[this.type][this.pose][this.poseFrame][part]][4], this.facing == 64 ? 0 : 2, 56 + this.screenX + partX, 198 + this.screenY + GameEngine.frameRegions[this.type][GameEngine.frameParts[this.type][this.pose][this.poseFrame][part]][2], 20);
               }
            }

            if (this.type == 3 && this.state == 13) {
               graphics.setColor(255, 255, 255);
               // Draws a white line 1 pixel wide and 160 pixels tall, ending at the anchor 17
               // height above the sprite.
               graphics.fillRect(baseX + 56 - GameEngine.anchorOffsets[17][this.facing == 64 ? 1 : 0][0], baseY + 198 - GameEngine.anchorOffsets[17][0][1] - 160, 1, 160);
            }

         } else {
            // Type 19 always blinks on even ticks. Types 8 and 9 blink only in pose 0.
            if ((this.pose == 0 || this.type == 19) && this.game.tick % 2 == 0) {
               return;
            }

            this.screenY = baseY;
            this.screenX = baseX;
            // Type 8 maps to image 0, type 9 to image 1 and type 19 to image 11, each drawn 8
            // pixels left of the position.
            graphics.drawImage(GameEngine.smallImages[this.type == 8 ? 0 : (this.type == 9 ? 1 : 11)], 56 + this.screenX - 8, 198 + this.screenY, 20);
         }
      }
   }
}
