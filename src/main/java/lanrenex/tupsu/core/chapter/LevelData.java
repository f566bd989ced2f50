/*
 * Reads one chapter's saved level progress from PlayN storage into a list of LevelInfo objects,
 * with level numbers starting at 1. Each level's item is a JSON object, and only the keys it
 * contains overwrite the defaults. A level is locked when the level before it is not finished;
 * level 1 keeps locked false.
 */
package lanrenex.tupsu.core.chapter;

import java.util.ArrayList;
import java.util.List;

import playn.core.Json;
import playn.core.PlayN;
import playn.core.json.JsonParserException;

public class LevelData {
    public List<LevelInfo> levels;

    public LevelData(int chapter, int levelCount) {
        levels = new ArrayList<>(0);

        for (int i=1; i<=levelCount; i++) {
            LevelInfo levelInfo = new LevelInfo();

            // The storage key is "chapter-level"; for example, chapter 2 level 3 reads "2-3".
            String item = PlayN.storage().getItem(chapter + "-" + i);

            if (item != null) {
                // An item that fails to parse leaves the defaults in place, but the level is still
                // added.
                try {
                Json.Object jsonObject = PlayN.json().parse(item);
                    if (jsonObject.containsKey("score")) {
                        // The stored number is cast to int, which drops any fraction.
                        levelInfo.score = (int) jsonObject.getNumber("score");
                    }

                    if (jsonObject.containsKey("removeItem")) {
                        levelInfo.itemCollected = jsonObject.getBoolean("removeItem");
                    }

                    if (jsonObject.containsKey("containsItem")) {
                        levelInfo.containsItem = jsonObject.getBoolean("containsItem");
                    }

                    if (jsonObject.containsKey("levelFinished")) {
                        levelInfo.finished = jsonObject.getBoolean("levelFinished");
                    }

                    if (jsonObject.containsKey("stars")) {
                        levelInfo.stars = (int) jsonObject.getNumber("stars");
                    }

                } catch (JsonParserException e) {
                }
            }

            levelInfo.chapter = chapter;
            levelInfo.level = i;

            if (i > 1) {
                // levels holds levels 1 to i - 1 at indexes 0 to i - 2, so level 3 checks the
                // finished flag at index 1, which is level 2.
                levelInfo.locked = !levels.get(i-2).finished;
            }

            levels.add(levelInfo);
        }
    }
    /**
     * Level info class
     */
    public class LevelInfo {
        public int score = 0;
        public boolean itemCollected = false;
        public boolean finished = false;
        public boolean containsItem = false;
        public boolean locked = false;
        public int stars = 0;
        public int chapter = 0;
        public int level = 0;
    }
}
