package com.tridium.nrio.points;

import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio16ProxyExt is the ProxyExt for BNrio16 module.
 *
 */

public abstract class BNrio16ProxyExt
  extends BProxyExt
  implements BIBasicPollable, NrioMessageConst
{

//////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////

  /** Shouldn't ever call this explicitly. */
  public BNrio16ProxyExt()
  {
  }

////////////////////////////////////////////////////////////////
// Property "conversion"
////////////////////////////////////////////////////////////////

 /**
   * Slot for the {@code conversion} property.
   * @see #getConversion
   * @see #setConversion
   */
  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT,
      BFacets.make("fieldEditor","nrio:NrioProxyConversionFE"));

// get/set accessor marked dont_override

////////////////////////////////////////////////////////////////
// Property "pollFrequency"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code pollFrequency} property.
   * @see #getPollFrequency
   * @see #setPollFrequency
   */
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);

  /**
   * Accessor for the {@code pollFrequency} property.
   * @see #pollFrequency
   */
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }

  /**
   * Mutator for the {@code pollFrequency} property.
   * @see #pollFrequency
   */
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

////////////////////////////////////////////////////////////////
// Property "instance"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code instance} property.
   * @see #getInstance
   * @see #setInstance
   */
  public static final Property instance = newProperty(0, 0, null);

  /**
   * Accessor for the {@code instance} property.
   * @see #instance
   */
  public int getInstance() { return getInt(instance); }

  /**
   * Mutator for the {@code instance} property.
   * @see #instance
   */
  public void setInstance(int v) { setInt(instance, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNrio16ProxyExt.class);

////////////////////////////////////////////////////////////////
// Pollable Proxy interface
////////////////////////////////////////////////////////////////

  /**
   * Just make sure no point conflict when started, and subscribe.
   */
  public void started()
    throws Exception
  {
    // The base start-up runs first so isRunning and the network lookup below see a fully started
    // extension.
    super.started();

    if (isRunning())
    {
      // A conflict disables this proxy rather than the other point, so whichever point starts
      // second loses.
      BControlPoint conflictPoint = device().checkForProxyExtConflicts(getParentPoint());
      if (conflictPoint != null)
      {
        setEnabled(false);
        // The fault text is the lexicon message followed by a space and the name of the
        // conflicting point.
        readFail(getLexicon().getText("readFail.pointInstanceConflict") + " " + conflictPoint.getName());
      }

      BNrioNetwork network = (BNrioNetwork)getNetwork();

      // Reads getEnabled again after the conflict check, so a proxy disabled a few lines above is
      // never subscribed.
      if (getEnabled())
        network.getPollScheduler().subscribe(this);
    }
  }

  /**
   * Unsubscribes before super.stopped(), while the network is still reachable, which reverses the
   * order used in started().
   */
  public void stopped()
    throws Exception
  {
    if (isRunning())
    {
      BNrioNetwork network = (BNrioNetwork)getNetwork();
      network.getPollScheduler().unsubscribe(this);
    }

    super.stopped();
  }

  /**
   * Should we subscribe to the nrio driver when the point is read from history?
   */
  public boolean requiresPointSubscription()
  {
    // Returning false means reading history alone does not create a driver subscription.
    return false;
  }

////////////////////////////////////////////////////////////////
// Proxy Methods
////////////////////////////////////////////////////////////////

  /**
   * @return the type of BDeviceExt supported by this ProxyExt.
   */
  public Type getDeviceExtType()
  {
    return BNrio16Points.TYPE;
  }

  /**
   * Get the read/write mode for the subscription.  This
   * implementation looks at the {@link BControlPoint point} and
   * returns read-write for writable points and read-only otherwise.
   */
  public BReadWriteMode getMode()
  {
    // Mode follows the parent point: writable points get readWrite, and all other points get
    // readonly.
    return getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly;
  }

  /**
   * Reads come from the poll scheduler, so subscribing and unsubscribing need no extra work here.
   */
  public void readSubscribed(Context cx)
    throws Exception
  {
  }


  public void readUnsubscribed(Context cx)
    throws Exception
  {
  }

///////////////////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////////////////

  /**
   * Put in fault for lack of configuration.
   */
  public void configFail(String cause)
  {
    // Sets the flag before readFail, so the flag already holds the fault state when the status
    // changes.
    configFault = true;
    readFail(cause);
  }

  /**
   * Take out of fault for lack of configuration.
   */
  public void configOk()
  {
    // readReset clears the fault that configFail raised through readFail.
    configFault = false;
    readReset();
  }



///////////////////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////////////////

  private BNrio16Module device()
  {
    // Casts without checking; calling this on a proxy whose device is not a BNrio16Module throws
    // ClassCastException.
    return (BNrio16Module)getDevice();
  }

  private BNrioNetwork network()
  {
    return (BNrioNetwork)getDevice().getNetwork();
  }

  /**
   * Is this proxy extension handling boolean values.
   */
  public boolean isBoolean()
  {
    // The answer depends on the parent point's out value type, not on anything stored in this
    // extension.
    return getParentPoint().getOutStatusValue() instanceof BStatusBoolean;
  }

  /**
   * Is this proxy extension handling enumerated values.
   */
  public boolean isEnum()
  {
    return getParentPoint().getOutStatusValue() instanceof BStatusEnum;
  }
  
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////


  private boolean configFault = true;

  /**
   * Single-byte payloads: 0x01 means active and 0x00 means inactive.
   */
  public static final byte[] ACTIVE_DATA = new byte[] { 0x01 };
  public static final byte[] INACTIVE_DATA = new byte[] { 0x00 };
}
