/*
 * Builds and animates the layer for one level in a chapter's level list: the level image, its
 * name, a "Level chapter-level" or "Bonus level" label and, in the level list, one star per earned
 * star. createIcon must run before getLayer or animate, since both use the layers it creates, and
 * calling it again destroys the group from the previous call. Children are sized in pixels and the
 * group is scaled by 1/pxInPhysUnit, so the whole icon is placed in physics units.
 */
package lanrenex.tupsu.core.chapter;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.ViewWorld;

import playn.core.Canvas;
import playn.core.CanvasImage;
import playn.core.Font;
import playn.core.GroupLayer;
import playn.core.Image;
import playn.core.ImageLayer;
import playn.core.Json;
import playn.core.Platform;
import playn.core.PlayN;
import playn.core.TextFormat;
import playn.core.TextLayout;

public class LevelIcon {

	private GroupLayer groupLayer;
	private ImageLayer iconLayer;
	private GroupLayer starsLayer;

	/**
	 * Scale that makes the icon 12 physics units wide; animate scales relative to this value.
	 */
	private float iconLayerScale;

	/**
	 * JSON entry for this level, read for its "image" and "name" strings.
	 */
	public Json.Object levelObj;
	private LevelData.LevelInfo info;
	private String fontFamily = (PlayN.platformType() != Platform.Type.IOS) ? "Comic Sans MS" : "Chalkboard SE";
	private ImageLayer infoLayer;

	public LevelIcon(Json.Object level, LevelData.LevelInfo info){
		levelObj = level;
		this.info = info;
	}

	public void createIcon(ViewWorld view, boolean calledByLevelView){

		// Destroys the group from a previous call before a new one is built.
		if (groupLayer!=null){
			groupLayer.destroy();
		}

		Image image;
		// Locked levels show the placeholder image only in the level list; other callers always
		// get the level's own image.
		if (calledByLevelView && info.locked){
			image = Resources.image("levelq");
		} else{
			image = Resources.image(levelObj.getString("image"));
		}
		iconLayer = PlayN.graphics().createImageLayer(image);
		iconLayer.setWidth(image.width());
		iconLayer.setHeight(image.height());
		iconLayer.setOrigin(image.width() / 2, image.height() / 2);
		// Example: with pxInPhysUnit 20 and a 480-pixel-wide image, the scale is 12*20/480 = 0.5,
		// so the icon spans 240 pixels, which is 12 physics units once the group scale applies.
		iconLayerScale = 1f * 12 * PhysWorld.pxInPhysUnit / image.width();
		iconLayer.setScale(iconLayerScale);
		
		/* Level name */		
		Font fontMedium = PlayN.graphics().createFont(PhysWorld.fontFamily, Font.Style.BOLD, PhysWorld.fontMiddle);
		TextLayout text = PlayN.graphics().layoutText(levelObj.getString("name"), new TextFormat().withFont(fontMedium));
		CanvasImage imageText = PlayN.graphics().createImage(text.width(), text.height());
		imageText.canvas().setFillColor(0xFFFFFFFF);
		imageText.canvas().fillText(text, 0, 0);
		ImageLayer textLayer = PlayN.graphics().createImageLayer(imageText);
		textLayer.setOrigin(text.width() / 2, text.height() / 2);
		textLayer.setTranslation(0, -7 * PhysWorld.pxInPhysUnit);


		/* Level info */		
		Font fontSmall = PlayN.graphics().createFont(PhysWorld.fontFamily, Font.Style.PLAIN, PhysWorld.fontMiddleSmall);
		String levelInfo = "Level " + info.chapter + "-" + info.level;
		// Chapter 4 is labelled as bonus levels, so its label drops the chapter number.
		if (info.chapter==4){
			levelInfo = "Bonus " + info.level;
		}
		TextLayout text2 = PlayN.graphics().layoutText(levelInfo, new TextFormat().withFont(fontSmall));
		CanvasImage imageText2 = PlayN.graphics().createImage(text2.width(), text2.height());
		imageText2.canvas().setFillColor(0xFFFFFFFF);
		imageText2.canvas().fillText(text2, 0, 0);
		ImageLayer textLayer2 = PlayN.graphics().createImageLayer(imageText2);
		textLayer2.setOrigin(text2.width() / 2, text2.height() / 2);
		textLayer2.setTranslation(0, -5 * PhysWorld.pxInPhysUnit);

		groupLayer = PlayN.graphics().createGroupLayer();
		groupLayer.add(iconLayer);
		groupLayer.add(textLayer);
		groupLayer.add(textLayer2);

		/* Stars */

		if (calledByLevelView){
			starsLayer = PlayN.graphics().createGroupLayer();
			for (int i = 0; i < info.stars; i++){
				addStars(i, 1.5f);
			}
			// The origin x is info.stars * pxInPhysUnit pixels; for 3 stars and pxInPhysUnit 20
			// that is 60 pixels.
			starsLayer.setOrigin(info.stars * 2 * PhysWorld.pxInPhysUnit / 2, 0);
			groupLayer.add(starsLayer);
		}
		// Turns the pixel-sized children into physics units; LevelView's layer scales by
		// pxInPhysUnit back into pixels.
		groupLayer.setScale(1f / PhysWorld.pxInPhysUnit);
	}

