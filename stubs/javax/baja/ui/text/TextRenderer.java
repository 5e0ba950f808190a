// Stand-in for the UI toolkit's text renderer (javax.baja.ui.text.TextRenderer): colors of segments;
// nothing is painted.
package javax.baja.ui.text;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;

public class TextRenderer
{
  public void paintBackground(Graphics g) {}
  public BBrush getForeground(Segment seg) { return BBrush.NULL; }
}
