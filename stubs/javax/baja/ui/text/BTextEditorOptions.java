// Stand-in for the UI toolkit's text editor options (javax.baja.ui.text.BTextEditorOptions): the color
// coding of segments.
package javax.baja.ui.text;

import javax.baja.gx.BColor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;

public class BTextEditorOptions extends BUserOptions
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextEditorOptions.class);

  public static BTextEditorOptions make() { return new BTextEditorOptions(); }

  /** The color of each kind of segment. */
  public static class ColorCoding
  {
    public BColor getColor(Segment seg) { return BColor.black; }
  }

  public ColorCoding getColorCoding() { return coding; }

  private final ColorCoding coding = new ColorCoding();
}
