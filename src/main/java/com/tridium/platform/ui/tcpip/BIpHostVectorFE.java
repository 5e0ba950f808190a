/*
 * Edits a vector of host strings as a vertical list of BIpHostFE rows with an add/delete/up/down
 * toolbar underneath. Loading clears the list and adds one row per BString property of the vector,
 * and the maxHosts facet caps how many rows the add button allows. Every row's focus events go to
 * the handleFocusChange action, which tracks the focused row; delete and the arrow buttons act on
 * that row. Saving empties the vector and refills it in on-screen row order, rejecting blank or
 * duplicate entries.
 */
package com.tridium.platform.ui.tcpip;

import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.gx.BImage;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Each row editor is linked to this action in addElement, so row focus gained and lost events
 * arrive here as doHandleFocusChange calls.
 */
@NiagaraType
@NiagaraAction(
  name = "handleFocusChange",
  parameterType = "BFocusEvent",
  defaultValue = "new BFocusEvent()",
  flags = 4
)
public class BIpHostVectorFE
  extends BWbFieldEditor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Action "handleFocusChange"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the handleFocusChange action.
   * @see com.tridium.platform.ui.tcpip.BIpHostVectorFE#doHandleFocusChange(BFocusEvent parameter)
   */
  public static final Action handleFocusChange = newAction(4, new BFocusEvent(), null);
  
  public void  handleFocusChange(BFocusEvent parameter)  { invoke(handleFocusChange, parameter, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
 
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BIpHostVectorFE.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Default constructor for IpV4 Only Vector
   */
  public BIpHostVectorFE() {
    // Passing false makes every row that addElement creates a non-IPv6 host editor.
    this(false);
  }

  /**
   * The command fields are assigned while the toolbar is built; setEnabled and the focus handler
   * use them, so they must exist before any value is loaded. Rows go into contentPane, which sits
   * above the centered toolbar.
   */
  public BIpHostVectorFE(boolean isIpv6Vector) {
    isIpv6 = isIpv6Vector;
    BFlowPane toolbarPane = new BFlowPane(BHalign.center);
    BToolBar toolbar;
    toolbarPane.add(null, toolbar = new BToolBar(), null);

    BButton button;
    toolbar.add("add", button = new BButton(addCommand = new AddCommand()), null);
    button.setButtonStyle(BButtonStyle.toolBar);

    toolbar.add("delete", button = new BButton(deleteCommand = new DeleteCommand()), null);
    button.setButtonStyle(BButtonStyle.toolBar);

    toolbar.add("up", button = new BButton(upCommand = new UpCommand()), null);
    button.setButtonStyle(BButtonStyle.toolBar);

    toolbar.add("down", button = new BButton(downCommand = new DownCommand()), null);
    button.setButtonStyle(BButtonStyle.toolBar);

    BGridPane outerGrid = new BGridPane(1);
    outerGrid.add(null, contentPane = new BGridPane(1));
    outerGrid.add(null, toolbarPane);
    outerGrid.setHalign(BHalign.left);
    outerGrid.setColumnAlign(BHalign.center);

    setContent(outerGrid);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception {
    try {

      // The cap is read again on every load and falls back to 2 when there is no context or no
      // such facet; a maxHosts facet of 3, for example, lets the user reach three rows before add
      // turns off.
      maxHosts = (cx == null) ? 2 : cx.getFacets().geti(MAX_HOSTS, 2);

      BVector vector = (BVector)value;
      // Rows from an earlier load are dropped first, so reloading does not add to them.
      contentPane.removeAll();

      // Only BString properties become rows; properties of any other type are skipped.
      for (SlotCursor<Property> c = vector.loadSlots().getProperties(); c.next(BString.class); ) {
        addElement(c.get());
      }
    } catch (Exception e) {
      // The trace is printed and the exception is rethrown, so the caller still sees the failed
      // load.
      e.printStackTrace();
      throw e;
    }

  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    BVector vector = (BVector)value;

    //------------------------------------------------------------------
    // Remove all Properties and then add any children of the
    // contentPane in the defined order.
    //---------------------------------------------------------------------

    vector.lease();
    // The same vector is changed in place and returned, so its slot order after saving is the row
    // order.
    vector.removeAll();

    if (vector.getSlotCount() > 0)
    {
      throw new Exception("Failed to remove DNS slots");
    }

    for (BWidget child : contentPane.getChildWidgets())
    {
      BString fieldValue = (BString)((BWbFieldEditor)child).saveValue(cx);

      // A blank or whitespace-only row stops the save, and by then the vector has already been
      // emptied.
      if (fieldValue.toString().trim().length() == 0)
      {
        throw new LocalizableRuntimeException("platform", "IpHostVectorFE.emptyDnsHost");
      }

      String propName = SlotPath.escape(fieldValue.toString());
      if (vector.getProperty(propName) != null)
      {
        throw new LocalizableRuntimeException("platform", "IpHostVectorFE.duplicate", new Object[]{fieldValue});
      }
      
      
      // Each saved slot carries a fieldEditor facet naming platform:IpHostFE, which ties the
      // stored entry to the single-host editor.
      vector.add(propName, fieldValue, 1, 
                  BFacets.make("fieldEditor",BString.make("platform:IpHostFE") ), null);
    }
    
    // Verify that we have the same number of children
    if (vector.getSlotCount()  != contentPane.getChildWidgets().length)
    {
      throw new Exception("Failed to add DNS slots");
    }

    return vector;
  }

  public void setEnabled(boolean isEnabled)
  {
    super.setEnabled(isEnabled);
    // Delete also needs a focused row, and add needs room below the cap; with maxHosts 2 and two
    // rows, add is disabled even while the editor is enabled.
    deleteCommand.setEnabled(isEnabled && (focusedEditor != null));
    BWidget[] children = contentPane.getChildWidgets();
    addCommand.setEnabled(isEnabled && (children.length < maxHosts));
    for (BWidget child : children)
    {
      child.setEnabled(isEnabled);
    }
  }

  protected void doSetReadonly(boolean readonly)
  {
    // Read-only turns off the editor and its commands first, then each row is made read-only as
    // well.
    setEnabled(!readonly);
    
    for (BWidget child : contentPane.getChildWidgets())
    {
      ((BWbFieldEditor)child).setReadonly(readonly);
    }
  }


  ///////////////////////////////////////////////////////////////
// IpHostVectorFE
//////////////////////////////////////////////////////////////

  public void addElements(BValue[] values) {
    for (BValue value : values) {
      addElement(value);
    }
  }

  /**
   * The 0 is the slot flags, so each new row goes below the existing ones.
   */
  public void addElement(BValue value) {
    // Each row uses the same IPv4/IPv6 mode that was given to this editor's constructor.
    BIpHostFE editor = new BIpHostFE(isIpv6);
    editor.loadValue(value);
    contentPane.add(null, editor, 0);
    editor.setEnabled(isEnabled());
    getContent().relayout();
    getContent().computePreferredSize();
    // These two links are how row focus changes reach the focus tracking and how an edit inside a
    // row marks this editor modified.
    linkTo(null, editor, BWbFieldEditor.focusEvent, handleFocusChange);
    linkTo(null, editor, BWbFieldEditor.pluginModified, setModified);
    setModified();
    // Running setEnabled again recomputes the delete and add states, so add turns off as soon as
    // the new row reaches maxHosts.
    setEnabled(isEnabled());
  }

  public void doHandleFocusChange(BFocusEvent evt)
  {
    try
    {
      // While the editor is disabled, focus changes are ignored so the commands stay off.
      if (!isEnabled())
      {
        return;
      }
      // 1005 = focus lost, 1004 = focus gained
      if (evt.getId() == 1005)
      {
        // Focus lost by any row other than the tracked one leaves the tracked row in place.
        if (focusedEditor == evt.getWidget())
        {
          // Clear the current field editor if the focus was moved
          focusedEditor = null;
        }
      }
      else if (evt.getId() == 1004)
      {
        focusedEditor = (BWbFieldEditor)evt.getWidget();
      }

      setArrowCommandEnabledStates();
      // delete command should not be enabled with no field editors
      deleteCommand.setEnabled(focusedEditor != null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


  /**
   * This method returns the dynamic slots of a BComponent as a Property[].
   */
  public static Property[] getDynamicPropertiesArray(BObject obj, boolean autoLoad) {
    // The result is the tail of the property array starting at the first non-frozen property, so
    // frozen properties are assumed to come first; for [frozen1, frozen2, dyn1, dyn2] it returns
    // [dyn1, dyn2].
    if (autoLoad) obj.asComplex().loadSlots();
    Property[] allProps = obj.asComplex().getPropertiesArray();

    // Find first dynamic slot
    for (int i = 0; i < allProps.length; i++) {
      if (!allProps[i].isFrozen()) {
        // returns a subarray of allProp's properties.
        Property[] result = new Property[allProps.length - i];
        System.arraycopy(allProps, i, result, 0, result.length);
        return result;
      }
    }

    // no dynamic slots
    return new Property[0];
  }

  private void setArrowCommandEnabledStates()
  {
    BWidget[] children = contentPane.getChildWidgets();
    // Up is allowed unless the focused row is first, and down unless it is last; with zero or one
    // row, or no focused row, both stay off.
    if (children.length > 1 && focusedEditor != null)
    {
      upCommand.setEnabled(children[0] != focusedEditor);
      downCommand.setEnabled(children[children.length - 1] != focusedEditor);
    }
    else
    {
      upCommand.setEnabled(false);
      downCommand.setEnabled(false);
    }
  }

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

  private class AddCommand
    extends Command
  {
    public AddCommand()
    {
      super(BIpHostVectorFE.this, "", BImage.make(BIcon.std("add.png")), null, "");
    }

    public CommandArtifact doInvoke()
    {
      // The new row holds an empty string and must be filled in before saving, because doSaveValue
      // rejects blank rows.
      addElement(BString.DEFAULT);

      setArrowCommandEnabledStates();

      // This is the add command's own setEnabled, so only add is disabled once the row count
      // reaches maxHosts.
      setEnabled(contentPane.getChildWidgets().length < maxHosts);

      return null;
    }
  }

  private class DeleteCommand
    extends Command
  {
    public DeleteCommand()
    {
      super(BIpHostVectorFE.this, "", BImage.make(BIcon.std("delete.png")), null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      // With no focused row there is nothing to delete.
      if (focusedEditor == null)
      {
        return null;
      }

      try
      {
        // Rows are removed by their slot, so the pane's properties are walked to find the one
        // holding the focused editor.
        SlotCursor<Property> c = contentPane.loadSlots().getProperties();
        while (c.next(BWbFieldEditor.class))
        {
          if (c.get() == focusedEditor)
          {
            contentPane.remove(c.property());
            focusedEditor = null;
            deleteCommand.setEnabled(false);
            // Removing a row always frees room, so add is switched back on here without checking
            // the cap.
            addCommand.setEnabled(true);
            setModified();
            setArrowCommandEnabledStates();
            relayout();
            return null;
          }
        }
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
      }

      return null;
    }
  }

  private class UpCommand
    extends Command
  {
    public UpCommand()
    {
      super(BIpHostVectorFE.this, "", BImage.make(BIcon.std("arrowUp.png")), null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The rows are the pane's dynamic slots; the focused slot swaps with the one before it and
        // the pane is reordered, so with rows [a, b, c] and b focused the result is [b, a, c].
        Property[] props = getDynamicPropertiesArray(contentPane, true);

        for (int i = 0; i < props.length; i++)
        {
          if (focusedEditor == contentPane.get(props[i]))
          {
            Property temp = props[i];
            props[i] = props[i - 1];
            props[i - 1] = temp;
            contentPane.reorder(props);

            //now we've reordered, so:
            setModified();
            setArrowCommandEnabledStates();
            return null;
          }
        }
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
      }

      return null;
    }
  }

  private class DownCommand
    extends Command
  {
    public DownCommand()
    {
      super(BIpHostVectorFE.this, "", BImage.make(BIcon.std("arrowDown.png")), null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // This mirrors up but swaps with the next slot: with rows [a, b, c] and b focused the
        // result is [a, c, b].
        Property[] props = getDynamicPropertiesArray(contentPane, true);

        for (int i = 0; i < props.length; i++)
        {
          if (focusedEditor == contentPane.get(props[i]))
          {
            Property temp = props[i];
            props[i] = props[i + 1];
            props[i + 1] = temp;
            contentPane.reorder(props);

            //now we've reordered, so:
            setModified();
            setArrowCommandEnabledStates();
            return null;
          }
        }
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
      }

      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private boolean isIpv6 = false;
  private BGridPane    contentPane;
  /**
   * Holds the row that last gained focus, or null when there is none; delete and the arrow
   * commands act on it.
   */
  private BWbFieldEditor focusedEditor = null;
  private Command      addCommand;
  private Command      deleteCommand;
  private Command      upCommand;
  private Command      downCommand;
  /**
   * Limits how many rows add can create; doLoadValue sets it from the maxHosts facet.
   */
  private int          maxHosts = 2;
  /**
   * This is the key of the facet in the load context that supplies maxHosts.
   */
  public static final  String MAX_HOSTS = "maxHosts";

}
