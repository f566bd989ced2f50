/*
 * Models a grappling rope from the player to a draggable eye on the JBox2D world, with the same
 * rope drawn as a patterned curve. The constructor builds a chain: a static anchor, soft
 * distance-jointed links below it, and this entity's own sensor circle as the eye at the end.
 * Dragging moves the eye, clamped within reach of the anchor. Releasing it defers a contact check
 * that records at most one tagged body. If one is found, the eye is welded to it and the anchor is
 * pinned to the player. `update` pushes the eye against world gravity each step, and `paint`
 * interpolates its position between steps.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.DrawUtils;
import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.ImageSprite;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.TimerUtils;
import lanrenex.tupsu.core.ViewWorld;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.WorldManifold;
import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;
import org.jbox2d.dynamics.contacts.ContactEdge;
import org.jbox2d.dynamics.joints.DistanceJoint;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.RevoluteJointDef;
import org.jbox2d.dynamics.joints.WeldJointDef;

import playn.core.Image;
import playn.core.Json;
import playn.core.Surface;

public abstract class Rope extends DynamicBlock implements PhysicsEntity.HasContactListener {

	/**
	 * While true, `updateProperties` makes both chain ends static, and `update` keeps clamping the
	 * eye to the last cursor.
	 */
	private boolean active = false;
	public boolean attached = false;

	/**
	 * Only set when the accepted contact is an "activator" reported through `contact`; the scan in
	 * `onDragOver` passes null here.
	 */
	private ActivatorBlock activator;
	/**
	 * Pending flags collect the tag of the body just touched; they are copied to the public state
	 * only when an attach succeeds.
	 */
	private boolean invisiblePending = false;
	private boolean invisible = false;
	
	Joint firstJoint = null;
	Joint lastJoint = null;

	/**
	 * Maximum distance from the anchor (`firstBody`) that dragging may place the eye.
	 */
	private float ropeSize = 9;
	/**
	 * Number of chain bodies before the eye, counting the anchor, so 3 gives the anchor plus two
	 * dynamic links.
	 */
	private int ropeLinks = 3;
	/**
	 * Vertical spacing between successive chain bodies at creation, which also fixes each distance
	 * joint's rest length.
	 */
	private float ropeLinksLength = 0.8f;
	
	/**
	 * Spring frequency and damping ratio shared by every distance joint, making the rope stretchy
	 * rather than rigid.
	 */
	private float ropeFrequency = 7f;
	private float ropeDamping = 0.4f;
	
	/**
	 * Holds the anchor followed by the dynamic links, but not the eye; `paint` reads indices 1 and
	 * 2, so at least three entries are needed.
	 */
	private List<Body> links = new ArrayList<Body>(0);
	private List<DistanceJoint> joints = new ArrayList<DistanceJoint>(0);
	
	private Vec2 cursor;
	private Vec2 prevPos = new Vec2(0,0);
	private Body lastBody;
	private Body firstBody;
	
	/**
	 * Offset from the release position `prevPos` to the touched body's center; null means no
	 * target has been accepted since the last release.
	 */
	private Vec2 contactPoint = null;
	private Body contactBody;
	
	TimerUtils timerUtils = new TimerUtils();
	
	DrawUtils drawUtils = new DrawUtils();
	private float ropeWidth;
	
	/**
	 * Buffer owned by `drawUtils`, refilled with curve points on every `paint`.
	 */
	private float[] points;
	
	private Image eyeBall,eyeBallGravity;
	
	private Image iris;
	/**
	 * Iris size is 35% of the eye's size; the o-values are half of it negated, so the iris is
	 * drawn centred on the translated origin.
	 */
	float irisW,irisH,oirisW,oirisH;
	
	private ImageSprite eyeSprite;
	private Player player;
	
	private boolean gameover = false;
	private float radius = 1;
	private Vec2 offset = new Vec2(0,0);
	private float mass =0;
	private boolean failed = false;
	
	private Vec2 lookVec = new Vec2(0,0);
	private boolean changeInGravity = false;
	private boolean changeInGravityPending = false;
	/**
	 * Set by a "gravity" contact; on attach it calls `reverseGravity` instead of flipping the
	 * touched body's gravity scale.
	 */
	private boolean changeGravity;
	private World world;
	/**
	 * `createRope` must run before `generateDrawingPoints` and `update`, because both read
	 * `firstBody` and `lastBody`, which it creates.
	 */
	public Rope(ViewWorld view, World world,Json.Object entityData,Player player) {
		super(view, world, entityData);
		this.world = world;
		this.player = player;
		ropeWidth = 0.8f;
		
		drawUtils.setCurveFactor(0.035f);
		drawUtils.setPattern(Resources.image("pattern6"));
		
		points = drawUtils.getPointArray();
		
		createRope();
		generateDrawingPoints();
		update(0);
	}

	@Override
	public void cullEntity(Rectangle camera) {
		// Rope will never be culled
	}
	
	public float getMass(){
		return mass;
	}

	public boolean isActive(){
		return active;
	}
	
	public boolean isAttached(){
		return attached;
	}
	
	public void setActive(boolean value){
		active = value;
	}
	
	public void setAttached(boolean value){
		attached = value;
	}
	
	public boolean isInvisible(){
		return invisible;
	}
	
	public boolean isChangeInGravity(){
		return changeInGravity;
	}
	
	@Override
	public void initEntityLayer(ViewWorld view, Json.Object entityData) {
		image = Resources.image("eye");
		eyeSprite = new ImageSprite(image,w,h,6);
		eyeSprite.setIndex(0);
		
		eyeBall = Resources.image("eye-ball");
		eyeBallGravity = Resources.image("eye-ball-gravity");
		iris = Resources.image("iris");
		// `eyeSprite` has 6 frames; index 0 is the open eye, and `failEvent` later selects frame
		// 5.
		irisW = w* 0.35f;
		irisH = h* 0.35f;
		
		oirisW = -irisW/2f;
		oirisH = -irisH/2f;
		layerIndex = 2;
	}

	@Override
	public Body initPhysicsBody(World world, float x, float y,
			float angle, float width, float height, boolean isStatic) {
		// The radius is the mean of the half-width and half-height, e.g. a 2 by 1.2 box gives
		// (2+1.2)/4 = 0.8.
		radius = (width+height)/4f;

		// Create Body
		BodyDef def = new BodyDef();
		def.position.x = x;
		def.position.y = y;
		def.type = BodyType.DYNAMIC;

		// Create Shape
		CircleShape shape = new CircleShape();
		shape.m_radius = radius;

		// Create Fixture
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = 0.1f;
		// As a sensor the eye reports contacts without pushing bodies; `failEvent` turns this off
		// so the dropped eye collides.
		fixtureDef.isSensor = true;

		Body body = world.createBody(def);
		body.createFixture(fixtureDef);
		body.setUserData("eye");

		return body;
	}

	@Override
	public void contact(PhysicsEntity other, Contact c) {
		contactWithEntity(other.getBody(),c.isTouching(),other);		
	}

	/**
	 * Chooses body types from the flags, with `active` taking priority: dragging freezes both
	 * ends, attached lets both move on their joints, and idle hangs the chain from a static
	 * anchor.
	 */
	public void updateProperties(){
		if(active){
			lastBody.setType(BodyType.STATIC);
			firstBody.setType(BodyType.STATIC);
			invisible = false;
			changeInGravity = false;
			
		}else if(attached){
			lastBody.setType(BodyType.DYNAMIC);
			firstBody.setType(BodyType.DYNAMIC);
			
		}else{
			lastBody.setType(BodyType.DYNAMIC);
			firstBody.setType(BodyType.STATIC);		
		}

		// Any non-attached state removes the weld and pin joints and clears the tag effects, so
		// detaching undoes a previous attach.
		if(!attached){
			if(firstJoint != null){
				world.destroyJoint(firstJoint);
				firstJoint = null;
			}

			if(lastJoint != null){
				world.destroyJoint(lastJoint);
				lastJoint = null;
			}
			invisible = false;
			changeInGravity = false;

		}
	}

	public void updatePos(Vec2 pos,boolean applyOffset){
		if (!attached && !gameover){
			// The anchor follows the given position only while free; once attached it is held by
			// the revolute joint to the player instead.
			firstBody.setTransform(pos,0);
		}
		generateDrawingPoints();
	}

	/**
	 * A weld fixes the eye rigidly to its target; otherwise a revolute joint lets the anchor swing
	 * around the player's position.
	 */
	private Joint attach(Body target, Body myBody,Vec2 p,boolean weld){
		Joint joint;
		if(weld){
			WeldJointDef djointDef = new  WeldJointDef();
			djointDef.initialize(target, myBody, p);
			joint = world.createJoint(djointDef);

		}else{
			RevoluteJointDef djointDef = new RevoluteJointDef();

			djointDef.initialize(target,myBody,p);		  
			joint = world.createJoint(djointDef);
		}

		return joint;
	}

	private void setMaximumDistance(){
		// Moves the eye to the cursor, keeping it within ropeSize of the first body
		Vec2 p1 = cursor.clone();
		Vec2 p2 = firstBody.getPosition();

		// If the cursor is out of reach, the eye is placed on the circle of radius `ropeSize`
		// around the anchor, on the cursor's side. For example, anchor (0,0) and cursor (12,0)
		// give angle π and eye (9,0).
		if(MathUtils.distance(p1, p2) > ropeSize){
			float angle = MathUtils.fastAtan2(p2.y - p1.y, p2.x - p1.x);
			p1.x = p2.x - MathUtils.cos(angle)*(ropeSize);
			p1.y = p2.y - MathUtils.sin(angle)*(ropeSize);
		}
		setPos(p1.x, p1.y);

	}

	@Override
	public void setPos(float x, float y) {
		getBody().setTransform(new Vec2(x,y), 0);
	}

	public void onDrag(float x, float y) {
		cursor = new Vec2(x,y);

		setMaximumDistance();
	}
	
	/**
	 * Release of a drag: clamps the eye, records where it was dropped, and starts looking for a
	 * tagged body to grab.
	 */
	public void onDragOver(float x, float y) {
		cursor = new Vec2(x,y);

		setMaximumDistance();

		// `prevPos` is a copy, since `getPosition` returns the body's live vector.
		prevPos = getBody().getPosition().clone();
		
		contactPoint = null;
		changeGravity = false;
		// Make physics live
		getBody().setType(BodyType.DYNAMIC);

		// The contact scan and joint creation run from a zero-delay timer callback rather than
		// inline, after the body has turned dynamic. Contacts reported through `contact` before
		// then are already in `contactPoint`.
		timerUtils.addTimeoutFunc(0,new TimerUtils.TimerFunction(){
			@Override
			public void function(){
				// Walks the eye's own contact list and stops at the first body that
				// `contactWithEntity` accepts.
				if(contactPoint == null){
					for (ContactEdge ce = getBody().getContactList(); ce != null; ce = ce.next)
					{
						WorldManifold wm = new WorldManifold();
						ce.contact.getWorldManifold(wm);
						Vec2 p;
						if (wm.points.length > 0)
							p = wm.points[0];
						else
							p = new Vec2(0,0);
						if(contactWithEntity(ce.other, ce.contact.isTouching(),null))
							break;
					}
				}

				if(contactPoint != null && prevPos != null){
					GameMusic.play("grip");

					// Center minus `contactPoint` equals `prevPos` while the target has not moved.
					// For example, center (5,3) and drop (4,2) give offset (1,1), so the eye is
					// set back to (4,2) before welding.
					lastBody.setTransform(contactBody.getWorldPoint(contactBody.getLocalCenter()).sub(contactPoint),0);

					// Attach.
					lastJoint = attach(contactBody, lastBody, lastBody.getPosition(),true);

					// Pins the anchor to the player, so the rope then spans from the player to the
					// grabbed body.
					firstJoint= attach(player.getBody(), firstBody, player.getBody().getPosition(),false);
					if(changeGravity){
						reverseGravity();
					}else if(player.gravityField){
						// Negates the grabbed body's own gravity scale, e.g. 1 becomes -1, when
						// the player is in a gravity field and the tag was not "gravity".
						contactBody.setGravityScale(-contactBody.getGravityScale());
					}
					// The pending flags only take effect on a successful attach.
					changeInGravity = changeInGravityPending;
					invisible = invisiblePending;
					attached = true;

				}else{
					attached = false;
				}
				
				active = false;
				changeGravity = false;
				updateProperties();
			}
		});
	}
	
	public abstract void reverseGravity();
	
	public float distance(float x, float y) {
		return MathUtils.distance(getBody().getPosition(), new Vec2(x,y));
	}
	/**
	 * Detaches the rope or makes the player speak when clicked near the eye.
	 * @param x click X-location
	 * @param y click Y-location
	 * @param playSound unused
	 * @param clickSize scale of the click radius
	 * @return true if the click was close enough to the eye
	 */
	public boolean onClick(float x, float y,boolean playSound,float clickSize){

		boolean grabbed = false;
		Body body = getBody();

		float distance = MathUtils.distance(body.getPosition(), new Vec2(x,y));
		
		// Uses the click radius scaled by `clickSize`, unlike `isContact`, which always uses 1.
		if(distance <= 1*clickSize){
			if(attached){
				// Detach
				attached = false;
				updateProperties();
				GameMusic.play("plop");
			}
			else{
				// Pull the eye back to the start of the rope
				lastBody.setTransform(firstBody.getPosition(), 0);
				// Speak
				int rand = (int) (Math.random()*2 + 1);
				GameMusic.play("speak"+rand);
				player.speak();
			}
			grabbed = true;
		}
		return grabbed;
	}
	public boolean isContact(float x, float y){
		Body body = getBody();
		float distance = MathUtils.distance(body.getPosition(), new Vec2(x,y));
		return distance <= 1;
	}
	
	private void setRopeLength(float l, float f, float d){
		for(DistanceJoint j : joints){
			j.setLength(l);
			j.setFrequency(f);
			j.setDampingRatio(d);
		}
	}
	
	@Override
	public void paint(Surface surface, float alpha) {

		if(!failed && visible){
			if(attached)
				surface.setAlpha(1f);
			else
				surface.setAlpha(0.5f);

			// Blends the previous and current eye positions by the frame's `alpha`, e.g. alpha
			// 0.25 lies a quarter of the way from `prevX` to the body.
			px = lastBody.getPosition().x * alpha + prevX * (1-alpha);
			py = lastBody.getPosition().y * alpha + prevY * (1-alpha);
			
			// The rope is a cubic Bézier from the player's drawn position through the two dynamic
			// links to the eye, so its curve follows the simulated chain.
			drawUtils.cubicBezier(points,player.px,player.py,
										links.get(1).getPosition().x,links.get(1).getPosition().y,
										links.get(2).getPosition().x,links.get(2).getPosition().y,
										px, py);
			drawUtils.patternPath(points, ropeWidth,0);
	
			drawUtils.paintPath(surface);		

			surface.save();
			surface.setAlpha(1);
			// The eye images are drawn around the eye's position, and the nested save/restore
			// shifts only the iris by `lookVec`.
			surface.translate(px, py);
			
			if(!player.gravityField)
				surface.drawImage(eyeBall,ow,oh, w, h);
			else
				surface.drawImage(eyeBallGravity,ow,oh, w, h);
			
			surface.save();
				surface.translate(lookVec.x, lookVec.y);
				surface.drawImage(iris,oirisW,oirisH, irisW, irisH);
			surface.restore();

			eyeSprite.paint(surface, alpha);
			surface.restore();
		}
	}
	
	@Override
	public void update(float delta) {
		// Saved before any force is applied, so `paint` can interpolate from this step's starting
		// position.
		prevX = lastBody.getPosition().x;
		prevY = lastBody.getPosition().y;
		
		if(active && cursor != null)
			setMaximumDistance();
	
		if(!failed){

			// Eye-blink
			if(Math.random() > 0.99)
				eyeSprite.playAnimation(6, 30, false);

			// A random check just above gives about a 1% chance per update of starting the blink
			// animation.
			eyeSprite.update(delta);
		
			Vec2 g = world.getGravity().clone();
			
			// Attached, the eye is pushed against full gravity; free, against 40% of it, so an
			// idle rope floats up gently.
			if(attached)
				g.mulLocal(-1);
			else{
				g.mulLocal(-0.4f);

				// About 3% of free updates add a random sideways jolt, with x in [-5,5), to make
				// the idle eye wander.
				if(Math.random() > 0.97){
					float x = (float)Math.random() * 10 - 5;
					g.addLocal(new Vec2(x,g.y-2*x));
				}
			}
			// The force is doubled and applied at the eye's center, so it adds no spin.
			lastBody.applyForce(g.mulLocal(2),lastBody.getPosition());
		}
	}
	
	private void generateDrawingPoints(){
		// Points the iris 0.2 units from the eye back toward the anchor, making the eye look along
		// the rope.
		lookVec = lastBody.getPosition().sub(firstBody.getPosition());
		
		lookVec.normalize();
		lookVec.mulLocal(-0.2f);
		 
	}

	private void createRope() {
		// Create Shape
		CircleShape shape = new CircleShape();
		shape.m_radius = 0.2f;

		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.isSensor = true;

		BodyDef def = new BodyDef();
		def.type = BodyType.STATIC;

		// `x` and `y` are the entity's position as already set by the superclass, so the chain
		// starts at the eye's spawn point.
		def.position = new Vec2(x,y); 
	
		firstBody = world.createBody(def);
		firstBody.createFixture(fixtureDef);

		mass = 0;
		
		Body link = firstBody;
		mass+=link.getMass();
		links.add(link);
		
		// Each pass hangs a new link `ropeLinksLength` below the previous one; `mass` sums the
		// anchor, links and eye.
		for(int i =0 ; i< ropeLinks-1;i++){
			link = addRopeLink(link);
			links.add(link);
			mass+=link.getMass();
		}
		
		Vec2 pos = link.getPosition();
		// The eye is moved one spacing below the last link before the joint is made, so its rest
		// length matches the other links.
		getBody().setTransform(pos.add(new Vec2(0,-ropeLinksLength)), 0);

		// Joint last link to the eye
		DistanceJointDef djointDef = new DistanceJointDef();
		djointDef.initialize(link, getBody(), link.getPosition(), getBody().getPosition());
		djointDef.frequencyHz = ropeFrequency;
		djointDef.dampingRatio = ropeDamping;
		djointDef.collideConnected = false;
		joints.add((DistanceJoint)world.createJoint(djointDef));

		lastBody = getBody();
		mass+=getBody().getMass();
		// Damping keeps the eye from swinging freely under the force from `update`.
		lastBody.setLinearDamping(2.5f);

	}
	private Body addRopeLink(Body link) {
		Vec2 pos = link.getPosition();
		
		// Create Body
		BodyDef def = new BodyDef();
		def.position.x = pos.x;
		def.position.y = pos.y;
		def.type = BodyType.DYNAMIC;
		
		CircleShape shape = new CircleShape();
		shape.m_radius = 0.2f;

		// Create Fixture
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = 0.4f;
		fixtureDef.isSensor = true;

		// Overrides the y copied above, so each link starts straight below the previous one.
		def.position.y = pos.y-ropeLinksLength;
		
		Body bodyEnd = world.createBody(def);
		bodyEnd.createFixture(fixtureDef);
		
		DistanceJointDef djointDef = new DistanceJointDef();
		djointDef.initialize(link, bodyEnd, link.getPosition(), bodyEnd.getPosition());
		djointDef.frequencyHz = ropeFrequency;
		djointDef.dampingRatio = ropeDamping;
		djointDef.collideConnected = false;
		joints.add((DistanceJoint)world.createJoint(djointDef));

		return bodyEnd;

	}
	
	private boolean contactWithEntity(Body body,boolean isTouching,PhysicsEntity other){

		// Only the first touching, tagged contact is kept until onDragOver resets contactPoint.
		// Each accepted contact resets all the pending flags, so only one tag applies.
		if(contactPoint == null && body.getUserData() != null && isTouching){
			invisiblePending = false;
			changeInGravityPending = false;
			changeGravity = false;
			activator = null;
			
			if(body.getUserData().equals("friendly")){
				// Every accepted tag records the same offset and target; the branches differ only
				// in which flag or activator they set.
				contactPoint = body.getWorldPoint(body.getLocalCenter()).sub(prevPos);
				contactBody = body;
				return true;
			}
			else if(body.getUserData().equals("activator")){
				contactPoint = body.getWorldPoint(body.getLocalCenter()).sub(prevPos);
				contactBody = body;
				activator = (ActivatorBlock)other;
				return true;
			}else if(body.getUserData().equals("ingravity")){
				contactPoint = body.getWorldPoint(body.getLocalCenter()).sub(prevPos);
				contactBody = body;
				changeInGravityPending = true;
				return true;
			}else if(body.getUserData().equals("gravity")){
				contactPoint = body.getWorldPoint(body.getLocalCenter()).sub(prevPos);
				contactBody = body;
				changeGravity = true;
				return true;
			}else if(body.getUserData().equals("invisible")){
				contactPoint = body.getWorldPoint(body.getLocalCenter()).sub(prevPos);
				contactBody = body;
				invisiblePending = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Detaches, then snaps each chain body to `position` at delays 0.1, 0.2 and 0.3 for the three
	 * bodies, and the eye at 0.4, so the rope reels in link by link.
	 */
	public void levelEndAnimationStart(final Vec2 position){
		
		// Detach
		attached = false;
		updateProperties();
		
		float i = 0;
		
		for (final Body b : links) {
			timerUtils.addTimeoutFunc((i+1)*0.1f,new TimerUtils.TimerFunction(){
				@Override
				public void function(){
					b.setType(BodyType.STATIC);
					b.setTransform(position,0);
				}
			});
			i++;
		}
		
		timerUtils.addTimeoutFunc((i+1)*0.1f,new TimerUtils.TimerFunction(){
			@Override
			public void function(){
				lastBody.setType(BodyType.STATIC);
				lastBody.setTransform(position,0);
				setVisible(false);
			}
		});
	}
	
	/**
	 * Makes every body in `links` dynamic again, the anchor included; the eye, which is not in
	 * that list, keeps the type set by the level-end animation.
	 */
	public void restoreAnimation(){
		attached = false;
		for (Body b : links) {
			b.setType(BodyType.DYNAMIC);
		}
		setVisible(true);
	}	
	@Override
	public void setVisible(boolean b){
		
	}
	public void setOffset(float x,float y){
		offset = new Vec2(x,y);
	}
	
	public void failEvent(){
		// Drop the eye and stop drawing the rope
		setVisible(false);
		failed = true;
		for(Joint j : joints){
			world.destroyJoint(j);
		}
		// A second hostile touch fails again; the destroyed joints must not be destroyed twice.
		joints.clear();
		
		attached = false;
		updateProperties();
		lastBody.setType(BodyType.DYNAMIC);
		// The eye stops being a sensor and loses damping, so it falls and collides as a loose body
		// with frame 5 showing.
		lastBody.getFixtureList().setSensor(false);
		lastBody.setLinearDamping(0);
		eyeSprite.setIndex(5);
		
	}

}
