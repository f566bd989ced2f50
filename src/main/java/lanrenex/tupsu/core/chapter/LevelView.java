/*
 * Shows one chapter's levels as a horizontal strip that the player swipes through and taps to
 * start a level. init sets up the slider and pointer forwarding, then loads
 * level-view-<chapter>.json and its resource file, and only then builds one LevelIcon per level
 * and adds mainLayer to the root layer. The slider moves cameraRect, update saves the previous
 * camera corner, and paint blends the two positions to scroll the icon layer. A tap on the
 * centred, unlocked level animates its icon and opens a GameView after 0.3 s, while taps on the
 * screen sides step to the neighbouring levels.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.TimerUtils;
import lanrenex.tupsu.core.Tupsu;
import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.game.GameButton;
import lanrenex.tupsu.core.game.GameView;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.common.Vec2;

import playn.core.GroupLayer;
import playn.core.Json;
import playn.core.Pattern;
import playn.core.Platform;
import playn.core.PlayN;
import playn.core.Pointer;
import playn.core.util.Callback;

public class LevelView extends ViewWorld {

	private String fontFamily = (PlayN.platformType() != Platform.Type.IOS) ? "Comic Sans MS" : "Chalkboard SE";
	/**
	 * Number of icons built so far; it stays 0 until the level file and resources load, so
	 * userViewClick never reads levelData before then.
	 */
	private int index = 0;
	private Pattern backgroundPattern;
	private float bgHeight;
	private float bgWidth;
	private float bgScale;
	LevelView self = this;
	private List<LevelIcon> icons = new ArrayList<LevelIcon>(0);

	/**
	 * Set once a level or the back button is chosen, so further taps during the delay do nothing;
	 * this class never clears it.
	 */
	private boolean alreadySelected = false;
	/**
	 * Zero-based level that the camera eases to after loading, set by setTransition.
	 */
	private int initialTransition = 0;
	private float magicTransition;

	/**
	 * Interpolated camera position that paint uses to scroll the layer.
	 */
	private float cx = 0;
	private float cy = 0;
	public int chapter;
	private Vec2 cameraPrev = new Vec2(0,0);

	private ViewSlider slider;

	private Tupsu tupsu;
	private int userRopesCount;
	private GroupLayer layer;
	private int levelCount;
	private LevelData levelData;

	/**
	 * Camera in physics units; when a level is centred, x1 equals its index times levelSpace.
	 */
	private Rectangle cameraRect;
	/**
	 * Tap area of 10 by 10 units centred on screen; a tap must fall inside it to select the
	 * centred level.
	 */
	private Rectangle levelRect;
	/**
	 * Distance between icon centres, half the screen width, so when one icon is centred its
	 * neighbours sit at the left and right screen edges.
	 */
	public float levelSpace;
	private GameButton mainMenuButton;
	private GroupLayer mainLayer;

	private float fontBig;
	private float fontMiddle;
	private float fontMiddleSmall;
	private float fontSmall;

	public LevelView(Tupsu tupsu, int userRopesCount){
		super();

		this.tupsu = tupsu;
		this.userRopesCount = userRopesCount;
		cameraRect = new Rectangle(0, 0, PhysWorld.width, PhysWorld.height);
		levelRect = new Rectangle(0, 0, 10, 10);
		levelRect.moveCenter(new Vec2(PhysWorld.width/2, PhysWorld.height/2));
		levelSpace = PhysWorld.width/2;

		fontBig = PhysWorld.pxInPhysUnit * 2;
		fontMiddle = fontBig / 1.5f;
		fontMiddleSmall = fontBig / 2f;
		fontSmall = fontBig / 2.5f;

		mainLayer = PlayN.graphics().createGroupLayer();
	}

	/**
	 * Plays the click sound and, after 0.1 s, asks tupsu to activate chapter-1.
	 */
	@Override
	public boolean backButtonPressed() {

		GameMusic.play("click");
		TimerUtils timerUtils = new TimerUtils();
		timerUtils.addTimeoutFunc(0.1f, new TimerUtils.TimerFunction() {

			@Override
			public void function() {

				tupsu.activateChapter(chapter-1);
			}
		});
		return false;
	}

	public void setChapter(int chapter){
		this.chapter = chapter;
	}

	@Override
	public void init() {

		// Maps a 512-pixel height to the camera height in pixels: with a 20-unit camera and
		// pxInPhysUnit 32, bgScale is 640/512 = 1.25; bgWidth keeps the camera's aspect ratio.
		bgScale = cameraRect.h*PhysWorld.pxInPhysUnit / 512;
		bgHeight = 512;
		bgWidth = bgHeight * cameraRect.w/cameraRect.h;

		layer = PlayN.graphics().createGroupLayer();
		// Icons are placed in physics units; this scale turns them into pixels and undoes each
		// icon's 1/pxInPhysUnit scale.
		layer.setScale(1f * PhysWorld.pxInPhysUnit);
		mainLayer.add(layer);

		// Created with a count of one, so only index 0 is reachable until resourceDocumentLoaded
		// sets the real level count.
		slider = new ViewSlider(levelSpace, 1, cameraRect) {

			@Override
			public void userClick(int clickedIndex, float x, float y) {

				// The back button exists only once the level file and its resources have loaded.
				if (mainMenuButton != null && mainMenuButton.contains(x, y)){
					if (!alreadySelected){
						alreadySelected =true;
						GameMusic.play("click");
						float animtime = 0.3f;
						mainMenuButton.clickAnimation(animtime);
						TimerUtils timerUtils = new TimerUtils();
						timerUtils.addTimeoutFunc(animtime, new TimerUtils.TimerFunction() {

							@Override
							public void function() {

								tupsu.activateChapter(chapter-1);
							}
						});
					}
					
				} else{
					userViewClick(clickedIndex, x, y);	
				}
				
			}

			@Override
			public void cameraStopped(int index) {

			}
		};

		// The level list loads asynchronously; resourceDocumentLoaded runs only after both this
		// file and its resources have arrived.
		String f = "level-view-" + chapter + ".json";
		PlayN.assets().getText(f, new Callback<String>() {

			@Override
			public void onSuccess(String result) {

				levelDocumentLoaded(result);
			}

			@Override
			public void onFailure(Throwable cause) {
			}
		});

		// Pointer positions arrive in pixels and are divided by pxInPhysUnit, so the slider works
		// in the same physics units as cameraRect.
		PlayN.pointer().setListener(new Pointer.Adapter() {
			@Override
			public void onPointerStart(Pointer.Event event) {
				slider.onPointerStart(event.x()/PhysWorld.pxInPhysUnit, event.y()/PhysWorld.pxInPhysUnit);
			}

			@Override
			public void onPointerEnd(Pointer.Event event) {
				slider.onPointerEnd(event.x()/PhysWorld.pxInPhysUnit, event.y()/PhysWorld.pxInPhysUnit);
			}

			@Override
			public void onPointerDrag(Pointer.Event event) {
				slider.onPointerDrag(event.x()/PhysWorld.pxInPhysUnit, event.y()/PhysWorld.pxInPhysUnit);
			}
		});
	}

	private void levelDocumentLoaded(String levelFile) {

		Json.Object document = PlayN.json().parse(levelFile);

		String resourceFile = document.getString("resources");
		new Resources(resourceFile) {

			@Override
			public void loaded() {

				resourceDocumentLoaded(document);
				// mainLayer is attached only after the icons and the back button exist.
				PlayN.graphics().rootLayer().add(mainLayer);
			}
		};
	}


	private void resourceDocumentLoaded(Json.Object document) {

		// The first icon is centred on screen and each next one sits levelSpace to the right, so
		// icon j is centred when the camera x1 is j*levelSpace.
		Vec2 offset = new Vec2(PhysWorld.width/2, PhysWorld.height/2);

		Json.Array jsonLevels = document.getArray("levels");

		levelCount = jsonLevels.length();
		levelData = new LevelData(chapter, levelCount);

		for (int j = 0; j < jsonLevels.length(); j++){
			// levelData.levels is read with the same index j as the JSON array.
			LevelData.LevelInfo info = levelData.levels.get(j);
			LevelIcon levelIcon = new LevelIcon(jsonLevels.getObject(j), info);
			levelIcon.createIcon(self, true);
			icons .add(levelIcon);
			GroupLayer iconLayer = levelIcon.getLayer();
			iconLayer.setTranslation(offset.x, offset.y);
			layer.add(iconLayer);
			offset.addLocal(new Vec2(levelSpace, 0));
			index++;	
		}

		slider.setMaxIndex(levelCount);

		mainMenuButton = new GameButton("back", 3, false);
		mainLayer.add(mainMenuButton.getLayer());

		// Starts at the level set by setTransition, or index 0.
		slider.easeCameraTo(initialTransition, 1f);
	}

	/**
	 * Detaches the pointer listener, destroys every child of the root layer (not only this
	 * view's), and clears loaded resource data.
	 */
	@Override
	public void shutdown() {

		PlayN.pointer().setListener(null);

		GroupLayer root = PlayN.graphics().rootLayer();
		while(root.size() > 0){
			root.get(0).destroy();
		}
		root.clear();

		Resources.clearData();
	}

	@Override
	public void paint(float delta) {

		// delta blends the previous and current camera positions: 0 gives the position saved in
		// update and 1 the current one, so x1 10, a previous x 6 and delta 0.5 give cx 8.
		cx = cameraRect.x1*delta + cameraPrev.x*(1-delta);
		cy = cameraRect.y1*delta + cameraPrev.y*(1-delta);

		// Layer translation is in pixels, so the physics-unit camera offset is scaled up.
		layer.setTranslation(-cx*PhysWorld.pxInPhysUnit, -cy*PhysWorld.pxInPhysUnit);
	}

	@Override
	public void update(float delta) {

		// Saved on every update so that paint can interpolate from it to the current position.
		cameraPrev = cameraRect.topLeft();
		slider.update(delta);
	}

	private void userViewClick(final int clickedIndex, float x, float y) {

		// An index in range means a level is centred; a tap inside levelRect on an unlocked level
		// selects it, and any other tap falls through to side navigation.
		if (clickedIndex >= 0 && clickedIndex < index){

			if (levelRect.contains(new Vec2(x, y)) && !levelData.levels.get(clickedIndex).locked){

				if (!alreadySelected){

					alreadySelected =true;

					GameMusic.play("click");
					float animtime = 0.3f;
					icons.get(clickedIndex).animate(animtime);

					TimerUtils timerUtils = new TimerUtils();
					timerUtils.addTimeoutFunc(animtime, new TimerUtils.TimerFunction() {

						@Override
						public void function() {

							// GameView takes one-based level numbers, while icons are zero-based.
							userSelects(clickedIndex+1);
						}
					});	
				}
			} else{
				viewClick(clickedIndex, x, y);
			}
		} else{
			viewClick(clickedIndex, x, y);
		}
	}

	/**
	 * The left third of the screen steps back one level and the right third steps forward one,
	 * while the middle does nothing here; easeCameraTo ignores out-of-range indexes, so steps past
	 * either end are dropped.
	 */
	private void viewClick(int clickedIndex, float x, float y) {

		if (x<PhysWorld.width/3){
			slider.easeCameraTo(clickedIndex-1, 1f);
		} else if (x>PhysWorld.width*2/3){
			slider.easeCameraTo(clickedIndex+1, 1f);
		}
	}

	private void userSelects(int level) {

		// GameView receives the shared icon list along with the chapter, level and level count.
		GameView gameView = new GameView(tupsu, icons, userRopesCount);
		gameView.setLevel(chapter, level, levelCount);
		tupsu.activateView(gameView);
	}

	/**
	 * Takes a one-based level; it has an effect only if called before the resources finish
	 * loading, because resourceDocumentLoaded eases to it then.
	 */
	public void setTransition(int level) {

		initialTransition = level-1;
	}

}
