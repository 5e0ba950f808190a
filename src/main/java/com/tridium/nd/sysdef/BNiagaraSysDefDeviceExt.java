/*
 * Tracks whether the remote station's SysDef version is compatible with this station, and folds
 * that together with the device's disabled and down state and this extension's own enabled flag
 * into its status. When the client or server Fox connection opens, the remote hello supplies the
 * version, the network's SysDef provider judges compatibility, and updateStatus recomputes status
 * and faultCause. Each status change seen in changed is compared with the previous status. On the
 * edge into operational, the role manager runs if it is in a retry condition, and otherwise the
 * sync task runs.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.util.logging.Logger;

import javax.baja.driver.BDeviceExt;
import javax.baja.nd.BStationRole;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 * status and faultCause are transient and read-only, so they are not saved and are rebuilt by
 * updateStatus; roleManager and syncTask are child components that changed executes.
 */
@NiagaraType
@NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "true")
@NiagaraProperty(
  name = "status",
  type = "BStatus",
  defaultValue = "BStatus.ok",
  flags = Flags.READONLY | Flags.TRANSIENT
)
@NiagaraProperty(
  name = "faultCause",
  type = "String",
  defaultValue = "",
  flags = Flags.READONLY | Flags.TRANSIENT
)
@NiagaraProperty(
  name = "roleManager",
  type = "BRoleManager",
  defaultValue = "new BRoleManager()"
)
@NiagaraProperty(
  name = "syncTask",
  type = "BSyncTask",
  defaultValue = "new BSyncTask()"
)
public class BNiagaraSysDefDeviceExt extends BDeviceExt implements BINiagaraDeviceExt
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>enabled</code> property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the property value of <code>enabled</code>.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the property value of <code>enabled</code>.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>status</code> property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);

  /**
   * Get the property value of <code>status</code>.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the property value of <code>status</code>.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

////////////////////////////////////////////////////////////////
// Property "faultCause"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>faultCause</code> property.
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  /**
   * Get the property value of <code>faultCause</code>.
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the property value of <code>faultCause</code>.
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

////////////////////////////////////////////////////////////////
// Property "roleManager"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>roleManager</code> property.
   * @see #getRoleManager
   * @see #setRoleManager
   */
  public static final Property roleManager = newProperty(0, new BRoleManager(), null);

  /**
   * Get the property value of <code>roleManager</code>.
   * @see #roleManager
   */
  public BRoleManager getRoleManager() { return (BRoleManager)get(roleManager); }

  /**
   * Set the property value of <code>roleManager</code>.
   * @see #roleManager
   */
  public void setRoleManager(BRoleManager v) { set(roleManager, v, null); }

