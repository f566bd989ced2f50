/*
 * Drifts a half-transparent cloud image rightward and respawns it at the left of the camera. The
 * constructor and each respawn pick a random height in the last third of the camera rectangle in
 * y, and a new random speed.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.dynamics.World;

import playn.core.Image;
import playn.core.Surface;

public class Cloud
    extends Atom
{
    public static String TYPE = "Cloud";
    private float speed = 0.01f;
    private float maxWidth = 0;
    private float maxHeight = 0;
    private Rectangle cameraRect;
    private PhysWorld physWorld;
    private float wWithMargin;
    
    public Cloud(ViewWorld viewWorld, World world, Image aImage) {
        image = aImage;
        cameraRect = viewWorld.cameraRect;
        maxWidth = viewWorld.worldRect.w;
        // The starting speed falls in [0.00025, 0.00075), half the range used on respawn.
        speed = (float)((Math.random()+0.5)*0.0005f);
        x = (float)Math.random()*viewWorld.worldRect.w;
        y = (float)(Math.random()*cameraRect.h/3)+cameraRect.y1+cameraRect.h*2f/3f;
        // Scale 1 to 1.5 gives widths 30 to 45 and heights 15 to 22.5.
        float scale = (float)Math.random()*0.5f+1f;
        w = 30f*scale;
        h = 15f*scale;
        ow = -w/2;
        oh = -h/2;
        wWithMargin = w*1.3f;
        layerIndex = 4;
        initLayer(viewWorld);
        alpha = 0.5f;
    }
    
    public void initLayer(ViewWorld viewWorld) {
        
    }
    
    public void paint(Surface surf, float a) {
        surf.save();
        surf.setAlpha(alpha);
        surf.translate(x,y);
        surf.drawImage(image,ow,oh,w,h);
        surf.restore();
    }
    
    public void update(float dt) {
        x += speed*dt;
        //when it is out of camera, put it on left and reset speed and height
        if (x > cameraRect.x1+cameraRect.w+w) {
            x = cameraRect.x1-w;
            y = (float)(Math.random()*cameraRect.h/3)+cameraRect.y1+cameraRect.h*2f/3f;
            speed = (float)((Math.random()+0.5)*0.001f);
        }
    }
    
    public void cullEntity(Rectangle r) {
        //no culling
    }
}
