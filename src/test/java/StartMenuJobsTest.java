/*
 * JUnit tests that drive the game through the harness by key taps, frame steps and named field
 * reads and writes, checking the start flow from splash and language choice through loading, the
 * main menu, new game, continue, help, about, exit and saved progress. Each test starts with
 * menu() and checks screen numbers and field values after each tap. Game state and the stored
 * record carry from one test to the next, so some tests end by going back to the menu or by saving
 * zeroed progress.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Jobs J1-J6, J19, J21, J22: splash, language, loading, main menu, new game, continue, help/about, exit, progress. */
public class StartMenuJobsTest extends GameHarness {
	/**
	 * Key codes passed to tap; they are the negative values the game's key handling is tested
	 * with.
	 */
	private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static byte b(String f) throws Exception {
		// get returns a boxed Object, so a byte field comes back as a Byte; a field of another
		// type fails here with ClassCastException.
		return ((Byte) get(f)).byteValue();
	}

	/** Taps a key on the main menu and waits for its scroll to end. */
	private static void menuTap(int key) throws Exception {
		tap(key);
		// Stops as soon as scrollDirection is 0, and after at most 12 frames so a scroll that
		// never ends cannot hang the test.
		for (int i = 0; i < 12 && ((Integer) get("scrollDirection")).intValue() != 0; i++)
			frames(1);
	}

	/** Runs the splash again from state 0 with the fade reset, as on a fresh start; true if screen 1 was seen. */
	private static boolean splash() throws Exception {
		set("fadeStep", Integer.valueOf(20));
		set("fadeLevel", Integer.valueOf(0));
		set("imagesLoaded", Boolean.FALSE);
		// Clearing imagesLoaded and resetting the fade makes state 0 load the images and fade in
		// again rather than skip ahead.
		enter(0);
		boolean sawLogo = false;
		// At most 60 frames; sawLogo stays false if screen 1 never appears before screen 2 or the
		// limit.
		for (int i = 0; i < 60 && screen() != 2; i++) {
			sawLogo |= screen() == 1;
			frames(1);
		}
		return sawLogo;
	}

	/** Sets a cleared first stage with upgrades and points, as after a won stage. */
	private static void clearedFirstStage() throws Exception {
		byte[] cells = (byte[]) get("cellMap");
		// All cells become 9, then the first three are set to 5, 0 and 0; the loading test expects
		// 0 at cell 0 and 9 at cell 2 after a fresh start.
		java.util.Arrays.fill(cells, (byte) 9);
		cells[0] = 5;
		cells[1] = 0;
		cells[2] = 0;
		byte[] next = (byte[]) get("nextStages");
		next[0] = 1;
		next[1] = 2;
		set("hasSavedGame", Boolean.TRUE);
		set("bladeLevel", Byte.valueOf((byte) 2));
		set("score", Integer.valueOf(1500));
	}

	@Test
	public void splashLoadsTitleAndFontsThenShowsLanguages() throws Exception {
		menu();
		assertTrue("logo screen 1 shown", splash());
		assertEquals(2, screen());
		assertEquals(Boolean.TRUE, get("imagesLoaded"));
		menu();
	}

	@Test
	public void chosenLanguageIsStoredAndPreselectedOnNextStart() throws Exception {
		menu();
		byte old = b("language");
		String[] oldTexts = (String[]) get("strings");
		enter(2);
		set("loadStep", Integer.valueOf(-1)); // as on a fresh start: loading runs all steps
		tap(DOWN);
		// DOWN is expected to step to the next of five languages and wrap, e.g. old 4 gives
		// (4+1)%5 = 0.
		byte chosen = (byte) ((old + 1) % 5);
		assertEquals(chosen, b("language"));
		tap(FIRE);
		assertTrue(until("screen", 4, 20));
		// loadLanguageCode returns a boxed Byte, so the expected value is boxed too.
		assertEquals("stored in lg", Byte.valueOf(chosen), call("loadLanguageCode"));
		assertFalse("texts of the new language", java.util.Arrays.equals(oldTexts, (String[]) get("strings")));
		set("language", Byte.valueOf(old));
		// language was set back to old first, so a preselected chosen value can only come from the
		// stored code.
		splash();
		assertEquals("preselected", chosen, b("language"));
		set("loadStep", Integer.valueOf(-1));
		tap(UP);
		// LEFT_SOFT confirms the language like FIRE does.
		tap(LEFT_SOFT);
		assertTrue(until("screen", 4, 20));
		assertEquals(Byte.valueOf(old), call("loadLanguageCode"));
		assertArrayEquals(oldTexts, (String[]) get("strings"));
	}

