package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.schedule.BNiagaraScheduleExport;
import com.tridium.nd.schedule.BNiagaraScheduleImportExt;
import com.tridium.nv.NiagaraVirtualUtil;

import javax.baja.category.BCategoryMask;
import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.IFilter;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;

/**
 * Schedule Export Tag.
 * When the tag starts, the supervisor station is resolved from the first 
 * BNiagaraStation ancestor of the tag.
 */
public final class BScheduleExportTag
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
// Property "overrideSupervisorId"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>overrideSupervisorId</code> property.
   * Override the station id specified for the supervisor
   * @see #getOverrideSupervisorId
   * @see #setOverrideSupervisorId
   */
  public static final Property overrideSupervisorId = newProperty(0, false, null);
  
  /**
   * Get the <code>overrideSupervisorId</code> property.
   * Override the station id specified for the supervisor
   * @see #overrideSupervisorId
   */
  public boolean getOverrideSupervisorId() { return getBoolean(overrideSupervisorId); }
  
  /**
   * Set the <code>overrideSupervisorId</code> property.
   * Override the station id specified for the supervisor
   * @see #overrideSupervisorId
   */
  public void setOverrideSupervisorId(boolean v) { setBoolean(overrideSupervisorId, v, null); }

////////////////////////////////////////////////////////////////
// Property "overrideSupervisorIdStationSlotPath"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>overrideSupervisorIdStationSlotPath</code> property.
   * Slot path to an object that will be the supervisor station id
   * @see #getOverrideSupervisorIdStationSlotPath
   * @see #setOverrideSupervisorIdStationSlotPath
   */
  public static final Property overrideSupervisorIdStationSlotPath = newProperty(0, BOrd.make("slot:"), makeStationSlotPathFacets());
  
  /**
   * Get the <code>overrideSupervisorIdStationSlotPath</code> property.
   * Slot path to an object that will be the supervisor station id
   * @see #overrideSupervisorIdStationSlotPath
   */
  public BOrd getOverrideSupervisorIdStationSlotPath() { return (BOrd)get(overrideSupervisorIdStationSlotPath); }
  
  /**
   * Set the <code>overrideSupervisorIdStationSlotPath</code> property.
   * Slot path to an object that will be the supervisor station id
   * @see #overrideSupervisorIdStationSlotPath
   */
  public void setOverrideSupervisorIdStationSlotPath(BOrd v) { set(overrideSupervisorIdStationSlotPath, v, null); }

////////////////////////////////////////////////////////////////
// Property "exportExecutionTime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>exportExecutionTime</code> property.
   * @see #getExportExecutionTime
   * @see #setExportExecutionTime
   */
  public static final Property exportExecutionTime = newProperty(0, BDailyTriggerMode.make(), null);
  
  /**
   * Get the <code>exportExecutionTime</code> property.
   * @see #exportExecutionTime
   */
  public BTriggerMode getExportExecutionTime() { return (BTriggerMode)get(exportExecutionTime); }
  
  /**
   * Set the <code>exportExecutionTime</code> property.
   * @see #exportExecutionTime
   */
  public void setExportExecutionTime(BTriggerMode v) { set(exportExecutionTime, v, null); }

