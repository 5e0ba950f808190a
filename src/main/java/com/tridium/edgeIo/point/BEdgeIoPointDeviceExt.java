package com.tridium.edgeIo.point;

import com.tridium.edgeIo.BEdgeIoDevice;
import com.tridium.edgeIo.BEdgeIoNetwork;
import com.tridium.edgeIo.discover.BEdgeIoPointDiscoverJob;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BUnrestrictedFolder;

/**
 * BEdgeIoPointDeviceExt is the base extension of Pointdevice
 * holding information for generic EdgeIo device discovery 
 * The sub-class must define typical objects and 
 * physical points under the pointFolder.
 */
@NiagaraType
@NiagaraProperty(
  name = "pointFolder",
  type = "BUnrestrictedFolder",
  defaultValue = "new BUnrestrictedFolder()",
  flags = Flags.HIDDEN
)
@NiagaraAction(
  name = "discover",
  returnType = "BOrd",
  flags = Flags.HIDDEN
)
@NiagaraTopic(
  name = "discoveredPoints",
  eventType = "BUnrestrictedFolder"
)

public class BEdgeIoPointDeviceExt extends BPointDeviceExt
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "pointFolder"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code pointFolder} property.
   * @see #getPointFolder
   * @see #setPointFolder
   */
  public static final Property pointFolder = newProperty(Flags.HIDDEN, new BUnrestrictedFolder(), null);
  
  /**
   * Get the {@code pointFolder} property.
   * @see #pointFolder
   */
  public BUnrestrictedFolder getPointFolder() { return (BUnrestrictedFolder)get(pointFolder); }
  
  /**
   * Set the {@code pointFolder} property.
   * @see #pointFolder
   */
  public void setPointFolder(BUnrestrictedFolder v) { set(pointFolder, v, null); }

////////////////////////////////////////////////////////////////
// Action "discover"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code discover} action.
   * @see #discover()
   */
  public static final Action discover = newAction(Flags.HIDDEN, null);
  
  /**
   * Invoke the {@code discover} action.
   * @see #discover
   */
  public BOrd discover() { return (BOrd)invoke(discover, null, null); }

////////////////////////////////////////////////////////////////
// Topic "discoveredPoints"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code discoveredPoints} topic.
   * @see #fireDiscoveredPoints
   */
  public static final Topic discoveredPoints = newTopic(0, null);
  
  /**
   * Fire an event for the {@code discoveredPoints} topic.
   * @see #discoveredPoints
   */
  public void fireDiscoveredPoints(BUnrestrictedFolder event) { fire(discoveredPoints, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoPointDeviceExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final BEdgeIoNetwork getEdgeIoNetwork()
  {
    // This cast assumes the extension sits under an EdgeIo network. Any other network type throws
    // ClassCastException.
    return (BEdgeIoNetwork) getNetwork();
  }
  public final BEdgeIoDevice getEdgeIoDevice()
  {
    // This cast assumes the parent device is a BEdgeIoDevice.
    return (BEdgeIoDevice) getDevice();
  }
  
  ///////////////////////////////////////////////////////////////////////////
// Discovery
///////////////////////////////////////////////////////////////////////////

    /**
   * Override in sub-class
   */
  public Type getDeviceType()
  {
    // Subclasses return their own device type so discovery matches the right device.
    return BEdgeIoDevice.TYPE;
  }

  /**
   * Override in sub-class
   */
  public Type getPointFolderType()
  {
    // This is the folder type discovery creates under pointFolder. Subclasses can narrow it.
    return BEdgeIoPointFolder.TYPE;
  }
  
  /**
   * Override in sub-class
   */
  public Type getProxyExtType()
  {
    // This is the proxy type discovered points get. The base proxy does no I/O by itself.
    return BEdgeIoProxyExt.TYPE;
  }
  
  /**
   * Method to invoke the discover job.
   *
   * @return the ord to the DiscoveryJob.
   */
  public BOrd doDiscover()
  {
    // Discovery runs as a job against the whole network. The returned ord lets the caller follow
    // the job.
    return new BEdgeIoPointDiscoverJob(getEdgeIoNetwork()).submit(null);
  }

  
}
