/*
 * Drives the running game through GameDriver and checks the chapter screen two ways: by reading
 * internal state with field(...) and by sampling screen pixels. open() is the shared entry point.
 * The first call in a test starts the game, and later calls wait for whichever chapter screen is
 * shown next, such as after an HD restart or after coming back from a level select. Taps and drags
 * are given in screen pixels. Pages are counted as the camera's x divided by levelSpace. Because
 * several checks need the camera to come to rest, restingPage is called again and again, and each
 * call costs 30 frames.
 */
package lanrenex.tupsu.core.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static playn.java.GameDriver.field;

import java.util.List;
import java.util.Map;

import lanrenex.tupsu.core.DrawUtils;
import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.game.LevelDriver;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.junit.Before;
import org.junit.Test;

import playn.core.Key;
import playn.core.PlayN;
import playn.core.Sound;
import playn.java.GameDriver;
import playn.java.GameDriver.TestGame;

/**
 * The chapter screen, started as the desktop start starts it.
 */
public class ChapterScreenTest {
	/**
	 * The pixel colours expected at the sound button (40, 40) and the HD button (120, 40) when
	 * each is on, and HIGHLIGHT at whichever of them has been switched off.
	 */
	static final int SOUND = 0x3A86FF, HD = 0x8338EC, HIGHLIGHT = 0xFF006E;

	GameDriver driver;
	/**
	 * Each test gets a new instance, so game starts null and the first open() starts the game;
	 * setting it back to null makes the next open() start again on whatever storage then holds.
	 */
	TestGame game;

	@Before
	public void start() {
		driver = GameDriver.get();
	}

	/** Starts the game, or waits for the restarted one, until its chapter strip shows. */
	private ChapterWorld open() {
		if (game == null) {
			game = driver.start();
		}
		// A page of -1 only checks that a chapter view with a loaded world is active, not where
		// its camera rests.
		driver.until("the chapter strip is built", () -> LevelDriver.showsChapters(game, -1));
		// the buttons pop up over a second
		driver.frames(25);
		// Read after the wait, so this is the world of the chapter view now shown, not one from
		// before a restart.
		return field(game.view(), "_chapterWorld");
	}

	/** Whether the music track plays (PlayN's own flag: the tests' clips play to a null device). */
	static boolean musicPlaying() {
		Map<String, Sound> sounds = field(GameMusic.class, "soundMap");
		// The music counts as playing only once its entry is in soundMap and its playing flag is
		// set, so a track that has not been requested yet reads as false instead of failing.
		return sounds.containsKey("music") && (Boolean) field(sounds.get("music"), "playing");
	}

	@Test
	public void startBuildsTheChapterStrip() {
		ChapterWorld world = open();
		List<ChapterEgg> eggs = field(world, "levels");
		// With nothing stored, the strip holds four eggs: the first is open, the next two are
		// locked, and the fourth (the bonus) is open.
		assertEquals(4, eggs.size());
		assertFalse(eggs.get(0).isLocked());
		assertTrue(eggs.get(1).isLocked());
		assertTrue(eggs.get(2).isLocked());
		assertFalse("the bonus egg is never locked", eggs.get(3).isLocked());
		assertNull(field(eggs.get(0), "_point"));
		assertNotNull("a locked egg hangs on a chain", field(eggs.get(1), "_point"));
		driver.until("the music plays", ChapterScreenTest::musicPlaying);

		int title = driver.pixel(400, 300);
		// pixel compares equal to six-digit colours below, so it carries no alpha; the title check
		// needs red to exceed blue by more than 60.
		assertTrue(Integer.toHexString(title), (title >> 16) - (title & 0xFF) > 60);
		int island = driver.pixel(1150, 610);
		int red = island >> 16, green = island >> 8 & 0xFF, blue = island & 0xFF;
		// The island must be green-led: green at least equal to red and more than 30 above blue.
		assertTrue(Integer.toHexString(island), green >= red && green > blue + 30);
		ChapterRope rope = field(world, "rope");
		// The sucker's position is in physics units; multiplying by pxInPhysUnit gives the screen
		// pixel, with no camera offset applied.
		Vec2 sucker = rope.getPosition().mul(PhysWorld.pxInPhysUnit);
		assertEquals(0xC0392B, driver.pixel((int) sucker.x, (int) sucker.y));
		assertEquals(SOUND, driver.pixel(40, 40));
		assertEquals(HD, driver.pixel(120, 40));
	}