//////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * The type
   */
  public static final Type TYPE = Sys.loadType(BScheduleExportTag.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // This tag only attaches to a schedule import ext.
    return parent instanceof BNiagaraScheduleImportExt;
  }
  
  @Override
  public void started() throws Exception
  {
    // Uses the nearest BNiagaraStation ancestor. Starting fails when there is none.
    BNiagaraStation station = findNiagaraStation(getParent());
    if (station == null)
      throw new Exception("Could not find parent Niagara Station!");
    setSupervisorStation(BNameList.make(station.getName()));
  }

  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    // The handleOrd facet is added only for the override slot path, and only while mounted.
    // Otherwise the inherited facets are returned unchanged.
    if (isMounted() && slot == overrideSupervisorIdStationSlotPath)
    {
      return BFacets.make(super.getSlotFacets(slot), "handleOrd", BString.make(getHandleOrd().toString()));
    }
    else
      return super.getSlotFacets(slot);
  }
 
  @Override
  protected void doJoin(BINiagaraStation station, BJob job, Subscriber sub, BCategoryMask mask, Context cx) throws Exception
  {
    BNiagaraScheduleImportExt importExt = (BNiagaraScheduleImportExt)getParent();
    sub.subscribe(importExt);
    BComponent supervisorBase = (BComponent)station;
    
    final BOrd supervisorOrd;
    // With the override, the supervisor id is rebuilt from the resolved object's slot path plus
    // the source schedule's name and written back to the import ext. Example: "slot:/Scheds" with
    // a schedule named "Zone1" gives "slot:/Scheds/Zone1".
    if (getOverrideSupervisorId())
    {
      BComponent supParent;
      try
      {
        supParent = (BComponent)getOverrideSupervisorIdStationSlotPath().get(supervisorBase);
      }
      catch(Exception e)
      {
        throw new ExportTagException("schExportExpTag.noOverrideSup", getOverrideSupervisorIdStationSlotPath().toString(), e);
      }
      
      supervisorOrd = BOrd.make(supParent.getSlotPathOrd() + "/" + importExt.getParent().getName());
      importExt.setString(BNiagaraScheduleImportExt.supervisorId, supervisorOrd.toString(), cx);
    }
    else
    {  
      // Without the override, an empty supervisor id is an error. Otherwise it is resolved as a
      // "station:|" ord.
      if (importExt.getSupervisorId().length() == 0)
        throw new ExportTagException("schExportExpTag.noSupervisorId");
      
      supervisorOrd = BOrd.make("station:|" + importExt.getSupervisorId());
    }
    
    BAbstractSchedule supervisorSch = null;
    // A lookup failure is not thrown. It leaves supervisorSch null, so the schedule is created
    // below.
    try
    {
      supervisorSch = (BAbstractSchedule)supervisorOrd.get(supervisorBase);
    }
    catch(Exception e)
    {
      // handled below
    }
    
    BAbstractSchedule sourceSch = (BAbstractSchedule)importExt.getParent();
    sub.subscribe(sourceSch);
    
    // A supervisor schedule whose type is not the source type (or a subtype of it) is removed and
    // then recreated.
    if (supervisorSch != null && !supervisorSch.getType().is(sourceSch.getType()))
    {
      supervisorSch.getParent().asComponent().remove(supervisorSch.getPropertyInParent(), cx);
      supervisorSch = null;
      job.log().success(getType().getModule().getModuleName(), "schExportDevExt.removedSupSch");
    }

    if (supervisorSch == null)
    {
      // the supervisor has no matching schedule, create one

      // split the supervisor ord into the parent ord and the name of the last slot
      OrdQuery[] queries = supervisorOrd.parse();
      // Splits the ord into parent ord and last slot name. Example: "station:|slot:/A/B" gives
      // parent "station:|slot:/A" and name "B". The last query must be a SlotPath, or the cast
      // throws.
      SlotPath path = (SlotPath) queries[queries.length - 1];
      queries[queries.length - 1] = path.getParent(); 
      String scheduleName = path.nameAt(path.depth()-1);
      BOrd parentPathOrd = BOrd.make(queries);
      BComponent parent;
      try
      {
        parent = (BComponent) parentPathOrd.get(supervisorBase);
      }
      catch(Exception e)
      {
        throw new ExportTagException("schExportDevExt.invalidPathSupSch", parentPathOrd.toString(), e);
      }
      // The new schedule is an instance of the source's exact type.
      supervisorSch = (BAbstractSchedule)sourceSch.getType().getInstance();
      // Only with the override is the supervisor schedule tracked as a target, whether newly added
      // or already present. Otherwise it is added as a plain child.
      if (getOverrideSupervisorId())
        addTarget(parent, scheduleName, supervisorSch, cx);
      else
        parent.add(scheduleName, supervisorSch, cx);
      job.log().success(getType().getModule().getModuleName(), "schExportDevExt.addedSch", supervisorSch.toPathString());
    }    
    else if (getOverrideSupervisorId())
         registerTarget(supervisorSch.getParent().asComponent(), supervisorSch);

    /* create the schedule export in the target folder */
    final String supervisorId = importExt.getSupervisorId();
    IFilter filter = new IFilter() 
    {
      public boolean accept(Object obj)
      {
        if (obj instanceof BNiagaraScheduleExport) 
        {
          BNiagaraScheduleExport export = (BNiagaraScheduleExport)obj;
          if (export.getSupervisorId().equals(supervisorId))
            return true;
        }
        return false;
      }
    };
    BNiagaraScheduleExport supervisorExp = (BNiagaraScheduleExport)NiagaraVirtualUtil.findInstance(getTargetParent(), filter, BNiagaraScheduleExport.TYPE);
    
    supervisorExp.setString(BNiagaraScheduleExport.supervisorId, supervisorId, cx);
      
    supervisorExp.getExecutionTime().set(BTimeTrigger.triggerMode, getExportExecutionTime().newCopy(true), cx);

    String name = supervisorExp.getName();
    // An unnamed export gets a unique name from the supervisor schedule, for example
    // "Zone1Export".
    if (name == null)
      name = getUniqueName(getTargetParent(), supervisorSch.getName() + "Export");
  
    addTarget(name, supervisorExp, cx);
 
    // enable and run the schedule import
    importExt.setBoolean(BNiagaraScheduleImportExt.enabled, true, cx);
    importExt.invoke(BNiagaraScheduleImportExt.execute, null, cx);
    
  }

  // private helper methods

  private BNiagaraStation findNiagaraStation(BComplex c)
  {
    // The search walks up through parents and returns null once the root is passed.
    if (c == null)
      return null;
    if (c instanceof BNiagaraStation)
      return (BNiagaraStation)c;
    else
      return findNiagaraStation(c.getParent());      
  }

  
}
