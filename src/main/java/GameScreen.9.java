/*
 * Implements a menu-driven game canvas as a state machine keyed on the byte field screen, where
 * state 40 is live gameplay and the other values are menus, dialogs and settings pages.
 * handleInput reads the last key code once, turns it into an abstract input, and then moves
 * between states through setState, startGame and other helpers. Menus share cursor2 as the
 * selected entry and highScore as the entry count used for wrap-around. advanceScroll animates
 * toward cursor2, updatePulse runs the fade before state 2, and drawTransformedImage draws flipped
 * or rotated image regions through DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable {
	private static Random rng;
	private static Image logoImage;

	public static short[][][] levelData;
	private BitmapFont fontRenderer;

	public Level level;
	/**
	 * Current state number that handleInput switches on; it starts at 0, which no case handles, so
	 * keys do nothing until another state is set.
	 */
	private byte screen = 0;
	/**
	 * Menu scroll direction: 8 while moving up, 16 while moving down, 0 when idle; while one
	 * direction is animating, the opposite key is ignored.
	 */
	private int scrollDirection;
	private boolean running = true;

	private int scrollX;
	private Sprite[] sprites;
	private MidiPlayer animation;
	private Sprite player;

	/**
	 * Key code of the latest press; handleInput clears it on every path, so each press is acted on
	 * only once.
	 */
	private int lastKeyCode;

	/**
	 * In state 5 when introShown is false, up jumps to cursorRange[0] and down jumps to
	 * cursorRange[1] instead of stepping.
	 */
	private byte[] cursorRange = new byte[2];
	private byte animSpeed;
	private boolean dirty;
	private boolean bossMode;
	private boolean introShown;
	private boolean retryUsed;
	/**
	 * cursorPos[0] must be within 1..4 for the select keys to count as input 5; in state 32, back
	 * only works when cursorPos[1] is 5.
	 */
	private int[] cursorPos = new int[2];
	private boolean keyMapChanged;
	private boolean dirty2;

	private int score = 0;
	private byte comboStep;
	private byte bonus2;
	/**
	 * Number of upgrades bought for choice 0 and choice 1 of state 10; each count plus one indexes
	 * into the price row of costTable.
	 */
	private byte aCount = 0, bCount = 0;

	/**
	 * The first index is the upgrade choice (0 when cursor2 is 0, else 1), and row 1 holds prices
	 * that are multiplied by 20 against score; buying choice 0 with aCount 0 costs 30 * 20 = 600.
	 */
	private byte[][][] costTable = { {{10, 13, 16, 19, 22}, {10, 30, 50, 70, 90}},
	                                 {{4, 6, 8, 10, 12},     {15, 35, 60, 75, 110}}};
	private byte[] cellMap = new byte[36];
	private int[][] costs = new int[7][3];
	/**
	 * Maps the entry selected in state 4 to the next state, so entry 0 leads to state 32; entry 1
	 * goes to state 21 instead when autoSave is set.
	 */
	private byte[] cursorTable = { 32, 5, 5, 13, 6, 14, 22 };

	private int kills;
	private int combo;
	/**
	 * Menu entry currently shown by the scroll animation; advanceScroll moves it one entry at a
	 * time until it equals cursor2.
	 */
	private int bestScore;
	/**
	 * Step that updatePulse adds to the fade level each call; it starts at 20 and changes sign
	 * once the fade peaks.
	 */
	private int maxHealth = 20;
	/**
	 * Entry count of the current menu, used by every wrap-around that sends the cursor to
	 * highScore - 1 or back to the start.
	 */
	private int highScore;
	private int cursor2 = 1;

	// state to return to when leaving the settings screen
	private byte returnState;

	/**
	 * Scroll offset that advanceScroll accumulates; a full entry is reached at +12 or -12, and
	 * then it resets to 0.
	 */
	private int endTime;

	/**
	 * Fade level, clamped to the range 0..255 by updatePulse.
	 */
	private int frameCounter2 = 0;
	private byte cooldown;
	/**
	 * When false, menu entry 2 of state 4 is skipped in both directions and resetCursor selects
	 * entry 1.
	 */
	private boolean autoSave;

	private byte activeTab = 0;

	private byte idleTicks;
	private byte subState;
	private boolean blinkPending;
	public DirectGraphics directGraphics;

	/**
	 * Maps lastKeyCode to input 1 up, 2 down, 3 left, 4 right, 5 select or 6 back, accepting both
	 * the numeric keys and the negative device codes, then applies that input to the current
	 * screen. Gameplay state 40 returns early and reacts only to the raw soft-key codes.
	 */
	private void handleInput() {
		int keyInputs = 0;

		// --- GAMEPLAY STATE (40) ---
		if (screen == 40) {
			if (lastKeyCode == -7) {// Right Soft Key
				// In boss mode with comboStep 8, the right soft key moves the cursor and calls
				// setMode rather than opening the pause menu.
				if (bossMode) {
					if (comboStep == 8) {
						setCursor(1, 10);
						setMode((byte) 9);
					} else
						setState((byte) 35);
				} else
					setState((byte) 42);
			} else if (lastKeyCode == -6) {// Left Soft Key
				if (bossMode) {
					if (comboStep == 9 || comboStep == 8)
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
		if (lastKeyCode == KEY_NUM2 || lastKeyCode == -1) keyInputs = 1;
		else if (lastKeyCode == KEY_NUM8 || lastKeyCode == -2) keyInputs = 2;

		// The up/down chain and this chain test the same single key code, so at most one of them
		// assigns keyInputs; fire and the left soft key count as select only when cursorPos[0] is
		// within 1..4.
		if (lastKeyCode == KEY_NUM6 || lastKeyCode == -4) keyInputs = 4;
		else if (lastKeyCode == KEY_NUM4 || lastKeyCode == -3) keyInputs = 3;
		else if ((lastKeyCode == KEY_NUM5 || lastKeyCode == -5) && (cursorPos[0] >= 1 && cursorPos[0] <= 4)) keyInputs = 5;
		else if (lastKeyCode == -6 && (cursorPos[0] >= 1 && cursorPos[0] <= 4)) keyInputs = 5;
		else if (lastKeyCode == -7) keyInputs = 6;

		// --- MENU INTERACTION LOGIC ---
		switch (screen) {
		case 2: // five-entry menu
			if (keyInputs == 1) {
				// Wraps around, so pressing up on entry 0 selects entry 4.
				activeTab = (byte)(activeTab - 1 >= 0 ? activeTab - 1 : 4);
			} else if (keyInputs == 2) {
				activeTab = (byte)(activeTab + 1 < 5 ? activeTab + 1 : 0);
			} else if (keyInputs == 5) {
				pushKeyState(activeTab);
				setState((byte) 3);
			} else if (keyInputs == 6) {
				shutdownAndExit();
			}
			break;

		case 4: // scrolling menu
			if (keyInputs == 1) {
				if (scrollDirection != 16) {
					scrollDirection = 8;
					// When autoSave is off, entry 2 is skipped: moving up from 3 lands on 1, and
					// moving down from 1 lands on 3.
					int prev = cursor2 - 1;
					if (!autoSave && prev == 2) prev--;
					cursor2 = prev >= 0 ? prev : highScore - 1;
				}
			} else if (keyInputs == 2) {
				if (scrollDirection != 8) {
					scrollDirection = 16;
					int next = cursor2 + 1;
					if (!autoSave && next == 2) next++;
					cursor2 = next < highScore ? next : 0;
				}
			} else if (keyInputs == 5) {
				// Selecting stops any running scroll and snaps the shown entry to cursor2 before
				// the state changes.
				endTime = 0;
				bestScore = cursor2;
				scrollDirection = 0;
				bonus2 = -1;
				bossMode = false;
				if (cursor2 == 1 && autoSave) setState((byte) 21);
				else {
					setState(cursorTable[cursor2]);
				}
			} else if (keyInputs == 6)
				setState((byte) 20);
			break;

		case 5:
			if (keyInputs == 1) {
				// With introShown, animSpeed cycles through 0..35; otherwise it jumps to one end
				// of cursorRange. scrollX is reset to -14 only when the value actually changes.
				if (introShown) {
					animSpeed = (byte)(animSpeed - 1 >= 0 ? animSpeed - 1 : 35);
					scrollX = -14;
				} else {
					if (animSpeed != cursorRange[0]) scrollX = -14;
					animSpeed = cursorRange[0];
					// A cellMap value of 9 at the chosen index selects setCursor(0, 5); any other
					// value selects setCursor(2, 5).
					if (cellMap[animSpeed] == 9)
						setCursor(0, 5);
					else
						setCursor(2, 5);
				}
			} else if (keyInputs == 2) {
				if (introShown) {
					animSpeed = (byte)(animSpeed + 1 < 36 ? animSpeed + 1 : 0);
					scrollX = -14;
				} else {
					if (animSpeed != cursorRange[1]) scrollX = -14;
					animSpeed = cursorRange[1];
					if (cellMap[animSpeed] == 9)
						setCursor(0, 5);
					else
						setCursor(2, 5);
				}
			}
			if (keyInputs == 5) {
				setState((byte) 7);
			} else if (keyInputs == 6) {
				resetCursor();
				setState((byte) 4);
			}
			break;


		case 6:
		case 14:
			// Up and down change kills by 14 here, and by 9 in most other text screens; no bounds
			// are applied in this method.
			if (keyInputs == 1) kills -= 14;
			else if (keyInputs == 2) kills += 14;
			if (keyInputs == 6) setState((byte) 4);
			break;

		case 7:
			if (keyInputs == 1) kills -= 9;
			else if (keyInputs == 2) kills += 9;
			if (keyInputs == 5) {
				setState((byte) 8);
			} else if (keyInputs == 6)
				setState((byte) 5);
			break;

		case 8:
			if (keyInputs == 1) kills -= 9;
			else if (keyInputs == 2) kills += 9;
			if (keyInputs == 5) {
				setState((byte) 9);
			} else if (keyInputs == 6)
				setState((byte) 7);
			break;

		case 9: // two-choice screen
			if (keyInputs == 1 || keyInputs == 2) {
				// Up and down both toggle between the two entries.
				if (cursor2 == 0) cursor2 = 1;
				else cursor2 = 0;
			}
			else if (keyInputs == 5) {
				if (cursor2 == 0)
					setState((byte) 10);
				else
					setState((byte) 24);
			} else if (keyInputs == 6)
				setState((byte) 8);
			break;

		case 10: // upgrade choice; goes to 11 if affordable, else 12
			if (keyInputs == 1 || keyInputs == 2) {
				if (cursor2 == 0) cursor2 = 1;
				else cursor2 = 0;

				// setCursor(2, 5) is used while the highlighted choice has fewer than 4 upgrades,
				// and setCursor(0, 5) otherwise.
				if ((cursor2 == 0 ? aCount : bCount) < 4)
					setCursor(2, 5);
				else
					setCursor(0, 5);
			}
			else if (keyInputs == 5) {
				// The price is looked up for the next level; for choice 1 with bCount 1 it is
				// costTable[1][1][2] = 60, so score must be at least 1200.
				if (score >= costTable[cursor2 == 0 ? 0 : 1][1][(cursor2 == 0 ? aCount + 1 : bCount +1)] * 20)
					setState((byte) 11);
				else
					setState((byte) 12);
			} else if (keyInputs == 6)
				setState((byte) 9);
			break;

		case 12:
			if (lastKeyCode == -5) {
				setState((byte) 10);
			}
			// falls through
		case 11: // confirm upgrade purchase
			if (keyInputs == 5) {
				// Deducts the same price that state 10 checked, raises the count for the chosen
				// upgrade, and restarts through startGame rather than setState.
				score -= costTable[cursor2 == 0 ? 0 : 1][1][(cursor2 == 0 ? aCount + 1 : bCount + 1)] * 20;
				if (cursor2 == 0) aCount++;else bCount++;
				startGame((byte) 10);
			} else if (keyInputs == 6)
				setState((byte) 10);
			break;

		case 13: // settings: sound toggle, volume, vibration
			// Settings entries sit on odd indices 1, 3, 5 and 7, so the cursor steps by 2 and
			// wraps to highScore - 1 or to 1.
			if (keyInputs == 1)
				cursor2 = cursor2 - 2 >= 1 ? cursor2 - 2 : highScore - 1;
			else if (keyInputs == 2)
				cursor2 = cursor2 + 2 < highScore ? cursor2 + 2 : 1;

			if (keyInputs == 5 || keyInputs == 3 || keyInputs == 4) {
				if (cursor2 == 1)
					setState((byte) 16);
				else if (cursor2 == 3) {
					animation.enabled = !animation.enabled;
					animation.applySettings();
					animation.play((byte) 4);
					dirty2 = true;
				} else if (cursor2 == 5) {
					// Left and right clamp volume to 0..100 in steps of 10, while select wraps:
					// from 100, select gives 110, which is over 100, so the volume becomes 0.
					if (keyInputs == 3)
						animation.volume = (byte)(animation.volume -10 >= 0 ? animation.volume -10 : 0);
					else if (keyInputs == 4)
						animation.volume = (byte)(animation.volume +10 <= 100 ? animation.volume + 10 : 100);
					else if (keyInputs == 5)
						animation.volume = (byte)(animation.volume + 10 <= 100 ? animation.volume + 10 : 0);

					animation.applySettings(); animation.play((byte) 4);
					dirty2 = true;
				} else if (cursor2 == 7) {
					// Toggles running and vibrates for 100 ms when it turns on; any exception from
					// vibrate is ignored, so the toggle still takes effect.
					running = !running;
					if (this.running) {
						try {
							Display.getDisplay(DMC2DMIDlet.instance).vibrate(100);
						} catch (Exception e) {
						}
					}
					dirty2 = true;
				}
			} else if (keyInputs == 6) {
				// If a setting changed (dirty2), the return goes through startGame, otherwise
				// through setState; cursor2 is then placed on the entry that leads back to
				// settings in the menu being returned to.
				if (returnState == 42) {
					if (dirty2)
						startGame((byte) 42);
					else
						setState((byte) 42);
					cursor2 = 2;
				} else {
					if (dirty2)
						startGame(returnState);
					else
						setState(returnState);
					cursor2 = 3;
					bestScore = 3;
				}
			}
			break;

		case 15:
			if (keyInputs == 5) {
				// Unless dirty is set, animSpeed 35 leads to state 31 and values 28..34 lead to
				// state 30; every other case returns to state 5.
				if (animSpeed == 35 && !dirty)
					setState((byte) 31);
				else if (animSpeed > 27 && !dirty)
					setState((byte) 30);
				else
					setState((byte) 5);
			} else if (keyInputs == 6)
				setState((byte) 7);
			break;

		case 16: // key configuration list
			if (keyInputs == 1) {
				if (scrollDirection != 16) {
					scrollDirection = 8;
					// Same odd-index stepping by 2 as the settings screen.
					cursor2 = (cursor2 - 2) >= 0 ? (cursor2 - 2) : highScore - 1;
				}
			} else if (keyInputs == 2) {
				if (scrollDirection != 8) {
					scrollDirection = 16;
					cursor2 = (cursor2 + 2) < highScore ? (cursor2 + 2) : 1;
				}
			} else if (keyInputs == 5) {
				endTime = 0;
				bestScore = cursor2;
				scrollDirection = 0;
				setState((byte) 17);
			} else if (keyInputs == 6)
				setState((byte) 13);
			break;

		case 17: // waiting for a key to bind
			if (lastKeyCode == -6)
				setState((byte) 19);
			else if (keyInputs == 6)
				setState((byte) 16);
			else {
				dirty2 = true;
				// Any other key is bound to action cursor2 / 2, so entries 1, 3 and 5 map to
				// actions 0, 1 and 2.
				bindKey(lastKeyCode, cursor2 / 2);
			}
			break;

		case 18:
			if (keyInputs == 6)
				setState((byte) 17);
			break;

		case 19: // confirm resetting the key bindings
			if (keyInputs == 5) {
				setState((byte) 16);
				keyMapChanged = false;
				// Clears the changed flag before restoring the bindings.
				initKeyBindings();
			} else if (keyInputs == 6)
				setState((byte) 17);
			break;

		case 20:
			if (lastKeyCode == -6)
				setState((byte) 45);
			else if (keyInputs == 6 || lastKeyCode == -5)
				setState((byte) 4);
			break;

		case 21:
			if (keyInputs == 1 || keyInputs == 2) {
				if (cursor2 == 0) cursor2 = 1;
				else cursor2 = 0;
			} else if (keyInputs == 5) {
				if (cursor2 == 0)
					setState((byte) 28);
				else
					setState((byte) 27);
			} else if (keyInputs == 6) {
				cursor2 = 1;
				setState((byte) 4);
			}
			break;

		case 23: // portal could not be opened
			if (keyInputs == 6)
				setState((byte) 4);
			break;

		case 25:
			if (keyInputs == 5) setState((byte) 40);
		case 24:
			if (keyInputs == 1) kills -= 9;
			else if (keyInputs == 2) kills += 9;
			break;

		case 26:
			if (keyInputs == 1)
				cursor2 = (cursor2 - 1) >= 0 ? (cursor2 - 1) : highScore - 1;
			else if (keyInputs == 2)
				cursor2 = cursor2 + 1 < highScore ? cursor2 + 1 : 0;
			if (keyInputs == 5) {
				// Entry 0 leads to state 7, entry 1 to state 5, and any later entry to menu state
				// 4.
				if (cursor2 == 0) setState((byte) 7);
				else if (cursor2 == 1) setState((byte) 5);
				else setState((byte) 4);
			}
			break;

		case 27:
			if (keyInputs == 1) kills -= 14;
			else if (keyInputs == 2) kills += 14;
			if (lastKeyCode == -6) {
				// State 27 is reached from entry 1 of state 21 and resets with false; state 28 is
				// reached from entry 0 and resets with true.
				resetProgress(false);
			} else if (keyInputs == 6 || lastKeyCode == -5) {
				cursor2 = 1;
				setState((byte) 21);
			}
			break;

		case 28:
			if (keyInputs == 1) kills -= 14;
			else if (keyInputs == 2) kills += 14;
			if (lastKeyCode == -6) {
				resetProgress(true);
			} else if (keyInputs == 6 || lastKeyCode == -5) {
				cursor2 = 0;
				setState((byte) 21);
			}
			break;

		case 30:
		case 31:
		{
			if (keyInputs == 1) kills -= 9;
			else if (keyInputs == 2) kills += 9;
			if (keyInputs == 5) {
				setState((byte) 5);
			}
			break;
		}
		case 32:
			if (keyInputs == 1) kills -= 9;
			else if (keyInputs == 2) kills += 9;
			if (keyInputs == 5) {
				combo = 0;
				setState((byte) 24);
			} else if (keyInputs == 6 && cursorPos[1] == 5)
				setState((byte) 4);
			break;

		case 33:
			if (keyInputs == 1) kills -= 9;
			else if (keyInputs == 2) kills += 9;
			if (keyInputs == 5) {
				// While bonus2 is below 5, select goes to state 32; otherwise the game is reset
				// back to the main menu.
				if (bonus2 < 5)
					setState((byte) 32);
				else {
					resetCursor();
					resetGame();
					setState((byte) 4);
				}
			}
			break;

		case 34:
			if (keyInputs == 1) kills -= 9;
			else if (keyInputs == 2) kills += 9;
			if (lastKeyCode == -6)
				setState((byte) 40);
			break;

		case 35: // pause menu (boss mode)
		case 42: // pause menu
			if (keyInputs == 1)
				cursor2 = (cursor2 - 1) >= 0 ? (cursor2 - 1) : highScore - 1;
			else if (keyInputs == 2)
				cursor2 = cursor2 + 1 < highScore ? cursor2 + 1 : 0;
			if (keyInputs == 5) {
				if (cursor2 == 0) {
					setState((byte) 40);
				} else {
					if (bossMode) {
						if (cursor2 == 1) {
							// In boss mode, retry costs one bonus2 and marks retryUsed. Once
							// bonus2 reaches 5, the entry for state 32 is no longer matched, so
							// settings moves from entry 3 to entry 2.
							bonus2 -= 1;
							retryUsed = true;
							resetGame();
							setState((byte) 32);
						} else if (cursor2 == 2 && bonus2 < 5)
							setState((byte) 32);
						else if (cursor2 == (bonus2 < 5 ? 3 : 2))
							setState((byte) 13);
						else
							setState((byte) 36);
					} else {
						// Outside boss mode the entries are fixed: 1 leads to state 43, 2 to
						// settings, and any other to state 44.
						if (cursor2 == 1)
							setState((byte) 43);
						else if (cursor2 == 2)
							setState((byte) 13);
						else
							setState((byte) 44);
					}
				}
			} else if (keyInputs == 6)
				setState((byte) 40);
			break;

		case 36:
			if (lastKeyCode == -6) {
				resetGame();
				resetCursor();
				setState((byte) 4);
			} else if (keyInputs == 6 || lastKeyCode == -5)
				setState((byte) 35);
			break;

		case 41:
			if (lastKeyCode == -6) {
				setState((byte) 40);
				// Resuming clears player.flags, as showNotify also does.
				if (player != null) player.flags = 0;
			}
			break;

		case 43:
			if (lastKeyCode == -6) {
				resetGame();
				setState((byte) 7);
			} else if (keyInputs == 6 || lastKeyCode == -5)
				setState((byte) 42);
			break;

		case 44:
			if (lastKeyCode == -6) {
				resetGame();
				resetCursor();
				setState((byte) 4);
			} else if (keyInputs == 6 || lastKeyCode == -5)
				setState((byte) 42);
			break;
		}

		lastKeyCode = 0;
	}

	/**
	 * Fades in, loads resources at full brightness, then fades out to state 2.
	 */
	private void updatePulse() {
		// Starting at 0 with step 20, the 13th call reaches 260, which is clamped to 255;
		// resources are loaded and the step becomes -40. Seven more calls reach -25, which is
		// clamped to 0 and leads to state 2.
		frameCounter2 += maxHealth;
		if (frameCounter2 >= 255) {
			frameCounter2 = 255;
			initResources();
			maxHealth *= -2;
		} else if (frameCounter2 < 0) {
			frameCounter2 = 0;
			setState((byte) 2);
		}
	}

	/**
	 * Advances the menu scroll animation toward the selected entry.
	 */
	private void advanceScroll(int step) {
		if (scrollDirection == 8) {
			// With step 4, three calls reach 12, and the shown entry moves one place up with wrap;
			// this repeats until it equals cursor2, and then the scroll stops.
			if ((endTime += step) >= 12) {
				bestScore = (bestScore - 1) >= 0 ? (bestScore - 1) : highScore - 1;
				endTime = 0;
				if (bestScore == cursor2) scrollDirection = 0;
			}
		} else if (scrollDirection == 16) {
			if ((endTime -= step) <= -12) {
				bestScore = (bestScore + 1) < highScore ? (bestScore + 1) : 0;
				endTime = 0;
				if (bestScore == cursor2) scrollDirection = 0;
			}
		}
	}


	private void resetCursor() {
		// The default entry depends on autoSave, because entry 2 exists only when autoSave is set.
		if (autoSave)
			cursor2 = 2;
		else
			cursor2 = 1;
	}

	/**
	 * Called when the canvas is hidden: pauses gameplay and stops the sound.
	 */
	protected void hideNotify(){
		if (screen == 40) {
			// Gameplay is paused on hide unless comboStep is 8; the boss-mode and normal pause
			// screens differ.
			if (comboStep != 8) {
				if (bossMode)
					setState((byte) 34);
				else
					setState((byte) 41);
			}
		}
		if (animation != null) animation.stop();
		// Cleared on hide; showNotify sets blinkPending back to true.
		cooldown = 0;
		blinkPending = false;
	}

	/**
	 * Called when the canvas is shown again.
	 */
	protected void showNotify(){
		cooldown = 0;
		blinkPending = true;
		// Cleared on show, as is done when resuming from state 41.
		if (player != null) player.flags = 0;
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
			((MIDlet) DMC2DMIDlet.instance).platformRequest(getPortalUrl());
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
