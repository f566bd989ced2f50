/*
 * Holds a triangle mesh, with vertex positions in xys, texture coordinates in sxys and index
 * triples in indices, and fills it with a single pattern on paint. Nothing is drawn until
 * setVisible(true) is called, because visible starts false.
 */
package lanrenex.tupsu.core;

import playn.core.Image;
import playn.core.Pattern;
import playn.core.Surface;

public class VertexLayer {

	
	public float[] xys=new float[0];
	public float[] sxys=new float[0];
	public int[] indices=new int[0];

	
	protected VertexLayer parent;
	protected Pattern pattern=null;
	protected boolean visible=false;
	protected int xysInd;

	
	public VertexLayer(){
	}
	
	

	public void setPattern(Image image){
		pattern=image.toPattern();
	}

	public void setPattern(Pattern pattern){
		this.pattern=pattern;
	}

	
	public void paint(Surface surface){
		if(visible){
			surface.setFillPattern(pattern);
			surface.fillTriangles(xys,  sxys, indices);
		}
	}
	

	/**
	 * Records the owning layer and an offset into its vertex data. scale, translate, pattern and
	 * debug have no effect in this class.
	 */
	protected void setParent(VertexLayer parent, int xysInd){
		this.parent=parent;
		this.xysInd=xysInd;
	}
	
	
	public void scale(float x, float y){
		
	}
	
	public void translate(float x, float y){
		
	}
	
	public void pattern(int ind, float count){
		
	}
	
	public void setVisible(boolean visible){
		this.visible=visible;
	}
	
	public void debug(){
		
	}
	

}
