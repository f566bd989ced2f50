/*
 * Builds and drives the in-level overlay: a pause button, a camera button, the inventory, a star
 * counter and a drapes curtain. The curtain's open and close animations frame the pause, success
 * and failure screens. Player choices reach GameData through select calls, and the menu-button and
 * failure-path choices are delayed half a second by a timer. init must run before showUIElements
 * or any action, because the buttons are created there. initializeDrapes attaches mainLayer to the
 * root layer, and paint and update pass frame ticks on to the drapes.
 */
package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.GameMusic;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.TimerUtils;
import lanrenex.tupsu.core.Tupsu;

import playn.core.CanvasImage;
import playn.core.Font;
import playn.core.GroupLayer;
import playn.core.ImageLayer;
import playn.core.Layer;
import playn.core.PlayN;
import playn.core.TextFormat;
import playn.core.TextLayout;
import playn.core.util.Callback;

public class GameUINew {
	
	private GameButton cameraButton;
	private GameButton pauseButton;
	private GameData gameData;
	private GroupLayer mainLayer;
	private GameUIDrapes drapes;
	private GameStarsView gameStarsView;
	private GameInventory gameInventory;
	private GameSuccessStarsView gameSuccessStarsView;
	
	/**
	 * The group layer is created here but stays detached until initializeDrapes. The drapes'
	 * resume hook calls resumeAction with no follow-up callback.
	 */
	public GameUINew(GameData gameData){
		this.gameData = gameData;
		this.mainLayer = PlayN.graphics().createGroupLayer();
		this.drapes = new GameUIDrapes() {
			@Override
			public void resumeClick() {
				resumeAction(null);
			}
		};
		this.gameStarsView = new GameStarsView(gameData);
		this.gameInventory = new GameInventory(gameData);
		this.gameSuccessStarsView = new GameSuccessStarsView(gameData);
	}
	
	/**
	 * Both buttons start hidden and non-interactive; showUIElements later pops them up and enables
	 * them.
	 */
	public void init(){
		//init pause button
		pauseButton = new GameButton("pause", 3, false) {
			@Override
			public void click() {
				pauseAction(null);
			}
		};
		pauseButton.setInteractive(false);
		pauseButton.setVisible(false);
		mainLayer.add(pauseButton.getLayer());
		
		//init camera button
		cameraButton = new GameButton("camera", 3, false) {			
			// Per-button toggle state. It starts false, so the first click enters camera mode, and
			// it flips only after the matching action has run.
			private boolean camera = false;
			@Override
			public void click() {
				if (!camera){
					cameraAction();
					cameraButton.setActive(true);
				} else {
					resumeCameraAction();
					cameraButton.setActive(false);
				}
				camera = !camera;
			}
		};
		cameraButton.setInteractive(false);
		cameraButton.setVisible(false);
		// Places the camera button three physics units to the right of the pause button.
		// cameraAction moves it to the origin while pause is hidden, and resumeCameraAction moves
		// it back.
		cameraButton.setTranslation(PhysWorld.pxInPhysUnit*3, 0);
		mainLayer.add(cameraButton.getLayer());
		
		drapes.create(true, mainLayer);
	}
	
	/**
	 * Hides pause and the inventory and slides the camera button into the pause slot.
	 * resumeCameraAction reverses each step and also calls fixCamera.
	 */
	protected void cameraAction(){
		pauseButton.setInteractive(false);
		pauseButton.setVisible(false);
		cameraButton.setTranslation(0, 0);
		gameData.select(GameData.UserSelect.CAMERA);
		GameMusic.play("click");
		gameInventory.setVisible(false);
	}
	
	protected void resumeCameraAction(){
		pauseButton.setInteractive(true);
		pauseButton.setVisible(true);
		cameraButton.setTranslation(PhysWorld.pxInPhysUnit * 3, 0);
		gameData.select(GameData.UserSelect.RESUME);
		GameMusic.play("click");
		gameInventory.setVisible(true);
		gameData.fixCamera();
	}
	
