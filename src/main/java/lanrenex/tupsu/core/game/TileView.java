/*
 * Splits the world into screen-sized tiles and pre-renders rounded blocks into one surface layer
 * per tile they touch. Blocks are painted with addRoundedBlock; registerMainLayer then attaches
 * only tiles that received a surface, so it must run after every block has been added.
 */
package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.game.entities.RoundedBlock;

import java.util.ArrayList;
import java.util.List;

import playn.core.GroupLayer;
import playn.core.PlayN;
import playn.core.Surface;
import playn.core.SurfaceLayer;

public class TileView {
	
	private List<SurfRectangle> viewRectArr = new ArrayList<SurfRectangle>(0);
	
	public TileView(Rectangle worldRect) {
		float w = PhysWorld.width;
		float h = PhysWorld.height;
		
		// Tile counts round up, e.g. a world 2.5 screens wide and 1 high gives 3 by 1 tiles, the
		// last reaching past the world edge.
		int ww = (int) Math.ceil(worldRect.w / w);
		int hh = (int) Math.ceil(worldRect.h / h);
				
		for (int i = 0; i < ww; i++) {
			for (int j = 0; j < hh; j++) {
				SurfRectangle r = new SurfRectangle(i * w, j * h, w, h);
				viewRectArr.add(r);
			}
		}
	}
	
	public void addRoundedBlock(RoundedBlock block, Rectangle blockFrame) {
		for (int i = 0; i < viewRectArr.size(); i++) {
			if (viewRectArr.get(i).intersects(blockFrame)) {
				viewRectArr.get(i).createSurfaceLayer();
				// The tile's negated top-left shifts the block into tile-local coordinates.
				block.paintToSurface(viewRectArr.get(i).surface(), viewRectArr.get(i).topLeft().negate(), 1.0f);
			}
		}
		
		PlayN.graphics().ctx().flush();
	}
	
	public void registerMainLayer(GroupLayer layer) {
		for (SurfRectangle r : viewRectArr) {
			SurfaceLayer sl = r.getSurfaceLayer();
			
			if (sl != null) {
				layer.add(sl);
			}
		}
	}
	
	private class SurfRectangle extends Rectangle {
		private SurfaceLayer layer = null;
		
		public SurfRectangle(float x, float y, float w, float h) {
			super(x,y,w,h);
		}
		
		public void createSurfaceLayer() {
			if (layer == null) {
				// Created once, on first use, sized to the screen in pixels and moved to the
				// tile's origin converted from world units.
				layer = PlayN.graphics().createSurfaceLayer(PlayN.graphics().width(), PlayN.graphics().height());
				layer.setTranslation(x1 * PhysWorld.pxInPhysUnit, y1 * PhysWorld.pxInPhysUnit);
			}
		}
		
		public Surface surface() {
			return layer.surface();
		}
		
		public SurfaceLayer getSurfaceLayer() {
			return layer;
		}
	}
}
