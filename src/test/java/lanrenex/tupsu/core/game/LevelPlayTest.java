/*
 * Plays levels the way a user does, by tapping screen points, dragging and pressing Escape through
 * a LevelDriver and its GameDriver, and checks the game's private state after each step. It covers
 * a level's start (an egg on a rope, or a portal with a camera pan), rope grip and release, pause
 * and camera mode, placing inventory items and failing a level. Items are put into PlayN storage
 * before play.open so that the game reads them at start. placedBox looks for a placed box in layer
 * 2 of the world.
 */
package lanrenex.tupsu.core.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static playn.java.GameDriver.field;

import java.util.List;

import lanrenex.tupsu.core.ImageSprite;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.game.entities.Atom;
import lanrenex.tupsu.core.game.entities.DynamicBlock;
import lanrenex.tupsu.core.game.entities.Rope;
import lanrenex.tupsu.core.game.entities.StartPortal;

import org.jbox2d.common.Vec2;
import org.junit.Test;

import playn.core.GroupLayer;
import playn.core.Key;
import playn.core.PlayN;
import playn.java.GameDriver;

/**
 * Playing a level: its start, the ropes, pause, camera mode, the inventory and failure.
 */
public class LevelPlayTest {
	LevelDriver play = new LevelDriver();
	GameDriver driver = play.driver;

	@Test
	public void levelOneEggComesDownOnARopeAndHatchesOnAFriendlyBlock() {
		final GameView view = play.start(1, 1, 1);
		// gameWorld is checked for null first because the world is built over later frames.
		driver.until("the egg's rope comes down", () -> view.gameWorld != null && field(view.gameWorld, "rope") != null);
		GameUIDrapes drapes = field(view.gameUI, "drapes");
		assertNotNull("the drapes start closed", field(drapes, "_layer"));
		assertNull(field(view.gameWorld, "playerEntity"));
		play.play();
		Vec2 hatched = play.player().getBody().getPosition();
		assertEquals("on the friendly island under the egg", 12, hatched.x, 0.5f);
		assertEquals(42.5f, hatched.y, 0.5f);
		assertNull("the drapes opened", field(drapes, "_layer"));
		final GameHint hint = field(view.gameWorld, "hintPopup");
		driver.until("the hint near the player shows", () -> hint.currentId == 0);

		// Read before the throw; a y1 more than 1 unit smaller after 15 frames counts as the
		// camera following upward.
		float cameraY = view.gameWorld.cameraRect.y1;
		play.throwRope(20, 35.5f);
		driver.frames(15);
		assertTrue("the camera follows the player up", view.gameWorld.cameraRect.y1 < cameraY - 1);
	}

	@Test
	public void laterLevelsPanTheCameraAndPopThePlayerOutOfThePortal() {
		final GameView view = play.start(1, 2, 1);
		driver.until("the level is built", () -> (Boolean) field(view, "worldLoaded"));
		// The camera begins at x1 20 and must be near 0 (±1) once play.play has hatched the
		// player.
		assertEquals("the camera starts on the level's camera point", 20, view.gameWorld.cameraRect.x1, 0.01f);
		StartPortal portal = field(view.gameWorld, "startPortalEntity");
		driver.until("the portal pops up", () -> portal.alpha == 1 && portal.visible);
		assertNull(field(view.gameWorld, "playerEntity"));
		play.play();
		assertEquals("the camera has panned to the player", 0, view.gameWorld.cameraRect.x1, 1f);
		assertEquals(12, play.player().getBody().getPosition().x, 0.5f);
		// 45 frames of 50 ms give 2.25 s of game time for the portal to hide.
		driver.frames(45);
		assertFalse("the portal closes after", portal.visible);
	}

	@Test
	public void ropeGripsAFriendlyBlockAndATapOnItsEyeLetsGoOrPullsItBack() {
		play.open(1, 1, 1);
		List<Rope> ropes = field(play.player(), "ropes");
		Rope rope = ropes.get(0);
		play.throwRope(20, 35.5f);
		assertTrue(rope.isAttached());
		driver.frames(10);
		assertTrue("the player swings on it", play.player().getBody().getPosition().x > 15);

		// Cloned because jbox2d's getPosition hands back the body's own vector, which would follow
		// the eye as it moves.
		Vec2 eye = rope.getBody().getPosition().clone();
		// The first tap on the gripping eye releases it; the second, three frames later, pulls the
		// free eye back within 1.5 units of the player.
		play.tap(eye.x, eye.y);
		assertFalse(rope.isAttached());
		driver.frames(3);
		eye = rope.getBody().getPosition().clone();
		play.tap(eye.x, eye.y);
		Vec2 player = play.player().getBody().getPosition();
		assertTrue("the free eye is pulled back", rope.getBody().getPosition().sub(player).length() < 1.5f);
		driver.frame();
		assertTrue("and the player speaks", ((ImageSprite) field(play.player(), "mouthSprite")).isPlaying());

		// Thrown straight up to y 20 above the player, where nothing is there to grip.
		play.throwRope(play.player().getBody().getPosition().x, 20);
		assertFalse("a rope thrown into the air grips nothing", rope.isAttached());
	}

