/*
 * Builds and draws a static terrain block from a polygon of shape points that DrawUtils smooths
 * into curves. initEntityLayer does all setup once. It finds the mean of the points and, inside a
 * GameWorld, registers near-horizontal edges that run left to right as surface lines. It then
 * turns the smoothed outline into a triangle fan around that centre, with two sets of texture
 * coordinates, and can place grass sprites along edges. paintToSurface replays those arrays each
 * frame: grass first, then the patterned body, then a gradient over it, with a different transform
 * approach on iOS.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.DrawUtils;
import lanrenex.tupsu.core.ImageSprite;
import lanrenex.tupsu.core.Line;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.game.GameWorld;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

import playn.core.Image;
import playn.core.Json;
import playn.core.Pattern;
import playn.core.Platform;
import playn.core.PlayN;
import playn.core.Surface;
import playn.core.SurfaceLayer;

public class RoundedBlock extends StaticBlock {
	
	public static String TYPE = "roundedBlock";
	
	protected Vec2 massPoint;
	protected boolean visible = true;
	/**
	 * World-space vertex positions with x and y interleaved: one pair per smoothed outline point,
	 * then the centre point as the last vertex, which every triangle shares.
	 */
	protected float[] xys;
	/**
	 * Gradient texture coordinates, parallel to xys: u comes from the point's angle around the
	 * centre and v is 1, while the centre itself maps to (0, 0).
	 */
	protected float[] sxys;
	/**
	 * Main pattern texture coordinates, parallel to xys: local offsets converted to pixels and
	 * divided by the image width.
	 */
	protected float[] sxys2;
	/**
	 * Triangle fan indices, three per outline point.
	 */
	protected int[] indices;
	private SurfaceLayer surfaceLayer;
	
	private List<Grass> grassArr;
	
	protected Pattern pattern;
	protected Pattern grad;
	private Pattern grad2;

	/**
	 * World-space bounds built by getRectangle when the layer is set up.
	 */
	public Rectangle rect;

	private boolean grass;
	/**
	 * Extra offset added to every grass position; initEntityLayer sets it to zero.
	 */
	private Vec2 shifter;

	public RoundedBlock(ViewWorld viewWorld, World world, Json.Object json) {
		super(viewWorld, world, json);
	}
	
    public void initEntityLayer(ViewWorld viewWorld, Json.Object json) {
    	grassArr = new ArrayList<Grass>(0);
    	shifter = new Vec2(0, 0);
    	
    	rect = this.getRectangle();
    	
    	Image highlightImage = Resources.image("gradient");
    	grass = false;
    	
    	// Grass stays off unless the JSON sets it.
    	if (json.containsKey("grass"))
    		grass = json.getBoolean("grass");
    	
		// With no shape points nothing in this block runs, so xys, sxys, sxys2 and indices stay
		// null and layerIndex is not set here.
		if (shapePoints.size() > 0) {
	    	massPoint = new Vec2(0,0);
	    	int size = shapePoints.size();

        	int i = 0;
        	for (i=0; i < size; i++) {
    			Vec2 point = shapePoints.get(i);

    			if (viewWorld instanceof GameWorld) {
    				Vec2 shapePointNext = shapePoints.get((i + 1) % size);
    				Vec2 shapePointDir = point.sub(shapePointNext);

    				// point minus next has negative x when the edge runs left to right, and an
    				// absolute angle above 2.5 keeps only edges within about 0.64 radians of
    				// horizontal. For example, direction (-2, 1) gives about 2.68 and qualifies,
    				// while (-1, 2) gives about 2.03 and does not.
    				if (shapePointDir.x < 0 && Math.abs(Math.atan2(shapePointDir.y, shapePointDir.x)) > 2.5){
    					Line line = new Line(
        						point.x + this.x, point.y + this.y,
        						shapePointNext.x + this.x, shapePointNext.y + this.y
        				);
    					((GameWorld) viewWorld).addSurfaceLine(line);
    				}
    			}
    			
            	// The centre is the plain mean of the vertices, not an area-weighted centroid.
            	massPoint.addLocal(shapePoints.get(i));
            }
        	
            massPoint.mulLocal(1.f/shapePoints.size());

            DrawUtils drawUtils = new DrawUtils();
            // Fewer curve segments per corner on low graphics means fewer triangles to fill.
            if (PhysWorld.lowGraphics)
            	drawUtils.setBezierSegments(4);
            else
            	drawUtils.setBezierSegments(6);
            
            List<Vec2> bezierPoints = drawUtils.roundedBlockPoints(shapePoints);
            size = bezierPoints.size();
            
            // The extra pair in each array holds the centre point.
            xys = new float[(size + 1) * 2];
            sxys = new float[(size + 1) * 2];
            sxys2 = new float[(size + 1) * 2];
            float val;
            for (i=0; i<size; i++) {
            	Vec2 v = bezierPoints.get(i);
            	xys[i * 2] = v.x + this.x;
            	xys[i * 2 + 1] = v.y + this.y;
            	// Converts a local offset in physics units to pixels, then to a fraction of the
            	// image width; y is also divided by the width.
            	sxys2[i * 2] = (v.x)* PhysWorld.pxInPhysUnit / image.width();
            	sxys2[i * 2 + 1] = (v.y)* PhysWorld.pxInPhysUnit / image.width();
            	// atan2(m.x - v.x, v.y - m.y) is 0 for a point straight below the centre (larger
            	// y) and pi for one straight above. After abs and the divide by 3.5, u runs from 0
            	// to about 0.898.
            	val = (float) (Math.abs(Math.atan2(-(v.x - massPoint.x), -(massPoint.y - v.y)))) / 3.5f;
            	// A point straight below the centre therefore gets 0.1 rather than 0.
            	if (val < 0.1f) val = 0.1f;
            	sxys[i * 2] = val;
            	sxys[i * 2 + 1] = 1;
            }
            // After the loop i equals size, so these writes fill the centre slot.
            sxys[i * 2] = 0;
            sxys[i * 2 + 1] = 0;
        	sxys2[i * 2] = (massPoint.x)* PhysWorld.pxInPhysUnit / image.width();
        	sxys2[i * 2 + 1] = (massPoint.y)* PhysWorld.pxInPhysUnit / image.width();
            xys[i * 2] = massPoint.x + this.x; // center
            xys[i * 2 + 1] = massPoint.y + this.y; 
            
            // Point i forms the triangle (i, i+1, centre), wrapping at the end; with four points
            // the indices are 0,1,4 1,2,4 2,3,4 3,0,4.
            indices = new int[size * 3];
            for (i=0; i<size; i++) {
            	int next = (i + 1) % size;
            	
            	indices[i * 3] = i;
            	indices[i * 3 + 1] = next;
            	indices[i * 3 + 2] = size;
            }
            
            if (grass) {
                // Grass uses a coarser smoothing of the same outline, which gives fewer, longer
                // edges.
                if (PhysWorld.lowGraphics)
                	drawUtils.setBezierSegments(1);
                else
                	drawUtils.setBezierSegments(2);
                
                bezierPoints = drawUtils.roundedBlockPoints(shapePoints);
                size = bezierPoints.size();
                Image gImage = Resources.image("grass");
                
                for (i=0; i < size; i++) {
        			Vec2 shapePoint = bezierPoints.get(i);
        			Vec2 shapePointNext = bezierPoints.get((i + 1) % size);

    				Vec2 shapePointDir = shapePoint.sub(shapePointNext);

    				float dist = MathUtils.distanceSquared(shapePoint, shapePointNext);
        			// This test is looser than the one for surface lines: any left-to-right edge
        			// within about 1.64 radians of horizontal qualifies. Its squared length must
        			// also exceed 3, so the edge must be longer than about 1.73 units.
        			if (shapePointDir.x < 0 && Math.abs(Math.atan2(shapePointDir.y, shapePointDir.x)) > 1.5 && dist > 3){
        				float imgCount = 5f;
        				
        				Grass grass = new Grass();
        				grass.sprite = new ImageSprite(gImage, 1.5f, 1.5f, (int) imgCount);
        				// Picks one of the five frames at random for each tuft.
        				grass.sprite.setIndex((int) (Math.random() * imgCount));
        				grass.sprite.shift(0, -.8f);
        				
        				// Adding pi turns the angle back to the point-to-next direction, so the
        				// sprite lies along the edge.
        				grass.beta = (float) (Math.atan2(shapePointDir.y, shapePointDir.x) + Math.PI);
    					
        				// Point minus half of (point minus next) is the edge midpoint.
        				grass.x = this.x + this.shifter.x + (shapePoint.x + (-shapePointDir.x / 2));
        				grass.y = this.y + this.shifter.y + (shapePoint.y + (-shapePointDir.y / 2));
        				this.grassArr.add(grass);
        			}
                }
                
        	    // Blocks with grass go on layer 1, others on layer 0.
        	    layerIndex = 1;
            } else {
            	layerIndex = 0;
            }
		}
		// These run even when there are no shape points.
		pattern = image.toPattern();
		grad = highlightImage.toPattern();
		
		// grad2 is loaded only when that resource exists.
		if (Resources.image("gradient2") != null)
			grad2 = Resources.image("gradient2").toPattern();
    }
    
    private class Grass {
    	public ImageSprite sprite;
    	public float x;
    	public float y;
    	public float beta = 0;
    }
    
    public void paint (Surface surface, float alpha) {
    }
    
    public void cullEntity(Rectangle camera) {
    }
    	
    /**
     * Starts from a zero-size rectangle at the block origin and passes expand a 2 by 2 box centred
     * on each world-space shape point.
     */
    private Rectangle getRectangle() {
    	Rectangle r = new Rectangle(this.x, this.y, 0, 0);
    
        for (int i=0; i<shapePoints.size(); i++) {
        	float x = this.x;
        	float y = this.y;
        	r.expand(shapePoints.get(i).x + x - 1, shapePoints.get(i).y + y - 1, 2, 2);
        }
        
        return r;
    }

	public void initBoundingBox() {}
	
    public SurfaceLayer getLayer() {
		return surfaceLayer;
    }
    
    /**
     * diff is an offset in physics units. Every draw is scaled by pxInPhysUnit, so xys, grass
     * positions and sprite sizes stay in physics units. Both branches draw grass first, then the
     * pattern fan, then the gradient fan.
     */
    public void paintToSurface(Surface surface, Vec2 diff, float ax) {
    	// On iOS the transform is built from nested save, translate, scale and rotate; each tuft
    	// has its own save/restore pairs so its rotation does not carry over to the next tuft or
    	// to the fills.
    	if (PlayN.platformType() == Platform.Type.IOS) {
    		surface.save();
			surface.translate(diff.x * PhysWorld.pxInPhysUnit, diff.y * PhysWorld.pxInPhysUnit);

			surface.setAlpha(1);
			surface.save();
			surface.scale(PhysWorld.pxInPhysUnit, PhysWorld.pxInPhysUnit);
			
		    for (Grass g:grassArr) {
				surface.save();
	
		    	surface.translate(g.x, g.y);
				surface.save();
				surface.rotate(g.beta);
				g.sprite.paint(surface, 1);
				surface.restore();
				surface.restore();
		    }
    		
    		surface.setFillPattern(pattern);
        	surface.fillTriangles(xys, sxys2, indices);
        	if (grad2 != null) {}
        	// The gradient is filled second so it lies over the pattern.
        	surface.setFillPattern(grad);
        	surface.fillTriangles(xys, sxys, indices);
        	
        	// These two restores match the two saves made before the grass loop.
        	surface.restore();
    		surface.restore();
    	} else {
    		surface.setAlpha(1);
		    // Each tuft resets the whole transform to scale plus offset, then multiplies in a
		    // rotation by beta with translation to (g.x, g.y), which is the same as translate then
		    // rotate.
		    for (Grass g:grassArr) {
		    	surface.setTransform(
		    			PhysWorld.pxInPhysUnit, 0,
		    			0, PhysWorld.pxInPhysUnit,
		    			diff.x * PhysWorld.pxInPhysUnit,
		    			diff.y * PhysWorld.pxInPhysUnit
		    	);
		    	
		    	surface.transform(
		    			(float) Math.cos(g.beta), (float) Math.sin(g.beta),
		    			(float) -Math.sin(g.beta), (float) Math.cos(g.beta), 
		    			g.x, g.y
		    	);
				
		    	g.sprite.paint(surface, 1);
		    }
		    
	    	// This reset is needed because otherwise the last tuft's rotation and translation
	    	// would apply to the fills.
	    	surface.setTransform(
	    			PhysWorld.pxInPhysUnit, 0,
	    			0, PhysWorld.pxInPhysUnit,
	    			diff.x * PhysWorld.pxInPhysUnit,
	    			diff.y * PhysWorld.pxInPhysUnit
	    	);
	    	
	    	surface.setAlpha(1);
    		surface.setFillPattern(pattern);
        	surface.fillTriangles(xys, sxys2, indices);
        	if (grad2 != null) {}
        	surface.setFillPattern(grad);
        	surface.fillTriangles(xys, sxys, indices);
    	}
	}

}
