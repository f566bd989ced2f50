/*
 * Shows a centred "Loading..." text layer from init until shutdown removes it.
 */
package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.ViewWorld;

import playn.core.CanvasImage;
import playn.core.Font;
import playn.core.ImageLayer;
import playn.core.Layer;
import playn.core.Platform;
import playn.core.PlayN;
import playn.core.TextFormat;
import playn.core.TextLayout;

public class GameLoading extends ViewWorld {
  private Layer loadingLayer;

  @Override
  public void init() {
    // just create a text layer to the middle of screen
    String font = PlayN.platformType() != Platform.Type.IOS ? "Comic Sans MS" : "Chalkboard SE";
    Font headerFont =  PlayN.graphics().createFont(font, Font.Style.BOLD, 48);

    String text = "Loading...";
    TextLayout layout = PlayN.graphics().layoutText(text, new TextFormat().withFont(headerFont));
    loadingLayer = createTextLayer(layout, 0xFFFFFFFF);
    // The layer's origin is its centre, so this puts the text in the middle of the world area.
    loadingLayer.setTranslation(PhysWorld.width/2.0f, PhysWorld.height/2.0f);
    PlayN.graphics().rootLayer().add(loadingLayer);
  }

  @Override
  public void shutdown() {
    loadingLayer.destroy();
  }

  private Layer createTextLayer(TextLayout layout, int color) {
    // Rounds the layout size up so fractional text widths are not clipped.
    CanvasImage image = PlayN.graphics().createImage((int) Math.ceil(layout.width()),(int) Math.ceil(layout.height()));
    image.canvas().setFillColor(color);
    image.canvas().fillText(layout, 0, 0);
    ImageLayer layer = PlayN.graphics().createImageLayer(image);
    layer.setOrigin(image.width() / 2, image.height() / 2);
    return layer;
  }
}
