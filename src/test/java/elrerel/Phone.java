package elrerel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone, as a phone starts it, and
 * drives it by keys. The game's classes are the emulator's copies: they are
 * reached through the MIDlet's class loader.
 */
final class Phone {
	/**
	 * Raw key codes of the emulated phone; the ad screen treats -7 as quit.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	static MIDlet midlet;
	private static ClassLoader loader;

	/** Starts ExtendTorpedoMidlet with an empty record store, or with the one of the last start. */
	static void start(boolean keepStore) throws Exception {
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		// Deletes every suite's record store files so the game starts with an empty store.
		for (int i = 0; !keepStore && suites != null && i < suites.length; i++)
			if (suites[i].getName().startsWith("suite-"))
				for (File store : suites[i].listFiles())
					store.delete();
		Headless.main(new String[] { "--quiet", "--rms", "file", "--resizableDevice", "240", "320",
				"--appclasspath", "target/classes", "ExtendTorpedoMidlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		// Game classes must come from this loader; the test's own copies would have separate
		// static fields.
		loader = midlet.getClass().getClassLoader();
		while (current() == null)
			Thread.sleep(50);
	}

	/** Starts the game, passes the ad screen and the title and waits for the main menu. */
	static void toMenu() throws Exception {
		start(false);
		key(FIRE);
		// Up to 100 FIREs, each followed by 180 ms, until the main menu, 0x201.
		for (int i = 0; i < 100 && state() != 0x201; i++)
			key(FIRE);
	}

	static void key(int code) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		Thread.sleep(180);
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	static int state() throws Exception {
		return (Integer) get("GameScreen", "state");
	}

	/** Waits up to 15 seconds until the static field holds the value. */
	static void waitFor(String cls, String name, Object value) throws Exception {
		// Returns quietly after 300 × 50 ms; value must box as the field does, since an Integer
		// never equals a Byte.
		for (int i = 0; i < 300 && !value.equals(get(cls, name)); i++)
			Thread.sleep(50);
	}

	private static Field field(Class c, String name) throws Exception {
		// Walks up to superclasses and throws only when no class up to Object declares the field.
		for (;; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	static Object get(String cls, String name) throws Exception {
		return field(loader.loadClass("elrerel." + cls), name).get(null);
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(loader.loadClass("elrerel." + cls), name).set(null, value);
	}

	/** A field of an object of the game. */
	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	/** The text of one of BoardCanvas's glyph labels. */
	static String text(String label) throws Exception {
		return ((String[]) get(get("BoardCanvas", label), "lines"))[0];
	}

	/** Calls a static method of the game, found by its name. */
	static Object call(String cls, String name, Object... args) throws Exception {
		Method[] methods = loader.loadClass("elrerel." + cls).getDeclaredMethods();
		// The first method found with that name is called, overloads alike; a missing name ends in
		// ArrayIndexOutOfBoundsException.
		for (int i = 0;; i++)
			if (methods[i].getName().equals(name)) {
				methods[i].setAccessible(true);
				return methods[i].invoke(null, args);
			}
	}

	/** Moves the cursor to the stroke's first cell, starts the stroke there, draws it by arrow keys and flips it. */
	static void play(byte[][] path) throws Exception {
		// Columns first, then rows, from the cursor's start at (1, 1); for {2, 4}: one RIGHT,
		// three DOWN.
		for (int col = 1; col != path[0][0]; col += col < path[0][0] ? 1 : -1)
			key(col < path[0][0] ? RIGHT : LEFT);
		for (int row = 1; row != path[0][1]; row += row < path[0][1] ? 1 : -1)
			key(row < path[0][1] ? DOWN : UP);
		key(FIRE);
		for (int i = 1; i < path.length; i++)
			key(path[i][0] != path[i - 1][0] ? (path[i][0] > path[i - 1][0] ? RIGHT : LEFT)
					: (path[i][1] > path[i - 1][1] ? DOWN : UP));
		key(FIRE);
		waitFor("BoardCanvas", "state", 4);
	}
}
