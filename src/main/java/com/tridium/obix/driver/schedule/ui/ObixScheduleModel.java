/*
 * Table model for the schedule manager. It accepts only BObixScheduleExport components, offers
 * that type for new rows, and defines the columns shown for each export.
 */
package com.tridium.obix.driver.schedule.ui;

import com.tridium.obix.driver.schedule.BObixScheduleExport;

import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ObixScheduleModel models the oBIX schedule exports
 * shown in the schedule manager.
 *
 */
public class ObixScheduleModel
  extends MgrModel
{

  public ObixScheduleModel(BObixScheduleManager manager)
  {
    super(manager);
  }

  /**
   * Only accept oBIX schedule export components.
   */
  public boolean accept(BComponent comp)
  {
    return comp instanceof BObixScheduleExport;
  }  
  
  public MgrTypeInfo[] getNewTypes()
  {
    // This is the same single type that ObixScheduleLearn.toTypes offers for schedule results.
    return new MgrTypeInfo[] { MgrTypeInfo.make(BObixScheduleExport.TYPE) };
  }  
  
  protected MgrColumn[] makeColumns()
  {    
  	return new MgrColumn[]
  	{
      new MgrColumn.Name(),
      href = new MgrColumn.Prop(BObixScheduleExport.subordinate, 1),
      new MgrColumn.Prop(BObixScheduleExport.supervisor, 1),
      new MgrColumn.Prop(BObixScheduleExport.enabled, 1),
      new MgrColumn.Prop(BObixScheduleExport.executionTime, 1),  
      new MgrColumn.Prop(BObixScheduleExport.faultCause, 0),
      new MgrColumn.Prop(BObixScheduleExport.subordinateExpires, 2),
      new MgrColumn.Prop(BObixScheduleExport.supervisorVersion, 2),
      new MgrColumn.Prop(BObixScheduleExport.state, 2),
      new MgrColumn.Prop(BObixScheduleExport.lastAttempt, 2),
      new MgrColumn.Prop(BObixScheduleExport.lastSuccess, 2),
      new MgrColumn.Prop(BObixScheduleExport.lastFailure, 2),
    };
  }

/////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////

  MgrColumn href;

}
