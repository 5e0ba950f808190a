package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * Channel membership packet (type 4): lists the IP address, port and
 * route time of each channel member.
 */
public class ChannelMembership
extends LonIpMessage
{
  public ChannelMembership()
{
  packetType = 0x04;
}
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("dateTime=").append(dateTime).append("\n");
    sb.append("sendlistDt=").append(sendlistDt).append("\n");
    for (int i = 0; ips != null && i<ips.length; i++)
    {
      sb.append(ips[i]).append(":").append(ports[i]).append("  ")
            .append(chanRouteTime[i]).append("\n");
    }
    return sb.toString();
  }
  
public BDateTime dateTime = BDateTime.DEFAULT;
  public BDateTime sendlistDt = BDateTime.DEFAULT;
  public BIpAddress[] ips;
  public int[] ports;
  public BDateTime[] chanRouteTime; 
  /**
   * From InputStream
   * @param in LonInputStream
   */
public void fromInputStream(LonInputStream in)
throws LonException
{
  dateTime = BDateTime.fromInputStream(in);
  sendlistDt = BDateTime.fromInputStream(in);
  // Reserved word and the unused word after the count are read only to keep the stream aligned.
  in.readSigned32();          // 0x00000000 - Unused / reserved
  int listSize = in.readUnsigned16();          // Number of member entries
  in.readUnsigned16();   // 0x0000 - Unused
  // Arrays are sized by the wire count; a count of 0 leaves all three empty.
  ips = new BIpAddress[listSize];
  ports = new int[listSize];
  chanRouteTime = new BDateTime[listSize];
  for (int i = 0; i<listSize; i++)
  {
    ips[i] = BIpAddress.fromInputStream(in);
    ports[i] = in.readUnsigned16();
    // Each entry is address, port, two unused bytes, then route time; the order must match
    // toOutputStream.
    in.readUnsigned16();   // 0x0000 - Unused
    chanRouteTime[i] = BDateTime.fromInputStream(in);
  }
}
/**
 * Write out message 
 * @param out LonOutputStream
 */
public void toOutputStream(LonOutputStream out)
{
  dateTime.toOutputStream(out);
  sendlistDt.toOutputStream(out);
  out.writeSigned32(0x00000000);   // Unused
  // The entry count comes from ips; ports and chanRouteTime must be at least as long or writing
  // fails.
  int listSize = ips.length;
  out.writeUnsigned16(listSize);   // Number of member entries
  out.writeUnsigned16(0x0000);   // Unused
  for (int i = 0; i<listSize; i++)
  {
    ips[i].toOutputStream(out);
    out.writeUnsigned16(ports[i]);
    out.writeUnsigned16(0x0000);   // Unused
    chanRouteTime[i].toOutputStream(out);
  }
}
} // End of ChannelMembership class
