/*
 * Simulates a four-body rope that hangs from a static start point and draws it as a patterned
 * Bezier strip, with a sucker image at its free end. Call setStartPos before init, which builds
 * the bodies and distance joints. init must come before update, the paint methods and setEndPos,
 * because they index the link list and point array it fills. Each update recomputes the curve from
 * the link positions, takes the end angle from the last segment and now and then nudges the last
 * body sideways.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.DrawUtils;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.joints.DistanceJointDef;

import playn.core.Image;
import playn.core.Surface;

public class ChapterRope {

	private Body _firstBody;
	private Body _lastBody;
	private float[] _points;
	
	private float _x=0;
	private float _y=0;
	private List<Body> _links;
	private DrawUtils _drawUtils = new DrawUtils();
	/**
	 * update and getPosition read links 0 to 3 directly, so this count has to stay at 4.
	 */
	private int _ropeLinks=4;
	private float _ropeLinkLength=1;
	private float _ropeFreq = 7;
	private float _ropeDamp = 0.4f;

	private float _angle=0;

	private int _size = 0;

	private World _world;

	private float _w;
	private float _imageSize;
	private float _imageAdjustY;

	private Image _image_1;
	private Image _image_2;
	
	public ChapterRope(World world, Rectangle cameraRect){
		_links =  new ArrayList<Body>(0);
		_world = world;
		_w = 3.75f;
		_imageSize = 4.6f;
		// Each link starts one quarter of the camera height beyond the previous one.
		_ropeLinkLength = cameraRect.h/_ropeLinks;
		_imageAdjustY = 0.5f;
		_drawUtils.setCurveFactor(0.035f);
		_drawUtils.setBezierSegments(15);
		_drawUtils.setPattern(Resources.image("pattern5"));
		
		_image_1 = Resources.image("sucker1");
		_image_2 = Resources.image("sucker2");
	}

	public void setStartPos(float x, float y){
		_x=x;
		_y=y;
		if(_firstBody!=null) _firstBody.setTransform(new Vec2(_x,_y), 0);
	}

	public void setEndPos(float x, float y){
		// Link 2 goes one link length above the new end, so the last segment starts vertical with
		// exactly that length.
		_links.get(2).setTransform(new Vec2(x,y-_ropeLinkLength), 0);
		_lastBody.setTransform(new Vec2(x,y), 0);
	}

	public void setEndStatic(boolean value){
		if(value){
			_lastBody.setType(BodyType.STATIC);
		}else{
			_lastBody.setType(BodyType.DYNAMIC);
		}
	}

	
	public void init(){

		CircleShape circleShape = new CircleShape();
		circleShape.m_radius = 0.2f;

		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = circleShape;
		fixtureDef.density = 0.4f;
		// Sensor fixtures stop the links from colliding with other bodies.
		fixtureDef.isSensor = true;

		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyType.STATIC;
		bodyDef.position = new Vec2(_x, _y);
		Body link = _world.createBody(bodyDef);
		link.createFixture(fixtureDef);
		_firstBody = link;
		_links.add(link);
		for (int i=0; i < _ropeLinks - 1; i++) {
			link = addRopeLink(link, (i < (_ropeLinks-1)));
			_links.add(link);
		}
		// The last link has no linear damping and never sleeps, so the random nudges in update
		// always move it.
		link.setLinearDamping(0);
		_lastBody = link;
		_lastBody.setSleepingAllowed(false);
		_points = _drawUtils.getPointArray();
		update(0);
	}

	/**
	 * Each new link starts one link length further along +y. In init's loop the flag is true for
	 * every link, so x is also shifted by up to 5 units either way. The joint takes its rest
	 * length from the two start points; a length of 5 with an offset of 3 gives about 5.83.
	 */
	private Body addRopeLink(Body link, boolean bl) {
		Vec2 pos = link.getPosition();

		BodyDef bodyDef = new BodyDef();
		bodyDef.position.x = pos.x;
		bodyDef.position.y = pos.y;
		bodyDef.type = BodyType.DYNAMIC;

		CircleShape circleShape = new CircleShape();
		circleShape.m_radius = 0.2f;

		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape    = circleShape;
		fixtureDef.density = 0.4f;
		fixtureDef.isSensor = true;


		bodyDef.position.y = pos.y + _ropeLinkLength;


		if(bl){ // Random horizontal offset for the new link
			bodyDef.position.x = (float) (pos.x + (Math.random()-0.5)*10);
		}else{
			bodyDef.position.x = pos.x;
		}



		Body bodyEnd = _world.createBody(bodyDef);

		bodyEnd.createFixture(fixtureDef);
		bodyEnd.setActive(true);
		bodyEnd.setLinearDamping(0.1f);

		DistanceJointDef djointDef = new DistanceJointDef();
		djointDef.initialize(link, bodyEnd, link.getPosition(), bodyEnd.getPosition());
		// A 7 Hz spring with a 0.4 damping ratio keeps links near their rest lengths while the
		// rope can still sway.
		djointDef.frequencyHz = _ropeFreq;
		djointDef.dampingRatio = _ropeDamp;
		djointDef.collideConnected = false;
		_world.createJoint(djointDef);

		return bodyEnd;
	}

	/**
	 * paint_1 and paint_3 draw the two sucker images at the final curve point, rotated by _angle
	 * and lifted by _imageAdjustY, so a caller can layer them around the strip drawn by paint_2.
	 */
	public void paint_1(Surface surface){
		surface.save();
		surface.translate(_points[_size-2],_points[_size-1]);
		surface.rotate(_angle);
		surface.drawImage(_image_1, -_imageSize*0.5f, -_imageSize*0.5f-_imageAdjustY, _imageSize, _imageSize);
		surface.restore();
	}
	
	public void paint_2(Surface surface){
		surface.setAlpha(1);
		_drawUtils.paintPath(surface);
	}
	
	public void paint_3(Surface surface){
		surface.save();
		surface.translate(_points[_size-2],_points[_size-1]);
		surface.rotate(_angle);
		surface.drawImage(_image_2, -_imageSize*0.5f, -_imageSize*0.5f-_imageAdjustY, _imageSize, _imageSize);
		surface.restore();
	}

	public void update(float delta){

		_drawUtils.cubicBezier(_points, _links.get(0).getPosition().x,_links.get(0).getPosition().y	, _links.get(1).getPosition().x,_links.get(1).getPosition().y, _links.get(2).getPosition().x,_links.get(2).getPosition().y,  _links.get(3).getPosition().x, _links.get(3).getPosition().y);
		// Points are stored as interleaved x,y pairs. The last point is at _size-2 and _size-1,
		// and the one before it at _size-4 and _size-3.
		_drawUtils.patternPath(_points,_w, 0);
		_size = _points.length;
		float dy =  _points[_size-1] - _points[_size-3];
		float dx =  _points[_size-2] - _points[_size-4];

		// Subtracting a quarter turn makes the angle 0 when the last segment points straight along
		// +y: dx=0 with dy>0 gives atan2 = π/2.
		_angle = (float) ((Math.atan2(dy, dx)) - Math.PI*0.5f);

		// About one update in fifty pushes the last body with a random x force between 0 and -2.
		if(Math.random()>0.98){
			float fx = (float) (Math.random()*-2);
			_lastBody.applyForce(new Vec2(fx,0), _lastBody.getLocalCenter());
		}
	}

	/**
	 * The test is vertical only: it is true when the position has a smaller y than the rope's last
	 * body, whatever its x.
	 */
	public boolean contains(Vec2 position) {
		return (position.y-_lastBody.getPosition().y)<0;
	}

	public float getAngle() {
		return _angle; 
	}

	/**
	 * Returns a new vector holding the last link's position.
	 */
	public Vec2 getPosition() {
		return new Vec2(_links.get(3).getPosition().x,_links.get(3).getPosition().y);
	}







}