	/** The page the camera comes to rest on (it eases there, bouncing, over a second). */
	private int restingPage(ChapterWorld world) {
		driver.frames(30);
		float x = world.getCamera().x;
		int page = Math.round(x / world.levelSpace);
		// Fails while the camera is still between pages; for example, with a levelSpace of 10, an
		// x of 10.0 gives page 1, but an x of 10.4 also rounds to 1 and fails the 0.01 check.
		assertEquals(page * world.levelSpace, x, 0.01f);
		return page;
	}

	@Test
	public void dragsAndTapsMoveBetweenPages() {
		ChapterWorld world = open();
		List<ChapterEgg> eggs = field(world, "levels");
		// A 400 px drag to the left moves forward at least one page.
		driver.drag(800, 400, 400, 400);
		int page = restingPage(world);
		assertTrue(page > 0);
		for (int i = 0; i < eggs.size(); i++) {
			// Page p holds egg p - 1, and page 0 holds no egg, so after moving forward exactly one
			// egg animates.
			assertEquals("only the egg of the page pulses", i == page - 1, field(eggs.get(i), "_animate"));
		}
		float scale = field(eggs.get(page - 1), "_scaleFactor");
		driver.frames(5);
		// The pulse shows as _scaleFactor changing within five frames.
		assertNotEquals(scale, (Float) field(eggs.get(page - 1), "_scaleFactor"), 0.001f);
		driver.drag(400, 400, 800, 400);
		assertTrue("a drag right goes back", restingPage(world) < page);

		// Each tap in the right third moves forward one page; the loop allows at most five taps
		// and stops once page 5 is reached.
		for (int taps = 0; taps < 5 && restingPage(world) < 5; taps++) {
			driver.tap(1100, 400);
		}
		assertEquals("taps in the right third reach the page past the last egg", 5, restingPage(world));
		// A tap at the left side steps back one page, from 5 to 4, where the bonus egg (index 3)
		// pulses.
		driver.tap(100, 400);
		assertEquals(4, restingPage(world));
		assertTrue((Boolean) field(eggs.get(3), "_animate"));
	}

	@Test
	public void aTapOnAnEggPullsItAndAnOpenOneOpensItsChapter() {
		ChapterWorld world = open();
		driver.tap(1100, 400);
		assertEquals(1, restingPage(world));
		// (640, 530) is the egg centred on page 1, the open first chapter.
		driver.tap(640, 530);
		RopeParticles particles = field(world, "particles");
		assertTrue("the rope's particles show while it pulls", particles.visible);
		RopeParticle particle = ((List<RopeParticle>) field(particles, "plist")).get(0);
		// y falls toward 0 as a particle rises, so waiting for y to equal h catches a particle at
		// the start of a rise, and start is measured there.
		driver.until("a particle starts again at the bottom", () -> particle.y == particles.h);
		float start = particle.x;
		driver.until("and rises to the top", () -> particle.y < 1);
		// At the top its x has shrunk to between half and all of its starting value.
		assertTrue("drifting a little toward the middle", particle.x / start > 0.5f && particle.x / start < 1);
		driver.until("chapter 1's level select opens", () -> game.view() instanceof LevelView);
		// a tap before its level file has loaded does nothing
		driver.tap(40, 40);
		assertEquals(1, ((LevelView) game.view()).chapter);
		// With no chapter finished, chapter 1's level select gets one rope.
		assertEquals("one rope with no chapter finished", 1, (int) (Integer) field(game.view(), "userRopesCount"));
		// index reaching 2 is the same readiness sign that LevelDriver waits for.
		driver.until("its icons show", () -> (Integer) field(game.view(), "index") == 2);

		driver.key(Key.ESCAPE);
		// game is still set, so open() waits for the chapter screen that Escape returns to rather
		// than starting a new game.
		world = open();
		assertEquals("back at chapter 1", 1, restingPage(world));
		driver.tap(1100, 400);
		assertEquals(2, restingPage(world));
		Object chapters = game.view();
		driver.tap(640, 530);
		driver.frames(60);
		// After 60 frames the same view is still active, so the tap on locked egg 1 at page 2
		// opened nothing, and the egg stays visible.
		assertSame("a locked egg is pulled but stays", chapters, game.view());
		assertTrue(((List<ChapterEgg>) field(world, "levels")).get(1).visible);

		driver.tap(1100, 400);
		restingPage(world);
		driver.tap(1100, 400);
		assertEquals(4, restingPage(world));
		driver.tap(640, 530);
		driver.until("the bonus chapter opens", () -> game.view() instanceof LevelView);
		assertEquals(4, ((LevelView) game.view()).chapter);
		// The bonus chapter gets three ropes even with no chapter finished.
		assertEquals(3, (int) (Integer) field(game.view(), "userRopesCount"));
	}

