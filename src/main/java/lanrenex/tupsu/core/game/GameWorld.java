/*
 * Runs one level: a jbox2d world plus the entities placed in it, a camera that follows the player,
 * the level's start and end sequences and pointer input. Entities come in through add, which sorts
 * them by layerIndex into a background list, a blob list and five layer lists, and registers
 * physics entities so contacts can reach them. The expected order is preInit (portal, click ring,
 * shadow), then the level's entities, then postInit to build the render layers, then startLevel.
 * update steps physics twice and drains queued contacts, and paint interpolates the camera between
 * updates. The subclass supplies endEvent, which runs after the level is reported finished.
 */
package lanrenex.tupsu.core.game;

import static playn.core.PlayN.graphics;

import lanrenex.tupsu.core.BoxVertexLayer;
import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.EasingUtils.EasingCurve;
import lanrenex.tupsu.core.EasingUtils.EasingFunction;
import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.Line;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.SaturationShader;
import lanrenex.tupsu.core.TimerUtils;
import lanrenex.tupsu.core.TimerUtils.TimerFunction;
import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.chapter.ChapterRope;
import lanrenex.tupsu.core.game.entities.ActivatorBlock;
import lanrenex.tupsu.core.game.entities.Atom;
import lanrenex.tupsu.core.game.entities.Balloon;
import lanrenex.tupsu.core.game.entities.Blob;
import lanrenex.tupsu.core.game.entities.ClickEntity;
import lanrenex.tupsu.core.game.entities.DynamicBlock;
import lanrenex.tupsu.core.game.entities.Entity;
import lanrenex.tupsu.core.game.entities.FinishBlock;
import lanrenex.tupsu.core.game.entities.GravityBlock;
import lanrenex.tupsu.core.game.entities.HostileBlock;
import lanrenex.tupsu.core.game.entities.ImpulseBlock;
import lanrenex.tupsu.core.game.entities.PhysicsEntity;
import lanrenex.tupsu.core.game.entities.PhysicsEntity.HasContactListener;
import lanrenex.tupsu.core.game.entities.Player;
import lanrenex.tupsu.core.game.entities.RoundedBlock;
import lanrenex.tupsu.core.game.entities.ShadowEntity;
import lanrenex.tupsu.core.game.entities.StartPortal;
import lanrenex.tupsu.core.game.entities.StaticBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

import playn.core.GroupLayer;
import playn.core.Image;
import playn.core.ImmediateLayer;
import playn.core.Json;
import playn.core.Platform;
import playn.core.PlayN;
import playn.core.Surface;

/**
 * Registers itself as the world's contact listener in the constructor, so jbox2d calls
 * beginContact and postSolve from inside world.step.
 */
public abstract class GameWorld extends ViewWorld implements ContactListener {

	/**
	 * Atoms with a negative layerIndex; the background renderer paints them at half the camera
	 * offset, so they scroll at half speed.
	 */
	private List<Atom> backgroundObjArr = new ArrayList<Atom>(0);
	/**
	 * Atoms with layerIndex 0 or 1, painted on the background layer at the full camera offset.
	 */
	private List<Atom> blobObjArr = new ArrayList<Atom>(0);
	/**
	 * Indexed by layerIndex, but add only fills indices 2 to 4, so lists 0 and 1 stay empty. An
	 * atom with layerIndex 5 or more is registered for contacts but lands in no paint list.
	 */
	private List<List<Atom>> layerObjArr = new ArrayList<List<Atom>>(0);
	
	/**
	 * Lets processContacts turn the two bodies of a contact back into entities; add fills it and
	 * remove clears it.
	 */
	private HashMap<Body, PhysicsEntity> bodyEntityLUT = new HashMap<Body, PhysicsEntity>();
	/**
	 * Filled by beginContact during world.step and emptied by processContacts, last contact first.
	 */
	private Stack<Contact> contacts = new Stack<Contact>();
	
	/**
	 * Counts ActivatorBlocks passed to add; the finish block shows once activatorClicked brings it
	 * to zero or below.
	 */
	private int activatorCount = 0;
	private Vec2 dragStartVec = new Vec2(0, 0);
	/**
	 * Pointer travel summed since the press; below 3 units the release counts as a click.
	 */
	private float dragDist = 0;
	
	private boolean playerSelected = false;
	private boolean end = false;

	private Player playerEntity;
	private List<ImpulseBlock> impulses = new ArrayList<ImpulseBlock>(0);
	private List<Line> surfaceLines = new ArrayList<Line>(0);

	private ClickEntity clickEntity = null;
	private long dragTimeStart;
	
	private float timeDelta;
	private boolean cameraDrag = false;

