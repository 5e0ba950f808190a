/*
 * Mirrors a schedule into the target folder as a schedule of the same type, with a schedule import
 * extension in its "ext" slot whose supervisor id is the source schedule's slot path. The import
 * is then run. doJoin finds an earlier copy by that supervisor id, creates the extension or
 * updates the existing one with a copy of the tag's trigger mode, and names and registers the copy
 * as a target. Only schedules are legal parents.
 */
package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.nd.schedule.BNiagaraScheduleImportExt;
import com.tridium.nv.NiagaraVirtualUtil;

import javax.baja.category.BCategoryMask;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.IFilter;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Schedule Import Tag.
 */
public final class BScheduleImportTag
  extends BNiagaraExportTag
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "stationSlotPath"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>stationSlotPath</code> property.
   */
  public static final Property stationSlotPath = newProperty(0, BOrd.make("slot:schedules"), makeStationSlotPathFacets());

////////////////////////////////////////////////////////////////
// Property "executionTime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>executionTime</code> property.
   * @see #getExecutionTime
   * @see #setExecutionTime
   */
  public static final Property executionTime = newProperty(0, BManualTriggerMode.make(), null);
  
  /**
   * Get the <code>executionTime</code> property.
   * @see #executionTime
   */
  public BTriggerMode getExecutionTime() { return (BTriggerMode)get(executionTime); }
  
  /**
   * Set the <code>executionTime</code> property.
   * @see #executionTime
   */
  public void setExecutionTime(BTriggerMode v) { set(executionTime, v, null); }

//////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * The type
   */
  public static final Type TYPE = Sys.loadType(BScheduleImportTag.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BScheduleImportTag()
  {
    // make stationSlotPath read-only
    setFlags(stationSlotPath, getFlags(stationSlotPath) | 1);
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // doJoin casts the parent to BAbstractSchedule, so this check keeps that cast valid.
    return parent instanceof BAbstractSchedule;
  }

  @Override
  protected void doJoin(BINiagaraStation station, BJob job, Subscriber sub, BCategoryMask mask, Context cx) throws Exception
  {
    final BAbstractSchedule sch = (BAbstractSchedule)getParent();
    sub.subscribe(sch);
    sub.subscribe(sch.getParent().asComponent());
    // The source's slot path string is the key: the filter matches on it and the extension stores
    // it, so repeated joins reuse the same copy.
    final String supervisorId = sch.getSlotPathOrd().toString();
    

    IFilter filter = new IFilter()
    {
      public boolean accept(Object obj)
      {
        if (obj instanceof BAbstractSchedule) 
        {
          BAbstractSchedule s = (BAbstractSchedule)obj;
          // Only the slot named "ext" is examined; a schedule without it, or holding another type
          // there, is rejected.
          BValue val = s.get("ext");
          if (val != null && val instanceof BNiagaraScheduleImportExt)
          {
            BNiagaraScheduleImportExt ex = (BNiagaraScheduleImportExt)val;
            if (ex.getSupervisorId().equals(supervisorId))
              return true;
          }
          
        }
        return false;
      }
    };

    // Passing the source's own type makes the copy the same kind of schedule as the source.
    BAbstractSchedule supSch = (BAbstractSchedule)NiagaraVirtualUtil.findInstance(getTargetParent(), filter, sch.getType());    
    
    // A value of another type in "ext" would make this cast throw ClassCastException; when the
    // slot is absent, a fresh extension is created below.
    BNiagaraScheduleImportExt supExt = (BNiagaraScheduleImportExt)supSch.get("ext");
    if (supExt == null)
      supExt = new BNiagaraScheduleImportExt();
    supExt.setString(BNiagaraScheduleImportExt.supervisorId, supervisorId, cx);
    // The trigger mode is copied, so the extension holds its own instance rather than the tag's
    // property value.
    supExt.getExecutionTime().set(BTimeTrigger.triggerMode, getExecutionTime().newCopy(true), cx);      
    
    // Only a newly created, unparented extension is added; a reused one is already in the "ext"
    // slot.
    if (supExt.getParent() == null)
      supSch.add("ext", supExt, cx);
    
    // A null name means the copy is not parented yet, so a name unique within the target parent is
    // derived from the source schedule's name.
    String name = supSch.getName();
    if (name == null)
      name = getUniqueName(getTargetParent(), sch.getName());
    
    // The display name is taken from the source before the copy is registered under that name.
    updateTargetDisplayName(getTargetParent(), name, sch);
    
    addTarget(name, supSch, cx);
    
    // run the schedule import
    supExt.invoke(BNiagaraScheduleImportExt.execute, null, cx);
  }

}
