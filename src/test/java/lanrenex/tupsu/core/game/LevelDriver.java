package lanrenex.tupsu.core.game;

import static playn.java.GameDriver.field;

import java.util.ArrayList;
import java.util.List;

import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.chapter.ChapterView;
import lanrenex.tupsu.core.chapter.ChapterWorld;
import lanrenex.tupsu.core.chapter.LevelView;
import lanrenex.tupsu.core.game.entities.Player;

import org.jbox2d.common.Vec2;

import playn.core.GroupLayer;
import playn.core.Image;
import playn.core.ImageLayer;
import playn.java.GameDriver;
import playn.java.GameDriver.TestGame;

/**
 * Plays levels: opens one as the level select does, and throws ropes and taps at world points.
 */
public class LevelDriver {
	public final GameDriver driver = GameDriver.get();
	public TestGame game;
	public GameView view;

	/** Whether the game shows its built chapter strip and, for a page of 0 or more, rests on it. */
	public static boolean showsChapters(TestGame game, int page) {
		if (!(game.view() instanceof ChapterView) || !(Boolean) field(game.view(), "_worldLoaded")) {
			return false;
		}
		ChapterWorld world = field(game.view(), "_chapterWorld");
		return page < 0 || Math.abs(world.getCamera().x - page * world.levelSpace) < 0.01f;
	}

	/** Starts the game on what the storage holds and waits for the chapter screen. */
	public void chapterScreen() {
		game = driver.start();
		driver.until("the chapter screen", () -> showsChapters(game, -1));
	}

	/** Starts the game and opens a chapter's level select the way the chapter screen does. */
	public LevelView levelSelect(int chapter) {
		chapterScreen();
		LevelView levels = new LevelView(game, 1);
		levels.setChapter(chapter);
		game.activateView(levels);
		driver.until("the level select", () -> (Integer) field(levels, "index") == 2);
		// the icons and the back button settle
		driver.frames(25);
		return levels;
	}

	/** Starts the game and activates a level the way the level select does. */
	public GameView start(int chapter, int level, int ropes) {
		chapterScreen();
		GameView gameView = new GameView(game, ropes);
		gameView.setLevel(chapter, level, 2);
		game.activateView(gameView);
		return gameView;
	}

	/** Starts the game and opens a level until its player is out. */
	public GameView open(int chapter, int level, int ropes) {
		start(chapter, level, ropes);
		return play();
	}

	/** Starts the game and picks a level in its chapter's level select, as a player does. */
	public GameView select(int chapter, int level) {
		levelSelect(chapter);
		return pick(level);
	}

	/** In the open level select, moves to a level's icon (of two) and taps it. */
	public GameView pick(int level) {
		if (level == 2) {
			driver.tap(1100, 400);
			driver.frames(30);
		}
		driver.tap(640, 400);
		return play();
	}

	/** Swings into the finish (every level but 2-1 is won so) and waits for the success screen's buttons. */
	public void win(final int buttons) {
		throwRope(20, 35.5f);
		driver.until("the success screen's buttons", () -> buttons().size() == buttons);
	}

	/** The images of the buttons on the lower drape. */
	public List<Image> buttons() {
		List<Image> images = new ArrayList<Image>();
		GroupLayer drape = ((GameUIDrapes) field(view.gameUI, "drapes")).getBottomLayer();
		for (int i = 0; drape != null && i < drape.size(); i++) {
			images.add(((ImageLayer) ((GroupLayer) drape.get(i)).get(0)).image());
		}
		return images;
	}

	/** Waits until the active level's player is out and the world takes input. */
	public GameView play() {
		driver.until("the level's player is out", () -> game.view() instanceof GameView
				&& ((GameView) game.view()).gameWorld != null && ((GameView) game.view()).gameWorld.ready
				&& !(Boolean) field(game.view(), "end"));
		view = (GameView) game.view();
		// the pause and camera buttons and the inventory pop up
		driver.frames(20);
		return view;
	}

	public Player player() {
		return field(view.gameWorld, "playerEntity");
	}

	/** Puts the player at a world point by hand, awake as if it had moved there. */
	public void putPlayer(float x, float y) {
		player().setPos(x, y);
		player().getBody().setAwake(true);
	}

	public float screenX(float x) {
		return (x - view.gameWorld.cameraRect.x1) * PhysWorld.pxInPhysUnit;
	}

	public float screenY(float y) {
		return (y - view.gameWorld.cameraRect.y1) * PhysWorld.pxInPhysUnit;
	}

	/** A drag from the player to a world point, in ten steps: throws a rope's eye there. */
	public void throwRope(float x, float y) {
		Vec2 p = player().getBody().getPosition().clone();
		driver.press(screenX(p.x), screenY(p.y));
		for (int i = 1; i <= 10; i++) {
			// the camera may follow the player during the drag, so each step is placed anew
			driver.move(screenX(p.x + (x - p.x) * i / 10), screenY(p.y + (y - p.y) * i / 10));
		}
		driver.release(screenX(x), screenY(y));
		driver.frames(2);
	}

	public void tap(float x, float y) {
		driver.tap(screenX(x), screenY(y));
	}
}
