import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs J10-J14 and J16 (a stage: loading, play, enemies, items, pause, training) and their rules. */
public class StageJobsTest extends GameHarness {
	private static int i(String f) throws Exception {
		return ((Number) get(f)).intValue();
	}

	private static void set(String f, int v) throws Exception {
		Class<?> t = get(f).getClass();
		set(f, t == Byte.class ? (Object) Byte.valueOf((byte) v) : (Object) Integer.valueOf(v));
	}

	/** Presses a key for one frame and returns the player's pose in it. */
	private static int poseOnPress(int key) throws Exception {
		press(key);
		frames(1);
		int pose = player().pose;
		release(key);
		return pose;
	}

	private static void hold(int key, int n) throws Exception {
		press(key);
		frames(n);
		release(key);
		frames(1);
	}

	/** The briefing of a stage, then the start row's keys (9 → 24 → 25 → 40), intro shortened. */
	private static void play(int stage) throws Exception {
		menu();
		set("stageIndex", stage);
		set("trainingMode", Boolean.FALSE);
		enter(7);
		tap(-5);
		tap(-5);
		assertEquals(9, screen());
		set("selectedItem", 1);
		tap(-5);
		assertTrue("loading ends on 25", until("screen", 25, 20));
		tap(-5);
		assertEquals(40, screen());
		set("phaseTimer", 1);
		assertTrue("intro ends", until("stagePhase", 1, 5));
	}

	private static Sprite[] sprites() throws Exception {
		return (Sprite[]) get("sprites");
	}

	private static Sprite player() throws Exception {
		return (Sprite) get("player");
	}

	/** Waits for an enemy to land and puts it 30 units in front of the player, at full HP. */
	private static Sprite enemyInFront() throws Exception {
		for (int k = 0; k < 80; k++) {
			for (int s = 1; s < 5; s++) {
				Sprite e = sprites()[s];
				if (e != null && e.baseY == 0 && e.state != 13) {
					Sprite p = player();
					p.direction = 64;
					e.setBase(p.baseX + 30, 0, p.baseZ);
					e.health = 100;
					return e;
				}
			}
			frames(1);
		}
		fail("no enemy landed");
		return null;
	}

	@After
	public void leave() throws Exception {
		if (screen() >= 40)
			call("resetGame");
	}

	@Test
	public void loadStage() throws Exception {
		play(0);
		assertEquals(5, i("level.totalScreens"));
		assertEquals(3, i("goalLeft"));
		assertEquals(100, i("player.health"));
	}

	/** J11: walk, jump, combo, dash, special, hits filling the style gauge, a cleared span scrolling on. */
	@Test
	public void playStage() throws Exception {
		play(0);
		hold(-3, 2);
		assertTrue("turns left", player().direction != 64);
		int x = player().baseX;
		hold(-4, 3);
		assertTrue("walks right", player().baseX > x);
		assertEquals(64, player().direction);
		tap(48);
		assertTrue("jumps", player().baseY > 0);
		frames(8);
		Sprite e = enemyInFront();
		int combo[] = { 3, 4, 5 };
		for (int k = 0; k < 3; k++) {
			e.setBase(player().baseX + 30, 0, player().baseZ);
			assertEquals("combo", combo[k], poseOnPress(35));
			until("player.pose", 0, 10);
		}
		assertTrue("hits hurt", e.health < 100);
		assertTrue("style gauge", i("styleGauge") > 0);
		frames(8);
		poseOnPress(-4);
		assertEquals("dash", 6, poseOnPress(-4));
		frames(8);
		assertEquals("special", 9, poseOnPress(57));
		frames(8);
		// Span 0-1 cleared: the arrow shows and walking right opens screen 2.
		for (int s = 0; s < 2; s++)
			for (int k = 0; k < 6; k++)
				if (((byte[][][]) get("level.spawnTable"))[s][k] != null)
					((byte[][][]) get("level.spawnTable"))[s][k][1] = 0;
		for (int s = 1; s < 5; s++)
			sprites()[s] = null;
		set("enemyCount", 0);
		assertTrue("span cleared", until("stagePhase", 2, 3));
		press(-4);
		assertTrue("next span", until("level.firstScreen", 2, 80));
		release(-4);
		frames(2);
		assertEquals(1, i("stagePhase"));
		assertEquals(2, i("level.currentScreen"));
	}

