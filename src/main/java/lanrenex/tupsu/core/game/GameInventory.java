/*
 * Builds an inventory column at the right edge of the screen. Each slot is a canvas image with a
 * frame, the item's picture and how many of that item the user holds, and the slots slide in with
 * a bounce, one row after another. Dragging a slot more than 30 px hides the column, shows a
 * cancel square at the top right, switches the game to editor mode and moves a copy of the item
 * under the pointer. Releasing it places the item at that point in physics units unless it lands
 * on the cancel square, and in either case the game resumes.
 */
package lanrenex.tupsu.core.game;

import lanrenex.tupsu.core.EasingUtils;
import lanrenex.tupsu.core.PhysWorld;
import lanrenex.tupsu.core.Resources;

import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;

import playn.core.Canvas;
import playn.core.CanvasImage;
import playn.core.Font;
import playn.core.GroupLayer;
import playn.core.Image;
import playn.core.ImageLayer;
import playn.core.Json;
import playn.core.PlayN;
import playn.core.Pointer;
import playn.core.TextFormat;
import playn.core.TextLayout;

public class GameInventory { 
  /**
   * One field shared by every slot's listener, so it holds the single item being dragged, or null.
   */
  protected ImageLayer boxLayer; // drag box
  private ImageLayer cancelLayer;
  private GroupLayer groupLayer;
  /**
   * All sizes are in pixels derived from the physics scale; at 20 px per unit a slot is 80 px with
   * 10 px padding and margin.
   */
  private float boxSize = 4 * PhysWorld.pxInPhysUnit;
  private  float padding = PhysWorld.pxInPhysUnit * 0.5f;
  private float margin = PhysWorld.pxInPhysUnit * 0.5f;
  private float cancelSize = 5 * PhysWorld.pxInPhysUnit;
  private GameData gameData;

  public GameInventory(GameData gameData) {
    this.gameData = gameData;
  }

  public void create(GroupLayer mainLayer) {
    // create can be called again to rebuild the column with new counts; the old group is destroyed
    // first.
    if (groupLayer != null) groupLayer.destroy();
    groupLayer = PlayN.graphics().createGroupLayer();
    groupLayer.setOrigin(boxSize/2, 0);
    mainLayer.add(groupLayer);

    // Counts each known item name in the user's items; any other string is ignored.
    int boxCount = 0, gravityCount = 0, invisibleCount = 0, balloonCount = 0;
    for (int i = 0; i < gameData.userItems.size(); i++) {
      if (gameData.userItems.get(i).equals("box")) {
        boxCount ++;
      }else if (gameData.userItems.get(i).equals("gravity")) {
        gravityCount ++;
      }else if (gameData.userItems.get(i).equals("invisible")) {
        invisibleCount ++;
      }else if (gameData.userItems.get(i).equals("balloon")) {
        balloonCount ++;
      }
    }

    // row advances only for kinds that are present, so slots stack with no gaps in the fixed order
    // box, gravity, invisible, balloon; two boxes and one balloon fill rows 0 and 1.
    int row = 0;
    if (boxCount > 0) {
      addBoxes(row++, gameData.specialItemMap.get("box"), groupLayer, boxCount);
    }
    if (gravityCount > 0) {
      addBoxes(row++, gameData.specialItemMap.get("gravity"), groupLayer, gravityCount);
    }
    if (invisibleCount > 0) {
      addBoxes(row++, gameData.specialItemMap.get("invisible"), groupLayer, invisibleCount);
    }
    if (balloonCount > 0) {
      addBoxes(row++, gameData.specialItemMap.get("balloon"), groupLayer, balloonCount);
    }
    groupLayer.setTranslation(PlayN.graphics().width(), 0);
  }

  public void setVisible(boolean enable) {
    groupLayer.setVisible(enable);
  }

