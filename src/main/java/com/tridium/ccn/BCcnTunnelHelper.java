package com.tridium.ccn;

import com.tridium.ccn.messages.CcnAsyncRequest;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnTunnelHelper extends BComponent {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ccn.BCcnTunnelHelper(453598387)1.0$ @*/

  //region Property "tunnelRxDisplayDots"

  /**
   * Slot for the <code>tunnelRxDisplayDots</code> property.
   * TunnelRx property: set to true to display Dots
   * @see com.tridium.ccn.BCcnTunnelHelper#getTunnelRxDisplayDots
   * @see com.tridium.ccn.BCcnTunnelHelper#setTunnelRxDisplayDots
   */
  public static final Property tunnelRxDisplayDots = newProperty(0, false,null);

  /**
   * Get the <code>tunnelRxDisplayDots</code> property.
   * TunnelRx property: set to true to display Dots
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelRxDisplayDots
   */
  public boolean getTunnelRxDisplayDots() { return getBoolean(tunnelRxDisplayDots); }

  /**
   * Set the <code>tunnelRxDisplayDots</code> property.
   * TunnelRx property: set to true to display Dots
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelRxDisplayDots
   */
  public void setTunnelRxDisplayDots(boolean v) { setBoolean(tunnelRxDisplayDots, v, null); }

  //endregion Property "tunnelRxDisplayDots"

  //region Property "tunnelTxDisplayDots"

  /**
   * Slot for the <code>tunnelTxDisplayDots</code> property.
   * TunnelTx property: set to true to display Dots
   * @see com.tridium.ccn.BCcnTunnelHelper#getTunnelTxDisplayDots
   * @see com.tridium.ccn.BCcnTunnelHelper#setTunnelTxDisplayDots
   */
  public static final Property tunnelTxDisplayDots = newProperty(0, false,null);

  /**
   * Get the <code>tunnelTxDisplayDots</code> property.
   * TunnelTx property: set to true to display Dots
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelTxDisplayDots
   */
  public boolean getTunnelTxDisplayDots() { return getBoolean(tunnelTxDisplayDots); }

  /**
   * Set the <code>tunnelTxDisplayDots</code> property.
   * TunnelTx property: set to true to display Dots
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelTxDisplayDots
   */
  public void setTunnelTxDisplayDots(boolean v) { setBoolean(tunnelTxDisplayDots, v, null); }

  //endregion Property "tunnelTxDisplayDots"

  //region Property "tunnelRxDebugOn"

  /**
   * Slot for the <code>tunnelRxDebugOn</code> property.
   * TunnelRx property: set to true for debugging
   * @see com.tridium.ccn.BCcnTunnelHelper#getTunnelRxDebugOn
   * @see com.tridium.ccn.BCcnTunnelHelper#setTunnelRxDebugOn
   */
  public static final Property tunnelRxDebugOn = newProperty(0, false,null);

  /**
   * Get the <code>tunnelRxDebugOn</code> property.
   * TunnelRx property: set to true for debugging
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelRxDebugOn
   */
  public boolean getTunnelRxDebugOn() { return getBoolean(tunnelRxDebugOn); }

  /**
   * Set the <code>tunnelRxDebugOn</code> property.
   * TunnelRx property: set to true for debugging
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelRxDebugOn
   */
  public void setTunnelRxDebugOn(boolean v) { setBoolean(tunnelRxDebugOn, v, null); }

  //endregion Property "tunnelRxDebugOn"

  //region Property "tunnelTxDebugOn"

  /**
   * Slot for the <code>tunnelTxDebugOn</code> property.
   * TunnelTx property: set to true for debugging
   * @see com.tridium.ccn.BCcnTunnelHelper#getTunnelTxDebugOn
   * @see com.tridium.ccn.BCcnTunnelHelper#setTunnelTxDebugOn
   */
  public static final Property tunnelTxDebugOn = newProperty(0, false,null);

  /**
   * Get the <code>tunnelTxDebugOn</code> property.
   * TunnelTx property: set to true for debugging
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelTxDebugOn
   */
  public boolean getTunnelTxDebugOn() { return getBoolean(tunnelTxDebugOn); }

  /**
   * Set the <code>tunnelTxDebugOn</code> property.
   * TunnelTx property: set to true for debugging
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelTxDebugOn
   */
  public void setTunnelTxDebugOn(boolean v) { setBoolean(tunnelTxDebugOn, v, null); }

  //endregion Property "tunnelTxDebugOn"

  //region Property "tunnelRxRetryCount"

  /**
   * Slot for the <code>tunnelRxRetryCount</code> property.
   * How many times to retry communication.
   * @see com.tridium.ccn.BCcnTunnelHelper#getTunnelRxRetryCount
   * @see com.tridium.ccn.BCcnTunnelHelper#setTunnelRxRetryCount
   */
  public static final Property tunnelRxRetryCount = newProperty(0, 2,null);

  /**
   * Get the <code>tunnelRxRetryCount</code> property.
   * How many times to retry communication.
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelRxRetryCount
   */
  public int getTunnelRxRetryCount() { return getInt(tunnelRxRetryCount); }

  /**
   * Set the <code>tunnelRxRetryCount</code> property.
   * How many times to retry communication.
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelRxRetryCount
   */
  public void setTunnelRxRetryCount(int v) { setInt(tunnelRxRetryCount, v, null); }

  //endregion Property "tunnelRxRetryCount"

  //region Property "tunnelRxResponseTimeout"

  /**
   * Slot for the <code>tunnelRxResponseTimeout</code> property.
   * Amount of time to wait for CCN responses.
   * @see com.tridium.ccn.BCcnTunnelHelper#getTunnelRxResponseTimeout
   * @see com.tridium.ccn.BCcnTunnelHelper#setTunnelRxResponseTimeout
   */
  public static final Property tunnelRxResponseTimeout = newProperty(0, 10000,null);

  /**
   * Get the <code>tunnelRxResponseTimeout</code> property.
   * Amount of time to wait for CCN responses.
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelRxResponseTimeout
   */
  public int getTunnelRxResponseTimeout() { return getInt(tunnelRxResponseTimeout); }

  /**
   * Set the <code>tunnelRxResponseTimeout</code> property.
   * Amount of time to wait for CCN responses.
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelRxResponseTimeout
   */
  public void setTunnelRxResponseTimeout(int v) { setInt(tunnelRxResponseTimeout, v, null); }

  //endregion Property "tunnelRxResponseTimeout"

  //region Property "tunnelRxStatus"

  /**
   * Slot for the <code>tunnelRxStatus</code> property.
   * CCN tunnel internal state - receiving
   * @see com.tridium.ccn.BCcnTunnelHelper#getTunnelRxStatus
   * @see com.tridium.ccn.BCcnTunnelHelper#setTunnelRxStatus
   */
  public static final Property tunnelRxStatus = newProperty(Flags.READONLY, "Stopped",null);

  /**
   * Get the <code>tunnelRxStatus</code> property.
   * CCN tunnel internal state - receiving
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelRxStatus
   */
  public String getTunnelRxStatus() { return getString(tunnelRxStatus); }

  /**
   * Set the <code>tunnelRxStatus</code> property.
   * CCN tunnel internal state - receiving
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelRxStatus
   */
  public void setTunnelRxStatus(String v) { setString(tunnelRxStatus, v, null); }

  //endregion Property "tunnelRxStatus"

  //region Property "tunnelTxStatus"

  /**
   * Slot for the <code>tunnelTxStatus</code> property.
   * CCN tunnel internal state - transmitting
   * @see com.tridium.ccn.BCcnTunnelHelper#getTunnelTxStatus
   * @see com.tridium.ccn.BCcnTunnelHelper#setTunnelTxStatus
   */
  public static final Property tunnelTxStatus = newProperty(Flags.READONLY, "Stopped",null);

  /**
   * Get the <code>tunnelTxStatus</code> property.
   * CCN tunnel internal state - transmitting
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelTxStatus
   */
  public String getTunnelTxStatus() { return getString(tunnelTxStatus); }

  /**
   * Set the <code>tunnelTxStatus</code> property.
   * CCN tunnel internal state - transmitting
   * @see com.tridium.ccn.BCcnTunnelHelper#tunnelTxStatus
   */
  public void setTunnelTxStatus(String v) { setString(tunnelTxStatus, v, null); }

  //endregion Property "tunnelTxStatus"

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnTunnelHelper.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  BCcnNetwork ccnNetwork;

private CcnTunnelBack tunnelBack;
private CcnTunnelUp tunnelUp;
private CcnUdpRoutingTable routingTable;
private CcnRoutingTableManager rtManager;

  public void cleanup()
  {
    abortOldThreadJobs();
  }  

private void createNewThreadJobs()
{
  routingTable = new CcnUdpRoutingTable(ccnNetwork);
  //Construct own routing table entry
  routingTable.giveEntry(new UDPRoutingTableEntry(getIpAddrBytes(), ccnNetwork.getElemAddress(), 50005, 3));
  tunnelBack = new CcnTunnelBack(this, routingTable);
  rtManager = new CcnRoutingTableManager(this, routingTable, tunnelBack);
  tunnelUp = new CcnTunnelUp(this, tunnelBack, routingTable);
}

public static int[] getIpAddrBytes()
{
  int[] iaIPAddr = new int[4];
  try
  {
    String sIPAddr = Sys.getLocalHost(null).getHostAddress();
    StringTokenizer st = new StringTokenizer(sIPAddr,".");
    for (int i=0; i<4; i++)
    {
      iaIPAddr[i] = Integer.parseInt(st.nextToken());
    }
  }
  catch (NoSuchElementException | NumberFormatException nsee)
  {
    Log.getLog("CCNTunnelLog").message("Cannot find the four parts of the ip address. What else can I do but return that which I was able to parse which might have been nothing?");
  }
  return iaIPAddr;
}


public void abortOldThreadJobs()
{
  if (tunnelUp != null)
  {
    tunnelUp.pleaseStop();
    tunnelUp = null;
  }

  if (tunnelBack != null)
  {
    tunnelBack.pleaseStop();
    tunnelBack = null;
  }

  if (rtManager != null)
  {
    rtManager.pleaseStop();
    rtManager = null;
  }

  routingTable = null;
}

  public void tunnelStart(BCcnNetwork nw)
  {
    ccnNetwork = nw;

     abortOldThreadJobs();
     createNewThreadJobs();

     tunnelBack.start();
     rtManager.start();
     tunnelUp.start();
    }

  public void tunnelStop()
  {
    abortOldThreadJobs();
  }

  public CcnAsyncRequest getCcnAsyncReq()
  {
    return ccnNetwork.getCcnComm().ccnAsyncRequest();
  }

  public CcnTunnelBack getCcnTunnelBack()
  {
    return tunnelBack;
  }

protected CcnUdpRoutingTable getRoutingTable()
{
  return routingTable;
}


  Log tunnelLog = Log.getLog("CCNTunnelLog");
}
