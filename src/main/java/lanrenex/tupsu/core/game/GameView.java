/*
 * Runs one level of play: it builds the game data, UI and world objects, loads the level through a
 * chain of asynchronous callbacks, then forwards frame updates, painting and pointer input to them
 * while tracking pause, camera, editor and end state. Loading runs from init to the special-items
 * text, the level JSON and its resource bundle, and ends in resourceDocumentLoaded, which parses
 * the entities and starts the game. User choices arrive through userSelects, from the GameData
 * callback or the back button, and either switch state flags or hand control to another view.
 * Going to the next level shuts this scene down, shows the next level's icon, then activates a
 * fresh GameView.
 */
package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.TimerUtils;
import lanrenex.tupsu.core.Tupsu;
import lanrenex.tupsu.core.View;
import lanrenex.tupsu.core.chapter.LevelIcon;
import lanrenex.tupsu.core.chapter.LevelView;
import lanrenex.tupsu.core.game.entities.ActivatorBlock;
import lanrenex.tupsu.core.game.entities.Atom;
import lanrenex.tupsu.core.game.entities.BackgroundBlock;
import lanrenex.tupsu.core.game.entities.Balloon;
import lanrenex.tupsu.core.game.entities.Blob;
import lanrenex.tupsu.core.game.entities.Cloud;
import lanrenex.tupsu.core.game.entities.CollectBlock;
import lanrenex.tupsu.core.game.entities.DynamicBlock;
import lanrenex.tupsu.core.game.entities.Entity;
import lanrenex.tupsu.core.game.entities.FinishBlock;
import lanrenex.tupsu.core.game.entities.GravityBlock;
import lanrenex.tupsu.core.game.entities.HostileBlock;
import lanrenex.tupsu.core.game.entities.ImpulseBlock;
import lanrenex.tupsu.core.game.entities.Particle;
import lanrenex.tupsu.core.game.entities.PinnedBlock;
import lanrenex.tupsu.core.game.entities.Player;
import lanrenex.tupsu.core.game.entities.RoundedBlock;
import lanrenex.tupsu.core.game.entities.SpecialBlock;
import lanrenex.tupsu.core.game.entities.StaticBlock;
import lanrenex.tupsu.core.game.entities.StaticInvisibleBlock;
import lanrenex.tupsu.core.game.entities.StaticWholeBlock;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.common.Vec2;

import playn.core.GroupLayer;
import playn.core.Json;
import playn.core.PlayN;
import playn.core.Pointer;
import playn.core.util.Callback;

public class GameView extends View {
	
	private int chapter = 0;
	private int level = 0;
	private int levelCount = 0;
	
	private boolean worldLoaded = false;

	private boolean pause = false;
	/**
	 * Starts true, so input and back-button pausing are ignored until startGame reports success;
	 * the world's endEvent sets it again when the level finishes.
	 */
	private boolean end = true;
	private List<LevelIcon> icons = new ArrayList<LevelIcon>(0);
	/**
	 * Set only on views created for RESTART_LEVEL and passed on to GameWorld.startLevel.
	 */
	private boolean restarted = false;
	/**
	 * True when the level JSON has a nexttrack key; leaving by NEXT_LEVEL or NEXT_CHAPTER then
	 * fades the current music out.
	 */
	private boolean changeTrack;
	protected String specialItemsStr;
	/**
	 * Camera mode is a paused state in which pointer input goes to the camera handlers instead of
	 * gameplay; CAMERA sets it together with pause and RESUME clears it.
	 */
	private boolean camera = false;
	/**
	 * While set, backButtonPressed does nothing; every userSelects call clears it unless the
	 * choice is EDITOR_MODE.
	 */
	private boolean editorMode = false;
	
	public GameData gameData;
	public GameUINew gameUI;
	public GameWorld gameWorld;
	private Tupsu tupsu;
	private int userRopesCount;

	public GameView(Tupsu tupsu, int userRopesCount) {
		this.tupsu = tupsu;
		this.userRopesCount = userRopesCount;
	}

