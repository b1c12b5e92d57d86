/*
 * The stage that GameScreen plays: a row of screens, each 240 units wide and drawn as the 128x128
 * playfield. The "i<n>" rows give each screen its flags, the end of its span and its spawn rows;
 * the "rooms" block (GameScreen.roomData) gives the tile set and one layout byte per screen.
 * The player walks inside the open span of screens firstScreen to endScreen-1, and advance opens
 * the next span once that one is cleared.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {
    /**
     * A strip of 16x16 tiles: 0 and 1 wall, 2 and 3 floor, 4 railing and 5 pillar. GameScreen's
     * loadTileSet sets it from the rooms block header after reset.
     */
    public Image tileset;
    /**
     * The screen the player is in; x relative to it is x - currentScreen*240.
     */
    public int currentScreen;
    /**
     * The open span runs from firstScreen up to, but not including, endScreen.
     */
    public int firstScreen;
    public int endScreen;
    /**
     * The number of screens in the stage; endScreen reaches it once the last span is open.
     */
    public int totalScreens;
    /**
     * [screen][slot 0..5] = {kind, count left, cell, gear}; empty slots are null.
     */
    public byte[][][] spawnTable;
    private GameScreen owner;
    private Sprite[] sprites;
    /**
     * One row per screen, as read from "i<n>": [0] flags, [1] nonzero when a span ends with this
     * screen, then four bytes for each spawn slot. A null row is a screen with none of these.
     */
    private byte[][] rows;
    /**
     * The back tiles of the current screen, drawn again only when the screen changes.
     */
    private Image backBuffer;

    public Level(GameScreen owner) {
        this.owner = owner;
    }

    public void init() {
        backBuffer = Image.createImage(128, 128);
    }

    public void load(byte[][] rows) {
        this.rows = rows;
        totalScreens = rows.length;
    }

    public void attachSprites(Sprite[] sprites) {
        this.sprites = sprites;
    }

    /**
     * Copies the spawn rows into spawnTable, so spawning counts down the copies.
     */
    public void reset() {
        spawnTable = new byte[totalScreens][6][];
        for (int screen = 0; screen < totalScreens; screen++) {
            byte[] row = rows[screen];
            for (int slot = 0; row != null && slot < 6 && 2 + slot * 4 + 4 <= row.length; slot++) {
                int offset = 2 + slot * 4;
                if (row[offset] != 0) {
                    spawnTable[screen][slot] = new byte[] {row[offset], row[offset + 1], row[offset + 2], row[offset + 3]};
                }
            }
        }
    }

    /**
     * Puts the player in the given screen, at the start of the span that begins there.
     */
    public void initScreen(byte screen) {
        currentScreen = screen;
        firstScreen = screen;
        endScreen = spanEnd(screen);
        drawScreen();
    }

    /**
     * Flags of the current screen: 1, 2, 4 and 8 load enemy kinds 1 to 4, 0x10 loads kind 6 and
     * starts the boss entrance, 0x20 loads kind 5 and spawns at once.
     */
    public int loadFlags() {
        return rows[currentScreen] == null ? 0 : rows[currentScreen][0] & 0xff;
    }

    public byte[][] currentSpawns() {
        return spawnTable[currentScreen];
    }

    /**
     * Called each frame with the player's x, which the caller keeps inside the open span.
     */
    public void scrollTo(int x) {
        if (x / 240 != currentScreen) {
            currentScreen = x / 240;
            drawScreen();
        }
    }

    /**
     * Opens the span after the cleared one, with the player in its first screen. Like the start
     * of a stage, that screen's flags load the enemy images, and 0x10 starts the boss entrance
     * (bossPhase 1) while 0x20 spawns at once.
     */
    public void advance() {
        initScreen((byte) endScreen);
        int flags = loadFlags();
        owner.loadEnemyImages(flags);
        if ((flags & 0x10) != 0) {
            owner.bossPhase = 1;
        } else {
            owner.bossPhase = 0;
        }
        if ((flags & 0x20) != 0) {
            owner.spawnDelay = 0;
            owner.spawnEnemy();
        }
    }

    public void drawBack(Graphics g, int x, int y) {
        g.drawImage(backBuffer, x, y, 20);
    }

    /**
     * Layout bit 0x10 draws a railing along the bottom row and 0x20 a pillar at each side.
     */
    public void drawFront(Graphics g, int x, int y) {
        int layout = owner.roomData[2 + currentScreen];
        for (int i = 0; i < 8; i++) {
            if ((layout & 0x10) != 0) {
                g.drawRegion(tileset, 4 * 16, 0, 16, 16, 0, x + i * 16, y + 112, 20);
            }
            if ((layout & 0x20) != 0) {
                g.drawRegion(tileset, 5 * 16, 0, 16, 16, 0, x, y + i * 16, 20);
                g.drawRegion(tileset, 5 * 16, 0, 16, 16, 0, x + 112, y + i * 16, 20);
            }
        }
    }

    /**
     * The span starting at the given screen ends after the first screen whose row marks an end,
     * or with the last screen.
     */
    private int spanEnd(int screen) {
        for (; screen < totalScreens; screen++) {
            if (rows[screen] != null && rows[screen][1] != 0) {
                return screen + 1;
            }
        }
        return totalScreens;
    }

    /**
     * Draws the back tiles of the current screen: four rows of wall over four rows of floor.
     * Layout bit 1 picks wall tile 1 instead of 0, and bit 2 floor tile 3 instead of 2.
     */
    private void drawScreen() {
        int layout = owner.roomData[2 + currentScreen];
        Graphics g = backBuffer.getGraphics();
        for (int row = 0; row < 8; row++) {
            int tile = row < 4 ? layout & 1 : 2 + (layout >> 1 & 1);
            for (int col = 0; col < 8; col++) {
                g.drawRegion(tileset, tile * 16, 0, 16, 16, 0, col * 16, row * 16, 20);
            }
        }
    }
}
