/*
 * Opens a chapter's level select through LevelDriver, which starts the game and activates a
 * LevelView as a chapter egg would, then checks icon images and stars, paging, the locked icon,
 * and both ways back. Icons lie levelSpace apart along the camera.
 */
package lanrenex.tupsu.core.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static playn.java.GameDriver.field;

import java.util.List;

import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.game.GameButton;
import lanrenex.tupsu.core.game.GameView;
import lanrenex.tupsu.core.game.LevelDriver;

import org.junit.Test;

import playn.core.GroupLayer;
import playn.core.ImageLayer;
import playn.core.Key;
import playn.core.PlayN;
import playn.java.GameDriver;
import playn.java.GameDriver.TestGame;

/**
 * A chapter's level select, opened as the chapter screen opens it.
 */
public class LevelSelectTest {
	LevelDriver play = new LevelDriver();
	/**
	 * This is the same GameDriver that LevelDriver holds; game is taken from it on each open.
	 */
	GameDriver driver = play.driver;
	TestGame game;

	private LevelView open(int chapter) {
		LevelView levels = play.levelSelect(chapter);
		game = play.game;
		return levels;
	}

	private static ImageLayer icon(LevelView levels, int i) {
		// The icon's image layer, whose image distinguishes level art from the locked levelq
		// image.
		return field(((List<LevelIcon>) field(levels, "icons")).get(i), "iconLayer");
	}

	private void onIcon(LevelView levels, int i) {
		driver.frames(25);
		// After 25 frames of easing, icon i is centred when cameraRect.x1 equals i times
		// levelSpace.
		assertEquals(i * levels.levelSpace, ((Rectangle) field(levels, "cameraRect")).x1, 0.01f);
	}

	@Test
	public void iconsShowNamesAndStarsAndATapStartsTheCentredOpenLevel() {
		// Level 1-1 stored as finished with 2 stars shows two star layers and opens level 2's art.
		PlayN.storage().setItem("1-1", "{\"levelFinished\":true,\"stars\":2}");
		LevelView levels = open(1);
		List<LevelIcon> icons = field(levels, "icons");
		assertEquals("First swing", icons.get(0).levelObj.getString("name"));
		assertSame(Resources.image("icon-1-1"), icon(levels, 0).image());
		assertEquals(2, ((GroupLayer) field(icons.get(0), "starsLayer")).size());
		assertSame("open, as level 1 is finished", Resources.image("icon-1-2"), icon(levels, 1).image());

		// A drag to the left reaches icon 1, a left tap goes back to icon 0, a right tap goes
		// forward again, and a centre tap starts the centred level.
		driver.drag(900, 400, 500, 400);
		onIcon(levels, 1);
		driver.tap(100, 400);
		onIcon(levels, 0);
		driver.tap(1100, 400);
		onIcon(levels, 1);
		driver.tap(640, 400);
		driver.until("level 2 starts", () -> game.view() instanceof GameView);
		assertEquals(2, (int) (Integer) field(game.view(), "level"));
		assertEquals(1, (int) (Integer) field(game.view(), "chapter"));
	}

	@Test
	public void aLockedLevelShowsTheQuestionMarkAndDoesNotStart() {
		LevelView levels = open(2);
		// With nothing stored in chapter 2, level 2 is locked, and a centre tap leaves the select
		// active.
		assertSame(Resources.image("levelq"), icon(levels, 1).image());
		driver.tap(1100, 400);
		onIcon(levels, 1);
		driver.tap(640, 400);
		driver.frames(30);
		assertSame(levels, game.view());
	}

	@Test
	public void theBackButtonAndEscapeReturnToTheChapterScreenAtThisChapter() {
		LevelView levels = open(2);
		driver.tap(40, 40);
		GameButton back = field(levels, "mainMenuButton");
		// Checked at once after the tap: the button shrinks below 0.95 before the chapter screen
		// replaces the view.
		assertTrue("its press eases in: it shrinks first", back.getLayer().scaleX() < 0.95f);
		driver.until("the chapter screen at chapter 2", () -> LevelDriver.showsChapters(game, 2));
		open(3);
		// Escape on a fresh game's chapter 3 select also returns to that chapter's page.
		driver.key(Key.ESCAPE);
		driver.until("the chapter screen at chapter 3", () -> LevelDriver.showsChapters(game, 3));
	}
}