  private void addBoxes(int i, final Json.Object item, GroupLayer inventory, int boxes) {
    CanvasImage img = PlayN.graphics().createImage(boxSize, boxSize);
    Canvas canvas = img.canvas();
    ImageLayer layer = PlayN.graphics().createImageLayer(img);
    // The negative y origin pushes each slot down by one margin, and the translation spaces rows
    // by boxSize plus margin.
    layer.setOrigin(boxSize/2 - 2 * margin, -margin);
    layer.setTranslation(0, i*(boxSize + margin));
    inventory.add(layer);
    // Draw frame.
    canvas.drawImage(Resources.image("item_frame"),0,0,boxSize,boxSize);
    // With no matching entry in specialItemMap the slot shows only its frame and gets no listener
    // and no slide-in animation.
    if (boxes != 0 && item != null) {
      Image image = Resources.image(item.getString("image"));
      canvas.drawImage(image,padding,padding,boxSize-2*padding,boxSize-2*padding);

      Font font = PlayN.graphics().createFont(PhysWorld.fontFamily,Font.Style.BOLD,PhysWorld.fontMiddleSmall);
      TextLayout layout = PlayN.graphics().layoutText(boxes + "",new TextFormat().withFont(font));
      canvas.setFillColor(0xFFFFFFFF);
      canvas.fillText(layout, padding*2, padding);

      layer.addListener(new Pointer.Listener() {
        // Each slot's listener keeps its own press point and distance.
        private Vec2 dragStartVec = new Vec2(0,0);
        private float dragDist = 0;
        
        @Override
        public void onPointerStart(Pointer.Event event) {
          dragDist = 0;
          dragStartVec.x = event.x();
          dragStartVec.y = event.y();
        }
        
        @Override
        public void onPointerEnd(Pointer.Event event) {
          destroyCancelLayer();
          // dragDist passes 30 only in onPointerDrag, so a tap or short press places nothing.
          if (dragDist > 30) {
            addItemToWorld(item, event.x(), event.y());
          }
          if (boxLayer != null) {
            boxLayer.destroy();
            boxLayer = null;
          }
        }
        
        @Override
        public void onPointerDrag(Pointer.Event event) {
          // Past the threshold, the distance is no longer measured and the floating image just
          // follows the pointer.
          if (dragDist > 30) {
            boxLayer.setTranslation(event.x(), event.y());

          }else if (dragDist <= 30) {
            // The distance is measured from the press point, so a pointer that jitters in place
            // stays a tap.
            dragDist = MathUtils.distance(dragStartVec, new Vec2(event.x(), event.y()));
            if (dragDist > 30) {
              setVisible(false);
              showCancelLayer();
              Image image = Resources.image(item.getString("image"));
              boxLayer = PlayN.graphics().createImageLayer(image);
              boxLayer.setOrigin(image.width()/2, image.height()/2);
              // Scales the picture to the item's "w" and "h" in physics units; "w" 2 at 20 px per
              // unit gives 40 px whatever the image's size.
              boxLayer.setScale(item.getNumber("w")*PhysWorld.pxInPhysUnit/image.width(), item.getNumber("h")*PhysWorld.pxInPhysUnit/image.height());
              PlayN.graphics().rootLayer().add(boxLayer);
              boxLayer.setTranslation(event.x(), event.y());
              gameData.select(GameData.UserSelect.EDITOR_MODE);
            }
          }
        }
        
        @Override
        public void onPointerCancel(Pointer.Event event) {
          // A cancelled drag places nothing and leaves editor mode, as a drop on the cancel area.
          destroyCancelLayer();
          if (boxLayer != null) {
            boxLayer.destroy();
            boxLayer = null;
            setVisible(true);
            gameData.select(GameData.UserSelect.RESUME);
          }
        }
      });

      // animate move
      EasingUtils easingUtils = new EasingUtils();
      // The first argument grows by 0.3f per row, so lower slots start their bounce later.
      easingUtils.addTimeoutFunc(i*0.3f, 0.5f, EasingUtils.EasingCurve.EASE_OUT_BOUNCE, new EasingUtils.EasingFunction() {
        
        @Override
        public void function() {
          
        }

        @Override
        public void update(float ease) {
          // At ease 0 the origin is -boxSize, which puts the slot a full box width to the right of
          // its resting place, off screen; at ease 1 it reaches the resting origin set above.
          layer.setOrigin((boxSize/2 - 2*margin)*ease - boxSize*(1-ease), -margin);
        }
      });
    }
  }

  private void addItemToWorld(Json.Object item, float x, float y) {
    setVisible(true);
    // The cancel area is the cancelSize square in the top-right corner, the same square
    // showCancelLayer draws.
    if (x > PlayN.graphics().width() -cancelSize && y < cancelSize) {
      // dropped on the cancel area, nothing is placed
    }else{
      // Pointer pixels are divided by pxInPhysUnit to get world coordinates.
      gameData.placeItem(item.getString("item"), x/PhysWorld.pxInPhysUnit, y/PhysWorld.pxInPhysUnit);  
    }
    
    gameData.select(GameData.UserSelect.RESUME);
  }

  private void showCancelLayer() {
    destroyCancelLayer();
    Image image = Resources.image("cancel_bg");
    cancelLayer = PlayN.graphics().createImageLayer(image);
    // Origin at the image's top-right corner, placed at the screen's top-right corner, so the
    // square lines up with the drop test in addItemToWorld.
    cancelLayer.setOrigin(image.width(), 0);
    cancelLayer.setScale(cancelSize/image.width(), cancelSize/image.height());
    cancelLayer.setTranslation(PlayN.graphics().width(), 0);
    PlayN.graphics().rootLayer().add(cancelLayer);
  }

  private void destroyCancelLayer() {
    if (cancelLayer != null) {
      cancelLayer.destroy();  
    }
  }

  public void shutdown() {
    if (groupLayer != null) {
      groupLayer.destroy();  
      groupLayer = null;
    }
  }

}
