/*
 * Shows picture hints near the player. It reads a JSON list of hints, loads every image it names,
 * and places each hint relative to where the player's body stood at construction. Once all images
 * have loaded, each hint gets a hidden layer at the bottom centre of the screen. Each update picks
 * the nearest hint whose radius covers the player and cross-fades to it, or fades everything out
 * once the current hint's life has run down and the player has moved away. While a fade runs, the
 * transition flag pauses update, and currentId changes only when the fade ends.
 */
package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.ViewWorld;
import lanrenex.tupsu.core.game.entities.Player;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;

import playn.core.AssetWatcher;
import playn.core.GroupLayer;
import playn.core.Image;
import playn.core.ImageLayer;
import playn.core.Json;
import playn.core.PlayN;
import playn.core.util.Callback;

public class GameHint{
 
  /**
   * Set only by loaded() after the asset watcher reports done; until then update does nothing.
   */
  private boolean loaded = false;
  private List<Hint> imageList = new ArrayList<>(0);
  /**
   * The offsets are taken from the player's start position, so the x and y values in the hint file
   * are relative to that point.
   */
  private float xOffset = 0.0f;
  private float yOffset = 0.0f;
  /**
   * True from the start of showById or hide until the last easing of that fade finishes, which
   * freezes selection and life countdown.
   */
  private boolean transition = false;
  /**
   * Index into imageList of the hint on screen, or -1 when none is shown.
   */
  protected int currentId = -1;
  private Player playerEntity;
  private GroupLayer mainLayer;
  
  public GameHint(ViewWorld viewWorld, String hintFile, Player playerEntity, GroupLayer mainLayer) {
    this.playerEntity = playerEntity;
    this.xOffset = this.playerEntity.getBody().getPosition().x;
    this.yOffset = this.playerEntity.getBody().getPosition().y;
    this.mainLayer = mainLayer;

    // Loading is asynchronous and the failure handler is empty, so a missing file leaves loaded
    // false and update never runs.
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

    // Expects a top-level "resources" array whose objects carry "src", "x", "y" and an optional
    // "r".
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
    hint.pos.x = (float)resObj.getNumber("x") + xOffset;
    hint.pos.y = (float)resObj.getNumber("y") + yOffset;
    // The radius is stored squared so update can compare it with MathUtils.distanceSquared without
    // a square root: r = 5 becomes 25, and the default 100 means radius 10.
    if (resObj.containsKey("r")) {
      hint.radiusSquared = (float)resObj.getNumber("r");
      hint.radiusSquared *= hint.radiusSquared;
    }else{
      hint.radiusSquared = 100.0f;
    }
    assetWatcher.add(hint.hintImage);
    imageList.add(hint);
  }

  private void loaded(){
    for (Hint hint : imageList) {
      hint.initLayer();  
    }
    loaded = true;
  }

  public void update(float delta) {
    if (!loaded || transition) return;
    // id stays -1 when no hint is within its radius of the player.
    int id = -1;
    // This cap also limits the search to a squared distance under 10000 (distance 100), however
    // large a hint's radius is.
    float minDist = 10000;
    for (int i = 0; i < imageList.size(); i++) {
      float dist = MathUtils.distanceSquared(playerEntity.getBody().getPosition(), imageList.get(i).pos);
      // A hint must be both the nearest so far and inside its own radius; at squared distance 30,
      // a hint with radiusSquared 25 is skipped even if it is nearest.
      if (dist < minDist && imageList.get(i).radiusSquared > dist) {
        minDist = dist;
        id = i;
      }
    }
    if (id != -1 && currentId != id) {
      // Switches only when nothing is shown or the shown hint's life is used up, and only to a
      // hint with life left, so a shown hint holds the screen for its life before another can
      // replace it.
      if ((currentId == -1 || !(imageList.get(currentId).life > 0)) && imageList.get(id).life > 0) {
        transition = true;
        showById(id);
      }
    }else if (id == -1 && currentId != -1) {
      // Hides only after the current hint's life has gone below zero; a life of exactly 0 keeps it
      // on screen.
      if (imageList.get(currentId).life < 0){
        transition = true;
        hide();
      }
    }
    // Life counts down only for the shown hint and only outside transitions, because update
    // returns early while one runs.
    if (currentId != -1) {
      imageList.get(currentId).update(delta);
    }
  }

