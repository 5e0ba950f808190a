/*
 * Carries a date and a list of address and port pairs. fromInputStream and toOutputStream share
 * one layout: the date, a one-byte pair count, three pad bytes, then each pair followed by a
 * 16-bit pad. The two methods must stay in step.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * A send list message holding ip addresses and ports
 */
public class SendList
    extends LonIpMessage
{

///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////

  public SendList()
  {
    // Type 6 is the value LonIpMessage.make dispatches to this class.
    packetType = 6;
  }

///////////////////////////////////////////////////////////////////////////
// Functions to map to bytes
///////////////////////////////////////////////////////////////////////////

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append( "dateTime=" ).append( dateTime ).append( "\n" );
    // Allows a list that was never set; pairs are appended with no separator between them.
    for( int i = 0; ips != null && i < ips.length; ++i )
      sb.append( ips[i] ).append( ":" ).append( ports[i] );
    return sb.toString();
  }

  public void fromInputStream(LonInputStream in)
      throws LonException
  {
    dateTime = BDateTime.fromInputStream( in );
    // A count of 0 gives empty arrays rather than null.
    int numPairs = in.readUnsigned8();
    in.readUnsigned8(); // pad
    in.readUnsigned16(); // pad
    ips = new BIpAddress[numPairs];
    ports = new int[numPairs];
    for ( int i = 0; i < numPairs; ++i )
    {
      ips[i] = BIpAddress.fromInputStream( in );
      ports[i] = in.readUnsigned16();
      in.readUnsigned16(); // pad
    }
  }

  public void toOutputStream( LonOutputStream out )
  {
    dateTime.toOutputStream( out );
    // dateTime and ips have no defaults and must be set before writing, and ports must be at least
    // as long as ips.
    int numPairs = ips.length;
    out.writeUnsigned8( numPairs );
    out.writeUnsigned8( 0 ); // pad
    out.writeUnsigned16( 0 ); // pad
    for ( int i = 0; i < numPairs; ++i )
    {
      ips[i].toOutputStream( out );
      out.writeUnsigned16( ports[i] );
      out.writeUnsigned16( 0 ); // pad
    }
  }

///////////////////////////////////////////////////////////////////////////
// members
///////////////////////////////////////////////////////////////////////////

  public BDateTime dateTime;
  public BIpAddress[] ips;
  public int[] ports;

}
