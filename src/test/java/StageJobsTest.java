import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs J10-J14 and J16 (a stage: loading, play, enemies, items, pause, training) and their rules. */
public class StageJobsTest {
	private static Object g(String f) throws Exception {
		return GameHarness.get(f);
	}

	private static int i(String f) throws Exception {
		return ((Number) g(f)).intValue();
	}

	private static void set(String f, int v) throws Exception {
		Class<?> t = g(f).getClass();
		GameHarness.set(f, t == Byte.class ? (Object) Byte.valueOf((byte) v) : (Object) Integer.valueOf(v));
	}

	/** Waits up to n frames until the field equals v; returns whether it did. */
	private static boolean until(String f, int v, int n) throws Exception {
		for (int k = 0; k < n && i(f) != v; k++)
			GameHarness.frames(1);
		return i(f) == v;
	}

	private static void hold(int key, int n) throws Exception {
		GameHarness.press(key);
		GameHarness.frames(n);
		GameHarness.release(key);
		GameHarness.frames(1);
	}

	/** The briefing of a stage, then the start row's keys (9 → 24 → 25 → 40), intro shortened. */
	private static void play(int stage) throws Exception {
		GameHarness.menu();
		set("animSpeed", stage);
		GameHarness.set("bossMode", Boolean.FALSE);
		GameHarness.enter(7);
		GameHarness.tap(-5);
		GameHarness.tap(-5);
		assertEquals(9, GameHarness.screen());
		set("cursor2", 1);
		GameHarness.tap(-5);
		assertTrue("loading ends on 25", until("screen", 25, 20));
		GameHarness.tap(-5);
		assertEquals(40, GameHarness.screen());
		set("bonus", 1);
		assertTrue("intro ends", until("comboStep", 1, 5));
	}

	private static Sprite[] sprites() throws Exception {
		return (Sprite[]) g("sprites");
	}

