package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.datatypes.BTimeStamp;
import com.tridium.lonIp.link.LonIpAddress;
import com.tridium.lonworks.loncomm.LinkedQueue;
import com.tridium.lonworks.util.LonByteArrayUtil;

import java.net.InetAddress;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * base class for all other classes of messages that can be sent
 * or received in the LonIP protocol
 */
abstract public class LonIpMessage 
    implements 
      LonIp, 
      LinkedQueue.Linkable
{
  /////////////////////////////////////////////////////////////////
  // Static
  /////////////////////////////////////////////////////////////////

  static public LonIpMessage make( byte [] data )
    throws LonException {

  // get packet type and dispatch
  LonIpMessage ipMsg = null;
  // Offset 3 is the packet type, after the 2-byte length and the 1-byte version. Java bytes are
  // signed, so a type above 127 arrives negative and falls to Unknown.
  switch (data[3]) {
    case 1: ipMsg = new DataMessage(); break;
    case 3: ipMsg = new DeviceRegistration(); break;
    case 113: ipMsg = new DeviceRegistration(); break;
    case 4: ipMsg = new ChannelMembership(); break;
    case 6: ipMsg = new SendList(); break;
    case 7: ipMsg = new Acknowledge(); break;
    case 8: ipMsg = new ChannelRouting(); break;
    case 96: ipMsg = new RequestMessage(); break;
    case 99: ipMsg = new RequestMessage(); break;
    case 100: ipMsg = new RequestMessage(); break;
    case 102: ipMsg = new RequestMessage(); break;
    case 104: ipMsg = new RequestMessage(); break;
    case 112: ipMsg = new StatisticsResp(); break;
    // Unrecognised types keep their raw payload, so they can still be decoded and passed on.
    default: ipMsg = new Unknown();
  }
  if (ipMsg != null) {
    ipMsg.fromNetworkBytes( data );
  }

  return ipMsg;
}
  
///////////////////////////////////////////////////////////////////////////
// Abstract methods
///////////////////////////////////////////////////////////////////////////

  /** read the message */
  public abstract void fromInputStream( LonInputStream in )
    throws LonException;
    
  /** write the payload */
  public abstract void toOutputStream( LonOutputStream out );
  
///////////////////////////////////////////////////////////////////////////
// Functions to map to bytes
///////////////////////////////////////////////////////////////////////////
    
  public boolean isDataMessage() { return false; }
    /**
     * Header layout: length(2) version(1) type(1) extHdrSize(1) flags(1) vendor(2) session(4)
     * sequence(4), then the timestamp and the optional NAT block, then the payload.
     */
    public byte[] toNetworkBytes()
  {
    // create an output stream to accumulate the bytes
    // for the message
    LonOutputStream out = new LonOutputStream();

    // Zeroed now and patched once the total size is known.
    out.writeUnsigned16( 0 ); // place holder for length
    out.writeUnsigned8( version );
    out.writeUnsigned8( packetType );
    // The size is counted in 4-byte groups. 3 groups hold ipAdr(4) + natAdr(4) + port(2) + pad(2)
    // = 12 bytes.
    out.writeUnsigned8( hasExtendedNat ? 3 : 00 ); // write extended header size options are 0 or 3
    out.writeUnsigned8( protocolFlags );
    out.writeUnsigned16( vendorCode );
    out.writeByteArray( sessionId, 4 );
    out.writeSigned32( sequenceNumber );
    
    timeStamp.toOutputStream( out );
    
    if(hasExtendedNat)
    {
        ipAdr.toOutputStream( out );
        natAdr.toOutputStream( out );
        out.writeUnsigned16( ipPort );
        out.writeUnsigned16( 0 );
    }
    
    // now write the payload of the message
    toOutputStream( out );
    
    // now compute length
    byte[] b = out.toByteArray();
    // The length covers the whole packet, header included, big-endian. For example, 300 becomes
    // 0x01 0x2C.
    int len = b.length ;
    b[0] = (byte)( len >> 8 & 0xff );
    b[1] = (byte)( len & 0xff );
    
    return b;
  }
  
  /**
   * initialize this message from the packet, then read the payload
   */
  public final void fromNetworkBytes( byte[] data )
    throws LonException
  {
    int i;
    LonInputStream in = new LonInputStream( data );
    packetLength = in.readUnsigned16();
    version = in.readUnsigned8();
    packetType = in.readUnsigned8();
    extendedHdrSize = in.readUnsigned8();
    protocolFlags = in.readUnsigned8();
    vendorCode = in.readUnsigned16();
    sessionId =  in.readByteArray( 4 );
    sequenceNumber = in.readSigned32();
    timeStamp = BTimeStamp.fromInputStream( in );
    // Only a size of exactly 3 is parsed as the NAT block. Any other nonzero size is skipped as
    // that many 4-byte groups.
    if(extendedHdrSize == (byte)3)
    {
      hasExtendedNat = true;
      ipAdr = BIpAddress.fromInputStream( in );
      natAdr = BIpAddress.fromInputStream( in );
      ipPort = in.readUnsigned16();
      in.readUnsigned16();
    }
    else if(extendedHdrSize > 0)   // not currently supported
    {
      // just read up the number of 4 byte groups but do nothing with them
      for(i=0; i<extendedHdrSize; i++)
        System.out.println("**** extended header " + LonByteArrayUtil.toString(in.readByteArray(4)));
    }
    // The payload is read from the current position. A subclass reading too little or too much
    // shifts nothing else, because each packet is its own array.
    fromInputStream( in );
    return;
  }
  
  /**
   * Indicate to take this address when sending the
   * message object.  Mostly used by registrations to add
   * a real nat address to their packet.
   */
  public void addExtendedNat( BIpLonNetworkConfig netCfg, boolean forCfgSvr )
  {
    // Only marks the header for sending. toNetworkBytes writes the NAT block whenever
    // hasExtendedNat is set.
    hasExtendedNat = true;
    ipAdr = netCfg.getMyIpAddress();
    natAdr = netCfg.getNatIpAddress();
    // The config server is given its own port. Other receivers are given the normal receive port.
    ipPort = ( forCfgSvr ) ? netCfg.getConfigServerPort() : netCfg.getRcvPort();
    return;
  }

///////////////////////////////////////////////////////////////////////////
// retry 
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Waits up to the repeat time and counts down the remaining retries.
   */
  public synchronized boolean retry()
  {
    if ( retries <= 0 ) return false;
    try
    {
      wait( repeatTime );
    }
    catch ( InterruptedException ie )
    {
      Thread.currentThread().interrupt();
      return false;
    }
    catch ( Exception ex ) {}
    // After responseReceived sets retries to 0, this decrement gives -1, so the waiting caller
    // sees false and stops retrying.
    retries--;
    return ( retries >= 0 );
  }

  /**
   * Notify our self that the wait has completed.
   */
  public synchronized void responseReceived()
  {
    retries = 0;
    notify();
  }

  public int retries = 0;
  public int repeatTime = 0;
  
///////////////////////////////////////////////////////////////////////////
// header fields
///////////////////////////////////////////////////////////////////////////
  
  public int packetLength;			// 2 bytes
  public int version = 1;			// 1 byte 
  public int packetType;           // 1 byte - defined by inheriting  class.
  public int extendedHdrSize = 0;	// 1 byte - this 'could' define extended header
  public int protocolFlags = 0;	      	// 1 byte
  public int vendorCode = 0;		// 2 bytes
  /**
   * The shared default array is replaced, not written into, when a packet is decoded.
   */
  public byte[] sessionId = DEFAULT_SESSION_ID;
  public int sequenceNumber;
  public BTimeStamp timeStamp = BTimeStamp.DEFAULT;
 
  public boolean hasExtendedNat = false;  // true if we add in the extended NAT capability
  public BIpAddress ipAdr = null;
  public BIpAddress natAdr = null;
  public int ipPort;
  
  /** default value */
  private static final byte[] DEFAULT_SESSION_ID = {
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00  };   
  
  public LonIpAddress sendList = null;
  
  public InetAddress getSrcAddress() { return srcAddress; }
  public void setSrcAddress( InetAddress adr ) { srcAddress = adr; }
  public int getSrcPort() { return srcPort; }
  public void setSrcPort( int prt ) { srcPort = prt; }
  private InetAddress srcAddress = null;
  private int srcPort;
  
  public LinkedQueue.Linkable getNext() { return next; }
    public void setNext( LinkedQueue.Linkable nxt ) { next = nxt; }
    public LinkedQueue.Linkable next = null;
}
