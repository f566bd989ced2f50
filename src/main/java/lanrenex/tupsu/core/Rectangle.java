/*
 * Axis-aligned rectangle kept both as corners (x1, y1)-(x2, y2) and as a size w, h, used for
 * overlap tests, centring, following another rectangle and clamping. Moving methods keep w and h
 * and recompute the far corner. expand and clip move corners and recompute w and h. follow copies
 * corners and leaves w and h unchanged.
 */
package lanrenex.tupsu.core;

import org.jbox2d.common.Vec2;

import playn.core.PlayN;

public class Rectangle
{
	public float x1, y1, x2, y2;
	public float w, h;
	
	public Rectangle(float x, float y, float w, float h)
	{
		x1 = x;
		y1 = y;
		x2 = x + w;
		y2 = y + h;
		this.w = w;
		this.h = h;
	}
	
	public boolean intersects(Rectangle r) {
        // Touching edges count as overlapping, because the test uses <=.
        return Math.max(x1, r.x1) <= Math.min(x2, r.x2)
                && Math.max(y1, r.y1) <= Math.min(y2, r.y2);
    }
	
	public boolean contains(Vec2 p)
    {
        // The test is strict, so a point on an edge is outside.
        return (p.x > x1 && p.x < x2 && p.y > y1 && p.y < y2);
    }
	
	public boolean contains(Rectangle r)
    {
        // r must lie strictly inside; a shared edge fails the test.
        return (r.x1 > x1 && r.x2 < x2 && r.y1 > y1 && r.y2 < y2);
    }
	
	public void moveCenter(Vec2 p)
    {
        x1 = p.x - w / 2;
        y1 = p.y - h / 2;
        x2 = x1 + w;
        y2 = y1 + h;
    }
	
	public Vec2 getCenter()
	{
		return new Vec2(x1 + w / 2, y1 + h / 2);
	}
	
	public Vec2 distance(Rectangle r)
	{
		// Returns this rectangle's centre minus r's centre as a new vector.
		Vec2 dist = getCenter();
		dist.subLocal(r.getCenter());
		return dist;
	}
	
	public void cloneTo(Rectangle dest)
	{
		dest.x1 = x1;
		dest.y1 = y1;
		dest.x2 = x2;
		dest.y2 = y2;
		dest.w = w;
		dest.h = h;
	}
	
	public Vec2 topLeft()
	{
		return new Vec2(x1, y1);
	}
	
	public void moveBy(Vec2 v)
	{
		x1 += v.x;
		y1 += v.y;
		x2 += v.x;
		y2 += v.y;
	}
	
	public void moveTo(Vec2 v)
	{
		x1 = v.x;
		y1 = v.y;
		x2 = x1 + w;
		y2 = y1 + h;
	}
	
	//return how much for this we can add to remove interception
    public Vec2 intersect(Rectangle r)
    {
    	// On each axis, the amount by which r's far edge passes this rectangle's far edge is used
    	// if it is positive. Otherwise the result is how far r's near edge lies before this
    	// rectangle's near edge, which is zero or negative. For example, this x 0..10 with r x
    	// 5..12 gives x = 2.
    	float d1 = Math.max(0, r.x2 - x2);
    	float d2 = Math.min(r.x1 - x1, 0);
    	float x = d1 == 0 ? d2 : d1;
    	d1 = Math.max(0, r.y2 - y2);
    	d2 = Math.min(r.y1 - y1, 0);
    	float y = d1 == 0 ? d2 : d1;
    	return new Vec2(x, y);
    }
    
    public void mulLocal(float f)
    {
    	// Scales about the centre: f = 2 with w = 10 shifts x1 by -5 and gives w = 20.
    	x1 -= ((f - 1) * w) / 2f;
    	y1 -= ((f - 1) * h) / 2f;
    	w *= f;
    	h *= f;
    	x2 = x1 + w;
    	y2 = y1 + h;
    }
    
    public void debug()
    {
    	PlayN.log().debug("x1:" + x1 + " y1:" + y1 + " x2:" + x2 +  " y2:" + y2);
    }
    
    public Vec2 movableBy(Rectangle worldRect, Vec2 dist)
    {
    	// Each axis is zeroed on its own if the move would leave worldRect; dist is changed in
    	// place and returned.
    	if (x2 + dist.x > worldRect.x2 || x1 + dist.x < worldRect.x1)
    	{
    		dist.x = 0;
    	}
    	
    	if (y2 + dist.y > worldRect.y2 || y1 + dist.y < worldRect.y1)
    	{
    		dist.y = 0;
    	}
    	return dist;
    }
    
    public void follow(Rectangle followRect, Rectangle boundingRect)
	{
    	// An axis copies followRect only while followRect sits strictly inside boundingRect on
    	// that axis; otherwise that axis keeps its position.
    	if (followRect.x1 > boundingRect.x1 && followRect.x2 < boundingRect.x2)
		{
			x1 = followRect.x1;
			x2 = followRect.x2;
		}
		
		if (followRect.y1 > boundingRect.y1 && followRect.y2 < boundingRect.y2)
		{
			y1 = followRect.y1;
			y2 = followRect.y2;
		}
	}
    
    public void followLimited(Rectangle followRect, Rectangle boundingRect)
	{
    	// On the side where followRect crosses the bound, the matching edge snaps to the bound and
    	// w or h is kept; an axis that is in bounds is left alone.
    	if (followRect.x1 < boundingRect.x1)
		{
			x1 = boundingRect.x1;
			x2 = x1 + w;
		}
    	else if (followRect.x2 > boundingRect.x2)
		{
			x2 = boundingRect.x2;
			x1 = x2 - w;
		}
		
		if (followRect.y1 < boundingRect.y1)
		{
			y1 = boundingRect.y1;
			y2 = y1 + h;
		}
		else if (followRect.y2 > boundingRect.y2)
		{
			y2 = boundingRect.y2;
			y1 = y2 - h;
		}
	}
    
    public void expand(float x, float y, float _w, float _h)
    {
    	// Only grows to cover the given box and never shrinks.
    	if (x < x1)
    	{
    		x1 = x;
    	}
    	
    	if (y < y1)
    	{
    		y1 = y;
    	}
    	
    	if (x + _w > x2)
    	{
    		x2 = x + _w;
    	}
    	
    	if (y + _h > y2)
    	{
    		y2 = y + _h;
    	}
    	
    	w = x2 - x1;
    	h = y2 - y1;
    }
    
    public void clip(float cx1, float cy1, float cx2, float cy2)
    {
    	// Shrinks to the clip box; if the rectangle lies wholly outside it, w or h comes out
    	// negative.
    	if (x1 < cx1)
    	{
    		x1 = cx1;
    	}
    	
    	if (y1 < cy1)
    	{
    		y1 = cy1;
    	}
    	
    	if (x2 > cx2)
    	{
    		x2 = cx2;
    	}
    	
    	if (y2 > cy2)
    	{
    		y2 = cy2;
    	}
    	
    	w = x2 - x1;
    	h = y2 - y1;
    }
    
    public Rectangle cloneRect()
    {
    	return new Rectangle(x1, y1, w, h);
    }
}
