package com.tridium.event;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraEventDeviceExt contains runtime status properties for the event
 * network upwards.  It also manages the {@link BEventChannel}.
 *
 */
public class BNiagaraEventDeviceExt
  extends BDeviceExt implements BINiagaraDeviceExt, BIMixIn
{
  /**
   * Last successful send.
   */
  public BAbsTime getLastSendTime() 
  {
    return (BAbsTime)get(lastSendTime); 
  }
  
  /**
   * Last successful send.
   */
  public void setLastSendTime(BAbsTime v) 
  { 
    set(lastSendTime, v, null); 
  }
  
  /**
   * Slot: lastSendTime
   * Last successful send.
   */
  public static final Property lastSendTime = newProperty(Flags.READONLY | Flags.SUMMARY, BAbsTime.NULL, 
    BFacets.make("showMilliseconds", BBoolean.TRUE));

  /**
   * Last unsuccessful send.
   */
  public BAbsTime getLastSendFailureTime() 
  {
    return (BAbsTime)get(lastSendFailureTime); 
  }
  
  /**
   * Last unsuccessful send.
   */
  public void setLastSendFailureTime(BAbsTime v) 
  { 
    set(lastSendFailureTime, v, null); 
  }
  
  /**
   * Slot: lastSendFailureTime
   * Last unsuccessful send.
   */
  public static final Property lastSendFailureTime = newProperty(Flags.READONLY | Flags.SUMMARY, BAbsTime.NULL, 
    BFacets.make("showMilliseconds", BBoolean.TRUE));

  /**
   * Cause of last send failure.
   */
  public String getLastSendFailureCause() 
  { 
    return getString(lastSendFailureCause); 
  }
  
  /**
   * Cause of last send failure.
   */
  public void setLastSendFailureCause(String v) 
  { 
    setString(lastSendFailureCause, v, null); 
  }
  
  /**
   * Slot: lastSendFailureCause
   * Cause of last send failure.
   */
  public static final Property lastSendFailureCause = newProperty(Flags.READONLY, "", null);
  
  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraEventDeviceExt.class);

  //////////////////////////////////////////////////////////////////////////
  // BINiagaraDeviceExt
  //////////////////////////////////////////////////////////////////////////

  /**
   * @see BINiagaraDeviceExt#clientClosed
   */
  public void clientClosed()
  {
  }
  
  /**
   * @see BINiagaraDeviceExt#clientOpened
   */
  public void clientOpened()
  {
    // The parent is assumed to be a BNiagaraStation; any other parent makes this cast throw.
    BNiagaraStation station = ((BNiagaraStation)getParent());
    BFoxClientConnection connection = station.getClientConnection();
    
    try
    {
      // The channel name "Event" must match BEventChannel.CHANNEL_NAME.
      BEventChannel eventChannel = (BEventChannel)connection.getChannels().get("Event", BEventChannel.TYPE);
      // Events queued during failed sends are pushed once the client link is up again; errors are
      // only printed, so opening the connection still goes ahead.
      eventChannel.flush();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * @see BINiagaraDeviceExt#serverClosed
   */
  public void serverClosed()
  {
  }
  
  /**
   * @see BINiagaraDeviceExt#serverOpened
   */
  public void serverOpened()
  {
  }
  
  //////////////////////////////////////////////////////////////////////////
  // BIMixIn
  //////////////////////////////////////////////////////////////////////////

  @Override
  public String getDisplayNameInParent(Context cx)
  {
    // The display name is fixed as "Events", whatever slot name this ext has under the station.
    return "Events";
  }

  //////////////////////////////////////////////////////////////////////////
  // BWidget
  //////////////////////////////////////////////////////////////////////////

  /**
   * Return the icon for this object.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://event/icons/event.png");
}
