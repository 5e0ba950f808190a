package com.tridium.ccn;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.UnknownHostException;

import javax.baja.alarm.ext.BAlarmState;
import javax.baja.log.Log;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.Clock;

//A CcnUdpRoutingTable is an IntHashMap of UDPRoutingTableEntry s, keyed by each entry's iCcnAddress field.
//A CcnUdpRoutingTable is critical for the successful running of the CCN Tunnel.
//This is because:
 //1.) We can only send an IP message to a CCN element in response to a message it sent us.
 //2.) Each message response must be targeted to a certain port on a certain IP.
 //3.) Thus, we must always remember what tunnel client IP+port number sent us a (broadcast) message.
 //4.) We associate that IP+port with the CCN element which sent us the message.
 //5.) Finally, we forward the CCN response back to that same CCN element over IP+port.

class CcnUdpRoutingTable extends IntHashMap
{


    private volatile boolean updatedButNotTransmitted = false;
    public static final String ROUTING_TABLE_NAME = "ROUTETAB";
    private static final int FIFTEEN_MINUTES = 1000 * 60 * 15;

    public CcnUdpRoutingTable(BCcnNetwork ccnNetwork)
    {
        super(12);
    }

    public synchronized boolean isUpdatedButNotTransmitted()
    {
        return updatedButNotTransmitted;
    }

    public synchronized void resetUpdatedButNotTransmitted()
    {
        updatedButNotTransmitted = false;
    }


    public synchronized void purgeStaleEntries()
    {
        UDPRoutingTableEntry rte = null;
        IntHashMap.Iterator e = super.iterator();
        while (e.hasNext())
        {
            rte = (UDPRoutingTableEntry)e.next();
            if ( (rte.iDeviceType==UDPRoutingTableEntry.DEVICE_TYPE_GATEWAY) ||
                 ( (Clock.ticks() - rte.iLastUpdateTicks) <= FIFTEEN_MINUTES) )
            {
                //if entry is a gateway  or  last update time was no more than 15 min ago
                //keep the entry: do nothing here.
            }
            else //it hasn't been updated for > 15 min, so get rid of it!
            {
                tunnelLog.trace("Removing stale entry, " + rte + ". " +
                                         "It has been " + (Clock.ticks() - rte.iLastUpdateTicks) + " ms since its last update.");
                removeEntry(rte);
            }
        }
    }

    private synchronized void removeEntry(UDPRoutingTableEntry rte)
    {
        super.remove(rte.hashCode());
        generateAlarm(false,rte.toString());
        updatedButNotTransmitted = true;
        notifyAll();
    }


    private synchronized void addEntry(UDPRoutingTableEntry rte)
    {
        super.put(rte.hashCode(), rte);
        generateAlarm(true, rte.toString());
        updatedButNotTransmitted = true;
        notifyAll();
    }

     private void generateAlarm(boolean userLoggedOn, String clientInfo)
    {
        BAlarmState fromState = userLoggedOn ? BAlarmState.normal : BAlarmState.offnormal;
        BAlarmState toState = userLoggedOn ? BAlarmState.offnormal : BAlarmState.normal;
        String alarmText = "Tunnel Client (" + clientInfo + ") Logged " + (userLoggedOn ? "into" : "out of") + " Routing Table.";
    }


    public synchronized void giveEntry(UDPRoutingTableEntry rte)
    {
        if (rte.isActionAdd() || rte.isActionChange())
        {
            addEntry(rte);
        }
        else if (rte.isActionDelete())
        {
            removeEntry(rte);
        }
    }

    private byte[] getCcnRoutingTableUdpPacketData(int udpPacketIdentifier, int ccnElementAddr)
    {
        ByteArrayOutputStream rtUdpPacketHelper = new ByteArrayOutputStream();
        addRoutingTableHeaderToPacket(rtUdpPacketHelper, udpPacketIdentifier, ccnElementAddr);
        addTableNameToPacket(rtUdpPacketHelper);
        addRoutingTableToPacket(rtUdpPacketHelper);
        return rtUdpPacketHelper.toByteArray();
    }


