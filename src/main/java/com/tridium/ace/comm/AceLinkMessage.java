package com.tridium.ace.comm;

import com.tridium.ndriver.comm.LinkMessage;
import com.tridium.ndriver.comm.NMessage;
import com.tridium.ndriver.io.TypedOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BajaRuntimeException;

/**
 * AceLinkMessage turns a stream of bytes into an ace message.
 *
 */
public class AceLinkMessage extends LinkMessage
{

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public AceLinkMessage(int maxLen)
  {
    super(maxLen);
  }

  ////////////////////////////////////////////////////////////////
  // Overrides
  ////////////////////////////////////////////////////////////////

  /**
   * Receive a full message from the network layer for the
   * implementing protocol.
   * Return true if a complete message received, false otherwise.
   */
  public boolean receive(InputStream in)
    throws Exception
  {
    // Frame layout: BEGIN_CHAR, escaped payload with two checksum bytes, END_CHAR.
    OutputStream out = getOutputStream();
    boolean done = false;
    int count = 0;

    // wait for begin char
    boolean started = false;
    while( !done )
    {
      int    byteVal = in.read();
      // End of stream before END_CHAR yields an incomplete message.
      if ( byteVal < 0 ) return false;
      char ch = (char)byteVal;
      if (ch == BEGIN_CHAR)
      {
        // A second BEGIN_CHAR inside a frame drops the frame rather than restarting it.
        if (started) return false; // we already got a begin char
        started = true;
        continue;
      }

      // Bytes before the first BEGIN_CHAR are skipped.
      if (!started) continue;
      if (ch ==  END_CHAR) done = true;

      if ( done) break;

      if( ch ==  ESCAPE_CHAR )
      {
        // An escape is followed by exactly one code byte; any other value, including end of
        // stream, drops the frame.
        switch( in.read())
        {
          case ESCAPED_BEGIN_CHAR:
            ch =  BEGIN_CHAR;
            break;
          case ESCAPED_END_CHAR:
            ch =  END_CHAR;
            break;
          case ESCAPED_ESCAPE_CHAR:
            ch =  ESCAPE_CHAR;
            break;
          default:
            return false;
        }
      }
      out.write(ch);
      // Caps the decoded bytes at 4096, matching the size given to the message factory.
      if(++count >= 4096) return false;
    }
    // The last two decoded bytes are the checksum; they stay in the buffer but are left out of the
    // length.
    if (count < 2) return false;
    setLength(getLength() - 2); // don't include crc in length
    return true;
  }

  /**
   * Set the contents of the message.
   * If true is returned, sending the message should be skipped.
   */
  public boolean setMessage(NMessage msg)
    throws Exception
  {

    // room for the message plus 2 crc bytes
    byte[] msgBytes = new byte[4096 + 2];
    TypedOutputStream msgStream = new TypedOutputStream(msgBytes);
    msg.toOutputStream(msgStream);

    int appMsgLen = msgStream.size();

    // add 2 bytes of crc
    int crc = calcCrc(msgBytes, appMsgLen);
    // Checksum stored high byte first, then low byte.
    msgBytes[appMsgLen++] = (byte)((crc >> 8) & 0xFF);
    msgBytes[appMsgLen++] = (byte)(crc & 0xFF);

    OutputStream out        = getOutputStream();
    out.write(BEGIN_CHAR);
    for (int i = 0; i < appMsgLen; i++)
    {
      // Escaping happens after the checksum is added, so checksum bytes equal to a framing value
      // are escaped too; a byte read as negative never matches one of these cases.
      switch( msgBytes[i])
      {
        case ESCAPE_CHAR:
          out.write(ESCAPE_CHAR);
          out.write(ESCAPED_ESCAPE_CHAR);
          break;
        case BEGIN_CHAR:
          out.write(ESCAPE_CHAR);
          out.write(ESCAPED_BEGIN_CHAR);
          break;
        case END_CHAR:
          out.write(ESCAPE_CHAR);
          out.write(ESCAPED_END_CHAR);
          break;
        default:
          out.write(msgBytes[i]);
          break;
      }
    }
    out.write(END_CHAR);


    address = msg.getAddress();
    if (address == null) { throw new BajaRuntimeException("No address set"); }

    // False means the framed message should be sent.
    return false;
  }

  /**
   * Checksum is the plain sum of the signed bytes, so only its lowest 16 bits are sent; e.g. bytes
   * 0x01 and 0xFF give 1 + (-1) = 0.
   */
  int calcCrc( byte[] bytes, int len)
  {
    int crc = 0;
    for (int i = 0; i < len; i++) crc += bytes[i];

    return crc;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  final private static int BEGIN_CHAR         = 127;
  final private static int END_CHAR           = 126;    // '~'
  final private static int ESCAPE_CHAR        = 46;     // '.'
  final private static int ESCAPED_BEGIN_CHAR = 128;    // 0200
  final private static int ESCAPED_END_CHAR   = 129;    // 0201
  final private static int ESCAPED_ESCAPE_CHAR= 209;    // 0321

}
