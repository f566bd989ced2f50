/*
 * Maps grid indices to cell-centre coordinates for a rectangle split into equal cells.
 */
package lanrenex.tupsu.core;

public class GridLayout {
	private float rows;
	private float cols;
  private float width;
  private float height;
	
	public GridLayout(float rows, float cols, float width, float height) {
		super();
			this.rows = rows;
			this.cols = cols;
			this.width = width;
			this.height = height;
	}
	
	public void setGrid(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
	}
	
  public void setSize(float width, float height) {
    this.width = width;
    this.height = height;
  }
	
	public float getX( float row ) {
	  // getX divides width by rows: width 300 and rows 3 give 50, 150 and 250 for 0, 1 and 2.
	  return (width/rows * row) + width/(2*rows);
	}
	
  public float getY( float col ) {
    return (height/cols * col + height/(2*cols));
  }
	
}
