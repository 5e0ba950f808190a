/*
 * Acknowledge packet (type 7): a date time, an 8 bit ack type, a 16 bit request id and an 8 bit
 * segment id, read and written in that same order.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

public class Acknowledge
extends LonIpMessage
{
public Acknowledge()
{
  packetType = 0x07;
}
public BDateTime dateTime;
public int ackType;
public int requestId;
public int segmentId;
public void fromInputStream(LonInputStream in)
throws LonException
{
  dateTime = BDateTime.fromInputStream(in);
  ackType = in.readUnsigned8();
  requestId = in.readUnsigned16();
  segmentId = in.readUnsigned8();
}
/**
 * dateTime starts out null, so it must be set or read before writing.
 */
public void toOutputStream(LonOutputStream out)
{
  dateTime.toOutputStream(out);
  out.writeUnsigned8(ackType);
  out.writeUnsigned16(requestId);   // requestId
  out.writeUnsigned8(segmentId);   // segmentId 
}
}
