/*
 * Holds the shared position, size, angle, image and visibility state of a drawable element, and
 * builds its physics body and draw layer from that state. initPhysicsBody makes a polygon body
 * from shapePoints when any are set, or else an inset box, and then places it at the given
 * transform. initLayer swaps the default empty VertexLayer for an image layer when an image
 * exists, and paint draws that layer only while visible. cullEntity sets visible from the camera
 * overlap with boundingBox, so initBoundingBox must be called after position and size are set. The
 * remaining hooks are empty defaults for subclasses to override.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.ImageVertexLayer;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.VertexLayer;
import lanrenex.tupsu.core.ViewWorld;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

import playn.core.Image;
import playn.core.Surface;

/**
 * This class will hold some important variables regarding the position and texture of an element:
 * Position in a interface, texture, size, etc.
 */
public class Atom {
    /**
     * x and y coordinates in the logic worldRect,
     * w and h are the dimensions for the drawing layer,
     * ow and oh are drawing offsets.
     */
    public float x = 0;
    public float y = 0;
    public float w = 1;
    public float h = 1;
    /**
     * For the default 1 by 1 size these offsets equal -w/2 and -h/2, which centres a drawing on
     * x,y.
     */
    public float ow = -0.5f;
    public float oh = -0.5f;
    
    /**
     * Expressed in radians
     */
    public float angle = 0;
    
    public int layerIndex = 0;
    
    public Image image;
    public VertexLayer vertexLayer = new VertexLayer();
    public boolean visible = true;
    public float alpha = 1f;
    
    /**
     * Built from the field defaults (0,0,1,1) when the object is created; initBoundingBox rebuilds
     * it from the real values.
     */
    protected Rectangle boundingBox = new Rectangle(x, y, w, h);
    protected List<Vec2> shapePoints = new ArrayList<Vec2>(0);//if there's any set of points for the collision polygon
    protected String type;
    protected boolean isIce = false;
    
    public Body initPhysicsBody(World world, float x, float y, float angle, float w, float h, boolean isStatic) {
        FixtureDef fixtureDef = new FixtureDef();
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = (isStatic ? BodyType.STATIC : BodyType.DYNAMIC);
        bodyDef.position = new Vec2(0,0);
        Body physBody = world.createBody(bodyDef);
        PolygonShape polygonShape = new PolygonShape();
        // Custom points are copied into a new array in body-local coordinates; they are not
        // shifted by x,y because the body transform places them.
        if (shapePoints.size()>0) {
            Vec2[] polygon = new Vec2[shapePoints.size()];
            for (int i=0;i<shapePoints.size();i++) polygon[i] = new Vec2(shapePoints.get(i).x,shapePoints.get(i).y);
            polygonShape.set(polygon, polygon.length);
        } else {
            // The fallback box is inset 0.1 on every side, e.g. w=2, h=1 gives corners (-0.9,-0.4)
            // to (0.9,0.4), slightly smaller than the drawing.
            Vec2[] polygon = new Vec2[4];
            polygon[0] = new Vec2(-w/2+0.1f,-h/2+0.1f);
            polygon[1] = new Vec2(w/2-0.1f,-h/2+0.1f);
            polygon[2] = new Vec2(w/2-0.1f,h/2-0.1f);
            polygon[3] = new Vec2(-w/2+0.1f,h/2-0.1f);
            polygonShape.set(polygon, polygon.length);
        }
        fixtureDef.shape = polygonShape;
        if (isIce) fixtureDef.friction = 0.5f;
        else fixtureDef.friction = 0.5f;
        fixtureDef.restitution = 0.4f;
        fixtureDef.density = 0.4f;
        physBody.setLinearDamping(0.3f);
        physBody.setAngularDamping(0.3f);
        // With sleeping disabled the body keeps being simulated even when at rest.
        physBody.setSleepingAllowed(false);

        physBody.createFixture(fixtureDef);
        // The body was created at the origin and is only moved into place here, after its fixture
        // exists.
        physBody.setTransform(new Vec2(x,y), angle);
        return physBody;
    }
    
    public void initLayer(ViewWorld viewWorld) {
        if (image!=null) {
            vertexLayer = new ImageVertexLayer(x,y,w,h,angle,image);
        }
    }
    
    //defined at canvas layer
    public void paint(Surface surf, float a) {
        if (visible) {
            // Alpha is set on the shared surface before painting and is not reset afterwards.
            surf.setAlpha(alpha);
            vertexLayer.paint(surf);
        }
    }
    
    public void paint(float a) {
        
    }
    
    public void update(float dt) {
        
    }
    
    public void setVisible(boolean aVisible) {
        visible = aVisible;
    }
    
    public void setAngle(float aAngle) {
        angle = aAngle;
    }
    
    public void setPos(float newX, float newY) {
        x = newX;
        y = newY;
    }
    
    public void setAlpha(float newAlpha) {
        alpha = newAlpha;
    }
    
    public void cullEntity(Rectangle cameraRect) {
        setVisible(cameraRect.intersects(boundingBox));
    }
    
    public void initBoundingBox() {
        // moveCenter is called with the same x,y, so that point acts as the box's centre rather
        // than its corner.
        boundingBox = new Rectangle(x,y,w,h);
        boundingBox.moveCenter(new Vec2(x,y));
    }
    
    public void shutdown() {
        
    }
    
    public void pause() {
        
    }
}
