import static org.junit.Assert.*;

import org.junit.Test;

public class GameScreenSmokeTest {
	@Test
	public void midletShowsGameScreenAndItsThreadRuns() throws Exception {
		assertEquals("GameScreen", GameHarness.start().getClass().getName());
		int before = ((Integer) GameHarness.get("frameCounter")).intValue();
		GameHarness.frames(3);
		assertTrue("game loop runs", ((Integer) GameHarness.get("frameCounter")).intValue() >= before + 3);
		assertNotNull(DMC2DMIDlet.instance.getAppProperty("MIDlet-Name"));
	}
}
