package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BTextFieldFE is the base of the field editors which edit a value
 * as the text of one text field: typing marks the editor modified,
 * enter fires actionPerformed, and save parses the text.
 */
public abstract class BTextFieldFE
  extends BWbFieldEditor
{
  public BTextFieldFE()
  {
    add("text", text);
    linkTo("lk0", text, BTextField.textModified, setModified);
    linkTo("lk1", text, BTextField.actionPerformed, actionPerformed);
  }

  public BTextField getTextField() { return text; }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    text.setText(toText(value, cx));
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    return fromText(text.getText().trim(), cx);
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    text.setEditable(!readonly);
  }

  /** The text for the value. */
  protected String toText(BObject value, Context cx) { return value.toString(cx); }

  /** The value for the text; throws if the text is not a valid value. */
  protected abstract BObject fromText(String s, Context cx) throws Exception;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextFieldFE.class);

  private final BTextField text = new BTextField("", 20);
}
