/*
 * One fur strand sprite tied to a constraint node. It is drawn at the node's offset from the
 * centre and rotated to point along that offset, and puff fades it out.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.ConstrainNode;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;

import playn.core.Image;
import playn.core.Surface;

public class FurPoint extends Atom
{
    private ConstrainNode node;
    private Vec2 diff = new Vec2(0,0);

    public FurPoint(ViewWorld viewWorld, ConstrainNode node, Image image)
    {
        w = 2;
        h = 2;
        this.image = image;
        this.node = node;
        this.layerIndex = 4;
        this.initLayer(viewWorld);
    }

    public void paint(Surface surface, float alpha)
    {
        // Uses the atom's own alpha, which puff lowers, and not the alpha parameter.
        surface.setAlpha(this.alpha);
        surface.save();
        surface.translate(diff.x, diff.y);
        surface.save();
        surface.rotate(angle);
        vertexLayer.paint(surface);
        surface.restore();
        surface.restore();
    }

    public void update(Vec2 centerPoint)
    {
        diff = node.getPos().sub(centerPoint);
        // Adds a quarter turn to the node's direction. A node straight to the right (diff y 0, x
        // positive) gives π/2.
        angle = (float) (Math.PI / 2 + MathUtils.atan2(diff.y,diff.x));


    }

    public void puff(Vec2 centerPoint)
    {
        // Each call takes 0.2 off alpha. Once alpha reaches zero, diff stops being refreshed.
        alpha -= 0.2f;

        if (alpha > 0)
            diff = node.getPos().sub(centerPoint);
    }
}
