/*
 * Draws an image of the given size, centred at (x, y) and rotated by angle about that centre, but
 * only while visible.
 */
package lanrenex.tupsu.core;

import playn.core.Image;
import playn.core.Surface;

public class ImageVertexLayer extends VertexLayer
{
	private float x, y, w, h, angle;
	private Image image;

	public ImageVertexLayer(float x, float y, float w, float h, float angle, Image image)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.angle = angle;
		visible = true;
		
		this.image = image;
	}
	
	@Override
	public void paint(Surface surface)
	{
		if (visible)
		{
			// The paired save and restore calls put the surface transform back as it was, so later
			// drawing is unaffected.
			surface.save();
			surface.translate(x, y);
			surface.save();
			surface.rotate(angle);
			surface.drawImage(image, -w / 2, -h/ 2, w, h);
			surface.restore();
            surface.restore();
		}
	}
}