	public GameView(Tupsu tupsu, List<LevelIcon> icons, int userRopesCount) {
		this.tupsu = tupsu;
		this.icons = icons;
		this.userRopesCount = userRopesCount;
	}

	/**
	 * Cleared while a delayed pause or resume is pending, so further presses are ignored until
	 * that action's success callback sets it back.
	 */
	private boolean backButtonEnabled = true;
	@Override
	public boolean backButtonPressed() {
		if (!editorMode) {
			if (worldLoaded && !end) {
				if (gameWorld.ready && backButtonEnabled) {
					if (camera) {
						gameUI.resumeCameraAction();
					} else if (pause) {
						backButtonEnabled = false;
						TimerUtils timerUtils = new TimerUtils();
						timerUtils.addTimeoutFunc(0.05f, new TimerUtils.TimerFunction() {
							@Override
							public void function() {
								gameUI.resumeAction(new Callback<Void>() {
									@Override
									public void onSuccess(Void result) {
										backButtonEnabled = true;
									}
									@Override
									public void onFailure(Throwable cause) {
									}
								});
							}
						});
					} else {
						backButtonEnabled = false;
						TimerUtils timerUtils = new TimerUtils();
						timerUtils.addTimeoutFunc(0.05f, new TimerUtils.TimerFunction() {
							@Override
							public void function() {
								gameUI.pauseAction(new Callback<Void>() {
									@Override
									public void onSuccess(Void result) {
										backButtonEnabled = true;
									}
									@Override
									public void onFailure(Throwable cause) {
									}
								});
							}
						});
					}
				}
			} else if (end){
				GameMusic.play("click");
				TimerUtils timerUtils = new TimerUtils();
				timerUtils.addTimeoutFunc(0.5f, new TimerUtils.TimerFunction() {
					@Override
					public void function() {
						userSelects(GameData.UserSelect.LEVEL_MENU);
					}
				});
			}
		}
		return false;
	}

	public void setLevel(int chapter, int level, int levelCount) {
		this.chapter = chapter;
		this.level = level;
		this.levelCount = levelCount;
		if (chapter == 4) {
			//bonus chapter always uses 3 ropes
			this.userRopesCount = 3;
		}
	}

	/**
	 * Does nothing until setLevel has given a nonzero chapter and level. Creates the three game
	 * objects with overrides that route their events back to this view, installs pointer routing,
	 * then starts the asynchronous load chain.
	 */
	public void init() {
		if (level == 0 || chapter == 0) {
			return;
		}

		gameData = new GameData(chapter, tupsu.getChapterCount(), level, levelCount, userRopesCount) {
			@Override
			public void select(GameData.UserSelect value) {
				GameView.this.userSelects(value);
			}
		};
		gameUI = new GameUINew(gameData) {
			@Override
			public void likeMePopup() {
				// The popup appears only for chapter 1 level 7 while the static flag is set;
				// clearing the flag keeps later calls from showing it again.
				if (Tupsu.showLikePopup && GameView.this.chapter == 1 && GameView.this.level == 7) {
					GameView.this.tupsu.likePopup();
					Tupsu.showLikePopup = false;
				}
			}
		};
		gameWorld = new GameWorld(gameData) {
			@Override
			public void endEvent() {
				GameView.this.end = true;
			}
		};

		// Pointer positions arrive in pixels and are divided by pxInPhysUnit to get world units.
		// Gameplay gets them only while the world is loaded, not paused and not ended; otherwise
		// they go to camera mode if active and are dropped in any other state.
		PlayN.pointer().setListener(new Pointer.Adapter() {
			public void onPointerStart(Pointer.Event event) {
				if (worldLoaded && !pause && !end)
					gameWorld.onPointerStart(event.x() / PhysWorld.pxInPhysUnit, event.y() / PhysWorld.pxInPhysUnit);
				else if (camera) {
					gameWorld.onPointerCameraStart(event.x() / PhysWorld.pxInPhysUnit, event.y() / PhysWorld.pxInPhysUnit);
				}
			}
			public void onPointerEnd(Pointer.Event event) {
				if (worldLoaded && !pause && !end)
					gameWorld.onPointerOver(event.x() / PhysWorld.pxInPhysUnit, event.y() / PhysWorld.pxInPhysUnit);
				else if (camera) {
					gameWorld.onPointerCameraOver(event.x() / PhysWorld.pxInPhysUnit, event.y() / PhysWorld.pxInPhysUnit);
				}
			}
			public void onPointerDrag(Pointer.Event event) {
				if (worldLoaded && !pause && !end)
					gameWorld.onPointerDrag(event.x() / PhysWorld.pxInPhysUnit, event.y() / PhysWorld.pxInPhysUnit);
				else if (camera) {
					gameWorld.onPointerCameraDrag(event.x() / PhysWorld.pxInPhysUnit, event.y() / PhysWorld.pxInPhysUnit);
				}
			}
		});
		
		// init special items
		PlayN.assets().getText("special-items.json", new Callback<String>() {
			// The level file is requested only after the special-items text arrives, since
			// gameData.init needs it later; if this request fails the level never loads.
			public void onSuccess(String resource) {
				specialItemsStr = resource;
				getLevelResource();
			}
			public void onFailure(Throwable cause) {
				PlayN.log().debug("error loading special items " + cause.toString());
			}
		});
	}
	
