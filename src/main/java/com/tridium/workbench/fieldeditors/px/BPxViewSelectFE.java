package com.tridium.workbench.fieldeditors.px;

import javax.baja.agent.BPxView;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BPxViewSelectFE is a drop down field editor allowing the user to
 * select a string representing a BPxView.  The dynamic choices
 * provided are the BPxView children of the component resolved
 * from the handleOrd facet.
 * 
 */
public final class BPxViewSelectFE 
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxViewSelectFE.class);

////////////////////////////////////////////////////////////////
//Constructors 
////////////////////////////////////////////////////////////////

  public BPxViewSelectFE()
  {
    linkTo(null, dropDown, BListDropDown.listActionPerformed, setModified);
    setContent(new BBorderPane(dropDown, 2, 0, 2, 0));
  }
  
////////////////////////////////////////////////////////////////
//Wb
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean readonly)
  {
    dropDown.setDropDownEnabled(!readonly);
  }
  
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    dropDown.getList().removeAllItems();
    
    // if no handleOrd facet is present, just show the current value
    if((cx == null) || (cx.getFacet(BPxViewSelectFE.HANDLE_ORD_FACET) == null))
    {
      dropDown.getList().addItem(value.toString());
      dropDown.getList().setSelectedIndex(0);
      return;
    }
    
    // get the handleOrd facet value
    BString handleOrd = (BString)cx.getFacet(BPxViewSelectFE.HANDLE_ORD_FACET);
    
    // get the parent
    BWbShell shell = getWbShell();
    if(shell == null) return;
    
    // handleOrd is resolved relative to the shell's active ord, not against a component base.
    BComponent parent = (BComponent)BOrd.make(shell.getActiveOrd(), handleOrd.getString()).get();
    if(parent == null) return;
    // Leasing a mounted component brings its children up to date before they are listed.
    if(parent.isMounted()) parent.lease();
    
    // get the views
    BPxView[] views = (BPxView[]) parent.getChildren(BPxView.class);
    
    String pxViewName = value.toString();
    // iterate through the items and add to dropdown
    for (int i=0; i<views.length; i++)
    {
      Item item = new Item(views[i]);
      dropDown.getList().addItem(BImage.make(views[i].getIcon()), item);
 
      // select the item matching the current value
      if((pxViewName.length() > 0) && item.toString().equals(pxViewName))
        dropDown.getList().setSelectedItem(item);
    }
  }
  
  protected BObject doSaveValue(BObject value, Context cx) throws CannotSaveException, Exception
  {
    Object sel = dropDown.getSelectedItem();
    // With no selection an empty string is saved rather than null.
    if(sel == null) return BString.make("");
    return BString.make(sel.toString());
  }
  
////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////
  
  /**
   * Wrapper class for the drop down's items
   *
   */
  private static class Item
  {
    private Item(BPxView view) { this.view = view; }
    /**
     * The view's slot name is both the label shown and the value saved.
     */
    public String toString() { return view.getName(); }
    
    private BPxView view;
  }

////////////////////////////////////////////////////////////////
// Attributes 
////////////////////////////////////////////////////////////////
  
  private BListDropDown dropDown = new BListDropDown();

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  private static final String HANDLE_ORD_FACET = "handleOrd";
}
