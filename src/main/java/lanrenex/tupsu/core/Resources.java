/*
 * Reads a JSON resource list and fills static maps of images and sound paths by id, which other
 * code reads through image and sound. The constructor fetches the list asynchronously and queues
 * each image on an AssetWatcher. The watcher starts only after every entry is handled, and loaded
 * runs when it reports done. Regions are cut from images already in the map, so they must come
 * after their source in the list.
 */
package lanrenex.tupsu.core;

import java.util.HashMap;

import playn.core.AssetWatcher;
import playn.core.Image;
import playn.core.Json;
import playn.core.Platform;
import playn.core.PlayN;
import playn.core.util.Callback;

public class Resources
{
	/**
	 * Static, so entries are shared by every Resources instance; loading an id again releases and
	 * replaces the old image.
	 */
	static HashMap<String, Image> imageMap = new HashMap<String, Image>();
	static HashMap<String, String> soundMap = new HashMap<String, String>();
	
	public static Image image(String key)
	{
		return imageMap.get(key);
	}
	
	public static String sound(String key)
	{
		return soundMap.get(key);
	}
	
	public Resources(String resourceFile)
	{
		final AssetWatcher assetWatcher = new AssetWatcher(new AssetWatcher.Listener() {
			@Override
			public void done() {
				loaded();
			}
			@Override
			public void error(Throwable e) {}
		});
		
		PlayN.assets().getText(resourceFile, new Callback<String>() 
	      {
	        public void onSuccess(final String resource)
	        {
	        	// Each entry has type, id and src; type matches case-insensitively, and unknown
	        	// types are skipped.
	        	Json.Array res = PlayN.json().parse(resource).getArray("resources");
	        	for (int i = 0; i < res.length(); ++i)
	        	{
	        		final Json.Object resObj = res.getObject(i);
	        		if (resObj.getString("type").equalsIgnoreCase("image"))
		        	{
	        			loadImageAssets(resObj.getString("src"), resObj.getString("id"), assetWatcher);
		        	}
	        		else if (resObj.getString("type").equalsIgnoreCase("asset"))
		        	{
	        			// Asset entries append _l.png in low graphics, otherwise .png, to src.
	        			final String s = PhysWorld.lowGraphics ? "_l.png" : ".png";
	        			loadImageAssets(resObj.getString("src") + s, resObj.getString("id"), assetWatcher);
		        	}
	        		else if (resObj.getString("type").equalsIgnoreCase("sprite"))
		        	{
	        			loadImageAssets(resObj.getString("src"), resObj.getString("id"), assetWatcher);
		        	}
		        	else if (resObj.getString("type").equalsIgnoreCase("sound"))
		        	{
		        		// Sounds are not fetched here; only the path is stored, prefixed with html
		        		// on HTML.
		        		String prefix = "";
		        		if (PlayN.platformType() == Platform.Type.HTML)
		        		{
		        			prefix = "html";
		        		}
		        		loadSoundAssets(prefix + resObj.getString("src"), resObj.getString("id"), assetWatcher);
		        	}
		        	else if (resObj.getString("type").equalsIgnoreCase("region"))
		        	{		        		
		        		final String key = resObj.getString("id");
		        		
		        		// A region is a sub-image of the image stored under src. Its coordinates
		        		// are scaled by 0.25 in low graphics, so x 400 becomes 100.
		        		if (imageMap.containsKey(key))
		        		{
		        			imageMap.get(key).clearTexture();
		        			imageMap.remove(key);
		        		}
		        		
		        		final float x = resObj.getNumber("x");
		        		final float y = resObj.getNumber("y");
		        		final float w = resObj.getNumber("w");
		        		final float h = resObj.getNumber("h");
		        		final float f = PhysWorld.lowGraphics ? 0.25f : 1;
		        		
		        		imageMap.put(key, image(resObj.getString("src")).subImage(x * f, y * f, w * f, h * f));
		        	}
	        	}
	        	
	        	// Starting after all entries are queued means done cannot fire before every image
	        	// is added.
	        	assetWatcher.start();
	        }
	 
	        // On failure the watcher is never started, so loaded() does not run; the failure is
	        // logged.
	        public void onFailure(Throwable cause) {
	        	PlayN.log().warn("Could not load the resource list " + resourceFile, cause);
	        }
	    });
	}
	
	private void loadImageAssets(String path, String key, AssetWatcher assetWatcher)
	{
		if (imageMap.containsKey(key))
		{
			imageMap.get(key).clearTexture();
			imageMap.remove(key);
		}
		final Image image = PlayN.assets().getImage(path);
		assetWatcher.add(image);
		imageMap.put(key, image);
	}
	
	private void loadSoundAssets(String path, String key, AssetWatcher assetWatcher)
	{
		// Unlike images, the first path stored for an id is kept and later ones are ignored.
		if (!soundMap.containsKey(key))
		{
			soundMap.put(key, path);
		}
	}
	
	//overridden by subclasses
	public void loaded() {}
	
	public static void clearData()
	{
		// Only images are dropped; sound paths stay, and no textures are released here.
		imageMap.clear();
	}
}
