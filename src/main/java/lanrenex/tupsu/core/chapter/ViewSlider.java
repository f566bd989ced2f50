/*
 * Turns pointer input into horizontal camera movement over evenly spaced items and snaps the
 * camera to an item with bounce easing. A press that moves more than one unit becomes a drag, and
 * on release it eases toward an index projected from the last camera speed; a shorter press
 * reports the item nearest the camera through userClick. update must run every frame so the
 * projection uses the current speed.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.Rectangle;

import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;

public abstract class ViewSlider {

	private Vec2 dragStartVec = new Vec2(0, 0);
	private boolean dragging = false;
	private float dragDist;
	private float cameraXSpeed = 0;
	private float cameraXPrev = 0;
	private float levelSpace = 0;
	private int currentIndex;
	private int maxIndex;
	private Rectangle cameraRect;

	public ViewSlider(float space, int levelCount, Rectangle cameraRect){

		this.levelSpace = space;
		this.maxIndex = levelCount;
		this.cameraRect = cameraRect;
		// cameraStopped runs from the constructor, before a subclass's own fields are initialised.
		cameraStopped(0);
	}

	public abstract void userClick(int clickedIndex, float x, float y);

	public void onPointerStart(final float x, final float y) {
		dragStartVec.x = x;
		dragStartVec.y = y;
		dragDist = 0;
		dragging = false;
	}

	public void onPointerEnd(float x, float y) {

		// Total movement above one unit counts as a drag; otherwise the release is a tap on the
		// item nearest cameraRect.x1, so x1 14 with spacing 10 gives index 1.
		if (dragDist>1){
			easeCamera();
		} else{
			int clickedIndex = (int)Math.round(cameraRect.x1 / levelSpace);
			this.userClick(clickedIndex, x, y);
		}
		dragging = false;
	}

	public void cameraStart() {}

	public void onPointerDrag(float x, float y) {

		// Once dragging, the camera moves opposite to the finger by the change since the last
		// event; the event that crosses the threshold does not move it.
		if (dragging){
			cameraRect.moveBy(new Vec2(dragStartVec.x-x, 0));
		} else{
			dragDist = dragDist + MathUtils.distance(dragStartVec, new Vec2(x, y));
			if (dragDist>1){
				dragging = true;
				cameraStart();
			}
		}

		dragStartVec.x = x;
		dragStartVec.y = y;
	}

	public void update(float delta){

		// Change of -x1 since the last update, so a camera moving right gives a negative value.
		cameraXSpeed = -cameraRect.x1-cameraXPrev;
		cameraXPrev = -cameraRect.x1;
	}

	private void easeCamera() {

		float time = 1f;
		currentIndex = Math.round(cameraRect.x1/levelSpace);
		// project the current drag speed forward to pick the target index
		int nextIndex = Math.round(currentIndex + -cameraXSpeed*(1000*time/25f/3) / levelSpace);

		// Example: with spacing 10, index 2 and the camera moving 1.5 units right per update,
		// 1.5*13.33/10 = 2, so the target is index 4 before it is clamped to 0..maxIndex-1.
		if (nextIndex<0){
			nextIndex = 0;
		} else if (nextIndex>maxIndex-1){
			nextIndex = maxIndex-1;
		}
		easeCameraTo(nextIndex, time);

	}

	public void easeCameraTo(final int nextIndex, float time) {
		if (nextIndex>=0 && nextIndex<maxIndex) {
			

			// The target x1 is nextIndex*levelSpace, and the eased path runs from the start at
			// ease 0 to the target at ease 1: start 0, index 2 and spacing 10 end at x1 20.
			final float x1 = -nextIndex * levelSpace;
			final float cameraTransition = x1 + cameraRect.x1;
			final float currentCameraPos = -cameraRect.x1;

			EasingUtils easingUtils = new EasingUtils();
			easingUtils.addTimeoutFunc(0, time, EasingUtils.EasingCurve.EASE_OUT_BOUNCE, new EasingUtils.EasingFunction() {

				@Override
				public void function() {
					cameraStopped(nextIndex);
				}

				@Override
				public void update(float ease) {
					// A drag in progress takes over the camera, but the easing keeps running and
					// cameraStopped still fires at its end.
					if (!dragging){
						cameraRect.moveTo(new Vec2(-(currentCameraPos + cameraTransition * ease), 0));
					}
				}
			});
		}
		
	}

	public abstract void cameraStopped(int i);

	public void setMaxIndex(int levelCount) {
		this.maxIndex = levelCount;		
	}
}
