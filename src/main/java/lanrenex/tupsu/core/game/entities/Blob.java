/*
 * Animates a sprite that peeks out from its spawn point and retreats along a direction set by its
 * angle, with no physics body. update hides it when the player is near the spawn point or at
 * random, and otherwise asks it to come back; the hide flag then decides whether goDown moves it
 * outward or goUp moves it back. The offset cx,cy is added on top of x,y when painting. setPlayer
 * must be called for the proximity check to follow the player, since playerPos otherwise stays at
 * the origin.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.ImageSprite;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;

import playn.core.Json;
import playn.core.Surface;

public class Blob
    extends Entity
{
    public static String TYPE = "blob";
    private ImageSprite sprite;
    private float cx, cy;
    private float dx = 0;
    private float dy = 0;
    private float initial_dx = 0;
    private float initial_dy = 0;
    private Vec2 position;
    private Vec2 playerPos = new Vec2(0,0);
    private boolean goingDown = false;
    private boolean hide = false;
    
    public Blob(ViewWorld viewWorld, Json.Object json) {
        super(viewWorld,json);
        initDirectionVec();
    }
    
    private void initDirectionVec() {
        // Direction (-sin, cos) of the angle, scaled to 0.005 per time unit; angle 0 gives dx=0,
        // dy=0.005.
        dx = -(float)(Math.sin(angle)*0.005f);
        dy = (float)(Math.cos(angle)*0.005f);
        cx = 0f;
        cy = 0f;
        position = new Vec2(x,y);
        initial_dx = dx;
        initial_dy = dy;
    }
    
    public void initEntityLayer(ViewWorld viewWorld, Json.Object json) {
        if (image!=null)
            sprite = new ImageSprite(image,w,h,2);
    }

    public void paint(Surface surf, float a) {
        if (visible) {
            surf.save();
            surf.setAlpha(1f);
            surf.translate(cx,cy);
            surf.translate(x,y);
            surf.save();
            surf.rotate(angle);
            sprite.paint(surf,1f);
            surf.restore();
            surf.restore();
        }
    }
    
    public void setHidden(boolean aHide, float speed) {
        // A show request is refused while goingDown is true, so a hide runs until the offset
        // reaches radius h; a hide request always goes through and also sets the speed factor.
        if (aHide || !goingDown) {
            dx = initial_dx * speed;
            dy = initial_dy * speed;
            hide = aHide;
        }
    }
    
    public void update(float dt) {
        // The else-if makes a second random draw, so animation starts on about 3% of steps and a
        // slow random hide on about 0.97 × 0.005, roughly 0.5%.
        if (isContact(playerPos)) {
            setHidden(true,1f);
        } else {
            sprite.update(dt);
            if (Math.random()>0.97) {
                sprite.playAnimation(2,60,false);
            } else if (Math.random()>0.995) {
                setHidden(true,0.5f);
            } else {
                setHidden(false,1f);
            }
        }
        if (hide) {
            goDown(dt);
        } else {
            goUp(dt);
        }
    }
    
    private void goDown(float dt) {
        float rx = cx+dx*dt;
        float ry = cy+dy*dt;
        // Stepping stops and goingDown clears once the next step would leave a circle of radius h,
        // e.g. h=1, dy=0.005 and dt=16 move 0.08 per step and stop after 12 steps at 0.96.
        float r2 = h*h;
        if (rx*rx+ry*ry > r2) {
            goingDown = false;
        } else {
            goingDown = true;
            cx = rx; cy = ry;
        }
    }
    
    private void goUp(float dt) {
        float rx = cx-dx*dt;
        float ry = cy-dy*dt;
        // A negative dot product with the direction means the step would pass back beyond the
        // spawn point, so the move is skipped.
        if (dx*rx+dy*ry < 0) {
            //already back past the start point
        } else {
            cx = rx; cy = ry;
        }
    }
    
    public boolean isContact(Vec2 pos) {
        // Squared distance is compared, so the reach is about 3.16 units around the spawn
        // position, not the current offset.
        float dist2 = 10f;
        if (MathUtils.distanceSquared(position,pos) <= dist2) {
            return true;
        }
        return false;
    }
    
    public void setPlayer(Player aPlayer) {
        playerPos = aPlayer.getBody().getPosition();
    }
}
