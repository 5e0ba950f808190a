/*
 * Describes one tunnel client registration: the client's IPv4 address, UDP port, CCN address,
 * device type and requested action, stamped with Clock.ticks at creation. Entries are parsed from
 * fixed offsets 20 to 28 of a UDP payload or built from values. hashCode returns the CCN address,
 * which is the key CcnUdpRoutingTable stores entries under, so there is one entry per CCN address.
 * addEntryTo and addBlankEntryTo each emit six bytes, keeping every slot of the serialized table
 * the same width.
 */
package com.tridium.ccn;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.baja.sys.Clock;

class UDPRoutingTableEntry extends RuntimeException
{
    //DATA MEMBERS
    public int iCcnAddress;
    public int iUdpPort;
    public int iDeviceType;  //e.g. DEVICE_TYPE_GATEWAY or DEVICE_TYPE_COMFORT_WORKS
    public int iAction;  //will look something like ACTION_ADD_1, ACTION_ADD_2, ACTION_DELETE, ACTION_CHANGE
    public int[] iUdpAddress = new int[4];
    /**
     * CcnUdpRoutingTable.purgeStaleEntries compares this with the current ticks and drops
     * non-gateway entries not updated for more than fifteen minutes.
     */
    public long iLastUpdateTicks;

    //LOCATIONS IN UDPPACKET DATA
    public static final int IP_ADDR_FIRST_LOC = 20;
    public static final int IP_ADDR_LAST_LOC = 23;
    public static final int PORT_HI_LOC = 24;
    public static final int PORT_LO_LOC = 25;
    public static final int CCN_ADDR_LOC = 26;
    public static final int DEV_TYPE_LOC = 27;
    public static final int ACTION_LOC = 28;

    //ACTIONS
    public static final int ACTION_ADD_1 = 0;
    public static final int ACTION_ADD_2 = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_CHANGE = 3;

    //MISC.
    public static final int DEFAULT_UDP_IP_PORT = 0;
    public static final int DEVICE_TYPE_COMFORT_WORKS = 2;
    public static final int DEVICE_TYPE_GATEWAY = 3;
    public static final int[] DEFAULT_UNUSED_IP_ADDR = { 0, 0, 0, 0 };

    //CONSTRUCTORS
    public UDPRoutingTableEntry(UDPMessageProcessor ump)
    {
        this(ump.iPacket.getData());
    }

    public UDPRoutingTableEntry(DatagramPacket p)
    {
        this(p.getData());
    }

    /**
     * Built entries always get ACTION_ADD_2, so giveEntry treats them as additions; lUdpAddress
     * must have at least four elements.
     */
    public UDPRoutingTableEntry(int[] lUdpAddress, int lCcnBusAddress, int lUdpPort, int lDeviceType)
    {
        for (int i=0; i<4; i++)
        {
            iUdpAddress[i] = lUdpAddress[i];
        }

        iCcnAddress = lCcnBusAddress;
        iUdpPort = lUdpPort;
        iDeviceType = lDeviceType;
        iAction = ACTION_ADD_2;
        iLastUpdateTicks = Clock.ticks();
    }

    /**
     * Needs at least 29 bytes, since the last field read is at offset 28; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public UDPRoutingTableEntry(byte[] udpPacketData)
    {
        parseUdpIpAddress(udpPacketData);
        parseUdpPort(udpPacketData);
        parseCcnAddress(udpPacketData);
        parseDeviceType(udpPacketData);
        parseAction(udpPacketData);
        iLastUpdateTicks = Clock.ticks();
    }

    public String toString()
    {
        return "IP=" + iUdpAddress[0] + "." + iUdpAddress[1] + "." + iUdpAddress[2] + "." + iUdpAddress[3] + " Port=" + iUdpPort;
    }


    //METHODS

    public boolean isActionDelete()
    {
        return (iAction == ACTION_DELETE);
    }

    public boolean isActionAdd()
    {
        return (iAction == ACTION_ADD_1) ||
               (iAction == ACTION_ADD_2);
    }

    public boolean isActionChange()
    {
        return (iAction == ACTION_CHANGE);
    }

    /**
     * Rebuilds the dotted-quad string from the four octets on each call, so getByName receives an
     * IP literal.
     */
    public InetAddress getInetAddress() throws UnknownHostException
    {
        String sIpAddr = "" + iUdpAddress[0] + "." + iUdpAddress[1] + "." + iUdpAddress[2] + "." + iUdpAddress[3];
        return InetAddress.getByName(sIpAddr);
    }