////////////////////////////////////////////////////////////////
// Property "syncTask"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>syncTask</code> property.
   * @see #getSyncTask
   * @see #setSyncTask
   */
  public static final Property syncTask = newProperty(0, new BSyncTask(), null);

  /**
   * Get the property value of <code>syncTask</code>.
   * @see #syncTask
   */
  public BSyncTask getSyncTask() { return (BSyncTask)get(syncTask); }

  /**
   * Set the property value of <code>syncTask</code>.
   * @see #syncTask
   */
  public void setSyncTask(BSyncTask v) { set(syncTask, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraSysDefDeviceExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  public BStationRole getRole()
  {
    // Returns the role the role manager actually holds, while setRole only records a desired role,
    // so the two can differ until the role manager acts.
    return getRoleManager().getActualRole();
  }

  public void setRole( BStationRole role )
  {
    getRoleManager().setDesiredRole( role );
  }

  protected BNiagaraNetwork getNiagaraNetwork()
  {
    // Assumes the device is a BNiagaraStation; any other device type makes this cast throw
    // ClassCastException.
    return ((BNiagaraStation)getDevice()).getNiagaraNetwork();
  }

  public boolean isOperational()
  {
    return isOperational(getStatus());
  }

  private boolean isOperational( BStatus status )
  {
    // Only these three bits count, so a status carrying other bits but none of disabled, down or
    // fault is still operational.
    return !status.isDisabled() && !status.isDown() && !status.isFault();
  }
  
  public final BFoxClientConnection getClientConnection()
  {
    // The parent, not getDevice, is cast here, so this extension must sit directly under a
    // BNiagaraStation.
    return ((BNiagaraStation)getParent()).getClientConnection();
  }
  
  public final BFoxServerConnection getServerConnection()
  {
    return ((BNiagaraStation)getParent()).getServerConnection();
  }

  public final BSysDefChannel getSysDefChannel()
  {
    // The "sysdef" channel is looked up on the client connection only, so this needs the client
    // side to exist.
    return (BSysDefChannel)getClientConnection().getChannels().get("sysdef", BSysDefChannel.TYPE);
  }

  @Override
  public void clientClosed()
  {
  }

  @Override
  public void clientOpened()
  {
    FoxMessage hello = getClientConnection().session().getRemoteHello();
    // A hello without a sysDefVersion entry yields version "0", which the provider then judges
    // like any other version.
    remoteSysDefVersion = new Version( hello.getString( "sysDefVersion", "0" ) );
    // The result is kept in a field because updateStatus reads it later, including from changed
    // when enabled flips.
    remoteIsCompatible = getNiagaraNetwork().getSysDefProvider().isCompatible( remoteSysDefVersion );
    updateStatus();
  }

  @Override
  public void serverClosed()
  {
  }

  @Override
  public void serverOpened()
  {
    // Same steps as clientOpened but reading the hello from the server-side connection, so a
    // connection in either direction refreshes the remote version.
    FoxMessage hello = getServerConnection().session().getRemoteHello();
    remoteSysDefVersion = new Version( hello.getString( "sysDefVersion", "0" ) );
    remoteIsCompatible = getNiagaraNetwork().getSysDefProvider().isCompatible( remoteSysDefVersion );
    updateStatus();
  }

  @Override
  public void changed( Property property, Context context )
  {
    super.changed( property, context );

    // Changes before the component is running are ignored, and prevStatus is not updated then
    // either.
    if ( !isRunning() ) return;
    
    if ( property == enabled )
      updateStatus();
    else if ( property == status )
    {
      // Only the transition from non-operational to operational acts; a status change that stays
      // operational starts nothing.
      if ( becameOperational() )
      {
        log.fine( getDevice().getName() + " SysDef extension became operational." );
        if ( getRoleManager().isRetryCondition() )
          getRoleManager().execute();
        else 
          getSyncTask().execute();
      }
      // prevStatus is updated on every status change while running, so the next comparison is
      // against this one.
      prevStatus = getStatus();
    }
  }

  private boolean becameOperational()
  {
    // Because prevStatus starts as ok, which is operational, a first change from ok to another
    // operational status is not a transition.
    return !isOperational( prevStatus ) && isOperational( getStatus() );
  }

  public void updateStatus()
  {
    BStatus devStatus = getDevice().getStatus();
    BStatus newStatus = getStatus();
    // Each make call sets or clears just its own bit and keeps the rest. For example, device down,
    // extension enabled and remote compatible gives disabled cleared, down set and fault cleared.
    newStatus = BStatus.makeDisabled( newStatus, devStatus.isDisabled() || !getEnabled() );
    newStatus = BStatus.makeDown( newStatus, devStatus.isDown() );
    newStatus = BStatus.makeFault( newStatus, !remoteIsCompatible );
    // Clearing faultCause when compatible keeps a stale message from staying after a compatible
    // station reconnects.
    if ( remoteIsCompatible )
    {
      setFaultCause( "" );
    }
    else
    {
      setFaultCause( "Fault: " + getDevice().getName() + " SysDef version " + remoteSysDefVersion + " is not compatible with this station's SysDef version: " + Sys.getBajaVersion() );
    }
    
    // Setting status leads back into changed, which decides whether the role manager or sync task
    // starts.
    setStatus( newStatus );
  }
  
  private static BIcon icon = BIcon.std("navOnly/sysDef.png");
  @Override
  public BIcon getIcon() { return icon; }

  public SysDefInterest makeInterest(String diagnostic)
  {
    // Prefixing the device name lets an interest be traced to its station when listed.
    return new SysDefInterest( getDevice().getName() + ": " + diagnostic );
  }

  public static final class SysDefInterest implements BFoxClientConnection.Interest
  {
    public SysDefInterest( String s )
    {
      this.s = s;
      creation = BAbsTime.now();
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // The hash mixes creation time and text, so two interests with the same text made at
      // different times usually hash differently.
      result = prime * result + ((creation == null) ? 0 : creation.hashCode());
      result = prime * result + ((s == null) ? 0 : s.hashCode());
      return result;
    }

    @Override
    public String toString()
    {
      return s + ". Created: " + creation;
    }

    String s;
    BAbsTime creation;
  }
  
  private static final Logger log = Logger.getLogger( "niagara.sysdef" );
  private BStatus prevStatus = BStatus.ok;
  /**
   * Until a hello arrives, the version stays Version.NULL and compatibility stays true, so
   * updateStatus sets no fault before any connection opens.
   */
  private Version remoteSysDefVersion = Version.NULL;
  private boolean remoteIsCompatible = true;

}
