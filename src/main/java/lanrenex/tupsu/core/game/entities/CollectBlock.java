/*
 * Makes a static sensor pickup that pulses in size and disappears when the player touches it.
 * Subclasses supply collectEvent, which runs on pickup before the sound and hiding. update drives
 * the pulse from a per-instance phase, and paint draws the image as a square at the body position
 * while visible. Once hidden it ignores further contacts, because contact checks visible first.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.GameMusic;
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
import playn.core.Surface;

public abstract class CollectBlock
    extends DynamicBlock
    implements PhysicsEntity.HasContactListener
{
    public static String TYPE = "collectBlock";
    private float life;
    private float scale = 1f;
    private float sxy = 1f;
    
    public CollectBlock(ViewWorld viewWorld, World world, Json.Object json) {
        super(viewWorld,world,json);
        scale = 0.5f;
        // A random starting phase makes separate pickups pulse out of step.
        life = (float)Math.random();
    }
    
    @Override
    public void initEntityLayer(ViewWorld viewWorld, Json.Object json) {
    
    }
    
    public Body initPhysicsBody(World world, float x, float y, float angle, float w, float h, boolean isStatic) {
        FixtureDef fixtureDef = new FixtureDef();
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;
        bodyDef.position = new Vec2(0,0);
        Body body = world.createBody(bodyDef);
        CircleShape circleShape = new CircleShape();
        // Radius is half the mean of w and h, as in the other sensor blocks.
        circleShape.m_radius = (w+h)/4;
        circleShape.m_p.set(0,0);
        fixtureDef.shape = circleShape;
        fixtureDef.isSensor = true;
        body.createFixture(fixtureDef);
        body.setTransform(new Vec2(x,y),angle);
        return body;
    }
    
    /**
     * Do something when contact point encounter the colliding body
     */
    public void contact(PhysicsEntity other, Contact contact) {
        Body otherBody = other.getBody();
        if (otherBody.getUserData()!=null && visible)
        {
            if (otherBody.getUserData().equals("player")) {
                collectEvent();
                GameMusic.play("collect-star",true);
                visible = false;
                // About one pickup in five also plays a voice clip and makes the player speak; the
                // cast relies on the body tagged player belonging to a Player.
                if (Math.random()<0.2) {
                    if (Math.random()<0.3) {
                        GameMusic.play("tupsu3");
                    } else if (Math.random()>0.3) {
                        GameMusic.play("wow");
                    } else {
                        GameMusic.play("tupsu1");
                    }
                    ((Player)other).speak();
                }
            }
        }
    }
    
    public void paint(Surface surf, float a) {
        if (visible) {
            surf.save();
            surf.setAlpha(1);
            surf.translate(getBody().getPosition().x,getBody().getPosition().y);
            surf.drawImage(image,-sxy,-sxy,sxy*2,sxy*2);
            surf.restore();
        }
    }
    
    public void update(float dt) {
        // With scale 0.5 the half side swings between 0.4 and 0.6; life grows 0.002 per time unit,
        // so a full cycle takes about 3142 units.
        life = life + dt*0.002f;
        sxy = scale+0.1f*(float)Math.sin(life);
    }
    
    public abstract void collectEvent();
}
