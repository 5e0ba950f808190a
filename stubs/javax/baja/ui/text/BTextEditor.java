// Stand-in for the UI toolkit's text editor widget (javax.baja.ui.text.BTextEditor): keeps the text.
package javax.baja.ui.text;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BTextEditor extends BWidget
{
  public static final Property text = newProperty(0, "", null);
  public static final Property editable = newProperty(0, true, null);
  public static final Topic textModified = newTopic(0, null);
  public static final Topic caretModified = newTopic(0, null);
  /** Fired with a BFocusEvent when the editor gains or loses the focus. */
  public static final Topic focusEvent = newTopic(0, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextEditor.class);

  public BTextEditor() {}
  public BTextEditor(String s) { setText(s); }
  public BTextEditor(String s, boolean editable) { setText(s); setEditable(editable); }

  public String getText() { return getString(text); }
  public void setText(String s)
  {
    setString(text, s == null ? "" : s, null);
    if (model != null && !updating) model.setText(getText());
  }
  public boolean isEditable() { return getBoolean(editable); }
  public void setEditable(boolean v) { setBoolean(editable, v, null); }
  public void setRenderer(TextRenderer r) { renderer = r; }
  /** The parser that splits the text into segments for the renderer. */
  public void setParser(TextParser p) { parser = p; }
  public TextParser getParser() { return parser; }
  private TextParser parser;
  public TextRenderer getRenderer() { return renderer; }
  private TextRenderer renderer = new TextRenderer();
  public void selectAll() {}
  /** Whether the editor's text may be copied to the clipboard. */
  public boolean getAllowCopying() { return allowCopying; }
  public void setAllowCopying(boolean v) { allowCopying = v; }
  private boolean allowCopying = true;
  public void moveCaretToEnd() {}
  public BTextEditor getEditor() { return this; }

  /** The lines of the text; made from the text on first use. */
  public TextModel getModel() { if (model == null) setModel(new TextModel()); return model; }
  public void setModel(TextModel m)
  {
    String s = getText();
    model = m;
    m.setEditor(this);
    m.load(s);
  }
  /** Takes the text of the model after a change. */
  void modelUpdated(String s) { updating = true; try { setString(text, s, null); } finally { updating = false; } }
  public TextController getController() { return controller; }
  public void setController(TextController c) { controller = c; c.setEditor(this); }
  /** Whether the controller lets the text stand after an edit. */
  public boolean acceptsText(String s) { return controller.acceptText(s); }
  public TextSelection getSelection() { return selection; }
  public void moveCaretPosition(Position p) { caret = p; }
  public Position getCaretPosition() { return caret; }

  // find, replace and go to line: each asks for its text, then moves the caret and selection

  /** Asks for the text to find, then finds it after the caret. */
  public javax.baja.ui.CommandArtifact doFind()
  {
    String s = javax.baja.ui.BDialog.prompt(this, "Find", findText, 30);
    if (s != null && !s.isEmpty()) { findText = s; doFindNext(); }
    return null;
  }
  public javax.baja.ui.CommandArtifact doFindNext() { find(true); return null; }
  public javax.baja.ui.CommandArtifact doFindPrev() { find(false); return null; }

  /** Asks for the text to find and its replacement, then replaces every occurrence. */
  public javax.baja.ui.CommandArtifact doReplace()
  {
    String s = javax.baja.ui.BDialog.prompt(this, "Find", findText, 30);
    if (s == null || s.isEmpty()) return null;
    String r = javax.baja.ui.BDialog.prompt(this, "Replace with", "", 30);
    if (r == null) return null;
    findText = s;
    setText(getText().replace(s, r));
    return null;
  }

  /** Asks for a line number and moves the caret to that line. */
  public javax.baja.ui.CommandArtifact doGoto()
  {
    String s = javax.baja.ui.BDialog.prompt(this, "Go to line", "1", 10);
    try { if (s != null) moveCaretPosition(new Position(Math.max(0, Integer.parseInt(s.trim()) - 1), 0)); }
    catch (NumberFormatException e) { /* not a line number: the caret stays */ }
    return null;
  }

  private void find(boolean forward)
  {
    if (findText.isEmpty()) return;
    String t = getText();
    int at = offsetOf(caret == null ? new Position(0, 0) : caret);
    int i = forward ? t.indexOf(findText, at) : t.lastIndexOf(findText, Math.max(0, at - findText.length() - 1));
    if (i < 0) return;
    Position p1 = positionOf(i), p2 = positionOf(i + findText.length());
    getSelection().select(p1, p2);
    moveCaretPosition(p2);
  }

  private int offsetOf(Position p)
  {
    String[] lines = getText().split("\n", -1);
    int off = 0;
    for (int l = 0; l < p.line && l < lines.length; l++) off += lines[l].length() + 1;
    return Math.min(getText().length(), off + p.column);
  }

  private Position positionOf(int offset)
  {
    String t = getText().substring(0, offset);
    int line = (int)t.chars().filter(c -> c == '\n').count();
    return new Position(line, offset - (t.lastIndexOf('\n') + 1));
  }

  private String findText = "";
  public void scrollToVisible(Position p) {}
  private TextModel model;
  private boolean updating;
  private TextController controller = new TextController();
  private final TextSelection selection = new TextSelection();
  private Position caret = new Position(0, 0);

  @Override public String describe() { return "Text [" + getText() + "]"; }
  /** The width of the editor in columns (a layout hint). */
  public void setVisibleColumns(int columns) { visibleColumns = columns; }
  private int visibleColumns;
}
