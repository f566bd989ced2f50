/*
 * Defines an invisible, static trigger that reacts to the player touching it and later rearms
 * itself. Its body is a sensor circle, so it detects overlap without blocking movement, and paint
 * and cull are empty so nothing is drawn. On a touching contact with the player it runs the
 * subclass hook activatorEvent, suspends world events, plays the player's suck-in animation toward
 * its centre, and schedules two timed steps: one releases and pushes the player, the other rearms
 * the trigger. setPlayer must be called before any contact, because the animation and both timed
 * steps use that field.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.TimerUtils;
import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.game.GameWorld;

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

public abstract class ActivatorBlock
    extends StaticBlock
    implements PhysicsEntity.HasContactListener
{
    public static String TYPE = "activatorBlock";
    private Player player;
    private GameWorld gameWorld;
    
    public ActivatorBlock(ViewWorld viewWorld, World world, Json.Object json) {
        super(viewWorld,world,json);
        // The cast requires viewWorld to be a GameWorld; any other ViewWorld throws
        // ClassCastException here.
        gameWorld = (GameWorld)viewWorld;
    }
    
    @Override
    public void initLayer(ViewWorld physWorld) {
    }
    
    @Override
    public Body initPhysicsBody(World world, float x, float y, float angle, float w, float h, boolean isStatic) {
        // The radius is half the mean of width and height, e.g. w=4, h=2 gives 1.5.
        float radius = (w+h)/4;
        FixtureDef fixtureDef = new FixtureDef();
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;
        bodyDef.position = new Vec2(0,0);
        Body body = world.createBody(bodyDef);
        CircleShape circleShape = new CircleShape();
        circleShape.m_radius = radius;
        circleShape.m_p.set(0,0);
        fixtureDef.shape = circleShape;
        fixtureDef.isSensor = true;
        body.createFixture(fixtureDef);
        body.setTransform(new Vec2(x,y), angle);
        return body;
    }
    
    /**
     * Do something when contact point encounter the colliding body
     */
    public void contact(PhysicsEntity other, Contact contact) {
        Body otherBody = other.getBody();
        // visible doubles as a rearm flag: it is cleared below, so further contacts are ignored
        // until the later timeout sets it back.
        if (visible && otherBody.getUserData()!=null && contact.isTouching()
            && otherBody.getUserData().equals("player"))
        {
            activatorEvent();
            gameWorld.enableEvents(false);
            player.suckInAnimation(getBody().getPosition());
            visible = false;
            //wait and then restore the visibility
            TimerUtils timerUtils = new TimerUtils();
            //wait to apply the force
            timerUtils.addTimeoutFunc(2f,new TimerUtils.TimerFunction() {
                public void function() {
                    player.restoreAnimation();
                    gameWorld.enableEvents(true);
                    player.getBody().applyForce(new Vec2(-50f,0f), player.getBody().getWorldCenter());
                    player.showHairCut(true);
                }
            });
            // This timeout is longer than the release one, so the trigger only rearms after the
            // player has been pushed away.
            timerUtils.addTimeoutFunc(2.5f,new TimerUtils.TimerFunction() {
                public void function() {
                    visible = true;
                    GameMusic.play("wow");
                }
            });
            GameMusic.play("haircut");
            GameMusic.play("speak1");
        }
    }
    
    public void paint(Surface surf, float a) {
        //does nothing
    }
    
    public void cullEntity(Rectangle cameraRect) {
        //no culling
    }
    
    //implement this if you need to do something
    public abstract void activatorEvent();
    
    public void setPlayer(Player aPlayer) {
        player = aPlayer;
    }
}
