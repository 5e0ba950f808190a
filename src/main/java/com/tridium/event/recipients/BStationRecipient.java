/*
 * Forwards each received event to a remote station named by the remoteStation property. On every
 * event, eventReceived looks the station up through the network service. sendToStation then takes
 * the Event channel of that station's client connection and hands it the event. Any exception
 * along the way is printed and the event is dropped.
 */
package com.tridium.event.recipients;

import com.tridium.event.BEventChannel;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.event.BEvent;
import javax.baja.event.BEventRecipient;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Send incoming BEvent payload to a foxified<br>
 * NiagaraStation.
 *
 */
public class BStationRecipient
    extends BEventRecipient
{                
    /**
     * Name of the remote station looked up in the network service; the facet picks the editor used
     * to choose it.
     */
    public static final Property remoteStation = 
        newProperty(0, "", BFacets.make("fieldEditor", BString.make("event:RemoteStationFE")));
    
    public String getRemoteStation() { return getString(remoteStation); }
    public void setRemoteStation(String v) { setString(remoteStation, v, null); }

    ////////////////////////////////////////////////////////////////
    // Reflection
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BStationRecipient.class);
  
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////    
    
    public static BStationRecipient make(String remoteStation) {
        BStationRecipient recip = new BStationRecipient();
        recip.setRemoteStation(remoteStation);
        return recip;
    }
    
    public void eventReceived(BEvent ev) {
        try {
            BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
            // The lookup is repeated for each event, so a changed station name applies to the next
            // event.
            BNiagaraStation station = (BNiagaraStation)network.getNiagaraStation(getRemoteStation());
            sendToStation(ev, station);         
        } catch (Exception e) {
            // The stack trace is printed and the event is dropped; no retry is made.
            e.printStackTrace();
        }
    }
    
    private void sendToStation(BEvent event, BNiagaraStation station) {
        BFoxClientConnection connection = station.getClientConnection();
        // The channel is fetched by the name Event and the type BEventChannel from the station's
        // client connection.
        BEventChannel channel = (BEventChannel)connection.getChannels().get("Event", BEventChannel.TYPE);
        // Nothing here opens or checks the connection; delivery is left to the channel.
        channel.sendEvent(event);
    }
    
    public BIcon getIcon() { return icon; }
    
    private static final BIcon icon = 
        BIcon.make(BOrdList.make(new BOrd[] 
            { BOrd.make("module://icons/x16/device.png"), BOrd.make("module://event/icons/eventBadge.png") }));
}
