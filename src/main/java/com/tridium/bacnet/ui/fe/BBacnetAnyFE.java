/*
 * Edits a BBacnetAny with a drop-down of ASN primitive tag names that picks the value's type, plus
 * a nested field editor for the value itself. A change of choice triggers loadValueEditor, whose
 * handler doLoadValueEditor removes the old nested editor and its links and builds one for the
 * chosen type. Loading sets the drop-down from the any's choice. Saving reads the nested editor's
 * value and stores it into the same BBacnetAny.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.BacnetConst;
import javax.baja.bacnet.datatypes.BBacnetAny;
import javax.baja.bacnet.datatypes.BBacnetBitString;
import javax.baja.bacnet.datatypes.BBacnetDate;
import javax.baja.bacnet.datatypes.BBacnetNull;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.datatypes.BBacnetOctetString;
import javax.baja.bacnet.datatypes.BBacnetTime;
import javax.baja.bacnet.datatypes.BBacnetUnsigned;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BBacnetAnyFE
  extends BWbFieldEditor
  implements BacnetConst
{

  public BBacnetAnyFE()
  {
    ce.getList().removeAllItems();
    // Items follow the order of ASN_PRIMITIVE_TAGS, so each index matches a case (0 to 12) in
    // doLoadValueEditor.
    for(int i = 0; i < ASN_PRIMITIVE_TAGS.length; i++)
      ce.getList().addItem(ASN_PRIMITIVE_TAGS[i]);

    editPane.add("choice", ce);
    // lk0 rebuilds the nested editor whenever the choice changes, and lk1 and lk2 only forward
    // modification and action events.
    linkTo("lk0", ce, BListDropDown.valueModified, loadValueEditor);
    linkTo("lk1", ce, BListDropDown.valueModified, setModified);
    linkTo("lk2", ce, BListDropDown.actionPerformed, actionPerformed);
    setContent(editPane);
  }

  public void loadValueEditor()
  {
    invoke(loadValueEditor, null, null);
  }

  protected void doSetReadonly(boolean readonly)
  {
    ce.setDropDownEnabled(!readonly);
    ve.setReadonly(readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    any = (BBacnetAny)value;
    ce.setSelectedIndex(any.getChoice());
  }

  protected BObject doSaveValue(BObject values, Context cx)
    throws Exception
  {
    any = (BBacnetAny)values;
    // Saving reads from the current nested editor, so it depends on doLoadValueEditor having built
    // one.
    BSimple v = (BSimple)ve.saveValue(cx);
    any.setAny(v, cx);
    return any;
  }

  public void doLoadValueEditor()
  {
    try
    {
      // Removes the previous nested editor and its two links. On the first build none of these
      // slots exist, and the NoSuchSlotException is ignored.
      editPane.remove("value");
      remove("lk3");
      remove("lk4");
    }
    catch(NoSuchSlotException nsse) { }
    // The current value is kept so its type can be compared with the chosen type below.
    BSimple v = any.getValue();
    BSimple nv = null;
    Object o;
    switch(ce.getSelectedIndex())
    {
    // Choice 0 uses the BACnet null value.
    case 0:
      o = BBacnetNull.DEFAULT;
      break;

    case 1:
      nv = BBoolean.FALSE;
      o = nv;
      break;

    case 2:
      nv = BBacnetUnsigned.DEFAULT;
      o = nv;
      break;

    case 3:
      nv = BInteger.DEFAULT;
      o = nv;
      break;

    case 4:
      nv = BFloat.DEFAULT;
      o = nv;
      break;

    case 5:
      nv = BDouble.DEFAULT;
      o = nv;
      break;

    case 6:
      nv = BBacnetOctetString.DEFAULT;
      o = nv;
      break;

    case 7:
      nv = BString.DEFAULT;
      o = nv;
      break;

    case 8:
      nv = BBacnetBitString.DEFAULT;
      o = nv;
      break;

    case 9:
      nv = BDynamicEnum.DEFAULT;
      o = nv;
      break;

    case 10:
      nv = BBacnetDate.DEFAULT;
      o = nv;
      break;

    case 11:
      nv = BBacnetTime.DEFAULT;
      o = nv;
      break;

    case 12:
      nv = BBacnetObjectIdentifier.DEFAULT;
      o = nv;
      break;

    default:
      // Any index outside 0 to 12 is rejected with an exception.
      throw new IllegalStateException("Invalid/unsupported Any choice!");
    }
    // keep the current value when the chosen type matches it, otherwise start from the type's default
    if(((BSimple) (o)).getType() != v.getType())
    {
      // The editor starts from the chosen type's default, so switching from a float value to
      // Unsigned shows BBacnetUnsigned.DEFAULT. The links are re-added under the same names lk3
      // and lk4 so the next rebuild can remove them.
      ve = BWbFieldEditor.makeFor((BObject) (o));
      linkTo("lk3", ve, BWbPlugin.pluginModified, setModified);
      linkTo("lk4", ve, BWbPlugin.actionPerformed, actionPerformed);
      editPane.add("value", ve);
      ve.loadValue((BObject) (o), null);
    } else
    {
      // The any itself changes only on save, so choosing its original type again brings back the
      // stored value instead of a default.
      ve = BWbFieldEditor.makeFor(v);
      linkTo("lk3", ve, BWbPlugin.pluginModified, setModified);
      linkTo("lk4", ve, BWbPlugin.actionPerformed, actionPerformed);
      editPane.add("value", ve);
      ve.loadValue(v, null);
    }
  }

  @Override
public Type getType()
  {
    return TYPE;
  }

  public static final Action loadValueEditor = newAction(0, null);

  public static final Type TYPE = Sys.loadType(BBacnetAnyFE.class);
  private BGridPane editPane = new BGridPane(2);
  private BListDropDown ce = new BListDropDown();
  /**
   * The current nested editor, replaced on every rebuild.
   */
  private BWbFieldEditor ve;
  private BBacnetAny any;

}