    /**
     * Writes six zero bytes, the same width as addEntryTo, to fill slots that have no entry.
     */
    public static void addBlankEntryTo(ByteArrayOutputStream b)
    {
        b.write(DEFAULT_UNUSED_IP_ADDR[0]);
        b.write(DEFAULT_UNUSED_IP_ADDR[1]);
        b.write(DEFAULT_UNUSED_IP_ADDR[2]);
        b.write(DEFAULT_UNUSED_IP_ADDR[3]);
        b.write(0);
        b.write(0);
    }

    public void addEntryTo(ByteArrayOutputStream b)
    {//entry length: 6 bytes
        b.write(iUdpAddress[0]); //MSB
        b.write(iUdpAddress[1]);
        b.write(iUdpAddress[2]);
        b.write(iUdpAddress[3]); //LSB
        // Splits the port big-endian: 47808 (0xBAC0) is written as 186 then 192, the inverse of
        // parseUdpPort.
        b.write( ((iUdpPort & 0xFF00) >> 8) & 0xFF); //HI
        b.write( ((iUdpPort & 0x00FF) >> 0) & 0xFF); //LO
    }


    //PRIVATE METHODS
    private void parseUdpIpAddress(byte[] packetData)
    {
        iUdpAddress = new int[4];
        int i = IP_ADDR_FIRST_LOC;
        int j = 0;
        while (i <= IP_ADDR_LAST_LOC)
        {
            // Masking turns a signed byte such as -64 into 192.
            iUdpAddress[j]= packetData[i] & 0x000000FF; //convert from signed byte to unsigned int
            i++;
            j++;
        }
    }

    private void parseUdpPort(byte[] packetData)
    {
        // For example, bytes 0xBA and 0xC0 at offsets 24 and 25 give 47808.
        iUdpPort=((packetData[PORT_HI_LOC] & 0x000000FF) << 8) |
                  (packetData[PORT_LO_LOC] & 0x000000FF);
    }

    private void parseCcnAddress(byte[] packetData)
    {
        iCcnAddress = packetData[CCN_ADDR_LOC] & 0x000000FF; //convert from signed byte to unsigned Integer
    }

    /**
     * Static, so a caller can read the device type from raw packet data without building an entry.
     */
    public static int getDeviceType(byte[] packetData)
    {
        return (packetData[DEV_TYPE_LOC] & 0x000000FF); //convert from signed byte to unsigned Integer
    }

    private void parseDeviceType(byte[] packetData)
    {
        iDeviceType =  getDeviceType(packetData);
    }

    private void parseAction(byte[] packetData)
    {
        // Values other than 0 to 3 make isActionAdd, isActionChange and isActionDelete all false,
        // so giveEntry neither adds nor removes the entry.
        iAction = packetData[ACTION_LOC] & 0x000000FF; //convert from signed byte to unsigned Integer
    }

    public int hashCode()
    {
        // CcnUdpRoutingTable puts and removes by this value, so a new registration for the same
        // CCN address replaces the old one.
        return iCcnAddress;
    }

    public boolean equals(Object o)
    {
        // Compares CCN address, port and all four IP octets but not device type, action or ticks;
        // equal entries share a CCN address and therefore a hashCode.
        if (o instanceof UDPRoutingTableEntry)
        {
            UDPRoutingTableEntry rte = (UDPRoutingTableEntry)o;
            if ( (rte.iCcnAddress == iCcnAddress) &&
                 (rte.iUdpPort == iUdpPort) )
            {
                for (int i=0; i<4; i++)
                {
                    if (iUdpAddress[i] != rte.iUdpAddress[i])
                    {
                        return false;
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
}
