/*
 * Drives the device manager's Discover command end to end against a test network added to the
 * station's drivers. The network's discoveryPreferences default to BTestPreferences, which skip
 * asking and make a BTestDiscoverRequest. The communicator sends that request through a
 * transmitter that answers every request with the text "3,7", tagged like the request. The request
 * turns each address in that text into a BTestLeaf and hands the leaves to its discoverer. The
 * test finds the Discover command by walking the manager's widget tree, waits for the learn job,
 * then checks the leaves in the network's discovery folder and the first learn column.
 */
package com.tridium.ddf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddf.comm.req.BDdfDiscoveryRequest;
import com.tridium.ddf.comm.req.BIDdfCustomRequest;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;
import com.tridium.ddf.ui.device.BDdfDeviceManager;

import javax.baja.driver.BDeviceFolder;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;

import org.junit.jupiter.api.Test;

/**
 * The developer driver device manager on a driver's network: Discover submits the network's
 * discovery job with its preferences, whose discovery request (sent through the network's
 * communicator) finds the devices; they are the rows of the manager's learn table.
 */
class DdfDeviceManagerTest
{
  /**
   * Names BTestNetwork as its network type, matching BTestNetwork.getDeviceType, so the network
   * and device types point at each other.
   */
  public static class BTestDevice extends BDdfDevice
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestDevice.class);
    public Type getNetworkType() { return BTestNetwork.TYPE; }
  }

  public static class BTestNetwork extends BDdfNetwork
  {
    /**
     * The default value is a new BTestPreferences, so this network's discovery uses the test
     * request and leaf types.
     */
    public static final Property discoveryPreferences = newProperty(0, new BTestPreferences(), null);
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestNetwork.class);
    public Type getDeviceType() { return BTestDevice.TYPE; }
    public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }
  }

  /** Discovers without asking, with the test request, devices described by test leaves. */
  public static class BTestPreferences extends BDdfAutoDiscoveryPreferences
  {
    /**
     * Setting doNotAskAgain at construction lets Discover go ahead with these preferences as they
     * are.
     */
    public BTestPreferences() { setDoNotAskAgain(true); }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestPreferences.class);
    public Type getDiscoveryLeafType() { return BTestLeaf.TYPE; }
    public BIDdfDiscoverRequest makeDiscoveryRequest() { return new BTestDiscoverRequest(); }
  }

  /** A discovered device: its address (a manager column). */
  public static class BTestLeaf extends BComponent implements BIDdfDiscoveryLeaf
  {
    /**
     * The MGR_INCLUDE facet puts address among the manager's columns; the test expects it as the
     * learn table's first column.
     */
    public static final Property address = newProperty(0, "", com.tridium.ddf.IDdfFacetConst.MGR_INCLUDE);
    public BTestLeaf() {}
    /**
     * The public no-argument constructor leaves address at the empty default; this one sets it
     * from the answer text.
     */
    BTestLeaf(String a) { set(address, BString.make(a), null); }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestLeaf.class);
    public TypeInfo[] getValidDatabaseTypes() { return new TypeInfo[] { BTestDevice.TYPE.getTypeInfo() }; }
    public void updateTarget(BComponent target) {}
    /**
     * Returning false means no leaf is ever matched to a device already in the database.
     */
    public boolean isExisting(BComponent target) { return false; }
    /**
     * The name is "dev" followed by the address, e.g. "dev3" for address "3".
     */
    public String getDiscoveryName() { return "dev" + get(address); }
  }

  /** The answer's text lists the addresses of the devices found. */
  public static class BTestDiscoverRequest extends BDdfDiscoveryRequest implements BIDdfCustomRequest
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestDiscoverRequest.class);
    public byte[] toByteArray() { return "who".getBytes(); }
    public BIDdfResponse processReceive(IDdfDataFrame f)
    {
      BDdfResponse rsp = new BDdfResponse();
      rsp.add("found", BString.make(new String(f.getFrameBytes())));
      return rsp;
    }
    public void processResponse(BIDdfResponse r)
    {
      // "3,7" splits into {"3", "7"}, so two leaves are made in that order. An answer with no
      // comma gives one leaf holding the whole text.
      String[] found = ((BDdfResponse)r).get("found").toString().split(",");
      BIDdfDiscoveryObject[] leaves = new BIDdfDiscoveryObject[found.length];
      for (int i = 0; i < found.length; i++) leaves[i] = new BTestLeaf(found[i]);
      // All leaves are handed to the discoverer in one call, in answer order.
      getDiscoverer().addDiscoveryObjects(leaves);
    }
    public void processLateResponse(BIDdfResponse r) {}
    public void processErrorResponse(DdfResponseException e) {}
    public void processTimeout() {}
  }

  /** The devices on the line answer a discovery with their addresses 3 and 7. */
  public static class BTestTransmitter extends BDdfTransmitter
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestTransmitter.class);
    public void forceTransmit(BIDdfRequest req)
    {
      // As in the poll test, the transmitter must be a child of a BDdfCommunicator for this cast
      // and for the answer to arrive.
      BDdfCommunicator comm = (BDdfCommunicator)getParent();
      new Thread(() -> comm.frameReceived(new IDdfDataFrame()
      {
        public byte[] getFrameBytes() { return "3,7".getBytes(); }
        // 3 is the byte length of "3,7".
        public int getFrameSize() { return 3; }
        // The reply carries the request's tag so the communicator can match it to the discovery
        // request.
        public BSimple getFrameTag() { return req.getTag(); }
      })).start();
    }
  }

  /**
   * Depth-first search for the command of a button whose command key base equals id. Each widget
   * is checked before its children. The first match wins, and null comes back if no button
   * matches.
   */
  static Command command(javax.baja.ui.BWidget w, String id)
  {
    if (w instanceof javax.baja.ui.BAbstractButton && ((javax.baja.ui.BAbstractButton)w).getCommand() != null
        && id.equals(((javax.baja.ui.BAbstractButton)w).getCommand().getKeyBase()))
      return ((javax.baja.ui.BAbstractButton)w).getCommand();
    for (javax.baja.ui.BWidget kid : w.getChildWidgets())
    {
      Command c = command(kid, id);
      if (c != null) return c;
    }
    return null;
  }

  @Test
  void discoverRunsTheNetworksDiscoveryAndListsTheDevicesFound() throws Exception
  {
    BTestNetwork net = new BTestNetwork();
    BDdfCommunicator comm = new BDdfCommunicator();
    comm.add("transmitter", new BTestTransmitter());
    net.add("communicator", comm);
    // The network and its communicator are in the station's drivers before the manager loads the
    // network.
    Sys.getStation().getDrivers().add("DdfTestNetwork", net);

    BDdfDeviceManager mgr = new BDdfDeviceManager();
    mgr.loadValue(net);
    // A NullPointerException here means no button with key base "discover" was found in the
    // manager.
    command(mgr, "discover").invoke();

    // The learn pane holds the job that the Discover command submitted.
    BJob job = mgr.getLearn().getJob();
    // join is given at most 5000 ms; the assert fails if the job has not ended by then.
    assertTrue(job.join(5000));
    assertEquals(BJobState.success, job.getJobState());
    // Leaves sit in the discovery folder in answer order, so found[1] is the leaf for address "7".
    Object[] found = net.getDiscoveryFolder().getChildren(BTestLeaf.class);
    assertEquals(2, found.length);
    assertEquals("7", ((BTestLeaf)found[1]).get(BTestLeaf.address).toString());
    // The first learn column is the leaf's address property, which the MGR_INCLUDE facet exposes.
    assertEquals("address", mgr.getLearn().getColumns()[0].getDisplayName());
  }
}