	private ShadowEntity shadowEntity = null;

	private StartPortal startPortalEntity = null;

	private FinishBlock finishEntity;

	private boolean restarted = false;

	boolean ready = false;

	private String hintFile = null;
	private GameHint hintPopup = null;

	public SaturationShader shader = new SaturationShader(PlayN.graphics().ctx());
	protected float alphaDiff = 0;
	protected boolean test = false;
	private float paintAlpha = 0;
	/**
	 * Camera velocity per update, smoothed in update: 88% of the old value plus 12% of the new
	 * movement.
	 */
	private Vec2 cameraDiffFiltered = new Vec2(0, 0);
	/**
	 * Camera top-left as it was when the last update began; paint blends from it towards the
	 * current one.
	 */
	private Vec2 cameraPrev = new Vec2(0, 0);
	private Vec2 cameraPrev10 = new Vec2(0, 0);
	private long lastStamp = 0;
	private float bgWidth;
	private float bgHeight;
	public GameData gameData;
	private Image bgImage;
	/**
	 * Unclamped camera target; cameraRect is a copy of it, limited to worldRect when it runs
	 * outside.
	 */
	private Rectangle virtualCamera;
	/**
	 * A box six sevenths of the view, kept centred on the player; once it leaves virtualCamera,
	 * the camera starts moving.
	 */
	private Rectangle boundingRect;
	private float bgScale;
	private GroupLayer mainLayer;
	private GroupLayer islandLayer;
	public World world;
	private ChapterRope rope;
	private long startTime;
	private BoxVertexLayer box;
	private Json.Object playerJson;
	private float cx;
	private float cy;
	private long updateTime;
	private Surface surface;
	private TileView tileView;
	private int framecount;
	private boolean redraw;
	
	public GameWorld(GameData gameData) {
		this.gameData = gameData;
		worldRect = new Rectangle(0, 
				0, 
				76.799995f, 
				76.799995f);
		
		cameraRect = new Rectangle(0, 0, PhysWorld.width, PhysWorld.height);
		virtualCamera = new Rectangle(0, 0, PhysWorld.width, PhysWorld.height);
		boundingRect = new Rectangle(0, 0, 
				PhysWorld.width - PhysWorld.width / 7, 
				PhysWorld.height - PhysWorld.height / 7);
		
		layerObjArr.add(new ArrayList<Atom>(0));
		layerObjArr.add(new ArrayList<Atom>(0));
		layerObjArr.add(new ArrayList<Atom>(0));
		layerObjArr.add(new ArrayList<Atom>(0));
		layerObjArr.add(new ArrayList<Atom>(0));
		
		mainLayer = graphics().createGroupLayer();
		
		islandLayer = graphics().createGroupLayer();
	    
		// Positive y gravity pulls towards larger y, and reverseGravity negates it.
		Vec2 gravity = new Vec2(0, 10.0f);
		world = new World(gravity);
		world.setAllowSleep(true);
		world.setWarmStarting(false);
		world.setAutoClearForces(true);
		world.setContactListener(this);
	    startTime = System.currentTimeMillis();

	    tileView = new TileView(worldRect);
	}

	public Vec2 getCamera() {
		return cameraRect.topLeft();
	}

	/**
	 * finishEntity must already be added, since setFinishVisible uses it, and preInit must have
	 * run, since hatchTupsu moves the portal.
	 */
	public void startLevel(Json.Object player, boolean restarted) {
		this.restarted = restarted;
		playerJson = player;
		// With no activators in the level, the finish block is shown from the start.
		setFinishVisible(activatorCount==0);

		float x = playerJson.getNumber("x");
		float y = playerJson.getNumber("y");
		
		if(gameData.level == 1) {
			rope = new ChapterRope(world, cameraRect);
			// The rope starts one camera height above the player's spawn point.
			rope.setStartPos(x, y - cameraRect.h);
			rope.init();
			
			TimerUtils timerUtils = new TimerUtils();
			timerUtils.addTimeoutFunc(0.5f, new TimerFunction() {
				@Override
				public void function() {
					levelStartAnimation();
				}
			});
		} else {
			hatchTupsu(new Vec2(x, y));
		}
	}

	/**
	 * Over 0.9 s the rope lowers by 4 units: the start runs from y - h to y - h + 4, and the end
	 * from y - 4 to the spawn point.
	 */
	private void levelStartAnimation() {
		final float x = playerJson.getNumber("x");
		final float y = playerJson.getNumber("y");
		
		GameMusic.play("movedown");
		
		EasingUtils eu = new EasingUtils();
		eu.addTimeoutFunc(0, 0.9f, EasingCurve.LINEAR, new EasingFunction() {
			@Override
			public void update(float stage) {
				rope.setStartPos(x, y-cameraRect.h + 4 * stage);
				rope.setEndPos(x, y - 4 + 4 * stage);
			}
			@Override
			public void function() {
				GameMusic.play("spit");
				levelStartAnimationEnd();
			}
		});
	}
	
