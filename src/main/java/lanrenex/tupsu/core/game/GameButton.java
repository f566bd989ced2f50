package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Resources;

import playn.core.GroupLayer;
import playn.core.Image;
import playn.core.ImageLayer;
import playn.core.PlayN;
import playn.core.Pointer;
import playn.core.util.Callback;

/**
 * Button made of two stacked image layers: a base image, and a highlight image loaded from the
 * same path plus "h" that is faded in over it.
 */
public class GameButton {
	
	private GroupLayer layer = PlayN.graphics().createGroupLayer();
	
	private ImageLayer buttonLayer;
	private ImageLayer buttonActiveLayer;
	
	/**
	 * Empty on purpose; subclasses override this to react to a completed press.
	 */
	public void click() {}
	
	/**
	 * Creates new GameButton.
	 * @param res Resource path
	 * @param size width of button in physics unit
	 * @param center If the center of the image should be set to ImageLayer coordinates
	 */
	public GameButton(String res, final float size, boolean center) {
		buttonLayer = createImageLayer(Resources.image(res), size, center);
		// The highlight starts fully transparent so only the base image shows until setActive or
		// clickAnimation raises its alpha.
		buttonActiveLayer = createImageLayer(Resources.image(res+"h"), size, center);
		buttonActiveLayer.setAlpha(0f);
		
		layer.add(buttonLayer);
		// Added after the base layer so the highlight draws on top of it.
		layer.add(buttonActiveLayer);
		
		
		// Implement simple click event
		buttonLayer.addListener(new Pointer.Listener() {
			private boolean pointerStart = false;
			@Override
			public void onPointerStart(Pointer.Event event) { pointerStart = true; }
			@Override
			public void onPointerEnd(Pointer.Event event) {
				if (pointerStart) {
					click();
					pointerStart = false;	
				}
			}
			@Override
			public void onPointerDrag(Pointer.Event event) {}
			@Override
			public void onPointerCancel(Pointer.Event event) {}
		});
	}
	
	/**
	 * Create ImageLayer from Image
	 * @param image Image to convert
	 * @param size The width of the image in physics unit
	 * @param center If the middle of the image should be the origin of ImageLayer 
	 * @return Converted ImageLayer
	 */
	private ImageLayer createImageLayer(Image image, float size, boolean center) {
		ImageLayer imageLayer = PlayN.graphics().createImageLayer(image);
		if (center)
			// Set origin to center of image
			imageLayer.setOrigin(image.width()/2,image.height()/2);
		
		// Scale image to correct size
		imageLayer.setScale((PhysWorld.pxInPhysUnit * size) / image.width());
		
		return imageLayer;
	}
	
	public GroupLayer getLayer() {
		return layer;
	}
	
	/**
	 * Detects if given position is inside button
	 * @param px x position in PhysicsWorld units
	 * @param py y position in PhysicsWorld units
	 * @return True if button contains given coordinates
	 */
	public boolean contains(float px, float py) {
		// The test runs from 0 to the scaled size, ignoring translation and any centred origin, so
		// px and py must be relative to the button's top-left corner. Points exactly on an edge
		// count as outside.
		float w = buttonLayer.scaledWidth() / PhysWorld.pxInPhysUnit;
        float h = buttonLayer.scaledHeight() / PhysWorld.pxInPhysUnit;
        return (px > 0 && px < w && py > 0 && py < h);
	}
	
	/**
	 * Plays button click animation. Scales button and sets hover interface on
	 * @param duration Animation time in seconds
	 */
	public void clickAnimation(float duration) {
		// destroy() nulls layer, so animations started afterwards do nothing.
		if (layer != null) {
			EasingUtils easingUtils = new EasingUtils();
			easingUtils.addTimeoutFunc(0f, duration, EasingUtils.EasingCurve.EASE_IN_ELASTIC, new EasingUtils.EasingFunction() {
				@Override
				public void function() {}
				@Override
				public void update(float ease) {
					// Scale swings around 1: ease 0 gives 0.9, 0.5 gives 1.0 and 1 gives 1.1. The
					// highlight alpha follows ease.
					if (layer != null) layer.setScale(1f + 0.2f*(ease-0.5f));
					buttonActiveLayer.setAlpha(ease);
				}
			});
		}
	}
	
	/**
	 * Plays button click animation. Scales button without hover interface
	 * @param duration Animation time in seconds
	 */
	public void clickAnimation2(float duration) {
		if (layer != null) {
			EasingUtils easingUtils = new EasingUtils();
			easingUtils.addTimeoutFunc(0f, duration, EasingUtils.EasingCurve.EASE_IN_ELASTIC, new EasingUtils.EasingFunction() {
				@Override
				public void function() {}
				@Override
				public void update(float ease) {
					if (layer != null) layer.setScale(1f + 0.2f*(ease-0.5f));
				}
			});
		}
	}
	
	/**
	 * Plays popup animation. Animates ImageLayer scale
	 * @param delay Delay before effect starts
	 * @param duration Animation time in seconds
	 */
	public void popupAnimation(float delay, float duration, final Callback<Void> callback) {
		if (layer != null) {
			EasingUtils easingUtils = new EasingUtils();
			easingUtils.addTimeoutFunc(delay, duration, EasingUtils.EasingCurve.EASE_IN_ELASTIC, new EasingUtils.EasingFunction() {
				@Override
				public void function() {
					if (layer != null) layer.setScale(1f);
					if (callback != null)
						callback.onSuccess(null);
				}
				@Override
				public void update(float ease) {
					if (layer != null) layer.setScale(0.1f + 0.9f*ease);
				}
			});
		}
	}
	
	public void setVisible(boolean enable) {
		layer.setVisible(enable);
	}
	
	public void setActive(boolean enable) {
		if (enable)
			buttonActiveLayer.setAlpha(1f);
		else
			buttonActiveLayer.setAlpha(0f);
	}
	
	public void setInteractive(boolean enable) {
		buttonLayer.setInteractive(enable);
	}
	
	public void setTranslation(float x, float y) {
		layer.setTranslation(x, y);
	}

	/**
	 * After this, layer is null, so only the animation methods remain callable, and animations
	 * still running leave the layer alone. setVisible, setTranslation and getLayer must not be used.
	 */
	public void destroy() {
		layer.destroy();
		layer = null;
	}
}