	private static Sprite player() throws Exception {
		return (Sprite) g("player");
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
			GameHarness.frames(1);
		}
		fail("no enemy landed");
		return null;
	}

	@After
	public void leave() throws Exception {
		if (GameHarness.screen() >= 40)
			GameHarness.call("resetGame");
	}

	@Test
	public void loadStage() throws Exception {
		play(0);
		assertEquals(5, i("level.maxSteps"));
		assertEquals(3, i("ammo"));
		assertEquals(100, i("player.health"));
	}

	/** J11: walk, jump, combo, dash, special, hits filling the style gauge, a cleared span scrolling on. */
	@Test
	public void playStage() throws Exception {
		play(0);
		int x = player().baseX;
		hold(-4, 3);
		assertTrue("walks right", player().baseX > x);
		assertEquals(64, player().direction);
		GameHarness.tap(48);
		assertTrue("jumps", player().baseY > 0);
		GameHarness.frames(8);
		Sprite e = enemyInFront();
		int combo[] = { 3, 4, 5 };
		for (int k = 0; k < 3; k++) {
			e.setBase(player().baseX + 30, 0, player().baseZ);
			GameHarness.tap(35);
			assertEquals("combo", combo[k], player().pose);
			until("player.pose", 0, 10);
		}
		assertTrue("hits hurt", e.health < 100);
		assertTrue("style gauge", i("cursor") > 0);
		GameHarness.frames(8);
		GameHarness.tap(-4);
		GameHarness.tap(-4);
		assertEquals("dash", 6, player().pose);
		GameHarness.frames(8);
		GameHarness.tap(57);
		assertEquals("special", 9, player().pose);
		GameHarness.frames(8);
		// Span 0-1 cleared: the arrow shows and walking right opens screen 2.
		for (int s = 0; s < 2; s++)
			for (int k = 0; k < 6; k++)
				if (((byte[][][]) g("level.spawnTable"))[s][k] != null)
					((byte[][][]) g("level.spawnTable"))[s][k][1] = 0;
		for (int s = 1; s < 5; s++)
			sprites()[s] = null;
		set("spawnCount", 0);
		assertTrue("span cleared", until("comboStep", 2, 3));
		GameHarness.press(-4);
		assertTrue("next span", until("level.firstScreen", 2, 80));
		GameHarness.release(-4);
		GameHarness.frames(2);
		assertEquals(1, i("comboStep"));
		assertEquals(2, i("level.currentScreen"));
	}

	/** J12: enemies from the spawn table attack and die into orbs, counting the kill goal down. */
	@Test
	public void enemies() throws Exception {
		play(0);
		byte[] slot = ((byte[][][]) g("level.spawnTable"))[0][0];
		Sprite e = enemyInFront();
		assertEquals(slot[0], e.kind);
		assertTrue(slot[1] < 2);
		for (int k = 0; k < 100 && player().health == 100; k++)
			GameHarness.frames(1);
		assertTrue("enemy hits", player().health < 100);
		assertTrue("getting hit zeroes the gauge", i("cursor") == 0);
		e.health = 1;
		e.setBase(player().baseX + (player().direction == 64 ? 30 : -30), 0, player().baseZ);
		GameHarness.tap(35);
		assertTrue("kill counts", until("ammo", 2, 40));
	}

	/** J12: a boss screen (flag 0x10) holds spawns until the player walks in, then the boss enters; a 0x20 boss comes at once. */
	@Test
	public void bossEntrance() throws Exception {
		play(9);
		set("level.screenCount", 4);
		GameHarness.set("exitReached", Boolean.TRUE);
		GameHarness.frames(2);
		assertEquals(4, i("level.currentScreen"));
		assertEquals(1, i("battleMode"));
		GameHarness.press(-4);
		assertTrue("boss fight starts", until("battleMode", 6, 80));
		GameHarness.release(-4);
		assertEquals(6, ((Sprite) g("activeSprite")).kind);
		GameHarness.call("resetGame");
		play(12); // the kind 5 boss comes at once (0x20), with no entrance to hold the input
		set("level.screenCount", 4);
		GameHarness.set("exitReached", Boolean.TRUE);
		for (int k = 0; k < 25 && g("activeSprite") == null; k++)
			GameHarness.frames(1);
		assertEquals(5, ((Sprite) g("activeSprite")).kind);
		assertEquals(0, i("battleMode"));
	}

	/** J13: an orb homes in and pays out (orb goal counts down); the goal item 19 wins the stage. */
	@Test
	public void items() throws Exception {
		play(1);
		Sprite p = player(), q = new Sprite((GameScreen) GameHarness.start());
		q.kind = 1;
		int score = i("score"), ammo = i("ammo");
		GameHarness.call("spawnChild", q, Integer.valueOf(p.baseX + 50), Integer.valueOf(60), Integer.valueOf(p.baseZ), Byte.valueOf((byte) 8));
		assertTrue("orb collected", until("score", score + 10, 30));
		assertEquals(ammo - (i("score") - score), i("ammo"));
		p.health = 50;
		GameHarness.call("spawnChild", q, Integer.valueOf(p.baseX + 20), Integer.valueOf(60), Integer.valueOf(p.baseZ), Byte.valueOf((byte) 9));
		for (int k = 0; k < 30 && p.health == 50; k++)
			GameHarness.frames(1);
		assertTrue("healed", p.health > 50);
		GameHarness.call("spawnChild", q, Integer.valueOf(p.baseX + 200), Integer.valueOf(60), Integer.valueOf(p.baseZ), Byte.valueOf((byte) 19));
		assertTrue("goal item homes and wins", until("comboStep", 3, 60));
	}

	/** J14: -6 status and back; -7 pause: resume, restart (confirm → briefing), quit (confirm → menu); hide → status. */
	@Test
	public void pauseAndStatus() throws Exception {
		play(0);
		GameHarness.tap(-6);
		assertEquals(41, GameHarness.screen());
		GameHarness.tap(-6);
		assertEquals(40, GameHarness.screen());
		GameHarness.call("hideNotify");
		GameHarness.frames(1);
		assertEquals(41, GameHarness.screen());
		GameHarness.call("showNotify");
		GameHarness.tap(-6);
		GameHarness.tap(-7);
		assertEquals(42, GameHarness.screen());
		GameHarness.tap(-5);
		assertEquals("resume", 40, GameHarness.screen());
		GameHarness.tap(-7);
		GameHarness.tap(-2);
		GameHarness.tap(-5);
		assertEquals(43, GameHarness.screen());
		GameHarness.tap(-7);
		assertEquals(42, GameHarness.screen());
		GameHarness.tap(-5);
		GameHarness.tap(-6);
		assertEquals("restart", 7, GameHarness.screen());
		play(0);
		GameHarness.tap(-7);
		GameHarness.tap(-1);
		GameHarness.tap(-5);
		assertEquals(44, GameHarness.screen());
		GameHarness.tap(-6);
		assertEquals("quit", 4, GameHarness.screen());
	}

	/** J16: lesson 1 from the menu (32 → 24 → 40), its goal move (a ground 3rd hit), then 33 → lesson 2. */
	@Test
	public void trainingLesson() throws Exception {
		GameHarness.menu();
		set("cursor2", 0);
		GameHarness.tap(-5);
		assertEquals(32, GameHarness.screen());
		GameHarness.tap(-5);
		assertTrue("no 25 in training", until("screen", 40, 20));
		set("bonus", 1);
		assertTrue(until("comboStep", 1, 5));
		Sprite e = enemyInFront();
		for (int k = 0; k < 3; k++) {
			e.setBase(player().baseX + 30, 0, player().baseZ);
			GameHarness.tap(35);
			until("player.pose", 0, 10);
		}
		assertTrue("lesson cleared", until("comboStep", 7, 10));
		set("bonus", 1);
		assertTrue(until("comboStep", 8, 5));
		GameHarness.tap(-6);
		assertEquals(33, GameHarness.screen());
		GameHarness.tap(-5);
		assertEquals(32, GameHarness.screen());
		assertEquals(1, i("bonus2"));
		GameHarness.enter(4);
	}

	/** Rules: damage with upgrades, for the combo (aCount) and the special (bCount). */
	@Test
	public void damageWithUpgrades() throws Exception {
		play(0);
		byte[][][] cost = (byte[][][]) g("costTable");
		for (int c = 0; c < 2; c++) {
			set("aCount", 2);
			set("bCount", 3);
			Sprite e = enemyInFront();
			GameHarness.frames(8);
			e = enemyInFront();
			GameHarness.tap(c == 0 ? 35 : 57);
			until("player.pose", 0, 12);
			int pct = ((byte[][][]) g("unitStats"))[e.kind][e.gearIndex][4];
			assertEquals(100 - cost[c][0][c == 0 ? 2 : 3] * pct / 100, e.health);
		}
	}

	/** Rules: objectives won and lost: kill goal, timer goal, timer out, HP 0 (→ 26), HP drain. */
	@Test
	public void objectives() throws Exception {
		play(0);
		set("ammo", 0);
		assertTrue("goal met wins", until("comboStep", 3, 3));
		set("bonus", 1);
		assertTrue("results", until("screen", 15, 10));
		play(3);
		assertEquals(30, i("energy"));
		set("energy", 0);
		assertTrue("timer goal wins", until("comboStep", 3, 3));
		GameHarness.call("resetGame");
		play(2);
		set("energy", 0);
		assertTrue("time out loses", until("comboStep", 4, 3));
		GameHarness.call("resetGame");
		play(5);
		int hp = player().health;
		GameHarness.frames(9);
		assertTrue("HP drain", player().health <= hp - 2);
		player().health = 1;
		assertTrue("HP 0 loses", until("comboStep", 4, 20));
		set("bonus", 1);
		assertTrue("lost", until("screen", 26, 10));
	}
}
