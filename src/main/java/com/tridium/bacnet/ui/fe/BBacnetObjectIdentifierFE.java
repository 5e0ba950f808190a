/*
 * Edits a BBacnetObjectIdentifier as an editable object-type drop-down next to an instance-number
 * text field. doLoadValue fills the drop-down from an enum range, taken from the context's range
 * facet or else built from BBacnetObjectType, and keeps that range in a field. doSaveValue maps
 * the text back to an ordinal through the same range, so a load must come before a save. Edits in
 * either widget mark the editor modified and Enter fires actionPerformed.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BBacnetObjectType;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BacnetObjectIdentifierFE
 */
public class BBacnetObjectIdentifierFE
  extends BWbFieldEditor
{



///////////////////////////////////////////////////////////////
// Class
///////////////////////////////////////////////////////////////

  /*-
  class BacnetObjectIdentifierFE {
  properties {
  context facet: range
  }
  }
  -*/
/*-begin-BacnetObjectIdentifierFE-*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetObjectIdentifierFE.class);

/*-end-BacnetObjectIdentifierFE-*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BBacnetObjectIdentifierFE()
  {
    setContent(editPane);
    editPane.add("objectType", objectType);
    editPane.add("instanceNumber", instanceNumber);
    linkTo("lk0", objectType, BTextDropDown.valueModified, setModified);
    linkTo("lk1", objectType, BTextDropDown.actionPerformed, actionPerformed);
    linkTo("lk2", instanceNumber, BTextField.textModified, setModified);
    linkTo("lk3", instanceNumber, BTextField.actionPerformed, actionPerformed);
  }

////////////////////////////////////////////////////////////////
// FieldEditor
////////////////////////////////////////////////////////////////

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    // Read-only mode blocks typing in both fields and disables the drop-down button.
    objectType.getEditor().setEditable(!readonly);
    objectType.setDropDownEnabled(!readonly);
    instanceNumber.setEditable(!readonly);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    id = (BBacnetObjectIdentifier)value;
    if (cx != null)
    {
      // A range facet from the context is used when present; if cx is null, the range from a
      // previous load is kept.
      range = (BEnumRange)cx.getFacet("range");
    }

    if (range == null)
    {
      // A fixed object type uses the whole BBacnetObjectType range; any other type gets a
      // one-entry range of its own ordinal and tag so the drop-down can still show it.
      if (BBacnetObjectType.isFixed(id.getObjectType()))
      { range = BEnumRange.make(BBacnetObjectType.TYPE); }
      else
      { range = BEnumRange.make(BBacnetObjectType.TYPE, new int[] { id.getObjectType() }, new String[] { BBacnetObjectType.tag(id.getObjectType()) }); }
    }

    // Columns start at 15 and grow to the longest display tag, so a 22-character tag widens the
    // editor to 22.
    int maxLen = 15;
    objectType.getList().removeAllItems();
    int[] ordinals = range.getOrdinals();
    for (int i=0; i<ordinals.length; ++i)
    {
      int ord = ordinals[i];
      String tag = range.getDisplayTag(ord, null);
      objectType.getList().addItem(tag);
      maxLen = Math.max(maxLen, tag.length());
    }

    objectType.getEditor().setVisibleColumns(maxLen);
    // The shown text is the current type's display tag, looked up in the same range.
    objectType.setText(range.getDisplayTag(id.getObjectType(), null));
    instanceNumber.setText(Integer.toString(id.getInstanceNumber()));
  }

  @Override
  protected BObject doSaveValue(BObject obj, Context cx)
    throws Exception
  {
    int objType = saveToObjectType();
    // Non-numeric text makes parseInt throw NumberFormatException; values above the 22-bit maximum
    // throw with a localized message.
    int instNum = Integer.parseInt(instanceNumber.getText());
    // 4194303 is the largest BACnet instance number (22 bits)
    if (instNum>4194303)
    {
      throw new IllegalArgumentException(lex.getText("bacnetObjectIdentifier.invalidInstanceNumber"));
    }
    return BBacnetObjectIdentifier.make(objType, instNum);
  }

  /**
   * Compares the drop-down text with each display tag in the range and returns the matching
   * ordinal. Text that matches no tag is parsed as a number, in hex when it starts with 0x, so
   * 0x80 gives 128 and 130 gives 130; anything else throws NumberFormatException.
   */
  int saveToObjectType()
  {
    String tag = objectType.getText();
    int[] ordinals = range.getOrdinals();
    for (int i=0; i<ordinals.length; ++i)
    {
      int ordinal = ordinals[i];
      String displayTag = range.getDisplayTag(ordinal, null);
      if (tag.equals(displayTag))
      {
        return ordinal;
      }
    }

    // no matched tag, so try to parse
    if (tag.startsWith("0x"))
    {
      return Integer.parseInt(tag.substring(2), 16);
    }
    else
    {
      return Integer.parseInt(tag);
    }
  }

/*-begin-BacnetObjectIdentifierFE-supplemental-*/

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private BGridPane editPane = new BGridPane(2);
  /**
   * An editable text drop-down with 15 columns, so a number can be typed for a type that isn't
   * listed.
   */
  private BTextDropDown objectType = new BTextDropDown("", 15, true);
  private BTextField instanceNumber = new BTextField();
  private BBacnetObjectIdentifier id;
  /**
   * Shared by load and save; set only in doLoadValue.
   */
  private BEnumRange range;
  static UiLexicon lex = UiLexicon.makeUiLexicon(BBacnetObjectIdentifierFE.class);


/*-end-BacnetObjectIdentifierFE-supplemental-*/
}
