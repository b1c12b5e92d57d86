/*
 * A game canvas that holds the sprites, lane bookkeeping, menu state and resource loading for a
 * game whose world is split into sections 240 units wide. Sprites live in one array: slot 0 is the
 * player, slots 1 to 4 are the units that compete for lanes, slots 6 to 21 take spawned children
 * and slots 23 to 38 take mirrors. Each unit claims one of two lanes beside its target through
 * assignLane and releaseLane, which keep the blocked grid and the flashTimer count in step. Screen
 * changes go through setState, directly or deferred via pendingScreen. Resources are built by
 * calling loadStage with stages 0 to 3 in order, because each stage uses objects made by the stage
 * before it.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    // ── Asset instances and gameplay state ────────────────────────────────────
    public Level level;
    private BitmapFont fontRenderer;
    private Sprite[] sprites;
    private MidiPlayer animation;

    /**
     * Read from resources in loadStage stage 3, where entries 5 and 6 of both animFrames and
     * levelData are made to share the arrays of entry 0.
     */
    public static short[][][] animFrames, levelData;
    public static byte[][][][] animFrames2;


    /**
     * frameSizes[0][1] is subtracted as a vertical offset when checkPlayerHit records an input
     * position.
     */
    private static final byte[][] frameSizes = {{52, 16}, {50, 16}, {50, 16}, {30, 22}, {52, 18}, {52, 16},
            {52, 16}};

    public static final byte[] moveDeltas = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, -1, -1};

    /**
     * Rows are indexed by the parent sprite's kind; spawnChild takes column 0 for a kind 8 child
     * and column 1 for any other kind.
     */
    private static final byte[][] hitSizes = {{0, 0}, {10, 20}, {15, 20}, {10, 25}, {20, 25,}, {50, 100}, {35,
            100}, {5, 10}, {}, {}, {10, 10}, {10, 10}, {10, 10}, {20, 10}, {0, 0}};
    private static final String[] stateCodes = {"d", "p", "l", "a", "s", "v", "d"};
    private byte[][][] costTable = {{{10, 13, 16, 19, 22},
    {10, 30, 50, 70, 90}}, {{4, 6, 8, 10, 12},
    {15, 35, 60, 75, 110}}};
    private Sprite activeSprite;
    private Sprite player;
    private int[][] inputHistory = new int[4][3];
    private boolean combatActive;
    /**
     * aCount or bCount, chosen by cursor2, decides the cursor layout in setState case 10 by
     * comparing it with 4.
     */
    private byte aCount = (byte) 0;
    private byte bCount = (byte) 0;
    private int frameCounter2 = 0;
    /**
     * Number of live units. updateUnits sizes its scratch array with this value, so it must match
     * the number of active sprites in slots 1 to 4.
     */
    private byte spawnCount;
    public int cameraX;
    /**
     * Counts lane slots now held. assignLane raises it and refuses once it reaches config[4];
     * releaseLane lowers it.
     */
    private byte flashTimer;
    /**
     * Indexed as [lane][slot], with two slots per lane. Lane 0 is the left side of the target and
     * lane 1 the right, matching the offset sign in computeTargetX.
     */
    private boolean[][] blocked = new boolean[2][2];
    public int cameraY;
    public byte battleMode;
    private static Image backgroundImage;
    private static Image bannerImage;
    private static Image logoImage2;
    private static Image[][] animImages = new Image[7][];
    private int[] cardIndexes;
    private int maxHealth = 20;
    private static Image addImage;
    private String[][] bootTable;
    private String[] strings;
    private String[] levelNames;
    private String[] menuItems;
    private byte[][] frameData;
    private int cursor;
    private byte idleTimer;
    private int cameraShake;
    /**
     * config[4] caps both the lane count and how many of the nearest units keep a lane; config[5]
     * selects the branches in updateAttack.
     */
    private byte[] config;
    public byte[] commandQueue;
    private byte comboStep;
    /**
     * 36 cells, all set to 9 by resetPlayerInput; setState case 5 treats 9 as an empty cell.
     */
    private byte[] cellMap = new byte[36];
    /**
     * Two indices into cellMap, read by setState case 5 to choose animSpeed.
     */
    private byte[] keySlots = new byte[2];
    private int bonus;
    private int ammo;
    private byte animSpeed;
    private byte charge;
    private boolean bossDefeated;
    private boolean bossMode;
    private boolean introShown;
    private byte bonus2;
    private int[][] costs = new int[7][3];
    private long[] timestamps = new long[8];
    private int[] histogram = new int[1];
    /**
     * Created in loadStage stage 2, so it is null before that stage runs.
     */
    private static Random rng;
    public int frameCounter;

    // ── Screen states and menu ─────────────────────────────────────────
    private byte screen = 0;
    /**
     * Starts equal to screen (0); setState later stores the screen being left here.
     */
    private byte baseSpeed = screen;
    /**
     * -1 means no deferred transition is waiting.
     */
    private byte pendingScreen = -1;
    private boolean autoSave;
    private byte idleTicks;
    private int scrollX;
    private int scrollY;
    private int focusIndex = -1;
    private byte face = -1;
    private byte activeTab = 0;
    private int scrollDirection;
    private int endTime;
    private int cursor2 = 1;
    private int bestScore;
    private int highScore;
    private byte lastCommand;
    private int kills;

    /**
     * Returns true and applies handleHit when the player is flippable or the attacker is in state
     * 17. Otherwise it returns false. During combat it first knocks the player 16 units along the
     * attacker's facing (+16 for direction 64, -16 otherwise), may set a random idle timer below
     * 80, and records the player's position relative to the current section and the
     * levelData[16][0] anchor.
     */
    private boolean checkPlayerHit(Sprite sprite) {
        if (!player.flippable && sprite.state != 17) {
            if (combatActive) {
                player.counter = sprite.direction == 64 ? 16 : -16;
                if (chance((byte) 40)) {
                    player.idleTimer = nextRandom(80);
                }
                recordInput(player.baseX - level.section * 240 - levelData[16][0][0], levelData[16][0][1] - (player.baseY / 2) + (player.baseZ / 1) - frameSizes[0][1]);
            }
            return false;
        }
        handleHit(sprite);
        return true;
    }

    /**
     * Removes a unit that has finished attacking and replaces it with a child at y 60. The kind 19
     * child appears only when config[5] is 2, the level is cleared, this is the last live unit and
     * the level has used all its steps; otherwise the child is kind 8 or 9, chosen by chance with
     * odds that depend on flag 2.
     */
    private void updateAttack(Sprite sprite) {
        // When config[5] is 3 each call uses one ammo, and the count is held at 0 instead of going
        // negative.
        if ((config[5] == 3) && --ammo < 0) {
            ammo = 0;
        }
        if ((config[5] == 2) && isLevelCleared() && (spawnCount == 1) && (level.stepCount == level.maxSteps)) {
            spawnChild(sprite, clampX(sprite.baseX), 60, sprite.baseZ, (byte) 19);
            releaseLane(sprite);
            // Active sprites are the ones with dead set to true, so clearing it drops this unit
            // from every active scan before removeSprite runs.
            sprite.dead = false;
            removeSprite(sprite);
            // Keeps spawnCount equal to the number of live units that updateUnits relies on.
            spawnCount--;
        } else {
            int kind = chance(hasFlag((byte) 2) ? (byte) 50 : (byte) 85) ? 8 : 9;
            spawnChild(sprite, sprite.baseX, 60, sprite.baseZ, (byte) kind);
            releaseLane(sprite);
            sprite.dead = false;
            removeSprite(sprite);
            spawnCount--;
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
     * Each layoutTable row holds [value, time]. The scan stops at the first row not newer than
     * frameCounter - time, so rows are assumed newest first. For example, with frameCounter 100
     * and time 10 only rows stamped after 90 are counted.
     */
    private int countTimedEntries(Sprite sprite, int time) {                     //counts non-empty entries newer than the given age
        int count = 0;
        for (int index = 0; (index < sprite.layoutTable.length) && (sprite.layoutTable[index][1] > (frameCounter - time)); index++) {
            if (sprite.layoutTable[index][0] != 0) {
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
        int first = sprite.layoutTable[0][0];
        for (int index = 1; (index < sprite.layoutTable.length) && (sprite.layoutTable[index][0] == first); index++) {
            count++;
        }
        return count;
    }

    /**
     * For example, section 2 and x 30 give 510.
     */
    private int toWorldX(int x) {                                                            //converts a screen x to a world x
        return (level.section * 240) + x;
    }

    /**
     * The standing distance from the target is half of ranges[0] + ranges[1], and three quarters
     * of that sum for kind 4. With ranges 40 and 20 this is 30 normally and 45 for kind 4. A
     * targetIndex of 0 stands on the left; any other value, -1 included, stands on the right.
     */
    private int computeTargetX(Sprite sprite, Sprite target, short[] ranges) {
        int offset;
        if (sprite.kind == 4) {
            offset = ((ranges[0] + ranges[1]) / 4) * 3;
        } else {
            offset = (ranges[0] + ranges[1]) / 2;
        }
        return target.baseX + (sprite.targetIndex == 0 ? -offset : offset);
    }

    /**
     * Integer division places both x values into 240-wide sections; 239 and 240 count as different
     * sections.
     */
    private boolean sameSection(Sprite sprite, Sprite other) {
        return (sprite.baseX / 240) == (other.baseX / 240);
    }

    /**
     * Each axis moves at most timer units toward the lane point from computeTargetX. Depth only
     * changes once the z gap is at least ranges[2], so a unit inside that band keeps its depth.
     * When both axes move, each is scaled by 7/10 with truncation: a step of 4 becomes 2.
     */
    private void moveToward(Sprite sprite, Sprite target, short[] ranges,
                            byte timer) {                                                               //moves toward target
        int moveX = 0;
        int moveZ = 0;
        int targetX = computeTargetX(sprite, target, ranges);
        int absX = Math.abs(targetX - sprite.baseX);
        int absZ = Math.abs(target.baseZ - sprite.baseZ);
        int stepX = absX < timer ? absX : timer;
        int stepZ = absZ < timer ? absZ : timer;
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
        sprite.frameData[index] = (byte) (nextRandom(max - min) + min);
    }

    /**
     * Negative values count as expired, the same as zero.
     */
    private boolean isTimerZero(Sprite sprite, int index) {
        if (sprite.frameData[index] <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private void updateAi(Sprite sprite) {
        // In boss mode timer 0 is reset to 100 to 110 on every call, so isTimerZero(sprite, 0)
        // stays false for as long as bossMode is set.
        if (bossMode) {
            setRandomTimer(sprite, 0, 100, 110);
        }
        updateActor(sprite);
        animateActor(sprite);
        if (chance((byte) 50)) {
            avoidNeighbors(sprite);
        }
    }

    /**
     * Only lane units in slots 1 to 4 are checked. A neighbour with a different animFrame, not in
     * state 5 or 9, and within 10 units in x and z pushes this sprite 5 units away in depth,
     * unless this sprite is in state 11. When both depths are equal the sprite is pushed toward
     * smaller z.
     */
    private void avoidNeighbors(Sprite sprite) {
        for (int index = 1; index < 5; index++) {
            if ((sprites[index] != null) && sprites[index].dead) {
                if ((sprites[index].animFrame != sprite.animFrame) && (sprites[index].state != 5) && (sprites[index].state != 9) && (Math.abs(sprites[index].baseX - sprite.baseX)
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

    private void setTargetBounds(Sprite sprite,
                                 Sprite target) {
        if (sprite.baseX < target.baseX) {
            sprite.lastX = sprite.baseX - hitBoxes[sprite.kind][4][0];
        } else {
            sprite.lastX = sprite.baseX + hitBoxes[sprite.kind][4][0];
        }
        if (sprite.baseZ < 60) {
            sprite.lastZ = sprite.baseZ + hitBoxes[sprite.kind][4][2];
        } else {
            sprite.lastZ = sprite.baseZ - hitBoxes[sprite.kind][4][2];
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
        sprite.setLast(toWorldX(targetX), 0, targetZ);
    }

    private void spawnChild(Sprite sprite, int x, int y, int z, byte kind) {
        // Only slots 6 to 21 hold children; when all are full the call does nothing.
        for (int index = 6; index < 22; index++) {
            if (sprites[index] == null) {
                sprites[index] = spawnUnit(x, y, z, hitSizes[sprite.kind][kind == 8 ? 0 : 1], kind);
                return;
            }
        }
    }

    private void spawnSecondary(Sprite sprite) {
        // Only slots 23 to 38 hold mirrors; when all are full the call does nothing.
        for (int index = 23; index < 39; index++) {
            if (sprites[index] == null) {
                sprites[index] = spawnMirror(sprite);
                return;
            }
        }
    }

    /**
     * Rebuilds lane ownership for all active units in slots 1 to 4, ordered by sortByDistance from
     * the player.
     */
    private void updateUnits() {
        Sprite[] units = new Sprite[spawnCount];
        int count = 0;
        for (int index = 1; index < 5; index++) {
            if ((sprites[index] != null) && sprites[index].dead) {
                units[count++] = sprites[index];
            }
        }
        sortByDistance(units, player);
        // A single unit that already holds a lane keeps it, unless it is kind 4.
        if ((units.length == 1) && (units[0].targetIndex != -1) && (units[0].kind != 4)) {
            return;
        }
        // Units after the first config[4] in sorted order give up their lanes, except those in
        // state 14 or 11.
        for (int index = units.length - 1; index >= config[4]; index--) {
            if ((units[index].state != 14) && (units[index].state != 11)) {
                releaseLane(units[index]);
            }
        }
        // Every eligible unit releases its lane and asks for a new one. Kinds 4 and 2 first try
        // the lane based on the player's facing. Units in states 14 and 11 keep their current
        // lanes through the whole rebuild.
        for (int index = 0; index < units.length; index++) {
            if ((units[index] != null) && (units[index].dead) && (units[index].state != 14) && (units[index].state != 11)) {
                releaseLane(units[index]);
                int lane = -1;
                if ((units[index].kind == 4) || (units[index].kind == 2)) {
                    lane = pickLaneByTime(units[index], player);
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
    private int pickLaneByTime(Sprite sprite, Sprite target) {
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
        int offset = sprite.targetIndex == 0 ? -half : half;
        int distAfter = Math.abs(sprite.baseX - (targetX + offset));
        int distNow = Math.abs(sprite.baseX - target.baseX);
        if ((distAfter < distNow) && (distNow > ranges[1]) && (distNow < ranges[0]) && (Math.abs(target.baseZ - sprite.baseZ) < ranges[2]) && (target.baseY
                < (sprite.baseY + ranges[3]))) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the sprite is already on the side of its lane. Any other targetIndex, -1
     * included, returns true.
     */
    private boolean isFacingAway(Sprite sprite, Sprite target) {
        if ((sprite.targetIndex == 0) && (sprite.baseX > target.baseX)) {
            return false;
        } else if ((sprite.targetIndex == 1) && (sprite.baseX < target.baseX)) {
            return false;
        }
        return true;
    }

    private void assignLane(Sprite sprite, int lane) {
        // Nothing is claimed once flashTimer reaches config[4], so the number of lanes held never
        // grows past that cap through this method.
        if ((lane != -1) && (flashTimer < config[4])) {
            if (!blocked[lane][0]) {
                blocked[lane][0] = true;
            } else {
                blocked[lane][1] = true;
            }
            flashTimer++;
            sprite.targetIndex = lane;
        }
    }

    private void releaseLane(Sprite sprite) {
        // A sprite without a lane is left unchanged, which is why callers release lanes without
        // checking first.
        if (sprite.targetIndex != -1) {
            if (blocked[sprite.targetIndex][0]) {
                blocked[sprite.targetIndex][0] = false;
            } else {
                blocked[sprite.targetIndex][1] = false;
            }
            sprite.targetIndex = -1;
            flashTimer--;
        }
    }

    private void decayTimers(Sprite sprite) {
        // Positive entries count down by one per call and stop at 0; negative entries are left as
        // they are.
        for (int index = 0; index < sprite.frameData.length; index++) {
            if (sprite.frameData[index] > 0) {
                sprite.frameData[index]--;
            }
        }
    }

    /**
     * Sets up the screen for the given state, including cursor layout, menu text and music, and
     * then makes it the current screen. Several cases compare this.screen, which still holds the
     * screen being left until the last two lines run.
     */
    private void setState(byte state) {
        scrollX = -14;
        scrollY = -14;
        kills = 0;
        switch (state) {
            // Case 4 stops the music and resets its counters, then falls through to case 2 for the
            // cursor layout.
            case 4:
                animation.stopPlayback();
                highScore = 6;
                bestScore = cursor2;
                scrollDirection = 0;
                endTime = 0;
                // falls through
            case 2:
                setCursor(2, 6);
                break;
            case 5:
                animation.queueTrack((byte) 4);
                setCursor(2, 5);
                if (!bossDefeated) {
                    // The second key slot is used only when the first slot's cell holds 2 to 8 and
                    // the second slot's cell is not the empty value 9. Once bossDefeated is set,
                    // the averaged level is used instead and kept within 0 to 35.
                    if ((cellMap[keySlots[0]] >= 2) && (cellMap[keySlots[0]] <= 8) && (cellMap[keySlots[1]] != 9)) {
                        animSpeed = keySlots[1];
                    } else {
                        animSpeed = keySlots[0];
                    }
                } else {
                    computeAverageLevel();
                    if ((animSpeed < 0) || (animSpeed > 35)) {
                        animSpeed = 0;
                    }
                }
                break;
            case 6:
                // $ separates menu lines, which case 24 relies on when it adds lines to menuItems;
                // each "$ $" puts a blank line between pairs of entries.
                setMenuText(strings[103] + "$" + strings[104] + "$ $" + strings[105] + "$" + strings[106] + "$ $" + strings[107]
                        + "$" + strings[108] + "$ $" + strings[109] + "$" + strings[110] + "$ $" + strings[111]
                        + "$" + strings[112] + "$ $" + strings[113] + "$" + strings[114], 162);
                setCursor(0, 5);
                break;
            // Boss entry increments bonus2 and uses level 36, then shares the mission loading of
            // case 7. For example, the first boss run loads prologue 37.
            case 32:
                bonus2++;
                bossMode = true;
                animSpeed = 36;
                // falls through
            case 7:
                loadStageConfig("missions", animSpeed);
                animation.queueTrack((byte) 4);
                if (state == 7) {
                    setCursor(1, 5);
                    loadPrologue(animSpeed);
                } else {
                    if ((bonus2 == 0) && !introShown) {
                        setCursor(1, 5);
                    } else {
                        setCursor(1, 0);
                    }
                    loadPrologue(36 + bonus2);
                }
                // The background is reloaded when the previous screen was 5 or when logoImage2 has
                // not been loaded.
                if ((this.screen == 5) || (logoImage2 == null)) {
                    loadBackgroundImage();
                }
                break;
            case 8:
                buildStatusLine(false);
                break;
            case 9:
                setCursor(2, 5);
                cursor2 = 1;
                break;
            case 10:
                if (((cursor2 == 0) ? aCount : bCount) < 4) {
                    setCursor(2, 5);
                } else {
                    setCursor(0, 5);
                }
                break;
            case 11:
                setMenuText(" $" + strings[64] + strings[52] + " " + (cursor2 == 0 ? strings[62] : strings[63]) + strings[65] + "$ ", 162);
                setCursor(3, 7);
                break;
            case 12:
                setMenuText(" $" + strings[53] + "$ ", 162);
                setCursor(0, 5);
                break;
            case 13:
                // Only screens 42, 4 and 35 are stored as the screen to return to; from any other
                // screen the previous value stays.
                if (this.screen == 42) {
                    lastCommand = this.screen;                                                   //remembers the screen to return to
                } else if (this.screen == 4) {
                    lastCommand = this.screen;
                } else if (this.screen == 35) {
                    lastCommand = this.screen;
                }
                setCursor(2, 5);
                cursor2 = 1;
                highScore = 8;
                break;
            case 14:
                buildAboutMenu();
                setCursor(0, 5);
                break;
            case 15:
                animation.queueTrack((byte) 4);
                setCursor(1, 15);
                break;
            case 16:
                setCursor(4, 5);
                // The counters are reset only when arriving from screen 13 or 19.
                if ((this.screen == 13) || (this.screen == 19)) {
                    cursor2 = 1;
                    bestScore = 1;
                    scrollDirection = 0;
                    endTime = 0;
                }
                highScore = 14;
                break;
            case 17:
                setCursor(8, 5);
                break;
            case 18:
                setCursor(0, 5);
                break;
            case 19:
                setCursor(3, 7);
                setMenuText(" $" + strings[54] + "$ ", 162);
                break;
            case 20:
                setCursor(3, 7);
                setMenuText(" $" + strings[59] + "$ ", 162);
                break;
            case 21:
                loadBackgroundImage();
                if (this.screen == 4) {
                    cursor2 = 0;
                }
                setCursor(2, 5);
                break;
            case 23:
                setCursor(0, 5);
                setMenuText(getPortalText(), 162);
                break;
            case 24: {
                String text = nextTip();
                setMenuText(text, 154);
                // pads the tip vertically to center it
                int pad = (10 - menuItems.length) / 2;
                if (pad > 0) {
                    for (int index = 0; index < pad; index++) {
                        text = " $" + text;
                    }
                    setMenuText(text, 154);
                }
                setCursor(0, 0);
                focusIndex = -1;
                break;
            }
            case 25:
                setCursor(2, 0);
                highScore = 1;
                break;
            case 26:
                animation.queueTrack((byte) 4);
                highScore = 3;
                cursor2 = 0;
                setCursor(2, 0);
                break;
            case 27:
            case 28:
                setCursor(3, 7);
                break;
            case 30:
                setCursor(1, 0);
                setMenuText(strings[115], 162);
                break;
            case 31:
                setCursor(1, 0);
                setMenuText(strings[116], 162);
                break;
            case 33:
                resetGame();
                loadPrologue(36 + bonus2 + 6);
                setCursor(1, 0);
                break;
            case 34:
                setCursor(11, 0);
                loadPrologue(36 + bonus2);
                animation.stopPlayback();
                break;
            case 35:
            case 42:
                animation.queueTrack((byte) 4);
                if (this.screen == 40) {
                    cursor2 = 0;
                }
                // Boss runs before bonus2 reaches 5 use value 5; every other case uses 4.
                highScore = bossMode && (bonus2 < 5) ? 5 : 4;
                setCursor(2, 5);
                break;
            case 36:
                setCursor(3, 7);
                setMenuText(" $" + strings[118] + "$ ", 162);
                break;
            case 40:
                if (bossMode) {
                    introShown = false;
                    // In boss mode, comboStep 8 or 9 selects cursor layout (1, 10) and any other
                    // value selects (14, 10). Outside boss mode the track queued is
                    // commandQueue[0].
                    if ((comboStep != 8) && (comboStep != 9)) {
                        setCursor(14, 10);
                    } else {
                        setCursor(1, 10);
                    }
                    animation.queueTrack((byte) 4);
                    break;
                }
                setCursor(9, 10);
                animation.queueTrack(commandQueue[0]);
                break;
            case 41:
                buildStatusLine(true);
                animation.stopPlayback();
                setCursor(11, 0);
                break;
            case 43:
                setCursor(3, 7);
                setMenuText(" $" + strings[122] + "$ ", 162);
                break;
            case 44:
                setCursor(3, 7);
                setMenuText(" $" + strings[121] + "$ ", 162);
                break;
            case 45:
                try {
                    addImage = Image.createImage("/add.png");
                    idleTicks = 0;
                    setCursor(0, 0);
                } catch (Exception exception) {
                    shutdownAndExit();
                }
                break;
            default:
                break;
        }
        // Must run before screen is overwritten, otherwise baseSpeed would hold the new state
        // rather than the one being left.
        baseSpeed = this.screen;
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
        if (animation != null) {
            animation.stopPlayback();
        }
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException exception) {
        }
        DMC2DMIDlet.instance.quit();
    }

    /**
     * Loads fonts and boot text; the language code it reads becomes activeTab.
     */
    private void initResources() {
        fontRenderer = new BitmapFont();
        fontRenderer.loadFonts();
        loadBootText();
        activeTab = loadLanguageCode();
    }

    /**
     * Stages must run in order 0 to 3. Stage 2 calls level.init on the Level created in stage 1,
     * and stage 3 reads tables that the game needs before loadProgress or resetPlayerInput runs.
     */
    private void loadStage(int stage) {     //loads resources step by step
        switch (stage) {
            // Drops image and card references and runs garbage collection before allocating the
            // text tables.
            case 0:
                bannerImage = null;
                backgroundImage = null;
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
                animation = new MidiPlayer(this);
                break;
            case 2:
                rng = new Random();
                loadHealthImages();
                initKeyBindings();
                level.init();
                loadMenuImages();
                break;
            case 3:
                cursor = 8;
                animFrames = readShort3DArray("imgos");
                frameData = readByte2DArray("stlos");
                animFrames2 = readByte4DArray("charanim");
                levelData = readShort3DArray("cpos");
                // Entries 5 and 6 share entry 0's arrays, so changing one of them changes all
                // three.
                levelData[6] = levelData[0];
                animFrames[6] = animFrames[0];
                levelData[5] = levelData[0];
                animFrames[5] = animFrames[0];
                // When no saved progress loads, the game falls back to startup values.
                if (!loadProgress()) {
                    resetPlayerInput();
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
    private void resetPlayerInput() {                                 //resets game data to startup
        for (int index = 0; index < 36; index++) {
            cellMap[index] = 9;
        }
        pickEnding();
        keySlots[0] = 0;
        keySlots[1] = 0;
        animSpeed = 0;
        autoSave = false;
        bossDefeated = false;
    }

    public int relativeX(Sprite sprite) {                                                    //returns x relative to the current section
        return sprite.baseX - (level.section * 240);
    }

    /**
     * Height lifts a sprite by half its baseY. For example, baseY 20 and baseZ 70 give 60.
     */
    public int relativeY(Sprite sprite) {                                                       //screen y of a sprite
        return -(sprite.baseY / 2) + (sprite.baseZ / 1);
    }

    /**
     * Counts active sprites in one pass and fills an exact-size array in a second. All 40 slots
     * are scanned, the player included, and the result is passed to sortByDepth.
     */
    private Sprite[] collectActiveUnits() {
        Sprite[] units = null;
        int count = 0;
        for (int index = 0; index < sprites.length; index++) {
            if ((sprites[index] != null) && sprites[index].dead) {
                count++;
            }
        }
        units = new Sprite[count];
        int slot = 0;
        for (int index = 0; index < sprites.length; index++) {
            if ((sprites[index] != null) && sprites[index].dead) {
                units[slot++] = sprites[index];
            }
        }
        sortByDepth(units);
        return units;
    }

    /**
     * histogram acts as a queue whose head is entry 0; peeking does not remove it.
     */
    private int peekQueue() {
        return histogram[0];
    }

    /**
     * Returns the head, zeroes the last entry and shifts the rest one place toward the front. With
     * the length of 1 used here the loop does not run, so the head becomes 0 after it is read.
     */
    private int pollQueue() {
        int first = histogram[0];
        histogram[histogram.length - 1] = 0;
        for (int index = 0; index < histogram.length - 1; index++) {
            histogram[index] = histogram[index + 1];
        }
        return first;
    }
}
