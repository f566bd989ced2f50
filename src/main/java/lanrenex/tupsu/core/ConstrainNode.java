package lanrenex.tupsu.core;

import org.jbox2d.common.Vec2;

/**
 * A point of a Verlet chain, placed at an offset turned by an angle from a position. A fixed node
 * is carried by setPos; a free one moves on by its own inertia and is pulled by its Constrains.
 */
public class ConstrainNode {
	Vec2 pos;
	private Vec2 prevPos;
	private Vec2 offset;
	private float angle;
	boolean fixed = false;

	public ConstrainNode(Vec2 pos, Vec2 offset, float angle) {
		this.offset = offset;
		this.angle = angle;
		setPos(pos, 0);
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean isFixed() {
		return fixed;
	}

	/**
	 * Places the node at pos plus its offset turned by its own angle plus angle.
	 */
	public void setPos(Vec2 pos, float angle) {
		float a = this.angle + angle;
		float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
		this.pos = new Vec2(pos.x + offset.x * cos - offset.y * sin, pos.y + offset.x * sin + offset.y * cos);
		prevPos = this.pos.clone();
	}

	/**
	 * Moves the node on by the step it made since the last iteration.
	 */
	public void iterate() {
		Vec2 step = pos.sub(prevPos);
		prevPos = pos.clone();
		pos.addLocal(step);
	}

	public Vec2 getPos() {
		return pos;
	}
}