	private void levelStartAnimationEnd() {
		final float x = playerJson.getNumber("x");
		final float y = playerJson.getNumber("y");
		
		// When the egg hatches, it hands its own position to hatchTupsu, so the player appears
		// where the egg landed.
		GameEggShell egg = new GameEggShell(this, world, playerJson) {
			@Override
			public void hatchPlayerEvent(Vec2 pos) {	
				hatchTupsu(pos);
			}
		};
		egg.overrideUserData("egg");
		
		add(egg);
		
		rope.setEndStatic(false);
		EasingUtils eu = new EasingUtils();
		// After 0.5 s the rope's start is pulled up over 4 s, from y - h at stage 0 to -h at stage
		// 1.
		eu.addTimeoutFunc(0.5f, 4.0f, EasingCurve.LINEAR, new EasingFunction() {
			@Override
			public void update(float stage) {
				rope.setStartPos(x, y * (1f-stage) - cameraRect.h);
			}
			@Override
			public void function() {
			}
		});
	}

	/**
	 * The position is written back into playerJson because showTupsu builds the Player from that
	 * object. boundingRect is centred here so the containment test in initCamera uses the new
	 * spot.
	 */
	public void hatchTupsu(Vec2 position) {
		startPortalEntity.setPos(position.x, position.y);
		
		playerJson.put("x", position.x);
		playerJson.put("y", position.y);
		
		boundingRect.moveCenter(position);
		
		initCamera(position);
	}

	/**
	 * The portal grows from scale 0 to 1 with a bounce over 0.5 s; only when withTupsu is set does
	 * the player appear at the end.
	 */
	private void popUpTupsu(final boolean withTupsu) {
		GameMusic.play("portal");
		
		startPortalEntity.setScale(0.0f);
		startPortalEntity.setAlpha(1f);
		
		EasingUtils eu = new EasingUtils();
		eu.addTimeoutFunc(0f, 0.5f, EasingCurve.EASE_OUT_BOUNCE, new EasingFunction() {
			@Override
			public void function() {
				if(withTupsu) {
					GameMusic.play("plop");
					showTupsu();
				}
			}
			@Override
			public void update(float stage) {
				startPortalEntity.setScale(stage);
			}
		});
		
	}
	
	/**
	 * After a 1 s delay, the portal shrinks to nothing over 1 s and is then hidden.
	 */
	private void hidePortal() {
		EasingUtils eu = new EasingUtils();
		eu.addTimeoutFunc(1.0f, 1f, EasingCurve.EASE_OUT_BOUNCE, new EasingFunction() {
			@Override
			public void function() {
				startPortalEntity.setVisible(false);
			}
			@Override
			public void update(float stage) {
				startPortalEntity.setScale(1f - stage);
			}
		});
	}

	private void showTupsu() {
		// The player's callbacks route gravity reversal and the finish event back into this world.
		playerEntity = new Player(this, world, playerJson , gameData) {
			@Override
			public void reverseGravityByPlayer() {
				reverseGravity();
			}

			@Override
			public void finishEvent(boolean value) {
				levelEnd(value);
			}
			
		};
		add(playerEntity);
		playerEntity.init();

		if(gameData.level == 1) {
			TimerUtils timerUtils = new TimerUtils();
			timerUtils.addTimeoutFunc(0.9f, new TimerFunction() {
				@Override
				public void function() {
					GameMusic.play("tupsu1");
					playerEntity.speak();
				}
			});
		} else {
			hidePortal();
		}
		
		// Hostile, blob and activator atoms get a reference to the new player; backgroundObjArr is
		// not scanned.
		for(List<Atom> objArr : layerObjArr) {
			for(Atom obj : objArr) {
				if(obj instanceof HostileBlock) ((HostileBlock)obj).setPlayer(playerEntity);
				else if(obj instanceof Blob) ((Blob)obj).setPlayer(playerEntity);
				else if(obj instanceof ActivatorBlock) ((ActivatorBlock)obj).setPlayer(playerEntity);
			}
		}
		for(Atom obj : blobObjArr) {
			if(obj instanceof HostileBlock) ((HostileBlock)obj).setPlayer(playerEntity);
			else if(obj instanceof Blob) ((Blob)obj).setPlayer(playerEntity);
			else if(obj instanceof ActivatorBlock) ((ActivatorBlock)obj).setPlayer(playerEntity);
		}
		
		if(hintFile != null) hintPopup = new GameHint(this, hintFile, playerEntity, mainLayer);
		
		// Setting ready turns on camera tracking, impulses, hints and pointer handling in update
		// and the onPointer methods.
		ready = true;
		gameData.gameWorldReady();
	}

