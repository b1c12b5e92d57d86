import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Jobs J1-J6, J19, J21, J22: splash, language, loading, main menu, new game, continue, help/about, exit, progress. */
public class StartMenuJobsTest {
	private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static Object get(String f) throws Exception {
		return GameHarness.get(f);
	}

	private static void set(String f, Object v) throws Exception {
		GameHarness.set(f, v);
	}

	private static byte b(String f) throws Exception {
		return ((Byte) get(f)).byteValue();
	}

	/** Waits up to n frames for a screen, returning true once on it. */
	private static boolean waitFor(int screen, int n) throws Exception {
		for (int i = 0; i < n && GameHarness.screen() != screen; i++)
			GameHarness.frames(1);
		return GameHarness.screen() == screen;
	}

	/** Taps a key on the main menu and waits for its scroll to end. */
	private static void menuTap(int key) throws Exception {
		GameHarness.tap(key);
		for (int i = 0; i < 12 && ((Integer) get("scrollDirection")).intValue() != 0; i++)
			GameHarness.frames(1);
	}

	/** Runs the splash again from state 0 with the fade reset, as on a fresh start; true if screen 1 was seen. */
	private static boolean splash() throws Exception {
		set("maxHealth", Integer.valueOf(20));
		set("frameCounter2", Integer.valueOf(0));
		set("imagesLoaded", Boolean.FALSE);
		GameHarness.enter(0);
		boolean sawLogo = false;
		for (int i = 0; i < 60 && GameHarness.screen() != 2; i++) {
			sawLogo |= GameHarness.screen() == 1;
			GameHarness.frames(1);
		}
		return sawLogo;
	}

	/** Sets a cleared first stage with upgrades and points, as after a won stage. */
	private static void clearedFirstStage() throws Exception {
		byte[] cells = (byte[]) get("cellMap");
		java.util.Arrays.fill(cells, (byte) 9);
		cells[0] = 5;
		cells[1] = 0;
		cells[2] = 0;
		byte[] next = (byte[]) get("cursorRange");
		next[0] = 1;
		next[1] = 2;
		set("autoSave", Boolean.TRUE);
		set("aCount", Byte.valueOf((byte) 2));
		set("score", Integer.valueOf(1500));
	}

	@Test
	public void splashLoadsTitleAndFontsThenShowsLanguages() throws Exception {
		GameHarness.menu();
		assertTrue("logo screen 1 shown", splash());
		assertEquals(2, GameHarness.screen());
		assertEquals(Boolean.TRUE, get("imagesLoaded"));
		assertNotNull(get("fontRenderer"));
		assertEquals(0, ((Integer) get("frameCounter2")).intValue());
		GameHarness.menu();
	}

	@Test
	public void chosenLanguageIsStoredAndPreselectedOnNextStart() throws Exception {
		GameHarness.menu();
		byte old = b("activeTab");
		String[] oldTexts = (String[]) get("strings");
		GameHarness.enter(2);
		set("focusIndex", Integer.valueOf(-1)); // as on a fresh start: loading runs all steps
		GameHarness.tap(DOWN);
		byte chosen = (byte) ((old + 1) % 5);
		assertEquals(chosen, b("activeTab"));
		GameHarness.tap(FIRE);
		assertTrue(waitFor(4, 20));
		assertEquals("stored in lg", Byte.valueOf(chosen), GameHarness.call("loadLanguageCode"));
		assertFalse("texts of the new language", java.util.Arrays.equals(oldTexts, (String[]) get("strings")));
		set("activeTab", Byte.valueOf(old));
		splash();
		assertEquals("preselected", chosen, b("activeTab"));
		set("focusIndex", Integer.valueOf(-1));
		GameHarness.tap(UP);
		GameHarness.tap(LEFT_SOFT);
		assertTrue(waitFor(4, 20));
		assertEquals(Byte.valueOf(old), GameHarness.call("loadLanguageCode"));
		assertArrayEquals(oldTexts, (String[]) get("strings"));
	}

