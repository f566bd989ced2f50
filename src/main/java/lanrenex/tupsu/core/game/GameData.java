package lanrenex.tupsu.core.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jbox2d.common.Vec2;

import playn.core.Json;
import playn.core.PlayN;
import playn.core.json.JsonParserException;
import playn.core.util.Callback;

/**
 * Per-run level state plus user progress. Both are persisted in PlayN storage under the key "user"
 * and a per-level key "<chapter>-<level>".
 */
public abstract class GameData {
	private GameUINew gameUI;
	private GameWorld gameWorld;
	
	public int userScore;
	
	public int level = 0;
	public int chapter = 0;
	public int levelCount = 0;
	
	public int userLevel = 1;
	public int userExp = 0;
	public HashMap<String, Json.Object> specialItemMap = new HashMap<String, Json.Object>();
	public List<String> userItems = new ArrayList<String>(0);
	public int prevScore = 0;
	public int starsCollected = 0;
	public int starsCount = 0;
	
	
	private boolean removeSpecialItem = false;
	private boolean itemCollected = false;
	private boolean levelFinished = false;
	private boolean containsSpecialItem = false;
	private int levelStars = 0;
	
	/**
	 * placedItems come from storage; tmpItems are placed during this run and go back to the
	 * inventory if the level fails.
	 */
	List<SpecialItem> placedItems = new ArrayList<SpecialItem>(0);
	List<SpecialItem> tmpItems = new ArrayList<SpecialItem>(0);
	
	private int activatorCount = 0;
	
	public int gainedExp = 0;
	public boolean lvlUp = false;
	public int starsGained = 0;
	public int currentNextLevelExp = 0;
	
	public int chapterCount;
	public int ropeCount;
	
	public GameData(int chapter, int chapterCount, int level, int levelCount, int ropeCount) {
		
		this.chapter = chapter;
		this.chapterCount = chapterCount;
		this.level = level;
		this.levelCount = levelCount;
		this.ropeCount = ropeCount;
	}
	
	/**
	 * Must run before any method that uses gameUI or gameWorld.
	 */
	public void init(GameView gameView, String specialItemsStr) {
		gameUI = gameView.gameUI;
		gameWorld = gameView.gameWorld;
		specialItems(specialItemsStr);
	}
	
	/**
	 * Gets all available special items from stream and
	 * gets all available user items from json object
	 */
	private void specialItems(String resource) {
		Json.Object json = PlayN.json().parse(resource);
		
		// Get all special items
		Json.Array jsonItems = json.getArray("items");
		
		for (int i=0; i<jsonItems.length(); i++) {
			Json.Object jsonItem = jsonItems.getObject(i);
			
			specialItemMap.put(jsonItem.getString("item"), jsonItem);
		}
		
		// Runs only after specialItemMap is filled, because loading stored level items looks up
		// each item type in that map.
		postInit();
	}
	
	/**
	 * GameData initializations needed after getting level data and user data
	 */
	private void postInit() {
		// Get user data
		String resource = PlayN.storage().getItem("user");
		// Keys that are absent keep their defaults. A parse error is swallowed, so values read
		// before the error stay set.
		if (resource != null) {
			try {
				Json.Object userData = PlayN.json().parse(resource);
				
				if (userData.containsKey("lvl"))
					userLevel = (int) userData.getNumber("lvl");				
				if (userData.containsKey("exp"))
					userExp = (int) userData.getNumber("exp");
				if (userData.containsKey("score"))
					userScore = (int) userData.getNumber("score");
				
				// Get users available items
				Json.Array userItemsJson = userData.getArray("items");
				
				for (int i=0; i<userItemsJson.length(); i++)
					userItems.add(userItemsJson.getString(i));
			} catch (JsonParserException e) {}
		}
		
		// Get "level" data
		resource = PlayN.storage().getItem(chapter+"-"+level);
		if (resource != null) {
			try {
				Json.Object levelData = PlayN.json().parse(resource);
				
				// Level data
				if (levelData.containsKey("score"))
					prevScore = (int) levelData.getNumber("score");
				if (levelData.containsKey("removeItem"))
					removeSpecialItem = levelData.getBoolean("removeItem");
				if (levelData.containsKey("levelFinished"))
					levelFinished = levelData.getBoolean("levelFinished");
				if (levelData.containsKey("containsItem"))
					containsSpecialItem = levelData.getBoolean("containsItem");
				if (levelData.containsKey("stars"))
					levelStars = (int) levelData.getNumber("stars");
					
				
				// Levels placed items
				Json.Array jsonItems = levelData.getArray("items");
				
				for (int i=0; i<jsonItems.length(); i++) {
					Json.Object jsonItem = jsonItems.getObject(i);
					
					SpecialItem item = new SpecialItem();
					item.x = jsonItem.getNumber("x");
					item.y = jsonItem.getNumber("y");
					item.type = jsonItem.getString("type");
					
					placedItems.add(item);
					// Add item to world
					addItemToWorld(item);
				}
			} catch (JsonParserException e) {}
		}
	}
	
