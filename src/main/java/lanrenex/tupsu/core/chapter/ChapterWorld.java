/*
 * Runs a chapter-select screen: one egg per chapter sits in a JBox2D world, spaced along a
 * horizontal strip that a slider pages through, with a rope hanging from above. init builds the
 * physics world, the draw layers, the rope, the particles, the buttons, the ground and the slider.
 * setChaptersCount then places the eggs, and postInit attaches the layers to the root, so both
 * need init to have run first. Each update saves the camera, moves the slider, updates the atoms,
 * rope and particles, and steps physics. paint blends the saved and current camera into cx/cy,
 * which the render callbacks use. Clicking an egg pulls it toward the rope; if the rope catches an
 * unlocked egg, selectAnimation lifts the rope and calls the abstract select.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.BoxVertexLayer;
import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.SaturationShader;
import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.game.GameButton;
import lanrenex.tupsu.core.game.TileView;
import lanrenex.tupsu.core.game.entities.Atom;
import lanrenex.tupsu.core.game.entities.RoundedBlock;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.shapes.EdgeShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;

import playn.core.GroupLayer;
import playn.core.Image;
import playn.core.ImmediateLayer;
import playn.core.Json;
import playn.core.Pattern;
import playn.core.Platform;
import playn.core.PlayN;
import playn.core.Surface;
import playn.core.SurfaceLayer;

public abstract class ChapterWorld extends ViewWorld {
    private String fontFamily;
    /**
     * Draw lists by depth, filled by add() from each atom's layerIndex and painted in list order
     * in the foreground layer with the full camera offset.
     */
    private List<List<Atom>> layerObjArr;
    /**
     * Atoms with negative layerIndex, painted at half the camera offset so they scroll slower than
     * the foreground.
     */
    private List<Atom> backgroundObjArr;
    /**
     * Atoms with layerIndex 0, painted at the full camera offset in the background layer, below
     * the island layer.
     */
    private List<Atom> blobObjArr;
    private List<ChapterEgg> levels;
    /**
     * Slider index of the first egg; indices in [chapterOffset, chapterOffset + chapterCount) map
     * to levels entries 0 to chapterCount - 1.
     */
    private int chapterOffset;
    private int chapterCount;
    /**
     * Horizontal distance in physics units between neighbouring slider pages and eggs; init sets
     * it to half the physics width.
     */
    public float levelSpace;
    /**
     * Set when the rope has caught an unlocked egg; while it is true, pointer input is not passed
     * to the slider. Each click clears it.
     */
    private boolean levelSelected;
    private boolean creditsHidden;
    /**
     * Camera top-left at the start of the last update, used by paint for interpolation.
     */
    private Vec2 cameraPrev;
    private float bgHeight;
    private float bgWidth;
    private float bgScale;

    /**
     * Interpolated camera position in physics units, written by paint and read by the render
     * callbacks.
     */
    private float cx;
    private float cy;

    private float fontBig;
    private float fontMiddleSmall;
    private GroupLayer mainLayer;
    private GroupLayer islandLayer;
    public World world;
    private ChapterRope rope;
    private RopeParticles particles;
    private SurfaceLayer backgroundLayer;
    private Pattern backgroundPattern;

    private BoxVertexLayer box;
    private Image bgImage;
    private Vec2 ropePos;

    /**
     * Value passed to select(); setChaptersCount sets it to between 1 and 3.
     */
    private int userRopesCount;
    private SaturationShader shader;

    private ViewSlider slider;
    private TileView tileView;
    private GameButton soundButton;
    private GameButton hdButton;
    private ChapterData levelData;


    public ChapterWorld() {
        fontFamily = PlayN.platformType() != Platform.Type.IOS ? "Comic Sans MS" : "Chalkboard SE";
        layerObjArr = new ArrayList<>(0);
        backgroundObjArr = new ArrayList<>(0);
        blobObjArr = new ArrayList<>(0);
        levels = new ArrayList<>(0);
        chapterOffset = 0;
        chapterCount = 0;
        levelSpace = 0;
        levelSelected = false;
        creditsHidden = false;
        cameraPrev = new Vec2(0, 0);

        // The camera is one screen in size and the world is three screens wide.
        cameraRect = new Rectangle(0, 0, PhysWorld.width, PhysWorld.height);
        worldRect = new Rectangle(0, 0, PhysWorld.width * 3, PhysWorld.height);

        fontBig = 2 * PhysWorld.pxInPhysUnit;
        fontMiddleSmall = fontBig / 2;

        // add() only files atoms with layerIndex 1 to 4 here, into the list at that index; higher
        // indexes match no list.
        layerObjArr.add(new ArrayList<Atom>(0));
        layerObjArr.add(new ArrayList<Atom>(0));
        layerObjArr.add(new ArrayList<Atom>(0));
        layerObjArr.add(new ArrayList<Atom>(0));
        layerObjArr.add(new ArrayList<Atom>(0));

        mainLayer = PlayN.graphics().createGroupLayer();
        islandLayer = PlayN.graphics().createGroupLayer();

        tileView = new TileView(worldRect);
    }

    private void userViewClick(final int clickedIndex, float x, float y) {
        levelSelected = false;
        // Only indices that map to an egg can start a pull; any other click pages the slider
        // through viewClick.
        if (clickedIndex >= chapterOffset && clickedIndex < chapterCount + chapterOffset) {
            final int index = clickedIndex - chapterOffset;
            // Adding levelSpace * clickedIndex turns a screen x into a world x. With offset 0, egg
            // 0 sits at width/2, so a click at x = width/2 on page 0 hits it.
            if (levels.get(index).contact(levelSpace * clickedIndex + x, y)) {
                GameMusic.play("suck");
                particles.setVisible(true);
                levels.get(index).applyForce(true);
                EasingUtils easingUtils = new EasingUtils();
                // Over the ease, update moves the rope and scales the egg's force by progress (0
                // to 1); function then tidies up.
                easingUtils.addTimeoutFunc(0, 1, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
                    @Override
                    public void function() {
                        // Cleanup after the pull: the particles are hidden, the force is turned
                        // off and the rope end is freed. Then either the selection runs or the
                        // rope start goes back to its rest height.
                        particles.setVisible(false);
                        levels.get(index).applyForce(false);
                        rope.setEndStatic(false);
                        if (levelSelected) {
                            selectAnimation(index);
                        } else {
                            rope.setStartPos(ropePos.x, ropePos.y - cameraRect.h + 2);
                        }
                    }

                    @Override
                    public void update(float progress) {
                        // The rope start moves from ropePos.y - h + 2 to ropePos.y - h + 4, and
                        // the end from ropePos.y - 4 to ropePos.y - 2, so the rope lowers by two
                        // units.
                        rope.setStartPos(ropePos.x, ropePos.y - cameraRect.h + 2 + progress * 2);
                        rope.setEndPos(ropePos.x, ropePos.y - 4 + progress * 2);
                        levels.get(index).setForce(progress);

                        // Only an unlocked egg inside the rope is captured; it is hidden at once,
                        // and the check may succeed on several frames.
                        if (!levels.get(index).isLocked() && rope.contains(levels.get(index).getPosition())) {
                            levels.get(index).setVisible(false);
                            levelSelected = true;
                        }
                    }
                });
            } else {
                viewClick(clickedIndex, x, y);
            }
        } else {
            viewClick(clickedIndex, x, y);
        }
    }

    /**
     * Clicks in the left third page left, clicks in the right third page right, and clicks in the
     * middle third do nothing. With a width of 30, x = 5 pages left and x = 25 pages right.
     */
    private void viewClick(int index, float x, float y ) {
        if (x < PhysWorld.width / 3) {
            slider.easeCameraTo(index - 1, 1f);
        } else if (x > PhysWorld.width * 2 / 3) {
            slider.easeCameraTo(index + 1, 1f);
        }
    }

    @Override
    public void init() {
        // Gravity is 9 units per second squared toward positive y, which is down on screen.
        world = new World(new Vec2(0, 9));
        world.setAllowSleep(true); // sleep isolated bodies
        world.setWarmStarting(true);
        world.setAutoClearForces(true);

        // Background init
        bgImage = Resources.image("bg");

        // The background image is stretched to the camera rectangle, and its pattern is repeated
        // according to the camera's aspect ratio.
        final BoxVertexLayer bgLayer = new BoxVertexLayer(0, 0, bgImage.width(), bgImage.height());
        bgLayer.scale(cameraRect.w / bgImage.width(), cameraRect.h / bgImage.height());
        bgLayer.patternScale(cameraRect.w / cameraRect.h, 1f);
        bgLayer.setPattern(bgImage);

        // Paints the fixed background, then the background atoms with half the camera shift, then
        // the blobs with the full camera shift.
        final ImmediateLayer bgimmLayer = PlayN.graphics().createImmediateLayer(new ImmediateLayer.Renderer() {
            @Override
            public void render(Surface surface) {
                bgLayer.paint(surface);

                surface.save();
                surface.translate(-cx * 0.5f, -cy * 0.5f);
                for (Atom a : backgroundObjArr) {
                    a.paint(surface, 1f);
                }
                surface.restore();

                surface.save();
                surface.translate(-cx, -cy);
                for (Atom a : blobObjArr) {
                    a.paint(surface, 1f);
                }
                surface.restore();
            }
        });


        // Add background to main layer
        bgimmLayer.setScale(PhysWorld.pxInPhysUnit);
        // The order of these adds sets the drawing order: background, then the island tiles, then
        // the foreground layer added below.
        mainLayer.add(bgimmLayer);
        mainLayer.add(islandLayer);

        // The rope is painted in three passes, around the depth atoms and the particles, so its
        // parts can lie in front of or behind them.
        ImmediateLayer immLayer = PlayN.graphics().createImmediateLayer(new ImmediateLayer.Renderer() {
            @Override
            public void render(Surface surface) {
                rope.paint_1(surface);

                surface.save();
                surface.translate(-cx, -cy);
                for (List<Atom> objArr : layerObjArr) {
                    for (Atom a : objArr) {
                        a.paint(surface, 1f);
                    }
                }
                surface.restore();

                rope.paint_2(surface);
                particles.paint(surface, 1f);
                rope.paint_3(surface);
            }
        });

        immLayer.setScale(PhysWorld.pxInPhysUnit);
        this.mainLayer.add(immLayer);

        float physWidth = PhysWorld.width ;
        float physHeight = PhysWorld.height ;

        this.levelSpace = physWidth / 2;

        this.rope = new ChapterRope(this.world, cameraRect);
        // The rope start rests at ropePos.y - cameraRect.h + 2, above the top edge. With a height
        // of 20, ropePos.y is 10 and the start is at -8.
        this.ropePos = new Vec2(physWidth / 2, physHeight / 2);
        this.rope.setStartPos(this.ropePos.x, this.ropePos.y - cameraRect.h + 2);
        this.rope.init();

        particles = new RopeParticles(this, physWidth / 2, physHeight / 2, 3f, 4f);
        particles.setVisible(false);

        soundButton = new GameButton("sound", 3, false);

        if (GameMusic.isOff()) {
            soundButton.setActive(true);
        }

        this.mainLayer.add(soundButton.getLayer());

        // The HD button is shifted three units right, so its hit test in userClick subtracts 3
        // from x.
        if (PhysWorld.canUseHd) {
            hdButton = new GameButton("hd", 3, false);
            hdButton.setTranslation(3 * PhysWorld.pxInPhysUnit, 0);
            if (PhysWorld.lowGraphics) {
                hdButton.setActive(true);
            }
            this.mainLayer.add(hdButton.getLayer());
        }
        Body ground;
        BodyDef groundBodyDef = new BodyDef();
        ground = world.createBody(groundBodyDef);

        EdgeShape groundShape = new EdgeShape();
        // The ground edge lies at two-thirds of the height, where the eggs are placed, plus 20
        // pixels converted to physics units. It spans ten screen widths.
        groundShape.set(new Vec2(0, 2 * physHeight / 3 + (20f / PhysWorld.pxInPhysUnit)), new Vec2(10 * physWidth, 2 * physHeight / 3 + (20f / PhysWorld.pxInPhysUnit)));
        ground.createFixture(groundShape, 0.0f); // shape, density

        // The slider pages in steps of levelSpace. A click is routed to the sound button, then the
        // HD button, and otherwise to the egg or paging logic.
        slider = new ViewSlider(this.levelSpace, 1, cameraRect) {

            @Override
            public void userClick(int clickedIndex, float x, float y) {
                if (soundButton.contains(x, y)) {
                    GameMusic.toggle();
                    if (GameMusic.isOff()) {
                        soundButton.setActive(true);
                    } else {
                        soundButton.setActive(false);
                    }
                } else if (PhysWorld.canUseHd && hdButton.contains(x - 3, y)) {
                    // Stores the current lowGraphics value under "hd" in the "settings" item, then
                    // calls restart().
                    Json.Writer writer = PlayN.json().newWriter();
                    writer.object();
                    writer.value("hd", PhysWorld.lowGraphics);
                    writer.end();

                    PlayN.storage().setItem("settings", writer.write());
                    restart();
                } else {
                    userViewClick(clickedIndex, x, y);
                }
            }

            @Override
            public void cameraStopped(int currentIndex) {
                sliderStopped(currentIndex);
            }

            @Override
            public void cameraStart() {
            }
        };

    }

    public void onPointerStart(float x, float y) {
        if (!levelSelected) {
            slider.onPointerStart(x, y);
        }
    }

    /**
     * A pointer release is passed to the slider as onPointerEnd.
     */
    public void onPointerOver(float x, float y) {
        if (!levelSelected) {
            slider.onPointerEnd(x, y);
        }
    }

    public void onPointerDrag(float x, float y) {
        if (!levelSelected) {
            slider.onPointerDrag(x, y);
        }
    }

    /**
     * Called once the selection animation ends, with the egg's index in levels and userRopesCount.
     */
    public abstract void select(int index, int userRopes);

    private void selectAnimation(final int index) {
        EasingUtils easingUtils = new EasingUtils();
        // alreadyPlaying makes the sound play on the first update only. The rope start then rises
        // by one camera height as progress goes from 0 to 1, and function calls select.
        easingUtils.addTimeoutFunc(0.2f,  1, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
            private boolean alreadyPlaying = false;

            @Override
            public void function() {
                select(index, userRopesCount);
            }

            @Override
            public void update(float progress) {
                if (!alreadyPlaying) {
                    GameMusic.play("moveup");
                    alreadyPlaying = true;
                }
                rope.setStartPos(ropePos.x, ropePos.y - cameraRect.h + 2 - progress * cameraRect.h);
            }
        });
    }

    private void sliderStopped(int currentIndex) {
        // A stop outside the egg range shows the credits only when the index lies past
        // chapterOffset, which means past the last egg.
        if (currentIndex < chapterOffset || currentIndex >= chapterCount + chapterOffset) {
            if (currentIndex > chapterOffset) {
                showCredits();
            }
        } else {
            int index = currentIndex - chapterOffset;
            // Only the egg the camera stopped on is animated; every other egg gets animate(false).
            for (int i=0;i < levels.size(); i++) {
                levels.get(i).animate(i == index);
            }
            showLevelPopupLabel(index);
            hideCredits();
        }
    }

    private void showLevelPopupLabel(int currentIndex) {
        if (levelData != null) {
            ChapterData.ChapterInfo levelInfo = levelData.chapters.get(currentIndex);

        }
    }

    private void hideCredits() {


    }

    private void showCredits() {

    }

    @Override
    public void paint(float alpha) {

        // Blends the previous and current camera positions by alpha. cameraPrev is taken at the
        // start of update(), before the slider moves the camera.
        this.cx = cameraRect.x1 * alpha + cameraPrev.x * (1f - alpha);
        // Example: with alpha 0.25, a previous x of 10 and a current x of 14 give cx = 11.
        this.cy = cameraRect.y1 * alpha + cameraPrev.y * (1f - alpha);

        // The island layer works in pixels, so the camera offset is negated and scaled by
        // pxInPhysUnit.
        islandLayer.setTranslation(-cx * PhysWorld.pxInPhysUnit, -cy * PhysWorld.pxInPhysUnit);
    }

    @Override
    public void update(float delta) {
        // The snapshot has to come before slider.update moves the camera, or paint would have
        // nothing to interpolate from.
        cameraPrev = cameraRect.topLeft();
        slider.update(delta);

        for (Atom a : blobObjArr) {
            a.update(delta);
        }

        for (List<Atom> objArr : layerObjArr) {
            for (Atom a : objArr) {
                a.update(delta);
            }
        }

        this.rope.update(delta);
        Vec2 rpos = this.rope.getPosition();

        particles.setRotation(this.rope.getAngle());
        particles.setTranslation(rpos.x, rpos.y);
        particles.update(delta);

        // Two fixed steps of 0.033 s with 10 velocity and 8 position iterations run per update,
        // whatever delta is.
        world.step(0.033f, 10, 8);
        world.step(0.033f, 10, 8);
    }

    @Override
    public void shutdown() {
        world = null;
    }

    /**
     * Needs init to have run, because it uses islandLayer, mainLayer and the buttons that init
     * creates.
     */
    public void postInit() {
        tileView.registerMainLayer(islandLayer);
        PlayN.graphics().rootLayer().add(mainLayer);
        hideCredits();
        soundButton.popupAnimation(0, 1, null);

        if (PhysWorld.canUseHd) {
            hdButton.popupAnimation(0, 1, null);
        }
    }

    public Vec2 getCamera() {
        return cameraRect.topLeft();
    }

    public void setChaptersCount(int chapterCount, int pages, int offset) {
        this.chapterOffset = offset;
        this.slider.setMaxIndex(pages);

        this.levelData = new ChapterData(chapterCount);

        // The first egg sits at width/2 plus levelSpace * offset, at two-thirds of the height, and
        // each next egg is levelSpace further right.
        Vec2 levelPos = new Vec2(PhysWorld.width / 2, PhysWorld.height * 2 / 3);
        levelPos.x += levelSpace * offset;

        this.userRopesCount = 0;
        int count = 0;

        for (ChapterData.ChapterInfo chapterInfo : this.levelData.chapters) {
            ChapterEgg eggLevel = new ChapterEgg(this.world, levelPos.x, levelPos.y, chapterInfo);
            this.levels.add(eggLevel);
            add(eggLevel);
            levelPos.x += levelSpace;
            // chapterCount is added to, not reset, by each call.
            this.chapterCount++;
            // Counts finished chapters among the first three only.
            if (chapterInfo.finished && count < 3) {
                this.userRopesCount++;
            }
            count++;
        }

        // The count is capped at 2 and 1 is added. Zero finished gives 1, one finished gives 2,
        // and two or three finished give 3.
        this.userRopesCount = Math.min(2, this.userRopesCount) + 1;
    }

    @Override
    public void add(Atom obj) {
        // Positive depths go to layerObjArr and zero goes to blobObjArr; in both cases
        // RoundedBlock objects are skipped. Negative depths go to the background list, whatever
        // the type.
        int depth = obj.layerIndex;

        if (depth > 0) {
            if (!(obj instanceof RoundedBlock))
            if (depth < layerObjArr.size()) {
                layerObjArr.get(depth).add(obj);
            }
        } else if (depth == 0) {
            if (!(obj instanceof RoundedBlock))
                blobObjArr.add(obj);
        } else {
            backgroundObjArr.add(obj);
        }
    }

    public void setTransition(int initialTransition, int offset) {

        if (initialTransition >= 0) {
            // The egg index is converted to a slider index by adding offset, which is also passed
            // as the second argument. A negative initialTransition goes to page 0.
            int i = initialTransition + offset;
            slider.easeCameraTo(i, i * 1f);
            showLevelPopupLabel(i - offset);
        } else {
            slider.easeCameraTo(0, 1f);
            showLevelPopupLabel(0);
        }
    }

    public void setCredits(Atom entity) {
    }

    public void restart() {

    }

    @Override
    public void registerRoundedBlock(RoundedBlock roundedBlock) {
        // Rounded blocks are drawn through tileView on the island layer, not through the draw
        // lists.
        tileView.addRoundedBlock(roundedBlock, roundedBlock.rect);
    }
}