	@Test
	public void loadingReadsDataAndStartsFreshWithoutSave() throws Exception {
		menu();
		// With the record store gone, loading finds no save; the fields set just after this hold
		// values loading must overwrite.
		RecordStore.deleteRecordStore("dmc2d");
		set("hasSavedGame", Boolean.TRUE);
		((byte[]) get("cellMap"))[0] = 5;
		Object oldStrings = get("strings"), oldLevel = get("level");
		((int[][]) get("keyBindings"))[4][0] = 55;
		set("loadStep", Integer.valueOf(-1));
		enter(3);
		assertTrue(until("screen", 4, 20));
		assertNotSame(oldStrings, get("strings"));
		assertEquals(149, ((String[]) get("strings")).length);
		assertNotSame(oldLevel, get("level"));
		// Binding [4][0] was set to 55 above, so 35 shows loading restored the default.
		assertEquals("default keys", 35, ((int[][]) get("keyBindings"))[4][0]);
		assertEquals("no save: fresh progress", Boolean.FALSE, get("hasSavedGame"));
		assertEquals(0, ((byte[]) get("cellMap"))[0]);
		assertEquals(9, ((byte[]) get("cellMap"))[2]);
		assertEquals(1, ((Integer) get("selectedItem")).intValue());
	}

	@Test
	public void mainMenuSkipsContinueWithoutSaveAndOpensRows() throws Exception {
		menu();
		set("hasSavedGame", Boolean.FALSE);
		set("selectedItem", Integer.valueOf(1));
		menuTap(DOWN);
		// With no save the continue row 2 is skipped: DOWN from row 1 lands on row 3.
		assertEquals("row 2 skipped", 3, ((Integer) get("selectedItem")).intValue());
		assertEquals("scrolled to it", 3, ((Integer) get("shownItem")).intValue());
		menuTap(UP);
		menuTap(UP);
		assertEquals(0, ((Integer) get("selectedItem")).intValue());
		menuTap(UP);
		// UP from row 0 wraps round to row 5.
		assertEquals("wraps to the last row", 5, ((Integer) get("selectedItem")).intValue());
		set("selectedItem", Integer.valueOf(3));
		tap(FIRE);
		assertEquals("settings", 13, screen());
		menu();
	}

	@Test
	public void newGameResetsProgressKeepingOrDroppingUpgrades() throws Exception {
		menu();
		clearedFirstStage();
		set("selectedItem", Integer.valueOf(1));
		tap(FIRE);
		assertEquals(21, screen());
		tap(FIRE);
		// FIRE on screen 21 takes its first option, which keeps upgrades.
		assertEquals("keep upgrades", 28, screen());
		tap(LEFT_SOFT);
		assertEquals(5, screen());
		assertEquals(Boolean.FALSE, get("hasSavedGame"));
		assertEquals(0, ((byte[]) get("cellMap"))[0]);
		assertEquals(2, b("bladeLevel"));
		// Progress is reset, yet bladeLevel 2 and score 1500 from clearedFirstStage remain.
		assertEquals(1500, ((Integer) get("score")).intValue());

		enter(4);
		clearedFirstStage();
		set("selectedItem", Integer.valueOf(1));
		tap(FIRE);
		// DOWN picks the second option on screen 21, which drops upgrades and score.
		tap(DOWN);
		tap(FIRE);
		assertEquals("drop everything", 27, screen());
		tap(RIGHT_SOFT);
		// RIGHT_SOFT on screen 27 goes back to screen 21 without resetting anything.
		assertEquals("cancel", 21, screen());
		tap(FIRE);
		tap(LEFT_SOFT);
		assertEquals(5, screen());
		assertEquals(0, ((byte[]) get("cellMap"))[0]);
		assertEquals(0, b("bladeLevel"));
		assertEquals(0, ((Integer) get("score")).intValue());
		tap(RIGHT_SOFT);
	}

