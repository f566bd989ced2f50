/*
 * Makes a floating dynamic circle that rises against gravity and wraps vertically around the
 * world. Each update applies the upward lift, then teleports the body to the opposite side when it
 * leaves the world's height range, and finally records the resulting position and angle in the
 * inherited prev fields.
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

import playn.core.Json;

public class Balloon
    extends DynamicBlock
{
    public static String TYPE = "balloon";
    private World world;
    private ViewWorld _viewWorld;
    
    public Balloon(ViewWorld viewWorld, World world, Json.Object json) {
        super(viewWorld,world,json);
        this.world = world;
        this._viewWorld = viewWorld;
    }
    
    public Body initPhysicsBody(World world, float x, float y, float angle, float w, float h, boolean isStatic) {
        float radius = (w+h)/4;
        // The radius is 80% of half the mean of width and height, e.g. w=h=2 gives 1, then 0.8.
        radius = radius*0.8f;
        FixtureDef fixtureDef = new FixtureDef();
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.DYNAMIC;
        bodyDef.position = new Vec2(0,0);
        Body body = world.createBody(bodyDef);
        CircleShape circleShape = new CircleShape();
        circleShape.m_radius = radius;
        fixtureDef.shape = circleShape;
        fixtureDef.density = 0.5f;
        fixtureDef.friction = 0.1f;
        circleShape.m_p.set(0,0);
        body.createFixture(fixtureDef);
        // High linear damping bounds the speed that the constant lift can build up.
        body.setLinearDamping(2f);
        body.setAngularDamping(0.5f);
        body.setTransform(new Vec2(x,y), angle);
        return body;
    }
    public void update(float dt) {
        Vec2 force = world.getGravity().clone();
        Vec2 pos = getBody().getPosition();
        // The lift is gravity scaled by -18 times the body's gravity scale. It is applied at the
        // body position, which is the circle centre, so it adds no spin.
        force.mulLocal(-(float)18 * getBody().getGravityScale());
        getBody().applyForce(force,pos);
        //keep balloon within view range
        if (pos.y < -20) {
            pos.y = _viewWorld.worldRect.h+20;
            getBody().setTransform(pos,0f);
        } else if (pos.y > _viewWorld.worldRect.h+20) {
            pos.y = -20;
            getBody().setTransform(pos,0f);
        }
        // Read back from the body after any jump, so the stored values match the new place.
        prevX = getBody().getPosition().x;
        prevY = getBody().getPosition().y;
        prevA = getBody().getAngle();
    }
}
