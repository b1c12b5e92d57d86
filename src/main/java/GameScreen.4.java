/*
 * Drives the player character of a side-scrolling brawler on a MIDP game canvas. Key presses set
 * held direction bits in player.flags and go into a one-slot input buffer. Each frame, updateFrame
 * turns the buffered input into a pose change, then updatePlayerState advances that pose's
 * animation. It also applies vertical velocity with gravity, knockback and position clamps, and
 * scrolls the level. Attack poses test hit boxes against gangList slots 1–4 and 23–38, subtracting
 * from their cAttackSequence and pushing them through counter; handleHit does the reverse when an
 * enemy lands a blow on the player.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Taken from player.idleTimer every frame before idleTimer is added to baseY, so idleTimer
	 * works as vertical velocity.
	 */
	private static final short GRAVITY = 35;
	/**
	 * baseZ is clamped to the band from BOTTOM_LIMIT to TOP_LIMIT every frame.
	 */
	private static final short TOP_LIMIT = 116;
	private static final short BOTTOM_LIMIT = 4;

	public Level level;
	private Sprite[] gangList;
	private Menu menu;
	public static short[][][] Level_Data;
	public static byte[][][][] animFrames2;
	/**
	 * Only entry [0][0] is read in this class, by handleHit, to lift the recorded position above
	 * the player's base.
	 */
	private static final byte[][] CHARSIZE_Y = { { 52, 16 }, { 50, 16 },
			{ 50, 16 }, { 30, 22 }, { 52, 18 }, { 52, 16 }, { 52, 16 } };
	/**
	 * Indexed by pose, it gives the frame on which an attack pose calls playerAttack.
	 * setPlayerState usually enters a pose at frame -1, so poses 8 and 9 strike on their first
	 * update, and poses 3–5 strike one update later, at frame 0.
	 */
	public static final byte[] STANDING_FRAMES = { 0, 0, 0, 1, 1, 1, 1, 1, -1,
			-1 };
	private static final String[] STATE_NAMES = {
	    "d", "p", "l", "a", "s", "v", "d" };
	/**
	 * [0] is used for ordinary attacks and [1] for pose 9; the innermost index comes from aCount
	 * or bCount, so those must stay within 0–4.
	 */
	private byte[][][] damageFactor = { {
		{ 10, 13, 16, 19, 22 },
		{ 10, 30, 50, 70, 90 }
		}, {
		{ 4, 6, 8, 10, 12 },
		{ 15, 35, 60, 75, 110 }
	} };
	private Sprite player;
	private boolean checkSolid;
	private int frameCounter2 = 0;
	private byte aCount = 0;
	private byte bCount = 0;

	private byte facing;
	private byte npcCount;
	private byte flashTimer;
	private int score;
	public byte battleMode;
	public byte cursorY;
	public static Image[] icons;
	private static Image gangportImg;
	private static Image backgroundMonster;
	private static Image[][] stypeImgs = new Image[7][];
	private int combo = 0;
	private int maxCombination = 20;
	private int cursor;
	private byte cursorX;
	private byte mode;
	private boolean flipGang;
	private int numberOfSounds;
	private int cameraShake;
	private byte stage;
	private int stageNumber;
	private boolean stageCleared;
	private int bucketBonus;
	private int status;
	private byte mendDamage;
	private byte bucketSlots;
	private boolean conflict;
	private byte appearStep;
	/**
	 * Holds the last eight polled key values, newest at index 0, with 0 for frames with no key;
	 * hasRecentKey scans a window of it to detect double taps.
	 */
	private long[] timestamps = new long[8];

	/**
	 * One-slot buffer, so the shift loop in pushInput never runs and each push overwrites the
	 * previous action.
	 */
	private int[] histogram = new int[1];
	public int frameCounter;
	private boolean hurt;
	/**
	 * In handleHit, the player takes no damage when debug is on and keysDown[2] is set.
	 */
	boolean[] keysDown = new boolean[4];
	boolean debug = false;

	/**
	 * A jump (4) is dropped if one is already buffered or the player is already in pose 2.
	 */
	private void pushInput(int key) {
		if (key == 4) {
			if (histogram[0] == 4 || player.pose == 2) {
				return;
			}
		}
		for (int i = histogram.length - 1; i > 0; --i) {
			histogram[i] = histogram[i - 1];
		}
		histogram[0] = key;
	}

	private void clearInputHistory() {
		for (int i = 0; i < histogram.length; i++) {
			histogram[i] = 0;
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
			if (++player.frame >= animFrames2[0][player.pose].length) {
				player.frame = 0;
			}
			break;
		// Airborne pose: drifts 9 units per frame with held directions, and returns to the pose
		// stored in mode (normally 0) on landing.
		case 2:
			player.updateDirection();
			player.frame = 0;
			if (player.baseY == 0) {
				popState((byte) 0);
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
			// their STANDING_FRAMES frame. There is no break, so attack poses fall through to the
			// frame advance below.
			if ((player.pose == 6 && player.frame > 0)
					|| (player.frame == STANDING_FRAMES[player.pose])) {
				playerAttack();
			}
		case 10:
		case 11:
			// While airborne, pose 11 stays pinned to frame 0 until baseY reaches 0.
			if (player.pose == 11 && player.baseY > 0
					&& player.frame > 0) {
				player.frame = 0;
			}
			if (++player.frame >= animFrames2[0][player.pose].length) {
				player.layer = 0;
				player.updateDirection();
				if (player.pose == 7) {
					setPlayerState((byte) 2, (byte) 0);
				} else if (player.pose == 6) {
					popState((byte) 0);
				} else if (player.pose == 11) {
					// Pose 11 ends only if health remains; at zero health it freezes on its last
					// frame.
					if (player.cAttackSequence > 0) {
						popState((byte) 0);
					} else {
						player.frame = (byte) (animFrames2[0][player.pose].length - 1);
					}
				} else {
					popState((byte) 0);
				}
				if (player.pose == 11) {
					checkSolid = true;
				}
				player.vulnerable = true;
			}
			break;
		case 12:
			player.frame = 0;
			if (player.baseY == 0) {
				popState((byte) 0);
			}
			break;
		}
		// When velocity is below GRAVITY, or layer is -125, layer is also added. For a jump
		// starting at velocity 125, baseY goes 91, 146, 166, then velocity -15 gives 151, then
		// 101, 16, and finally a negative value clamped to 0. With layer 30, the fall slows to -5
		// per frame.
		if (player.idleTimer - GRAVITY < 0 || player.layer == -125) {
			player.idleTimer += -GRAVITY + player.layer;
		} else {
			player.idleTimer -= GRAVITY;
		}
		player.baseY += player.idleTimer;
		// Landing resets the extra layer term so the next fall uses plain gravity.
		if (player.baseY < 0) {
			player.baseY = 0;
			player.layer = 0;
		}
		if (player.baseZ > TOP_LIMIT) {
			player.baseZ = TOP_LIMIT;
		} else if (player.baseZ < BOTTOM_LIMIT) {
			player.baseZ = BOTTOM_LIMIT;
		}
		// Knockback moves x by counter and shrinks it by 8 toward zero; 24 moves 24, 16, then 8.
		// Values must be multiples of 8, or counter alternates sign instead of reaching zero.
		if (player.counter != 0) {
			int x = clampX(player.baseX + player.counter);
			resolveOverlap(player, x, player.baseZ);
			player.counter -= player.counter > 0 ? 8 : -8;
		}
		// Sections are 240 units wide. The player stays 4 units inside the span from startSection
		// to endSection, and reaching the right edge in stage 2 clears the stage.
		if (player.baseX < level.startSection * 240 + 4) {
			player.baseX = level.startSection * 240 + 4;
		} else if (player.baseX > level.endSection * 240 - 4) {
			if (stage == 2) {
				stageCleared = true;
			}
			player.baseX = level.endSection * 240 - 4;
		}
		level.scrollTo(player.baseX);
		// Once the player has walked 48 units in battleMode 1, the player is stopped, input is
		// cleared and battleMode advances to 2.
		if (battleMode == 1 && relativeX(player) >= 48) {
			setPlayerState((byte) 0, (byte) 0);
			clearInputHistory();
			player.flags = 0;
			battleMode = 2;
			cursorY = 3;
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

	public void resetBackground() {
		stypeImgs[0] = null;
	}

	/**
	 * Keeps x within the current 240-wide section with a 4-unit margin; section 2 gives 484 to
	 * 716.
	 */
	private int clampX(int x) {
		int l = level.currentSection * 240 + 4;
		int r = level.currentSection * 240 + 240 - 4;
		if (x < l) {
			x = l;
		} else if (x > r) {
			x = r;
		}
		return x;
	}

	private void pushKeyState(int key) {
		for (int i = timestamps.length - 1; i > 0; --i) {
			timestamps[i] = timestamps[i - 1];
		}
		timestamps[0] = key;
	}

	/**
	 * A match clears the whole history, so one double tap can trigger only one action.
	 */
	private boolean hasRecentKey(int mask, int from, int to) {
		for (int i = from; i < to; i++) {
			if ((timestamps[i] & mask) != 0) {
				clearKeyStates();
				return true;
			}
		}
		return false;
	}

	private void clearKeyStates() {
		for (int i = 0; i < timestamps.length; i++) {
			timestamps[i] = 0;
		}
	}

	/**
	 * Slots 1–4 take combo damage: damageFactor times Gang_Table column 4, divided by 100. For
	 * example, 10 times 50 over 100 removes 5.
	 */
	private void playerAttack() {
		int idx = 0;
		byte directHurt = 0;
		boolean[] targets = null;
		if (player.pose == 9) {
			targets = new boolean[5];
		}
		// Targets already hit (not vulnerable) in state 5 or 7 are handled by the else branch:
		// they still take damage and a small push, and their rank becomes 1.
		for (int j = 1; j < 5; j++) {
			if (gangList[j] != null && gangList[j].alive
					&& gangList[j].vulnerable
					&& isHitInRange(player, gangList[j],
							hitBoxes[0][player.pose - 3])) {
				setRandomTimer(gangList[j], 0, Gang_Table[gangList[j].type][gangList[j].att][7],
						Gang_Table[gangList[j].type][gangList[j].att][12]);
				gangList[j].rank = 0;
				switch (player.pose) {
				case 3:
				case 4:
					if (gangList[j].type == 3 && gangList[j].att != 0) {
						gangList[j].counter = player.direction == 64 ? 16
								: -16;
					} else {
						gangList[j].setAction((byte) 4, (byte) -1);
					}
					registerInput((byte) 6);
					break;
				case 5:
					if (gangList[j].type == 3 && gangList[j].att != 0) {
						gangList[j].setAction((byte) 4, (byte) -1);
					} else {
						gangList[j].setAction((byte) 5, (byte) -1);
					}
					gangList[j].counter = player.direction == 64 ? 16 : -16;
					if (player.baseY > 0) {
						registerInput((byte) 5);
					} else {
						registerInput((byte) 4);
					}
					break;
				case 6:
					if (gangList[j].state != 4 && gangList[j].state != 5) {
						gangList[j].counter = player.direction == 64 ? 32
								: -32;
						if (gangList[j].type == 3 && gangList[j].att != 0) {
							gangList[j].setAction((byte) 4, (byte) 0);
						} else {
							gangList[j].setAction((byte) 5, (byte) 0);
						}
					}
					registerInput((byte) 0);
					break;
				case 7:
					gangList[j].setAction((byte) 6, (byte) -1);
					gangList[j].idleTimer = 125;
					gangList[j].baseY++;
					registerInput((byte) 1);
					break;
				// The spinning attack fully hits enemies in state 6 and adds bCount's bonus to
				// directHurt. Other enemies in range are only marked in targets and resolved after
				// the loop.
				case 9:
					idx = 1;
					if (gangList[j].state == 6) {
						gangList[j].setAction((byte) 8, (byte) -1);
						gangList[j].layer = 30;
						registerInput((byte) 3);
						directHurt = damageFactor[idx][0][bCount];
					} else {
						targets[j] = true;
					}
					registerInput((byte) 7);
					break;
				case 8:
					if (gangList[j].state == 6) {
						gangList[j].layer = -125;
						gangList[j].setAction((byte) 5, (byte) 0);
					} else {
						gangList[j].setAction((byte) 5, (byte) 0);
					}
					registerInput((byte) 2);
					break;
				default:
					break;
				}
				if (player.pose != 9
						|| (player.pose == 9 && gangList[j].state == 6)) {
					if (player.pose != 7) {
						shiftHistory(gangList[j], player.pose);
					}
					gangList[j].cAttackSequence -= (byte) (directHurt
							+ damageFactor[idx != 0 ? 1 : 0][0][
									idx != 0 ? bCount : aCount]
									* Gang_Table[gangList[j].type][gangList[j].att][4]
									/ 100);
				}
			} else if (gangList[j] != null && gangList[j].alive
					&& (gangList[j].state == 7 || gangList[j].state == 5)
					&& !gangList[j].vulnerable
					&& isHitInRange(player, gangList[j],
							hitBoxes[0][player.pose - 3])) {
				gangList[j].counter = player.baseX < gangList[j].baseX ? 8
						: -8;

				gangList[j].cAttackSequence -= (byte) (damageFactor[idx != 0 ? 1 : 0][0][
						idx != 0 ? bCount : aCount]
						* Gang_Table[gangList[j].type][gangList[j].att][4] / 100);
				gangList[j].rank = 1;
			}
			// While conflict is set, no enemy keeps knockback from this attack.
			if (conflict && gangList[j] != null) {
				gangList[j].counter = 0;
			}
		}
		// Among marked targets, any enemy with a closer marked enemy within 8 z units is dropped
		// and given rank -1. So only the nearest enemy in each z lane is hit.
		if (player.pose == 9) {
			final int CHARSIZE_Z = 8;
			for (int j = 1; j < 5; ++j) {
				if (targets[j]) {
					for (int j2 = 1; j2 < 5; ++j2) {
						if (targets[j2]) {
							if (Math.abs(gangList[j2].baseX - player.baseX) < Math
									.abs(gangList[j].baseX - player.baseX)
									&& Math.abs(gangList[j2].baseZ
											- gangList[j].baseZ) < CHARSIZE_Z) {
								targets[j] = false;
								gangList[j].rank = -1;
							}
						}
					}
				}
			}
			for (int j = 1; j < 5; ++j) {
				if (targets[j]) {
					gangList[j].setAction((byte) 4, (byte) -1);
					if (player.pose != 7) {
						shiftHistory(gangList[j], player.pose);
					}
					gangList[j].cAttackSequence -= (byte) (directHurt
							+ damageFactor[1][0][bCount]
									* Gang_Table[gangList[j].type][gangList[j].att][4]
									/ 100);
				}
			}
		}
		// Slots 23–38 lose one hit per strike. Type 7 shows frame 5 and, when emptied, spawns item
		// 8 (if chance(80) passes) or 9 and is removed.
		for (int j = 23; j < 39; j++) {
			if (gangList[j] != null && gangList[j].alive
					&& gangList[j].vulnerable
					&& isHitInRange(player, gangList[j],
							hitBoxes[0][player.pose - 3])) {
				gangList[j].cAttackSequence--;
				if (gangList[j].type == 7) {
					gangList[j].frame = 5;
				}
				if (gangList[j].cAttackSequence <= 0) {
					if (gangList[j].type == 7) {
						spawnChild(gangList[j], gangList[j].baseX + Level_Data[7][0][0] + 4,
								gangList[j].baseY, gangList[j].baseZ, chance((byte) 80) ? (byte) 8
																			  : (byte) 9);
						removeSprite(gangList[j]);
						// Returning here skips the remaining slots for this strike.
						return;
					} else {
						gangList[j].counter = player.baseX < gangList[j].baseX ? 16
								: -16;
						gangList[j].idleTimer = 40;
						gangList[j].baseY = 1;
						// The drop spawns only on the first knockout; state -1 marks it so later
						// hits do not spawn again.
						if (gangList[j].state != -1) {
							int dropX = gangList[j].baseX + 4;
							spawnChild(gangList[j], dropX, 60, gangList[j].baseZ,
									chance((byte) 80) ? (byte) 8 : (byte) 9);
						}
						gangList[j].state = -1;
						gangList[j].vulnerable = false;
					}
				} else if (gangList[j].type != 7) {
					gangList[j].counter = player.baseX < gangList[j].baseX ? 8
							: -8;
					gangList[j].vulnerable = false;
					gangList[j].pose = 3;
				}
			}
		}
	}

	/**
	 * Makes the pose stored in mode current and resets mode to 0.
	 */
	private void popState(byte frame) {
		player.frame = frame;
		player.pose = player.mode;
		player.mode = 0;
	}

	/**
	 * Only slots 23–38 other than type 7 block movement. If the player already overlaps a blocker
	 * in x, the player is pushed out 12 along z. Otherwise the player stops 24 away in x. Either
	 * way, the requested move is dropped.
	 */
	private void resolveOverlap(Sprite p, int newX, int newZ) {
		final int CHARSIZE_X = 24;
		final int CHARSIZE_Z = 12;
		boolean resolved = false;
		for (int j = 23; j < 39; j++) {
			if (gangList[j] != null && gangList[j].type != 7) {
				if (Math.abs(gangList[j].baseX - newX) < CHARSIZE_X
						&& Math.abs(gangList[j].baseZ - newZ) < CHARSIZE_Z) {
					if (Math.abs(p.baseX - gangList[j].baseX) < CHARSIZE_X) {
						if (p.baseZ < gangList[j].baseZ) {
							p.baseZ = gangList[j].baseZ - CHARSIZE_Z;
						} else {
							p.baseZ = gangList[j].baseZ + CHARSIZE_Z;
						}
						resolved = true;
					} else {
						if (p.baseX < gangList[j].baseX) {
							p.baseX = gangList[j].baseX - CHARSIZE_X;
						} else {
							p.baseX = gangList[j].baseX + CHARSIZE_X;
						}
						resolved = true;
					}
				}
			}
		}
		if (!resolved) {
			p.baseX = newX;
			p.baseZ = newZ;
		}
	}

	/**
	 * An attack with the facing direction among the last 3 keys gives pose 7. Repeated attacks
	 * within 6 keys cycle facing 0, 1, 2, which gives poses 3, 4, 5. A direction tapped twice
	 * within 3 keys dashes (pose 6, 24-unit push).
	 */
	private void updateMovementInput() {
		if (player.pose == 1 && player.flags == 0) {
			setPlayerState((byte) 0, (byte) -1);
		}
		if (player.pose == 1 || player.pose == 0) {
			int direction = pollQueue();
			if (direction != 0) {
				switch (direction) {
				case 1:
					if (hasRecentKey(player.direction, 0, 3)) {
						setPlayerState((byte) 7, (byte) -1);
					} else {
						if (hasRecentKey(1, 0, 6)) {
							if (++facing >= 3) {
								facing = 0;
							}
						} else {
							facing = 0;
						}
						setPlayerState((byte) (3 + facing), (byte) -1);
						break;
					}
					break;
				case 2:
					setPlayerState((byte) 9, (byte) -1);
					break;
				case 4:
					if (player.baseY <= 0) {
						setPlayerState((byte) 2, (byte) -1);
					}
					break;
				case 8:
				case 16:
					setPlayerState((byte) 1, (byte) -1);
					break;
				case 32:
				case 64:
					player.direction = direction;
					if (hasRecentKey(direction, 0, 3)) {
						player.counter = player.direction == 64 ? 24
								: -24;
						setPlayerState((byte) 6, (byte) -1);
					} else {
						setPlayerState((byte) 1, (byte) -1);
					}
					break;
				}
			} else {
				if (player.pose == 0 && player.flags != 0) {
					setPlayerState((byte) 1, (byte) -1);
				}
			}
			// Every frame pushes a value, so the history windows count frames, not presses.
			pushKeyState(direction);
		} else {
			pushKeyState(0);
		}
		int qk = peekQueue();
		// During pose 9 on the ground, pressing the opposite direction consumes the key and slides
		// the player 16 units backward.
		if (player.pose == 9
				&& ((qk == 32 && player.direction != 32) || qk == 64
						&& player.direction != 64)) {
			if (player.baseY == 0) {
				pollQueue();
				player.counter = player.direction != 64 ? 16 : -16;
			}
		}
		// In the air, key 2 gives pose 9 with layer 30 for a slow fall. Key 1 gives the dive pose
		// 8 when high or already falling: velocity 135 with layer -125 becomes -25 on the next
		// frame. Otherwise it gives pose 5.
		if (player.pose == 2 && peekQueue() == 2) {
			pollQueue();
			player.layer = 30;
			setPlayerState((byte) 9, (byte) -1);
		} else if (player.pose == 2 && peekQueue() == 1) {
			pollQueue();
			if (player.baseY > 130 || player.idleTimer < 0) {
				player.idleTimer = 135;
				player.layer = -125;
				setPlayerState((byte) 8, (byte) -1);
			} else {
				setPlayerState((byte) 5, (byte) -1);
			}
		}
	}

	/**
	 * Health (cAttackSequence) restarts at 100, and the player faces +x at x 40, z 60.
	 */
	private void resetPlayer() {
		player.setFrames((byte) 0, stypeImgs[0], icons[3]);
		player.setBase(40, 0, 60);
		player.idleTimer = 0;
		player.counter = 0;
		player.rank = -1;
		player.direction = 64;
		player.setPose((byte) 0, (byte) 0);
		player.alive = true;
		player.vulnerable = true;
		player.cAttackSequence = 100; // health
		player.animFrame = -1;
		checkSolid = false;
	}

	/**
	 * Input is ignored in battleMode 2 to 5 and in stage 8. Directions both set a held bit and are
	 * buffered.
	 */
	private void triggerAction(int action) {
		if (battleMode >= 2 && battleMode <= 5 || stage == 8)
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
			toggleHeldFlag(action);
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
			if ((player.flags & action) != 0)
				player.flags ^= action;
			break;
		case 128:
			player.flags = 0;
			break;
		}
	}

	public void restartLevel() {
		loadCharacterImages(0);
		player.setFrames((byte) 0, stypeImgs[0], icons[3]);
	}

	// Held direction bits: 0x40/0x20 move along x, 0x8/0x10 along z
	private void applyDirectionalMove(int dist) {
		int factor = 1;
		int nX = player.baseX;
		int nZ = player.baseZ;
		if ((player.flags & 0x40) != 0) {
			nX = player.baseX + dist;
			factor = 2;
		} else if ((player.flags & 0x20) != 0) {
			nX = player.baseX - dist;
			factor = 2;
		}
		if ((player.flags & 0x8) != 0) {
			nZ = player.baseZ - dist / factor;
		} else if ((player.flags & 0x10) != 0) {
			nZ = player.baseZ + dist / factor;
		}
		resolveOverlap(player, nX, nZ);
	}

	/**
	 * While hasFlag(2) holds, health drops by 1 every fourth frame; at 0 the player is forced into
	 * pose 11.
	 */
	private void updateFrame() {
		if (hasFlag((byte) 2) && frameCounter % 4 == 0) {
			player.cAttackSequence -= 1;
		}
		if (player.cAttackSequence <= 0 && player.pose != 11) {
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
	private void setPlayerState(byte mode, byte frame) {
		player.mode = mode;
		switch (player.pose) {
		case 0:
		case 1:
		case 7:
			if (player.mode == 2) {
				player.idleTimer = 125;
				player.baseY++;
			}
			break;
		}
		if (player.pose == 1 && player.mode == 1) {
			popState(player.frame);
		} else
			popState(frame);
	}

	/**
	 * Damage comes from Gang_Table column 3 and also lowers mendDamage, floored at 0; no damage is
	 * taken in stage 3.
	 */
	private void handleHit(Sprite npc) {
		recordInput(player.baseX - level.currentSection * 240,
				(player.baseY / -2) + player.baseZ / 1
						- CHARSIZE_Y[0][0]);
		if (!debug || !keysDown[2]) {
			if (stage != 3) {
				player.cAttackSequence -= Gang_Table[npc.type][npc.att][3];
				mendDamage -= Gang_Table[npc.type][npc.att][3];
				if (mendDamage < 0) {
					mendDamage = 0;
				}
				if (player.cAttackSequence <= 0) {
					player.cAttackSequence = 0;
				}
			}
		}
		player.counter = 0;

		// The reaction depends on the enemy's state: 11 pushes 32 units away, 16 lifts the player
		// into pose 12 with velocity 125, and 17 knocks down with layer -125.
		if (npc.state == 11) {
			player.counter = npc.direction == 64 ? 32 : -32;
			if (npc.type == 3 && npc.att < 2) {
				player.setPose((byte) 10, (byte) 0);
			} else {
				player.setPose((byte) 11, (byte) 0);
			}
		} else if (npc.state == 16) {
			player.setPose((byte) 12, (byte) 0);
			player.idleTimer = 125;
			player.baseY++;
		} else if (npc.state == 17) {
			player.setPose((byte) 11, (byte) 0);
			player.layer = -125;
		} else {
			player.setPose((byte) 10, (byte) 0);
		}
		player.vulnerable = false;
		hurt = true;
		cursor = 0;
		flipGang = false;
	}

	/**
	 * Pressing a direction clears its opposite so at most one x bit and one z bit are held; this
	 * does nothing in pose 11.
	 */
	private void toggleHeldFlag(int flag) {
		if (player.pose == 11)
			return;
		if (flag == 128) {
			player.flags = 0;
			return;
		}
		if (flag == 32) {
			if ((player.flags & 0x40) != 0)
				player.flags ^= 0x40;
		} else if (flag == 64) {
			if ((player.flags & 0x20) != 0)
				player.flags ^= 0x20;
		} else if (flag == 8) {
			if ((player.flags & 0x10) != 0)
				player.flags ^= 0x10;
		} else if (flag == 16) {
			if ((player.flags & 0x8) != 0)
				player.flags ^= 0x8;
		}
		if ((player.flags & flag) == 0) {
			player.flags |= flag;
		}
	}
}
