/*
 * Merges box vertex layers into one growing set of coordinate arrays and rebuilds quad indices
 * that cover every vertex added so far.
 */
package lanrenex.tupsu.core;

public class GroupVertexLayer extends VertexLayer {

	public GroupVertexLayer() {	
	}
	
	public void add(BoxVertexLayer box) {
		visible = true;
		int len = xys.length + box.xys.length;
		float[] new_arr = new float[len];

		int i = 0;
		for (i = 0; i < xys.length; i++) {
			new_arr[i] = xys[i];
		}
		
		// i now equals the old xys length, the offset at which this box's coordinates begin.
		box.setParent(this, i);
		
		for (int j = 0 ; j < box.xys.length; j++) {
			new_arr[i] = box.xys[j];
			i++;
		}

		xys = new_arr;


		len = sxys.length + box.sxys.length;
		new_arr = new float[len];

		for (i = 0; i < sxys.length; i++) {
			new_arr[i] = sxys[i];
		}
		for (int j = 0; j < box.sxys.length; j++) {
			new_arr[i] = box.sxys[j];
			i++;
		}

		sxys = new_arr; 


		len = indices.length + box.indices.length;
		int[] new_indices = new int[len];

		// two triangles per quad, four vertices per quad
		int j = 0;
		// Indices are regenerated, not appended, so the combined length must be a multiple of 6;
		// e.g. two quads give 0,1,3,1,2,3,4,5,7,5,6,7.
		for (i = 0; i < len; i+=6) {
			
			new_indices[i + 0] = j + 0;
			new_indices[i + 1] = j + 1;
			new_indices[i + 2] = j + 3;
			new_indices[i + 3] = j + 1;
			new_indices[i + 4] = j + 2;
			new_indices[i + 5] = j + 3;
			j += 4;
		}

		indices = new_indices;


	}

}
