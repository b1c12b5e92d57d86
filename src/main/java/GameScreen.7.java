/*
 * Renders the game's menu, status and map screens on a fixed 176x208 canvas through the BitmapFont
 * helper. Each screen method starts with drawBlackScreen, usually adds a title bar, then hands its
 * strings to the shared list and text-panel routines; text panels wrap lines, clamp a scroll
 * offset and pass the visible lines to drawScrollingText. Several fields are animation state that
 * the drawing calls advance themselves, so each redraw moves them on. The screen field picks
 * overlays such as footer menus and must be set before a draw. A leading "[alt]" or "[scr]" marker
 * picks header styling or horizontal scrolling and is cut off (five characters) before the text is
 * shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Drawing routines for the menu lists, text panels, title bar, progress bar, grid and the menu screens.
public class GameScreen extends GameCanvas implements Runnable {
    public Level level;
    private BitmapFont fontRenderer;
    private Sprite[] sprites;
    public static short[][][] levelData;
    private int frameCounter2 = 0;
    private byte spawnCount;
    private byte flashTimer;
    public static Image[] icons;
    private static Image[] bigIcons;
    private static Image backgroundImage;
    private static Image bannerImage;
    private static Image logoImage;
    private static Image backgroundImage2;
    private static Image backgroundImage3;
    private static Image logoImage2;
    private int maxHealth = 20;
    private static Image addImage;
    private String[] bootTitles;
    private String[][] bootTable;
    private String[] strings;
    private String[] levelNames;
    private String[] menuItems;
    /**
     * Rows are indexed by charge + 1; columns 3 to 6 give a sprite frame's size and source
     * position, with column 3 used as its width when centering.
     */
    private byte[][] frameData;
    private int cursor;
    private byte idleTimer;
    private int cameraShake;
    /**
     * One entry per grid cell, 36 in all, matching the 1+2+...+8 cells drawGrid lays out; values 2
     * to 9 choose cell graphics and labels.
     */
    private byte[] cellMap = new byte[36];
    /**
     * Two cell indices that blink in the grid.
     */
    private byte[] cursorRange = new byte[2];
    private int bonus;
    private int energy;
    private int ammo;
    private byte animSpeed;
    private byte currentLevel;
    private byte charge;
    private boolean bossDefeated;
    private boolean bossMode;
    private byte bonus2;
    /**
     * Seven rows whose first two columns are shown as key labels on the stats screen.
     */
    private int[][] costs = new int[7][3];
    private byte menuIndex;
    public int frameCounter;
    /**
     * Current screen id; drawing methods compare it with fixed ids to add footers, hints or a
     * different selection colour.
     */
    private byte screen = 0;
    private boolean flag;
    /**
     * Pixel offset for "[scr]" lines, raised by 2 on every drawScrollingText call.
     */
    private int scrollX;
    /**
     * Pixel offset for wide titles, raised by 2 on every drawTitleBar call.
     */
    private int scrollY;
    /**
     * Two indices into strings giving the left and right soft key labels.
     */
    private int[] cursorPos = new int[2];
    private byte face = -1;
    private byte armor;
    /**
     * Horizontal slide offset of each of the five tabs, kept between 0 and 15 by drawTabScreen.
     */
    private byte[] inventory = new byte[5];
    /**
     * Row of bootTable and index of the tab currently drawn as active.
     */
    private byte activeTab = 0;
    /**
     * In drawScrollingList, 8 hides the up arrow, 16 hides the down arrow, and only 0 lets rows
     * take the highlight.
     */
    private int scrollDirection;
    /**
     * Vertical pixel offset added to every row of drawScrollingList; highlighting waits until it
     * is 0.
     */
    private int endTime;
    /**
     * Selected row for the fixed menus, counted over non-null items only.
     */
    private int cursor2 = 1;
    /**
     * Selected item index in the wrapping stats list.
     */
    private int bestScore;
    /**
     * Item count that drawScrollingList wraps its indices by.
     */
    private int highScore;
    /**
     * First visible line of paged text panels; drawTextList clamps it to the valid range each
     * call.
     */
    private int kills;

    /**
     * Null items take no row, so selected counts only the non-null rows, each 12 pixels high. With
     * bonus2 at 5 or more the pause menu's third item is null, so strings[24] becomes row 2.
     */
    private void drawMenuItems(Graphics graphics, int y, String[] items, int selected, boolean headers) {
        int i = 0;
        for (int j = 0; j < items.length; j++) {
            if (items[j] != null) {
                if (i == selected) {
                    // Bars go down first so the row's text is drawn on top of them.
                    drawSelectionBars(graphics, y + i * 12);
                }
                // "[alt]" lines are header rows, outlined brighter when the row below them is selected
                if ((headers) && (items[j].startsWith("[alt]"))) {
                    // Header rows get a dark fill and an outline 176 by 10 pixels.
                    graphics.setColor(1052688);
                    graphics.fillRect(0, y + i * 12, 176, 9);
                    if (i + 1 == selected) {
                        graphics.setColor(8421504);
                    } else {
                        graphics.setColor(4210752);
                    }
                    graphics.drawRect(0, y + i * 12, 175, 9);
                }
                // The "[alt]" marker is always cut off; style 0 marks the selected row, and with
                // headers also the header directly above it, while every other row gets style 3.
                BitmapFont.drawString(graphics, items[j].startsWith("[alt]") ? items[j].substring(5) : items[j], 0, y + i * 12 + 1, 176, 1, 1, (i != selected) && ((!headers) || (i + 1 != selected)) ? 3 : 0);
                i++;
            }
        }
    }

    private void drawSelectionBars(Graphics graphics, int y) {
        // Triangle wave over time: milliseconds / 50 modulo 32, folded above 16, so i runs 0 up to
        // 16 and back every 1.6 seconds.
        int i = (int) (System.currentTimeMillis() / 50L % 32L);
        if (i > 16) {
            i = 32 - i;
        }
        for (int j = 0; j < 8; j++) {
            // Red part of the column colour, at least 16; with i = 16 and j = 7 it is 75 + 112 -
            // 45 = 142, with i = 0 and j = 0 it drops to the floor of 16.
            int k = 75 + i * 7 - (16 - j) * 5;
            if (k < 16) {
                k = 16;
            }
            // Screens 17 to 19 use a fixed red of 128 instead of the pulse.
            if ((this.screen >= 17) && (this.screen <= 19)) {
                k = 128;
            }
            graphics.setColor((k << 16) | (16 - i << 8) | (16 - i));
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
     * at kills, and adds up and down arrows at x 167 when more lines lie above or below.
     */
    private void drawTextList(Graphics graphics, String[] text, int y, int anchor, boolean wrap, boolean paged, int visibleLines, int panelStyle) {
        int i = 0;
        int j = 0;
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
            // With 15 lines, 10 visible and kills at 8, kills is pulled back to 5; with fewer
            // lines than visible rows it becomes 0.
            if (kills < 0) {
                kills = 0;
            } else if (kills + visibleLines > lines.length) {
                kills = Math.max(lines.length - visibleLines, 0);
            }
            // j records that lines remain below the window and later selects the down arrow.
            if (lines.length - kills > visibleLines) {
                j = 1;
            }
            i = kills;
        }
        // Unpaged panels draw every line from offset 0 and get no arrows.
        drawScrollingText(graphics, 4, y + 4, 168, visibleLines > 0 ? visibleLines : lines.length, lines,
                paged, anchor, i);
        if (j != 0) {
            BitmapFont.drawArrow(graphics, 167,
                    y + visibleLines * 11 + 2 + 4 - 3 - 3, 1, 3, 8816262);
        }
        if (i != 0) {
            BitmapFont.drawArrow(graphics, 167, y + 5, 0, 3, 8816262);
        }
    }

    /**
     * Keeps the selected item on the middle row (rows / 2) and draws rows -1 to rows, so rows
     * moved by endTime still fill the clipped window.
     */
    private void drawScrollingList(Graphics graphics, int y, String[] items, int rows, int selected, boolean headers) {
        int i = rows / 2;
        drawSelectionBars(graphics, y + 12 * i + 3 + 1);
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
        int j = selected - i - 1;
        for (int k = -1; k < rows + 1; k++) {
            // One correction per step, so indices up to one full item count past either end wrap
            // to the right item.
            j = j >= this.highScore ? j - this.highScore : j < 0 ? this.highScore + j : j;
            if (items[j].startsWith("[alt]")) {
                graphics.setColor(1052688);
                graphics.fillRect(0, this.endTime + y + k * 12 + 3 + 1, 176, 9);
                // The header outline brightens only while the list is at rest and the header sits
                // just above the middle row.
                if ((headers) && (k + 1 == i) && (this.endTime == 0) && (this.scrollDirection == 0)) {
                    graphics.setColor(8421504);
                } else {
                    graphics.setColor(4210752);
                }
                graphics.drawRect(0, this.endTime + y + k * 12 + 3 + 1, 175, 9);
            }
            String str;
            if (items[j].startsWith("[alt]")) {
                str = items[j].substring(5);
            } else {
                str = items[j];
            }
            int m = 0;
            // Rows get style 3 unless they are the middle row, or with headers the header just
            // above it, while endTime and scrollDirection are 0; the first clause adds cases that
            // keep the middle row at style 0 when endTime is 0.
            if (((headers) || (k != i) || (this.endTime != 0) || ((this.screen == 4) && (!this.flag) && (k == 2)))
                && ((k != i) || (this.endTime != 0) || (this.scrollDirection != 0)) && ((!headers) || (k + 1 != i) || (this.endTime != 0) || (this.scrollDirection != 0))) {
                m = 3;
            }
            BitmapFont.drawString(graphics, str, 0, this.endTime + y + k * 12 + 1 + 3 + 1, 176, 1, 1, m);
            j++;
        }
        // Full-screen clip is restored so later drawing is not cut to the list window.
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawSoftKeys(Graphics graphics) {
        // Labels sit on the bottom row at y 199; 4 and 8 match the Graphics LEFT and RIGHT anchor
        // values, placing one label at each edge.
        BitmapFont.drawString(graphics, strings[0 + cursorPos[0]], 1, 199, 0, 4, 1, 0);
        BitmapFont.drawString(graphics, strings[0 + cursorPos[1]], 175, 199, 0, 8, 1, 0);
    }

    // "[scr]" lines wider than the box scroll horizontally
    private void drawScrollingText(Graphics graphics, int x, int y, int width,
                                   int maxLines, String[] lines, boolean fromOffset, int anchor, int offset) {
        int i = 0;
        int j = 0;
        int k = 0;

        // Raised on every call, so the scroll speed follows the redraw rate.
        this.scrollX += 2;
        if (lines != null) {
            if (fromOffset) {
                for (int m = offset; (m < lines.length) && (i < maxLines); m++) {
                    if (lines[m] != null) {
                        if (lines[m].startsWith("[scr]")) {
                            int n = BitmapFont.textWidth(lines[m].substring(5));
                            if (n >= width) {
                                // Clip limits the line to its own 9-pixel row and the box width,
                                // so the moving copies stay inside.
                                graphics.setClip(x, y + i * 11, width, 9);
                                if (this.scrollX > 0) {
                                    k = 1;
                                    // Text repeats every width + 16 pixels; with a 200-pixel line
                                    // and scrollX at 50, the two copies start at x - 50 and x +
                                    // 166, filling the gap.
                                    int i1 = n + 16;
                                    for (int i2 = 0; i2 < 2; i2++) BitmapFont.drawString(
                                            graphics, lines[m].substring(5),
                                            x - this.scrollX % i1 + i2 * i1, y +
                                                    i * 11, width, anchor, 1, 0);
                                }
                            }
                        }
                        if (k == 0) {
                            BitmapFont.drawString(graphics, (lines[m].startsWith("[alt]")) ||
                                    (lines[m].startsWith("[scr]")) ? lines[m]
                                    .substring(5) : lines[m], x, y + i * 11, width, anchor, 1, 0);
                        }
                        i++;
                    }
                }
            } else for (int m = 0; (m < lines.length) && (i < maxLines); m++) {
                if ((m < lines.length) && (lines[m] != null)) {
                    if (lines[m].startsWith("[scr]")) {
                        int n = BitmapFont.textWidth(lines[m].substring(5));
                        if (n >= width) {
                            graphics.setClip(x, y + i * 11, width, 9);
                            if (this.scrollX > 0) {
                                k = 1;
                                int i1 = n + 16;
                                for (int i2 = 0; i2 < 2; i2++) {
                                    BitmapFont.drawString(graphics, lines[m].startsWith("[scr]") ? lines[m]
                                                    .substring(5) : lines[m],
                                            x - this.scrollX % i1 + i2 * i1, y +
                                                    i * 11, width, anchor, 1, 0);
                                }
                            }
                        }
                    }
                    if (k == 0) {
                        BitmapFont.drawString(graphics, (lines[m].startsWith("[scr]")) ||
                                        (lines[m].startsWith("[alt]")) ? lines[m]
                                        .substring(5) : lines[m], x,
                                y + i * 11, width, anchor, 1, 0);
                    }
                    i++;
                }
            }
        }
        // Clip is set back to the full 176x208 screen.
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawFooterMenu(Graphics graphics, int anchor) {
        // Centres the panel in the 198 pixels above the soft key row; three items give (198 - 33 +
        // 6) / 2 = 85.
        int i = (198 - menuItems.length * 11 + 2 + 4) / 2;
        drawTextList(graphics, menuItems, i, anchor, false, true, menuItems.length, -1);
    }

    private void drawTitleBar(Graphics graphics, String title) {
        this.scrollY += 2;
        int i = 7;
        // Grey fades over 35 columns from each edge: 250 at the outer column down to 250 - 34 * 7
        // = 12 at the inner one.
        for (int j = 0; j < 35; j++) {
            int k = 250 - j * i;
            graphics.setColor((k << 16) | (k << 8) | k);
            graphics.fillRect(j, 3, 1, 12);
            graphics.fillRect(176 - j - 1, 3, 1, 12);
        }
        graphics.setColor(16777215);

        // White rules frame the title row at y 1 and y 16.
        graphics.fillRect(0, 1, 176, 1);
        graphics.fillRect(0, 16, 176, 1);

        // titles wider than the screen scroll horizontally
        int k = BitmapFont.measureWidth(BitmapFont.sanitizeText(title), 0);
        // Titles that fit are centred; longer ones start at x 1 and scroll with a period of width
        // + 16 pixels.
        int m = k > 176 ? 1 : (176 - k) / 2;
        if ((k < 176) || (this.scrollY <= 0)) {
            BitmapFont.drawString(graphics, title, m, 3, 176, 4, 0, 0);
        } else {
            int n = k + 16;
            for (int i1 = 0; i1 < 2; i1++) {
                BitmapFont.drawString(graphics, title, m - this.scrollY % n + i1 * n, 3, 176, 4, 0, 0);
            }
        }
    }

    private void drawSplash(Graphics graphics) {
        drawBlackScreen(graphics);
        // i and j centre the image on the screen; j serves as the space the text is centred in.
        int i = (176 - addImage.getWidth()) / 2;
        int j = (208 - addImage.getHeight()) / 2;
        int k = BitmapFont.countLines(strings[83], 0, 174, 1);
        // With an image 100 pixels high, j is 54; two text lines give m = (54 - 22) / 2 = 16,
        // never less than 1.
        int m = (j - k * 11) / 2;
        if (m < 1) {
            m = 1;
        }
        BitmapFont.drawWrappedString(graphics, strings[83], 0, m, 174, 1, 1, 0, 11);
        BitmapFont.drawString(graphics, strings[84], 0, 199, 176, 1, 1, 0);
        // The image is drawn right under the text and clipped to end at y 199, keeping the soft
        // key row clear.
        graphics.setClip(0, m + k * 11, 176, 199 - (m + k * 11));
        graphics.drawImage(addImage, i, m + k * 11, 20);
    }

    private void drawIntro(Graphics graphics) {
        drawBlackScreen(graphics);
        graphics.drawImage(backgroundImage, 10, 88, 20);
    }

    private void drawNothing(Graphics graphics) {
    }

    private void drawOptionsMenu(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[29]);
        drawMenuItems(graphics, 83, new String[]{strings[46], strings[44], strings[24], strings[47]},
                cursor2, false);
        // Screens 43 and 44 add a footer menu over the list.
        if ((this.screen == 43) || (this.screen == 44)) {
            drawFooterMenu(graphics, 1);
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[30]);
        drawMenuItems(graphics, 77, new String[]{strings[49], strings[50],
                bonus2 < 5 ? strings[51] : null, strings[24], strings[47]}, cursor2, false);
        if (this.screen == 36) {
            drawFooterMenu(graphics, 1);
        }
    }

    private void drawStatusScreen(Graphics graphics, int progress) {
        drawBlackScreen(graphics);
        graphics.drawImage(logoImage, 31, 0, 20);
        graphics.drawImage(backgroundImage2, 2, 66, 20);
        // Progress is out of 3 on a 132x6 bar; column 0 of the active bootTable row is the body
        // text, column 4 the bottom line.
        drawProgressBar(graphics, progress, 3, 22, 116, 132, 6);
        BitmapFont.drawWrappedString(graphics, bootTable[activeTab][0], 0, 125, 172, 1, 1, 0, 11);
        BitmapFont.drawString(graphics, bootTable[activeTab][4], 0, 189, 172, 1, 1, 0);
    }

    private void drawStatsScreen(Graphics graphics) {
        // Nine spaces separate the two key labels on each value line.
        String str = "         ";
        String[] lines = {"[alt]" + strings[85],
                keyCodeToLabel(costs[0][0]) + str + keyCodeToLabel(costs[0][1]), "[alt]" + strings[86],
                keyCodeToLabel(costs[1][0]) + str + keyCodeToLabel(costs[1][1]), "[alt]" + strings[87],
                keyCodeToLabel(costs[2][0]) + str + keyCodeToLabel(costs[2][1]), "[alt]" + strings[88],
                keyCodeToLabel(costs[3][0]) + str + keyCodeToLabel(costs[3][1]), "[alt]" + strings[89],
                keyCodeToLabel(costs[4][0]) + str + keyCodeToLabel(costs[4][1]), "[alt]" + strings[90],
                keyCodeToLabel(costs[5][0]) + str + keyCodeToLabel(costs[5][1]), "[alt]" + strings[91],
                keyCodeToLabel(costs[6][0]) + str + keyCodeToLabel(costs[6][1])};
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[26]);
        // Fourteen entries, header and value in turn, with bestScore as the centred item.
        drawScrollingList(graphics, 43, lines, 7, this.bestScore, true);
        // Screens 16 and 17 show a scrolling hint at y 165; 18 and 19 show the footer menu.
        if (this.screen == 16) {
            drawTextBox(graphics, "[scr]" + strings[57], 165, 4, false, false, 0, 0);
        } else if (this.screen == 17) {
            drawTextBox(graphics, "[scr]" + strings[58], 165, 4, false, false, 0, 0);
        }
        if ((this.screen == 18) || (this.screen == 19)) {
            drawFooterMenu(graphics, 1);
        }
    }

    private void drawTabScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, bootTable[activeTab][3]);
        for (int i = 0; i < 5; i++) {
            // the active tab slides out, the others slide back
            if (i == this.activeTab) {
                // The active tab slides out 6 pixels per draw up to 15, reaching it in three
                // draws, while the others return 3 per draw, taking five.
                this.inventory[i] = ((byte) (this.inventory[i] + 6));
                if (this.inventory[i] > 15) {
                    this.inventory[i] = 15;
                }
            } else {
                this.inventory[i] = ((byte) (this.inventory[i] - 3));
                if (this.inventory[i] < 0) {
                    this.inventory[i] = 0;
                }
            }
            int j = 24 + (0 + 8);
            // Tab rows sit at y 44, 70, 96, 122 and 148, with the banner 9 pixels below each
            // title.
            int k = 26 * (i + 2) - 8;
            graphics.drawImage(bannerImage, j + this.inventory[i], k + 9, 20);
            BitmapFont.drawString(graphics, bootTitles[i], j + 25 + this.inventory[i], k, 0, 4, 1, i == this.activeTab ? 0 : 3);
        }
        BitmapFont.drawString(graphics, bootTable[activeTab][2], 1, 199, 0, 4, 1, 0);
        // Right label is placed by its measured width so it ends at the screen edge.
        BitmapFont.drawString(graphics, bootTable[activeTab][1], 176 - BitmapFont.textWidth(bootTable[activeTab][1]), 199, 0, 4, 1, 0);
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
        int i = (width - 4) * value / max;
        int j = 2;
        int k = i / j;
        // Columns run from the end of the fill back to x + 2; red is 255 - m, with m starting at
        // (width - 4) / 2 and falling, so with width 132 the columns run from red 191 at the end
        // to 211 at x + 2.
        for (int m = (width - 4) / j; k > 0; m--) {
            int n = 255 - m;
            int i1 = 0;
            graphics.setColor((n << 16) | i1);
            graphics.fillRect(x + k * j, y + 1, j, height - 2);
            k--;
        }
    }

    private void drawLogo(Graphics graphics) {
        // Image is loaded on first use.
        if (logoImage2 == null) loadBackgroundImage();
        graphics.drawImage(logoImage2, 53, 29, 20);
    }

    private void drawConfirmScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[19]);
        drawTextList(graphics, new String[]{
                        "[scr]" + strings[72] + " " + strings[(92 + this.idleTimer)],
                        "[scr]" + strings[73] + " " + strings[(92 + this.currentLevel)]}, 39, 4, false, false, 0,
                0);
        BitmapFont.drawRedGradient(graphics, 4, 110, 167, 11);
        BitmapFont.drawString(graphics, strings[74], 0, 111, 176, 1, 1, 0);

        // Sprite is skipped every third frame, so it blinks.
        if (this.frameCounter % 3 != 0) {

            drawTransformedImage(graphics, bigIcons[3], this.frameData[(this.charge + 1)][5],
                    this.frameData[(this.charge + 1)][6], this.frameData[(this.charge + 1)][3],
                    this.frameData[(this.charge + 1)][4], 0, (176 - this.frameData[(this.charge + 1)][3]) / 2,
                    137 - 4, 20);
        }
    }

    private void drawQuitScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[18]);
        drawLogo(graphics);
        drawMenuItems(graphics, 119, new String[]{strings[44], strings[45], strings[47]},
                cursor2, false);
    }

    private void drawLevelScreen(Graphics graphics, int progress) {
        drawBlackScreen(graphics);
        if (this.bossMode) {
            drawLogo(graphics);
        } else {
            // Normal mode shows menuItems as a paged 10-row panel; boss mode shows the logo
            // instead.
            drawTextList(graphics, menuItems, 8, 1, true, true, 10, 0);
        }
        // Screen 24 shows progress out of 6; others show one always-selected item.
        if (this.screen == 24) {
            drawProgressBar(graphics, progress, 6, 22, 138, 132, 6);
            BitmapFont.drawWrappedString(graphics, bootTable[activeTab][0], 0, 147, 172, 1, 1, 0, 11);
        } else {
            drawMenuItems(graphics, 138, new String[]{strings[16]}, 0, false);
        }
    }

    // Draws the 36 cells as eight diagonal columns of growing length.
    private void drawGrid(Graphics graphics, int x, int y, int highlighted) {
        // Column i1 holds i1 + 1 cells, 36 in total; each column starts 3 pixels higher and 13 to
        // the right, and its cells step down 7 pixels.
        int i = y + 21;
        int j = 1;
        int k = i;
        int m = x;
        int n = 0;
        for (int i1 = 0; i1 < 8; i1++) {
            int i2 = k;
            for (int i3 = 0; i3 < j; i3++) {
                int i4 = 0;
                // Values 2 to 7 use strip 2, value 8 strip 3, anything else strip 0.
                if ((this.cellMap[n] >= 2) && (this.cellMap[n] < 8)) {
                    i4 = 2;
                } else if (this.cellMap[n] == 8) {
                    i4 = 3;
                }
                int i5 = i4;
                // Cursor cells blink on two of every four frames and stop once bossDefeated is
                // set.
                if (((n == this.cursorRange[0]) || (n == this.cursorRange[1]))
                        && (this.frameCounter % 4 > 1)
                        && (!this.bossDefeated)) {
                    i5 = 1;
                }
                // The highlighted cell takes strip 4 if its value is 9, else 5, plus an 8-pixel
                // marker from source y 30 drawn 5 pixels above.
                if (n == highlighted) {
                    if (this.cellMap[n] == 9) i5 = 4;
                    else i5 = 5;
                }
                // Strip n is the 11x5 area at source y n * 5 of backgroundImage3.
                drawTransformedImage(graphics, backgroundImage3, 0, i5 * 5, 11, 5, 0, m, i2, 20);
                if (n == highlighted) {
                    drawTransformedImage(graphics, backgroundImage3, 0, 30, 11,
                            8, 0, m, i2 - 5, 20);
                }
                i2 += 7;

                n++;
            }
            k -= 3;
            m += 13;
            j++;
        }
    }

    private void drawSettingsScreen(Graphics graphics) {
        // Screen 34 draws over what is already there, without clearing or the logo.
        if (this.screen != 34) drawBlackScreen(graphics);
        if (this.screen == 33) {
            drawTitleBar(graphics, strings[31]);
        } else {
            drawTextList(graphics, new String[]{
                            this.bossMode ? "[alt]" + strings[48] + " " + (this.bonus2 + 1) : "[alt]" + strings[75] + " " + (this.animSpeed + 1),
                            this.bossMode ? "[scr]" + this.levelNames[(36 + this.bonus2)] : new StringBuffer()
                                    .append("[scr]")
                                    .append(this.levelNames[this.animSpeed])
                                    .toString()}, 1, 4, false, false, 0,
                    0);
        }
        if (this.screen != 34) drawLogo(graphics);
        // Screen 31 uses anchor 1 for the menu text, others 4.
        drawTextList(graphics, menuItems, 78, this.screen == 31 ? 1 : 4, false, true, 10, 0);
    }

    private void drawDetailScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[20]);
        int i = 34;
        // Grid sits at y 51, or 57 once bossDefeated is set, with animSpeed as the highlighted
        // cell.
        drawGrid(graphics, 36, 17 + i + (this.bossDefeated ? 6 : 0), this.animSpeed);
        drawTextList(graphics, new String[]{"[alt]" + strings[75] + " " + (this.animSpeed + 1),
                this.cellMap[this.animSpeed] == 9 ? strings[76] : "[scr]" + this.levelNames[this.animSpeed]},
                17 + i + 56 + i, 4, false, false, 0, 0);
        // Values 2 to 8 get a tag from strings[92 + value - 2], so value 2 uses strings[92].
        if ((this.cellMap[this.animSpeed] >= 2) && (this.cellMap[this.animSpeed] <= 8)) {
            BitmapFont.drawString(graphics, "[" + strings[(92 + this.cellMap[this.animSpeed] - 2)] + "]", 171, 17 + i + 56 + i + 4, 0, 8, 1, 0);
        }
        if (this.bossDefeated) {
            // Message switches every 8 frames, since frameCounter % 16 > 7 holds for half of each
            // 16.
            BitmapFont.drawString(graphics, this.frameCounter % 16 > 7 ? strings[72] + " [" + strings[(92 + this.armor)] + "]" : strings[77], 3, 20, 176, 4, 1, 0);
        }
    }

    private void drawResultScreen(Graphics graphics) {
        drawBlackScreen(graphics);
        drawTitleBar(graphics, strings[23]);
        drawLogo(graphics);
        // cursor2 selects between the two items.
        drawMenuItems(graphics, 125, new String[]{strings[22], strings[16]}, cursor2, false);
    }
}
