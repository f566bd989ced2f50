/*
 * A solid static circle drawn as an eye: an eyeball image sits behind the block image, and an iris
 * sits in front. The iris shifts toward the player, or wanders at random when no player is set.
 * The initLayer override only loads and sizes the two eye images, so paint draws everything itself
 * at the block's JSON position. update recomputes the iris offset that paint applies.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

import playn.core.Image;
import playn.core.Json;
import playn.core.Surface;

public class HostileBlock extends StaticBlock
{
    public static String TYPE = "hostileBlock";

    private Image eyeBall;
    float eyeW, eyeH, oeyeW, oeyeH;

    private Image iris;
    float irisW, irisH, oirisW, oirisH;

    private Player player = null;

    private Vec2 lookatNext = new Vec2(0,0);
    private Vec2 lookat = new Vec2(0, 0);
    private Vec2 lookVec = new Vec2(0,0);

    public HostileBlock(ViewWorld viewWorld, World world, Json.Object json){
        super(viewWorld, world, json);
    }

    public void setPlayer(Player p) {
        this.player = p;
    }

    public Body initPhysicsBody(World world, float x, float y, float a, float w, float h, boolean isStatic) {
        // A quarter of w + h, so a 2 by 2 block gets radius 1. The fixture is not a sensor, so
        // other bodies collide with it.
        float radius = (w + h) / 4;

        // fixtures are basically collision shapes, density controls weight, friction for the slidy, restitution for bouncyness
        FixtureDef fixtureDef = new FixtureDef();

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;
        bodyDef.position = new Vec2(0,0);

        Body body = world.createBody(bodyDef);

        CircleShape circleShape = new CircleShape();
        circleShape.m_radius = radius;
        circleShape.m_p.set(0,0);

        fixtureDef.shape = circleShape;

        body.createFixture(fixtureDef);
        body.setTransform(new Vec2(x,y), a);

        return body;
    }

    public void initLayer(ViewWorld physWorld) {

        eyeBall = Resources.image("eye-ball");
        // The eyeball is 30% and the iris 10% of the block's size, each offset by minus half its
        // size so it is centred.
        eyeW = w * 0.3f;
        eyeH = h * 0.3f;
        oeyeW = - eyeW/2;
        oeyeH = - eyeH/2;

        iris = Resources.image("iris");
        irisW = w * 0.1f;
        irisH = h * 0.1f;
        oirisW = - irisW/2;
        oirisH = - irisH/2;
    }

    public void paint(Surface surface, float alpha)
    {
        surface.save();
        surface.translate(this.x, this.y);

        surface.setAlpha(1f);

        // draw eye ball first
        surface.drawImage(eyeBall, oeyeW, oeyeH, eyeW, eyeH);

        // draw image
        surface.drawImage(image, ow, oh, w, h);

        // then draw iris
        surface.save();
        // lookVec points from the player to the block, so negating it moves the iris 0.1 units
        // toward the player. For example, a player straight to the right gives a lookVec of (-0.1,
        // 0) and a shift of (0.1, 0).
        surface.translate(-lookVec.x, -lookVec.y);
        surface.drawImage(iris, oirisW, oirisH, irisW, irisH);
        surface.restore();

        surface.restore();
    }

    public void update(float delta)
    {
        // Once setPlayer supplies a player, the iris tracks it instead of wandering.
        if (player != null) {
            lookVec = this.getBody().getPosition().sub(player.getBody().getPosition());
            lookVec.normalize();
            lookVec.mulLocal(0.1f);
        } else {
            // lookat is a lerp
            lookat.x = lookat.x * 0.95f + lookatNext.x * 0.05f;
            lookat.y = lookat.y * 0.95f + lookatNext.y * 0.05f;
            lookVec = lookat.clone();
            lookVec.normalize();
            lookVec.mulLocal(0.1f);

            // On average about one update in fifty picks a new target, with each component in
            // [-0.5, 0.5).
            if (Math.random() > 0.98f) {
                lookatNext.x = (float) (Math.random() - 0.5);
                lookatNext.y = (float) (Math.random() - 0.5);
            }
        }
    }
}