	/**
	 * Both buttons are disabled before the curtain closes, so no second click can land during the
	 * animation. The callback fires only after the curtain has closed and the menu buttons are
	 * added.
	 */
	public void pauseAction(Callback<Void> closeAnimationCallback){
		pauseButton.setInteractive(false);
		cameraButton.setInteractive(false);
		gameData.select(GameData.UserSelect.PAUSE);
		GameMusic.play("click");
		showPauseView(closeAnimationCallback);
		gameInventory.setVisible(false);
	}
	
	/**
	 * Buttons, inventory and the RESUME selection change only once the drapes' open animation
	 * reports success; a failure leaves the overlay paused.
	 */
	public void resumeAction(final Callback<Void> showGUICallback){
		drapes.openAnimation(new Callback<Void>() {
			@Override
			public void onSuccess(Void result) {
				pauseButton.setInteractive(true);
				cameraButton.setInteractive(true);
				gameInventory.setVisible(true);
				gameData.select(GameData.UserSelect.RESUME);
				if (null != showGUICallback) showGUICallback.onSuccess(null);
			}
			@Override
			public void onFailure(Throwable cause) {
				
			}
		});
	}
	
	public void initializeDrapes(Callback<Void> openAnimationEndCallback){
		PlayN.graphics().rootLayer().add(mainLayer);
		drapes.openAnimation(openAnimationEndCallback);
	}
	
	/**
	 * Each button becomes interactive only when its popup animation completes, although it is made
	 * visible right after the animation starts. The inventory and star view are built on every
	 * call.
	 */
	public void showUIElements(){
		pauseButton.popupAnimation(0, 0.5f, new Callback<Void>() {
			public void onSuccess(Void result) {
				pauseButton.setInteractive(true);
			}
			public void onFailure(Throwable cause) {
			}
		});
		pauseButton.setVisible(true);
		cameraButton.popupAnimation(0, 0.5f, new Callback<Void>() {
			public void onSuccess(Void result) {cameraButton.setInteractive(true);}
			public void onFailure(Throwable cause) {}
		});
		cameraButton.setVisible(true);
		createInventory();
		updateStarCountView();
	}
	
	public void createInventory(){
		gameInventory.create(mainLayer);
	}
	
	public void updateStarCountView(){
		gameStarsView.create(mainLayer);
		gameStarsView.popupAnimation(0.5f, null);
	}
	
	/**
	 * Success closes the curtain with closeAnimationStart and then shows the success view. Failure
	 * uses closeAnimationEnd and then selects RESTART_LEVEL after the half-second timeout.
	 */
	public void finishView(final int level, boolean success){
		gameInventory.setVisible(false);
		pauseButton.setInteractive(false);
		cameraButton.setInteractive(false);
		
		if (success){
			drapes.create(false, mainLayer);
			drapes.closeAnimationStart(false, new Callback<Void>() {
				@Override
				public void onSuccess(Void result) {
					showSuccessView();
				}
				@Override
				public void onFailure(Throwable cause) {}
			});
		} else {
			drapes.create(false, mainLayer);
			drapes.closeAnimationEnd(new Callback<Void>() {
				@Override
				public void onSuccess(Void result) {
					timeoutSelection(GameData.UserSelect.RESTART_LEVEL);
				}
				@Override
				public void onFailure(Throwable cause) {}
			});
		}
	}
	
