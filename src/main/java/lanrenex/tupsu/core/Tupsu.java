/*
 * Top-level game object that owns one active View and passes each PlayN update and paint tick to
 * it, followed by the shared timer and easing helpers. Screen switches run clearTimers, then
 * destroyActiveView, then init on the new view, so timers pending from the old screen are dropped
 * before the new one starts. A premium flag is gathered from a construction-time window, the
 * "premset" storage entry and the platform type, and setPremium writes it back to storage.
 */
package lanrenex.tupsu.core;

import lanrenex.tupsu.core.chapter.ChapterView;
import lanrenex.tupsu.core.chapter.CreditsView;
import lanrenex.tupsu.core.chapter.LevelView;

import playn.core.Game;
import playn.core.Json;
import playn.core.Platform;
import playn.core.PlayN;
import playn.core.json.JsonParserException;
import playn.core.util.Clock;

public class Tupsu extends Game.Default {
	public static final int UPDATE_RATE = 50;
	public static boolean SAMSUNG = false;
	public static boolean showLikePopup = true;

	protected View activeView = new View();
	private TimerUtils timerUtils = new TimerUtils();
	private EasingUtils easingUtils = new EasingUtils();
	private int chapterCount = 0;
	private boolean isPremium = SAMSUNG;
	
	protected final Clock.Source _clock = new Clock.Source(UPDATE_RATE);
	private int count=0;
	private long lastUpdate = System.currentTimeMillis();
	
	public Tupsu() {
		super(UPDATE_RATE);
		
	}

	public Tupsu(int memoryType) {
		super(UPDATE_RATE);
		
		// HD assets are enabled only when memoryType exceeds 32.
		PhysWorld.canUseHd = memoryType > 32;
		
		// Premium is granted within a fixed time window
		long unixTime = System.currentTimeMillis() / 1000L;
		
		if(unixTime>1372863600 && unixTime < 1373043600){

			setPremium(true,false);

		}
		
		// This runs after setPremium, so a stored true is OR-ed in. A malformed entry is ignored
		// and leaves the flag as it was.
		String resource = PlayN.storage().getItem("premset");
		
		if (resource != null){
			try {
				Json.Object settingsData = PlayN.json().parse(resource);
				if (settingsData.containsKey("prem")){
					isPremium |= settingsData.getBoolean("prem");
				}
			}catch(JsonParserException jsonEx){	
			}
		}
	}
	
	public void destroyActiveView() {
		if (activeView != null) {
			activeView.shutdown();
			activeView = null;
		}
	}

	public void openUrl(String url){}

	public void clearTimers() {
		timerUtils.clear();
		easingUtils.clear();
	}

	/**
	 * A null view falls back to the chapter screen. Timers are cleared before the old view shuts
	 * down, so callbacks that view scheduled are dropped as well.
	 */
	public void activateView(View view) {
		clearTimers();
		destroyActiveView();
		if (view == null) {
			activeView = new ChapterView(this);
		}
		else {
			activeView = view;
		}
		activeView.init();
	}

	public void purchasePremium(){}

	public void activateChapter(int chapter) {
		clearTimers();
		destroyActiveView();
		ChapterView chapterView = new ChapterView(this);
		chapterView.setTransition(chapter);
		activeView = chapterView;
		activeView.init();
	}

	public void activateCreditsView() {
		clearTimers();
		destroyActiveView();
		CreditsView creditsView = new CreditsView(this);
		activeView = creditsView;
		activeView.init();
	}

	/**
	 * Every platform other than Android is treated as premium.
	 */
	public void resourcesLoaded(){
		if(PlayN.platformType() != Platform.Type.ANDROID){
			isPremium = true;
		}
		activeView = new ChapterView(this);
		activeView.init();
	}

	/**
	 * Rebuilds the physics world and shows a blank View, whose init attaches a layer that clears
	 * the screen each frame. resourcesLoaded then replaces that view with the chapter screen.
	 */
	public void restart() {
		clearTimers();
		destroyActiveView();
		PhysWorld.reinit();
		activeView = new View();
		activeView.init();

		resourcesLoaded();
	}




	@Override
	public void paint(float alpha) {
		activeView.paint(alpha);
	}


	@Override
	public void update(int delta) {
		// Each tick runs the view first, then timers, then easing, all with the same delta.
		activeView.update(delta);
		timerUtils.update(delta);
		easingUtils.update(delta);
	}



	public void setChapterCount(int count) {
		chapterCount = count;
	}

	public int getChapterCount() {
		return chapterCount;
	}

	public void openTwitterUrl(String levelname) {
		openUrl("https://twitter.com/intent/tweet?source=sharethiscom&text=Cleared%20level%20"+levelname.replace(" ", "%20")+".Playing%20Tupsu%20(The%20Furry%20Little%20Monster)&url=https://itunes.apple.com/app/idYOUR_APP_ID");
	}

	public void openFacebookUrl() {
		openUrl("https://social.example/studio-page");
	}

	public void openLikeUrl() {
		openUrl("https://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?type=Purple+Software&id=YOUR_APP_ID&mt=8&o=i");
	}
	
	

	@Override
	public void init() {
		restart();
	}

	public boolean backButtonPressed(){
		return activeView.backButtonPressed();
	}
	
	public void exit(){}

	/**
	 * Premium players go straight to the bonus level through setPremium. Others get a blank view
	 * while the purchasePremium hook runs, and purchaseCanceled brings back the chapter screen.
	 */
	public void openBonusLevels() {
		if(isPremium){
			setPremium(true,true);
		}else{
			activeView.shutdown();
			activeView = new View();
			purchasePremium();
		}
	}
	
	/**
	 * The flag is only OR-ed here. Nothing in this class sets it back to false, so once raised it
	 * stays true. With launch set, it opens a LevelView built with 3 and set to chapter 4.
	 */
	public void setPremium(boolean value,boolean launch){
		isPremium |= value;
		try{
			Json.Writer writer = PlayN.json().newWriter();
			writer.object();
			writer.value("prem", isPremium);
			writer.end();
			
			String userData = writer.write();
			
			// Stored as {"prem": flag} under "premset", the same key and field the constructor
			// reads back.
			PlayN.storage().setItem("premset", userData);
		}catch(JsonParserException jsonEx){}
		
		if(launch){
			LevelView levelView = new LevelView(this, 3);
			levelView.setChapter(4);
			activateView(levelView);
		}
	}
	
	/**
	 * Returns to the chapter screen after a declined purchase by initialising a fresh ChapterView.
	 */
	public void purchaseCanceled(){
		activeView = new ChapterView(this);
		activeView.init();
	}

	public void likePopup() {}
	
	

}
