/*
 * Drives the stage select, briefing, shop, results and ending screens with key taps, reading and
 * writing the game's fields through the GameHarness reflection helpers, and checks which screen
 * each step reaches and what progress it leaves. The MIDlet starts once per JVM, so every test
 * shares one canvas; freshProgress puts progress back to a first-play state before most of them.
 * Direct calls to updateUnlocks, computeNextStages, finishStage and the text helpers pin down the
 * rules those screens rest on.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Stage select, briefing, shop and results (J7, J8, J9, J15) and the rules they rest on. */
public class CampaignJobsTest extends GameHarness {
	private static int num(String f) throws Exception {
		return ((Number) get(f)).intValue();
	}

	/** Fresh progress: every stage locked, then the first group opened, nothing cleared. */
	private static byte[] freshProgress() throws Exception {
		menu();
		byte[] cells = (byte[]) get("cellMap");
		// Cell value 9 marks a locked stage; updateUnlocks then opens the first group, setting
		// cells 0, 1, 3, 6, 10, 15, 21, 28 and 29 to 0, as triangleSuccessorsAndGroupUnlocks
		// checks.
		Arrays.fill(cells, (byte) 9);
		call("updateUnlocks");
		set("hasSavedGame", false);
		set("allStagesCleared", false);
		set("trainingMode", false);
		set("lessonIndex", (byte) -1);
		((byte[]) get("nextStages"))[0] = 0;
		((byte[]) get("nextStages"))[1] = 0;
		return cells;
	}

	/** Loads stage n through the briefing's start and the loading screens, into play (40). */
	private static void play(int stage) throws Exception {
		set("stageIndex", (byte) stage);
		enter(7);
		// Going straight from the briefing (7) to loading (24) passes over the briefing's rows;
		// loading moves on to screen 25 by itself within 20 frames, and OK (-5) there starts play.
		enter(24);
		until("screen", 25, 20);
		tap(-5);
		assertEquals(40, screen());
	}

	@Test
	public void stageSelectOffersTheTwoStagesBelowTheLastCleared() throws Exception {
		byte[] cells = freshProgress();
		cells[0] = 4;
		((byte[]) get("nextStages"))[0] = 1;
		((byte[]) get("nextStages"))[1] = 2;
		set("selectedItem", 1);
		tap(-5); // main menu row 1, no save yet: straight to stage select
		assertEquals(5, screen());
		assertEquals(1, num("stageIndex"));
		tap(-2); // stage 3 is still locked: OK does nothing
		assertEquals(2, num("stageIndex"));
		// Stage index 2 is outside the first open group, so its cell is still 9 and OK leaves
		// stage select showing.
		tap(-5);
		assertEquals(5, screen());
		tap(-1);
		assertEquals(1, num("stageIndex"));
		tap(-5);
		assertEquals(7, screen());
		tap(-7);
		assertEquals(5, screen());
		set("allStagesCleared", true); // all cleared: up/down run freely over 0..35
		set("stageIndex", (byte) 0);
		// With every stage cleared the cursor is no longer held to the successors: up from 0 wraps
		// to 35.
		tap(-1);
		assertEquals(35, num("stageIndex"));
		set("allStagesCleared", false);
		tap(-7);
		assertEquals(4, screen());
	}

	@Test
	public void briefingShowsPrologueThenObjectiveThenStarts() throws Exception {
		freshProgress();
		set("stageIndex", (byte) 0);
		enter(5);
		tap(-5);
		assertEquals(7, screen());
		String[] prologue = (String[]) get("textLines");
		tap(-5);
		assertEquals(8, screen());
		String[] lines = (String[]) get("textLines");
		assertFalse(Arrays.equals(prologue, lines));
		assertEquals(((String[]) get("strings"))[119], lines[0]);
		String text = Arrays.toString(lines);
		byte[] config = (byte[]) get("stageConfig");
		// The goal number must appear in the objective text, shown as stageConfig[6] times 10 when
		// stageConfig[5] is 1 (a 3 shows as 30) and as stageConfig[6] itself otherwise.
		assertTrue(text, text.contains(String.valueOf(config[5] == 1 ? config[6] * 10 : config[6])));
		assertFalse(text, text.contains("#"));
		tap(-5);
		assertEquals(9, screen());
		tap(-7);
		assertEquals(8, screen());
		tap(-5);
		tap(-2); // toggles to the shop row
		tap(-5);
		assertEquals(10, screen());
		tap(-7);
		assertEquals(9, screen());
		// Back from the shop leaves the cursor on row 1 of screen 9, the row whose OK starts
		// loading (screen 24).
		assertEquals(1, num("selectedItem"));
		tap(-5);
		assertEquals(24, screen());
	}

