/*
 * Secondary half of a BNrio34Module, built on BNrio16Module. When started, it takes its uid and
 * availableVersion from the parent module, and it forwards the write-defaults check to that
 * parent. Its own ping, polling, address, build-info and output-config methods are empty, so its
 * state changes only through pingFail and the sibling methods, which call the BNrio16Module
 * versions directly. The parent-dependent methods expect the parent to be a BNrio34Module.
 */
package com.tridium.nrio;

import com.tridium.nrio.components.BNrio34SecStatus;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.points.BNrio34PriSecPoints;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComplex;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio34SecModule is the secondary module of a BNrio34Module and
 * delegates most of its work to that parent module.
 */
@NiagaraType
@NiagaraProperties({
// These overrides fix the device type as read-only io34sec and give the module BNrio34PriSecPoints
// and BNrio34SecStatus in place of the inherited defaults.
@NiagaraProperty(
name = "deviceType",
type = "BNrioDeviceTypeEnum",
defaultValue = "BNrioDeviceTypeEnum.io34sec",
override = true,
flags = Flags.READONLY
),

@NiagaraProperty(
name = "points",
type = "BNrioPointDeviceExt",
defaultValue = "new BNrio34PriSecPoints()",
override = true
),

@NiagaraProperty(
name = "ioStatus",
type = "BStruct",
defaultValue = "new BNrio34SecStatus()",
override = true
)
})

public class BNrio34SecModule
  extends BNrio16Module  
{
////////////////////////////////////////////////////////////////
// Property "deviceType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>deviceType</code> property.
   */
  public static final Property deviceType = newProperty(Flags.READONLY, BNrioDeviceTypeEnum.io34sec, null);
  
////////////////////////////////////////////////////////////////
// Property "points"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>points</code> property.
   */
  public static final Property points = newProperty(0, new BNrio34PriSecPoints(), null);  
  
////////////////////////////////////////////////////////////////
// Property "ioStatus"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>ioStatus</code> property.
   */
  public static final Property ioStatus = newProperty(0, new BNrio34SecStatus(),null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BNrio34SecModule.class);
  
  
//////////////////////////////////////////////////////////////////
// Nrio Methods
//////////////////////////////////////////////////////////////////
  public BNrio34Module getParentModule()
  {
    BComplex parent = getParent();
    if(parent instanceof BNrio34Module)
    {
      return (BNrio34Module)parent;
    }
    // Any other parent gives null, so started, pingFail and isWriteOutputDefaultsInProgress throw
    // a NullPointerException if the module sits outside a BNrio34Module.
    return null;
  }
  public void started()
    throws Exception
  {
    super.started();

    // After super.started, the parent's uid bytes are wrapped in a new BBlob, so this module
    // reports the parent's uid and available version.
    byte b[] = getParentModule().getUid().copyBytes();
    setUid(BBlob.make(b));
    setAvailableVersion(getParentModule().getAvailableVersion());
  }
  public void doPing(){}
  
  public void pingFail(String msg)
  {
    super.pingFail(msg);
    // Passes the failure message on to the parent through its siblingPingFail.
    getParentModule().siblingPingFail( msg );
    doDisablePolling();
  }
  public void siblingPingFail(String msg)
  {
    // Calls super.pingFail rather than pingFail, so a failure reported by the parent is recorded
    // here without being sent back to the parent.
    super.pingFail(msg);
    doDisablePolling();
  }
  public void doEnablePolling(){}
  public void doDisablePolling(){}
  public void doSetAddressAndPing(){}
  public void readBuildInfo(){}
  // Polling changes only through these sibling methods, which reach the BNrio16Module actions
  // because doEnablePolling and doDisablePolling are empty in this class.
  public void siblingEnablePolling()
  {
    super.doEnablePolling();
  }
  public void siblingDisablePolling()
  {
    super.doDisablePolling();
  }
  public boolean isWriteOutputDefaultsInProgress()
  {
    return getParentModule().isWriteOutputDefaultsInProgress();
  }
  public void doWriteOutputDefaultInfo(){}
  public int sendOutputConfig()
  {
    return 0;
  }
}
