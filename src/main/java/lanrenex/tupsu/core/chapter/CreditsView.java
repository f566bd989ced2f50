/*
 * Plays the closing sequence once credits-res.json has loaded. The first end image grows into
 * view, the second end image fades in over it, and a credits image is added below the screen and
 * scrolled up. The group then fades out and chapter 0 is activated. Each stage starts the next
 * from its ease's final callback, so the stages run in a fixed chain. shutdown destroys every root
 * layer and clears the loaded resource data.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.Tupsu;
import lanrenex.tupsu.core.View;

import playn.core.GroupLayer;
import playn.core.Image;
import playn.core.ImageLayer;
import playn.core.PlayN;

public class CreditsView extends View {

    private Tupsu tupsu;
    private GroupLayer mainLayer;

    private ImageLayer endIconLayer;
    private ImageLayer end2IconLayer;
    private ImageLayer creditsIconLayer;

    private float screenWidth;
    private float screenHeight;


    public CreditsView(Tupsu tupsu) {
        this.tupsu = tupsu;
    }

    @Override
    public void init() {
        screenWidth = PlayN.graphics().width() / PhysWorld.pxInPhysUnit;
        screenHeight = PlayN.graphics().height() / PhysWorld.pxInPhysUnit;

        mainLayer = PlayN.graphics().createGroupLayer();
        // A scale of 1/pxInPhysUnit and an origin of minus half the screen times pxInPhysUnit put
        // local (0, 0) at screen (W/2, H/2), so each child centred on its origin appears in the
        // middle of the screen.
        mainLayer.setOrigin(-PlayN.graphics().width() / 2f * PhysWorld.pxInPhysUnit, -PlayN.graphics().height() / 2f * PhysWorld.pxInPhysUnit);
        mainLayer.setScale(1 / PhysWorld.pxInPhysUnit);

        // Load resources
        String resourceFile = "credits-res.json";
        // The images are only available after loading finishes, so all later setup runs from the
        // loaded callback.
        new Resources(resourceFile) {
            @Override
            public void loaded() {
                resourcesLoaded();
            }
        };

    }

    protected void resourcesLoaded() {

        Image image = Resources.image("end1");

        endIconLayer = PlayN.graphics().createImageLayer(image);
        endIconLayer.setWidth(image.width());
        endIconLayer.setHeight(image.height());
        endIconLayer.setOrigin(image.width() / 2, image.height() / 2);
        mainLayer.add(endIconLayer);
        // The group is attached to the root only once the first image is in it.
        PlayN.graphics().rootLayer().add(mainLayer);

        EasingUtils easingUtils = new EasingUtils();
        // The image scale grows from 0 to 20 with progress. The final callback fixes it at 20,
        // plays the sound and starts the next frame.
        easingUtils.addTimeoutFunc(0,2, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
            @Override
            public void function() {
                endIconLayer.setScale(20);
                GameMusic.play("wow");
                showSecondFrame();
            }

            @Override
            public void update(float progress) {
                endIconLayer.setScale(20 * progress);
            }
        });
    }

    protected void showSecondFrame() {

        Image image = Resources.image("end2");

        end2IconLayer = PlayN.graphics().createImageLayer(image);
        end2IconLayer.setWidth(image.width());
        end2IconLayer.setHeight(image.height());
        end2IconLayer.setOrigin(image.width() / 2, image.height() / 2);
        end2IconLayer.setScale(20);
        // The second image starts fully transparent, at the same scale and centre as the first,
        // and is drawn above it.
        end2IconLayer.setAlpha(0);

        mainLayer.add(end2IconLayer);


        EasingUtils easingUtils = new EasingUtils();
        // The fade-in is scheduled half a unit after the fade-out, and the fade-out lasts half a
        // unit, so the two fades run one after the other.
        easingUtils.addTimeoutFunc(2, 0.5f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
            @Override
            public void function() {
                endIconLayer.setAlpha(0);
            }

            @Override
            public void update(float progress) {
                endIconLayer.setAlpha(1f - progress);
                PlayN.log().debug("" + progress);
            }
        });

        easingUtils.addTimeoutFunc(2.5f, 0.5f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
            @Override
            public void function() {
                end2IconLayer.setAlpha(1);
                // The credits frame starts only after the second image is fully shown.
                showCreditsFrame();
            }

            @Override
            public void update(float progress) {
                end2IconLayer.setAlpha(progress);
            }
        });
    }

    protected void showCreditsFrame() {

        Image image = Resources.image("credits");

        creditsIconLayer = PlayN.graphics().createImageLayer(image);
        creditsIconLayer.setWidth(image.width());
        creditsIconLayer.setHeight(image.height());
        creditsIconLayer.setOrigin(image.width() / 2, image.height() / 2);
        creditsIconLayer.setScale(20);

        // The translation is in local units, which the 1/pxInPhysUnit scale shrinks. The image
        // centre therefore ends up (screen height + image height) / 2 pixels below the screen
        // centre.
        float mHeight = PlayN.graphics().height() * PhysWorld.pxInPhysUnit;
        float iHeight = image.height() * PhysWorld.pxInPhysUnit;
        creditsIconLayer.setTranslation(0, (mHeight + iHeight)/2);
        mainLayer.add(creditsIconLayer);


        EasingUtils easingUtils = new EasingUtils();
        easingUtils.addTimeoutFunc(2, 7, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
            @Override
            public void function() {

            }

            @Override
            public void update(float progress) {
                // The whole group moves up by as much as one screen height in pixels, bringing the
                // credits image into view.
                mainLayer.setTranslation(0, -PlayN.graphics().height() * progress);
            }
        });

        // When the fade ends, the alpha is left at 0 and control passes to chapter 0.
        easingUtils.addTimeoutFunc(14, 1f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
            @Override
            public void function() {
                mainLayer.setAlpha(0);
                tupsu.activateChapter(0);
            }

            @Override
            public void update(float progress) {
                mainLayer.setAlpha(1f - progress);
            }
        });
    }

    @Override
    public void shutdown() {
        GroupLayer root = PlayN.graphics().rootLayer();

        // The loop relies on destroy() detaching each layer from the root, so the root's size
        // drops on every pass.
        while (root.size() > 0) {
            root.get(0).destroy();
        }

        Resources.clearData();
    }

    @Override
    public void update(float deltaTime) {

    }

    @Override
    public void paint(float alpha) {

    }
}