	/** Briefing and menu texts wrap at spaces and at '$' without losing a character. */
	@Test
	public void wrappingKeepsEveryCharacter() throws Exception {
		menu();
		String word = "WWWWWWWWWWWWWWWWWWWW";
		// '$' forces a break, so a trailing '$' leaves an empty last line; the 20-letter word is
		// never split, only given a line of its own.
		assertArrayEquals(new String[] { "Go", word, "" }, BitmapFont.wrapText("Go$" + word + "$", 40, 1));
		assertArrayEquals(new String[] { word, "ok" }, BitmapFont.wrapText(word + " ok", 40, 1));
		assertArrayEquals(new String[] { "Go", word }, BitmapFont.wrapText("Go$" + word, 40, 1));
	}

	/** Panels finish at any width, mirror their gradient inside the box and show the lines after a scrolling one. */
	@Test(timeout = 10000)
	public void panelsDrawEveryPart() throws Exception {
		menu();
		Image image = Image.createImage(176, 30);
		Graphics g = image.getGraphics();
		BitmapFont.drawPanel(g, 0, 0, 20, 10, 0);
		BitmapFont.drawPanel(g, 50, 0, 40, 10, -1);
		int[] rgb = new int[1];
		// The pixel read sits at x 85, in the right half of the second panel (x 50 to 90); its
		// green and blue bytes must both be zero.
		image.getRGB(rgb, 0, 1, 85, 5, 1, 1);
		assertEquals("right half red", 0, rgb[0] & 0xFFFF);
		g.setColor(0);
		g.fillRect(0, 0, 176, 30);
		set("scrollX", 10);
		call("drawScrollingText", g, 4, 0, 168, 2, new String[] { "[scr]WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", "abc" },
				false, 4, 0);
		int[] row = new int[176 * 9];
		image.getRGB(row, 0, 176, 0, 11, 176, 9);
		boolean drawn = false;
		for (int c : row)
			drawn |= (c & 0xFFFFFF) != 0;
		assertTrue("second line drawn", drawn);
	}

	@Test
	public void shopSellsAnUpgradeSavesAndRefusesWhenShort() throws Exception {
		freshProgress();
		set("bladeLevel", (byte) 0);
		set("spellLevel", (byte) 0);
		set("score", 1000);
		enter(9);
		tap(-1);
		tap(-5);
		assertEquals(10, screen());
		tap(-5);
		assertEquals(11, screen());
		tap(-7); // cancel
		assertEquals(10, screen());
		tap(-5);
		tap(-5); // buy
		assertEquals(10, screen());
		assertEquals(1, num("bladeLevel"));
		// The first level of the first upgrade cost 600 here: 1000 - 600 = 400.
		assertEquals(400, num("score"));
		set("bladeLevel", (byte) 0);
		set("score", 0);
		assertTrue((Boolean) call("loadProgress")); // the purchase was saved
		assertEquals(1, num("bladeLevel"));
		assertEquals(400, num("score"));
		tap(-5); // level 3 costs 1000
		// With 400 points against a price of 1000 the shop shows refusal screen 12, and OK returns
		// to the shop with nothing changed.
		assertEquals(12, screen());
		tap(-5);
		assertEquals(10, screen());
		assertEquals(1, num("bladeLevel"));
		assertEquals(400, num("score"));
	}

	@Test
	public void winningShowsResultsSavesAndOffersReplay() throws Exception {
		byte[] cells = freshProgress();
		play(0);
		set("phaseTimer", 1); // shortens the intro
		frames(2);
		set("healthRating", (byte) 100);
		set("bestGaugeRank", (byte) 3);
		set("goalLeft", 0); // goal met
		frames(2);
		assertEquals(3, num("stagePhase"));
		set("phaseTimer", 1);
		frames(3);
		assertEquals(15, screen());
		assertEquals(6, cells[0]); // rank (2 + 6) / 2 = 4, stored as 4 + 2
		assertEquals(1, ((byte[]) get("nextStages"))[0]);
		assertEquals(2, ((byte[]) get("nextStages"))[1]);
		assertTrue((Boolean) get("hasSavedGame"));
		// Overwriting the cell and loading it back shows that the result was saved when the
		// results screen opened.
		cells[0] = 9;
		assertTrue((Boolean) call("loadProgress"));
		assertEquals(6, cells[0]);
		tap(-7); // replay
		assertEquals(7, screen());
		assertEquals(0, num("stageIndex"));
		enter(15);
		tap(-5);
		assertEquals(5, screen());
		assertEquals(1, num("stageIndex"));
	}

	@Test
	public void resultsLeadToAnEndingOnlyFromTheLastRowsOfAnUnfinishedGame() throws Exception {
		freshProgress();
		// Each case is {stage, allClearedAtStart, screen after OK on results}: before the game was
		// ever fully cleared, stages 28 and 34 lead to screen 30 and stage 35 to screen 31, while
		// stage 27, and stages 30 and 35 when everything was cleared at the stage's start, go back
		// to stage select (5).
		int[][] cases = { { 27, 0, 5 }, { 28, 0, 30 }, { 34, 0, 30 }, { 35, 1, 5 }, { 30, 1, 5 }, { 35, 0, 31 } };
		for (int[] c : cases) {
			set("stageIndex", (byte) c[0]);
			set("allClearedAtStart", c[1] == 1);
			enter(15);
			tap(-5);
			assertEquals("stage " + c[0], c[2], screen());
		}
		tap(-5); // ending OK: stage select
		assertEquals(5, screen());
		set("allClearedAtStart", false);
	}

