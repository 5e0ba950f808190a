/*
 * A Workbench field editor for an email address list that shows one address editor per row in a
 * single-column grid, with add and delete toolbar buttons beside it. Loading clears the rows and
 * builds one per address, or a single default row when the list is empty. Saving reads each row
 * back and drops null addresses. Delete removes only the last row and only while more than one row
 * exists, so a row always remains.
 */
package com.tridium.email.ui;

import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BEmailAddressListFE extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAddressListFE.class);


  public BEmailAddressListFE()
  {
    BFlowPane buttonPane = new BFlowPane(BHalign.center);
    BButton button;
    BToolBar toolbar;
    buttonPane.add(null, toolbar = new BToolBar(), null);
    toolbar.add("add", button = new BButton(addCommand = new AddCommand()), null);
    button.setButtonStyle(BButtonStyle.toolBar);
    button.setPadding(BInsets.NULL);
    toolbar.add("delete", button = new BButton(deleteCommand = new DeleteCommand()), null);
    button.setButtonStyle(BButtonStyle.none);
    button.setPadding(BInsets.NULL);

    // Two columns: the address rows on the left and the toolbar on the right.
    BGridPane outerGrid = new BGridPane(2);
    outerGrid.add(null, contentPane = new BGridPane(1));
    outerGrid.add(null, buttonPane);
    outerGrid.setHalign(BHalign.left);
    outerGrid.setValign(BValign.bottom);
    outerGrid.setColumnAlign(BHalign.center);
    outerGrid.setRowAlign(BValign.bottom);
    contentPane.setRowGap(5);
    contentPane.setRowAlign(BValign.center);
    setContent(outerGrid);
  }
 
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // Rows are rebuilt from scratch so a reload does not append to rows left from an earlier
    // value.
    contentPane.removeAll();

    addressList = (BEmailAddressList)value;
    BEmailAddress[] addresses = addressList.getAddresses();
    for (int i = 0; i < addresses.length; ++i)
    {
      addElement(addresses[i]);
    }
    // An empty list still gets one row, so there is always a field to edit.
    if (addresses.length == 0)
    {
      addElement(BEmailAddress.DEFAULT);
    }
    // For example, three addresses give three rows and delete is enabled, while an empty list
    // gives one default row and delete is disabled.
    deleteCommand.setEnabled(contentPane.getChildWidgets().length > 1);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // collect the non-null addresses from the child editors
    BEmailAddressFE[] addressFEs = (BEmailAddressFE[])contentPane.getChildren(BEmailAddressFE.class);
    Array<BEmailAddress> addresses = new Array<BEmailAddress>(BEmailAddress.class);
    for (int i = 0; i < addressFEs.length; ++i)
    {
      BEmailAddress address = (BEmailAddress)addressFEs[i].saveValue();
      if (!address.isNull())
      {
        addresses.add(address);
      }
    }
    // For example, three rows with one null address save as a list of two.
    return BEmailAddressList.make(addresses.trim());
  }

  protected void doSetReadonly(boolean state)
  {
    BEmailAddressFE[] addressFEs = (BEmailAddressFE[])contentPane.getChildren(BEmailAddressFE.class);
    for (int i = 0; i < addressFEs.length; ++i)
    {
      addressFEs[i].setReadonly(state);
    }
    // Both commands follow the read-only state along with every row editor.
    deleteCommand.setEnabled(!state);
    addCommand.setEnabled(!state);
    super.doSetReadonly(state);  
  }

  private void addElement(BEmailAddress address)
  {
    // The flag is true only for the first row, since no rows exist yet at that point.
    BEmailAddressFE addressFE = new BEmailAddressFE(contentPane.getChildWidgets().length == 0);
    addressFE.setReadonly(isReadonly());
    addressFE.loadValue(address);
    // New rows go in at the end, so the last child is the newest row, which is the one delete
    // removes.
    contentPane.add(null, addressFE);
    // The layout is redone after each add so the new row appears and the preferred size grows to
    // fit it.
    getContent().relayout();
    getContent().computePreferredSize();
    deleteCommand.setEnabled(contentPane.getChildWidgets().length > 1);
    // An edit in any row's editor fires pluginModified, which marks the whole list editor
    // modified.
    linkTo(null, addressFE, BWbFieldEditor.pluginModified, setModified);
    setModified();
  }

  private class DeleteCommand
    extends Command
  {
    public DeleteCommand()
    {
      super(BEmailAddressListFE.this, "", BImage.make(BIcon.std("delete.png")), null, "");
      setEnabled(false);
    }
  
    public CommandArtifact doInvoke()
    {
      BWidget[] children = contentPane.getChildWidgets();
      if (children.length > 1)
      {
        // Only the last, most recently added row is removed.
        contentPane.remove(children[children.length - 1]);
        setModified();
        relayout();
      }
      // Recomputed after the removal, so shrinking to one row disables delete.
      deleteCommand.setEnabled(contentPane.getChildWidgets().length > 1);
      return null;
    }
  
  }

  private class AddCommand
    extends Command
  {
    public AddCommand()
    {
      super(BEmailAddressListFE.this, "", BImage.make(BIcon.std("add.png")), null, "");
      setEnabled(true);
    }

    public CommandArtifact doInvoke()
    {
      // Appends a new row holding the default address.
      addElement(BEmailAddress.DEFAULT);
      return null;
    }  
  }

  private BEmailAddressList addressList = null;
  private BGridPane contentPane;
  private Command addCommand;
  private Command deleteCommand;

}
