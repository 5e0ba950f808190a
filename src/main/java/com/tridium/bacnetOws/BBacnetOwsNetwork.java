package com.tridium.bacnetOws;

import com.tridium.bacnet.stack.BBacnetMultiPoll;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.network.BNetworkPort;
import com.tridium.bacnetOws.datatypes.BGetESummConfig;
import com.tridium.bacnetOws.datatypes.BGetEventInfoConfig;
import com.tridium.bacnetOws.job.BGetEnrollmentSummaryJob;
import com.tridium.bacnetOws.job.BGetEventInformationJob;

import java.util.logging.Level;

import javax.baja.agent.AgentList;
import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BACnet network for the BACnet OWS module.  It adds the
 * GetEventInformation and GetEnrollmentSummary device manager jobs,
 * checks the module license and uses BBacnetOwsDeviceFolder as its
 * device folder type.
 *
 */
public class BBacnetOwsNetwork extends BBacnetNetwork
{
  public final static Property localDevice =
    newProperty(0,
                new BLocalBacnetOwsDevice(),
                null);

  /**
   * Slot flags are 4 here and 0 on localDevice; the meaning of these values comes from
   * newProperty.
   */
  public final static Property writeWorker =
    newProperty(4,
                new BBacnetThreadPoolWorker("BnWWkr"),
                null);

  /**
   * Starts the network, clears the flags on the poll thread count of
   * every network port and checks the license.
   */
  public void started() throws Exception
  {
    // The base start runs first so the comm stack and its ports exist before they are read below.
    super.started();

    // Clear the flags on each port's poll thread count:
    BNetworkPort ports[] = ((BBacnetStack)getBacnetComm()).getNetwork().getChildren(BNetworkPort.class);
    // No loop runs when the stack has no ports.
    for(int i=0;i<ports.length;i++) {
      ports[i].getPollService().setFlags(BBacnetMultiPoll.numberOfThreads, 0);
    }

    // Ensure any license required with the Ows module is met.
    checkLicense();
  }

  /**
   * Registers the device and then applies any device extensions.
   */
  public void registerDevice(BBacnetDevice device)
  {
    super.registerDevice(device);
    setDeviceExt(device);
  }

  /**
   * Hook for derived classes to set any extended fields on a
   * registered device.  Does nothing here.
   */
  protected void setDeviceExt(BBacnetDevice device){}

  /**
   * This function is overridden in order to provide the BACnet OWS
   * GetEventInformation and GetEnrollmentSummary jobs.
   * <p>
   * Also, perform a license check on this module's feature and return
   * 'null' if 'fatal fault' is true.
   */
  public BOrd doSubmitDeviceManagerJob(BValue arg, Context cx)
  {
    checkLicense();

    // Once the license check has put the network into fatal fault, no job is submitted and the
    // caller gets null in place of an ord.
    if( isFatalFault() ) return null;

    Type t = arg.getType();

    // Both OWS request types are matched first; any other argument goes to the base network's job
    // handling.
    if      (t.is(BGetEventInfoConfig.TYPE)) {
      return (new BGetEventInformationJob(this, (BGetEventInfoConfig) arg)).submit(cx);
    }
    else if (t.is(BGetESummConfig.TYPE)) {
      return (new BGetEnrollmentSummaryJob(this, (BGetESummConfig) arg)).submit(cx);
    }

    // Types that are not OWS configs still reach the standard device manager jobs.
    return super.doSubmitDeviceManagerJob(arg,cx);
  }

  public Type getDeviceFolderType() { return BBacnetOwsDeviceFolder.TYPE; }

  ////////////////////////////////////////////////////////////////
  // Misc Protected Methods
  ////////////////////////////////////////////////////////////////

  /**
   * This function should be implemented if a derived class wants to
   * specify a (non-default) license feature.
   */
  protected Feature getOwsLicenseFeature()
  {
    // Subclasses may override this and return null, which means no license is required.
    return Sys.getLicenseManager().getFeature("tridium", "bacnetOws");
  }

  /**
   * Not reset on stop, so the license is checked at most once for the life of this object.
   */
  private boolean licenseChecked = false;

  private void checkLicense()
  {
    // The check is made both on start and on every job submit, and this flag keeps it to a single
    // pass.
    if(licenseChecked) return;

    try {
      Feature feature = getOwsLicenseFeature();
      if(feature == null) return; // No license required

      feature.check();
    }
    catch(Exception e) {
      // Any failure, including a check that throws, marks the network as fatally faulted and does
      // not rethrow.
      getLogger().log(Level.SEVERE, "Unlicensed: "+toPathString(), e);

      configFatal( "Unlicensed: " + e );
    }
    finally {
      // Set in finally so that success, no feature, and failure all count as checked.
      licenseChecked = true;
    }
  }

  /**
   * Removes the BACnet Device Manager agents from this network's
   * agent list.
   */
  public AgentList getAgents(Context cx)
  {
    // The standard BACnet device manager agents are hidden, the same as on the device folder.
    AgentList agents = super.getAgents(cx);
    agents.remove( "bacnet:BacnetDeviceManager"   );
    agents.remove( "bacnet:BacnetDeviceUxManager" );
    return agents;
  }

////////////////////////////////////////////////////////////////
// Job Context
////////////////////////////////////////////////////////////////

  /** Context identifying the BACnet OWS jobs; request configs
   * format themselves compactly when given this context.
   */
  public final static Context jobContext =
    new BasicContext()
    {
      // Identity equality lets request configs test for this exact context with ==.
      public boolean equals(Object obj){ return this == obj; }
      public String  toString()        { return "BacnetOws:jobContext"; }
      public int     hashCode()        { return System.identityHashCode(this); }
    };

///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetOwsNetwork.class);
}
