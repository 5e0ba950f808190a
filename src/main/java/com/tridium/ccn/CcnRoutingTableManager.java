/*
 * Runs as a background tunnel thread that, about once a minute, keeps the shared routing table
 * current. Each pass re-registers the station's own entry if the network's element address has
 * changed, purges stale entries, then sends the whole table out through the tunnel-back sender if
 * it was modified. The wait is on the routing table's monitor, so a notify on the table or an
 * interrupt from pleaseStop ends it early.
 */
package com.tridium.ccn;

class CcnRoutingTableManager extends CcnTunnelProcess
{
  protected CcnTunnelBack iTunnelBack;
  private int iJaceElem = 0;
  private static final int ONE_MINUTE = 60000;

  public CcnRoutingTableManager(BCcnTunnelHelper lCcnTunnelHelper, CcnUdpRoutingTable lRoutingTable, CcnTunnelBack lTunnelBack)
  {
    // A bind port of -1 makes the base start() skip opening a socket, since it binds only for
    // ports above zero.
    super(lCcnTunnelHelper, lRoutingTable, "CCNRtMan", -1/*no socket is bound*/, 'R');
    iTunnelBack = lTunnelBack;
    iJaceElem = lCcnTunnelHelper.ccnNetwork.getElemAddress();
  }

  public void pleaseStop()
  {
    super.pleaseStop();
    // Wakes the one-minute wait in cycle; the swallowed InterruptedException returns to the run
    // loop, which then sees quittingTime and exits.
    interrupt(); //Interrupt wait.
  }

  protected boolean isDebugOn() { return false; }
  protected boolean isDisplayDots() { return false; }

  private void purgeStaleEntries()
  {
    iRoutingTable.purgeStaleEntries();
  }

  private void ifUpdatedThenTransmitRoutingTableToAll()
  {
    if (iRoutingTable.isUpdatedButNotTransmitted())
    {
      debugLn("Routing table has been modified and needs to be transmitted");
      iRoutingTable.sendToAll(iTunnelBack, 0, iCcnTunnelHelper.ccnNetwork.getElemAddress());
      iRoutingTable.resetUpdatedButNotTransmitted();
    }
  }

//Handle the situation where the Jace's elem address has changed
private void ifNecessaryThenUpdateJaceEntry()
{
  int[] jaceIp = BCcnTunnelHelper.getIpAddrBytes();
  int jaceNewElem = iCcnTunnelHelper.ccnNetwork.getElemAddress();
  if (iJaceElem != iCcnTunnelHelper.ccnNetwork.getElemAddress())
  {
    //Changed since last check
    synchronized(iRoutingTable)
    {
      // Removal and re-insertion both happen under the table's monitor.
      iRoutingTable.remove(iJaceElem);  //Remove old entry
      iRoutingTable.giveEntry(new UDPRoutingTableEntry(jaceIp, jaceNewElem, CcnTunnelUp.CCN_UDP_UNSOLICITED_RX_PORT, 3));
    }
    iJaceElem = jaceNewElem;
  }
}


  protected synchronized void cycle()
  {
    try
    {
      debugLn("Entered Method cycle - waiting one minute");
      debugLn("CcnRoutingTableManager debug dump:");
      synchronized (iRoutingTable) { iRoutingTable.wait(ONE_MINUTE); }
      debugLn("Entered Method cycle - finished waiting one minute");

      // The own entry is refreshed first, so the purge and any broadcast that follow already carry
      // the new address.
      ifNecessaryThenUpdateJaceEntry();
      purgeStaleEntries();
      ifUpdatedThenTransmitRoutingTableToAll();
    }
    catch (InterruptedException e) { }
  }
}
