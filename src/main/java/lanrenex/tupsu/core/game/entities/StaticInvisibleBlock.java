/*
 * Creates an invisible rectangular trigger zone: a sensor box that reports overlaps but does not
 * push bodies, and draws nothing.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

import playn.core.Json;
import playn.core.Surface;

public class StaticInvisibleBlock extends StaticBlock {
	
	public static String TYPE = "staticInvisibleBlock";
	
	public StaticInvisibleBlock(ViewWorld viewWorld, World world, Json.Object json) {
		super(viewWorld, world, json);
	}
	
	@Override
    public Body initPhysicsBody(World world, float x, float y, float angle, float w, float h, boolean isStatic) {
        FixtureDef fixtureDef = new FixtureDef();
		BodyDef bodyDef = new BodyDef();
		// StaticBlock passes true, so when built that way the body is static.
		bodyDef.type = isStatic ? BodyType.STATIC: BodyType.DYNAMIC;
		bodyDef.position = new Vec2(0, 0);
		Body physBody = world.createBody(bodyDef);
		// fixture
		PolygonShape polygonShape = new PolygonShape();
		// Corners are inset by 0.1 on every side; for example, w 4 and h 2 give a box from (-1.9,
		// -0.9) to (1.9, 0.9). A w or h of 0.2 or less leaves no area.
		Vec2[] polygon =  {
				new Vec2(-w / 2 + 0.1f, -h / 2 + 0.1f), 
				new Vec2(w / 2 - 0.1f, -h / 2 + 0.1f),  
				new Vec2(w / 2 - 0.1f, h / 2 - 0.1f),  
				new Vec2(-w / 2 + 0.1f, h / 2 - 0.1f)};
		polygonShape.set(polygon, polygon.length);
		fixtureDef.shape = polygonShape;
		fixtureDef.isSensor = true;
		// Keeps the body from sleeping.
		physBody.setSleepingAllowed(false);
		physBody.createFixture(fixtureDef); 
		// The box is defined around the origin and then the body is moved, so the angle rotates it
		// about its centre.
		physBody.setTransform(new Vec2(x, y), angle);
		return physBody;
	}
	
    /**
     * No layer, no painting and no culling.
     */
    public void initLayer(ViewWorld viewWorld) {}
    public void paint (Surface surface, float frameAlpha) {}
	
    public void cullEntity(Rectangle camera) {}
}