	private void getLevelResource() {
		// For example chapter 2 level 5 gives levels/level2-5.json, while chapter 4 level 5 gives
		// levels/b4-5.json.
		String levelName = "levels/level" + chapter + "-" + level + ".json";
		//bonus levels use a different file name prefix
		if (chapter == 4) {
			levelName = "levels/b" + chapter + "-" + level + ".json";
		}

		PlayN.assets().getText(levelName, new Callback<String>() {
			public void onSuccess(String resource) {
				levelDocumentLoaded(resource);
			}
			public void onFailure(Throwable cause) {
			}
		});
	};

	private void levelDocumentLoaded(String levelFile) {
		Json.Object document = PlayN.json().parse(levelFile);
		String resourceFile = document.getString("resources");

		// The resource bundle named by the level's resources key must finish loading before
		// parsing, because entities such as particles and clouds take their images from Resources.
		new Resources(resourceFile) {
			public void loaded() {
				resourceDocumentLoaded(document);
			}
		};
	}

	/**
	 * Data and UI are initialised and the world pre-initialised before any entity is added.
	 * worldLoaded is set at once so painting and updates start, but end stays true, blocking
	 * input, until startGame succeeds.
	 */
	private void resourceDocumentLoaded(Json.Object document) {
		gameData.init(this, specialItemsStr);
		gameUI.init();
		gameWorld.preInit();
		parseWorld(document);
		gameData.startGame(new Callback<Void>() {
			public void onSuccess(Void result) {
				end = false;
			}
			public void onFailure(Throwable cause) {}
		});
		worldLoaded = true;
	}

