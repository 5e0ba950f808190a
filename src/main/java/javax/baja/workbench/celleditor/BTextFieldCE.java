/*
 * Abstract cell editor that edits its value in one mini text field child. Loading puts the value's
 * text in the field, typing marks the editor modified, and pressing enter fires the editor's own
 * actionPerformed.
 */
package javax.baja.workbench.celleditor;

import com.tridium.workbench.cellmini.BMiniTextField;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;

/**
 * BTextFieldCE is a cell editor which edits the value as text.
 */
public abstract class BTextFieldCE
  extends BWbCellEditor
{
  public BTextFieldCE()
  {
    add("text", text);
    // Each text edit fires setModified, which doSetModified ignores while the editor is loading or
    // its modified state is locked.
    linkTo("lk0", text, BTextField.textModified, setModified);
    linkTo("lk1", text, BTextField.actionPerformed, actionPerformed);
  }

  public BTextField getTextField() { return text; }

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Subclasses change the text shown by overriding valueToString, as Default does to show the
    // simple's encoded string.
    text.setText(valueToString(value, cx));
  }

  /** The text shown for the value. */
  protected String valueToString(BObject value, Context cx) { return value.toString(cx); }

  @Override
  protected void doSetReadonly(boolean readonly) { text.setEditable(!readonly); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextFieldCE.class);

  private final BMiniTextField text = new BMiniTextField();
}