	public void fixCamera() {
		setCamera(playerEntity.getBody().getPosition());
		if(!worldRect.contains(virtualCamera)) cameraRect.followLimited(virtualCamera, worldRect);
	}

	/**
	 * Level 1 snaps the camera, and the egg has already played. A restart snaps the camera and
	 * pops the portal with the player. If the player's box lies outside the view, the camera pans
	 * there first. Otherwise the portal pops in place.
	 */
	private void initCamera(final Vec2 pos) {
		if(gameData.level == 1) {
			setCamera(pos);
			if(!worldRect.contains(virtualCamera)) cameraRect.followLimited(virtualCamera, worldRect);
			
			showTupsu();
		} else if(restarted){
			setCamera(pos);
			if(!worldRect.contains(virtualCamera)) cameraRect.followLimited(virtualCamera, worldRect);
			
			popUpTupsu(true);
		} else if(!virtualCamera.contains(boundingRect)) {
			final Rectangle tmpCamera = new Rectangle(0, 0, 0, 0);
			virtualCamera.cloneTo(tmpCamera);
			tmpCamera.moveCenter(pos);
			if(!worldRect.contains(tmpCamera)) tmpCamera.followLimited(tmpCamera, worldRect);
			// The result serves as the total pan; each update adds a share of it, so the shares
			// sum to the whole move by the end.
			final Vec2 cameraDiff = virtualCamera.intersect(tmpCamera);
			float time = 0.7f;
			float timeOffset = 0f;
			// This branch is reached only when the level is not 1 and not a restart, so the test
			// hinges on level > 1. A pan of 26 units then takes 2 s after a 1 s delay.
			if(gameData.level > 1 && !restarted) {
				time = cameraDiff.length() / 13f;
				timeOffset = 1.0f;
			}
			EasingUtils eu = new EasingUtils();
			eu.addTimeoutFunc(timeOffset, time, EasingCurve.LINEAR, new EasingFunction() {
				private boolean popped = false;
				float prevEase;
				@Override
				public void function() {
					virtualCamera.moveCenter(pos);
					GameMusic.play("plop");
					showTupsu();
					test=false;
				}
				@Override
				public void update(float stage) {
					// mul returns a new vector, so cameraDiff stays intact across updates. stage -
					// prevEase is the progress since the last call.
					virtualCamera.moveBy(cameraDiff.mul(stage - prevEase));
					virtualCamera.cloneTo(cameraRect);
					// The portal pops, without the player, once the pan is 80% done; the player
					// appears in function when the pan ends.
					if(!popped && stage > 0.8f) {
						popUpTupsu(false);
						popped = true;
					}
					prevEase = stage;
					test=true;
				}
			});
		} else {
			popUpTupsu(true);
		}
	}

	/**
	 * A contact is dispatched only if both bodies belong to registered entities; each side that
	 * implements HasContactListener is told about the other.
	 */
	public void processContacts() {
		while (!contacts.isEmpty()) {
			Contact c = contacts.pop();
			PhysicsEntity objA = bodyEntityLUT.get(c.m_fixtureA.m_body);
			PhysicsEntity objB = bodyEntityLUT.get(c.m_fixtureB.m_body);
			
			if(objA != null && objB != null) {
				if(objA instanceof HasContactListener) ((HasContactListener)objA).contact(objB, c);
				if(objB instanceof HasContactListener) ((HasContactListener)objB).contact(objA, c);
			}
		}
	}
	
	public void activatorClicked() {
		activatorCount--;

		setFinishVisible(activatorCount <= 0);
	}

	public void setFinishVisible(boolean value) {
		finishEntity.setVisible(value);
	}
	
	/**
	 * The end flag makes only the first call count. On success the fade waits 0.5 s while the
	 * player animates into the finish; on failure it starts at once. The time reported covers the
	 * span since construction.
	 */
	public void levelEnd(final boolean success) {
		if(!end) {
			end = true;
			float screenFadeOffset = 0.5f;
			
			if(success) {
				playerEntity.levelEndAnimationStart(finishEntity.getBody().getPosition());
			} else {
				screenFadeOffset = 0.0f;
				GameMusic.play("splatt");
			}
			
			remove(shadowEntity);

			TimerUtils timerUtils = new TimerUtils();
			timerUtils.addTimeoutFunc(0.5f, new TimerFunction() {
				@Override
				public void function() {
					long cTime = System.currentTimeMillis();
					long levelTime = cTime - startTime;
					gameData.levelFinished(success, levelTime);
					endEvent();
				}
			});
			
			EasingUtils eu = new EasingUtils();
			eu.addTimeoutFunc(screenFadeOffset, 0.7f, EasingCurve.LINEAR, new EasingFunction() {
				@Override
				public void update(float stage) {
					// Over 0.7 s the shader alpha falls from 1 to 0.1.
					shader.setAlpha(1f - stage * 0.9f);
				}
				
				@Override
				public void function() {
				}
			});
		}
	}

