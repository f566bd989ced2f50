/*
 * View variant that carries camera and world rectangles. Adding, removing and registering entities
 * have no effect at this level.
 */
package lanrenex.tupsu.core;

import lanrenex.tupsu.core.game.entities.Atom;
import lanrenex.tupsu.core.game.entities.RoundedBlock;

public class ViewWorld extends View {
	public Rectangle cameraRect;
	public Rectangle worldRect;
	
	public ViewWorld(){
		
	}

	public void add(Atom obj){
	}
	
	public void remove(Atom obj){
	}	

	public void registerRoundedBlock(RoundedBlock roundedBlock) {
	}
}