	@Test
	public void triangleSuccessorsAndGroupUnlocks() throws Exception {
		byte[] cells = freshProgress();
		byte[] range = (byte[]) get("nextStages");
		// Stages form a triangle of 8 rows starting at 0, 1, 3, 6, 10, 15, 21 and 28; in these
		// cases the successors are the two stages below in the next row, so 27 (row 6, position 6)
		// leads to 28 + 6 = 34 and 35, while 28 in the last row gets 0 and 0.
		int[][] next = { { 0, 1, 2 }, { 27, 34, 35 }, { 28, 0, 0 } };
		for (int[] n : next) {
			call("computeNextStages", n[0]);
			assertEquals("after " + n[0], n[1], range[0]);
			assertEquals("after " + n[0], n[2], range[1]);
		}
		int[] group0 = { 0, 1, 3, 6, 10, 15, 21, 28, 29 };
		for (int k = 0; k < 36; k++)
			assertEquals("stage " + k, Arrays.binarySearch(group0, k) >= 0 ? 0 : 9, cells[k]);
		cells[29] = 3; // 28/29 cleared opens group 1; a cleared stage keeps its result
		call("updateUnlocks");
		// Clearing 29 opens 2 and 31 but not 5; the groups after it follow a chain, 31 opening 5
		// and 33, then 33 opening 14 and 34.
		assertEquals(0, cells[2]);
		assertEquals(0, cells[31]);
		assertEquals(9, cells[5]);
		assertEquals(3, cells[29]);
		cells[31] = 2;
		call("updateUnlocks");
		assertEquals(0, cells[5]);
		assertEquals(0, cells[33]);
		assertEquals(9, cells[14]);
		cells[33] = 2;
		call("updateUnlocks");
		assertEquals(0, cells[14]);
		assertEquals(0, cells[34]);
		assertEquals(9, cells[35]);
		// Stage 35 opens once stages 0 to 34 all hold a result, but allStagesCleared turns true
		// only when 35 itself has one.
		for (int k = 0; k < 35; k++)
			cells[k] = 5;
		call("updateUnlocks");
		assertEquals(0, cells[35]);
		assertFalse((Boolean) get("allStagesCleared"));
		cells[35] = 8;
		call("updateUnlocks");
		assertTrue((Boolean) get("allStagesCleared"));
		set("allStagesCleared", false);
	}

	@Test
	public void rankFromRatingAndStyle() throws Exception {
		byte[] cells = freshProgress();
		set("stageIndex", (byte) 0);
		// rating, style, old cell, rank, ratingRank, style term, new cell
		int[][] cases = { { 100, 3, 0, 4, 6, 2, 6 }, { 40, 0, 0, 1, 2, 0, 3 }, { 40, 1, 7, 1, 2, 0, 7 },
				{ 100, 10, 0, 6, 6, 9, 8 } };
		// In every row rank is (ratingRank + style term) / 2, held to 6, and the cell becomes rank
		// + 2 unless the old cell is higher: 100 and 3 give (6 + 2) / 2 = 4 and cell 6; 100 and 10
		// give (6 + 9) / 2 = 7, held to 6, cell 8; rank 1 over an old 7 would give 3, so 7 stays.
		for (int[] c : cases) {
			set("healthRating", (byte) c[0]);
			set("bestGaugeRank", (byte) c[1]);
			cells[0] = (byte) c[2];
			call("finishStage");
			String m = "rating " + c[0] + " style " + c[1];
			assertEquals(m, c[3], num("stageRank"));
			assertEquals(m, c[4], num("healthRank"));
			assertEquals(m, c[5], num("bestGaugeRank"));
			assertEquals(m, c[6], cells[0]);
		}
		assertTrue((Boolean) get("hasSavedGame"));
	}

	/** The second upgrade is priced from its own row; at the top level nothing more is sold. */
	@Test
	public void secondUpgradeAndTopLevel() throws Exception {
		freshProgress();
		set("selectedItem", 1);
		set("spellLevel", (byte) 1);
		set("score", 1205); // level 3 of the second upgrade: 60 * 20
		enter(10);
		// OK opens confirmation and the second OK buys: 1205 - 1200 leaves 5 and raises spellLevel
		// to 2.
		tap(-5);
		tap(-5);
		assertEquals(5, num("score"));
		assertEquals(2, num("spellLevel"));
		set("spellLevel", (byte) 4);
		set("score", 9999);
		enter(10);
		tap(-5);
		assertEquals(10, screen());
		assertEquals(9999, num("score"));
		set("spellLevel", (byte) 0);
		set("score", 0);
	}
}
