/*
 * Connects a Niagara control point to a point on an Ndio board, and ties the proxy into its board,
 * its network and its point device extension. When the proxy starts, or its address changes while
 * it runs, it tells the device extension about the parent point and then copies address into
 * previousAddress. Read subscription registers the proxy with the network's poll scheduler.
 * Subclasses do the hardware read and write, and gate them on pointSynchronized. A config fault
 * flag is set on construction and toggled by configFail and configOk; it blocks both
 * pointSynchronized and the read that follows an address change.
 */
package com.tridium.ndio.point;

import com.tridium.ndio.BNdioBoard;
import com.tridium.ndio.BNdioNetwork;
import com.tridium.ndio.NdioConstants;
import com.tridium.ndio.enums.BNdioIoTypeEnum;
import com.tridium.ndio.enums.BNdioPointTypeEnum;
import com.tridium.platNdio.NdioPlatformServiceConstants;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BPointFolder;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.log.Log;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNdioProxyExt is the base class for all nodes that can be
 * mapped to a local or remote Proxy.  This object handles
 * the mapping between the Ndio points and the Niagara APIs.
 *
 */
public abstract class BNdioProxyExt extends BProxyExt
  implements BIPollable, NdioConstants, NdioPlatformServiceConstants
{

////////////////////////////////////////////////////////////////
// conversion
////////////////////////////////////////////////////////////////
public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, BFacets.make("fieldEditor", "ndio:NdioProxyConversionFE"));

////////////////////////////////////////////////////////////////
// pollFrequency
////////////////////////////////////////////////////////////////
public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

////////////////////////////////////////////////////////////////
// pointType
////////////////////////////////////////////////////////////////
public static final Property pointType = newProperty(0, BNdioPointTypeEnum.counterInput, null);
public BNdioPointTypeEnum getPointType() { return (BNdioPointTypeEnum)get(pointType); }
public void setPointType(BNdioPointTypeEnum v) { set(pointType, v, null); }

////////////////////////////////////////////////////////////////
// address
////////////////////////////////////////////////////////////////
public static final Property address = newProperty(0, 0, null);
public int getAddress() { return getInt(address); }
public void setAddress(int v) { setInt(address, v, null); }

////////////////////////////////////////////////////////////////
// previousAddress
////////////////////////////////////////////////////////////////
public static final Property previousAddress = newProperty(71, 0, null);
public int getPreviousAddress() { return getInt(previousAddress); }
public void setPreviousAddress(int v) { setInt(previousAddress, v, null); }

////////////////////////////////////////////////////////////////
// synced
////////////////////////////////////////////////////////////////
public static final Property synced = newProperty(67, false, null);
public boolean getSynced() { return getBoolean(synced); }
public void setSynced(boolean v) { setBoolean(synced, v, null); }

////////////////////////////////////////////////////////////////
// raw
////////////////////////////////////////////////////////////////
public static final Property raw = newProperty(67, 0, null);
public long getRaw() { return getLong(raw); }
public void setRaw(long v) { setLong(raw, v, null); }

// Register the Type
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNdioProxyExt.class);

///////////////////////////////////////////////////////////////////////////
// lifecycle
///////////////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
    if (getParentPoint() != null)
    {
      // The device extension is told about the parent point before previousAddress is updated
      // below, so during that call previousAddress still holds the value stored before this start.
      getNdioPointDeviceExt().handlePointChanged(getParentPoint());
    }
    // From here on, previousAddress equals address until the next address change handled in
    // changed.
    setPreviousAddress(getAddress());   // just mark
  }

///////////////////////////////////////////////////////////////////////////
// subscribing
///////////////////////////////////////////////////////////////////////////

  public void readSubscribed(Context cx) throws Exception
  {
    // Subscribing hands this proxy, as a BIPollable, to the network's poll scheduler;
    // readUnsubscribed below removes it from the same scheduler.
    BNdioNetwork network = getNdioNetwork();
    network.getPollScheduler().subscribe(this);
  }

  public void readUnsubscribed(Context cx)  throws Exception
  {
    BNdioNetwork network = getNdioNetwork();
    network.getPollScheduler().unsubscribe(this);
  }

