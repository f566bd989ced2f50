/*
 * Draws nine fur strands around the player, using a node-and-constraint mesh rather than physics
 * bodies. Each update pins the fixed nodes to the player's pose, advances the free tip nodes and
 * runs the constraints. It then points each FurPoint at its tip, or fades the strands after
 * failEvent. paint draws the strands around the player's interpolated position.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.Constrain;
import lanrenex.tupsu.core.ConstrainNode;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.ViewWorld;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

import playn.core.ImageLayer;
import playn.core.Json;
import playn.core.Surface;

public class Fur extends DynamicBlock
{
    private float radius;

    private List<ImageLayer> layers = new ArrayList<ImageLayer>(0);
    private List<ConstrainNode> nodes = new ArrayList<ConstrainNode>(0);
    private List<Constrain> constrains = new ArrayList<Constrain>(0);
    private List<FurPoint> furs = new ArrayList<FurPoint>(0);

    private boolean failed = false;
    private boolean updated = false;

    private ViewWorld _viewWorld;
    private World world;
    private Vec2 pos;

    private Body playerBody;
    private Player player;

    public Fur(ViewWorld viewWorld, World world, Json.Object json, Player player) {
        // The superclass constructor already calls this class's initEntityLayer and
        // initPhysicsBody. The list fields are initialised only after it returns, which is before
        // the lines below.
        super(viewWorld, world, json);

        // createFurC needs both of these: the player body's position and the view world that it
        // passes to each FurPoint.
        _viewWorld = viewWorld;
        this.world = world;
        playerBody = player.getBody();
        this.player = player;

        createFurC();
        // One update gives every FurPoint a direction before the first paint.
        update(0);
    }

    private void createFurC()
    {
        int fl = 9;
        // The angular step between strands is 2π / 9, or 40°, so strand i sits at i * 40°.
        float fc = (float) (2 * Math.PI) / fl;

        Vec2 p1;

        p1 =  player.getBody().getPosition();
        ConstrainNode n1 = new ConstrainNode(p1, new Vec2(0,0), 0);
        n1.setFixed(true);
        nodes.add(n1);

        // This replaces the 4 set in initEntityLayer.
        layerIndex = 2;

        for (int i = 0; i < fl; ++i) {
            // Inner nodes sit 0.4 out and tips sit 0.8 out along each strand's angle. Each node
            // gets its own copy of the start position.
            ConstrainNode n2 = new ConstrainNode(p1.clone(), new Vec2(0.4f,0), i * fc);
            n2.setFixed(true);
            nodes.add(n2);

            ConstrainNode n3 = new ConstrainNode(p1.clone(), new Vec2(0.8f,0), i * fc);
            nodes.add(n3);

            // Each tip is tied to both the centre node and its inner node: two constraints per
            // strand, 18 in all.
            Constrain c1 = new Constrain(n1, n3);
            Constrain c2 = new Constrain(n2, n3);

            constrains.add(c1);
            constrains.add(c2);

            furs.add(new FurPoint(_viewWorld, n3, this.image));
        }
    }

    public void cullEntity(Rectangle camera) { }

    public void initEntityLayer(ViewWorld viewWorld, Json.Object json) {
        this.layerIndex = 4;
        this.image = Resources.image("fur");
    }

    public Body initPhysicsBody(World world, float x, float y, float a, float w, float h, boolean isStatic) {
        this.radius = (w + h) / 4;

        // fixtures are basically collision shapes, density controls weight, friction for the slidy, restitution for bouncyness
        FixtureDef fixtureDef = new FixtureDef();
        BodyDef bodyDef = new BodyDef();

        bodyDef.type = BodyType.STATIC;

        bodyDef.position = new Vec2(0,0);

        Body body = world.createBody(bodyDef);

        CircleShape circleShape = new CircleShape();
        circleShape.m_radius = radius;
        fixtureDef.shape = circleShape;

        fixtureDef.isSensor = true;

        circleShape.m_p.set(0,0);
        body.createFixture(fixtureDef);
        body.setSleepingAllowed(false);
        body.setTransform(new Vec2(x,y), a);

        return body;

    }

    public void paint(Surface surface, float alpha)
    {
        if (visible) {
            // Fills player.px and player.py with the interpolated position, and the strands are
            // drawn around that point.
            player.updatePos(alpha);
            surface.save();
            surface.translate(this.player.px, this.player.py);

            for (FurPoint f : furs) {
                f.paint(surface, alpha);
            }

            surface.restore();
        }
    }

    public void update(float delta)
    {
        updated = false;
        pos = player.getBody().getPosition();

        // update constraints
        for (ConstrainNode n : nodes){

            if (n.isFixed()) {
                // Fixed nodes are pinned first, so the free nodes and the constraints act against
                // this step's player pose.
                n.setPos(pos, playerBody.getAngle());
            } else {
                n.iterate();
            }
        }

        // Each strand's two constraints share its tip node, so repeating the passes lets each
        // constraint see the tip where the other just left it.
        for(int i = 0; i < 4; i++){
            for (Constrain c : constrains){
                c.iterate();
            }
        }

        if (!failed) {
            for (FurPoint f : furs) {
                f.update(pos);
            }

        } else {
            // After failEvent, puff replaces update every step.
            for (FurPoint f : furs) {
                f.puff(pos);
            }
        }

    }

    public void updatePos(Vec2 pos, float angle) {
        this.getBody().setTransform(pos, angle);
    }

    public void failEvent()
    {
        this.failed = true;
    }
}
