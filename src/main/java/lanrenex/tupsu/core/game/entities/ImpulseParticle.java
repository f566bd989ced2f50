/*
 * One particle drifting inside its parent's box. It starts at a random spot, moves 0.3 along -y
 * each update, fades near the end of its life and respawns at a random x.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.ViewWorld;

import playn.core.Image;
import playn.core.Surface;

public class ImpulseParticle extends Atom
{
    private float life;
    private Atom parent;

    public ImpulseParticle(ViewWorld viewWorld, Image image, Atom parent)
    {
        this.image = image;
        this.parent = parent;
        // A random size in [0.5, 1), used for both w and h.
        float radius = (float) (0.5 * Math.random() + 0.5);
        this.w = radius;
        this.h = radius;
        this.x = ((float) Math.random()) * parent.w - parent.w / 2;
        this.y = ((float) Math.random()) * parent.h;
        this.initLayer(viewWorld);
        this.alpha = (float) Math.random() * 0.5f + 0.5f;
    }

    /**
     * Uses its own alpha field; the parent has already applied translation and rotation.
     */
    public void paint(Surface surface, float alpha)
    {
        surface.save();
        surface.setAlpha(this.alpha);
        surface.translate(this.x, this.y);
        vertexLayer.paint(surface);
        surface.restore();
    }

    public void update(float delta)
    {
        y -= 0.3f;
        life -= 0.3f;

        // life starts at 0, so the first update respawns every particle. A new life in [1, 4)
        // lasts 4 to 14 updates. For example, life 1 goes 0.7, 0.4, 0.1 and then -0.2, and the
        // particle respawns.
        if (life < 0) {

            y = parent.h /2;
            x = ((float) Math.random()) * parent.w - parent.w / 2;
            life = ((float) (Math.random() * 3)) + 1;
            alpha = (float) Math.random() * 0.5f + 0.5f;
        } else if (life < 0.6) {
            alpha = life;
        }
    }
}
