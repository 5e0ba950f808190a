/*
 * Carries a device registration payload. fromInputStream fills the public fields from a fixed
 * block, then reads variable-length multicast entries, the unique id bytes and a name.
 * toOutputStream writes the same fields back in the same order, so the two methods must change
 * together. The counts for the variable parts travel in the fixed block, ahead of the data they
 * size. copy makes a shallow clone with a new packet type and no queue link, so one registration
 * can be queued more than once.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.enums.BIpLonCnFlagsEnum;
import com.tridium.lonIp.enums.BIpLonIpFlagsEnum;
import com.tridium.lonIp.enums.BIpLonNodeTypeEnum;
import com.tridium.lonIp.enums.BIpLonRouterTypeEnum;
import com.tridium.lonworks.util.LonByteArrayUtil;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * registration message
 */
public class DeviceRegistration
     extends LonIpMessage
     implements Cloneable
{
  /**
   * Leaves packetType at its default, because fromNetworkBytes sets it from the header;
   * LonIpMessage.make uses this constructor for incoming types 3 and 113.
   */
  public DeviceRegistration() {}

  public DeviceRegistration( int typ ){ packetType = typ;  }

  /**
   * A copy of this registration as the given type, to be queued on its own: the transmit thread
   * reads the type and the recipients of a message only when it sends it.
   */
  public DeviceRegistration copy( int typ )
  {
    try
    {
      // Object.clone is shallow, so the copy shares the id and multicast arrays with this message;
      // replace those arrays rather than editing them in place.
      DeviceRegistration dr = (DeviceRegistration)clone();
      dr.packetType = typ;
      // Clears the queue link copied from the original; without this the copy would point into
      // whatever queue the original is in.
      dr.next = null;
      return dr;
    }
    catch( CloneNotSupportedException e )
    {
      // Should not happen, since the class implements Cloneable; it is wrapped unchecked so
      // callers need no throws clause.
      throw new IllegalStateException( e );
    }
  }
  
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append( "dateTime=" ).append( dateTime ).append( "\n" );
    sb.append( ipFlags ).append( ":" ).append( routerType ).append( ":" ).append( cnFlags ).append( ":" ).append( nodeType ).append( "\n" );
    sb.append( "ipAddress=" ).append( ucIpAdr ).append( ":" ).append( ucIpPort ).append( "\n" );
    // Each server line is printed only when its address differs from BIpAddress.DEFAULT.
    if( !BIpAddress.DEFAULT.equals( configServerIp ) )
      sb.append( "configServer=" ).append( configServerIp ).append( ":" ).append( configServerPort ).append( "\n" );
    if( !BIpAddress.DEFAULT.equals( primaryTimeIp ) )
      sb.append( "primaryTime=" ).append( primaryTimeIp ).append( ":" ).append( primaryTimePort ).append( "\n" );
    if( !BIpAddress.DEFAULT.equals( secondaryTimeIp ) )
      sb.append( "secondaryTime=" ).append( secondaryTimeIp ).append( ":" ).append( secondaryTimePort ).append( "\n" );
      
    sb.append( "chanMembershipDt=" ).append( chanMembershipDt ).append( "\n" );
    sb.append( "sendlistDt=" ).append( sendlistDt ).append( "\n" );
    sb.append( "id=" ).append( LonByteArrayUtil.toString( id ) ).append( "\n" );
    return sb.toString();
  }
  
  public void fromInputStream( LonInputStream in )
    throws LonException
  {
	  dateTime = BDateTime.fromInputStream( in );
    ipFlags  = BIpLonIpFlagsEnum.makeValid( in.readUnsigned8() );
    routerType = BIpLonRouterTypeEnum.makeValid( in.readUnsigned8() );
    cnFlags = BIpLonCnFlagsEnum.makeValid( in.readUnsigned8() );
    nodeType = BIpLonNodeTypeEnum.makeValid( in.readUnsigned8() );
    // Multicast entry count; the arrays are sized from it only after the rest of the fixed block
    // is read.
    int mcAddressCnt = in.readUnsigned8();
    // Pad byte, matching the zero written by toOutputStream.
    in.readUnsigned8();
    channelTimeout = in.readUnsigned16();
    // Length of the id byte array; it is read here but used only at the end, after the multicast
    // entries.
    int uniqueIds = in.readUnsigned16();
    ucIpPort = in.readUnsigned16();
    ucIpAdr = BIpAddress.fromInputStream( in );
    chanMembershipDt = BDateTime.fromInputStream( in );
    sendlistDt = BDateTime.fromInputStream( in );
    configServerIp = BIpAddress.fromInputStream( in );
    primaryTimeIp = BIpAddress.fromInputStream( in );
    secondaryTimeIp = BIpAddress.fromInputStream( in );
    configServerPort = in.readUnsigned16();
    primaryTimePort = in.readUnsigned16();
    secondaryTimePort = in.readUnsigned16();
    // Pad, matching the zero written after the three server ports.
    in.readUnsigned16();
    mcIps   = new BIpAddress[mcAddressCnt];
    mcPorts   = new int[mcAddressCnt];
    // Each entry is an address, a 16-bit port and a 16-bit pad; a count of 0 leaves empty arrays
    // rather than null.
    for ( int i = 0; i < mcAddressCnt; ++i )
    {
      mcIps[i] = BIpAddress.fromInputStream( in );
      mcPorts[i] = in.readUnsigned16();
      in.readUnsigned16(); // pad 
    }
    id = in.readByteArray( uniqueIds );
    // The length byte counts the end-of-string character that toOutputStream adds.
    int nameLen = in.readUnsigned8();
    name = in.readCharArray( nameLen );
  }

  public void toOutputStream( LonOutputStream out )
  {
    // mcIps, mcPorts, id and name have no defaults, so all four must be set before writing, and
    // mcPorts needs at least as many elements as mcIps.
    int mcAddressCnt = mcIps.length;
    dateTime.toOutputStream( out );
    out.writeUnsigned8( ipFlags.getOrdinal() );
    out.writeUnsigned8( routerType.getOrdinal() );
    out.writeUnsigned8( cnFlags.getOrdinal() );
    out.writeUnsigned8( nodeType.getOrdinal() );
    // The count goes out in a single byte.
    out.writeUnsigned8( mcAddressCnt );
    out.writeUnsigned8( 0 ); // pad
    out.writeUnsigned16( channelTimeout );
    // Sent as the unique-id count that fromInputStream uses to size id.
    out.writeUnsigned16( id.length );
    out.writeUnsigned16( ucIpPort );
    ucIpAdr.toOutputStream( out ); 
    chanMembershipDt.toOutputStream( out );
    sendlistDt.toOutputStream( out );
    configServerIp.toOutputStream( out );
    primaryTimeIp.toOutputStream( out );
    secondaryTimeIp.toOutputStream( out );
    out.writeUnsigned16( configServerPort );
    out.writeUnsigned16( primaryTimePort );
    out.writeUnsigned16( secondaryTimePort );
    out.writeUnsigned16( 0 ); // pad
    
    for ( int i = 0; i < mcAddressCnt; ++i )
    {
      mcIps[i].toOutputStream( out );
      out.writeUnsigned16( mcPorts[i] );
      out.writeUnsigned16( 0 );     // pad
    }
    out.writeByteArray( id );
    // For a name "abc" the length byte is 4.
    int nameLen = name.length() + 1;  // add 1 for end of string
    out.writeUnsigned8( nameLen ); 
    out.writeCharArray( name, nameLen );
  }

   /**
    * These defaults are constants reached through LonIpMessage's interfaces.
    */
   public BIpLonIpFlagsEnum ipFlags = NIAGARA_IP_FLAG;
   public BIpLonRouterTypeEnum routerType = NIAGARA_ROUTER_TYPE;
   public BIpLonCnFlagsEnum cnFlags = NIAGARA_FLAG;
   public BIpLonNodeTypeEnum nodeType = NIAGARA_NODE_TYPE;

  public BDateTime dateTime = BDateTime.DEFAULT;
  public int channelTimeout = 0;

  public int ucIpPort;
  public BIpAddress ucIpAdr = BIpAddress.DEFAULT;
  public BDateTime chanMembershipDt = BDateTime.DEFAULT;
  public BDateTime sendlistDt = BDateTime.DEFAULT;
  
  public BIpAddress configServerIp = BIpAddress.DEFAULT;
  public BIpAddress primaryTimeIp = BIpAddress.DEFAULT;
  public BIpAddress secondaryTimeIp = BIpAddress.DEFAULT;
  public int configServerPort;
  public int primaryTimePort = 0;
  public int secondaryTimePort = 0;
 
  /** multicast ips */
  public BIpAddress[] mcIps;
  /**
   * Parallel to mcIps: mcPorts[i] is the port for mcIps[i].
   */
  public int[] mcPorts;
  
  
  public byte[] id;
  /** null terminated string */
  public String name;
  
  
  
  
}
