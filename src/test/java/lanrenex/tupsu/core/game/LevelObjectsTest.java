/*
 * Checks, level by level, how each kind of level object reacts when the player or a rope meets it:
 * stars and items, activators and the finish, gravity and pinned blocks, invisible bodies, impulse
 * fields and balloons, rounded blocks and the player's fur. Each test opens a level through a
 * LevelDriver and moves it on with throwRope, putPlayer or frames from the GameDriver that driver
 * holds. It then reads the game's private state by name through GameDriver.field. find searches
 * blobObjArr before every layer, so "first" means blob objects ahead of layered ones.
 */
package lanrenex.tupsu.core.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static playn.java.GameDriver.field;

import java.util.List;

import lanrenex.tupsu.core.ConstrainNode;
import lanrenex.tupsu.core.Line;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.game.entities.Atom;
import lanrenex.tupsu.core.game.entities.Balloon;
import lanrenex.tupsu.core.game.entities.DynamicBlock;
import lanrenex.tupsu.core.game.entities.FinishBlock;
import lanrenex.tupsu.core.game.entities.Fur;
import lanrenex.tupsu.core.game.entities.GravityBlock;
import lanrenex.tupsu.core.game.entities.ImpulseBlock;
import lanrenex.tupsu.core.game.entities.PinnedBlock;
import lanrenex.tupsu.core.game.entities.Player;
import lanrenex.tupsu.core.game.entities.RoundedBlock;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyType;
import org.junit.Test;

import playn.core.PlayN;
import playn.java.GameDriver;

/**
 * What each level object does when the player or a rope meets it.
 */
public class LevelObjectsTest {
	/**
	 * Fields initialise in declaration order, so play exists before driver reads its GameDriver,
	 * and frames run here move the level that play opened.
	 */
	LevelDriver play = new LevelDriver();
	GameDriver driver = play.driver;

	<T> T find(GameView view, Class<T> type) {
		return find(view, type, null);
	}

	/** The level's first object of a type (with an image, if one is named). */
	@SuppressWarnings("unchecked")
	<T> T find(GameView view, Class<T> type, String image) {
		// The blob list is copied first so that adding the layers below never grows the world's
		// own list.
		List<Atom> all = new java.util.ArrayList<Atom>((List<Atom>) field(view.gameWorld, "blobObjArr"));
		for (List<Atom> layer : (List<List<Atom>>) field(view.gameWorld, "layerObjArr")) {
			all.addAll(layer);
		}
		for (Atom atom : all) {
			// Images are compared with ==, so a match needs Resources.image to give back the very
			// object the atom holds.
			if (type.isInstance(atom) && (image == null || atom.image == Resources.image(image))) {
				return (T) atom;
			}
		}
		return null;
	}

	@Test
	public void starsAreCountedAndTheSpecialItemGoesToTheInventory() {
		GameView view = play.open(1, 2, 1);
		// Checked before any frame has run, so starsCount is set when the level opens.
		assertEquals(1, view.gameData.starsCount);
		assertTrue(view.gameData.userItems.isEmpty());
		play.throwRope(20, 35.5f);
		driver.until("the swing takes the item and the star", () -> view.gameData.starsCollected == 1);
		// Compared through toString, so this demands exactly one entry, box.
		assertEquals("[box]", view.gameData.userItems.toString());
		GameInventory inventory = field(view.gameUI, "gameInventory");
		// One child in the inventory's group layer stands for the one box.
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
		// World gravity still reads -10 right after the grip and polarity reads 0, so the reversal
		// is judged from the player's velocity after ten frames, where y below zero counts as
		// falling up.
		assertEquals(-10, view.gameWorld.world.getGravity().y, 0);
		assertEquals(0, (int) (Integer) field(find(view, GravityBlock.class), "polarity"));
		driver.frames(10);
		assertTrue("the player falls up", play.player().getBody().getLinearVelocity().y < 0);
		assertTrue(Math.abs(pinned.getBody().getAngle() - angle) > 0.1f);
		// The pin is built from the block's dx and dy fields, and the body's centre must stay 2
		// units (±0.1) from it while it swings.
		Vec2 pin = new Vec2((Float) field(pinned, "dx"), (Float) field(pinned, "dy"));
		assertEquals("around its pin", 2, pinned.getBody().getPosition().sub(pin).length(), 0.1f);
	}

	@Test
	public void whileAnInGravityBodyIsHeldTheNextGrippedBodyHasItsGravityReversed() {
		GameView view = play.open(3, 1, 3);
		DynamicBlock crate = find(view, DynamicBlock.class, "crate");
		play.throwRope(6, 36);
		// Two frames let the first grip set the player's gravityField before the second throw.
		driver.frames(2);
		assertTrue(play.player().gravityField);
		Vec2 at = crate.getBody().getPosition();
		// The rope goes to wherever the crate is now, and gripping it must set its gravity scale
		// to -1.
		play.throwRope(at.x, at.y);
		assertEquals(-1, crate.getBody().getGravityScale(), 0);
	}