	/**
	 * Builds the scene from the level JSON: decorations first, then entities in file order, then
	 * the deferred rounded blocks, and finally the player entry through startLevel once every
	 * other entity exists.
	 */
	public void parseWorld(Json.Object document) {

		// set music track
		if (document.containsKey("track"))
			GameMusic.musicStart(document.getString("track"));
		if (document.containsKey("nexttrack"))
			changeTrack = true;
		else
			changeTrack = false;

		// set camera position
		Vec2 camera = new Vec2(0,0);
		// Without a camera key the world keeps its own camera position; this local Vec2 shadows
		// the camera field.
		if (document.containsKey("camera")) {
			Json.Object cameraJson = document.getObject("camera");
			camera.x = cameraJson.getNumber("x");
			camera.y = cameraJson.getNumber("y");
			gameWorld.setCamera(camera);
		}

		// set hint
		if (document.containsKey("hint")) 
			gameWorld.setHint(document.getString("hint"));

		// create background particles
		if (document.getBoolean("particles")) {
			// Particles appear only when the level's particles flag is true, 6 with low graphics
			// and otherwise 10.
			int particlesCount;

			if (PhysWorld.lowGraphics)
				particlesCount = 6;
			else
				particlesCount = 10;

			for (int i=0; i < particlesCount; i++) {
				Particle particle = new Particle(gameWorld, gameWorld.world, Resources.image("particle"));
				gameWorld.add(particle);
			}
		}

		// create clouds
		int clouds;
		// Clouds are always created, whatever the level file says, 2 with low graphics and
		// otherwise 3.
		if (PhysWorld.lowGraphics)
			clouds = 2;
		else
			clouds = 3;

		for (int i=0; i < clouds; i++) {
			Cloud cloud = new Cloud(gameWorld, gameWorld.world, Resources.image("cloud"));
			gameWorld.add(cloud);
		}

		List<Json.Object> neutralBlocks = new ArrayList<Json.Object>(0);
		List<Json.Object> friendlyBlocks = new ArrayList<Json.Object>(0);

		// create entities
		Json.Object playerJson = null;
		Json.Array jsonEntities = document.getArray("entities");
		for (int i=0; i < jsonEntities.length(); i++) {
			Json.Object jsonEntity = jsonEntities.getObject(i);
			// Types are matched case-insensitively; a player entry is only remembered here, and an
			// unmatched type falls back to a plain Entity.
			String type = jsonEntity.getString("type");

			Atom entity = null;

			if (Player.TYPE.equalsIgnoreCase(type))
				playerJson = jsonEntity;

			else if (StaticBlock.TYPE.equalsIgnoreCase(type)) 
				entity = new StaticBlock(gameWorld, gameWorld.world, jsonEntity);

			else if (DynamicBlock.TYPE.equalsIgnoreCase(type)) 
				entity = new DynamicBlock(gameWorld, gameWorld.world, jsonEntity);

			else if (RoundedBlock.TYPE.equalsIgnoreCase(type)) {
				// rounded blocks without a property are skipped
				if (jsonEntity.containsKey("property")) {
					// Any property other than neutral counts as friendly.
					if (jsonEntity.getString("property").equalsIgnoreCase("neutral")) {
						neutralBlocks.add(jsonEntity);
					} else {
						friendlyBlocks.add(jsonEntity);
					}
				}

			} else if (BackgroundBlock.TYPE.equalsIgnoreCase(type)) 
				entity = new BackgroundBlock(gameWorld, gameWorld.world, jsonEntity);

			else if (Cloud.TYPE.equalsIgnoreCase(type)) 
				; // clouds are created above

			else if (Blob.TYPE.equalsIgnoreCase(type)) 
				entity = new Blob(gameWorld, jsonEntity);

			else if (PinnedBlock.TYPE.equalsIgnoreCase(type))
				entity = new PinnedBlock(gameWorld, gameWorld.world, jsonEntity);

			else if (FinishBlock.TYPE.equalsIgnoreCase(type))
				entity = new FinishBlock(gameWorld, gameWorld.world, jsonEntity) {
				@Override
				public void finishEvent(boolean blob) {
					GameView.this.gameWorld.levelEnd(blob);
				}
			};

			else if (ActivatorBlock.TYPE.equalsIgnoreCase(type))
				entity = new ActivatorBlock(gameWorld, gameWorld.world, jsonEntity) {
				@Override
				public void activatorEvent() {
					GameView.this.gameWorld.activatorClicked();
				}
			};

			else if (CollectBlock.TYPE.equalsIgnoreCase(type)) {
				entity = new CollectBlock(gameWorld, gameWorld.world, jsonEntity) {
					@Override
					public void collectEvent() {
						GameView.this.gameData.starCollected();
					}
				};
				// Every collect block raises the star total while parsing, so the total is known
				// before any star is collected.
				gameData.addStar();
			}

			else if (SpecialBlock.TYPE.equalsIgnoreCase(type)) {
				// The level is marked as holding a special item even when that item was already
				// removed, in which case no block is created.
				gameData.containsSpecialItem(true);
				if (!gameData.isSpecialItemRemoved())
					entity = new SpecialBlock(gameWorld, gameWorld.world, jsonEntity) {
					@Override
					public void specialBlockEvent(String type) {
						GameView.this.gameData.itemCollected(type);
					}
				};
			}

			else if (HostileBlock.TYPE.equalsIgnoreCase(type))
				entity = new HostileBlock(gameWorld, gameWorld.world, jsonEntity); 

			else if (GravityBlock.TYPE.equalsIgnoreCase(type))
				entity = new GravityBlock(gameWorld, gameWorld.world, jsonEntity);

			else if (ImpulseBlock.TYPE.equalsIgnoreCase(type))
				entity = new ImpulseBlock(gameWorld, gameWorld.world, jsonEntity);

			else if (Balloon.TYPE.equalsIgnoreCase(type))
				entity = new Balloon(gameWorld, gameWorld.world, jsonEntity);

			else if (StaticInvisibleBlock.TYPE.equalsIgnoreCase(type)) 
				entity = new StaticInvisibleBlock(gameWorld, gameWorld.world, jsonEntity);

			else if (StaticWholeBlock.TYPE.equalsIgnoreCase(type)) 
				entity = new StaticWholeBlock(gameWorld, gameWorld.world, jsonEntity);

			else 
				entity = new Entity(gameWorld, jsonEntity);

			// entity stays null for the player, rounded blocks, cloud entries and a removed
			// special item.
			if (entity != null ) {
				gameWorld.add(entity);
			}
		}

		// create rounded blocks, neutral ones first
		for (Json.Object jsonEntity : neutralBlocks) {
			RoundedBlock block = new RoundedBlock(gameWorld, gameWorld.world, jsonEntity);
			gameWorld.add(block);
			gameWorld.registerRoundedBlock(block);
		}
		
		for (Json.Object jsonEntity : friendlyBlocks) {
			RoundedBlock block = new RoundedBlock(gameWorld, gameWorld.world, jsonEntity);
			gameWorld.add(block);
			gameWorld.registerRoundedBlock(block);
		}

		// playerJson is null when the file has no player entry, and that null is passed on.
		gameWorld.startLevel(playerJson, restarted);
	}

