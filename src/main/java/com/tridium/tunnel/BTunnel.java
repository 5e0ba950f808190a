/*
 * Forms the abstract base for a tunnel endpoint that registers with the BTunnelService while
 * enabled; subclasses supply getIdentifier and service, which handles a connection. Starting the
 * component or enabling it registers, disabling unregisters and disconnects every child
 * connection, and stopping unregisters. Children may only be BTunnelConnection instances, added
 * and removed through addConnection and removeConnection, which also keep the connections count.
 */
package com.tridium.tunnel;

import java.io.IOException;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BTunnel extends BComponent implements BIStatus{
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public static final Property enabled = newProperty(0, true, null);

  public int getConnections() { return getInt(connections); }
  public void setConnections(int v) { setInt(connections, v, null); }
  /**
   * Count of live sessions, kept by addConnection and removeConnection.
   */
  public static final Property connections = newProperty(67, 0, null);
  
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public static final Property status = newProperty(67, BStatus.ok, null);
  
  public void disconnectAll() { invoke(disconnectAll, null, null); }
  public static final Action disconnectAll = newAction(16, null);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; } 
  public static final Type TYPE = Sys.loadType(BTunnel.class);
  
////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////
  
  public void changed(Property p, Context c)
  {
    // Changes made while the component is decoded are skipped, since started calls update once
    // loading is done.
    if (c != Context.decoding) {
      if (p == enabled) {
        update();
      }
    }
    
    super.changed(p, c);
  }
  
  public void doDisconnectAll() {
    BTunnelConnection[] kids = (BTunnelConnection[]) getChildren(BTunnelConnection.class);
    // Each connection's disconnect ends in removeConnection, which removes that child, so the loop
    // walks a prior snapshot from the end.
    for (int i=kids.length; --i >=0;) {
      kids[i].disconnect();
    }
  }
  
  /**
   * Returns the current BTunnelConnection children as an array.
   */
  public BTunnelConnection[] getTunnelConnectionsArray() {
    return (BTunnelConnection[]) getChildren(BTunnelConnection.class);
  }

  @Override
  public BIcon getIcon()
  {
    return BTunnelService.icon;
  }
  
////////////////////////////////////////////////////////////////
//Abstract methods
////////////////////////////////////////////////////////////////
  
  public abstract String getIdentifier();  
  /**
   * Implemented per tunnel to exchange data with one connection through its read and write
   * methods.
   */
  public abstract void service(BTunnelConnection cx)
  throws IOException;
 
  public abstract void sessionClosed(BTunnelConnection cx);
  public abstract boolean supportsConcurrentConnections();
   
  public boolean isChildLegal(BComponent c)
  {
    return c instanceof BTunnelConnection;
  }
  
  public void started()
    throws Exception
    {
    super.started();
    update();
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
    unregister();
  }

/////////////////////////////////////////////////////////////////
// Util
/////////////////////////////////////////////////////////////////   
 
  protected void update()
  {
    // Disabling sets the status, unregisters so no new sessions are routed here, then drops
    // existing ones.
    if (!getEnabled()) {
      setStatus(BStatus.disabled);
      unregister();
      disconnectAll();
      return;
    } else {
      setStatus(BStatus.ok);
      register();
      return;
    }
  }

  protected void register() {
  // engaged prevents double registration; it is set only after the service accepts, so a failure
  // leaves it false with a fault status and a later update can retry.
  if (engaged) {
    return;
  }  else {
    if (!getEnabled())
      return;

    try {
      BTunnelService service = (BTunnelService)Sys.getService(BTunnelService.TYPE);
      service.register(this);
      engaged = true;
    } catch (Exception x) {
      setStatus(BStatus.fault);
      Log.getLog(SlotPath.unescape(toPathString())).
        error(toPathString(), x);
    }
  }
}
  
  protected void unregister()
  {
    // Errors from the service are swallowed and leave engaged true, so a later call tries again.
    if (!engaged) {
      return;
    }
    
      try {
        BTunnelService service = (BTunnelService)Sys.getService(BTunnelService.TYPE);
        service.unregister(this);
        engaged = false;
      } catch (Exception e) {
    }
  }

  protected void addConnection(BTunnelConnection session)
  {
    // Locking on the tunnel keeps concurrent sessions from losing count updates.
    synchronized(this) {
      setConnections(getConnections() + 1);
    }
    // The child slot name is the escaped remote host plus "#1", followed by "?"; e.g. host "hostA"
    // gives the escaped form of "hostA#1" then "?".
    add(SlotPath.escape(session.getRemoteHost() + "#1") + "?", session, 
                                                            2);
  }

  protected void removeConnection(BTunnelConnection session)
  {
    synchronized(this) {
      // The count never drops below zero, even if removeConnection runs twice for one session.
      if (getConnections() > 0) {
        setConnections(getConnections() - 1);
      }
    }
    remove(session);
  }
  
  ////////////////////////////////////////////////////////////////
  // Attribute
  ////////////////////////////////////////////////////////////////
  
    private boolean engaged = false;
}
