/*
 * Draws one faint particle of a rope's glow that rises through its parent's area, drifts toward
 * the parent's centre line and fades in as it goes. Positions are relative to the parent, which
 * translates and rotates the surface before painting.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.game.entities.Atom;

import playn.core.Image;
import playn.core.Surface;

public class RopeParticle extends Atom {

	private float speedY;
	private float speedX;
	private Atom parent;
	private float alpha;

	public RopeParticle(ViewWorld space, Image image, Atom parent) {

		speedY = 0.6f;

		this.image = image;
		this.parent = parent;
		// Particle size is random between 0.5 and 1.
		w = (float) (0.5 * Math.random() + 0.5);
		h = w;

		x = (float) Math.random() * parent.w - parent.w / 2;
		y = (float) Math.random() * parent.h;

		// Drift grows with distance from the centre: with parent width 4, x 1 and y 2, it is
		// 0.5*0.6/4/2 = 0.0375.
		speedX = x / (parent.w / 2) * speedY / (2 * y);
		speedX = speedX / 2;

		initLayer(space);

		alpha = (float) Math.random() * 0.5f + 0.1f;
	}

	@Override
	public void paint(Surface surface, float alpha) {
		
		surface.save();
		surface.setAlpha(this.alpha);
		surface.translate(x, y);
		vertexLayer.paint(surface);
		surface.restore();
		// The rope's sucker is drawn after the particles, at full alpha.
		surface.setAlpha(1);
		
	}

	@Override
	public void update(float delta) {

		y -= speedY;
		x -= speedX;
		alpha += 0.07f;
		
		// At the top, the particle respawns at the bottom at a new random x, with alpha reset to
		// 0.
		if (y < 0) {
			x = (float) Math.random() * parent.w - parent.w / 2;
			y = parent.h;

			speedX = x / (parent.w / 2) * speedY / (2 * y);
			speedX = speedX / 2;

			alpha = 0;
		}
	}
}