	@Override
	public void paint(float alpha) {
		// Blends the previous and current camera by alpha. For example, previous x 10, current 12
		// and alpha 0.25 give 10.5.
		cx = cameraRect.x1 * alpha + cameraPrev.x * (1 - alpha);
		cy = cameraRect.y1 * alpha + cameraPrev.y * (1 - alpha);
		// The island layer is translated in pixels; the immediate layers instead translate by cx
		// and cy in physics units and are scaled as a whole.
		islandLayer.setTranslation(-cx * PhysWorld.pxInPhysUnit, -cy * PhysWorld.pxInPhysUnit);
		paintAlpha = alpha;
	}

	@Override
	public void update(float delta) {
		// Saved before the camera moves, so paint can blend from this position.
		cameraPrev = cameraRect.topLeft();
		if(ready) { 
			for(ImpulseBlock e : impulses) e.applyForce(playerEntity);
			
			Rectangle boundingRectClone = boundingRect.cloneRect();
			boundingRect.moveCenter(playerEntity.getBody().getPosition());
			
			if(!virtualCamera.contains(boundingRect)) {
				// The distance the player's box moved this update, fed into the smoothed camera
				// velocity. For a steady move of 1 unit per update, the velocity climbs towards 1.
				// Once the box is back inside, the velocity shrinks by 6% each update.
				Vec2 cameraDiff = boundingRect.distance(boundingRectClone);
				cameraDiffFiltered.mulLocal(0.88f).addLocal(cameraDiff.mulLocal(0.12f));
				cameraDrag = true;
			} else {
				cameraDiffFiltered.mulLocal(0.94f);
				cameraDrag = false;
			}
			virtualCamera.moveBy(cameraDiffFiltered);
			if(worldRect.contains(virtualCamera)) {
				virtualCamera.cloneTo(cameraRect);
			} else {
				cameraRect.follow(virtualCamera, worldRect);
			}
			processSurfaceLines();
			
			if(hintPopup != null) hintPopup.update(delta);
		}
		
		// Atoms update even before ready, so the start animations run before the player exists.
		for(Atom obj : blobObjArr) obj.update(delta);
		for(List<Atom> objArr : layerObjArr) {
			for(Atom obj : objArr) obj.update(delta);
		}
		
		if(rope != null) rope.update(delta);
		
        // Two fixed physics steps per update, contacts handled before each.
		processContacts();
		// Time step 0.033 with 6 velocity and 2 position iterations. Contacts from the second step
		// wait for the next update.
		world.step(0.033f, 6, 2);
		processContacts();
		world.step(0.033f, 6, 2);
	}
	
	/**
	 * Puts the shadow on the closest surface line whose y lies beyond the player's, at the
	 * player's x; lines further away than the world height are ignored.
	 */
	private void processSurfaceLines() {
		if(shadowEntity != null) {
			float angle = 0;
			float minDist = worldRect.h;
			Vec2 shadowPoint = null;
			Vec2 p = playerEntity.getBody().getPosition().clone();
			// find the nearest surface line below the player
			for(Line l : surfaceLines) {
				// True only when p.x lies strictly between the line's x ends, in either order; a
				// line whose two x ends are equal never passes.
				if((p.x-l._x1)*(l._x2-p.x)>0)  {
					Vec2 intersectP = new Vec2(p.x, (p.x-l._x1)/l._lineVector.x*l._lineVector.y+l._y1);
	
					float dist = intersectP.y - p.y;
					if(dist < minDist && dist > 0) {
						minDist = dist;
						angle = l._angle;
						shadowPoint = intersectP;
					}
				}
			}
			if(shadowPoint != null) {
				// Alpha drops with distance: 1 unit gives 0.75 and 4 units gives 0.
				shadowEntity.setAlpha((4f - minDist) / 4f);
				shadowEntity.setPos(shadowPoint.x, shadowPoint.y);
				shadowEntity.setAngle(angle);
			} else {
				shadowEntity.setAlpha(0);
			}
		}
	}

