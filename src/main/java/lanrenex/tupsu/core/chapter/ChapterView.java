/*
 * Builds and runs the chapter-selection screen. init starts an asynchronous chain: the layout JSON
 * is read, then the resource file it names is loaded, then parseWorld fills a ChapterWorld with
 * entities and _worldLoaded is set. Until that flag is true, pointer input, update and paint are
 * ignored, so nothing touches a half-built world. The anonymous ChapterWorld sends chapter picks
 * back to userSelects, which hands over to a LevelView or the bonus levels. shutdown reverses
 * this, clearing the flag before the world is released.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.Tupsu;
import lanrenex.tupsu.core.View;
import lanrenex.tupsu.core.game.entities.ActivatorBlock;
import lanrenex.tupsu.core.game.entities.Atom;
import lanrenex.tupsu.core.game.entities.Blob;
import lanrenex.tupsu.core.game.entities.Cloud;
import lanrenex.tupsu.core.game.entities.Entity;
import lanrenex.tupsu.core.game.entities.HostileBlock;
import lanrenex.tupsu.core.game.entities.Particle;
import lanrenex.tupsu.core.game.entities.RoundedBlock;
import lanrenex.tupsu.core.game.entities.StaticBlock;

import org.jbox2d.common.Vec2;

import playn.core.GroupLayer;
import playn.core.Json;
import playn.core.PlayN;
import playn.core.Pointer;
import playn.core.util.Callback;

public class ChapterView extends View {

	private Tupsu							_tupsu;
	private ChapterWorld			_chapterWorld;
	private boolean						_worldLoaded	= false;
	/**
	 * Chapter handed to the world at the end of parseWorld; -1 until setTransition is called,
	 * which must happen before parsing to take effect.
	 */
	private int								_transition		= -1;

	public ChapterView(Tupsu tupsu) {
		_tupsu = tupsu;
	}

	public boolean backButtonPressed() {
		_tupsu.exit();
		return true;
	}

	@Override
	public void init() {
		_chapterWorld = new ChapterWorld() {
			@Override
			public void select(int chapter, int userRopesCount) {
				userSelects(chapter, userRopesCount);
			}

			@Override
			public void restart() {
				_tupsu.restart();
			}
		};

		final String levelName = "chapter-view.json";
		// On failure nothing is done, so _worldLoaded stays false and the screen stays inert.
		PlayN.assets().getText(levelName, new Callback<String>() {
			public void onSuccess(String resource) {
				levelDocumentLoaded(resource);
			}

			public void onFailure(Throwable cause) {
			}
		});

		PlayN.pointer().setListener(new Pointer.Adapter() {
			@Override
			public void onPointerStart(Pointer.Event event) {
				// Pointer positions arrive in pixels and are divided by pxInPhysUnit to get
				// physics units; a pointer end is forwarded as onPointerOver.
				if (_worldLoaded) _chapterWorld.onPointerStart(event.x() / PhysWorld.pxInPhysUnit, event.y() / PhysWorld.pxInPhysUnit);
			}

			@Override
			public void onPointerEnd(Pointer.Event event) {
				if (_worldLoaded) _chapterWorld.onPointerOver(event.x() / PhysWorld.pxInPhysUnit, event.y() / PhysWorld.pxInPhysUnit);
			}

			@Override
			public void onPointerDrag(Pointer.Event event) {
				if (_worldLoaded) _chapterWorld.onPointerDrag(event.x() / PhysWorld.pxInPhysUnit, event.y() / PhysWorld.pxInPhysUnit);
			}
		});

	}

	private void levelDocumentLoaded(String levelFile) {
		final Json.Object document = PlayN.json().parse(levelFile);
		String resourceFile = document.getString("resources");
		// The level document is kept in the closure so parsing can wait until every resource has
		// loaded.
		new Resources(resourceFile) {
			@Override
			public void loaded() {
				resourceDocumentLoaded(document);
			}
		};
	}

	private void resourceDocumentLoaded(Json.Object document) {
		parseWorld(document);
		// postInit runs only after every entity has been added, and the flag is set last so input
		// and frames see a complete world.
		_chapterWorld.postInit();
		_worldLoaded = true;
	}
	
	public void parseWorld(Json.Object document) {
		_chapterWorld.init();

		if (document.containsKey("track"))
			GameMusic.musicStart(document.getString("track"));

		if (document.getBoolean("particles")) {
			int particlesCount;
			// Low-graphics mode uses 6 particles instead of 10.
			if (PhysWorld.lowGraphics)
				particlesCount = 6;
			else
				particlesCount = 10;

			for (int i = 0; i < particlesCount; i++) {
				Particle particle = new Particle(_chapterWorld, _chapterWorld.world, Resources.image("particle"));
				_chapterWorld.add(particle);
			}
		}

		for (int i = 0; i < 2; i++) {
			Cloud cloud = new Cloud(_chapterWorld, _chapterWorld.world, Resources.image("cloud"));
			_chapterWorld.add(cloud);
		}

		Vec2 newOffset = new Vec2(PhysWorld.width / 2.0f, PhysWorld.height * 2.0f / 3.0f);

		Json.Array jsonChapters = document.getArray("chapters");
		int chapterCount = 0;
		int chapterOffset = 0;
		for (int j = 0; j < jsonChapters.length(); j++) {
			Json.Object chapterObj = jsonChapters.getObject(j);

			if (chapterObj.containsKey("chapter"))
				chapterCount++;
			else {
				// Entries before the first chapter shift the chapter index.
				if (chapterCount == 0)
					chapterOffset++;
			}

			// Origin for this entry's entities; it stays (0,0) until an ActivatorBlock appears, so
			// entities before one keep their own coordinates as offsets.
			Vec2 offset = new Vec2(0.0f, 0.0f);
			Json.Array jsonEntities = chapterObj.getArray("entities");
			for (int i = 0; i < jsonEntities.length(); i++) {
				Json.Object jsonEntity = jsonEntities.getObject(i);

				String type = jsonEntity.getString("type");
				Atom entity = null;
				if (ActivatorBlock.TYPE.equalsIgnoreCase(type)) {
					// The activator only sets the origin and is not added; entity stays null.
					offset = getOffset(jsonEntity);
				} else if (StaticBlock.TYPE.equalsIgnoreCase(type)) {
					setToCenter(jsonEntity, offset, newOffset);
					entity = new StaticBlock(_chapterWorld, _chapterWorld.world, jsonEntity);
				} else if (RoundedBlock.TYPE.equalsIgnoreCase(type)) {
					setToCenter(jsonEntity, offset, newOffset);
					entity = new RoundedBlock(_chapterWorld, _chapterWorld.world, jsonEntity);
					_chapterWorld.registerRoundedBlock((RoundedBlock) entity);
				} else if (HostileBlock.TYPE.equalsIgnoreCase(type)) {
					setToCenter(jsonEntity, offset, newOffset);
					entity = new HostileBlock(_chapterWorld, _chapterWorld.world, jsonEntity);
				} else if (Blob.TYPE.equalsIgnoreCase(type)) {
					setToCenter(jsonEntity, offset, newOffset);
					entity = new Blob(_chapterWorld, jsonEntity);
				} else if (ChapterTitle.TYPE.equalsIgnoreCase(type)) {
					setToCenter(jsonEntity, offset, newOffset);
					entity = new ChapterTitle(_chapterWorld, jsonEntity);
				} else {
					setToCenter(jsonEntity, offset, newOffset);
					entity = new Entity(_chapterWorld, jsonEntity);
				}

				if (entity != null)
					_chapterWorld.add(entity);
			}
			// Each entry, chapter or not, is placed one levelSpace further right, so entries sit
			// side by side.
			newOffset.addLocal(_chapterWorld.levelSpace, 0.0f);
		}

		_tupsu.setChapterCount(chapterCount);
		// Passes the real chapter count, the total number of entries and the count of leading
		// non-chapter entries.
		_chapterWorld.setChaptersCount(chapterCount, jsonChapters.length(), chapterOffset);
		_chapterWorld.setTransition(_transition, chapterOffset);
	}

	/**
	 * Rewrites the entity's x/y in place: its position minus the entry origin plus the slot
	 * centre, with y lowered by 0.3. Example: origin (10,5), entity at (12,5), slot (8,6) gives
	 * x=10, y=6.3.
	 */
	private void setToCenter(Json.Object json, Vec2 offset, Vec2 newOffset) {
		Vec2 pos = getOffset(json);
		pos.subLocal(offset);
		pos.addLocal(newOffset);
		json.put("x", pos.x);
		json.put("y", pos.y + 0.3f);
	}

	/**
	 * A missing x or y counts as 0.
	 */
	private Vec2 getOffset(Json.Object json) {
		Vec2 v = new Vec2(0.0f, 0.0f);
		if (json.containsKey("x"))
			v.x = json.getNumber("x");
		if (json.containsKey("y"))
			v.y = json.getNumber("y");
		return v;
	}

	@Override
	public void paint(float alpha) {
		if (_worldLoaded)
			_chapterWorld.paint(alpha);
	}

	@Override
	public void update(float delta) {
		if (_worldLoaded)
			_chapterWorld.update(delta);
	}

	@Override
	public void shutdown() {
		// Cleared first so pointer, update and paint stop using the world before it is set to
		// null.
		_worldLoaded = false;
		_chapterWorld.shutdown();
		_chapterWorld = null;

		PlayN.pointer().setListener(null);

		GroupLayer root = PlayN.graphics().rootLayer();
	  // Each pass destroys the first remaining child until the root has none.
	  while (root.size() > 0)
	    root.get(0).destroy();
	  root.clear();

	  Resources.clearData();
	}

	public void userSelects(int chapter, int userRopesCount) {
		// Chapters arrive zero-based; the fourth one (index 3) opens the bonus levels, and any
		// other starts a LevelView on the one-based chapter with the user's rope count.
		if (chapter + 1 == 4)
			_tupsu.openBonusLevels();
		else {
			LevelView levelView = new LevelView(_tupsu, userRopesCount);
			levelView.setChapter(chapter + 1);
			_tupsu.activateView(levelView);
		}
	}

	public void setTransition(int chapter) {
		_transition = chapter;
	}

}
