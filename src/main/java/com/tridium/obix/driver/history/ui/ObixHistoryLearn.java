/*
 * Supplies the discovery ("learn") side of the oBIX history manager, treating each discovered
 * object as a BObixHistoryDiscoveryResult in a tree. When a discovery job completes, jobComplete
 * keeps the job, extends its lease and makes its child components the tree roots. getChildren then
 * expands nodes through that stored job. Only results flagged as histories can be added, as
 * BObixHistoryImport, and an import counts as existing when its href equals a result's query.
 */
package com.tridium.obix.driver.history.ui;

import com.tridium.obix.driver.history.BObixHistoryDeviceExt;
import com.tridium.obix.driver.history.BObixHistoryDiscoveryJob;
import com.tridium.obix.driver.history.BObixHistoryDiscoveryResult;
import com.tridium.obix.driver.history.BObixHistoryImport;
import com.tridium.obix.driver.ui.BObixLearnTable;

import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.gx.BImage;
import javax.baja.history.BHistoryId;
import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ObixHistoryLearn.
 *
 */
public class ObixHistoryLearn
  extends MgrLearn
{                  
  public ObixHistoryLearn(BObixHistoryManager mgr)
  {
    super(mgr);
  }
                   
////////////////////////////////////////////////////////////////
// MgrLearn
////////////////////////////////////////////////////////////////

  public Object[] getChildren(Object discovered)
  {
    try
    {
      // Busy is cleared in the finally block, so a failing child lookup does not leave the manager
      // stuck busy; children are fetched through the job kept by jobComplete.
      getManager().enterBusy();
      BObixHistoryDiscoveryResult r = toResult(discovered);
      return r.getChildren(obixJob);
    }
    finally
    {
      getManager().exitBusy();
    }
  }
  
  public BImage getIcon(Object discovered)
  {
    // A non-empty query always wins; for example a result with query "" named "lobby" gets the
    // oBIX icon, and one with query "" and any other name gets the object icon.
    if(!toResult(discovered).getQuery().equals("")) return historyImg;
    if(toResult(discovered).getObixName().equals("lobby")) return obixImg;
    return objImg;
  }

  public boolean hasChildren(Object discovered)
  {
    BObixHistoryDiscoveryResult r = toResult(discovered);
    // Expandability comes from the slot count of the result's kids component, so a result with no
    // kid slots shows as a leaf.
    return r.getKids().getSlotCount() > 0;
  }

  public boolean isDepthExpandable(int depth)
  {
    return true;
  }

  public boolean isExisting(Object discovered, BComponent db)
  {
    BObixHistoryDiscoveryResult res = toResult(discovered);
    // Only history imports can match, and they match when their href equals the discovered query
    // exactly.
    if(db instanceof BObixHistoryImport)
       return proxy(db).getHref().equals(res.getQuery());
    return false;
  }

  public boolean isGroup(Object discovered)
  {
    return false;
  }
  
  public boolean isMatchable(Object discovered, BComponent db)
  {
    // Because isGroup is always false, matching depends only on the database component being a
    // history import.
    return !isGroup(discovered) && db instanceof BObixHistoryImport;
  }
  
  public void jobComplete(BJob j)
  {
    // Stored for getChildren, which stays tied to the most recently completed job.
    obixJob = (BObixHistoryDiscoveryJob)j;
      
  // Keep the discovery job from expiring
  j.lease(Integer.MAX_VALUE);                                
  // The job's child components, the top-level discovery results, become the tree roots.
  updateRoots(j.getChildComponents());
  }
  
  protected BLearnTable makeTable()
  {
    return new BObixLearnTable(this);
  }                
  
  public void toRow(Object discovered, MgrEditRow row)
    throws Exception
  {
    BObixHistoryDiscoveryResult res = toResult(discovered);
    // The manager's model must be an ObixHistoryModel for the href cell and an ArchiveModel for
    // the id column.
    ObixHistoryModel m = (ObixHistoryModel)getManager().getModel();
    row.setDefaultName(res.getObixName());
    row.setCell(m.href, BString.make(res.getQuery()));
    // The history id joins the parent device's name with the oBIX name; for a device "D1" and
    // result "temp" it is made from ("D1", "temp"), and the current value must be a
    // BObixHistoryDeviceExt.
    BHistoryId hid = 
      BHistoryId.make(((BObixHistoryDeviceExt)getManager().getCurrentValue())
                          .getDevice().getName(), res.getObixName());
    row.setCell(((ArchiveModel)getManager().getModel()).idCol, hid);
  }
  
  public MgrTypeInfo[] toTypes(Object discovered)
  {
    BObixHistoryDiscoveryResult res = toResult(discovered);
    // Non-history results return an empty type array, so they offer nothing to add.
    if(res.isHistory())
      return new MgrTypeInfo[] { MgrTypeInfo.make(BObixHistoryImport.TYPE) };
    return new MgrTypeInfo[] { };
  }

  public void updateTable()
  { 
    // Clearing the selection first keeps stale selected rows from pointing into the rebuilt tree.
    getTable().getSelection().deselectAll();                            
    ((BObixLearnTable)getTable()).treeTableModel.updateTreeTable(true);
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
                       
  protected MgrColumn[] makeColumns()
  {                                      
    // Column order here is the left-to-right order of the learn table.
    return new MgrColumn[]
              {
              new MgrColumn.Prop(BObixHistoryDiscoveryResult.obixName),
              new MgrColumn.Prop(BObixHistoryDiscoveryResult.href),
              new MgrColumn.Prop(BObixHistoryDiscoveryResult.start),
              new MgrColumn.Prop(BObixHistoryDiscoveryResult.end),
              new MgrColumn.Prop(BObixHistoryDiscoveryResult.count),
              new MgrColumn.Prop(BObixHistoryDiscoveryResult.query)                  
             };
  }

  private static BObixHistoryImport proxy(Object o)
  {
    return (BObixHistoryImport)o;
  }             

  private static BObixHistoryDiscoveryResult toResult(Object discovered)
  {
    return (BObixHistoryDiscoveryResult)discovered;
  }
                    
  private static BImage historyImg = BImage.make(BIcon.std("history.png"));
  private static BImage obixImg = BImage.make(BIcon.std("obix.png"));
  private static BImage objImg = BImage.make(BIcon.std("object.png"));
  
  /**
   * Null until the first jobComplete call.
   */
  BObixHistoryDiscoveryJob obixJob;
}
