/*
 * Wraps a history device and hides the histories that the history filter rejects when its children
 * are listed. The device filter and folder filter inherited from BFilteredHistoryNavNode are never
 * read here; only historyFilter affects the result.
 */
package com.tridium.history.nav;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BHistoryDevice;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilteredHistoryDevice provides a filtered view of a history device.
 *
 */
public class BFilteredHistoryDevice
  extends BFilteredHistoryNavNode
{

  public BFilteredHistoryDevice()
  {
  }
  
  public BFilteredHistoryDevice(BHistoryDevice historyDevice)
  {
    // A null history filter means every history of the device is listed.
    this(historyDevice, null);
  }
  
  public BFilteredHistoryDevice(BHistoryDevice historyDevice, IFilter historyFilter)
  {
    this.historyNavNode = historyDevice;
    this.historyFilter = historyFilter;
  }
  
  public boolean hasNavChildren()
  {
    return true;
  }
  
  public BINavNode[] getNavChildren()
  {
    // An empty child array is returned as is, without building a list.
    BINavNode[] histories = historyNavNode.getNavChildren();
    if (histories.length == 0)
    {
      return histories;
    }
    List<BINavNode> filteredHistories = new ArrayList<BINavNode>();
    for (int i = 0; i < histories.length; i++)
    {
      // Children are kept in the device's own order, and a null filter accepts everything.
      if (historyFilter == null || historyFilter.accept(histories[i]))
      {
        filteredHistories.add(histories[i]);
      }
    }
    return filteredHistories.toArray(new BINavNode[filteredHistories.size()]);      
  }
  
  // //////////////////////////////////////////////////////////////////////////
  // Type
  // //////////////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilteredHistoryDevice.class);

}