	/** J12: enemies from the spawn table attack and die into orbs, counting the kill goal down. */
	@Test
	public void enemies() throws Exception {
		play(0);
		byte[] slot = ((byte[][][]) get("level.spawnTable"))[0][0];
		slot[1] = 2;
		slot[3] = 2; // a rank 2 entry spawns with its rank's stats
		for (int s = 1; s < 5; s++)
			sprites()[s] = null;
		set("enemyCount", 0);
		set("spawnDelay", 0);
		frames(1);
		assertEquals("rank 2 health", 100, sprites()[1].health);
		Sprite e = enemyInFront();
		assertEquals(slot[0], e.kind);
		assertTrue(slot[1] < 2);
		set("styleGauge", 127); // a full gauge only decays by 1 every second frame
		for (int k = 0; k < 100 && player().health == 100; k++)
			frames(1);
		assertTrue("enemy hits", player().health < 100);
		assertTrue("getting hit zeroes the gauge", i("styleGauge") <= 0);
		e.health = 1;
		e.setBase(player().baseX + (player().direction == 64 ? 30 : -30), 0, player().baseZ);
		tap(35);
		assertTrue("kill counts", until("goalLeft", 2, 40));
	}

	/** J12: a boss screen (flag 0x10) holds spawns until the player walks in, then the boss enters; a 0x20 boss comes at once. */
	@Test
	public void bossEntrance() throws Exception {
		play(9);
		set("level.endScreen", 4);
		set("exitReached", Boolean.TRUE);
		frames(2);
		assertEquals(4, i("level.currentScreen"));
		assertEquals(1, i("bossPhase"));
		press(-4);
		assertTrue("boss fight starts", until("bossPhase", 6, 80));
		release(-4);
		assertEquals(6, ((Sprite) get("bossSprite")).kind);
		call("resetGame");
		play(12); // the kind 5 boss comes at once (0x20), with no entrance to hold the input
		set("level.endScreen", 4);
		set("exitReached", Boolean.TRUE);
		frames(2);
		assertEquals(5, ((Sprite) get("bossSprite")).kind);
		assertEquals(0, i("bossPhase"));
	}

	/**
	 * Kills an enemy just in front with the attack key while the game's dice all show the given number
	 * (0 passes every chance, 99 fails the drop's), and returns the item it drops.
	 */
	private static Sprite killForDrop(final int dice) throws Exception {
		Object rng = get("rng");
		Sprite e = enemyInFront();
		e.setBase(player().baseX + 20, 0, player().baseZ); // close: health only homes from 36 units
		e.health = 1;
		set("rng", new java.util.Random() {
			public int nextInt() {
				return dice;
			}
		});
		try {
			tap(35);
			for (int k = 0; k < 40; k++) {
				for (int s = 6; s < 22; s++)
					if (sprites()[s] != null)
						return sprites()[s];
				frames(1);
			}
		} finally {
			set("rng", rng);
		}
		fail("no drop");
		return null;
	}

	/** J13: slain enemies drop an orb that homes in and pays out (orb goal counts down) or health; the last enemy of a goal 2 stage drops the goal item, which wins. */
	@Test
	public void items() throws Exception {
		play(1);
		int score = i("score"), goalLeft = i("goalLeft");
		Sprite orb = killForDrop(0);
		assertEquals(8, orb.kind);
		assertTrue("orb collected", until("score", score + orb.value, 30));
		assertEquals(goalLeft - orb.value, i("goalLeft"));
		player().health = 50;
		assertEquals(9, killForDrop(99).kind);
		for (int k = 0; k < 30 && player().health <= 50; k++)
			frames(1);
		assertTrue("healed", player().health > 50);
		call("resetGame");
		play(4);
		set("level.endScreen", 4);
		set("exitReached", Boolean.TRUE);
		Sprite e = enemyInFront();
		for (byte[] slot : ((byte[][][]) get("level.spawnTable"))[4])
			if (slot != null)
				slot[1] = 0;
		for (int s = 1; s < 5; s++)
			if (sprites()[s] != e)
				sprites()[s] = null;
		set("enemyCount", 1);
		assertEquals(19, killForDrop(0).kind);
		assertTrue("goal item homes and wins", until("stagePhase", 3, 60));
	}

