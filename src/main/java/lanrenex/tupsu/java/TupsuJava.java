package lanrenex.tupsu.java;

import lanrenex.tupsu.core.Tupsu;

import playn.core.Key;
import playn.core.Keyboard;
import playn.core.PlayN;
import playn.java.JavaPlatform;

/**
 * The desktop start: the game on PlayN's Java platform, with the hooks that desktop play reaches.
 */
public class TupsuJava extends Tupsu {

	@Override
	public void openUrl(String url) {
		PlayN.openURL(url);
	}

	@Override
	public void exit() {
		System.exit(0);
	}

	/**
	 * The Escape key is the desktop's back button.
	 */
	public static void listenToKeys(final Tupsu game) {
		PlayN.keyboard().setListener(new Keyboard.Adapter() {
			@Override
			public void onKeyDown(Keyboard.Event event) {
				if (event.key() == Key.ESCAPE) {
					game.backButtonPressed();
				}
			}
		});
	}

	public static JavaPlatform.Config config() {
		JavaPlatform.Config config = new JavaPlatform.Config();
		config.width = 1280;
		config.height = 800;
		return config;
	}

	public static void main(String[] args) {
		JavaPlatform.register(config());
		TupsuJava game = new TupsuJava();
		listenToKeys(game);
		PlayN.run(game);
	}
}
