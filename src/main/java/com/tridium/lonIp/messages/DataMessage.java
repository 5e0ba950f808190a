/*
 * Decodes and encodes a LonIP data packet that carries a LonTalk message inside an NAppBuffer.
 * fromInputStream parses the header bits, source and destination addresses, domain id and pdu
 * header into a new buffer, and keeps the destination fields that isMyMessage later compares
 * against a device. toOutputStream does the reverse for the buffer and network given to the
 * two-argument constructor, ending with a zero checksum word that toNetworkBytes replaces with a
 * CRC over the preceding bytes. isMyMessage reads fields set only by fromInputStream, so it must
 * run after a read.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonworks.enums.BLonCompletionCode;
import com.tridium.lonworks.loncomm.NAppBuffer;

import javax.baja.lonworks.BLonDevice;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonException;
import javax.baja.lonworks.datatypes.BAddressEntry;
import javax.baja.lonworks.datatypes.BDeviceData;
import javax.baja.lonworks.datatypes.BDomainId;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.lonworks.datatypes.LonAddress;
import javax.baja.lonworks.enums.BLonServiceType;
import javax.baja.lonworks.io.AppBuffer;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * Data packet (type 1): carries a LonTalk message (header, addresses, domain id,
 * pdu and application data) followed by a 16 bit checksum.
 */
