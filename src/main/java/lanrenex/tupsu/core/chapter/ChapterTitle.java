/*
 * Title entity, tagged "title", drawn as a glowing aura layer beneath the title image, both with
 * the entity's placement. update advances a phase by 0.001 per delta unit, and paint sets the
 * aura's alpha to sin(phase)*0.5+0.5, so it fades fully in and out once every 2π/0.001, about 6283
 * delta units. The title image is then drawn with the alpha passed to paint.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.ImageVertexLayer;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.VertexLayer;
import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.game.entities.Entity;

import playn.core.Image;
import playn.core.Json;
import playn.core.Surface;

public class ChapterTitle extends Entity {
	public static String TYPE = "title";
	private VertexLayer _auraLayer;
	private float _life;

	public ChapterTitle(ViewWorld viewWorld, Json.Object json) {
		super(viewWorld, json);
	}

	@Override
	public void initEntityLayer(ViewWorld viewWorld, Json.Object json) {
		Image titleAura = Resources.image("title-aura");
		vertexLayer = new ImageVertexLayer(x,y,w,h,angle,image);
		_auraLayer = new ImageVertexLayer(x,y,w,h,angle,titleAura);
		
	}

	@Override
	public void paint(Surface surface, float alpha) {
		surface.setAlpha((float) Math.sin(_life)*0.5f + 0.5f);
		_auraLayer.paint(surface);
		surface.setAlpha(alpha);
		vertexLayer.paint(surface);
	}

	@Override
	public void update(float delta) {
		_life += (0.001f*delta);
	}
	
}