	public void clearData() {
		// Keys are overwritten with empty strings rather than removed.
		PlayN.storage().setItem("user", "");
		PlayN.storage().setItem(chapter + "-" + level, "");				
	}
	
	/**
	 * If special Item is not removed set on level start
	 * If special Item has been collected this run
	 * @return True if the special item was removed or collected
	 */
	public boolean isSpecialItemRemoved() {
		return removeSpecialItem || itemCollected;
	}
	
	private void addItemToWorld(SpecialItem item) {
		// The item type must exist in specialItemMap. The shared map entry itself gets the new x
		// and y, overwriting those from any earlier placement of the same type.
		Json.Object objJson = specialItemMap.get(item.type);
		objJson.put("x", item.x);
		objJson.put("y", item.y);
		gameWorld.addUserItem(objJson);
	}
	
	/**
	 * UserItem activator target added
	 */
	public void addActivator() {
		activatorCount++;
	}
	
	/**
	 * UserItem activator target removed
	 */
	public void removeActivator() {
		// The count may drop below zero; finishActive treats anything at or under zero as done.
		activatorCount--;
	}
	
	/**
	 * Returns true when activatorCount is <= 0
	 */
	public boolean finishActive() {
		return activatorCount <= 0;
	}
	
	public void addStar() {
		starsCount++;
	}
	
	public void starCollected() {
		starsCollected++;
		gameUI.updateStarCountView();
	}
	
	public void itemCollected(String type) {
		itemCollected = true;
		addItem(type);
	}
	
	/**
	 * Adds user placed item to tmpItems and places it on level
	 * Also removes item from user items
	 * @param type Item type string
	 * @param screenX X screen coordinate
	 * @param screenY Y screen coordinate 
	 */
	public void placeItem(String type, float screenX, float screenY) {
		Vec2 camera = gameWorld.getCamera();
		SpecialItem item = new SpecialItem();
		// Screen offset plus camera position gives world coordinates.
		item.x = camera.x + screenX;
		item.y = camera.y + screenY;
		item.type = type;
		
		tmpItems.add(item);
		// Add item to world
		addItemToWorld(item);
		
		// Also remove item from user items
		for (int i=0; i<userItems.size(); i++) {
			if (userItems.get(i).equals(type)) {
				userItems.remove(i);
				break;
			}
		}
		
		gameUI.createInventory();
	}

	/**
	 * Returns all items from inventory that have been temporarily placed on level 
	 */
	public void returnItems() {
		for (int i=0; i<tmpItems.size(); i++) {
			userItems.add(tmpItems.get(i).type);
		}
		tmpItems.clear();
	}
	
	/**
	 * Update GameData variables, save data from {@link GameData} to user and level storage
	 * @param success
	 * @param elapsedTime
	 */
	public void levelFinished(boolean success, long elapsedTime) {		
		if (success) {
			// Save collected level data to storage
			starsGained = Math.round((float) starsCollected / starsCount * 3f); // Compute collected stars
			levelStars = Math.max(levelStars, starsGained);
			// Example: chapter 2, level 3, 10 levels per chapter gives (3 + 10) * 3 * 0.6 = 23.4,
			// rounded to 23. Chapter is taken as 1-based here.
			gainedExp = Math.round((level + (chapter - 1) * levelCount) * level * 0.6f);
			levelFinished = true;
			
			// Read before userLevelUp raises userLevel, so this holds the threshold of the level
			// the user had at the start.
			currentNextLevelExp = nextLevelExp();
			lvlUp = userLevelUp();
			
			gameUI.finishView(level, success);
			
			// Check if this was the final level of the chapter, save if yes
			if (level == levelCount) {
				saveChapterFinished();
			}
			
			// Save data
			saveData(success);
		} else {
			// On failure, temporarily placed items return to the inventory and nothing is saved.
			returnItems();
			starsCollected = 0;
			gameUI.finishView(level, success);
		}
	}
	
