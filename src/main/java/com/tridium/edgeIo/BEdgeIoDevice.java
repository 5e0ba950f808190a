package com.tridium.edgeIo;

import com.tridium.edgeIo.messages.UpdateAnalog;
import com.tridium.edgeIo.messages.UpdateCount;
import com.tridium.edgeIo.messages.UpdateDigital;
import com.tridium.edgeIo.point.BEdgeIoPointDeviceExt;
import com.tridium.edgeIo.point.BEdgeIoProxyExt;
import com.tridium.ndriver.BNDevice;
import com.tridium.ndriver.util.SfUtil;

import java.util.HashMap;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEdgeIoDevice is a stub subclass of BNDevice.
 *
 *  Device type for edgeIo namespace.  This is a stripped down device
 *  which always reports ping ok and adds an extra container [points]
 *  for new points.
 *
 */
@NiagaraType
@NiagaraProperty(
        name = "points",
        type = "BEdgeIoPointDeviceExt",
        defaultValue = "new BEdgeIoPointDeviceExt()"
)
/*
 points property and its accessors are implemented by niagara compiler
 */
public class BEdgeIoDevice extends BNDevice
{
/*+ ------------ BEGIN NIAGARA GENERATED CODE SECTION ------------ +*/


/**
 * Slot for the {@code status} property.
 */
public static final Property status = newProperty(75, BStatus.ok, SfUtil.incl("ed.ro"));

/**
 * Slot for the {@code points} property.
 * @see #getPoints
 * @see #setPoints
 */
public static final Property points = newProperty(0, new BEdgeIoPointDeviceExt(), null);

/**
 * Get the points property.
 * @see #points
 */
public BEdgeIoPointDeviceExt getPoints() { return (BEdgeIoPointDeviceExt)get(points); }

/**
 * Set the points property.
 * @see #points
 */
public void setPoints(BEdgeIoPointDeviceExt v) { set(points,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BEdgeIoDevice.class);

/*+ ------------ END NIAGARA GENERATED CODE SECTION ------------ +*/

  @Override
  public Type getNetworkType()
  {
    return BEdgeIoNetwork.TYPE;
  }

  /**
   * The parent network adds this device to its nav children itself, so reporting true here would
   * list it twice.
   */
  @Override
  public boolean isNavChild() { super.isNavChild(); /* ok we created it */ return false; }
  
  /**
   * Override to remove retry/dead timer defaults for ping (actually
   * there is no ping) of this device.
   */
  @Override
  public void doPing() 
  {
    // Ping always succeeds, so the device never goes down through ping retries or dead timers.
    pingOk();
  }
  
  @Override
  public BIcon getIcon() 
  { 
    // A dynamic slot named "icon" overrides the default icon, but only when it holds a BIcon.
    BValue dyn = get("icon");
    if (dyn instanceof BIcon) return (BIcon)dyn;
    return icon; 
  }
  private static final BIcon icon = BIcon.std("deviceLocal.png");
  
  
  public final BEdgeIoNetwork getEdgeIoNetwork()
  {
    return (BEdgeIoNetwork)getNetwork();
  }
  
  /**
   * Register a point with instantiated proxy extension.
   * Duplicates are flagged a fault.
   */
  public void registerPoint(BEdgeIoProxyExt ext)
  {
    // Undefined extensions are never put in the map, so incoming updates cannot reach them.
    if (!ext.isDefined()) return; // has to be linked to be useful
    int pntId = ext.getPointId();
    
    // A second proxy with the same point id never replaces the first, which keeps receiving
    // updates; only the newcomer is faulted.
    BEdgeIoProxyExt orig = pointHash.putIfAbsent(pntId, ext);
    if (orig != null)  
    {
      toFault(ext, "Duplicate point id " + pntId);
    }
  }


 /**
  * Unregister a point with instantiated proxy extension.
  */
  public void unregisterPoint(BEdgeIoProxyExt ext)
  {
    int pntId = ext.getPointId();
    // Removes the entry under this id only when it belongs to this extension, not to another
    // extension that was registered first.
    pointHash.remove(pntId, ext);
  }
  
  /**
   * Get point extension using the point id as key.
   * 
   * @param pointId
   * @return null if not found
   */
  public BEdgeIoProxyExt getPointExt(int pointId)
  {
    return pointHash.get(pointId);
  }


  /**
   * Updates are only processed while running, after station start and when not disabled.
   */
  private boolean okayToReceiveUpdate()
  {
    // All three conditions must hold; updates that arrive before station start or while the device
    // is disabled are discarded, not queued.
    if (!this.isRunning()
    || !Sys.isStationStarted()
    || getStatus().isDisabled()) return false;
    
    return true;
  }
  
  /**
   * Receive/process analog update.
   */
  public void updateAnalog(UpdateAnalog msg)
  {
    if (!okayToReceiveUpdate()) return;

    // Unknown ids are logged in hex and dropped; the id comes from the message, so a stale or
    // unregistered point is reported rather than thrown.
    BEdgeIoProxyExt ext = pointHash.get(msg.pointId);
    if (ext == null)
    {
      getLogger().warning("Received analog update from unknown point id - " + Integer.toHexString(msg.pointId));
      return;
    }
    
    // The type check comes after the disabled check, so a disabled point of the wrong type is
    // skipped silently.
    if (ext.getStatus().isDisabled()) return; // disabled points stay registered, so skip them here
    // Only numeric proxies accept analog values; a mismatch is logged with the point name and the
    // update is dropped.
    if (!ext.isNumeric())
    {
      getLogger().warning("Received analog update for invalid point type " + ext.getParent().getDisplayName(null));
      return;
    }
    ext.receiveUpdate(msg);
  }


  /**
   * Receive/process digital update.
   */
  public void updateDigital(UpdateDigital msg)
  {
    if (!okayToReceiveUpdate()) return;

    BEdgeIoProxyExt ext = pointHash.get(msg.pointId);
    if (ext == null)
    {
      getLogger().warning("Received digital update from unknown point id - " + Integer.toHexString(msg.pointId));
      return;
    }
    if (ext.getStatus().isDisabled()) return; // disabled points stay registered, so skip them here
    if (!ext.isBoolean())
    {
      getLogger().warning("Received digital update for invalid point type " + ext.getParent().getDisplayName(null));
      return;
    }
    ext.receiveUpdate(msg);
  }
  
  
  public void updateCount(UpdateCount msg)
  {
    if (!okayToReceiveUpdate()) return;

    BEdgeIoProxyExt ext = pointHash.get(msg.pointId);
    if (ext == null)
    {
      getLogger().warning("Received pulse input update from unknown point id - " + Integer.toHexString(msg.pointId));
      return;
    }
    if (ext.getStatus().isDisabled()) return; // disabled points stay registered, so skip them here
    if (!ext.isPulseInput())
    {
      getLogger().warning("Received pulse input update for invalid point type " + ext.getParent().getDisplayName(null));
      return;
    }
    ext.receiveUpdate(msg);
  }  
  
  
  public void receiveHeartBeat()
  {
    
  }

  /**
   * Move a proxy point to fault and cause.
   */
  private void toFault(BEdgeIoProxyExt ext, String cause)
  {
    // Status is set before the cause, so the fault text goes with the fault state.
    ext.setStatus(BStatus.fault);
    ext.setFaultCause(cause);
  }
  
 
  /**
   * Keyed by point id; holds at most one extension per id, the first one registered.
   */
  HashMap<Integer, BEdgeIoProxyExt> pointHash = new HashMap<Integer, BEdgeIoProxyExt>();
}
