package lanrenex.tupsu.core.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static playn.java.GameDriver.field;

import java.util.List;

import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.game.entities.Atom;
import lanrenex.tupsu.core.game.entities.Balloon;
import lanrenex.tupsu.core.game.entities.DynamicBlock;
import lanrenex.tupsu.core.game.entities.FinishBlock;
import lanrenex.tupsu.core.game.entities.GravityBlock;
import lanrenex.tupsu.core.game.entities.PinnedBlock;
import lanrenex.tupsu.core.game.entities.Player;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyType;
import org.junit.Test;

import playn.java.GameDriver;

/**
 * What each level object does when the player or a rope meets it.
 */
public class LevelObjectsTest {
	LevelDriver play = new LevelDriver();
	GameDriver driver = play.driver;

	<T> T find(GameView view, Class<T> type) {
		return find(view, type, null);
	}

	/** The level's first object of a type (with an image, if one is named). */
	@SuppressWarnings("unchecked")
	<T> T find(GameView view, Class<T> type, String image) {
		List<Atom> all = new java.util.ArrayList<Atom>((List<Atom>) field(view.gameWorld, "blobObjArr"));
		for (List<Atom> layer : (List<List<Atom>>) field(view.gameWorld, "layerObjArr")) {
			all.addAll(layer);
		}
		for (Atom atom : all) {
			if (type.isInstance(atom) && (image == null || atom.image == Resources.image(image))) {
				return (T) atom;
			}
		}
		return null;
	}

	@Test
	public void starsAreCountedAndTheSpecialItemGoesToTheInventory() {
		GameView view = play.open(1, 2, 1);
		assertEquals(1, view.gameData.starsCount);
		assertTrue(view.gameData.userItems.isEmpty());
		play.throwRope(20, 35.5f);
		driver.until("the swing takes the item and the star", () -> view.gameData.starsCollected == 1);
		assertEquals("[box]", view.gameData.userItems.toString());
		GameInventory inventory = field(view.gameUI, "gameInventory");
		assertEquals("one row in the inventory", 1, ((playn.core.GroupLayer) field(inventory, "groupLayer")).size());
	}

	@Test
	public void anActivatorSucksThePlayerInAndTheFinishShowsOnceItIsUsed() {
		GameView view = play.open(2, 1, 1);
		FinishBlock finish = field(view.gameWorld, "finishEntity");
		assertFalse(finish.visible);
		play.throwRope(17, 36);
		driver.until("the activator sucks the player in", () -> play.player().getBody().getType() == BodyType.STATIC);
		assertEquals(new Vec2(17, 36), play.player().getBody().getPosition());
		assertTrue(finish.visible);
		driver.until("the player is let go", () -> play.player().getBody().getType() == BodyType.DYNAMIC);
	}

	@Test
	public void aGravityBlockGrippedReversesTheWorldsGravityAndAPinnedBlockSwings() {
		GameView view = play.open(2, 1, 1);
		PinnedBlock pinned = find(view, PinnedBlock.class);
		float angle = pinned.getBody().getAngle();
		play.throwRope(6, 36);
		assertEquals(-10, view.gameWorld.world.getGravity().y, 0);
		assertEquals(0, (int) (Integer) field(find(view, GravityBlock.class), "polarity"));
		driver.frames(10);
		assertTrue("the player falls up", play.player().getBody().getLinearVelocity().y < 0);
		assertTrue(Math.abs(pinned.getBody().getAngle() - angle) > 0.1f);
		Vec2 pin = new Vec2((Float) field(pinned, "dx"), (Float) field(pinned, "dy"));
		assertEquals("around its pin", 2, pinned.getBody().getPosition().sub(pin).length(), 0.1f);
	}

	@Test
	public void whileAnInGravityBodyIsHeldTheNextGrippedBodyHasItsGravityReversed() {
		GameView view = play.open(3, 1, 3);
		DynamicBlock crate = find(view, DynamicBlock.class, "crate");
		play.throwRope(6, 36);
		driver.frames(2);
		assertTrue(play.player().gravityField);
		Vec2 at = crate.getBody().getPosition();
		play.throwRope(at.x, at.y);
		assertEquals(-1, crate.getBody().getGravityScale(), 0);
	}

	@Test
	public void anInvisibleBodyGrippedLetsThePlayerPassThroughThings() {
		GameView view = play.open(3, 1, 1);
		Player player = play.player();
		play.throwRope(4, 41);
		driver.frames(2);
		assertTrue(player.getBody().getFixtureList().isSensor());
		player.setPos(24, 44.5f);
		driver.frames(10);
		assertFalse("a hostile touch is ignored", (Boolean) field(view, "end"));
	}

	@Test
	public void impulseFieldsPushThePlayerAndBalloonsLift() {
		GameView view = play.open(2, 2, 1);
		Balloon balloon = find(view, Balloon.class);
		play.player().setPos(4, 41);
		driver.frames(3);
		assertTrue(play.player().getBody().getLinearVelocity().y < -5);
		assertTrue("the balloon rises", balloon.getBody().getLinearVelocity().y < -5);
	}
}
