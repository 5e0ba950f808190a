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

  public String getText() { return getString(text); }
  public void setText(String s) { setString(text, s == null ? "" : s, null); }
  public boolean isEditable() { return getBoolean(editable); }
  public void setEditable(boolean v) { setBoolean(editable, v, null); }
  public void setRenderer(TextRenderer r) { renderer = r; }
  public TextRenderer getRenderer() { return renderer; }
  private TextRenderer renderer = new TextRenderer();
  public void selectAll() {}
  public void moveCaretToEnd() {}
  public BTextEditor getEditor() { return this; }

  @Override public String describe() { return "Text [" + getText() + "]"; }
}
