/*
 * Reads one PUP frame per receive call from the connection's input stream, byte by byte, through a
 * two-state machine. IDLE discards bytes until the start byte 2, then READ_DATA buffers bytes
 * until the declared length is reached. The length comes from the short length byte or, when that
 * byte is 0, from a two-byte extended length. Out-of-range lengths drop the frame and return to
 * IDLE to look for the next start byte. The completed bytes, start byte included, become a
 * PupReceivedMessage.
 */
package com.tridium.aapup.comm;

import com.tridium.aapup.AaPupConst;
import com.tridium.aapup.messages.PupReceivedMessage;
import com.tridium.basicdriver.comm.CommReceiver;
import com.tridium.basicdriver.message.ReceivedMessage;

import javax.baja.nre.util.ByteBuffer;

/**
 * This class uses a state machine to read incoming data from a Pup
 * network connection. 
 * 
 */
public class PupCommReceiver extends CommReceiver implements AaPupConst
{
////////////////////////////////////////////////////////////////////////////////////
// Constants and Static Variables
////////////////////////////////////////////////////////////////////////////////////  
  
  protected static final int IDLE = 1;
  protected static final int READ_DATA = 2;
  
////////////////////////////////////////////////////////////////////////////////////
// Instance Variables
////////////////////////////////////////////////////////////////////////////////////
  private ByteBuffer rcv = new ByteBuffer();
  private int state;
  private int b;
  /**
   * Expected count of bytes after the start byte; it stays -1 until the length byte arrives, so
   * the cnt == len check cannot fire early.
   */
  private int len;
  private int extLen;
  /**
   * Bytes buffered since the start byte, not counting it.
   */
  private int cnt;
  private int invalidMessageCount = 0;

////////////////////////////////////////////////////////////////////////////////////
// Operation
////////////////////////////////////////////////////////////////////////////////////
  
  protected ReceivedMessage receive() throws Exception
  {
    boolean done = false;
    rcv.reset();
    state = IDLE;
    while (!done)
    {     
      int charIn = getInputStream().read();
      // End of stream is skipped and the read is retried, so the method returns only once a
      // complete frame has been assembled.
      if (charIn == -1)
      {
        continue;
      }

      b = (charIn & 255);
      switch (state)
      {
        case IDLE:
        {
          if (b == 2)  // start of message
          {
            // A start byte seen in IDLE discards whatever was buffered, including the remains of a
            // rejected frame.
            rcv.reset();
            rcv.write(b);
            cnt = 0;
            len = -1 ;
            state = READ_DATA;
          }
          break;
        }
        case READ_DATA:
        {
          {
            rcv.write(b);
            cnt++;
            // third byte holds the short packet length; 0 means an extended length follows
            if (cnt == 3) 
            {            
              len = b;
              // Lengths 1 to 4 are rejected, 0 selects the extended length, and 5 to 255 are used
              // as they are. For example, a length byte of 10 completes the frame at cnt 10,
              // giving 11 buffered bytes.
              if (len > 255 || ((len > 0) & (len < 5)))
              {
                invalidMessage();
                // The break leaves the switch, so the length check is skipped and the next byte is
                // read in IDLE.
                break;
              }
            }
            // extended length is sent low byte first in bytes 5 and 6
            if (cnt == 5 && len == 0) extLen = b;
            if (cnt == 6 && len == 0)
            {
              // Example: bytes 0x10 then 0x01 give extLen 0x0110 = 272; only values from 7 to 528
              // are accepted.
              extLen = (b << 8) | extLen;
              if (extLen < 7 || extLen > 528)
              { 
                invalidMessage();
                break;
              }
              len = extLen;
            }
            if (cnt == len)
            {
              done = true;
              break;
            }
          }
          break;
        }
        default:
        {
          throw new IllegalStateException("Unknown state in AaPup Receive Driver!!!");
        }
      }
    }

    return new PupReceivedMessage(rcv.toByteArray());
  }
  
  private void invalidMessage()
  {
    invalidMessageCount++;
    state = IDLE;
  }
}
