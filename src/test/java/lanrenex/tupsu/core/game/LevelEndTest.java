/*
 * Plays levels to the finish through LevelDriver and checks what a win leaves behind: the success
 * screen's stars, points and lower-drape buttons; progress written under the user, chapter-level
 * and chapter-N storage keys; and where each button or Escape leads. The buttons lead to the next
 * level, the next chapter, the credits, or the level select. The drape buttons sit at y 700, with
 * levels on the left, restart in the middle and next or world on the right.
 */
package lanrenex.tupsu.core.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static playn.java.GameDriver.field;

import java.util.Arrays;
import java.util.List;

import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.chapter.ChapterEgg;
import lanrenex.tupsu.core.chapter.ChapterWorld;
import lanrenex.tupsu.core.chapter.CreditsView;
import lanrenex.tupsu.core.chapter.LevelIcon;
import lanrenex.tupsu.core.chapter.LevelView;

import org.junit.Test;

import playn.core.GroupLayer;
import playn.core.Image;
import playn.core.ImageLayer;
import playn.core.Json;
import playn.core.Key;
import playn.core.PlayN;
import playn.java.GameDriver;

/**
 * The end of a level: the success screen, saved progress, what comes next, credits and sharing.
 */
public class LevelEndTest {
	LevelDriver play = new LevelDriver();
	GameDriver driver = play.driver;

	static List<Image> images(String... ids) {
		// Maps ids to the Image objects Resources hands out, so lists compare equal only when the
		// same images are shown.
		Image[] images = new Image[ids.length];
		for (int i = 0; i < ids.length; i++) {
			images[i] = Resources.image(ids[i]);
		}
		return Arrays.asList(images);
	}

