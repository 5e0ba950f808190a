/*
 * Workbench field editor base that shows a parent and a child list drop-down side by side and
 * marks itself modified when either one changes. A parent change goes through the
 * parentDropDownChanged action to doParentDropDownChanged, which runs the subclass hook
 * onParentDropDownChanged before setModified, so a subclass can rebuild the child list first.
 * Loading a value here only empties both lists and sets their enabled state, leaving the filling
 * of items to subclasses that override it.
 */
package com.tridium.mbus.ui;

import javax.baja.gx.BInsets;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public abstract class BAbstractDualDropDownFE
    extends BWbFieldEditor
{
  /* ------------------------------------------------------------
   *  BAbstractDualDropDownFE
   * ------------------------------------------------------------ */

  /**
   * Constructor
   */
  public BAbstractDualDropDownFE()
  {
    BFlowPane flowPane = new BFlowPane(BHalign.left);
    flowPane.add(null, parentDropDown);
    // The child is wrapped in its own border pane with a small inset so that hideParentDropDown
    // can later zero that inset.
    childDropBorderPane = new BBorderPane(childDropDown, 0, 0, 0, 2);
    flowPane.add(null, childDropBorderPane);
    // Parent selections go through the action rather than straight to setModified, so the subclass
    // hook runs; child selections only mark the editor modified.
    linkTo(null, parentDropDown,     BListDropDown.listActionPerformed, parentDropDownChanged);
    linkTo(null, childDropDown,      BListDropDown.listActionPerformed, setModified);
    setContent(new BBorderPane(flowPane, 2, 0, 2, 0));
  }

  /**
   * Clear both drop downs and enable them unless readonly.
   *
   * @param value     the value to load
   * @param cx        a context
   */
  @Override
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // Both lists end up with no items and no selection, so isEmpty reports true until the parent
    // list is refilled.
    parentDropDown.getList().setSelectedItem(null);
    childDropDown.getList().setSelectedItem(null);
    parentDropDown.getList().removeAllItems();
    childDropDown.getList().removeAllItems();
    // The enabled state is refreshed on every load, so it follows the current readonly flag.
    parentDropDown.setEnabled(!isReadonly());
    childDropDown.setEnabled(!isReadonly());
  }

  /**
   * If readonly, disable the drop downs.
   */
  @Override
  protected void doSetReadonly(boolean readonly)
  {
    parentDropDown.setEnabled(!readonly);
    childDropDown.setEnabled(!readonly);
  }

  /**
   * Parent drop box was changed.
   */
  public final void doParentDropDownChanged()
  {
    // The hook runs before setModified, so listeners to the modified event see the child already
    // updated.
    onParentDropDownChanged();
    setModified();
  }

  protected abstract void onParentDropDownChanged();

  /**
   * Attempt to make a valid selection in the
   * parent drop down.
   */
  public void selectIfNothingSelected()
  {
    // Acts only when the parent has items and no selection (index -1); for example, with three
    // items and none chosen it picks index 0 and fires the action as a user choice would.
    if ((parentDropDown.getList().getItemCount() > 0) &&
        (parentDropDown.getList().getSelectedIndex() <= -1)
       )
    {
      parentDropDown.getList().setSelectedIndex(0);
      parentDropDownChanged();
    }
  }

  public boolean isEmpty()
  {
    // Only the parent list is checked; the child's item count plays no part.
    if (parentDropDown.getList().getItemCount() <= 0)
      return true;
    else return false;

  }

  protected final void hideParentDropDown()
  {
    parentDropDown.setVisible(false);
    // With the parent hidden, the child's inset is removed so it sits flush at the left.
    childDropBorderPane.setPadding(BInsets.make(0, 0, 0, 0));
  }

//////////////////////////////////////////////////////////////////////////
// BAbstractDualDropDownFE
//////////////////////////////////////////////////////////////////////////

  protected BListDropDown parentDropDown = new BListDropDown();
  protected BListDropDown childDropDown = new BListDropDown();

  private BBorderPane childDropBorderPane = null;


  public static final Action parentDropDownChanged = newAction(0, null);
  /**
   * Callers and the constructor link both dispatch through invoke, so either path ends in
   * doParentDropDownChanged.
   */
  public void parentDropDownChanged() { invoke(parentDropDownChanged, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractDualDropDownFE.class);
}
