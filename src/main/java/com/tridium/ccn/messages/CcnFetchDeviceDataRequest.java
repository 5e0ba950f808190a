/*
 * Fetches the point values of each existing table of a device by running a table fetch request for
 * each table in turn on the caller's thread.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.AsynchronousRequest;

import java.util.Vector;

/**
 * Fetches the point values of every table of a device (see CcnFetchTableDataRequest).
 */
public class CcnFetchDeviceDataRequest implements AsynchronousRequest, CcnMessageConst
{
  public CcnFetchDeviceDataRequest(BCcnDevice device, BCcnNetwork network)
  {
    this.device = device;
  }

  public void execute()
  {
    Vector<BCcnTable> tables = new Vector<>();
    // The device fills the vector with its tables.
    device.getExistingTableArray(device, tables);
    for (BCcnTable t : tables)
      new CcnFetchTableDataRequest(t, device).execute();
  }

  private final BCcnDevice device;
}
