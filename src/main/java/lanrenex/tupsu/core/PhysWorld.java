/*
 * Holds global screen and physics settings: pixels per physics unit, the screen size in physics
 * units, a low-graphics flag, and a font family and sizes derived from the unit. The static fields
 * initialise in declaration order, so width and height divide by the already computed unit. reinit
 * recomputes the unit, the flag and the sizes, but the final font sizes keep their first values.
 * isLowGraphics reads the stored settings and writes them back.
 */
package lanrenex.tupsu.core;

import playn.core.Json;
import playn.core.Platform;
import playn.core.PlayN;
import playn.core.json.JsonParserException;

public abstract class PhysWorld
{
	/**
	 * When false, the next isLowGraphics call that reaches the masking step reports low graphics
	 * and stores hd as false.
	 */
	public static boolean canUseHd = true;
	//how many pixels in physics unit
	public static float pxInPhysUnit = getUnit();
	public static boolean lowGraphics = isLowGraphics();
	
	public static float width = PlayN.graphics().width() / pxInPhysUnit;
	public static float height = PlayN.graphics().height() / pxInPhysUnit;
	
	public static String fontFamily = PlayN.platformType() != Platform.Type.IOS ? "Comic Sans MS" : "Chalkboard SE";
	public static final float fontMiddleSmall = pxInPhysUnit;
	
	public static final float fontBig = fontMiddleSmall * 2;
	public static final float fontMiddle = fontMiddleSmall * 1.5f;
	
	public static void reinit()
	{
		pxInPhysUnit = getUnit();
		lowGraphics = isLowGraphics();
		width = PlayN.graphics().width() / PhysWorld.pxInPhysUnit;
		height = PlayN.graphics().height() / PhysWorld.pxInPhysUnit;
	}
	
	public static boolean isLowGraphics()
	{
		boolean hd = true;
		
		// If a settings entry exists, its hd value wins, with true as the default; otherwise a
		// default is picked from the platform and screen size. The result, masked by canUseHd, is
		// written back as a JSON object holding only hd. If parsing fails, the exception is
		// swallowed and hd stays true.
		final String resource = PlayN.storage().getItem("settings");
		
		if (resource != null)
		{
			try
			{
				Json.Object settingsData = PlayN.json().parse(resource);
				
				if (settingsData.containsKey("hd"))
				{
					hd = settingsData.getBoolean("hd");
				}
				
				hd &= canUseHd;
				
		        Json.Writer writer = PlayN.json().newWriter();
		        writer.object();
		        writer.value("hd", hd);
		        writer.end();
		        
				PlayN.storage().setItem("settings", writer.write());
			}
			catch (JsonParserException e) {}
		}
		else
		{
			// Android counts as hd only at exactly 1280x800.
			if (PlayN.platformType() == Platform.Type.ANDROID)
			{
				if (PlayN.graphics().width() == 1280 && PlayN.graphics().height() == 800)
				{
					hd = true;
				}
				else
				{
					hd = false;
				}
							
			}
			else if (PlayN.platformType() == Platform.Type.IOS)
			{
				// iOS widths under 900 turn hd off, and HTML is always off; any other platform
				// keeps true.
				if (PlayN.graphics().width() < 900)
				{
					hd = false;
				}
			}
			else if (PlayN.platformType() == Platform.Type.HTML)
			{
				hd = false;
			}
			
			hd &= canUseHd;
	        Json.Writer writer = PlayN.json().newWriter();
	        writer.object();
	        writer.value("hd", hd);
	        writer.end();
			PlayN.storage().setItem("settings", writer.write());
		}
		
		return !hd;
	}
	
	public static float getUnit()
	{
		// In general the unit falls linearly with width: 26.666668 at width 1280, dropping 7 for
		// each 500 px narrower. For example, width 780 gives 26.666668 - 7 = 19.666668. iOS at
		// exactly 1024x768 is fixed at 26.666668.
		if (PlayN.graphics().width() == 1024 && PlayN.graphics().height() == 768 &&
			PlayN.platformType() == Platform.Type.IOS)
		{
			return 26.666668f;
		}
		else if (PlayN.platformType() == Platform.Type.ANDROID)
		{
			if (PlayN.graphics().width() > 900)
			{
				// Android wider than 900 gets 7 more than the general formula; for example, width
				// 1000 gives 33.666668 - 3.92 = 29.746668.
				return (1280 - PlayN.graphics().width()) / 500f * -7f + 33.666668f;
			}
			else if (PlayN.graphics().width() > 700)
			{
				return 26.666668f + (1280 - PlayN.graphics().width()) / 500f * -7f;
			}
			else if (PlayN.graphics().width() > 400)
			{
				return 26.666668f + (1280 - PlayN.graphics().width()) / 500f * -7f;
			}
			else
			{
				return 26.666668f + (1280 - PlayN.graphics().width()) / 500f * -7f;
			}
		}
		else
		{
			return 26.666668f + (1280 - PlayN.graphics().width()) / 500f * -7f;
		}
	}
}
