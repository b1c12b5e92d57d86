/*
 * Runs the per-tick behaviour of the non-player actors in a canvas game. updateActor reads an
 * actor's state, kind, per-slot timers and random rolls and picks its next action; it is usually
 * the single setAction call in whichever branch it reaches. animateActor steps the frame for the
 * actor's current pose and handles what happens when an animation ends. It then applies the
 * horizontal push and vertical speed, clamps the actor to the floor and to the playfield walls,
 * and emits a pending position record. Both methods share the player reference, the level bounds,
 * the blocked lane grid, battleMode and bossMode.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    // --- Data fields ---
    public Level level;
    private BitmapFont fontRenderer;
    private Sprite[] sprites;
    private MidiPlayer animation;
    public static short[][][] levelData;
    public static byte[][][][] animFrames2;
    /**
     * Indexed by actor kind (rows 0–6) and by column 0 or 1; animateActor subtracts the chosen
     * entry from the vertical coordinate it passes to recordInput.
     */
    private static final byte[][] frameSizes = {{52,16},{50,16},{50,16},{30,22},{52,18},{52,16},{52,16}};
    public static final byte[] moveDeltas = {0, 0, 0, 1, 1, 1, 1, 1, -1, -1};
    private static final byte[][] hitSizes = {{0,0},{10,20},{15,20},{10,25},{20,25},{50,100},{35,100},{5,10},new byte[0],new byte[0],{10,10},{10,10},{10,10},{20,10},{0,0}};
    private static final String[] stateCodes = {"d","p","l","a","s","v","d"};
    private byte[][][] costTable = {{{10,13,16,19,22},{10,30,50,70,90}},{{4,6,8,10,12},{15,35,60,75,110}}};
    private Sprite player;
    private boolean combatActive;
    private byte aCount = 0;
    private int frameCounter2 = 0;
    private byte menuSelection;
    private byte levelIndex;
    private byte waveIndex;
    /**
     * Indexed [side][slot], where side matches an actor's targetIndex of 0 or 1. A move to the
     * other side is allowed when at least one of that side's two slots is false.
     */
    private boolean[][] blocked = new boolean[2][2];
    private int score;
    /**
     * Moves from 4 to 5 when a kind 6 actor in state 13 reaches its stored point, and from 5 to 6
     * when pose 15 finishes in animateActor.
     */
    public byte battleMode;
    private static Image backgroundImage2;
    private int scrollX = 0;
    private int maxHealth = 0x14;
    private int cursor;
    private byte screenState;
    private byte menuState;
    private int cycle;
    private int tickCount;
    private byte nextScreenState;
    private int stateTicks;
    /**
     * When set, an actor that finishes pose 5 in state 9 goes back to action 0 with phase 100
     * instead of going through updateAttack.
     */
    private boolean bossMode;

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
        // once phase is used up and the actor is on the ground (baseY <= 0).
        if (sprite.phase <= 0 && sprite.baseY <= 0 && sprite.state != 5 && sprite.state != 9) {
            sprite.setAction((byte) 9, (byte) -1);
        }
        if (sprite.state == 13) {
            // Only a kind 6 actor in battleMode 4 that reaches its stored point advances
            // battleMode to 5 and starts pose 15. That pose later sets battleMode to 6 in
            // animateActor.
            if (sprite.kind == 6 && battleMode == 4 && moveTowardPoint(sprite, sprite.lastX, sprite.lastY, sprite.lastZ, 5, sprite.slotIndex)) {
                battleMode = 5;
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
                sprite.flippable = true;
                sprite.setAction((byte) 1, (byte) 0);
                return;
            }
            faceTarget(sprite, player);
            // Timer slot 0 gates every decision in this state; while it runs, the actor only turns
            // toward the player.
            if (isTimerZero(sprite, 0)) {
                if (sprite.targetIndex != -1) {
                    // A kind 4 actor that has a lane may give it up with chance frameTable[0]; any
                    // other actor with a lane starts action 1.
                    if (sprite.kind == 4 && chance(sprite.frameTable[0])) {
                        releaseLane(sprite);
                        return;
                    }
                    sprite.setAction((byte) 1, (byte) -1);
                } else if (sprite.kind != 4) {
                    steerAway(sprite, player);
                }
            }
        } else if (sprite.state != 1 && sprite.state != 3) {
            if (sprite.state == 14) {
                // Moves toward the stored point at speed slotIndex. On arrival it either leaps
                // (action 11) if the player is inside hitBoxes[kind][1], or drops back to action
                // 0.
                if (moveTowardPoint(sprite, sprite.lastX, sprite.lastY, sprite.lastZ, 5, sprite.slotIndex)) {
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][1])) {
                        if (sprite.kind == 3) {
                            // Kind 3 aims at the player's own x; the other kinds aim at the strike
                            // position strikeX derives from the kind's reach box.
                            sprite.setLast(player.baseX, 0, player.baseZ);
                        } else {
                            sprite.setLast(strikeX(sprite, player, hitBoxes[sprite.kind][0]), 0, player.baseZ);
                        }
                        // Kinds 1, 2 and 4 get an upward speed of 115. baseY is nudged to 1 so the
                        // baseY <= 0 ground checks do not fire before gravity lifts them.
                        if (sprite.kind == 1 || sprite.kind == 2 || sprite.kind == 4) {
                            sprite.idleTimer = 115;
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
                        updateActor2(sprite);
                    }
                    setRandomTimer(sprite, 0, unitStats[sprite.kind][sprite.gearIndex][5], unitStats[sprite.kind][sprite.gearIndex][10]);
                }
            } else if (sprite.state == 15) {
                faceTarget(sprite, player);
                if (sprite.frame == 1) {
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][0])) {
                        updateActor2(sprite);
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
                    if (moveTowardPoint(sprite, sprite.lastX, sprite.lastY, sprite.lastZ, 5, unitStats[sprite.kind][sprite.gearIndex][1])) {
                        if (sprite.gearIndex != 0) {
                            clearSteps(sprite);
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
                        updateActor2(sprite);
                        sprite.flippable = true;
                    }
                    if (moveTowardPoint(sprite, sprite.lastX, sprite.lastY, sprite.lastZ, 5, unitStats[sprite.kind][sprite.gearIndex][1])) {
                        setRandomTimer(sprite, 0, unitStats[sprite.kind][sprite.gearIndex][5], unitStats[sprite.kind][sprite.gearIndex][10]);
                        sprite.flippable = true;
                        sprite.setAction((byte) 0, (byte) -1);
                    }
                }
            } else if (sprite.state == 10) {
                // Keeps closing on the player at speed slotIndex until another path changes the
                // action.
                moveToward(sprite, player, hitBoxes[sprite.kind][0], sprite.slotIndex);
            } else if (sprite.state == 16) {
                // On frame 1 it strikes if in reach, then always launches upward at 125 and moves
                // on to action 17.
                if (sprite.frame == 1) {
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][0])) {
                        updateActor2(sprite);
                    }
                    sprite.idleTimer = 125;
                    sprite.baseY++;
                    sprite.setAction((byte) 17, (byte) -1);
                }
            } else if (sprite.state == 17) {
                // Frame 0 holds the upward speed at 125. Frame 2 sets layer to -125, which
                // animateActor folds into gravity so the fall speeds up by 160 per frame instead
                // of 35.
                if (sprite.frame == 0) {
                    sprite.idleTimer = 125;
                } else if (sprite.frame == 2) {
                    sprite.layer = -125;
                    if (canStrikeTarget(sprite, player, hitBoxes[sprite.kind][0])) {
                        updateActor2(sprite);
                        // Timer slot 4 is re-armed from columns 21 and 24 only when the strike
                        // connects.
                        setRandomTimer(sprite, 4, unitStats[sprite.kind][sprite.gearIndex][21], unitStats[sprite.kind][sprite.gearIndex][24]);
                    }
                }
            } else if (sprite.state == 18) {
                // This strike has no range check: updateActor2 runs on frame 1 regardless of
                // distance.
                if (sprite.frame == 1) {
                    updateActor2(sprite);
                }
            } else if (sprite.state == 8) {
                // Returns to action 0 once the actor is within 35 of the ground.
                if (sprite.baseY - 35 <= 0) {
                    sprite.setAction((byte) 0, (byte) -1);
                }
            } else if (sprite.state == 12) {
                faceTarget(sprite, player);
                int dashTarget;
                // Dash speed: kinds 5 and 6 use twice slotIndex, the others use 1.5 times with
                // integer division. For example, slotIndex 5 gives 5 + 2 = 7.
                if (sprite.kind == 6 || sprite.kind == 5) {
                    dashTarget = sprite.slotIndex * 2;
                } else {
                    dashTarget = sprite.slotIndex + (sprite.slotIndex / 2);
                }
                if (moveTowardPoint(sprite, sprite.lastX, sprite.lastY, sprite.lastZ, 5, dashTarget)) {
                    // 0x78 is 120, the same screen midpoint as currentScreen * 240 + 120 further
                    // down. The actor switches sides only when the player is on the half that
                    // matches its current targetIndex.
                    if (relativeX(player) < 0x78 && sprite.targetIndex == 0 || relativeX(player) > 0x78 && sprite.targetIndex == 1) {
                        // Setting grounded makes the next walk in states 1 and 3 use doubled
                        // speed, and lets kinds 5 and 6 roll for actions 15 and 16.
                        if (sprite.targetIndex == 0 && (!blocked[1][0] || !blocked[1][1])) {
                            releaseLane(sprite);
                            assignLane(sprite, 1);
                            sprite.grounded = true;
                            if (sprite.kind == 6 || sprite.kind == 5) {
                                sprite.flippable = false;
                            }
                        } else if (sprite.targetIndex == 1 && (!blocked[0][0] || !blocked[0][1])) {
                            releaseLane(sprite);
                            assignLane(sprite, 0);
                            sprite.grounded = true;
                            if (sprite.kind == 6 || sprite.kind == 5) {
                                sprite.flippable = false;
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
                // An airborne kind 5 or 6 actor may switch sides on a frameTable[4] roll, using
                // the same player-half test as state 12. Each successful switch returns at once.
                if (!sprite.grounded && (sprite.kind == 6 || sprite.kind == 5) && chance(sprite.frameTable[4])
                        && (relativeX(player) < 0x78 && sprite.targetIndex == 0 || relativeX(player) > 0x78 && sprite.targetIndex == 1)) {
                    if (sprite.targetIndex == 0 && (!blocked[1][0] || !blocked[1][1])) {
                        releaseLane(sprite);
                        assignLane(sprite, 1);
                        sprite.grounded = true;
                        if (sprite.kind == 6 || sprite.kind == 5) {
                            sprite.flippable = false;
                        }
                        return;
                    }
                    if (sprite.targetIndex == 1 && (!blocked[0][0] || !blocked[0][1])) {
                        releaseLane(sprite);
                        assignLane(sprite, 0);
                        sprite.grounded = true;
                        if (sprite.kind == 6 || sprite.kind == 5) {
                            sprite.flippable = false;
                        }
                        return;
                    }
                }
                // A grounded kind 5 or 6 actor makes two 35% rolls in order: action 16 if timer 4
                // is zero, otherwise action 15 if timer 3 is zero.
                if ((sprite.kind == 6 || sprite.kind == 5) && sprite.grounded) {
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
                // targetIndex 0 and 20 px right for targetIndex 1.
                if (isFacingAway(sprite, player) && (sprite.grounded || chance(sprite.frameTable[3]))) {
                    sprite.setLast(player.baseX + (sprite.targetIndex == 0 ? -(hitBoxes[sprite.kind][1][0] - 10) : hitBoxes[sprite.kind][1][0] - 10), 0, player.baseZ);
                    sprite.setAction((byte) 14, (byte) 0);
                    sprite.grounded = false;
                    sprite.flippable = true;
                    return;
                }
                // grounded lasts for only one in-reach decision; from here on the actor moves at
                // normal speed again.
                sprite.grounded = false;
                if (sprite.kind != 4) {
                    sprite.flippable = true;
                }
                // With timer 0 expired the actor attacks; kinds 5 and 6 first roll frameTable[6]
                // and frameTable[5] for actions 16 and 15. With the timer still running, it holds
                // in action 3.
                if (isTimerZero(sprite, 0)) {
                    if (sprite.kind == 6 || sprite.kind == 5) {
                        if (chance(sprite.frameTable[6]) && isTimerZero(sprite, 4)) {
                            sprite.setAction((byte) 16, (byte) 0);
                            return;
                        }
                        if (chance(sprite.frameTable[5]) && isTimerZero(sprite, 3)) {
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
                sprite.flippable = true;
                sprite.setAction((byte) 1, (byte) 0);
            }
            // This runs on every out-of-reach tick, using unitStats columns 6 and 11 rather than
            // the in-reach columns 5 and 10.
            setRandomTimer(sprite, 0, unitStats[sprite.kind][sprite.gearIndex][6], unitStats[sprite.kind][sprite.gearIndex][11]);
            if (sprite.targetIndex != -1) {
                // The ranged action 18 needs a line to the player, reach within hitBoxes[kind][3],
                // timer 5 at zero and a frameTable[7] roll. Kind 5 also fires triggerSpecial.
                if ((sprite.kind == 6 || sprite.kind == 5) && !sprite.grounded && hasLineToTarget(sprite, player)
                        && canStrikeTarget(sprite, player, hitBoxes[sprite.kind][3]) && isTimerZero(sprite, 5)
                        && chance(sprite.frameTable[7])) {
                    setRandomTimer(sprite, 5, unitStats[sprite.kind][sprite.gearIndex][22], unitStats[sprite.kind][sprite.gearIndex][25]);
                    sprite.setAction((byte) 18, (byte) -1);
                    if (sprite.kind == 5) {
                        triggerSpecial(sprite);
                    }
                    return;
                }
                // A leap needs line of sight, a facing-away test, reach within box 1, timer 1 at
                // zero and a frameTable[2] roll. Timers 1 and 0 are both re-armed afterwards.
                if (!sprite.grounded && hasLineToTarget(sprite, player) && isFacingAway(sprite, player)
                        && canStrikeTarget(sprite, player, hitBoxes[sprite.kind][1]) && isTimerZero(sprite, 1)
                        && chance(sprite.frameTable[2])) {
                    if (sprite.kind == 1 || sprite.kind == 2 || sprite.kind == 4) {
                        sprite.idleTimer = 115;
                        sprite.baseY++;
                    }
                    if (sprite.kind == 3) {
                        sprite.setLast(player.baseX, 0, player.baseZ);
                    } else {
                        sprite.setLast(strikeX(sprite, player, hitBoxes[sprite.kind][0]), 0, player.baseZ);
                    }
                    sprite.setAction((byte) 11, (byte) -1);
                    setRandomTimer(sprite, 1, unitStats[sprite.kind][sprite.gearIndex][8], unitStats[sprite.kind][sprite.gearIndex][13]);
                    setRandomTimer(sprite, 0, unitStats[sprite.kind][sprite.gearIndex][5], unitStats[sprite.kind][sprite.gearIndex][10]);
                } else if (!sprite.grounded && Math.abs(sprite.baseX - player.baseX) > hitBoxes[sprite.kind][0][0] + hitBoxes[sprite.kind][0][0] / 2
                        && isTimerZero(sprite, 2) && chance(sprite.frameTable[1])) {
                    sprite.setLast(player.baseX, 0, player.baseZ);
                    sprite.idleTimer = 115;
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
                                sprite.setLast(strikeX(sprite, player, hitBoxes[sprite.kind][0]), 0, player.baseZ);
                            }
                        } else {
                            sprite.baseX = sprite.lastX;
                            sprite.baseY = sprite.lastY;
                            sprite.baseZ = sprite.lastZ;
                            moveTowardPoint(sprite, sprite.lastX, sprite.lastY, sprite.lastZ, 5, sprite.slotIndex);
                            sprite.setAction((byte) 13, (byte) -1);
                        }
                    } else {
                        sprite.setAction((byte) 1, (byte) -1);
                    }
                    // Other kinds walk toward the player when they are grounded or when the
                    // frameTable[0] roll fails; kind 4 never walks here.
                    if ((sprite.grounded || !chance(sprite.frameTable[0])) && sprite.kind != 4) {
                        if (sprite.kind != 1 && sprite.kind != 2) {
                            moveToward(sprite, player, hitBoxes[sprite.kind][0], sprite.grounded ? (byte) (sprite.slotIndex * 2) : sprite.slotIndex);
                        } else {
                            // walking speed follows the current animation frame
                            byte speed = (byte) (sprite.slotIndex / 3 * 2);
                            // Worked example for slotIndex 6: frames 0 and 3 move 2, frames 2 and
                            // 5 move 9, and every other frame moves 6 / 3 * 2 = 4. Grounded
                            // doubles each value.
                            if (sprite.frame != 0 && sprite.frame != 3) {
                                if (sprite.frame == 2 || sprite.frame == 5) {
                                    speed = (byte) (sprite.slotIndex * 3 / 2);
                                }
                            } else {
                                speed = (byte) (sprite.slotIndex / 3);
                            }
                            moveToward(sprite, player, hitBoxes[sprite.kind][0], sprite.grounded ? (byte) (speed * 2) : speed);
                        }
                    }
                }
            } else {
                // With no lane assigned (targetIndex -1), the actor idles in action 0.
                sprite.setAction((byte) 0, (byte) -1);
            }
            // Faces the player again after any move made above.
            faceTarget(sprite, player);
        }
    }

    /**
     * Steps the frame for the current pose and compares it with animFrames2[kind][pose].length to
     * handle the end of the animation. It then applies push, gravity, floor, walls and the
     * position record, except where a branch returns early.
     */
    private void animateActor(Sprite sprite) {
        // Pose 9 at its end: kind 4 attacks or idles depending on reach. Other kinds loop the pose
        // until they are within 35 of the ground.
        if (sprite.pose == 9) {
            sprite.frame++;
            if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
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
                if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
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
                        sprite.baseX = sprite.lastX;
                        sprite.baseY = sprite.lastY;
                        sprite.baseZ = sprite.lastZ;
                        moveTowardPoint(sprite, sprite.lastX, sprite.lastY, sprite.lastZ, 5, sprite.slotIndex);
                        sprite.setAction((byte) 13, (byte) 0);
                        faceTarget(sprite, player);
                        return;
                    }
                }
            } else {
                sprite.frame++;
                if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                    sprite.frame = 0;
                }
            }
        } else if (sprite.pose == 2) {
            sprite.frame++;
            if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                // At the end of pose 2, kind 4 wanders, state 2 goes idle, and anything else
                // chains through pose 13 and pose 14 before returning to action 0.
                if (sprite.kind == 4) {
                    wanderAroundPlayer(sprite);
                    sprite.mode = -1;
                    sprite.flippable = true;
                    sprite.setAction((byte) 1, (byte) 0);
                } else if (sprite.state == 2) {
                    sprite.setAction((byte) 0, (byte) 0);
                } else {
                    sprite.setPose((byte) 13, (byte) 0);
                }
            }
        } else if (sprite.pose == 3) {
            // State 6 pins pose 3 at frame 0. Otherwise, at the end, an actor with nonzero gear
            // tries to fire and falls back to action 0 only if tryFire fails.
            if (sprite.state == 6) {
                sprite.frame = 0;
            } else {
                sprite.frame++;
                if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                    if (sprite.gearIndex != 0) {
                        if (!tryFire(sprite)) {
                            sprite.setAction((byte) 0, (byte) 0);
                        }
                    } else {
                        sprite.setAction((byte) 0, (byte) 0);
                    }
                }
            }
        } else if (sprite.pose == 6) {
            sprite.frame++;
            if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                // Each loop of pose 6 clears layer, which removes any extra fall speed set by
                // state 17.
                sprite.layer = 0;
                sprite.frame = 0;
            }
        } else if (sprite.pose == 5) {
            if (sprite.state == 7) {
                sprite.frame++;
                if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                    sprite.frame = 0;
                    // In state 7 the pose keeps looping for as long as tryFire succeeds.
                    if (!tryFire(sprite)) {
                        sprite.setAction((byte) 0, (byte) 0);
                    }
                }
            } else if (sprite.state == 9) {
                sprite.frame++;
                if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                    if (bossMode) {
                        sprite.setAction((byte) 0, (byte) 0);
                        sprite.phase = 100;
                    } else {
                        updateAttack(sprite);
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
                if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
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
                if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                    sprite.frame = (byte) (animFrames2[sprite.kind][sprite.pose].length - 1);
                }
            }
            // For kinds 3, 5 and 6 with gear above 1, flipping stops after frame 1.
            if (sprite.frame > 1 && (sprite.kind == 3 || sprite.kind == 6 || sprite.kind == 5) && sprite.gearIndex > 1) {
                sprite.flippable = false;
            }
        } else if (sprite.pose == 7) {
            sprite.frame++;
            if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                sprite.frame = (byte) (animFrames2[sprite.kind][sprite.pose].length - 1);
            }
            // Poses 7 and 11 hold their last frame until the actor lands, then return to action 0.
            // Pose 10 has no exit here.
            if (sprite.baseY <= 0) {
                sprite.setAction((byte) 0, (byte) 0);
            }
        } else if (sprite.pose == 10) {
            sprite.frame++;
            if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                sprite.frame = (byte) (animFrames2[sprite.kind][sprite.pose].length - 1);
            }
        } else if (sprite.pose == 11) {
            sprite.frame++;
            if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                sprite.frame = (byte) (animFrames2[sprite.kind][sprite.pose].length - 1);
            }
            if (sprite.baseY <= 0) {
                sprite.setAction((byte) 0, (byte) 0);
            }
        } else if (sprite.pose == 13) {
            sprite.frame++;
            if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                sprite.setPose((byte) 14, (byte) 0);
            }
        } else if (sprite.pose == 14) {
            sprite.frame++;
            if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                sprite.setAction((byte) 0, (byte) 0);
            }
        } else if (sprite.pose == 12) {
            sprite.frame++;
            if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                sprite.setAction((byte) 0, (byte) 0);
            }
        } else if (sprite.pose == 15) {
            sprite.frame++;
            if (sprite.frame >= animFrames2[sprite.kind][sprite.pose].length) {
                sprite.setAction((byte) 0, (byte) 0);
                battleMode = 6;
                // Timer slot 0 is armed with bounds 3 and 4 for the actor leaving pose 15.
                setRandomTimer(sprite, 0, 3, 4);
            }
        }
        // The push moves the actor and then shrinks by 8 toward zero. For example, 24 moves it 24,
        // then 16, then 8, then stops.
        if (sprite.counter != 0) {
            sprite.baseX += sprite.counter;
            sprite.counter -= sprite.counter > 0 ? 8 : -8; // 8px/frame push decay
        }
        // vertical speed falls by 35 per frame
        if (sprite.idleTimer - 35 >= 0 && sprite.layer != -125) {
            sprite.idleTimer -= 35;
        } else {
            // Gravity: speed drops by 35 each frame, or by 35 - layer, which is 160 while layer is
            // -125. For example, 115 becomes 80, 45, 10, -25, -60.
            sprite.idleTimer += -35 + sprite.layer;
        }
        sprite.baseY += sprite.idleTimer;
        // Landing clamps baseY to 0 and clears layer; an actor in state 6 returns to action 0 on
        // touchdown.
        if (sprite.baseY < 0) {
            sprite.baseY = 0;
            sprite.layer = 0;
            if (sprite.state == 6) {
                sprite.setAction((byte) 0, (byte) 0);
            }
        }
        // Screens are 240 px wide (0xf0), with a 4 px inset. For example, minScreen 1 and
        // maxScreen 3 give bounds 244 and 716.
        int minX = (level.minScreen * 0xf0) + 4;
        int maxX = (level.maxScreen * 0xf0) - 4;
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
                    sprite.flippable = true;
                    sprite.setAction((byte) 1, (byte) 0);
                } else if (sprite.state != 7 && sprite.state != 4 && sprite.state != 5 && sprite.state != 12) {
                    if (chance((byte) 65)) {
                        setTargetBounds(sprite, player);
                        if (sprite.kind != 6 && sprite.kind != 5) {
                            sprite.lastX = (level.currentScreen * 240) + 120;
                        }
                        sprite.setAction((byte) 12, (byte) 0);
                    } else {
                        sprite.setAction((byte) 0, (byte) 0);
                    }
                }
            }
            // The stored point is clamped as well, so later moves toward it do not aim outside the
            // wall. The push is cleared to stop it driving into the wall.
            if (sprite.lastX < minX) {
                sprite.lastX = minX;
            }
            sprite.counter = 0;
        } else if (sprite.baseX > maxX) { // same logic as the left wall above.
            sprite.baseX = maxX;
            if (Math.abs(sprite.baseX - player.baseX) < hitBoxes[sprite.kind][0][0]) {
                if (sprite.kind == 4) {
                    wanderAroundPlayer(sprite);
                    sprite.mode = -1;
                    sprite.flippable = true;
                    sprite.setAction((byte) 1, (byte) 0);
                } else if (sprite.state != 7 && sprite.state != 4 && sprite.state != 5 && sprite.state != 12) {
                    if (chance((byte) 65)) {
                        setTargetBounds(sprite, player);
                        if (sprite.kind != 6 && sprite.kind != 5) {
                            sprite.lastX = (level.currentScreen * 240) + 120;
                        }
                        sprite.setAction((byte) 12, (byte) 0);
                    } else {
                        sprite.setAction((byte) 0, (byte) 0);
                    }
                }
            }
            if (sprite.lastX > maxX) {
                sprite.lastX = maxX;
            }
            sprite.counter = 0;
        }
        // rank != -1 marks a pending record. x becomes relative to the current screen (for
        // example, baseX 500 on screen 2 gives 20) minus the levelData[16][0] offset. rank is then
        // reset so each position is recorded only once.
        if (sprite.rank != -1) {
            recordInput(sprite.baseX - (level.currentScreen * 240) - levelData[16][0][0],
                    ((levelData[16][0][1] - (sprite.baseY / 2)) + (sprite.baseZ / 1)) - frameSizes[sprite.kind][((sprite.pose == 5) || ((sprite.pose == 4) && (sprite.frame > 1))) ? 1 : 0]);
            sprite.rank = -1;
        }
    }
}