///////////////////////////////////////////////////////////////////////////
// nav
///////////////////////////////////////////////////////////////////////////
 
  public boolean isParentLegal(BComponent parent)
  {
    // Only a control point can hold this extension, and only when that point sits under a
    // BNdioPointDeviceExt, either directly or through any depth of point folders; any other parent
    // is refused.
    if (parent instanceof BControlPoint)
    {
      BComplex p = parent.getParent();
      // Skips nested folders: for point, folderA, folderB, deviceExt the loop climbs twice, and
      // the final check sees the device extension.
      while (p instanceof BPointFolder)
        p = p.getParent();
      return p instanceof BNdioPointDeviceExt;
    }
    else
      return false;
  }
      
  public Type getDeviceExtType()
  {
    return BNdioPointDeviceExt.TYPE;
  }

///////////////////////////////////////////////////////////////////////////
// context
///////////////////////////////////////////////////////////////////////////

  protected BNdioBoard getBoard()
  {
    // These casts assume the proxy sits under an Ndio device tree, as isParentLegal requires; any
    // other type there makes the cast throw ClassCastException.
    return ((BNdioBoard)getDevice());
  }
  
  protected BNdioNetwork getNdioNetwork()
  {
    return (BNdioNetwork)getNetwork();
  }
  

  protected BNdioPointDeviceExt getNdioPointDeviceExt()
  {
    return (BNdioPointDeviceExt)getDeviceExt();
  }

///////////////////////////////////////////////////////////////////////////
// change/modified 
///////////////////////////////////////////////////////////////////////////
  
  public void changed(Property prop, Context context)
  {
    super.changed(prop, context);

    // Reacts only to address changes, only while running and only once the extension has a parent
    // point; every other change just goes through to the superclass.
    if (isRunning() && prop.equals(address) && getParentPoint() != null)
    {
      getNdioPointDeviceExt().handlePointChanged(getParentPoint());

      // Recorded after the device extension has been notified, so handlePointChanged still sees
      // the old value in previousAddress.
      setPreviousAddress(getAddress());

      // The new address is read at once unless a config fault is set.
      if (!isConfigFault())
        read();
    }
  }

///////////////////////////////////////////////////////////////////////////
// Operations
///////////////////////////////////////////////////////////////////////////


  public abstract void read();  // from hardware


  /**
   * write 
   * 
   * Writes the current value to the hardware.  This default
   * implementation writes nothing and returns false.
   *
   * @return true if successful otherwise false
   */
  public boolean write(Context context)
  {
    return false;
  }

  protected boolean pointSynchronized()
  {
    // Checks run in this order and return false at the first failure: network keep-alive not
    // started, board down, board in fault, fatal fault, config fault. Subclasses skip reading and
    // writing whenever this is false.
    if (!getNdioNetwork().isKeepAliveStarted())
    {
      return false;
    }
    if (getBoard().isDown())
    {
      return false;
    }
    if (getBoard().isFault())
    {
      return false;
    }
    if (isFatalFault())
    {
      return false;
    }
    if (isConfigFault())
    {
      return false;
    }
    if (getSynced())
    {
      return true;
    }
    // The first call that passes all checks sets synced; in this class only configFail clears it
    // again.
    setSynced(true);
    return true;
  }

  public abstract BNdioIoTypeEnum getIoType();

  public void configFail(String cause)
  {
    // Clears synced so the next pointSynchronized call must pass every check again, marks the
    // config fault, and reports the cause as a read failure.
    setSynced(false);
    configFault = true;
    readFail(cause);
  }

  public void configOk()
  {
    // Clearing the flag lets pointSynchronized and the address-change read in changed go ahead
    // again; readReset is then called on the proxy.
    configFault = false;
    readReset();
  }

  public boolean isConfigFault()
  {
    return configFault;
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  protected static final Log log = Log.getLog("ndio");
  /**
   * Starts true, so a new proxy counts as misconfigured and pointSynchronized returns false until
   * configOk is called.
   */
  private boolean configFault=true;
  
}
