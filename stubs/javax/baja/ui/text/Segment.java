// Stand-in for the UI toolkit's text segment (javax.baja.ui.text.Segment): a run of text of one kind.
package javax.baja.ui.text;

public class Segment
{
  public Segment(String text, int kind) { this.text = text; this.kind = kind; this.type = kind; this.offset = 0; this.length = text.length(); }
  /** A run of a line's characters: its type (kind), first column and length. */
  public Segment(int type, int offset, int length) { this.text = null; this.kind = type; this.type = type; this.offset = offset; this.length = length; }
  public final String text;
  public final int kind;
  public final int type, offset, length;
}
