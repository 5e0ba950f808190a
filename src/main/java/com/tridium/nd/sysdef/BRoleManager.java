package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.util.BRetryableAction;

import javax.baja.nd.BStationRole;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Responsible for driving the changing of station roles through
 * the extension lifecycle.
 *
 */
public class BRoleManager
  extends BRetryableAction
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "delay"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'delay' property.
   * @see #getDelay
   * @see #setDelay
   */
  public static final Property delay = newProperty(4, BRelTime.makeSeconds(0),BFacets.make("min", BRelTime.makeSeconds(0)));
  
  /**
   * Get the 'delay' property.
   * @see #delay
   */
  public BRelTime getDelay() { return (BRelTime)get(delay); }
  
  /**
   * Set the 'delay' property.
   * @see #delay
   */
  public void setDelay(BRelTime v) { set(delay, v, null); }

////////////////////////////////////////////////////////////////
// Property "actualRole"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'actualRole' property.
   * The actual role of my parent station.
   * @see #getActualRole
   * @see #setActualRole
   */
  public static final Property actualRole = newProperty(1, BStationRole.peer, null);
  
  /**
   * Get the 'actualRole' property.
   * The actual role of my parent station.
   * @see #actualRole
   */
  public BStationRole getActualRole() { return (BStationRole)get(actualRole); }
  
  /**
   * Set the 'actualRole' property.
   * The actual role of my parent station.
   * @see #actualRole
   */
  public void setActualRole(BStationRole v) { set(actualRole, v, null); }

////////////////////////////////////////////////////////////////
// Property "desiredRole"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'desiredRole' property.
   * The desired role of my parent station.
   * @see #getDesiredRole
   * @see #setDesiredRole
   */
  public static final Property desiredRole = newProperty(0, BStationRole.peer, null);
  
  /**
   * Get the 'desiredRole' property.
   * The desired role of my parent station.
   * @see #desiredRole
   */
  public BStationRole getDesiredRole() { return (BStationRole)get(desiredRole); }
  
  /**
   * Set the 'desiredRole' property.
   * The desired role of my parent station.
   * @see #desiredRole
   */
  public void setDesiredRole(BStationRole v) { set(desiredRole, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }

  /** Static Type instance for this class. */
  public static final Type TYPE = Sys.loadType(BRoleManager.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Return {@code true} if the actual role is the same as the desired role.
   */
  public final boolean isRoleSynced() { return getActualRole().equals(getDesiredRole()); }

  protected BNiagaraSysDefDeviceExt getExt() 
  { 
    return (BNiagaraSysDefDeviceExt) getParent(); 
  }

  /**
   * The Fox interest keeps the client connection engaged only while changeRole runs. The role is
   * sent only if the extension is operational; otherwise the attempt fails and is retried.
   */
  protected void doExecution() throws Exception
  {
    BNiagaraSysDefDeviceExt ext = getExt();
    BFoxClientConnection conn = ext.getClientConnection();
    BFoxClientConnection.Interest interest = ext.makeInterest("changeRole");
    Exception e = null;
    try
    {
      if (ext.isOperational())
      {
        conn.engageNoRetry(interest);
        ext.getSysDefChannel().changeRole(getDesiredRole());
      }
      else
      {
        throw new SysDefException("The SysDef extension is not operational: "+ext.getStatus());
      }
    }
    catch (Exception x)
    {
      // Rethrowing here lets BRetryableAction count the failure. The finally block still
      // disengages first.
      e = x;
      throw e;
    }
    finally 
    { 
      // Disengage only if engaged, because engageNoRetry may have thrown before the interest was
      // engaged.
      if (conn.isEngaged(interest)) conn.disengage(interest);
      if (e != null) throw e;
    }
  }

  /**
   * After a cancel, desired and actual are equal again, so isRoleSynced is true and no change is
   * pending.
   */
  protected void canceled()
  {
    // Canceled.  Reset desired role to actual role.
    setDesiredRole(getActualRole());
  }

  /**
   * This reacts only while running. A desired role that differs from the actual one starts an
   * execution; setting it back to the actual role stops any pending retries.
   */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    if (!isRunning()) return;
    if (property == desiredRole)
    {
      if (!getDesiredRole().equals(getActualRole())) execute();
      else stopRetrying();
    }
  }

  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BNiagaraSysDefDeviceExt);
  }

  public String toString(Context cx)
  {
    return getActualRole().toString(cx);
  }

  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Run executions on the parent station's worker.
    if (action == execute)
    {
      // With no station, the call falls back to the default post path.
      BNiagaraStation station = (BNiagaraStation) getExt().getDevice();
      if (station != null) 
      {
        station.getWorker().postAsync(new Invocation(this, action, arg, cx));
        return null;      
      }
    }
    return super.post(action, arg, cx);
  }

}
