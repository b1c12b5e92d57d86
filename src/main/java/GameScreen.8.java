/*
 * A game canvas whose run() loop drives the whole game at one frame about every 125 ms. Each frame
 * applies any pending screen switch, reads input, runs the update step for the current screen
 * value, repaints, and then handles music, vibration and a delayed music resume. The paint helpers
 * draw the menu, options and upgrade screens from the mainStrings table and the shared drawing
 * routines. A gauge is raised by registerInput and lowered by decayGauge, and its rank is always
 * the gauge divided by 16. Progress and language are stored as single RMS records whose byte
 * layout must match between loadProgress and saveProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable
{
	public GameEngine engine;
	private BitmapFont font;
	private Sprite[] sprites;
	private MidiPlayer music;
	public static short levelData[][][];
	// One table per upgrade; row [1] holds the cost of each upgrade level
	private byte costTable[][][] = {
		{ {10, 13, 16, 19, 22}, {10, 30, 50, 70, 90} },
		{ {4, 6, 8, 10, 12}, {15, 35, 60, 75, 110} }
	};

	/**
	 * Zero-based upgrade levels, shown as level + 1. The next level's cost is read from costTable
	 * at index level + 1, so the rows of five entries allow levels 0 to 4.
	 */
	private byte firstUpgradeLevel = 0;
	private byte secondUpgradeLevel = 0;
	private int points = 0;
	private byte stateFlag;
	private byte stateCounter;

	public static Image icons[];
	private static Image backgroundImage;
	private static Image logoImage;
	private static Image bannerImage;
	private static Image playerFace[] = new Image[3];

	private int[] counters;
	private String[] bootArray;
	private String[][] bootTable;
	private String[] mainStrings;
	private String[] contextList;

	/**
	 * Holds the most recent key first. registerInput shifts it down by one each time and compares
	 * the new key with all eight slots to scale the gauge bonus.
	 */
	private byte inputHistory[] = new byte[8];

	/**
	 * Capped at 127 by registerInput and never lowered below -8 by decayGauge. Java division
	 * truncates toward zero, so -8..-1 still give rank 0 and ranks run from 0 to 7.
	 */
	private int gauge;
	private byte lastRank;
	private byte gaugeRank;
	private byte bestRank;
	private boolean comboActive;
	/**
	 * Set to 24 on every registered input and counted down by decayGauge. The combo ends when it
	 * would drop below zero.
	 */
	private int comboTimer;
	private int comboTicks;
	private byte[] stageInfo;
	public byte[] stageParams;
	private byte currentStage;
	/**
	 * Written and read as raw bytes in the save record, so its length fixes the offsets of every
	 * field stored after it.
	 */
	private byte[] progressData = new byte[36];
	private byte extraProgress[] = new byte[2];
	private int timerValue;
	private int tickValue;
	private byte missionNumber;
	private byte subIndex;
	private boolean guideShown;
	private boolean specialMode;
	private byte menuPage;
	/**
	 * Only columns 0 and 1 of the seven rows are saved and loaded; column 2 is not persisted.
	 */
	private int[][] records = new int[7][3];
	private long[] timestamps = new long[8];
	private byte soundIndex;
	private byte soundCount;
	private static Random random;
	public int frameCounter;

	private byte screen = 0;
	private byte previousScreen = screen;
	private byte pendingScreen = -1;
	private boolean musicResumePending;
	private boolean introShown;
	private byte idleTicks;
	private boolean hasRecords;
	private boolean inGame;
	/**
	 * Starts at -1 so that the first pre-increment in run() passes step 0 to the loader.
	 */
	private int loadStep = -1;
	private int[] cursor = new int[2];
	private byte returnScreen;
	private boolean noticeShown;
	private byte tipIndex = -1;
	private byte language = 0;
	private int selection = 1;
	private int mainMenuIndex;
	private byte resumeDelay;
	private boolean vibratePending;
	private boolean vibrationEnabled = true;

	/**
	 * Draws the screen titled with main-menu entry 33 and its two choices,
	 * or a message box on screens 27 and 28.
	 * @param graphics The graphics object used for rendering.
	 */
	private void paintSettings(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		this.drawTitleBar(graphics, this.mainStrings[33]);
		this.drawLogo(graphics);
		// Screens 27 and 28 replace the two-choice list with a message, and the current selection
		// decides which message is shown.
		if ((this.screen != 27) && (this.screen != 28)) {
			this.drawMenuItems(graphics, 125, new String[]{this.mainStrings[43], this.mainStrings[42]}, this.selection, false);
		} else {
			this.drawTextBox(graphics, this.selection == 1 ? this.mainStrings[60] : this.mainStrings[61], 21, 4, true, true, 15, 0);
		}
	}


	/**
	 * Draws the options screen with its toggles and the volume bar.
	 * @param graphics The Graphics object used for rendering.
	 */
	private void paintOptions(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		this.drawTitleBar(graphics, this.mainStrings[24]);
		// The eight entries alternate between a label prefixed with "[alt]" and its bracketed
		// value. The volume value slot is empty because the bar drawn next shows it.
		this.drawMenuItems(graphics, 59, new String[]{"[alt]" + this.mainStrings[38], "[" + (this.hasRecords ? this.mainStrings[40] : this.mainStrings[41]) + "]", "[alt]" + this.mainStrings[36], "[" + (this.music.enabled ? this.mainStrings[70] : this.mainStrings[71]) + "]", "[alt]" + this.mainStrings[37], "", "[alt]" + this.mainStrings[39], "[" + (this.vibrationEnabled ? this.mainStrings[70] : this.mainStrings[71]) + "]"}, this.selection, true);
		this.drawProgressBar(graphics, this.music.volume, 100, 61, 121, 54, 5);
	}


	/**
	 * Draws the text list of the current context under its title.
	 * @param graphics The graphics object used for rendering.
	 */
	private void paintMenu(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		this.drawTitleBar(graphics, this.mainStrings[this.screen == 30 ? 27 : 28]);
		this.drawLogo(graphics);
		this.drawTextList(graphics, this.contextList, 78, this.screen == 31 ? 1 : 4, false, true, 10, 0);
	}


	/**
	 * Draws a titled screen showing a list of lines.
	 * @param graphics The graphics object used for rendering.
	 * @param title The title displayed at the top of the screen.
	 * @param options The lines shown below the title.
	 */
	private void paintTitledMenu(Graphics graphics, String title, String[] options)
	{
		this.drawBlackScreen(graphics);
		this.drawTitleBar(graphics, title);
		this.drawTextList(graphics, options, 19, 4, false, true, 15, 0);
	}


	/**
	 * Draws the upgrade screen: both upgrade levels, the cost of the next level and the available points.
	 * @param graphics The graphics context used for rendering.
	 */
	private void paintLevelSelect(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		this.drawTitleBar(graphics, this.mainStrings[22]);

		graphics.drawImage(playerFace[0], 0, 36, 20);
		graphics.drawImage(playerFace[1], 0, 56, 20);

		BitmapFont.drawRedGradient(graphics, 18, 36, 158, 18);
		BitmapFont.drawRedGradient(graphics, 18, 56, 158, 18);

		// frameCounter % 6 - 3 runs from -3 to 2. Its absolute value times 50 gives the six-frame
		// cycle 150, 100, 50, 0, 50, 100.
		int pulse = Math.abs(this.frameCounter % 6 - 3) * 50;

		// Shifts bind tighter than |, so red stays full while green and blue both equal 255 -
		// pulse. For example, pulse 150 gives 0xFF6969 and pulse 0 gives white.
		graphics.setColor(0xFF0000 | 255 - pulse << 8 | 255 - pulse);

		if (this.selection == 0) graphics.drawRect(0, 36, 175, 18); else if (this.selection == 1) graphics.drawRect(0, 56, 175, 18);

		BitmapFont.drawString(graphics,
		                      this.mainStrings[62] + " [" + (this.firstUpgradeLevel + 1) + "]",
		                      24,
		                      42,
		                      158,
		                      4,
		                      1,
		                      this.selection == 0 ? 0 : 3);

		BitmapFont.drawString(graphics,
		                      this.mainStrings[63] + " [" + (this.secondUpgradeLevel + 1) + "]",
		                      24,
		                      62,
		                      158,
		                      4,
		                      1,
		                      this.selection == 1 ? 0 : 3);

		// The next level index must be below 5, the length of each cost row. At the last level,
		// string 69 is shown instead of a cost.
		if (((this.selection == 0) ? (this.firstUpgradeLevel + 1) : (this.secondUpgradeLevel + 1)) < 5)
		{
			BitmapFont.drawString(graphics, this.mainStrings[66] + " " + (this.selection == 0 ? (this.firstUpgradeLevel + 2) : (this.secondUpgradeLevel + 2)), 0, 95, 176, 1, 1, 0);

			// The cost is the table byte times 20. For example, firstUpgradeLevel 0 reads
			// costTable[0][1][1] = 30 and shows 600.
			String costText = (this.costTable[this.selection == 0 ? 0 : 1][1][this.selection == 0 ? (this.firstUpgradeLevel + 1) : (this.secondUpgradeLevel + 1)] * 20) + " " + this.mainStrings[67];

			// Centers the text together with an 8-pixel icon and a 2-pixel gap across 176 pixels.
			// For a text width of 40, (176 - 40 - 10) / 2 = 63, so the icon goes at 63 and the
			// text at 73.
			int cost = (176 - BitmapFont.textWidth(costText) - 8 - 2) / 2;

			BitmapFont.drawString(graphics, costText, cost + 8 + 2, 106, 176, 4, 1, 0);
			graphics.drawImage(playerFace[2], cost, 107, 20);
		}
		else BitmapFont.drawWrappedString(graphics, this.mainStrings[69], 0, 95, 176, 1, 1, 0, 11);

		String pointsText = this.points + " " + this.mainStrings[68];

		int pointsX = (176 - BitmapFont.textWidth(pointsText) - 8 - 2) / 2;

		BitmapFont.drawString(graphics, pointsText, pointsX + 8 + 2, 155, 176, 4, 1, 0);
		graphics.drawImage(playerFace[2], pointsX, 156, 20);

		if (this.screen != 10) this.drawFooterMenu(graphics, 1);
	}


	/**
	 * Draws a notice message and marks it as shown.
	 * @param graphics The graphics object used for rendering.
	 */
	private void paintNotice(Graphics graphics)
	{
		this.drawBlackScreen(graphics);
		BitmapFont.drawWrappedString(graphics, this.mainStrings[78], 0, 99, 172, 1, 1, 0, 11);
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
		(entries = new String[7])[0] = this.mainStrings[32];
		entries[1] = this.mainStrings[33];
		entries[2] = this.mainStrings[34];
		entries[3] = this.mainStrings[24];
		entries[4] = this.mainStrings[21];
		entries[5] = this.mainStrings[25];
		entries[6] = this.mainStrings[35];
		graphics.drawImage(logoImage, 31, 0, 20);
		graphics.drawImage(bannerImage, 2, 66, 20);
		this.drawScrollingList(graphics, 114, entries, 5, this.mainMenuIndex, false);
		// bootTable is indexed by language first, and column 4 holds the text shown under the
		// menu.
		BitmapFont.drawWrappedString(graphics, this.bootTable[this.language][4], 0, 189, 172, 1, 1, 0, 11);
		if (this.screen == 20) this.drawFooterMenu(graphics, 1);
	}


	/**
	 * Returns a value from 0 to bound - 1: the remainder's magnitude is below bound, so abs cannot
	 * overflow. bound must be positive, since zero throws ArithmeticException. random must be
	 * assigned before the first call.
	 */
	public static int nextRandom(int bound)
	{
		return Math.abs(random.nextInt() % bound);
	}


	/**
	 * Saves progress and switches to the given screen.
	 * @param part The screen to switch to.
	 */
	private void startGame(byte part)
	{
		// Progress is written before the screen changes, so leaving a screen through this path
		// always persists the current state.
		this.saveProgress();
		this.inGame = false;
		this.setState(part);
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

			this.firstUpgradeLevel = stream.readByte();
			this.secondUpgradeLevel = stream.readByte();

			this.points = stream.readInt();

			stream.read(this.progressData);
			stream.read(this.extraProgress);

			this.music.enabled = stream.readBoolean();
			this.music.volume = stream.readByte();
			this.vibrationEnabled = stream.readBoolean();
			this.introShown = stream.readBoolean();

			this.guideShown = stream.readBoolean();
			this.tipIndex = stream.readByte();
			this.hasRecords = stream.readBoolean();

			// The record pairs exist in the stream only when the stored flag is true, which
			// matches saveProgress.
			if (this.hasRecords) for (int i = 0; i < 7; i++) {
				this.records[i][0] = stream.readInt();
				this.records[i][1] = stream.readInt();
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
	 * Resets the player input and switches to screen 5, saving progress.
	 * If keepAssets is false, both upgrade levels and the points are reset as well.
	 */
	private void resetProgress(boolean keepAssets)
	{
		this.resetPlayerInput();

		if (!keepAssets)
		{
			this.firstUpgradeLevel = 0;
			this.secondUpgradeLevel = 0;
			this.points = 0;
		}

		this.startGame((byte) 5);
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
			this.inGame = false;
			this.setState(this.returnScreen);
		}
	}


	/**
	 * Saves upgrade levels, points, progress data, music settings, vibration setting,
	 * flags, the tip index and, if enabled, the records.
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

				stream.writeByte(this.firstUpgradeLevel);
				stream.writeByte(this.secondUpgradeLevel);

				stream.writeInt(this.points);

				stream.write(this.progressData);
				stream.write(this.extraProgress);

				stream.writeBoolean(this.music.enabled);
				stream.writeByte(this.music.volume);

				stream.writeBoolean(this.vibrationEnabled);
				stream.writeBoolean(this.introShown);
				stream.writeBoolean(this.guideShown);
				stream.writeByte(this.tipIndex);
				stream.writeBoolean(this.hasRecords);

				if (this.hasRecords)
				{
					for (int i = 0; i < 7; i++)
					{
						stream.writeInt(this.records[i][0]);
						stream.writeInt(this.records[i][1]);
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

			ByteArrayOutputStream bao = null;

			stream = new DataOutputStream(bao = new ByteArrayOutputStream());

			stream.writeByte(code);

			byte[] record = null;

			store.addRecord(record = bao.toByteArray(), 0, record.length);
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
				long timeMillis1 = System.currentTimeMillis();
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
						// loadStage is called with 0, 1, 2 and 3 on successive frames. The switch
						// to screen 4 is requested on the frame that passes 3.
						if (++this.loadStep >= 3) this.pendingScreen = 4;
						this.loadStage(this.loadStep);
						break;
					case 4:
					case 55:
						this.advanceScroll(4);
						break;
					case 16:
						this.advanceScroll(7);
						break;
					case 1:
						this.updatePulse();
						break;
					case 22:
						// Switches to screen 4 at once through setState instead of through
						// pendingScreen.
						this.setState((byte) 4);
						this.openPortal();
						break;
					case 24:
						// onStateChange receives 0 to 6. On step 6 the next screen is chosen by
						// specialMode: 40 when it is set, otherwise 25.
						if (++this.loadStep >= 6)
						{
							if (this.specialMode) this.pendingScreen = 40; else this.pendingScreen = 25;
						}
						this.onStateChange(this.loadStep);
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
				long timeMillis2 = 125L - (System.currentTimeMillis() - timeMillis1);

				try
				{
					if (timeMillis2 > 3L) Thread.sleep(timeMillis2); else Thread.sleep(3L);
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


	private void setCursor(int x, int y)
	{
		this.cursor[0] = x;
		this.cursor[1] = y;
	}

	// Inputs repeated among the last eight add less to the gauge than new ones
	private void registerInput(byte key)
	{
		// A key not found in the history adds the full 16.
		int bonus = 16;

		int index = 0;

		while (index < 8)
		{
			if (key == this.inputHistory[index])
			{
				// A repeat found at slot index adds index for keys 6 and up, or 2 × index for
				// lower keys. For example, key 3 found at slot 1 adds 2, and any key found at slot
				// 0 adds 0. Cleared slots hold 0, so key 0 counts as a repeat while any slot is
				// empty.
				bonus = key >= 6 ? index * 16 / 16 : index * 16 / 8;
				break;

			}

			index++;

		}

		// Shifts the history one slot toward the end, dropping the oldest key, so the new key can
		// take slot 0.
		for (index = 7; index > 0; index--)
			this.inputHistory[index] = this.inputHistory[(index - 1)];

		this.inputHistory[0] = key;

		this.gauge += bonus;

		if (this.gauge > 127) this.gauge = 127;

		this.gaugeRank = (byte)(this.gauge / 16);

		// A rise above the last recorded rank starts a combo. comboTicks is reset only when no
		// combo was already running.
		if (this.gaugeRank > this.lastRank)
		{
			if (!this.comboActive) this.comboTicks = 0;
			this.comboActive = true;

			this.lastRank = this.gaugeRank;
		}

		if (this.gaugeRank > this.bestRank) this.bestRank = this.gaugeRank;

		this.comboTimer = 24;

		// Special mode also passes each key and its rank on, but only for stages below 7.
		if ((this.specialMode) && (this.currentStage < 7)) this.triggerByCharacter(key, this.gaugeRank);

	}


	/**
	 * Clears the input history.
	 */
	private void clearHistory()
	{
		for (int i = 0; i < 8; i++) this.inputHistory[i] = 0;
	}


	private void decayGauge()
	{
		// While a combo is active the gauge drops by 1 every fourth frame, otherwise every second
		// frame, measured on frameCounter. It stops at -8.
		if (this.comboActive) { if ((this.gauge > -8) && (this.frameCounter % 4 == 0)) this.gauge -= 1; } else if ((this.gauge > -8) && (this.frameCounter % 2 == 0)) this.gauge -= 1;

		if (--this.comboTimer < 0)
		{
			this.comboTimer = 0;
			this.comboActive = false;
		}

		this.gaugeRank = (byte)(this.gauge / 16);

		// A falling rank clears the history, so the next keys earn the full bonus again.
		if (this.gaugeRank < this.lastRank)
		{
			this.lastRank = this.gaugeRank;
			this.clearHistory();
		}
	}


	private String nextTip()
	{
		// tipIndex starts at -1, so the first tip is 0. It cycles from 0 to 11 over strings 137 to
		// 148, framed by strings 81 and 82, and it is saved, so the cycle continues across
		// sessions.
		if (++this.tipIndex >= 12) this.tipIndex = 0;
		return this.mainStrings[81] + this.mainStrings[137 + this.tipIndex] + this.mainStrings[82];
	}


	private void buildAboutMenu()
	{
		String[] lines = {
			DMC2DMIDlet.instance.getAppProperty(
			"MIDlet-Name"), this.mainStrings[99] + " " + DMC2DMIDlet.instance.getAppProperty("MIDlet-Version"), " ", this.mainStrings[100], " ", this.mainStrings[101] };

		// The about lines are wrapped to 162 pixels. The scroll entry is appended afterwards, so
		// it is never wrapped.
		this.setMenuLines(lines, 162);

		String[] extended = new String[this.contextList.length + 1];
		System.arraycopy(this.contextList, 0, extended, 0, this.contextList.length);
		extended[this.contextList.length] = "[scr]" + this.mainStrings[102];
		this.contextList = extended;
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
		DataInputStream dataInputStr = null;
		String str = null;

		try
		{
			dataInputStr = new DataInputStream(getClass().
			        getResourceAsStream("/" + fileName));

			for (int line = 0; line < startLine; line++)
				dataInputStr.readUTF();

			// Skips one block of totalLines strings for each language before the current one. For
			// example, loadPrologue in language 2 with index 3 skips 5 + 96 + 3 strings and
			// returns the next one.
			for (int line = 0; line < totalLines * this.language; line++)
				dataInputStr.readUTF();

			if (targetIndex >= 0)
			{
				for (int line = 0; line < targetIndex; line++)
					dataInputStr.readUTF();

				str = dataInputStr.readUTF();
			}
			else
			{
				// In read-all mode, lines must hold at least totalLines entries. Any read error
				// leaves the rest unfilled and returns null.
				for (int line = 0; line < totalLines; line++)
					lines[line] = dataInputStr.readUTF();
			}
		}
		catch (Exception exception)
		{
		}
		finally
		{
			try
			{
				if (dataInputStr != null)
					dataInputStr.close();
			}
			catch (Exception exception)
			{
			}
		}
		return str;
	}


	private void loadBootText()
	{
		DataInputStream stream = null;

		this.bootArray = new String[5];
		this.bootTable = new String[5][5];

		try
		{
			stream = new DataInputStream(getClass().getResourceAsStream("/boot.txt"));

			int row;

			// The file holds five strings followed by a 5 × 5 table whose rows are indexed by
			// language. An error leaves the remaining entries null.
			for (row = 0; row < 5; ++row) this.bootArray[row] = stream.readUTF();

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
	 * Sets the contextList from the specified text.
	 * @param text The text to wrap into the contextList.
	 * @param width The maximum line width.
	 */
	private void setMenuText(String text, int width)
	{
		this.contextList = BitmapFont.wrapText(text, width, 1);
	}

	/**
	 * Sets the contextList from an array of strings.
	 * @param lines The array of strings to set.
	 * @param width The maximum line width.
	 */
	private void setMenuLines(String[] lines, int width)
	{
		this.contextList = BitmapFont.wrapLines(lines, width, 1);
	}

	/**
	 * Loads the prologue text with the given index and sets it as the contextList.
	 * In special mode the placeholders KS and KG are replaced by records 4 and 5.
	 * @param index Index of the prologue.
	 */
	private void loadPrologue(int index)
	{
		String text = this.loadTextLines(null, "prologues.txt", 5, 48, index);

		if (!this.specialMode) setMenuText(text, 162); else
		{
			int position;

			// indexOf must be greater than 0, so a placeholder at the very start of the text is
			// left as is. A second value of 999999 leaves out the string 79 part.
			if ((position = text.indexOf("KS")) > 0)
				text = text.substring(0, position) + (this.formatRecord(this.records[4][0]) + (this.records[4][1] != 999999 ? " " + this.mainStrings[79] + " " + this.formatRecord(this.records[4][1]) : "")) + text.substring(position + 2, text.length());
			if ((position = text.indexOf("KG")) > 0)
				text = text.substring(0, position) + (this.formatRecord(this.records[5][0]) + (this.records[5][1] != 999999 ? " " + this.mainStrings[79] + " " + this.formatRecord(this.records[5][1]) : "")) + text.substring(position + 2, text.length());
			setMenuText(text, 162);
		}
	}


	private void buildStatusLine(boolean withMission)
	{
		String text = (withMission ? "[alt]" + this.mainStrings[120] + "$" + this.mainStrings[75] + " " + (this.missionNumber + 1) + "$" : "") + this.mainStrings[119] + "$" + this.mainStrings[129 + this.stageInfo[5]];

		// The '#' in the objective string is replaced with stageInfo[6], multiplied by 10 when the
		// objective type is 1. For example, 5 becomes 50.
		int value = this.stageInfo[5] == 1 ? this.stageInfo[6] * 10 : this.stageInfo[6];
		int position;

		if ((position = text.indexOf("#")) > 0) text = text.substring(0, position) + value + text.substring(position + 1, text.length());

		// The text for flag 1 is skipped when the objective type is 4. Flags 2 and 4 are added
		// whenever they are set.
		if ((this.stageInfo[5] != 4) && (hasFlag((byte)1))) text = text + "$" + this.mainStrings[134];
		if (hasFlag((byte)2)) text = text + "$" + this.mainStrings[135];
		if (hasFlag((byte)4)) text = text + "$" + this.mainStrings[136];

		setMenuText(text, 162);
	}
}
