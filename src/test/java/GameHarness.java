import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, once per JVM, and drives it like a player:
 * key codes go through the emulator's display, so the canvas gets them as on a phone.
 */
public final class GameHarness {
	private static Canvas canvas;

	/** Starts the MIDlet (first call only) and returns the canvas it shows. */
	public static synchronized Canvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "DMC2DMIDlet",
					"--propertiesjad", "target/game.jad" });
			long end = System.currentTimeMillis() + 20000;
			while (canvas == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				Displayable d = DMC2DMIDlet.instance == null ? null : Display.getDisplay(DMC2DMIDlet.instance).getCurrent();
				if (d instanceof Canvas)
					canvas = (Canvas) d;
			}
			if (canvas == null)
				throw new IllegalStateException("the MIDlet showed no canvas");
		}
		return canvas;
	}

	public static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	public static void release(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** Presses and releases a key, a frame apart, then waits a frame. */
	public static void tap(int keyCode) throws Exception {
		press(keyCode);
		frames(1);
		release(keyCode);
		frames(1);
	}

	/** Waits until the game loop has run n more frames (frameCounter), at most 1 s a frame. */
	public static void frames(int n) throws Exception {
		int until = ((Integer) get("frameCounter")).intValue() + n;
		long end = System.currentTimeMillis() + 1000L * n;
		while (((Integer) get("frameCounter")).intValue() < until && System.currentTimeMillis() < end)
			Thread.sleep(5);
	}

	/** Reads a field of the canvas, private or not; "a.b" reads field b of field a. */
	public static Object get(String path) throws Exception {
		Object o = canvas;
		for (String name : path.split("\\."))
			o = field(o.getClass(), name).get(o);
		return o;
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}
}
