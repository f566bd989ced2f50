/*
 * Plays music tracks and short sound effects by keyed asset name. Each request goes either to
 * PlayN Sound objects on non-HTML platforms or to the Web Audio API through JSNI natives in HTML
 * builds. All state is static: the current track key, caches of loaded sounds per key, a pause
 * flag that blocks new playback, and an Android throttle flag. Assets load on first use and play
 * from their load callback. Volume changes are driven by two-second EasingUtils linear timeouts,
 * which only progress while something calls EasingUtils.update.
 */
package lanrenex.tupsu.core;

import java.util.HashMap;

import playn.core.AssetWatcher;
import playn.core.Platform;
import playn.core.PlayN;
import playn.core.Sound;

public class GameMusic{
	private static Sound androidSound;
	/**
	 * Target volume for music and the gain every HTML source starts at; fades scale between 0 and
	 * this value.
	 */
	private static float musicGain = 0.2f;
	/**
	 * Key of the current track, kept while paused so toggle() can restart it.
	 */
	private static String music = null;
	/**
	 * Last sound effect or track obtained; on Android it is polled to end the effect throttle
	 * early.
	 */
	private static Sound tone = null;
	private static boolean loading = false;
	
	/**
	 * Native cache; an entry is added before its asset finishes loading.
	 */
	private static HashMap<String, Sound> soundMap = new HashMap<String, Sound>();
	private static boolean paused = false;
	
	/**
	 * While true, unforced Android effects are dropped.
	 */
	static boolean blockAndroidSound = false;
	
	/**
	 * Turning music back on restarts the remembered track with force, which on HTML replays it
	 * even when the key is the same.
	 */
	public static void toggle() {
		paused = !paused;
			
		if (paused) {
			musicStop();
		}
		else if (music != null) {
			musicStart(music, true);
		}
	}
	
	public static boolean isOff() {
		return paused;
		
	}
	
	public static void musicStop() {
		if (PlayN.platformType() != Platform.Type.HTML) {
			musicStopNative();
		}
		else 
			musicStopHtml();
	}
	
	public static void musicStart( String key) {
		musicStart(key, false);
	}
	
	/**
	 * Does nothing while paused. force is honoured only on HTML; native requests go through
	 * musicPlayNative, which skips a track that is already playing.
	 */
	public static void musicStart( String key, boolean force) {
		if (!paused) {
			if (PlayN.platformType() != Platform.Type.HTML) {
				musicPlayNative(key);
			}
			else 
				musicStartHtml(key, force);
		}
	}
	
	/**
	 * Only HTML fades out; on other platforms the call has no effect.
	 */
	public static void musicFadeout() {
		if (PlayN.platformType() == Platform.Type.HTML) {
			musicFadeoutHtml();
		}
	}
	
	public static void play(String key, boolean force) {
		if (!paused) {
			if (PlayN.platformType() != Platform.Type.HTML) {
				playNative(key, force);

			}
			else 
				playHtml(key, force);
		}
	}

	public static void play(String key) {
		if (!paused) {
			if (PlayN.platformType() != Platform.Type.HTML) {
				playNative(key, false);
			}
			else 
				playHtml(key, false);
		}
	}
	private static void musicStopNative() {
		
		// containsKey(null) is simply false on a HashMap, so a call before any track is set does
		// nothing.
		if (soundMap.containsKey(music)) {
			if (soundMap.get(music).isPlaying()) {
				soundMap.get(music).stop();
			}
		}

	}
	
	private static void musicStartNative(final String key, boolean force) {
		
	
		// A different key, or force, fades the playing track down over two seconds, then stops it
		// and either fades in the cached new track or loads it. The update callback reads music,
		// which still names the old track until function() runs.
		if (music != null && soundMap.containsKey(music) && soundMap.get(music).isPlaying()) {
			if (!music.equals(key) || force) {
				EasingUtils easingUtils = new EasingUtils(); 
				easingUtils.addTimeoutFunc(0, 2.0f, EasingUtils.EasingCurve.LINEAR,  new EasingUtils.EasingFunction() {
					public void function() {
                        soundMap.get(music).stop();
                        if (soundMap.containsKey(key)) {
                        	music = key;
                        	musicFadeinNative();
                        }
                        else {
                        	loadMusicNative(key);
                        }
					}
					public void update(float ease) {
			                soundMap.get(music).setVolume((1 - ease) * musicGain);
					}
				});
			}
		}
		else {
	        // When nothing is playing, the cached track starts looping at its current volume, or
	        // it is loaded.
	        if (soundMap.containsKey(key)) {
	          soundMap.get(key).setLooping(true);
	          soundMap.get(key).play();
	        }
	        else {
	        	loadMusicNative(key);
	        }
		}
		
	}

