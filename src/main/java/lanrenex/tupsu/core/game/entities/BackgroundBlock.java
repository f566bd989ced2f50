/*
 * Draws a filled background shape built from the entity's shapePoints, with no physics body.
 * initEntityLayer rounds the outline, turns it into a triangle fan around the average point, and
 * stores positions, texture coordinates and indices that paint then fills with an image pattern. A
 * private method can also render the same triangles into an offscreen surface layer in pixel
 * units. Culling is switched off, so the shape is painted every frame.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.DrawUtils;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.ViewWorld;

import java.util.List;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

import playn.core.Json;
import playn.core.Pattern;
import playn.core.PlayN;
import playn.core.Surface;
import playn.core.SurfaceLayer;

public class BackgroundBlock
    extends Entity
{
    public static String TYPE = "backgroundBlock";
    private float[] xys;
    private float[] sxys;
    private int[] indices;
    private boolean visible = true;
    private SurfaceLayer surfaceLayer;
    private Pattern pattern;
    private Vec2 massPoint;
    private Vec2 shifter;
    
    public BackgroundBlock(ViewWorld viewWorld, World world, Json.Object json) {
        super(viewWorld, json);
    }
    
    @Override
    public void initEntityLayer(ViewWorld viewWorld, Json.Object json) {
		// shifter starts at 0,0, so after the loop it holds the minimum x and y of the points
		// clamped to at most zero, and then 1 is subtracted from each.
		shifter = new Vec2(0, 0);
        if (shapePoints.size()>0) {
			massPoint = new Vec2(0, 0);
			int size = shapePoints.size(), i;
			Vec2 aux;
			for(i=0; i<size; i++){
				aux = shapePoints.get(i);
				massPoint.addLocal(aux);
				if(aux.x < shifter.x) shifter.x = aux.x;
				if(aux.y < shifter.y) shifter.y = aux.y;
			}
			// massPoint is the plain average of the outline points, e.g. (0,0),(4,0),(4,2),(0,2)
			// gives (2,1); it becomes the fan's centre vertex.
			massPoint.mulLocal(1.0f/shapePoints.size());
			shifter.subLocal(new Vec2(1, 1));
			DrawUtils drawUtils = new DrawUtils();
			drawUtils.setBezierSegments(6);
			List<Vec2> sp = drawUtils.roundedBlockPoints(shapePoints);
            size = sp.size();//1 for the center point
            // One extra vertex slot holds the centre, hence size+1 pairs.
            xys = new float[(size+1)*2];
            sxys = new float[(size+1)*2];
            for (i=0;i<size;i++) {
                Vec2 v = sp.get(i);
                // Vertices are moved to world position by adding the entity's x,y.
                xys[i*2] =  v.x + x;
                xys[i*2+1] = v.y + y;
                // Texture v is 0.01 on the rim and 0.99 at the centre, so the pattern runs from
                // the edge inward.
                sxys[i*2] = 0f;
                sxys[i*2+1] = 0.01f;
            }
            xys[i*2] = massPoint.x + x;
            xys[i*2+1] = massPoint.y + y;
            sxys[i*2] = 0f;
            sxys[i*2+1] = 0.99f;
            indices = new int[size*3];
            int next;
            // Each rim edge forms a triangle with the centre at index size; with 4 rim points:
            // (0,1,4),(1,2,4),(2,3,4),(3,0,4), the modulo closing the loop.
            for (i=0;i<size;i++) {
                next = (i+1)%size;
                indices[i*3] = i;
                indices[i*3+1] = next;
                indices[i*3+2] = size;
            }
        }
        // This runs even when there are no shapePoints, and needs image to be set.
        pattern = image.toPattern();
    }
    
    public void paint(Surface surf, float a) {
        surf.setFillPattern(pattern);
        surf.fillTriangles(xys, sxys, indices);
    }
    
    public void cullEntity(Rectangle cameraRect) {
        //no culling
    }
	
	private void createSurfaceLayer(){
		// The box starts at w by h and is grown by each outline point converted to pixels with
		// pxInPhysUnit.
		boundingBox = new Rectangle(0, 0, w, h);
		int i;
		for(i=0; i<shapePoints.size(); i++){
			boundingBox.expand(
				shapePoints.get(i).x * PhysWorld.pxInPhysUnit,
				shapePoints.get(i).y * PhysWorld.pxInPhysUnit,
				0, 0);
		}
		surfaceLayer = PlayN.graphics().createSurfaceLayer(PlayN.graphics().width(), PlayN.graphics().height());
		Surface surface = surfaceLayer.surface();
		surface.clear();

		// Scaling by pxInPhysUnit lets the triangle data, which is in physics units, be drawn in
		// pixels.
		surface.scale(PhysWorld.pxInPhysUnit, PhysWorld.pxInPhysUnit);
		surface.setFillPattern(pattern);
		surface.setAlpha(1f);
		surface.fillTriangles(xys, sxys, indices);
		
		// The layer is placed at the entity position in pixels, and its origin is shifted by
		// shifter in pixels.
		surfaceLayer.setTranslation(this.x*PhysWorld.pxInPhysUnit, y*PhysWorld.pxInPhysUnit);
		surfaceLayer.setOrigin(shifter.x*PhysWorld.pxInPhysUnit, shifter.y*PhysWorld.pxInPhysUnit);
	}
	
	public SurfaceLayer getLayer(){
		return surfaceLayer;
	}

}
