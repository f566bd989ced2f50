/*
 * Defines an abstract pickup that sits in the level as a circular static sensor, pulses a bubble
 * graphic over time and fires a subclass hook when the player touches it. The body is built during
 * the StaticBlock constructor, before this class stores its view world and item type. On contact
 * the item type ("box" unless the JSON gives one) goes to specialBlockEvent. The block then
 * removes itself, plays a sound and makes the player speak.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.BoxVertexLayer;
import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

import playn.core.Image;
import playn.core.Json;
import playn.core.Surface;

public abstract class SpecialBlock extends StaticBlock 
		implements PhysicsEntity.HasContactListener {
	
	public static String TYPE = "specialBlock";
	
	private float outerScale = 1;
	private float innerScale;
	private float life;
	private Image bubble;
	private BoxVertexLayer bubbleLayer;
	
	private String blockType = "box";
	private ViewWorld _viewWorld;
	
	public SpecialBlock(ViewWorld viewWorld, World world, Json.Object json) {
		super(viewWorld, world, json);
		_viewWorld = viewWorld;
		
		if (json.containsKey("item"))
			blockType = json.getString("item");
	}
	
	@Override
	public Body initPhysicsBody(World world, float x, float y, float angle, 
			float w, float h, boolean isStatic) {
		FixtureDef fixtureDef = new FixtureDef();
		BodyDef bodyDef = new BodyDef();

		bodyDef.type = BodyType.STATIC;
		
		bodyDef.position = new Vec2(0, 0);
		Body body = world.createBody(bodyDef);
		
		CircleShape circleShape = new CircleShape();
		// The radius is the mean of the half width and half height; for example, w 2 and h 3 give
		// 1.25.
		circleShape.m_radius = (w + h) / 4;
		circleShape.m_p.set(0, 0);
		
		fixtureDef.shape = circleShape;
		// As a sensor it reports contacts without blocking movement.
		fixtureDef.isSensor = true;
		
		body.createFixture(fixtureDef); 
		body.setTransform(new Vec2(x, y), angle);
		return body;
	}
	
	@Override
	public void initEntityLayer(ViewWorld viewWorld, Json.Object json) {
		bubble = Resources.image("bubble");
	}
	
	@Override
	public void contact(PhysicsEntity other, Contact c) {
		Body b = other.getBody();
		// Only a body whose user data equals the string "player" triggers the pickup. The other
		// entity is then cast to Player, so that tag must only be on Player bodies.
		if (b.getUserData() != null && 
				b.getUserData().equals("player")){
			specialBlockEvent(blockType);
			_viewWorld.remove(this);
			
			GameMusic.play("wow");
			((Player) other).speak();
		}
	}
	
	public abstract void specialBlockEvent (String blockType);
	
    @Override
    public void paint(Surface surface, float a) {
    	if (!visible)
    		return;
    	
    	surface.save();
		surface.setAlpha(1);
		// Draws at the body position rather than at the entity's x and y.
		surface.translate(this.getBody().getPosition().x, this.getBody().getPosition().y);
		surface.drawImage(image, -innerScale, -innerScale, innerScale * 2, innerScale * 2);
		surface.drawImage(bubble, -outerScale, -outerScale, outerScale * 2, outerScale * 2);
		surface.restore();
    }
    
    @Override
    public void update(float delta) {
    	// outerScale swings between 1.33 and 1.47, and the inner image is 60 percent of it.
    	// innerScale is 0 until the first update, so the item image has no size before then.
    	life += .004f * delta;
    	outerScale = 1.4f + 0.07f * (float) Math.sin(life);
    	innerScale = outerScale * .6f;
    }

	
}
