package com.tridium.lonIp.messages;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * Holds the raw payload of a message type that
 * is not otherwise handled.
 */
public class Unknown
  extends LonIpMessage
{

  public void fromInputStream( LonInputStream in )
    throws LonException
  {
    // The payload size is taken as the packet length minus 20 header bytes. It is clamped to 0 and
    // to what remains in the stream, so a bad length cannot over-read.
    int len = packetLength - 20;
    if ( len < 0 ) len = 0;
    if ( len > in.available() ) len = in.available();
    msg = in.readByteArray( len );
  }
    
  /**
   * Writes back exactly the bytes captured, so msg must be set first.
   */
  public void toOutputStream( LonOutputStream out )
  {
    out.writeByteArray( msg );
  }
  
  public byte[] msg;
  
}
