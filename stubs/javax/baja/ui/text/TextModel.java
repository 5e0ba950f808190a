// Stand-in for the UI toolkit's text model (javax.baja.ui.text.TextModel): the lines of a text
// editor; every change goes through update, which hands the text to the editor and calls
// textModified.
package javax.baja.ui.text;

import java.util.ArrayList;
import java.util.List;

public class TextModel
{
  public TextModel() {}

  public BTextEditor getEditor() { return editor; }
  void setEditor(BTextEditor e) { editor = e; }

  public int getLineCount() { return lines.length; }
  public Line getLine(int index) { return lines[index]; }

  /** Characters of all lines, a line break counted as one. */
  public int getTextLength()
  {
    int n = Math.max(0, lines.length - 1);
    for (Line l : lines) n += l.getColumnCount();
    return n;
  }

  public Position getEndPosition() { return new Position(lines.length - 1, lines[lines.length - 1].getColumnCount()); }

  public String getText() { return getText(new Position(0, 0), getEndPosition()); }

  public String getText(Position start, Position end)
  {
    StringBuilder s = new StringBuilder();
    for (int i = start.line; i <= end.line && i < lines.length; ++i)
    {
      char[] c = lines[i].chars;
      int from = i == start.line ? Math.min(start.column, c.length) : 0;
      int to = i == end.line ? Math.min(end.column, c.length) : c.length;
      s.append(c, from, Math.max(0, to - from));
      if (i < end.line) s.append('\n');
    }
    return s.toString();
  }

  public void setText(String text) { update(split(text == null ? "" : text)); }

  public void insert(Position p, String text)
  {
    String all = getText();
    int at = offset(p);
    setText(all.substring(0, at) + text + all.substring(at));
  }

  public void insert(Position p, char[] chars, int off, int len) { insert(p, new String(chars, off, len)); }

  public void remove(Position start, Position end)
  {
    String all = getText();
    setText(all.substring(0, offset(start)) + all.substring(offset(end)));
  }

  /** Takes the new lines, hands the text to the editor and calls textModified. */
  protected void update(Line[] lines)
  {
    this.lines = lines.length == 0 ? split("") : lines;
    if (editor != null) editor.modelUpdated(getText());
    textModified();
  }

  /** Takes the text of an editor the model is set on: no change of the text, so no textModified. */
  void load(String text)
  {
    this.lines = split(text == null ? "" : text);
    if (editor != null) editor.modelUpdated(getText());
  }

  /** Called after each change of the text. */
  protected void textModified() {}

  private int offset(Position p)
  {
    int at = 0;
    for (int i = 0; i < p.line && i < lines.length; ++i) at += lines[i].getColumnCount() + 1;
    return Math.min(at + (p.line < lines.length ? Math.min(p.column, lines[p.line].getColumnCount()) : 0), getTextLength());
  }

  static Line[] split(String text)
  {
    List<Line> out = new ArrayList<>();
    for (String s : text.split("\n", -1)) out.add(new Line(s.toCharArray(), new Segment[0]));
    return out.toArray(new Line[0]);
  }

  private BTextEditor editor;
  private Line[] lines = split("");
}
