import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet the way the host does: MicroEmulator headless, the stubs/ phone profile, the
 * record store in memory, and the emulator's own MIDlet class loader. The game's classes come from
 * that loader, so their members are reached by reflection.
 */
final class Phone {
	static final int UP = -59, DOWN = -60, LEFT = -61, FIRE = -26, SOFT_LEFT = -1,
			SOFT_RIGHT = -4;

	final Object midlet;
	final Object canvas;

	private Phone(Object midlet) {
		this.midlet = midlet;
		this.canvas = get(midlet, "canvas");
	}

	/** Starts the game with its own loop running. */
	static Phone start(String... options) throws Exception {
		String[] args = new String[options.length + 3];
		args[0] = "--device";
		args[1] = "org/microemu/device/default/pinball.xml";
		System.arraycopy(options, 0, args, 2, options.length);
		args[args.length - 1] = "GameMIDlet";
		Headless.main(args);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the game, stops its loop and steps the loading screens until the main menu shows. */
	static Phone atMenu(String... options) throws Exception {
		Phone phone = start(options);
		phone.stopLoop();
		for (int i = 0; i < 1000 && phone.state() != 4; i++) {
			phone.update(10, 1);
		}
		return phone;
	}

	/** Selects play on the main menu: a new game on the table, the plunger waiting. */
	Object play() {
		press(FIRE);
		return game();
	}

	/** Puts the ball at (x, y) in free flight with the given speed. */
	void place(int x, int y, int vx, int vy) {
		Object game = game();
		set(game, "fixedX", Long.valueOf((long) x << 10));
		set(game, "fixedY", Long.valueOf((long) y << 10));
		set(game, "ballX", Integer.valueOf(x));
		set(game, "ballY", Integer.valueOf(y));
		set(game, "ballSpeedX", Integer.valueOf(vx));
		set(game, "ballSpeedY", Integer.valueOf(vy));
		set(game, "ballInLauncher", Boolean.FALSE);
		set(game, "gameState", Integer.valueOf(0));
		set(game, "physicsTimer", Integer.valueOf(0));
	}

	/** Puts the ball at rest just under a tile code, the top of its outline on the tile's bottom row. */
	void placeOn(int code) {
		byte[][] map = (byte[][]) get(game(), "collisionMap");
		for (int y = map.length - 1; y >= 0; y--) {
			int first = -1, last = -1;
			for (int x = 0; x < map[y].length; x++) {
				if (map[y][x] == code) {
					last = x;
					first = first < 0 ? x : first;
				}
			}
			if (first >= 0) {
				place((first + last) / 2 - 2, y, 0, 0);
				return;
			}
		}
		throw new IllegalArgumentException("no tile " + code);
	}

	/** Lets the ball touch a tile code for one physics step. */
	void hit(int code) {
		placeOn(code);
		update(5, 1);
	}

	int gameInt(String name) {
		return getInt(game(), name);
	}

	long score() {
		return ((Long) get(game(), "score")).longValue();
	}

	boolean[] keyStates() {
		return (boolean[]) getStatic(canvas.getClass(), "keyStates");
	}

	/** With the loop running: presses a key, waits until the game has taken it, releases it. */
	void tap(int keyCode, int index) throws InterruptedException {
		call(canvas, "keyPressed", Integer.valueOf(keyCode));
		for (int i = 0; i < 500 && keyStates()[index]; i++) {
			Thread.sleep(2);
		}
		call(canvas, "keyReleased", Integer.valueOf(keyCode));
	}

	int state() {
		return ((Integer) get(canvas, "state")).intValue();
	}

	/** Waits for the MIDlet's own loop to reach the given canvas state. */
	boolean waitFor(int state, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (state() != state && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
		return state() == state;
	}

	/** Stops the MIDlet's loop so that the test steps the game itself. */
	void stopLoop() throws InterruptedException {
		Object loop = get(midlet, "gameLoop");
		call(loop, "requestStop");
		((Thread) loop).join(5000);
	}

	void update(int ms, int times) {
		for (int i = 0; i < times; i++) {
			call(canvas, "update", Long.valueOf(ms));
		}
	}

	/** Presses and releases a key, with one 5 ms update while it is down. */
	void press(int keyCode) {
		call(canvas, "keyPressed", Integer.valueOf(keyCode));
		update(5, 1);
		call(canvas, "keyReleased", Integer.valueOf(keyCode));
		update(5, 1);
	}

	void hold(int keyCode) {
		call(canvas, "keyPressed", Integer.valueOf(keyCode));
	}

	void release(int keyCode) {
		call(canvas, "keyReleased", Integer.valueOf(keyCode));
	}

	Object menu() {
		return get(canvas, "menuScreen");
	}

	Object game() {
		return get(canvas, "pinballGame");
	}

	/** A class of the game, as the MIDlet class loader holds it. */
	Class type(String name) throws ClassNotFoundException {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	static Object getStatic(Class type, String name) {
		try {
			return field(type, name).get(null);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	static Object callStatic(Class type, String name, Object... args) {
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(null, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw new IllegalStateException(e.getCause());
				} catch (Exception e) {
					throw new IllegalStateException(name, e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Object get(Object target, String name) {
		try {
			Field f = field(target.getClass(), name);
			return f.get(target);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	static int getInt(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	static Object call(Object target, String name, Object... args) {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (Exception e) {
						throw new IllegalStateException(name, e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static Field field(Class c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
