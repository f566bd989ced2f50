package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.game.entities.DynamicBlock;
import lanrenex.tupsu.core.game.entities.PhysicsEntity;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.WeldJointDef;

import playn.core.Image;
import playn.core.Json;
import playn.core.Surface;

/**
 * A special dynamic block for movable eggs, which
 * actually consists of two separate shell halves
 * and creates a player when hatched.
 */
public abstract class GameEggShell extends DynamicBlock implements PhysicsEntity.HasContactListener{

	private Image image_l;
	private Image image_r;
	private Body leftShellBody;
	private Body rightShellBody;
	private Vec2 posl;
	private Vec2 posr;
	private Joint joint;
	private boolean isBorn = false;
	private float alpha = 1f;
	private ViewWorld _viewWorld;
	private World world;
	
	public GameEggShell(ViewWorld viewWorld, World world, Json.Object json) {
		super(viewWorld, world, json);
		_viewWorld = viewWorld;
		this.world = world;
		
	}
	
	@Override
	public void cullEntity(Rectangle camera) {
		// This entity is never culled
	}
	
	/** Called on contact with another entity. A "friendly" body
	 * hatches the egg, a "neutral" body plays a collision sound.
	 */
	@Override
	public void contact(PhysicsEntity other, Contact c) {
		// isBorn makes hatching happen once. After it, all contacts are ignored, including the
		// collision sound.
		if (!isBorn) {
			Body body = other.getBody();
			if (body.getUserData()!=null) {
				if (body.getUserData().equals("friendly")) {
					isBorn = true;
					// Removing the weld lets the two halves fall apart.
					world.destroyJoint(joint);
					// Midpoint of the halves shifted by 1 in y, e.g. halves at (4,2) and (6,2)
					// give (5,3). The clone keeps the additions out of the left body's own
					// position vector.
					Vec2 p = leftShellBody.getPosition().clone();
					p.addLocal(rightShellBody.getPosition());
					p.mulLocal(0.5f);
					p.addLocal(0,1);
					this.hatchPlayerEvent(p);
					this.eggEndAnimation();
					GameMusic.play("egg-crunch");
				} else if (body.getUserData().equals("neutral")) {
					GameMusic.play("egg-coll");
				}
			}
		}
	}
	
	/**
	 * Used to create a short animation when the egg is destroyed
	 */
	private void eggEndAnimation() {
		EasingUtils easingUtils = new EasingUtils();
		// The shell fades out over 0.7 s after a 0.7 s delay, and only then are the bodies
		// destroyed, so they keep colliding until that point.
		easingUtils.addTimeoutFunc(0.7f, 0.7f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
			@Override
			public void function() {
				destroyObject();
			}
			
			@Override
			public void update(float ease) {
				alpha = 1f - ease;
			}
		});
	}
	
	private void destroyObject() {
		world.destroyBody(leftShellBody);
		world.destroyBody(rightShellBody);
		_viewWorld.remove(this);
	}
	
	/** Loads the shell images.
	 */
	@Override
	public void initEntityLayer(ViewWorld viewWorld, Json.Object json) {
		image_l = Resources.image("shell_l");
		image_r = Resources.image("shell_r");
	}
	
	/**
	 * Overrides the user data of the main body
	 * @param uData New user data
	 */
	public void overrideUserData(String uData) {
		getBody().setUserData(uData);
	}
	
	/** Creates both shell halves and returns the left one as the main body */
	@Override
	public Body initPhysicsBody(World world, float x, float y, float angle, 
			float width, float height, boolean isStatic) {
		// The egg is always 3 × 3 whatever the JSON size. w and h are set before the shells are
		// built because their shapes use them.
		w = 3f;
		h = 3f;
		this.leftShellBody = this.createPhysicsShell(world, x, y, angle, true);
		this.rightShellBody = this.createPhysicsShell(world, x, y, angle, false);
		// Join the two halves
		WeldJointDef jointDef = new WeldJointDef();
		// The weld anchor sits at the egg centre, where both bodies start.
		jointDef.initialize(leftShellBody, rightShellBody, new Vec2(x,y));
		joint = world.createJoint(jointDef);
		// JBox2D returns the body's own position vector, so posl and posr track the bodies and
		// paint needs no update.
		posl = leftShellBody.getPosition();
		posr = rightShellBody.getPosition();
		return leftShellBody; // return the main body
	}
	
	private Body createPhysicsShell(World world, float x, float y, float angle, boolean isLeft) {
		BodyDef bodyDef = new BodyDef();
        bodyDef.position.x = x;
        bodyDef.position.y = y;
        bodyDef.type = BodyType.DYNAMIC;
        
        PolygonShape polygonShape = new PolygonShape();
        Vec2[] polygon = new Vec2[4];
        float margin = 0.3f; // Shrink the shell shape a little
        if (isLeft) {
        	// With w = h = 3 and margin 0.3, the left half is (0,-1.2), (0,1.2), (-1.2,0.45),
        	// (-1.2,-0.45). The right half mirrors it across x = 0.
        	polygon[0] = new Vec2(0,-h/2f+margin);
        	polygon[1] = new Vec2(0,h/2f-margin);
        	polygon[2] = new Vec2(-w/2f+margin,h/4f-margin);
        	polygon[3] = new Vec2(-w/2f+margin,-h/4f+margin);
        } else {
        	polygon[0] = new Vec2(0,-h/2f+margin);
        	polygon[1] = new Vec2(w/2f-margin,-h/4f+margin);
        	polygon[2] = new Vec2(w/2f-margin,h/4f-margin);
        	polygon[3] = new Vec2(0,h/2f-margin);	
        }
        polygonShape.set(polygon, polygon.length);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = polygonShape;
        fixtureDef.density=0.1f;
		Body body = world.createBody(bodyDef);
		body.createFixture(fixtureDef);
		// Make the rolling to stop faster with a little
		// traction
		body.setLinearDamping(0.2f);
		return body;
	}
	
	@Override
	public void update(float delta) {}
	
	/** Paints the egg */
	@Override
	public void paint(Surface surface, float delta) {
		surface.setAlpha(alpha);
		surface.save();
	    surface.translate(posl.x, posl.y);
	    surface.rotate(leftShellBody.getAngle());
	    // Each half image covers the full 3 × 3 egg square centred on its own body origin.
	    surface.drawImage(image_l, -w/2f,-h/2f,w,h);
	    surface.restore();
	    surface.save();
	    surface.translate(posr.x, posr.y);
	    surface.rotate(rightShellBody.getAngle());
	    surface.drawImage(image_r, -w/2f,-h/2f,w,h);
	    surface.restore();
	    // Entities painted after the egg are not faded with it.
	    surface.setAlpha(1);
	}
	
	/** Called when the egg hatches.
	 * @param pos Position where the player should be created
	 */
	public abstract void hatchPlayerEvent(Vec2 pos);	
}
