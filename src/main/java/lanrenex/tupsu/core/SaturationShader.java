/*
 * GL shader for indexed textured triangles. Its fragment program scales each texel by u_Alpha and
 * multiplies the RGB by 0.9 + 0.1 * sin of the fragment's screen y. This gives horizontal bands
 * between 0.8 and 1.0 brightness while alpha is left as scaled.
 */
package lanrenex.tupsu.core;

import playn.core.gl.GLContext;
import playn.core.gl.GLProgram;
import playn.core.gl.GLShader;
import playn.core.gl.IndexedTrisShader;

public class SaturationShader extends IndexedTrisShader
{
  private float _alpha = 1.0f;
  
  public SaturationShader(GLContext ctx)
  {
    super(ctx);
  }
 
  public void setAlpha(float alpha)
  {
	  _alpha = alpha;
  }
  
  @Override
  protected String textureFragmentShader()
  {
	  return "#ifdef GL_ES\n" +
	      "precision highp float;\n" +
	      "#endif\n" +
	      "uniform sampler2D u_Texture;\n" +
	      "varying vec2 v_TexCoord;\n" +
	      "uniform float u_Alpha;\n" +
	      "const vec2 resolution = vec2(800,600);\n" +
	      "void main(void) {\n" +
	      "  vec2 q = gl_FragCoord.xy / resolution.xy;\n" +
	      "  vec2 uv = 0.5 + (q-0.5);\n" +
	      "  vec4 textureColor = texture2D(u_Texture, v_TexCoord);\n" +
	      "  vec4 pixelColor = textureColor * u_Alpha;\n" +
	      "  gl_FragColor = vec4(pixelColor.rgb*(0.9+0.1*sin(uv.y*1000.0)), pixelColor.a);\n" +
	      "}";
  }
 
  @Override
  protected GLShader.Extras createTextureExtras(GLProgram prog)
  {
    // Supplies the extras that this shader's textured program uses when it is prepared.
    return new MyTextureExtras(prog);
  }
 
  protected class MyTextureExtras extends GLShader.TextureExtras
  {
    public MyTextureExtras(GLProgram prog)
    {
      super(prog);
    }
 
    @Override
    public void prepare(int tex, boolean justActivated) {
    }
  }
}