	@Test
	public void anInvisibleBodyGrippedLetsThePlayerPassThroughThings() {
		GameView view = play.open(3, 1, 1);
		Player player = play.player();
		play.throwRope(4, 41);
		driver.frames(2);
		// Only the head of the fixture list is checked for being a sensor.
		assertTrue(player.getBody().getFixtureList().isSensor());
		play.putPlayer(24, 44.5f);
		driver.frames(10);
		// Ten frames at (24, 44.5) must pass without the view's end flag being set.
		assertFalse("a hostile touch is ignored", (Boolean) field(view, "end"));
	}

	@Test
	public void impulseFieldsPushThePlayerAndBalloonsLift() {
		GameView view = play.open(2, 2, 1);
		Balloon balloon = find(view, Balloon.class);
		play.putPlayer(4, 41);
		driver.frames(3);
		// No rope is thrown; the field alone must push the player's y velocity below -5 within
		// three frames.
		assertTrue(play.player().getBody().getLinearVelocity().y < -5);
		assertTrue("the balloon rises", balloon.getBody().getLinearVelocity().y < -5);

		// a field turned a quarter to the right pushes along its flow, to the right
		ImpulseBlock turned = new ImpulseBlock(view.gameWorld, view.gameWorld.world,
				PlayN.json().parse("{\"type\": \"impulseBlock\", \"x\": 36, \"y\": 40, \"w\": 3, \"h\": 5, \"a\": 1.5708, \"layer\": 2}"));
		view.gameWorld.add(turned);
		play.putPlayer(36, 40);
		// Velocity is zeroed so that an x velocity above 5 three frames later can only come from
		// the turned field.
		play.player().getBody().setLinearVelocity(new Vec2(0, 0));
		driver.frames(3);
		assertTrue(play.player().getBody().getLinearVelocity().x > 5);
	}

	@Test
	public void roundedBlocksAreRoundedOutlinesOfTheirPolygonWithGrassAndShadowLinesOnTop() {
		GameView view = play.open(1, 1, 1);
		RoundedBlock island = null;
		for (Object entity : ((java.util.Map<?, ?>) field(view.gameWorld, "bodyEntityLUT")).values()) {
			// Every entity in the lookup is scanned, and if more than one RoundedBlock has x 12
			// the last one wins.
			if (entity instanceof RoundedBlock && ((RoundedBlock) entity).x == 12) {
				island = (RoundedBlock) entity;
			}
		}
		// the polygon runs from (5, 43.5) to (19, 43.5) on top and from (6, 46.5) to (18, 46.5) below
		float[] xys = field(island, "xys");
		// 25 points of x and y: 4 × 6 = 24 corner points plus the centre gives 50 floats.
		assertEquals("six points a corner and the centre", (4 * 6 + 1) * 2, xys.length);
		for (int i = 0; i < xys.length - 2; i += 2) {
			assertTrue(xys[i] > 5 && xys[i] < 19 && xys[i + 1] > 43.5f && xys[i + 1] < 46.5f);
		}
		assertEquals(new Vec2(12, 45), new Vec2(xys[xys.length - 2], xys[xys.length - 1]));
		List<?> grass = field(island, "grassArr");
		assertEquals("grass on the long top edge only", 1, grass.size());
		// Grass sits at x 12, the middle of the 5 to 19 top edge, and at its height 43.5.
		assertEquals(12, (Float) field(grass.get(0), "x"), 0.01f);
		assertEquals(43.5f, (Float) field(grass.get(0), "y"), 0.1f);
		boolean shadowLine = false;
		for (Line line : (List<Line>) field(view.gameWorld, "surfaceLines")) {
			// With |= one matching surface line anywhere is enough, and the ends are matched by
			// exact float equality.
			shadowLine |= line._y1 == 43.5f && line._x1 == 5 && line._x2 == 19;
		}
		assertTrue("its top edge casts the player's shadow", shadowLine);
	}

	@Test
	public void theFurTrailsThePlayerAtItsLength() {
		play.open(1, 1, 1);
		Fur fur = field(play.player(), "fur");
		List<ConstrainNode> nodes = field(fur, "nodes");
		play.throwRope(20, 35.5f);
		float trail = 0;
		for (int frame = 0; frame < 15; frame++) {
			driver.frame();
			// where the player was when the fur last followed it, before the physics step
			Vec2 centre = new Vec2(play.player().prevX, play.player().prevY);
			// Nodes pair up as (1, 2), (3, 4) and so on, skipping node 0, so the list needs an odd
			// size or get(i + 1) runs past its end.
			for (int i = 1; i < nodes.size(); i += 2) {
				Vec2 inner = nodes.get(i).getPos().sub(centre), outer = nodes.get(i + 1).getPos().sub(centre);
				assertEquals(0.4f, inner.length(), 0.01f);
				assertEquals("a strand keeps its length", 0.8f, outer.length(), 0.1f);
				// The cross product divided by both lengths is the sine of the angle between a
				// strand's inner and outer halves; 0 means straight out from the centre, and the
				// largest value over 15 frames must exceed 0.05.
				trail = Math.max(trail, Math.abs(Vec2.cross(inner, outer)) / inner.length() / outer.length());
			}
		}
		assertTrue("the strands swing behind", trail > 0.05f);
	}
}
