import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Settings and key binding (J17, J18) and binding a key that is already bound. */
public class SettingsJobsTest extends GameHarness {
	private static final int NONE = 999999;

	private static int[][] keys() throws Exception {
		return (int[][]) get("costs");
	}

	/** Main menu, default keys, and the settings screen opened from menu row 3. */
	private static void openSettings() throws Exception {
		menu();
		call("initKeyBindings");
		set("keyMapChanged", false);
		set("autoSave", false);
		set("cursor2", 3);
		tap(-5);
		assertEquals(13, screen());
	}

	@Test
	public void settingsChangeMusicVolumeVibrationAndSaveOnLeaving() throws Exception {
		openSettings();
		set("animation.enabled", true);
		set("animation.volume", (byte) 100);
		set("running", true);
		tap(-2);
		tap(-5); // music off
		assertFalse((Boolean) get("animation.enabled"));
		tap(-2);
		tap(-3);
		tap(-3);
		assertEquals(80, ((Byte) get("animation.volume")).intValue());
		tap(-4);
		assertEquals(90, ((Byte) get("animation.volume")).intValue());
		tap(-5);
		tap(-5); // OK past 100 wraps to 0
		assertEquals(0, ((Byte) get("animation.volume")).intValue());
		tap(-2);
		tap(-5); // vibration off
		assertFalse((Boolean) get("running"));
		tap(-7);
		assertEquals(4, screen());
		assertEquals(3, ((Integer) get("cursor2")).intValue());
		assertFalse((Boolean) get("dirty2"));
		set("animation.enabled", true);
		set("running", true);
		assertTrue((Boolean) call("loadProgress")); // saved on leaving
		assertFalse((Boolean) get("animation.enabled"));
		assertFalse((Boolean) get("running"));
		assertEquals(0, ((Byte) get("animation.volume")).intValue());
		set("animation.volume", (byte) 100);
		set("running", true);
		for (int from : new int[] { 42, 35 }) { // from the pause menus, back to them
			set("bossMode", from == 35);
			set("bonus2", (byte) 0);
			enter(from);
			enter(13);
			tap(-7);
			assertEquals(from, screen());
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
		tap(-2);
		tap(-5); // music off
		assertFalse(musicPlays());
		tap(-5); // music on plays the menu track
		frames(2);
		assertTrue(musicPlays());
		tap(-2);
		tap(-3); // a volume change keeps the track playing
		assertTrue(musicPlays());
		call("hideNotify");
		assertFalse(musicPlays());
		call("showNotify");
		frames(15);
		assertTrue("resumes 13 frames after showNotify", musicPlays());
		set("animation.volume", (byte) 100);
		tap(-7);
	}

	@Test
	public void keyBindingBindsAKeyAndResetsToDefaults() throws Exception {
		openSettings();
		tap(-5); // row 1: key configuration
		assertEquals(16, screen());
		tap(-2); // row 3: down
		tap(-5);
		assertEquals(17, screen());
		tap('3');
		assertEquals('3', keys()[1][0]);
		assertEquals(-2, keys()[1][1]);
		assertTrue((Boolean) get("keyMapChanged"));
		tap(-6);
		assertEquals(19, screen());
		tap(-5);
		assertEquals(16, screen());
		assertEquals(-2, keys()[1][0]);
		assertEquals('8', keys()[1][1]);
		assertFalse((Boolean) get("keyMapChanged"));
		tap(-7);
		assertEquals(13, screen());
		tap(-7);
		assertEquals(4, screen());
	}

	@Test
	public void bindingRules() throws Exception {
		openSettings();
		tap(-5);
		tap(-5); // action 0, up: -1 and '2'
		assertEquals(17, screen());
		tap('8'); // held by down: message 18, nothing changes
		assertEquals(18, screen());
		assertTrue(Arrays.toString((String[]) get("menuItems")).contains(((String[]) get("strings"))[86]));
		assertEquals(-1, keys()[0][0]);
		assertEquals('2', keys()[0][1]);
		tap(-7);
		assertEquals(17, screen());
		tap('2'); // its own secondary: now its only key
		assertEquals('2', keys()[0][0]);
		assertEquals(NONE, keys()[0][1]);
		tap(-8); // not a bindable key: nothing changes
		assertEquals(17, screen());
		assertEquals('2', keys()[0][0]);
		assertEquals(NONE, keys()[0][1]);
		menu();
	}
}
