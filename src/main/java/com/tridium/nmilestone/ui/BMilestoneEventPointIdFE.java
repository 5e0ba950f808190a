/*
 * Edits a BMilestoneEventPointId through four labelled sub-editors in a two-column grid: event
 * type, then event ID, name and status as strings. The first load builds the grid and the links
 * and sets init; each later load reuses them. Every load fills the sub-editors and enables ID,
 * name and status only when the type is not motionDetected. A change in the type editor fires the
 * milestoneEventTypeChanged action, which reapplies that rule from the editor's unsaved value.
 * doSaveValue copies the sub-editor values back into the given point and returns that same object.
 */
package com.tridium.nmilestone.ui;

import com.tridium.nmilestone.event.BMilestoneEventPointId;
import com.tridium.nmilestone.event.BMilestoneEventTypeEnum;
import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BMilestoneEventPointIdFE
  extends BWbFieldEditor
{

////////////////////////////////////////////////////////////////
// Load / Save
////////////////////////////////////////////////////////////////
  
  protected boolean init;
  /**
   * Holds the editor that makeFor picks for the event type enum, rather than a fixed editor class.
   */
  protected BWbFieldEditor milestoneEventTypeFE;
  protected BWbFieldEditor milestoneEventIdFE;
  protected BWbFieldEditor milestoneEventNameFE;
  protected BWbFieldEditor milestoneEventStatusFE;

  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    BMilestoneEventPointId milestoneEventPointId = (BMilestoneEventPointId) value;
    // The guard keeps reloads from adding a second grid or duplicate links; only the first load
    // builds the UI.
    if (!init)
    {
      milestoneEventTypeFE = BWbFieldEditor.makeFor(milestoneEventPointId.getMilestoneEventType());
      milestoneEventIdFE   = new BStringFE();
      milestoneEventNameFE = new BStringFE();
      milestoneEventStatusFE = new BStringFE();

      // With two columns, each label and its editor fill one row, in the order they are added.
      BGridPane everythingPane = new BGridPane(2);
      everythingPane.add(null, new BLabel(
          BMilestoneEventPointId.milestoneEventType
              .getDefaultDisplayName(context)));
      everythingPane.add(null, milestoneEventTypeFE);
      everythingPane.add(null, new BLabel(
          BMilestoneEventPointId.milestoneEventId
              .getDefaultDisplayName(context)));
      everythingPane.add(null, milestoneEventIdFE);

      everythingPane.add(null, new BLabel(
          BMilestoneEventPointId.milestoneEventName
              .getDefaultDisplayName(context)));
      everythingPane.add(null, milestoneEventNameFE);

      everythingPane.add(null, new BLabel(
          BMilestoneEventPointId.milestoneEventStatus
              .getDefaultDisplayName(context)));
      everythingPane.add(null, milestoneEventStatusFE);

      // Routes the type editor's pluginModified to this editor's action, so the enable state
      // follows the type as soon as it is edited, before any save.
      linkTo("link1", milestoneEventTypeFE, pluginModified, milestoneEventTypeChanged);
      // Forwards setModified and actionPerformed from every sub-editor, so the enclosing view sees
      // changes made in any field.
      linkTo("link2", milestoneEventTypeFE, setModified, setModified);
      linkTo("link3", milestoneEventTypeFE, actionPerformed, actionPerformed);

      linkTo("link4", milestoneEventIdFE, setModified, setModified);
      linkTo("link5", milestoneEventIdFE, actionPerformed,
          actionPerformed);

      linkTo("link6", milestoneEventNameFE, setModified, setModified);
      linkTo("link7", milestoneEventNameFE, actionPerformed,
          actionPerformed);

      linkTo("link8", milestoneEventStatusFE, setModified, setModified);
      linkTo("link9", milestoneEventStatusFE, actionPerformed,
          actionPerformed);

      setContent(everythingPane);
      init = true;
  }

  // ID, name and status are plain strings on the point, so they are wrapped in BString for the
  // string editors.
  milestoneEventTypeFE.loadValue(milestoneEventPointId.getMilestoneEventType());
  milestoneEventIdFE.loadValue(BString.make(milestoneEventPointId.getMilestoneEventId()));
  milestoneEventNameFE.loadValue(BString.make(milestoneEventPointId.getMilestoneEventName()));
  milestoneEventStatusFE.loadValue(BString.make(milestoneEventPointId.getMilestoneEventStatus()));

  // For example, a point of type motionDetected loads with all three string editors disabled,
  // while any other type leaves them enabled.
  milestoneEventIdFE.setEnabled(milestoneEventPointId.getMilestoneEventType() != BMilestoneEventTypeEnum.motionDetected);
  milestoneEventNameFE.setEnabled(milestoneEventPointId.getMilestoneEventType() != BMilestoneEventTypeEnum.motionDetected);
  milestoneEventStatusFE.setEnabled(milestoneEventPointId.getMilestoneEventType() != BMilestoneEventTypeEnum.motionDetected);

  super.doLoadValue(value, context);
}


/**
 * Dispatches the action slot, whose handler is doMilestoneEventTypeChanged.
 */
public void   milestoneEventTypeChanged()  { invoke(milestoneEventTypeChanged, null, null); }
public void   doMilestoneEventTypeChanged()  
  throws Exception
{ 
  // The type comes from the sub-editor's current value, not from the stored point, so it reflects
  // a choice that is not yet saved.
  BMilestoneEventTypeEnum milestoneEventType = (BMilestoneEventTypeEnum)milestoneEventTypeFE.saveValue();
  milestoneEventIdFE.setEnabled(milestoneEventType != BMilestoneEventTypeEnum.motionDetected);
  milestoneEventNameFE.setEnabled(milestoneEventType != BMilestoneEventTypeEnum.motionDetected);
  milestoneEventStatusFE.setEnabled(milestoneEventType != BMilestoneEventTypeEnum.motionDetected);
}

  /**
   * Each string field is stored through toString of the sub-editor's saved value, and the same
   * object passed in is returned after it is modified.
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception 
  {
    BMilestoneEventPointId milestoneEventPointId = (BMilestoneEventPointId) value;
    milestoneEventPointId.setMilestoneEventType((BMilestoneEventTypeEnum) milestoneEventTypeFE.saveValue());
    milestoneEventPointId.setMilestoneEventId(milestoneEventIdFE.saveValue().toString());
    milestoneEventPointId.setMilestoneEventName(milestoneEventNameFE.saveValue().toString());
    milestoneEventPointId.setMilestoneEventStatus(milestoneEventStatusFE.saveValue().toString());
    return milestoneEventPointId;
  }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code milestoneEventTypeChanged} action.
   * @see com.tridium.nmilestone.ui.BMilestoneEventPointIdFE#milestoneEventTypeChanged()
   */
  public static final Action milestoneEventTypeChanged = newAction(0, null);

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BMilestoneEventPointIdFE.class);

}
