/*
 * Draws two black curtains, each half the screen tall, that slide over the top and bottom of the
 * screen to cover it and slide away to reveal it. The animations only change the target positions
 * ty and by. update saves those targets as the previous positions, and paint blends previous and
 * target by alpha before moving the layers, so both must be driven every frame. Closing can happen
 * in two steps, closeAnimationStart to a quarter each way and closeAnimationEnd for the rest, and
 * isHalfTranslated tells the end and open animations where to start. openAnimation destroys every
 * layer when it finishes, so create must run again before the next close.
 */
package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.EasingUtils;

import playn.core.Canvas;
import playn.core.CanvasImage;
import playn.core.GroupLayer;
import playn.core.ImageLayer;
import playn.core.PlayN;
import playn.core.Pointer;
import playn.core.util.Callback;

/*
 * 	Game UI close drapes
 */
public class GameUIDrapes {

	/**
	 * Parent of both drapes. While it is null, paint does nothing.
	 */
	private GroupLayer _layer; //Drapes top layer
	/**
	 * The front groups sit inside the black drapes and are handed out so callers can add outer
	 * images over them.
	 */
	private GroupLayer _drapeTopFront, _drapeBottomFront, _drapeTop, _drapeBottom; //Main drapes layers
	private ImageLayer _middleLayer;
	
	//Drapes layers parts - inner and outer images
	public GroupLayer getLayer() { return this._layer; }
	public GroupLayer getTopLayer() { return this._drapeTopFront; }
	public GroupLayer getBottomLayer() { return this._drapeBottomFront; }
	
	/**
	 * Read when the object is built, so PlayN graphics must already be ready.
	 */
	private float screenWidth = PlayN.graphics().width();
	private float screenHeight = PlayN.graphics().height();
	
	private float defaultDrapeSpeed = 0.8f;
	private float drapeSpeed = defaultDrapeSpeed;
	/**
	 * True from closeAnimationStart until closeAnimationEnd finishes.
	 */
	private boolean isHalfTranslated; //for onClick animation

    public void create(boolean closed, GroupLayer mainLayer) {
    	destroy();
        _drapeTop = PlayN.graphics().createGroupLayer();
        _drapeBottom = PlayN.graphics().createGroupLayer();
        
		_drapeTop.add(createDrapePart(0xFF000000));
		_drapeBottom.add(createDrapePart(0xFF000000));
        
		//add outer images into drapes
        _drapeTopFront = PlayN.graphics().createGroupLayer();
        _drapeBottomFront = PlayN.graphics().createGroupLayer();
        _drapeTop.add(_drapeTopFront);
        _drapeBottom.add(_drapeBottomFront);
        
        // Closed: the top part at 0 and the bottom part at half height together cover the screen.
        // Open: the parts sit just above and just below it.
        if(closed) { 	//join drapes
            ty = 0f;
            by = screenHeight / 2f;
        } else { 			//open drapes
            ty = -screenHeight / 2f;
            by = screenHeight;
        }
        // Copying the targets keeps the first paint from blending with stale values.
        prevTY = ty;
        prevBY = by;

        //main drapes layer
        _layer = PlayN.graphics().createGroupLayer();
        _layer.add(_drapeTop);
        _layer.add(_drapeBottom);
        isHalfTranslated = false;
        mainLayer.add(_layer);
    }
    
    /**
     * Destroying the parent group takes its child drapes with it. The fields are cleared so paint
     * and setInteractive skip them.
     */
    public void destroy() {
    	if(_layer != null){
    		_layer.destroy();
    		_layer = null;
    		
    		_drapeTop = null;
            _drapeBottom = null;
            
            _drapeTopFront = null;
            _drapeBottomFront = null;
            
            _middleLayer = null;
    	}
    }
    
    /**
     * Blended positions from the last paint.
     */
    private float ity, iby;
    private float prevTY = 0f, prevBY = 0f;
    private float ty = 0f, by = 0f;
    
    //Solid color drape part
    private ImageLayer createDrapePart(int color) {
		// Each part covers half the screen.
		CanvasImage image = PlayN.graphics().createImage(screenWidth, screenHeight / 2f);
		Canvas canvas = image.canvas();
		canvas.setFillColor(color);
		canvas.fillRect(0, 0, screenWidth, screenHeight/2f);
		return PlayN.graphics().createImageLayer(image);
	}
    