	private static void loadMusicNative(final String key) {
	    AssetWatcher assetWatcher = new AssetWatcher(new AssetWatcher.Listener() {
	        @Override
	        public void done() 
	        {
	          // do something when all the assets have loaded
	        	if (soundMap.containsKey(music)) {
	        		musicFadeinNative();
	        	}
	        }

	        @Override
	        public void error(Throwable e)
	        {
	          PlayN.log().debug(e.toString());
	        }
	      });
        // music and the cache are set before loading starts, so done() fades in whatever music
        // names when loading completes.
        music = key;
	    soundMap.put(key, PlayN.assets().getMusic(Resources.sound(key)));
        assetWatcher.add(soundMap.get(music));
        assetWatcher.start();
	        
	}

	/**
	 * Starts the current track silent and looping, then ramps it linearly to musicGain over two
	 * seconds; e.g. halfway through the volume is 0.5 * 0.2 = 0.1.
	 */
	private static void musicFadeinNative() {
		soundMap.get(music).setVolume(0);
        soundMap.get(music).setLooping(true);
        soundMap.get(music).play();
		EasingUtils easingUtils = new EasingUtils(); 
		easingUtils.addTimeoutFunc(0, 2.0f, EasingUtils.EasingCurve.LINEAR,  new EasingUtils.EasingFunction() {
			public void function() {
                soundMap.get(music).setVolume(musicGain);			}
			public void update(float ease) {
	                soundMap.get(music).setVolume(ease * musicGain);
			}
		});
		
		
	}
	
	private static void musicFadeoutNative() {
		// Stops the playing track at once and schedules a two-second ramp from musicGain to 0 that
		// ends with a second stop.
		if (soundMap.containsKey(music) ) {
			if (soundMap.get(music).isPlaying()) {
				soundMap.get(music).stop();
				EasingUtils easingUtils = new EasingUtils(); 
				easingUtils.addTimeoutFunc(0, 2.0f, EasingUtils.EasingCurve.LINEAR,  new EasingUtils.EasingFunction() {
					public void function() {
						
		                soundMap.get(music).stop();
					}
					public void update(float ease) {
			                soundMap.get(music).setVolume((1 - ease) * musicGain);
					}
				});
			}
		}
	}
	
	
	private static void playNative(final String key, boolean force) {
		if (PlayN.platformType() == Platform.Type.ANDROID) {
			// Forced effects bypass the throttle, fetching and playing the sound each time.
			if (force) {
				
				PlayN.assets().getSound(Resources.sound(key)).play();
			}
			else {
				// The flag is set right after an unforced effect plays and is cleared by the
				// TimerUtils callback scheduled with 0.3, so effects in between are dropped.
				if (!blockAndroidSound) {
					tone = PlayN.assets().getSound(Resources.sound(key));
					tone.play();
					TimerUtils timerUtils = new TimerUtils();
					timerUtils.addTimeoutFunc(0.3f, new TimerUtils.TimerFunction() {
						public void function() {
							blockAndroidSound = false;
						}
					});
					blockAndroidSound = true;
				}
				else if (blockAndroidSound) {
					// A blocked call is still dropped, but if the last tone has already stopped it
					// lifts the block for the next call.
					if (tone != null && !tone.isPlaying()) {
						blockAndroidSound = false;
					}
				}
			}
			
		} //not android
		else {

			        if (soundMap.containsKey(key)) {
			            // A cached effect is not restarted while it plays unless forced.
			            if (!soundMap.get(key).isPlaying() || force) {
			                soundMap.get(key).play();
			            }
			        }
			        else {
					      AssetWatcher assetWatcher = new AssetWatcher(new AssetWatcher.Listener() {
						        @Override
						        public void done() 
						        {
						          // do something when all the assets have loaded
						        	loading = false;
			                        soundMap.get(key).play();
						        
						        }

						        @Override
						        public void error(Throwable e)
						        {
						        }
						      });
				  // Because the sound is cached before its load completes, a repeat call during
				  // loading takes the cached branch instead of loading again.
				  tone = PlayN.assets().getSound(Resources.sound(key));
				  soundMap.put(key, tone);
				  assetWatcher.add(tone);
				  assetWatcher.start();

			        }
			

		}
	}

