/*
 * Draws a fixed 4 by 2 shadow image centred on (x, y), rotated by angle about that centre and
 * faded by alpha, on layer 2.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.ViewWorld;

import playn.core.Image;
import playn.core.Surface;

public class ShadowEntity extends Atom {
	
	public ShadowEntity(ViewWorld viewWorld, Image image) {
		this.image = image;
		
		w = 4;
		h = 2;
		// Negative half sizes make drawImage centre the image on the translated origin.
		ow = -w / 2;
		oh = -h / 2;
		
		layerIndex = 2;
		
		initLayer(viewWorld);
	}

	public void initLayer(ViewWorld viewWorld) { }
	
	@Override
	public void paint(Surface surface, float frameAlpha) {
		surface.save();
		surface.setAlpha(alpha);
		surface.translate(x, y);
		surface.save();
		surface.rotate(angle);
		surface.drawImage(image, ow, oh, w, h);
		surface.restore();
		surface.restore();
	}
}
