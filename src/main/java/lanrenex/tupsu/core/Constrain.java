package lanrenex.tupsu.core;

import org.jbox2d.common.Vec2;

/**
 * Keeps two nodes at the distance they had when it was made. Only free nodes are moved.
 */
public class Constrain {
	private ConstrainNode a;
	private ConstrainNode b;
	private float length;

	public Constrain(ConstrainNode a, ConstrainNode b) {
		this.a = a;
		this.b = b;
		length = a.pos.sub(b.pos).length();
	}

	/**
	 * Moves the free node, or both free nodes by half each, back to the kept distance.
	 */
	public void iterate() {
		Vec2 d = b.pos.sub(a.pos);
		float dist = d.length();
		if (dist == 0 || (a.fixed && b.fixed)) {
			return;
		}
		// The part of d that is too long (or, negative, too short).
		d.mulLocal((dist - length) / dist);
		if (a.fixed) {
			b.pos.subLocal(d);
		} else if (b.fixed) {
			a.pos.addLocal(d);
		} else {
			a.pos.addLocal(d.mulLocal(0.5f));
			b.pos.subLocal(d);
		}
	}
}