  private void hide() {
    EasingUtils easingUtils = new EasingUtils();
    // Fades every hint out over 0.5. At the end it sets every life to -1, so the life > 0 test in
    // update fails for all of them and none is shown again.
    easingUtils.addTimeoutFunc(0.0f, 0.5f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
      
      @Override
      public void function() {
        if (imageList != null) {
          for (int i = 0; i < imageList.size(); i++) {
            imageList.get(i).setAlpha(0.0f);
            imageList.get(i).setVisible(false);
            imageList.get(i).life = -1;
          }
          transition = false;
          currentId = -1;
        }
      }

      @Override
      public void update(float ease) {
        if (imageList != null) {
          for (int i = 0; i < imageList.size(); i++) {
            imageList.get(i).setAlpha(1.0f - ease);
          } 
        }
      }
    });
  }
  /**
   * The first easing fades out every other hint and then makes the chosen one visible. The second
   * is started with 0.5f rather than 0.0f as its first argument, which lines its fade-in up after
   * the fade-out. currentId and transition are set only in the second easing's final function.
   */
  private void showById(final int id) {
    EasingUtils easingUtils = new EasingUtils();
    easingUtils.addTimeoutFunc(0.0f, 0.5f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
      
      @Override
      public void function() {
        if (imageList != null) {
          for (int i = 0; i < imageList.size(); i++) {
            if (i == id) continue;
            imageList.get(i).setAlpha(0.0f);
            imageList.get(i).setVisible(false);
          }
          imageList.get(id).setVisible(true);
        }
      }

      @Override
      public void update(float ease) {
        if (imageList != null) {
          for (int i = 0; i < imageList.size(); i++) {
            if (i == id) continue;
            imageList.get(i).setAlpha(1.0f - ease);
          } 
        }
      }
    });

    EasingUtils easingUtils1 = new EasingUtils();
    easingUtils1.addTimeoutFunc(0.5f, 0.5f, EasingUtils.EasingCurve.LINEAR, new EasingUtils.EasingFunction() {
      
      @Override
      public void function() {
        if (imageList != null) {
          imageList.get(id).setAlpha(1.0f);
          transition = false;
          currentId = id;
        }
      }

      @Override
      public void update(float ease) {
        if (imageList != null) {
          imageList.get(id).setAlpha(ease);
        }
      }
    });
  }

  /**
   * Nulling the list makes the null checks in the pending easing callbacks skip their work.
   */
  public void shutdown() {
    if (imageList != null) {
      for (Hint hint : imageList) {
        if (hint.hintImage != null) {
          hint.hintImage.clearTexture();
        }
      }
      imageList.clear();
      imageList = null;
    }
  }

  /**
   * One hint: its image and layer, its world position, its squared trigger radius and the time it
   * has left on screen.
   */
  private class Hint{
    private Image hintImage;
    private ImageLayer imageLayer;
    private Vec2 pos = new Vec2(0, 0);
    private float radiusSquared;
    /**
     * Reduced by each delta passed to update while this hint is current.
     */
    private float life = 5000;
    public void setAlpha(float a) {
      imageLayer.setAlpha(a);
    }

    public void setVisible(boolean visible) {
      imageLayer.setVisible(visible);
    }

    public void initLayer() {
      imageLayer = PlayN.graphics().createImageLayer(hintImage);
      imageLayer.setWidth(hintImage.width());
      imageLayer.setHeight(hintImage.height());
      // Bottom-centre origin plus the translation below puts every hint centred on the bottom edge
      // of the screen; pos is used only for distance checks.
      imageLayer.setOrigin(hintImage.width()/2, hintImage.height());
      // Height is the larger of a sixth of the screen and six physics units, and width is four
      // times that; a 600 px screen at 20 px per unit gives max(100, 120) = 120, so 480 by 120.
      float hintH = Math.max(PlayN.graphics().height()/6.0f, PhysWorld.pxInPhysUnit * 6);
      imageLayer.setScale(4*hintH/hintImage.width(), hintH/hintImage.height());
      imageLayer.setTranslation(PlayN.graphics().width()/2.0f, PlayN.graphics().height());
      // Layers start transparent and hidden so nothing shows until showById fades one in.
      imageLayer.setAlpha(0);
      imageLayer.setVisible(false);
      mainLayer.add(imageLayer);;
    }

    public void update(float delta) {
      life -= delta;
    }
  }
}