	@Test
	public void continueOpensStageSelect() throws Exception {
		menu();
		clearedFirstStage();
		set("selectedItem", Integer.valueOf(1));
		tap(DOWN);
		// With hasSavedGame true, DOWN from row 1 stops on row 2 instead of skipping it.
		assertEquals("continue row", 2, ((Integer) get("selectedItem")).intValue());
		tap(FIRE);
		assertEquals(5, screen());
		tap(RIGHT_SOFT);
		assertEquals(4, screen());
		assertEquals("cursor back on continue", 2, ((Integer) get("selectedItem")).intValue());
	}

	@Test
	public void helpScrollsAndAboutShowsJadNameAndVersion() throws Exception {
		menu();
		set("selectedItem", Integer.valueOf(4));
		tap(FIRE);
		assertEquals("help", 6, screen());
		tap(DOWN);
		frames(1);
		// One page of scroll must move topLine above 0 within a frame.
		assertTrue("scrolled a page", ((Integer) get("topLine")).intValue() > 0);
		tap(RIGHT_SOFT);
		assertEquals(4, screen());
		set("selectedItem", Integer.valueOf(5));
		tap(FIRE);
		assertEquals("about", 14, screen());
		String[] lines = (String[]) get("textLines");
		assertEquals(DMC2DMIDlet.instance.getAppProperty("MIDlet-Name"), lines[0]);
		assertTrue(lines[1].endsWith(" " + DMC2DMIDlet.instance.getAppProperty("MIDlet-Version")));
		tap(RIGHT_SOFT);
		assertEquals(4, screen());
	}

	@Test
	public void exitAsksThenShowsTheFarewellSplash() throws Exception {
		menu();
		tap(RIGHT_SOFT);
		assertEquals("exit confirm", 20, screen());
		// First round: RIGHT_SOFT cancels the confirm; second round: FIRE cancels too; third
		// round: LEFT_SOFT accepts.
		tap(RIGHT_SOFT);
		assertEquals(4, screen());
		tap(RIGHT_SOFT);
		tap(FIRE);
		assertEquals(4, screen());
		tap(RIGHT_SOFT);
		tap(LEFT_SOFT);
		// The finally block leaves the farewell screen even when an assertion fails.
		try {
			assertEquals("add.png splash", 45, screen());
			assertNotNull(get("addImage"));
			int t = b("idleTicks");
			frames(1);
			// idleTicks must be above 0, rise after one frame and stay below 30.
			assertTrue("counts down to the exit", t > 0 && b("idleTicks") > t && b("idleTicks") < 30);
		} finally {
			enter(4); // leave before the 41 frames run out: the MIDlet must not quit
		}
		assertEquals(4, screen());
	}

	@Test
	public void progressSavedIsLoadedBackWhenLoading() throws Exception {
		menu();
		clearedFirstStage();
		set("hasSavedGame", Boolean.FALSE);
		((byte[]) get("cellMap"))[0] = 0;
		// Saves a cleared progress with cell 0 at 0; clearedFirstStage then changes the fields, so
		// only the saved values can bring them back on load.
		call("saveProgress");
		clearedFirstStage();
		set("bladeLevel", Byte.valueOf((byte) 0));
		set("loadStep", Integer.valueOf(-1));
		enter(3);
		assertTrue(until("screen", 4, 20));
		assertEquals(Boolean.FALSE, get("hasSavedGame"));
		assertEquals(0, ((byte[]) get("cellMap"))[0]);
		assertEquals(2, b("bladeLevel"));
		assertEquals(1500, ((Integer) get("score")).intValue());
		set("score", Integer.valueOf(0));
		set("bladeLevel", Byte.valueOf((byte) 0));
		// Saves zero score and bladeLevel so later tests load no leftover progress.
		call("saveProgress");
	}
}