	private void addItem(String type) {
		userItems.add(type);
		gameUI.createInventory();
	}
	
	private class SpecialItem {
		String type;
		float x;
		float y;
	}
	
	public int nextLevelExp() {
		// Cubic threshold: level 1 needs 30, level 2 needs 240, level 3 needs 810.
		return userLevel*userLevel*userLevel*30;
	}
	
	/**
	 * Recurses while total exp reaches the next threshold, granting one "box" per level gained,
	 * and returns true if at least one level was gained. Example: 200 exp plus 20 * 2 gained is
	 * 240, which reaches level 2's 240; level 3 needs 810, so it stops. userExp itself is never
	 * changed here.
	 */
	private boolean userLevelUp() {
		int nextLevelExp = nextLevelExp();
		
		boolean firstLvlUp = false;
		if (userExp + gainedExp*starsGained >= nextLevelExp) {
			userLevel++;
			addItem("box");
			firstLvlUp = true;
			userLevelUp();
		}
		
		return firstLvlUp;
		
	}
	
	private void saveData(boolean success) {
		Json.Writer writer = PlayN.json().newWriter();
		writer.object();
		
		// User stats
		writer.value("lvl", userLevel);
		// Stored exp is the old total plus this run's gain; the userExp field keeps its old value.
		writer.value("exp", userExp + gainedExp*starsGained);
		writer.value("score", userScore);

		writer.array("items");
		for (int i=0; i<userItems.size(); i++) {
			writer.value(userItems.get(i));
		}
		writer.end();
		
		writer.end();
		String userData = writer.write();
		PlayN.storage().setItem("user", userData);
		
		// Save level
		writer = PlayN.json().newWriter();
		writer.object();
		
		// The level "score" is the best star count collected, not userScore.
		writer.value("score", Math.max(prevScore, starsCollected));
		writer.value("stars", levelStars);

		if (success)
			writer.value("removeItem", removeSpecialItem || itemCollected);
		else
			writer.value("removeItem", removeSpecialItem);
		writer.value("containsItem", containsSpecialItem);
		writer.value("levelFinished", levelFinished);
		
		writer.array("items");
		// Write the temporarily placed items
		for (int i=0; i<tmpItems.size(); i++) {
			writer.object();
			writer.value("x", tmpItems.get(i).x);
			writer.value("y", tmpItems.get(i).y);
			writer.value("type", tmpItems.get(i).type);
			writer.end();
		}
		
		// And also write old placed items
		for (int i=0; i<placedItems.size(); i++) {
			writer.object();
			writer.value("x", placedItems.get(i).x);
			writer.value("y", placedItems.get(i).y);
			writer.value("type", placedItems.get(i).type);
			writer.end();
		}
		writer.end();
		
		writer.end();
		String levelData = writer.write();
		
		PlayN.storage().setItem(chapter + "-" + level, levelData);
	}
	
	private void saveChapterFinished() {
		Json.Writer writer = PlayN.json().newWriter();
		writer.object();
		
		writer.value("finished", true);
		
		writer.end();

		String levelData = writer.write();
		
		// Chapter completion gets its own key, "chapter-<n>".
		PlayN.storage().setItem("chapter-"+chapter, levelData);
	}
	
	public void containsSpecialItem(boolean contains) {
		containsSpecialItem = contains;
	}
	
	public void gameWorldReady() {
		gameUI.showUIElements();
	}
	
	public void startGame(Callback callback) {
		gameWorld.postInit();
		gameUI.initializeDrapes(callback);
	}
	
	public void fixCamera() {
		gameWorld.fixCamera();
	}

	public static enum UserSelect {
		PAUSE,
		RESUME,
		CAMERA,
		RESTART_LEVEL,
		NEXT_LEVEL,
		LEVEL_MENU,
		EDITOR_MODE,
		
		NEXT_CHAPTER,
		
		END,
		
		FACEBOOK,
		TWITTER,
		LIKE
	}
	
	public abstract void select(UserSelect select);
}