	private void showSuccessView(){
		GroupLayer successLayer =  PlayN.graphics().createGroupLayer();
		PlayN.graphics().rootLayer().add(successLayer);
		addLabel(1, 3, "Level cleared", mainLayer, PhysWorld.fontBig);
		// Share and menu buttons appear only after the star animation reports success.
		gameSuccessStarsView.create(mainLayer, new Callback<Void>() {
			@Override
			public void onSuccess(Void result) {
				// A worked share row: with pxInPhysUnit 50 and width 800, the base is (800-300)/2
				// = 250. Three buttons with xTotal 2 then sit at x = 250, 400 and 550, and the
				// two-button branch uses xTotal 1 to give 250 and 550.
				if (gameData.chapter > 1 && !Tupsu.SAMSUNG){
					addShareButton(0, 2, 3, 3, "facebook", mainLayer, GameData.UserSelect.FACEBOOK);
					addShareButton(1, 2, 3, 3, "like", mainLayer, GameData.UserSelect.LIKE);
					addShareButton(2, 2, 3, 3, "twitter", mainLayer, GameData.UserSelect.TWITTER);
				} else {
					addShareButton(0, 1, 3, 3, "facebook", mainLayer, GameData.UserSelect.FACEBOOK);
					addShareButton(1, 1, 3, 3, "twitter", mainLayer, GameData.UserSelect.TWITTER);
				}
				int buttonCount = 3;
				addButtonToDrapes(0, buttonCount, "levels", GameData.UserSelect.LEVEL_MENU);
				addButtonToDrapes(1, buttonCount, "restart", GameData.UserSelect.RESTART_LEVEL);
				// The third button depends on progress. It is "next" within a chapter, "world"
				// after the last level of chapters below 3, and END otherwise. Chapter 4 gets no
				// third button.
				if (gameData.level < gameData.levelCount){
					addButtonToDrapes(2, buttonCount, "next", GameData.UserSelect.NEXT_LEVEL);
				} else {
					if (gameData.chapter < 3){
						addButtonToDrapes(2, buttonCount, "world", GameData.UserSelect.NEXT_CHAPTER);
					} else if (gameData.chapter == 4) {
					} else {
						addButtonToDrapes(2, buttonCount, "next", GameData.UserSelect.END);
					}
				}
				likeMePopup();
			}
			@Override
			public void onFailure(Throwable cause) {}
		});
	}
	
	public void likeMePopup(){
	}
	
	private void showPauseView(final Callback<Void> showDrapesEndCallback){
		drapes.create(false, mainLayer);
		drapes.closeAnimationStart(true, new Callback<Void>() {
			@Override
			public void onSuccess(Void result) {
				addButtonToDrapes(0, 3, "levels", GameData.UserSelect.LEVEL_MENU);
				addButtonToDrapes(1, 3, "restart", GameData.UserSelect.RESTART_LEVEL);
				if (null != showDrapesEndCallback) showDrapesEndCallback.onSuccess(null);
			}
			@Override
			public void onFailure(Throwable cause) {}
		});
		addTitleToDrapes();
	}
	
	/**
	 * A new TimerUtils is made on each call, and the selection runs 0.5 time units later, which
	 * lets click animations play first.
	 */
	private void timeoutSelection(final GameData.UserSelect value){
		TimerUtils timerUtils = new TimerUtils();
		timerUtils.addTimeoutFunc(0.5f, new TimerUtils.TimerFunction() {
			@Override
			public void function() {
				gameData.select(value);
			} 
		});
	}
	
	/**
	 * The title reads "Level chapter-level", or "Bonus level" in chapter 4. It is centred at a
	 * quarter of the width and 3/8 of the height on the top drape.
	 */
	private void addTitleToDrapes(){
		Font font = PlayN.graphics().createFont(PhysWorld.fontFamily, Font.Style.BOLD, PhysWorld.fontBig);
		String text = "Level " + gameData.chapter + "-" + gameData.level;
		if (gameData.chapter == 4){
			text = "Bonus " + gameData.level;
		}
		TextLayout layout = PlayN.graphics().layoutText(text, new TextFormat().withFont(font));
		Layer layerTitle = createTextLayer(layout, 0xFFFFFFFF, true);
		layerTitle.setTranslation(PlayN.graphics().width() / 4f, PlayN.graphics().height() / 4f + PlayN.graphics().height() / 8f);
		drapes.getTopLayer().add(layerTitle);
	}
	