	/**
	 * Nulls the world and the atom lists, and shuts down each atom and the hint popup.
	 */
	@Override
	public void shutdown() {
		// The layers go first, so their renderers never walk the lists nulled below.
		mainLayer.destroy();
		world = null;
		
		if (blobObjArr != null){
			for(Atom obj : blobObjArr)
			{
				obj.shutdown();
			}
			blobObjArr = null;
		}
		if (backgroundObjArr != null){
			for(Atom obj : backgroundObjArr)
			{
				obj.shutdown();
			}
			backgroundObjArr = null;
		}
		if(layerObjArr != null) {
			for(List<Atom> objArr : layerObjArr) {
				for(Atom obj : objArr) {
					obj.shutdown();
				}
			}
			layerObjArr = null;
		}
		if(hintPopup != null) {
			hintPopup.shutdown();
			hintPopup = null;
		}
	}
	
	/**
	 * Runs 0.5 s after levelEnd, right after gameData.levelFinished.
	 */
	public abstract void endEvent();

	@Override
	public void beginContact(Contact contact) {
		contacts.push(contact);
	}

	@Override
	public void endContact(Contact contact) {}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {
	    // Only the first manifold point's impulse is checked. Above 10, a hit between the
	    // player-tagged body and a friendly or neutral body plays the fall sound.
	    if(impulse.normalImpulses[0] > 10)
	    {
			Body bA = contact.m_fixtureA.m_body;
			Body bB = contact.m_fixtureB.m_body;
			if(bA != null && bB != null) {
				if(bA.getUserData() != null && bA.getUserData().equals("player")) {
					playCollisionSound(bB, impulse); 
				} else
				if(bB.getUserData() != null && bB.getUserData().equals("player")) {
					playCollisionSound(bA, impulse);
				}
			}
	    }
	}
	
	private void playCollisionSound(Body b, ContactImpulse impulse) {
		if(b.getUserData() != null && (b.getUserData().equals("friendly") || b.getUserData().equals("neutral")))
			GameMusic.play("fall");
	}
	/**
	 * Builds one of four block types, matching the type string case-insensitively; any other type
	 * is ignored.
	 */
	public void addUserItem(Json.Object obj) {
		Entity e = null;
		String type = obj.getString("type");
		if(StaticBlock.TYPE.equalsIgnoreCase(type)) {
			e = new StaticBlock(this, world, obj);
		} else if(DynamicBlock.TYPE.equalsIgnoreCase(type)) {
			DynamicBlock dblock = new DynamicBlock(this, world, obj);
			e = dblock;
		}  else if(GravityBlock.TYPE.equalsIgnoreCase(type)) {
			e = new GravityBlock(this, world, obj);
		}  else if(Balloon.TYPE.equalsIgnoreCase(type)) {
			e = new Balloon(this, world, obj);
		}
		
		if(e != null) add(e);
	}

	/**
	 * Adding the camera's top-left turns view-relative physics units into world coordinates.
	 */
	public void onPointerStart(float x, float y) {
		if(ready) { 
			x += cameraRect.x1;
			y += cameraRect.y1;
			dragDist = 0f;
			dragStartVec.x = x;
			dragStartVec.y = y;
			if(playerEntity != null) {
				playerSelected = true;
				dragTimeStart = System.currentTimeMillis();
			}
		}
	}

	/**
	 * On release, a press of 200 ms or less that moved under 3 units is a click: the player reacts
	 * and a ring expands and fades over 0.5 s. Otherwise a selected player gets the drag release.
	 */
	public void onPointerOver(float x, float y) {
		if(ready) {
			x += cameraRect.x1;
			y += cameraRect.y1;
			
			// a short press with little movement counts as a click
			if(System.currentTimeMillis() - dragTimeStart <= 200 && dragDist < 3.0f) {
				if(playerEntity != null) {
					float scale;
					// Clicks count for more while the camera is following a moving player.
					if(cameraDrag) {
						scale = 2.5f;
					} else {
						scale = 2.0f;
					}
					playerEntity.onClick(x, y, scale);
					clickEntity.setPos(x, y);
					clickEntity.setAlpha(0);
					final float clickSize = scale;
					EasingUtils eu = new EasingUtils();
					eu.addTimeoutFunc(0, 0.5f, EasingCurve.LINEAR, new EasingFunction() {
						@Override
						public void update(float stage) {
							clickEntity.setScale(clickSize * stage);
							clickEntity.setAlpha(1f - stage);
							
						}
						@Override
						public void function() {
							clickEntity.setAlpha(0);
						}
					});	
				}
			} else if(playerSelected) {
				playerEntity.onDragOver(x, y);
			}
			playerSelected = false;
		}
	}

