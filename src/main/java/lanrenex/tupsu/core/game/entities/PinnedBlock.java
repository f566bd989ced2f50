/*
 * Dynamic block hinged to a fixed pin. The constructor reads an optional "px" distance along the
 * block's angle and creates a static circular pin body there, joined to the block by a revolute
 * joint. It then turns dx and dy into the pin's absolute world position. paint interpolates the
 * block's pose between physics steps and draws the pin image unmoved at dx, dy.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.BoxVertexLayer;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.joints.RevoluteJointDef;

import playn.core.Image;
import playn.core.Json;
import playn.core.Surface;

public class PinnedBlock extends DynamicBlock {

	private float px = 0;
	private float py = 0;
	private float dx;
	private float dy;
	private Image pinImage;
	private World world;
	private BoxVertexLayer pinLayer;

	public PinnedBlock(ViewWorld viewWorld, World world, Json.Object object) {
		super(viewWorld, world, object);

		// Without "px" the pin sits at the block's centre. Example: px 2 at angle 0 gives dx 2, dy
		// 0, a pin 2 units along the block's local x axis.
		float d = 0;

		if (object.containsKey("px")) {
			d = (float) object.getNumber("px");
		}

		dx = (float) (Math.cos(angle) * d);
		dy = (float) (Math.sin(angle) * d);

		// initPin adds x and y itself, so it must receive the relative offset. The conversion to
		// absolute coordinates happens only after this call; converting earlier would add the
		// position twice.
		initPin(world, dx, dy);
		dx += x;
		dy += y;
		pinImage = null;

		pinImage = Resources.image(object.getString("pinImage"));
		this.world = world;
		getBody().setLinearDamping(0.1f);
	}

	@Override
	public void initEntityLayer(ViewWorld viewWorld, Json.Object object) {
	}

	@Override
	public void cullEntity(Rectangle r) {
	}

	// creates a static pin body and hinges the block to it
	private Body initPin(World world, float dx, float dy) {

		BodyDef bodyPinDef = new BodyDef();
		bodyPinDef.type = BodyType.STATIC;
		bodyPinDef.position = new Vec2(x + dx, y + dy);
		Body bodyPin = world.createBody(bodyPinDef);

		CircleShape circleShape = new CircleShape();
		circleShape.m_radius = 0.5f;
		FixtureDef fixturePinDef = new FixtureDef();
		fixturePinDef.shape = circleShape;
		bodyPin.createFixture(fixturePinDef);

		RevoluteJointDef djointDef = new RevoluteJointDef();
		// The joint anchors at the pin centre, so the block keeps its distance from that point and
		// can only swing around it.
		djointDef.initialize(getBody(), bodyPin, bodyPinDef.position);
		world.createJoint(djointDef);

		return bodyPin;
	}

	@Override
	public void paint(Surface surface, float t) {
		if (visible) {
			// t blends the previous and current physics state. At t 0 the block draws at prevX,
			// prevY and prevA, at t 1 at the body's current pose, and at 0.5 halfway between.
			px = getBody().getPosition().x * t + prevX * (1 - t);
			py = getBody().getPosition().y * t + prevY * (1 - t);
			beta = getBody().getAngle() * t + prevA * (1 - t);

			surface.setAlpha(1);
			surface.save();
			surface.translate(px, py);
			surface.save();
			surface.rotate(beta);
			surface.drawImage(image, ow, oh, w, h);
			surface.restore();
			surface.restore();
			// The pin is drawn outside the rotated block transform, as a 1×1 image centred on its
			// fixed position, matching the pin's 0.5 radius.
			surface.save();
			surface.translate(dx, dy);
			surface.drawImage(pinImage, -0.5f, -0.5f, 1, 1);
			surface.restore();
		}
	}

	public static String TYPE = "pinnedBlock";
}
