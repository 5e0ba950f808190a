// Stand-in for the UI toolkit's text parser (javax.baja.ui.text.TextParser): splits a line of a
// text editor into segments of types (plain text, keywords, ...) that its renderer colours. A
// subclass's nextSegment() advances over the characters of the next segment (current is the
// character it is at, next the one after, -1 past the end) and returns newSegment(type).
package javax.baja.ui.text;

import java.util.ArrayList;
import java.util.List;

public abstract class TextParser
{
  /** The segments of the line. */
  public Segment[] parse(String line)
  {
    this.line = line;
    start = 0;
    pos = -1;
    advance();
    List<Segment> list = new ArrayList<>();
    while (pos < line.length())
    {
      int before = pos;
      Segment s = nextSegment();
      if (s != null && s.length > 0) list.add(s);
      if (pos == before) { advance(); list.add(newSegment(0)); }
    }
    return list.toArray(new Segment[0]);
  }

  /** The next segment, from the current character on. */
  protected abstract Segment nextSegment();

  /** Moves to the next character; false when there is none (the end of the line). */
  protected boolean advance()
  {
    if (pos < line.length()) pos++;
    current = pos < line.length() ? line.charAt(pos) : -1;
    next = pos + 1 < line.length() ? line.charAt(pos + 1) : -1;
    return pos < line.length();
  }

  /** The segment of the type from the end of the last one to the current character. */
  protected Segment newSegment(int type)
  {
    Segment s = new Segment(type, start, pos - start);
    start = pos;
    return s;
  }

  /** The segment of the white space at the current character; null when there is none. */
  protected Segment parseWhitespace()
  {
    if (current < 0 || !Character.isWhitespace(current)) return null;
    while (advance() && Character.isWhitespace(current)) {}
    return newSegment(0);
  }

  protected int current = -1, next = -1;
  private String line = "";
  private int start, pos;
}
