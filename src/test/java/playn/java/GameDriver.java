package playn.java;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lanrenex.tupsu.java.TupsuJava;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

import playn.core.Key;
import playn.core.PlayN;

/**
 * Runs the game on PlayN's real Java platform (an LWJGL window, under Xvfb in the tests) the way
 * JavaPlatform.run does, one frame at a time, with a clock that moves one update (50 ms) a frame.
 * Pointer and key input go in through the platform's own pointer and keyboard, and the addresses
 * the game opens are kept instead of starting a browser.
 */
public class GameDriver extends JavaPlatform {
	private static GameDriver driver;

	public final List<String> openedUrls = new ArrayList<String>();
	private int clock;
	private TestGame game;
	private boolean initialised;

	/** The desktop start's game, with its exit kept as a flag. */
	public static class TestGame extends TupsuJava {
		public boolean exited;

		@Override
		public void exit() {
			exited = true;
		}

		public Object view() {
			return activeView;
		}
	}

	private GameDriver(Config config) {
		super(config);
	}

	/** The platform, registered and its window opened once a test JVM, its storage emptied. */
	public static GameDriver get() {
		if (driver == null) {
			Config config = TupsuJava.config();
			config.storageFileName = "tupsu-tests";
			driver = new GameDriver(config);
			PlayN.setPlatform(driver);
			try {
				Display.create();
			} catch (LWJGLException e) {
				throw new RuntimeException(e);
			}
		}
		for (String key : driver.storage().keys()) {
			driver.storage().removeItem(key);
		}
		return driver;
	}

	/** Starts a new game as the desktop start does, on what the storage holds now. */
	public TestGame start() {
		graphics().rootLayer().destroyAll();
		openedUrls.clear();
		clock = 0;
		game = new TestGame();
		TupsuJava.listenToKeys(game);
		if (initialised) {
			game.init();
		} else {
			init(game);
			initialised = true;
		}
		return game;
	}

	@Override
	public int tick() {
		return clock;
	}

	@Override
	public void openURL(String url) {
		openedUrls.add(url);
	}

	public void frame() {
		clock += 50;
		processFrame(game);
		Display.update();
	}

	public void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/** Runs frames until the condition holds; fails after 30 s of game time. */
	public void until(String what, Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 600; i++) {
				if (condition.call()) {
					return;
				}
				frame();
				Thread.sleep(1);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		throw new AssertionError("never happened: " + what);
	}

	public void press(float x, float y) {
		pointer().onMouseDown(clock, x, y);
		frame();
	}

	public void move(float x, float y) {
		pointer().onMouseMove(clock, x, y);
		frame();
	}

	public void release(float x, float y) {
		pointer().onMouseUp(clock, x, y);
		frame();
	}

	public void tap(float x, float y) {
		press(x, y);
		release(x, y);
	}

	/** A drag in ten steps, a frame each. */
	public void drag(float x0, float y0, float x1, float y1) {
		press(x0, y0);
		for (int i = 1; i <= 10; i++) {
			move(x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		release(x1, y1);
	}

	public void key(Key key) {
		((JavaKeyboard) keyboard()).post(key, true, '\0');
		frame();
	}

	/** The colour painted at a window pixel, as 0xRRGGBB. */
	public int pixel(int x, int y) {
		graphics().paint();
		ByteBuffer rgba = BufferUtils.createByteBuffer(4);
		GL11.glReadPixels(x, Display.getHeight() - 1 - y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
		return (rgba.get(0) & 0xFF) << 16 | (rgba.get(1) & 0xFF) << 8 | (rgba.get(2) & 0xFF);
	}

	/** A private field of the game's own classes, read as the tests need to see it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
