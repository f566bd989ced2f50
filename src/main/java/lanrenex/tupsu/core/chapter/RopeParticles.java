/*
 * Groups seven particles that share the emitter's position, size and angle, drawing them around a
 * rope end while visible. paint translates to x, y and rotates by angle, so each particle's own
 * coordinates are local to the emitter, and update advances them only while visible.
 * setTranslation and setRotation move the emitter, while setOrigin leaves it unchanged.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.game.entities.Atom;

import java.util.ArrayList;
import java.util.List;

import playn.core.Surface;

public class RopeParticles extends Atom {

	private List<RopeParticle> plist;

	public RopeParticles(ViewWorld space, float x, float y, float w, float h) {

		plist = new ArrayList<RopeParticle>(0);

		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.layerIndex = 3;

		int particlesCount = 7;
		for (int i = 0; i < particlesCount; i++) {
			RopeParticle p = new RopeParticle(space, Resources.image("photon"), this);
			plist.add(p);
		}

	}

	@Override
	public void paint(Surface surface, float alpha) {

		if (visible) {

			surface.save();
			surface.translate(x, y);

			surface.save();
			surface.rotate(angle);

			for (RopeParticle p : plist) {
				p.paint(surface, alpha);
			}

			surface.restore();
			surface.restore();
		}
	}

	@Override
	public void update(float delta) {

		if (visible) {
			for (RopeParticle p : plist) {
				p.update(delta);
			}
		}
	}

	public void setOrigin(float x, float y) {
	}

	public void setRotation(float angle) {
		this.angle = angle;

	}

	public void setTranslation(float x, float y) {
		this.x = x;
		this.y = y;

	}


}
