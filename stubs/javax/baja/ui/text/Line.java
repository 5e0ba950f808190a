// Stand-in for the UI toolkit's text line (javax.baja.ui.text.Line): a line's characters and its
// segments (runs of one kind).
package javax.baja.ui.text;

public class Line
{
  public Line(char[] chars, Segment[] segments) { this.chars = chars; this.segments = segments; }
  public int getColumnCount() { return chars.length; }
  public final char[] chars;
  public final Segment[] segments;
}
