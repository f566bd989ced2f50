/*
 * Runs the end-of-level reward sequence: a "Points" label with a running score, then one star
 * popping in per star gained, each adding gainedExp to the shown score, then a box dropping in
 * from the top when a level-up happened. The steps are chained by callbacks. create starts
 * popupStarsAnimation, which calls itself from each star's end callback until starsToShow reaches
 * zero, then runs levelUpAnimation, which finally calls the caller's callback. userExp and
 * starsToShow carry the state between steps, and create resets them.
 */
package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Resources;

import playn.core.Canvas;
import playn.core.CanvasImage;
import playn.core.Font;
import playn.core.GroupLayer;
import playn.core.Image;
import playn.core.ImageLayer;
import playn.core.PlayN;
import playn.core.TextFormat;
import playn.core.TextLayout;
import playn.core.util.Callback;

/*
 * Game success stars show subview with animations
 */
public class GameSuccessStarsView {
	/**
	 * Holds the star layers. Its origin is shifted as stars are added so the row stays centred.
	 */
	private GroupLayer starGroupLayer;
	
	/**
	 * Stars still to animate, counting down from starsGained to 0.
	 */
	private int starsToShow = 0;
	private GameData gameData;
	
	/**
	 * Score currently on screen, raised by gainedExp for each star.
	 */
	private int userExp;
	private TextFormat textFormat;

	public GameSuccessStarsView(GameData gameData) {
		this.gameData = gameData;
	}
	
	public void create(final GroupLayer mainLayer, final Callback<Void> callback) {
		starGroupLayer = PlayN.graphics().createGroupLayer();
		mainLayer.add(starGroupLayer);
		Font font = PlayN.graphics().createFont(PhysWorld.fontFamily, Font.Style.BOLD, PhysWorld.fontMiddle);
		textFormat = new TextFormat().withFont(font);
		
		//Points: %value%/%maxvalue%
		String points = "" + (gameData.userExp + gameData.gainedExp * gameData.starsGained) + "/" + gameData.currentNextLevelExp;
		TextLayout expLayout = PlayN.graphics().layoutText(points, textFormat);
		TextLayout layout = PlayN.graphics().layoutText("Points", textFormat);
		
		CanvasImage textImage = PlayN.graphics().createImage(layout.width(), layout.height());
		textImage.canvas().setFillColor(0xFFFFFFFF);
		textImage.canvas().fillText(layout, 0, 0);
		ImageLayer textLayer = PlayN.graphics().createImageLayer(textImage);
		// This origin centres the label and the score together on posx, with a gap of 0.3 label
		// widths between them.
		textLayer.setOrigin((layout.width()*1.3f + expLayout.width()) / 2f, layout.height()/2f);
		float posx = PlayN.graphics().width() / 2f;
		// Works out to half the screen height.
		float posy = (PlayN.graphics().height()/2f + 1.5f*PlayN.graphics().height() / 3f) / 2f;
		textLayer.setTranslation(posx, posy);
		
		mainLayer.add(textLayer);
		
		//User current exp
		final CanvasImage expImage = PlayN.graphics().createImage(expLayout.width(), expLayout.height());
		final Canvas expImageCanvas = expImage.canvas();
		expImageCanvas.setFillColor(0xFFFFFFFF);
		
		ImageLayer expLayer = PlayN.graphics().createImageLayer(expImage);
		expLayer.setOrigin(layout.width()/2f, layout.height()/2f);
		expLayer.setTranslation(layout.width() + posx - expLayout.width()/2f, posy);
		
		mainLayer.add(expLayer);
		
		
		//Show gained stars
		starsToShow = gameData.starsGained;
		userExp = gameData.userExp;
		
		TextLayout expPointsLayout = PlayN.graphics().layoutText("" + userExp + "/" + gameData.currentNextLevelExp, textFormat);
		expImageCanvas.clear();
		// Shows the starting score before any star has added to it.
		expImageCanvas.fillText(expPointsLayout, 0, 0);

		//Start popups
		popupStarsAnimation(expImageCanvas, new Callback<Void>() {
			@Override
			public void onSuccess(Void result) {
				levelUpAnimation(callback, mainLayer);
			}

			@Override
			public void onFailure(Throwable cause) {
			}
		});
	}

