// Stand-in for the UI toolkit's text selection (javax.baja.ui.text.TextSelection): the range from a
// start to an end position, empty when none is selected.
package javax.baja.ui.text;

public class TextSelection
{
  public boolean isEmpty() { return start == null || start.equals(end); }
  public Position getStart() { return start; }
  public Position getEnd() { return end; }
  public void select(Position start, Position end) { this.start = start; this.end = end; }
  public void deselect() { start = end = null; }

  private Position start, end;
}
