/*
 * Station device extension that reports whether the remote orion service answers. Its status is
 * recomputed from the parent device's status, the enabled flag and the fault cause whenever it
 * starts, enabled changes, or a fault is set or cleared. The ping action engages the station's
 * client connection, pings over the "orion" channel, records the result as a cleared or set fault,
 * and always disengages afterwards. Client open and close callbacks create or drop a
 * BFoxOrionSpace.
 */
package com.tridium.orion.priv.fox;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;
import com.tridium.orion.BOrionDeviceExt;

import java.util.logging.Logger;

import javax.baja.driver.BDevice;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraOrionDeviceExt
      extends BOrionDeviceExt
      implements BINiagaraDeviceExt, BFoxClientConnection.Interest, BIMixIn
{
   ////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
   public static final Property enabled = newProperty(0, true, null);

   public boolean getEnabled() { return getBoolean(enabled); }

   public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

   public static final Property status = newProperty(3, BStatus.ok, null);

   public BStatus getStatus() { return (BStatus) get(status); }

   public void setStatus(BStatus v) { set(status, v, null); }

   public static final Property faultCause = newProperty(3, "", null);

   public String getFaultCause() { return getString(faultCause); }

   public void setFaultCause(String v) { setString(faultCause, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

   public static final Action ping = newAction(16, null);

   public void ping() { invoke(ping, null, null); }

   /**
    * @see BNiagaraOrionDeviceExt#ping
    */
   public void doPing()
   {
      // getClientConnection casts the parent to BNiagaraStation, so this extension must sit under
      // a station.
      BFoxClientConnection conn = getClientConnection();
      try
      {
         // The connection is held for the ping; the finally block releases it even when the ping
         // throws.
         conn.engageNoRetry(this);
         BOrionChannel channel = getChannel();
         channel.requestHandler.ping();
         // A successful ping clears any earlier fault, such as a previous "Orion ping failed.".
         clearFault();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         // Any exception, including a failed engage, is printed and recorded as a fault, so it
         // appears in the status instead of reaching the caller.
         setFault("Orion ping failed.");
      }
      finally
      {
         conn.disengage(this);
      }
   }

   ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   public Type getType()
   {
      return TYPE; 
   }

   public static final Type TYPE = Sys.loadType(BNiagaraOrionDeviceExt.class);

   ////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

   public void updateStatus()
   {
      BDevice device = getDevice();
      // Without a device parent the status is left as it is.
      if (device == null)
         return;
      int bits = 0;
      BStatus deviceStatus = device.getStatus();
      // bit 1: disabled, bit 2: fault
      if (deviceStatus.isDisabled() || !getEnabled())
         bits |= 1;
      // Example: a disabled device with a non-empty fault cause gives bits 1 | 2 = 3; an enabled
      // extension on a device that is not disabled, with an empty cause, gives 0 with no flags
      // set.
      if (getFaultCause().length() != 0)
         bits |= 2;
      setStatus(BStatus.make(bits));
   }

   public void setFault(String cause)
   {
      // The cause is stored before updateStatus runs, so the recomputed status sees the new value.
      setFaultCause(cause);
      updateStatus();
   }

   public void clearFault()
   {
      setFaultCause("");
      updateStatus();
   }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

   public String getDisplayNameInParent(Context cx)
   {
      return "Orion";
   }

   public void started()
   {
      updateStatus();
   }

   public void stopped()
   {
   }

   public void changed(Property prop, Context cx)
   {
      // Only enabled triggers a recompute, so the status and faultCause writes made by
      // updateStatus do not re-enter it.
      if (prop.equals(enabled))
      {
         updateStatus();
      }
   }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

   public final BFoxClientConnection getClientConnection()
   {
      return ((BNiagaraStation) getParent()).getClientConnection();
   }

   /**
    * The channel is created lazily and kept under "orion" in the connection's channel table;
    * synchronized on this extension so one caller adds it.
    */
   public synchronized BOrionChannel getChannel()
   {
      BOrionChannel channel = (BOrionChannel) getClientConnection().getChannels().get("orion");
      if (channel == null)
      {
         channel = new BOrionChannel();
         getClientConnection().getChannels().add("orion", channel);
      }
      return channel;
   }

   public void serverOpened()
   {
   }

   public void serverClosed()
   {
   }

   public void clientOpened()
   {
      // Each client open gets a fresh space, which is dropped on close.
      orionSpace = new BFoxOrionSpace();
   }

   public void clientClosed()
   {
      orionSpace = null;
   }

   public BIcon getIcon()
   {
      return icon;
   }

   ////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

   private BFoxOrionSpace orionSpace;
   private static final BIcon icon = BIcon.make("module://orion/rc/orion.png");

   private static final Logger log = Logger.getLogger("orion.nd");

}
