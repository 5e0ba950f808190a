// Stand-in for the UI toolkit's text segment (javax.baja.ui.text.Segment): a run of text of one kind.
package javax.baja.ui.text;

public class Segment
{
  public Segment(String text, int kind) { this.text = text; this.kind = kind; }
  public final String text;
  public final int kind;
}
