/*
 * Formats a float as text for shader source, appending .0 when the text has no decimal point.
 */
package lanrenex.tupsu.core;

public class ShaderUtil {
	  public static String format(float v) {
	    String s = String.valueOf(v);
	    if (s.indexOf('.') == -1) {
	      return s + ".0";
	    } else {
	      return s;
	    }
	  }
	}