	public void onPointerDrag(float x, float y) {
		if(ready) {
			x += cameraRect.x1;
			y += cameraRect.y1;
			// Travel is summed while the press is young and short. Once it is older than 200 ms or
			// has moved past 3 units, moves go to the player, and a false result ends the drag.
			if(System.currentTimeMillis() - dragTimeStart <= 200 && !(dragDist > 3.0f)) {
				dragDist += MathUtils.distance(dragStartVec, new Vec2(x, y));
				dragStartVec.x = x;
				dragStartVec.y = y;
			} else if(playerSelected) {
				boolean dragSuccess = playerEntity.onDrag(x,  y);
				if(!dragSuccess) playerSelected = false;
			}
		}
	}

	/**
	 * Only GravityBlocks in blobObjArr are flipped; those in the layer lists keep their polarity.
	 */
	public void reverseGravity() {
		final Vec2 gravity = world.getGravity().negate(); 
		
		world.setGravity(gravity);
		for(Atom obj : blobObjArr) {
			if(obj instanceof GravityBlock) ((GravityBlock)obj).reversePolarity();
		}
	}
	
	/**
	 * Only level 1 clamps here; on other levels the caller clamps, as fixCamera and initCamera do.
	 */
	public void setCamera(Vec2 camera) {
		virtualCamera.moveCenter(camera);
		virtualCamera.cloneTo(cameraRect);

		if(gameData.level == 1 && !worldRect.contains(virtualCamera))  cameraRect.followLimited(virtualCamera, worldRect); 
	}

	public void addSurfaceLine(Line line) {
		surfaceLines.add(line);
	}
	
	/**
	 * Stacks three layers from bottom to top: background plus blob atoms, the island tiles, then
	 * the layered atoms with the rope. The background image is scaled to fill the camera view.
	 */
	public void postInit() {
		bgImage = Resources.image("bg");
		final BoxVertexLayer bgLayer = new BoxVertexLayer(0, 0, bgImage.width(), bgImage.height());
		bgLayer.scale(cameraRect.w /bgImage.width(), cameraRect.h / bgImage.height());
		bgLayer.patternScale(cameraRect.w / cameraRect.h, 1);
		
		bgLayer.setPattern(bgImage);
		ImmediateLayer bgimmLayer = graphics().createImmediateLayer(new ImmediateLayer.Renderer() {
			@Override
			public void render(Surface surface) {
				surface.clear();
				bgLayer.paint(surface);
				surface.save();
				// background objects scroll at half speed
				surface.translate(-cx * 0.5f, -cy * 0.5f);
						
				for(Atom obj : backgroundObjArr) obj.paint(surface, paintAlpha);
				surface.restore();
				
				surface.save();
				surface.translate(-cx, -cy);
				for(Atom obj : blobObjArr) obj.paint(surface, paintAlpha);
				surface.restore();
			}
		});
		bgimmLayer.setScale(PhysWorld.pxInPhysUnit);
		mainLayer.add(bgimmLayer);
		
		tileView.registerMainLayer(islandLayer);
		
		mainLayer.add(islandLayer);

		ImmediateLayer immLayer = graphics().createImmediateLayer(new ImmediateLayer.Renderer() {
			@Override
			public void render(Surface surface) {
				surface.save();
				surface.translate(-cx, -cy);
				// The rope's first pass is drawn beneath the layered atoms and the other two above
				// them.
				if(rope != null) rope.paint_1(surface);
				for(List<Atom> objArr : layerObjArr) {
					for(Atom obj : objArr) obj.paint(surface, paintAlpha);
				}
				if(rope != null) {
					rope.paint_2(surface);
					rope.paint_3(surface);
				}
				surface.restore();
			}
		});
		 
		immLayer.setScale(PhysWorld.pxInPhysUnit);
		mainLayer.add(immLayer);
		
		PlayN.platformType();
		Platform.Type type1 = Platform.Type.HTML;

		graphics().rootLayer().add(mainLayer);
		int chapter = gameData.chapter;
	}

