/*
 * Edits a BACnet recipient, which holds either a device object identifier or an address, using a
 * drop-down to choose between the two. A summary text field is the header of an expandable pane,
 * and its body is a grid with the choice list and one sub-editor for each kind. Loading fills both
 * sub-editors from the recipient and selects its stored choice. Changing the selection invokes
 * setVisibility, which shows only the matching sub-editor. Saving reads just the selected
 * sub-editor, writes its value and the choice index into the passed recipient in place, and
 * refreshes the summary.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.datatypes.BBacnetRecipient;
import javax.baja.bacnet.enums.BBacnetObjectType;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BExpandablePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BacnetRecipientFE.
 */
public class BBacnetRecipientFE extends BWbFieldEditor
{
  /**
   * Linked to the choice list's valueModified topic in the constructor, so each change of
   * selection runs doSetVisibility.
   */
  public void setVisibility() {invoke(setVisibility, null, null);}
  public static final Action setVisibility = newAction(0, null);

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  /** Get the type for this instance. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetRecipientFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBacnetRecipientFE()
  {
    // The summary is a 40-column text field that is not editable; load and save later resize it to
    // fit its text.
    summary    = new BTextField("", 40, false);
    editPane   = new BGridPane(3);
    editPane.setHalign(BHalign.left);

    // Item order is significant: index 0 is device and index 1 is address. doSaveValue and
    // doSetVisibility test these indices, and the same number is stored as the recipient's choice.
    choiceEditor.getList().removeAllItems();
    choiceEditor.getList().addItem(lexDevice);
    choiceEditor.getList().addItem(lexAddress);

    editPane.add("choice", choiceEditor);
    editPane.add("device", deviceEditor);
    editPane.add("address", addressEditor);

    // Each link needs a unique name. A change in the choice list or in either sub-editor marks
    // this editor modified, and their action events are passed on as this editor's
    // actionPerformed.
    linkTo("lk0", choiceEditor,  BListDropDown.valueModified,     setModified);
    linkTo("lk1", choiceEditor,  BListDropDown.actionPerformed,   actionPerformed);
    linkTo("lk2", choiceEditor,  BListDropDown.valueModified,     setVisibility);
    linkTo("lk3", deviceEditor,  BWbPlugin.pluginModified,     setModified);
    linkTo("lk4", deviceEditor,  BWbPlugin.actionPerformed,    actionPerformed);
    linkTo("lk5", addressEditor, BWbPlugin.pluginModified,     setModified);
    linkTo("lk6", addressEditor, BWbPlugin.actionPerformed,    actionPerformed);

    expander = new BExpandablePane(summary, editPane);
    setContent(expander);
  }

  protected void doSetReadonly(boolean readonly)
  {
    // When read-only, the expander control is hidden, so only the summary text can be seen.
    expander.setExpanderVisible(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    r = (BBacnetRecipient)value;
    int choice = r.getChoice();

    summary.setText(r.toString(cx));
    summary.setVisibleColumns(summary.getText().length());

    // Both sub-editors are loaded whatever the choice is, so switching the drop-down shows a
    // filled-in value. The device editor gets the object-id facets for object type 8 rather than
    // the caller's context.
    deviceEditor.loadValue(r.getDevice(), OBJECT_ID_CX);
    addressEditor.loadValue(r.getAddress(), cx);

    // The drop-down index is taken straight from the recipient's choice: 0 selects device and 1
    // selects address.
    choiceEditor.setSelectedIndex(choice);
  }

  /**
   * Changes the passed recipient in place and returns that same object. Only the member for the
   * selected choice is overwritten; the other member keeps whatever it held before.
   */
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BBacnetRecipient r = (BBacnetRecipient)value;
    int choice = choiceEditor.getSelectedIndex();
    BValue result;
    String summaryStr = "";

    if (choice == 0)
    {
      result = (BValue)deviceEditor.saveValue(cx);
      r.set(BBacnetRecipient.device,  (BBacnetObjectIdentifier)result, cx);
    }
    else
    {
      result = (BValue)addressEditor.saveValue(cx);
      r.set(BBacnetRecipient.address, (BBacnetAddress)result, cx);
    }

    // The choice is stored as the selected index. For example, picking the address entry stores
    // BInteger 1.
    r.set(BBacnetRecipient.choice, BInteger.make(choice), cx);

    // After a save, the summary shows only the saved member's toString(). After a load, it shows
    // the whole recipient's toString(cx).
    summaryStr = result.toString();
    summary.setVisibleColumns(summaryStr.length());
    summary.setText(summaryStr);

    return r;
  }

  /**
   * Index 0 shows only the device editor; any other index shows only the address editor.
   */
  public void doSetVisibility() throws Exception
  {
    if (choiceEditor.getSelectedIndex() == 0)
    {
      deviceEditor.setVisible(true);
      addressEditor.setVisible(false);
    }
    else
    {
      deviceEditor.setVisible(false);
      addressEditor.setVisible(true);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

//  Lexicon
  static Lexicon lex = UiLexicon.makeUiLexicon(BBacnetRecipientFE.class);

//  Types
  static String lexDevice  = lex.getText("bacnetRecipient.device");
  static String lexAddress = lex.getText("bacnetRecipient.address");


  private BExpandablePane expander;
  private BTextField      summary;
  private BGridPane       editPane;

  private BListDropDown choiceEditor = new BListDropDown();
  /**
   * Edits the device member. It is loaded with OBJECT_ID_CX so that it works with device object
   * identifiers.
   */
  private BBacnetObjectIdentifierFE deviceEditor = new BBacnetObjectIdentifierFE();
  private BBacnetAddressFE addressEditor = new BBacnetAddressFE();

  // object id facets for the device object type (8)
  private static final Context OBJECT_ID_CX = BBacnetObjectType.getObjectIdFacets(8);

  /**
   * The recipient most recently passed to doLoadValue.
   */
  private BBacnetRecipient r;
}
