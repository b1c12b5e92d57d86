/*
 * Drives the per-tick game update, loads images and binary resource tables from the classpath, and
 * manages a configurable key binding table. updateState is the tick driver: while a countdown in
 * bonus runs for the current comboStep it waits to switch mode; otherwise it checks end
 * conditions, drains energy and walks three slot ranges of sprites. Key events are buffered in
 * posX/posY only while screen is 40, and processKeyBuffer later matches them against costs to fire
 * action bits. Every loader swallows its exception, so a failed load leaves the field null or
 * unchanged. A non-zero config[10] picks an offsetTable row and makes the image loaders tint
 * through fontRenderer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
   public Level level;
   private ImageLoader fontRenderer;
   private Sprite[] sprites;
   private Animation animation;
   public static short[][][] spriteFrames;
   /**
    * File name prefixes indexed by character, combined with a frame number into
    * "/<code><frame>.png" in loadCharacterImages; entries 0 and 6 share a prefix.
    */
   private static final String[] stateCodes = {"d", "p", "l", "a", "s", "v", "d"};
   private byte[][][] statLevels = {{{10, 13, 16, 19, 22}, {10, 30, 50, 70, 90}}, {{4, 6, 8, 10, 12}, {15, 35, 60, 75, 110}}};
   /**
    * The four most recent recordInput entries, row 0 newest, each row {first, second, 2}.
    */
   private int[][] inputHistory = new int[4][3];
   private boolean combatActive;
   private int tickCount = 0;
   private byte spawnCount;
   public int score;
   private byte phase;
   private boolean[][] unlocked = new boolean[2][2];
   public byte battleMode;
   public byte cursorY;
   public static Image[] icons;
   private static Image[] bigIcons;
   private static Image backgroundImage;
   private static Image bannerImage;
   private static Image logoImage;
   private static Image backgroundImage2;
   private static Image backgroundImage3;
   private static Image logoImage2;
   private static Image[] digitImages = new Image[3];
   /**
    * Per-character frame arrays, static so they persist across instances; a non-null entry makes
    * loadCharacterImages return at once.
    */
   private static Image[][] animImages = new Image[7][];
   private int[] cardIndexes;
   private String[] strings;
   private int cursor;
   private byte selection;
   private boolean flipped;
   // Colour tint parameters per palette: three channel offsets and a flag
   private byte[][] offsetTable = {{0, 0, 0, 0}, {60, -40, -40, 0}, {-20, 40, -20, 0}, {0, 0, 80, 0}, {-30, -20, 10, 1}};
   /**
    * The 11-byte stage record from loadStageConfig; index 10 selects the offsetTable row (only 0
    * to 4 exist) and index 5 is tested in checkStateTransitions.
    */
   private byte[] config;
   /**
    * Filled by loadBlockData as header byte, length byte, then that many data bytes.
    */
   public byte[] commandQueue;
   private byte comboStep;
   /**
    * Frame countdown before a pending mode switch in updateState; checkStateTransitions sets it to
    * 16.
    */
   private int bonus;
   private boolean exitReached;
   private int energy;
   private int ammo;
   private boolean bossMode;
   private boolean alive;
   private byte bonus2;
   // Key bindings: primary key, secondary key, action bit
   private int[][] costs = new int[7][3];
   private int lastKeyCode;
   /**
    * Key codes pressed since the last processKeyBuffer, counted by menuIndex; posY does the same
    * for releases with colorIndex.
    */
   private int[] posX = new int[12];
   private int[] posY = new int[12];
   private byte menuIndex;
   private byte colorIndex;
   private boolean imagesLoaded;
   public int frameCounter;
   private byte screen = 0;
   private byte previousScreen = screen;
   private byte targetScreen = -1;
   private byte nextScreen;
   private boolean keyMapChanged;
   private byte menuItem;
   private byte selectedItem = -1;
   private byte itemCount;
   private byte scrollOffset = 0;
   private byte dialogStep;
   private byte dialogType;

   private void updateState() {
      // Handled before the comboStep checks, so the level advance and mode 1 happen before this
      // tick's countdown logic runs.
      if (this.exitReached) {
         this.exitReached = false;
         this.level.advance();
         this.setMode((byte)1);
      }

      // Steps 0, 3, 4 and 7 each count bonus down and switch mode at zero; only step 0 returns
      // early, so the others keep updating sprites during the countdown.
      if (this.comboStep == 0) {
         --this.bonus;
         if (this.bonus <= 0) {
            this.setMode((byte)1);
         }
         return;
      } else if (this.comboStep == 3) {
         --this.bonus;
         if (this.bonus <= 0) {
            this.setMode((byte)5);
         }
      } else if (this.comboStep == 4) {
         --this.bonus;
         if (this.bonus <= 0) {
            this.setMode((byte)6);
         }
      } else if (this.comboStep == 7) {
         --this.bonus;
         if (this.bonus <= 0) {
            this.setMenuText(this.strings[117], 162);
            this.setMode((byte)8);
            this.setCursor(1, 13);
         }
      } else if (this.comboStep == 5) {
         this.resetGame();
         this.animation.stopPlayback();
         this.endRound();
         if (this.bossMode) {
            this.setState((byte)33);
         } else {
            this.startGame((byte)15);
         }
         return;
      } else if (this.comboStep == 6) {
         this.resetGame();
         this.animation.stopPlayback();
         this.setState((byte)26);
         return;
      } else {
         this.checkStateTransitions();
      }

      // Energy drops by one every 8 frames while flag 1 is set and is clamped at 0; for example
      // energy 10 empties after 80 frames.
      if (this.hasFlag((byte)1) && this.frameCounter % 8 == 0) {
         --this.energy;
         if (this.energy < 0) {
            this.energy = 0;
         }
      }

      this.updateFrame();
      this.spawnEnemy();
      this.updateUnits();

      // Slots 1 to 4 go to updateAi, 6 to 21 to updateEnemy and 23 to 38 to updateSprite; slots 0,
      // 5, 22 and 39 are never visited here, and only sprites whose dead field is true are passed
      // on.
      int index;
      for(index = 1; index < 5; ++index) {
         if (this.sprites[index] != null && this.sprites[index].dead) {
            this.updateAi(this.sprites[index]);
         }
      }

      for(index = 6; index < 22; ++index) {
         if (this.sprites[index] != null && this.sprites[index].dead) {
            this.updateEnemy(this.sprites[index]);
         }
      }

      for(index = 23; index < 39; ++index) {
         if (this.sprites[index] != null && this.sprites[index].dead) {
            this.updateSprite(this.sprites[index]);
         }
      }

   }

   /**
    * Shifts rows down so the oldest (row 3) is dropped, then stores the new entry in row 0 with 2
    * in its third field.
    */
   private void recordInput(int first, int second) {
      for(int row = this.inputHistory.length - 1; row > 0; --row) {
         this.inputHistory[row][0] = this.inputHistory[row - 1][0];
         this.inputHistory[row][1] = this.inputHistory[row - 1][1];
         this.inputHistory[row][2] = this.inputHistory[row - 1][2];
      }

      this.inputHistory[0][0] = first;
      this.inputHistory[0][1] = second;
      this.inputHistory[0][2] = 2;
   }

   /**
    * imagesLoaded is set only when all four images load, because an exception skips the
    * assignment.
    */
   private void loadTitleImages() {
      try {
         backgroundImage = Image.createImage("/capcom_logo.png");
         bannerImage = Image.createImage("/bar.png");
         logoImage = Image.createImage("/tl_dante.png");
         backgroundImage2 = Image.createImage("/tl_txt.png");
         this.imagesLoaded = true;
      } catch (Exception e) {
      }

   }

   private void loadCharacterImages(int character) {
      try {
         if (animImages[character] != null) {
            return;
         }

         // Characters 0, 5 and 6 get four frames, character 2 gets two and every other character
         // one.
         animImages[character] = new Image[character != 0 && character != 6 && character != 5 ? (character == 2 ? 2 : 1) : 4];

         // The array is stored before loading, so a failure partway leaves later frames null and
         // later calls return at the cache check without retrying.
         for(int frame = 0; frame < animImages[character].length; ++frame) {
            byte[] paletted = null;
            // Frame 0 of characters 5 and 2 is built from image bytes with a palette applied, and
            // is then either tinted or decoded directly below.
            if (frame == 0 && character == 5) {
               paletted = this.fontRenderer.applyPalette("/d0.png", "/vergil.plt");
            } else if (frame == 0 && character == 2) {
               paletted = this.fontRenderer.applyPalette("/p0.png", "/lust.plt");
            }

            // Character 6 always uses fixed -255 offsets whatever config[10] holds, and frame 3 of
            // character 5 is loaded untinted from a fixed file.
            if (character == 6) {
               animImages[character][frame] = this.fontRenderer.loadImage("/" + stateCodes[character] + frame + ".png", -255, -255, -255, true);
            } else if (frame == 3 && character == 5) {
               animImages[character][frame] = Image.createImage("/d3.png");
            } else if (this.config != null && this.config[10] != 0) {
               if (paletted != null) {
                  animImages[character][frame] = this.fontRenderer.tintImage(paletted, this.offsetTable[this.config[10]][0], this.offsetTable[this.config[10]][1], this.offsetTable[this.config[10]][2], this.offsetTable[this.config[10]][3] == 1);
               } else {
                  animImages[character][frame] = this.fontRenderer.loadImage("/" + stateCodes[character] + frame + ".png", this.offsetTable[this.config[10]][0], this.offsetTable[this.config[10]][1], this.offsetTable[this.config[10]][2], this.offsetTable[this.config[10]][3] == 1);
               }
            } else if (paletted != null) {
               animImages[character][frame] = Image.createImage(paletted, 0, paletted.length);
            } else {
               animImages[character][frame] = Image.createImage("/" + stateCodes[character] + frame + ".png");
            }
         }
      } catch (Exception e) {
      }

   }

   private void loadHealthImages() {
      try {
         // A fresh 13-slot array is made on each call, so images h0 to h12 are reloaded every
         // time.
         bigIcons = new Image[13];

         for(int index = 0; index < 13; ++index) {
            bigIcons[index] = Image.createImage("/h" + index + ".png");
         }
      } catch (Exception e) {
      }

   }

   private void loadIconImages() {
      try {
         icons = new Image[12];

         for(int index = 0; index < 12; ++index) {
            if (this.config != null && this.config[10] != 0) {
               icons[index] = this.fontRenderer.loadImage("/ig" + index + ".png", this.offsetTable[this.config[10]][0], this.offsetTable[this.config[10]][1], this.offsetTable[this.config[10]][2], this.offsetTable[this.config[10]][3] == 1);
            } else {
               icons[index] = Image.createImage("/ig" + index + ".png");
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Reads two header bytes and allocates 258 plus twice each header value; for example headers 3
    * and 5 give 274 bytes, 272 of them read after the header. Header values above 127 become
    * negative after the byte cast.
    */
   public byte[] readByteArray(String path) {
      byte[] data = null;
      InputStream stream = null;

      byte[] result;
      try {
         stream = this.getClass().getResourceAsStream(path);
         byte first = (byte)stream.read();
         byte second = (byte)stream.read();
         byte offset = 2;
         data = new byte[258 + 2 * first + 2 * second];
         data[0] = first;
         data[1] = second;
         stream.read(data, offset, data.length - offset);
         result = data;
      } catch (Exception e) {
         result = data;
         return result;
      } finally {
         try {
            if (stream != null) {
               stream.close();
               stream = null;
            }
         } catch (Exception e) {
         }

      }

      return result;
   }

   /**
    * Format is a count byte, then per row a length byte (masked to 0..255) and 2*length data
    * bytes; zero-length rows stay null.
    */
   private byte[][] readByteRows(String name) {
      byte[][] rows = (byte[][])null;
      InputStream stream = null;

      byte[][] result;
      try {
         stream = this.getClass().getResourceAsStream('/' + name);
         // The count is a signed byte, so a value above 127 makes the allocation throw and the
         // method returns null.
         byte count = (byte)stream.read();
         rows = new byte[count][];

         for(int row = 0; row < count; ++row) {
            int length = stream.read() & 255;
            if (length != 0) {
               rows[row] = new byte[2 * length];
               rows[row][0] = (byte)length;
               stream.read(rows[row], 0, rows[row].length);
            }
         }

         result = rows;
      } catch (Exception e) {
         result = rows;
         return result;
      } finally {
         try {
            if (stream != null) {
               stream.close();
               stream = null;
            }
         } catch (Exception e) {
         }

      }

      return result;
   }

   /**
    * The title images are reloaded only when still null, which covers the case where
    * loadTitleImages never ran or failed.
    */
   private void loadMenuImages() {
      try {
         backgroundImage3 = Image.createImage("/mm.png");
         digitImages[0] = Image.createImage("/wi_r.png");
         digitImages[1] = Image.createImage("/wi_e.png");
         digitImages[2] = Image.createImage("/ig0.png");
         if (logoImage == null) {
            logoImage = Image.createImage("/tl_dante.png");
         }

         if (backgroundImage2 == null) {
            backgroundImage2 = Image.createImage("/tl_txt.png");
         }
      } catch (IOException e) {
      }

   }

   private void loadStageConfig(String name, int stage) {
      InputStream stream = null;

      try {
         stream = this.getClass().getResourceAsStream('/' + name);
         // Skip the records of the preceding stages
         byte[] skipped = new byte[stage * 11];
         stream.read(skipped, 0, skipped.length);
         this.config = new byte[11];
         stream.read(this.config, 0, this.config.length);
      } catch (Exception e) {
      } finally {
         try {
            if (stream != null) {
               stream.close();
               stream = null;
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * Blocks are numbered from 1; a block value of 1 or less skips nothing and reads the first
    * record.
    */
   private void loadBlockData(String name, int block) {
      InputStream stream = null;

      try {
         stream = this.getClass().getResourceAsStream('/' + name);

         // Skip the blocks before the requested one
         for(int index = 0; index < block - 1; ++index) {
            stream.read();
            int length = stream.read();
            stream.read(new byte[length], 0, length);
         }

         byte header = (byte)stream.read();
         // The length is a signed byte; a value above 127 makes the allocation throw and leaves
         // commandQueue unchanged.
         byte length = (byte)stream.read();
         this.commandQueue = new byte[2 + length];
         this.commandQueue[0] = header;
         this.commandQueue[1] = length;
         stream.read(this.commandQueue, 2, (int)length);
      } catch (Exception e) {
      } finally {
         try {
            if (stream != null) {
               stream.close();
               stream = null;
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * On IOException the previous level.tileset is kept.
    */
   public void loadTileSet(int tileSet) {
      try {
         if (this.config != null && this.config[10] != 0) {
            this.level.tileset = this.fontRenderer.loadImage("/ts" + tileSet + ".png", this.offsetTable[this.config[10]][0], this.offsetTable[this.config[10]][1], this.offsetTable[this.config[10]][2], this.offsetTable[this.config[10]][3] == 1);
         } else {
            this.level.tileset = Image.createImage("/ts" + tileSet + ".png");
         }
      } catch (IOException e) {
      }

   }

   /**
    * Format: signed byte counts for each dimension, then big-endian shorts as DataInputStream
    * reads them; any IOException, including running out of data, yields null.
    */
   private short[][][] readShort3DArray(String name) {
      short[][][] table = (short[][][])null;
      DataInputStream stream = null;

      short[][][] result;
      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream('/' + name));
         table = new short[stream.readByte()][][];

         for(int i = 0; i < table.length; ++i) {
            table[i] = new short[stream.readByte()][];

            for(int j = 0; j < table[i].length; ++j) {
               int length = stream.readByte();
               table[i][j] = new short[length];

               for(int k = 0; k < table[i][j].length; ++k) {
                  table[i][j][k] = stream.readShort();
               }
            }
         }

         result = table;
      } catch (IOException e) {
         result = (short[][][])null;
         return result;
      } finally {
         try {
            stream.close();
            stream = null;
         } catch (Exception e) {
         }

      }

      return result;
   }

   /**
    * Same layout as readShort3DArray with single bytes as leaf values; returns null on
    * IOException.
    */
   public byte[][] readByte2DArray(String name) {
      byte[][] table = (byte[][])null;
      DataInputStream stream = null;

      byte[][] result;
      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream('/' + name));
         table = new byte[stream.readByte()][];

         for(int i = 0; i < table.length; ++i) {
            table[i] = new byte[stream.readByte()];

            for(int j = 0; j < table[i].length; ++j) {
               table[i][j] = stream.readByte();
            }
         }

         result = table;
      } catch (IOException e) {
         result = (byte[][])null;
         return result;
      } finally {
         try {
            stream.close();
            stream = null;
         } catch (Exception e) {
         }

      }

      return result;
   }

   /**
    * Four nested levels, each prefixed by a signed byte count, with byte leaves; returns null on
    * IOException.
    */
   public byte[][][][] readByte4DArray(String name) {
      byte[][][][] table = (byte[][][][])null;
      DataInputStream stream = null;

      byte[][][][] result;
      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream('/' + name));
         table = new byte[stream.readByte()][][][];

         for(int i = 0; i < table.length; ++i) {
            table[i] = new byte[stream.readByte()][][];

            for(int j = 0; j < table[i].length; ++j) {
               int count = stream.readByte();
               table[i][j] = new byte[count][];

               for(int k = 0; k < table[i][j].length; ++k) {
                  int length = stream.readByte();
                  table[i][j][k] = new byte[length];

                  for(int m = 0; m < table[i][j][k].length; ++m) {
                     table[i][j][k][m] = stream.readByte();
                  }
               }
            }
         }

         result = table;
      } catch (IOException e) {
         result = (byte[][][][])null;
         return result;
      } finally {
         try {
            stream.close();
            stream = null;
         } catch (Exception e) {
         }

      }

      return result;
   }

   /**
    * Slots are matched by animFrame value rather than by reference, so every one of the 40 slots
    * sharing that value is cleared, not just this sprite's slot.
    */
   private void removeSprite(Sprite sprite) {
      boolean removed = false;

      for(int index = 0; index < 40; ++index) {
         if (this.sprites[index] != null && sprite.animFrame == this.sprites[index].animFrame) {
            this.sprites[index] = null;
            removed = true;
         }
      }

   }

   /**
    * Pressing a key the action already holds makes it the sole primary and empties the secondary.
    * A key free elsewhere becomes primary, the old primary moves to secondary and the old
    * secondary is dropped; for example action 0 with -1 and 50, rebound to a free 49, becomes 49
    * and -1. A key held by another action shows a message and sets state 18 with no change.
    */
   private void bindKey(int keyCode, int action) {
      if (this.isValidKey(keyCode)) {
         int handled = 0;
         if (keyCode == this.costs[action][0] || keyCode == this.costs[action][1]) {
            ++handled;
            this.keyMapChanged = true;
            this.costs[action][1] = 999999;
            this.costs[action][0] = keyCode;
         }

         if (handled == 0) {
            if (this.isKeyAlreadyBound(keyCode)) {
               handled = 0;
               this.setState((byte)18);
            } else {
               ++handled;
               this.keyMapChanged = true;
               this.costs[action][1] = this.costs[action][0];
               this.costs[action][0] = keyCode;
            }
         }

      }
   }

   /**
    * Codes 48 to 57, 42 and 35 are the MIDP number, star and pound key codes; -5 takes its label
    * from strings[80], and an unlisted code gives an empty string.
    */
   private String keyCodeToLabel(int keyCode) {
      int[] codes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, 42, 35, 999999};
      String[] labels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "^", "~", "<", ">", this.strings[80], "*", "#", "-"};

      for(int index = 0; index < codes.length; ++index) {
         if (codes[index] == keyCode) {
            return labels[index];
         }
      }

      return "";
   }

   /**
    * The third column gives each action a distinct power of two, so triggerAction and
    * releaseAction receive single bits that can be combined.
    */
   private void initKeyBindings() {
      this.costs[4][0] = 35;
      this.costs[5][0] = 57;
      this.costs[6][0] = 48;
      this.costs[0][0] = -1;
      this.costs[1][0] = -2;
      this.costs[2][0] = -3;
      this.costs[3][0] = -4;
      this.costs[4][1] = -5;
      this.costs[5][1] = 55;
      this.costs[6][1] = 42;
      this.costs[0][1] = 50;
      this.costs[1][1] = 56;
      this.costs[2][1] = 52;
      this.costs[3][1] = 54;
      this.costs[4][2] = 1;
      this.costs[5][2] = 2;
      this.costs[6][2] = 4;
      this.costs[0][2] = 8;
      this.costs[1][2] = 16;
      this.costs[2][2] = 32;
      this.costs[3][2] = 64;
   }

   /**
    * Returns at the first action holding the key and, as a side effect, sets the menu text naming
    * the key and strings[85 + action].
    */
   private boolean isKeyAlreadyBound(int keyCode) {
      for(int action = 0; action < this.costs.length; ++action) {
         if (this.costs[action][0] == keyCode || this.costs[action][1] == keyCode) {
            String message = " $" + this.strings[55] + " " + this.keyCodeToLabel(keyCode) + " " + this.strings[56] + " " + this.strings[85 + action] + "$ ";
            this.setMenuText(message, 162);
            return true;
         }
      }

      return false;
   }

   /**
    * Accepts exactly the codes keyCodeToLabel can label, including the 999999 empty marker.
    */
   private boolean isValidKey(int keyCode) {
      int[] codes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, 42, 35, 999999};

      for(int index = 0; index < codes.length; ++index) {
         if (codes[index] == keyCode) {
            return true;
         }
      }

      return false;
   }

   /**
    * Presses are buffered only on screen 40 and beyond 12 per batch are dropped, while lastKeyCode
    * is recorded on every screen.
    */
   protected void keyPressed(int keyCode) {
      if (this.screen == 40 && this.menuIndex < 12) {
         this.posX[this.menuIndex++] = keyCode;
      }

      this.lastKeyCode = keyCode;
   }

   protected void keyReleased(int keyCode) {
      if (this.screen == 40 && this.colorIndex < 12) {
         this.posY[this.colorIndex++] = keyCode;
      }

   }

   /**
    * Each buffered press fires the first matching action only, because of the break; the counters
    * are reset afterwards so each event is handled once.
    */
   private void processKeyBuffer() {
      int index;
      for(index = 0; index < this.menuIndex; ++index) {
         for(int action = 0; action < 7; ++action) {
            if (this.posX[index] == this.costs[action][0] || this.posX[index] == this.costs[action][1]) {
               this.triggerAction(this.costs[action][2]);
               break;
            }
         }
      }

      this.menuIndex = 0;

      // Only the four direction actions react to key release
      for(index = 0; index < this.colorIndex; ++index) {
         for(int action = 0; action <= 3; ++action) {
            if (this.posY[index] == this.costs[action][0] || this.posY[index] == this.costs[action][1]) {
               this.releaseAction(this.costs[action][2]);
               break;
            }
         }
      }

      this.colorIndex = 0;
   }

   private void loadBackgroundImage() {
      try {
         // The image name's number comes from randomIndex(4).
         logoImage2 = Image.createImage("/b" + randomIndex(4) + ".png");
      } catch (Exception e) {
      }

   }

   /**
    * Conditions are tested in order and the first match wins, so with config[5] equal to 4 and
    * energy 0 mode 3 is chosen before mode 4.
    */
   private void checkStateTransitions() {
      if (this.alive && this.bossMode) {
         this.alive = false;
         this.setMode((byte)7);
         this.bonus = 16;
      } else if (this.config[5] == 4 && this.energy <= 0) {
         this.bonus = 16;
         this.setMode((byte)3);
      } else if (!this.bossMode && this.combatActive || this.energy <= 0) {
         this.bonus = 16;
         this.setMode((byte)4);
      } else if (!this.bossMode && this.ammo <= 0) {
         this.bonus = 16;
         this.setMode((byte)3);
      } else if (!this.bossMode && this.isLevelCleared() && this.spawnCount == 0) {
         if (this.level.stage == this.level.lastStage) {
            if (this.config[5] != 2) {
               this.bonus = 16;
               this.setMode((byte)3);
            }
         } else {
            this.setMode((byte)2);
         }
      }

   }

   /**
    * bonus2 chooses the goal: case 0 needs character 4, cases 1 to 4 need character bonus2 - 1,
    * and case 5 needs a count of at least 4. The alive flag set here becomes mode 7 in
    * checkStateTransitions only while bossMode is set.
    */
   private void triggerByCharacter(int character, int count) {
      switch(this.bonus2) {
      case 0:
         if (character == 4) {
            this.alive = true;
         }
         break;
      case 1:
         if (character == 0) {
            this.alive = true;
         }
         break;
      case 2:
         if (character == 1) {
            this.alive = true;
         }
         break;
      case 3:
         if (character == 2) {
            this.alive = true;
         }
         break;
      case 4:
         if (character == 3) {
            this.alive = true;
         }
         break;
      case 5:
         if (count >= 4) {
            this.alive = true;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Everything is cleared and a collection is requested before loadMenuImages, so memory freed by
    * the clears can be reclaimed before the menu images are created.
    */
   private void resetGame() {
      this.resetSprites();
      this.clearInputHistory();
      this.clearKeyStates();
      this.clearHistory();
      this.resetBackground();
      this.clearFrames();
      this.clearImages();
      this.cursor = 0;
      this.flipped = false;
      this.battleMode = 0;
      this.cursorY = 0;
      System.gc();
      this.loadMenuImages();
   }
}
