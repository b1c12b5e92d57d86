import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Settings and key binding (J17, J18) and binding a key that is already bound. */
public class SettingsJobsTest extends GameHarness {
	private static final int NONE = 999999;

	private static int[][] keys() throws Exception {
		return (int[][]) get("keyBindings");
	}

	/** Main menu, default keys, and the settings screen opened from menu row 3. */
	private static void openSettings() throws Exception {
		menu();
		call("initKeyBindings");
		set("keyMapChanged", false);
		set("hasSavedGame", false);
		set("selectedItem", 3);
		tap(-5);
		assertEquals(13, screen());
	}

	@Test
	public void settingsChangeMusicVolumeVibrationAndSaveOnLeaving() throws Exception {
		openSettings();
		set("music.enabled", true);
		set("music.volume", (byte) 100);
		set("vibrationEnabled", true);
		tap(-2);
		tap(-5); // music off
		assertFalse((Boolean) get("music.enabled"));
		tap(-2);
		tap(-3);
		tap(-3);
		assertEquals(80, ((Byte) get("music.volume")).intValue());
		tap(-4);
		assertEquals(90, ((Byte) get("music.volume")).intValue());
		tap(-5);
		tap(-5); // OK past 100 wraps to 0
		assertEquals(0, ((Byte) get("music.volume")).intValue());
		tap(-2);
		tap(-5); // vibration off
		assertFalse((Boolean) get("vibrationEnabled"));
		tap(-7);
		assertEquals(4, screen());
		assertEquals(3, ((Integer) get("selectedItem")).intValue());
		assertFalse((Boolean) get("settingsChanged"));
		set("music.enabled", true);
		set("vibrationEnabled", true);
		assertTrue((Boolean) call("loadProgress")); // saved on leaving
		assertFalse((Boolean) get("music.enabled"));
		assertFalse((Boolean) get("vibrationEnabled"));
		assertEquals(0, ((Byte) get("music.volume")).intValue());
		set("music.volume", (byte) 100);
		set("vibrationEnabled", true);
		for (int from : new int[] { 42, 35 }) { // from the pause menus, back to them
			set("trainingMode", from == 35);
			set("lessonIndex", (byte) 0);
			enter(from);
			enter(13);
			tap(-7);
			assertEquals(from, screen());
		}
		set("trainingMode", false);
	}

	private static boolean musicPlays() throws Exception {
		Object player = get("music.player");
		return player != null && ((javax.microedition.media.Player) player).getState() == javax.microedition.media.Player.STARTED;
	}

	@Test
	public void musicFollowsTheSettingAndComesBackAfterTheGameIsHidden() throws Exception {
		openSettings();
		set("music.enabled", true);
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
		set("music.volume", (byte) 100);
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
		assertTrue(Arrays.toString((String[]) get("textLines")).contains(((String[]) get("strings"))[86]));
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
