/*
 * A rectangular force field: a sensor box of drifting particles that pushes the player while the
 * player's body position lies inside it. The force is fixed when the block is built. applyForce
 * pushes only when called, and each call that hits also plays the force-field sound. paint and
 * update pass through to the particles, which are drawn in the block's rotated frame.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.ViewWorld;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

import playn.core.Json;
import playn.core.Surface;

public class ImpulseBlock extends StaticBlock
{
    public static String TYPE = "impulseBlock";

    private List<ImpulseParticle> plist = new ArrayList<ImpulseParticle>(0);
    /**
     * A field initializer runs after the superclass constructor, so it uses the JSON x, y, w and
     * h. The result is an axis-aligned box centred on (x, y) that ignores the angle, and it is
     * built before y is shifted below.
     */
    private Rectangle rect = new Rectangle(x - w/2, y - h/2, w, h);
    private Vec2 force;

    public ImpulseBlock(ViewWorld viewWorld, World world, Json.Object json){
        super(viewWorld, world, json);

        // Direction (-sin a, cos a), scaled by h then normalized, so h only matters if it is zero.
        // The result has length 270 along the particles' flow, e.g. a 0 gives (0, -270).
        force = new Vec2((float) (-h*Math.sin(this.angle)), (float) (h*Math.cos(this.angle)));
        force.normalize();
        force.mulLocal((float) -270.f);

        // add particles
        int particlesCount;
        // The low graphics setting gets 6 particles instead of 9.
        if (PhysWorld.lowGraphics) {
            particlesCount = 6;
        } else {
            particlesCount = 9;
        }

        for (int i = 0; i < particlesCount; ++i) {
            ImpulseParticle particle = new ImpulseParticle(viewWorld, Resources.image("photon"), this);
            plist.add(particle);
        }

        // Moves the drawing origin from the centre to y - h/2, which particle y values are
        // measured from. rect and the body keep the centre.
        this.y -= this.h/2;
    }

    public void cullEntity(Rectangle camera) { }

    public Body initPhysicsBody(World world, float x, float y, float a, float w, float h, boolean isStatic) {

        // fixtures are basically collision shapes, density controls weight, friction for the slidy, restitution for bouncyness
        FixtureDef fixtureDef = new FixtureDef();

        BodyDef bodyDef = new BodyDef();

        if (isStatic)
            bodyDef.type = BodyType.STATIC;
        else
            bodyDef.type = BodyType.DYNAMIC;

        bodyDef.position = new Vec2(0,0);

        Body physBody = world.createBody(bodyDef);

        PolygonShape polygonShape = new PolygonShape();

        // The box is inset 0.2 on every side, so a 4 by 2 block gets a 3.6 by 1.6 sensor.
        Vec2[] polygon = {
                new Vec2(-w/2 + 0.2f, -h/2 + 0.2f),
                new Vec2(w/2 - 0.2f, -h/2 + 0.2f),
                new Vec2(w/2 - 0.2f, h/2 - 0.2f),
                new Vec2(-w/2 + 0.2f, h/2 - 0.2f)
        };

        polygonShape.set(polygon, polygon.length);

        fixtureDef.shape = polygonShape;
        fixtureDef.isSensor = true;

        // Damping only matters for a dynamic body; a static one never moves.
        physBody.setLinearDamping(0.3f);
        physBody.setAngularDamping(0.3f);

        physBody.createFixture(fixtureDef);
        physBody.setTransform(new Vec2(x,y), a);

        return physBody;
    };

    public void paint(Surface surface, float alpha)
    {
        if (visible) {
            surface.save();
            surface.translate(x, y);

            surface.save();

            surface.rotate(angle);

            for (ImpulseParticle p : plist) {
                p.paint(surface, alpha);
            }

            surface.restore();
            surface.restore();
        }
    }

    public void update(float delta)
    {
        for (ImpulseParticle p : plist) {
            p.update(delta);
        }
    }

    public void applyForce(Player playerEntity) {
        Body b = playerEntity.getBody();
        // Tests the body's origin, not its shape, against the unrotated box.
        if (rect.contains(b.getPosition())) {
            b.applyForce(force, b.getWorldCenter());
            GameMusic.play("force-field");
        }
    }
}
