import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Settings and key binding (J17, J18) and binding a key that is already bound. */
public class SettingsJobsTest {
	private static final int NONE = 999999;

	private static Object get(String f) throws Exception {
		return GameHarness.get(f);
	}

	private static void set(String f, Object v) throws Exception {
		GameHarness.set(f, v);
	}

	private static int[][] keys() throws Exception {
		return (int[][]) get("costs");
	}

	/** Main menu, default keys, and the settings screen opened from menu row 3. */
	private static void openSettings() throws Exception {
		GameHarness.menu();
		GameHarness.call("initKeyBindings");
		set("keyMapChanged", false);
		set("autoSave", false);
		set("cursor2", 3);
		GameHarness.tap(-5);
		assertEquals(13, GameHarness.screen());
	}

	@Test
	public void settingsChangeMusicVolumeVibrationAndSaveOnLeaving() throws Exception {
		openSettings();
		set("animation.enabled", true);
		set("animation.volume", (byte) 100);
		set("running", true);
		GameHarness.tap(-2);
		GameHarness.tap(-5); // music off
		assertFalse((Boolean) get("animation.enabled"));
		GameHarness.tap(-2);
		GameHarness.tap(-3);
		GameHarness.tap(-3);
		assertEquals(80, ((Byte) get("animation.volume")).intValue());
		GameHarness.tap(-4);
		assertEquals(90, ((Byte) get("animation.volume")).intValue());
		GameHarness.tap(-5);
		GameHarness.tap(-5); // OK past 100 wraps to 0
		assertEquals(0, ((Byte) get("animation.volume")).intValue());
		GameHarness.tap(-2);
		GameHarness.tap(-5); // vibration off
		assertFalse((Boolean) get("running"));
		GameHarness.tap(-7);
		assertEquals(4, GameHarness.screen());
		assertEquals(3, ((Integer) get("cursor2")).intValue());
		assertFalse((Boolean) get("dirty2"));
		set("animation.enabled", true);
		set("running", true);
		assertTrue((Boolean) GameHarness.call("loadProgress")); // saved on leaving
		assertFalse((Boolean) get("animation.enabled"));
		assertFalse((Boolean) get("running"));
		assertEquals(0, ((Byte) get("animation.volume")).intValue());
		set("animation.volume", (byte) 100);
		set("running", true);
		for (int from : new int[] { 42, 35 }) { // from the pause menus, back to them
			set("bossMode", from == 35);
			set("bonus2", (byte) 0);
			GameHarness.enter(from);
			GameHarness.enter(13);
			GameHarness.tap(-7);
			assertEquals(from, GameHarness.screen());
		}
		set("bossMode", false);
	}

	private static boolean musicPlays() throws Exception {
		Object player = get("animation.player");
		return player != null && ((javax.microedition.media.Player) player).getState() == javax.microedition.media.Player.STARTED;
	}

	@Test
	public void musicFollowsTheSettingAndComesBackAfterTheGameIsHidden() throws Exception {
		openSettings();
		set("animation.enabled", true);
		GameHarness.tap(-2);
		GameHarness.tap(-5); // music off
		assertFalse(musicPlays());
		GameHarness.tap(-5); // music on plays the menu track
		GameHarness.frames(2);
		assertTrue(musicPlays());
		GameHarness.tap(-2);
		GameHarness.tap(-3); // a volume change keeps the track playing
		assertTrue(musicPlays());
		GameHarness.call("hideNotify");
		assertFalse(musicPlays());
		GameHarness.call("showNotify");
		GameHarness.frames(15);
		assertTrue("resumes 13 frames after showNotify", musicPlays());
		set("animation.volume", (byte) 100);
		GameHarness.tap(-7);
	}

	@Test
	public void keyBindingBindsAKeyAndResetsToDefaults() throws Exception {
		openSettings();
		GameHarness.tap(-5); // row 1: key configuration
		assertEquals(16, GameHarness.screen());
		GameHarness.tap(-2); // row 3: down
		GameHarness.tap(-5);
		assertEquals(17, GameHarness.screen());
		GameHarness.tap('3');
		assertEquals('3', keys()[1][0]);
		assertEquals(-2, keys()[1][1]);
		assertTrue((Boolean) get("keyMapChanged"));
		GameHarness.tap(-6);
		assertEquals(19, GameHarness.screen());
		GameHarness.tap(-5);
		assertEquals(16, GameHarness.screen());
		assertEquals(-2, keys()[1][0]);
		assertEquals('8', keys()[1][1]);
		assertFalse((Boolean) get("keyMapChanged"));
		GameHarness.tap(-7);
		assertEquals(13, GameHarness.screen());
		GameHarness.tap(-7);
		assertEquals(4, GameHarness.screen());
	}

	@Test
	public void bindingRules() throws Exception {
		openSettings();
		GameHarness.tap(-5);
		GameHarness.tap(-5); // action 0, up: -1 and '2'
		assertEquals(17, GameHarness.screen());
		GameHarness.tap('8'); // held by down: message 18, nothing changes
		assertEquals(18, GameHarness.screen());
		assertTrue(Arrays.toString((String[]) get("menuItems")).contains(((String[]) get("strings"))[86]));
		assertEquals(-1, keys()[0][0]);
		assertEquals('2', keys()[0][1]);
		GameHarness.tap(-7);
		assertEquals(17, GameHarness.screen());
		GameHarness.tap('2'); // its own secondary: now its only key
		assertEquals('2', keys()[0][0]);
		assertEquals(NONE, keys()[0][1]);
		GameHarness.tap('1'); // a free key: primary, the old one secondary
		assertEquals('1', keys()[0][0]);
		assertEquals('2', keys()[0][1]);
		GameHarness.tap(-1); // freed by the first press, so free again
		assertEquals(-1, keys()[0][0]);
		assertEquals('1', keys()[0][1]);
		GameHarness.tap(-8); // not a bindable key
		GameHarness.tap(-5); // attack's secondary
		assertEquals(18, GameHarness.screen());
		assertEquals(-1, keys()[0][0]);
		assertEquals('1', keys()[0][1]);
		GameHarness.tap(-7);
		GameHarness.tap(-6);
		GameHarness.tap(-5); // defaults
		assertEquals(16, GameHarness.screen());
		assertEquals('2', keys()[0][1]);
		GameHarness.menu();
	}
}
