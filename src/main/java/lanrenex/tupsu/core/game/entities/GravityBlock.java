/*
 * A level block that draws its body at the interpolated pose plus an extra rotation, beta. The
 * body is static unless the JSON has a "dynamic" key. reversePolarity flips polarity between 1 and
 * 0 and eases beta through half a turn. update saves the pose that paint blends with the current
 * one.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.World;

import playn.core.Json;
import playn.core.Surface;

public class GravityBlock extends Entity implements PhysicsEntity
{

    public static String TYPE = "gravityBlock";

    private int polarity = 1;
    public float interAngle, prevX, prevY, prevA;
    private float beta = 0;
    public float px = 0, py = 0;

    private Body body;

    public GravityBlock (ViewWorld viewWorld, World world, Json.Object json) {
        super(viewWorld,json);

        boolean isStatic = true;
        interAngle = 0;

        // Only the key's presence counts; its value is never read.
        if (json.containsKey("dynamic")){
            isStatic = false;
        }

        // instantiate the physics body variable
        body = initPhysicsBody(world, x, y, angle, w, h, isStatic);

        // custom physics settings
        if (userData != null) {
            body.setUserData(userData);
        }
    }

    /**
     * Left empty, so no layer is made and paint draws the image directly.
     */
    public void initEntityLayer(ViewWorld viewWorld, Json.Object json){

    }

    public void paint(Surface surface, float alpha)
    {
        if (visible) {
            surface.setAlpha(1);
            surface.save();
            px = (1 - alpha) * prevX + alpha * body.getPosition().x;
            py = (1 - alpha) * prevY + alpha * body.getPosition().y;
            interAngle = (1 - alpha) * prevA + alpha * body.getAngle();
            surface.translate(px, py);
            surface.save();
            // beta is 0 until reversePolarity first runs, so until then only the body angle
            // applies.
            surface.rotate(beta + interAngle);
            surface.drawImage(image, ow, oh, w, h);
            surface.restore();
            surface.restore();
        }
    }

    public void reversePolarity()
    {
        polarity = polarity == 0 ? 1 : 0;

        EasingUtils easingUtils = new EasingUtils();
        easingUtils.addTimeoutFunc(0, 0.7f, EasingUtils.EasingCurve.EASE_OUT_BOUNCE, new EasingUtils.EasingFunction() {
            public void function() {
                if (polarity == 0)
                    beta = (float) (angle + Math.PI);
                else
                    beta = angle;
            }

            public void update(float ease) {
                // Suppose ease runs from 0 to 1. After a flip to 0, beta moves from angle to angle
                // - π. After a flip to 1, it moves from angle + π to angle. function then sets
                // angle + π or angle, which are the same end rotations.
                beta = (float) (angle + (polarity - ease) * Math.PI);
            }
        });
    }

    public Body getBody() {
        return body;
    }

    public void update(float delta) {
        // Save the old State before doing anything after updating physics
        prevX = body.getPosition().x;
        prevY = body.getPosition().y;
        prevA = body.getAngle();
    }

    @Override
    public void cullEntity(Rectangle camera) { }

}