	/** J14: -6 status and back; -7 pause: resume, restart (confirm → briefing), quit (confirm → menu); hide → status. */
	@Test
	public void pauseAndStatus() throws Exception {
		play(0);
		tap(-6);
		assertEquals(41, screen());
		tap(-6);
		assertEquals(40, screen());
		call("hideNotify");
		frames(1);
		assertEquals(41, screen());
		call("showNotify");
		tap(-6);
		tap(-7);
		assertEquals(42, screen());
		tap(-5);
		assertEquals("resume", 40, screen());
		tap(-7);
		tap(-2);
		tap(-5);
		assertEquals(43, screen());
		tap(-7);
		assertEquals(42, screen());
		tap(-5);
		tap(-6);
		assertEquals("restart", 7, screen());
		play(0);
		tap(-7);
		tap(-1);
		tap(-5);
		assertEquals(44, screen());
		tap(-6);
		assertEquals("quit", 4, screen());
	}

	/** J16: lesson 1 from the menu (32 → 24 → 40), its goal move (a ground 3rd hit), then 33 → lesson 2. */
	@Test
	public void trainingLesson() throws Exception {
		menu();
		set("selectedItem", 0);
		tap(-5);
		assertEquals(32, screen());
		tap(-5);
		assertTrue("no 25 in training", until("screen", 40, 20));
		set("phaseTimer", 1);
		assertTrue(until("stagePhase", 1, 5));
		Sprite e = enemyInFront();
		for (int k = 0; k < 3; k++) {
			e.setBase(player().baseX + 30, 0, player().baseZ);
			tap(35);
			until("player.pose", 0, 10);
		}
		assertTrue("lesson cleared", until("stagePhase", 7, 10));
		set("phaseTimer", 1);
		assertTrue(until("stagePhase", 8, 5));
		tap(-6);
		assertEquals(33, screen());
		tap(-5);
		assertEquals(32, screen());
		assertEquals(1, i("lessonIndex"));
		enter(4);
	}

	/** Rules: damage with upgrades, for the combo (bladeLevel) and the special (spellLevel). */
	@Test
	public void damageWithUpgrades() throws Exception {
		play(0);
		byte[][][] cost = (byte[][][]) get("upgradeTable");
		for (int c = 0; c < 2; c++) {
			set("bladeLevel", 2);
			set("spellLevel", 3);
			Sprite e = enemyInFront();
			frames(8);
			e = enemyInFront();
			tap(c == 0 ? 35 : 57);
			until("player.pose", 0, 12);
			int pct = ((byte[][][]) get("unitStats"))[e.kind][e.gearIndex][4];
			assertEquals(100 - cost[c][0][c == 0 ? 2 : 3] * pct / 100, e.health);
		}
	}

	/** Rules: objectives won and lost: timer goal, timer out, HP drain, HP 0; J15: the rows of game over (26). */
	@Test
	public void objectives() throws Exception {
		play(3);
		assertTrue("timer from the stage record", i("timeLeft") > 20 && i("timeLeft") <= 30);
		set("timeLeft", 0);
		assertTrue("timer goal wins", until("stagePhase", 3, 3));
		call("resetGame");
		play(2);
		set("timeLeft", 0);
		assertTrue("time out loses", until("stagePhase", 4, 3));
		call("resetGame");
		play(5);
		int hp = player().health;
		frames(9);
		assertTrue("HP drain", player().health <= hp - 2);
		player().health = 1;
		assertTrue("HP 0 loses", until("stagePhase", 4, 20));
		set("phaseTimer", 1);
		assertTrue("lost", until("screen", 26, 10));
		tap(-5);
		assertEquals("retry", 7, screen());
		enter(26);
		tap(-2);
		tap(-5);
		assertEquals("stage select", 5, screen());
		enter(26);
		tap(-1);
		tap(-5);
		assertEquals("main menu", 4, screen());
	}
}
