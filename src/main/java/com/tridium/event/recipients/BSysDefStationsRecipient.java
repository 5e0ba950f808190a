package com.tridium.event.recipients;

import com.tridium.event.BEventChannel;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.sysdef.BProviderStation;

import javax.baja.event.BEvent;
import javax.baja.event.BEventRecipient;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.SysDefSession;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Event recipient that sends BEvents to specified stations
 *
 */
public class BSysDefStationsRecipient extends BEventRecipient
{
    /**
     * Indicates whether events are routed to supervisors.
     */
    public static final Property supervisors = newProperty(0, false, null);

    /**
     * Get the supervisors property.
     * Indicates whether events are routed to supervisors.
     */
    public boolean getSupervisors() 
    { 
      return getBoolean(supervisors); 
    }

    /**
     * Set the supervisors property.
     * Indicates whether events are routed to supervisors.
     */
    public void setSupervisors(boolean v) 
    { 
      setBoolean(supervisors,v,null); 
    }

    /**
     * Indicates whether events are routed to subordinates.
     */
    public static final Property subordinates = newProperty(0, false, null);

    /**
     * Get the subordinates property.
     * Indicates whether events are routed to subordinates.
     */
    public boolean getSubordinates() 
    { 
      return getBoolean(subordinates); 
    }

    /**
     * Set the subordinates property.
     * Indicates whether events are routed to subordinates.
     */
    public void setSubordinates(boolean v) 
    { 
      setBoolean(subordinates,v,null); 
    }

    /**
    * @return the <code>Type</code> for this object.
    */
    public Type getType() 
    { 
      return TYPE; 
    }

    public static final Type TYPE = Sys.loadType(BSysDefStationsRecipient.class);
    
    /**
     * Opens a fresh sysdef session for every event and closes it in the finally block, including
     * on the early return.
     */
    public void eventReceived(BEvent event) 
    {
      SysDefSession sysdefSession = null;
      try 
      {
        BNiagaraNetwork netOrd = (BNiagaraNetwork)Sys.getService( BNiagaraNetwork.TYPE );
        sysdefSession = netOrd.createSysDefSession( null );
        // With no session or no local station there is nothing to route relative to, so the event
        // is silently dropped.
        if ( sysdefSession == null || sysdefSession.getLocalStation() == null)
          return; 
        
        // Both flags default to false, so an unconfigured recipient sends nothing. Subordinates
        // are sent to before supervisors.
        if (getSubordinates())
        {
          BINiagaraStation proxies[] = sysdefSession.getSubordinates( sysdefSession.getLocalStation() );       
          for (int i=0; i<proxies.length; i++) 
          {
            // Assumes every proxy returned by the session is a BProviderStation; any other
            // implementation fails the cast.
            BProviderStation prv = (BProviderStation)proxies[i]; 
           sendToStation(event, prv.getFoxSession().getConnection());
          }
        }
        if (getSupervisors())
        {
          BINiagaraStation proxies[] = sysdefSession.getSupervisors( sysdefSession.getLocalStation() );       
          for (int i=0; i<proxies.length; i++) 
          {
            BProviderStation prv = (BProviderStation)proxies[i]; 
           sendToStation(event, prv.getFoxSession().getConnection());
          }    
        }    
      }
      finally
      {
        // Only an open session is closed, so a null or already closed session causes no second
        // close.
        if ( sysdefSession != null && sysdefSession.isOpen() )
          sysdefSession.close();
      }
    }
    
    /**
     * Delivers through the "Event" channel that BEventService registers as a Fox channel
     * prototype.
     */
    private void sendToStation(BEvent event, BFoxClientConnection clientConnection) 
    {
      BEventChannel channel = (BEventChannel)clientConnection.getChannels().get("Event", BEventChannel.TYPE);    
      channel.sendEvent(event);
    }
    
    public BIcon getIcon() { return icon; }
    private static final BIcon icon = BIcon.make(
        BOrdList.make(new BOrd[]{ BOrd.make("module://icons/x16/device.png"),
                                  BOrd.make("module://event/icons/eventBadge.png") } ) );     
}
