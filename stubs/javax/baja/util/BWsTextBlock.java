// Stand-in for the framework utilities (javax.baja.util.BWsTextBlock): a text note placed on a wire
// sheet; its look is held in properties (colors and font as their string forms).
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWsTextBlock
  extends BComponent
{
  public static final Property text = newProperty(0, "", null);
  public static final Property font = newProperty(0, "12pt sans-serif", null);
  public static final Property foreground = newProperty(0, "#000000", null);
  public static final Property background = newProperty(0, "#00000000", null);
  public static final Property border = newProperty(0, false, null);
  public static final Property selectable = newProperty(0, true, null);

  public String getText() { return getString(text); }
  public String getFont() { return getString(font); }
  public String getForeground() { return getString(foreground); }
  public String getBackground() { return getString(background); }
  public boolean getBorder() { return getBoolean(border); }
  public boolean getSelectable() { return getBoolean(selectable); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWsTextBlock.class);
}