	/**
	 * Finish, activator and impulse atoms are recorded before being listed. A RoundedBlock at
	 * layer 0 or higher is only entered in the body map and never painted from these lists. A
	 * negative layer goes to the background without registration or counting.
	 */
	@Override
	public void add(Atom obj) {
		int depth = obj.layerIndex;
		
		if(depth > 1) {
			if(obj instanceof FinishBlock) {
				finishEntity = (FinishBlock)obj;
			} else if(obj instanceof ActivatorBlock) {
				activatorCount++;
			} else if(obj instanceof ImpulseBlock) {
				impulses.add((ImpulseBlock)obj);
			} else if(obj instanceof RoundedBlock) {
				PhysicsEntity e = (PhysicsEntity)obj;
				bodyEntityLUT.put(e.getBody(), e);
				return;
			}

			if(obj instanceof PhysicsEntity) {
				PhysicsEntity e = (PhysicsEntity)obj;
				bodyEntityLUT.put(e.getBody(), e);
			}
			if(depth < layerObjArr.size()) {
				layerObjArr.get(depth).add(obj);
			}
		} else if(depth >= 0) {
			if(obj instanceof RoundedBlock) {
				PhysicsEntity e = (PhysicsEntity)obj;
				bodyEntityLUT.put(e.getBody(), e);
				return;
			}
			blobObjArr.add(obj);
			
			if(obj instanceof FinishBlock) {
				finishEntity = (FinishBlock)obj;
			} else if(obj instanceof ActivatorBlock) {
				activatorCount++;
			} else if(obj instanceof ImpulseBlock) {
				impulses.add((ImpulseBlock)obj);
			}

			if(obj instanceof PhysicsEntity) {
				PhysicsEntity e = (PhysicsEntity)obj;
				bodyEntityLUT.put(e.getBody(), e);
			}
		} else {
			backgroundObjArr.add(obj);
		}
	}

	/**
	 * Removes the first identical reference from each layer list and from blobObjArr.
	 * backgroundObjArr, impulses and activatorCount are left unchanged.
	 */
	@Override
	public void remove(Atom obj) {
		for(List<Atom> objArr : layerObjArr) {
			for(int i = 0; i < objArr.size(); i++) {
				if(obj == objArr.get(i)) {
					objArr.remove(i);
					break;
				}
			}
		}
		for(int i = 0; i < blobObjArr.size(); i++) {
			if(obj == blobObjArr.get(i)) {
				blobObjArr.remove(i);
				break;
			}
		}
		
		if(obj instanceof PhysicsEntity) {
			PhysicsEntity e = (PhysicsEntity)obj;
			bodyEntityLUT.remove(e.getBody());
		}
	}

	/**
	 * Must run before startLevel, since hatchTupsu and levelEnd use these entities; the portal and
	 * shadow start out invisible.
	 */
	public void preInit() {
		startPortalEntity = new StartPortal(this, Resources.image("portal"), 2f, 2f);
		startPortalEntity.setAlpha(0);
		add(startPortalEntity);
		
		clickEntity = new ClickEntity(this, Resources.image("ring"), 1.0f, 1.0f);
		add(clickEntity);
		
		shadowEntity = new ShadowEntity(this, Resources.image("shadow"));
		shadowEntity.setAlpha(0);
		add(shadowEntity);
	}

	public void itemDragStart() {
		playerEntity.resetRopes();
	}

	public void setHint(String hintFile) {
		this.hintFile = hintFile;
	}

	public void enableEvents(boolean value) {
		ready = value;
	}

	@Override
	public void registerRoundedBlock(RoundedBlock roundedBlock) {
		tileView.addRoundedBlock(roundedBlock, roundedBlock.rect);
	}
	
	public void onPointerCameraStart(float x, float y) {
		dragStartVec.x = x;
		dragStartVec.y = y;
	}
	public void onPointerCameraOver(float x, float y) {
	}

	/**
	 * Moves the camera against the pointer and clamps x1 to 0..world width minus view width; for
	 * example, 76.8 and 20 give 0..56.8. cameraPrev is set so paint doesn't blend. While ready,
	 * the next update copies virtualCamera over this pan.
	 */
	public void onPointerCameraDrag(float x, float y) {
		cameraRect.x1 -= x - dragStartVec.x;
		cameraRect.y1 -= y - dragStartVec.y;
		
		if(cameraRect.x1 < 0) cameraRect.x1 = 0;
		if(cameraRect.y1 < 0) cameraRect.y1 = 0;
		if(cameraRect.x1 + cameraRect.w > worldRect.w) cameraRect.x1 = worldRect.w - cameraRect.w;
		if(cameraRect.y1 + cameraRect.h > worldRect.h) cameraRect.y1 = worldRect.h - cameraRect.h;
		
		cameraPrev = cameraRect.topLeft();
		dragStartVec.x = x;
		dragStartVec.y = y;
	}

	/**
	 * Setting cameraPrev to the current camera makes paint show a still camera while paused.
	 */
	public void pause() {
		cameraPrev = cameraRect.topLeft();
		for(Atom obj : blobObjArr) obj.pause();
		
		for(List<Atom> objArr : layerObjArr) {
			for(Atom obj : objArr) obj.pause();
		}
	}
}