	/**
	 * Sizes a star to be scale physics units wide and places it index*scale units to the right and
	 * 6 units below the icon centre, so index 2 with scale 1.5 starts 3 units right; starsLayer
	 * must already exist.
	 */
	private void addStars(int index, float scale){

		Image star = Resources.image("level-star");
		ImageLayer starLayer = PlayN.graphics().createImageLayer(star);
		starLayer.setWidth(star.width());
		starLayer.setHeight(star.height());
		starLayer.setOrigin(0, star.height()/2);
		starLayer.setScale(PhysWorld.pxInPhysUnit*scale / star.width());
		starLayer.setTranslation(index*scale*PhysWorld.pxInPhysUnit, 6*PhysWorld.pxInPhysUnit);
		starsLayer.add(starLayer);
	}

	public GroupLayer getLayer(){
		return groupLayer;
	}

	/**
	 * Does nothing while there is no info layer.
	 */
	public void destroyInfoLayer(){
		if (infoLayer != null){
			groupLayer.remove(infoLayer);
			infoLayer.destroy();
			infoLayer = null;
		}
	}



	/**
	 * Draws three status lines on one canvas. Finished levels show status, score and, when the
	 * level has a special item, whether it was collected; other levels show only locked or open on
	 * the third line, leaving the first two lines as a single space. The canvas is at least 9
	 * physics units wide and four line heights tall, and it is top-centred, scaled to physics
	 * units and moved 4 units down.
	 */
	private ImageLayer labelLayer(PhysWorld space, String name, LevelData.LevelInfo info, float textScale){

		/* Level info */		
		String levelInfo1 = " ";
		String levelInfo2 = " ";
		String levelInfo3 = " ";
		if (info.finished){
			levelInfo1 += "Status: cleared";
			levelInfo2 += "Score: " + info.score;
			if (info.containsItem){
				levelInfo3 += "Special item: ";
				if (info.itemCollected){
					levelInfo3 += "collected";
				} else{
					levelInfo3 += "not found";
				}
			}
		} else{
			if (info.locked){
				levelInfo3 += "Status: locked";
			} else{
				levelInfo3 += "Status: open";
			}
		}

		Font font = PlayN.graphics().createFont(fontFamily, Font.Style.BOLD, 0.8f*textScale);
		TextLayout text1 = PlayN.graphics().layoutText(levelInfo1, new TextFormat().withFont(font));
		TextLayout text2 = PlayN.graphics().layoutText(levelInfo2, new TextFormat().withFont(font));
		TextLayout text3 = PlayN.graphics().layoutText(levelInfo3, new TextFormat().withFont(font));

		float width = 9f*PhysWorld.pxInPhysUnit;
		width = Math.max(width, text1.width());
		width = Math.max(width, text2.width());
		width = Math.max(width, text3.width());
		float height = 4*text1.height();

		CanvasImage imageName = PlayN.graphics().createImage(width, height);
		Canvas canvas = imageName.canvas();
		canvas.setFillColor(0xFFFFFFFF);
		canvas.fillText(text1, 0, 0);
		canvas.fillText(text2, 0, text1.height());
		canvas.fillText(text3, 0, text1.height()+text2.height());

		ImageLayer layerName = PlayN.graphics().createImageLayer(imageName);
		layerName.setOrigin(width/2, 0);
		layerName.setScale(1f/PhysWorld.pxInPhysUnit, 1f/PhysWorld.pxInPhysUnit);
		layerName.setTranslation(0, 4);

		return layerName;
	}

	/**
	 * Bounces the icon around its base scale, because the factor is 1 + 0.2*(ease - 0.5): ease 0
	 * gives 0.9 times and ease 1 gives 1.1 times. Requires createIcon to have set iconLayer.
	 */
	public void animate(float animtime) {

		EasingUtils easingUtils = new EasingUtils();
		easingUtils.addTimeoutFunc(0, animtime, EasingUtils.EasingCurve.EASE_OUT_BOUNCE, new EasingUtils.EasingFunction() {

			@Override
			public void function() {
			}

			@Override
			public void update(float ease) {

				iconLayer.setScale(iconLayerScale * (1f + 0.2f * (ease - 0.5f)));

			}
		});
	}

}