	@Test
	public void loadingReadsDataAndStartsFreshWithoutSave() throws Exception {
		GameHarness.menu();
		RecordStore.deleteRecordStore("dmc2d");
		set("autoSave", Boolean.TRUE);
		((byte[]) get("cellMap"))[0] = 5;
		Object oldStrings = get("strings"), oldLevel = get("level");
		((int[][]) get("costs"))[4][0] = 55;
		set("focusIndex", Integer.valueOf(-1));
		GameHarness.enter(3);
		assertTrue(waitFor(4, 20));
		assertNotSame(oldStrings, get("strings"));
		assertEquals(149, ((String[]) get("strings")).length);
		assertNotSame(oldLevel, get("level"));
		assertEquals("default keys", 35, ((int[][]) get("costs"))[4][0]);
		assertEquals("no save: fresh progress", Boolean.FALSE, get("autoSave"));
		assertEquals(0, ((byte[]) get("cellMap"))[0]);
		assertEquals(9, ((byte[]) get("cellMap"))[2]);
		assertEquals(1, ((Integer) get("cursor2")).intValue());
	}

	@Test
	public void mainMenuSkipsContinueWithoutSaveAndOpensRows() throws Exception {
		GameHarness.menu();
		set("autoSave", Boolean.FALSE);
		set("cursor2", Integer.valueOf(1));
		menuTap(DOWN);
		assertEquals("row 2 skipped", 3, ((Integer) get("cursor2")).intValue());
		assertEquals("scrolled to it", 3, ((Integer) get("bestScore")).intValue());
		menuTap(UP);
		menuTap(UP);
		assertEquals(0, ((Integer) get("cursor2")).intValue());
		menuTap(UP);
		assertEquals("wraps to the last row", 5, ((Integer) get("cursor2")).intValue());
		set("cursor2", Integer.valueOf(3));
		GameHarness.tap(FIRE);
		assertEquals("settings", 13, GameHarness.screen());
		GameHarness.menu();
		set("cursor2", Integer.valueOf(1));
		GameHarness.tap(LEFT_SOFT);
		assertEquals("first play: stage select", 5, GameHarness.screen());
		GameHarness.tap(RIGHT_SOFT);
		assertEquals(4, GameHarness.screen());
	}

	@Test
	public void newGameResetsProgressKeepingOrDroppingUpgrades() throws Exception {
		GameHarness.menu();
		clearedFirstStage();
		set("cursor2", Integer.valueOf(1));
		GameHarness.tap(FIRE);
		assertEquals(21, GameHarness.screen());
		GameHarness.tap(FIRE);
		assertEquals("keep upgrades", 28, GameHarness.screen());
		GameHarness.tap(LEFT_SOFT);
		assertEquals(5, GameHarness.screen());
		assertEquals(Boolean.FALSE, get("autoSave"));
		assertEquals(0, ((byte[]) get("cellMap"))[0]);
		assertEquals(2, b("aCount"));
		assertEquals(1500, ((Integer) get("score")).intValue());

		GameHarness.enter(4);
		clearedFirstStage();
		set("cursor2", Integer.valueOf(1));
		GameHarness.tap(FIRE);
		GameHarness.tap(DOWN);
		GameHarness.tap(FIRE);
		assertEquals("drop everything", 27, GameHarness.screen());
		GameHarness.tap(RIGHT_SOFT);
		assertEquals("cancel", 21, GameHarness.screen());
		GameHarness.tap(FIRE);
		GameHarness.tap(LEFT_SOFT);
		assertEquals(5, GameHarness.screen());
		assertEquals(0, ((byte[]) get("cellMap"))[0]);
		assertEquals(0, b("aCount"));
		assertEquals(0, ((Integer) get("score")).intValue());
		GameHarness.tap(RIGHT_SOFT);
	}

