/*
 * Physics-driven egg on the chapter screen: a dynamic circle body whose position is copied on each
 * update and drawn as a whole or cracked egg image. A locked egg also hangs from a static anchor
 * on a springy distance joint. That tether is drawn as a curve recomputed on each update. Callers
 * can toggle a pulsing scale animation and a vertical force, and hit-test taps with contact.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.DrawUtils;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.game.entities.Atom;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.joints.DistanceJointDef;

import playn.core.Image;
import playn.core.Surface;

public class ChapterEgg extends Atom {

	private Body _point;
	private Vec2 _position = new Vec2(0, 0);
	/**
	 * The drawn half-size is _radius times (1 + scale factor), so the image spans 2.8 units at
	 * rest. The collision circle has radius 0.7.
	 */
	private float _radius = 1.4f;
	private DrawUtils _drawUtils = new DrawUtils();
	private boolean _applyForce = false;
	private boolean _animate = false;
	private float _life = 0;
	private float _scaleFactor = 0;
	private float _force = 0;
	private boolean _locked = true;
	private Body _body;
	private Image _image;
	private float[] _points;
	
	public ChapterEgg(World world,float x,float y, ChapterData.ChapterInfo chapterInfo){
		_locked = chapterInfo.locked;
		_body = initPhysicsBody(world,x,y,0,0,0,false);

		if(chapterInfo.finished){
			_image = Resources.image("egg_cracked");
		}else{
			_image = Resources.image("egg");
		}
		_drawUtils.setCurveFactor(0.03f);
		_points = _drawUtils.getPointArray();

		if(_locked) createChain(world);

		layerIndex = 3;
		
		// Fills _position and the tether points so the first paint has data.
		update(0);
	}

	/**
	 * The body is created at the origin and then moved to (x, y) with angle 0. Its circle radius
	 * is half of _radius. Linear and angular damping of 1 slow it once forces stop.
	 */
	@Override
	public Body initPhysicsBody(World world,float x,float y, float angle, float _w, float _h,boolean _isStatic) {
		FixtureDef fixtureDef = new FixtureDef();
		BodyDef bodyDef = new BodyDef();

		bodyDef.type = _isStatic ? BodyType.STATIC : BodyType.DYNAMIC;
		bodyDef.position = new Vec2(0, 0);
		Body body = world.createBody( bodyDef );

		CircleShape circleShape = new CircleShape();
		circleShape.m_radius = _radius*0.5f;
		fixtureDef.shape = circleShape;
		fixtureDef.density = 0.15f;
		fixtureDef.friction = 1f;
		fixtureDef.restitution = 0.1f;
		body.createFixture(fixtureDef);

		body.setLinearDamping(1);
		body.setAngularDamping(1);
		body.setTransform(new Vec2(x,y), 0);

		return body;
	}

	/**
	 * The anchor sits _radius*0.8 = 1.12 units from the egg centre along +y. The joint is
	 * initialised from the two current positions, so that distance becomes its rest length. A 1 Hz
	 * frequency with zero damping lets the egg bob freely.
	 */
	private void createChain(World world) {
		_point = createPoint(world,_body.getPosition().x,_body.getPosition().y+_radius*0.8f);
		Vec2 p1 = _point.getPosition();
		Vec2 p2 = _body.getPosition().clone();
		attachBodiesDistance(world,_point, _body, p1, p2);
	}
	
	private Body createPoint(World world,float x,float y) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.position.x = x;
		bodyDef.position.y = y;
		bodyDef.type = BodyType.STATIC;

		CircleShape circleShape = new CircleShape();
		circleShape.m_radius = 0.1f;

		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape    = circleShape;

		Body bodyEnd = world.createBody(bodyDef);
		bodyEnd.createFixture(fixtureDef);
		return bodyEnd;
	}
	
	private void attachBodiesDistance(World world, Body b1, Body b2, Vec2 p1, Vec2 p2) {
		DistanceJointDef djointDef = new DistanceJointDef();
		djointDef.initialize(b1, b2, p1, p2);
		djointDef.frequencyHz = 1.0f;
		djointDef.dampingRatio = 0.0f;
		djointDef.collideConnected = false;
		world.createJoint(djointDef);
	}
	
	/**
	 * The egg image is centred on the position taken in update. The tether is painted whenever an
	 * anchor exists, even when the egg itself is hidden.
	 */
	@Override
	public void paint(Surface surface, float alpha) {
		float objSize = _radius*(_scaleFactor+1);
		if (visible){
			surface.setAlpha(1);
			surface.save();
			surface.translate(_position.x, _position.y);
			surface.drawImage(_image, -objSize, -objSize, objSize*2, objSize*2);
			surface.restore();
		}
		if(_point!=null){
			surface.setAlpha(0.9f);
			surface.setFillColor(0xFFB2B9BD);
			_drawUtils.colorPath(surface, _points, 0.8f, 0);
		}
		
	}
	
	@Override
	public void update(float delta) {
		_position = _body.getPosition().clone();
		if(_animate){
			// _life grows by delta/500, so the scale factor swings between -0.05 and +0.05 and the
			// drawn half-size between 1.33 and 1.47.
			_life += delta/500;
			// Interpolate the scale
			_scaleFactor = (float) (0.05f * Math.sin(_life));
		}
		// While enabled, the force is applied at the body's current position on every update.
		if(_applyForce){
			_body.applyForce(new Vec2(0,_force), _position);
		}
		
		// The curve runs from the anchor to a point below the egg centre, offset by radius*0.9
		// plus twice the scale factor, so the tether end follows the pulse. Each end point is
		// passed twice, once as itself and once as its control point.
		if(_point!=null){
			_drawUtils.cubicBezier(_points, _point.getPosition().x, _point.getPosition().y	, _point.getPosition().x, _point.getPosition().y, _position.x, _position.y+_radius*0.9f+_scaleFactor*2,  _position.x, _position.y+_radius*0.9f+_scaleFactor*2);
		}
	}

	/**
	 * The tap test uses a fixed 3-unit distance from the body centre, which reaches past the drawn
	 * egg.
	 */
	public boolean contact(float x, float y) {
		return MathUtils.distance(_body.getPosition(),new Vec2(x,y)) <= 3f;
	}

	/**
	 * Toggling either way resets the force to zero, so setForce has to be called after enabling
	 * for anything to move.
	 */
	public void applyForce(boolean value) {
		_applyForce = value;
		_force = 0;
	}
	
	public void animate(boolean value) {
		_animate = value;
	}

	/**
	 * The stored y force ends up as -50 times ease; ease 0.5 gives -25.
	 */
	public void setForce(float ease) {
		_force = -25*ease;
		_force = -50*ease;
	}

	public boolean isLocked() {
		return _locked;
	}

	public Vec2 getPosition() {
		return _body.getPosition();
	}

}