	@Test
	public void soundButtonTogglesTheMusicAndMutesEffects() {
		open();
		driver.until("the music plays", ChapterScreenTest::musicPlaying);
		driver.tap(40, 40);
		// Switching sound off stops the music and highlights the button.
		assertTrue(GameMusic.isOff());
		assertFalse(musicPlaying());
		assertEquals(HIGHLIGHT, driver.pixel(40, 40));
		GameMusic.play("suck");
		Map<String, Sound> sounds = field(GameMusic.class, "soundMap");
		// While sound is off, a requested effect is never added to soundMap.
		assertFalse("effects are muted", sounds.containsKey("suck"));

		driver.tap(40, 40);
		assertFalse(GameMusic.isOff());
		driver.until("the music plays again", ChapterScreenTest::musicPlaying);
		assertEquals(SOUND, driver.pixel(40, 40));

		// two effects asked for at once, before either has loaded, each play
		GameMusic.play("suck");
		GameMusic.play("moveup");
		// impl is set once a sound has loaded; both playing flags must then be true.
		driver.until("both load", () -> field(sounds.get("suck"), "impl") != null && field(sounds.get("moveup"), "impl") != null);
		assertTrue((Boolean) field(sounds.get("suck"), "playing"));
		assertTrue((Boolean) field(sounds.get("moveup"), "playing"));
	}

	@Test
	public void hdButtonRestartsInLowGraphicsAndBack() {
		open();
		assertFalse(PhysWorld.lowGraphics);
		driver.tap(120, 40);
		// Tapping HD stores hd as false and restarts the game; the next open() waits for the
		// restarted strip.
		assertFalse(PlayN.json().parse(PlayN.storage().getItem("settings")).getBoolean("hd"));
		open();
		assertTrue(PhysWorld.lowGraphics);
		assertEquals(HIGHLIGHT, driver.pixel(120, 40));
		// an asset loads its "_l" file and a region is scaled by a quarter; the others are as given
		assertEquals(128, (int) Resources.image("bg").width());
		assertEquals(32, (int) Resources.image("sucker1").width());
		assertEquals(512, (int) Resources.image("title").width());
		assertEquals(96, (int) Resources.image("particle").width());
		// In low graphics the suck effect resolves to the silence file.
		assertEquals("sounds/silence", Resources.sound("suck"));

		driver.tap(120, 40);
		open();
		assertFalse(PhysWorld.lowGraphics);
		assertEquals(HD, driver.pixel(120, 40));
		assertEquals(512, (int) Resources.image("bg").width());
		assertEquals(128, (int) Resources.image("sucker1").width());
	}

	@Test
	public void escapeOnTheChapterScreenEndsTheProgram() {
		open();
		assertFalse(game.exited);
		driver.key(Key.ESCAPE);
		// Escape on the chapter screen sets exited, whereas in a level select it goes back a
		// screen.
		assertTrue(game.exited);
	}

