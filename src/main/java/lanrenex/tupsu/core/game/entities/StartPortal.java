/*
 * Draws a portal image as a square centred on (x, y). Its half-size starts at r and can be changed
 * with setScale relative to r. The portal is never culled.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.ViewWorld;

import playn.core.Image;
import playn.core.Surface;

public class StartPortal extends Atom {

    private float sxy;

    public StartPortal(ViewWorld viewWorld, Image image, float r, float h) {
        this.image = image;
        this.w = r;
        this.h = h;

        sxy = r;

        layerIndex = 0;
    }

    @Override
    public void paint(Surface surface, float frameAlpha) {
        surface.save();
        surface.setAlpha(alpha);
        surface.translate(x, y);
        surface.drawImage(image, -sxy, -sxy, sxy*2, 2*sxy);
        surface.restore();
    }

    public void setScale(float scale) {
        // For example, r 2 and scale 0.5 give a half-size of 1, drawn 2 by 2.
        this.sxy = this.w * scale;
    }

    @Override
    public void cullEntity(Rectangle camera) {}
}
