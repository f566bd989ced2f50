/*
 * Holds one Box2D body built from level JSON and draws the entity's image at that body's pose.
 * Entity fills in the position, size, angle and image first, and then initPhysicsBody picks the
 * body's shape; subclasses override it. pause and update save the body's pose, and paint blends
 * that saved pose with the current one.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.World;

import playn.core.Json;
import playn.core.Surface;

public class DynamicBlock extends Entity implements PhysicsEntity
{
    private Body body;
    public static String TYPE = "dynamicBlock";

    public DynamicBlock(ViewWorld viewWorld, World world, Json.Object json){
        super(viewWorld, json);

        // initPhysicsBody is dispatched on the runtime class, so a subclass override runs here,
        // before that subclass's field initializers and constructor body.
        body = initPhysicsBody(world, x, y, angle, w, h, false);

        if (userData != null) {
            body.setUserData(userData);
        }
    }

    public Body getBody() {
        return body;
    }

    /**
     * The pose saved before the last physics step; it stays at zero until pause or update first
     * runs.
     */
    public float prevX, prevY, prevA;
    public float px = 0f, py = 0f, beta = 0f;

    public void pause()
    {
        // Save the old State before applying physics
        prevX = body.getPosition().x;
        prevY = body.getPosition().y;
        prevA = body.getAngle();
    }

    /**
     * Left empty, so no layer is made and paint draws the image straight onto the surface.
     */
    public void initEntityLayer(ViewWorld viewWorld, Json.Object json) {
    }

    public void paint(Surface surface, float alpha)
    {
        if (visible) {
            surface.setAlpha(1);
            surface.save();
            // Interpolate between the previous physics state and current physics state
            px = (1 - alpha) * prevX + alpha * body.getPosition().x;
            py = (1 - alpha) * prevY + alpha * body.getPosition().y;
            beta = (1 - alpha) * prevA + alpha * body.getAngle();
            surface.translate(px, py);
            surface.save();
            surface.rotate(beta);
            surface.drawImage(image, ow, oh, w, h);
            surface.restore();
            surface.restore();
        }
    }

    public void update(float delta)
    {
        // Save the old State before doing anything after updating physics
        prevX = body.getPosition().x;
        prevY = body.getPosition().y;
        prevA = body.getAngle();
    }

    public void setLinearVelocity(float x, float y) {
        body.setLinearVelocity(new Vec2(x,y));
    }

    public void setAngularVelocity(float w){
        body.setAngularVelocity(w);
    }

    public void setPos(float x, float y) {
        // Moves the body but keeps its angle; setAngle below keeps the position instead.
        this.body.setTransform(new Vec2(x,y),this.getBody().getAngle());
    }

    public void setAngle(float angle) {
        this.getBody().setTransform(this.getBody().getPosition(), angle);
    }

    @Override
    public void cullEntity(Rectangle camera) { }

}