	@Test
	public void finishedChaptersUnlockEggsCrackThemAndAddRopes() {
		// A chapter-N key with finished set marks chapter N done; with chapter 1 done, egg 1
		// opens, egg 0 shows the cracked image, and two ropes are given.
		PlayN.storage().setItem("chapter-1", "{\"finished\":true}");
		ChapterWorld world = open();
		List<ChapterEgg> eggs = field(world, "levels");
		assertFalse(eggs.get(1).isLocked());
		assertTrue(eggs.get(2).isLocked());
		assertSame(Resources.image("egg_cracked"), field(eggs.get(0), "_image"));
		assertSame(Resources.image("egg"), field(eggs.get(1), "_image"));
		assertEquals(2, (int) (Integer) field(world, "userRopesCount"));

		PlayN.storage().setItem("chapter-2", "{\"finished\":true}");
		PlayN.storage().setItem("chapter-3", "{\"finished\":true}");
		PlayN.storage().setItem("chapter-4", "{\"finished\":true}");
		// Forces a fresh start, so the new storage is read.
		game = null;
		world = open();
		eggs = field(world, "levels");
		assertFalse(eggs.get(2).isLocked());
		// With all four chapters finished, egg 2 opens and the rope count stops at 3.
		assertEquals("three ropes at most", 3, (int) (Integer) field(world, "userRopesCount"));
	}

	@Test
	public void settingsFlagFollowsTheStoredChoiceAndWhatTheDeviceAllows() {
		open();
		// Spaces are stripped so the check does not depend on how the stored JSON is formatted.
		assertEquals("{\"hd\":true}", PlayN.storage().getItem("settings").replace(" ", ""));
		// With canUseHd false, isLowGraphics reports low graphics and also stores hd as false; the
		// finally block restores canUseHd for later tests.
		PhysWorld.canUseHd = false;
		try {
			assertTrue(PhysWorld.isLowGraphics());
			assertFalse(PlayN.json().parse(PlayN.storage().getItem("settings")).getBoolean("hd"));
		} finally {
			PhysWorld.canUseHd = true;
		}
		// Once canUseHd is back to true, the stored false still gives low graphics.
		assertTrue("a stored choice of low graphics stays", PhysWorld.isLowGraphics());
		PlayN.storage().setItem("settings", "{");
		// Unparsable settings give full graphics and are left in storage as written.
		assertFalse("unreadable settings give full graphics", PhysWorld.isLowGraphics());
		assertEquals("{", PlayN.storage().getItem("settings"));
	}

	@Test
	public void ropeCurveRunsFromItsTopToTheSuckerWhichTurnsWithIt() {
		ChapterWorld world = open();
		ChapterRope rope = field(world, "rope");
		// update(0) rebuilds _points and the drawn strip without advancing time.
		rope.update(0);
		float[] points = field(rope, "_points");
		List<Body> links = field(rope, "_links");
		int n = points.length;
		assertEquals(links.get(0).getPosition().x, points[0], 1e-4f);
		assertEquals(links.get(0).getPosition().y, points[1], 1e-4f);
		assertEquals(rope.getPosition().x, points[n - 2], 1e-4f);
		assertEquals(rope.getPosition().y, points[n - 1], 1e-4f);
		double end = Math.atan2(points[n - 1] - points[n - 3], points[n - 2] - points[n - 4]);
		// The rope's angle is the direction of the curve's last segment minus π/2.
		assertEquals(end - Math.PI / 2, rope.getAngle(), 1e-4);
		// the strip drawn along it is the rope's width wide everywhere
		float[] strip = field((DrawUtils) field(rope, "_drawUtils"), "xys");
		// patternPath stores four floats per point, so the strip is twice the length of points;
		// for example, 21 points give n = 42 and a strip of 84.
		assertEquals(2 * n, strip.length);
		for (int i = 0; i < strip.length; i += 4) {
			// Each vertex pair lies 3.75 apart, which is the rope's width.
			assertEquals(3.75f, (float) Math.hypot(strip[i] - strip[i + 2], strip[i + 1] - strip[i + 3]), 1e-3f);
		}
	}
}
