/*
 * Checks that the MIDlet's first canvas is a GameScreen whose loop keeps advancing frameCounter,
 * and that its JAD supplies MIDlet-Name.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameScreenSmokeTest extends GameHarness {
	@Test
	public void midletShowsGameScreenAndItsThreadRuns() throws Exception {
		assertEquals("GameScreen", start().getClass().getName());
		int before = ((Integer) get("frameCounter")).intValue();
		frames(3);
		assertTrue("game loop runs", ((Integer) get("frameCounter")).intValue() >= before + 3);
		assertNotNull(DMC2DMIDlet.instance.getAppProperty("MIDlet-Name"));
	}
}
