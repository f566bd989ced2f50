/*
 * Ambient particle that drifts through the camera view. The constructor gives each particle a
 * random size, speed, opacity and position inside the world rectangle. Each update sways its angle
 * with a sine, moves it along the world's gravity and tests it against the view's camera rectangle
 * object. When it leaves that rectangle, it reappears inside the camera view at zero opacity and
 * fades back in.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.ImageSprite;
import lanrenex.tupsu.core.Rectangle;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

import playn.core.Image;
import playn.core.Surface;

public class Particle extends Atom {

	private float life;

	private ImageSprite sprite;
	private float targetAlpha;
	private Rectangle cameraRect;
	private Vec2 gravity;
	private double speedX;
	private double speedY;

	public Particle(ViewWorld viewWorld, World world, Image image) {
		cameraRect = viewWorld.cameraRect;

		gravity = world.getGravity();
		this.image = image;

		// Side length between 0.5 and 1.0 world units, which is also the sprite size used in
		// initLayer.
		float dim = (float) (Math.random() * 0.5 + 0.5);
		speedX = Math.random() * 0.1;
		// Vertical step per update is speedY times gravity.y. With speedY in 0.003–0.009 and a
		// gravity.y of 10, a particle moves 0.03–0.09 units per update.
		speedY = (Math.random() * 2 + 1) * 0.003;

		x = (float) Math.random() * viewWorld.worldRect.w;
		y = (float) Math.random() * viewWorld.worldRect.h;

		w = dim;
		h = dim;
		layerIndex = 1;
		initLayer(viewWorld);
		alpha = (float) Math.random() * 0.5f + 0.1f;
	}

	@Override
	public void initLayer(ViewWorld viewWorld) {
		if (image != null) {
			sprite = new ImageSprite(image, w, h, 3);
			// A random start frame of 0, 1 or 2 from the three-frame sprite.
			sprite.setIndex((int) (Math.random() * 3));
		}
	}

	@Override
	public void paint(Surface surface, float delta) {
		surface.save();
		surface.setAlpha(alpha);
		surface.translate(x, y);
		surface.save();
		surface.rotate(angle);
		sprite.paint(surface, delta);
		surface.restore();
		surface.restore();
	}

	@Override
	public void update(float delta) {

		// Each delta unit adds 0.001 to life, so angle swings between -1 and 1 radians and x
		// drifts sideways by speedX times that angle.
		life += 0.001f * delta;
		angle = (float) Math.sin(life);
		y += speedY * gravity.y;
		x += speedX * angle;

		// respawn particles that drift out of view, fading them back in
		if (!cameraRect.contains(new Vec2(x, y))) {
			x = (float) Math.random() * cameraRect.w + cameraRect.x1;

			// Respawns in the upper half of the camera, or in the lower half when gravity.y is
			// negative. Example: camera y1 0, h 20 and gravity.y -10 put y between 10 and 20.
			float offset = (float) Math.random() * cameraRect.h / 2;
			float base = cameraRect.y1 + offset;
			y = base + (gravity.y < 0 ? cameraRect.h / 2 : 0);
			alpha = 0;
			targetAlpha = (float) Math.random() * 0.5f + 0.1f;
			life = 0;
		} else {
			// Fades in by 0.01 per update, so a targetAlpha of 0.3 is reached after 30 updates.
			if (alpha < targetAlpha) {
				alpha += 0.01f;
			}
		}
	}

	@Override
	public void cullEntity(Rectangle r) {
	}
}