	@Test
	public void continueOpensStageSelectAtTheSavedSuccessors() throws Exception {
		GameHarness.menu();
		clearedFirstStage();
		set("cursor2", Integer.valueOf(1));
		GameHarness.tap(DOWN);
		assertEquals("continue row", 2, ((Integer) get("cursor2")).intValue());
		GameHarness.tap(FIRE);
		assertEquals(5, GameHarness.screen());
		assertEquals(1, b("animSpeed"));
		GameHarness.tap(DOWN);
		assertEquals(2, b("animSpeed"));
		GameHarness.tap(RIGHT_SOFT);
		assertEquals(4, GameHarness.screen());
		assertEquals("cursor back on continue", 2, ((Integer) get("cursor2")).intValue());
	}

	@Test
	public void helpScrollsAndAboutShowsJadNameAndVersion() throws Exception {
		GameHarness.menu();
		set("cursor2", Integer.valueOf(4));
		GameHarness.tap(FIRE);
		assertEquals("help", 6, GameHarness.screen());
		GameHarness.tap(DOWN);
		GameHarness.frames(1);
		assertTrue("scrolled a page", ((Integer) get("kills")).intValue() > 0);
		GameHarness.tap(RIGHT_SOFT);
		assertEquals(4, GameHarness.screen());
		set("cursor2", Integer.valueOf(5));
		GameHarness.tap(FIRE);
		assertEquals("about", 14, GameHarness.screen());
		String[] lines = (String[]) get("menuItems");
		assertEquals(DMC2DMIDlet.instance.getAppProperty("MIDlet-Name"), lines[0]);
		assertTrue(lines[1].endsWith(" " + DMC2DMIDlet.instance.getAppProperty("MIDlet-Version")));
		GameHarness.tap(RIGHT_SOFT);
		assertEquals(4, GameHarness.screen());
	}

	@Test
	public void exitAsksThenShowsTheFarewellSplash() throws Exception {
		GameHarness.menu();
		GameHarness.tap(RIGHT_SOFT);
		assertEquals("exit confirm", 20, GameHarness.screen());
		GameHarness.tap(RIGHT_SOFT);
		assertEquals(4, GameHarness.screen());
		GameHarness.tap(RIGHT_SOFT);
		GameHarness.tap(FIRE);
		assertEquals(4, GameHarness.screen());
		GameHarness.tap(RIGHT_SOFT);
		GameHarness.tap(LEFT_SOFT);
		try {
			assertEquals("add.png splash", 45, GameHarness.screen());
			assertNotNull(get("addImage"));
			int t = b("idleTicks");
			GameHarness.frames(1);
			assertTrue("counts down to the exit", t > 0 && b("idleTicks") > t && b("idleTicks") < 30);
		} finally {
			GameHarness.enter(4); // leave before the 41 frames run out: the MIDlet must not quit
		}
		assertEquals(4, GameHarness.screen());
	}

	@Test
	public void progressSavedByNewGameIsLoadedBackWhenLoading() throws Exception {
		GameHarness.menu();
		clearedFirstStage();
		set("cursor2", Integer.valueOf(1));
		GameHarness.tap(FIRE);
		GameHarness.tap(FIRE);
		GameHarness.tap(LEFT_SOFT); // keep upgrades: saves
		assertEquals(5, GameHarness.screen());
		clearedFirstStage();
		set("aCount", Byte.valueOf((byte) 0));
		set("focusIndex", Integer.valueOf(-1));
		GameHarness.enter(3);
		assertTrue(waitFor(4, 20));
		assertEquals(Boolean.FALSE, get("autoSave"));
		assertEquals(0, ((byte[]) get("cellMap"))[0]);
		assertEquals(2, b("aCount"));
		assertEquals(1500, ((Integer) get("score")).intValue());
		set("score", Integer.valueOf(0));
		set("aCount", Byte.valueOf((byte) 0));
		GameHarness.call("saveProgress");
	}
}
