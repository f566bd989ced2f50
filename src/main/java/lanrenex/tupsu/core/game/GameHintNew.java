/*
 * Draws picture hints as an Atom. Loading works as in the layer-based version: a JSON list of
 * images is placed relative to the player's start position, and ready is set once the asset
 * watcher finishes. Each update finds the nearest hint, fades it in when the player is within
 * squared distance 100, and otherwise starts a fade-out. The easings only change each hint's
 * visible and alpha fields, and paint reads those fields every frame to draw.
 */
package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.VertexLayer;
import lanrenex.tupsu.core.game.entities.Atom;
import lanrenex.tupsu.core.game.entities.Player;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;

import playn.core.AssetWatcher;
import playn.core.Image;
import playn.core.Json;
import playn.core.PlayN;
import playn.core.Surface;
import playn.core.util.Callback;

public class GameHintNew extends Atom{
 
  private List<Hint> imageList = new ArrayList<>(0);
  private float xOffset = 0.0f;
  private float yOffset = 0.0f;
  private PhysWorld physWorld;
  private boolean transition = false;
  protected int currentId = -1;
  private Player playerEntity;
  /**
   * Set by loaded(); update does nothing before it, and paint draws nothing before it because
   * every hint starts invisible.
   */
  private boolean ready = false;

  public GameHintNew(PhysWorld physWorld, String hintFile, Player playerEntity) {
    this.physWorld  = physWorld;
    this.playerEntity = playerEntity;
    this.xOffset = this.playerEntity.getBody().getPosition().x;
    this.yOffset = this.playerEntity.getBody().getPosition().y;
    this.layerIndex = 3;
    PlayN.assets().getText(hintFile, new Callback<String>() {
      @Override
      public void onSuccess(String resource) {
        levelDocumentLoaded(resource);
      }

      @Override
      public void onFailure(Throwable cause) {
      }
    });

  }

  private void levelDocumentLoaded(String resource){
    AssetWatcher assetWatcher = new AssetWatcher(new AssetWatcher.Listener() {

      @Override
      public void done() {
        loaded();
      }

      @Override
      public void error(Throwable e) {
      }
    });

    Json.Array jsonHints = PlayN.json().parse(resource).getArray("resources");
    for (int i = 0; i < jsonHints.length(); i++) {
      Json.Object jsonHint = jsonHints.getObject(i);
      loadImageAssets(jsonHint, assetWatcher);
    }

    assetWatcher.start();
  }

  private void loadImageAssets(Json.Object resObj, AssetWatcher assetWatcher){
    Hint hint = new Hint();
    hint.hintImage = PlayN.assets().getImage(resObj.getString("src"));
    // No radius is read here; update uses one fixed threshold for every hint.
    hint.pos.x = (float)resObj.getNumber("x") + xOffset;
    hint.pos.y = (float)resObj.getNumber("y") + yOffset;
    assetWatcher.add(hint.hintImage);
    imageList.add(hint);
  }

  private void loaded(){
    for (Hint hint : imageList) {
      hint.initLayer();  
    }
    this.ready = true;
  }

  @Override
  public void paint(Surface surface, float a) {
    for (Hint hint : imageList) {
      hint.paint(surface);   
    }
  }

  @Override
  public void update(float delta) {
    if (transition || !ready) return;
    // id defaults to 0 and minDist starts at 1000, so with no hint nearer than about 31.6 units
    // minDist stays 1000 and the hide branch below runs.
    int id = 0;
    float minDist = 1000;
    for (int i = 0; i < imageList.size(); i++) {
      float dist = MathUtils.distanceSquared(playerEntity.getBody().getPosition(), imageList.get(i).pos);
      if (dist < minDist) {
        minDist = dist;
        id = i;
      }
    }
    // Squared distance 100 means the player must be within 10 units of a hint's position.
    if (minDist < 100) {
      if (currentId != id) {
        transition = true;
        showById(id);
      }
      return;
    }
    // A hide starts whenever the player is out of range, even when nothing is shown, so out of
    // range the list is checked again only after each 0.5 fade finishes.
    if (minDist >= 100) {
      transition = true;
      hide();
      return;
    }
  }

  private void hide() {
    EasingUtils easingUtils = new EasingUtils();
    easingUtils.addTimeoutFunc(0.0f, 0.5f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
      
      @Override
      public void function() {
        for (int i = 0; i < imageList.size(); i++) {
          imageList.get(i).alpha = 0;
          imageList.get(i).visible = false;
        }
        transition = false;
        currentId = -1;
      }

      @Override
      public void update(float ease) {
        for (int i = 0; i < imageList.size(); i++) {
          imageList.get(i).alpha = 1 - ease; 
        }
      }
    });
  }
  /**
   * Same two-step cross-fade as the layer version: fade the others out and make the chosen hint
   * visible, then fade it in; currentId is set when the second easing ends.
   */
  private void showById(final int id) {
    EasingUtils easingUtils = new EasingUtils();
    easingUtils.addTimeoutFunc(0.0f, 0.5f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
      
      @Override
      public void function() {
        for (int i = 0; i < imageList.size(); i++) {
          if (i == id) continue;
          imageList.get(i).alpha = 0;
          imageList.get(i).visible = false;
        }
        // After shutdown the list is empty and a pending fade has nothing to show.
        if (id < imageList.size()) imageList.get(id).visible = true;
      }

      @Override
      public void update(float ease) {
        for (int i = 0; i < imageList.size(); i++) {
            if (i == id) continue;
            imageList.get(i).alpha = 1 - ease;
          } 
      }
    });

    EasingUtils easingUtils1 = new EasingUtils();
    easingUtils1.addTimeoutFunc(0.5f, 0.5f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
      
      @Override
      public void function() {
        // The size guards let easings that are still running after shutdown end without indexing
        // an empty list.
        if (id < imageList.size()) imageList.get(id).alpha = 1;
        transition = false;
        currentId = id;
      }

      @Override
      public void update(float ease) {
        if (id < imageList.size()) imageList.get(id).alpha = ease;
      }
    });
  }

  @Override
  public void shutdown() {
    // Releases the image textures and empties the list; paint and update then find nothing to draw
    // or select.
    for (Hint hint : imageList) {
      hint.hintImage.clearTexture();
    }
    imageList.clear();
  }

  /**
   * Per-hint drawing state that the easings write and paint reads; initLayer is empty because
   * drawing happens in paint.
   */
  private class Hint{
    VertexLayer box;
    Image hintImage;
    Vec2 pos = new Vec2(0, 0);
    boolean visible = false;
    float alpha = 0; 

    public void initLayer() {}

    public void paint(Surface surface) {
      if (visible) {
        surface.save();
        surface.setAlpha(alpha);
        // Drawn as a 15 by 5 rectangle centred on the surface's current origin, not at pos; pos
        // only decides which hint is nearest.
        surface.drawImage(hintImage, -7.5f, -2.5f, 15.0f, 5.0f);
        surface.restore();
      }
    }
  }
}
