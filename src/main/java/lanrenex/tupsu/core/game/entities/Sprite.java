/*
 * Drives frame animation on an ImageLayer from a horizontal strip image cut into equal-width
 * frames. setIndex jumps to a frame. playAnimation starts a run that update advances one frame
 * each time accumulated delta passes speed, either forever when looping or for a set count. Each
 * step swaps the layer's image for the matching sub-image.
 */
package lanrenex.tupsu.core.game.entities;

import java.util.ArrayList;
import java.util.List;

import playn.core.Image;
import playn.core.ImageLayer;

public class Sprite {
	
	public class SpriteEntity {
		float sw;
		float sh;
		float sx;
		float sy;
	}
	
	private List<SpriteEntity> entities = new ArrayList<SpriteEntity>(0);
	private int index = 0;
	private int sprites = 0;
	private float time = 0; 
	private float speed = 50;
	private int frames = 0;
	private boolean loop = false;
	
	private ImageLayer layer;
	private Image image;
	
	public Sprite(ImageLayer layer, Image image, int sprites) {
		this.layer = layer;
		this.image = image;
		this.sprites = sprites;
		
		for (int i = 0; i < sprites; i++) {
			SpriteEntity e = new SpriteEntity();
			e.sw = image.width() / sprites;
			e.sh = image.height();
			e.sx = e.sw * i;
			e.sy = 0;
			this.entities.add(e);
		}
	}
	
	public SpriteEntity getSprite() {
		return entities.get(index);
	}
	
	public void setIndex(int i) {
		// The index wraps, so sprites must be positive; for example, 7 with 5 frames shows frame
		// 2.
		this.index = i % this.sprites;
		SpriteEntity e = entities.get(index);
		this.layer.setImage(this.image.subImage(e.sx, e.sy, e.sw, e.sh));
	}
	
	public void paint() {
	}
	
	public void update(float delta) {
		time = time + delta;
		if (time > speed) {
			// With frames at 3, the decrements to 2, 1 and 0 each advance a frame, and the next
			// check, at -1, stops; that gives three steps.
			if (loop || --frames >= 0) {
				this.index = (++index) % this.sprites;
				SpriteEntity currentEntity = entities.get(index);
		    	
		    	this.layer.setImage(this.image.subImage(
	    			currentEntity.sx, currentEntity.sy,
	    			currentEntity.sw, currentEntity.sh
				));				
			}
	    	
	    	// Time goes back to 0 instead of being reduced by speed, so any overshoot is dropped.
	    	this.time = 0;
		}
	}
	
	public void playAnimation(int frames, int speed, boolean loop) {
		// The layer keeps its current image here; the first advance shows frame 1.
		this.index = 0;
		this.speed = speed;
		this.frames = frames;
		this.loop = loop;
	}
	
	public void stopAnimation() {
		this.loop = false;
		this.frames = 0;
		this.setIndex(0);
	}
}