	@Test
	public void pauseHalfClosesTheDrapesAndATapBetweenThemOrEscapeResumes() {
		GameView view = play.open(1, 1, 1);
		driver.tap(40, 40);
		assertTrue((Boolean) field(view, "pause"));
		driver.frames(15);
		GameUIDrapes drapes = field(view.gameUI, "drapes");
		// After 15 frames the drapes' ty must sit at minus a quarter of the screen height, within
		// 1 px.
		assertEquals("half closed", -PlayN.graphics().height() / 4f, (Float) field(drapes, "ty"), 1f);
		assertEquals("the level's title", 1, drapes.getTopLayer().size());
		assertEquals("the levels and restart buttons", 2, drapes.getBottomLayer().size());
		Vec2 at = play.player().getBody().getPosition().clone();
		driver.frames(10);
		// Equal vectors ten frames apart show that no physics step ran while paused.
		assertEquals("the world stands still", at, play.player().getBody().getPosition());

		// A tap at (640, 400) falls between the half-closed drapes and resumes play.
		driver.tap(640, 400);
		driver.frames(15);
		assertFalse((Boolean) field(view, "pause"));
		assertNull(field(drapes, "_layer"));

		// Escape toggles pause both ways, each press followed by 15 frames of the drape animation.
		driver.key(Key.ESCAPE);
		driver.frames(15);
		assertTrue((Boolean) field(view, "pause"));
		driver.key(Key.ESCAPE);
		driver.frames(15);
		assertFalse((Boolean) field(view, "pause"));
	}

	@Test
	public void cameraModeLooksAroundAndComesBackToThePlayer() {
		GameView view = play.open(1, 1, 1);
		driver.tap(120, 40);
		assertTrue((Boolean) field(view, "camera"));
		// Camera mode sets pause as well, so the world does not move while looking around.
		assertTrue((Boolean) field(view, "pause"));
		float x = view.gameWorld.cameraRect.x1;
		driver.drag(900, 400, 400, 400);
		// Dragging 500 px left moves the camera right by 500 / 26.666668, about 18.75 units.
		assertEquals("the drag moves the camera", x + 500 / 26.666668f, view.gameWorld.cameraRect.x1, 0.5f);

		driver.tap(40, 40);
		assertFalse((Boolean) field(view, "camera"));
		assertEquals("back on the player", x, view.gameWorld.cameraRect.x1, 0.01f);

		driver.tap(120, 40);
		driver.tap(120, 40);
		assertTrue((Boolean) field(view, "camera"));
		driver.key(Key.ESCAPE);
		assertFalse("Escape leaves camera mode", (Boolean) field(view, "camera"));
	}

	@Test
	public void anInventoryItemDroppedInTheWorldIsPlacedUnlessOnTheCancelArea() {
		// Two boxes are saved before open so that the game starts with them in the inventory.
		PlayN.storage().setItem("user", "{\"items\":[\"box\",\"box\"]}");
		GameView view = play.open(1, 1, 1);
		driver.press(1240, 60);
		for (int i = 0; i < 6; i++) {
			// The pointer alternates between x 1240 and 1246, staying within 6 px of the press, so
			// editor mode must not start.
			driver.move(1240 + 6 * (i % 2), 64);
		}
		assertFalse("a press that jitters in place takes no item out", (Boolean) field(view, "editorMode"));
		driver.release(1240, 64);
		// This drag ends in the world, leaving one box in tmpItems and one still in userItems.
		driver.drag(1240, 60, 640, 300);
		driver.frames(2);
		assertEquals(1, view.gameData.tmpItems.size());
		assertEquals(1, view.gameData.userItems.size());
		DynamicBlock placed = placedBox(view);
		assertNotNull(placed);
		// The placed box's x lies 24 units right of the camera's left edge.
		assertEquals(view.gameWorld.cameraRect.x1 + 24, placed.getBody().getPosition().x, 0.1f);
		assertFalse("play goes on", (Boolean) field(view, "pause"));

		// The drag ends at (1200, 100) on the cancel area, so both counts stay at one.
		driver.drag(1240, 60, 1200, 100);
		driver.frames(2);
		assertEquals("dropped on the cancel area, nothing is placed", 1, view.gameData.tmpItems.size());
		assertEquals(1, view.gameData.userItems.size());
	}

	static DynamicBlock placedBox(GameView view) {
		List<List<Atom>> layers = field(view.gameWorld, "layerObjArr");
		// Only layer 2 is searched; null comes back when it holds no box item.
		for (Atom atom : layers.get(2)) {
			if (atom instanceof DynamicBlock && atom.image == Resources.image("item-box")) {
				return (DynamicBlock) atom;
			}
		}
		return null;
	}

	@Test
	public void aHostileTouchFailsTheLevelWhichRestartsWithThePlacedItemsBack() {
		PlayN.storage().setItem("user", "{\"items\":[\"box\"]}");
		GameView view = play.open(1, 2, 1);
		driver.drag(1240, 60, 640, 300);
		// The only box is placed, so the inventory is empty before the failure.
		assertTrue(view.gameData.userItems.isEmpty());
		play.putPlayer(24, 44.5f);
		driver.until("the level fails", () -> (Boolean) field(view, "end"));
		GroupLayer root = PlayN.graphics().rootLayer();
		assertTrue(root.size() > 0);
		// play.play must give a fresh view marked restarted, with the box back in userItems and
		// none left in the world.
		GameView restarted = play.play();
		assertNotSame(view, restarted);
		assertTrue((Boolean) field(restarted, "restarted"));
		assertEquals("the placed box is back in the inventory", 1, restarted.gameData.userItems.size());
		assertNull(placedBox(restarted));
	}

	@Test
	public void fallingOutOfTheWorldFailsTheLevel() {
		GameView view = play.open(1, 1, 1);
		// over the gap between the islands
		play.putPlayer(22.5f, 40);
		// Waits until the game's active view is a different GameView, that is, the restarted
		// level.
		driver.until("the player falls out and the level restarts", () -> play.game.view() != view && play.game.view() instanceof GameView);
		// Playing the restarted level shows that it starts normally after a fall.
		play.play();
	}
}
