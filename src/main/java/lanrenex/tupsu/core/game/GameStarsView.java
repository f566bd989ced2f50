/*
 * Builds a badge that shows collected stars out of the total next to a star icon, and can pop it
 * in with an elastic scale animation. create first destroys any earlier badge, so repeated calls
 * replace it rather than stack copies, and popupAnimation only acts while a badge exists.
 */
package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Resources;

import playn.core.Canvas;
import playn.core.CanvasImage;
import playn.core.Font;
import playn.core.GroupLayer;
import playn.core.ImageLayer;
import playn.core.PlayN;
import playn.core.TextFormat;
import playn.core.TextLayout;
import playn.core.util.Callback;

/*
 * Number of collected stars view
 */
public class GameStarsView {
	private GameData gameData;
	/**
	 * The badge layer. It is null before create and after destroy.
	 */
	ImageLayer layer;
	
	public GameStarsView(GameData gameData) {
		this.gameData = gameData;
	}
	
	public void create(GroupLayer mainLayer) {
		destroy();
		
		//Filling text with variables
		Font font = PlayN.graphics().createFont(PhysWorld.fontFamily, Font.Style.BOLD, PhysWorld.fontMiddleSmall);
		TextLayout layout = PlayN.graphics().layoutText(""+gameData.starsCollected + "/" + gameData.starsCount, new TextFormat().withFont(font));
		
		// The icon is a square as tall as the text, so it lines up with the count.
		float scale = layout.height();
		float padding = 0.5f * PhysWorld.pxInPhysUnit;
		
		// Example: text 80x30 with padding 10 gives an image 20+30+80 = 130 wide and 20+30 = 50
		// tall.
		CanvasImage img = PlayN.graphics().createImage(padding * 2f + scale + layout.width(), padding * 2f + scale);
		Canvas canvas = img.canvas();
		
		layer = PlayN.graphics().createImageLayer(img);
		
		//Drawing star image
		canvas.drawImage(Resources.image("star"), padding, padding, scale, scale);
		
		// Centring the origin lets popupAnimation scale around the middle. The translation then
		// puts the layer's left and bottom edges on the screen's left and bottom edges.
		layer.setOrigin(layer.scaledWidth() / 2, layer.scaledHeight() / 2);
		layer.setTranslation(layer.scaledWidth() / 2, PlayN.graphics().height() - layer.scaledHeight() / 2);
		
		canvas.setFillColor(0xFFFFFFFF);
		// The text starts after the icon plus a second padding gap.
		canvas.fillText(layout, padding * 2f + scale, padding);
		
		mainLayer.add(layer);
	}
	public void destroy() {
		if(layer != null){
			layer.destroy();
			layer = null;
		}
	}
	public void popupAnimation(float duration, final Callback<Void> callback){
		// With no badge, nothing happens and the callback is never called.
		if(layer != null) {
			EasingUtils eUtils = new EasingUtils();
			eUtils.addTimeoutFunc(0f, duration, EasingUtils.EasingCurve.EASE_IN_ELASTIC, new EasingUtils.EasingFunction() {
				@Override
				public void update(float ease) {
					// Grows from 10% to full size as ease goes from 0 to 1.
					layer.setScale(0.1f+0.9f*ease);
				}
				@Override
				public void function() {
					// Ends at exactly full size, whatever the curve's last value was.
					layer.setScale(1f);
					if(callback != null) callback.onSuccess(null);
				}
			});
		}
	}
}
