/*
 * Turns a received link-layer packet into an AceMessage by peeking at its type byte. The error bit
 * takes priority over the response bit. Otherwise responses are chosen by the low six bits, and
 * unsolicited messages are picked from a short list. The chosen object then parses the whole
 * packet, header included, and takes the sender's address.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.comm.IMessageFactory;
import com.tridium.ndriver.comm.LinkMessage;
import com.tridium.ndriver.comm.NMessage;
import com.tridium.ndriver.datatypes.BAddress;
import com.tridium.ndriver.io.TypedInputStream;

public class AceMessageFactory
  implements IMessageFactory, AceConst
{
  public NMessage makeMessage(LinkMessage lm)
    throws Exception
  {
    TypedInputStream tin = new TypedInputStream(lm.getByteArray());
    tin.readUnsigned8(); // version
    int type = tin.readUnsigned8();
    // Rewinds so that the chosen message's fromInputStream reads the version, type and tag itself.
    tin.reset();
    AceMessage msg = null;


    // For example, 0xC1 has both bits set and becomes an AceError, not a read response.
    if ((type & 0x40) > 0) // priority to error bit
    {
      msg = new AceError(type);
    }
    else if ((type & 0x80) > 0)
    {
      // low six bits hold the message type
      switch (type & 0x3F)
      {
        case 1:                                       // read
          msg = new AceReadResponse();
          break;
        case 2:                                       // write
        case 3:
        case 7:                                       // invoke
        case 9:                                       // link request
          msg = new AceAck();
          break;
        case 5:                                       // file transfer init
          msg = new AceFileTransferInitResp();
          break;
        case 6:                                       // file write
          msg = new AceFileWriteResp();
          break;
        case 8:
          msg = new AceComponentReqResp();
          break;
        case 10:                                      // file read
          msg = new AceFileReadResp();
          break;
        case 11:
          msg = new AceComponentQueryResp();
          break;
      }
    }
    else
    {
      switch (type & 0x3F)
      {
        case 4:                                       // cov
          msg = new AceCov();
          break;
        case 63:                                      // debug
          msg = new AceDebug();
          break;
      }
    }

    if (msg == null)
    {
      // An unknown type, such as 0x8C, is printed in hex and yields null instead of an exception.
      System.out.println("Unsupported incoming message type " + Integer.toString(type, 16));
      return null;
    } else if (msg != null)
    {
      msg.fromInputStream(tin);
      msg.setAddress((BAddress) lm.address);
    }

    return msg;
  }
}
