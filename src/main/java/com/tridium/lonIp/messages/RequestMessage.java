/*
 * Reads and writes the payload of a general request, which make builds for packet types 96, 99,
 * 100, 102 and 104. The payload is a timestamp, one flags byte, a 16-bit request id, a segment
 * byte, a since timestamp and an address, optionally followed by a pad word and a unicast port.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * a general purpose request message
 */
public class RequestMessage
    extends LonIpMessage
{
	public RequestMessage(  ) {
  }
  
  public RequestMessage( int type )
  {
    this( type, BDateTime.DEFAULT );
  }
  
  public RequestMessage( int type, BDateTime s )
  {
    packetType = type;
    // Outgoing requests stamp a new BDateTime, use request id 1 and set the request-all bit (value
    // 4) with reason 0.
    dateTime = BDateTime.make();
    requestId = 1;
    reason = 0;
    requestAll = 4;
    since = s;
  }


  public void fromInputStream( LonInputStream in )
     throws LonException
  {
    dateTime = BDateTime.fromInputStream( in );
    int n = in.readUnsigned8();
    // Bits 0-1 hold the reason, bit 2 request-all (kept as 4 rather than 1), bit 3 clear; a byte
    // of 0x0E gives reason 2, requestAll 4, clear true.
    reason = n & 3;
    requestAll = n & 4;
    clear = ( n & 0x8 ) > 0;
    requestId = in.readUnsigned16();
    segmentId = in.readUnsigned8();
    since = BDateTime.fromInputStream( in );
    ipAddress = BIpAddress.fromInputStream( in );
    // The port tail is optional: it is read only when at least four bytes remain, and written only
    // when ipUcPort is positive.
    if ( in.available() >= 4 )
    {
      in.readUnsigned16();
      ipUcPort = in.readUnsigned16();
    }
  }

  public void toOutputStream( LonOutputStream out )
  {
    dateTime.toOutputStream( out );
    out.writeUnsigned8( reason | requestAll | ( clear ? 8 : 0 ) );
    out.writeUnsigned16( requestId );
    out.writeUnsigned8( segmentId );
    since.toOutputStream( out );
    ipAddress.toOutputStream( out );
    if ( ipUcPort > 0 )
    {
      out.writeUnsigned16( 0 );
      out.writeUnsigned16( ipUcPort );
    }
  }

  public BDateTime dateTime;
  public int reason;
  public int requestAll;
  public boolean clear;
  public int requestId;
  public int segmentId;
  public BDateTime since;
  public BIpAddress ipAddress = BIpAddress.DEFAULT;
  public int ipUcPort = 0;
}
