// Stand-in for the UI toolkit's text renderer (javax.baja.ui.text.TextRenderer): colors of segments;
// nothing is painted.
package javax.baja.ui.text;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;

public class TextRenderer
{
  public void paintBackground(Graphics g) {}
  public BBrush getForeground(Segment seg) { return BBrush.NULL; }
  /** The editor's background (none: the theme's). */
  public BBrush getBackground() { return BBrush.NULL; }

  /** What a line's painting needs: the line, its index and the selected columns. */
  public static class LineInfo
  {
    public Line line;
    public int lineIndex;
    public int selectionStartColumn, selectionEndColumn;
  }

  /** Paint one line of text (nothing is painted here). */
  public void paintLine(Graphics g, LineInfo line) {}
}
