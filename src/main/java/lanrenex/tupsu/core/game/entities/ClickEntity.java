/*
 * Draws an image as a square centred on x,y whose half side starts at w and is rescaled by
 * setScale, e.g. w=2 and scale 1.5 give a 6-wide square.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.ViewWorld;

import playn.core.Image;
import playn.core.Surface;

public class ClickEntity
    extends Atom
{
    private float sxy;
    public ClickEntity(ViewWorld viewWorld, Image aImage, float bw, float bh) {
        image = aImage;
        w = bw;
        h = bh;
        sxy = w;
        layerIndex = 4;
        // Alpha starts at 0, so nothing shows until it is raised.
        alpha = 0f;
    }
    
    public void paint(Surface surf, float a) {
        surf.save();
        surf.setAlpha(alpha);
        surf.translate(x,y);
        surf.drawImage(image,-sxy,-sxy,sxy*2,sxy*2);
        surf.setAlpha(1f);
        surf.restore();
    }
    
    public void setScale(float scale) {
        sxy = w*scale;
    }
    
    public void cullEntity(Rectangle cameraRect) {
        
    }
}
