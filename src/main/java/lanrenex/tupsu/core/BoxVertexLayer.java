package lanrenex.tupsu.core;

/**
 * One visible quad from (x, y) to (x + w, y + h), as two triangles, with texture coordinates that
 * span its pattern once.
 */
public class BoxVertexLayer extends VertexLayer {

	public BoxVertexLayer(float x, float y, float w, float h) {
		xys = new float[] { x, y, x + w, y, x + w, y + h, x, y + h };
		sxys = new float[] { 0, 0, 1, 0, 1, 1, 0, 1 };
		// The same two triangles per quad that GroupVertexLayer.add builds.
		indices = new int[] { 0, 1, 3, 1, 2, 3 };
		visible = true;
	}

	@Override
	public void scale(float x, float y) {
		for (int i = 0; i < xys.length; i += 2) {
			xys[i] *= x;
			xys[i + 1] *= y;
		}
	}

	/**
	 * Scales the texture coordinates, so the pattern repeats x times across and y times down.
	 */
	public void patternScale(float x, float y) {
		for (int i = 0; i < sxys.length; i += 2) {
			sxys[i] *= x;
			sxys[i + 1] *= y;
		}
	}
}
