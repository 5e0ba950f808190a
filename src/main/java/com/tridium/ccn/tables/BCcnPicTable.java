/*
 * Represents a PIC table under a CCN device: it holds the learned point list, launches jobs that
 * learn and add its points, and polls the device for the values of subscribed proxies. pollForData
 * runs only while no discovery or display change is under way, the device is running and at least
 * one point has been created. It then reads block 5, plus block 6 for table types 17 and 18, and
 * gives each subscribed proxy its value and, where read, its status. getExistingObjectArray walks
 * the component tree to collect every proxy below a node.
 */
package com.tridium.ccn.tables;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.job.BCcnAddPICPointsJob;
import com.tridium.ccn.job.BCcnLearnPICPointsJob;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.util.CcnRspPicUtil;

import java.util.Vector;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnPicTable extends BCcnTable
{
  /**
   * Point list learned for this table; the overridden accessors below read and write this
   * property.
   */
  public static final Property pointList = newProperty(4, new BCcnPointList(), null);
  @Override
  public BCcnPointList getPointList() { return (BCcnPointList)get(pointList); }
  @Override
  public void setPointList(BCcnPointList v) { set(pointList, v, null); }
  public static final Property pointLearnCount = newProperty(1, 0, null);
  public int getPointLearnCount() { return getInt(pointLearnCount); }
  @Override
  public void setPointLearnCount(int v) { setInt(pointLearnCount, v, null); }
  /**
   * pollForData returns at once while this count is zero.
   */
  public static final Property pointCreateCount = newProperty(1, 0, null);
  public int getPointCreateCount() { return getInt(pointCreateCount); }
  public void setPointCreateCount(int v) { setInt(pointCreateCount, v, null); }
  public static final Property pointForceRefresh = newProperty(3, false, null);
  public boolean getPointForceRefresh() { return getBoolean(pointForceRefresh); }
  public void setPointForceRefresh(boolean v) { setBoolean(pointForceRefresh, v, null); }

  /**
   * Invoking it runs doSubmitPointDiscoveryJob and returns the ord of the submitted job.
   */
  public static final Action submitPointDiscoveryJob = newAction(4, null);
  public BOrd submitPointDiscoveryJob() { return (BOrd)invoke(submitPointDiscoveryJob, null, null); }
  /**
   * Invoking it with a point list runs doSubmitAddPointsJob, which returns the ord of the
   * submitted job.
   */
  public static final Action submitAddPointsJob = newAction(4, new BCcnPointList(), null);
  public BOrd submitAddPointsJob(BCcnPointList parameters) { return (BOrd)invoke(submitAddPointsJob, parameters, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnPicTable.class);

  /**
   * Exceptions from the base start-up are printed and swallowed, so a failure there does not
   * propagate out of started.
   */
  @Override
  public void started() throws Exception
  {
    try
    {
      super.started();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
  }

  public BCcnPicTable()
  {
    
  }
  
  /**
   * Copies the table's block count, type, type string, instance, number and name from the entry
   * into this node's properties.
   */
  public BCcnPicTable(BCcnTableEntry entry)
  {
    super(entry);
    
    this.entry = entry;
    
    this.setTableBlockCount(entry.getBlockCount());
    this.setTableType(entry.getTableType());
    this.setTableTypeString(entry.getTableTypeString());
    this.setTableInstance(entry.getTableInstance());
    this.setTableNum(entry.getTableNum());
    this.setTableName(entry.getTableName());

  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    // Refuses POC and data-table children by throwing a localizable exception instead of returning
    // false; every other child is accepted.
    if (child instanceof BCcnPocTable || child instanceof BCcnDataTable)
      throw new LocalizableRuntimeException("ccn", "CcnPocTable and CcnDataTable nodes may not be under a CcnPicTable node");
    else
      return true;
  }

  public BOrd doSubmitPointDiscoveryJob()
  {
    BCcnLearnPICPointsJob job = new BCcnLearnPICPointsJob(this);
    return job.submit(null);
  }
  
  public BOrd doSubmitAddPointsJob(BCcnPointList pointList)
  {
    BCcnAddPICPointsJob job = new BCcnAddPICPointsJob(this, pointList);
    return job.submit(null);
  }

  @Override
  public void getExistingObjectArray(BComponent n, Vector<BCcnProxyExt> pointsVector)
  {
    // Depth-first walk: each child is checked and then descended into, so proxies nested at any
    // depth are found.
    BComponent[] children = n.getChildComponents();
    for (int i=0; i<children.length; i++)
    {
      if (children[i] instanceof BCcnProxyExt)
      {
        BCcnProxyExt child = (BCcnProxyExt)children[i];
        // The contains check keeps a proxy already in the vector from being added twice, so
        // callers may pass a partly filled vector.
        if (!pointsVector.contains(child))
          pointsVector.addElement(child);
      }
      getExistingObjectArray(children[i], pointsVector);
    }
  }
  
  @Override
  public void pollForData()
  {
    BCcnDevice device=this.getCcnDevice();
    // Any of these conditions ends the poll before the device is read.
    if (getCCNNetwork().isDiscoveryInProgress() || !(device.isRunning()) || getCCNNetwork().isChangingDisplay() || changingDisplay || getPointCreateCount()==0)
      return;

    // Start and end are times of day in milliseconds, used only for the poll-time trace at the
    // end.
    long startTime = BAbsTime.now().getTimeOfDayMillis();
    CcnResponseMessage rspData = null;
    CcnResponseMessage rspStatus = null;

    
    int tableType = getTableType();
    
    ccnSubscribedPointLog.trace("Number of subscribed points-->::Device::"+device.getDeviceName()+"::Table-->"+getTableName()+" are::"+vPollAttributeProxyExts.size());
    // table types 17 and 18 also carry a status block
    boolean statusTableType = (tableType == 17 || tableType == 18);

    // With no subscribed proxies the poll stops before any table read.
    if (vPollAttributeProxyExts.size() ==0 )
      return;
    
    // Block 5 carries the values; a null reply ends the poll with no proxy updated.
    rspData = getReadTableResponse(5);
    ccnTablesLog.trace(getTableName()+" Poll Response for table type::"+tableType+"is" +rspData);
    if (rspData == null)
      return;
    // For types 17 and 18 the status block is also required; if it cannot be read, the value block
    // already read is dropped and no proxy is updated.
    if (statusTableType)
    {
      rspStatus = getReadTableResponse(6);
      if (rspStatus == null)
        return;
    }
    ccnTablesLog.trace(getTableName()+" Poll Response status for table type::"+tableType+"is" +rspStatus);
    for (int i = 0; i < vPollAttributeProxyExts.size(); i++)
    {
      // Each proxy is handled in its own try, so one failure is printed and the remaining proxies
      // are still updated.
      try
      {
        BCcnProxyExt proxy = vPollAttributeProxyExts.get(i);
        if (proxy != null)
        {
          // Each value is taken from block 5 at the proxy's own value-block offset.
          CcnRspPicUtil.setProxyReadValue(rspData, proxy.getValueBlockOffset(), proxy);
          if (statusTableType)
              CcnRspPicUtil.setStatus(rspStatus, proxy);
          proxy.setUnitsEnum(proxy.getUnitsEnum());
        }
      } catch (Exception ex)
      {
        System.out.println(
          "Device->" + device.getName()
          + ", table->" + getTableName() + ", created points length->" + vPollAttributeProxyExts.size()
          + ", PIC poll for data exception::" + ex.getMessage());
      }
    }
    long endTime = BAbsTime.now().getTimeOfDayMillis();
    ccnTimeLog.trace("PIC_TABLE "+"PollForData Device->" + device.getName() + ", table->" + getTableName() + ", polltime::"+ (endTime - startTime) + "milli seconds" );
  }

  /**
   * Read only by pollForData, which skips polling while this is true.
   */
  private  boolean changingDisplay = false;
  private  boolean forceRefresh = false;
  private  long checkTime = 0;
  private int forceRefreshInterval = 0;
  BCcnTableEntry entry;
  BCcnProxyExt[] exts = new BCcnProxyExt[0];
  Vector<BCcnProxyExt> pointsVector = new Vector<BCcnProxyExt>(0);
  BCcnDevice ccnDevice;
  BCcnNetwork ccnNetwork;
}
