/*
 * Abstract goal marker: a spinning kinematic circle that reports the player touching it once,
 * through finishEvent, which a subclass supplies. Its sensor fixture detects overlap without
 * pushing bodies apart.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

import playn.core.Json;

public abstract class FinishBlock extends DynamicBlock implements PhysicsEntity.HasContactListener
{
    public static String TYPE = "finishBlock";
    private float radius;
    private boolean finished = false;

    public FinishBlock(ViewWorld viewWorld, World world, Json.Object json) {
        super(viewWorld, world, json);
        // A kinematic body keeps this angular velocity without any force, so the marker turns
        // steadily.
        this.setAngularVelocity(1);
    }

    public Body initPhysicsBody(World world, float x, float y, float a, float w, float h, boolean isStatic) {

        // A quarter of w + h, which is half the mean side: w 2 and h 2 give 1. This is set during
        // the superclass constructor, and radius has no initializer, so the value is kept.
        this.radius = (w + h) / 4;

        // fixtures are basically collision shapes, density controls weight, friction for the slidy, restitution for bouncyness
        FixtureDef fixtureDef = new FixtureDef();

        BodyDef bodyDef = new BodyDef();

        bodyDef.type = BodyType.KINEMATIC;

        bodyDef.position = new Vec2(0,0);

        Body body = world.createBody(bodyDef);

        CircleShape circleShape = new CircleShape();
        circleShape.m_radius = radius;
        circleShape.m_p.set(0,0);

        fixtureDef.shape = circleShape;

        fixtureDef.isSensor = true;

        body.createFixture(fixtureDef);
        // The body is created at the origin and then moved to the JSON pose.
        body.setTransform(new Vec2(x,y), a);

        return body;
    }

    public abstract void finishEvent(boolean won);

    public void contact(PhysicsEntity other, Contact c) {
        Body b = other.getBody();
        // This reacts only while the block is visible, only while the contact is touching, and
        // only for a body whose user data equals "player".
        if (visible && b.getUserData() != null && c.isTouching() && b.getUserData().equals("player")) {

            // finished turns later contacts into no-ops.
            if (!finished) {
                finishEvent(true);
                finished = true;
            }
        }
    }


}
