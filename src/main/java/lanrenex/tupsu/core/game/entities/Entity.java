/*
 * Fills an entity's shared fields from one level JSON object. Each recognised key overwrites its
 * field, and an absent key leaves the field as Atom set it. After every field is read, the
 * constructor calls initEntityLayer, which subclasses override to make or skip a layer, and then
 * initBoundingBox. A null object skips all of this.
 */
package lanrenex.tupsu.core.game.entities;

import lanrenex.tupsu.core.Resources;
import lanrenex.tupsu.core.ViewWorld;

import org.jbox2d.common.Vec2;

import playn.core.Json;

public class Entity extends Atom
{
    public static String TYPE = "Entity";

    public String userData;

    public Entity(ViewWorld viewWorld, Json.Object json) {
        if (json != null) {
            // type stays an empty string when the JSON has no "type" key.
            this.type = new String();
            if (json.containsKey("type")) {this.type = json.getString("type");}
            if (json.containsKey("x")) {this.x = (float) json.getNumber("x");}
            if (json.containsKey("y")) {this.y = (float) json.getNumber("y");}
            if (json.containsKey("a")) {this.angle = (float) json.getNumber("a");}
            if (json.containsKey("w")) {this.w = (float) json.getNumber("w");}
            if (json.containsKey("h")) {this.h = (float) json.getNumber("h");}
            // Minus half the size, so the image is drawn centred on (x, y); for example, a w of 3
            // gives an ow of -1.5. These are computed after w and h are read.
            ow = -this.w / 2;
            oh = -this.h / 2;
            if (json.containsKey("image")) {this.image = Resources.image(json.getString("image"));}
            if (json.containsKey("property")) {this.userData = json.getString("property");}
            if (json.containsKey("layer")) {this.layerIndex = (int) json.getNumber("layer");}
            if (json.containsKey("ice")) {this.isIce = json.getBoolean("ice");}

            // indicates a shape object
            if (json.containsKey("points")){
                // Each element must hold "x" and "y" numbers, and they are appended to shapePoints
                // in order.
                Json.Array vertices = json.getArray("points");
                if (vertices != null) {
                    if (vertices.length() > 0) {
                        for (int i = 0; i < vertices.length(); i++){
                            Json.Object pObj = vertices.getObject(i);
                            Vec2 p = new Vec2((float) pObj.getNumber("x"), (float) pObj.getNumber("y"));
                            shapePoints.add(p);
                        }
                    }
                }
            }

            // An override runs before the subclass's own fields are initialised, so it can rely
            // only on the fields read above.
            initEntityLayer(viewWorld, json);
            initBoundingBox();
        }
    }

    public void initEntityLayer(ViewWorld viewWorld, Json.Object json){
        this.initLayer(viewWorld);
    }

}