	//Popup stars animation
	private void popupStarsAnimation(final Canvas expImageCanvas, final Callback<Void> callback) {

		// Also ends at once when no stars were gained, going straight to the level-up step.
		if(starsToShow == 0) {
			callback.onSuccess(null);
		}
		else {
			// Index of this star, 0 for the first. It is taken before the count goes down.
			final int i = gameData.starsGained - starsToShow;
			userExp += gameData.gainedExp;
			
			starsToShow--;
			
			final Image image = Resources.image("level-star");
			// Scale that makes the star 3 physics units wide on screen.
			final float starScale = 3 * PhysWorld.pxInPhysUnit / image.width();
			
			final ImageLayer starLayer = PlayN.graphics().createImageLayer(image);
			starLayer.setWidth(image.width());
			starLayer.setHeight(image.height());
			starLayer.setOrigin(image.width() / 2, image.height() / 2);
			starLayer.setScale(starScale, starScale);
			//Animation start position
			float posx = starLayer.scaledWidth() * i;
			// Works out to a third of the screen height, above the score line.
			float posy = (PlayN.graphics().height()/2f + 0.5f*PlayN.graphics().height() / 3f) / 2f;
			starLayer.setTranslation(posx, posy);
			starLayer.setAlpha(0f);
			
			starGroupLayer.add(starLayer);
			
			// This origin centres stars 0..i on screen. Example: star width 60, screen 800, i 2
			// gives -340, so group x values 0, 60 and 120 land at 340, 400 and 460.
			final float viewShift = starLayer.scaledWidth()/2f * i - PlayN.graphics().width()/2f;
			final TextLayout expPointsLayout = PlayN.graphics().layoutText("" + userExp + "/" + gameData.currentNextLevelExp, textFormat);
			
			EasingUtils eUtils = new EasingUtils();
			float duration = 0.5f;
			
			eUtils.addTimeoutFunc(duration, duration, EasingUtils.EasingCurve.EASE_OUT_BOUNCE, new EasingUtils.EasingFunction() {
				boolean started = false;
				@Override
				public void update(float ease) {
					// Shrinks from twice normal size to normal size while fading in.
					starLayer.setScale((1-ease + 1) * starScale);
					
					starLayer.setAlpha(ease);
					
					// These side effects run only on the first tick: recentre the row, play the
					// sound, and redraw the score with this star's points.
					if(!started) {
						starGroupLayer.setOrigin(viewShift,0);
						started = true;
						GameMusic.play("wow", true);
					
						expImageCanvas.clear();
						expImageCanvas.fillText(expPointsLayout, 0, 0);
					}
				}
				@Override
				public void function() {
					// The next star is chained only after this one ends, so stars appear one at a
					// time.
					GameSuccessStarsView.this.popupStarsAnimation(expImageCanvas, callback);
				}
				
			});
		}
	}
	
	
	private void levelUpAnimation(final Callback<Void> callback, final GroupLayer mainLayer) {
		if(gameData.lvlUp) {
			showLvlUpAnimation(callback, mainLayer);
		}
		else {
			callback.onSuccess(null);
		}
	}
	private void showLvlUpAnimation(final Callback<Void> callback, final GroupLayer mainLayer) {
		final float posx = PlayN.graphics().width() / 2f;
		// Works out to 11/16 of the screen height.
		final float posy = (PlayN.graphics().height()/2f + 3.5f*PlayN.graphics().height() / 4f) / 2f;
		
		final Image image = Resources.image("new-box");
		// Scale that makes the box 8 physics units wide.
		final float starScale = 8 * PhysWorld.pxInPhysUnit / image.width();
		
		final ImageLayer newBoxLayer = PlayN.graphics().createImageLayer(image);
		newBoxLayer.setWidth(image.width());
		newBoxLayer.setHeight(image.height());
		newBoxLayer.setOrigin(image.width() / 2, image.height() / 2);
		newBoxLayer.setScale(starScale, starScale);
		//Animation start position
		newBoxLayer.setTranslation(posx, posy);
		
		mainLayer.add(newBoxLayer);
		
		EasingUtils eUtils = new EasingUtils();
		eUtils.addTimeoutFunc(0f, 0.5f, EasingUtils.EasingCurve.EASE_OUT_BOUNCE, new EasingUtils.EasingFunction() {
			
			@Override
			public void update(float ease) {
				// Drops from the top edge, y 0, down to posy with a bounce.
				newBoxLayer.setTranslation(posx, posy*ease);
			}
			
			@Override
			public void function() {
				callback.onSuccess(null);
			}
		});
		
	}
}
