/*
 * Drives the discovery tree of an alarm manager view from the results of a discovery job. When the
 * job completes, its child components become the tree roots and the job is kept for later child
 * lookups. Each node is a discovery result, and its feed, name and children decide its icon,
 * whether it expands, the import type offered and the cells written into a new row. A result
 * matches an existing import only when the import's href equals the result's feed.
 */
package com.tridium.obix.driver.alarm.ui;

import com.tridium.obix.driver.alarm.BObixAlarmDiscoveryJob;
import com.tridium.obix.driver.alarm.BObixAlarmDiscoveryResult;
import com.tridium.obix.driver.alarm.BObixAlarmImport;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ObixAlarmLearn provides base component tree support.
 *
 */
public class ObixAlarmLearn
  extends MgrLearn
{

  public ObixAlarmLearn(BObixAlarmManager mgr)
  {
    super(mgr);
    manager = mgr;
  }

  public Object[] getChildren(Object discovered)
  {
    try
    {
      // The finally block makes sure exitBusy runs even when the cast or the child lookup throws,
      // so the manager is never left busy.
      getManager().enterBusy();
      BObixAlarmDiscoveryResult r = toResult(discovered);
      // obixJob is null until jobComplete has run, and it is handed to each result so that result
      // can produce its children.
      return r.getChildren(obixJob);
    }
    finally
    {
      getManager().exitBusy();
    }
  }

  public BImage getIcon(Object discovered)
  {
    // A non-empty feed marks an alarm feed, and it is checked first, so an alarm feed named
    // "lobby" still gets the alarm icon.
    if (!toResult(discovered).getFeed().equals(""))
    {
      return alarmImg;
    }

    if (toResult(discovered).getObixName().equals("lobby"))
    {
      return obixImg;
    }
    return objImg;

  }

  public boolean hasChildren(Object discovered)
  {
    BObixAlarmDiscoveryResult r = toResult(discovered);
    // Expandability reads the result's kids slot count directly and does not call getChildren, so
    // no busy state is entered here.
    return r.getKids().getSlotCount() > 0;
  }

  public final boolean isDepthExpandable(int depth) { return true; }

  /**
   * A database row matches a result only when its href equals the result's feed; non-import
   * components never match.
   */
  public final boolean isExisting(Object discovered, BComponent db)
  {
    BObixAlarmDiscoveryResult res = toResult(discovered);

    if (db instanceof BObixAlarmImport)
    {
      return proxy(db).getHref().equals(res.getFeed());
    }
    else
    {
      return false;
    }

  }

  public final boolean isGroup(Object discovered)
  {
    return false;
  }

  public final boolean isMatchable(Object discovered, BComponent db)
  {
    return !isGroup(discovered) && db instanceof BObixAlarmImport;
  }

  /**
   * Use the completed job's child components as the root nodes.
   */
  public final void jobComplete(BJob job)
  {
    // The stored job is what getChildren later passes to every result.
    obixJob = (BObixAlarmDiscoveryJob)job;
    // The job is leased for the largest int duration before its child components are read and used
    // as roots.
    job.lease(Integer.MAX_VALUE);
    updateRoots(job.getChildComponents());
  }

  public void toRow(Object discovered, MgrEditRow row)
    throws Exception
  {
    BObixAlarmDiscoveryResult res = toResult(discovered);
    ObixAlarmModel m = (ObixAlarmModel)getManager().getModel();
    // The href column receives the feed, not the result's href property, because isExisting
    // compares an import's href with the feed.
    row.setCell(m.href, BString.make(res.getFeed()));
    row.setCell(m.name, BString.make(res.getObixName()));
  }

  public final MgrTypeInfo[] toTypes(Object discovered)
  {
    BObixAlarmDiscoveryResult res = toResult(discovered);

    // Only alarm feeds offer a type to add; every other result gets an empty array, so it cannot
    // become a new row.
    if (res.isAlarmFeed())
    {
      return new MgrTypeInfo[] {
        MgrTypeInfo.make(manager.getDeviceExt().getAlarmImportType())
      };
    }
    else
    {
      return new MgrTypeInfo[0];
    }

  }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[]
    {
      new MgrColumn.Prop(BObixAlarmDiscoveryResult.obixName),
      new MgrColumn.Prop(BObixAlarmDiscoveryResult.href),
      new MgrColumn.Prop(BObixAlarmDiscoveryResult.feed)
    };
  }
  private static BObixAlarmImport proxy(Object o) { return (BObixAlarmImport)o; }
  private static BObixAlarmDiscoveryResult toResult(Object discovered) { return (BObixAlarmDiscoveryResult)discovered; }
  private static BImage alarmImg = BImage.make(BIcon.std("alarm.png"));
  private static BImage obixImg = BImage.make(BIcon.std("obix.png"));
  private static BImage objImg = BImage.make(BIcon.std("object.png"));

  /**
   * Set by jobComplete and null before it.
   */
  BObixAlarmDiscoveryJob obixJob;
  /**
   * Kept as the concrete manager type so toTypes can reach getDeviceExt for the alarm import type.
   */
  BObixAlarmManager manager;
}
