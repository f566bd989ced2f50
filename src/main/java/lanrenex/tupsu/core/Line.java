/*
 * Holds a segment's end points, its direction angle in radians from atan2, and its end-minus-start
 * vector.
 */
package lanrenex.tupsu.core;

import org.jbox2d.common.Vec2;

public class Line
{
	public float _x1, _y1, _x2, _y2, _angle;
	public Vec2 _lineVector;
	public Line(float x1, float y1, float x2, float y2)
	{
		_x1 = x1;
		_y1 = y1;
		_x2 = x2;
		_y2 = y2;
		_angle = (float) Math.atan2(y2 - y1, x2 - x1);
		_lineVector = new Vec2(x2 - x1, y2 - y1);
	}
}