	private static void musicPlayNative(final String key) {

            // A cached track that is already playing is left alone, so requesting the current
            // track does nothing.
            if (soundMap.containsKey(key)) {
                if (!soundMap.get(key).isPlaying()) {
                	crossFadeNative(key);
                }
            }
            else {

			      AssetWatcher assetWatcher = new AssetWatcher(new AssetWatcher.Listener() {
				        @Override
				        public void done() 
				        {
				          // do something when all the assets have loaded
				        	loading = false;
			        	   // Loaded while the music is off, the track is only noted for toggle().
			        	   if (paused) music = key;
			        	   else crossFadeNative(key);
				        
				        }

				        @Override
				        public void error(Throwable e)
				        {
				        }
				      });
				// Obtained as music rather than as a sound effect, and cached at once.
				tone = PlayN.assets().getMusic(Resources.sound(key));
				
				soundMap.put(key, tone);

			      assetWatcher.add(tone);
			      assetWatcher.start();

            }
		



	}
	private static void crossFadeNative(final String key) {
		 // The new track always starts silent and looping before the code decides whether to
		 // crossfade.
		 soundMap.get(key).setVolume(0);
		 soundMap.get(key).setLooping(true);
		 soundMap.get(key).play();
		// music != key compares references. Only when another track is playing does it crossfade.
		// music keeps naming the old track until function() swaps it, so update can dim the old
		// one while raising the new; e.g. at ease 0.25 the new track is at 0.05 and the old at
		// 0.15.
		if (music != null && soundMap.get(music).isPlaying() && music != key) {
			 EasingUtils easingUtils = new EasingUtils(); 
			 easingUtils.addTimeoutFunc(0, 2.0f, EasingUtils.EasingCurve.LINEAR,  new EasingUtils.EasingFunction() {
			   public void function() {
	              soundMap.get(music).stop();
	              soundMap.get(key).setVolume(musicGain);
	              music = key;
			   }
			   public void update(float ease) {
				   soundMap.get(key).setVolume(ease * musicGain);
		           soundMap.get(music).setVolume((1 - ease) * musicGain);
			   }
			});
		}
		else {
			  // With no other track playing, the key is adopted at once and the track just fades
			  // in.
			  music = key;
			  EasingUtils easingUtils = new EasingUtils(); 
			  easingUtils.addTimeoutFunc(0, 2.0f, EasingUtils.EasingCurve.LINEAR,  new EasingUtils.EasingFunction() {
			   public void function() {
                  soundMap.get(key).setVolume(musicGain);
			   }
			   public void update(float ease) {
				   soundMap.get(key).setVolume(ease * musicGain);
			   }
			  });
		}
	}
	

	private static void musicStopHtml() {
		// The audio context is created on first use and reused after that.
		if (context == null) {
			context = getHtmlSound();
		}
		if (soundHtmlMap.containsKey(music)) {
			htmlStopSound(soundHtmlMap.get(music));
		}
	
	}

	private static void musicStartHtml(String key, boolean force) {
		if (context == null) {
			context = getHtmlSound();
		}
		if (soundHtmlMap.containsKey(key)) {
			if (music != null) {
				// Requesting the current track without force leaves it playing.
				if (music.equals(key) && !force)  {
					return;
				}
				
				htmlStopSound(soundHtmlMap.get(music));
			}
			
			music = key;
			AudioBuffer obj = soundHtmlMap.get(key);
			
			htmlPlaySound(context, obj, obj.buffer, true, false);
		}
		else {	
			// Not decoded yet: a fresh GameMusic instance receives the load callback, which works
			// because all the state it touches is static.
			loadHtmlSound(context, new GameMusic(), Resources.sound(key), key, false);
		}
		
	}
	private static void musicFadeoutHtml() {
		if (context == null) {
			context = getHtmlSound();
		}
		if (soundHtmlMap.containsKey(music)) {
			EasingUtils easingUtils = new EasingUtils(); 
			easingUtils.addTimeoutFunc(0, 2.0f, EasingUtils.EasingCurve.LINEAR,  new EasingUtils.EasingFunction() {
				public void function() {
					htmlStopSound(soundHtmlMap.get(music));
				}
				public void update(float ease) {
					htmlsetSoundVolume(soundHtmlMap.get(music), (1-ease) * musicGain);
				}
			});
		
		}
	}

	private static void playHtml(String key, boolean force) {
		if (context == null) {
			context = getHtmlSound();
		}
		if (soundHtmlMap.containsKey(key)) {
			AudioBuffer obj = soundHtmlMap.get(key);
			
			// A cached clip restarts from the beginning on each call, cutting off any earlier
			// playback of the same clip.
			htmlPlaySound(context, obj, obj.buffer, false, force);
		}
		else {
			loadHtmlSound(context, new GameMusic(), Resources.sound(key), key, true);
		}
	}
	