	/**
	 * Centres the button in column index of buttonCount equal columns. For width 900 and 3
	 * columns, index 1 gives 300 + 150 = 450. The y value of height/8 is relative to the bottom
	 * drape layer.
	 */
	private void addButtonToDrapes(int index, int buttonCount, String text, final GameData.UserSelect value){
		GameButton button = new GameButton(text , 6, true) {
			@Override
			public void click() {
				// The button disables itself at once, so repeated taps cannot queue several
				// selections during the delay.
				setInteractive(false);
				clickAnimation(0.3f);
				GameMusic.play("click");
				timeoutSelection(value);
			}
		};
		button.setTranslation(PlayN.graphics().width() / buttonCount * index +
				PlayN.graphics().width() / (2f*buttonCount), PlayN.graphics().height() / 8f);
		drapes.getBottomLayer().add(button.getLayer());
		button.popupAnimation(0, 0.5f, null);
	}
	
	/**
	 * Horizontally centred. Rows split the height into 6*buttonCount bands, so index 1 of 3 sits
	 * at height*1.5/18, which is height/12.
	 */
	private void addLabel(int index, int buttonCount, String text, GroupLayer groupLayer, float fontSize){
		Font font = PlayN.graphics().createFont(PhysWorld.fontFamily, Font.Style.BOLD, fontSize);
		TextLayout layout = PlayN.graphics().layoutText(text, new TextFormat().withFont(font));
		CanvasImage textImage = PlayN.graphics().createImage(layout.width(), layout.height());
		textImage.canvas().setFillColor(0xFFFFFFFF);
		textImage.canvas().fillText(layout, 0, 0);
		ImageLayer textLayer = PlayN.graphics().createImageLayer(textImage);
		textLayer.setOrigin(layout.width() / 2, layout.height() / 2);
		textLayer.setTranslation(PlayN.graphics().width() / 2f, 
				PlayN.graphics().height() * (index + 0.5f) / (6 * buttonCount));
		groupLayer.add(textLayer);
	}
	
	/**
	 * Unlike the drape buttons, the selection is sent immediately with no timeout. The button
	 * stays active and disabled afterwards.
	 */
	private void addShareButton(int xInd, int xTotal, int yInd, int yTotal, String text, GroupLayer groupLayer, final GameData.UserSelect id){
		GameButton button = new GameButton(text, 2, true) {
			
			@Override
			public void click() {
				setInteractive(false);
				GameMusic.play("click");
				setActive(true);
				gameData.select(id);
			}
		};
		// xInd spreads the buttons across a strip six physics units wide, centred on screen. yInd
		// picks one of yTotal*6 vertical bands.
		button.setTranslation(
				xInd * (PhysWorld.pxInPhysUnit * 6 / xTotal) + (PlayN.graphics().width() - PhysWorld.pxInPhysUnit * 6) / 2, 
				(yInd + 0.5f) * PlayN.graphics().height() / (yTotal * 6));
		groupLayer.add(button.getLayer());
		button.popupAnimation(0, 0.5f, null);
	}
	
	/**
	 * The size is rounded up with ceil so fractional layout widths do not clip the text.
	 * alignCenter chooses between a centred origin and a left-edge, vertically centred origin.
	 */
	private Layer createTextLayer(TextLayout layout, int color, boolean alignCenter){
		CanvasImage image = PlayN.graphics().createImage((int)Math.ceil(layout.width()), (int)Math.ceil(layout.height()));
		image.canvas().setFillColor(color);
		image.canvas().fillText(layout, 0, 0);
		ImageLayer layer = PlayN.graphics().createImageLayer(image);
		if (alignCenter){
			layer.setOrigin(image.width() / 2, image.height() / 2);
		} else {
			layer.setOrigin(0, image.height() / 2);
		}
		return layer;
	}
	
/**
 * Only the drapes need per-frame painting.
 */
public void paint(float alpha) {
	drapes.paint(alpha);
}

/**
 * Only the drapes receive per-frame updates.
 */
public void update(float delta) {
	drapes.update(delta);
}
}
