// Stand-in for the UI toolkit's one-line text field (javax.baja.ui.BTextField): keeps its text;
// setText from the code, or type() as a user would, which fires textModified.
package javax.baja.ui;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.text.BTextEditor;

public class BTextField extends BTextEditor
{
  public static final Property visibleColumns = newProperty(0, 20, null);
  public static final Topic actionPerformed = newTopic(0, null);
  public static final Topic focusEvent = newTopic(0, null);
  public static final Topic mouseEvent = newTopic(0, null);
  public static final Topic keyEvent = newTopic(0, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextField.class);

  public BTextField() {}
  public BTextField(String text) { setText(text); }
  public BTextField(String text, int columns) { setText(text); setVisibleColumns(columns); }
  public BTextField(String text, int columns, boolean editable) { this(text, columns); setEditable(editable); }

  public int getVisibleColumns() { return getInt(visibleColumns); }
  public void setVisibleColumns(int v) { setInt(visibleColumns, v, null); }

  /** Enter text as a user does (unless the controller refuses it): set it, fire textModified, then actionPerformed. */
  public void type(String s)
  {
    if (!acceptsText(s)) return;
    setText(s);
    fire(textModified, new BWidgetEvent(BWidgetEvent.MODIFIED, this), null);
    fire(actionPerformed, new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, this), null);
  }

  @Override public String describe() { return "TextField [" + getText() + "]"; }
}
