/*
 * Holds a full-screen game canvas together with fixed data tables: hit boxes per kind, per-unit
 * stat rows chosen by id and gear, animation index and delta sequences. It also holds helper
 * routines that spawn sprites and steer them. Every spawn routine stamps the new sprite's
 * animFrame from the shared cameraX counter and post-increments it, so spawns form one running
 * sequence. spawnUnit is the only spawner that fills frameTable and layoutTable, and steerAway and
 * shiftHistory depend on those arrays. Unit spawning and the random chance helper also rely on
 * player and the static rng being assigned first.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public GameController controller;
    private GameData gameData;
    private Sprite[] sprites;
    private GameWorld world;
    public static short[][][] animFrames;
    public static short[][][] levelData;
    public static byte[][][][] animFrames2;
    
      /**
       * Indexed by sprite kind; steerAway reads only the first two values of a kind's first row,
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
     private static final byte[][] frameSizes = {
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
     */
    public static final byte moveDeltas[] = new byte[]{// 0-9
        0, 0, 0,
        1, 1, 1, 1, 1,
        -1, -1};
    /**
     * The first row has 15 entries and the other two have 19, so an index valid for rows 1 and 2
     * may run past the end of row 0.
     */
    public static final byte frameIndices[][] = new byte[][]{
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
    private static final String[] stateCodes = {"d", "p", "l", "a", "s", "v", "d"};
    /**
     * Indexed as [id][gearIndex][field]; id 0 has no rows. Ids 1 to 4 hold 20 fields per gear,
     * while ids 5 and 6 hold 29 because spawnUnit also copies fields 26 to 28 for them. For
     * example, id 1 gear 0 yields slotIndex 8, phase 40 and frameTable {15, 15, 20, 30, 30}.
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
     */
    private static final byte[][] hitSizes = new byte[][]{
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
    private byte[][][] progressTable = {
        {{10, 13, 16, 19, 22}, {10, 30, 50, 70, 90}},
        {{4, 6, 8, 10, 12}, {15, 35, 60, 75, 110}}
    };
    private int[][] inputHistory = new int[4][3];
    private boolean combatActive;
    private Sprite activeSprite;
    
    /**
     * spawnUnit reads player.baseX and tryFire targets it, so it must be assigned before either
     * runs.
     */
    private Sprite player;
    /**
     * Incremented by spawnUnit on every unit spawn; as a byte it wraps to -128 after 127.
     */
    private byte spawnCount;
    /**
     * Besides camera use, the three spawn methods read and post-increment this value to give each
     * new sprite a distinct animFrame, so every spawn moves it by one.
     */
    public int cameraX;
    private byte facing;
    private int frameCounter2 = 0;
    private byte flashTimer;
    private boolean[][] blocked = new boolean[2][2];
    private byte aCount = 0;
    private byte bCount = 0;
    private int score;
    public int cameraY;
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
    private static Image[][] animImages = new Image[7][];
    private int[] cardIndexes;
    private int combo = 0;
    private int maxHealth = 20;
    private static Image addImage;
    private String[] bootTitles;
    private String[][] bootTable;
    private String[] strings;
    private String[] levelNames;
    private String[] menuItems;
    private byte[][] frameData;
    private byte[] buffer = new byte[8];
    private int cursor;
    private byte lives;
    private byte aimDirection;
    private byte idleTimer;
    private boolean flipped;
    private int cycle;
    private int cameraShake;
    private byte[][] offsetTable = {
        {0, 0, 0, 0,},
        {4 * 15, -4 * 10, -4 * 10, 0,},
        {-4 * 5, 4 * 10, -4 * 5, 0,},
        {0, 0, 4 * 20, 0,},
        {-30, -20, 10, 1,},
    };
    private byte[] config;
    public byte[] commandQueue;
    private byte comboStep;
    private byte[] cellMap = new byte[36];
    private byte[] cursorRange = new byte[2];
    private int bonus;
    private boolean exitReached;
    private int energy;
    private int ammo;
    private byte animSpeed;
    private byte currentLevel;
    private byte hpBar;
    private byte charge;
    private boolean bossDefeated;

    private boolean dirty;
    private boolean bossMode;
    private boolean alive;
    private boolean introShown;
    private byte bonus2;
    private int[][] costs = new int[7][3];
    private long[] timestamps = new long[8];
    private int[] histogram = new int[1];
    private int lastKeyCode;
    private int[] posX = new int[12];
    private int[] posY = new int[12];
    private byte menuIndex;
    private byte colorIndex;
    /**
     * Shared by all instances and read by chance, which fails if it has not been assigned.
     */
    private static Random rng;
    private boolean imagesLoaded;
    public int frameCounter;
    private byte screen = 0;
    /**
     * Field initializers run in textual order, so this copies screen's initial value of 0.
     */
    private byte baseSpeed = screen;
    private byte pendingScreen = -1;
    private boolean blinkPending;
    private boolean autoSave;
    private byte idleTicks;
    public DirectGraphics directGraphics;
    private int scrollX;
    private int scrollY;
    private boolean keyMapChanged;
    private boolean dirty2;
    private int focusIndex = -1;
    private int cursorPos[] = new int[2];
    private byte ammo2;
    private boolean hasKey;
    private byte face = -1;
    private byte armor;
    private byte inventory[] = new byte[5];
    private byte activeTab = 0;
    private int scrollDirection;
    private int endTime;
    private int cursor2 = 1;
    private int bestScore;
    private int highScore;
    private byte lastCommand;
    private int kills;
    private byte[] cursorTable = new byte[]{32, 5, 5, 13, 6, 14, 22};
    private byte cooldown;
    private boolean hurt;

    private boolean running = true;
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
    private void shiftHistory(Sprite sprite, int index) {
        // Copies run from the last row down so each row takes its predecessor's pair before that
        // pair is overwritten; the oldest pair is dropped. Only sprites from spawnUnit have
        // layoutTable, a 4 by 2 array, so after a push row 3 holds what row 2 held.
        for (int i = sprite.layoutTable.length - 1; i > 0; --i) {
            sprite.layoutTable[i][0] = sprite.layoutTable[i - 1][0];
            sprite.layoutTable[i][1] = sprite.layoutTable[i - 1][1];
        }

        // Column 0 keeps the caller's index and column 1 the frame count at which it was recorded.
        sprite.layoutTable[0][0] = index;
        sprite.layoutTable[0][1] = frameCounter;
    }

    /**
     * Ordena por distancia por burbuja haciendo cambio de objetos (físicos)
     * sin usar ángulo de vector, compara la distancia a través del
     * teorema de Pitágoras
     */
    private void sortByDistance(Sprite[] sprites, Sprite sprite) {
        // Compares squared distance in the X-Z plane only, ignoring baseY, so no square root is
        // needed; dx and dz must stay below about 32767 in magnitude or the sum overflows int.
        // Swaps happen only on a strict greater-than, so equally distant sprites keep their order.
        // If the reference sprite is in the array, its distance of 0 puts it first.
        final int n = sprites.length;
        for (int i = n - 1; i >= 0; --i) {
            // cambia el que este más cerca en 0
            for (int j = 1; j <= i; j++) {
                if (distanceSq(sprites[j - 1], sprite) > distanceSq(sprites[j], sprite)) {
                    Sprite t = sprites[j - 1];
                    sprites[j - 1] = sprites[j];
                    sprites[j] = t;
                }
            }
        }
    }

    /**
     * Same bubble pass as sortByDistance, ordering by ascending baseZ; equal depths keep their
     * relative order because swaps need a strict greater-than.
     */
    private void sortByDepth(Sprite[] sprites) {
        final int n = sprites.length;
        for (int i = n - 1; i >= 0; --i) {
            for (int j = 1; j <= i; j++) {
                if (sprites[j - 1].baseZ > sprites[j].baseZ) {
                    Sprite t = sprites[j - 1];
                    sprites[j - 1] = sprites[j];
                    sprites[j] = t;
                }
            }
        }
    }


    /**
     * Boss mode always blocks firing. Otherwise either count check leads to the same result: aim
     * at the player and start action 12 from step 0. The method returns true exactly when that
     * action was started.
     */
    private boolean tryFire(Sprite sprite) {
        if (this.bossMode) {
            return false;
        } else if (countTimedEntries(sprite, 16) > 2) {
            setTargetBounds(sprite, player);
            sprite.setAction((byte) 12, (byte) 0);
            return true;
        } else if (countLeadingMatches(sprite, 16) > 1) {
            setTargetBounds(sprite, player);
            sprite.setAction((byte) 12, (byte) 0);
            return true;
        }
        return false;
    }

    /**
     * nextInt() % 100 lies in -99..99 and its absolute value in 0..99, so n acts as a percentage:
     * chance(0) is never true and chance(100) or more is always true. With n = 15, only results 0
     * to 14 pass.
     */
    private static boolean chance(byte n) {
        return Math.abs((rng.nextInt() % 100)) < n;
    }

    /**
     * Index 0 is kept; only slots 1 to 6 of the seven are released.
     */
    public void clearFrames() {
        for (int i = 1; i < 7; ++i) {
            GameScreen.animImages[i] = null;
        }
    }

    /**
     * Zeroes the whole array, whose length is 5 or 8 depending on the unit id given to spawnUnit.
     */
    private void clearFrameData(Sprite sprite) {
        for (int i = 0; i < sprite.frameData.length; i++) {
            sprite.frameData[i] = 0;
        }
    }

    /**
     * Aims for a point offset from the other sprite's X by the kind-derived margin, on the side
     * this sprite already occupies. Example for kind 1, where the margin is 40: sprite at X 100
     * and other at X 300 give target 260 and distance 160, so the sprite walks and takes pose 1.
     * At X 250 the distance is 10 and it stands in pose 0. Needs frameTable, so only sprites from
     * spawnUnit qualify.
     */
    private void steerAway(Sprite sprite, Sprite other) {
        int by =((hitBoxes[sprite.kind][0][0] - hitBoxes[sprite.kind][0][1]) / 2) + 10;
        int d = 0;

        int distance = 0;
        if (sprite.baseX < other.baseX) {
            d = -by;
            distance = (other.baseX + d) - sprite.baseX;
        } else {
            d = +by;
            distance = (sprite.baseX) - (other.baseX + d);
        }

        if (distance > by) {
            // frameTable[0] is the percent chance of skipping movement this call; for id 5 gear 0
            // it is 0, so that unit moves on every call.
            if (!GameScreen.chance(sprite.frameTable[0])) {
                moveTowardPoint(sprite, other.baseX + d, sprite.baseY, sprite.baseZ, 5, sprite.slotIndex / 2);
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

    private int distanceSq(Sprite sprite, Sprite sprite2) {
        int dx = sprite.baseX - sprite2.baseX;
        int dz = sprite.baseZ - sprite2.baseZ;
        return dx * dx + dz * dz;
    }

    /**
     * The stat row is chosen by sprite.gearIndex as read after setFrames and setAction. Any
     * exception is printed and the sprite is still returned, partly set up, or null if
     * construction itself failed.
     */
    private Sprite spawnUnit(byte id, int x, int y, int z, byte timer) {
        Sprite sprite = null;
        try {
            sprite = new Sprite(this);
            sprite.setFrames(id, animImages[id], (id == 3) ? icons[4] : icons[3]);
            sprite.setAction(timer, (id == 5) ? (byte) 0 : (byte) -1);
            sprite.setBase(x, y, z);
            // Direction 64 is set only when the player lies to the right of the spawn point;
            // otherwise the Sprite's own default is kept.
            if (player.baseX > x) {
                sprite.direction = 64;
            }
            sprite.animFrame = cameraX++;
            sprite.dead = true;
            // steerAway passes half of this to moveTowardPoint, e.g. 8 becomes 4 for id 1 gear 0.
            sprite.slotIndex = unitStats[id][sprite.gearIndex][0];
            ++spawnCount;
            sprite.phase = unitStats[id][sprite.gearIndex][2];
            sprite.rank = -1;
            // Ids 5 and 6 get eight slots, with fields 15 to 19 followed by 26 to 28; for id 5
            // gear 0 this gives {0, 30, 10, 10, 70, 100, 100, 60}.
            if (id == 6 || id == 5) {
                sprite.frameData = new byte[8];
                sprite.frameTable = new byte[8];
                sprite.layoutTable = new int[4][2];
                sprite.frameTable[0] = unitStats[id][sprite.gearIndex][15];
                sprite.frameTable[1] = unitStats[id][sprite.gearIndex][16];
                sprite.frameTable[2] = unitStats[id][sprite.gearIndex][17];
                sprite.frameTable[3] = unitStats[id][sprite.gearIndex][18];
                sprite.frameTable[4] = unitStats[id][sprite.gearIndex][19];
                sprite.frameTable[5] = unitStats[id][sprite.gearIndex][26];
                sprite.frameTable[6] = unitStats[id][sprite.gearIndex][27];
                sprite.frameTable[7] = unitStats[id][sprite.gearIndex][28];
            } else {
                sprite.frameData = new byte[5];
                sprite.frameTable = new byte[5];
                sprite.layoutTable = new int[4][2];
                sprite.frameTable[0] = unitStats[id][sprite.gearIndex][15];
                sprite.frameTable[1] = unitStats[id][sprite.gearIndex][16];
                sprite.frameTable[2] = unitStats[id][sprite.gearIndex][17];
                sprite.frameTable[3] = unitStats[id][sprite.gearIndex][18];
                sprite.frameTable[4] = unitStats[id][sprite.gearIndex][19];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sprite;
    }

    /**
     * The state argument becomes kind and timer becomes variant. No frameTable or layoutTable is
     * made, so steerAway and shiftHistory cannot be used on the result. Exceptions are swallowed
     * and null is returned if construction fails.
     */
    private Sprite spawnProjectile(int x, int y, int z, byte timer, byte state) {
        Sprite sprite = null;
        try {
            sprite = new Sprite(this);
            sprite.setBase(x, y, z);
            sprite.kind = state;
            sprite.dead = true;
            sprite.animFrame = cameraX++;
            sprite.frame = 0;
            sprite.pose = 0;
            sprite.variant = timer;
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
            sprite.dead = true;
            sprite.phase = 10;
            sprite.frames = parent.frames;
            sprite.animFrame = cameraX++;
        } catch (java.lang.Exception e) {
        }
        return sprite;
    }

}