	public void paint(float alpha) {
		if (worldLoaded) {
			// paint world
			gameWorld.paint(alpha);
			// paint ui
			gameUI.paint(alpha);
		}
	}

	/**
	 * While paused the world gets pause() every frame instead of update, and the UI keeps updating
	 * either way.
	 */
	public void update(float delta) {
		if (worldLoaded) {
			// update world
			if (!pause) 
				gameWorld.update(delta);
			else
				gameWorld.pause();

			// update ui
			gameUI.update(delta);
		}
	}

	@Override
	public void shutdown() {
		// Detaching the pointer listener first stops input from reaching a world being torn down.
		// The loop keeps destroying the root's first child, so it ends only because destroy
		// removes each layer from root.
		PlayN.pointer().setListener(null);
		worldLoaded = false;
		GroupLayer root = PlayN.graphics().rootLayer();
		while (root.size() > 0) {
			root.get(0).destroy();
		}
		gameWorld.shutdown();
		
		Resources.clearData();
	}
	
	/**
	 * Each branch handles one menu or game choice. Restart and the level menu build new views for
	 * tupsu.activateView instead of resetting this one.
	 */
	public void userSelects(GameData.UserSelect value) {
		editorMode = false;
		if (value == GameData.UserSelect.EDITOR_MODE) {
			editorMode = true;
			pause = true;
			// allow user to move blocks freely
			gameWorld.itemDragStart();
		}
		else if (value ==  GameData.UserSelect.RESTART_LEVEL) {
			GameView newView = new GameView(tupsu, icons, userRopesCount);
			newView.setLevel(chapter, level, levelCount);
			newView.setRestarted(true);
			tupsu.activateView(newView);
		} 
		else if (value ==  GameData.UserSelect.NEXT_LEVEL) {
			// Levels run from 1 to levelCount, so from the last one, for example level 8 of 8,
			// activateView(null) is called instead.
			if (level < levelCount) {
				level++;
				if (changeTrack)
					GameMusic.musicFadeout();

				startNextLevel();
			} 
			else {
				tupsu.activateView(null);
			}
		} 
		else if (value ==  GameData.UserSelect.NEXT_CHAPTER) {
			if (changeTrack)
				GameMusic.musicFadeout();

			tupsu.activateChapter(chapter);
		} 
		else if (value ==  GameData.UserSelect.RESUME) {
			pause = false;
			camera = false;
			// Resume also leaves camera mode and restores the world shader from the 0.2 alpha that
			// CAMERA sets.
			gameWorld.shader.setAlpha(1.0f);
		} 
		else if (value ==  GameData.UserSelect.PAUSE) {
			pause = true;
		} 
		else if (value ==  GameData.UserSelect.CAMERA) {
			pause = true;
			camera = true;
			gameWorld.shader.setAlpha(0.2f);
		} 
		else if (value ==  GameData.UserSelect.LEVEL_MENU) {
			// setTransition receives the number of the level being left.
			LevelView levelView = new LevelView(tupsu, userRopesCount);
			levelView.setChapter(chapter);
			levelView.setTransition(level);
			tupsu.activateView(levelView);
		}
		else if (value == GameData.UserSelect.END) {
			tupsu.activateCreditsView();
		}
		else if (value == GameData.UserSelect.TWITTER) {
			// icons is indexed from 0 while level starts at 1, hence level - 1.
			tupsu.openTwitterUrl(icons.get(level - 1).levelObj.getString("name"));
		}
		else if (value == GameData.UserSelect.FACEBOOK) {
			tupsu.openFacebookUrl();
		}
		else if (value == GameData.UserSelect.LIKE) {
			tupsu.openLikeUrl();
		}
	}