	/**
	 * Called from the decode callback in loadHtmlSound; tone selects between a one-shot effect and
	 * a looping track.
	 */
	public void htmlSoundLoaded(Object buffer, String key, boolean tone) {
		soundHtmlMap.put(key, new AudioBuffer(buffer));
		AudioBuffer obj = soundHtmlMap.get(key);
		if (tone) {
			htmlPlaySound(context, obj, obj.buffer, false, false);
		}
		else {
			// Music that finishes loading late still replaces whatever track is current, but starts
			// only while the music is on.
			if (music != null) {
				htmlStopSound(soundHtmlMap.get(music));
			}
			music = key;
			if (!paused) htmlPlaySound(context, obj, obj.buffer, true, false);
		}
	}

	/**
	 * Web Audio context, set from getHtmlSound on first use.
	 */
	private static Object context= null;
	/**
	 * Decoded buffers by key; the natives also attach the current source and gain node to each
	 * wrapper.
	 */
	private static HashMap<String, AudioBuffer> soundHtmlMap = new HashMap<String, AudioBuffer>();
	@SuppressWarnings("unused")
	private class AudioBuffer{
		Object buffer = null;
		public AudioBuffer(Object buffer) {
			super();
			this.buffer = buffer;
		}
	}
	
	/**
	 * Creates an AudioContext, using the webkit-prefixed constructor where needed, and logs to the
	 * console instead of throwing when that fails.
	 */
	private static native Object getHtmlSound() /*-{
	try {
		// Fix up for prefixing
		window.AudioContext = window.AudioContext||window.webkitAudioContext;
		var context = new AudioContext();
		return context;
	}
	catch(e) {
		console.log('Web Audio API is not supported in this browser');
	}
}-*/;

	/**
	 * Fetches the file as an array buffer, decodes it with the context and passes the buffer back
	 * through the listener's htmlSoundLoaded. Decode errors are only logged, so the key never
	 * reaches the cache.
	 */
	private static native void loadHtmlSound(Object context, GameMusic listener, String path, String key, boolean tone) /*-{
	var request = new XMLHttpRequest();
	request.open("GET", path, true);
	request.responseType = "arraybuffer";

	request.onload = function() {
		context.decodeAudioData(request.response, function(buffer) {  
			listener.@lanrenex.tupsu.core.GameMusic::htmlSoundLoaded(Ljava/lang/Object;Ljava/lang/String;Z)(buffer, key, tone);
		},
		function(buffer) {
			console.log('Error decoding ' + path);
		});
	}

	request.send();
}-*/;
/**
 * A buffer source can only be started once. So each play stops the previous source for this buffer
 * and builds and starts a new one, played through its own gain node set to musicGain.
 */
private static native void htmlPlaySound(Object context, AudioBuffer audBuffer, Object buffer, boolean loop, boolean force) /*-{
	if (audBuffer.source != undefined) {
		try {
			audBuffer.source.stop();
		}
		catch (err) {
			
		}
	}
	source = context.createBufferSource(); // creates a sound source
	source.buffer = buffer;            // tell the source which sound to play
    
    audBuffer.source = source;
	audBuffer.gainNode = (context.createGain != undefined) ? context.createGain() : context.createGainNode();
	audBuffer.gainNode.connect(context.destination);
    audBuffer.gainNode.gain.value = @lanrenex.tupsu.core.GameMusic::musicGain;
    audBuffer.source.connect(audBuffer.gainNode);
	
	if (source.noteOn != undefined) {
		source.noteOn(0);        // play the source now
		// note: on older systems, may have to use deprecated noteOn(time);
	}
	else {
		source.start(0);
	}
	
	if (loop) {
		source.loop = true;
	}
}-*/;

/**
 * Errors from stop, such as stopping a source that never started, are swallowed.
 */
private static native void htmlStopSound(AudioBuffer audBuffer) /*-{
	if (audBuffer.source != undefined) {
		try {
			audBuffer.source.stop();
		}
		catch (err) {
			
		}
	}
}-*/;

/**
 * Affects only the gain node of the most recent play of that buffer; before any play it does
 * nothing.
 */
private static native void htmlsetSoundVolume(AudioBuffer audBuffer, float volume) /*-{
   try {
   	if (audBuffer.gainNode != undefined) {
		audBuffer.gainNode.gain.value = volume;
	}
   }
   catch (err) {
   	
   }
}-*/;
}