	/** The images of the buttons on the success screen outside the drapes (the share buttons). */
	static int shareButtons(GameView view) {
		GroupLayer layer = field(view.gameUI, "mainLayer");
		int count = 0;
		for (int i = 0; i < layer.size(); i++) {
			// A share button is counted as a two-child group whose first child shows one of the
			// three share images.
			if (layer.get(i) instanceof GroupLayer && ((GroupLayer) layer.get(i)).size() == 2
					&& ((GroupLayer) layer.get(i)).get(0) instanceof ImageLayer && images("facebook", "like", "twitter").contains(((ImageLayer) ((GroupLayer) layer.get(i)).get(0)).image())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void aWinShowsTheSuccessScreenWithPointsStarsANewBoxAndButtons() {
		// The user starts at level 1 with 29 points; three stars add one point each, 29 + 3 = 32,
		// and the level-up that follows adds a box.
		PlayN.storage().setItem("user", "{\"lvl\":1,\"exp\":29,\"score\":0,\"items\":[]}");
		GameView view = play.select(1, 1);
		play.win(3);
		assertFalse("the finish sucked the player in", play.player().visible);
		assertTrue((Boolean) field(view, "end"));
		assertEquals(3, view.gameData.starsGained);
		GameSuccessStarsView stars = field(view.gameUI, "gameSuccessStarsView");
		assertEquals("the points counted up by a star's worth each", 29 + 3, (int) (Integer) field(stars, "userExp"));
		assertEquals(3, ((GroupLayer) field(stars, "starGroupLayer")).size());
		assertTrue(view.gameData.lvlUp);
		assertEquals("a new box on the level-up", "[box]", view.gameData.userItems.toString());
		assertEquals(images("levels", "restart", "next"), play.buttons());
		// Chapter 1's success screen carries two share buttons.
		assertEquals("facebook and twitter on chapter 1", 2, shareButtons(view));

		// The middle button, restart, builds a new GameView on the same level.
		driver.tap(640, 700);
		GameView again = play.play();
		assertNotSame(view, again);
		assertEquals("restart plays the level again", 1, again.gameData.level);
	}

	@Test
	public void aWinSavesProgressWhichTheNextStartShows() {
		PlayN.storage().setItem("1-1", "{\"levelFinished\":true}");
		// Level 1-2 is reached because 1-1 is finished; the user owns a box, and the drag from
		// near the top-right corner places it in the level before the win.
		PlayN.storage().setItem("user", "{\"items\":[\"box\"]}");
		GameView view = play.select(1, 2);
		driver.drag(1240, 60, 1000, 150);
		play.win(3);
		Json.Object user = PlayN.json().parse(PlayN.storage().getItem("user"));
		assertEquals(1, user.getInt("lvl"));
		// The user's points become three stars times gainedExp.
		assertEquals(view.gameData.gainedExp * 3, user.getInt("exp"));
		assertEquals("the placed box is gone, the collected one kept", "box", user.getArray("items").getString(0));
		// The placed box leaves items and the collected one is added, leaving one.
		assertEquals(1, user.getArray("items").length());
		Json.Object level = PlayN.json().parse(PlayN.storage().getItem("1-2"));
		assertEquals(1, level.getInt("score"));
		assertEquals(3, level.getInt("stars"));
		assertTrue(level.getBoolean("removeItem"));
		assertTrue(level.getBoolean("containsItem"));
		assertTrue(level.getBoolean("levelFinished"));
		assertEquals(1, level.getArray("items").length());
		// 1-2 is chapter 1's last level, so its win also marks chapter-1 as finished.
		assertTrue(PlayN.json().parse(PlayN.storage().getItem("chapter-1")).getBoolean("finished"));

		// A new start reads the storage back: egg 1 is open, icon 1 shows three stars, and
		// replaying 1-2 restores the box but not the taken special item.
		play.chapterScreen();
		List<ChapterEgg> eggs = field((ChapterWorld) field(play.game.view(), "_chapterWorld"), "levels");
		assertFalse("the next chapter is open", eggs.get(1).isLocked());
		LevelView levels = play.levelSelect(1);
		LevelIcon icon = ((List<LevelIcon>) field(levels, "icons")).get(1);
		assertEquals("the stars earned", 3, ((GroupLayer) field(icon, "starsLayer")).size());
		GameView again = play.pick(2);
		assertNotNull("the placed box is back in the level", LevelPlayTest.placedBox(again));
		assertNull("the special item was taken", new LevelObjectsTest().find(again, lanrenex.tupsu.core.game.entities.SpecialBlock.class));
	}

	@Test
	public void nextShowsTheNextLevelsIconThenPlaysIt() {
		GameView view = play.select(1, 1);
		play.win(3);
		driver.tap(1067, 700);
		// After next, the finished view's world is unloaded and the root layer shows only the next
		// level's icon before level 2 plays.
		driver.until("the next level's icon", () -> !(Boolean) field(view, "worldLoaded") && PlayN.graphics().rootLayer().size() == 1);
		GroupLayer shown = (GroupLayer) PlayN.graphics().rootLayer().get(0);
		LevelIcon next = ((List<LevelIcon>) field(view, "icons")).get(1);
		assertEquals(next.getLayer(), shown.get(0));
		GameView second = play.play();
		assertEquals(2, second.gameData.level);
	}

	@Test
	public void worldOnAChaptersLastLevelOpensTheChapterScreenAtTheNextChapter() {
		PlayN.storage().setItem("1-1", "{\"levelFinished\":true}");
		play.select(1, 2);
		play.win(3);
		// On a chapter's last level the right button is world, and it leads to the chapter screen
		// at the next chapter.
		assertEquals(images("levels", "restart", "world"), play.buttons());
		driver.tap(1067, 700);
		driver.until("the chapter screen at chapter 2", () -> LevelDriver.showsChapters(play.game, 2));
	}

	@Test
	public void theEndAfterChapterThreeRunsTheCreditsAndComesBack() {
		PlayN.storage().setItem("3-1", "{\"levelFinished\":true}");
		play.select(3, 2);
		play.win(3);
		driver.tap(1067, 700);
		driver.until("the credits", () -> play.game.view() instanceof CreditsView);
		// After 3-2 the right button runs CreditsView; a root child appearing shows the credits
		// are drawn, and they end on the chapter screen.
		driver.until("the credits show end1", () -> PlayN.graphics().rootLayer().size() > 0);
		driver.until("back at the chapter screen", () -> LevelDriver.showsChapters(play.game, -1));
	}

	@Test
	public void theBonusChaptersLastLevelOffersNoNextButton() {
		PlayN.storage().setItem("4-1", "{\"levelFinished\":true}");
		play.select(4, 2);
		// The bonus chapter's last level gets only two buttons, and 20 more frames show that no
		// third appears.
		play.win(2);
		driver.frames(20);
		assertEquals(images("levels", "restart"), play.buttons());
	}

	@Test
	public void shareButtonsOpenTheirAddressesAndLevelsOpensTheLevelSelect() {
		PlayN.storage().setItem("2-1", "{\"levelFinished\":true}");
		GameView view = play.select(2, 2);
		play.win(3);
		assertEquals(3, shareButtons(view));
		// Chapter 2 shows three share buttons, tapped left to right; each opens its address
		// through openUrl, and the driver records them in order.
		driver.tap(560, 156);
		driver.tap(640, 156);
		driver.tap(720, 156);
		assertEquals(3, driver.openedUrls.size());
		assertEquals("https://social.example/studio-page", driver.openedUrls.get(0));
		assertTrue(driver.openedUrls.get(1).contains("addUserReview"));
		// The third carries the level's name, percent-encoded, in its query.
		assertTrue(java.net.URI.create(driver.openedUrls.get(2)).getRawQuery().contains("Cleared%20level%20Balloon%20ride"));

		// The left button, levels, opens this chapter's select.
		driver.tap(213, 700);
		driver.until("the level select at this level", () -> play.game.view() instanceof LevelView && (Integer) field(play.game.view(), "index") == 2);
		assertEquals(2, ((LevelView) play.game.view()).chapter);
		driver.frames(25);
		// Level 2 is icon 1, so once settled x1 equals one levelSpace, which is 24.
		assertEquals(24, ((lanrenex.tupsu.core.Rectangle) field(play.game.view(), "cameraRect")).x1, 0.01f);
	}

	@Test
	public void escapeAtTheLevelsEndOpensTheLevelSelect() {
		play.select(1, 1);
		play.win(3);
		// Escape after the win opens the level select.
		driver.key(Key.ESCAPE);
		driver.until("the level select", () -> play.game.view() instanceof LevelView);
	}
}
