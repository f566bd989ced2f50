/*
 * Player ball: a dynamic circular body that owns a set of Rope entities (their count comes from
 * GameData) and a Fur entity. Both are created by init() and added to the view world. onClick,
 * onDrag and onDragOver route input to the nearest rope or the first free one. Each update passes
 * the body position to every rope and folds their states into the invisibility, gravity-field and
 * mouth-animation flags. A touching contact with a body whose user data is "hostile" while
 * visible, or falling outside the world vertically, calls the abstract finishEvent(false).
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.ImageSprite;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.TimerUtils;
import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.game.GameData;
import lanrenex.tupsu.core.game.GameWorld;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

import playn.core.Image;
import playn.core.Json;
import playn.core.PlayN;
import playn.core.Surface;

public abstract class Player extends DynamicBlock implements
		PhysicsEntity.HasContactListener {

	/**
	 * Set in initPhysicsBody to (w + h) / 4. contains() accepts touches within five times this
	 * value.
	 */
	private float radius = 1.0f;
	private List<Rope> ropes = new ArrayList<Rope>(0);

	private ImageSprite mouthSprite;
	private Image hair;
	private float hairW;
	private float hairH;
	private float ohairW;
	private float ohairH;
	private Fur fur;

	private boolean levelEnd = false;

	/**
	 * Recomputed every update as true when any rope reports invisibility. It turns the body
	 * fixture into a sensor, makes the aura pulse and makes hostile contacts harmless.
	 */
	boolean invisible = false;
	private float invisibleTime = 0.0f;
	float[] anim1 = { 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0 };
	int animInd = 0;

	Vec2 pos = new Vec2(0.0f, 0.0f);
	private float auraW;
	private float auraH;
	private float oauraW;
	private float oauraH;

	private boolean speaking = false;
	private boolean showHairCut = false;

	private float mouthAlpha = 1;
	private float mass;

	/**
	 * True while any rope reports a change in gravity, refreshed on every update.
	 */
	public boolean gravityField = false;

	private ViewWorld _viewWorld;
	private Rectangle worldRect;
	private GameData gameData;
	private World world;

	Fixture fixture;

	public Player(GameWorld gameWorld, World world, Json.Object object,
			GameData gameData) {
		super(gameWorld, world, object);

		this._viewWorld = gameWorld;
		this.worldRect = _viewWorld.worldRect;
		this.gameData = gameData;
		this.world = world;

		// update(0) runs while the rope list is still empty, so it only sets alpha, the mouth
		// frame and prevX/prevY. updatePos(1) then places px and py exactly on the body for the
		// first paint.
		update(0);
		updatePos(1);
	}

	@Override
	public void cullEntity(Rectangle r) {
	}

	/**
	 * Needs the body position and gameData.ropeCount, so it runs after construction. Ropes are
	 * created before the fur.
	 */
	public void init() {
		createRopes(_viewWorld);
		createFur(_viewWorld);
	}

	private void createFur(ViewWorld viewWorld) {
		Vec2 pos = getBody().getPosition();
		Json.Object ropeJson = PlayN.json().createObject();
		ropeJson.put("x", pos.x);
		ropeJson.put("y", pos.y);
		ropeJson.put("w", 1.8f);
		ropeJson.put("h", 1.8f);

		fur = new Fur(viewWorld, world, ropeJson, this);
		viewWorld.add(fur);
	}

	private void createRopes(ViewWorld viewWorld) {
		ropes.clear();
		Vec2 pos = getBody().getPosition();

		for (int i = 0; i < gameData.ropeCount; i++) {
			Json.Object ropeJson = PlayN.json().createObject();
			// Start x positions step by 0.5 from 0.5 left of the centre, so three ropes start at
			// -0.5, 0 and 0.5.
			ropeJson.put("x", pos.x + (-0.5f + 0.5f * i));
			ropeJson.put("y", pos.y);
			ropeJson.put("w", 1.1f);
			ropeJson.put("h", 1.1f);

			// Each rope's reverseGravity call is forwarded to the subclass's
			// reverseGravityByPlayer.
			Rope rope = new Rope(viewWorld, world, ropeJson, this) {
				@Override
				public void reverseGravity() {
					reverseGravityByPlayer();
				}

			};
			ropes.add(rope);
			viewWorld.add(rope);
		}

		// Offsets cover one to three ropes. A single rope sits at y -0.6, two ropes sit at x ±0.5,
		// and three ropes add one at y -0.6; any other count keeps the default offsets.
		if (gameData.ropeCount == 1) {
			ropes.get(0).setOffset(0, -0.6f);
		} else if (gameData.ropeCount == 2) {
			ropes.get(0).setOffset(-0.5f, 0);
			ropes.get(1).setOffset(0.5f, 0);
		} else if (gameData.ropeCount == 3) {
			ropes.get(0).setOffset(-0.5f, 0);
			ropes.get(1).setOffset(0, -0.6f);
			ropes.get(2).setOffset(0.5f, 0);
		}

	}

	@Override
	public void initEntityLayer(ViewWorld viewWorld, Json.Object object) {
		// The entity image becomes the aura, drawn 2.2 times the body size and centred by the
		// negative half-size offsets. The haircut uses 2.3 times the body size.
		image = Resources.image("aura");

		auraW = this.w * 2.2f;
		auraH = this.h * 2.2f;
		oauraW = -auraW / 2;
		oauraH = -auraH / 2;

		mouthSprite = new ImageSprite(Resources.image("mouth"), w * 0.6f,
				h * 0.6f, 5);
		// Frame 4 is also the frame update shows while a rope is being dragged.
		mouthSprite.setIndex(4);

		hair = Resources.image("haircut");

		hairW = this.w * 2.3f;
		hairH = this.h * 2.3f;
		ohairW = -hairW / 2;
		ohairH = -hairH / 2;

		layerIndex = 3;
	}

	@Override
	public Body initPhysicsBody(World world, float x, float y, float angle,
			float w, float h, boolean isStatic) {

		// The radius is the average half side, so w 2 and h 2 give a radius of 1.
		radius = (w + h) / 4f;
		FixtureDef fixtureDef = new FixtureDef();

		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyType.DYNAMIC;
		bodyDef.position = new Vec2(0, 0);
		Body body = world.createBody(bodyDef);
		CircleShape circleShape = new CircleShape();
		circleShape.m_radius = radius;

		fixtureDef.shape = circleShape;
		fixtureDef.density = 0.6f;
		fixtureDef.friction = 0.1f;
		// In Box2D, fixtures that share a negative group index never collide with each other.
		fixtureDef.filter.groupIndex = -1;

		circleShape.m_p.set(0.0f, 0.0f);
		fixture = body.createFixture(fixtureDef);

		body.setLinearDamping(0.1f);
		body.setAngularDamping(0.5f);

		body.setTransform(new Vec2(x, y), angle);

		mass = body.getMass();
		return body;
	}

	@Override
	public void contact(PhysicsEntity other, Contact c) {
		Body b = other.getBody();
		// Only a touching contact counts. A hostile hit while visible signals failure to every
		// rope and the fur, hides the mouth and ends the level as failed.
		if (b.getUserData() != null && c.isTouching()) {
			if (b.getUserData().equals("hostile")) {
				if (!invisible) {
					for (Rope r : ropes) {
						r.failEvent();
					}
					if (fur != null) {
						fur.failEvent();
					}
					mouthAlpha = 0.0f;

					finishEvent(false);
					return;
				}
			}
		}
	}

	// returns the first unattached rope, activating it if needed
	private Rope getActiveAvailable() {
		Rope result = null;
		for (Rope r : ropes) {
			if (!r.isAttached()) {
				if (!r.isActive()) {
					r.setActive(true);
					r.updateProperties();
				}

				result = r;
				break;
			}
		}
		return result;
	}

	public void onClick(float x, float y, float clickSize) {
		// Uses two passes. The first finds the nearest attached rope. If that rope does not handle
		// the click, the second pass picks an unattached rope only if it is closer than that
		// attached one. With no attached rope, id stays 0 and rope 0 gets the first click, so at
		// least one rope must exist.
		float dist = 10000;
		int id = 0;
		int i = 0;
		for (Rope r : ropes) {
			float newDist = r.distance(x, y);
			if (r.isAttached() && dist > newDist) {
				dist = newDist;
				id = i;
			}
			i++;
		}
		if (!ropes.get(id).onClick(x, y, true, clickSize)) {
			i = 0;
			for (Rope r : ropes) {
				float newDist = r.distance(x, y);
				if (!r.isAttached() && dist > newDist) {
					dist = newDist;
					id = i;
				}
				i++;
			}

			ropes.get(id).onClick(x, y, true, clickSize);
		}
	}

	public boolean contains(Vec2 p) {
		// Radius 1 accepts points within 5 units of the body centre.
		float r = radius * 5.0f;
		float distance = MathUtils.distance(getBody().getPosition(), p);

		return distance <= r;
	}

	public boolean onDrag(float x, float y) {
		// The drag goes to the first unattached rope, which getActiveAvailable activates. Returns
		// false when every rope is attached.
		Rope r = getActiveAvailable();
		boolean dragged = false;
		if (r != null) {
			r.onDrag(x, y);
			dragged = true;
		}

		return dragged;
	}

	public void onDragOver(float x, float y) {
		Rope r = getActiveAvailable();
		if (r != null) {
			r.onDragOver(x, y);
		}
	}

	@Override
	public void paint(Surface surface, float t) {
		if (visible) {
			surface.save();
			surface.translate(px, py);
			surface.save();
			// alpha is 0 unless the player is invisible, so the aura shows only during the
			// invisible pulse.
			surface.setAlpha(alpha);
			surface.drawImage(image, oauraW, oauraH, auraW, auraH);
			surface.restore();
			surface.setAlpha(1);

			if (showHairCut) {
				surface.drawImage(hair, ohairW, ohairH, hairW, hairH);
			}

			if (mouthSprite != null) {
				mouthSprite.paintWithAlpha(surface, mouthAlpha);
			}

			surface.restore();
		}
	}

	@Override
	public void update(float delta) {

		// While invisible, alpha oscillates as 0.75 + 0.45·sin, giving values from 0.3 to 1.2. One
		// cycle takes about 6283 delta units because invisibleTime grows by 0.001 per unit.
		if (invisible) {
			invisibleTime += 0.001f * delta;
			alpha = (float) (0.75f + Math.sin(invisibleTime) * 0.45f);
		} else {
			invisibleTime = 0.0f;
			alpha = 0f;
		}

		boolean invisibleTmp = false;
		// A copy, so the ropes and pos do not share the body's position vector.
		pos = getBody().getPosition().clone();

		boolean ropeDragging = false;
		boolean ropeAttached = false;

		boolean gravityFieldTmp = false;
		for (Rope r : ropes) {
			// The second argument is true only for inactive ropes before the level end.
			r.updatePos(pos, !(r.isActive()|levelEnd));
			invisibleTmp |= r.isInvisible();
			ropeDragging |= r.isActive();
			ropeAttached |= r.isAttached();
			gravityFieldTmp |= r.isChangeInGravity();
		}

		// Mouth priority is as follows. Dragging shows frame 4. A pending speak() restarts the
		// animation from frame 0 once and clears the request. Otherwise a running animation
		// advances, and when none is running the mouth rests on frame 0.
		if (ropeDragging) {
			mouthSprite.setIndex(4);
		} else if (speaking) {
			mouthSprite.setIndex(0);
			mouthSprite.playAnimation(3, 100, false);
			speaking = false;
		} else if (mouthSprite.isPlaying()) {
			mouthSprite.update(delta);
		} else {
			mouthSprite.setIndex(0);
		}

		gravityField = gravityFieldTmp;
		invisible = invisibleTmp;
		// A sensor fixture reports contacts but gets no collision response, so the invisible
		// player passes through other bodies.
		fixture.setSensor(invisible);

		// Falling more than 10 units below the world height, or rising above -10, fails the level.
		// Otherwise, with a rope attached and a squared speed over 190 (about 13.8 units per step
		// time), the "aaa" sound plays and the mouth animation is queued, again on every update
		// while this holds.
		if (pos.y > worldRect.h + 10 || pos.y < -10) {
			finishEvent(false);
		} else if (ropeAttached
				&& getBody().m_linearVelocity.lengthSquared() > 190) {
			GameMusic.play("aaa");
			speak();
		}

		// Stored as the previous position that updatePos blends from.
		prevX = getBody().getPosition().x;
		prevY = getBody().getPosition().y;
	}


	public void levelEndAnimationStart(Vec2 position) {
		// levelEnd stops the ropes following the body (see update). The ropes leave the view world
		// at the 0.4 timeout, after suckInAnimation has hidden the player at its 0.1 timeout.
		levelEnd = true;

		suckInAnimation(position);
		TimerUtils timerUtils = new TimerUtils();
		timerUtils.addTimeoutFunc(0.4f, new TimerUtils.TimerFunction() {
			@Override
			public void function() {
				for (Rope r : ropes) {
					_viewWorld.remove(r);
				}
			}
		});
		GameMusic.play("success");
	}

	public void suckInAnimation(Vec2 position) {
		for (Rope r : ropes) {
			r.setActive(false);
			r.setAttached(false);
			r.updateProperties();
		}
		// A static body is no longer moved by physics while it sits at the target position;
		// restoreAnimation makes it dynamic again.
		getBody().setType(BodyType.STATIC);
		setPos(position.x, position.y);

		for (Rope r : ropes) {
			r.levelEndAnimationStart(position);
		}

		TimerUtils timerUtils = new TimerUtils();
		timerUtils.addTimeoutFunc(0.1f, new TimerUtils.TimerFunction() {
			@Override
			public void function() {
				setVisible(false);
				if (fur != null) {
					fur.setVisible(false);
				}

			}
		});
	}

	public void restoreAnimation() {
		for (Rope r : ropes) {
			r.setActive(false);
			r.setAttached(false);
			r.restoreAnimation();
			r.updateProperties();
		}
		getBody().setType(BodyType.DYNAMIC);
		setVisible(true);
		if (fur != null) {
			fur.setVisible(true);
		}
	}

	public abstract void reverseGravityByPlayer();

	public abstract void finishEvent(boolean success);

	public void speak() {
		speaking = true;
	}

	public void resetRopes() {
		for (Rope rope : ropes) {
			// Only active ropes are deactivated; attachment is left as it is.
			if (rope.isActive()) {
				rope.setActive(false);
				rope.updateProperties();
			}
		}
	}

	public void showHairCut(boolean value) {
		showHairCut = value;
	}

	/**
	 * Example: prevX 2, body x 4 and t 0.25 give px 2.5.
	 */
	public void updatePos(float t) {
		px = getBody().getPosition().x * t + prevX * (1 - t);
		py = getBody().getPosition().y * t + prevY * (1 - t);
	}

	public static String TYPE = "tupsu";
}
