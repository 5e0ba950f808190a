package com.tridium.nSnmp.messages;

import com.tridium.nSnmp.snmptypes.ASNInput;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;
import com.tridium.ndriver.comm.IMessageFactory;
import com.tridium.ndriver.comm.LinkMessage;
import com.tridium.ndriver.comm.NMessage;
import com.tridium.ndriver.datatypes.BIpAddress;

/**
 * SnmpMessageFactory
 */
public class SnmpMessageFactory
  implements IMessageFactory
{
  public NMessage makeMessage(LinkMessage lm)
    throws Exception
  {
    SnmpPDU pdu = null;
    // The first steps read the fields in wire order: sequence length, then version, then the rest
    // of the PDU from the same stream.
    ASNInput in = new ASNInput(lm.getByteArray());
    
    // skip past the sequence length
    in.getSequenceLength();
    // see if version flag is 3
    int version = in.getInt();
    // version 3 messages get their own type, all others are plain PDUs
    if (version != 3)
    {
      // Any version value other than 3 is parsed as a plain PDU, including values no SNMP version
      // uses.
      pdu = new SnmpPDU(version);
    }
    else
    {
      pdu = new SnmpV3Message(version);
    }
      
    pdu.fromInputStream(in);
    // Assumes the link address is an IP address; any other address type throws ClassCastException.
    pdu.setSourceIp(((BIpAddress)lm.address).getInetAddress());
    pdu.setRemotePort(((BIpAddress)lm.address).getPort());
    
    return pdu;
  }

}
