import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Level layout and scrolling state: room is the 240-unit-wide room the player stands in,
     * firstRoom and lastRoom bound the walkable world (the right wall is lastRoom*240, so lastRoom
     * itself is exclusive), and spawns[room][slot] holds what each room still has to release. A
     * world x is room*240 plus the offset inside the room.
     */
    private Stage stage;
    /**
     * Created in loadBootText before any text is drawn; it also decodes the tinted and paletted
     * images that loadFrames and loadLevelImages ask for.
     */
    private Renderer textRenderer;
    /**
     * Forty slots whose roles every loop here relies on: 0 is the player, 1–4 enemies, 6–21
     * pickups dropped by enemies or objects, 23–38 breakable objects. Created at boot load step 1;
     * slots are found by range scans and cleared by id in removeSprite.
     */
    private Actor[] sprites;
    /**
     * Music player; its enabled flag is the sound option, saved in the progress record and toggled
     * on the options screen (state 13).
     */
    private SoundPlayer settings;
    /**
     * Loaded at boot load step 3 and indexed by actor type; entry 6 is made the same array as
     * entry 0, so the boss type shares the player's frame offsets.
     */
    public static short[][][] frameOffsets;
    /**
     * Indexed by actor type like frameOffsets, with entry 6 also aliased to entry 0;
     * positions[16][0] holds the offset used to place hit sparks.
     */
    public static short[][][] positions;
    /**
     * Frame lists per actor type and animation; only their lengths are read here, as the frame
     * count at which an animation loops, holds its last frame or ends.
     */
    public static byte[][][][] charAnimations;
    /**
     * Range boxes per actor type. For the player (type 0), row anim-3 is the reach of attack
     * animations 3–9, read by inRange as {farthest ahead, nearest ahead, depth tolerance, height
     * tolerance}. For enemies, row 0 is the melee approach box, row 1 the range of jump and flank
     * attacks, row 2 the moving-strike box of types 3 and 6, and row 4 the retreat offsets read by
     * setAimPoint; types 4 and 5 have no rows.
     */
    private static short[][][] hitBoxes = { { { 88, 0, 20, 80 }, { 88, -80, 20, 80 }, { 94, -80, 20, 80 }, { 100, 0, 20, 80 }, { 80, 0, 20, 80 }, { 90, 0, 20, 80 }, { 240, 0, 20, 80 } }, { { 100, 40, 20, 80 }, { 140, 40, 20, 80 }, { 40, 0, 20, 80 }, new short[0], { 10, 0, 32 } }, { { 100, 40, 20, 80 }, { 140, 40, 20, 80 }, { 40, 0, 20, 80 }, new short[0], { 10, 0, 32 } }, { { 80, 60, 20, 80 }, { 120, 90, 20, 80 }, { 60, 0, 20, 40 }, new short[0], { 10, 0, 32 } }, new short[0][], new short[0][], { { 80, 60, 20, 80 }, { 120, 90, 20, 80 }, { 100, 20, 20, 80 }, { 200, 100, 20, 80 }, { 10, 0, 42 } } };
    /**
     * Per actor type, how far above the feet a hit spark appears: index 0 while standing and index
     * 1 while down (enemy animation 5, or animation 4 past frame 1).
     */
    private static final byte[][] spriteOffsets = { { 52, 16 }, { 50, 16 }, { 50, 16 }, { 30, 22 }, new byte[0], new byte[0], { 52, 16 } };
    /**
     * Indexed by player animation: the frame on which attacks 3–9 strike. Frame 1 for animations
     * 3–7 means the third update after the switch, because transitionPlayer stores frame -1 and
     * each update checks before it increments (-1, 0, then 1); animations 8 and 9 use -1 and so
     * strike on their very first update, and animation 6 also strikes on every frame after 0.
     */
    private static byte[] loopLengths = { 0, 0, 0, 1, 1, 1, 1, 1, -1, -1 };
    public static final byte[][] sequenceIds = { { 0, 1, 2, 0, 3, 4, 3, 5, 6, 5, 7, 8, 1, 9, 1 }, new byte[0], { 0, 1, 2, 0, 3, 4, 3, 5, 6, 5, 7, 8, 1, 1, 1, 2, 10, 11, 12 } };
    /**
     * Enemy stats per type and rank 0–2. Columns read here: 0 walk speed, 1 lunge step, 2 starting
     * health, 3 damage dealt to the player, 4 percent of player damage taken, 5/10 attack
     * cooldown, 6/11 approach timer, 7/12 timer 0 after being hit, 8/13 jump cooldown, 9/14 dash
     * cooldown, 15–19 behaviour chances, 21/24 the boss slam cooldown, 26–28 extra boss chances.
     * Each a/b pair goes to randomizeTimer and gives a value from a to b-1.
     */
    private static final byte[][][] animData = { new byte[0][], { { 8, 24, 40, 5, 100, 12, 14, 12, 40, 30, 18, 18, 18, 45, 35, 15, 15, 20, 30, 30 }, { 8, 24, 90, 5, 100, 6, 6, 6, 40, 30, 10, 10, 10, 45, 35, 15, 15, 40, 40, 30 }, { 10, 24, 100, 5, 75, 3, 2, 5, 30, 30, 9, 5, 9, 35, 35, 15, 15, 60, 50, 30 } }, { { 12, 24, 60, 5, 100, 12, 14, 12, 40, 30, 18, 18, 18, 45, 35, 15, 15, 20, 30, 30 }, { 12, 24, 100, 5, 100, 3, 3, 3, 40, 30, 8, 8, 8, 45, 35, 15, 15, 30, 35, 30 }, { 14, 24, 100, 5, 80, 0, 0, 0, 10, 10, 2, 1, 2, 20, 20, 0, 25, 80, 40, 30 } }, { { 8, 45, 40, 5, 100, 8, 8, 12, 30, 30, 16, 12, 18, 60, 60, 30, 20, 20, 20, 30 }, { 8, 45, 100, 5, 90, 6, 4, 6, 30, 30, 12, 8, 12, 60, 60, 30, 20, 30, 30, 30 }, { 10, 45, 100, 5, 70, 2, 2, 3, 30, 30, 6, 6, 8, 60, 60, 30, 30, 35, 20, 30 } }, new byte[0][], new byte[0][], { { 14, 30, 100, 3, 30, 1, 0, 0, 30, 30, 4, 3, 6, 60, 60, 30, 15, 30, 30, 30, 30, 30, 30, 60, 60, 60, 55, 90, 30 }, { 14, 30, 100, 3, 25, 1, 0, 0, 30, 30, 4, 3, 6, 60, 60, 30, 15, 30, 30, 30, 30, 30, 30, 60, 60, 60, 55, 90, 30 }, { 14, 30, 100, 4, 20, 0, 0, 0, 30, 30, 2, 1, 3, 60, 60, 30, 15, 30, 30, 30, 30, 30, 30, 60, 60, 60, 55, 90, 30 } } };
    /**
     * Per source type: [0] is the value of a type 8 drop and [1] the value of any other drop,
     * chosen by spawnProjectile. Type 8 values add to the score and type 9 values restore health,
     * so a type 1 enemy drops 10 points or 20 health.
     */
    private static final byte[][] projectileTypes = { { 0, 0 }, { 10, 20 }, { 15, 20 }, { 10, 25 }, new byte[0], new byte[0], { 35, 100 }, { 5, 10 }, new byte[0], new byte[0], new byte[0], { 10, 10 }, new byte[0], new byte[0], { 0, 0 } };
    /**
     * Image file prefixes per actor type; loadFrames builds each name as "/" + prefix + frame
     * index + ".png".
     */
    private static final String[] spriteNames = { "d", "p", "l", "a", "s", "v", "d" };
    /**
     * Base damage of a player hit: [0][0][0] for normal attacks and [1][0][0] for the animation 9
     * attack, scaled by the target's animData column 4. For example 12 * 100 / 100 = 12 against a
     * rank 0 type 1 enemy, whose 40 starting health then takes four hits.
     */
    private byte[][][] hitTable = { { { 12, 13, 16, 19, 22 }, { 10, 30, 50, 70, 90 } }, { { 4, 6, 8, 10, 12 }, { 15, 35, 60, 75, 110 } } };
    /**
     * Set when a type 6 enemy spawns; drawGameScreen shows the boss health bar whenever this is
     * non-null, and level load step 5 clears it.
     */
    private Actor boss;
    /**
     * Always sprites[0]; created at boot load step 1 and set up again at every level load step 4.
     */
    public Actor player;
    /**
     * Up to four hit sparks, newest first, each {x, y, remaining life}. Coordinates are in world
     * units relative to the room; drawGameScreen scales them by 11/15, which maps the 240-unit
     * room width onto the 176-pixel screen.
     */
    private int[][] effects = new int[4][3];
    /**
     * Becomes true only when knockdown animation 11 ends with zero health; updateGame then moves
     * to the losing phase 4, and updatePlayerHit only jostles the body from then on.
     */
    private boolean playerLanded;
    private byte bonus = 0;
    private byte combo = 0;
    /**
     * Capped at 9999 when point pickups are collected, and saved in the progress record.
     */
    private int score = 0;
    /**
     * Position 0–2 in the three-hit light attack chain; the attack animation played is 3 +
     * animState.
     */
    private byte animState;
    /**
     * Number of live enemies: spawnEnemy adds one, and the defeat handling in updateGame or
     * clearLevel takes them away. It must equal the number of active enemies in slots 1–4, since
     * updateGame sizes its sorting array from it, and it caps spawning against levelConfig[3].
     */
    private byte activeCount;
    public int nextSpriteId;
    /**
     * Number of enemies holding a lane slot, capped by levelConfig[4] in claimLane.
     */
    private byte enemyCount;
    /**
     * Approach slots as [side][slot]: side 0 approaches from the player's left and side 1 from the
     * right, with two slots per side.
     */
    private boolean[][] lanes = new boolean[2][2];
    /**
     * Updates left before updateFrameTimers tries the next spawn; it only counts down while fewer
     * than levelConfig[3] enemies are active.
     */
    private int spawnCountdown;
    /**
     * Last spawn delay chosen, 4 to 19 updates; the Stage may reset it when entering a room.
     */
    public int spawnTimer;
    /**
     * Boss sequence step: 0 none, 1 boss room entered, 2 white flash, 3 flash over, 4 boss walking
     * in, 5 boss intro animation, 6 intro done. Spawning pauses during 1 and 2, and keyPressed
     * ignores the game keys during 2 to 5.
     */
    public byte transitionState;
    /**
     * Updates left in the white flash; drawGameScreen paints white on even values and black on odd
     * ones.
     */
    private byte flashTimer;
    /**
     * Level images ig0–ig6: index 2 is the hit spark, and 3 or 4 is the second image handed to
     * actors by init.
     */
    public static Image[] effectImages;
    /**
     * h0–h5, loaded at boot load step 2 and kept for the whole run: health frame, point icon,
     * arrow, kill icon, clock and boss bar frame.
     */
    private static Image[] hudImages;
    private static Image logoImage;
    private static Image barImage;
    private static Image titleImage;
    private static Image titleTextImage;
    private static Image backgroundImage;
    /**
     * Frames per actor type, loaded lazily by loadFrames and released by clearLevel and
     * resetSpriteFrames; type 2 survives resetSpriteFrames, and loadFrameImages reloads it only
     * when missing.
     */
    private static Image[][] spriteFrames = new Image[7][];
    /**
     * State 1 steps fadeLevel by fadeStep every frame: +20 up to 255 (13 frames), then fadeStep
     * becomes -40 and the level drops below 0 after seven more frames, which opens state 2.
     */
    private int fadeLevel = 0;
    private int fadeStep = 20;
    /**
     * The five entries of the first menu, read from boot.txt; textTable[entry] holds the five
     * texts shown for that entry on the early screens.
     */
    private String[] menuItems;
    private String[][] textTable;
    /**
     * The 75 strings of the chosen entry from all.txt, loaded at boot load step 0; almost every
     * screen indexes it directly.
     */
    private String[] strings;
    /**
     * Lines of the current text panel, built by setMessage, buildStatusMessage or setState case
     * 14, and drawn by drawText.
     */
    private String[] messageLines;
    /**
     * Tints selected by levelConfig[10]: red, green and blue offsets plus a flag passed as the
     * last argument of the tint calls. Row 0 is never read, because tinting only happens when
     * levelConfig[10] is non-zero.
     */
    private byte[][] paletteTable = { { 0, 0, 0, 0 }, { 60, -40, -40, 0 }, { -20, 40, -20, 0 }, { 0, 0, 80, 0 }, { -30, -20, 10, 1 } };
    /**
     * The current mission's 11-byte record from the missions resource. Fields read: 0 room map
     * number (1-based), 1 tile table number, 3 most active enemies, 4 most lane holders, 5 goal
     * kind (1 collect points, 2 pick up the last enemy's item, 3 defeat enemies, 4 survive the
     * timer), 6 goal amount, 7 flag bits (1 time limit, 2 health drain, 4 fixed starting health),
     * 8 time in tens of seconds, 9 starting health, 10 palette row.
     */
    private byte[] levelConfig;
    /**
     * Map of the current level read at load step 2: [0] a leading byte, [1] the data length, then
     * the data; roomMap[1]*240 is also the right limit for breakable objects.
     */
    public byte[] roomMap;
    /**
     * Mission phase: 0 intro banner, 1 play, 2 room cleared and the way right open, 3 and 4 short
     * win and loss countdowns, 5 and 6 the win and loss results.
     */
    private byte phase;
    private int phaseTimer;
    /**
     * Set when the player touches the right wall during phase 2; the next updateGame then moves on
     * to the next room.
     */
    private boolean reachedRightEdge;
    /**
     * Seconds left when level flag 1 is set; otherwise kept at 1 so the time checks never trigger.
     */
    private int timeRemaining;
    /**
     * Goal progress left: points for kind 1, enemies for kind 3, and 1 for other kinds; reaching 0
     * wins the mission.
     */
    private int counter;
    /**
     * Mission 0–11, advanced after each win and saved with the progress.
     */
    private byte missionIndex;
    /**
     * Reset to 100 at level load and lowered with player health on each hit, never below 0.
     */
    private byte energy;
    /**
     * Rows of {key code, second key code, action bit}. Rows 0–3 hold the direction bits 8, 16, 32
     * and 64, which keyReleased clears; rows 4–6 send actions 1, 2 and 4. Filled at boot load step
     * 2.
     */
    private int[][] keyMap = new int[7][3];
    /**
     * The last eight polled inputs, newest first; updateGame pushes one entry per update (0 while
     * the player is busy), so three entries span three updates.
     */
    private long[] inputHistory = new long[8];
    /**
     * One-slot buffer between keyPressed and updateGame; a new press overwrites an unread one.
     */
    private int[] inputQueue = new int[1];
    /**
     * Raw code of the last key press, read and reset to 0 by run once per frame.
     */
    private int lastKey;
    /**
     * Created at boot load step 2; rollPercent and randomBelow must not run before then.
     */
    private static Random random;
    private boolean logoLoaded;
    public int frameCount;
    /**
     * Current screen. setState assigns it last, so its cases can still see the screen being left.
     */
    private byte state = 0;
    /**
     * Screen change requested during a frame and applied at the start of the next one, after the
     * current screen has been painted.
     */
    private byte queuedState = -1;
    /**
     * Set by showNotify; cleared by hideNotify or after 12 more frames counted in visibleTicks.
     */
    private boolean visible;
    /**
     * True once a mission has been won; it enables the second main menu entry and is saved with
     * the progress.
     */
    private boolean hasSave;
    /**
     * Taken from each paint's Graphics, so drawClipped is only usable while painting.
     */
    public static DirectGraphics directGraphics;
    /**
     * Marquee clocks for drawText and drawTitleBar. setState sets them to -21 and each draw adds
     * 3, so sideways scrolling starts after seven draws.
     */
    private int scrollTick;
    private int messageScroll;
    /**
     * Set when the sound option changes in state 13, so that leaving the options screen saves
     * progress.
     */
    private boolean saveRequested;
    /**
     * Current step of the staged loaders in states 3 and 24; -1 means no step has run yet. Both
     * loading bars show it.
     */
    private int loadStep = -1;
    /**
     * String indices of the left and right soft key labels; a left label index of 0 also disables
     * the select action in run.
     */
    private int[] softKeyLabels = new int[2];
    /**
     * Set by painting state 29, so the save in run happens only after that screen has been shown.
     */
    private boolean readyToSave;
    /**
     * Horizontal slide of each first-menu row, 0 to 20 pixels.
     */
    private byte[] menuOffsets = new byte[5];
    private byte menuIndex = 0;
    /**
     * Main menu scroll animation: 8 while scrolling up, 16 down, 0 at rest; a second scroll in the
     * other direction is refused while one runs.
     */
    private int scrollDir;
    /**
     * Pixel offset of the main menu rows during one scroll step.
     */
    private int scrollOffset;
    /**
     * Cursor of whichever menu is shown; setState and the menu handlers reset it per screen.
     */
    private int menuSelection = 1;
    /**
     * Row the main menu shows at its centre; it moves toward menuSelection one row per frame.
     */
    private int scrollIndex;
    /**
     * Row count of the current menu, used for wrap-around.
     */
    private int menuSize;
    /**
     * Screen that the options screen returns to: the main menu (4) or the pause menu (42).
     */
    private byte returnState;
    /**
     * First visible line of scrolling text panels; drawText clamps it to the text.
     */
    private int textScroll;
    /**
     * State opened by each main menu entry, indexed by menuSelection.
     */
    private byte[] menuStates = { 8, 8, 13, 6, 14, 22 };
    private byte visibleTicks;
    private boolean hitLanded;
    private boolean levelStarted = false;
    private boolean[] flags = new boolean[4];
    private boolean paused = false;
    /**
     * Copy of the last clip set through setClipRect, which drawClipped uses to restore the clip.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    static {
        int[] keyCodes = { 42, 51, 52, 55, 35 };
        // The clip starts as the whole 176x208 screen, the size every draw routine here assumes.
        GameCanvas.clipX = 0;
        GameCanvas.clipY = 0;
        GameCanvas.clipW = 176;
        GameCanvas.clipH = 208;
    }

    GameCanvas() {
    }

    /**
     * Shifts the actor's hit history down one entry, dropping the oldest, and records the player's
     * animation and the current frame number at index 0.
     */
    private void recordHit(Actor actor, int anim) {
        for (int i = actor.hitHistory.length - 1; i > 0; i--) {
            actor.hitHistory[i][0] = actor.hitHistory[i - 1][0];
            actor.hitHistory[i][1] = actor.hitHistory[i - 1][1];
        }
        actor.hitHistory[0][0] = anim;
        actor.hitHistory[0][1] = this.frameCount;
    }

    /**
     * Lets a ranked enemy break out of a combo. It counts non-zero hits from the last 16 frames,
     * stopping at the first older entry since the history is newest first, and separately counts
     * how many entries after the newest repeat its animation. More than two recent hits, or three
     * identical ones in a row, send the enemy into retreat mode 12 toward setAimPoint's point; for
     * example anims 4, 4, 4, 3 give repeats 2 and trigger the escape.
     */
    private boolean checkCombo(Actor actor) {
        int recent = 0;
        for (int i = 0; i < actor.hitHistory.length && actor.hitHistory[i][1] > this.frameCount - 16; i++) {
            if (actor.hitHistory[i][0] != 0) {
                recent++;
            }
        }
        if (recent > 2) {
            setAimPoint(actor, this.player);
            actor.setMode((byte) 12, (byte) 0);
            return true;
        }
        int repeats = 0;
        int last = actor.hitHistory[0][0];
        for (int i = 1; i < actor.hitHistory.length && actor.hitHistory[i][0] == last; i++) {
            repeats++;
        }
        if (repeats > 1) {
            setAimPoint(actor, this.player);
            actor.setMode((byte) 12, (byte) 0);
            return true;
        }
        return false;
    }

    /**
     * nextInt() % 100 lies in -99..99 and its absolute value in 0..99, so a percent of 0 never
     * passes and 100 always does.
     */
    private static boolean rollPercent(byte percent) {
        return Math.abs(GameCanvas.random.nextInt() % 100) < percent;
    }

    /**
     * Releases the frames of every enemy type except 2; slot 0, the player's frames, is left to
     * clearLevel.
     */
    public static void resetSpriteFrames() {
        for (int i = 1; i < 7; i++) {
            if (i != 2) {
                GameCanvas.spriteFrames[i] = null;
            }
        }
    }

    /**
     * Builds an enemy of the given type and rank at a world position, in entry mode 13, turned
     * right when the player is to its right. Speed and health come from animData, and columns
     * 15–19 become chances 0–4; the boss (type 6) gets 8 timers and chances instead of 5, adding
     * columns 26–28. On any exception the stack trace is printed and whatever was built is
     * returned, which may be null.
     */
    private Actor spawnEnemy(byte type, byte rank, int x, int height, int y, byte mode) {
        Actor enemy = null;
        try {
            (enemy = new Actor(this)).init(type, GameCanvas.spriteFrames[type], type == 3 ? GameCanvas.effectImages[4] : GameCanvas.effectImages[3]);
            enemy.rank = rank;
            enemy.setMode((byte) 13, (byte) -1);
            enemy.setPosition(x, height, y);
            if (this.player.x > x) {
                enemy.facing = 64;
            }
            enemy.id = this.nextSpriteId++;
            enemy.active = true;
            enemy.speed = GameCanvas.animData[type][enemy.rank][0];
            // Counted here and uncounted only when the defeat animation removes the enemy in
            // updateGame, or when clearLevel zeroes the count.
            this.activeCount++;
            enemy.health = GameCanvas.animData[type][enemy.rank][2];
            enemy.hitMark = -1;
            if (type == 6) {
                enemy.timers = new byte[8];
                enemy.chances = new byte[8];
                enemy.hitHistory = new int[4][2];
                enemy.chances[0] = GameCanvas.animData[type][enemy.rank][15];
                enemy.chances[1] = GameCanvas.animData[type][enemy.rank][16];
                enemy.chances[2] = GameCanvas.animData[type][enemy.rank][17];
                enemy.chances[3] = GameCanvas.animData[type][enemy.rank][18];
                enemy.chances[4] = GameCanvas.animData[type][enemy.rank][19];
                enemy.chances[5] = GameCanvas.animData[type][enemy.rank][26];
                enemy.chances[6] = GameCanvas.animData[type][enemy.rank][27];
                enemy.chances[7] = GameCanvas.animData[type][enemy.rank][28];
            } else {
                enemy.timers = new byte[5];
                enemy.chances = new byte[5];
                enemy.hitHistory = new int[4][2];
                enemy.chances[0] = GameCanvas.animData[type][enemy.rank][15];
                enemy.chances[1] = GameCanvas.animData[type][enemy.rank][16];
                enemy.chances[2] = GameCanvas.animData[type][enemy.rank][17];
                enemy.chances[3] = GameCanvas.animData[type][enemy.rank][18];
                enemy.chances[4] = GameCanvas.animData[type][enemy.rank][19];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return enemy;
    }

    /**
     * Makes a pickup at a world position: anim 0 is its short spawn delay, and value is the points
     * or health it gives when collected.
     */
    private Actor spawnEffect(int x, int height, int y, byte value, byte type) {
        Actor effect = null;
        try {
            (effect = new Actor(this)).setPosition(x, height, y);
            effect.type = type;
            effect.active = true;
            effect.id = this.nextSpriteId++;
            effect.frame = 0;
            effect.anim = 0;
            effect.value = value;
        } catch (Exception ex) {
        }
        return effect;
    }

    /**
     * Squared distance on the ground plane (x and depth y); only used to order enemies, so no
     * square root is needed.
     */
    private static int distanceSq(Actor first, Actor second) {
        int dx = first.x - second.x;
        int dy = first.y - second.y;
        return dx * dx + dy * dy;
    }

    /**
     * Applies an enemy strike to the player and returns true when it landed. While the player is
     * not vulnerable only mode 17 slams get through; other strikes return false, and after a
     * defeat they just jostle the body and show a spark. A landed hit subtracts animData column 3
     * from health and energy unless the mission is already won (phase 3), picks the reaction from
     * the attacker's mode, and leaves the player invulnerable until that animation ends.
     */
    private boolean updatePlayerHit(Actor attacker) {
        if (!this.player.vulnerable && attacker.aiState != 17) {
            if (this.playerLanded) {
                this.player.push = attacker.facing == 64 ? 16 : -16;
                if (rollPercent((byte) 40)) {
                    this.player.velocity = randomBelow(80);
                }
                this.pushEffect(this.player.x - this.stage.room * 240 - GameCanvas.positions[16][0][0], GameCanvas.positions[16][0][1] - this.player.height / 2 + this.player.y - GameCanvas.spriteOffsets[0][1]);
            }
            return false;
        }
        this.pushEffect(this.player.x - this.stage.room * 240, -(this.player.height / 2) + this.player.y - GameCanvas.spriteOffsets[0][0]);
        if (this.phase != 3) {
            // A rank 0 type 1 enemy deals 5, so a player at full health survives 19 such hits and
            // falls on the 20th.
            this.player.health -= GameCanvas.animData[attacker.type][attacker.rank][3];
            this.energy -= GameCanvas.animData[attacker.type][attacker.rank][3];
            if (this.energy < 0) {
                this.energy = 0;
            }
            if (this.player.health <= 0) {
                this.player.health = 0;
            }
        }
        this.player.push = 0;
        // Mode 11 lunges knock the player down (animation 11), except from type 3 below rank 2,
        // which only cause a flinch; mode 16 launches the player with upward velocity 125, and
        // mode 17 slams the player with gravity -125.
        if (attacker.aiState == 11) {
            this.player.push = attacker.facing == 64 ? 32 : -32;
            if (attacker.type != 3 || attacker.rank >= 2) {
                this.player.setAnim((byte) 11, (byte) 0);
            } else {
                this.player.setAnim((byte) 10, (byte) 0);
            }
        } else if (attacker.aiState == 16) {
            this.player.setAnim((byte) 12, (byte) 0);
            this.player.velocity = 125;
            this.player.height++;
        } else if (attacker.aiState == 17) {
            this.player.setAnim((byte) 11, (byte) 0);
            this.player.gravity = -125;
        } else {
            this.player.setAnim((byte) 10, (byte) 0);
        }
        this.player.vulnerable = false;
        this.hitLanded = true;
        return true;
    }

    /**
     * Facing 64 means right and 32 left, the same values as the right and left input bits.
     */
    private static void faceTarget(Actor actor, Actor target) {
        if (actor.x < target.x) {
            actor.facing = 64;
            return;
        }
        actor.facing = 32;
    }

    /**
     * Returns the x of the actor's approach point: the middle of the box's forward range, on the
     * actor's lane side. For type 1's row 0 {100, 40} the reach is 70, so a lane 0 actor aims at
     * the player's x minus 70.
     */
    private static int predictX(Actor actor, Actor target, short[] box) {
        int reach = (box[0] + box[1]) / 2;
        return target.x + (actor.lane == 0 ? -reach : reach);
    }

    /**
     * Steps the actor toward its approach point by at most step on each axis, never overshooting.
     * Depth only changes while the gap is at least box[2], so an enemy already roughly level with
     * the player only moves sideways.
     */
    private void moveToward(Actor actor, Actor target, short[] box, byte step) {
        int dy = 0;
        int goalX = predictX(actor, target, box);
        int distX = Math.abs(goalX - actor.x);
        int distY = Math.abs(target.y - actor.y);
        int stepX = distX < step ? distX : (int) step;
        int stepY = distY < step ? distY : (int) step;
        int dx;
        if (actor.x < goalX) {
            dx = stepX;
        } else {
            dx = -stepX;
        }
        if (actor.y < target.y) {
            if (target.y - actor.y >= box[2]) {
                dy = stepY;
            }
        } else if (actor.y - target.y >= box[2]) {
            dy = -stepY;
        }
        // Diagonal movement is slowed down
        if (dx != 0 && dy != 0) {
            // Integer scaling: a step of 8 on both axes becomes 5 on each (8 * 7 / 10), keeping
            // diagonal speed close to straight speed.
            dx = dx * 7 / 10;
            dy = dy * 7 / 10;
        }
        actor.x += dx;
        actor.y += dy;
    }

    /**
     * Moves the actor by at most step per axis toward x, height and y. It returns true only if
     * every axis was already within tolerance before this call, so arrival is reported one call
     * after the actor gets there, and with tolerance 0 it never returns true, which is how pickup
     * homing uses it. Types 8 and 9 rise and fall at twice the step.
     */
    private static boolean moveTo(Actor actor, int x, int height, int y, int tolerance, int step) {
        boolean arrived = true;
        int distX;
        if ((distX = Math.abs(actor.x - x)) >= tolerance) {
            arrived = false;
            if (actor.x < x) {
                actor.x += step < distX ? step : distX;
            } else {
                actor.x -= step < distX ? step : distX;
            }
        }
        int distY;
        if ((distY = Math.abs(actor.y - y)) >= tolerance) {
            arrived = false;
            if (actor.y < y) {
                actor.y += step < distY ? step : distY;
            } else {
                actor.y -= step < distY ? step : distY;
            }
        }
        if (actor.type == 8 || actor.type == 9) {
            step <<= 1;
        }
        int distHeight;
        if ((distHeight = Math.abs(actor.height - height)) >= tolerance) {
            arrived = false;
            if (actor.height < height) {
                actor.height += step < distHeight ? step : distHeight;
            } else {
                actor.height -= step < distHeight ? step : distHeight;
            }
        }
        return arrived;
    }

    /**
     * Sets a timer to a value from min to max-1; randomBelow throws ArithmeticException when max
     * equals min. Timers count down by one per update in updateGame.
     */
    private static void randomizeTimer(Actor actor, int index, int min, int max) {
        actor.timers[index] = (byte) (randomBelow(max - min) + min);
    }

    private static boolean timerExpired(Actor actor, int index) {
        return actor.timers[index] <= 0;
    }

    /**
     * Sets a retreat point away from the target: row 4's x offset behind the actor, and row 4's
     * depth offset toward the middle of the floor, whose clamps in updateGame are 4 and 116. For
     * type 1's {10, 0, 32}, an actor at y 30 left of the player retreats to its x minus 10 at y
     * 62.
     */
    private static void setAimPoint(Actor actor, Actor target) {
        if (actor.x < target.x) {
            actor.targetX = actor.x - GameCanvas.hitBoxes[actor.type][4][0];
        } else {
            actor.targetX = actor.x + GameCanvas.hitBoxes[actor.type][4][0];
        }
        if (actor.y < 60) {
            actor.targetY = actor.y + GameCanvas.hitBoxes[actor.type][4][2];
            return;
        }
        actor.targetY = actor.y - GameCanvas.hitBoxes[actor.type][4][2];
    }

    /**
     * Drops a pickup into the first free slot of 6–21, at a fixed height of 60; type 8 takes
     * projectileTypes[source][0] as its value and any other type [1]. When all 16 slots are taken
     * nothing appears.
     */
    private void spawnProjectile(Actor source, int x, int height, int y, byte type) {
        for (int i = 6; i < 22; i++) {
            if (this.sprites[i] == null) {
                this.sprites[i] = this.spawnEffect(x, 60, y, GameCanvas.projectileTypes[source.type][type == 8 ? 0 : 1], type);
                return;
            }
        }
    }

    /**
     * True when the actor can strike from its lane: closer to its approach point than to the
     * target, at an x distance strictly between box[1] and box[0], within box[2] in depth, and
     * with the target less than box[3] above the actor's height. With type 1's row 0 {100, 40, 20,
     * 80}, an actor 60 left of the player on lane 0 is 10 from its point at -70 and 60 from the
     * player, so it is in position.
     */
    private static boolean isNearTarget(Actor actor, Actor target, short[] box) {
        int reach = (box[0] + box[1]) / 2;
        int targetX = target.x;
        int offset = actor.lane == 0 ? -reach : reach;
        int distGoal = Math.abs(actor.x - (targetX + offset));
        int distTarget = Math.abs(actor.x - target.x);
        return distGoal < distTarget && distTarget > box[1] && distTarget < box[0] && Math.abs(target.y - actor.y) < box[2] && target.height < actor.height + box[3];
    }

    /**
     * A lane 0 actor must not be right of the target and a lane 1 actor not left of it; any other
     * lane always passes.
     */
    private static boolean facingAllows(Actor actor, Actor target) {
        if (actor.lane == 0 && actor.x > target.x) {
            return false;
        }
        if (actor.lane == 1 && actor.x < target.x) {
            return false;
        }
        return true;
    }

    /**
     * Gives the actor a slot on the given side while fewer than levelConfig[4] enemies hold lanes:
     * the first slot if free, otherwise the second. Callers pick a side with room first; lane -1
     * claims nothing.
     */
    private void claimLane(Actor actor, int lane) {
        if (lane != -1 && this.enemyCount < this.levelConfig[4]) {
            if (!this.lanes[lane][0]) {
                this.lanes[lane][0] = true;
            } else {
                this.lanes[lane][1] = true;
            }
            this.enemyCount++;
            actor.lane = lane;
        }
    }

    /**
     * Frees one slot on the actor's side (the first if taken, else the second) and uncounts the
     * actor; the flags only track how many holders a side has, not which actor holds which.
     */
    private void releaseLane(Actor actor) {
        if (actor.lane != -1) {
            if (this.lanes[actor.lane][0]) {
                this.lanes[actor.lane][0] = false;
            } else {
                this.lanes[actor.lane][1] = false;
            }
            actor.lane = -1;
            this.enemyCount--;
        }
    }

    /**
     * Switches screens and prepares the one entered: soft key labels, menu size and cursor,
     * message text or mission data. Both marquee clocks restart at -21 and text scrolling goes
     * back to the top for every state, and state is assigned at the end so the cases can compare
     * with the screen being left.
     */
    private void setState(byte state) {
        this.scrollTick = -21;
        this.messageScroll = -21;
        this.textScroll = 0;
        switch (state) {
            // Main menu: stops the music and snaps the scroll to the current selection, then falls
            // into case 2 to share its soft keys.
            case 4:
                this.settings.stop();
                this.menuSize = 5;
                this.scrollIndex = this.menuSelection;
                this.scrollDir = 0;
                this.scrollOffset = 0;
            case 2:
                this.setSoftKeyLabels(2, 5);
                break;
            case 6:
                this.setMessage(new StringBuffer().append(this.strings[52]).append("$ $").append(this.strings[46]).append("$").append(this.digitToString(this.keyMap[4][0])).append(" ").append(this.strings[38]).append(" ").append(this.digitToString(this.keyMap[4][1])).append("$ $").append(this.strings[47]).append("$").append(this.digitToString(this.keyMap[6][0])).append(" ").append(this.strings[38]).append(" ").append(this.digitToString(this.keyMap[6][1])).append("$ $").append(this.strings[44]).append("$").append(this.digitToString(this.keyMap[2][0])).append(" ").append(this.strings[38]).append(" ").append(this.digitToString(this.keyMap[2][1])).append("$ $").append(this.strings[45]).append("$").append(this.digitToString(this.keyMap[3][0])).append(" ").append(this.strings[38]).append(" ").append(this.digitToString(this.keyMap[3][1])).append("$ $").append(this.strings[42]).append("$").append(this.digitToString(this.keyMap[0][0])).append(" ").append(this.strings[38]).append(" ").append(this.digitToString(this.keyMap[0][1])).append("$ $").append(this.strings[43]).append("$").append(this.digitToString(this.keyMap[1][0])).append(" ").append(this.strings[38]).append(" ").append(this.digitToString(this.keyMap[1][1])).append("$ $ $").append(this.strings[70]).append("$ $").append(this.strings[71]).append("$").append(this.strings[66]).append("$ $").append(this.strings[72]).append("$").append(this.strings[67]).append("$ $").append(this.strings[73]).append("$").append(this.strings[68]).append("$ $").append(this.strings[74]).append("$").append(this.strings[69]).toString(), 160);
                this.setSoftKeyLabels(0, 4);
                break;
            // Mission briefing: clamps the mission to 0–11, reads its 11-byte record from the
            // missions resource and builds the objective text shown with it.
            case 8: {
                if (this.missionIndex >= 12) {
                    this.missionIndex = 11;
                } else if (this.missionIndex < 0) {
                    this.missionIndex = 0;
                }
                this.setSoftKeyLabels(1, 4);
                byte missionIndex = this.missionIndex;
                String s = "missions";
                InputStream resourceAsStream = null;
                try {
                    resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString());
                    // Skip the records of the earlier missions
                    byte[] skipped = new byte[missionIndex * 11];
                    resourceAsStream.read(skipped, 0, skipped.length);
                    this.levelConfig = new byte[11];
                    resourceAsStream.read(this.levelConfig, 0, this.levelConfig.length);
                } catch (Exception ex) {
                } finally {
                    try {
                        if (resourceAsStream != null) {
                            resourceAsStream.close();
                        }
                    } catch (Exception ex) {
                    }
                }
                this.buildStatusMessage(false);
                break;
            }
            // Options screen: remembers whether it was opened from the pause menu (42) or the main
            // menu (4) for the back key, and starts on the sound row.
            case 13:
                if (this.state == 42) {
                    this.returnState = this.state;
                } else if (this.state == 4) {
                    this.returnState = this.state;
                }
                this.setSoftKeyLabels(2, 4);
                this.menuSelection = 1;
                this.menuSize = 2;
                break;
            // About screen: name and version come from the application descriptor, and the last
            // line is tagged [scr] so drawText scrolls it sideways when it is too wide.
            case 14: {
                String[] lines = new String[6];
                lines[0] = DMC2DMIDlet.instance.getAppProperty("MIDlet-Name");
                lines[1] = new StringBuffer().append(this.strings[48]).append(" ").append(DMC2DMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                lines[2] = " ";
                lines[3] = this.strings[49];
                lines[4] = " ";
                lines[5] = this.strings[50];
                this.messageLines = Renderer.wrapLines(lines, 160, 1);
                String[] withFooter = new String[this.messageLines.length + 1];
                System.arraycopy(this.messageLines, 0, withFooter, 0, this.messageLines.length);
                withFooter[this.messageLines.length] = new StringBuffer().append("[scr]").append(this.strings[51]).toString();
                this.messageLines = withFooter;
                this.setSoftKeyLabels(0, 4);
                break;
            }
            // Results after a win: two choices, the first selected.
            case 15:
                this.menuSize = 2;
                this.menuSelection = 0;
                this.setSoftKeyLabels(2, 0);
                break;
            // Exit confirmation drawn over the main menu.
            case 20:
                this.setSoftKeyLabels(3, 6);
                this.setMessage(new StringBuffer().append(" $").append(this.strings[30]).append("$ ").toString(), 160);
                break;
            // Confirmation before a new game replaces a save; the cursor resets when coming from
            // the main menu.
            case 21:
                loadBackground();
                if (this.state == 4) {
                    this.menuSelection = 0;
                }
                this.setSoftKeyLabels(2, 4);
                break;
            case 23:
                this.setSoftKeyLabels(0, 4);
                this.setMessage("Go to the video games section of the portal", 160);
                break;
            // Level loading: loadStep -1 makes run perform step 0 on the next frame.
            case 24:
                this.setSoftKeyLabels(0, 0);
                this.loadStep = -1;
                break;
            // Loading finished: one entry, the prompt to start.
            case 25:
                this.setSoftKeyLabels(2, 0);
                this.menuSize = 1;
                break;
            // Results after a loss: retry or return to the main menu.
            case 26:
                this.menuSize = 2;
                this.menuSelection = 0;
                this.setSoftKeyLabels(2, 0);
                break;
            case 27:
                this.setSoftKeyLabels(3, 6);
                break;
            // Final screen after the last mission.
            case 31:
                this.setSoftKeyLabels(1, 0);
                this.setMessage(this.strings[53], 160);
                break;
            // Gameplay: starts music track 1.
            case 40:
                this.setSoftKeyLabels(7, 8);
                this.settings.play((byte) 1);
                break;
            // Pause status: shows the mission objective under a header and stops the music.
            case 41:
                this.buildStatusMessage(true);
                this.settings.stop();
                this.setSoftKeyLabels(9, 0);
                break;
            // Pause menu with four entries; the cursor resets only when coming from gameplay.
            case 42:
                this.settings.stop();
                if (this.state == 40) {
                    this.menuSelection = 0;
                }
                this.menuSize = 4;
                this.setSoftKeyLabels(2, 4);
                break;
            // Restart confirmation drawn over the pause menu.
            case 43:
                this.setSoftKeyLabels(3, 6);
                this.setMessage(new StringBuffer().append(" $").append(this.strings[57]).append("$ ").toString(), 160);
                break;
            // Quit confirmation drawn over the pause menu.
            case 44:
                this.setSoftKeyLabels(3, 6);
                this.setMessage(new StringBuffer().append(" $").append(this.strings[56]).append("$ ").toString(), 160);
                break;
            default:
                break;
        }
        this.state = state;
    }

    /**
     * Stops sound, collects garbage and sleeps briefly before asking the MIDlet to exit.
     */
    private void quit() {
        if (this.settings != null) {
            this.settings.stop();
        }
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException ex) {
        }
        DMC2DMIDlet.instance.exit();
    }

    /**
     * Reads five menu names and a 5x5 table of texts from boot.txt with readUTF, then restores the
     * saved first-menu entry from the lg store so that menu opens on it. A failed read leaves the
     * later entries null.
     */
    private void loadBootText() {
        this.textRenderer = new Renderer();
        this.textRenderer.init();
        DataInputStream dataInputStream = null;
        this.menuItems = new String[5];
        this.textTable = new String[5][5];
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/boot.txt"));
            for (int i = 0; i < 5; i++) {
                this.menuItems[i] = dataInputStream.readUTF();
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    this.textTable[i][j] = dataInputStream.readUTF();
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        this.menuIndex = loadRecordLevel();
    }

    /**
     * Starts over from mission 0 with the continue entry disabled; callers clear the score
     * themselves where needed.
     */
    private void resetGame() {
        this.missionIndex = 0;
        this.hasSave = false;
    }

    /**
     * World x to screen x: the room's left edge is room*240, so x 500 in room 2 shows at 20.
     */
    public final int getScreenX(Actor actor) {
        return actor.x - this.stage.room * 240;
    }

    /**
     * Screen y of an actor: depth y minus half its height above ground, so a jump raises the
     * sprite by half the height.
     */
    public static int getScreenY(Actor actor) {
        return -(actor.height / 2) + actor.y;
    }

    /**
     * Takes the oldest queued action and shifts the queue; with a single slot this returns slot 0
     * and leaves it 0.
     */
    private int pollInput() {
        int input = this.inputQueue[0];
        this.inputQueue[this.inputQueue.length - 1] = 0;
        for (int i = 0; i < this.inputQueue.length - 1; i++) {
            this.inputQueue[i] = this.inputQueue[i + 1];
        }
        return input;
    }

    private void clearInputQueue() {
        for (int i = 0; i < this.inputQueue.length; i++) {
            this.inputQueue[i] = 0;
        }
    }

    /**
     * Checks a hit box in the attacker's facing direction: the target must lie between box[1] and
     * box[0] ahead, within box[2] in depth, and if it is higher than the attacker, no more than
     * box[3] above. With the player's first attack {88, 0, 20, 80}, an enemy 50 ahead and 10
     * deeper is hit, one 50 behind is not.
     */
    private static boolean inRange(Actor attacker, Actor target, short[] box) {
        if (attacker.facing == 64) {
            if (target.x - attacker.x > box[0]) {
                return false;
            }
            if (target.x - attacker.x < box[1]) {
                return false;
            }
        } else {
            if (attacker.x - target.x > box[0]) {
                return false;
            }
            if (attacker.x - target.x < box[1]) {
                return false;
            }
        }
        if (Math.abs(target.y - attacker.y) > box[2]) {
            return false;
        }
        if (attacker.height < target.height && Math.abs(target.height - attacker.height) > box[3]) {
            return false;
        }
        return true;
    }

    /**
     * Keeps x 4 units inside the current 240-wide room.
     */
    private int clampX(int x) {
        int min = this.stage.room * 240 + 4;
        int max = this.stage.room * 240 + 240 - 4;
        if (x < min) {
            x = min;
        } else if (x > max) {
            x = max;
        }
        return x;
    }

    /**
     * The newest input goes to index 0 and the oldest falls off the end.
     */
    private void pushInputHistory(int input) {
        for (int i = this.inputHistory.length - 1; i > 0; i--) {
            this.inputHistory[i] = this.inputHistory[i - 1];
        }
        this.inputHistory[0] = input;
    }

    /**
     * True if any of the newest count entries has a bit of mask set. A match clears the whole
     * history, so one set of taps can trigger a double-tap move only once.
     */
    private boolean hasRecentInput(int mask, int unused, int count) {
        for (int i = 0; i < count; i++) {
            if ((this.inputHistory[i] & mask) != 0L) {
                this.clearInputHistory();
                return true;
            }
        }
        return false;
    }

    private void clearInputHistory() {
        for (int i = 0; i < this.inputHistory.length; i++) {
            this.inputHistory[i] = 0L;
        }
    }

    /**
     * Makes the pending nextAnim current at the given frame; -1 lets the next frame step land on
     * 0.
     */
    private void setAnimState(byte frame) {
        this.player.anim = this.player.nextAnim;
        this.player.nextAnim = 0;
        this.player.frame = frame;
    }

    /**
     * Moves the actor to x, y unless a breakable object in slots 23–38 lies within 24 in x and 12
     * in depth of that spot. Then the actor is set against the object's edge: in depth if it
     * already overlaps the object in x, otherwise in x, keeping its old value on the other axis.
     * With several blocking objects the last one checked decides.
     */
    private void placeSprite(Actor actor, int x, int y) {
        boolean blocked = false;
        for (int i = 23; i < 39; i++) {
            if (this.sprites[i] != null && Math.abs(this.sprites[i].x - x) < 24 && Math.abs(this.sprites[i].y - y) < 12) {
                if (Math.abs(actor.x - this.sprites[i].x) < 24) {
                    if (actor.y < this.sprites[i].y) {
                        actor.y = this.sprites[i].y - 12;
                    } else {
                        actor.y = this.sprites[i].y + 12;
                    }
                    blocked = true;
                } else {
                    if (actor.x < this.sprites[i].x) {
                        actor.x = this.sprites[i].x - 24;
                    } else {
                        actor.x = this.sprites[i].x + 24;
                    }
                    blocked = true;
                }
            }
        }
        if (!blocked) {
            actor.x = x;
            actor.y = y;
        }
    }

    /**
     * Turns the held direction bits into a step: 0x40 right, 0x20 left, 8 toward smaller depth,
     * 0x10 toward larger. Moving sideways halves the depth step, so a diagonal walk with step 14
     * moves 14 in x and 7 in y.
     */
    private void moveInput(int step) {
        int divisor = 1;
        int x = this.player.x;
        int y = this.player.y;
        if ((this.player.inputFlags & 0x40) != 0) {
            x = this.player.x + step;
            divisor = 2;
        } else if ((this.player.inputFlags & 0x20) != 0) {
            x = this.player.x - step;
            divisor = 2;
        }
        if ((this.player.inputFlags & 8) != 0) {
            y = this.player.y - step / divisor;
        } else if ((this.player.inputFlags & 0x10) != 0) {
            y = this.player.y + step / divisor;
        }
        this.placeSprite(this.player, x, y);
    }

    /**
     * Queues the next animation and applies it. A jump (2) started from idle, walking or animation
     * 7 gets upward velocity 125, and height becomes 1 so the player counts as airborne; walking
     * into walking keeps the frame so the cycle does not restart.
     */
    private void transitionPlayer(byte nextAnim, byte frame) {
        this.player.nextAnim = nextAnim;
        switch (this.player.anim) {
            case 0:
            case 1:
            case 7:
                if (this.player.nextAnim == 2) {
                    this.player.velocity = 125;
                    this.player.height++;
                }
                break;
            default:
                break;
        }
        if (this.player.anim == 1 && this.player.nextAnim == 1) {
            this.setAnimState(this.player.frame);
            return;
        }
        this.setAnimState(frame);
    }

    /**
     * One gameplay update, in order: room change and mission phase, timers, player input and
     * animation, player attacks, physics and bounds, room loading, spawning, lane assignment,
     * enemy behaviour and animation, pickups, then breakable objects. Each part reads state left
     * by the earlier ones in the same update, such as the frame -1 stored by transitionPlayer
     * before the attack check.
     */
    private void updateGame() {
        // The player reached the right wall in phase 2: advance one room, redraw the background,
        // start the boss sequence if the room has flag 0x10 and spawn at once if it has 0x20; play
        // resumes in phase 1.
        if (this.reachedRightEdge) {
            this.reachedRightEdge = false;
            Stage stage = this.stage;
            stage.nextRoom();
            stage.renderBackground();
            int roomFlags;
            if (((roomFlags = stage.roomFlags()) & 0x10) != 0) {
                stage.canvas.transitionState = 1;
            } else {
                stage.canvas.transitionState = 0;
            }
            if ((roomFlags & 0x20) != 0) {
                stage.canvas.spawnTimer = 0;
                stage.canvas.updateFrameTimers();
            }
            this.phase = 1;
        }
        // Phase 0 shows the intro banner and freezes the whole game until its timer runs out.
        if (this.phase == 0) {
            if (--this.phaseTimer <= 0) {
                this.phase = 1;
            }
            return;
        }
        // Phases 3 and 4 keep the game running for 16 more updates before the result.
        if (this.phase == 3) {
            if (--this.phaseTimer <= 0) {
                this.phase = 5;
            }
        } else if (this.phase == 4) {
            if (--this.phaseTimer <= 0) {
                this.phase = 6;
            }
        } else {
            // Win: missionIndex is advanced and hasSave set before startState saves, so the saved
            // game continues at the next mission.
            if (this.phase == 5) {
                this.clearLevel();
                this.settings.stop();
                this.hasSave = true;
                this.missionIndex++;
                this.startState((byte) 15);
                return;
            }
            // Loss: no save, straight to the retry menu.
            if (this.phase == 6) {
                this.clearLevel();
                this.settings.stop();
                this.setState((byte) 26);
                return;
            }
            // Goal check. Kind 4 wins when the timer runs out; otherwise, while the player is
            // alive and time remains, a counter at 0 wins, and used-up spawns with no enemy left
            // either win in the last room (except kind 2, which wins through its pickup) or open
            // phase 2 to walk on. A defeated player, or a timer at 0 on other kinds, loses.
            if (this.levelConfig[5] == 4 && this.timeRemaining <= 0) {
                this.phaseTimer = 16;
                this.phase = 3;
            } else if (!this.playerLanded && this.timeRemaining > 0) {
                if (this.counter <= 0) {
                    this.phaseTimer = 16;
                    this.phase = 3;
                } else if (this.isRoomCleared() && this.activeCount == 0) {
                    if (this.stage.lastRoom == this.stage.roomCount) {
                        if (this.levelConfig[5] != 2) {
                            this.phaseTimer = 16;
                            this.phase = 3;
                        }
                    } else {
                        this.phase = 2;
                    }
                }
            } else {
                this.phaseTimer = 16;
                this.phase = 4;
            }
        }
        // At about 125 ms per update, every 8th update is one second.
        if (this.hasLevelFlag((byte) 1) && this.frameCount % 8 == 0) {
            this.timeRemaining--;
            if (this.timeRemaining < 0) {
                this.timeRemaining = 0;
            }
        }
        // Health drain: one point every 4 updates, about two per second.
        if (this.hasLevelFlag((byte) 2) && this.frameCount % 4 == 0) {
            this.player.health--;
        }
        // Zero health forces the knockdown animation once.
        if (this.player.health <= 0 && this.player.anim != 11) {
            this.player.setAnim((byte) 11, (byte) -1);
        }
        if (this.player.anim == 1 && this.player.inputFlags == 0) {
            this.transitionPlayer((byte) 0, (byte) -1);
        }
        // Only idle and walking accept new input; other animations push 0 so the history ages
        // while the player is busy.
        if (this.player.anim != 1 && this.player.anim != 0) {
            this.pushInputHistory(0);
        } else {
            int input;
            if ((input = this.pollInput()) != 0) {
                switch (input) {
                    case 1:
                        // A tap toward the facing direction within the last three inputs, followed
                        // by attack, gives animation 7.
                        if (this.hasRecentInput(this.player.facing, 0, 3)) {
                            this.transitionPlayer((byte) 7, (byte) -1);
                            break;
                        }
                        // Chains light attacks: with another attack among the last six inputs
                        // animState advances 0, 1, 2 and wraps, otherwise it restarts at 0, so
                        // three quick presses give animations 3, 4 and 5.
                        if (!this.hasRecentInput(1, 0, 6) || ++this.animState >= 3) {
                            this.animState = 0;
                        }
                        this.transitionPlayer((byte) (3 + this.animState), (byte) -1);
                        break;
                    case 2:
                        this.transitionPlayer((byte) 9, (byte) -1);
                        break;
                    // Jump only from the ground.
                    case 4:
                        if (this.player.height <= 0) {
                            this.transitionPlayer((byte) 2, (byte) -1);
                        }
                        break;
                    case 8:
                    case 16:
                        this.transitionPlayer((byte) 1, (byte) -1);
                        break;
                    case 32:
                    case 64:
                        this.player.facing = input;
                        // A double tap in the same direction makes a dash
                        if (this.hasRecentInput(input, 0, 3)) {
                            this.player.push = this.player.facing == 64 ? 24 : -24;
                            this.transitionPlayer((byte) 6, (byte) -1);
                            break;
                        }
                        this.transitionPlayer((byte) 1, (byte) -1);
                        break;
                    default:
                        break;
                }
            } else if (this.player.anim == 0 && this.player.inputFlags != 0) {
                this.transitionPlayer((byte) 1, (byte) -1);
            }
            this.pushInputHistory(input);
        }
        // During animation 9 on the ground, tapping away from the facing direction shifts the
        // player 16 toward the tapped side and uses up the tap.
        int queued = this.inputQueue[0];
        if (this.player.anim == 9 && (queued == 32 && this.player.facing != 32 || queued == 64 && this.player.facing != 64) && this.player.height == 0) {
            this.pollInput();
            this.player.push = this.player.facing != 64 ? 16 : -16;
        }
        // In the air, action 2 starts animation 9 with gravity 30: once the player stops rising,
        // velocity drops by 5 per update instead of 35, slowing the fall.
        if (this.player.anim == 2 && this.inputQueue[0] == 2) {
            this.pollInput();
            this.player.gravity = 30;
            this.transitionPlayer((byte) 9, (byte) -1);
        } else if (this.player.anim == 2 && this.inputQueue[0] == 1) {
            this.pollInput();
            if (this.player.height <= 130 && this.player.velocity >= 0) {
                this.transitionPlayer((byte) 5, (byte) -1);
            } else {
                this.player.velocity = 135;
                this.player.gravity = -125;
                this.transitionPlayer((byte) 8, (byte) -1);
            }
        }
        switch (this.player.anim) {
            // Standing still always restores vulnerability.
            case 0:
                this.player.frame = 0;
                this.player.vulnerable = true;
                break;
            case 1:
                this.player.refresh();
                this.moveInput(14);
                // The walk cycle length comes from the player's animation table.
                if (++this.player.frame >= GameCanvas.charAnimations[0][this.player.anim].length) {
                    this.player.frame = 0;
                }
                break;
            case 2:
                this.player.refresh();
                this.player.frame = 0;
                // Landing ends the jump.
                if (this.player.height == 0) {
                    this.setAnimState((byte) 0);
                    break;
                }
                this.moveInput(9);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Attack frames hit the enemies and the breakable objects in reach
                if (this.player.anim == 6 && this.player.frame > 0 || this.player.frame == GameCanvas.loopLengths[this.player.anim]) {
                    // heavy and bonusDamage switch the damage to hitTable row 1 and add an extra
                    // amount; both are set inside the loop and stay set for the enemies checked
                    // after.
                    int heavy = 0;
                    byte bonusDamage = 0;
                    boolean[] hits = null;
                    // For animation 9, grounded targets are only collected here and damaged after
                    // the nearest-per-row filter below.
                    if (this.player.anim == 9) {
                        hits = new boolean[5];
                    }
                    for (int i = 1; i < 5; i++) {
                        if (this.sprites[i] != null && this.sprites[i].active && this.sprites[i].vulnerable && inRange(this.player, this.sprites[i], GameCanvas.hitBoxes[0][this.player.anim - 3])) {
                            // A hit restarts the target's timer 0 from animData columns 7 and 12,
                            // and hitMark 0 asks for a spark when that enemy is updated further
                            // down.
                            randomizeTimer(this.sprites[i], 0, GameCanvas.animData[this.sprites[i].type][this.sprites[i].rank][7], GameCanvas.animData[this.sprites[i].type][this.sprites[i].rank][12]);
                            this.sprites[i].hitMark = 0;
                            switch (this.player.anim) {
                                case 3:
                                case 4:
                                    // Rank 1 and 2 type 3 enemies take the first two light hits
                                    // with only a push.
                                    if (this.sprites[i].type == 3 && this.sprites[i].rank != 0) {
                                        this.sprites[i].push = this.player.facing == 64 ? 16 : -16;
                                        break;
                                    }
                                    this.sprites[i].setMode((byte) 4, (byte) -1);
                                    break;
                                // The third hit knocks down (mode 5), except armored type 3
                                // enemies, which only flinch.
                                case 5:
                                    if (this.sprites[i].type == 3 && this.sprites[i].rank != 0) {
                                        this.sprites[i].setMode((byte) 4, (byte) -1);
                                    } else {
                                        this.sprites[i].setMode((byte) 5, (byte) -1);
                                    }
                                    this.sprites[i].push = this.player.facing == 64 ? 16 : -16;
                                    break;
                                // The dash attack pushes 32 and knocks down, but leaves enemies
                                // already flinching or down alone.
                                case 6:
                                    if (this.sprites[i].aiState != 4 && this.sprites[i].aiState != 5) {
                                        this.sprites[i].push = this.player.facing == 64 ? 32 : -32;
                                        if (this.sprites[i].type == 3 && this.sprites[i].rank != 0) {
                                            this.sprites[i].setMode((byte) 4, (byte) 0);
                                            break;
                                        }
                                        this.sprites[i].setMode((byte) 5, (byte) 0);
                                    }
                                    break;
                                // The launcher sends the enemy up with velocity 125 into air mode
                                // 6.
                                case 7:
                                    this.sprites[i].setMode((byte) 6, (byte) -1);
                                    this.sprites[i].velocity = 125;
                                    this.sprites[i].height++;
                                    break;
                                // Animation 8 on an enemy in the air adds a fast fall (gravity
                                // -125).
                                case 8:
                                    if (this.sprites[i].aiState == 6) {
                                        this.sprites[i].gravity = -125;
                                        this.sprites[i].setMode((byte) 5, (byte) 0);
                                        break;
                                    }
                                    this.sprites[i].setMode((byte) 5, (byte) 0);
                                    break;
                                // Animation 9 on an enemy in the air sends it into mode 8 with a
                                // slowed fall and extra damage from hitTable[1][0][0]; grounded
                                // targets wait for the filter below.
                                case 9:
                                    heavy = 1;
                                    if (this.sprites[i].aiState == 6) {
                                        this.sprites[i].setMode((byte) 8, (byte) -1);
                                        this.sprites[i].gravity = 30;
                                        bonusDamage = this.hitTable[1][0][0];
                                        break;
                                    }
                                    hits[i] = true;
                                    break;
                                default:
                                    break;
                            }
                            // Damage for everything except grounded animation 9 hits. The launcher
                            // is kept out of the hit history so it never counts toward
                            // checkCombo's escape. An airborne rank 0 type 1 enemy hit by
                            // animation 9 takes 4 + 4 * 100 / 100 = 8.
                            if (this.player.anim != 9 || this.player.anim == 9 && this.sprites[i].aiState == 6) {
                                if (this.player.anim != 7) {
                                    this.recordHit(this.sprites[i], this.player.anim);
                                }
                                this.sprites[i].health = (byte) (this.sprites[i].health - (byte) (bonusDamage + this.hitTable[heavy != 0 ? 1 : 0][0][0] * GameCanvas.animData[this.sprites[i].type][this.sprites[i].rank][4] / 100));
                            }
                        } else if (this.sprites[i] != null && this.sprites[i].active && (this.sprites[i].aiState == 7 || this.sprites[i].aiState == 5) && !this.sprites[i].vulnerable && inRange(this.player, this.sprites[i], GameCanvas.hitBoxes[0][this.player.anim - 3])) {
                            // Enemies down on the ground (mode 5) or getting up (mode 7) are not
                            // vulnerable but still take damage and a small push; hitMark 1 still
                            // requests a spark.
                            this.sprites[i].push = this.player.x < this.sprites[i].x ? 8 : -8;
                            this.sprites[i].health = (byte) (this.sprites[i].health - (byte) (this.hitTable[heavy != 0 ? 1 : 0][0][0] * GameCanvas.animData[this.sprites[i].type][this.sprites[i].rank][4] / 100));
                            this.sprites[i].hitMark = 1;
                        }
                    }
                    if (this.player.anim == 9) {
                        // Only the closest enemy on each row takes the hit
                        for (int i = 1; i < 5; i++) {
                            if (hits[i]) {
                                for (int j = 1; j < 5; j++) {
                                    // For example, with two hit enemies 30 and 50 ahead and 3
                                    // apart in depth, the one 50 ahead loses its hit and its
                                    // spark.
                                    if (hits[j] && Math.abs(this.sprites[j].x - this.player.x) < Math.abs(this.sprites[i].x - this.player.x) && Math.abs(this.sprites[j].y - this.sprites[i].y) < 8) {
                                        hits[i] = false;
                                        this.sprites[i].hitMark = -1;
                                    }
                                }
                            }
                        }
                        for (int i = 1; i < 5; i++) {
                            if (hits[i]) {
                                this.sprites[i].setMode((byte) 4, (byte) -1);
                                if (this.player.anim != 7) {
                                    this.recordHit(this.sprites[i], this.player.anim);
                                }
                                this.sprites[i].health -= (byte) (bonusDamage + this.hitTable[1][0][0] * GameCanvas.animData[this.sprites[i].type][this.sprites[i].rank][4] / 100);
                            }
                        }
                    }
                    // Breakable objects lose one health per strike. The breaking strike pops the
                    // object up and away and drops a pickup (80 percent type 8, else type 9) only
                    // the first time, then aiState -1 marks it for removal once it has landed. Any
                    // other strike pushes it by 8 and makes it invulnerable for 3 updates, counted
                    // down in anim.
                    for (int i = 23; i < 39; i++) {
                        if (this.sprites[i] != null && this.sprites[i].active && this.sprites[i].vulnerable && inRange(this.player, this.sprites[i], GameCanvas.hitBoxes[0][this.player.anim - 3])) {
                            this.sprites[i].health--;
                            if (this.sprites[i].health <= 0) {
                                this.sprites[i].push = this.player.x < this.sprites[i].x ? 16 : -16;
                                this.sprites[i].velocity = 40;
                                this.sprites[i].height = 1;
                                if (this.sprites[i].aiState != -1) {
                                    this.spawnProjectile(this.sprites[i], this.sprites[i].x + 6, 60, this.sprites[i].y, rollPercent((byte) 80) ? (byte) 8 : (byte) 9);
                                }
                                this.sprites[i].aiState = -1;
                                this.sprites[i].vulnerable = false;
                            } else {
                                this.sprites[i].push = this.player.x < this.sprites[i].x ? 8 : -8;
                                this.sprites[i].vulnerable = false;
                                this.sprites[i].anim = 3;
                            }
                        }
                    }
                }
            // Attack animations fall through to here to advance their frames, like the hurt
            // animations 10 and 11.
            case 10:
            case 11:
                // A knocked-down player in the air stays on frame 0 until landing.
                if (this.player.anim == 11 && this.player.height > 0 && this.player.frame > 0) {
                    this.player.frame = 0;
                }
                // At the end of an animation: animation 7 goes straight into a jump, which
                // transitionPlayer launches with velocity 125; a knockdown at zero health holds
                // its last frame; everything else returns to idle.
                if (++this.player.frame >= GameCanvas.charAnimations[0][this.player.anim].length) {
                    this.player.gravity = 0;
                    this.player.refresh();
                    if (this.player.anim == 7) {
                        this.transitionPlayer((byte) 2, (byte) 0);
                    } else if (this.player.anim != 6 && this.player.anim == 11 && this.player.health <= 0) {
                        this.player.frame = (byte) (GameCanvas.charAnimations[0][this.player.anim].length - 1);
                    } else {
                        this.setAnimState((byte) 0);
                    }
                    // Only a knockdown held at zero health is still animation 11 here, so this
                    // marks the defeat.
                    if (this.player.anim == 11) {
                        this.playerLanded = true;
                    }
                    this.player.vulnerable = true;
                }
                break;
            // Launched by a mode 16 hit; stays on frame 0 until landing.
            case 12:
                this.player.frame = 0;
                if (this.player.height == 0) {
                    this.setAnimState((byte) 0);
                }
                break;
            default:
                break;
        }
        // Vertical motion: velocity drops by 35 while the result stays at or above 0, otherwise it
        // changes by -35 plus gravity. A plain jump at 125 from height 1 gives heights 91, 146,
        // 166, 151, 101 and 16, landing on the seventh update.
        if (this.player.velocity - 35 >= 0 && this.player.gravity != -125) {
            this.player.velocity -= 35;
        } else {
            this.player.velocity += -35 + this.player.gravity;
        }
        // Landing also clears gravity so the next jump starts plain.
        if ((this.player.height += this.player.velocity) < 0) {
            this.player.height = 0;
            this.player.gravity = 0;
        }
        // The floor's depth range is 4 to 116.
        if (this.player.y > 116) {
            this.player.y = 116;
        } else if (this.player.y < 4) {
            this.player.y = 4;
        }
        // Knockback goes through placeSprite so objects still block it, and decays by 8 per
        // update; every push value used is a multiple of 8, so it ends exactly at 0, e.g. 24, 16,
        // 8, 0.
        if (this.player.push != 0) {
            int x = this.clampX(this.player.x + this.player.push);
            this.placeSprite(this.player, x, this.player.y);
            this.player.push -= this.player.push > 0 ? 8 : -8;
        }
        // The world spans firstRoom*240+4 to lastRoom*240-4.
        if (this.player.x < this.stage.firstRoom * 240 + 4) {
            this.player.x = this.stage.firstRoom * 240 + 4;
        } else if (this.player.x > this.stage.lastRoom * 240 - 4) {
            if (this.phase == 2) {
                this.reachedRightEdge = true;
            }
            this.player.x = this.stage.lastRoom * 240 - 4;
        }
        Stage stage = this.stage;
        // x / 240 is the index of the room the player now stands in.
        if (this.player.x / 240 != stage.room) {
            // Load the new room on a worker thread and wait for it
            stage.loaded = false;
            stage.loader = new RoomLoader(stage);
            stage.loader.setPriority(1);
            stage.loader.start();
            while (!stage.loaded) {
                try {
                    Thread.sleep(2L);
                } catch (Exception ex) {
                }
            }
        }
        // Boss room: once the player is 48 pixels into the screen, input stops and a 3-update
        // flash begins (transition 2), drawn by drawGameScreen.
        if (this.transitionState == 1 && this.getScreenX(this.player) >= 48) {
            this.transitionPlayer((byte) 0, (byte) 0);
            this.clearInputQueue();
            this.player.inputFlags = 0;
            this.transitionState = 2;
            this.flashTimer = 3;
        }
        // May spawn one enemy this update.
        this.updateFrameTimers();
        // Active enemies sorted by squared distance to the player, nearest first, with a bubble
        // sort; the array size assumes activeCount matches the active enemies in slots 1–4.
        Actor[] nearest = new Actor[this.activeCount];
        int count = 0;
        for (int i = 1; i < 5; i++) {
            if (this.sprites[i] != null && this.sprites[i].active) {
                nearest[count++] = this.sprites[i];
            }
        }
        Actor player = this.player;
        for (int i = nearest.length - 1; i >= 0; i--) {
            for (int j = 1; j <= i; j++) {
                if (distanceSq(nearest[j - 1], player) > distanceSq(nearest[j], player)) {
                    Actor temp = nearest[j - 1];
                    nearest[j - 1] = nearest[j];
                    nearest[j] = temp;
                }
            }
        }
        // Lane reassignment, skipped when the only enemy already has a lane. Enemies beyond the
        // nearest levelConfig[4] give up their lanes; then every enemy not lunging (11) or
        // flanking (14) releases and reclaims, nearest first, so the closest enemies hold the
        // lanes.
        if (nearest.length != 1 || nearest[0].lane == -1) {
            for (int i = nearest.length - 1; i >= this.levelConfig[4]; i--) {
                if (nearest[i].aiState != 14 && nearest[i].aiState != 11) {
                    this.releaseLane(nearest[i]);
                }
            }
            for (int i = 0; i < nearest.length; i++) {
                if (nearest[i] != null && nearest[i].active && nearest[i].aiState != 14 && nearest[i].aiState != 11) {
                    this.releaseLane(nearest[i]);
                    int lane = -1;
                    // Type 2 prefers the side behind the player: the left when facing right with
                    // screen x above 74, the right when facing left with screen x below 166, if
                    // that side has room.
                    if (nearest[i].type == 2) {
                        lane = this.player.facing == 64 && this.getScreenX(this.player) > 74 && (!this.lanes[0][0] || !this.lanes[0][1]) ? 0
                                : this.player.facing == 32 && this.getScreenX(this.player) < 166 && (!this.lanes[1][0] || !this.lanes[1][1])
                                ? 1 : -1;
                    }
                    if (lane == -1) {
                        // Others take the left when they are left of the player and it has room;
                        // otherwise the right if it has room, then the left, and -1 when all four
                        // slots are taken.
                        lane = nearest[i].x < this.player.x && (!this.lanes[0][0] || !this.lanes[0][1]) ? 0
                                : this.lanes[1][0] && this.lanes[1][1]
                                ? this.lanes[0][0] && this.lanes[0][1] ? this.lanes[1][0] && this.lanes[1][1] ? -1 : 1 : 0 : 1;
                    }
                    if (lane != -1) {
                        this.claimLane(nearest[i], lane);
                    }
                }
            }
        }
        for (int i = 1; i < 5; i++) {
            if (this.sprites[i] != null && this.sprites[i].active) {
                Actor enemy = this.sprites[i];
                if (enemy.type != 18) {
                    // Timers tick down once per update; type 18 keeps its timers.
                    for (int j = 0; j < enemy.timers.length; j++) {
                        if (enemy.timers[j] > 0) {
                            enemy.timers[j]--;
                        }
                    }
                }
                // Zero health on the ground starts defeat mode 9, unless the enemy is down (5) or
                // already dying.
                if (enemy.health <= 0 && enemy.height <= 0 && enemy.aiState != 5 && enemy.aiState != 9) {
                    enemy.setMode((byte) 9, (byte) -1);
                }
                // Behaviour by aiState; the animation switch after it advances frames and ends
                // modes.
                switch (enemy.aiState) {
                    // Waiting: once timer 0 expires, an enemy with a lane starts its approach
                    // (mode 1); one without a lane hangs back at a gap from the player, walking at
                    // half speed unless chances[0] makes it stand this update.
                    case 0:
                        faceTarget(enemy, this.player);
                        if (timerExpired(enemy, 0)) {
                            if (enemy.lane != -1) {
                                enemy.setMode((byte) 1, (byte) -1);
                            } else {
                                // For type 1, row 0 {100, 40} gives a gap of 30 + 10 = 40.
                                int gap = (GameCanvas.hitBoxes[enemy.type][0][0] - GameCanvas.hitBoxes[enemy.type][0][1]) / 2 + 10;
                                int offset;
                                int distance;
                                if (enemy.x < this.player.x) {
                                    offset = -gap;
                                    distance = this.player.x + offset - enemy.x;
                                } else {
                                    offset = gap;
                                    distance = enemy.x - (this.player.x + offset);
                                }
                                if (distance > gap) {
                                    if (!rollPercent(enemy.chances[0])) {
                                        moveTo(enemy, this.player.x + offset, enemy.height, enemy.y, 5, enemy.speed / 2);
                                    }
                                    if (enemy.anim != 1) {
                                        enemy.anim = 1;
                                        enemy.frame = 0;
                                    }
                                } else if (enemy.anim != 0) {
                                    enemy.anim = 0;
                                    enemy.frame = 0;
                                }
                            }
                        }
                        break;
                    // Approach (1) and guard (3) share this logic.
                    case 1:
                    case 3:
                        faceTarget(enemy, this.player);
                        // In striking position: decide between switching sides, a boss special,
                        // flanking, attacking or guarding.
                        if (isNearTarget(enemy, this.player, GameCanvas.hitBoxes[enemy.type][0]) && enemy.nextAnim != -1) {
                            // The boss may swap to the other side when the player stands in the
                            // screen half on the boss's side and that side has room; repositioning
                            // doubles its walk speed, and it is not vulnerable until it reaches
                            // the new side.
                            if (!enemy.repositioning && enemy.type == 6 && rollPercent(enemy.chances[4])
                                    && (this.getScreenX(this.player) < 120 && enemy.lane == 0 || this.getScreenX(this.player) > 120 && enemy.lane == 1)) {
                                if (enemy.lane == 0 && (!this.lanes[1][0] || !this.lanes[1][1])) {
                                    this.releaseLane(enemy);
                                    this.claimLane(enemy, 1);
                                    enemy.repositioning = true;
                                    if (enemy.type == 6) {
                                        enemy.vulnerable = false;
                                    }
                                    break;
                                }
                                if (enemy.lane == 1 && (!this.lanes[0][0] || !this.lanes[0][1])) {
                                    this.releaseLane(enemy);
                                    this.claimLane(enemy, 0);
                                    enemy.repositioning = true;
                                    if (enemy.type == 6) {
                                        enemy.vulnerable = false;
                                    }
                                    break;
                                }
                            }
                            // While swapping sides the boss may instead start mode 16 or 15, each
                            // on a 35 percent roll and only when its timer 4 or 3 has run out.
                            if (enemy.type == 6 && enemy.repositioning) {
                                if (rollPercent((byte) 35) && timerExpired(enemy, 4)) {
                                    enemy.setMode((byte) 16, (byte) 0);
                                    break;
                                }
                                if (rollPercent((byte) 35) && timerExpired(enemy, 3)) {
                                    enemy.setMode((byte) 15, (byte) 0);
                                    break;
                                }
                            }
                            // Flank: head for a point row 1's reach minus 10 beyond the player on
                            // the lane side (130 for type 1), then strike from there as mode 14.
                            if (facingAllows(enemy, this.player) && (enemy.repositioning || rollPercent(enemy.chances[3]))) {
                                enemy.setTarget(this.player.x + (enemy.lane == 0 ? -(GameCanvas.hitBoxes[enemy.type][1][0] - 10) : GameCanvas.hitBoxes[enemy.type][1][0] - 10), 0, this.player.y);
                                enemy.setMode((byte) 14, (byte) 0);
                                enemy.repositioning = false;
                                enemy.vulnerable = true;
                                break;
                            }
                            enemy.repositioning = false;
                            enemy.vulnerable = true;
                            // Timer 0 expired: attack (mode 2), or for the boss possibly mode 16
                            // or 15 first; otherwise guard (mode 3).
                            if (timerExpired(enemy, 0)) {
                                if (enemy.type == 6) {
                                    if (rollPercent(enemy.chances[6]) && timerExpired(enemy, 4)) {
                                        enemy.setMode((byte) 16, (byte) 0);
                                        break;
                                    }
                                    if (rollPercent(enemy.chances[5]) && timerExpired(enemy, 3)) {
                                        enemy.setMode((byte) 15, (byte) -1);
                                        break;
                                    }
                                }
                                enemy.setMode((byte) 2, (byte) -1);
                                break;
                            }
                            enemy.setMode((byte) 3, (byte) -1);
                            break;
                        }
                        // Not in position: restart timer 0 from columns 6 and 11, then try a jump
                        // attack, a dash, or walking closer.
                        randomizeTimer(enemy, 0, GameCanvas.animData[enemy.type][enemy.rank][6], GameCanvas.animData[enemy.type][enemy.rank][11]);
                        if (enemy.lane != -1) {
                            // Jump attack (mode 11) from the same room when the player is within
                            // row 1's range on the allowed side, timer 1 has run out and
                            // chances[2] passes; types 1 and 2 hop with velocity 115, and type 3
                            // aims at the player rather than its approach point.
                            if (!enemy.repositioning && enemy.x / 240 == this.player.x / 240 && facingAllows(enemy, this.player)
                                    && isNearTarget(enemy, this.player, GameCanvas.hitBoxes[enemy.type][1]) && timerExpired(enemy, 1) && rollPercent(enemy.chances[2])) {
                                if (enemy.type == 1 || enemy.type == 2) {
                                    enemy.velocity = 115;
                                    enemy.height++;
                                }
                                if (enemy.type == 3) {
                                    enemy.setTarget(this.player.x, 0, this.player.y);
                                } else {
                                    enemy.setTarget(predictX(enemy, this.player, GameCanvas.hitBoxes[enemy.type][0]), 0, this.player.y);
                                }
                                enemy.setMode((byte) 11, (byte) -1);
                                randomizeTimer(enemy, 1, GameCanvas.animData[enemy.type][enemy.rank][8], GameCanvas.animData[enemy.type][enemy.rank][13]);
                                randomizeTimer(enemy, 0, GameCanvas.animData[enemy.type][enemy.rank][5], GameCanvas.animData[enemy.type][enemy.rank][10]);
                            } else if (!enemy.repositioning && Math.abs(enemy.x - this.player.x) > GameCanvas.hitBoxes[enemy.type][0][0] + GameCanvas.hitBoxes[enemy.type][0][0] / 2
                                    && timerExpired(enemy, 2) && rollPercent(enemy.chances[1])) {
                                // Dash (mode 10) when more than one and a half row 0 reaches away
                                // (150 for type 1), with timer 2 expired and chances[1] passing;
                                // the enemy hops with velocity 115 toward the player's position.
                                enemy.setTarget(this.player.x, 0, this.player.y);
                                enemy.velocity = 115;
                                enemy.height++;
                                randomizeTimer(enemy, 2, GameCanvas.animData[enemy.type][enemy.rank][9], GameCanvas.animData[enemy.type][enemy.rank][14]);
                                enemy.setMode((byte) 10, (byte) -1);
                            } else {
                                // Otherwise walk toward the approach point, unless chances[0]
                                // makes it pause this update; an enemy switching sides always
                                // walks.
                                enemy.setMode((byte) 1, (byte) -1);
                                if (enemy.repositioning || !rollPercent(enemy.chances[0])) {
                                    if (enemy.type != 1 && enemy.type != 2) {
                                        this.moveToward(enemy, this.player, GameCanvas.hitBoxes[enemy.type][0], enemy.repositioning ? (byte) (enemy.speed << 1) : enemy.speed);
                                    } else {
                                        // These enemies move at a speed that follows their walk cycle
                                        byte step = (byte) (enemy.speed / 3 << 1);
                                        if (enemy.frame != 0 && enemy.frame != 3) {
                                            if (enemy.frame == 2 || enemy.frame == 5) {
                                                step = (byte) (enemy.speed * 3 / 2);
                                            }
                                        } else {
                                            step = (byte) (enemy.speed / 3);
                                        }
                                        this.moveToward(enemy, this.player, GameCanvas.hitBoxes[enemy.type][0], enemy.repositioning ? (byte) (step << 1) : step);
                                    }
                                }
                            }
                        } else {
                            // Without a lane the enemy falls back to waiting.
                            enemy.setMode((byte) 0, (byte) -1);
                        }
                        faceTarget(enemy, this.player);
                        break;
                    // Attack: the strike is checked on frame 1 only, which then restarts the
                    // cooldown from columns 5 and 10.
                    case 2:
                        faceTarget(enemy, this.player);
                        if (enemy.frame == 1) {
                            if (isNearTarget(enemy, this.player, GameCanvas.hitBoxes[enemy.type][0])) {
                                this.updatePlayerHit(enemy);
                            }
                            randomizeTimer(enemy, 0, GameCanvas.animData[enemy.type][enemy.rank][5], GameCanvas.animData[enemy.type][enemy.rank][10]);
                        }
                        break;
                    // Knocked up by the animation 9 attack; recovers once its height is within 35
                    // of the ground.
                    case 8:
                        if (enemy.height - 35 <= 0) {
                            enemy.setMode((byte) 0, (byte) -1);
                        }
                        break;
                    case 10:
                        this.moveToward(enemy, this.player, GameCanvas.hitBoxes[enemy.type][0], enemy.speed);
                        break;
                    // Lunge toward the target at animData column 1 per update. Most types only hit
                    // on arrival by chaining into an attack: ranked ones at once with all timers
                    // cleared, rank 0 only if timer 0 has expired. Types 3 and 6 hit with row 2
                    // during the move and become vulnerable again.
                    case 11:
                        faceTarget(enemy, this.player);
                        if (enemy.type != 3 && enemy.type != 6) {
                            if (moveTo(enemy, enemy.targetX, enemy.targetHeight, enemy.targetY, 5, GameCanvas.animData[enemy.type][enemy.rank][1])) {
                                if (enemy.rank != 0) {
                                    for (int j = 0; j < enemy.timers.length; j++) {
                                        enemy.timers[j] = 0;
                                    }
                                    enemy.setMode((byte) 2, (byte) 0);
                                } else if (timerExpired(enemy, 0)) {
                                    enemy.setMode((byte) 2, (byte) 0);
                                } else {
                                    enemy.setMode((byte) 0, (byte) 0);
                                }
                            }
                            break;
                        }
                        if (isNearTarget(enemy, this.player, GameCanvas.hitBoxes[enemy.type][2])) {
                            this.updatePlayerHit(enemy);
                            enemy.vulnerable = true;
                        }
                        if (moveTo(enemy, enemy.targetX, enemy.targetHeight, enemy.targetY, 5, GameCanvas.animData[enemy.type][enemy.rank][1])) {
                            randomizeTimer(enemy, 0, GameCanvas.animData[enemy.type][enemy.rank][5], GameCanvas.animData[enemy.type][enemy.rank][10]);
                            enemy.vulnerable = true;
                            enemy.setMode((byte) 0, (byte) -1);
                        }
                        break;
                    // Retreat at twice the speed for the boss and one and a half times for others;
                    // on arrival the enemy may swap sides as in the approach, then waits.
                    case 12: {
                        faceTarget(enemy, this.player);
                        int step;
                        if (enemy.type == 6) {
                            step = enemy.speed << 1;
                        } else {
                            step = enemy.speed + enemy.speed / 2;
                        }
                        if (moveTo(enemy, enemy.targetX, enemy.targetHeight, enemy.targetY, 5, step)) {
                            if (this.getScreenX(this.player) < 120 && enemy.lane == 0 || this.getScreenX(this.player) > 120 && enemy.lane == 1) {
                                if (enemy.lane == 0 && (!this.lanes[1][0] || !this.lanes[1][1])) {
                                    this.releaseLane(enemy);
                                    this.claimLane(enemy, 1);
                                    enemy.repositioning = true;
                                    if (enemy.type == 6) {
                                        enemy.vulnerable = false;
                                    }
                                    enemy.setMode((byte) 0, (byte) -1);
                                    break;
                                }
                                if (enemy.lane == 1 && (!this.lanes[0][0] || !this.lanes[0][1])) {
                                    this.releaseLane(enemy);
                                    this.claimLane(enemy, 0);
                                    enemy.repositioning = true;
                                    if (enemy.type == 6) {
                                        enemy.vulnerable = false;
                                    }
                                }
                            }
                            enemy.setMode((byte) 0, (byte) -1);
                        }
                        break;
                    }
                    // Entry: only the boss acts here, walking in during transition 4 and starting
                    // its intro animation 15 on arrival.
                    case 13:
                        if (enemy.type == 6 && this.transitionState == 4 && moveTo(enemy, enemy.targetX, enemy.targetHeight, enemy.targetY, 5, enemy.speed)) {
                            this.transitionState = 5;
                            enemy.setAnim((byte) 15, (byte) -1);
                            faceTarget(enemy, this.player);
                        }
                        break;
                    // Flank move; on arrival a player within row 1's range gets a lunge, otherwise
                    // the enemy waits.
                    case 14:
                        if (moveTo(enemy, enemy.targetX, enemy.targetHeight, enemy.targetY, 5, enemy.speed)) {
                            if (isNearTarget(enemy, this.player, GameCanvas.hitBoxes[enemy.type][1])) {
                                if (enemy.type == 3) {
                                    enemy.setTarget(this.player.x, 0, this.player.y);
                                } else {
                                    enemy.setTarget(predictX(enemy, this.player, GameCanvas.hitBoxes[enemy.type][0]), 0, this.player.y);
                                }
                                if (enemy.type == 1 || enemy.type == 2) {
                                    enemy.velocity = 115;
                                    enemy.height++;
                                }
                                enemy.setMode((byte) 11, (byte) -1);
                            } else {
                                enemy.setMode((byte) 0, (byte) -1);
                            }
                        }
                        break;
                    // Boss strike checked on frame 1; only animation 14 restarts the cooldown.
                    case 15:
                        faceTarget(enemy, this.player);
                        if (enemy.frame == 1) {
                            if (isNearTarget(enemy, this.player, GameCanvas.hitBoxes[enemy.type][0])) {
                                this.updatePlayerHit(enemy);
                            }
                            if (enemy.anim == 14) {
                                randomizeTimer(enemy, 0, GameCanvas.animData[enemy.type][enemy.rank][5], GameCanvas.animData[enemy.type][enemy.rank][10]);
                            }
                        }
                        break;
                    // Leap: the strike on frame 1 launches the boss and changes to mode 17; the
                    // case falls through, so mode 17's checks run in the same update.
                    case 16:
                        if (enemy.frame == 1) {
                            if (isNearTarget(enemy, this.player, GameCanvas.hitBoxes[enemy.type][0])) {
                                this.updatePlayerHit(enemy);
                            }
                            enemy.velocity = 125;
                            enemy.height++;
                            enemy.setMode((byte) 17, (byte) -1);
                        }
                    // Slam: upward velocity is held on frame 0, and on frame 2 the boss falls
                    // hard; a landed hit restarts timer 4 from columns 21 and 24.
                    case 17:
                        if (enemy.frame == 0) {
                            enemy.velocity = 125;
                            break;
                        }
                        if (enemy.frame == 2) {
                            enemy.gravity = -125;
                            if (isNearTarget(enemy, this.player, GameCanvas.hitBoxes[enemy.type][0])) {
                                this.updatePlayerHit(enemy);
                                randomizeTimer(enemy, 4, GameCanvas.animData[enemy.type][enemy.rank][21], GameCanvas.animData[enemy.type][enemy.rank][24]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Per-animation frame stepping; break animate skips the movement below for an
                // enemy that has just been removed.
                animate: {
                    switch (enemy.anim) {
                        case 0:
                        case 1:
                            if (enemy.aiState == 1) {
                                if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                    enemy.frame = 0;
                                }
                                break;
                            }
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                enemy.frame = 0;
                            }
                            break;
                        // At the end of an attack: back to waiting if still in mode 2, otherwise
                        // play follow-up animation 13, then 14, then wait.
                        case 2:
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                if (enemy.aiState == 2) {
                                    enemy.setMode((byte) 0, (byte) 0);
                                    break;
                                }
                                enemy.setAnim((byte) 13, (byte) 0);
                            }
                            break;
                        // Hurt: frozen while airborne in mode 6; at its end ranked enemies may
                        // break away through checkCombo.
                        case 3:
                            if (enemy.aiState == 6) {
                                enemy.frame = 0;
                                break;
                            }
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                if (enemy.rank != 0) {
                                    if (!this.checkCombo(enemy)) {
                                        enemy.setMode((byte) 0, (byte) 0);
                                    }
                                    break;
                                }
                                enemy.setMode((byte) 0, (byte) 0);
                            }
                            break;
                        // Knockback: holds its frame in the air, then turns into getting up (mode
                        // 7).
                        case 4:
                            if (enemy.height > 0 && enemy.frame > 0 || ++enemy.frame < GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                break;
                            }
                            enemy.frame = 0;
                            enemy.setMode((byte) 7, (byte) 0);
                            break;
                        // Down: while getting up (7) it runs once and then waits or breaks away;
                        // while dying (9) it ends with the removal below.
                        case 5:
                            if (enemy.aiState == 7) {
                                if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                    enemy.frame = 0;
                                    if (!this.checkCombo(enemy)) {
                                        enemy.setMode((byte) 0, (byte) 0);
                                    }
                                }
                                break;
                            }
                            // A defeated enemy leaves a drop behind and is removed
                            if (enemy.aiState == 9 && ++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                // A kind 3 goal counts the defeat. For kind 2, the last enemy of
                                // the last room, with all spawns used, leaves the goal item (type
                                // 19) at a point kept inside the room.
                                if (this.levelConfig[5] == 3 && --this.counter < 0) {
                                    this.counter = 0;
                                }
                                if (this.levelConfig[5] == 2 && this.isRoomCleared() && this.activeCount == 1 && this.stage.lastRoom == this.stage.roomCount) {
                                    this.spawnProjectile(enemy, this.clampX(enemy.x), 60, enemy.y, (byte) 19);
                                    this.releaseLane(enemy);
                                    enemy.active = false;
                                    this.removeSprite(enemy);
                                    this.activeCount--;
                                    break animate;
                                }
                                // Ordinary drops are points 80 percent of the time, 50 percent
                                // under the health drain flag, otherwise health.
                                int drop = rollPercent(this.hasLevelFlag((byte) 2) ? (byte) 50 : (byte) 80) ? 8 : 9;
                                this.spawnProjectile(enemy, enemy.x, 60, enemy.y, (byte) drop);
                                this.releaseLane(enemy);
                                enemy.active = false;
                                this.removeSprite(enemy);
                                this.activeCount--;
                                break animate;
                            }
                            break;
                        // Juggled in the air: loops, clearing gravity at each loop end.
                        case 6:
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                enemy.gravity = 0;
                                enemy.frame = 0;
                            }
                            break;
                        // Getting up: hold the last frame until on the ground, then wait.
                        case 7:
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                enemy.frame = (byte) (GameCanvas.charAnimations[enemy.type][enemy.anim].length - 1);
                            }
                            if (enemy.height <= 0) {
                                enemy.setMode((byte) 0, (byte) 0);
                            }
                            break;
                        // Types 1 and 2 show one frame; for rank 2 types 3 and 6 the later frames
                        // make them invulnerable.
                        case 8:
                            if (enemy.type != 1 && enemy.type != 2) {
                                if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                    enemy.frame = (byte) (GameCanvas.charAnimations[enemy.type][enemy.anim].length - 1);
                                }
                            } else {
                                enemy.frame = 0;
                            }
                            if (enemy.frame > 1 && (enemy.type == 3 || enemy.type == 6) && enemy.rank > 1) {
                                enemy.vulnerable = false;
                            }
                            break;
                        // Loops until nearly landed.
                        case 9:
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                if (enemy.height - 35 <= 0) {
                                    enemy.setMode((byte) 0, (byte) 0);
                                    break;
                                }
                                enemy.frame = 0;
                            }
                            break;
                        case 10:
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                enemy.frame = (byte) (GameCanvas.charAnimations[enemy.type][enemy.anim].length - 1);
                            }
                            break;
                        case 11:
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                enemy.frame = (byte) (GameCanvas.charAnimations[enemy.type][enemy.anim].length - 1);
                            }
                            if (enemy.height <= 0) {
                                enemy.setMode((byte) 0, (byte) 0);
                            }
                            break;
                        case 12:
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                enemy.setMode((byte) 0, (byte) 0);
                            }
                            break;
                        case 13:
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                enemy.setAnim((byte) 14, (byte) 0);
                            }
                            break;
                        case 14:
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                enemy.setMode((byte) 0, (byte) 0);
                            }
                            break;
                        // End of the boss intro: transition 6 and a timer 0 of exactly 3 before
                        // its first move.
                        case 15:
                            if (++enemy.frame >= GameCanvas.charAnimations[enemy.type][enemy.anim].length) {
                                enemy.setMode((byte) 0, (byte) 0);
                                this.transitionState = 6;
                                randomizeTimer(enemy, 0, 3, 4);
                            }
                            break;
                        default:
                            break;
                    }
                    // Knockback and vertical motion follow the same rules as the player's.
                    if (enemy.push != 0) {
                        enemy.x += enemy.push;
                        enemy.push -= enemy.push > 0 ? 8 : -8;
                    }
                    if (enemy.velocity - 35 >= 0 && enemy.gravity != -125) {
                        enemy.velocity -= 35;
                    } else {
                        enemy.velocity += -35 + enemy.gravity;
                    }
                    if ((enemy.height += enemy.velocity) < 0) {
                        enemy.height = 0;
                        enemy.gravity = 0;
                        // Landing from air mode 6 returns to waiting.
                        if (enemy.aiState == 6) {
                            enemy.setMode((byte) 0, (byte) 0);
                        }
                    }
                    // Pinned at a wall near the player (within row 0's reach) and free to act, an
                    // enemy retreats 65 percent of the time, toward the room centre (room*240 +
                    // 120) or for the boss to its aim point, otherwise waits; its target is kept
                    // inside the walls too.
                    int minX = this.stage.firstRoom * 240 + 4;
                    int maxX = this.stage.lastRoom * 240 - 4;
                    if (enemy.x < minX) {
                        enemy.x = minX;
                        if (Math.abs(enemy.x - this.player.x) < GameCanvas.hitBoxes[enemy.type][0][0] && enemy.aiState != 7 && enemy.aiState != 4
                                && enemy.aiState != 5 && enemy.aiState != 12) {
                            if (rollPercent((byte) 65)) {
                                setAimPoint(enemy, this.player);
                                if (enemy.type != 6) {
                                    enemy.targetX = this.stage.room * 240 + 120;
                                }
                                enemy.setMode((byte) 12, (byte) 0);
                            } else {
                                enemy.setMode((byte) 0, (byte) 0);
                            }
                        }
                        if (enemy.targetX < minX) {
                            enemy.targetX = minX;
                        }
                        enemy.push = 0;
                    } else if (enemy.x > maxX) {
                        enemy.x = maxX;
                        if (Math.abs(enemy.x - this.player.x) < GameCanvas.hitBoxes[enemy.type][0][0] && enemy.aiState != 7 && enemy.aiState != 4
                                && enemy.aiState != 5 && enemy.aiState != 12) {
                            if (rollPercent((byte) 65)) {
                                setAimPoint(enemy, this.player);
                                if (enemy.type != 6) {
                                    enemy.targetX = this.stage.room * 240 + 120;
                                }
                                enemy.setMode((byte) 12, (byte) 0);
                            } else {
                                enemy.setMode((byte) 0, (byte) 0);
                            }
                        }
                        if (enemy.targetX > maxX) {
                            enemy.targetX = maxX;
                        }
                        enemy.push = 0;
                    }
                    // A pending spark is placed above the enemy, at the lying offset while down
                    // (animation 5, or 4 past frame 1).
                    if (enemy.hitMark != -1) {
                        int row;
                        if (enemy.anim != 5 && (enemy.anim != 4 || enemy.frame <= 1)) {
                            row = 0;
                        } else {
                            row = 1;
                        }
                        this.pushEffect(enemy.x - this.stage.room * 240 - GameCanvas.positions[16][0][0], GameCanvas.positions[16][0][1] - enemy.height / 2 + enemy.y - GameCanvas.spriteOffsets[enemy.type][row]);
                        enemy.hitMark = -1;
                    }
                }
                // Push apart enemies standing on top of each other
                if (rollPercent((byte) 50)) {
                    for (int j = 1; j < 5; j++) {
                        if (this.sprites[j] != null && this.sprites[j].active && this.sprites[j].id != enemy.id && this.sprites[j].aiState != 5
                                && this.sprites[j].aiState != 9 && Math.abs(this.sprites[j].x - enemy.x) < 10 && enemy.aiState != 11) {
                            if (this.sprites[j].y < enemy.y) {
                                if (enemy.y - this.sprites[j].y < 10) {
                                    enemy.y += 5;
                                }
                            } else if (this.sprites[j].y - enemy.y < 10) {
                                enemy.y -= 5;
                            }
                        }
                    }
                }
            }
        }
        // Pickups: anim 0 is a spawn delay, so an item can be collected from its sixth update, or
        // its tenth for the goal item.
        for (int i = 6; i < 22; i++) {
            if (this.sprites[i] != null && this.sprites[i].active) {
                Actor item = this.sprites[i];
                if (item.anim != 0) {
                    // Collected within 16 on every axis of the player's middle (height + 60). Type
                    // 8 gives points and counts toward a kind 1 goal, type 9 heals up to 100, and
                    // any other type sets counter to 0, which wins the mission.
                    if (nearby(item, this.player, 16, 60)) {
                        if (item.type == 8) {
                            this.score += item.value;
                            if (this.score > 9999) {
                                this.score = 9999;
                            }
                            if (this.levelConfig[5] == 1 && (this.counter -= item.value) < 0) {
                                this.counter = 0;
                            }
                        } else if (item.type == 9) {
                            if (this.player.health + item.value < 100) {
                                this.player.health += item.value;
                            } else {
                                this.player.health = 100;
                            }
                        } else {
                            this.counter = 0;
                        }
                        this.removeSprite(item);
                    } else if (item.type == 19 || nearby(item, this.player, item.type != 8 ? 36 : 64, 60)) {
                        item.lane = 0;
                    }
                    // Items that noticed the player fly toward him
                    if (item.lane != -1) {
                        // Homing uses tolerance 0, so moveTo never reports arrival; collection
                        // happens through nearby instead.
                        moveTo(item, this.player.x, this.player.height + 60, this.player.y, 0, item.type != 19 ? 24 : 12);
                    }
                }
                if (item.anim == 0 && ++item.frame > (item.type == 19 ? 8 : 4)) {
                    item.anim = 1;
                }
            }
        }
        for (int i = 23; i < 39; i++) {
            if (this.sprites[i] != null && this.sprites[i].active) {
                Actor object = this.sprites[i];
                // Type 18 flies to the player at step 44 and disappears on arrival.
                if (object.type == 18) {
                    if (moveTo(object, this.player.x, this.player.height + 90, this.player.y, 20, 44)) {
                        this.removeSprite(object);
                    }
                } else {
                    if (object.push != 0) {
                        object.x += object.push;
                        object.push -= object.push > 0 ? 8 : -8;
                    }
                    // anim counts down the invulnerability set by a strike.
                    if (--object.anim <= 0) {
                        object.vulnerable = true;
                    }
                    // Objects fall without the gravity term and settle at height 0.
                    object.velocity -= 35;
                    if ((object.height += object.velocity) < 0) {
                        object.height = 0;
                        object.gravity = 0;
                    }
                    // A broken object is removed after a few updates on the ground; the others
                    // stay inside the level width.
                    if (object.aiState == -1 && object.height == 0 && ++object.frame > 3) {
                        this.removeSprite(object);
                    } else if (object.x < 4) {
                        object.x = 4;
                        object.push = 0;
                    } else if (object.x > this.roomMap[1] * 240 - 4) {
                        object.x = this.roomMap[1] * 240 - 4;
                        object.push = 0;
                    }
                }
            }
        }
    }

    /**
     * Adds a spark at the head of the list, shifting the others back and dropping the oldest. Life
     * 2 means drawGameScreen draws it on one frame only, since it decrements before testing.
     */
    private void pushEffect(int x, int y) {
        for (int i = this.effects.length - 1; i > 0; i--) {
            this.effects[i][0] = this.effects[i - 1][0];
            this.effects[i][1] = this.effects[i - 1][1];
            this.effects[i][2] = this.effects[i - 1][2];
        }
        this.effects[0][0] = x;
        this.effects[0][1] = y;
        this.effects[0][2] = 2;
    }

    /**
     * Loads one type's frames once: three images for types 0 and 6, two for type 2, one for the
     * rest. Type 2's first image comes from paletted data, the boss is always tinted with fixed
     * values, and others are tinted by the level palette when levelConfig[10] is non-zero. Any
     * failure leaves the remaining entries null.
     */
    private void loadFrames(int type) {
        try {
            if (GameCanvas.spriteFrames[type] == null) {
                GameCanvas.spriteFrames[type] = new Image[type != 0 && type != 6 ? type == 2 ? 2 : 1 : 3];
                for (int i = 0; i < GameCanvas.spriteFrames[type].length; i++) {
                    byte[] data = null;
                    if (i == 0 && type == 2) {
                        data = this.textRenderer.loadPaletted("/p0.png", "/lust.plt");
                    }
                    if (type == 6) {
                        GameCanvas.spriteFrames[type][i] = this.textRenderer.loadTinted(new StringBuffer().append("/").append(GameCanvas.spriteNames[type]).append(i).append(".png").toString(), -255, -255, -255, true);
                    } else if (this.levelConfig != null && this.levelConfig[10] != 0) {
                        if (data != null) {
                            GameCanvas.spriteFrames[type][i] = Renderer.createTinted(data, this.paletteTable[this.levelConfig[10]][0], this.paletteTable[this.levelConfig[10]][1], this.paletteTable[this.levelConfig[10]][2], this.paletteTable[this.levelConfig[10]][3] == 1);
                        } else {
                            GameCanvas.spriteFrames[type][i] = this.textRenderer.loadTinted(new StringBuffer().append("/").append(GameCanvas.spriteNames[type]).append(i).append(".png").toString(), this.paletteTable[this.levelConfig[10]][0], this.paletteTable[this.levelConfig[10]][1], this.paletteTable[this.levelConfig[10]][2], this.paletteTable[this.levelConfig[10]][3] == 1);
                        }
                    } else if (data != null) {
                        GameCanvas.spriteFrames[type][i] = Image.createImage(data, 0, data.length);
                    } else {
                        GameCanvas.spriteFrames[type][i] = Image.createImage(new StringBuffer().append("/").append(GameCanvas.spriteNames[type]).append(i).append(".png").toString());
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads h0.png to h5.png; a failure leaves the later entries null.
     */
    private static void loadHudImages() {
        try {
            GameCanvas.hudImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                GameCanvas.hudImages[i] = Image.createImage(new StringBuffer().append("/h").append(i).append(".png").toString());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads ig0.png to ig6.png, tinted by the level palette when one is set; a failure leaves the
     * later entries null.
     */
    private void loadLevelImages() {
        try {
            GameCanvas.effectImages = new Image[7];
            for (int i = 0; i < 7; i++) {
                if (this.levelConfig != null && this.levelConfig[10] != 0) {
                    GameCanvas.effectImages[i] = this.textRenderer.loadTinted(new StringBuffer().append("/ig").append(i).append(".png").toString(), this.paletteTable[this.levelConfig[10]][0], this.paletteTable[this.levelConfig[10]][1], this.paletteTable[this.levelConfig[10]][2], this.paletteTable[this.levelConfig[10]][3] == 1);
                } else {
                    GameCanvas.effectImages[i] = Image.createImage(new StringBuffer().append("/ig").append(i).append(".png").toString());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads a resource whose first two bytes size the rest: the array holds 34 + 2a + 2b bytes
     * with a and b at indices 0 and 1, so a = 10 and b = 6 give 66 bytes. Returns null if the
     * resource cannot be opened.
     */
    public final byte[] readResourceBytes(String name) {
        InputStream resourceAsStream = null;
        byte[] array = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream(name);
            byte first = (byte) resourceAsStream.read();
            byte second = (byte) resourceAsStream.read();
            (array = new byte[34 + (first << 1) + (second << 1)])[0] = first;
            array[1] = second;
            resourceAsStream.read(array, 2, array.length - 2);
        } catch (Exception ex) {
        } finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return array;
    }

    /**
     * Reads a table: a count byte, then for each entry a length byte L followed by 2L bytes; an
     * entry with L of 0 stays null. Returns null if the resource cannot be opened.
     */
    private byte[][] readByteTable(String name) {
        InputStream inputStream = null;
        byte[][] array = null;
        try {
            byte count;
            array = new byte[count = (byte) (inputStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString())).read()][];
            for (int i = 0; i < count; i++) {
                int length;
                if ((length = inputStream.read() & 0xff) != 0) {
                    array[i] = new byte[length << 1];
                    array[i][0] = (byte) length;
                    inputStream.read(array[i], 0, array[i].length);
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return array;
    }

    /**
     * Reloads the title images only when they have been released.
     */
    private static void loadTitleImages() {
        try {
            if (GameCanvas.titleImage == null) {
                GameCanvas.titleImage = Image.createImage("/tl_dante.png");
            }
            if (GameCanvas.titleTextImage == null) {
                GameCanvas.titleTextImage = Image.createImage("/tl_txt.png");
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Loads ts1.png to ts36.png into a 6x6 grid, filling tiles[0..5][0] first, so ts7 lands at
     * tiles[0][1].
     */
    private void loadTileImages() {
        try {
            this.stage.tiles = new Image[6][6];
            int n = 1;
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 6; j++) {
                    this.stage.tiles[j][i] = Image.createImage(new StringBuffer().append("/ts").append(n++).append(".png").toString());
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Reads nested counts as bytes and values as big-endian shorts through DataInputStream;
     * returns null on an IOException.
     */
    private short[][][] readShortTable3(String name) {
        DataInputStream dataInputStream = null;
        short[][][] array;
        try {
            array = new short[(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()))).readByte()][][];
            for (int i = 0; i < array.length; i++) {
                array[i] = new short[dataInputStream.readByte()][];
                for (int j = 0; j < array[i].length; j++) {
                    array[i][j] = new short[dataInputStream.readByte()];
                    for (int k = 0; k < array[i][j].length; k++) {
                        array[i][j][k] = dataInputStream.readShort();
                    }
                }
            }
        } catch (IOException ex) {
            array = null;
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception ex) {
            }
        }
        return array;
    }

    /**
     * Same layout as readShortTable3 with byte values, four levels deep; returns null on an
     * IOException.
     */
    private byte[][][][] readByteTable4(String name) {
        DataInputStream dataInputStream = null;
        byte[][][][] array;
        try {
            array = new byte[(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()))).readByte()][][][];
            for (int i = 0; i < array.length; i++) {
                array[i] = new byte[dataInputStream.readByte()][][];
                for (int j = 0; j < array[i].length; j++) {
                    array[i][j] = new byte[dataInputStream.readByte()][];
                    for (int k = 0; k < array[i][j].length; k++) {
                        array[i][j][k] = new byte[dataInputStream.readByte()];
                        for (int l = 0; l < array[i][j][k].length; l++) {
                            array[i][j][k][l] = dataInputStream.readByte();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            array = null;
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception ex) {
            }
        }
        return array;
    }

    /**
     * Clears every slot holding an actor with the same id; ids come from nextSpriteId, and the
     * player's is -1.
     */
    private void removeSprite(Actor actor) {
        for (int i = 0; i < 40; i++) {
            if (this.sprites[i] != null && actor.id == this.sprites[i].id) {
                this.sprites[i] = null;
            }
        }
    }

    /**
     * Label for a key code: digit codes 48–57 show their digit, -1 to -4 arrow signs, -5 a word
     * from the string table, 42 and 35 show * and #; unknown codes give an empty string.
     */
    private String digitToString(int keyCode) {
        int[] codes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, 42, 35, 999999 };
        String[] names = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "^", "~", "<", ">", this.strings[39], "*", "#", "-" };
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == keyCode) {
                return names[i];
            }
        }
        return "";
    }

    /**
     * During gameplay, handles the first keyMap row that lists the key. In other states, and
     * during boss transition steps 2–5, only lastKey is recorded for run.
     */
    protected final void keyPressed(int key) {
        if (this.state == 40) {
            keys:
            for (int i = 0; i < 7; i++) {
                if (key != this.keyMap[i][0] && key != this.keyMap[i][1]) {
                    continue;
                }
                int action = this.keyMap[i][2];
                if (this.transitionState >= 2 && this.transitionState <= 5) {
                    break;
                }
                // Only actions 1 and 4 and the direction bits go on to the queue; any other action
                // leaves the row loop without queuing.
                switch (action) {
                    case 1:
                    case 4:
                        break;
                    case 8:
                    case 16:
                    case 32:
                    case 64:
                    case 128:
                        if (this.player.anim != 11) {
                            if (action == 128) {
                                this.player.inputFlags = 0;
                                break;
                            }
                            // Pressing a direction cancels the opposite one
                            if (action == 32) {
                                if ((this.player.inputFlags & 0x40) != 0) {
                                    this.player.inputFlags ^= 0x40;
                                }
                            } else if (action == 64) {
                                if ((this.player.inputFlags & 0x20) != 0) {
                                    this.player.inputFlags ^= 0x20;
                                }
                            } else if (action == 8) {
                                if ((this.player.inputFlags & 0x10) != 0) {
                                    this.player.inputFlags ^= 0x10;
                                }
                            } else if (action == 16 && (this.player.inputFlags & 8) != 0) {
                                this.player.inputFlags ^= 8;
                            }
                            // Held directions stay in inputFlags until keyReleased; the press
                            // itself is also queued below as a one-shot input.
                            if ((this.player.inputFlags & action) == 0) {
                                this.player.inputFlags |= action;
                            }
                        }
                        break;
                    default:
                        break keys;
                }
                // A second jump is dropped while one is queued or the player is already in the
                // air.
                if (action == 4 && (this.inputQueue[0] == 4 || this.player.anim == 2)) {
                    break;
                }
                for (int j = this.inputQueue.length - 1; j > 0; j--) {
                    this.inputQueue[j] = this.inputQueue[j - 1];
                }
                this.inputQueue[0] = action;
                break;
            }
        }
        // Recorded in every state; run turns it into menu actions or the pause keys.
        this.lastKey = key;
    }

    /**
     * Clears the released direction bit; only rows 0–3 hold direction keys, and it stops at the
     * first matching row.
     */
    protected final void keyReleased(int key) {
        if (this.state == 40) {
            for (int i = 0; i <= 3; i++) {
                if (key != this.keyMap[i][0] && key != this.keyMap[i][1]) {
                    continue;
                }
                int action = this.keyMap[i][2];
                switch (action) {
                    case 8:
                    case 16:
                    case 32:
                    case 64:
                        if ((this.player.inputFlags & action) != 0) {
                            this.player.inputFlags ^= action;
                            return;
                        }
                        break;
                    case 128:
                        this.player.inputFlags = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    private static void loadBackground() {
        try {
            // randomBelow(1) is always 0, so this loads b0.png.
            GameCanvas.backgroundImage = Image.createImage(new StringBuffer().append("/b").append(randomBelow(1)).append(".png").toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Ends a level: empties enemy, pickup and object slots, frees lanes and buffered input, drops
     * all level images except type 2's frames, resets the boss sequence and reloads the title
     * images for the menus. effectImages must already exist.
     */
    private void clearLevel() {
        for (int i = 1; i < 5; i++) {
            if (this.sprites[i] != null) {
                this.sprites[i] = null;
            }
        }
        for (int i = 6; i < 22; i++) {
            if (this.sprites[i] != null) {
                this.sprites[i] = null;
            }
        }
        for (int i = 23; i < 39; i++) {
            if (this.sprites[i] != null) {
                this.sprites[i] = null;
            }
        }
        this.activeCount = 0;
        this.lanes[0][0] = false;
        this.lanes[0][1] = false;
        this.lanes[1][0] = false;
        this.lanes[1][1] = false;
        this.enemyCount = 0;
        this.clearInputQueue();
        this.clearInputHistory();
        GameCanvas.spriteFrames[0] = null;
        resetSpriteFrames();
        for (int i = 0; i < 7; i++) {
            GameCanvas.effectImages[i] = null;
        }
        this.transitionState = 0;
        this.flashTimer = 0;
        System.gc();
        loadTitleImages();
    }

    /**
     * True when no room from firstRoom to lastRoom-1 has a spawn slot with enemies left ([1] holds
     * the remaining count).
     */
    private boolean isRoomCleared() {
        for (int room = this.stage.firstRoom; room < this.stage.lastRoom; room++) {
            for (byte b = 0; b < 6; b++) {
                if (this.stage.spawns[room][b] != null && this.stage.spawns[room][b][1] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests bits of levelConfig[7]: 1 time limit, 2 health drain, 4 fixed starting health.
     */
    private boolean hasLevelFlag(byte flag) {
        return (this.levelConfig[7] & flag) != 0;
    }

    /**
     * Loads enemy frames named by mask bits (1 type 1, 2 type 2 if not cached, 4 type 3, 0x10 type
     * 6), sleeping 2 ms between types, then points active enemies at the loaded frames.
     */
    public final void loadFrameImages(int mask) {
        if ((mask & 1) != 0) {
            this.loadFrames(1);
        }
        try {
            Thread.sleep(2L);
        } catch (Exception ex) {
        }
        if ((mask & 2) != 0 && GameCanvas.spriteFrames[2] == null) {
            this.loadFrames(2);
        }
        try {
            Thread.sleep(2L);
        } catch (Exception ex) {
        }
        if ((mask & 4) != 0) {
            this.loadFrames(3);
        }
        try {
            Thread.sleep(2L);
        } catch (Exception ex) {
        }
        if ((mask & 0x10) != 0) {
            this.loadFrames(6);
        }
        try {
            Thread.sleep(2L);
        } catch (Exception ex) {
        }
        for (int i = 1; i < 5; i++) {
            if (this.sprites[i] != null && this.sprites[i].active) {
                this.sprites[i].frames = GameCanvas.spriteFrames[this.sprites[i].type];
            }
        }
    }

    /**
     * Spawns at most one enemy per call: outside transitions 1 and 2, below levelConfig[3] active
     * enemies and once spawnCountdown has run out, it picks a random slot of the current room with
     * enemies left. Each spawns entry is {type, remaining, cell, rank}. When no enemy slot is free
     * the countdown stays at or below 0 and the next call tries again.
     */
    public final void updateFrameTimers() {
        if (this.transitionState != 1 && this.transitionState != 2) {
            if (this.activeCount < this.levelConfig[3] && --this.spawnCountdown <= 0) {
                Stage stage = this.stage;
                byte[][] spawns = stage.spawns[stage.room];
                byte[] available = new byte[6];
                byte count = 0;
                for (byte b = 0; b < 6; b++) {
                    if (spawns[b] != null && spawns[b][1] != 0) {
                        available[count++] = b;
                    }
                }
                if (count > 0) {
                    byte pick = available[randomBelow(count)];
                    // The spawn cell packs the column in the low nibble and the row in the high one
                    int cell = spawns[pick][2] & 0xff;
                    // Cell 147 gives column 3 and row 9: x is 45 plus the room's left edge and y
                    // is (9 - 8) * 15 = 15.
                    int x = cell % 16 * 15 + this.stage.room * 240;
                    int y = (cell / 16 - 8) * 15;
                    for (int i = 1; i < 5; i++) {
                        if (this.sprites[i] == null) {
                            // The boss starts at the player's position, one unit less in depth,
                            // and walks to the spawn cell's x at the player's depth; this starts
                            // transition 4.
                            if (spawns[pick][0] == 6) {
                                this.sprites[i] = this.spawnEnemy(spawns[pick][0], spawns[pick][3], this.player.x, this.player.height, this.player.y - 1, (byte) 13);
                                this.sprites[i].setTarget(x, 0, this.player.y);
                                this.sprites[i].facing = this.player.facing;
                                this.transitionState = 4;
                                this.boss = this.sprites[i];
                            } else {
                                // Other enemies drop in from height 350.
                                this.sprites[i] = this.spawnEnemy(spawns[pick][0], spawns[pick][3], x, 350, y, (byte) 13);
                            }
                            spawns[pick][1]--;
                            // Next spawn in 4 to 19 updates.
                            this.spawnTimer = randomBelow(16) + 4;
                            this.spawnCountdown = this.spawnTimer;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the item is within range on all three axes of a point 60 above the target's feet.
     */
    private static boolean nearby(Actor item, Actor target, int range, int unused) {
        int targetHeight = target.height + 60;
        return Math.abs(item.x - target.x) <= range && Math.abs(item.height - targetHeight) <= range && Math.abs(item.y - target.y) <= range;
    }

    /**
     * Draws the current state; until the logo images have loaded it only clears the screen. Soft
     * key labels go on top for states after 3.
     */
    public final void paint(Graphics graphics) {
        GameCanvas.directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (!this.logoLoaded) {
            clearScreen(graphics);
            return;
        }
        switch (this.state) {
            case 1:
                clearScreen(graphics);
                graphics.drawImage(GameCanvas.logoImage, 10, 88, 20);
                break;
            // First menu: the selected row slides right by 8 pixels per paint up to 20 and the
            // others back by 4; rows start at y 44 and are 26 apart.
            case 2:
                clearScreen(graphics);
                this.drawTitleBar(graphics, this.textTable[this.menuIndex][3]);
                for (int i = 0; i < 5; i++) {
                    if (i == this.menuIndex) {
                        this.menuOffsets[i] += 8;
                        if (this.menuOffsets[i] > 20) {
                            this.menuOffsets[i] = 20;
                        }
                    } else {
                        this.menuOffsets[i] -= 4;
                        if (this.menuOffsets[i] < 0) {
                            this.menuOffsets[i] = 0;
                        }
                    }
                    int top = 26 * (i + 2) - 8;
                    graphics.drawImage(GameCanvas.barImage, 11 + this.menuOffsets[i], top + 14, 20);
                    Renderer.drawString(graphics, this.menuItems[i], 36 + this.menuOffsets[i], top, 0, 4, 1, i == this.menuIndex ? 0 : 3);
                }
                Renderer.drawString(graphics, this.textTable[this.menuIndex][2], 1, 194, 0, 4, 1, 0);
                Renderer.drawString(graphics, this.textTable[this.menuIndex][1], 176 - Renderer.stringWidth(this.textTable[this.menuIndex][1]), 194, 0, 4, 1, 0);
                break;
            // Boot loading screen with a three-step bar.
            case 3:
                clearScreen(graphics);
                graphics.drawImage(GameCanvas.titleImage, 31, 0, 20);
                graphics.drawImage(GameCanvas.titleTextImage, 2, 66, 20);
                drawLoadingBar(graphics, this.loadStep, 3, 22, 116, 132, 8);
                Renderer.drawParagraph(graphics, this.textTable[this.menuIndex][0], 0, 130, 172, 1, 1, 0, 16);
                Renderer.drawString(graphics, this.textTable[this.menuIndex][4], 0, 179, 172, 1, 1, 0);
                break;
            // Main menu: five rows, from one above to three below the centre, are drawn 17 pixels
            // apart in a 50-pixel window; row indices wrap around menuSize and scrollOffset slides
            // them during a scroll.
            case 4:
            case 20: {
                clearScreen(graphics);
                String[] items = { this.strings[21], this.strings[22], this.strings[17], this.strings[16], this.strings[18], this.strings[23] };
                graphics.drawImage(GameCanvas.titleImage, 31, 0, 20);
                graphics.drawImage(GameCanvas.titleTextImage, 2, 66, 20);
                int row = this.scrollIndex - 1 - 1;
                drawFlash(graphics, 134);
                if (this.scrollDir != 8) {
                    Renderer.drawArrow(graphics, 85, 112, 0, 4, 9868950);
                }
                if (this.scrollDir != 16) {
                    Renderer.drawArrow(graphics, 85, 168, 1, 4, 9868950);
                }
                setClipRect(graphics, 0, 117, 176, 50);
                for (int line = -1; line < 4; line++) {
                    // The menu wraps around
                    row = row >= this.menuSize ? row - this.menuSize : row < 0 ? this.menuSize + row : row;
                    if (items[row].startsWith("[alt]")) {
                        graphics.setColor(1052688);
                        graphics.fillRect(0, this.scrollOffset + 112 + line * 17 + 4 + 1, 176, 14);
                        graphics.setColor(4210752);
                        graphics.drawRect(0, this.scrollOffset + 112 + line * 17 + 4 + 1, 175, 14);
                    }
                    String s;
                    if (items[row].startsWith("[alt]")) {
                        s = items[row].substring(5);
                    } else {
                        s = items[row];
                    }
                    int color;
                    if (line == 1 && this.scrollOffset == 0 && (this.state != 4 || this.hasSave || line != 2)
                            || line == 1 && this.scrollOffset == 0 && this.scrollDir == 0) {
                        color = 0;
                    } else {
                        color = 3;
                    }
                    Renderer.drawString(graphics, s, 0, this.scrollOffset + 112 + line * 17 + 1 + 4 + 1, 176, 1, 1, color);
                    row++;
                }
                setClipRect(graphics, 0, 0, 176, 208);
                Renderer.drawParagraph(graphics, this.textTable[this.menuIndex][4], 0, 179, 172, 1, 1, 0, 16);
                if (this.state == 20) {
                    this.drawMessageBox(graphics, 1);
                }
                break;
            }
            case 6:
                this.drawPanel(graphics, this.strings[16], this.messageLines);
                break;
            case 8:
                clearScreen(graphics);
                this.drawText(graphics, new String[] { new StringBuffer().append("[alt]").append(this.strings[36]).append(" ").append(this.missionIndex + 1).toString() }, 1, 4, false, false, 0, 0);
                this.drawBackground(graphics);
                this.drawText(graphics, this.messageLines, 91, this.state == 31 ? 1 : 4, false, true, 6, 0);
                break;
            case 13:
                clearScreen(graphics);
                this.drawTitleBar(graphics, this.strings[17]);
                this.drawMenu(graphics, 91, new String[] { new StringBuffer().append("[alt]").append(this.strings[24]).toString(), new StringBuffer().append("[").append(this.settings.enabled ? this.strings[34] : this.strings[35]).append("]").toString() }, this.menuSelection, true);
                break;
            case 14:
                this.drawPanel(graphics, this.strings[18], this.messageLines);
                break;
            case 15:
                clearScreen(graphics);
                this.drawTitleBar(graphics, this.strings[14]);
                this.drawBackground(graphics);
                this.drawMenu(graphics, 116, new String[] { this.strings[1], this.strings[10] }, this.menuSelection, false);
                break;
            case 21:
            case 27:
                clearScreen(graphics);
                this.drawTitleBar(graphics, this.strings[21]);
                this.drawBackground(graphics);
                if (this.state == 27) {
                    this.drawText(graphics, new String[] { this.strings[31] }, 28, 4, true, true, 9, 0);
                    break;
                }
                this.drawMenu(graphics, 124, new String[] { this.strings[25] }, this.menuSelection, false);
                break;
            case 23:
                this.drawPanel(graphics, this.strings[23], this.messageLines);
                break;
            case 24:
            case 25:
                clearScreen(graphics);
                this.drawBackground(graphics);
                if (this.state == 24) {
                    drawLoadingBar(graphics, this.loadStep, 6, 22, 138, 132, 8);
                    Renderer.drawParagraph(graphics, this.textTable[this.menuIndex][0], 0, 152, 172, 1, 1, 0, 16);
                    break;
                }
                this.drawMenu(graphics, 138, new String[] { this.strings[11] }, 0, false);
                break;
            case 26:
                clearScreen(graphics);
                this.drawTitleBar(graphics, this.strings[13]);
                this.drawBackground(graphics);
                this.drawMenu(graphics, 116, new String[] { this.strings[26], this.strings[29] }, this.menuSelection, false);
                break;
            case 29:
                clearScreen(graphics);
                Renderer.drawParagraph(graphics, this.strings[37], 0, 97, 172, 1, 1, 0, 16);
                this.readyToSave = true;
                break;
            case 31:
                clearScreen(graphics);
                this.drawTitleBar(graphics, this.strings[19]);
                this.drawBackground(graphics);
                this.drawText(graphics, this.messageLines, 91, this.state == 31 ? 1 : 4, false, true, 6, 0);
                break;
            case 40:
            case 41:
                this.drawGameScreen(graphics);
                break;
            case 42:
            case 43:
            case 44:
                clearScreen(graphics);
                this.drawTitleBar(graphics, this.strings[20]);
                this.drawMenu(graphics, 74, new String[] { this.strings[28], this.strings[26], this.strings[17], this.strings[29] }, this.menuSelection, false);
                if (this.state != 43 && this.state != 44) {
                    break;
                }
                this.drawMessageBox(graphics, 1);
                break;
            default:
                break;
        }
        // Soft key labels come from strings at the indices in softKeyLabels.
        if (this.state > 3) {
            Renderer.drawString(graphics, this.strings[0 + this.softKeyLabels[0]], 1, 196, 0, 4, 1, 0);
            Renderer.drawString(graphics, this.strings[0 + this.softKeyLabels[1]], 175, 196, 0, 8, 1, 0);
        }
    }

    /**
     * Draws the play area between black HUD bars (22 pixels on top, 10 at the bottom), then the
     * HUD: health, score, boss bar, timer and goal counter, plus the pause text in state 41.
     */
    private void drawGameScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 22);
        graphics.fillRect(0, 198, 176, 10);
        setClipRect(graphics, 0, 22, 176, 175);
        if (this.transitionState == 2) {
            // White flash before the boss appears
            if (--this.flashTimer <= 0) {
                this.transitionState = 3;
                this.spawnCountdown = 0;
            }
            if (this.flashTimer % 2 == 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(0, 22, 176, 176);
        } else {
            // The 44-pixel back buffer is tiled four times across the 176-pixel width, and the
            // floor below y 110 is a flat fill.
            for (int i = 0; i < 4; i++) {
                graphics.drawImage(this.stage.backBuffer, 0 + i * 44, 22, 20);
            }
            graphics.setColor(5789784);
            graphics.fillRect(0, 110, 176, 88);
            int count = 0;
            // Collects the active sprites of all slots, the player included.
            for (int i = 0; i < this.sprites.length; i++) {
                if (this.sprites[i] != null && this.sprites[i].active) {
                    count++;
                }
            }
            Actor[] visibleSprites = new Actor[count];
            int n = 0;
            for (int i = 0; i < this.sprites.length; i++) {
                if (this.sprites[i] != null && this.sprites[i].active) {
                    visibleSprites[n++] = this.sprites[i];
                }
            }
            // Sprites further back are drawn first
            for (int i = visibleSprites.length - 1; i >= 0; i--) {
                for (int j = 1; j <= i; j++) {
                    if (visibleSprites[j - 1].y > visibleSprites[j].y) {
                        Actor temp = visibleSprites[j - 1];
                        visibleSprites[j - 1] = visibleSprites[j];
                        visibleSprites[j] = temp;
                    }
                }
            }
            for (int i = 0; i < visibleSprites.length; i++) {
                if (visibleSprites[i] != null) {
                    visibleSprites[i].draw(graphics, 0, 110);
                }
            }
            // Sparks are drawn only while their life is still above 0 after the decrement.
            for (int i = 0; i < this.effects.length; i++) {
                int x = this.effects[i][0] * 11 / 15;
                int y = this.effects[i][1] * 11 / 15;
                if (--this.effects[i][2] > 0) {
                    graphics.drawImage(GameCanvas.effectImages[2], x + 0 - GameCanvas.positions[16][0][0], y + 110 - GameCanvas.positions[16][0][1], 20);
                }
            }
            // Blinking arrow on odd frames while the way right is open.
            if (this.phase == 2 && this.frameCount % 2 != 0) {
                graphics.drawImage(GameCanvas.hudImages[2], 160, 82, 20);
            }
            if (this.phase == 0 && this.phaseTimer % 4 != 0) {
                Renderer.drawString(graphics, this.strings[11], 0, 103, 176, 1, 0, 0);
            } else if (this.phase == 3) {
                Renderer.drawString(graphics, this.strings[12], 0, 103, 176, 1, 0, 0);
            } else if (this.phase == 4) {
                Renderer.drawString(graphics, this.strings[13], 0, 103, 176, 1, 0, 0);
            }
        }
        setClipRect(graphics, 0, 0, 176, 208);
        // Health bar width: 78 pixels at 100 health, so 50 health gives 39.
        int width = 78 * this.player.health / 100;
        int darkColor = 5483828;
        int lightColor = 9757296;
        // pulse runs from 10 down to 0 and back over 21 frames, blending the bar colours under
        // health drain.
        int pulse = Math.abs(this.frameCount % 21 - 10);
        if (this.hasLevelFlag((byte) 2)) {
            darkColor = Renderer.blendColor(9578383, 11184810, pulse, 10);
            lightColor = Renderer.blendColor(11035816, 13421772, pulse, 10);
        } else if (this.player.health < 10) {
            darkColor = 12267302;
            lightColor = 15688547;
        }
        graphics.setColor(darkColor);
        graphics.fillRect(26, 11, width, 3);
        graphics.setColor(lightColor);
        graphics.fillRect(26, 12, width, 1);
        graphics.drawImage(GameCanvas.hudImages[0], 2, 1, 20);
        graphics.drawImage(GameCanvas.hudImages[1], 118, 6, 20);
        Renderer.drawString(graphics, new StringBuffer().append("").append(this.score).toString(), 135, 5, 0, 4, 0, 0);
        if (this.boss != null) {
            graphics.drawImage(GameCanvas.hudImages[5], 30, 182, 20);
            drawClipped(graphics, GameCanvas.hudImages[5], 0, 0, 7, 7, 2, 139, 182, 20);
            graphics.setColor(8093051);
            graphics.fillRect(37, 182, 102, 7);
            graphics.setColor(1580056);
            graphics.fillRect(37, 183, 102, 5);
            int bossWidth;
            // Boss bar: 102 pixels at 100 health, clamped to 0..102.
            if ((bossWidth = 102 * this.boss.health / 100) < 0) {
                bossWidth = 0;
            } else if (bossWidth > 102) {
                bossWidth = 102;
            }
            graphics.setColor(14548992);
            graphics.fillRect(37, 184, bossWidth, 3);
        }
        // Time as minutes:seconds with two-digit seconds, so 125 shows 2:05.
        if (this.hasLevelFlag((byte) 1)) {
            int seconds = this.timeRemaining % 60;
            String s = new StringBuffer().append(this.timeRemaining / 60).append(":").append(seconds > 9 ? new StringBuffer().append("").append(seconds).toString() : new StringBuffer().append("0").append(seconds).toString()).toString();
            graphics.drawImage(GameCanvas.hudImages[4], 3, 182, 20);
            Renderer.drawString(graphics, s, 15, 181, 0, 4, 0, 0);
        }
        // Goal counter with at least two digits.
        if (this.levelConfig[5] == 3) {
            graphics.drawImage(GameCanvas.hudImages[3], 156, 182, 20);
            String s = this.counter > 9 ? new StringBuffer().append("").append(this.counter).toString() : new StringBuffer().append("0").append(this.counter).toString();
            Renderer.drawString(graphics, new StringBuffer().append("").append(s).toString(), 153, 181, 0, 8, 0, 0);
        } else if (this.levelConfig[5] == 1) {
            graphics.drawImage(GameCanvas.hudImages[1], 159, 182, 20);
            String s = this.counter > 9 ? new StringBuffer().append("").append(this.counter).toString() : new StringBuffer().append("0").append(this.counter).toString();
            Renderer.drawString(graphics, new StringBuffer().append("").append(s).toString(), 156, 181, 0, 8, 0, 0);
        }
        // Pause message centred in the 193-pixel area above the soft keys.
        if (this.state == 41) {
            int top = (193 - (this.messageLines.length << 4) + 2 + 4) / 2;
            this.drawText(graphics, this.messageLines, top, 4, true, true, this.messageLines.length, 0);
        }
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws the non-null items 17 pixels apart from top, with the flash behind the selected row.
     * With hasHeader, [alt] rows are framed headers, and a header is lit and framed brighter when
     * the row below it is selected.
     */
    private void drawMenu(Graphics graphics, int top, String[] items, int selection, boolean hasHeader) {
        int row = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                if (row == selection) {
                    drawFlash(graphics, top + row * 17);
                }
                if (hasHeader && items[i].startsWith("[alt]")) {
                    graphics.setColor(1052688);
                    graphics.fillRect(0, top + row * 17, 176, 14);
                    if (row + 1 == selection) {
                        graphics.setColor(8421504);
                    } else {
                        graphics.setColor(4210752);
                    }
                    graphics.drawRect(0, top + row * 17, 175, 14);
                }
                Renderer.drawString(graphics, items[i].startsWith("[alt]") ? items[i].substring(5) : items[i], 0, top + row * 17 + 1, 176, 1, 1,
                        row != selection && (!hasHeader || row + 1 != selection) ? 3 : 0);
                row++;
            }
        }
    }

    /**
     * Pulsing bar behind a selected row: phase is a triangle wave 0–16 over 32 steps of 50 ms, and
     * 16 strips 11 pixels wide are coloured symmetrically from both edges, with red rising toward
     * the centre.
     */
    private static void drawFlash(Graphics graphics, int y) {
        int phase;
        if ((phase = (int) (System.currentTimeMillis() / 50L % 32L)) > 16) {
            phase = 32 - phase;
        }
        for (int i = 0; i < 8; i++) {
            int red;
            if ((red = phase * 7 + 75 - (16 - i) * 5) < 16) {
                red = 16;
            }
            graphics.setColor(red << 16 | 16 - phase << 8 | 16 - phase);
            graphics.fillRect(i * 11, y - 2, 11, 18);
            graphics.fillRect((15 - i) * 11, y - 2, 11, 18);
        }
    }

    /**
     * Draws lines in a box starting at y. With visibleLines > 0 it shows that many lines from
     * textScroll, clamping textScroll and adding arrows when more lines exist below or above;
     * otherwise all lines. [alt] and [scr] tags are stripped, and [scr] lines of 166 pixels or
     * more scroll sideways once scrollTick is positive.
     */
    private void drawText(Graphics graphics, String[] lines, int y, int anchor, boolean wrap, boolean fromScroll, int visibleLines, int style) {
        int first = 0;
        boolean more = false;
        String[] wrapped = wrap ? Renderer.wrapLines(lines, 166 - (visibleLines > 0 ? 6 : 0), 1) : lines;
        // Each line takes 16 pixels and the box adds 6, so 9 visible lines give 150.
        Renderer.drawBox(graphics, 1, y, 174, ((visibleLines > 0 ? visibleLines : wrapped.length) << 4) + 2 + 4, style);
        for (int i = 0; i < wrapped.length; i++) {
            if (wrapped[i].startsWith("[alt]")) {
                Renderer.drawHighlight(graphics, 4, y + 3, 167, 16);
            }
        }
        if (visibleLines > 0) {
            if (this.textScroll < 0) {
                this.textScroll = 0;
            } else if (this.textScroll + visibleLines > wrapped.length) {
                this.textScroll = Math.max(wrapped.length - visibleLines, 0);
            }
            if (wrapped.length - this.textScroll > visibleLines) {
                more = true;
            }
            first = this.textScroll;
        }
        int count = visibleLines > 0 ? visibleLines : wrapped.length;
        int top = y + 5;
        int drawn = 0;
        boolean scrolling = false;
        this.scrollTick += 3;
        if (wrapped != null) {
            if (fromScroll) {
                for (int i = first; i < wrapped.length && drawn < count; i++) {
                    if (wrapped[i] != null) {
                        int width;
                        // Lines too long for the box scroll sideways
                        if (wrapped[i].startsWith("[scr]") && (width = Renderer.stringWidth(wrapped[i].substring(5))) >= 166) {
                            setClipRect(graphics, 5, top + (drawn << 4), 166, 14);
                            if (this.scrollTick > 0) {
                                scrolling = true;
                                // Two copies one period apart make the loop seamless: the text
                                // width plus a 22-pixel gap.
                                int period = width + 22;
                                for (int k = 0; k < 2; k++) {
                                    Renderer.drawString(graphics, wrapped[i].substring(5), 5 - this.scrollTick % period + k * period, top + (drawn << 4), 166, anchor, 1, 0);
                                }
                            }
                        }
                        if (!scrolling) {
                            Renderer.drawString(graphics, !wrapped[i].startsWith("[alt]") && !wrapped[i].startsWith("[scr]") ? wrapped[i] : wrapped[i].substring(5), 5, top + (drawn << 4), 166, anchor, 1, 0);
                        }
                        // A scrolled line's flag and clip end with it.
                        scrolling = false;
                        setClipRect(graphics, 0, 0, 176, 208);
                        drawn++;
                    }
                }
            } else {
                for (int i = 0; i < wrapped.length && drawn < count; i++) {
                    if (i < wrapped.length && wrapped[i] != null) {
                        int width;
                        if (wrapped[i].startsWith("[scr]") && (width = Renderer.stringWidth(wrapped[i].substring(5))) >= 166) {
                            setClipRect(graphics, 5, top + (drawn << 4), 166, 14);
                            if (this.scrollTick > 0) {
                                scrolling = true;
                                int period = width + 22;
                                for (int k = 0; k < 2; k++) {
                                    Renderer.drawString(graphics, wrapped[i].startsWith("[scr]") ? wrapped[i].substring(5) : wrapped[i], 5 - this.scrollTick % period + k * period, top + (drawn << 4), 166, anchor, 1, 0);
                                }
                            }
                        }
                        if (!scrolling) {
                            Renderer.drawString(graphics, !wrapped[i].startsWith("[scr]") && !wrapped[i].startsWith("[alt]") ? wrapped[i] : wrapped[i].substring(5), 5, top + (drawn << 4), 166, anchor, 1, 0);
                        }
                        scrolling = false;
                        setClipRect(graphics, 0, 0, 176, 208);
                        drawn++;
                    }
                }
            }
        }
        setClipRect(graphics, 0, 0, 176, 208);
        if (more) {
            Renderer.drawArrow(graphics, 166, y + (visibleLines << 4) + 2 + 4 - 4 - 3, 1, 4, 8816262);
        }
        if (first != 0) {
            Renderer.drawArrow(graphics, 166, y + 3, 0, 4, 8816262);
        }
    }

    /**
     * Centres the message vertically: three lines give a top of (193 - 48 + 6) / 2 = 75.
     */
    private void drawMessageBox(Graphics graphics, int unused) {
        int top = (193 - (this.messageLines.length << 4) + 2 + 4) / 2;
        this.drawText(graphics, this.messageLines, top, 1, false, true, this.messageLines.length, -1);
    }

    /**
     * Title strip with a grey gradient 35 pixels wide at each end (shade 250 down to 12) and white
     * rules; a title as wide as the screen scrolls as a marquee once messageScroll is positive.
     */
    private void drawTitleBar(Graphics graphics, String title) {
        this.messageScroll += 3;
        for (int i = 0; i < 35; i++) {
            int shade;
            graphics.setColor((shade = 250 - i * 7) << 16 | shade << 8 | shade);
            graphics.fillRect(i, 4, 1, 17);
            graphics.fillRect(176 - i - 1, 4, 1, 17);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 1, 176, 2);
        graphics.fillRect(0, 22, 176, 2);
        int width;
        int x = (width = Renderer.glyphsWidth(Renderer.toGlyphs(title), 0)) > 176 ? 1 : (176 - width) / 2;
        if (width >= 176 && this.messageScroll > 0) {
            int period = width + 22;
            for (int i = 0; i < 2; i++) {
                Renderer.drawString(graphics, title, x - this.messageScroll % period + i * period, 5, 176, 4, 0, 0);
            }
            return;
        }
        Renderer.drawString(graphics, title, x, 5, 176, 4, 0, 0);
    }

    /**
     * Fills value/max of a 128-pixel track in 2-pixel segments, drawn right to left with red
     * brightening toward the left; 3 of 6 steps gives 64 pixels.
     */
    private static void drawLoadingBar(Graphics graphics, int value, int max, int x, int y, int width, int height) {
        Renderer.drawBox(graphics, 22, y, 132, 8, 6316128);
        int filled = value * 128 / max;
        int segments = filled / 2;
        int shade = 64;
        for (int i = segments; i > 0; i--) {
            int color = 255 - shade << 16;
            shade--;
            graphics.setColor(color);
            graphics.fillRect(22 + (i << 1), y + 1, 2, 6);
        }
    }

    /**
     * Loads the background the first time a screen needs it.
     */
    private void drawBackground(Graphics graphics) {
        if (GameCanvas.backgroundImage == null) {
            loadBackground();
        }
        graphics.drawImage(GameCanvas.backgroundImage, 7, 24, 20);
    }

    /**
     * Text panel of nine visible lines under a title.
     */
    private void drawPanel(Graphics graphics, String title, String[] lines) {
        clearScreen(graphics);
        this.drawTitleBar(graphics, title);
        this.drawText(graphics, lines, 27, this.state == 6 ? 1 : 4, false, true, 9, 0);
    }

    /**
     * Non-negative value below bound; a bound of 0 throws ArithmeticException.
     */
    private static int randomBelow(int bound) {
        return Math.abs(GameCanvas.random.nextInt() % bound);
    }

    /**
     * Saves progress before switching, and clears the pending sound-option save.
     */
    private void startState(byte state) {
        this.saveProgress();
        this.saveRequested = false;
        this.setState(state);
    }

    /**
     * Reads record 1 of the dmc2d store in the order saveProgress writes it: int score, byte
     * mission, boolean sound, boolean hasSave. Returns false when there is no record or reading
     * fails; the store is created if missing.
     */
    private boolean loadProgress() {
        RecordStore store = null;
        DataInputStream dataInputStream = null;
        try {
            store = RecordStore.openRecordStore("dmc2d", true);
            if (store.getNumRecords() == 0) {
                return false;
            }
            byte[] record = store.getRecord(1);
            dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            this.score = dataInputStream.readInt();
            this.missionIndex = dataInputStream.readByte();
            this.settings.enabled = dataInputStream.readBoolean();
            this.hasSave = dataInputStream.readBoolean();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads the saved first-menu entry from the lg store, or 0 when there is none or it cannot be
     * read.
     */
    private static byte loadRecordLevel() {
        RecordStore store = null;
        byte level = 0;
        try {
            if ((store = RecordStore.openRecordStore("lg", true)).getNumRecords() != 0) {
                byte[] record = store.getRecord(1);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                level = dataInputStream.readByte();
                dataInputStream.close();
            }
        } catch (Exception ex) {
            return 0;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
        return level;
    }

    /**
     * Deletes and recreates the store so the single record is always record 1, the one
     * loadProgress reads. Failures are ignored.
     */
    private void saveProgress() {
        RecordStore store = null;
        DataOutputStream dataOutputStream = null;
        try {
            RecordStore.deleteRecordStore("dmc2d");
        } catch (Exception ex) {
        }
        try {
            store = RecordStore.openRecordStore("dmc2d", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.score);
            dataOutputStream.writeByte(this.missionIndex);
            dataOutputStream.writeBoolean(this.settings.enabled);
            dataOutputStream.writeBoolean(this.hasSave);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            store.addRecord(byteArray, 0, byteArray.length);
        } catch (Exception ex) {
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Same pattern as saveProgress for the one-byte first-menu entry in the lg store.
     */
    private static void saveRecordLevel(byte level) {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore("lg");
        } catch (Exception ex) {
        }
        try {
            store = RecordStore.openRecordStore("lg", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(level);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            store.addRecord(byteArray, 0, byteArray.length);
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Game thread: each pass applies a queued state, handles the last key, advances the current
     * state, paints synchronously, then sleeps so a pass takes about 125 ms.
     */
    public final void run() {
        try {
            while (true) {
                long currentTimeMillis = System.currentTimeMillis();
                this.frameCount++;
                if (this.queuedState != -1) {
                    this.setState(this.queuedState);
                    this.queuedState = -1;
                }
                // During play only the soft keys matter here: -7 opens the pause menu (42) and -6
                // the pause status screen (41); the game keys go through keyPressed.
                if (this.state == 40) {
                    if (this.lastKey == -7) {
                        this.setState((byte) 42);
                    } else if (this.lastKey == -6) {
                        this.setState((byte) 41);
                    }
                    this.lastKey = 0;
                } else {
                    // Menu actions: 1 up, 2 down, 3 left, 4 right, 5 select, 6 back
                    int n = 0;
                    // Digit keys 2, 8, 4, 6 and 5 mirror codes -1 to -5; select, which -6 also
                    // gives, needs a non-zero left soft key label.
                    if (this.lastKey == 50 || this.lastKey == -1) {
                        n = 1;
                    } else if (this.lastKey == 56 || this.lastKey == -2) {
                        n = 2;
                    }
                    if (this.lastKey == 54 || this.lastKey == -4) {
                        n = 4;
                    } else if (this.lastKey == 52 || this.lastKey == -3) {
                        n = 3;
                    } else if ((this.lastKey == 53 || this.lastKey == -5) && this.softKeyLabels[0] >= 1 || this.lastKey == -6 && this.softKeyLabels[0] >= 1) {
                        n = 5;
                    } else if (this.lastKey == -7) {
                        n = 6;
                    }
                    switch (this.state) {
                        // First menu wraps over five entries; select saves the choice and starts
                        // boot loading (3).
                        case 2:
                            if (n == 1) {
                                this.menuIndex = (byte) (this.menuIndex - 1 >= 0 ? this.menuIndex - 1 : 4);
                                break;
                            }
                            if (n == 2) {
                                this.menuIndex = (byte) (this.menuIndex + 1 < 5 ? this.menuIndex + 1 : 0);
                                break;
                            }
                            if (n == 5) {
                                saveRecordLevel(this.menuIndex);
                                this.setState((byte) 3);
                                break;
                            }
                            if (n == 6) {
                                this.quit();
                            }
                            break;
                        // Main menu: entry 1 is skipped when there is no save, so up from entry 2
                        // goes straight to 0.
                        case 4:
                            if (n == 1) {
                                if (this.scrollDir != 16) {
                                    this.scrollDir = 8;
                                    int selection = this.menuSelection - 1;
                                    if (!this.hasSave && selection == 1) {
                                        selection--;
                                    }
                                    this.menuSelection = selection >= 0 ? selection : this.menuSize - 1;
                                }
                                break;
                            }
                            if (n == 2) {
                                if (this.scrollDir != 8) {
                                    this.scrollDir = 16;
                                    int selection = this.menuSelection + 1;
                                    if (!this.hasSave && selection == 1) {
                                        selection++;
                                    }
                                    this.menuSelection = selection < this.menuSize ? selection : 0;
                                }
                                break;
                            }
                            // With a save, entry 0 asks for confirmation (21) before a new game
                            // replaces it.
                            if (n == 5) {
                                this.scrollOffset = 0;
                                this.scrollIndex = this.menuSelection;
                                this.scrollDir = 0;
                                if (this.menuSelection == 0 && this.hasSave) {
                                    this.setState((byte) 21);
                                    break;
                                }
                                this.setState(this.menuStates[this.menuSelection]);
                                break;
                            }
                            if (n == 6) {
                                this.setState((byte) 20);
                            }
                            break;
                        // Text panels scroll 8 lines per key.
                        case 6:
                        case 14:
                            if (n == 1) {
                                this.textScroll -= 8;
                            } else if (n == 2) {
                                this.textScroll += 8;
                            }
                            if (n == 6) {
                                this.setState((byte) 4);
                            }
                            break;
                        // Briefing: select starts level loading (24).
                        case 8:
                            if (n == 1) {
                                this.textScroll -= 5;
                            } else if (n == 2) {
                                this.textScroll += 5;
                            }
                            if (n == 5) {
                                this.setState((byte) 24);
                                break;
                            }
                            if (n == 6) {
                                this.setState((byte) 4);
                            }
                            break;
                        // Options: left, right or select toggle sound on row 1 and restart the
                        // music so the change is heard. Back returns where it came from, saving if
                        // the option changed, with the cursor on row 2, the row that opens options
                        // in both menus.
                        case 13:
                            if (n != 5 && n != 3 && n != 4) {
                                if (n == 6) {
                                    if (this.returnState == 42) {
                                        if (this.saveRequested) {
                                            this.startState((byte) 42);
                                        } else {
                                            this.setState((byte) 42);
                                        }
                                        this.menuSelection = 2;
                                        break;
                                    }
                                    if (this.saveRequested) {
                                        this.startState(this.returnState);
                                    } else {
                                        this.setState(this.returnState);
                                    }
                                    this.menuSelection = 2;
                                    this.scrollIndex = 2;
                                }
                                break;
                            }
                            if (this.menuSelection == 1) {
                                this.settings.enabled = !this.settings.enabled;
                                this.settings.stop();
                                this.settings.play((byte) 1);
                                this.saveRequested = true;
                            }
                            break;
                        // After a win: choice 1 steps missionIndex back to replay the mission just
                        // won. Past the last mission (index 12 after winning 11) the game ends
                        // (31).
                        case 15:
                            if (n == 1) {
                                this.menuSelection = this.menuSelection - 1 >= 0 ? this.menuSelection - 1 : this.menuSize - 1;
                            } else if (n == 2) {
                                this.menuSelection = this.menuSelection + 1 < this.menuSize ? this.menuSelection + 1 : 0;
                            }
                            if (n == 5) {
                                if (this.menuSelection == 1) {
                                    this.missionIndex--;
                                }
                                if (this.missionIndex >= 12) {
                                    this.missionIndex = 11;
                                    this.setState((byte) 31);
                                    break;
                                }
                                this.setState((byte) 8);
                            }
                            break;
                        // Exit confirmation: -6 quits, back or -5 returns.
                        case 20:
                            if (this.lastKey == -6) {
                                this.quit();
                                break;
                            }
                            if (n != 6 && this.lastKey != -5) {
                                break;
                            }
                            this.setState((byte) 4);
                            break;
                        // Up or down toggles between the two rows.
                        case 21:
                            if (n != 1 && n != 2) {
                                if (n == 5) {
                                    this.setState((byte) 27);
                                    break;
                                }
                                if (n == 6) {
                                    this.menuSelection = 0;
                                    this.setState((byte) 4);
                                }
                                break;
                            }
                            if (this.menuSelection == 0) {
                                this.menuSelection = 1;
                                break;
                            }
                            this.menuSelection = 0;
                            break;
                        case 23:
                            if (n == 6) {
                                this.setState((byte) 4);
                            }
                            break;
                        // Select starts play, then the case falls into 24 for text scrolling.
                        case 25:
                            if (n == 5) {
                                this.setState((byte) 40);
                            }
                        case 24:
                            if (n == 1) {
                                this.textScroll -= 5;
                            } else if (n == 2) {
                                this.textScroll += 5;
                            }
                            break;
                        // After a loss: retry the same mission or return to the main menu.
                        case 26:
                            if (n == 1) {
                                this.menuSelection = this.menuSelection - 1 >= 0 ? this.menuSelection - 1 : this.menuSize - 1;
                                break;
                            }
                            if (n == 2) {
                                this.menuSelection = this.menuSelection + 1 < this.menuSize ? this.menuSelection + 1 : 0;
                                break;
                            }
                            if (n == 5) {
                                if (this.menuSelection == 0) {
                                    this.setState((byte) 8);
                                    break;
                                }
                                this.setState((byte) 4);
                            }
                            break;
                        case 27:
                            if (n == 1) {
                                this.textScroll -= 8;
                                break;
                            }
                            if (n == 2) {
                                this.textScroll += 8;
                                break;
                            }
                            // New game confirmed with -6: clears the mission, save flag and score,
                            // saves, then shows the first briefing.
                            if (this.lastKey == -6) {
                                this.resetGame();
                                this.bonus = 0;
                                this.combo = 0;
                                this.score = 0;
                                this.startState((byte) 8);
                                this.saveProgress();
                                break;
                            }
                            if (n != 6 && this.lastKey != -5) {
                                break;
                            }
                            this.menuSelection = 0;
                            this.setState((byte) 21);
                            break;
                        case 31:
                            if (n == 1) {
                                this.textScroll -= 5;
                            } else if (n == 2) {
                                this.textScroll += 5;
                            }
                            if (n == 5) {
                                this.menuSelection = 0;
                                this.setState((byte) 4);
                            }
                            break;
                        // Resuming clears held directions, since releases during the pause were
                        // not seen.
                        case 41:
                            if (this.lastKey == -6) {
                                this.setState((byte) 40);
                                if (this.player != null) {
                                    this.player.inputFlags = 0;
                                }
                            }
                            break;
                        // Pause menu: resume, restart (43), options (13), quit (44); back resumes.
                        case 42:
                            if (n == 1) {
                                this.menuSelection = this.menuSelection - 1 >= 0 ? this.menuSelection - 1 : this.menuSize - 1;
                            } else if (n == 2) {
                                this.menuSelection = this.menuSelection + 1 < this.menuSize ? this.menuSelection + 1 : 0;
                            }
                            if (n == 5) {
                                if (this.menuSelection == 0) {
                                    this.setState((byte) 40);
                                    break;
                                }
                                if (this.menuSelection == 1) {
                                    this.setState((byte) 43);
                                    break;
                                }
                                if (this.menuSelection == 2) {
                                    this.setState((byte) 13);
                                    break;
                                }
                                this.setState((byte) 44);
                                break;
                            }
                            if (n == 6) {
                                this.setState((byte) 40);
                            }
                            break;
                        // Restart confirmed: clears the level and shows the briefing of the same
                        // mission.
                        case 43:
                            if (this.lastKey == -6) {
                                this.clearLevel();
                                this.setState((byte) 8);
                                break;
                            }
                            if (n != 6 && this.lastKey != -5) {
                                break;
                            }
                            this.setState((byte) 42);
                            break;
                        // Quit confirmed: clears the level and returns to the main menu with the
                        // cursor set for the save.
                        case 44:
                            if (this.lastKey == -6) {
                                this.clearLevel();
                                this.updateContinueOption();
                                this.setState((byte) 4);
                                break;
                            }
                            if (n != 6 && this.lastKey != -5) {
                                break;
                            }
                            this.setState((byte) 42);
                            break;
                        default:
                            break;
                    }
                    this.lastKey = 0;
                }
                switch (this.state) {
                    // Boot: loads the logo and title images, then queues the fade screen for the
                    // next frame.
                    case 0:
                        try {
                            GameCanvas.logoImage = Image.createImage("/capcom_logo.png");
                            GameCanvas.barImage = Image.createImage("/bar.png");
                            GameCanvas.titleImage = Image.createImage("/tl_dante.png");
                            GameCanvas.titleTextImage = Image.createImage("/tl_txt.png");
                            this.logoLoaded = true;
                        } catch (Exception ex) {
                        }
                        this.queuedState = 1;
                        Thread.sleep(10L);
                        continue;
                    case 1:
                        // Fade in, load the boot text, then fade out twice as fast
                        this.fadeLevel += this.fadeStep;
                        if (this.fadeLevel >= 255) {
                            this.fadeLevel = 255;
                            this.loadBootText();
                            this.fadeStep *= -2;
                            break;
                        }
                        if (this.fadeLevel < 0) {
                            this.fadeLevel = 0;
                            this.setState((byte) 2);
                        }
                        break;
                    // Boot loading, one step per frame; step 3 runs in the same frame that queues
                    // the main menu.
                    case 3:
                        if (++this.loadStep >= 3) {
                            this.queuedState = 4;
                        }
                        switch (this.loadStep) {
                            case 0:
                                GameCanvas.barImage = null;
                                GameCanvas.logoImage = null;
                                System.gc();
                                // The strings depend on menuIndex, so this runs after the first
                                // menu choice.
                                this.strings = new String[75];
                                this.loadStrings(this.strings, "all.txt", 5, 75, -1);
                                break;
                            case 1:
                                this.sprites = new Actor[40];
                                this.player = new Actor(this);
                                this.sprites[0] = this.player;
                                this.stage = new Stage(this);
                                this.settings = new SoundPlayer(this);
                                break;
                            case 2:
                                GameCanvas.random = new Random();
                                loadHudImages();
                                // Key code pairs and the action bit each one sends
                                this.keyMap[4][0] = 35;
                                // Rows: 0 up (-1, 2), 1 down (-2, 8), 2 left (-3, 4), 3 right (-4,
                                // 6), 4 action 1 (#, -5), 5 action 2 (9, 7), 6 action 4 (0, *).
                                this.keyMap[5][0] = 57;
                                this.keyMap[6][0] = 48;
                                this.keyMap[0][0] = -1;
                                this.keyMap[1][0] = -2;
                                this.keyMap[2][0] = -3;
                                this.keyMap[3][0] = -4;
                                this.keyMap[4][1] = -5;
                                this.keyMap[5][1] = 55;
                                this.keyMap[6][1] = 42;
                                this.keyMap[0][1] = 50;
                                this.keyMap[1][1] = 56;
                                this.keyMap[2][1] = 52;
                                this.keyMap[3][1] = 54;
                                this.keyMap[4][2] = 1;
                                this.keyMap[5][2] = 2;
                                this.keyMap[6][2] = 4;
                                this.keyMap[0][2] = 8;
                                this.keyMap[1][2] = 16;
                                this.keyMap[2][2] = 32;
                                this.keyMap[3][2] = 64;
                                try {
                                    // 44x88 buffer that the Stage renders the background into and
                                    // drawGameScreen tiles.
                                    this.stage.backBuffer = Image.createImage(44, 88);
                                } catch (Exception ex) {
                                }
                                loadTitleImages();
                                break;
                            case 3:
                                GameCanvas.frameOffsets = this.readShortTable3("imgos");
                                GameCanvas.charAnimations = this.readByteTable4("charanim");
                                (GameCanvas.positions = this.readShortTable3("cpos"))[6] = GameCanvas.positions[0];
                                // The boss type reuses the player's offsets; progress is loaded
                                // after the tables, and the main menu cursor follows the save.
                                GameCanvas.frameOffsets[6] = GameCanvas.frameOffsets[0];
                                if (!this.loadProgress()) {
                                    this.resetGame();
                                }
                                this.updateContinueOption();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Main menu scroll: scrollOffset reaches a full 17-pixel row in one frame, so
                    // scrollIndex moves one row per frame until it meets menuSelection.
                    case 4:
                    case 55:
                        if (this.scrollDir == 8) {
                            if ((this.scrollOffset += 17) >= 17) {
                                this.scrollIndex = this.scrollIndex - 1 >= 0 ? this.scrollIndex - 1 : this.menuSize - 1;
                                this.scrollOffset = 0;
                                if (this.scrollIndex == this.menuSelection) {
                                    this.scrollDir = 0;
                                }
                            }
                            break;
                        }
                        if (this.scrollDir == 16 && (this.scrollOffset -= 17) <= -17) {
                            this.scrollIndex = this.scrollIndex + 1 < this.menuSize ? this.scrollIndex + 1 : 0;
                            this.scrollOffset = 0;
                            if (this.scrollIndex == this.menuSelection) {
                                this.scrollDir = 0;
                            }
                        }
                        break;
                    // Sets up the main menu first, then shows message 23, whose back key returns
                    // to that menu.
                    case 22:
                        this.setState((byte) 4);
                        this.setState((byte) 23);
                        break;
                    // Level loading, one step per frame over seven frames; step 6 runs in the same
                    // frame that queues state 25.
                    case 24:
                        if (++this.loadStep >= 6) {
                            this.queuedState = 25;
                        }
                        switch (this.loadStep) {
                            // Frees menu images before the level data is loaded.
                            case 0:
                                this.spawnCountdown = 6;
                                GameCanvas.backgroundImage = null;
                                GameCanvas.titleImage = null;
                                GameCanvas.titleTextImage = null;
                                this.energy = 100;
                                System.gc();
                                break;
                            case 2: {
                                // Map records are a byte, a length byte and that many bytes;
                                // levelConfig[0] is 1-based, so map 3 skips two records.
                                byte room = this.levelConfig[0];
                                String s = "rooms";
                                InputStream resourceAsStream = null;
                                try {
                                    resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString());
                                    // Skip the maps of the earlier rooms
                                    for (int i = 0; i < room - 1; i++) {
                                        resourceAsStream.read();
                                        int length;
                                        resourceAsStream.read(new byte[length = resourceAsStream.read()], 0, length);
                                    }
                                    byte first = (byte) resourceAsStream.read();
                                    byte length = (byte) resourceAsStream.read();
                                    this.roomMap = new byte[length + 2];
                                    this.roomMap[0] = first;
                                    this.roomMap[1] = length;
                                    resourceAsStream.read(this.roomMap, 2, length);
                                } catch (Exception ex) {
                                } finally {
                                    try {
                                        if (resourceAsStream != null) {
                                            resourceAsStream.close();
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                Stage stage = this.stage;
                                // Tile table i plus the mission's number, one entry per room,
                                // which also sets the room count.
                                byte[][] tileData = this.readByteTable(new StringBuffer().append("i").append(this.levelConfig[1]).toString());
                                try {
                                    stage.tileData = tileData;
                                    stage.roomCount = (byte) stage.tileData.length;
                                } catch (Exception ex) {
                                }
                                this.stage.setSprites(this.sprites);
                                this.stage.renderBackground();
                                this.loadTileImages();
                                break;
                            }
                            case 3:
                                this.loadLevelImages();
                                break;
                            case 4:
                                // Player setup: frames, start at x 40 and depth 60 facing right,
                                // full health or the mission's health under flag 4.
                                this.loadFrames(0);
                                this.player.init((byte) 0, GameCanvas.spriteFrames[0], GameCanvas.effectImages[3]);
                                this.player.init((byte) 0, GameCanvas.spriteFrames[0], GameCanvas.effectImages[3]);
                                this.player.setPosition(40, 0, 60);
                                this.player.velocity = 0;
                                this.player.push = 0;
                                this.player.hitMark = -1;
                                this.player.facing = 64;
                                this.player.setAnim((byte) 0, (byte) 0);
                                this.player.active = true;
                                this.player.vulnerable = true;
                                this.player.health = 100;
                                this.player.id = -1;
                                this.playerLanded = false;
                                if (this.hasLevelFlag((byte) 4)) {
                                    this.player.health = this.levelConfig[9];
                                }
                                break;
                            case 5: {
                                // Enters the first room with the same boss and instant-spawn flags
                                // as later rooms.
                                int roomFlags = this.stage.roomFlags();
                                this.stage.enterRoom((byte) 0);
                                if ((roomFlags & 0x10) != 0) {
                                    this.transitionState = 1;
                                } else {
                                    this.transitionState = 0;
                                }
                                this.boss = null;
                                if ((roomFlags & 0x20) != 0) {
                                    this.spawnCountdown = 0;
                                    this.updateFrameTimers();
                                }
                                break;
                            }
                            case 6:
                                // Goal setup: a time limit of levelConfig[8] tens of seconds (12
                                // gives 120, shown as 2:00) and the counter for the goal kind;
                                // phase 0 then shows the intro for 12 updates.
                                if (this.hasLevelFlag((byte) 1)) {
                                    this.timeRemaining = this.levelConfig[8] * 10;
                                } else {
                                    this.timeRemaining = 1;
                                }
                                if (this.levelConfig[5] == 3) {
                                    this.counter = this.levelConfig[6];
                                } else if (this.levelConfig[5] == 1) {
                                    this.counter = this.levelConfig[6] * 10;
                                } else {
                                    this.counter = 1;
                                }
                                this.phaseTimer = 12;
                                this.phase = 0;
                                this.player.inputFlags = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 29:
                        // Saves once state 29 has been painted, then returns to boot state 0.
                        if (this.readyToSave) {
                            this.saveProgress();
                            this.saveRequested = false;
                            this.setState((byte) 0);
                        }
                        break;
                    case 40:
                        this.updateGame();
                        break;
                    default:
                        break;
                }
                // serviceRepaints waits for paint, so drawing never overlaps the next update.
                this.repaint();
                this.serviceRepaints();
                if (this.settings != null && this.settings.enabled) {
                    this.settings.update();
                }
                if (this.visible && ++this.visibleTicks > 12) {
                    this.visible = false;
                }
                // Garbage collection every 25 frames, about every three seconds.
                if (this.frameCount % 25 == 0) {
                    System.gc();
                }
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ex) {
                }
                // Keep each frame at about 125 ms
                long delay = 125L - (System.currentTimeMillis() - currentTimeMillis);
                try {
                    if (delay > 3L) {
                        Thread.sleep(delay);
                        continue;
                    }
                    Thread.sleep(3L);
                } catch (InterruptedException ex) {
                }
            }
        } catch (Exception ex) {
            new StringBuffer().append("run: ").append(ex).toString();
            ex.printStackTrace();
        }
    }

    private void setSoftKeyLabels(int left, int right) {
        this.softKeyLabels[0] = left;
        this.softKeyLabels[1] = right;
    }

    /**
     * Reads the 75 strings of all.txt for the chosen first-menu entry: after 5 leading strings
     * each entry has a block of 75, so entry 2 skips 5 + 150 strings. A failed read leaves the
     * rest null; the method always returns null.
     */
    private final String loadStrings(String[] target, String name, int skipped, int count, int unused) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            for (int i = 0; i < 5; i++) {
                dataInputStream.readUTF();
            }
            // Skip the texts of the languages before the chosen one
            for (int i = 0; i < 75 * this.menuIndex; i++) {
                dataInputStream.readUTF();
            }
            for (int i = 0; i < 75; i++) {
                target[i] = dataInputStream.readUTF();
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Wraps the text to 160 pixels with Renderer.wrapText into messageLines.
     */
    private void setMessage(String s, int width) {
        this.messageLines = Renderer.wrapText(s, 160, 1);
    }

    /**
     * Objective text for the briefing or pause screen: an optional [alt] header with the mission
     * number, the goal text for the kind, then notes for the time limit (not for kind 4), health
     * drain and fixed health, joined with '$'.
     */
    private void buildStatusMessage(boolean withHeader) {
        String s = new StringBuffer().append(withHeader ? new StringBuffer().append("[alt]").append(this.strings[55]).append("$").append(this.strings[36]).append(" ").append(this.missionIndex + 1).append("$").toString() : "").append(this.strings[54]).append("$").append(this.strings[58 + this.levelConfig[5]]).toString();
        // The goal shown: kind 1 counts points in tens, so an amount of 5 shows 50.
        int goal = this.levelConfig[5] == 1 ? this.levelConfig[6] * 10 : (int) this.levelConfig[6];
        int index;
        // "#" in the text stands for the mission goal
        if ((index = s.indexOf("#")) > 0) {
            s = new StringBuffer().append(s.substring(0, index)).append(goal).append(s.substring(index + 1, s.length())).toString();
        }
        if (this.levelConfig[5] != 4 && this.hasLevelFlag((byte) 1)) {
            s = new StringBuffer().append(s).append("$").append(this.strings[63]).toString();
        }
        if (this.hasLevelFlag((byte) 2)) {
            s = new StringBuffer().append(s).append("$").append(this.strings[64]).toString();
        }
        if (this.hasLevelFlag((byte) 4)) {
            s = new StringBuffer().append(s).append("$").append(this.strings[65]).toString();
        }
        this.setMessage(s, 160);
    }

    /**
     * The main menu cursor starts on the continue entry when a save exists.
     */
    private void updateContinueOption() {
        if (this.hasSave) {
            this.menuSelection = 1;
            return;
        }
        this.menuSelection = 0;
    }

    /**
     * Losing focus during play opens the pause status screen.
     */
    protected final void hideNotify() {
        if (this.state == 40) {
            this.setState((byte) 41);
        }
        this.visibleTicks = 0;
        this.visible = false;
    }

    /**
     * Held directions are cleared, as releases while hidden were not received.
     */
    protected final void showNotify() {
        this.visibleTicks = 0;
        this.visible = true;
        if (this.player != null) {
            this.player.inputFlags = 0;
        }
    }

    /**
     * Draws a width x height region from (srcX, srcY) of image at x, y. flip 2 mirrors with
     * DirectGraphics.FLIP_HORIZONTAL (8192) and mirrors srcX to match; the clip is the region
     * intersected with the saved clip, which is restored afterwards.
     */
    public static void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int flip, int x, int y, int anchor) {
        switch (flip) {
            case 0:
                flip = 0;
                break;
            case 2:
                flip = 8192;
                srcX = image.getWidth() - srcX - width;
                break;
            default:
                break;
        }
        int left = Math.max(x, GameCanvas.clipX);
        int top = Math.max(y, GameCanvas.clipY);
        graphics.setClip(left, top, Math.min(x + width, GameCanvas.clipX + GameCanvas.clipW) - left, Math.min(y + height, GameCanvas.clipY + GameCanvas.clipH) - top);
        GameCanvas.directGraphics.drawImage(image, x - srcX, y - srcY, 20, flip);
        setClipRect(graphics, GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipW, GameCanvas.clipH);
    }

    /**
     * Sets the clip and remembers it for drawClipped.
     */
    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        GameCanvas.clipX = x;
        GameCanvas.clipY = y;
        GameCanvas.clipW = width;
        GameCanvas.clipH = height;
        graphics.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipW, GameCanvas.clipH);
    }
}
