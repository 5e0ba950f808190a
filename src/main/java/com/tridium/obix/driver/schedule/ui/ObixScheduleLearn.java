/*
 * Browses the results of a schedule discovery job and maps them onto schedule export components.
 * When the job completes, it is kept and its child components become the tree roots. Expanding a
 * result asks it for children through that stored job, so expansion depends on jobComplete having
 * run first. A discovered result matches an existing export when the export's subordinate equals
 * the result's href. Only results flagged as schedules offer an export type to add.
 */
package com.tridium.obix.driver.schedule.ui;

import com.tridium.obix.driver.schedule.BObixScheduleDiscoveryJob;
import com.tridium.obix.driver.schedule.BObixScheduleDiscoveryResult;
import com.tridium.obix.driver.schedule.BObixScheduleExport;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ObixScheduleLearn
  extends MgrLearn
{
	public ObixScheduleLearn(BObixScheduleManager mgr) { super(mgr); }
	
	public Object[] getChildren(Object obj)
	{
		try
		{
			// The busy state is released in finally, so a failing cast or lookup still clears it.
			getManager().enterBusy();
			BObixScheduleDiscoveryResult result = x(obj);
			// Children come through the job that jobComplete stored.
			return result.getChildren(obixJob);
		} 
		finally { getManager().exitBusy(); }
	}
	
  
  public BImage getIcon(Object obj)
  {
      if (x(obj).getSchedule()) return scheduleImg;
      // A result that is not a schedule and is named "lobby" gets the oBIX icon, and every other
      // result gets the generic object icon.
      if (x(obj).getObixName().equals("lobby")) return obixImg;
      else return objImg;
  }
  
  public boolean hasChildren(Object obj)
  {
  	BObixScheduleDiscoveryResult result = x(obj);
  	
  	// A result with zero slots under its kids is shown as a leaf.
  	return result.getKids().getSlotCount() > 0;
  }
  
  public boolean isDepthExpandable(int depth)
  {
    return true;
  }
  
  public boolean isExisting(Object obj, BComponent dbObj)
  {
    BObixScheduleDiscoveryResult x = x(obj);
    // Components of any other type never count as existing.
    if (dbObj instanceof BObixScheduleExport)
      return proxy(dbObj).getSubordinate().equals(x.getHref());
    else
      return false;
  }  
  
  public boolean isGroup(Object obj) { return false; }

  public boolean isMatchable(Object obj, BComponent dbObj)
  {
    // isGroup always returns false here, so this reduces to the type check.
    return !isGroup(obj) && dbObj instanceof BObixScheduleExport;
  } 
  
  public void jobComplete(BJob job) 
  { 
    obixJob = (BObixScheduleDiscoveryJob) job;
    // Leases the job for the largest int value so it stays available while its results are
    // browsed.
    job.lease(Integer.MAX_VALUE);
    updateRoots(job.getChildComponents());
  }
  
  public void toRow(Object obj, MgrEditRow row) throws Exception
  {
    BObixScheduleDiscoveryResult result = x(obj);
    ObixScheduleModel model = (ObixScheduleModel)getManager().getModel();
    row.setDefaultName(result.getObixName());
    row.setCell(model.href, BString.make(result.getHref()));
  }

  public MgrTypeInfo[] toTypes(Object obj)
  {
    BObixScheduleDiscoveryResult result = x(obj);
    // Non-schedule results return an empty array and so offer nothing to add.
    if (result.getSchedule()) return new MgrTypeInfo[] { MgrTypeInfo.make(BObixScheduleExport.TYPE) };
    else return new MgrTypeInfo[0];
  }  
  
  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[] 
    { 
      new MgrColumn.Prop(BObixScheduleDiscoveryResult.obixName),
      new MgrColumn.Prop(BObixScheduleDiscoveryResult.href),
    };
  }    
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private static final BObixScheduleExport proxy(Object obj) { return (BObixScheduleExport)obj; }
  private static final BObixScheduleDiscoveryResult x(Object obj) { return (BObixScheduleDiscoveryResult)obj; }
  /**
   * Set only by jobComplete and read by getChildren.
   */
  BObixScheduleDiscoveryJob obixJob;
  
  private static BImage scheduleImg = BImage.make(BIcon.std("schedule.png"));
  private static BImage obixImg = BImage.make(BIcon.std("obix.png"));
  private static BImage objImg = BImage.make(BIcon.std("object.png"));
}
