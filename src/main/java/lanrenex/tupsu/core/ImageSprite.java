/*
 * Draws one frame of a horizontal strip of equal-width frames, centred on the surface origin, and
 * steps through the strip over time. playAnimation sets the number of steps, the delay per step
 * and looping. update adds elapsed time and advances the frame index, which moves the source
 * rectangle that paint draws.
 */
package lanrenex.tupsu.core;

import playn.core.Image;
import playn.core.Surface;

public class ImageSprite
{
	private int _index = 0;
	private int _sprites = 0;
	private float _time = 0;
	private boolean _loop = false;
	private float _speed = 50;
	private int _frames = 0;
	
	private float dx, dy, dw, dh;
	private float sx, sy, sw, sh;
	
	private Image image;

	public ImageSprite(Image image, float width, float height, int sprites)
	{
		//offset image position
		dx = -width / 2;
		dy = -height / 2;
		dw = width;
		dh = height;
		
		sx = sy = 0;
		// Each frame is image width divided by sprites; for example, a 400 px strip with 4 sprites
		// gives 100 px frames.
		sw = image.width() / sprites;
		sh = image.height();
		
		this.image = image;
		_sprites = sprites;
	}

	public void update(float delta)
	{
		_time += delta;
		if (_time > _speed)
		{
			// Unless looping, each step uses up one of _frames, and the frame stays put once the
			// count drops below zero.
			if (_loop || --_frames >= 0)
			{
				++_index;
				_index %= _sprites;
				sx = _index * sw;
			}
			_time = 0;
		}
	}

	public void paint(Surface surface, float alpha)
	{
		surface.drawImage(image, dx, dy, dw, dh, sx, sy, sw, sh);
	}
	
	public void paintWithAlpha(Surface surface, float alpha)
	{
		surface.setAlpha(alpha);
		surface.drawImage(image, dx, dy, dw, dh, sx, sy, sw, sh);
	}
	
	public void playAnimation(int frames, int speed, boolean loop)
	{
		_index = 0;
		_speed = speed;
		_frames = frames;
		_loop = loop;
	}
	
	public boolean isPlaying()
	{
		return _frames > 0;
	}
	
	public void stopAnimation()
	{
		_loop = false;
		_frames = 0;
		setIndex(0);
	}
	
	public void setIndex(int i)
	{
		_index = i % _sprites;
		sx = _index * sw;
	}
	
	public void shift(int x, float y)
	{
		dx += x; dy += y;
	}
}
