/*
 * Holds a full-screen game canvas together with fixed data tables: hit boxes per kind, per-unit
 * stat rows chosen by id and gear, pose and strike-frame sequences. It also holds helper
 * routines that spawn sprites and steer them. Every spawn routine stamps the new sprite's
 * uniqueId from the shared nextSpriteId counter and post-increments it, so spawns form one running
 * sequence. spawnUnit is the only spawner that fills chances and hitHistory, and approachToStandoff and
 * pushHitHistory depend on those arrays. Unit spawning and the random chance helper also rely on
 * player and the static rng being assigned first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {
    /**
     * Taken from player.velocityY every frame before velocityY is added to baseY.
     */
    private static final short GRAVITY = 35;
    /**
     * baseZ is clamped to the band from BOTTOM_LIMIT to TOP_LIMIT every frame.
     */
    private static final short TOP_LIMIT = 116;
    private static final short BOTTOM_LIMIT = 4;


    // --- Data fields ---
    // ── Asset instances and gameplay state ────────────────────────────────────
    public Level level;
    private BitmapFont fontRenderer;
    /**
     * Slots 1 to 4 hold spawned enemies; spawnEnemy takes the first null one among them.
     */
    private Sprite[] sprites;
    private MidiPlayer music;
    /**
     * Read from resources in loadBootStep step 3, where entries 5 and 6 of both partRegions and
     * spriteAnchors are made to share the arrays of entry 0.
     */
    public static short[][][] partRegions;
    public static short[][][] spriteAnchors;
    public static byte[][][][] poseFrames;
    
      /**
       * Indexed by sprite kind; approachToStandoff reads only the first two values of a kind's first row,
       * e.g. kind 0 gives (88 - 0) / 2 + 10 = 54 and kind 3 gives (80 - 60) / 2 + 10 = 20. Some
       * rows are empty or hold three values, so code must not assume four entries everywhere.
       */
      public static final short[][][] hitBoxes = new short[][][]{

        { new short[]{(short) (14 + 74), 0, 20, 80},
        new short[]{(short) (14 + 74), (short) (0 - 80), 20, 80},
            new short[]{(short) (6 + 88), (short) (0 - 80), 20, 80},
            new short[]{(short) (12 + 88), 0, 20, 80},

            new short[]{80, 0, 20, 80},
            new short[]{90, 0, 20, 80},
            new short[]{240, 0, 20, 80}

        },

        { new short[]{100, 40, 20, 80},
        new short[]{140, 40, 20, 80},
            new short[]{40, 00, 20, 80},
            new short[]{},
            new short[]{10, 0, 32}

        },

        { new short[]{100, 40, 20, 80},
        new short[]{140, 40, 20, 80},
            new short[]{40, 00, 20, 80},
            new short[]{},
            new short[]{10, 0, 32}

        },

        { new short[]{80, 60, 20, 80},
        new short[]{120, 90, 20, 80},
            new short[]{60, 00, 20, 40},
            new short[]{},
            new short[]{10, 00, 32}

        },

        { new short[]{74 + 18, 12, 20, 80},
        new short[]{140, 40, 20, 80},
            new short[]{40, 00, 20, 80},
            new short[]{},
            new short[]{10, 0, 32}

        },

        { new short[]{80, 60, 20, 80},
        new short[]{120, 90, 20, 80},
            new short[]{100, 20, 20, 80},
            new short[]{200, 100, 20, 80},
            new short[]{10, 0, 42}

        },

        { new short[]{80, 60, 20, 80},
        new short[]{120, 90, 20, 80},
            new short[]{100, 20, 20, 80},
            new short[]{200, 100, 20, 80},
            new short[]{10, 0, 42}

        }

    };
    /**
     * Indexed by actor kind (rows 0–6) and by column 0 or 1; animateActor subtracts the chosen
     * entry from the vertical coordinate it passes to pushHitSpark.
     * hitHeights[0][1] is subtracted as a vertical offset when checkPlayerHit records a hit spark
     * position.
     */
     private static final byte[][] hitHeights = {
        {52, 16}, // 0
        {50, 16}, // 1
        {50, 16}, // 2
        {30, 22}, // 3
        {52, 18}, // 4
        {52, 16}, // 5
        {52, 16}, // 6
    };
    /**
     * Ten entries: three zeros, five +1 and two -1.
     * Indexed by pose, it gives the frame on which an attack pose calls playerAttack.
     * setPlayerPose usually enters a pose at frame -1, so poses 8 and 9 strike on their first
     * update, and poses 3–5 strike one update later, at frame 0.
     */
    public static final byte strikeFrames[] = new byte[]{// 0-9
        0, 0, 0,
        1, 1, 1, 1, 1,
        -1, -1};
    /**
     * The first row has 15 entries and the other two have 19, so an index valid for rows 1 and 2
     * may run past the end of row 0.
     */
    public static final byte statePoses[][] = new byte[][]{
        // 0-14
        {
        0, 1, 2,
        0, 3, 4, 3, 5,
        6, 5, 7, 8,
        1, 9, 1},
        // 0-18
        {
        0, 1, 2,
        0, 3, 4, 3, 5,
        6, 5, 7, 8,
        1, 0,
        1, 2, 10,
        11, 12
    ,},
        // 0-18
        {
        0, 1, 2,
        0, 3, 4, 3, 5,
        6, 5, 7, 8,
        1, 1,
        1, 2, 10,
        11, 12
    ,},};
    /**
     * File name prefixes indexed by character, combined with a frame number into
     * "/<code><frame>.png" in loadCharacterImages; entries 0 and 6 share a prefix.
     */
    private static final String[] imagePrefixes = {"d", "p", "l", "a", "s", "v", "d"};
    /**
     * Indexed as [id][gearIndex][field]; id 0 has no rows. Ids 1 to 4 hold 20 fields per gear,
     * while ids 5 and 6 hold 29 because spawnUnit also copies fields 26 to 28 for them. For
     * example, id 1 gear 0 yields moveSpeed 8, phase 40 and chances {15, 15, 20, 30, 30}.
     */
    private static final byte[][][] unitStats = {
        /* 0 */ {
        },
        /* 1 */ {
            {8, 24,
                40, 5,
                100, 12, 14, 12, 40,
                30, 18, 18, 18, 45, 35,
                15, 15, 20, 30, 30
            },
            {8, 24,
                90, 6,
                100, 6, 6, 6, 40,
                30, 10, 10, 10, 45, 35,
                15, 15, 40, 40, 30
            },
            {10, 24,
                100, 8,
                75, 3, 2, 5, 30,
                30, 9, 5, 9, 35, 35,
                15, 15, 60, 50, 30
            }
        },
        /* 2 */{
            {12, 24,
                60, 6,
                100, 12, 14, 12, 40,
                30, 18, 18, 18, 45, 35,
                15, 15, 20, 30, 30
            },
            {12, 24,
                100, 8,
                100, 3, 3, 3, 40,
                30, 8, 8, 8, 45, 35,
                15, 15, 30, 35, 30
            },
            {14, 24,
                100, 10,
                60, 0, 0, 0, 10,
                10, 2, 1, 2, 20, 20,
                0, 25, 80, 40, 30
            }
        },
        /* 3 */{
            {8, 45,
                40, 5,
                100, 8, 8, 12, 30,
                30, 16, 12, 18, 60, 60,
                30, 20, 20, 20, 30
            },
            {8, 45,
                100, 8,
                80, 6, 4, 6, 30,
                30, 12, 8, 12, 60, 60,
                30, 20, 30, 30, 30
            },
            {10, 45,
                100, 10,
                50, 2, 2, 3, 30,
                30, 6, 6, 8, 60, 60,
                30, 30, 35, 20, 30
            },},
        /* 4 */{
            {8, 12,
                70, 5,
                100, 16, 10, 15, 30,
                30, 24, 16, 30, 60, 60,
                0, 15, 30, 30, 30
            },
            {8, 12,
                100, 8,
                70, 8, 6, 4, 30,
                30, 16, 12, 12, 60, 60,
                90, 5, 10, 100, 30
            },
            {8, 12,
                100, 12,
                60, 6, 4, 3, 30,
                30, 10, 10, 10, 60, 60,
                0, 15, 60, 40, 30
            }
        },
        /* 5 */{
            {14, 30,
                100, 3,
                20, 0, 0, 0, 10,
                10, 2, 1, 1, 20, 20,
                0, 30, 10, 10, 70, 10, 10, 10,
                20, 20, 20, 100, 100, 60
            },
            {14, 30,
                100, 5,
                15, 0, 0, 0, 10,
                10, 2, 1, 1, 20, 20,
                0, 30, 10, 10, 70, 10, 10, 10,
                20, 20, 20, 100, 100, 60
            },
            {14, 30,
                100, 6,
                10, 0, 0, 0, 10,
                10, 1, 1, 1, 20, 20,
                0, 30, 10, 10, 70, 10, 10, 10,
                20, 20, 20, 100, 100, 60
            }
        },
        /* 6 */{
            {14, 30,
                100, 3,
                20, 1, 0, 0, 30,
                30, 4, 3, 6, 60, 60,
                30, 15, 30, 30, 30, 30, 30, 30,
                60, 60, 60, 55, 90, 30
            },
            {14, 30,
                100, 4,
                15, 1, 0, 0, 30,
                30, 4, 3, 6, 60, 60,
                30, 15, 30, 30, 30, 30, 30, 30,
                60, 60, 60, 55, 90, 30
            },
            {14, 30,
                100, 6,
                10, 0, 0, 0, 30,
                30, 2, 1, 3, 60, 60,
                30, 15, 30, 30, 30, 30, 30, 30,
                60, 60, 60, 55, 90, 30
            }
        }
    };
    /**
     * Entries 8 and 9 are empty, so reading either pair from them throws.
     * Rows are indexed by the parent sprite's kind; dropPickup takes column 0 for a kind 8 child
     * and column 1 for any other kind.
     */
    private static final byte[][] dropValues = new byte[][]{
        /* 0 */{0, 0},
        /* 1 */{10, 20},
        /* 2 */{15, 20},
        /* 3 */{10, 25},
        /* 4 */{20, 25},
        /* 5 */{50, 100},
        /* 6 */{35, 100},
        /* 7 */{5, 10},
        /* 8 */{},
        /* 9 */{},
        /*10*/{10, 10},
        /*11*/{10, 10},
        /*12*/{10, 10},
        /*13*/{20, 10},
        /*14*/{0, 0},
    };
    /**
     * [0] is used for ordinary attacks and [1] for pose 9; the innermost index comes from bladeLevel
     * or spellLevel, so those must stay within 0–4.
     * One table per upgrade; row [1] holds the cost of each upgrade level
     * The first index is the upgrade choice (0 when selectedItem is 0, else 1), and row 1 holds prices
     * that are multiplied by 20 against score; buying choice 0 with bladeLevel 0 costs 30 * 20 = 600.
     */
    private byte[][][] upgradeTable = {
        {{10, 13, 16, 19, 22}, {10, 30, 50, 70, 90}},
        {{4, 6, 8, 10, 12}, {15, 35, 60, 75, 110}}
    };
    /**
     * The four most recent pushHitSpark entries, row 0 newest, each row {x, y, 2}.
     * Each entry holds x, y and a countdown; drawHitSparks decrements the countdown on every draw and
     * shows the entry while it stays positive.
     */
    private int[][] hitSparks = new int[4][3];
    private boolean playerDefeated;
    private Sprite bossSprite;
    
    /**
     * spawnUnit reads player.baseX and tryBreakAway targets it, so it must be assigned before either
     * runs.
     */
    private Sprite player;
    /**
     * Incremented by spawnUnit on every unit spawn; as a byte it wraps to -128 after 127.
     * Number of live units. reassignLanes sizes its scratch array with this value, so it must match
     * the number of active sprites in slots 1 to 4.
     */
    private byte enemyCount;
    /**
     * The three spawn methods read and post-increment this value to give each
     * new sprite a distinct uniqueId, so every spawn moves it by one.
     */
    public int nextSpriteId;
    private byte attackStep;
    /**
     * Fade level, clamped to the range 0..255 by updateIntro.
     */
    private int fadeLevel = 0;
    /**
     * Counts lane slots now held. assignLane raises it and refuses once it reaches stageConfig[4];
     * releaseLane lowers it.
     */
    private byte lanesHeld;
    /**
     * Indexed [side][slot], where side matches an actor's lane of 0 or 1. A move to the
     * other side is allowed when at least one of that side's two slots is false.
     * Indexed as [lane][slot], with two slots per lane. Lane 0 is the left side of the target and
     * lane 1 the right, matching the offset sign in computeTargetX.
     */
    private boolean[][] blocked = new boolean[2][2];
    int spawnDelay;
    public int nextSpawnDelay;
    /**
     * bladeLevel or spellLevel, chosen by selectedItem, decides the soft-key labels in setState case 10 by
     * comparing it with 4.
     * Zero-based upgrade levels, shown as level + 1. The next level's cost is read from upgradeTable
     * at index level + 1, so the rows of five entries allow levels 0 to 4.
     * Number of upgrades bought for choice 0 and choice 1 of state 10; each count plus one indexes
     * into the price row of upgradeTable.
     */
    private byte bladeLevel = 0;
    private byte spellLevel = 0;
    private int score = 0;
    public int cameraY;
    /**
     * Moves from 4 to 5 when a kind 6 actor in state 13 reaches its stored point, and from 5 to 6
     * when pose 15 finishes in animateActor.
     * 0 means no boss, and 1 blocks spawnEnemy until something changes it. 2 makes drawGameScreen
     * flash the playfield and then switch to 3, and 4 is set when a type 6 enemy spawns.
     */
    public byte bossPhase;
    /**
     * Counted down once per drawGameScreen call while bossPhase is 2; its parity picks the flash
     * colour.
     */
    public byte bossFlashTicks;
    public static Image[] icons;
    private static Image[] hudImages;
    private static Image introLogoImage;
    private static Image bannerImage;
    private static Image logoImage;
    private static Image logoTextImage;
    private static Image gridImage;
    private static Image backdropImage;
    private static Image[] powerUpIcons = new Image[3];
    /**
     * Per-character frame arrays, static so they persist across instances; a non-null entry makes
     * loadCharacterImages return at once.
     */
    private static Image[][] animImages = new Image[7][];
    private int[] cardIndexes;
    private int combo = 0;
    /**
     * Step that updateIntro adds to the fade level each call; it starts at 20 and changes sign
     * once the fade peaks.
     */
    private int fadeStep = 20;
    private static Image addImage;
    private String[] languageNames;
    private String[][] bootTable;
    private String[] strings;
    private String[] levelNames;
    private String[] textLines;
    /**
     * Rows are indexed by stageRank + 1; columns 3 to 6 give a sprite frame's size and source
     * position, with column 3 used as its width when centering.
     */
    private byte[][] rankFrames;
    /**
     * Holds the most recent move first. registerMove shifts it down by one each time and compares
     * the new move with all eight slots to scale the gauge bonus.
     */
    private byte[] recentMoves = new byte[8];
    /**
     * Capped at 127 by registerMove and never lowered below -8 by decayGauge. Java division
     * truncates toward zero, so -8..-1 still give rank 0 and ranks run from 0 to 7.
     */
    private int styleGauge;
    private byte lastRank;
    private byte gaugeRank;
    /**
     * Lowered by one, never below zero, before being averaged with healthRank in finishStage;
     * zeroed in load step 0.
     */
    private byte bestGaugeRank;
    private boolean comboActive;
    /**
     * Set to 24 on every registered input and counted down by decayGauge. The combo ends when it
     * would drop below zero.
     */
    private int comboTimer;
    private int gaugeSlide;
    /**
     * Colour tint parameters per palette: three channel offsets and a flag
     */
    private byte[][] tintTable = {
        {0, 0, 0, 0,},
        {4 * 15, -4 * 10, -4 * 10, 0,},
        {-4 * 5, 4 * 10, -4 * 5, 0,},
        {0, 0, 4 * 20, 0,},
        {-30, -20, 10, 1,},
    };
    /**
     * stageConfig[4] caps both the lane count and how many of the nearest units keep a lane; stageConfig[5]
     * selects the branches in removeDefeatedUnit.
     * The 11-byte stage record from loadStageConfig; index 10 selects the tintTable row (only 0
     * to 4 exist) and index 5 is tested in checkStateTransitions.
     */
    private byte[] stageConfig;
    /**
     * Filled by loadBlockData as header byte, length byte, then that many data bytes.
     */
    public byte[] roomData;
    private byte stagePhase;
    /**
     * 36 cells, all set to 9 by resetCampaign; setState case 5 treats 9 as an empty cell.
     * One byte per stage: 9 means locked, 0 means unlocked but not cleared, and 2 to 8 mean
     * cleared with rank 0 to 6.
     * One entry per grid cell, 36 in all, matching the 1+2+...+8 cells drawGrid lays out; values 2
     * to 9 choose cell graphics and labels.
     * Written and read as raw bytes in the save record, so its length fixes the offsets of every
     * field stored after it.
     */
    private byte[] cellMap = new byte[36];
    /**
     * Two indices into cellMap, read by setState case 5 to choose stageIndex.
     * Stage indices that follow the current one in the triangle; 0 is stored when the computed
     * index would pass 35.
     * Two cell indices that blink in the grid.
     * In state 5 when allStagesCleared is false, up jumps to nextStages[0] and down jumps to
     * nextStages[1] instead of stepping.
     */
    private byte[] nextStages = new byte[2];
    /**
     * Frame countdown before a pending mode switch in updateState; checkStateTransitions sets it to
     * 16.
     */
    private int phaseTimer;
    private boolean exitReached;
    /**
     * Seconds remaining; drawHud shows it as minutes and two-digit seconds.
     */
    private int timeLeft;
    /**
     * Remaining goal for the stage; its meaning depends on stageConfig[5], as set up in load step
     * 6.
     */
    private int goalLeft;
    private byte stageIndex;
    private byte healthRank;
    /**
     * Starts each stage at 100; finishStage scales it to a rank from 0 to 6.
     */
    private byte healthRating;
    private byte stageRank;
    private boolean allStagesCleared;

    private boolean allClearedAtStart;
    /**
     * When set, an actor that finishes pose 5 in state 9 goes back to action 0 with phase 100
     * instead of going through removeDefeatedUnit.
     */
    private boolean trainingMode;
    private boolean lessonCleared;
    private boolean retryingLesson;
    private byte lessonIndex;
    /**
     * Key bindings: primary key, secondary key, action bit
     * Seven rows whose first two columns are shown as key labels on the stats screen.
     * Only columns 0 and 1 of the seven rows are saved and loaded; column 2 is not persisted.
     */
    private int[][] keyBindings = new int[7][3];
    /**
     * Holds the last eight polled key values, newest at index 0, with 0 for frames with no key;
     * hasRecentKey scans a window of it to detect double taps.
     */
    private long[] recentInputs = new long[8];
    /**
     * One-slot buffer, so the shift loop in pushInput never runs and each push overwrites the
     * previous action.
     */
    private int[] inputQueue = new int[1];
    /**
     * Key code of the latest press; handleInput clears it on every path, so each press is acted on
     * only once.
     */
    private int lastKeyCode;
    /**
     * Key codes pressed since the last processKeyBuffer, counted by pressedCount; releasedKeys does the same
     * for releases with releasedCount.
     */
    private int[] pressedKeys = new int[12];
    private int[] releasedKeys = new int[12];
    private byte pressedCount;
    private byte releasedCount;
    /**
     * Shared by all instances and read by chance, which fails if it has not been assigned.
     * Created in loadBootStep step 2, so it is null before that step runs.
     */
    private static Random rng;
    private boolean imagesLoaded;
    /**
     * Drives the blinking of stagePhase-2 and intro text and the health bar pulse.
     */
    public int frameCounter;
    // ── Screen states and menu ─────────────────────────────────────────
    /**
     * Current screen id; drawing methods compare it with fixed ids to add footers, hints or a
     * different selection colour.
     * Current state number that handleInput switches on; it starts at 0, which no case handles, so
     * keys do nothing until another state is set.
     */
    private byte screen = 0;
    /**
     * Field initializers run in textual order, so this copies screen's initial value of 0.
     * Starts equal to screen (0); setState later stores the screen being left here.
     * Takes screen's initial value, which is 0, because fields are initialised in declaration
     * order.
     */
    private byte previousScreen = screen;
    /**
     * -1 means no deferred transition is waiting.
     */
    private byte pendingScreen = -1;
    private boolean musicResumePending;
    /**
     * When false, menu entry 2 of state 4 is skipped in both directions and resetCursor selects
     * entry 1.
     */
    private boolean hasSavedGame;
    private byte idleTicks;
    public DirectGraphics directGraphics;
    /**
     * Pixel offset for "[scr]" lines, raised by 2 on every drawScrollingText call.
     */
    private int scrollX;
    /**
     * Pixel offset for wide titles, raised by 2 on every drawTitleBar call.
     */
    private int titleScroll;
    private boolean keyMapChanged;
    private boolean settingsChanged;
    /**
     * Starts at -1 so that the first pre-increment in run() passes step 0 to the loader.
     */
    private int loadStep = -1;
    /**
     * Two indices into strings giving the left and right soft key labels.
     * softKeyLabels[0] must be within 1..4 for the select keys to count as input 5; in state 32, back
     * only works when softKeyLabels[1] is 5.
     */
    private int softKeyLabels[] = new int[2];
    private byte returnScreen;
    private boolean noticeShown;
    private byte tipIndex = -1;
    private byte averageRank;
    /**
     * Horizontal slide offset of each of the five tabs, kept between 0 and 15 by drawLanguageScreen.
     */
    private byte tabOffsets[] = new byte[5];
    /**
     * Row of bootTable and index of the tab currently drawn as active.
     */
    private byte language = 0;
    /**
     * In drawScrollingList, 8 hides the up arrow, 16 hides the down arrow, and only 0 lets rows
     * take the highlight.
     * Menu scroll direction: 8 while moving up, 16 while moving down, 0 when idle; while one
     * direction is animating, the opposite key is ignored.
     */
    private int scrollDirection;
    /**
     * Vertical pixel offset added to every row of drawScrollingList; highlighting waits until it
     * is 0.
     * Scroll offset that advanceScroll accumulates; a full entry is reached at +12 or -12, and
     * then it resets to 0.
     */
    private int scrollOffset;
    /**
     * Selected row for the fixed menus, counted over non-null items only.
     */
    private int selectedItem = 1;
    /**
     * Selected item index in the wrapping stats list.
     * Menu entry currently shown by the scroll animation; advanceScroll moves it one entry at a
     * time until it equals selectedItem.
     */
    private int shownItem;
    /**
     * Item count that drawScrollingList wraps its indices by.
     * Entry count of the current menu, used by every wrap-around that sends the cursor to
     * itemCount - 1 or back to the start.
     */
    private int itemCount;
    /**
     * state to return to when leaving the settings screen
     */
    private byte settingsReturnScreen;
    /**
     * First visible line of paged text panels; drawTextList clamps it to the valid range each
     * call.
     */
    private int topLine;
    /**
     * Maps the entry selected in state 4 to the next state, so entry 0 leads to state 32; entry 1
     * goes to state 21 instead when hasSavedGame is set.
     */
    private byte[] mainMenuStates = new byte[]{32, 5, 5, 13, 6, 14, 22};
    private byte resumeDelay;
    private boolean vibratePending;

    private boolean vibrationEnabled = true;
    /**
     * In handleHit, the player takes no damage when debug is on and keysDown[2] is set.
     */
    boolean keysDown[] = new boolean[4];
    private static final int[] soundIds = new int[]{42, 51, 52, 55, 35};

    int shakeX = 0;

    boolean debug = false;

    /**
     * Passing false to GameCanvas keeps the normal key event callbacks active instead of
     * suppressing them.
     */
    GameScreen() {
        super(false);
        setFullScreenMode(true);
    }


    /**
     * Desplaza el historial del sprite e inserta la nueva entrada al inicio,
     * marcada con el contador de fotogramas actual.
     */
    private void pushHitHistory(Sprite sprite, int index) {
        // Copies run from the last row down so each row takes its predecessor's pair before that
        // pair is overwritten; the oldest pair is dropped. Only sprites from spawnUnit have
        // hitHistory, a 4 by 2 array, so after a push row 3 holds what row 2 held.
        for (int i = sprite.hitHistory.length - 1; i > 0; --i) {
            sprite.hitHistory[i][0] = sprite.hitHistory[i - 1][0];
            sprite.hitHistory[i][1] = sprite.hitHistory[i - 1][1];
        }

        // Column 0 keeps the caller's index and column 1 the frame count at which it was recorded.
        sprite.hitHistory[0][0] = index;
        sprite.hitHistory[0][1] = frameCounter;
    }

    /**
     * Ordena por distancia por burbuja haciendo cambio de objetos (físicos)
     * sin usar ángulo de vector, compara la distancia a través del
     * teorema de Pitágoras
     */
    private void sortByDistance(Sprite[] units, Sprite origin) {
        // Compares squared distance in the X-Z plane only, ignoring baseY, so no square root is
        // needed; dx and dz must stay below about 32767 in magnitude or the sum overflows int.
        // Swaps happen only on a strict greater-than, so equally distant sprites keep their order.
        // If the reference sprite is in the array, its distance of 0 puts it first.
        final int n = units.length;
        for (int i = n - 1; i >= 0; --i) {
            // cambia el que este más cerca en 0
            for (int j = 1; j <= i; j++) {
                if (distanceSq(units[j - 1], origin) > distanceSq(units[j], origin)) {
                    Sprite t = units[j - 1];
                    units[j - 1] = units[j];
                    units[j] = t;
                }
            }
        }
    }

    /**
     * Same bubble pass as sortByDistance, ordering by ascending baseZ; equal depths keep their
     * relative order because swaps need a strict greater-than.
     */
    private void sortByDepth(Sprite[] units) {
        final int n = units.length;
        for (int i = n - 1; i >= 0; --i) {
            for (int j = 1; j <= i; j++) {
                if (units[j - 1].baseZ > units[j].baseZ) {
                    Sprite t = units[j - 1];
                    units[j - 1] = units[j];
                    units[j] = t;
                }
            }
        }
    }


    /**
     * Training mode always blocks the break-away. Otherwise either count check leads to the same
     * result: set a retreat point away from the player and start action 12 from step 0. The
     * method returns true exactly when that action was started.
     */
    private boolean tryBreakAway(Sprite sprite) {
        if (this.trainingMode) {
            return false;
        } else if (countTimedEntries(sprite, 16) > 2) {
            setRetreatPoint(sprite, player);
            sprite.setAction((byte) 12, (byte) 0);
            return true;
        } else if (countLeadingMatches(sprite, 16) > 1) {
            setRetreatPoint(sprite, player);
            sprite.setAction((byte) 12, (byte) 0);
            return true;
        }
        return false;
    }

    /**
     * nextInt() % 100 lies in -99..99 and its absolute value in 0..99, so percent acts as a percentage:
     * chance(0) is never true and chance(100) or more is always true. With percent = 15, only results 0
     * to 14 pass.
     */
    private static boolean chance(byte percent) {
        return Math.abs((rng.nextInt() % 100)) < percent;
    }

    /**
     * Index 0 is kept; only slots 1 to 6 of the seven are released.
     */
    public void clearEnemyImages() {
        for (int i = 1; i < 7; ++i) {
            GameScreen.animImages[i] = null;
        }
    }

    /**
     * Zeroes the whole array, whose length is 5 or 8 depending on the unit id given to spawnUnit.
     */
    private void clearFrameData(Sprite sprite) {
        for (int i = 0; i < sprite.timers.length; i++) {
            sprite.timers[i] = 0;
        }
    }

    /**
     * Aims for a point offset from the other sprite's X by the kind-derived margin, on the side
     * this sprite already occupies. Example for kind 1, where the margin is 40: sprite at X 100
     * and other at X 300 give target 260 and distance 160, so the sprite walks and takes pose 1.
     * At X 250 the distance is 10 and it stands in pose 0. Needs chances, so only sprites from
     * spawnUnit qualify.
     */
    private void approachToStandoff(Sprite sprite, Sprite other) {
        int gap =((hitBoxes[sprite.kind][0][0] - hitBoxes[sprite.kind][0][1]) / 2) + 10;
        int offset = 0;

        int distance = 0;
        if (sprite.baseX < other.baseX) {
            offset = -gap;
            distance = (other.baseX + offset) - sprite.baseX;
        } else {
            offset = +gap;
            distance = (sprite.baseX) - (other.baseX + offset);
        }

        if (distance > gap) {
            // chances[0] is the percent chance of skipping movement this call; for id 5 gear 0
            // it is 0, so that unit moves on every call.
            if (!GameScreen.chance(sprite.chances[0])) {
                moveTowardPoint(sprite, other.baseX + offset, sprite.baseY, sprite.baseZ, 5, sprite.moveSpeed / 2);
            }
            // Pose and frame are reset only when the pose changes, so an ongoing walk or stand
            // animation keeps advancing.
            if (sprite.pose != 1) {
                sprite.pose = 1;
                sprite.frame = 0;
            }
        } else {
            if (sprite.pose != 0) {
                sprite.pose = 0;
                sprite.frame = 0;
            }
        }
    }

    private int distanceSq(Sprite sprite, Sprite other) {
        int dx = sprite.baseX - other.baseX;
        int dz = sprite.baseZ - other.baseZ;
        return dx * dx + dz * dz;
    }

    /**
     * The stat row is chosen by gear, the spawn entry's rank, kept in sprite.gearIndex. Any
     * exception is printed and the sprite is still returned, partly set up, or null if
     * construction itself failed.
     */
    private Sprite spawnUnit(byte id, byte gear, int x, int y, int z, byte initialAction) {
        Sprite sprite = null;
        try {
            sprite = new Sprite(this);
            sprite.gearIndex = gear;
            sprite.setFrames(id, animImages[id], (id == 3) ? icons[4] : icons[3]);
            sprite.setAction(initialAction, (id == 5) ? (byte) 0 : (byte) -1);
            sprite.setBase(x, y, z);
            // Direction 64 is set only when the player lies to the right of the spawn point;
            // otherwise the Sprite's own default is kept.
            if (player.baseX > x) {
                sprite.direction = 64;
            }
            sprite.uniqueId = nextSpriteId++;
            sprite.active = true;
            // approachToStandoff passes half of this to moveTowardPoint, e.g. 8 becomes 4 for id 1 gear 0.
            sprite.moveSpeed = unitStats[id][sprite.gearIndex][0];
            ++enemyCount;
            sprite.health = unitStats[id][sprite.gearIndex][2];
            sprite.hitMark = -1;
            // Ids 5 and 6 get eight slots, with fields 15 to 19 followed by 26 to 28; for id 5
            // gear 0 this gives {0, 30, 10, 10, 70, 100, 100, 60}.
            if (id == 6 || id == 5) {
                sprite.timers = new byte[8];
                sprite.chances = new byte[8];
                sprite.hitHistory = new int[4][2];
                sprite.chances[0] = unitStats[id][sprite.gearIndex][15];
                sprite.chances[1] = unitStats[id][sprite.gearIndex][16];
                sprite.chances[2] = unitStats[id][sprite.gearIndex][17];
                sprite.chances[3] = unitStats[id][sprite.gearIndex][18];
                sprite.chances[4] = unitStats[id][sprite.gearIndex][19];
                sprite.chances[5] = unitStats[id][sprite.gearIndex][26];
                sprite.chances[6] = unitStats[id][sprite.gearIndex][27];
                sprite.chances[7] = unitStats[id][sprite.gearIndex][28];
            } else {
                sprite.timers = new byte[5];
                sprite.chances = new byte[5];
                sprite.hitHistory = new int[4][2];
                sprite.chances[0] = unitStats[id][sprite.gearIndex][15];
                sprite.chances[1] = unitStats[id][sprite.gearIndex][16];
                sprite.chances[2] = unitStats[id][sprite.gearIndex][17];
                sprite.chances[3] = unitStats[id][sprite.gearIndex][18];
                sprite.chances[4] = unitStats[id][sprite.gearIndex][19];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sprite;
    }

    /**
     * The arguments become the item's kind and value. No chances or hitHistory is
     * made, so approachToStandoff and pushHitHistory cannot be used on the result. Exceptions are swallowed
     * and null is returned if construction fails.
     */
    private Sprite spawnPickup(int x, int y, int z, byte value, byte kind) {
        Sprite sprite = null;
        try {
            sprite = new Sprite(this);
            sprite.setBase(x, y, z);
            sprite.kind = kind;
            sprite.active = true;
            sprite.uniqueId = nextSpriteId++;
            sprite.frame = 0;
            sprite.pose = 0;
            sprite.value = value;
        } catch (java.lang.Exception exception) {
        }
        return sprite;
    }

    /**
     * Placed 180 units further along Y than its parent, facing the same way. It holds a reference
     * to the parent's frames array, so both sprites share one array rather than separate copies.
     */
    private Sprite spawnMirror(Sprite parent) {
        Sprite sprite = null;
        try {
            sprite = new Sprite(this);
            sprite.setBase(parent.baseX, parent.baseY + 180, parent.baseZ);
            sprite.kind = 18;
            sprite.direction = parent.direction;
            sprite.state = 19;
            sprite.pose = 16;
            sprite.active = true;
            sprite.health = 10;
            sprite.images = parent.images;
            sprite.uniqueId = nextSpriteId++;
        } catch (java.lang.Exception e) {
        }
        return sprite;
    }


    /**
     * Picks the actor's next action for this tick, always against the player. Most branches end in
     * a single setAction or an early return, so at most one new action is chosen per call.
     */
    private void updateActor(Sprite sprite) {
        // Kind 18 actors skip decayTimers, so their timers do not count down here.
        if (sprite.kind != 18) {
            decayTimers(sprite);
        }
        // Runs before the state dispatch, so any state except 5 and 9 is cut short into action 9
        // once health is used up and the actor is on the ground (baseY <= 0).
        if (sprite.health <= 0 && sprite.baseY <= 0 && sprite.state != 5 && sprite.state != 9) {
            sprite.setAction((byte) 9, (byte) -1);
        }
        if (sprite.state == 13) {
            // Only a kind 6 actor in bossPhase 4 that reaches its stored point advances
            // bossPhase to 5 and starts pose 15. That pose later sets bossPhase to 6 in
            // animateActor.
            if (sprite.kind == 6 && bossPhase == 4 && moveTowardPoint(sprite, sprite.targetX, sprite.targetY, sprite.targetZ, 5, sprite.moveSpeed)) {
                bossPhase = 5;
                sprite.setPose((byte) 15, (byte) -1);
                faceTarget(sprite, player);
            }
            // Kind 5 leaves state 13 on the very next tick, whether or not it has arrived.
            if (sprite.kind == 5) {
                sprite.setAction((byte) 0, (byte) -1);
            }
        } else if (sprite.state == 0) {
            // Kind 4 close to the player has a chance(10) roll to break away. It picks a wander
            // point, sets mode -1 and returns before the facing and timer checks below.
            if (sprite.kind == 4 && isHitInRange(player, sprite, hitBoxes[0][0]) && chance((byte) 10)) {
                wanderAroundPlayer(sprite);
                sprite.mode = -1;
                sprite.vulnerable = true;
                sprite.setAction((byte) 1, (byte) 0);
                return;
            }
            faceTarget(sprite, player);
            // Timer slot 0 gates every decision in this state; while it runs, the actor only turns
            // toward the player.
            if (isTimerZero(sprite, 0)) {
                if (sprite.lane != -1) {
                    // A kind 4 actor that has a lane may give it up with chance chances[0]; any
                    // other actor with a lane starts action 1.
                    if (sprite.kind == 4 && chance(sprite.chances[0])) {
                        releaseLane(sprite);
                        return;
                    }
                    sprite.setAction((byte) 1, (byte) -1);
                } else if (sprite.kind != 4) {
                    approachToStandoff(sprite, player);
                }
            }
        } else if (sprite.state != 1 && sprite.state != 3) {
            if (sprite.state == 14) {
                // Moves toward the stored point at speed moveSpeed. On arrival it either leaps
                // (action 11) if the player is inside hitBoxes[kind][1], or drops back to action
                // 0.
                if (moveTowardPoint(sprite, sprite.targetX, sprite.targetY, sprite.targetZ, 5, sprite.moveSpeed)) {
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][1])) {
                        if (sprite.kind == 3) {
                            // Kind 3 aims at the player's own x; the other kinds aim at the strike
                            // position computeTargetX derives from the kind's reach box.
                            sprite.setTarget(player.baseX, 0, player.baseZ);
                        } else {
                            sprite.setTarget(computeTargetX(sprite, player, hitBoxes[sprite.kind][0]), 0, player.baseZ);
                        }
                        // Kinds 1, 2 and 4 get an upward speed of 115. baseY is nudged to 1 so the
                        // baseY <= 0 ground checks do not fire before gravity lifts them.
                        if (sprite.kind == 1 || sprite.kind == 2 || sprite.kind == 4) {
                            sprite.velocityY = 115;
                            sprite.baseY++;
                        }
                        sprite.setAction((byte) 11, (byte) -1);
                    } else {
                        sprite.setAction((byte) 0, (byte) -1);
                    }
                }
            } else if (sprite.state == 2) {
                // The strike lands only on frame 1. Timer slot 0 is re-armed from unitStats
                // columns 5 and 10 whether or not the strike hit.
                faceTarget(sprite, player);
                if (sprite.frame == 1) {
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][0])) {
                        checkPlayerHit(sprite);
                    }
                    setRandomTimer(sprite, 0, unitStats[sprite.kind][sprite.gearIndex][5], unitStats[sprite.kind][sprite.gearIndex][10]);
                }
            } else if (sprite.state == 15) {
                faceTarget(sprite, player);
                if (sprite.frame == 1) {
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][0])) {
                        checkPlayerHit(sprite);
                    }
                    // Same as state 2, except the timer is re-armed only while the pose is 14.
                    if (sprite.pose == 14) {
                        setRandomTimer(sprite, 0, unitStats[sprite.kind][sprite.gearIndex][5], unitStats[sprite.kind][sprite.gearIndex][10]);
                    }
                }
            } else if (sprite.state == 11) {
                faceTarget(sprite, player);
                // Kinds other than 3, 5 and 6 travel at unitStats column 1 and decide on arrival.
                // Nonzero gear clears the steps and always attacks; gear 0 attacks only if timer
                // slot 0 is zero.
                if (sprite.kind != 3 && sprite.kind != 6 && sprite.kind != 5) {
                    if (moveTowardPoint(sprite, sprite.targetX, sprite.targetY, sprite.targetZ, 5, unitStats[sprite.kind][sprite.gearIndex][1])) {
                        if (sprite.gearIndex != 0) {
                            clearFrameData(sprite);
                            sprite.setAction((byte) 2, (byte) 0);
                        } else if (isTimerZero(sprite, 0)) {
                            sprite.setAction((byte) 2, (byte) 0);
                        } else {
                            sprite.setAction((byte) 0, (byte) 0);
                        }
                    }
                } else {
                    // Kinds 3, 5 and 6 can hit with the hitBoxes[kind][2] box while still
                    // travelling. On arrival they re-arm timer 0 and go back to action 0.
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][2])) {
                        checkPlayerHit(sprite);
                        sprite.vulnerable = true;
                    }
                    if (moveTowardPoint(sprite, sprite.targetX, sprite.targetY, sprite.targetZ, 5, unitStats[sprite.kind][sprite.gearIndex][1])) {
                        setRandomTimer(sprite, 0, unitStats[sprite.kind][sprite.gearIndex][5], unitStats[sprite.kind][sprite.gearIndex][10]);
                        sprite.vulnerable = true;
                        sprite.setAction((byte) 0, (byte) -1);
                    }
                }
            } else if (sprite.state == 10) {
                // Keeps closing on the player at speed moveSpeed until another path changes the
                // action.
                moveToward(sprite, player, hitBoxes[sprite.kind][0], sprite.moveSpeed);
            } else if (sprite.state == 16) {
                // On frame 1 it strikes if in reach, then always launches upward at 125 and moves
                // on to action 17.
                if (sprite.frame == 1) {
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][0])) {
                        checkPlayerHit(sprite);
                    }
                    sprite.velocityY = 125;
                    sprite.baseY++;
                    sprite.setAction((byte) 17, (byte) -1);
                }
            } else if (sprite.state == 17) {
                // Frame 0 holds the upward speed at 125. Frame 2 sets gravityOffset to -125, which
                // animateActor folds into gravity so the fall speeds up by 160 per frame instead
                // of 35.
                if (sprite.frame == 0) {
                    sprite.velocityY = 125;
                } else if (sprite.frame == 2) {
                    sprite.gravityOffset = -125;
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][0])) {
                        checkPlayerHit(sprite);
                        // Timer slot 4 is re-armed from columns 21 and 24 only when the strike
                        // connects.
                        setRandomTimer(sprite, 4, unitStats[sprite.kind][sprite.gearIndex][21], unitStats[sprite.kind][sprite.gearIndex][24]);
                    }
                }
            } else if (sprite.state == 18) {
                // This strike has no range check: checkPlayerHit runs on frame 1 regardless of
                // distance.
                if (sprite.frame == 1) {
                    checkPlayerHit(sprite);
                }
            } else if (sprite.state == 8) {
                // Returns to action 0 once the actor is within 35 of the ground.
                if (sprite.baseY - 35 <= 0) {
                    sprite.setAction((byte) 0, (byte) -1);
                }
            } else if (sprite.state == 12) {
                faceTarget(sprite, player);
                int dashSpeed;
                // Dash speed: kinds 5 and 6 use twice moveSpeed, the others use 1.5 times with
                // integer division. For example, moveSpeed 5 gives 5 + 2 = 7.
                if (sprite.kind == 6 || sprite.kind == 5) {
                    dashSpeed = sprite.moveSpeed * 2;
                } else {
                    dashSpeed = sprite.moveSpeed + (sprite.moveSpeed / 2);
                }
                if (moveTowardPoint(sprite, sprite.targetX, sprite.targetY, sprite.targetZ, 5, dashSpeed)) {
                    // 0x78 is 120, the same screen midpoint as currentScreen * 240 + 120 further
                    // down. The actor switches sides only when the player is on the half that
                    // matches its current lane.
                    if (relativeX(player) < 0x78 && sprite.lane == 0 || relativeX(player) > 0x78 && sprite.lane == 1) {
                        // Setting switchingSides makes the next walk in states 1 and 3 use doubled
                        // speed, and lets kinds 5 and 6 roll for actions 15 and 16.
                        if (sprite.lane == 0 && (!blocked[1][0] || !blocked[1][1])) {
                            releaseLane(sprite);
                            assignLane(sprite, 1);
                            sprite.switchingSides = true;
                            if (sprite.kind == 6 || sprite.kind == 5) {
                                sprite.vulnerable = false;
                            }
                        } else if (sprite.lane == 1 && (!blocked[0][0] || !blocked[0][1])) {
                            releaseLane(sprite);
                            assignLane(sprite, 0);
                            sprite.switchingSides = true;
                            if (sprite.kind == 6 || sprite.kind == 5) {
                                sprite.vulnerable = false;
                            }
                        }
                    }
                    // The actor returns to action 0 on arrival whether or not the side switch
                    // happened.
                    sprite.setAction((byte) 0, (byte) -1);
                }
            }
        } else {
            faceTarget(sprite, player);
            // Mode -1 (kind 4 wandering) never counts as in reach, even when the distance would.
            if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][0]) && sprite.mode != -1) {
                // A kind 5 or 6 actor not already switching sides may switch sides on a chances[4] roll,
                // using the same player-half test as state 12. Each successful switch returns at once.
                if (!sprite.switchingSides && (sprite.kind == 6 || sprite.kind == 5) && chance(sprite.chances[4])
                        && (relativeX(player) < 0x78 && sprite.lane == 0 || relativeX(player) > 0x78 && sprite.lane == 1)) {
                    if (sprite.lane == 0 && (!blocked[1][0] || !blocked[1][1])) {
                        releaseLane(sprite);
                        assignLane(sprite, 1);
                        sprite.switchingSides = true;
                        if (sprite.kind == 6 || sprite.kind == 5) {
                            sprite.vulnerable = false;
                        }
                        return;
                    }
                    if (sprite.lane == 1 && (!blocked[0][0] || !blocked[0][1])) {
                        releaseLane(sprite);
                        assignLane(sprite, 0);
                        sprite.switchingSides = true;
                        if (sprite.kind == 6 || sprite.kind == 5) {
                            sprite.vulnerable = false;
                        }
                        return;
                    }
                }
                // A kind 5 or 6 actor with switchingSides set makes two 35% rolls in order: action 16 if timer 4
                // is zero, otherwise action 15 if timer 3 is zero.
                if ((sprite.kind == 6 || sprite.kind == 5) && sprite.switchingSides) {
                    if (chance((byte) 35) && isTimerZero(sprite, 4)) {
                        sprite.setAction((byte) 16, (byte) 0);
                        return;
                    }
                    if (chance((byte) 35) && isTimerZero(sprite, 3)) {
                        sprite.setAction((byte) 15, (byte) 0);
                        return;
                    }
                }
                // Sets a leap point on the actor's own side, (hitBoxes[kind][1][0] - 10) from the
                // player. For example, a width of 30 puts it 20 px left of the player for
                // lane 0 and 20 px right for lane 1.
                if (isOnLaneSide(sprite, player) && (sprite.switchingSides || chance(sprite.chances[3]))) {
                    sprite.setTarget(player.baseX + (sprite.lane == 0 ? -(hitBoxes[sprite.kind][1][0] - 10) : hitBoxes[sprite.kind][1][0] - 10), 0, player.baseZ);
                    sprite.setAction((byte) 14, (byte) 0);
                    sprite.switchingSides = false;
                    sprite.vulnerable = true;
                    return;
                }
                // switchingSides lasts for only one in-reach decision; from here on the actor moves at
                // normal speed again.
                sprite.switchingSides = false;
                if (sprite.kind != 4) {
                    sprite.vulnerable = true;
                }
                // With timer 0 expired the actor attacks; kinds 5 and 6 first roll chances[6]
                // and chances[5] for actions 16 and 15. With the timer still running, it holds
                // in action 3.
                if (isTimerZero(sprite, 0)) {
                    if (sprite.kind == 6 || sprite.kind == 5) {
                        if (chance(sprite.chances[6]) && isTimerZero(sprite, 4)) {
                            sprite.setAction((byte) 16, (byte) 0);
                            return;
                        }
                        if (chance(sprite.chances[5]) && isTimerZero(sprite, 3)) {
                            sprite.setAction((byte) 15, (byte) -1);
                            return;
                        }
                    }
                    sprite.setAction((byte) 2, (byte) -1);
                    return;
                }
                sprite.setAction((byte) 3, (byte) -1);
                return;
            }
            // A wandering kind 4 actor that is out of reach keeps its current course and does
            // nothing else this tick.
            if (sprite.mode == -1 && sprite.kind == 4) {
                return;
            }
            if (sprite.kind == 4 && isHitInRange(player, sprite, hitBoxes[0][0])) {
                wanderAroundPlayer(sprite);
                sprite.mode = -1;
                sprite.vulnerable = true;
                sprite.setAction((byte) 1, (byte) 0);
                return;
            }
            // This runs on every out-of-reach tick that does not wander, using unitStats columns 6
            // and 11 rather than the in-reach columns 5 and 10.
            setRandomTimer(sprite, 0, unitStats[sprite.kind][sprite.gearIndex][6], unitStats[sprite.kind][sprite.gearIndex][11]);
            if (sprite.lane != -1) {
                // The ranged action 18 needs a line to the player, reach within hitBoxes[kind][3],
                // timer 5 at zero and a chances[7] roll. Kind 5 also fires spawnSecondary.
                if ((sprite.kind == 6 || sprite.kind == 5) && !sprite.switchingSides && sameSection(sprite, player)
                        && canStrikeTarget(sprite, player, hitBoxes[sprite.kind][3]) && isTimerZero(sprite, 5)
                        && chance(sprite.chances[7])) {
                    setRandomTimer(sprite, 5, unitStats[sprite.kind][sprite.gearIndex][22], unitStats[sprite.kind][sprite.gearIndex][25]);
                    sprite.setAction((byte) 18, (byte) -1);
                    if (sprite.kind == 5) {
                        spawnSecondary(sprite);
                    }
                    return;
                }
                // A leap needs line of sight, a lane-side test, reach within box 1, timer 1 at
                // zero and a chances[2] roll. Timers 1 and 0 are both re-armed afterwards.
                if (!sprite.switchingSides && sameSection(sprite, player) && isOnLaneSide(sprite, player)
                        && canStrikeTarget(sprite, player, hitBoxes[sprite.kind][1]) && isTimerZero(sprite, 1)
                        && chance(sprite.chances[2])) {
                    if (sprite.kind == 1 || sprite.kind == 2 || sprite.kind == 4) {
                        sprite.velocityY = 115;
                        sprite.baseY++;
                    }
                    if (sprite.kind == 3) {
                        sprite.setTarget(player.baseX, 0, player.baseZ);
                    } else {
                        sprite.setTarget(computeTargetX(sprite, player, hitBoxes[sprite.kind][0]), 0, player.baseZ);
                    }
                    sprite.setAction((byte) 11, (byte) -1);
                    setRandomTimer(sprite, 1, unitStats[sprite.kind][sprite.gearIndex][8], unitStats[sprite.kind][sprite.gearIndex][13]);
                    setRandomTimer(sprite, 0, unitStats[sprite.kind][sprite.gearIndex][5], unitStats[sprite.kind][sprite.gearIndex][10]);
                } else if (!sprite.switchingSides && Math.abs(sprite.baseX - player.baseX) > hitBoxes[sprite.kind][0][0] + hitBoxes[sprite.kind][0][0] / 2
                        && isTimerZero(sprite, 2) && chance(sprite.chances[1])) {
                    sprite.setTarget(player.baseX, 0, player.baseZ);
                    sprite.velocityY = 115;
                    sprite.baseY++;
                    setRandomTimer(sprite, 2, unitStats[sprite.kind][sprite.gearIndex][9], unitStats[sprite.kind][sprite.gearIndex][14]);
                    sprite.setAction((byte) 10, (byte) -1);
                } else {
                    // Kind 4 in state 1 picks a wander point or a strike point 50/50. Kind 4 in
                    // state 3 jumps straight to its stored point and enters action 13.
                    if (sprite.kind == 4) {
                        if (sprite.state == 1) {
                            if (chance((byte) 50)) {
                                wanderAroundPlayer(sprite);
                            } else {
                                sprite.setTarget(computeTargetX(sprite, player, hitBoxes[sprite.kind][0]), 0, player.baseZ);
                            }
                        } else {
                            sprite.baseX = sprite.targetX;
                            sprite.baseY = sprite.targetY;
                            sprite.baseZ = sprite.targetZ;
                            moveTowardPoint(sprite, sprite.targetX, sprite.targetY, sprite.targetZ, 5, sprite.moveSpeed);
                            sprite.setAction((byte) 13, (byte) -1);
                        }
                    } else {
                        sprite.setAction((byte) 1, (byte) -1);
                    }
                    // Other kinds walk toward the player when switchingSides is set or when the
                    // chances[0] roll fails; kind 4 never walks here.
                    if ((sprite.switchingSides || !chance(sprite.chances[0])) && sprite.kind != 4) {
                        if (sprite.kind != 1 && sprite.kind != 2) {
                            moveToward(sprite, player, hitBoxes[sprite.kind][0], sprite.switchingSides ? (byte) (sprite.moveSpeed * 2) : sprite.moveSpeed);
                        } else {
                            // walking speed follows the current animation frame
                            byte speed = (byte) (sprite.moveSpeed / 3 * 2);
                            // Worked example for moveSpeed 6: frames 0 and 3 move 2, frames 2 and
                            // 5 move 9, and every other frame moves 6 / 3 * 2 = 4. switchingSides
                            // doubles each value.
                            if (sprite.frame != 0 && sprite.frame != 3) {
                                if (sprite.frame == 2 || sprite.frame == 5) {
                                    speed = (byte) (sprite.moveSpeed * 3 / 2);
                                }
                            } else {
                                speed = (byte) (sprite.moveSpeed / 3);
                            }
                            moveToward(sprite, player, hitBoxes[sprite.kind][0], sprite.switchingSides ? (byte) (speed * 2) : speed);
                        }
                    }
                }
            } else {
                // With no lane assigned (lane -1), the actor idles in action 0.
                sprite.setAction((byte) 0, (byte) -1);
            }
            // Faces the player again after any move made above.
            faceTarget(sprite, player);
        }
    }

    /**
     * Steps the frame for the current pose and compares it with poseFrames[kind][pose].length to
     * handle the end of the animation. It then applies push, gravity, floor, walls and the
     * position record, except where a branch returns early.
     */
    private void animateActor(Sprite sprite) {
        // Pose 9 at its end: kind 4 attacks or idles depending on reach. Other kinds loop the pose
        // until they are within 35 of the ground.
        if (sprite.pose == 9) {
            sprite.frame++;
            if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                if (sprite.kind == 4) {
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][0])) {
                        sprite.setAction((byte) 2, (byte) 0);
                    } else {
                        sprite.setAction((byte) 0, (byte) 0);
                    }
                } else if (sprite.baseY - 35 <= 0) {
                    sprite.setAction((byte) 0, (byte) 0);
                } else {
                    sprite.frame = 0;
                }
            }
        } else if (sprite.pose == 0 || sprite.pose == 1) {
            if (sprite.state == 1) {
                sprite.frame++;
                if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                    // In wander mode, kind 4 ends the walk by snapping to its stored point and
                    // clearing mode. It returns before physics, so no gravity or wall clamp is
                    // applied this tick.
                    if (sprite.mode != -1 || sprite.kind != 4) {
                        if (sprite.kind == 4) {
                            sprite.setAction((byte) 3, (byte) 0);
                        } else {
                            sprite.frame = 0;
                        }
                    } else {
                        sprite.mode = 0;
                        sprite.baseX = sprite.targetX;
                        sprite.baseY = sprite.targetY;
                        sprite.baseZ = sprite.targetZ;
                        moveTowardPoint(sprite, sprite.targetX, sprite.targetY, sprite.targetZ, 5, sprite.moveSpeed);
                        sprite.setAction((byte) 13, (byte) 0);
                        faceTarget(sprite, player);
                        return;
                    }
                }
            } else {
                sprite.frame++;
                if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                    sprite.frame = 0;
                }
            }
        } else if (sprite.pose == 2) {
            sprite.frame++;
            if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                // At the end of pose 2, kind 4 wanders, state 2 goes idle, and anything else
                // chains through pose 13 and pose 14 before returning to action 0.
                if (sprite.kind == 4) {
                    wanderAroundPlayer(sprite);
                    sprite.mode = -1;
                    sprite.vulnerable = true;
                    sprite.setAction((byte) 1, (byte) 0);
                } else if (sprite.state == 2) {
                    sprite.setAction((byte) 0, (byte) 0);
                } else {
                    sprite.setPose((byte) 13, (byte) 0);
                }
            }
        } else if (sprite.pose == 3) {
            // State 6 pins pose 3 at frame 0. Otherwise, at the end, an actor with nonzero gear
            // tries to break away and falls back to action 0 only if tryBreakAway fails.
            if (sprite.state == 6) {
                sprite.frame = 0;
            } else {
                sprite.frame++;
                if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                    if (sprite.gearIndex != 0) {
                        if (!tryBreakAway(sprite)) {
                            sprite.setAction((byte) 0, (byte) 0);
                        }
                    } else {
                        sprite.setAction((byte) 0, (byte) 0);
                    }
                }
            }
        } else if (sprite.pose == 6) {
            sprite.frame++;
            if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                // Each loop of pose 6 clears gravityOffset, which removes any extra fall speed set by
                // state 17.
                sprite.gravityOffset = 0;
                sprite.frame = 0;
            }
        } else if (sprite.pose == 5) {
            if (sprite.state == 7) {
                sprite.frame++;
                if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                    sprite.frame = 0;
                    // In state 7 the pose keeps looping for as long as tryBreakAway succeeds.
                    if (!tryBreakAway(sprite)) {
                        sprite.setAction((byte) 0, (byte) 0);
                    }
                }
            } else if (sprite.state == 9) {
                sprite.frame++;
                if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                    if (trainingMode) {
                        sprite.setAction((byte) 0, (byte) 0);
                        sprite.health = 100;
                    } else {
                        removeDefeatedUnit(sprite);
                    }
                    // Returns before physics on the tick pose 5 finishes in state 9.
                    return;
                }
            }
        } else if (sprite.pose == 4) {
            if (sprite.baseY <= 0 || sprite.frame <= 0) { // freezes the last air frame until the actor lands
                sprite.frame++;
                // After landing the pose plays on; at its end it resets to frame 0 and hands over
                // to action 7.
                if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                    sprite.frame = 0;
                    sprite.setAction((byte) 7, (byte) 0);
                }
            }
        } else if (sprite.pose == 8) {
            // Kinds 1, 2 and 4 hold frame 0. The others play once and hold the last frame.
            if (sprite.kind == 1 || sprite.kind == 2 || sprite.kind == 4) {
                sprite.frame = 0;
            } else {
                sprite.frame++;
                if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                    sprite.frame = (byte) (poseFrames[sprite.kind][sprite.pose].length - 1);
                }
            }
            // For kinds 3, 5 and 6 with gear above 1, the actor stops being vulnerable after frame 1.
            if (sprite.frame > 1 && (sprite.kind == 3 || sprite.kind == 6 || sprite.kind == 5) && sprite.gearIndex > 1) {
                sprite.vulnerable = false;
            }
        } else if (sprite.pose == 7) {
            sprite.frame++;
            if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                sprite.frame = (byte) (poseFrames[sprite.kind][sprite.pose].length - 1);
            }
            // Poses 7 and 11 hold their last frame until the actor lands, then return to action 0.
            // Pose 10 has no exit here.
            if (sprite.baseY <= 0) {
                sprite.setAction((byte) 0, (byte) 0);
            }
        } else if (sprite.pose == 10) {
            sprite.frame++;
            if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                sprite.frame = (byte) (poseFrames[sprite.kind][sprite.pose].length - 1);
            }
        } else if (sprite.pose == 11) {
            sprite.frame++;
            if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                sprite.frame = (byte) (poseFrames[sprite.kind][sprite.pose].length - 1);
            }
            if (sprite.baseY <= 0) {
                sprite.setAction((byte) 0, (byte) 0);
            }
        } else if (sprite.pose == 13) {
            sprite.frame++;
            if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                sprite.setPose((byte) 14, (byte) 0);
            }
        } else if (sprite.pose == 14) {
            sprite.frame++;
            if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                sprite.setAction((byte) 0, (byte) 0);
            }
        } else if (sprite.pose == 12) {
            sprite.frame++;
            if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                sprite.setAction((byte) 0, (byte) 0);
            }
        } else if (sprite.pose == 15) {
            sprite.frame++;
            if (sprite.frame >= poseFrames[sprite.kind][sprite.pose].length) {
                sprite.setAction((byte) 0, (byte) 0);
                bossPhase = 6;
                // Timer slot 0 is armed with bounds 3 and 4 for the actor leaving pose 15.
                setRandomTimer(sprite, 0, 3, 4);
            }
        }
        // The push moves the actor and then shrinks by 8 toward zero. For example, 24 moves it 24,
        // then 16, then 8, then stops.
        if (sprite.pushX != 0) {
            sprite.baseX += sprite.pushX;
            sprite.pushX -= sprite.pushX > 0 ? 8 : -8; // 8px/frame push decay
        }
        // vertical speed falls by 35 per frame
        if (sprite.velocityY - GRAVITY >= 0 && sprite.gravityOffset != -125) {
            sprite.velocityY -= GRAVITY;
        } else {
            // Gravity: speed drops by 35 each frame, or by 35 - gravityOffset, which is 160 while gravityOffset is
            // -125. For example, 115 becomes 80, 45, 10, -25, -60.
            sprite.velocityY += -GRAVITY + sprite.gravityOffset;
        }
        sprite.baseY += sprite.velocityY;
        // Landing clamps baseY to 0 and clears gravityOffset; an actor in state 6 returns to action 0 on
        // touchdown.
        if (sprite.baseY < 0) {
            sprite.baseY = 0;
            sprite.gravityOffset = 0;
            if (sprite.state == 6) {
                sprite.setAction((byte) 0, (byte) 0);
            }
        }
        // Screens are 240 px wide (0xf0), with a 4 px inset. For example, firstScreen 1 and
        // endScreen 3 give bounds 244 and 716.
        int minX = (level.firstScreen * 0xf0) + 4;
        int maxX = (level.endScreen * 0xf0) - 4;
        // clamp to the playfield edges
        if (sprite.baseX < minX) {
            sprite.baseX = minX;
            // When pinned to a wall within the player's reach, kind 4 wanders away. Other kinds,
            // outside states 7, 4, 5 and 12, start dash action 12 65% of the time; kinds other
            // than 5 and 6 dash toward the current screen's centre.
            if (Math.abs(sprite.baseX - player.baseX) < hitBoxes[sprite.kind][0][0]) {
                if (sprite.kind == 4) {
                    wanderAroundPlayer(sprite);
                    sprite.mode = -1;
                    sprite.vulnerable = true;
                    sprite.setAction((byte) 1, (byte) 0);
                } else if (sprite.state != 7 && sprite.state != 4 && sprite.state != 5 && sprite.state != 12) {
                    if (chance((byte) 65)) {
                        setRetreatPoint(sprite, player);
                        if (sprite.kind != 6 && sprite.kind != 5) {
                            sprite.targetX = (level.currentScreen * 240) + 120;
                        }
                        sprite.setAction((byte) 12, (byte) 0);
                    } else {
                        sprite.setAction((byte) 0, (byte) 0);
                    }
                }
            }
            // The stored point is clamped as well, so later moves toward it do not aim outside the
            // wall. The push is cleared to stop it driving into the wall.
            if (sprite.targetX < minX) {
                sprite.targetX = minX;
            }
            sprite.pushX = 0;
        } else if (sprite.baseX > maxX) { // same logic as the left wall above.
            sprite.baseX = maxX;
            if (Math.abs(sprite.baseX - player.baseX) < hitBoxes[sprite.kind][0][0]) {
                if (sprite.kind == 4) {
                    wanderAroundPlayer(sprite);
                    sprite.mode = -1;
                    sprite.vulnerable = true;
                    sprite.setAction((byte) 1, (byte) 0);
                } else if (sprite.state != 7 && sprite.state != 4 && sprite.state != 5 && sprite.state != 12) {
                    if (chance((byte) 65)) {
                        setRetreatPoint(sprite, player);
                        if (sprite.kind != 6 && sprite.kind != 5) {
                            sprite.targetX = (level.currentScreen * 240) + 120;
                        }
                        sprite.setAction((byte) 12, (byte) 0);
                    } else {
                        sprite.setAction((byte) 0, (byte) 0);
                    }
                }
            }
            if (sprite.targetX > maxX) {
                sprite.targetX = maxX;
            }
            sprite.pushX = 0;
        }
        // hitMark != -1 marks a pending record. x becomes relative to the current screen (for
        // example, baseX 500 on screen 2 gives 20) minus the spriteAnchors[16][0] offset. hitMark is then
        // reset so each position is recorded only once.
        if (sprite.hitMark != -1) {
            pushHitSpark(sprite.baseX - (level.currentScreen * 240) - spriteAnchors[16][0][0],
                    ((spriteAnchors[16][0][1] - (sprite.baseY / 2)) + sprite.baseZ) - hitHeights[sprite.kind][((sprite.pose == 5) || ((sprite.pose == 4) && (sprite.frame > 1))) ? 1 : 0]);
            sprite.hitMark = -1;
        }
    }

    /**
     * Returns true and applies handleHit when the player is vulnerable or the attacker is in state
     * 17. Otherwise it returns false. Once the player is defeated, it first knocks the player 16
     * units along the attacker's facing (+16 for direction 64, -16 otherwise), may set a random
     * upward velocityY below 80, and records the player's position relative to the current screen
     * and the spriteAnchors[16][0] anchor.
     */
    private boolean checkPlayerHit(Sprite sprite) {
        if (!player.vulnerable && sprite.state != 17) {
            if (playerDefeated) {
                player.pushX = sprite.direction == 64 ? 16 : -16;
                if (chance((byte) 40)) {
                    player.velocityY = nextRandom(80);
                }
                pushHitSpark(player.baseX - level.currentScreen * 240 - spriteAnchors[16][0][0], spriteAnchors[16][0][1] - (player.baseY / 2) + player.baseZ - hitHeights[0][1]);
            }
            return false;
        }
        handleHit(sprite);
        return true;
    }

    /**
     * Removes a unit that has finished its death pose and replaces it with a child at y 60. The kind 19
     * child appears only when stageConfig[5] is 2, no spawns are left, this is the last live unit and
     * the last span is open; otherwise the child is kind 8 or 9, chosen by chance with
     * odds that depend on flag 2.
     */
    private void removeDefeatedUnit(Sprite sprite) {
        // When stageConfig[5] is 3 each call takes one from goalLeft, which is held at 0 instead of going
        // negative.
        if ((stageConfig[5] == 3) && --goalLeft < 0) {
            goalLeft = 0;
        }
        if ((stageConfig[5] == 2) && noSpawnsLeft() && (enemyCount == 1) && (level.endScreen == level.totalScreens)) {
            dropPickup(sprite, clampX(sprite.baseX), 60, sprite.baseZ, (byte) 19);
            releaseLane(sprite);
            // Active sprites are the ones with active set to true, so clearing it drops this unit
            // from every active scan before removeSprite runs.
            sprite.active = false;
            removeSprite(sprite);
            // Keeps enemyCount equal to the number of live units that reassignLanes relies on.
            enemyCount--;
        } else {
            int kind = chance(hasFlag((byte) 2) ? (byte) 50 : (byte) 85) ? 8 : 9;
            dropPickup(sprite, sprite.baseX, 60, sprite.baseZ, (byte) kind);
            releaseLane(sprite);
            sprite.active = false;
            removeSprite(sprite);
            enemyCount--;
        }
    }

    /**
     * If the two x values are equal the sprite faces 32.
     */
    private void faceTarget(Sprite sprite, Sprite target) {                                //faces sprite toward target
        if (sprite.baseX < target.baseX) {
            sprite.direction = 64;
        } else {
            sprite.direction = 32;
        }
    }

    /**
     * Each hitHistory row holds [value, time]. The scan stops at the first row not newer than
     * frameCounter - window, so rows are assumed newest first. For example, with frameCounter 100
     * and window 10 only rows stamped after 90 are counted.
     */
    private int countTimedEntries(Sprite sprite, int window) {                     //counts non-empty entries newer than the given age
        int count = 0;
        for (int index = 0; (index < sprite.hitHistory.length) && (sprite.hitHistory[index][1] > (frameCounter - window)); index++) {
            if (sprite.hitHistory[index][0] != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts how many rows directly after row 0 repeat its value; the second argument is ignored.
     * Values {3, 3, 3, 5} give 2.
     */
    private int countLeadingMatches(Sprite sprite, int unused) {
        int count = 0;
        int first = sprite.hitHistory[0][0];
        for (int index = 1; (index < sprite.hitHistory.length) && (sprite.hitHistory[index][0] == first); index++) {
            count++;
        }
        return count;
    }

    /**
     * For example, currentScreen 2 and x 30 give 510.
     */
    private int toWorldX(int x) {                                                            //converts a screen x to a world x
        return (level.currentScreen * 240) + x;
    }

    /**
     * The standing distance from the target is half of ranges[0] + ranges[1], and three quarters
     * of that sum for kind 4. With ranges 40 and 20 this is 30 normally and 45 for kind 4. A
     * lane of 0 stands on the left; any other value, -1 included, stands on the right.
     */
    private int computeTargetX(Sprite sprite, Sprite target, short[] ranges) {
        int offset;
        if (sprite.kind == 4) {
            offset = ((ranges[0] + ranges[1]) / 4) * 3;
        } else {
            offset = (ranges[0] + ranges[1]) / 2;
        }
        return target.baseX + (sprite.lane == 0 ? -offset : offset);
    }

    /**
     * Integer division places both x values into 240-wide sections; 239 and 240 count as different
     * sections.
     */
    private boolean sameSection(Sprite sprite, Sprite other) {
        return (sprite.baseX / 240) == (other.baseX / 240);
    }

    /**
     * Each axis moves at most speed units toward the lane point from computeTargetX. Depth only
     * changes once the z gap is at least ranges[2], so a unit inside that band keeps its depth.
     * When both axes move, each is scaled by 7/10 with truncation: a step of 4 becomes 2.
     */
    private void moveToward(Sprite sprite, Sprite target, short[] ranges,
                            byte speed) {                                                               //moves toward target
        int moveX = 0;
        int moveZ = 0;
        int targetX = computeTargetX(sprite, target, ranges);
        int absX = Math.abs(targetX - sprite.baseX);
        int absZ = Math.abs(target.baseZ - sprite.baseZ);
        int stepX = absX < speed ? absX : speed;
        int stepZ = absZ < speed ? absZ : speed;
        if (sprite.baseX < targetX) {
            moveX = stepX;
        } else {
            moveX = -stepX;
        }
        if (sprite.baseZ < target.baseZ) {
            if ((target.baseZ - sprite.baseZ) >= ranges[2]) {
                moveZ = stepZ;
            }
        } else if ((sprite.baseZ - target.baseZ) >= ranges[2]) {
            moveZ = -stepZ;
        }
        if ((moveX != 0) && (moveZ != 0)) {
            moveX = (moveX * 7) / 10;              //diagonal movement is slower
            moveZ = (moveZ * 7) / 10;
        }
        sprite.baseX += moveX;
        sprite.baseZ += moveZ;
    }

    /**
     * For example, with limit 3 and step 4 a gap of 10 closes by 4, while a gap of 2 counts as
     * reached and does not move.
     */
    private boolean moveTowardPoint(Sprite sprite, int targetX, int targetY, int targetZ, int limit, int step) {//moves toward indicated location by step
        boolean reached = true;                                                                                //returns true if within limit on every axis
        int absX = Math.abs(sprite.baseX - targetX);
        if (absX >= limit) {
            reached = false;
            if (sprite.baseX < targetX) {
                sprite.baseX += step < absX ? step : absX;
            } else {
                sprite.baseX -= step < absX ? step : absX;
            }
        }
        int absZ = Math.abs(sprite.baseZ - targetZ);
        if (absZ >= limit) {
            reached = false;
            if (sprite.baseZ < targetZ) {
                sprite.baseZ += step < absZ ? step : absZ;
            } else {
                sprite.baseZ -= step < absZ ? step : absZ;
            }
        }
        // The doubling comes after x and z have moved, so kinds 8 and 9 move twice as fast only on
        // the y axis.
        if ((sprite.kind == 8) || (sprite.kind == 9)) {
            step *= 2;
        }
        int absY = Math.abs(sprite.baseY - targetY);
        if (absY >= limit) {
            reached = false;
            if (sprite.baseY < targetY) {
                sprite.baseY += step < absY ? step : absY;
            } else {
                sprite.baseY -= step < absY ? step : absY;
            }
        }
        return reached;
    }

    private void setRandomTimer(Sprite sprite, int index, int min, int max) {                                    //sets timer index of sprite to random min-max
        // The value is cast to byte, so any result above 127 wraps to a negative number.
        sprite.timers[index] = (byte) (nextRandom(max - min) + min);
    }

    /**
     * Negative values count as expired, the same as zero.
     */
    private boolean isTimerZero(Sprite sprite, int index) {
        if (sprite.timers[index] <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private void updateAi(Sprite sprite) {
        // In training mode timer 0 is reset to 100 to 110 on every call, so isTimerZero(sprite, 0)
        // stays false for as long as trainingMode is set.
        if (trainingMode) {
            setRandomTimer(sprite, 0, 100, 110);
        }
        updateActor(sprite);
        animateActor(sprite);
        if (chance((byte) 50)) {
            avoidNeighbors(sprite);
        }
    }

    /**
     * Only lane units in slots 1 to 4 are checked. A neighbour with a different uniqueId, not in
     * state 5 or 9, and within 10 units in x and z pushes this sprite 5 units away in depth,
     * unless this sprite is in state 11. When both depths are equal the sprite is pushed toward
     * smaller z.
     */
    private void avoidNeighbors(Sprite sprite) {
        for (int index = 1; index < 5; index++) {
            if ((sprites[index] != null) && sprites[index].active) {
                if ((sprites[index].uniqueId != sprite.uniqueId) && (sprites[index].state != 5) && (sprites[index].state != 9) && (Math.abs(sprites[index].baseX - sprite.baseX)
                        < 10) && (sprite.state != 11)) {
                    if (sprites[index].baseZ < sprite.baseZ) {
                        if ((sprite.baseZ - sprites[index].baseZ) < 10) {
                            sprite.baseZ += 5;
                        }
                    } else if ((sprites[index].baseZ - sprite.baseZ) < 10) {
                        sprite.baseZ -= 5;
                    }
                }
            }
        }
    }

    private void setRetreatPoint(Sprite sprite,
                                 Sprite target) {
        if (sprite.baseX < target.baseX) {
            sprite.targetX = sprite.baseX - hitBoxes[sprite.kind][4][0];
        } else {
            sprite.targetX = sprite.baseX + hitBoxes[sprite.kind][4][0];
        }
        if (sprite.baseZ < 60) {
            sprite.targetZ = sprite.baseZ + hitBoxes[sprite.kind][4][2];
        } else {
            sprite.targetZ = sprite.baseZ - hitBoxes[sprite.kind][4][2];
        }
    }

    /**
     * Picks a random screen point on the side opposite the player, keeping 80 units in x and 20 in
     * z clear of the player plus a margin. With the player at relX 200, targetX is nextRandom(110)
     * + 10, which lands in the left part of the screen. Depth works the same way in a band from 4
     * to 116. The point is stored in world coordinates with y 0.
     */
    private void wanderAroundPlayer(Sprite sprite) {
        int xRange = 80;
        int zRange = 20;
        int margin = 10;
        int relX = relativeX(player);
        int targetX;
        if (relX > 120) {
            targetX = nextRandom(relX - (xRange + margin)) + margin;
        } else {
            targetX = 240 - nextRandom(240 - relX - (xRange + margin)) - margin;
        }
        int targetZ;
        if (player.baseZ > 60) {
            targetZ = nextRandom(player.baseZ - (zRange + 4)) + 4;
        } else {
            targetZ = 120 - nextRandom(120 - player.baseZ - (zRange + 4)) - 4;
        }
        sprite.setTarget(toWorldX(targetX), 0, targetZ);
    }

    private void dropPickup(Sprite source, int x, int y, int z, byte kind) {
        // Only slots 6 to 21 hold children; when all are full the call does nothing.
        for (int index = 6; index < 22; index++) {
            if (sprites[index] == null) {
                sprites[index] = spawnPickup(x, y, z, dropValues[source.kind][kind == 8 ? 0 : 1], kind);
                return;
            }
        }
    }

    private void spawnSecondary(Sprite parent) {
        // Only slots 23 to 38 hold mirrors; when all are full the call does nothing.
        for (int index = 23; index < 39; index++) {
            if (sprites[index] == null) {
                sprites[index] = spawnMirror(parent);
                return;
            }
        }
    }

    /**
     * Rebuilds lane ownership for all active units in slots 1 to 4, ordered by sortByDistance from
     * the player.
     */
    private void reassignLanes() {
        Sprite[] units = new Sprite[enemyCount];
        int count = 0;
        for (int index = 1; index < 5; index++) {
            if ((sprites[index] != null) && sprites[index].active) {
                units[count++] = sprites[index];
            }
        }
        sortByDistance(units, player);
        // A single unit that already holds a lane keeps it, unless it is kind 4.
        if ((units.length == 1) && (units[0].lane != -1) && (units[0].kind != 4)) {
            return;
        }
        // Units after the first stageConfig[4] in sorted order give up their lanes, except those in
        // state 14 or 11.
        for (int index = units.length - 1; index >= stageConfig[4]; index--) {
            if ((units[index].state != 14) && (units[index].state != 11)) {
                releaseLane(units[index]);
            }
        }
        // Every eligible unit releases its lane and asks for a new one. Kinds 4 and 2 first try
        // the lane based on the player's facing. Units in states 14 and 11 keep their current
        // lanes through the whole rebuild.
        for (int index = 0; index < units.length; index++) {
            if ((units[index] != null) && (units[index].active) && (units[index].state != 14) && (units[index].state != 11)) {
                releaseLane(units[index]);
                int lane = -1;
                if ((units[index].kind == 4) || (units[index].kind == 2)) {
                    lane = pickLaneByFacing(units[index], player);
                }
                if (lane == -1) {
                    lane = pickLane(units[index], player);
                }
                if (lane != -1) {
                    assignLane(units[index], lane);
                }
            }
        }
    }

    /**
     * Prefers lane 0 when the sprite is left of the target and lane 0 has a free slot. Otherwise
     * it takes lane 1 if free, then lane 0 if free, and returns -1 when all four slots are taken.
     * For example, a sprite on the left with lane 0 full and lane 1 free gets lane 1.
     */
    private int pickLane(Sprite sprite, Sprite target) {
        if ((sprite.baseX < target.baseX) && !(blocked[0][0] && blocked[0][1])) {
            return 0;
        } else if (blocked[1][0] && blocked[1][1]) {
            if (blocked[0][0] && blocked[0][1]) {
                if (blocked[1][0] && blocked[1][1]) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * Both parameters are ignored; only the player's facing and screen x matter. A player facing
     * 64 who is more than 74 units from the left edge gets lane 0. A player facing 32 who is less
     * than 166 units in gets lane 1. The bounds 74 and 166 mirror each other across the 240-wide
     * screen.
     */
    private int pickLaneByFacing(Sprite sprite, Sprite target) {
        if ((player.direction == 64) && (relativeX(player) > 74) && !(blocked[0][0] && blocked[0][1])) {
            return 0;
        } else if ((player.direction == 32) && (relativeX(player) < 166) && !(blocked[1][0] && blocked[1][1])) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * All of these must hold: moving to the lane point would shorten the x gap, the current x gap
     * lies strictly between ranges[1] and ranges[0], the z gap is under ranges[2], and the
     * target's y is below sprite.baseY + ranges[3]. With ranges {40, 10, 8, 20}, lane 0, target x
     * 100 and sprite x 70, the lane point is 75 and the x gap 30, so the x tests pass.
     */
    private boolean canStrikeTarget(Sprite sprite, Sprite target, short[] ranges) {
        int half = (ranges[0] + ranges[1]) / 2;
        int targetX = target.baseX;
        int offset = sprite.lane == 0 ? -half : half;
        int distAfter = Math.abs(sprite.baseX - (targetX + offset));
        int distNow = Math.abs(sprite.baseX - target.baseX);
        if ((distAfter < distNow) && (distNow > ranges[1]) && (distNow < ranges[0]) && (Math.abs(target.baseZ - sprite.baseZ) < ranges[2]) && (target.baseY
                < (sprite.baseY + ranges[3]))) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the sprite stands on the far side from its lane (lane 0 right of the
     * target, lane 1 left of it). Any other lane, -1 included, returns true.
     */
    private boolean isOnLaneSide(Sprite sprite, Sprite target) {
        if ((sprite.lane == 0) && (sprite.baseX > target.baseX)) {
            return false;
        } else if ((sprite.lane == 1) && (sprite.baseX < target.baseX)) {
            return false;
        }
        return true;
    }

    private void assignLane(Sprite sprite, int lane) {
        // Nothing is claimed once lanesHeld reaches stageConfig[4], so the number of lanes held never
        // grows past that cap through this method.
        if ((lane != -1) && (lanesHeld < stageConfig[4])) {
            if (!blocked[lane][0]) {
                blocked[lane][0] = true;
            } else {
                blocked[lane][1] = true;
            }
            lanesHeld++;
            sprite.lane = lane;
        }
    }

    private void releaseLane(Sprite sprite) {
        // A sprite without a lane is left unchanged, which is why callers release lanes without
        // checking first.
        if (sprite.lane != -1) {
            if (blocked[sprite.lane][0]) {
                blocked[sprite.lane][0] = false;
            } else {
                blocked[sprite.lane][1] = false;
            }
            sprite.lane = -1;
            lanesHeld--;
        }
    }

    private void decayTimers(Sprite sprite) {
        // Positive entries count down by one per call and stop at 0; negative entries are left as
        // they are.
        for (int index = 0; index < sprite.timers.length; index++) {
            if (sprite.timers[index] > 0) {
                sprite.timers[index]--;
            }
        }
    }

    /**
     * Sets up the screen for the given state, including soft-key labels, menu text and music, and
     * then makes it the current screen. Several cases compare this.screen, which still holds the
     * screen being left until the last two lines run.
     */
    private void setState(byte state) {
        scrollX = -14;
        titleScroll = -14;
        topLine = 0;
        switch (state) {
            // Case 4 stops the music and resets its counters, then falls through to case 2 for the
            // soft-key labels.
            case 4:
                music.stopPlayback();
                itemCount = 6;
                shownItem = selectedItem;
                scrollDirection = 0;
                scrollOffset = 0;
                // falls through
            case 2:
                setSoftKeyLabels(2, 6);
                break;
            case 5:
                music.queueTrack((byte) 4);
                setSoftKeyLabels(2, 5);
                if (!allStagesCleared) {
                    // The second key slot is used only when the first slot's cell holds 2 to 8 and
                    // the second slot's cell is not the empty value 9. Once allStagesCleared is set,
                    // the averaged level is used instead and kept within 0 to 35.
                    if ((cellMap[nextStages[0]] >= 2) && (cellMap[nextStages[0]] <= 8) && (cellMap[nextStages[1]] != 9)) {
                        stageIndex = nextStages[1];
                    } else {
                        stageIndex = nextStages[0];
                    }
                } else {
                    computeAverageRank();
                    if ((stageIndex < 0) || (stageIndex > 35)) {
                        stageIndex = 0;
                    }
                }
                break;
            case 6:
                // $ separates menu lines, which case 24 relies on when it adds lines to textLines;
                // each "$ $" puts a blank line between pairs of entries.
                setMenuText(strings[103] + "$" + strings[104] + "$ $" + strings[105] + "$" + strings[106] + "$ $" + strings[107]
                        + "$" + strings[108] + "$ $" + strings[109] + "$" + strings[110] + "$ $" + strings[111]
                        + "$" + strings[112] + "$ $" + strings[113] + "$" + strings[114], 162);
                setSoftKeyLabels(0, 5);
                break;
            // Lesson entry increments lessonIndex and uses level 36, then shares the mission loading of
            // case 7. For example, the first lesson loads prologue 37.
            case 32:
                lessonIndex++;
                trainingMode = true;
                stageIndex = 36;
                // falls through
            case 7:
                loadStageConfig("missions", stageIndex);
                music.queueTrack((byte) 4);
                if (state == 7) {
                    setSoftKeyLabels(1, 5);
                    loadPrologue(stageIndex);
                } else {
                    if ((lessonIndex == 0) && !retryingLesson) {
                        setSoftKeyLabels(1, 5);
                    } else {
                        setSoftKeyLabels(1, 0);
                    }
                    loadPrologue(36 + lessonIndex);
                }
                // The background is reloaded when the previous screen was 5 or when backdropImage has
                // not been loaded.
                if ((this.screen == 5) || (backdropImage == null)) {
                    loadBackdropImage();
                }
                break;
            case 8:
                buildObjectiveText(false);
                break;
            case 9:
                setSoftKeyLabels(2, 5);
                selectedItem = 1;
                break;
            case 10:
                if (((selectedItem == 0) ? bladeLevel : spellLevel) < 4) {
                    setSoftKeyLabels(2, 5);
                } else {
                    setSoftKeyLabels(0, 5);
                }
                break;
            case 11:
                setMenuText(" $" + strings[64] + strings[52] + " " + (selectedItem == 0 ? strings[62] : strings[63]) + strings[65] + "$ ", 162);
                setSoftKeyLabels(3, 7);
                break;
            case 12:
                setMenuText(" $" + strings[53] + "$ ", 162);
                setSoftKeyLabels(0, 5);
                break;
            case 13:
                // Only screens 42, 4 and 35 are stored as the screen to return to; from any other
                // screen the previous value stays.
                if (this.screen == 42) {
                    settingsReturnScreen = this.screen;                                                   //remembers the screen to return to
                } else if (this.screen == 4) {
                    settingsReturnScreen = this.screen;
                } else if (this.screen == 35) {
                    settingsReturnScreen = this.screen;
                }
                setSoftKeyLabels(2, 5);
                selectedItem = 1;
                itemCount = 8;
                break;
            case 14:
                buildAboutMenu();
                setSoftKeyLabels(0, 5);
                break;
            case 15:
                music.queueTrack((byte) 4);
                setSoftKeyLabels(1, 15);
                break;
            case 16:
                setSoftKeyLabels(4, 5);
                // The counters are reset only when arriving from screen 13 or 19.
                if ((this.screen == 13) || (this.screen == 19)) {
                    selectedItem = 1;
                    shownItem = 1;
                    scrollDirection = 0;
                    scrollOffset = 0;
                }
                itemCount = 14;
                break;
            case 17:
                setSoftKeyLabels(8, 5);
                break;
            case 18:
                setSoftKeyLabels(0, 5);
                break;
            case 19:
                setSoftKeyLabels(3, 7);
                setMenuText(" $" + strings[54] + "$ ", 162);
                break;
            case 20:
                setSoftKeyLabels(3, 7);
                setMenuText(" $" + strings[59] + "$ ", 162);
                break;
            case 21:
                loadBackdropImage();
                if (this.screen == 4) {
                    selectedItem = 0;
                }
                setSoftKeyLabels(2, 5);
                break;
            case 23:
                setSoftKeyLabels(0, 5);
                setMenuText(getPortalText(), 162);
                break;
            case 24: {
                String text = nextTip();
                setMenuText(text, 154);
                // pads the tip vertically to center it
                int pad = (10 - textLines.length) / 2;
                if (pad > 0) {
                    for (int index = 0; index < pad; index++) {
                        text = " $" + text;
                    }
                    setMenuText(text, 154);
                }
                setSoftKeyLabels(0, 0);
                loadStep = -1;
                break;
            }
            case 25:
                setSoftKeyLabels(2, 0);
                itemCount = 1;
                break;
            case 26:
                music.queueTrack((byte) 4);
                itemCount = 3;
                selectedItem = 0;
                setSoftKeyLabels(2, 0);
                break;
            case 27:
            case 28:
                setSoftKeyLabels(3, 7);
                break;
            case 30:
                setSoftKeyLabels(1, 0);
                setMenuText(strings[115], 162);
                break;
            case 31:
                setSoftKeyLabels(1, 0);
                setMenuText(strings[116], 162);
                break;
            case 33:
                resetGame();
                loadPrologue(36 + lessonIndex + 6);
                setSoftKeyLabels(1, 0);
                break;
            case 34:
                setSoftKeyLabels(11, 0);
                loadPrologue(36 + lessonIndex);
                music.stopPlayback();
                break;
            case 35:
            case 42:
                music.queueTrack((byte) 4);
                if (this.screen == 40) {
                    selectedItem = 0;
                }
                // Lessons before lessonIndex reaches 5 use value 5; every other case uses 4.
                itemCount = trainingMode && (lessonIndex < 5) ? 5 : 4;
                setSoftKeyLabels(2, 5);
                break;
            case 36:
                setSoftKeyLabels(3, 7);
                setMenuText(" $" + strings[118] + "$ ", 162);
                break;
            case 40:
                if (trainingMode) {
                    retryingLesson = false;
                    // In training mode, stagePhase 8 or 9 selects soft-key labels (1, 10) and any other
                    // value selects (14, 10). Outside training mode the track queued is
                    // roomData[0].
                    if ((stagePhase != 8) && (stagePhase != 9)) {
                        setSoftKeyLabels(14, 10);
                    } else {
                        setSoftKeyLabels(1, 10);
                    }
                    music.queueTrack((byte) 4);
                    break;
                }
                setSoftKeyLabels(9, 10);
                music.queueTrack(roomData[0]);
                break;
            case 41:
                buildObjectiveText(true);
                music.stopPlayback();
                setSoftKeyLabels(11, 0);
                break;
            case 43:
                setSoftKeyLabels(3, 7);
                setMenuText(" $" + strings[122] + "$ ", 162);
                break;
            case 44:
                setSoftKeyLabels(3, 7);
                setMenuText(" $" + strings[121] + "$ ", 162);
                break;
            case 45:
                try {
                    addImage = Image.createImage("/add.png");
                    idleTicks = 0;
                    setSoftKeyLabels(0, 0);
                } catch (Exception exception) {
                    shutdownAndExit();
                }
                break;
            default:
                break;
        }
        // Must run before screen is overwritten, otherwise previousScreen would hold the new state
        // rather than the one being left.
        previousScreen = this.screen;
        this.screen = state;
    }

    private void applyPendingState() {
        // The deferred state is applied only once and then cleared.
        if (pendingScreen != -1) {
            setState(pendingScreen);
            pendingScreen = -1;
        }
    }

    /**
     * Stops the music first, then collects garbage and pauses 10 ms before asking the MIDlet
     * instance to quit; an interrupted pause is ignored.
     */
    private void shutdownAndExit() {
        if (music != null) {
            music.stopPlayback();
        }
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException exception) {
        }
        DMC2DMIDlet.instance.quit();
    }

    /**
     * Loads fonts and boot text; the language code it reads becomes language.
     */
    private void initResources() {
        fontRenderer = new BitmapFont();
        fontRenderer.loadFonts();
        loadBootText();
        language = loadLanguageCode();
    }

    /**
     * Steps must run in order 0 to 3. Step 2 calls level.init on the Level created in step 1,
     * and step 3 reads tables that the game needs before loadProgress or resetCampaign runs.
     */
    private void loadBootStep(int step) {     //loads resources step by step
        switch (step) {
            // Drops image and card references and runs garbage collection before allocating the
            // text tables.
            case 0:
                bannerImage = null;
                introLogoImage = null;
                cardIndexes = null;
                System.gc();
                strings = new String[149];
                loadTextLines(strings, "all.txt", 5, 149, -1);
                levelNames = new String[42];
                loadTextLines(levelNames, "names.txt", 5, 42, -1);
                break;
            case 1:
                // The player always occupies slot 0, so loops over units start at 1.
                sprites = new Sprite[40];
                player = new Sprite(this);
                sprites[0] = player;
                level = new Level(this);
                music = new MidiPlayer(this);
                break;
            case 2:
                rng = new Random();
                loadHudImages();
                initKeyBindings();
                level.init();
                loadMenuImages();
                break;
            case 3:
                styleGauge = 8;
                partRegions = readShort3DArray("imgos");
                rankFrames = readByte2DArray("stlos");
                poseFrames = readByte4DArray("charanim");
                spriteAnchors = readShort3DArray("cpos");
                // Entries 5 and 6 share entry 0's arrays, so changing one of them changes all
                // three.
                spriteAnchors[6] = spriteAnchors[0];
                partRegions[6] = partRegions[0];
                spriteAnchors[5] = spriteAnchors[0];
                partRegions[5] = partRegions[0];
                // When no saved progress loads, the game falls back to startup values.
                if (!loadProgress()) {
                    resetCampaign();
                }
                resetCursor();
                break;
            default:
                break;
        }
    }

    /**
     * Every cell is set to 9, the value setState case 5 treats as empty.
     */
    private void resetCampaign() {                                 //resets game data to startup
        for (int index = 0; index < 36; index++) {
            cellMap[index] = 9;
        }
        updateUnlocks();
        nextStages[0] = 0;
        nextStages[1] = 0;
        stageIndex = 0;
        hasSavedGame = false;
        allStagesCleared = false;
    }

    public int relativeX(Sprite sprite) {                                                    //returns x relative to the current screen
        return sprite.baseX - (level.currentScreen * 240);
    }

    /**
     * Height lifts a sprite by half its baseY. For example, baseY 20 and baseZ 70 give 60.
     */
    public int relativeY(Sprite sprite) {                                                       //screen y of a sprite
        return -(sprite.baseY / 2) + sprite.baseZ;
    }

    /**
     * Counts active sprites in one pass and fills an exact-size array in a second. All 40 slots
     * are scanned, the player included, and the result is passed to sortByDepth.
     */
    private Sprite[] collectActiveSprites() {
        Sprite[] units = null;
        int count = 0;
        for (int index = 0; index < sprites.length; index++) {
            if ((sprites[index] != null) && sprites[index].active) {
                count++;
            }
        }
        units = new Sprite[count];
        int slot = 0;
        for (int index = 0; index < sprites.length; index++) {
            if ((sprites[index] != null) && sprites[index].active) {
                units[slot++] = sprites[index];
            }
        }
        sortByDepth(units);
        return units;
    }

    /**
     * inputQueue acts as a queue whose head is entry 0; peeking does not remove it.
     */
    private int peekQueue() {
        return inputQueue[0];
    }

    /**
     * Returns the head, zeroes the last entry and shifts the rest one place toward the front. With
     * the length of 1 used here the loop does not run, so the head becomes 0 after it is read.
     */
    private int pollQueue() {
        int first = inputQueue[0];
        inputQueue[inputQueue.length - 1] = 0;
        for (int index = 0; index < inputQueue.length - 1; index++) {
            inputQueue[index] = inputQueue[index + 1];
        }
        return first;
    }

	/**
	 * A jump (4) is dropped if one is already buffered or the player is already in pose 2.
	 */
	private void pushInput(int key) {
		if (key == 4) {
			if (inputQueue[0] == 4 || player.pose == 2) {
				return;
			}
		}
		for (int i = inputQueue.length - 1; i > 0; --i) {
			inputQueue[i] = inputQueue[i - 1];
		}
		inputQueue[0] = key;
	}

	private void clearInputQueue() {
		for (int i = 0; i < inputQueue.length; i++) {
			inputQueue[i] = 0;
		}
	}

	/**
	 * Runs each frame after updateMovementInput. It advances the current pose, then applies
	 * vertical motion, z clamping, knockback, section bounds and scrolling, in that order.
	 */
	private void updatePlayerState() {
		switch (player.pose) {
		case 0:
			player.frame = 0;
			player.vulnerable = true;
			break;
		// Walking moves 14 units along held directions and loops the walk animation.
		case 1:
			player.updateDirection();
			applyDirectionalMove(14);
			if (++player.frame >= poseFrames[0][player.pose].length) {
				player.frame = 0;
			}
			break;
		// Airborne pose: drifts 9 units per frame with held directions, and returns to the pose
		// stored in mode (normally 0) on landing.
		case 2:
			player.updateDirection();
			player.frame = 0;
			if (player.baseY == 0) {
				applyPendingPose((byte) 0);
			} else {
				applyDirectionalMove(9);
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// Pose 6 strikes on every frame after its first; the other attack poses strike only on
			// their strikeFrames frame. There is no break, so attack poses fall through to the
			// frame advance below.
			if ((player.pose == 6 && player.frame > 0)
					|| (player.frame == strikeFrames[player.pose])) {
				playerAttack();
			}
		case 10:
		case 11:
			// While airborne, pose 11 stays pinned to frame 0 until baseY reaches 0.
			if (player.pose == 11 && player.baseY > 0
					&& player.frame > 0) {
				player.frame = 0;
			}
			if (++player.frame >= poseFrames[0][player.pose].length) {
				player.gravityOffset = 0;
				player.updateDirection();
				if (player.pose == 7) {
					setPlayerPose((byte) 2, (byte) 0);
				} else if (player.pose == 6) {
					applyPendingPose((byte) 0);
				} else if (player.pose == 11) {
					// Pose 11 ends only if health remains; at zero health it freezes on its last
					// frame.
					if (player.health > 0) {
						applyPendingPose((byte) 0);
					} else {
						player.frame = (byte) (poseFrames[0][player.pose].length - 1);
					}
				} else {
					applyPendingPose((byte) 0);
				}
				if (player.pose == 11) {
					playerDefeated = true;
				}
				player.vulnerable = true;
			}
			break;
		case 12:
			player.frame = 0;
			if (player.baseY == 0) {
				applyPendingPose((byte) 0);
			}
			break;
		}
		// When velocity is below GRAVITY, or gravityOffset is -125, gravityOffset is also added. For a jump
		// starting at velocity 125, baseY goes 91, 146, 166, then velocity -15 gives 151, then
		// 101, 16, and finally a negative value clamped to 0. With gravityOffset 30, the fall slows to -5
		// per frame.
		if (player.velocityY - GRAVITY < 0 || player.gravityOffset == -125) {
			player.velocityY += -GRAVITY + player.gravityOffset;
		} else {
			player.velocityY -= GRAVITY;
		}
		player.baseY += player.velocityY;
		// Landing resets the extra gravityOffset term so the next fall uses plain gravity.
		if (player.baseY < 0) {
			player.baseY = 0;
			player.gravityOffset = 0;
		}
		if (player.baseZ > TOP_LIMIT) {
			player.baseZ = TOP_LIMIT;
		} else if (player.baseZ < BOTTOM_LIMIT) {
			player.baseZ = BOTTOM_LIMIT;
		}
		// Knockback moves x by pushX and shrinks it by 8 toward zero; 24 moves 24, 16, then 8.
		// Values must be multiples of 8, or pushX alternates sign instead of reaching zero.
		if (player.pushX != 0) {
			int x = clampX(player.baseX + player.pushX);
			resolveOverlap(player, x, player.baseZ);
			player.pushX -= player.pushX > 0 ? 8 : -8;
		}
		// Screens are 240 units wide. The player stays 4 units inside the span from firstScreen
		// to endScreen, and reaching the right edge in stagePhase 2 clears the stage.
		if (player.baseX < level.firstScreen * 240 + 4) {
			player.baseX = level.firstScreen * 240 + 4;
		} else if (player.baseX > level.endScreen * 240 - 4) {
			if (stagePhase == 2) {
				exitReached = true;
			}
			player.baseX = level.endScreen * 240 - 4;
		}
		level.scrollTo(player.baseX);
		// Once the player has walked 48 units in bossPhase 1, the player is stopped, input is
		// cleared and bossPhase advances to 2.
		if (bossPhase == 1 && relativeX(player) >= 48) {
			setPlayerPose((byte) 0, (byte) 0);
			clearInputQueue();
			player.heldDirections = 0;
			bossPhase = 2;
			bossFlashTicks = 3;
		}
	}

	/**
	 * range holds the maximum and minimum forward distance, the maximum z gap, and the maximum
	 * height gap. Direction 64 faces +x. The height test applies only when the actor is lower than
	 * the target.
	 */
	private boolean isHitInRange(Sprite actor, Sprite target, short[] range) {
		if (actor.direction == 64) {
			if (target.baseX - actor.baseX > range[0])
				return false;
			if (target.baseX - actor.baseX < range[1])
				return false;
		} else {
			if (actor.baseX - target.baseX > range[0])
				return false;
			if (actor.baseX - target.baseX < range[1])
				return false;
		}
		if (Math.abs(target.baseZ - actor.baseZ) > range[2])
			return false;
		if (actor.baseY < target.baseY
				&& Math.abs(target.baseY - actor.baseY) > range[3])
			return false;
		return true;
	}

	public void clearPlayerImages() {
		animImages[0] = null;
	}

	/**
	 * Keeps x within the current 240-wide screen with a 4-unit margin; currentScreen 2 gives 484 to
	 * 716.
	 */
	private int clampX(int x) {
		int minX = level.currentScreen * 240 + 4;
		int maxX = level.currentScreen * 240 + 240 - 4;
		if (x < minX) {
			x = minX;
		} else if (x > maxX) {
			x = maxX;
		}
		return x;
	}

	private void pushKeyState(int key) {
		for (int i = recentInputs.length - 1; i > 0; --i) {
			recentInputs[i] = recentInputs[i - 1];
		}
		recentInputs[0] = key;
	}

	/**
	 * A match clears the whole history, so one double tap can trigger only one action.
	 */
	private boolean hasRecentKey(int mask, int from, int to) {
		for (int i = from; i < to; i++) {
			if ((recentInputs[i] & mask) != 0) {
				clearKeyStates();
				return true;
			}
		}
		return false;
	}

	private void clearKeyStates() {
		for (int i = 0; i < recentInputs.length; i++) {
			recentInputs[i] = 0;
		}
	}

	/**
	 * Slots 1–4 take combo damage: upgradeTable times unitStats column 4, divided by 100. For
	 * example, 10 times 50 over 100 removes 5.
	 */
	private void playerAttack() {
		int upgradeIndex = 0;
		byte directHurt = 0;
		boolean[] targets = null;
		if (player.pose == 9) {
			targets = new boolean[5];
		}
		// Targets already hit (not vulnerable) in state 5 or 7 are handled by the else branch:
		// they still take damage and a small push, and their hitMark becomes 1.
		for (int j = 1; j < 5; j++) {
			if (sprites[j] != null && sprites[j].active
					&& sprites[j].vulnerable
					&& isHitInRange(player, sprites[j],
							hitBoxes[0][player.pose - 3])) {
				setRandomTimer(sprites[j], 0, unitStats[sprites[j].kind][sprites[j].gearIndex][7],
						unitStats[sprites[j].kind][sprites[j].gearIndex][12]);
				sprites[j].hitMark = 0;
				switch (player.pose) {
				case 3:
				case 4:
					if (sprites[j].kind == 3 && sprites[j].gearIndex != 0) {
						sprites[j].pushX = player.direction == 64 ? 16
								: -16;
					} else {
						sprites[j].setAction((byte) 4, (byte) -1);
					}
					registerMove((byte) 6);
					break;
				case 5:
					if (sprites[j].kind == 3 && sprites[j].gearIndex != 0) {
						sprites[j].setAction((byte) 4, (byte) -1);
					} else {
						sprites[j].setAction((byte) 5, (byte) -1);
					}
					sprites[j].pushX = player.direction == 64 ? 16 : -16;
					if (player.baseY > 0) {
						registerMove((byte) 5);
					} else {
						registerMove((byte) 4);
					}
					break;
				case 6:
					if (sprites[j].state != 4 && sprites[j].state != 5) {
						sprites[j].pushX = player.direction == 64 ? 32
								: -32;
						if (sprites[j].kind == 3 && sprites[j].gearIndex != 0) {
							sprites[j].setAction((byte) 4, (byte) 0);
						} else {
							sprites[j].setAction((byte) 5, (byte) 0);
						}
					}
					registerMove((byte) 0);
					break;
				case 7:
					sprites[j].setAction((byte) 6, (byte) -1);
					sprites[j].velocityY = 125;
					sprites[j].baseY++;
					registerMove((byte) 1);
					break;
				// The spinning attack fully hits enemies in state 6 and adds spellLevel's bonus to
				// directHurt. Other enemies in range are only marked in targets and resolved after
				// the loop.
				case 9:
					upgradeIndex = 1;
					if (sprites[j].state == 6) {
						sprites[j].setAction((byte) 8, (byte) -1);
						sprites[j].gravityOffset = 30;
						registerMove((byte) 3);
						directHurt = upgradeTable[upgradeIndex][0][spellLevel];
					} else {
						targets[j] = true;
					}
					registerMove((byte) 7);
					break;
				case 8:
					if (sprites[j].state == 6) {
						sprites[j].gravityOffset = -125;
						sprites[j].setAction((byte) 5, (byte) 0);
					} else {
						sprites[j].setAction((byte) 5, (byte) 0);
					}
					registerMove((byte) 2);
					break;
				default:
					break;
				}
				if (player.pose != 9
						|| (player.pose == 9 && sprites[j].state == 6)) {
					if (player.pose != 7) {
						pushHitHistory(sprites[j], player.pose);
					}
					sprites[j].health -= (byte) (directHurt
							+ upgradeTable[upgradeIndex != 0 ? 1 : 0][0][
									upgradeIndex != 0 ? spellLevel : bladeLevel]
									* unitStats[sprites[j].kind][sprites[j].gearIndex][4]
									/ 100);
				}
			} else if (sprites[j] != null && sprites[j].active
					&& (sprites[j].state == 7 || sprites[j].state == 5)
					&& !sprites[j].vulnerable
					&& isHitInRange(player, sprites[j],
							hitBoxes[0][player.pose - 3])) {
				sprites[j].pushX = player.baseX < sprites[j].baseX ? 8
						: -8;

				sprites[j].health -= (byte) (upgradeTable[upgradeIndex != 0 ? 1 : 0][0][
						upgradeIndex != 0 ? spellLevel : bladeLevel]
						* unitStats[sprites[j].kind][sprites[j].gearIndex][4] / 100);
				sprites[j].hitMark = 1;
			}
			// While trainingMode is set, no enemy keeps knockback from this attack.
			if (trainingMode && sprites[j] != null) {
				sprites[j].pushX = 0;
			}
		}
		// Among marked targets, any enemy with a closer marked enemy within 8 z units is dropped
		// and given hitMark -1. So only the nearest enemy in each z lane is hit.
		if (player.pose == 9) {
			final int CHARSIZE_Z = 8;
			for (int j = 1; j < 5; ++j) {
				if (targets[j]) {
					for (int j2 = 1; j2 < 5; ++j2) {
						if (targets[j2]) {
							if (Math.abs(sprites[j2].baseX - player.baseX) < Math
									.abs(sprites[j].baseX - player.baseX)
									&& Math.abs(sprites[j2].baseZ
											- sprites[j].baseZ) < CHARSIZE_Z) {
								targets[j] = false;
								sprites[j].hitMark = -1;
							}
						}
					}
				}
			}
			for (int j = 1; j < 5; ++j) {
				if (targets[j]) {
					sprites[j].setAction((byte) 4, (byte) -1);
					if (player.pose != 7) {
						pushHitHistory(sprites[j], player.pose);
					}
					sprites[j].health -= (byte) (directHurt
							+ upgradeTable[1][0][spellLevel]
									* unitStats[sprites[j].kind][sprites[j].gearIndex][4]
									/ 100);
				}
			}
		}
		// Slots 23–38 lose one hit per strike. Type 7 shows frame 5 and, when emptied, spawns item
		// 8 (if chance(80) passes) or 9 and is removed.
		for (int j = 23; j < 39; j++) {
			if (sprites[j] != null && sprites[j].active
					&& sprites[j].vulnerable
					&& isHitInRange(player, sprites[j],
							hitBoxes[0][player.pose - 3])) {
				sprites[j].health--;
				if (sprites[j].kind == 7) {
					sprites[j].frame = 5;
				}
				if (sprites[j].health <= 0) {
					if (sprites[j].kind == 7) {
						dropPickup(sprites[j], sprites[j].baseX + spriteAnchors[7][0][0] + 4,
								sprites[j].baseY, sprites[j].baseZ, chance((byte) 80) ? (byte) 8
																			  : (byte) 9);
						removeSprite(sprites[j]);
						// Returning here skips the remaining slots for this strike.
						return;
					} else {
						sprites[j].pushX = player.baseX < sprites[j].baseX ? 16
								: -16;
						sprites[j].velocityY = 40;
						sprites[j].baseY = 1;
						// The drop spawns only on the first knockout; state -1 marks it so later
						// hits do not spawn again.
						if (sprites[j].state != -1) {
							dropPickup(sprites[j], sprites[j].baseX + 4, 60, sprites[j].baseZ,
									chance((byte) 80) ? (byte) 8 : (byte) 9);
						}
						sprites[j].state = -1;
						sprites[j].vulnerable = false;
					}
				} else if (sprites[j].kind != 7) {
					sprites[j].pushX = player.baseX < sprites[j].baseX ? 8
							: -8;
					sprites[j].vulnerable = false;
					sprites[j].pose = 3;
				}
			}
		}
	}

	/**
	 * Makes the pose stored in mode current and resets mode to 0.
	 */
	private void applyPendingPose(byte frame) {
		player.frame = frame;
		player.pose = player.mode;
		player.mode = 0;
	}

	/**
	 * Only slots 23–38 other than type 7 block movement. If the player already overlaps a blocker
	 * in x, the player is pushed out 12 along z. Otherwise the player stops 24 away in x. Either
	 * way, the requested move is dropped.
	 */
	private void resolveOverlap(Sprite mover, int newX, int newZ) {
		final int CHARSIZE_X = 24;
		final int CHARSIZE_Z = 12;
		boolean resolved = false;
		for (int j = 23; j < 39; j++) {
			if (sprites[j] != null && sprites[j].kind != 7) {
				if (Math.abs(sprites[j].baseX - newX) < CHARSIZE_X
						&& Math.abs(sprites[j].baseZ - newZ) < CHARSIZE_Z) {
					if (Math.abs(mover.baseX - sprites[j].baseX) < CHARSIZE_X) {
						if (mover.baseZ < sprites[j].baseZ) {
							mover.baseZ = sprites[j].baseZ - CHARSIZE_Z;
						} else {
							mover.baseZ = sprites[j].baseZ + CHARSIZE_Z;
						}
						resolved = true;
					} else {
						if (mover.baseX < sprites[j].baseX) {
							mover.baseX = sprites[j].baseX - CHARSIZE_X;
						} else {
							mover.baseX = sprites[j].baseX + CHARSIZE_X;
						}
						resolved = true;
					}
				}
			}
		}
		if (!resolved) {
			mover.baseX = newX;
			mover.baseZ = newZ;
		}
	}

	/**
	 * An attack with the facing direction among the last 3 keys gives pose 7. Repeated attacks
	 * within 6 keys cycle attackStep 0, 1, 2, which gives poses 3, 4, 5. A direction tapped twice
	 * within 3 keys dashes (pose 6, 24-unit push).
	 */
	private void updateMovementInput() {
		if (player.pose == 1 && player.heldDirections == 0) {
			setPlayerPose((byte) 0, (byte) -1);
		}
		if (player.pose == 1 || player.pose == 0) {
			int input = pollQueue();
			if (input != 0) {
				switch (input) {
				case 1:
					if (hasRecentKey(player.direction, 0, 3)) {
						setPlayerPose((byte) 7, (byte) -1);
					} else {
						if (hasRecentKey(1, 0, 6)) {
							if (++attackStep >= 3) {
								attackStep = 0;
							}
						} else {
							attackStep = 0;
						}
						setPlayerPose((byte) (3 + attackStep), (byte) -1);
						break;
					}
					break;
				case 2:
					setPlayerPose((byte) 9, (byte) -1);
					break;
				case 4:
					if (player.baseY <= 0) {
						setPlayerPose((byte) 2, (byte) -1);
					}
					break;
				case 8:
				case 16:
					setPlayerPose((byte) 1, (byte) -1);
					break;
				case 32:
				case 64:
					player.direction = input;
					if (hasRecentKey(input, 0, 3)) {
						player.pushX = player.direction == 64 ? 24
								: -24;
						setPlayerPose((byte) 6, (byte) -1);
					} else {
						setPlayerPose((byte) 1, (byte) -1);
					}
					break;
				}
			} else {
				if (player.pose == 0 && player.heldDirections != 0) {
					setPlayerPose((byte) 1, (byte) -1);
				}
			}
			// Every frame pushes a value, so the history windows count frames, not presses.
			pushKeyState(input);
		} else {
			pushKeyState(0);
		}
		int queuedInput = peekQueue();
		// During pose 9 on the ground, pressing the opposite direction consumes the key and slides
		// the player 16 units backward.
		if (player.pose == 9
				&& ((queuedInput == 32 && player.direction != 32) || queuedInput == 64
						&& player.direction != 64)) {
			if (player.baseY == 0) {
				pollQueue();
				player.pushX = player.direction != 64 ? 16 : -16;
			}
		}
		// In the air, key 2 gives pose 9 with gravityOffset 30 for a slow fall. Key 1 gives the dive pose
		// 8 when high or already falling: velocity 135 with gravityOffset -125 becomes -25 on the next
		// frame. Otherwise it gives pose 5.
		if (player.pose == 2 && peekQueue() == 2) {
			pollQueue();
			player.gravityOffset = 30;
			setPlayerPose((byte) 9, (byte) -1);
		} else if (player.pose == 2 && peekQueue() == 1) {
			pollQueue();
			if (player.baseY > 130 || player.velocityY < 0) {
				player.velocityY = 135;
				player.gravityOffset = -125;
				setPlayerPose((byte) 8, (byte) -1);
			} else {
				setPlayerPose((byte) 5, (byte) -1);
			}
		}
	}

	/**
	 * Health restarts at 100, and the player faces +x at x 40, z 60.
	 */
	private void resetPlayer() {
		player.setFrames((byte) 0, animImages[0], icons[3]);
		player.setBase(40, 0, 60);
		player.velocityY = 0;
		player.pushX = 0;
		player.hitMark = -1;
		player.direction = 64;
		player.setPose((byte) 0, (byte) 0);
		player.active = true;
		player.vulnerable = true;
		player.health = 100; // health
		player.uniqueId = -1;
		playerDefeated = false;
	}

	/**
	 * Input is ignored in bossPhase 2 to 5 and in stagePhase 8. Directions both set a held bit and are
	 * buffered.
	 */
	private void triggerAction(int action) {
		if (bossPhase >= 2 && bossPhase <= 5 || stagePhase == 8)
			return;
		switch (action) {
		case 1:
		case 2:
		case 4:
			pushInput(action);
			break;
		case 8:
		case 16:
		case 32:
		case 64:
		case 128:
			setHeldFlag(action);
			pushInput(action);
			break;
		}
	}

	/**
	 * Releasing 128 clears every held bit.
	 */
	private void releaseAction(int action) {
		switch (action) {
		case 8:
		case 16:
		case 32:
		case 64:
			if ((player.heldDirections & action) != 0)
				player.heldDirections ^= action;
			break;
		case 128:
			player.heldDirections = 0;
			break;
		}
	}

	public void reloadPlayerImages() {
		loadCharacterImages(0);
		player.setFrames((byte) 0, animImages[0], icons[3]);
	}

	// Held direction bits: 0x40/0x20 move along x, 0x8/0x10 along z
	private void applyDirectionalMove(int dist) {
		int factor = 1;
		int newX = player.baseX;
		int newZ = player.baseZ;
		if ((player.heldDirections & 0x40) != 0) {
			newX = player.baseX + dist;
			factor = 2;
		} else if ((player.heldDirections & 0x20) != 0) {
			newX = player.baseX - dist;
			factor = 2;
		}
		if ((player.heldDirections & 0x8) != 0) {
			newZ = player.baseZ - dist / factor;
		} else if ((player.heldDirections & 0x10) != 0) {
			newZ = player.baseZ + dist / factor;
		}
		resolveOverlap(player, newX, newZ);
	}

	/**
	 * While hasFlag(2) holds, health drops by 1 every fourth frame; at 0 the player is forced into
	 * pose 11.
	 */
	private void updatePlayer() {
		if (hasFlag((byte) 2) && frameCounter % 4 == 0) {
			player.health -= 1;
		}
		if (player.health <= 0 && player.pose != 11) {
			player.setPose((byte) 11, (byte) -1);
		}
		updateMovementInput();
		updatePlayerState();
		decayGauge();
	}

	/**
	 * Entering pose 2 from poses 0, 1 or 7 starts a jump at velocity 125. baseY is raised to 1 so
	 * the landing check does not end the jump at once. Walking into walking keeps the current
	 * frame so the cycle is not restarted.
	 */
	private void setPlayerPose(byte pose, byte frame) {
		player.mode = pose;
		switch (player.pose) {
		case 0:
		case 1:
		case 7:
			if (player.mode == 2) {
				player.velocityY = 125;
				player.baseY++;
			}
			break;
		}
		if (player.pose == 1 && player.mode == 1) {
			applyPendingPose(player.frame);
		} else
			applyPendingPose(frame);
	}

	/**
	 * Damage comes from unitStats column 3 and also lowers healthRating, floored at 0; no damage is
	 * taken in stagePhase 3.
	 */
	private void handleHit(Sprite npc) {
		pushHitSpark(player.baseX - level.currentScreen * 240,
				(player.baseY / -2) + player.baseZ
						- hitHeights[0][0]);
		if (!debug || !keysDown[2]) {
			if (stagePhase != 3) {
				player.health -= unitStats[npc.kind][npc.gearIndex][3];
				healthRating -= unitStats[npc.kind][npc.gearIndex][3];
				if (healthRating < 0) {
					healthRating = 0;
				}
				if (player.health <= 0) {
					player.health = 0;
				}
			}
		}
		player.pushX = 0;

		// The reaction depends on the enemy's state: 11 pushes 32 units away, 16 lifts the player
		// into pose 12 with velocity 125, and 17 knocks down with gravityOffset -125.
		if (npc.state == 11) {
			player.pushX = npc.direction == 64 ? 32 : -32;
			if (npc.kind == 3 && npc.gearIndex < 2) {
				player.setPose((byte) 10, (byte) 0);
			} else {
				player.setPose((byte) 11, (byte) 0);
			}
		} else if (npc.state == 16) {
			player.setPose((byte) 12, (byte) 0);
			player.velocityY = 125;
			player.baseY++;
		} else if (npc.state == 17) {
			player.setPose((byte) 11, (byte) 0);
			player.gravityOffset = -125;
		} else {
			player.setPose((byte) 10, (byte) 0);
		}
		player.vulnerable = false;
		vibratePending = true;
		styleGauge = 0;
		comboActive = false;
	}

	/**
	 * Pressing a direction clears its opposite so at most one x bit and one z bit are held; this
	 * does nothing in pose 11.
	 */
	private void setHeldFlag(int flag) {
		if (player.pose == 11)
			return;
		if (flag == 128) {
			player.heldDirections = 0;
			return;
		}
		if (flag == 32) {
			if ((player.heldDirections & 0x40) != 0)
				player.heldDirections ^= 0x40;
		} else if (flag == 64) {
			if ((player.heldDirections & 0x20) != 0)
				player.heldDirections ^= 0x20;
		} else if (flag == 8) {
			if ((player.heldDirections & 0x10) != 0)
				player.heldDirections ^= 0x10;
		} else if (flag == 16) {
			if ((player.heldDirections & 0x8) != 0)
				player.heldDirections ^= 0x8;
		}
		if ((player.heldDirections & flag) == 0) {
			player.heldDirections |= flag;
		}
	}

   private void updateState() {
      // Handled before the stagePhase checks, so the level advance and mode 1 happen before this
      // tick's countdown logic runs.
      if (this.exitReached) {
         this.exitReached = false;
         this.level.advance();
         this.setStagePhase((byte)1);
      }

      // Steps 0, 3, 4 and 7 each count phaseTimer down and switch mode at zero; only step 0 returns
      // early, so the others keep updating sprites during the countdown.
      if (this.stagePhase == 0) {
         --this.phaseTimer;
         if (this.phaseTimer <= 0) {
            this.setStagePhase((byte)1);
         }
         return;
      } else if (this.stagePhase == 3) {
         --this.phaseTimer;
         if (this.phaseTimer <= 0) {
            this.setStagePhase((byte)5);
         }
      } else if (this.stagePhase == 4) {
         --this.phaseTimer;
         if (this.phaseTimer <= 0) {
            this.setStagePhase((byte)6);
         }
      } else if (this.stagePhase == 7) {
         --this.phaseTimer;
         if (this.phaseTimer <= 0) {
            this.setMenuText(this.strings[117], 162);
            this.setStagePhase((byte)8);
            this.setSoftKeyLabels(1, 13);
         }
      } else if (this.stagePhase == 5) {
         this.resetGame();
         this.music.stopPlayback();
         if (this.trainingMode) {
            this.setState((byte)33);
         } else {
            this.finishStage();
            this.saveAndSetState((byte)15);
         }
         return;
      } else if (this.stagePhase == 6) {
         this.resetGame();
         this.music.stopPlayback();
         this.setState((byte)26);
         return;
      } else {
         this.checkStateTransitions();
      }

      // timeLeft drops by one every 8 frames while flag 1 is set and is clamped at 0; for example
      // timeLeft 10 empties after 80 frames.
      if (this.hasFlag((byte)1) && this.frameCounter % 8 == 0) {
         --this.timeLeft;
         if (this.timeLeft < 0) {
            this.timeLeft = 0;
         }
      }

      this.updatePlayer();
      this.spawnEnemy();
      this.reassignLanes();

      // Slots 1 to 4 go to updateAi, 6 to 21 to updateCollectible and 23 to 38 to updateItem; slots 0,
      // 5, 22 and 39 are never visited here, and only sprites whose active field is true are passed
      // on.
      int index;
      for(index = 1; index < 5; ++index) {
         if (this.sprites[index] != null && this.sprites[index].active) {
            this.updateAi(this.sprites[index]);
         }
      }

      for(index = 6; index < 22; ++index) {
         if (this.sprites[index] != null && this.sprites[index].active) {
            this.updateCollectible(this.sprites[index]);
         }
      }

      for(index = 23; index < 39; ++index) {
         if (this.sprites[index] != null && this.sprites[index].active) {
            this.updateItem(this.sprites[index]);
         }
      }

   }

   /**
    * Shifts rows down so the oldest (row 3) is dropped, then stores the new entry in row 0 with 2
    * in its third field.
    */
   private void pushHitSpark(int x, int y) {
      for(int row = this.hitSparks.length - 1; row > 0; --row) {
         this.hitSparks[row][0] = this.hitSparks[row - 1][0];
         this.hitSparks[row][1] = this.hitSparks[row - 1][1];
         this.hitSparks[row][2] = this.hitSparks[row - 1][2];
      }

      this.hitSparks[0][0] = x;
      this.hitSparks[0][1] = y;
      this.hitSparks[0][2] = 2;
   }

   /**
    * imagesLoaded is set only when all four images load, because an exception skips the
    * assignment.
    */
   private void loadTitleImages() {
      try {
         introLogoImage = Image.createImage("/capcom_logo.png");
         bannerImage = Image.createImage("/bar.png");
         logoImage = Image.createImage("/tl_dante.png");
         logoTextImage = Image.createImage("/tl_txt.png");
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
               paletted = this.fontRenderer.loadPaletteData("/d0.png", "/vergil.plt");
            } else if (frame == 0 && character == 2) {
               paletted = this.fontRenderer.loadPaletteData("/p0.png", "/lust.plt");
            }

            // Character 6 always uses fixed -255 offsets whatever stageConfig[10] holds, and frame 3 of
            // character 5 is loaded untinted from a fixed file.
            if (character == 6) {
               animImages[character][frame] = this.fontRenderer.loadImage("/" + imagePrefixes[character] + frame + ".png", -255, -255, -255, true);
            } else if (frame == 3 && character == 5) {
               animImages[character][frame] = Image.createImage("/d3.png");
            } else if (this.stageConfig != null && this.stageConfig[10] != 0) {
               if (paletted != null) {
                  animImages[character][frame] = this.fontRenderer.tintImage(paletted, this.tintTable[this.stageConfig[10]][0], this.tintTable[this.stageConfig[10]][1], this.tintTable[this.stageConfig[10]][2], this.tintTable[this.stageConfig[10]][3] == 1);
               } else {
                  animImages[character][frame] = this.fontRenderer.loadImage("/" + imagePrefixes[character] + frame + ".png", this.tintTable[this.stageConfig[10]][0], this.tintTable[this.stageConfig[10]][1], this.tintTable[this.stageConfig[10]][2], this.tintTable[this.stageConfig[10]][3] == 1);
               }
            } else if (paletted != null) {
               animImages[character][frame] = Image.createImage(paletted, 0, paletted.length);
            } else {
               animImages[character][frame] = Image.createImage("/" + imagePrefixes[character] + frame + ".png");
            }
         }
      } catch (Exception e) {
      }

   }

   private void loadHudImages() {
      try {
         // A fresh 13-slot array is made on each call, so images h0 to h12 are reloaded every
         // time.
         hudImages = new Image[13];

         for(int index = 0; index < 13; ++index) {
            hudImages[index] = Image.createImage("/h" + index + ".png");
         }
      } catch (Exception e) {
      }

   }

   private void loadIconImages() {
      try {
         icons = new Image[12];

         for(int index = 0; index < 12; ++index) {
            if (this.stageConfig != null && this.stageConfig[10] != 0) {
               icons[index] = this.fontRenderer.loadImage("/ig" + index + ".png", this.tintTable[this.stageConfig[10]][0], this.tintTable[this.stageConfig[10]][1], this.tintTable[this.stageConfig[10]][2], this.tintTable[this.stageConfig[10]][3] == 1);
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
      byte[][] rows = null;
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
         gridImage = Image.createImage("/mm.png");
         powerUpIcons[0] = Image.createImage("/wi_r.png");
         powerUpIcons[1] = Image.createImage("/wi_e.png");
         powerUpIcons[2] = Image.createImage("/ig0.png");
         if (logoImage == null) {
            logoImage = Image.createImage("/tl_dante.png");
         }

         if (logoTextImage == null) {
            logoTextImage = Image.createImage("/tl_txt.png");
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
         this.stageConfig = new byte[11];
         stream.read(this.stageConfig, 0, this.stageConfig.length);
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
         // roomData unchanged.
         byte length = (byte)stream.read();
         this.roomData = new byte[2 + length];
         this.roomData[0] = header;
         this.roomData[1] = length;
         stream.read(this.roomData, 2, length);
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
         if (this.stageConfig != null && this.stageConfig[10] != 0) {
            this.level.tileset = this.fontRenderer.loadImage("/ts" + tileSet + ".png", this.tintTable[this.stageConfig[10]][0], this.tintTable[this.stageConfig[10]][1], this.tintTable[this.stageConfig[10]][2], this.tintTable[this.stageConfig[10]][3] == 1);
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
      short[][][] table = null;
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
         result = null;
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
      byte[][] table = null;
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
         result = null;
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
      byte[][][][] table = null;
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
         result = null;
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
    * Slots are matched by uniqueId value rather than by reference, so every one of the 40 slots
    * sharing that value is cleared, not just this sprite's slot.
    */
   private void removeSprite(Sprite sprite) {
      for(int index = 0; index < 40; ++index) {
         if (this.sprites[index] != null && sprite.uniqueId == this.sprites[index].uniqueId) {
            this.sprites[index] = null;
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
         if (keyCode == this.keyBindings[action][0] || keyCode == this.keyBindings[action][1]) {
            ++handled;
            this.keyMapChanged = true;
            this.keyBindings[action][1] = 999999;
            this.keyBindings[action][0] = keyCode;
         }

         if (handled == 0) {
            if (this.isKeyAlreadyBound(keyCode)) {
               handled = 0;
               this.setState((byte)18);
            } else {
               ++handled;
               this.keyMapChanged = true;
               this.keyBindings[action][1] = this.keyBindings[action][0];
               this.keyBindings[action][0] = keyCode;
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
      this.keyBindings[4][0] = 35;
      this.keyBindings[5][0] = 57;
      this.keyBindings[6][0] = 48;
      this.keyBindings[0][0] = -1;
      this.keyBindings[1][0] = -2;
      this.keyBindings[2][0] = -3;
      this.keyBindings[3][0] = -4;
      this.keyBindings[4][1] = -5;
      this.keyBindings[5][1] = 55;
      this.keyBindings[6][1] = 42;
      this.keyBindings[0][1] = 50;
      this.keyBindings[1][1] = 56;
      this.keyBindings[2][1] = 52;
      this.keyBindings[3][1] = 54;
      this.keyBindings[4][2] = 1;
      this.keyBindings[5][2] = 2;
      this.keyBindings[6][2] = 4;
      this.keyBindings[0][2] = 8;
      this.keyBindings[1][2] = 16;
      this.keyBindings[2][2] = 32;
      this.keyBindings[3][2] = 64;
   }

   /**
    * Returns at the first action holding the key and, as a side effect, sets the menu text naming
    * the key and strings[85 + action].
    */
   private boolean isKeyAlreadyBound(int keyCode) {
      for(int action = 0; action < this.keyBindings.length; ++action) {
         if (this.keyBindings[action][0] == keyCode || this.keyBindings[action][1] == keyCode) {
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
      if (this.screen == 40 && this.pressedCount < 12) {
         this.pressedKeys[this.pressedCount++] = keyCode;
      }

      this.lastKeyCode = keyCode;
   }

   protected void keyReleased(int keyCode) {
      if (this.screen == 40 && this.releasedCount < 12) {
         this.releasedKeys[this.releasedCount++] = keyCode;
      }

   }

   /**
    * Each buffered press fires the first matching action only, because of the break; the counters
    * are reset afterwards so each event is handled once.
    */
   private void processKeyBuffer() {
      int index;
      for(index = 0; index < this.pressedCount; ++index) {
         for(int action = 0; action < 7; ++action) {
            if (this.pressedKeys[index] == this.keyBindings[action][0] || this.pressedKeys[index] == this.keyBindings[action][1]) {
               this.triggerAction(this.keyBindings[action][2]);
               break;
            }
         }
      }

      this.pressedCount = 0;

      // Only the four direction actions react to key release
      for(index = 0; index < this.releasedCount; ++index) {
         for(int action = 0; action <= 3; ++action) {
            if (this.releasedKeys[index] == this.keyBindings[action][0] || this.releasedKeys[index] == this.keyBindings[action][1]) {
               this.releaseAction(this.keyBindings[action][2]);
               break;
            }
         }
      }

      this.releasedCount = 0;
   }

   private void loadBackdropImage() {
      try {
         // The image name's number comes from nextRandom(4).
         backdropImage = Image.createImage("/b" + nextRandom(4) + ".png");
      } catch (Exception e) {
      }

   }

   /**
    * Conditions are tested in order and the first match wins, so with stageConfig[5] equal to 4 and
    * timeLeft 0 mode 3 is chosen before mode 4.
    */
   private void checkStateTransitions() {
      if (this.lessonCleared && this.trainingMode) {
         this.lessonCleared = false;
         this.setStagePhase((byte)7);
         this.phaseTimer = 16;
      } else if (this.stageConfig[5] == 4 && this.timeLeft <= 0) {
         this.phaseTimer = 16;
         this.setStagePhase((byte)3);
      } else if (!this.trainingMode && this.playerDefeated || this.timeLeft <= 0) {
         this.phaseTimer = 16;
         this.setStagePhase((byte)4);
      } else if (!this.trainingMode && this.goalLeft <= 0) {
         this.phaseTimer = 16;
         this.setStagePhase((byte)3);
      } else if (!this.trainingMode && this.noSpawnsLeft() && this.enemyCount == 0) {
         if (this.level.endScreen == this.level.totalScreens) {
            if (this.stageConfig[5] != 2) {
               this.phaseTimer = 16;
               this.setStagePhase((byte)3);
            }
         } else {
            this.setStagePhase((byte)2);
         }
      }

   }

   /**
    * lessonIndex chooses the goal: case 0 needs move 4, cases 1 to 4 need move lessonIndex - 1,
    * and case 5 needs a rank of at least 4. The lessonCleared flag set here becomes mode 7 in
    * checkStateTransitions only while trainingMode is set.
    */
   private void checkLessonGoal(int move, int rank) {
      switch(this.lessonIndex) {
      case 0:
         if (move == 4) {
            this.lessonCleared = true;
         }
         break;
      case 1:
         if (move == 0) {
            this.lessonCleared = true;
         }
         break;
      case 2:
         if (move == 1) {
            this.lessonCleared = true;
         }
         break;
      case 3:
         if (move == 2) {
            this.lessonCleared = true;
         }
         break;
      case 4:
         if (move == 3) {
            this.lessonCleared = true;
         }
         break;
      case 5:
         if (rank >= 4) {
            this.lessonCleared = true;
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
      this.clearStageSprites();
      this.clearInputQueue();
      this.clearKeyStates();
      this.clearMoveHistory();
      this.clearPlayerImages();
      this.clearEnemyImages();
      this.releaseIconImages();
      this.styleGauge = 0;
      this.comboActive = false;
      this.bossPhase = 0;
      this.bossFlashTicks = 0;
      System.gc();
      this.loadMenuImages();
   }

    /**
     * Nulls every sprite slot except 0, 5, 22 and any from 39 up, so those survive a reset. It
     * then zeroes the enemy count and the spawn bookkeeping.
     */
    private void clearStageSprites() {
        for (int i = 1; i < 5; i++) {
            if (sprites[i] != null) {
                sprites[i] = null;
            }
        }
        for (int i = 6; i < 22; i++) {
            if (sprites[i] != null) {
                sprites[i] = null;
            }
        }
        for (int i = 23; i < 39; i++) {
            if (sprites[i] != null) {
                sprites[i] = null;
            }
        }
        enemyCount = 0;
        blocked[0][0] = false;
        blocked[0][1] = false;
        blocked[1][0] = false;
        blocked[1][1] = false;
        lanesHeld = 0;
    }

    private void releaseIconImages() {
        // icons must hold at least 12 entries, or this throws.
        for (int i = 0; i < 12; i++) {
            icons[i] = null;
        }
    }

    /**
     * Walks the spawn tables of screens firstScreen up to endScreen-1. Any slot whose remaining
     * count at index 1 is nonzero means spawns are pending; null slots are ignored.
     */
    private boolean noSpawnsLeft() {
        for (int screenIndex = level.firstScreen; screenIndex < level.endScreen; screenIndex++) {
            for (byte slot = 0; slot < 6; slot++) {
                if (level.spawnTable[screenIndex][slot] != null && level.spawnTable[screenIndex][slot][1] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private void finishStage() {
        hasSavedGame = true;
        // Worked example: rating 100 gives 100*6/100 = 6, and rating 40 gives 2; integer division
        // truncates.
        healthRank = (byte) Math.max(healthRating * 6 / 100, 0);
        bestGaugeRank = (byte) Math.max(bestGaugeRank - 1, 0);
        // Example: rating 100 and bestGaugeRank 3 give a bonus of 2 after the decrement, so the rank
        // is (2+6)/2 = 4. The clamp below keeps any result in 0 to 6.
        stageRank = (byte) ((bestGaugeRank + healthRank) / 2);
        stageRank = stageRank > 6 ? (byte) 6 : stageRank < 0 ? (byte) 0 : stageRank;
        // stage results hold the rank plus 2
        if (cellMap[stageIndex] < stageRank + 2) {
            cellMap[stageIndex] = (byte) (stageRank + 2);
        }
        // Runs after the result is stored because updateUnlocks reads cellMap. The caller
        // then opens screen 15, the results screen drawn by drawStageResultsScreen.
        computeNextStages(stageIndex);
        updateUnlocks();
    }

    private void computeAverageRank() {
        int total = 0;
        for (int k = 0; k < cellMap.length; k++) {
            // Every entry counts, so an unplayed 0 adds -2 and a locked 9 adds 7; the division
            // then truncates toward zero.
            total += cellMap[k] - 2;
        }
        averageRank = (byte) (total / cellMap.length);
    }

    private boolean hasFlag(byte flag) {
        // stageConfig[7] is a bitmask. Bit 1 enables the countdown timer, bit 2 gives the health
        // bar its pulsing colours, and bit 4 takes starting health from stageConfig[9].
        return (stageConfig[7] & flag) != 0;
    }

    public void loadEnemyImages(int mask) {
        // Each set bit loads one frame set and each clear bit drops it. Bit 0x10 maps to slot 6
        // and bit 0x20 to slot 5. For example, mask 0x13 loads slots 1, 2 and 6 and nulls 3, 4 and
        // 5.
        if ((mask & 1) != 0) {
            loadCharacterImages(1);
        } else {
            animImages[1] = null;
        }
        if ((mask & 2) != 0) {
            loadCharacterImages(2);
        } else {
            animImages[2] = null;
        }
        if ((mask & 4) != 0) {
            loadCharacterImages(3);
        } else {
            animImages[3] = null;
        }
        if ((mask & 8) != 0) {
            loadCharacterImages(4);
        } else {
            animImages[4] = null;
        }
        if ((mask & 0x10) != 0) {
            loadCharacterImages(6);
        } else {
            animImages[6] = null;
        }
        if ((mask & 0x20) != 0) {
            loadCharacterImages(5);
        } else {
            animImages[5] = null;
        }
    }

    private void loadStageData(int stage) {
        loadBlockData("rooms", stageConfig[0]);
        // Example: stageConfig[1] of 3 reads the resource named i3. Sprites are attached before
        // reset so the reset sees them.
        level.load(readByteRows("i" + stageConfig[1]));
        level.attachSprites(sprites);
        level.reset();
        loadTileSet(roomData[0]);
    }

    private void updateUnlocks() {
        int allCleared = 1;
        // Checks stages 0 to 34 only; a value outside 2 to 8 means not cleared.
        for (int k = 0; k < 35; k++) {
            if (cellMap[k] < 2 || cellMap[k] > 8) {
                allCleared = 0;
            }
        }
        // Only one branch runs per call. The deepest cleared pair of stages decides the group: 28
        // or 29, then 30 or 31, then 32 or 33. Group 4 and allStagesCleared need all of 0 to 34
        // cleared, and allStagesCleared also needs index 35.
        if (allCleared != 0) {
            unlockGroup(4);
            if (cellMap[35] >= 2 && cellMap[35] <= 8) {
                allStagesCleared = true;
            }
        } else if (cellMap[32] >= 2 && cellMap[32] <= 8 || cellMap[33] >= 2 && cellMap[33] <= 8) {
            unlockGroup(3);
        } else if (cellMap[30] >= 2 && cellMap[30] <= 8 || cellMap[31] >= 2 && cellMap[31] <= 8) {
            unlockGroup(2);
        } else if (cellMap[28] >= 2 && cellMap[28] <= 8 || cellMap[29] >= 2 && cellMap[29] <= 8) {
            unlockGroup(1);
        } else {
            unlockGroup(0);
        }
    }

    // stages form a triangle; the two stages below the given one come next
    private void computeNextStages(int stage) {
        // row ends as the 1-based triangle row holding the stage, found by adding row sizes 1, 2,
        // 3 and so on until the total passes it. Example: stage 4 reaches totals 1, 3 and 6, so
        // row is 3 and the next stages are 7 and 8. Stage 35 gives 43 and 44, which both become 0.
        int row = 0;
        int total = 0;
        int step = 1;
        while (total <= stage) {
            row++;
            total += step;
            step++;
        }
        nextStages[0] = (byte) (stage + row);
        nextStages[1] = (byte) (stage + row + 1);
        if (nextStages[0] > 35) {
            nextStages[0] = 0;
        }
        if (nextStages[1] > 35) {
            nextStages[1] = 0;
        }
    }

    // a result of 9 marks a locked stage
    private void unlockGroup(int group) {
        // The lists hold 1-based stage numbers, hence the -1 when indexing. Only entries still at
        // 9 change; cleared or already open stages keep their value. group must be 0 to 4.
        byte[][] groups = {{1, 2, 4, 7, 11, 16, 22, 29, 30}, {3, 5, 8, 9, 12, 13, 17, 18, 23, 24, 31, 32},
                {6, 10, 14, 19, 20, 25, 26, 33, 34}, {15, 21, 27, 28, 35}, {36}};
        for (int k = 0; k < groups[group].length; k++) {
            if (cellMap[groups[group][k] - 1] == 9) {
                cellMap[groups[group][k] - 1] = 0;
            }
        }
    }

    /**
     * Steps run in order 0 to 6. Step 0 frees menu artwork before step 1 loads the stage. Step 4
     * may set the character's health, and step 5 may spawn an enemy into the slots set up earlier.
     */
    private void runLoadStep(int step) {
        switch (step) {
            case 0:
                spawnDelay = 6;
                bestGaugeRank = 0;
                gridImage = null;
                powerUpIcons[0] = null;
                powerUpIcons[1] = null;
                powerUpIcons[2] = null;
                backdropImage = null;
                logoImage = null;
                logoTextImage = null;
                healthRating = 100;
                allClearedAtStart = allStagesCleared;
                // Requests collection right after dropping the menu image references so that
                // memory can be reused by the stage load.
                System.gc();
                break;
            case 1:
                loadStageData(stageIndex);
                break;
            case 2:
                level.initScreen((byte) 0);
                break;
            case 3:
                loadIconImages();
                break;
            case 4:
                reloadPlayerImages();
                resetPlayer();
                if (hasFlag((byte) 4)) {
                    player.health = stageConfig[9];
                }
                break;
            case 5:
                {
                    int flags = level.loadFlags();
                    loadEnemyImages(flags);
                    // Bit 0x10 sets bossPhase to 1, which stops spawnEnemy. Bit 0x20 zeroes
                    // spawnDelay so the pre-decrement in spawnEnemy reaches -1 and an enemy spawns
                    // at once.
                    if ((flags & 0x10) != 0) {
                        bossPhase = 1;
                    } else {
                        bossPhase = 0;
                    }
                    bossSprite = null;
                    if ((flags & 0x20) != 0) {
                        spawnDelay = 0;
                        spawnEnemy();
                    }
                    break;
                }
            case 6:
                if (hasFlag((byte) 1)) {
                    // Example: stageConfig[8] of 12 gives 120 seconds, shown as 2:00.
                    timeLeft = stageConfig[8] * 10;
                } else {
                    timeLeft = 1;
                }
                // Goal type 3 counts down directly. Goal type 1 is scaled by ten because
                // collectItem subtracts coin values from it. Every other type starts at 1.
                if (stageConfig[5] == 3) {
                    goalLeft = stageConfig[6];
                } else if (stageConfig[5] == 1) {
                    goalLeft = stageConfig[6] * 10;
                } else {
                    goalLeft = 1;
                }
                phaseTimer = 12;
                setStagePhase((byte) 0);
                music.resumeTrack = -1;
                break;
            default:
                break;
        }
    }

    private void setStagePhase(byte phase) {
        this.stagePhase = phase;
    }

    public void spawnEnemy() {
        if (bossPhase != 1 && bossPhase != 2) {
            // The delay is decremented only when the enemy count is below the limit in
            // stageConfig[3], because && short-circuits.
            if (enemyCount < stageConfig[3] && --spawnDelay <= 0) {
                byte[][] spawns = level.currentSpawns();
                byte[] available = new byte[6];
                byte count = 0;
                // Gathers slots that have a table and a nonzero remaining count, so the random
                // pick chooses only among live ones.
                for (byte slot = 0; slot < 6; slot++) {
                    if (spawns[slot] != null && spawns[slot][1] != 0) {
                        available[count++] = slot;
                    }
                }
                if (count > 0) {
                    byte slot = available[nextRandom(count)];
                    // Low 4 bits are the column and the rest is the row, in 15-unit cells with
                    // each screen 240 units wide. Example: cell 37 is column 5 and row 2, so x =
                    // 75 + screen*240 and z = (2-8)*15 = -90.
                    int cell = spawns[slot][2] & 0xff;
                    int x = cell % 16 * 15 + level.currentScreen * 240;
                    int z = (cell / 16 - 8) * 15;
                    int y = 0;
                    // If slots 1 to 4 are all taken, nothing spawns and spawnDelay stays at or
                    // below zero, so the next call tries again.
                    for (int index = 1; index < 5; index++) {
                        if (sprites[index] == null) {
                            if (spawns[slot][0] != 4 && spawns[slot][0] != 5) {
                                y = 350;
                            }
                            if (spawns[slot][0] == 6) {
                                // Type 6 is created at the character and then walks to the spawn x
                                // at ground level with the character's z and facing; it also sets
                                // bossPhase to 4.
                                sprites[index] = spawnUnit(spawns[slot][0], spawns[slot][3], player.baseX, player.baseY, player.baseZ - 1, (byte) 13);
                                sprites[index].setTarget(x, 0, player.baseZ);
                                sprites[index].direction = player.direction;
                                bossPhase = 4;
                                bossSprite = sprites[index];
                            } else {
                                sprites[index] = spawnUnit(spawns[slot][0], spawns[slot][3], x, y, z, (byte) 13);
                            }
                            if (spawns[slot][0] == 5) {
                                setRandomTimer(sprites[index], 0, 8, 9);
                                bossSprite = sprites[index];
                            }
                            // Spends one spawn from the slot; the next delay is nextRandom(16) plus 4
                            // calls.
                            spawns[slot][1]--;
                            nextSpawnDelay = nextRandom(16) + 4;
                            spawnDelay = nextSpawnDelay;
                            return;
                        }
                    }
                }
            }
            return;
        }
    }

    private void updateItem(Sprite item) {
        // Type 7 items are never moved. Type 18 homes toward a point 90 above the character and is
        // removed once moveTowardPoint returns true.
        if (item.kind == 7) {
            return;
        }
        if (item.kind == 18) {
            if (moveTowardPoint(item, player.baseX, player.baseY + 90, player.baseZ, 20, 44)) {
                removeSprite(item);
            }
            return;
        }
        if (item.speedX != 0) {
            item.baseX += item.speedX;
            // Horizontal speed shrinks by 8 each tick toward zero.
            item.speedX -= item.speedX > 0 ? 8 : -8;
        }
        if (--item.lifeTime <= 0) {
            item.expired = true;
        }
        // Gravity takes 35 from vertical speed every tick; landing clamps y to 0 and clears
        // bounce.
        item.speedY -= GRAVITY;
        if ((item.baseY += item.speedY) < 0) {
            item.baseY = 0;
            item.bounce = 0;
        }
        // Items in state -1 are removed once they have sat on the floor for more than 3 ticks.
        if (item.state == -1 && item.baseY == 0 && ++item.ticks > 3) {
            removeSprite(item);
            return;
        }
        // Keeps x 4 units inside the level, which is roomData[1] screens of 240 units; with 3
        // screens the maximum is 716.
        if (item.baseX < 4) {
            item.baseX = 4;
            item.speedX = 0;
        } else if (item.baseX > roomData[1] * 240 - 4) {
            item.baseX = roomData[1] * 240 - 4;
            item.speedX = 0;
        }
    }

    /**
     * A box test on all three axes with inclusive bounds. The y target is raised by offsetY, and a
     * negative offsetY means no raise.
     */
    private boolean isNear(Sprite sprite, Sprite other, int range, int offsetY) {
        int y;
        if (offsetY < 0) {
            y = other.baseY;
        } else {
            y = other.baseY + offsetY;
        }
        if (Math.abs(sprite.baseX - other.baseX) <= range && Math.abs(sprite.baseY - y) <= range && Math.abs(sprite.baseZ - other.baseZ) <= range) {
            return true;
        }
        return false;
    }

    private void updateCollectible(Sprite item) {
        // A nonzero lifeTime means the item is active. Within 16 units of a point 60 above the
        // character it is collected. Type 19 always starts chasing, while type 8 starts chasing
        // within 64 units and other types within 36.
        if (item.lifeTime != 0) {
            if (isNear(item, player, 16, 60)) {
                collectItem(item);
            } else if (item.kind == 19 || isNear(item, player, item.kind != 8 ? 36 : 64, 60)) {
                item.chaseState = 0;
            }
            if (item.chaseState != -1) {
                moveTowardPoint(item, player.baseX, player.baseY + 60, player.baseZ, 0, item.kind != 19 ? 24 : 12);
            }
        }
        // An item with lifeTime 0 waits more than 8 ticks for type 19, or more than 4 otherwise,
        // before it becomes active.
        if (item.lifeTime == 0 && ++item.ticks > (item.kind == 19 ? 8 : 4)) {
            item.lifeTime = 1;
        }
    }

    private void collectItem(Sprite item) {
        // Type 8 adds to the score, which is capped at 9999, and lowers a type-1 goal without
        // going below zero. Type 9 heals up to 100. Any other type clears the goal outright.
        if (item.kind == 8) {
            score += item.value;
            if (score > 9999) {
                score = 9999;
            }
            if (stageConfig[5] == 1 && (goalLeft -= item.value) < 0) {
                goalLeft = 0;
            }
        } else if (item.kind == 9) {
            if (player.health + item.value < 100) {
                player.health += item.value;
            } else {
                player.health = 100;
            }
        } else {
            goalLeft = 0;
        }
        removeSprite(item);
    }

    public void paint(Graphics graphics) {
        // Fetched on every paint because it wraps the Graphics passed in for this call.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (!imagesLoaded) {
            drawBlackScreen(graphics);
            return;
        }
        switch (screen) {
            case 1:
                drawIntro(graphics);
                break;
            case 2:
                drawLanguageScreen(graphics);
                break;
            case 3:
                drawBootLoadingScreen(graphics, loadStep);
                break;
            case 4:
            case 20:
                paintMainMenu(graphics);
                break;
            case 5:
                drawStageSelectScreen(graphics);
                break;
            case 6:
                drawTextPage(graphics, strings[21], textLines);
                break;
            case 7:
            case 8:
            case 32:
            case 33:
                drawBriefingScreen(graphics);
                break;
            case 9:
                drawReadyScreen(graphics);
                break;
            case 10:
            case 11:
            case 12:
                drawPowerUpScreen(graphics);
                break;
            case 13:
                paintOptions(graphics);
                break;
            case 14:
                drawTextPage(graphics, strings[25], textLines);
                break;
            case 15:
                drawStageResultsScreen(graphics);
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                drawControlsScreen(graphics);
                break;
            case 21:
            case 27:
            case 28:
                drawNewGameScreen(graphics);
                break;
            case 23:
                drawTextPage(graphics, strings[35], textLines);
                break;
            case 24:
            case 25:
                drawStageLoadingScreen(graphics, loadStep);
                break;
            case 26:
                drawDefeatedScreen(graphics);
                break;
            case 29:
                paintNotice(graphics);
                break;
            case 30:
            case 31:
                drawEpilogueScreen(graphics);
                break;
            case 34:
            case 40:
            case 41:
                drawGameScreen(graphics);
                if (screen == 34) {
                    drawBriefingScreen(graphics);
                }
                break;
            case 35:
            case 36:
                drawTrainingPauseMenu(graphics);
                break;
            case 42:
            case 43:
            case 44:
                drawPauseMenu(graphics);
                break;
            case 45:
                drawExitScreen(graphics);
                break;
            default:
                break;
        }
        // Softkey labels are drawn over every state above 3, after the state's own screen.
        if (screen > 3) {
            if (screen == 40) {}
            drawSoftKeys(graphics);
        }
    }

    private void drawGameScreen(Graphics graphics) {
        // Black bars surround the playfield: 32 pixels on top, 48 below and 24 on each side.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 32);
        graphics.fillRect(0, 160, 176, 48);
        graphics.fillRect(0, 32, 24, 128);
        graphics.fillRect(152, 32, 24, 128);
        for (int x = 24; x < 158; x += 18) {
            graphics.drawImage(hudImages[11], x, 0, 20);
            drawTransformedImage(graphics, hudImages[11], 0, 0, 24, 16, 1, x, 180, 20);
        }
        graphics.drawImage(hudImages[9], 0, 0, 20);
        drawTransformedImage(graphics, hudImages[9], 0, 0, 24, 16, 2, 152, 0, 20);
        for (int y = 16; y < 180; y += 16) {
            graphics.drawImage(hudImages[12], 0, y, 20);
            drawTransformedImage(graphics, hudImages[12], 0, 0, 24, 16, 2, 152, y, 20);
        }
        graphics.drawImage(hudImages[10], 0, 180, 20);
        drawTransformedImage(graphics, hudImages[10], 0, 0, 24, 16, 2, 152, 180, 20);
        graphics.setClip(24, 32, 128, 128);
        // The flash is counted per paint, so its length depends on the repaint rate. When
        // bossFlashTicks runs out, bossPhase becomes 3 and spawnDelay 0, so the next spawnEnemy call
        // acts at once.
        if (bossPhase == 2) {
            if (--bossFlashTicks <= 0) {
                bossPhase = 3;
                spawnDelay = 0;
            }
            if (bossFlashTicks % 2 == 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(0, 32, 176, 128);
        } else {
            level.drawBack(graphics, 24, 32);
            Sprite[] ordered = collectActiveSprites();
            for (int k = 0; k < ordered.length; k++) {
                if (ordered[k] != null) {
                    // Sprites use origin (24,96), the playfield's vertical centre, because their y
                    // and z are measured around that line.
                    ordered[k].draw(graphics, 24, 96);
                }
            }
            drawHitSparks(graphics, 24, 96);
            level.drawFront(graphics, 24, 32);
            if (stagePhase == 2 && frameCounter % 2 != 0) {
                graphics.drawImage(hudImages[2], 140, 92, 20);
            }
            if (comboActive) {
                drawGauge(graphics, 24, 32);
            }
            // The intro text blinks: it is hidden whenever phaseTimer is a multiple of 4. A hint
            // replaces the default message while trainingMode is set.
            if (stagePhase == 0 && phaseTimer % 4 != 0) {
                BitmapFont.drawString(graphics, trainingMode ? strings[123 + lessonIndex] : strings[16], 0, 91, 176, 1, 0, 0);
            } else if (stagePhase == 3) {
                BitmapFont.drawString(graphics, strings[17], 0, 91, 176, 1, 0, 0);
            } else if (stagePhase == 4) {
                BitmapFont.drawString(graphics, strings[18], 0, 91, 176, 1, 0, 0);
            } else if (stagePhase == 7) {
                BitmapFont.drawString(graphics, strings[31], 0, 91, 176, 1, 0, 0);
            }
        }
        // The clip is widened back to the whole display before the HUD, which draws outside the
        // playfield.
        graphics.setClip(0, 0, 176, 208);
        drawHud(graphics);
        if (screen == 41 || stagePhase == 8) {
            // Centres the text block. Example: 3 lines give (198-33+6)/2 = 85.
            int top = (198 - textLines.length * 11 + 2 + 4) / 2;
            drawTextList(graphics, textLines, top, 4, true, true, textLines.length, 0);
        }
    }

    private void drawHud(Graphics graphics) {
        graphics.translate(0, 22);
        // Example: health 50 gives a 29-pixel bar.
        int barWidth = 58 * player.health / 100;
        int barColor = 5483828;
        int highlightColor = 9757296;
        int pulseRange = 10;
        // A triangle wave that runs 10 down to 0 and back over 21 frames; frameCounter 5 gives
        // |5-10| = 5.
        int pulse = Math.abs(frameCounter % (pulseRange * 2 + 1) - pulseRange);
        if (hasFlag((byte) 2)) {
            barColor = BitmapFont.blendColor(9578383, 11184810, pulse, pulseRange);
            highlightColor = BitmapFont.blendColor(11035816, 13421772, pulse, pulseRange);
        } else if (player.health < 10) {
            barColor = 12267302;
            highlightColor = 15688547;
        }
        graphics.setColor(barColor);
        graphics.fillRect(42, 3, barWidth, 3);
        graphics.setColor(highlightColor);
        graphics.fillRect(42, 4, barWidth, 1);
        graphics.drawImage(hudImages[0], 24, 0, 20);
        graphics.drawImage(hudImages[1], 110, 0, 20);
        BitmapFont.drawString(graphics, "" + score, 124, -2, 0, 4, 0, 0);
        // Arrows show when there are screens left or right of the current one; the right arrow
        // also shows in stagePhase 2.
        if (level.currentScreen > level.firstScreen) {
            graphics.drawImage(hudImages[8], 26, 12, 20);
        }
        if (level.currentScreen < level.endScreen - 1 || stagePhase == 2) {
            drawTransformedImage(graphics, hudImages[8], 0, 0, 7, 7, 2, 143, 12, 20);
        }
        graphics.translate(0, -22);
        if (bossSprite != null) {
            graphics.drawImage(hudImages[7], 44, 161, 20);
            drawTransformedImage(graphics, hudImages[7], 0, 0, 7, 7, 2, 125, 161, 20);
            graphics.setColor(8093051);
            graphics.fillRect(51, 161, 74, 6);
            graphics.setColor(1580056);
            graphics.fillRect(51, 162, 74, 4);
            // Scaled to 74 pixels and clamped, so health outside 0 to 100 still draws within the
            // frame.
            int bossBar = 74 * bossSprite.health / 100;
            if (bossBar < 0) {
                bossBar = 0;
            } else if (bossBar > 74) {
                bossBar = 74;
            }
            graphics.setColor(14548992);
            graphics.fillRect(51, 163, bossBar, 2);
        }
        if (hasFlag((byte) 1)) {
            // Example: timeLeft 125 shows as 2:05.
            int seconds = timeLeft % 60;
            String time = (timeLeft / 60) + ":" + (seconds > 9 ? "" + seconds : "0" + seconds);
            graphics.drawImage(hudImages[5], 26, 161, 20);
            BitmapFont.drawString(graphics, time, 35, 160, 0, 4, 0, 0);
        }
        if (stageConfig[5] == 3) {
            graphics.drawImage(hudImages[4], 137, 161, 20);
            // Values below 10 get a leading zero, so 7 shows as 07.
            String goal = goalLeft > 9 ? "" + goalLeft : "0" + goalLeft;
            BitmapFont.drawString(graphics, goal, 135, 160, 0, 8, 0, 0);
        } else if (stageConfig[5] == 1) {
            graphics.drawImage(hudImages[1], 140, 162, 20);
            String goal = goalLeft > 9 ? "" + goalLeft : "0" + goalLeft;
            BitmapFont.drawString(graphics, goal, 138, 160, 0, 8, 0, 0);
        }
    }

    private void drawHitSparks(Graphics graphics, int originX, int originY) {
        for (int k = 0; k < hitSparks.length; k++) {
            // Converts world units to pixels: a 240-unit screen maps to the 128-pixel playfield,
            // so x 240 becomes 128.
            int px = hitSparks[k][0] * 8 / 15;
            int py = hitSparks[k][1] * 8 / 15;
            // The countdown is spent by drawing, so an entry set to n stays visible for n-1 more
            // draws.
            if (--hitSparks[k][2] > 0) {
                graphics.drawImage(icons[2], originX + px - spriteAnchors[16][0][0], originY + py - spriteAnchors[16][0][1], 20);
            }
        }
    }

    private void drawGauge(Graphics graphics, int left, int top) {
        byte frame = gaugeRank > 0 ? gaugeRank : (byte) 1;
        // Slides in 18 pixels per draw until it reaches 54, so the gauge is fully out after three
        // draws.
        if ((gaugeSlide += 18) > 54) {
            gaugeSlide = 54;
        }
        int gaugeX = left + 128 - gaugeSlide;
        // In each rankFrames row, entries 5 and 6 are the source x and y, and entries 3 and 4 are
        // the width and height. Row 0 is the frame and the row for the current level is the
        // overlay.
        drawTransformedImage(graphics, hudImages[3], rankFrames[0][5], rankFrames[0][6], rankFrames[0][3], rankFrames[0][4], 0, gaugeX, top + 12, 20);
        // Example: styleGauge 24 gives 22*8/16 = 11 pixels, which is over 7, so the brighter
        // colour is used. Level 0 draws no fill and uses overlay row 1.
        int fill = gaugeRank == 0 ? 0 : 22 * (styleGauge % 16) / 16;
        if (fill > 7) {
            graphics.setColor(15181312);
        } else {
            graphics.setColor(13047305);
        }
        graphics.fillRect(gaugeX + 8, top + 12 + 9, fill, 1);
        drawTransformedImage(graphics, hudImages[3], rankFrames[frame][5], rankFrames[frame][6], rankFrames[frame][3], rankFrames[frame][4], 0, gaugeX, top + 5, 20);
    }

    private void drawBlackScreen(Graphics graphics) {
        // Covers the whole 176x208 display while initialisation is unfinished.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Null items take no row, so selected counts only the non-null rows, each 12 pixels high. With
     * lessonIndex at 5 or more the pause menu's third item is null, so strings[24] becomes row 2.
     */
    private void drawMenuItems(Graphics graphics, int y, String[] items, int selected, boolean headers) {
        int row = 0;
        for (int j = 0; j < items.length; j++) {
            if (items[j] != null) {
                if (row == selected) {
                    // Bars go down first so the row's text is drawn on top of them.
                    drawSelectionBars(graphics, y + row * 12);
                }
                // "[alt]" lines are header rows, outlined brighter when the row below them is selected
                if ((headers) && (items[j].startsWith("[alt]"))) {
                    // Header rows get a dark fill and an outline 176 by 10 pixels.
                    graphics.setColor(1052688);
                    graphics.fillRect(0, y + row * 12, 176, 9);
                    if (row + 1 == selected) {
                        graphics.setColor(8421504);
                    } else {
                        graphics.setColor(4210752);
                    }
                    graphics.drawRect(0, y + row * 12, 175, 9);
                }
                // The "[alt]" marker is always cut off; style 0 marks the selected row, and with
                // headers also the header directly above it, while every other row gets style 3.
                BitmapFont.drawString(graphics, items[j].startsWith("[alt]") ? items[j].substring(5) : items[j], 0, y + row * 12 + 1, 176, 1, 1, (row != selected) && ((!headers) || (row + 1 != selected)) ? 3 : 0);
                row++;
            }
        }
    }

    private void drawSelectionBars(Graphics graphics, int y) {
        // Triangle wave over time: milliseconds / 50 modulo 32, folded above 16, so pulse runs 0 up to
        // 16 and back every 1.6 seconds.
        int pulse = (int) (System.currentTimeMillis() / 50L % 32L);
        if (pulse > 16) {
            pulse = 32 - pulse;
        }
        for (int j = 0; j < 8; j++) {
            // Red part of the column colour, at least 16; with pulse = 16 and j = 7 it is 75 + 112 -
            // 45 = 142, with pulse = 0 and j = 0 it drops to the floor of 16.
            int red = 75 + pulse * 7 - (16 - j) * 5;
            if (red < 16) {
                red = 16;
            }
            // Screens 17 to 19 use a fixed red of 128 instead of the pulse.
            if ((this.screen >= 17) && (this.screen <= 19)) {
                red = 128;
            }
            graphics.setColor((red << 16) | (16 - pulse << 8) | (16 - pulse));
            // Sixteen 11-pixel columns, mirrored from both edges, fill the 176-pixel width, so the
            // colour is symmetric about the centre.
            graphics.fillRect(j * 11, y - 2, 11, 13);
            graphics.fillRect((15 - j) * 11, y - 2, 11, 13);
        }
    }

    private void drawTextBox(Graphics graphics, String text, int y, int anchor, boolean wrap, boolean paged, int visibleLines, int panelStyle) {
        drawTextList(graphics, new String[]{text}, y, anchor, wrap, paged, visibleLines, panelStyle);
    }

    /**
     * Draws a panel around the lines; with visibleLines above 0 it shows only that many, starting
     * at topLine, and adds up and down arrows at x 167 when more lines lie above or below.
     */
    private void drawTextList(Graphics graphics, String[] text, int y, int anchor, boolean wrap, boolean paged, int visibleLines, int panelStyle) {
        int firstLine = 0;
        int moreBelow = 0;
        // Paged panels wrap 6 pixels narrower (162 instead of 168) to leave room for the arrows.
        String[] lines = wrap ? BitmapFont.wrapLines(text, 168 - (visibleLines > 0 ? 6 : 0), 1) : text;
        // Height is 11 pixels per row plus 6 of margin, so 10 visible rows give a 116-pixel panel.
        BitmapFont.drawPanel(graphics, 1, y, 174, (visibleLines > 0 ? visibleLines : lines.length) * 11 + 2 + 4,
                panelStyle);
        for (int m = 0; m < lines.length; m++) {
            // Any "[alt]" line puts a red gradient behind the top row at y + 3; callers put their
            // header line first.
            if (lines[m].startsWith("[alt]")) {
                BitmapFont.drawRedGradient(graphics, 4, y + 3, 167, 11);
            }
        }
        // keep the first shown line within range and note whether more lines follow
        if (visibleLines > 0) {
            // With 15 lines, 10 visible and topLine at 8, topLine is pulled back to 5; with fewer
            // lines than visible rows it becomes 0.
            if (topLine < 0) {
                topLine = 0;
            } else if (topLine + visibleLines > lines.length) {
                topLine = Math.max(lines.length - visibleLines, 0);
            }
            // moreBelow records that lines remain below the window and later selects the down arrow.
            if (lines.length - topLine > visibleLines) {
                moreBelow = 1;
            }
            firstLine = topLine;
        }
        // Unpaged panels draw every line from offset 0 and get no arrows.
        drawScrollingText(graphics, 4, y + 4, 168, visibleLines > 0 ? visibleLines : lines.length, lines,
                paged, anchor, firstLine);
        if (moreBelow != 0) {
            BitmapFont.drawArrow(graphics, 167,
                    y + visibleLines * 11 + 2 + 4 - 3 - 3, 1, 3, 8816262);
        }
        if (firstLine != 0) {
            BitmapFont.drawArrow(graphics, 167, y + 5, 0, 3, 8816262);
        }
    }

    /**
     * Keeps the selected item on the middle row (rows / 2) and draws rows -1 to rows, so rows
     * moved by scrollOffset still fill the clipped window.
     */
    private void drawScrollingList(Graphics graphics, int y, String[] items, int rows, int selected, boolean headers) {
        int middleRow = rows / 2;
        drawSelectionBars(graphics, y + 12 * middleRow + 3 + 1);
        // Arrows sit just above and just below the window.
        if (this.scrollDirection != 8) {
            BitmapFont.drawArrow(graphics, 86, y, 0, 3, 9868950);
        }
        if (this.scrollDirection != 16) {
            BitmapFont.drawArrow(graphics, 86, y + 3 + 1 + rows * 12, 1, 3, 9868950);
        }
        // Clip hides the extra rows above and below the window.
        graphics.setClip(0, y + 3 + 1, 176, rows * 12 - 1);
        // the list wraps around, so indices past either end continue from the other end
        int itemIndex = selected - middleRow - 1;
        for (int k = -1; k < rows + 1; k++) {
            // One correction per step, so indices up to one full item count past either end wrap
            // to the right item.
            itemIndex = itemIndex >= this.itemCount ? itemIndex - this.itemCount : itemIndex < 0 ? this.itemCount + itemIndex : itemIndex;
            if (items[itemIndex].startsWith("[alt]")) {
                graphics.setColor(1052688);
                graphics.fillRect(0, this.scrollOffset + y + k * 12 + 3 + 1, 176, 9);
                // The header outline brightens only while the list is at rest and the header sits
                // just above the middle row.
                if ((headers) && (k + 1 == middleRow) && (this.scrollOffset == 0) && (this.scrollDirection == 0)) {
                    graphics.setColor(8421504);
                } else {
                    graphics.setColor(4210752);
                }
                graphics.drawRect(0, this.scrollOffset + y + k * 12 + 3 + 1, 175, 9);
            }
            String label;
            if (items[itemIndex].startsWith("[alt]")) {
                label = items[itemIndex].substring(5);
            } else {
                label = items[itemIndex];
            }
            int style = 0;
            // Rows get style 3 unless they are the middle row, or with headers the header just
            // above it, while scrollOffset and scrollDirection are 0; the first clause adds cases that
            // keep the middle row at style 0 when scrollOffset is 0.
            if (((headers) || (k != middleRow) || (this.scrollOffset != 0) || ((this.screen == 4) && (!this.hasSavedGame) && (k == 2)))
                && ((k != middleRow) || (this.scrollOffset != 0) || (this.scrollDirection != 0)) && ((!headers) || (k + 1 != middleRow) || (this.scrollOffset != 0) || (this.scrollDirection != 0))) {
                style = 3;
            }
            BitmapFont.drawString(graphics, label, 0, this.scrollOffset + y + k * 12 + 1 + 3 + 1, 176, 1, 1, style);
            itemIndex++;
        }
        // Full-screen clip is restored so later drawing is not cut to the list window.
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawSoftKeys(Graphics graphics) {
        // Labels sit on the bottom row at y 199; 4 and 8 match the Graphics LEFT and RIGHT anchor
        // values, placing one label at each edge.
        BitmapFont.drawString(graphics, strings[softKeyLabels[0]], 1, 199, 0, 4, 1, 0);
        BitmapFont.drawString(graphics, strings[softKeyLabels[1]], 175, 199, 0, 8, 1, 0);
    }

    // "[scr]" lines wider than the box scroll horizontally
    private void drawScrollingText(Graphics graphics, int x, int y, int width,
                                   int maxLines, String[] lines, boolean fromOffset, int anchor, int offset) {
        int row = 0;
        int scrolled = 0;

        // Raised on every call, so the scroll speed follows the redraw rate.
        this.scrollX += 2;
        if (lines != null) {
            if (fromOffset) {
                for (int m = offset; (m < lines.length) && (row < maxLines); m++) {
                    if (lines[m] != null) {
                        if (lines[m].startsWith("[scr]")) {
                            int lineWidth = BitmapFont.textWidth(lines[m].substring(5));
                            if (lineWidth >= width) {
                                // Clip limits the line to its own 9-pixel row and the box width,
                                // so the moving copies stay inside.
                                graphics.setClip(x, y + row * 11, width, 9);
                                if (this.scrollX > 0) {
                                    scrolled = 1;
                                    // Text repeats every width + 16 pixels; with a 200-pixel line
                                    // and scrollX at 50, the two copies start at x - 50 and x +
                                    // 166, filling the gap.
                                    int period = lineWidth + 16;
                                    for (int i2 = 0; i2 < 2; i2++) BitmapFont.drawString(
                                            graphics, lines[m].substring(5),
                                            x - this.scrollX % period + i2 * period, y +
                                                    row * 11, width, anchor, 1, 0);
                                }
                            }
                        }
                        if (scrolled == 0) {
                            BitmapFont.drawString(graphics, (lines[m].startsWith("[alt]")) ||
                                    (lines[m].startsWith("[scr]")) ? lines[m]
                                    .substring(5) : lines[m], x, y + row * 11, width, anchor, 1, 0);
                        }
                        // A scrolled line's flag and clip end with it.
                        scrolled = 0;
                        graphics.setClip(0, 0, 176, 208);
                        row++;
                    }
                }
            } else for (int m = 0; (m < lines.length) && (row < maxLines); m++) {
                if ((m < lines.length) && (lines[m] != null)) {
                    if (lines[m].startsWith("[scr]")) {
                        int lineWidth = BitmapFont.textWidth(lines[m].substring(5));
                        if (lineWidth >= width) {
                            graphics.setClip(x, y + row * 11, width, 9);
                            if (this.scrollX > 0) {
                                scrolled = 1;
                                int period = lineWidth + 16;
                                for (int i2 = 0; i2 < 2; i2++) {
                                    BitmapFont.drawString(graphics, lines[m].startsWith("[scr]") ? lines[m]
                                                    .substring(5) : lines[m],
                                            x - this.scrollX % period + i2 * period, y +
                                                    row * 11, width, anchor, 1, 0);
                                }
                            }
                        }
                    }
                    if (scrolled == 0) {
                        BitmapFont.drawString(graphics, (lines[m].startsWith("[scr]")) ||
                                        (lines[m].startsWith("[alt]")) ? lines[m]
                                        .substring(5) : lines[m], x,
                                y + row * 11, width, anchor, 1, 0);
                    }
                    scrolled = 0;
                    graphics.setClip(0, 0, 176, 208);
                    row++;
                }
            }
        }
        // Clip is set back to the full 176x208 screen.
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawMessageBox(Graphics graphics, int anchor) {
        // Centres the panel in the 198 pixels above the soft key row; three items give (198 - 33 +
        // 6) / 2 = 85.
        int top = (198 - textLines.length * 11 + 2 + 4) / 2;
        drawTextList(graphics, textLines, top, anchor, false, true, textLines.length, -1);
    }

    private void drawTitleBar(Graphics graphics, String title) {
        this.titleScroll += 2;
        int greyStep = 7;
        // Grey fades over 35 columns from each edge: 250 at the outer column down to 250 - 34 * 7
        // = 12 at the inner one.
        for (int j = 0; j < 35; j++) {
            int grey = 250 - j * greyStep;
            graphics.setColor((grey << 16) | (grey << 8) | grey);
            graphics.fillRect(j, 3, 1, 12);
            graphics.fillRect(176 - j - 1, 3, 1, 12);
        }
        graphics.setColor(16777215);

        // White rules frame the title row at y 1 and y 16.
        graphics.fillRect(0, 1, 176, 1);
        graphics.fillRect(0, 16, 176, 1);

        // titles wider than the screen scroll horizontally
        int titleWidth = BitmapFont.measureWidth(BitmapFont.sanitizeText(title), 0);
        // Titles that fit are centred; longer ones start at x 1 and scroll with a period of width
        // + 16 pixels.
        int titleX = titleWidth > 176 ? 1 : (176 - titleWidth) / 2;
        if ((titleWidth < 176) || (this.titleScroll <= 0)) {
            BitmapFont.drawString(graphics, title, titleX, 3, 176, 4, 0, 0);
        } else {
            int period = titleWidth + 16;
            for (int i1 = 0; i1 < 2; i1++) {
                BitmapFont.drawString(graphics, title, titleX - this.titleScroll % period + i1 * period, 3, 176, 4, 0, 0);
            }
        }
    }

    private void drawExitScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        // imageX and imageY centre the image on the screen; imageY serves as the space the text is
        // centred in.
        int imageX = (176 - addImage.getWidth()) / 2;
        int imageY = (208 - addImage.getHeight()) / 2;
        int lineCount = BitmapFont.countLines(strings[83], 0, 174, 1);
        // With an image 100 pixels high, imageY is 54; two text lines give textY = (54 - 22) / 2 = 16,
        // never less than 1.
        int textY = (imageY - lineCount * 11) / 2;
        if (textY < 1) {
            textY = 1;
        }
        BitmapFont.drawWrappedString(graphics, strings[83], 0, textY, 174, 1, 1, 0, 11);
        BitmapFont.drawString(graphics, strings[84], 0, 199, 176, 1, 1, 0);
        // The image is drawn right under the text and clipped to end at y 199, keeping the soft
        // key row clear.
        graphics.setClip(0, textY + lineCount * 11, 176, 199 - (textY + lineCount * 11));
        graphics.drawImage(addImage, imageX, textY + lineCount * 11, 20);
    }

    private void drawIntro(Graphics graphics) {
        drawBlackScreen(graphics);
        graphics.drawImage(introLogoImage, 10, 88, 20);
    }

    private void drawNothing(Graphics graphics) {
    }

    private void drawPauseMenu(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[29]);
        drawMenuItems(graphics, 83, new String[]{strings[46], strings[44], strings[24], strings[47]},
                selectedItem, false);
        // Screens 43 and 44 add a message box over the list.
        if ((this.screen == 43) || (this.screen == 44)) {
            drawMessageBox(graphics, 1);
        }
    }

    private void drawTrainingPauseMenu(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[30]);
        drawMenuItems(graphics, 77, new String[]{strings[49], strings[50],
                lessonIndex < 5 ? strings[51] : null, strings[24], strings[47]}, selectedItem, false);
        if (this.screen == 36) {
            drawMessageBox(graphics, 1);
        }
    }

    private void drawBootLoadingScreen(Graphics graphics, int progress) {
        drawBlackScreen(graphics);
        graphics.drawImage(logoImage, 31, 0, 20);
        graphics.drawImage(logoTextImage, 2, 66, 20);
        // Progress is out of 3 on a 132x6 bar; column 0 of the active bootTable row is the body
        // text, column 4 the bottom line.
        drawProgressBar(graphics, progress, 3, 22, 116, 132, 6);
        BitmapFont.drawWrappedString(graphics, bootTable[language][0], 0, 125, 172, 1, 1, 0, 11);
        BitmapFont.drawString(graphics, bootTable[language][4], 0, 189, 172, 1, 1, 0);
    }

    private void drawControlsScreen(Graphics graphics) {
        // Nine spaces separate the two key labels on each value line.
        String gap = "         ";
        String[] lines = {"[alt]" + strings[85],
                keyCodeToLabel(keyBindings[0][0]) + gap + keyCodeToLabel(keyBindings[0][1]), "[alt]" + strings[86],
                keyCodeToLabel(keyBindings[1][0]) + gap + keyCodeToLabel(keyBindings[1][1]), "[alt]" + strings[87],
                keyCodeToLabel(keyBindings[2][0]) + gap + keyCodeToLabel(keyBindings[2][1]), "[alt]" + strings[88],
                keyCodeToLabel(keyBindings[3][0]) + gap + keyCodeToLabel(keyBindings[3][1]), "[alt]" + strings[89],
                keyCodeToLabel(keyBindings[4][0]) + gap + keyCodeToLabel(keyBindings[4][1]), "[alt]" + strings[90],
                keyCodeToLabel(keyBindings[5][0]) + gap + keyCodeToLabel(keyBindings[5][1]), "[alt]" + strings[91],
                keyCodeToLabel(keyBindings[6][0]) + gap + keyCodeToLabel(keyBindings[6][1])};
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[26]);
        // Fourteen entries, header and value in turn, with shownItem as the centred item.
        drawScrollingList(graphics, 43, lines, 7, this.shownItem, true);
        // Screens 16 and 17 show a scrolling hint at y 165; 18 and 19 show the message box.
        if (this.screen == 16) {
            drawTextBox(graphics, "[scr]" + strings[57], 165, 4, false, false, 0, 0);
        } else if (this.screen == 17) {
            drawTextBox(graphics, "[scr]" + strings[58], 165, 4, false, false, 0, 0);
        }
        if ((this.screen == 18) || (this.screen == 19)) {
            drawMessageBox(graphics, 1);
        }
    }

    private void drawLanguageScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, bootTable[language][3]);
        for (int i = 0; i < 5; i++) {
            // the active tab slides out, the others slide back
            if (i == this.language) {
                // The active tab slides out 6 pixels per draw up to 15, reaching it in three
                // draws, while the others return 3 per draw, taking five.
                this.tabOffsets[i] = ((byte) (this.tabOffsets[i] + 6));
                if (this.tabOffsets[i] > 15) {
                    this.tabOffsets[i] = 15;
                }
            } else {
                this.tabOffsets[i] = ((byte) (this.tabOffsets[i] - 3));
                if (this.tabOffsets[i] < 0) {
                    this.tabOffsets[i] = 0;
                }
            }
            int tabX = 24 + 8;
            // Tab rows sit at y 44, 70, 96, 122 and 148, with the banner 9 pixels below each
            // title.
            int tabY = 26 * (i + 2) - 8;
            graphics.drawImage(bannerImage, tabX + this.tabOffsets[i], tabY + 9, 20);
            BitmapFont.drawString(graphics, languageNames[i], tabX + 25 + this.tabOffsets[i], tabY, 0, 4, 1, i == this.language ? 0 : 3);
        }
        BitmapFont.drawString(graphics, bootTable[language][2], 1, 199, 0, 4, 1, 0);
        // Right label is placed by its measured width so it ends at the screen edge.
        BitmapFont.drawString(graphics, bootTable[language][1], 176 - BitmapFont.textWidth(bootTable[language][1]), 199, 0, 4, 1, 0);
    }

    private void drawProgressBar(
            Graphics graphics,
            int value,
            int max,
            int x,
            int y,
            int width,
            int height) {
        BitmapFont.drawPanel(graphics, x, y, width, height, 6316128);

        // Fill width is (width - 4) * value / max; 132 wide, value 1 of 3 gives 42 pixels, drawn
        // as 21 two-pixel columns.
        int fillWidth = (width - 4) * value / max;
        int columnWidth = 2;
        int column = fillWidth / columnWidth;
        // Columns run from the end of the fill back to x + 2; red is 255 - m, with m starting at
        // (width - 4) / 2 and falling, so with width 132 the columns run from red 191 at the end
        // to 211 at x + 2.
        for (int m = (width - 4) / columnWidth; column > 0; m--) {
            int red = 255 - m;
            graphics.setColor(red << 16);
            graphics.fillRect(x + column * columnWidth, y + 1, columnWidth, height - 2);
            column--;
        }
    }

    private void drawBackdrop(Graphics graphics) {
        // Image is loaded on first use.
        if (backdropImage == null) loadBackdropImage();
        graphics.drawImage(backdropImage, 53, 29, 20);
    }

    private void drawStageResultsScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[19]);
        drawTextList(graphics, new String[]{
                        "[scr]" + strings[72] + " " + strings[(92 + this.bestGaugeRank)],
                        "[scr]" + strings[73] + " " + strings[(92 + this.healthRank)]}, 39, 4, false, false, 0,
                0);
        BitmapFont.drawRedGradient(graphics, 4, 110, 167, 11);
        BitmapFont.drawString(graphics, strings[74], 0, 111, 176, 1, 1, 0);

        // Sprite is skipped every third frame, so it blinks.
        if (this.frameCounter % 3 != 0) {

            drawTransformedImage(graphics, hudImages[3], this.rankFrames[(this.stageRank + 1)][5],
                    this.rankFrames[(this.stageRank + 1)][6], this.rankFrames[(this.stageRank + 1)][3],
                    this.rankFrames[(this.stageRank + 1)][4], 0, (176 - this.rankFrames[(this.stageRank + 1)][3]) / 2,
                    137 - 4, 20);
        }
    }

    private void drawDefeatedScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[18]);
        drawBackdrop(graphics);
        drawMenuItems(graphics, 119, new String[]{strings[44], strings[45], strings[47]},
                selectedItem, false);
    }

    private void drawStageLoadingScreen(Graphics graphics, int progress) {
        drawBlackScreen(graphics);
        if (this.trainingMode) {
            drawBackdrop(graphics);
        } else {
            // Normal mode shows textLines as a paged 10-row panel; training mode shows the backdrop
            // instead.
            drawTextList(graphics, textLines, 8, 1, true, true, 10, 0);
        }
        // Screen 24 shows progress out of 6; others show one always-selected item.
        if (this.screen == 24) {
            drawProgressBar(graphics, progress, 6, 22, 138, 132, 6);
            BitmapFont.drawWrappedString(graphics, bootTable[language][0], 0, 147, 172, 1, 1, 0, 11);
        } else {
            drawMenuItems(graphics, 138, new String[]{strings[16]}, 0, false);
        }
    }

    // Draws the 36 cells as eight diagonal columns of growing length.
    private void drawGrid(Graphics graphics, int x, int y, int highlighted) {
        // Column i1 holds i1 + 1 cells, 36 in total; each column starts 3 pixels higher and 13 to
        // the right, and its cells step down 7 pixels.
        int columnLength = 1;
        int columnY = y + 21;
        int columnX = x;
        int cell = 0;
        for (int i1 = 0; i1 < 8; i1++) {
            int cellY = columnY;
            for (int i3 = 0; i3 < columnLength; i3++) {
                int strip = 0;
                // Values 2 to 7 use strip 2, value 8 strip 3, anything else strip 0.
                if ((this.cellMap[cell] >= 2) && (this.cellMap[cell] < 8)) {
                    strip = 2;
                } else if (this.cellMap[cell] == 8) {
                    strip = 3;
                }
                // Cursor cells blink on two of every four frames and stop once allStagesCleared is
                // set.
                if (((cell == this.nextStages[0]) || (cell == this.nextStages[1]))
                        && (this.frameCounter % 4 > 1)
                        && (!this.allStagesCleared)) {
                    strip = 1;
                }
                // The highlighted cell takes strip 4 if its value is 9, else 5, plus an 8-pixel
                // marker from source y 30 drawn 5 pixels above.
                if (cell == highlighted) {
                    if (this.cellMap[cell] == 9) strip = 4;
                    else strip = 5;
                }
                // Strip n is the 11x5 area at source y n * 5 of gridImage.
                drawTransformedImage(graphics, gridImage, 0, strip * 5, 11, 5, 0, columnX, cellY, 20);
                if (cell == highlighted) {
                    drawTransformedImage(graphics, gridImage, 0, 30, 11,
                            8, 0, columnX, cellY - 5, 20);
                }
                cellY += 7;

                cell++;
            }
            columnY -= 3;
            columnX += 13;
            columnLength++;
        }
    }

    private void drawBriefingScreen(Graphics graphics) {
        // Screen 34 draws over what is already there, without clearing or the backdrop.
        if (this.screen != 34) drawBlackScreen(graphics);
        if (this.screen == 33) {
            drawTitleBar(graphics, strings[31]);
        } else {
            drawTextList(graphics, new String[]{
                            this.trainingMode ? "[alt]" + strings[48] + " " + (this.lessonIndex + 1) : "[alt]" + strings[75] + " " + (this.stageIndex + 1),
                            this.trainingMode ? "[scr]" + this.levelNames[(36 + this.lessonIndex)] : "[scr]" + this.levelNames[this.stageIndex]}, 1, 4, false, false, 0,
                    0);
        }
        if (this.screen != 34) drawBackdrop(graphics);
        // Screen 31 uses anchor 1 for the menu text, others 4.
        drawTextList(graphics, textLines, 78, this.screen == 31 ? 1 : 4, false, true, 10, 0);
    }

    private void drawStageSelectScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[20]);
        int i = 34;
        // Grid sits at y 51, or 57 once allStagesCleared is set, with stageIndex as the highlighted
        // cell.
        drawGrid(graphics, 36, 17 + i + (this.allStagesCleared ? 6 : 0), this.stageIndex);
        drawTextList(graphics, new String[]{"[alt]" + strings[75] + " " + (this.stageIndex + 1),
                this.cellMap[this.stageIndex] == 9 ? strings[76] : "[scr]" + this.levelNames[this.stageIndex]},
                17 + i + 56 + i, 4, false, false, 0, 0);
        // Values 2 to 8 get a tag from strings[92 + value - 2], so value 2 uses strings[92].
        if ((this.cellMap[this.stageIndex] >= 2) && (this.cellMap[this.stageIndex] <= 8)) {
            BitmapFont.drawString(graphics, "[" + strings[(92 + this.cellMap[this.stageIndex] - 2)] + "]", 171, 17 + i + 56 + i + 4, 0, 8, 1, 0);
        }
        if (this.allStagesCleared) {
            // Message switches every 8 frames, since frameCounter % 16 > 7 holds for half of each
            // 16.
            BitmapFont.drawString(graphics, this.frameCounter % 16 > 7 ? strings[72] + " [" + strings[(92 + this.averageRank)] + "]" : strings[77], 3, 20, 176, 4, 1, 0);
        }
    }

    private void drawReadyScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[23]);
        drawBackdrop(graphics);
        // selectedItem selects between the two items.
        drawMenuItems(graphics, 125, new String[]{strings[22], strings[16]}, selectedItem, false);
    }

	/**
	 * Draws the screen titled with main-menu entry 33 and its two choices,
	 * or a message box on screens 27 and 28.
	 * @param graphics The graphics object used for rendering.
	 */
	private void drawNewGameScreen(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		this.drawTitleBar(graphics, this.strings[33]);
		this.drawBackdrop(graphics);
		// Screens 27 and 28 replace the two-choice list with a message, and the current selection
		// decides which message is shown.
		if ((this.screen != 27) && (this.screen != 28)) {
			this.drawMenuItems(graphics, 125, new String[]{this.strings[43], this.strings[42]}, this.selectedItem, false);
		} else {
			this.drawTextBox(graphics, this.selectedItem == 1 ? this.strings[60] : this.strings[61], 21, 4, true, true, 15, 0);
		}
	}

	/**
	 * Draws the options screen with its toggles and the volume bar.
	 * @param graphics The Graphics object used for rendering.
	 */
	private void paintOptions(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		this.drawTitleBar(graphics, this.strings[24]);
		// The eight entries alternate between a label prefixed with "[alt]" and its bracketed
		// value. The volume value slot is empty because the bar drawn next shows it.
		this.drawMenuItems(graphics, 59, new String[]{"[alt]" + this.strings[38], "[" + (this.keyMapChanged ? this.strings[40] : this.strings[41]) + "]", "[alt]" + this.strings[36], "[" + (this.music.enabled ? this.strings[70] : this.strings[71]) + "]", "[alt]" + this.strings[37], "", "[alt]" + this.strings[39], "[" + (this.vibrationEnabled ? this.strings[70] : this.strings[71]) + "]"}, this.selectedItem, true);
		this.drawProgressBar(graphics, this.music.volume, 100, 61, 121, 54, 5);
	}

	/**
	 * Draws the text list of the current context under its title.
	 * @param graphics The graphics object used for rendering.
	 */
	private void drawEpilogueScreen(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		this.drawTitleBar(graphics, this.strings[this.screen == 30 ? 27 : 28]);
		this.drawBackdrop(graphics);
		this.drawTextList(graphics, this.textLines, 78, this.screen == 31 ? 1 : 4, false, true, 10, 0);
	}

	/**
	 * Draws a titled screen showing a list of lines.
	 * @param graphics The graphics object used for rendering.
	 * @param title The title displayed at the top of the screen.
	 * @param lines The lines shown below the title.
	 */
	private void drawTextPage(Graphics graphics, String title, String[] lines)
	{
		this.drawBlackScreen(graphics);
		this.drawTitleBar(graphics, title);
		this.drawTextList(graphics, lines, 19, 4, false, true, 15, 0);
	}

	/**
	 * Draws the upgrade screen: both upgrade levels, the cost of the next level and the available points.
	 * @param graphics The graphics context used for rendering.
	 */
	private void drawPowerUpScreen(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		this.drawTitleBar(graphics, this.strings[22]);

		graphics.drawImage(powerUpIcons[0], 0, 36, 20);
		graphics.drawImage(powerUpIcons[1], 0, 56, 20);

		BitmapFont.drawRedGradient(graphics, 18, 36, 158, 18);
		BitmapFont.drawRedGradient(graphics, 18, 56, 158, 18);

		// frameCounter % 6 - 3 runs from -3 to 2. Its absolute value times 50 gives the six-frame
		// cycle 150, 100, 50, 0, 50, 100.
		int pulse = Math.abs(this.frameCounter % 6 - 3) * 50;

		// Shifts bind tighter than |, so red stays full while green and blue both equal 255 -
		// pulse. For example, pulse 150 gives 0xFF6969 and pulse 0 gives white.
		graphics.setColor(0xFF0000 | 255 - pulse << 8 | 255 - pulse);

		if (this.selectedItem == 0) graphics.drawRect(0, 36, 175, 18); else if (this.selectedItem == 1) graphics.drawRect(0, 56, 175, 18);

		BitmapFont.drawString(graphics,
		                      this.strings[62] + " [" + (this.bladeLevel + 1) + "]",
		                      24,
		                      42,
		                      158,
		                      4,
		                      1,
		                      this.selectedItem == 0 ? 0 : 3);

		BitmapFont.drawString(graphics,
		                      this.strings[63] + " [" + (this.spellLevel + 1) + "]",
		                      24,
		                      62,
		                      158,
		                      4,
		                      1,
		                      this.selectedItem == 1 ? 0 : 3);

		// The next level index must be below 5, the length of each cost row. At the last level,
		// string 69 is shown instead of a cost.
		if (((this.selectedItem == 0) ? (this.bladeLevel + 1) : (this.spellLevel + 1)) < 5)
		{
			BitmapFont.drawString(graphics, this.strings[66] + " " + (this.selectedItem == 0 ? (this.bladeLevel + 2) : (this.spellLevel + 2)), 0, 95, 176, 1, 1, 0);

			// The cost is the table byte times 20. For example, bladeLevel 0 reads
			// upgradeTable[0][1][1] = 30 and shows 600.
			String costText = (this.upgradeTable[this.selectedItem == 0 ? 0 : 1][1][this.selectedItem == 0 ? (this.bladeLevel + 1) : (this.spellLevel + 1)] * 20) + " " + this.strings[67];

			// Centers the text together with an 8-pixel icon and a 2-pixel gap across 176 pixels.
			// For a text width of 40, (176 - 40 - 10) / 2 = 63, so the icon goes at 63 and the
			// text at 73.
			int costX = (176 - BitmapFont.textWidth(costText) - 8 - 2) / 2;

			BitmapFont.drawString(graphics, costText, costX + 8 + 2, 106, 176, 4, 1, 0);
			graphics.drawImage(powerUpIcons[2], costX, 107, 20);
		}
		else BitmapFont.drawWrappedString(graphics, this.strings[69], 0, 95, 176, 1, 1, 0, 11);

		String pointsText = this.score + " " + this.strings[68];

		int pointsX = (176 - BitmapFont.textWidth(pointsText) - 8 - 2) / 2;

		BitmapFont.drawString(graphics, pointsText, pointsX + 8 + 2, 155, 176, 4, 1, 0);
		graphics.drawImage(powerUpIcons[2], pointsX, 156, 20);

		if (this.screen != 10) this.drawMessageBox(graphics, 1);
	}

	/**
	 * Draws a notice message and marks it as shown.
	 * @param graphics The graphics object used for rendering.
	 */
	private void paintNotice(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		BitmapFont.drawWrappedString(graphics, this.strings[78], 0, 99, 172, 1, 1, 0, 11);
		// restoreScreen waits for this flag, so screen 29 returns only after the notice has been
		// painted at least once.
		this.noticeShown = true;
	}

	/**
	 * Draws the main menu with the logo, the menu entries and the boot text of the current language.
	 * @param graphics The graphics object used for rendering.
	 */
	private void paintMainMenu(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		String[] entries;
		(entries = new String[7])[0] = this.strings[32];
		entries[1] = this.strings[33];
		entries[2] = this.strings[34];
		entries[3] = this.strings[24];
		entries[4] = this.strings[21];
		entries[5] = this.strings[25];
		entries[6] = this.strings[35];
		graphics.drawImage(logoImage, 31, 0, 20);
		graphics.drawImage(logoTextImage, 2, 66, 20);
		this.drawScrollingList(graphics, 114, entries, 5, this.shownItem, false);
		// bootTable is indexed by language first, and column 4 holds the text shown under the
		// menu.
		BitmapFont.drawWrappedString(graphics, this.bootTable[this.language][4], 0, 189, 172, 1, 1, 0, 11);
		if (this.screen == 20) this.drawMessageBox(graphics, 1);
	}

	/**
	 * Returns a value from 0 to bound - 1: the remainder's magnitude is below bound, so abs cannot
	 * overflow. bound must be positive, since zero throws ArithmeticException. rng must be
	 * assigned before the first call.
	 */
	public static int nextRandom(int bound)
	{
		return Math.abs(rng.nextInt() % bound);
	}

	/**
	 * Saves progress and switches to the given screen.
	 * @param state The screen to switch to.
	 */
	private void saveAndSetState(byte state)
	{
		// Progress is written before the screen changes, so leaving a screen through this path
		// always persists the current state.
		this.saveProgress();
		this.settingsChanged = false;
		this.setState(state);
	}

	/**
	 * Reads record 1 field by field in exactly the order saveProgress writes them, so any change
	 * to one must be mirrored in the other. An empty store or any read error returns false, but
	 * fields already read before the error keep their new values.
	 */
	private boolean loadProgress()
	{
		RecordStore store = null;
		DataInputStream stream = null;

		try
		{
			store = RecordStore.openRecordStore("dmc2d", true);

			if (store.getNumRecords() == 0)
			{
				return false;
			}

			byte[] record = store.getRecord(1);

			stream = new DataInputStream(new ByteArrayInputStream(record));

			this.bladeLevel = stream.readByte();
			this.spellLevel = stream.readByte();

			this.score = stream.readInt();

			stream.read(this.cellMap);
			stream.read(this.nextStages);

			this.music.enabled = stream.readBoolean();
			this.music.volume = stream.readByte();
			this.vibrationEnabled = stream.readBoolean();
			this.hasSavedGame = stream.readBoolean();

			this.allStagesCleared = stream.readBoolean();
			this.tipIndex = stream.readByte();
			this.keyMapChanged = stream.readBoolean();

			// The record pairs exist in the stream only when the stored flag is true, which
			// matches saveProgress.
			if (this.keyMapChanged) for (int i = 0; i < 7; i++) {
				this.keyBindings[i][0] = stream.readInt();
				this.keyBindings[i][1] = stream.readInt();
			}

			return true;
		} catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (stream != null) stream.close();
				if (store != null) store.closeRecordStore();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns 0 when the store has no record or when any error occurs. Opening with true creates
	 * the store if it is missing.
	 */
	private byte loadLanguageCode()
	{
		byte lang = 0;

		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("lg", true);

			if (store.getNumRecords() != 0)
			{
				byte[] record = store.getRecord(1);

				DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(record));

				lang = inputStream.readByte();

				inputStream.close();
			}
		} catch (Exception e)
		{
			return 0;
		}
		finally
		{
			try
			{
				if (store != null) store.closeRecordStore();
			} catch (Exception e)
			{
			}
		}

		return lang;
	}

	/**
	 * Resets the campaign and switches to screen 5, saving progress.
	 * If keepAssets is false, both upgrade levels and the points are reset as well.
	 */
	private void resetProgress(boolean keepAssets)
	{
		this.resetCampaign();

		if (!keepAssets)
		{
			this.bladeLevel = 0;
			this.spellLevel = 0;
			this.score = 0;
		}

		this.saveAndSetState((byte) 5);
		this.saveProgress();
	}

	/**
	 * Once the notice has been shown, saves progress and returns to the stored screen.
	 */
	private void restoreScreen()
	{
		if (this.noticeShown)
		{
			this.saveProgress();
			this.settingsChanged = false;
			this.setState(this.returnScreen);
		}
	}

	/**
	 * Saves upgrade levels, points, progress data, music settings, vibration setting,
	 * flags, the tip index and, if keyMapChanged is set, keyBindings.
	 */
	private void saveProgress()
	{
		RecordStore store = null;
		DataOutputStream stream = null;

		try
		{
			// The whole store is deleted first, so the addRecord below always creates a fresh
			// store's first record, which is the record ID 1 that loadProgress reads. The
			// exception thrown when no store exists yet is ignored.
			RecordStore.deleteRecordStore("dmc2d");
		} catch (Exception e)
		{
		}

		// All write and close errors are swallowed, so a failed save leaves no store or an empty
		// one, and loadProgress then returns false.
		try
		{
			try
			{
				store = RecordStore.openRecordStore("dmc2d", true);

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();

				stream = new DataOutputStream(bytes);

				stream.writeByte(this.bladeLevel);
				stream.writeByte(this.spellLevel);

				stream.writeInt(this.score);

				stream.write(this.cellMap);
				stream.write(this.nextStages);

				stream.writeBoolean(this.music.enabled);
				stream.writeByte(this.music.volume);

				stream.writeBoolean(this.vibrationEnabled);
				stream.writeBoolean(this.hasSavedGame);
				stream.writeBoolean(this.allStagesCleared);
				stream.writeByte(this.tipIndex);
				stream.writeBoolean(this.keyMapChanged);

				if (this.keyMapChanged)
				{
					for (int i = 0; i < 7; i++)
					{
						stream.writeInt(this.keyBindings[i][0]);
						stream.writeInt(this.keyBindings[i][1]);
					}
				}

				byte[] record = bytes.toByteArray();

				store.addRecord(record, 0, record.length);
			}
			finally
			{
				if (stream != null) stream.close();
				if (store != null) store.closeRecordStore();
			}
		} catch (Exception e)
		{
		}
	}

	private void saveLanguage(byte code)
	{
		RecordStore store = null;

		DataOutputStream stream = null;

		try {
			// Deleted and recreated for the same reason as the progress store: the single byte
			// always ends up in record 1 for loadLanguageCode.
			RecordStore.deleteRecordStore("lg");
		} catch (Exception exception) {
		}

		try {
			store = RecordStore.openRecordStore("lg", true);

			ByteArrayOutputStream bytes = null;

			stream = new DataOutputStream(bytes = new ByteArrayOutputStream());

			stream.writeByte(code);

			byte[] record = null;

			store.addRecord(record = bytes.toByteArray(), 0, record.length);
		}
		catch (Exception exception) {
		}
		finally
		{
			try
			{
				if (store != null) store.closeRecordStore();
			} catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Main game loop.
	 * Each frame aims for 125 ms, sleeping at least 3 ms at its end.
	 */
	public void run()
	{
		try
		{
			while (true)
			{
				long frameStart = System.currentTimeMillis();
				this.frameCounter++;

				// The pending switch is applied before input and the screen step, so a screen
				// requested in one frame runs its first update in the next.
				this.applyPendingState();
				this.handleInput();
				this.processKeyBuffer();

				switch (this.screen)
				{
					// Loads the title images and requests screen 1. continue skips the repaint and
					// the frame timing, so this frame only sleeps 10 ms.
					case 0:
						this.loadTitleImages();
						this.pendingScreen = 1;
						Thread.sleep(10L);
						continue;
					case 3:
						// loadBootStep is called with 0, 1, 2 and 3 on successive frames. The switch
						// to screen 4 is requested on the frame that passes 3.
						if (++this.loadStep >= 3) this.pendingScreen = 4;
						this.loadBootStep(this.loadStep);
						break;
					case 4:
					case 55:
						this.advanceScroll(4);
						break;
					case 16:
						this.advanceScroll(7);
						break;
					case 1:
						this.updateIntro();
						break;
					case 22:
						// Switches to screen 4 at once through setState instead of through
						// pendingScreen.
						this.setState((byte) 4);
						this.openPortal();
						break;
					case 24:
						// runLoadStep receives 0 to 6. On step 6 the next screen is chosen by
						// trainingMode: 40 when it is set, otherwise 25.
						if (++this.loadStep >= 6)
						{
							if (this.trainingMode) this.pendingScreen = 40; else this.pendingScreen = 25;
						}
						this.runLoadStep(this.loadStep);
						break;

					case 29:
						this.restoreScreen();
						break;
					case 40:
						this.updateState();
						break;
					case 45:
						// Exits after 41 frames on this screen, about five seconds at 125 ms per
						// frame.
						if (++this.idleTicks > 40) this.shutdownAndExit();
						break;

				}

				this.repaint();
				this.serviceRepaints();

				if ((this.music != null) && (this.music.enabled))
					this.music.playPendingTrack();

				// A request is consumed only while vibration is enabled, so one made while it is
				// disabled stays pending until it is enabled again.
				if ((this.vibrationEnabled) && (this.vibratePending))
				{
					this.vibratePending = false;
					try
					{
						Display.getDisplay(DMC2DMIDlet.instance).vibrate(100);
					} catch (Exception ex)
					{
					}
				}

				// Music resumes on the 13th frame counted while a resume is pending.
				if ((this.musicResumePending) && (++this.resumeDelay > 12))
				{
					this.musicResumePending = false;
					if (this.music != null)
						this.music.resume();
				}

				try
				{
					Thread.sleep(1L);
				} catch (InterruptedException ex)
				{
				}

				// The remaining part of the 125 ms budget. For example, 40 ms of work leaves 85 ms
				// of sleep, and 124 ms of work leaves 1 ms, which is raised to the 3 ms minimum.
				long sleepTime = 125L - (System.currentTimeMillis() - frameStart);

				try
				{
					if (sleepTime > 3L) Thread.sleep(sleepTime); else Thread.sleep(3L);
				} catch (InterruptedException ex)
				{
				}
			}
		} catch (Exception exception)
		{
			debugLog("run: " + exception);
			exception.printStackTrace();
			return;
		}
	}

	private void setSoftKeyLabels(int left, int right)
	{
		this.softKeyLabels[0] = left;
		this.softKeyLabels[1] = right;
	}

	// Inputs repeated among the last eight add less to the gauge than new ones
	private void registerMove(byte move)
	{
		// A move not found in the history adds the full 16.
		int points = 16;

		int index = 0;

		while (index < 8)
		{
			if (move == this.recentMoves[index])
			{
				// A repeat found at slot index adds index for moves 6 and up, or 2 × index for
				// lower moves. For example, move 3 found at slot 1 adds 2, and any move found at slot
				// 0 adds 0. Cleared slots hold 0, so key 0 counts as a repeat while any slot is
				// empty.
				points = move >= 6 ? index * 16 / 16 : index * 16 / 8;
				break;

			}

			index++;

		}

		// Shifts the history one slot toward the end, dropping the oldest move, so the new move can
		// take slot 0.
		for (index = 7; index > 0; index--)
			this.recentMoves[index] = this.recentMoves[(index - 1)];

		this.recentMoves[0] = move;

		this.styleGauge += points;

		if (this.styleGauge > 127) this.styleGauge = 127;

		this.gaugeRank = (byte)(this.styleGauge / 16);

		// A rise above the last recorded rank starts a combo. gaugeSlide is reset only when no
		// combo was already running.
		if (this.gaugeRank > this.lastRank)
		{
			if (!this.comboActive) this.gaugeSlide = 0;
			this.comboActive = true;

			this.lastRank = this.gaugeRank;
		}

		if (this.gaugeRank > this.bestGaugeRank) this.bestGaugeRank = this.gaugeRank;

		this.comboTimer = 24;

		// Training mode also passes each move and the gauge rank on, but only in stage phases below 7.
		if ((this.trainingMode) && (this.stagePhase < 7)) this.checkLessonGoal(move, this.gaugeRank);

	}

	/**
	 * Clears the input history.
	 */
	private void clearMoveHistory()
	{
		for (int i = 0; i < 8; i++) this.recentMoves[i] = 0;
	}

	private void decayGauge()
	{
		// While a combo is active the gauge drops by 1 every fourth frame, otherwise every second
		// frame, measured on frameCounter. It stops at -8.
		if (this.comboActive) { if ((this.styleGauge > -8) && (this.frameCounter % 4 == 0)) this.styleGauge -= 1; } else if ((this.styleGauge > -8) && (this.frameCounter % 2 == 0)) this.styleGauge -= 1;

		if (--this.comboTimer < 0)
		{
			this.comboTimer = 0;
			this.comboActive = false;
		}

		this.gaugeRank = (byte)(this.styleGauge / 16);

		// A falling rank clears the history, so the next moves earn the full bonus again.
		if (this.gaugeRank < this.lastRank)
		{
			this.lastRank = this.gaugeRank;
			this.clearMoveHistory();
		}
	}

	private String nextTip()
	{
		// tipIndex starts at -1, so the first tip is 0. It cycles from 0 to 11 over strings 137 to
		// 148, framed by strings 81 and 82, and it is saved, so the cycle continues across
		// sessions.
		if (++this.tipIndex >= 12) this.tipIndex = 0;
		return this.strings[81] + this.strings[137 + this.tipIndex] + this.strings[82];
	}

	private void buildAboutMenu()
	{
		String[] lines = {
			DMC2DMIDlet.instance.getAppProperty(
			"MIDlet-Name"), this.strings[99] + " " + DMC2DMIDlet.instance.getAppProperty("MIDlet-Version"), " ", this.strings[100], " ", this.strings[101] };

		// The about lines are wrapped to 162 pixels. The scroll entry is appended afterwards, so
		// it is never wrapped.
		this.setMenuLines(lines, 162);

		String[] extended = new String[this.textLines.length + 1];
		System.arraycopy(this.textLines, 0, extended, 0, this.textLines.length);
		extended[this.textLines.length] = "[scr]" + this.strings[102];
		this.textLines = extended;
	}

	/**
	 * Reads UTF strings from a resource file.
	 * Skips the first startLine strings and then totalLines strings per language before the current one.
	 * If targetIndex is negative, the current language's totalLines strings are stored in lines,
	 * otherwise only the string at targetIndex is read and returned.
	 * @param lines       Receives the strings when targetIndex is negative.
	 * @param fileName    Name of the resource file.
	 * @param startLine   Number of strings to skip at the start.
	 * @param totalLines  Number of strings per language.
	 * @param targetIndex Index of the string to return, or negative to read all.
	 * @return The string read, or null.
	 */
	private final String loadTextLines(String[] lines, String fileName, int startLine, int totalLines, int targetIndex)
	{
		DataInputStream stream = null;
		String text = null;

		try
		{
			stream = new DataInputStream(getClass().
			        getResourceAsStream("/" + fileName));

			for (int line = 0; line < startLine; line++)
				stream.readUTF();

			// Skips one block of totalLines strings for each language before the current one. For
			// example, loadPrologue in language 2 with index 3 skips 5 + 96 + 3 strings and
			// returns the next one.
			for (int line = 0; line < totalLines * this.language; line++)
				stream.readUTF();

			if (targetIndex >= 0)
			{
				for (int line = 0; line < targetIndex; line++)
					stream.readUTF();

				text = stream.readUTF();
			}
			else
			{
				// In read-all mode, lines must hold at least totalLines entries. Any read error
				// leaves the rest unfilled and returns null.
				for (int line = 0; line < totalLines; line++)
					lines[line] = stream.readUTF();
			}
		}
		catch (Exception exception)
		{
		}
		finally
		{
			try
			{
				if (stream != null)
					stream.close();
			}
			catch (Exception exception)
			{
			}
		}
		return text;
	}

	private void loadBootText()
	{
		DataInputStream stream = null;

		this.languageNames = new String[5];
		this.bootTable = new String[5][5];

		try
		{
			stream = new DataInputStream(getClass().getResourceAsStream("/boot.txt"));

			int row;

			// The file holds five strings followed by a 5 × 5 table whose rows are indexed by
			// language. An error leaves the remaining entries null.
			for (row = 0; row < 5; ++row) this.languageNames[row] = stream.readUTF();

			for (row = 0; row < 5; ++row)
			{
				for (int column = 0; column < 5; ++column) this.bootTable[row][column] = stream.readUTF();
			}
		} catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (stream != null) stream.close();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Sets the textLines from the specified text.
	 * @param text The text to wrap into the textLines.
	 * @param width The maximum line width.
	 */
	private void setMenuText(String text, int width)
	{
		this.textLines = BitmapFont.wrapText(text, width, 1);
	}

	/**
	 * Sets the textLines from an array of strings.
	 * @param lines The array of strings to set.
	 * @param width The maximum line width.
	 */
	private void setMenuLines(String[] lines, int width)
	{
		this.textLines = BitmapFont.wrapLines(lines, width, 1);
	}

	/**
	 * Loads the prologue text with the given index and sets it as the textLines.
	 * In trainingMode the placeholders KS and KG are replaced by the keys of keyBindings rows 4 and 5.
	 * @param index Index of the prologue.
	 */
	private void loadPrologue(int index)
	{
		String text = this.loadTextLines(null, "prologues.txt", 5, 48, index);

		if (!this.trainingMode) setMenuText(text, 162); else
		{
			int position;

			// indexOf must be greater than 0, so a placeholder at the very start of the text is
			// left as is. A second value of 999999 leaves out the string 79 part.
			if ((position = text.indexOf("KS")) > 0)
				text = text.substring(0, position) + (this.keyCodeToLabel(this.keyBindings[4][0]) + (this.keyBindings[4][1] != 999999 ? " " + this.strings[79] + " " + this.keyCodeToLabel(this.keyBindings[4][1]) : "")) + text.substring(position + 2, text.length());
			if ((position = text.indexOf("KG")) > 0)
				text = text.substring(0, position) + (this.keyCodeToLabel(this.keyBindings[5][0]) + (this.keyBindings[5][1] != 999999 ? " " + this.strings[79] + " " + this.keyCodeToLabel(this.keyBindings[5][1]) : "")) + text.substring(position + 2, text.length());
			setMenuText(text, 162);
		}
	}

	private void buildObjectiveText(boolean withHeader)
	{
		String text = (withHeader ? "[alt]" + this.strings[120] + "$" + this.strings[75] + " " + (this.stageIndex + 1) + "$" : "") + this.strings[119] + "$" + this.strings[129 + this.stageConfig[5]];

		// The '#' in the objective string is replaced with stageConfig[6], multiplied by 10 when the
		// objective type is 1. For example, 5 becomes 50.
		int value = this.stageConfig[5] == 1 ? this.stageConfig[6] * 10 : this.stageConfig[6];
		int position;

		if ((position = text.indexOf("#")) > 0) text = text.substring(0, position) + value + text.substring(position + 1, text.length());

		// The text for flag 1 is skipped when the objective type is 4. Flags 2 and 4 are added
		// whenever they are set.
		if ((this.stageConfig[5] != 4) && (hasFlag((byte)1))) text = text + "$" + this.strings[134];
		if (hasFlag((byte)2)) text = text + "$" + this.strings[135];
		if (hasFlag((byte)4)) text = text + "$" + this.strings[136];

		setMenuText(text, 162);
	}

	/**
	 * Maps lastKeyCode to input 1 up, 2 down, 3 left, 4 right, 5 select or 6 back, accepting both
	 * the numeric keys and the negative device codes, then applies that input to the current
	 * screen. Gameplay state 40 returns early and reacts only to the raw soft-key codes.
	 */
	private void handleInput() {
		int input = 0;

		// --- GAMEPLAY STATE (40) ---
		if (screen == 40) {
			if (lastKeyCode == -7) {// Right Soft Key
				// In training mode with stagePhase 8, the right soft key changes the soft-key labels and calls
				// setStagePhase rather than opening the pause menu.
				if (trainingMode) {
					if (stagePhase == 8) {
						setSoftKeyLabels(1, 10);
						setStagePhase((byte) 9);
					} else
						setState((byte) 35);
				} else
					setState((byte) 42);
			} else if (lastKeyCode == -6) {// Left Soft Key
				if (trainingMode) {
					if (stagePhase == 9 || stagePhase == 8)
						setState((byte) 33);
					else
						setState((byte) 34);
				} else
					setState((byte) 41);
			}
			lastKeyCode = 0;
			return;
		}

		// --- KEYPAD MAPPING ---
		if (lastKeyCode == KEY_NUM2 || lastKeyCode == -1) input = 1;
		else if (lastKeyCode == KEY_NUM8 || lastKeyCode == -2) input = 2;

		// The up/down chain and this chain test the same single key code, so at most one of them
		// assigns input; fire and the left soft key count as select only when softKeyLabels[0] is
		// within 1..4.
		if (lastKeyCode == KEY_NUM6 || lastKeyCode == -4) input = 4;
		else if (lastKeyCode == KEY_NUM4 || lastKeyCode == -3) input = 3;
		else if ((lastKeyCode == KEY_NUM5 || lastKeyCode == -5) && (softKeyLabels[0] >= 1 && softKeyLabels[0] <= 4)) input = 5;
		else if (lastKeyCode == -6 && (softKeyLabels[0] >= 1 && softKeyLabels[0] <= 4)) input = 5;
		else if (lastKeyCode == -7) input = 6;

		// --- MENU INTERACTION LOGIC ---
		switch (screen) {
		case 2: // five-entry menu
			if (input == 1) {
				// Wraps around, so pressing up on entry 0 selects entry 4.
				language = (byte)(language - 1 >= 0 ? language - 1 : 4);
			} else if (input == 2) {
				language = (byte)(language + 1 < 5 ? language + 1 : 0);
			} else if (input == 5) {
				saveLanguage(language);
				setState((byte) 3);
			} else if (input == 6) {
				shutdownAndExit();
			}
			break;

		case 4: // scrolling menu
			if (input == 1) {
				if (scrollDirection != 16) {
					scrollDirection = 8;
					// When hasSavedGame is off, entry 2 is skipped: moving up from 3 lands on 1, and
					// moving down from 1 lands on 3.
					int prev = selectedItem - 1;
					if (!hasSavedGame && prev == 2) prev--;
					selectedItem = prev >= 0 ? prev : itemCount - 1;
				}
			} else if (input == 2) {
				if (scrollDirection != 8) {
					scrollDirection = 16;
					int next = selectedItem + 1;
					if (!hasSavedGame && next == 2) next++;
					selectedItem = next < itemCount ? next : 0;
				}
			} else if (input == 5) {
				// Selecting stops any running scroll and snaps the shown entry to selectedItem before
				// the state changes.
				scrollOffset = 0;
				shownItem = selectedItem;
				scrollDirection = 0;
				lessonIndex = -1;
				trainingMode = false;
				if (selectedItem == 1 && hasSavedGame) setState((byte) 21);
				else {
					setState(mainMenuStates[selectedItem]);
				}
			} else if (input == 6)
				setState((byte) 20);
			break;

		case 5:
			if (input == 1) {
				// With allStagesCleared, stageIndex cycles through 0..35; otherwise it jumps to one end
				// of nextStages. scrollX is reset to -14 only when the value actually changes.
				if (allStagesCleared) {
					stageIndex = (byte)(stageIndex - 1 >= 0 ? stageIndex - 1 : 35);
					scrollX = -14;
				} else {
					if (stageIndex != nextStages[0]) scrollX = -14;
					stageIndex = nextStages[0];
					// A cellMap value of 9 at the chosen index selects setSoftKeyLabels(0, 5); any other
					// value selects setSoftKeyLabels(2, 5).
					if (cellMap[stageIndex] == 9)
						setSoftKeyLabels(0, 5);
					else
						setSoftKeyLabels(2, 5);
				}
			} else if (input == 2) {
				if (allStagesCleared) {
					stageIndex = (byte)(stageIndex + 1 < 36 ? stageIndex + 1 : 0);
					scrollX = -14;
				} else {
					if (stageIndex != nextStages[1]) scrollX = -14;
					stageIndex = nextStages[1];
					if (cellMap[stageIndex] == 9)
						setSoftKeyLabels(0, 5);
					else
						setSoftKeyLabels(2, 5);
				}
			}
			if (input == 5) {
				setState((byte) 7);
			} else if (input == 6) {
				resetCursor();
				setState((byte) 4);
			}
			break;


		case 6:
		case 14:
			// Up and down change topLine by 14 here, and by 9 in most other text screens; no bounds
			// are applied in this method.
			if (input == 1) topLine -= 14;
			else if (input == 2) topLine += 14;
			if (input == 6) setState((byte) 4);
			break;

		case 7:
			if (input == 1) topLine -= 9;
			else if (input == 2) topLine += 9;
			if (input == 5) {
				setState((byte) 8);
			} else if (input == 6)
				setState((byte) 5);
			break;

		case 8:
			if (input == 1) topLine -= 9;
			else if (input == 2) topLine += 9;
			if (input == 5) {
				setState((byte) 9);
			} else if (input == 6)
				setState((byte) 7);
			break;

		case 9: // two-choice screen
			if (input == 1 || input == 2) {
				// Up and down both toggle between the two entries.
				if (selectedItem == 0) selectedItem = 1;
				else selectedItem = 0;
			}
			else if (input == 5) {
				if (selectedItem == 0)
					setState((byte) 10);
				else
					setState((byte) 24);
			} else if (input == 6)
				setState((byte) 8);
			break;

		case 10: // upgrade choice; goes to 11 if affordable, else 12
			if (input == 1 || input == 2) {
				if (selectedItem == 0) selectedItem = 1;
				else selectedItem = 0;

				// setSoftKeyLabels(2, 5) is used while the highlighted choice has fewer than 4 upgrades,
				// and setSoftKeyLabels(0, 5) otherwise.
				if ((selectedItem == 0 ? bladeLevel : spellLevel) < 4)
					setSoftKeyLabels(2, 5);
				else
					setSoftKeyLabels(0, 5);
			}
			else if (input == 5) {
				// The price is looked up for the next level; for choice 1 with spellLevel 1 it is
				// upgradeTable[1][1][2] = 60, so score must be at least 1200.
				if (score >= upgradeTable[selectedItem == 0 ? 0 : 1][1][(selectedItem == 0 ? bladeLevel + 1 : spellLevel +1)] * 20)
					setState((byte) 11);
				else
					setState((byte) 12);
			} else if (input == 6)
				setState((byte) 9);
			break;

		case 12:
			if (lastKeyCode == -5) {
				setState((byte) 10);
			}
			// falls through
		case 11: // confirm upgrade purchase
			if (input == 5) {
				// Deducts the same price that state 10 checked, raises the count for the chosen
				// upgrade, and restarts through saveAndSetState rather than setState.
				score -= upgradeTable[selectedItem == 0 ? 0 : 1][1][(selectedItem == 0 ? bladeLevel + 1 : spellLevel + 1)] * 20;
				if (selectedItem == 0) bladeLevel++;else spellLevel++;
				saveAndSetState((byte) 10);
			} else if (input == 6)
				setState((byte) 10);
			break;

		case 13: // settings: sound toggle, volume, vibration
			// Settings entries sit on odd indices 1, 3, 5 and 7, so the cursor steps by 2 and
			// wraps to itemCount - 1 or to 1.
			if (input == 1)
				selectedItem = selectedItem - 2 >= 1 ? selectedItem - 2 : itemCount - 1;
			else if (input == 2)
				selectedItem = selectedItem + 2 < itemCount ? selectedItem + 2 : 1;

			if (input == 5 || input == 3 || input == 4) {
				if (selectedItem == 1)
					setState((byte) 16);
				else if (selectedItem == 3) {
					music.enabled = !music.enabled;
					music.applySettings();
					music.play((byte) 4);
					settingsChanged = true;
				} else if (selectedItem == 5) {
					// Left and right clamp volume to 0..100 in steps of 10, while select wraps:
					// from 100, select gives 110, which is over 100, so the volume becomes 0.
					if (input == 3)
						music.volume = (byte)(music.volume -10 >= 0 ? music.volume -10 : 0);
					else if (input == 4)
						music.volume = (byte)(music.volume +10 <= 100 ? music.volume + 10 : 100);
					else if (input == 5)
						music.volume = (byte)(music.volume + 10 <= 100 ? music.volume + 10 : 0);

					music.applySettings(); music.play((byte) 4);
					settingsChanged = true;
				} else if (selectedItem == 7) {
					// Toggles vibrationEnabled and vibrates for 100 ms when it turns on; any exception from
					// vibrate is ignored, so the toggle still takes effect.
					vibrationEnabled = !vibrationEnabled;
					if (this.vibrationEnabled) {
						try {
							Display.getDisplay(DMC2DMIDlet.instance).vibrate(100);
						} catch (Exception e) {
						}
					}
					settingsChanged = true;
				}
			} else if (input == 6) {
				// If a setting changed (settingsChanged), the return goes through saveAndSetState, otherwise
				// through setState; selectedItem is then placed on the entry that leads back to
				// settings in the menu being returned to.
				if (settingsReturnScreen == 42) {
					if (settingsChanged)
						saveAndSetState((byte) 42);
					else
						setState((byte) 42);
					selectedItem = 2;
				} else {
					if (settingsChanged)
						saveAndSetState(settingsReturnScreen);
					else
						setState(settingsReturnScreen);
					selectedItem = 3;
					shownItem = 3;
				}
			}
			break;

		case 15:
			if (input == 5) {
				// Unless allClearedAtStart is set, stageIndex 35 leads to state 31 and values 28..34 lead to
				// state 30; every other case returns to state 5.
				if (stageIndex == 35 && !allClearedAtStart)
					setState((byte) 31);
				else if (stageIndex > 27 && !allClearedAtStart)
					setState((byte) 30);
				else
					setState((byte) 5);
			} else if (input == 6)
				setState((byte) 7);
			break;

		case 16: // key configuration list
			if (input == 1) {
				if (scrollDirection != 16) {
					scrollDirection = 8;
					// Same odd-index stepping by 2 as the settings screen.
					selectedItem = (selectedItem - 2) >= 0 ? (selectedItem - 2) : itemCount - 1;
				}
			} else if (input == 2) {
				if (scrollDirection != 8) {
					scrollDirection = 16;
					selectedItem = (selectedItem + 2) < itemCount ? (selectedItem + 2) : 1;
				}
			} else if (input == 5) {
				scrollOffset = 0;
				shownItem = selectedItem;
				scrollDirection = 0;
				setState((byte) 17);
			} else if (input == 6)
				setState((byte) 13);
			break;

		case 17: // waiting for a key to bind
			if (lastKeyCode == -6)
				setState((byte) 19);
			else if (input == 6)
				setState((byte) 16);
			else {
				settingsChanged = true;
				// Any other key is bound to action selectedItem / 2, so entries 1, 3 and 5 map to
				// actions 0, 1 and 2.
				bindKey(lastKeyCode, selectedItem / 2);
			}
			break;

		case 18:
			if (input == 6)
				setState((byte) 17);
			break;

		case 19: // confirm resetting the key bindings
			if (input == 5) {
				setState((byte) 16);
				keyMapChanged = false;
				// Clears the changed flag before restoring the bindings.
				initKeyBindings();
			} else if (input == 6)
				setState((byte) 17);
			break;

		case 20:
			if (lastKeyCode == -6)
				setState((byte) 45);
			else if (input == 6 || lastKeyCode == -5)
				setState((byte) 4);
			break;

		case 21:
			if (input == 1 || input == 2) {
				if (selectedItem == 0) selectedItem = 1;
				else selectedItem = 0;
			} else if (input == 5) {
				if (selectedItem == 0)
					setState((byte) 28);
				else
					setState((byte) 27);
			} else if (input == 6) {
				selectedItem = 1;
				setState((byte) 4);
			}
			break;

		case 23: // portal could not be opened
			if (input == 6)
				setState((byte) 4);
			break;

		case 25:
			if (input == 5) setState((byte) 40);
		case 24:
			if (input == 1) topLine -= 9;
			else if (input == 2) topLine += 9;
			break;

		case 26:
			if (input == 1)
				selectedItem = (selectedItem - 1) >= 0 ? (selectedItem - 1) : itemCount - 1;
			else if (input == 2)
				selectedItem = selectedItem + 1 < itemCount ? selectedItem + 1 : 0;
			if (input == 5) {
				// Entry 0 leads to state 7, entry 1 to state 5, and any later entry to menu state
				// 4.
				if (selectedItem == 0) setState((byte) 7);
				else if (selectedItem == 1) setState((byte) 5);
				else setState((byte) 4);
			}
			break;

		case 27:
			if (input == 1) topLine -= 14;
			else if (input == 2) topLine += 14;
			if (lastKeyCode == -6) {
				// State 27 is reached from entry 1 of state 21 and resets with false; state 28 is
				// reached from entry 0 and resets with true.
				resetProgress(false);
			} else if (input == 6 || lastKeyCode == -5) {
				selectedItem = 1;
				setState((byte) 21);
			}
			break;

		case 28:
			if (input == 1) topLine -= 14;
			else if (input == 2) topLine += 14;
			if (lastKeyCode == -6) {
				resetProgress(true);
			} else if (input == 6 || lastKeyCode == -5) {
				selectedItem = 0;
				setState((byte) 21);
			}
			break;

		case 30:
		case 31:
		{
			if (input == 1) topLine -= 9;
			else if (input == 2) topLine += 9;
			if (input == 5) {
				setState((byte) 5);
			}
			break;
		}
		case 32:
			if (input == 1) topLine -= 9;
			else if (input == 2) topLine += 9;
			if (input == 5) {
				combo = 0;
				setState((byte) 24);
			} else if (input == 6 && softKeyLabels[1] == 5)
				setState((byte) 4);
			break;

		case 33:
			if (input == 1) topLine -= 9;
			else if (input == 2) topLine += 9;
			if (input == 5) {
				// While lessonIndex is below 5, select goes to state 32; otherwise the game is reset
				// back to the main menu.
				if (lessonIndex < 5)
					setState((byte) 32);
				else {
					resetCursor();
					resetGame();
					setState((byte) 4);
				}
			}
			break;

		case 34:
			if (input == 1) topLine -= 9;
			else if (input == 2) topLine += 9;
			if (lastKeyCode == -6)
				setState((byte) 40);
			break;

		case 35: // pause menu (training mode)
		case 42: // pause menu
			if (input == 1)
				selectedItem = (selectedItem - 1) >= 0 ? (selectedItem - 1) : itemCount - 1;
			else if (input == 2)
				selectedItem = selectedItem + 1 < itemCount ? selectedItem + 1 : 0;
			if (input == 5) {
				if (selectedItem == 0) {
					setState((byte) 40);
				} else {
					if (trainingMode) {
						if (selectedItem == 1) {
							// In training mode, retry lowers lessonIndex by one and sets retryingLesson. Once
							// lessonIndex reaches 5, the entry for state 32 is no longer matched, so
							// settings moves from entry 3 to entry 2.
							lessonIndex -= 1;
							retryingLesson = true;
							resetGame();
							setState((byte) 32);
						} else if (selectedItem == 2 && lessonIndex < 5)
							setState((byte) 32);
						else if (selectedItem == (lessonIndex < 5 ? 3 : 2))
							setState((byte) 13);
						else
							setState((byte) 36);
					} else {
						// Outside training mode the entries are fixed: 1 leads to state 43, 2 to
						// settings, and any other to state 44.
						if (selectedItem == 1)
							setState((byte) 43);
						else if (selectedItem == 2)
							setState((byte) 13);
						else
							setState((byte) 44);
					}
				}
			} else if (input == 6)
				setState((byte) 40);
			break;

		case 36:
			if (lastKeyCode == -6) {
				resetGame();
				resetCursor();
				setState((byte) 4);
			} else if (input == 6 || lastKeyCode == -5)
				setState((byte) 35);
			break;

		case 41:
			if (lastKeyCode == -6) {
				setState((byte) 40);
				// Resuming clears player.heldDirections, as showNotify also does.
				if (player != null) player.heldDirections = 0;
			}
			break;

		case 43:
			if (lastKeyCode == -6) {
				resetGame();
				setState((byte) 7);
			} else if (input == 6 || lastKeyCode == -5)
				setState((byte) 42);
			break;

		case 44:
			if (lastKeyCode == -6) {
				resetGame();
				resetCursor();
				setState((byte) 4);
			} else if (input == 6 || lastKeyCode == -5)
				setState((byte) 42);
			break;
		}

		lastKeyCode = 0;
	}

	/**
	 * Fades in, loads resources at full brightness, then fades out to state 2.
	 */
	private void updateIntro() {
		// Starting at 0 with step 20, the 13th call reaches 260, which is clamped to 255;
		// resources are loaded and the step becomes -40. Seven more calls reach -25, which is
		// clamped to 0 and leads to state 2.
		fadeLevel += fadeStep;
		if (fadeLevel >= 255) {
			fadeLevel = 255;
			initResources();
			fadeStep *= -2;
		} else if (fadeLevel < 0) {
			fadeLevel = 0;
			setState((byte) 2);
		}
	}

	/**
	 * Advances the menu scroll animation toward the selected entry.
	 */
	private void advanceScroll(int step) {
		if (scrollDirection == 8) {
			// With step 4, three calls reach 12, and the shown entry moves one place up with wrap;
			// this repeats until it equals selectedItem, and then the scroll stops.
			if ((scrollOffset += step) >= 12) {
				shownItem = (shownItem - 1) >= 0 ? (shownItem - 1) : itemCount - 1;
				scrollOffset = 0;
				if (shownItem == selectedItem) scrollDirection = 0;
			}
		} else if (scrollDirection == 16) {
			if ((scrollOffset -= step) <= -12) {
				shownItem = (shownItem + 1) < itemCount ? (shownItem + 1) : 0;
				scrollOffset = 0;
				if (shownItem == selectedItem) scrollDirection = 0;
			}
		}
	}

	private void resetCursor() {
		// The default entry depends on hasSavedGame, because entry 2 exists only when hasSavedGame is set.
		if (hasSavedGame)
			selectedItem = 2;
		else
			selectedItem = 1;
	}

	/**
	 * Called when the canvas is hidden: pauses gameplay and stops the sound.
	 */
	protected void hideNotify(){
		if (screen == 40) {
			// Gameplay is paused on hide unless stagePhase is 8; the training and normal pause
			// screens differ.
			if (stagePhase != 8) {
				if (trainingMode)
					setState((byte) 34);
				else
					setState((byte) 41);
			}
		}
		if (music != null) music.stop();
		// Cleared on hide; showNotify sets musicResumePending back to true.
		resumeDelay = 0;
		musicResumePending = false;
	}

	/**
	 * Called when the canvas is shown again.
	 */
	protected void showNotify(){
		resumeDelay = 0;
		musicResumePending = true;
		// Cleared on show, as is done when resuming from state 41.
		if (player != null) player.heldDirections = 0;
	}

	/**
	 * Text pointing to the games portal.
	 */
	private String getPortalText() {
		return "Go to the video games section of the portal";
	}

	/**
	 * Portal URL.
	 */
	private String getPortalUrl() {
		return "http://mobile-games.example";
	}

	// Opens the portal; exits on success, otherwise shows state 23.
	private void openPortal() {
		boolean success = true;
		// Any exception from platformRequest counts as failure and shows state 23; on success the
		// game shuts down.
		try {
			DMC2DMIDlet.instance.platformRequest(getPortalUrl());
		} catch (Exception ex) {
			success = false;
		}

		if (success)
			shutdownAndExit();
		else
			setState((byte) 23);
	}

	/** Logging stub; does nothing. */
	public static void debugLog(String message) {}

	/**
	 * Draws a region of an image, flipped or rotated, through Nokia's DirectGraphics.
	 * Pixels outside the region are cropped out by clipping.
	 * @param graphics the Graphics object where the region is drawn
	 * @param image the source image
	 * @param srcX x coordinate of the region's top left in the image
	 * @param srcY y coordinate of the region's top left in the image
	 * @param width width of the region
	 * @param height height of the region
	 * @param transform 0 none, 1 vertical flip, 2 horizontal flip, 3 rotate 180; other values are passed through
	 * @param destX x coordinate of the region's top left on the screen
	 * @param destY y coordinate of the region's top left on the screen
	 * @param anchor anchor passed to drawImage
	 */
	public void drawTransformedImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
		// The current clip is saved so that the narrower clip used for this region can be restored
		// afterwards.
		int prevX = graphics.getClipX();
		int prevY = graphics.getClipY();
		int prevWidth = graphics.getClipWidth();
		int prevHeight = graphics.getClipHeight();
		int newTransform = transform;

		switch (transform) {
		case 0:
			newTransform = 0;
			break;
		case 1:     // VFLIP
			newTransform = DirectGraphics.FLIP_VERTICAL;
			// A flip mirrors the whole image, so the region moves as well: for an image 64 high,
			// srcY 16 and height 16 become 64 - 16 - 16 = 32.
			srcY = image.getHeight() - srcY - height;
			break;
		case 2:     // HFLIP
			newTransform = DirectGraphics.FLIP_HORIZONTAL;
			srcX = image.getWidth() - srcX - width;
			break;
		case 3:     // ROTATE 180
			newTransform = DirectGraphics.ROTATE_180;
			srcX = image.getWidth() - srcX - width;
			srcY = image.getHeight() - srcY - height;
			break;
		}

		// Intersects the current clip with the destination rectangle, so only the selected region
		// shows.
		graphics.clipRect(destX, destY, width, height);
		// Shifts the whole image by the region's offset, so that the region's corner falls on
		// destX, destY.
		directGraphics.drawImage(image, destX - srcX, destY - srcY, anchor, newTransform);
		// Restores the saved clip so that later drawing is not cropped.
		graphics.setClip(prevX, prevY, prevWidth, prevHeight);
	}
}