    public void closeAnimationStart(boolean addMiddleLayer, final Callback<Void> callback) {
    	isHalfTranslated = true;
    	// Half the usual duration for half the distance.
    	drapeSpeed = defaultDrapeSpeed / 2f;
    	
		EasingUtils eUtils = new EasingUtils();
		eUtils.addTimeoutFunc(0f, drapeSpeed, EasingUtils.EasingCurve.EASE_OUT_BOUNCE, new EasingUtils.EasingFunction() {
			@Override
			public void update(float ease) {
				// Example with height 800: the top goes from -400 to -200 and the bottom from 800
				// to 600, leaving the middle 400 pixels open.
				ty = -screenHeight / 2f + screenHeight / 4f * ease;
                by = screenHeight - screenHeight*ease/4f;
			}
			@Override
			public void function() {
				if(callback != null) callback.onSuccess(null);
			}
		});
		if(addMiddleLayer) {
			// This colour has a zero alpha byte, so the part is drawn fully transparent. It sits
			// over the middle gap.
			_middleLayer = createDrapePart(0x000000);
        	_middleLayer.setTranslation(0, screenHeight / 4f);
        	_middleLayer.addListener(new Pointer.Listener() {
				@Override
				public void onPointerStart(Pointer.Event event) {
				}
				@Override
				public void onPointerEnd(Pointer.Event event) {
					// Turned non-interactive before resuming, so the click is handled only once.
					_middleLayer.setInteractive(false);
					resumeClick();
				}
				@Override
				public void onPointerDrag(Pointer.Event event) {
				}
				@Override
				public void onPointerCancel(Pointer.Event event) {
				}
			});
			
        	// Added last, so it is above both drapes.
        	_layer.add(_middleLayer);
		}
    }
    
    /**
     * Finishes closing from either the open position or the half-closed one.
     */
    public void closeAnimationEnd(final Callback<Void> callback) {
    	final float movingDistance;
    	final float movingOffset;
    	if(isHalfTranslated) {
        	drapeSpeed = defaultDrapeSpeed / 2f;
        	movingDistance = screenHeight / 4f;
        	movingOffset = screenHeight / 4f;
    	} else {
    		drapeSpeed = defaultDrapeSpeed;
        	movingDistance = screenHeight / 2f;
        	movingOffset = 0f;
    	}
    	
		EasingUtils eUtils = new EasingUtils();
		eUtils.addTimeoutFunc(0f, drapeSpeed, EasingUtils.EasingCurve.EASE_IN, new EasingUtils.EasingFunction() {
			@Override
			public void update(float ease) {
				// Height 800, half-closed: top -200 to 0, bottom 600 to 400. From open: top -400
				// to 0, bottom 800 to 400.
				ty = movingDistance * ease + movingOffset - screenHeight / 2f;
                by = screenHeight- movingDistance * ease - movingOffset;
			}
			@Override
			public void function() {
				// This snaps to the exact closed positions whatever the curve's end value. Fully
				// closed, the next open starts from closed.
				ty = 0;
                by = screenHeight/2f;
                isHalfTranslated = false;
				if(callback != null){
					callback.onSuccess(null);
				}
			}
		});
    }
    /**
     * Opens from either the closed or the half-closed position.
     */
    public void openAnimation(final Callback<Void> callback) {
    	final float movingDistance;
    	final float movingOffset;
    	if(isHalfTranslated) {
        	drapeSpeed = defaultDrapeSpeed / 2f;
        	movingDistance = screenHeight / 4f;
        	movingOffset = screenHeight / 4f;
    	} else {
    		drapeSpeed = defaultDrapeSpeed;
    		movingDistance = screenHeight / 2f;
        	movingOffset = screenHeight / 2f;
    	}
		EasingUtils eUtils = new EasingUtils();
		eUtils.addTimeoutFunc(0f, drapeSpeed, EasingUtils.EasingCurve.EASE_IN, new EasingUtils.EasingFunction() {
			@Override
			public void update(float ease) {
                // Height 800, from closed: top 0 to -400, bottom 400 to 800. From half-closed: top
                // -200 to -400, bottom 600 to 800.
                ty = -screenHeight / 2f + movingOffset - movingDistance * ease;
                by = screenHeight - movingOffset + movingDistance * ease;
			}
			@Override
			public void function() {
				// Removes the drapes once they are fully open.
				destroy();
				if(callback != null) callback.onSuccess(null);
			}
		});
    }
    
    
    //called when user clicks screen
    public void resumeClick() {
    	
    }
    
    /**
     * Needs create to have run, since the front layers are null otherwise.
     */
    public void setFrontVisible(boolean enable) {
    	_drapeTopFront.setVisible(enable);
    	_drapeBottomFront.setVisible(enable);
    }
    public void setInteractive(boolean enable) {
    	if(_middleLayer != null) _middleLayer.setInteractive(enable);
    }

    public void paint(float alpha) {
    	if(_layer != null && _drapeTop != null && _drapeBottom != null) {
    		// Example: alpha 0.25, prevTY -400 and ty -200 give -350.
    		ity = ty * alpha + prevTY * (1f - alpha);
    		iby = by * alpha + prevBY * (1f - alpha);
    		
    		_drapeTop.setTranslation(0, ity);
    		_drapeBottom.setTranslation(0, iby);
	    }
    }
    public void update(float delta) {
    	// Records the current targets as the start of the next blend in paint.
    	prevTY = ty;
        prevBY = by;
    }
}
