package lanrenex.tupsu.core;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.common.Vec2;

import playn.core.Image;
import playn.core.Pattern;
import playn.core.Surface;

/**
 * Curves for ropes and chains, and rounded outlines for blocks. A path is a strip of triangles
 * built along a curve by patternPath and kept here until it is painted.
 */
public class DrawUtils {
	/**
	 * Step of the curve parameter: a curve holds about 1/curveFactor + 1 points.
	 */
	private float curveFactor = 0.05f;
	/**
	 * Points of the Bezier that rounds each corner of a block outline.
	 */
	private int bezierSegments = 6;
	private Pattern pattern;

	private float[] xys = new float[0];
	private float[] sxys = new float[0];
	private int[] indices = new int[0];

	public void setCurveFactor(float curveFactor) {
		this.curveFactor = curveFactor;
	}

	public void setBezierSegments(int bezierSegments) {
		this.bezierSegments = bezierSegments;
	}

	public void setPattern(Image image) {
		pattern = image.toPattern();
	}

	/**
	 * A new flat x,y array sized for one curve.
	 */
	public float[] getPointArray() {
		return new float[(Math.round(1 / curveFactor) + 1) * 2];
	}

	/**
	 * Fills points with the cubic Bezier from (x0,y0) to (x3,y3): the first pair is the start and
	 * the last pair the end.
	 */
	public void cubicBezier(float[] points, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
		int count = points.length / 2;
		for (int i = 0; i < count; i++) {
			float t = (float) i / (count - 1);
			float u = 1 - t;
			float b0 = u * u * u, b1 = 3 * u * u * t, b2 = 3 * u * t * t, b3 = t * t * t;
			points[i * 2] = b0 * x0 + b1 * x1 + b2 * x2 + b3 * x3;
			points[i * 2 + 1] = b0 * y0 + b1 * y1 + b2 * y2 + b3 * y3;
		}
	}

	/**
	 * Builds a strip width wide along the points, two vertices a point. The pattern spans the
	 * width once and repeats every width along the strip, shifted by offset.
	 */
	public void patternPath(float[] points, float width, float offset) {
		int count = points.length / 2;
		xys = new float[count * 4];
		sxys = new float[count * 4];
		indices = new int[(count - 1) * 6];
		float along = offset;
		for (int i = 0; i < count; i++) {
			int prev = Math.max(i - 1, 0), next = Math.min(i + 1, count - 1);
			float dx = points[next * 2] - points[prev * 2];
			float dy = points[next * 2 + 1] - points[prev * 2 + 1];
			float len = (float) Math.sqrt(dx * dx + dy * dy);
			// A strip folded onto one point has no direction and stays flat there.
			float nx = len > 0 ? -dy / len * width / 2 : 0;
			float ny = len > 0 ? dx / len * width / 2 : 0;
			if (i > 0) {
				float sx = points[i * 2] - points[i * 2 - 2], sy = points[i * 2 + 1] - points[i * 2 - 1];
				along += (float) Math.sqrt(sx * sx + sy * sy) / width;
			}
			xys[i * 4] = points[i * 2] + nx;
			xys[i * 4 + 1] = points[i * 2 + 1] + ny;
			xys[i * 4 + 2] = points[i * 2] - nx;
			xys[i * 4 + 3] = points[i * 2 + 1] - ny;
			sxys[i * 4] = 0;
			sxys[i * 4 + 1] = along;
			sxys[i * 4 + 2] = 1;
			sxys[i * 4 + 3] = along;
		}
		for (int i = 0; i < count - 1; i++) {
			int v = i * 2;
			indices[i * 6] = v;
			indices[i * 6 + 1] = v + 1;
			indices[i * 6 + 2] = v + 2;
			indices[i * 6 + 3] = v + 1;
			indices[i * 6 + 4] = v + 3;
			indices[i * 6 + 5] = v + 2;
		}
	}

	/**
	 * Fills the last strip built by patternPath with the pattern.
	 */
	public void paintPath(Surface surface) {
		surface.setFillPattern(pattern);
		surface.fillTriangles(xys, sxys, indices);
	}

	/**
	 * Builds the strip along the points and fills it with the surface's current fill colour.
	 */
	public void colorPath(Surface surface, float[] points, float width, float offset) {
		patternPath(points, width, offset);
		surface.fillTriangles(xys, indices);
	}

	/**
	 * The closed outline of the polygon, in its own coordinates, with each corner replaced by a
	 * quadratic Bezier of bezierSegments points that runs from a quarter along the edge before the
	 * corner to a quarter along the edge after it.
	 */
	public List<Vec2> roundedBlockPoints(List<Vec2> shapePoints) {
		int size = shapePoints.size();
		List<Vec2> outline = new ArrayList<Vec2>(size * bezierSegments);
		for (int i = 0; i < size; i++) {
			Vec2 corner = shapePoints.get(i);
			Vec2 from = corner.add(shapePoints.get((i + size - 1) % size).sub(corner).mulLocal(0.25f));
			Vec2 to = corner.add(shapePoints.get((i + 1) % size).sub(corner).mulLocal(0.25f));
			for (int j = 0; j < bezierSegments; j++) {
				float t = (j + 0.5f) / bezierSegments;
				float u = 1 - t;
				outline.add(from.mul(u * u).addLocal(corner.mul(2 * u * t)).addLocal(to.mul(t * t)));
			}
		}
		return outline;
	}
}
