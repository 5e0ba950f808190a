// Stand-in for the UI toolkit's scrolling text editor pane (javax.baja.ui.pane.BTextEditorPane).
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.text.BTextEditor;

public class BTextEditorPane extends BPane
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextEditorPane.class);

  public BTextEditorPane() { add("editor", new BTextEditor()); }
  public BTextEditorPane(String text) { this(); getEditor().setText(text); }
  /** A pane on the given editor, sized for the rows and columns of text. */
  public BTextEditorPane(BTextEditor editor, int rows, int columns) { add("editor", editor); }
  public BTextEditorPane(BTextEditor editor) { add("editor", editor); }

  public BTextEditor getEditor() { return (BTextEditor)get("editor"); }
  /** A pane of an editor with the text, rows and columns shown, editable or not. */
  public BTextEditorPane(String text, int rows, int columns, boolean editable) { this(text); getEditor().setEditable(editable); }
  public String getText() { return getEditor().getText(); }
  public void setText(String s) { getEditor().setText(s); }
}
