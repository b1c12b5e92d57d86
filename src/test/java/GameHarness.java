import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, once per JVM, and drives it like a player:
 * key codes go through the emulator's display, so the canvas gets them as on a phone. The test
 * classes extend it to call its helpers by their plain names.
 */
public class GameHarness {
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

	/**
	 * Waits until the game loop has run n more whole frames (frameCounter counts at a frame's
	 * start, so one more start ends the last of them); fails when it stops counting for 1 s.
	 */
	public static void frames(int n) throws Exception {
		int seen = ((Integer) get("frameCounter")).intValue(), target = seen + n + 1;
		long end = System.currentTimeMillis() + 1000;
		for (int now = seen; now < target; now = ((Integer) get("frameCounter")).intValue()) {
			if (now != seen) {
				seen = now;
				end = System.currentTimeMillis() + 1000;
			} else if (System.currentTimeMillis() > end)
				throw new AssertionError("the game loop stopped");
			Thread.sleep(5);
		}
	}

	/** Waits up to n frames until the canvas field (a number) equals expected; returns whether it did. */
	public static boolean until(String field, int expected, int n) throws Exception {
		for (int k = 0; k < n && ((Number) get(field)).intValue() != expected; k++)
			frames(1);
		return ((Number) get(field)).intValue() == expected;
	}

	/**
	 * Starts the game if needed and brings it to the main menu (screen 4): on the language screen
	 * it picks the highlighted language, elsewhere it asks the game loop for screen 4.
	 */
	public static void menu() throws Exception {
		start();
		long end = System.currentTimeMillis() + 30000;
		while (((Byte) get("screen")).byteValue() < 2 && System.currentTimeMillis() < end)
			frames(1);
		if (((Byte) get("screen")).byteValue() == 2)
			tap(-5);
		else
			enter(4);
		while (((Byte) get("screen")).byteValue() != 4 && System.currentTimeMillis() < end)
			frames(1);
		if (((Byte) get("screen")).byteValue() != 4)
			throw new AssertionError("the main menu was not reached");
	}

	/** Asks the game loop for a screen, as the game's own code does (pendingScreen), and waits for it. */
	public static void enter(int screen) throws Exception {
		set("pendingScreen", Byte.valueOf((byte) screen));
		frames(2);
	}

	public static byte screen() throws Exception {
		return ((Byte) get("screen")).byteValue();
	}

	/** Writes a field of the canvas (or of an object reached by "a.b"). */
	public static void set(String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		Object o = dot < 0 ? canvas : get(path.substring(0, dot));
		field(o.getClass(), path.substring(dot + 1)).set(o, value);
	}

	/** Calls a method of the canvas, private or not, by name (the first one of that name). */
	public static Object call(String name, Object... args) throws Exception {
		for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass())
			for (java.lang.reflect.Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(canvas, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
		throw new NoSuchMethodException(name);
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