    private void addRoutingTableHeaderToPacket(ByteArrayOutputStream out, int udpPacketIdentifier, int ccnElementAddr)
    {
        out.write(udpPacketIdentifier);         //write UDP message ID number
        out.write(241);                         //write UDP data length, 0xF1 means "use UDP/IP message data as is"
        out.write(0);                           //write UDP Extender, usually 0
        out.write(ccnElementAddr);              //write CCN source address
        out.write(0);                           //write CCN source bus, not needed for this command
        out.write(0);                           //write UDP destination address, not needed for this command
        out.write(0);                           //write UDP destination bus, not needed for this command
        out.write(0);                           //write UDP attached msg length, not needed for this command
        out.write(12);                          //write CCN PID
        out.write(0);                           //write UDP attached msg EXT
        out.write(0);                           //write UDP attached msg CMD, not needed for this command
        out.write(255);                         //write UDP attached msg data, just self-referring 'error message' ;)
    }

    private void addRoutingTableToPacket(ByteArrayOutputStream out)
    {
        byte[] routingTable = getCcnRoutingTable();
        out.write(routingTable, 0, routingTable.length);
    }

    private void addTableNameToPacket(ByteArrayOutputStream out)
    {
        byte[] tableNameBytes = ROUTING_TABLE_NAME.getBytes();
        out.write(tableNameBytes, 0, tableNameBytes.length);
    }


    public void sendToAll(CcnTunnelBack lTunnelBack, int udpPacketId, int ccnElementAddr)
    {
        UDPRoutingTableEntry rte = null;
        byte[] routingTableData = getCcnRoutingTableUdpPacketData(udpPacketId, ccnElementAddr);

        IntHashMap.Iterator e = super.iterator();
        while (e.hasNext())
        {
            rte = (UDPRoutingTableEntry)e.next();
            if (rte.iCcnAddress == ccnElementAddr)
            {
                continue;  //never let remote CCN element know about itself
            }
            try
            {
                lTunnelBack.putQueue(new DatagramPacket(routingTableData, routingTableData.length, rte.getInetAddress(), rte.iUdpPort));
            }
            catch (UnknownHostException uhe)
            {
                tunnelLog.trace("Unable to send routing table to element " + rte.iCcnAddress + "(unknown I.P. host)");
                System.out.println(uhe);
            }
        }
    }


    //note: it is safe to cast the Objects in this map as UDPRoutingTableEntrys because
    //that is all that is ever "put" in here.
    public byte[] getCcnRoutingTable()
    {
        ByteArrayOutputStream blocks3Through8 = new ByteArrayOutputStream();

        ByteArrayOutputStream block9 = new ByteArrayOutputStream();
        block9.write(0);//make block 9 1-based by dumping the 0-index

        UDPRoutingTableEntry rte;
        for (int i=1; i<=239; i++)
        {//always get exactly 239 entries from the map
         //leave room in the array for spare entries
            rte = (UDPRoutingTableEntry) super.get(i);
            if ( rte==null)
            {
                UDPRoutingTableEntry.addBlankEntryTo(blocks3Through8);

                //no entry at this address: simply add 0 to block9 and move on
                block9.write(0);
            }
            else
            {
                rte.addEntryTo(blocks3Through8);
                block9.write(rte.iDeviceType);
            }
        }

        UDPRoutingTableEntry.addBlankEntryTo(blocks3Through8);

        ByteArrayOutputStream entireTable = new ByteArrayOutputStream();

        entireTable.write(blocks3Through8.toByteArray(), 0, blocks3Through8.size());
        entireTable.write(block9.toByteArray(), 0, block9.size());
        return entireTable.toByteArray();
    }

    Log tunnelLog = Log.getLog("CCNTunnelLog");
}
