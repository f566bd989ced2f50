/*
 * Steps a frame counter on a VertexLayer at a fixed interval and tells the layer which of _sprites
 * frames to show through pattern(index, count).
 */
package lanrenex.tupsu.core;

public class VertexSprite {
	
    private int _index=0;		// Sprite frame index
    private int _sprites=0;		// Sprite frames count
	private float _time=0;
	private boolean _loop=false;
	private float _speed=50;
	private int _frames=0;
	private VertexLayer _layer;
    
    
    public VertexSprite(VertexLayer layer, int sprites){
        _layer=layer;
        _sprites=sprites;
    }
    
    /**
     * Once _time exceeds _speed it resets to zero and advances one frame, if looping or if frames
     * remain. Example: after playAnimation(3, 100, false), three ticks show frames 1, 2 and 3
     * (modulo _sprites); _frames then reaches 0 and isPlaying turns false. _sprites must be
     * nonzero because the modulo divides by it.
     */
    public void update(float dt){
        _time+=dt;
        if(_time>_speed){
            if(_loop || --_frames>=0){
                _index=++_index%_sprites;
                _layer.pattern(_index, _sprites);
            }
            _time=0;
        }
    }
    
    public void playAnimation(int frames, int speed, boolean loop){
    	_index=0;
    	_speed=speed;
    	_frames=frames;
    	_loop=loop;
    }
    
    public boolean isPlaying(){
    	return _frames>0;
    }
    
    public void stopAnimation(){
    	_loop=false;
    	_frames=0;
    	setIndex(0);
    }
    
    public void setIndex(int index){
    	_index = index%_sprites;
        _layer.pattern(_index, _sprites);
    }
    
}
