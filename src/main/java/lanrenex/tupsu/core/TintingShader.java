/*
 * Shader for indexed textured triangles that multiplies each texel by a stored ARGB tint. The
 * constructor or setColor unpacks the colour into channels from 0 to 1. The texture extras bind it
 * as u_Tint on every prepare, so setColor takes effect at the next prepare.
 */
package lanrenex.tupsu.core;

import playn.core.gl.GLContext;
import playn.core.gl.GLProgram;
import playn.core.gl.GLShader;
import playn.core.gl.IndexedTrisShader;

public class TintingShader extends IndexedTrisShader {
 
  protected float _alpha;
  protected float _red;
  protected float _green;
  protected float _blue;  
  
  public TintingShader(GLContext ctx, int color) {
    // Unpacks 0xAARRGGBB; the & 0xFF drops the sign bits left by the arithmetic shift. For
    // example, 0x80FF0000 gives alpha 128/255 ≈ 0.502, red 1, green 0 and blue 0.
    this(ctx, ((color >> 24) & 0xFF) / 255f, ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);
  }
  
  public TintingShader(GLContext ctx, float alpha, float red, float green, float blue) {
    super(ctx);
    _alpha = alpha;
    _red = red;
    _green = green;
    _blue = blue;
  }
 
  public void setColor(int color)
  {
	_alpha = ((color >> 24) & 0xFF) / 255f;
	_red = ((color >> 16) & 0xFF) / 255f;
	_green = ((color >> 8) & 0xFF) / 255f;
	_blue = (color & 0xFF) / 255f;
  }
  
  @Override
  protected String textureFragmentShader() {
    return "#ifdef GL_ES\n" +
      "precision highp float;\n" +
      "#endif\n" +
      "uniform sampler2D u_Texture;\n" +
      "varying vec2 v_TexCoord;\n" +
      "uniform float u_Alpha;\n" +
      "uniform vec4 u_Tint;\n" +
      "void main(void) {\n" +
      "  vec4 textureColor = texture2D(u_Texture, v_TexCoord);\n" +
      "  gl_FragColor = textureColor * u_Tint * u_Alpha;\n" +
      "}";
  }
 
  @Override
  protected GLShader.Extras createTextureExtras(GLProgram prog) {
    return new MyTextureExtras(prog);
  }
 
  protected class MyTextureExtras extends GLShader.TextureExtras
  {
    private final GLShader.Uniform4f uTintColor;
    private final GLShader.Uniform1f uAlpha;
    
    public MyTextureExtras(GLProgram prog)
    {
      super(prog);
      // Uniform handles are looked up once per program and reused at each prepare.
      uTintColor = prog.getUniform4f("u_Tint");
      uAlpha = prog.getUniform1f("u_Alpha");
    }

    /**
     * Binds the stored colour as the tint each time the shader is prepared. The base shader
     * binds no u_Alpha, and the colour's own alpha is in the tint, so u_Alpha is 1.
     */
    @Override
    public void prepare(int tex, boolean justActivated) {
      super.prepare(tex, justActivated);
      uTintColor.bind(_red, _green, _blue, _alpha);
      uAlpha.bind(1f);
    }
  }
}
