/*
 * Base screen whose lifecycle hooks do nothing. init attaches an immediate layer to the root that
 * clears the surface on every render, and the back button is reported as handled.
 */
package lanrenex.tupsu.core;

import playn.core.ImmediateLayer;
import playn.core.PlayN;
import playn.core.Surface;

public class View {
	public void init(){
		
		ImmediateLayer.Renderer renderer = new ImmediateLayer.Renderer() { public void render(Surface surf) { surf.clear(); }};
		ImmediateLayer immLayer = PlayN.graphics().createImmediateLayer(renderer);
		PlayN.graphics().rootLayer().add(immLayer);
	}

	public void shutdown(){}

	public void update(float tick) {}

	public void paint(float alpha) {}

	public boolean backButtonPressed(){
		return true;
	}
}
