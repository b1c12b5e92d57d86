/*
 * Runs one canvas that both draws every screen of a stage-based action game and drives stage play.
 * paint picks a draw routine from gameState, and drawGameScreen renders a 128x128 playfield at
 * (24,32) framed by HUD tiles on a 176x208 display. A stage is built by calling runLoadStep with
 * steps 0 to 6. Play then spawns enemies into sprite slots 1 to 4 and moves items toward the
 * character. finishStage turns the rating into a rank and stores it in stageResults. It then opens
 * the next stages, which are laid out as a triangle.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The sprites array, stageConfig, stageResults and bossState are shared between the load steps,
 * the per-tick updates and the drawing code, so the order of those calls matters.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public BrickInfo brickInfo;
    /**
     * Slots 1 to 4 hold spawned enemies; spawnEnemy takes the first null one among them.
     */
    private Sprite[] sprites;
    private MidiPlayer soundMidi;
    public static short[][][] frameData;
    public static short[][][] mapFrameData;
    private byte[][][] stageTable = {{{10, 13, 16, 19, 22}, {10, 30, 50, 70, 90}}, {{4, 6, 8, 10, 12}, {15, 35, 60, 75, 110}}};
    private Sprite bossSprite;
    private Sprite character;
    /**
     * Each entry holds x, y and a countdown; drawTrail decrements the countdown on every draw and
     * shows the entry while it stays positive.
     */
    private int[][] trailPos = new int[4][3];
    private int score = 0;
    private byte enemyNum;
    private byte spawnState;
    private boolean[][] spawnFlags = new boolean[2][2];
    private int spawnDelay;
    public int nextSpawnDelay;
    /**
     * 0 means no boss, and 1 blocks spawnEnemy until something changes it. 2 makes drawGameScreen
     * flash the playfield and then switch to 3, and 4 is set when a type 6 enemy spawns.
     */
    public byte bossState;
    /**
     * Counted down once per drawGameScreen call while bossState is 2; its parity picks the flash
     * colour.
     */
    public byte flashTicks;
    public static Image[] effectImages;
    private static Image[] hudImages;
    private static Image backgroundImage;
    private static Image introImage;
    private static Image frameImage;
    private static Image messageImage;
    private static Image bannerImage;
    private static Image[] menuImages = new Image[3];
    private static Image[][] spriteFrames = new Image[7][];
    private int[] counters;
    private int scrollPos = 0;
    private int scrollLimit = 20;
    private String[] menuItems;
    private String[] messages;
    private String[] infoLines;
    private byte[][] gaugeFrames;
    private int gaugeTimer;
    private byte gaugeLevel;
    /**
     * Lowered by one, never below zero, before being averaged with ratingRank in finishStage;
     * zeroed in load step 0.
     */
    private byte rankBonus;
    private boolean showGauge;
    private int gaugeSlide;
    private byte[] stageConfig;
    public byte[] levelInfo;
    private byte phase;
    /**
     * One byte per stage: 9 means locked, 0 means unlocked but not cleared, and 2 to 8 mean
     * cleared with rank 0 to 6.
     */
    private byte[] stageResults = new byte[36];
    /**
     * Stage indices that follow the current one in the triangle; 0 is stored when the computed
     * index would pass 35.
     */
    private byte[] nextStages = new byte[2];
    private int introTicks;
    /**
     * Seconds remaining; drawHud shows it as minutes and two-digit seconds.
     */
    private int timeLeft;
    /**
     * Remaining goal for the stage; its meaning depends on stageConfig[5], as set up in load step
     * 6.
     */
    private int goalCount;
    private byte stageIndex;
    private byte ratingRank;
    /**
     * Starts each stage at 100; finishStage scales it to a rank from 0 to 6.
     */
    private byte rating;
    private byte stageRank;
    private boolean finalUnlocked;
    private boolean finalUnlockedAtStart;
    private boolean showHint;
    private byte hintIndex;
    private byte selectedItem;
    private byte selectedOption;
    private boolean initialized;
    /**
     * Drives the blinking of phase-2 and intro text and the health bar pulse.
     */
    public int frameCount;
    private byte gameState = 0;
    /**
     * Takes gameState's initial value, which is 0, because fields are initialised in declaration
     * order.
     */
    private byte preScreenInx = gameState;
    private byte procScreenInx = -1;
    private boolean stageFinished;
    private byte loadStepIndex;
    public DirectGraphics directGraphics;
    private int screenParam = -1;
    private byte menuRow;
    private byte averageRank;
    private byte menuColumn;
    private byte menuPage;

    /**
     * Nulls every sprite slot except 0, 5, 22 and any from 39 up, so those survive a reset. It
     * then zeroes the enemy count and the spawn bookkeeping.
     */
    private void deleteSprite() {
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
        enemyNum = 0;
        spawnFlags[0][0] = false;
        spawnFlags[0][1] = false;
        spawnFlags[1][0] = false;
        spawnFlags[1][1] = false;
        spawnState = 0;
    }

    private void deleteMemory() {
        // effectImages must hold at least 12 entries, or this throws.
        for (int i = 0; i < 12; i++) {
            effectImages[i] = null;
        }
    }

    /**
     * Walks the spawn tables of screens firstScreen up to screenCount-1. Any slot whose remaining
     * count at index 1 is nonzero means spawns are pending; null slots are ignored.
     */
    private boolean allSpawnsDone() {
        for (int screen = brickInfo.firstScreen; screen < brickInfo.screenCount; screen++) {
            for (byte slot = 0; slot < 6; slot++) {
                if (brickInfo.spawnTable[screen][slot] != null && brickInfo.spawnTable[screen][slot][1] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private void finishStage() {
        stageFinished = true;
        // Worked example: rating 100 gives 100*6/100 = 6, and rating 40 gives 2; integer division
        // truncates.
        ratingRank = (byte) Math.max(rating * 6 / 100, 0);
        rankBonus = (byte) Math.max(rankBonus - 1, 0);
        // Example: rating 100 and rankBonus 3 give a bonus of 2 after the decrement, so the rank
        // is (2+6)/2 = 4. The clamp below keeps any result in 0 to 6.
        stageRank = (byte) ((rankBonus + ratingRank) / 2);
        stageRank = stageRank > 6 ? (byte) 6 : stageRank < 0 ? (byte) 0 : stageRank;
        // stage results hold the rank plus 2
        if (stageResults[stageIndex] < stageRank + 2) {
            stageResults[stageIndex] = (byte) (stageRank + 2);
        }
        // Runs after the result is stored because updateUnlocks reads stageResults. Screen 15 is
        // the results screen drawn by drawResults.
        computeNextStages(stageIndex);
        updateUnlocks();
        switchScreen((byte) 15);
    }

    private void computeAverageRank() {
        int total = 0;
        for (int k = 0; k < stageResults.length; k++) {
            // Every entry counts, so an unplayed 0 adds -2 and a locked 9 adds 7; the division
            // then truncates toward zero.
            total += stageResults[k] - 2;
        }
        averageRank = (byte) (total / stageResults.length);
    }

    private boolean hasStageFlag(byte flag) {
        // stageConfig[7] is a bitmask. Bit 1 enables the countdown timer, bit 2 gives the health
        // bar its pulsing colours, and bit 4 takes starting health from stageConfig[9].
        return (stageConfig[7] & flag) != 0;
    }

    public void loadEnemyImages(int mask) {
        // Each set bit loads one frame set and each clear bit drops it. Bit 0x10 maps to slot 6
        // and bit 0x20 to slot 5. For example, mask 0x13 loads slots 1, 2 and 6 and nulls 3, 4 and
        // 5.
        if ((mask & 1) != 0) {
            loadAnimImages(1);
        } else {
            spriteFrames[1] = null;
        }
        if ((mask & 2) != 0) {
            loadAnimImages(2);
        } else {
            spriteFrames[2] = null;
        }
        if ((mask & 4) != 0) {
            loadAnimImages(3);
        } else {
            spriteFrames[3] = null;
        }
        if ((mask & 8) != 0) {
            loadAnimImages(4);
        } else {
            spriteFrames[4] = null;
        }
        if ((mask & 0x10) != 0) {
            loadAnimImages(6);
        } else {
            spriteFrames[6] = null;
        }
        if ((mask & 0x20) != 0) {
            loadAnimImages(5);
        } else {
            spriteFrames[5] = null;
        }
    }

    private void loadStage(int stage) {
        loadResource("rooms", stageConfig[0]);
        // Example: stageConfig[1] of 3 reads the resource named i3. Sprites are attached before
        // reset so the reset sees them.
        brickInfo.load(readResource(new StringBuffer().append("i").append(stageConfig[1]).toString()));
        brickInfo.attachSprites(sprites);
        brickInfo.reset();
        setupLevel((int) levelInfo[0]);
    }

    private void updateUnlocks() {
        int allCleared = 1;
        // Checks stages 0 to 34 only; a value outside 2 to 8 means not cleared.
        for (int k = 0; k < 35; k++) {
            if (stageResults[k] < 2 || stageResults[k] > 8) {
                allCleared = 0;
            }
        }
        // Only one branch runs per call. The deepest cleared pair of stages decides the group: 28
        // or 29, then 30 or 31, then 32 or 33. Group 4 and finalUnlocked need all of 0 to 34
        // cleared, and finalUnlocked also needs index 35.
        if (allCleared != 0) {
            unlockGroup(4);
            if (stageResults[35] >= 2 && stageResults[35] <= 8) {
                finalUnlocked = true;
            }
        } else if (stageResults[32] >= 2 && stageResults[32] <= 8 || stageResults[33] >= 2 && stageResults[33] <= 8) {
            unlockGroup(3);
        } else if (stageResults[30] >= 2 && stageResults[30] <= 8 || stageResults[31] >= 2 && stageResults[31] <= 8) {
            unlockGroup(2);
        } else if (stageResults[28] >= 2 && stageResults[28] <= 8 || stageResults[29] >= 2 && stageResults[29] <= 8) {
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
            if (stageResults[groups[group][k] - 1] == 9) {
                stageResults[groups[group][k] - 1] = 0;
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
                rankBonus = 0;
                messageImage = null;
                menuImages[0] = null;
                menuImages[1] = null;
                menuImages[2] = null;
                bannerImage = null;
                introImage = null;
                frameImage = null;
                rating = 100;
                finalUnlockedAtStart = finalUnlocked;
                // Requests collection right after dropping the menu image references so that
                // memory can be reused by the stage load.
                System.gc();
                break;
            case 1:
                loadStage(stageIndex);
                break;
            case 2:
                brickInfo.initScreen((byte) 0);
                break;
            case 3:
                loadStageImages();
                break;
            case 4:
                resetLevel();
                resetView();
                if (hasStageFlag((byte) 4)) {
                    character.health = stageConfig[9];
                }
                break;
            case 5:
                {
                    int flags = brickInfo.loadFlags();
                    loadEnemyImages(flags);
                    // Bit 0x10 sets bossState to 1, which stops spawnEnemy. Bit 0x20 zeroes
                    // spawnDelay so the pre-decrement in spawnEnemy reaches -1 and an enemy spawns
                    // at once.
                    if ((flags & 0x10) != 0) {
                        bossState = 1;
                    } else {
                        bossState = 0;
                    }
                    bossSprite = null;
                    if ((flags & 0x20) != 0) {
                        spawnDelay = 0;
                        spawnEnemy();
                    }
                    break;
                }
            case 6:
                if (hasStageFlag((byte) 1)) {
                    // Example: stageConfig[8] of 12 gives 120 seconds, shown as 2:00.
                    timeLeft = stageConfig[8] * 10;
                } else {
                    timeLeft = 1;
                }
                // Goal type 3 counts down directly. Goal type 1 is scaled by ten because
                // collectItem subtracts coin values from it. Every other type starts at 1.
                if (stageConfig[5] == 3) {
                    goalCount = stageConfig[6];
                } else if (stageConfig[5] == 1) {
                    goalCount = stageConfig[6] * 10;
                } else {
                    goalCount = 1;
                }
                introTicks = 12;
                setPhase((byte) 0);
                soundMidi.track = -1;
                break;
            default:
                break;
        }
    }

    private void setPhase(byte phase) {
        this.phase = phase;
    }

    public void spawnEnemy() {
        if (bossState != 1 && bossState != 2) {
            // The delay is decremented only when the enemy count is below the limit in
            // stageConfig[3], because && short-circuits.
            if (enemyNum < stageConfig[3] && --spawnDelay <= 0) {
                byte[][] spawns = brickInfo.currentSpawns();
                byte[] available = new byte[6];
                byte count = 0;
                // Gathers slots that have a table and a nonzero remaining count, so the random
                // pick chooses only among live ones.
                for (byte slot = 0; slot < 6; slot++) {
                    if (spawns[slot] != null && spawns[slot][1] != 0) {
                        byte index = count;
                        count++;
                        available[index] = slot;
                    }
                }
                if (count > 0) {
                    byte slot = available[random(count)];
                    // Low 4 bits are the column and the rest is the row, in 15-unit cells with
                    // each screen 240 units wide. Example: cell 37 is column 5 and row 2, so x =
                    // 75 + screen*240 and z = (2-8)*15 = -90.
                    int cell = spawns[slot][2] & 0xff;
                    int x = cell % 16 * 15 + brickInfo.currentScreen * 240;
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
                                // Type 6 is created at the character and then moved to the spawn x
                                // at ground level with the character's z and facing; it also sets
                                // bossState to 4.
                                sprites[index] = createSprite(spawns[slot][0], character.x, character.y, character.z - 1, (byte) 13);
                                sprites[index].setPosition(x, 0, character.z);
                                sprites[index].direction = character.direction;
                                bossState = 4;
                                bossSprite = sprites[index];
                            } else {
                                sprites[index] = createSprite(spawns[slot][0], x, y, z, (byte) 13);
                            }
                            sprites[index].dropItem = spawns[slot][3];
                            if (spawns[slot][0] == 5) {
                                setSpriteFrames(sprites[index], 0, 8, 9);
                                bossSprite = sprites[index];
                            }
                            // Spends one spawn from the slot; the next delay is random(16) plus 4
                            // calls.
                            spawns[slot][1]--;
                            nextSpawnDelay = random(16) + 4;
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
        // removed once moveToward returns true.
        if (item.type == 7) {
            return;
        }
        if (item.type == 18) {
            if (moveToward(item, character.x, character.y + 90, character.z, 20, 44)) {
                removeSprite(item);
            }
            return;
        }
        if (item.speedX != 0) {
            item.x += item.speedX;
            // Horizontal speed shrinks by 8 each tick toward zero.
            item.speedX -= item.speedX > 0 ? 8 : -8;
        }
        if (--item.lifeTime <= 0) {
            item.expired = true;
        }
        // Gravity takes 35 from vertical speed every tick; landing clamps y to 0 and clears
        // bounce.
        item.speedY -= 35;
        if ((item.y += item.speedY) < 0) {
            item.y = 0;
            item.bounce = 0;
        }
        // Items in state -1 are removed once they have sat on the floor for more than 3 ticks.
        if (item.state == -1 && item.y == 0 && ++item.ticks > 3) {
            removeSprite(item);
            return;
        }
        // Keeps x 4 units inside the level, which is levelInfo[1] screens of 240 units; with 3
        // screens the maximum is 716.
        if (item.x < 4) {
            item.x = 4;
            item.speedX = 0;
        } else if (item.x > levelInfo[1] * 240 - 4) {
            item.x = levelInfo[1] * 240 - 4;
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
            y = other.y;
        } else {
            y = other.y + offsetY;
        }
        if (Math.abs(sprite.x - other.x) <= range && Math.abs(sprite.y - y) <= range && Math.abs(sprite.z - other.z) <= range) {
            return true;
        }
        return false;
    }

    private void updateCollectible(Sprite item) {
        // A nonzero lifeTime means the item is active. Within 16 units of a point 60 above the
        // character it is collected. Type 19 always starts chasing, while type 8 starts chasing
        // within 64 units and other types within 36.
        if (item.lifeTime != 0) {
            if (isNear(item, character, 16, 60)) {
                collectItem(item);
            } else if (item.type == 19 || isNear(item, character, item.type != 8 ? 36 : 64, 60)) {
                item.chaseState = 0;
            }
            if (item.chaseState != -1) {
                moveToward(item, character.x, character.y + 60, character.z, 0, item.type != 19 ? 24 : 12);
            }
        }
        // An item with lifeTime 0 waits more than 8 ticks for type 19, or more than 4 otherwise,
        // before it becomes active.
        if (item.lifeTime == 0 && ++item.ticks > (item.type == 19 ? 8 : 4)) {
            item.lifeTime = 1;
        }
    }

    private void collectItem(Sprite item) {
        // Type 8 adds to the score, which is capped at 9999, and lowers a type-1 goal without
        // going below zero. Type 9 heals up to 100. Any other type clears the goal outright.
        if (item.type == 8) {
            score += item.value;
            if (score > 9999) {
                score = 9999;
            }
            if (stageConfig[5] == 1 && (goalCount -= item.value) < 0) {
                goalCount = 0;
            }
        } else if (item.type == 9) {
            if (character.health + item.value < 100) {
                character.health += item.value;
            } else {
                character.health = 100;
            }
        } else {
            goalCount = 0;
        }
        removeSprite(item);
    }

    public void paint(Graphics graphics) {
        // Fetched on every paint because it wraps the Graphics passed in for this call.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (!initialized) {
            drawBlank(graphics);
            return;
        }
        switch (gameState) {
            case 1:
                drawLogo(graphics);
                break;
            case 2:
                drawTitle(graphics);
                break;
            case 3:
                drawLoading(graphics, screenParam);
                break;
            case 4:
            case 20:
                drawMainMenu(graphics);
                break;
            case 5:
                drawSettings(graphics);
                break;
            case 6:
                drawTextPage(graphics, messages[21], infoLines);
                break;
            case 7:
            case 8:
            case 32:
            case 33:
                drawDialog(graphics);
                break;
            case 9:
                drawStageSelect(graphics);
                break;
            case 10:
            case 11:
            case 12:
                drawStageInfo(graphics);
                break;
            case 13:
                drawScoreTable(graphics);
                break;
            case 14:
                drawTextPage(graphics, messages[25], infoLines);
                break;
            case 15:
                drawResults(graphics);
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                drawStory(graphics);
                break;
            case 21:
            case 27:
            case 28:
                drawMap(graphics);
                break;
            case 23:
                drawTextPage(graphics, messages[35], infoLines);
                break;
            case 24:
            case 25:
                drawTransition(graphics, screenParam);
                break;
            case 26:
                drawRanking(graphics);
                break;
            case 29:
                drawShop(graphics);
                break;
            case 30:
            case 31:
                drawEnding(graphics);
                break;
            case 34:
            case 40:
            case 41:
                drawGameScreen(graphics);
                if (gameState == 34) {
                    drawDialog(graphics);
                }
                break;
            case 35:
            case 36:
                drawGameOver(graphics);
                break;
            case 42:
            case 43:
            case 44:
                drawBossIntro(graphics);
                break;
            case 45:
                drawCredits(graphics);
                break;
            case 55:
                drawExitPrompt(graphics);
                break;
            default:
                break;
        }
        // Softkey labels are drawn over every state above 3, after the state's own screen.
        if (gameState > 3) {
            if (gameState == 40) {}
            drawSoftkeys(graphics);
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
            drawRegion(graphics, hudImages[11], 0, 0, 24, 16, 1, x, 180, 20);
        }
        graphics.drawImage(hudImages[9], 0, 0, 20);
        drawRegion(graphics, hudImages[9], 0, 0, 24, 16, 2, 152, 0, 20);
        for (int y = 16; y < 180; y += 16) {
            graphics.drawImage(hudImages[12], 0, y, 20);
            drawRegion(graphics, hudImages[12], 0, 0, 24, 16, 2, 152, y, 20);
        }
        graphics.drawImage(hudImages[10], 0, 180, 20);
        drawRegion(graphics, hudImages[10], 0, 0, 24, 16, 2, 152, 180, 20);
        graphics.setClip(24, 32, 128, 128);
        // The flash is counted per paint, so its length depends on the repaint rate. When
        // flashTicks runs out, bossState becomes 3 and spawnDelay 0, so the next spawnEnemy call
        // acts at once.
        if (bossState == 2) {
            if (--flashTicks <= 0) {
                bossState = 3;
                spawnDelay = 0;
            }
            if (flashTicks % 2 == 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(0, 32, 176, 128);
        } else {
            brickInfo.drawBack(graphics, 24, 32);
            Sprite[] ordered = sortedSprites();
            for (int k = 0; k < ordered.length; k++) {
                if (ordered[k] != null) {
                    // Sprites use origin (24,96), the playfield's vertical centre, because their y
                    // and z are measured around that line.
                    ordered[k].draw(graphics, 24, 96);
                }
            }
            drawTrail(graphics, 24, 96);
            brickInfo.drawFront(graphics, 24, 32);
            if (phase == 2 && frameCount % 2 != 0) {
                graphics.drawImage(hudImages[2], 140, 92, 20);
            }
            if (showGauge) {
                drawGauge(graphics, 24, 32);
            }
            // The intro text blinks: it is hidden whenever introTicks is a multiple of 4. A hint
            // replaces the default message while showHint is set.
            if (phase == 0 && introTicks % 4 != 0) {
                Gfx.drawText(graphics, showHint ? messages[123 + hintIndex] : messages[16], 0, 91, 176, 1, 0, 0);
            } else if (phase == 3) {
                Gfx.drawText(graphics, messages[17], 0, 91, 176, 1, 0, 0);
            } else if (phase == 4) {
                Gfx.drawText(graphics, messages[18], 0, 91, 176, 1, 0, 0);
            } else if (phase == 7) {
                Gfx.drawText(graphics, messages[31], 0, 91, 176, 1, 0, 0);
            }
        }
        // The clip is widened back to the whole display before the HUD, which draws outside the
        // playfield.
        graphics.setClip(0, 0, 176, 208);
        drawHud(graphics);
        if (gameState == 41 || phase == 8) {
            // Centres the text block. Example: 3 lines give (198-33+6)/2 = 85.
            int top = (198 - infoLines.length * 11 + 2 + 4) / 2;
            drawTextLines(graphics, infoLines, top, 4, true, true, infoLines.length, 0);
        }
    }

    private void drawHud(Graphics graphics) {
        graphics.translate(0, 22);
        // Example: health 50 gives a 29-pixel bar.
        int barWidth = 58 * character.health / 100;
        int barColor = 5483828;
        int highlightColor = 9757296;
        int shadeColor = 13893561;
        int pulseRange = 10;
        // A triangle wave that runs 10 down to 0 and back over 21 frames; frameCount 5 gives
        // |5-10| = 5.
        int pulse = Math.abs(frameCount % (pulseRange * 2 + 1) - pulseRange);
        if (hasStageFlag((byte) 2)) {
            barColor = Gfx.blend(9578383, 11184810, pulse, pulseRange);
            highlightColor = Gfx.blend(11035816, 13421772, pulse, pulseRange);
            Gfx.blend(12422335, 16777215, pulse, pulseRange);
        } else if (character.health < 10) {
            barColor = 12267302;
            highlightColor = 15688547;
            int lowShade = 16759229;
        }
        graphics.setColor(barColor);
        graphics.fillRect(42, 3, barWidth, 3);
        graphics.setColor(highlightColor);
        graphics.fillRect(42, 4, barWidth, 1);
        graphics.drawImage(hudImages[0], 24, 0, 20);
        graphics.drawImage(hudImages[1], 110, 0, 20);
        Gfx.drawText(graphics, new StringBuffer().append("").append(score).toString(), 124, -2, 0, 4, 0, 0);
        // Arrows show when there are screens left or right of the current one; the right arrow
        // also shows in phase 2.
        if (brickInfo.currentScreen > brickInfo.firstScreen) {
            graphics.drawImage(hudImages[8], 26, 12, 20);
        }
        if (brickInfo.currentScreen < brickInfo.screenCount - 1 || phase == 2) {
            drawRegion(graphics, hudImages[8], 0, 0, 7, 7, 2, 143, 12, 20);
        }
        graphics.translate(0, -22);
        if (bossSprite != null) {
            graphics.drawImage(hudImages[7], 44, 161, 20);
            drawRegion(graphics, hudImages[7], 0, 0, 7, 7, 2, 125, 161, 20);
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
        if (hasStageFlag((byte) 1)) {
            // Example: timeLeft 125 shows as 2:05.
            int seconds = timeLeft % 60;
            String time = new StringBuffer().append(timeLeft / 60).append(":")
                    .append(seconds > 9 ? new StringBuffer().append("").append(seconds).toString()
                    : new StringBuffer().append("0").append(seconds).toString()).toString();
            graphics.drawImage(hudImages[5], 26, 161, 20);
            Gfx.drawText(graphics, time, 35, 160, 0, 4, 0, 0);
        }
        if (stageConfig[5] == 3) {
            graphics.drawImage(hudImages[4], 137, 161, 20);
            // Values below 10 get a leading zero, so 7 shows as 07.
            String goal = goalCount > 9 ? new StringBuffer().append("").append(goalCount).toString()
                    : new StringBuffer().append("0").append(goalCount).toString();
            Gfx.drawText(graphics, new StringBuffer().append("").append(goal).toString(), 135, 160, 0, 8, 0, 0);
        } else if (stageConfig[5] == 1) {
            graphics.drawImage(hudImages[1], 140, 162, 20);
            String goal = goalCount > 9 ? new StringBuffer().append("").append(goalCount).toString()
                    : new StringBuffer().append("0").append(goalCount).toString();
            Gfx.drawText(graphics, new StringBuffer().append("").append(goal).toString(), 138, 160, 0, 8, 0, 0);
        }
    }

    private void drawTrail(Graphics graphics, int left, int top) {
        int offsetX = 0;
        int offsetY = 0;
        for (int k = 0; k < trailPos.length; k++) {
            // Converts world units to pixels: a 240-unit screen maps to the 128-pixel playfield,
            // so x 240 becomes 128.
            int px = trailPos[k][0] * 8 / 15;
            int py = trailPos[k][1] * 8 / 15;
            // The countdown is spent by drawing, so an entry set to n stays visible for n-1 more
            // draws.
            if (--trailPos[k][2] > 0) {
                graphics.drawImage(effectImages[2], left + px - mapFrameData[16][0][0], top + py - mapFrameData[16][0][1], 20);
            }
        }
    }

    private void drawGauge(Graphics graphics, int left, int top) {
        byte frame = gaugeLevel > 0 ? gaugeLevel : (byte) 1;
        // Slides in 18 pixels per draw until it reaches 54, so the gauge is fully out after three
        // draws.
        if ((gaugeSlide += 18) > 54) {
            gaugeSlide = 54;
        }
        int gaugeX = left + 128 - gaugeSlide;
        // In each gaugeFrames row, entries 5 and 6 are the source x and y, and entries 3 and 4 are
        // the width and height. Row 0 is the frame and the row for the current level is the
        // overlay.
        drawRegion(graphics, hudImages[3], gaugeFrames[0][5], gaugeFrames[0][6], gaugeFrames[0][3], gaugeFrames[0][4], 0, gaugeX, top + 12, 20);
        // Example: gaugeTimer 24 gives 22*8/16 = 11 pixels, which is over 7, so the brighter
        // colour is used. Level 0 draws no fill and uses overlay row 1.
        int fill = gaugeLevel == 0 ? 0 : 22 * (gaugeTimer % 16) / 16;
        if (fill > 7) {
            graphics.setColor(15181312);
        } else {
            graphics.setColor(13047305);
        }
        graphics.fillRect(gaugeX + 8, top + 12 + 9, fill, 1);
        drawRegion(graphics, hudImages[3], gaugeFrames[frame][5], gaugeFrames[frame][6], gaugeFrames[frame][3], gaugeFrames[frame][4], 0, gaugeX, top + 5, 20);
    }

    private void drawBlank(Graphics graphics) {
        // Covers the whole 176x208 display while initialisation is unfinished.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }
}