public class DataMessage
extends LonIpMessage
{
  /**
   * Used before fromInputStream, which creates appBuf; lon stays null here, so toOutputStream
   * needs the other constructor.
   */
  public DataMessage()
{
}
  /**
   * Constructor.
   * @param msg  NAppBuffer
   * @param lon  BLonNetwork
   */
  public DataMessage(NAppBuffer msg, BLonNetwork lon)
{
  packetType = 0x01;
  this.lon = lon;
  appBuf = msg;
}
  /**
   * Get the app buffer.
   * @return AppBuffer
   */
  public AppBuffer getAppBuffer()
{
  return appBuf;
}
  /**
 * Always true for a data message.
 * @return boolean
 */
  public boolean isDataMessage()
{
  return true;
}
  /**
   * Destination fields filled by fromInputStream and matched by isMyMessage; destAddr is instead
   * set by getAddressFormat while writing.
   */
  int adrFmt;
  int destSubnetGroup;
  int destNode;
  BNeuronId destNid;
  LonAddress destAddr;
/**
 * From InputStream
 * @param in LonInputStream
 */
public void fromInputStream(LonInputStream in)
throws LonException
{
  appBuf = NAppBuffer.makeAppBuffer();
  appBuf.setCommand(16);
  // The byte offsets passed to readBit count from this mark, so byte 0 here is the first header
  // byte.
  in.setBitFieldMark();
    appBuf.setPriority(in.readBooleanBit(0,7,1));
    if (in.readBit(1,6,2) != VERSION)
      throw new RuntimeException("Invalid version in DataMessage");
    int pduFmt = in.readBit(1,4,2);
    adrFmt = in.readBit(1,2,2);
    // Maps the 2 bit length code to a byte count, e.g. code 2 gives 3 domain id bytes read below.
    int domLen = new int[] {0, 1, 3, 6}[in.readBit(1,0,2)];
  
    int srcSubnet = in.readUnsigned8();
    // Selector bit; for a subnet/node destination a clear bit means two extra bytes follow, which
    // are skipped.
    boolean selBit = in.readBooleanBit(3,7,1);
    BSubnetNode srcSn = BSubnetNode.make(srcSubnet, in.readBit(3,0,7));
    appBuf.setSourceAddress(srcSn);
    destSubnetGroup = in.readUnsigned8();
    // Records the address format in byte 5 of the buffer's read array.
    appBuf.getReadBuffer()[5] = (byte)adrFmt;
  switch(adrFmt)
  {
    case BROADCAST:
      break;
    case GROUP:
      break;
    case SUBNET_NODE:
      destNode = in.readBit(5,0,7);
      if (!selBit)   // No unique id
        in.readByteArray(2);
      break;
    case NEURON_ID:
      destNid = BNeuronId.make(in.readByteArray(6));
      break;
      }
    // Reads the domain id only to advance the stream; the value is not kept.
    BDomainId.make(domLen, in.readByteArray(domLen)); 
    // Re-marks so the pdu header byte is offset 0: type in bits 4 to 6, tag in bits 0 to 3.
    in.setBitFieldMark();
  switch(pduFmt)
  {
    case TPDU:
    {
      int tpduType = in.readBit(0,4,3);
      appBuf.setTag(in.readBit(0,0,4));
      appBuf.setExplicitAddress(true);
      switch(tpduType)
      {
        case TPDU_ACKD:
          appBuf.setServiceType(BLonServiceType.acked, true);
          break;
        case TPDU_UN_ACKD_RPT:
          appBuf.setServiceType(BLonServiceType.unackedRpt, true);
          break;
        // An acknowledgement, like an SPDU response, goes to queue 6 with a success completion
        // code.
        case TPDU_ACK:
          appBuf.setQueue(6);
          appBuf.setComplCode(BLonCompletionCode.succeeds);
          break;
        case TPDU_REMINDER:
        case TPDU_REM_MSG:
          throw new RuntimeException("TPDU not implemented");
      }
    }
      break;
    case SPDU:
      int spduType = in.readBit(0,4,3);
      appBuf.setTag(in.readBit(0,0,4));
      appBuf.setExplicitAddress(true);
      switch(spduType)
      {
        case SPDU_REQUEST:
          appBuf.setServiceType(BLonServiceType.request, true);
          break;
        case SPDU_RESPONSE:
          appBuf.setQueue(6);
          appBuf.setResp(true);
          appBuf.setComplCode(BLonCompletionCode.succeeds);
          break;
        case SPDU_REMINDER:
        case SPDU_REM_MSG:
          throw new RuntimeException("SPDU_REMINDER not implemented");
      }
      break;
    // Only logged; the bytes that follow are still read as message data below.
    case AuthPDU:
      System.out.println("Authenticated pdu - not implemented.");
      break;
    case APDU:
      appBuf.setServiceType(BLonServiceType.unacked, true);
      break;
    default:
      break;
  }  
  // Message bytes stop before the 2 byte checksum, e.g. packetLength 40 at position 20 reads 18
  // bytes.
  int msgLen = packetLength - in.position() - 2;     // -2 for the checksum in the packet
    appBuf.readMessage(in, msgLen );
} // End of fromInputStream()
/**
 * Return true if this message is for the device
 * @param dev BLonDevice
 * @return boolean
 */
public boolean isMyMessage(BLonDevice dev)
{
  BDeviceData dd = dev.getDeviceData();
  BSubnetNode sn = dd.getSubnetNodeId();
	switch(adrFmt)
	{
		// A destination subnet of 0 matches any device; otherwise the subnet must equal the
		// device's.
		case BROADCAST:   // Assumes domain has already been checked
			return ((destSubnetGroup == 0) || (sn.getSubnetId() == destSubnetGroup));
		case GROUP:
    {
      // Matches when any group entry in the device's address table has the destination group
      // number.
      BAddressEntry a[] = dd.getAddressTable().getAddresses();
      for (int i = 0; i<a.length; i++)
      {
        if (a[i].isGroupAddress())
        {
          if (a[i].getGroupOrSubnet() == destSubnetGroup)
            return true;
        }
      }
			return false;
    }
		case SUBNET_NODE:
			return (destSubnetGroup == sn.getSubnetId()) && (destNode == sn.getNodeId());
		case NEURON_ID:
			return destNid.equals(dd.getNeuronId());
	}
  // Reached for an address format none of the cases cover.
  return false;
}   // End of isMyMessage
/**
 * Write out message 
 * @param out LonOutputStream
 */
public void toOutputStream(LonOutputStream out)
{
  out.setBitFieldMark();
    // First byte: priority in bit 7, reserved bit 6, and getDeltaBl's value in the low six bits.
    out.writeBooleanBit(appBuf.isPriority(), 0,7,1);
    out.writeBooleanBit(false, 0,6,1);  		// Bit 6 on first byte is reserved.
    out.writeBit(getDeltaBl(), 0,0,6);
  out.writeBit(0,1,6,2);          // version
  int pduFmt = 0;
  int pduType = 0;
  BLonServiceType type = appBuf.getServiceType();
  // A response is checked first, so it is sent as an SPDU response whatever its service type.
  if (appBuf.isResp())
  {
    pduFmt = SPDU;
    pduType = SPDU_RESPONSE;
  }
  else if (type == BLonServiceType.acked)
  {
    pduFmt = TPDU;
    pduType = TPDU_ACKD;
  }
  else if (type == BLonServiceType.unackedRpt)
  {
    pduFmt = TPDU;
    pduType = TPDU_UN_ACKD_RPT;
  }
  else if (type == BLonServiceType.request)
  {
    pduFmt = SPDU;
    pduType = SPDU_REQUEST;
  }
  else if (type == BLonServiceType.unacked)
    pduFmt = APDU;
  else
    throw new RuntimeException("Unknown format type");

  out.writeBit(pduFmt ,1,4,2);          // pduFmt
    int addrFmt = getAddressFormat();
    BDomainId domId = lon.getLonNetmgmt().getDomainId();
    out.writeBit(addrFmt&3,1,2,2);   			// What type of address follows
    // Encodes the domain length as its 2 bit code: 6 gives 3, 3 gives 2, 1 and 0 are written as
    // they are.
    out.writeBit(domId.getLength() == 6 ? 3 : (domId.getLength() == 3 ? 2 : domId.getLength()),1,0,2);
    // Now write the src address
    BSubnetNode srcAdr = lon.getLocalLonDevice().getSubnetNodeAddress();
    // Each written case puts the source subnet, a set selector bit and the source node before the
    // destination.
    switch(addrFmt)
    {
      case NEURON_ID:
        {
          BNeuronId destAdrNid = (BNeuronId) destAddr;
          out.writeUnsigned8(srcAdr.getSubnetId());
          out.writeBit(1,3,7,1);	   //SelBit (Selector bit)
          out.writeBit(srcAdr.getNodeId(),3,0,7);
          out.writeUnsigned8(0);   // destination subnet
          out.writeByteArray(destAdrNid.getByteArray(), 6);
        }
        break;
      case BROADCAST:
        out.writeUnsigned8(srcAdr.getSubnetId());
        out.writeBit(1,3,7,1);	   //SelBit (Selector bit)
        out.writeBit(srcAdr.getNodeId(),3,0,7);
        out.writeUnsigned8(0);   // destination subnet
        break;
      case SUBNET_NODE:
          BSubnetNode destAdrSn = (BSubnetNode) destAddr;
          out.writeUnsigned8(srcAdr.getSubnetId());
          out.writeBit(1,3,7,1);	   //SelBit (Selector bit)
          out.writeBit(srcAdr.getNodeId(),3,0,7);
          out.writeUnsigned8(destAdrSn.getSubnetId());
          out.writeBit(1,5,7,1);	   //SelBit (Selector bit)
          out.writeBit(destAdrSn.getNodeId(),5,0,7);
              break;         
        case GROUP: 
        	break;
    } 
    // An empty domain id writes no bytes, matching length code 0.
    if (domId.getLength() > 0)   
    	out.writeByteArray(domId.getDomainId());  
  // Re-marks for the pdu header; only TPDU and SPDU get a header byte with authenticate flag, type
  // and tag, an APDU has none.
  out.setBitFieldMark();
  switch(pduFmt)
  {
  	case 0:   // TPdu
  	case 1:		// SPDU
      out.writeBooleanBit(appBuf.isAuthenticate(),0,7,1);
  		out.writeBit(pduType,0,4,3);
      out.writeBit(appBuf.getTag(),0,0,4);  
  		break;
  }
  appBuf.writeMessage(out);  
  // Zero checksum word, later overwritten by toNetworkBytes.
  out.writeUnsigned16(0);           // 0x0000 - Checksum   
}
/**
	 * Return the appBuf as a byte array.  Replaces the checksum word
	 * @return byte[]
	 */
public byte[] toNetworkBytes()
{
	// The CRC covers every byte but the last two and is stored high byte first, e.g. 0x1234 gives
	// 0x12 then 0x34.
	byte[] a = super.toNetworkBytes();
	int cs = calculateChecksum(a, a.length-2);
	a[a.length-2] = (byte)((cs>>8)&0xff);
	a[a.length-1] = (byte) (cs&0xff);
	return a;
}
/**
 * Value written to the 6 bit field of the first header byte; always 1.
 */
private int getDeltaBl()
{
	return 1;
}
/**
 * calculate the checksum of the passed byte array, up to len bytes  
 * @param a = byteArray
 * @param len
 */
private static int calculateChecksum(byte[] a, int len)
{
	// Bitwise CRC-16 with polynomial 0x1021, start value 0xffff, most significant bit first: each
	// data bit shifts the register left and XORs the polynomial when the old top bit differs from
	// the data bit; the result is inverted.
	int poly  = 0x1021;  // 0001 0000 0010 0001  (0, 5, 12)  
	int crc   = 0xffff;      //  16bit crc register   
	for (int i = 0; i< len; i++)
	{
		int b = a[i]&0xff;
		for(int j=0; j<8; j++) 
		{
			boolean crcBit = (crc&0x8000)>0;
			boolean dataBit = (b&0x80)>0;
			crc = (crc<<1) & 0xffff;
			if (crcBit != dataBit)
				crc = (crc^poly)&0xffff;		
			b = (b<<1)&0xff;
		}
	}
	crc ^= 0xffff;
	return crc; 
}
private int getAddressFormat()
{
	// Stores the destination so toOutputStream can cast it by format; address types other than 1,
	// 2 and 3 throw, local device 127 included.
	destAddr = appBuf.getDestAddress();
	byte addressType = (byte)destAddr.getAddressType();
	switch(addressType)
	{
		case 1:     // subnet/node address
			return SUBNET_NODE;
		case 2:     // neuron id address
			return NEURON_ID;
		case 3:     // broadcast address
			return BROADCAST;
		case 127:   // local device
			throw new RuntimeException("Attempt to communicate with local device. " + appBuf);
		default:
			throw new RuntimeException("Invalid address type in app buffer. " + appBuf);	
	}
}

/**
 * Set by the two-argument constructor or by fromInputStream, and shared by all read and write
 * methods.
 */
NAppBuffer appBuf = null;
BLonNetwork lon = null;
/**
 * Values of the 2 bit version, pdu format and address format fields and the 3 bit pdu type field.
 */
private static final int VERSION = 0;
private static final int TPDU = 0;
private static final int SPDU = 1;
private static final int AuthPDU = 2;
private static final int APDU = 3;
private static final int TPDU_ACKD = 0;
private static final int TPDU_UN_ACKD_RPT = 1;
private static final int TPDU_ACK = 2;
private static final int TPDU_REMINDER = 4;
private static final int TPDU_REM_MSG = 5;
private static final int SPDU_REQUEST = 0;
private static final int SPDU_RESPONSE = 2;
private static final int SPDU_REMINDER = 4;
private static final int SPDU_REM_MSG = 5;
private static final int BROADCAST = 0;
private static final int GROUP = 1;
private static final int SUBNET_NODE = 2;
private static final int GROUP_RESPONSE = 2;
private static final int NEURON_ID = 3;
} // End of DataMessage class