	private void setRestarted(boolean restarted) {
		this.restarted = restarted;
	}

	/**
	 * Shuts this scene down, then loads the chapter's level-view document and its resources so the
	 * icon of the already incremented level can be shown before that level's GameView starts.
	 */
	public void startNextLevel() {
		shutdown();
		
		String levelName = "level-view-" + chapter + ".json";
		
		PlayN.assets().getText(levelName, new Callback<String>() {
			public void onSuccess(String resource) {
				levelViewDocumentLoaded(resource);
			}
			public void onFailure(Throwable cause) {
			}
		});

	}

	private void levelViewDocumentLoaded(String levelFile) {
		Json.Object document = PlayN.json().parse(levelFile);
		String resourceFile = document.getString("resources");

		new Resources(resourceFile) {
			@Override
			public void loaded() {
				showNextLevelIcon();
			}
		};
	}

	private void showNextLevelIcon() {
		final GroupLayer layer = PlayN.graphics().createGroupLayer();
		// Scaling the group by pxInPhysUnit lets the icon be placed in world units, here the
		// screen centre.
		layer.setScale(1.0f * PhysWorld.pxInPhysUnit);
		PlayN.graphics().rootLayer().add(layer);
		
		LevelIcon icon = icons.get(level - 1);
		icon.createIcon(gameWorld, false);
		final GroupLayer iconLayer = icon.getLayer();

		iconLayer.setTranslation(PhysWorld.width / 2.0f, PhysWorld.height / 2.0f);
		layer.add(iconLayer);
		
		EasingUtils easingUtils = new EasingUtils();
		// update sets the icon alpha to 1 - ease, so it fades out as ease rises; at the end a new
		// GameView for the level, not flagged as restarted, is activated and the overlay layer
		// destroyed.
		easingUtils.addTimeoutFunc(2.0f, 0.7f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
			@Override
			public void function() {
				GameView newView = new GameView(tupsu, icons, userRopesCount);
				newView.setLevel(chapter, level, levelCount);
				tupsu.activateView(newView);
				layer.destroy();
			}
			@Override
			public void update(float ease) {
				iconLayer.setAlpha(1.0f - ease);
			}
		});
	}
	
	public void setPause(boolean pause) {
		this.pause  = pause;
	}
}
