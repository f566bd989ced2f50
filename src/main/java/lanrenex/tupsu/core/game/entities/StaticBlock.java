/*
 * Base for level blocks that own a Box2D body: the constructor builds the body through
 * initPhysicsBody, which subclasses override, and copies userData onto it when set.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.World;

import playn.core.Json;

public class StaticBlock extends Entity implements PhysicsEntity {
	
	public static String TYPE = "staticBlock";
	private Body body;
	
	public StaticBlock(ViewWorld viewWorld, World world, Json.Object json) {
		super(viewWorld, json);
		// Runs inside the constructor, so an override runs before the subclass's own fields are
		// set.
		body = this.initPhysicsBody(world, x, y, angle, w, h, true);
		if (userData != null)
			body.setUserData(userData);
	}
	
	@Override
	public Body getBody() {
		return body;
	}
	
}
