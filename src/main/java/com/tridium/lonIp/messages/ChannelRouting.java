package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.enums.BIpLonCnFlagsEnum;
import com.tridium.lonIp.enums.BIpLonIpFlagsEnum;
import com.tridium.lonIp.enums.BIpLonNodeTypeEnum;
import com.tridium.lonIp.enums.BIpLonRouterTypeEnum;
import com.tridium.lonworks.util.LonByteArrayUtil;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.datatypes.BDomainId;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * Channel routing packet (type 8): addresses and ports of a channel member,
 * followed by its neuron id records (6 bytes each), subnet/node records
 * (6 bytes each) and domain records (72 bytes each).
 */
public class ChannelRouting
extends LonIpMessage
{
public ChannelRouting()
{
  packetType = 0x08;
}
  public int mcIpPort = 0;
  public int ucIpPort = 0;
  public BIpAddress mcIpAdr = BIpAddress.DEFAULT;
  public BIpAddress ucIpAdr = BIpAddress.DEFAULT;
  public BIpLonIpFlagsEnum ipFlags = NIAGARA_IP_FLAG;
  public BIpLonRouterTypeEnum routerType = NIAGARA_ROUTER_TYPE;
  public BIpLonCnFlagsEnum cnFlags = NIAGARA_FLAG;
  public BIpLonNodeTypeEnum nodeType = NIAGARA_NODE_TYPE;
  public BNeuronId[] nids;
  public SubnetNodeRecord[] snRec;
  public DomainRecord[] domRec;
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("dateTime=").append(dateTime).append("\n");
    sb.append(ipFlags).append(":").append(routerType).append(":")
            .append(cnFlags).append(":").append(nodeType).append("\n");
    sb.append("ucIpAdr=").append(ucIpAdr).append(":").append(ucIpPort).append("\n");
    for (int i = 0; snRec != null && i<snRec.length; i++)
    {
      SubnetNodeRecord sr = snRec[i];
      sb.append("s\\n=").append(sr.sn).append(":");
      // The indexes come from the wire, so they are range-checked before use to avoid an
      // out-of-bounds read.
      if (nids.length > sr.nidNdx)
      {
        BNeuronId nid = nids[sr.nidNdx];
        sb.append("id=").append(nid.toString()).append("\n");
      }
      if (domRec.length > sr.domainNdx)
      {
        DomainRecord dr = domRec[sr.domainNdx];
        sb.append("s\\n mask=").append(LonByteArrayUtil.toString(dr.subnetMask)).append("\n");
        sb.append("grp mask=").append(LonByteArrayUtil.toString(dr.groupMask)).append("\n");
        sb.append("domainId=").append(dr.domainId).append("\n");
      }
    }
    return sb.toString();
  }
  public BDateTime dateTime;
/**
 * From InputStream
 * @param in LonInputStream
 */
public void fromInputStream(LonInputStream in)
throws LonException
{
  dateTime = BDateTime.fromInputStream(in);
  mcIpPort = in.readUnsigned16();   
  ucIpPort = in.readUnsigned16();   
  mcIpAdr = BIpAddress.fromInputStream(in);
  ucIpAdr = BIpAddress.fromInputStream(in);
  ipFlags = BIpLonIpFlagsEnum.makeValid(in.readUnsigned8());   // Flags
  routerType = BIpLonRouterTypeEnum.makeValid(in.readUnsigned8());   // Router type
  cnFlags = BIpLonCnFlagsEnum.makeValid(in.readUnsigned8());   // Flags
  nodeType = BIpLonNodeTypeEnum.makeValid(in.readUnsigned8());   // Node type
  // Counts are derived from byte lengths; e.g. a length of 18 gives 3 neuron ids, and any
  // remainder bytes are ignored.
  int nidCnt = in.readUnsigned16()/6;              // Length of NIdRecord blob. Multiple of 6.
  in.readUnsigned16();                       // 0x0000 - Unused
  int snRecCnt = in.readUnsigned16()/6;                 // Length of SNRecord blob. Multiple of 6.
  // Each domain record is 72 bytes: 32 subnet mask, 32 group mask, length, one unused byte and 6
  // domain id bytes.
  int dmRecCnt = in.readUnsigned16()/72;                 // Length of DomainRecord blob. Multiple of 72.
  nids = new BNeuronId[nidCnt];
  for (int i = 0 ; i<nidCnt; i++)
    nids[i] = BNeuronId.make(in.readByteArray(6));
  snRec = new SubnetNodeRecord[snRecCnt];
  for (int i = 0 ; i<snRecCnt; i++)
  {
    SubnetNodeRecord sr = new SubnetNodeRecord();
    sr.sn = BSubnetNode.make(in.readUnsigned8(), in.readUnsigned8());
    sr.domainNdx = in.readUnsigned16();
    sr.nidNdx = in.readUnsigned16();
    snRec[i] = sr;
  }
  domRec = new DomainRecord[dmRecCnt];
  for (int i = 0 ; i<dmRecCnt; i++)
  {
    DomainRecord dr = new DomainRecord();
    dr.subnetMask = in.readByteArray(32);
    dr.groupMask = in.readByteArray(32);
    int domLen = in.readUnsigned8();
    in.readUnsigned8();    	// unused
    // The domain id is always stored in 6 bytes on the wire; domLen gives how many are meaningful.
    dr.domainId = BDomainId.make(domLen, in.readByteArray(6)); 
    domRec[i] = dr;
  }
}
/**
 * Write out message 
 * @param out LonOutputStream
 */
public void toOutputStream(LonOutputStream out)
{
  dateTime.toOutputStream(out);
  out.writeUnsigned16(mcIpPort);    
  out.writeUnsigned16(ucIpPort);    
  mcIpAdr.toOutputStream(out);
  ucIpAdr.toOutputStream(out);
  out.writeUnsigned8(ipFlags.getOrdinal());   
  out.writeUnsigned8(routerType.getOrdinal());   
  out.writeUnsigned8(cnFlags.getOrdinal());   
  out.writeUnsigned8(nodeType.getOrdinal());   
  int nidCnt = nids.length;
  int snRecCnt = snRec.length;
  int dmRecCnt = domRec.length;
  // Counts are written as byte lengths, e.g. 3 domain records are written as 216; more than 910
  // domain records would exceed 16 bits.
  out.writeUnsigned16(nidCnt*6);                 // Length of NIdRecord blob. Multiple of 6.
  out.writeUnsigned16(0);                        // 0x0000 - Unused
  out.writeUnsigned16(snRecCnt*6);               // Length of SNRecord blob. Multiple of 6.
  out.writeUnsigned16(dmRecCnt*72);              // Length of DomainRecord blob. Multiple of 72.
  for (int i = 0 ; i<nidCnt; i++)
    out.writeByteArray(nids[i].getByteArray(), 6);
  for (int i = 0 ; i<snRecCnt; i++)
  {
    SubnetNodeRecord sr = snRec[i];
    out.writeUnsigned8(sr.sn.getSubnetId());
    out.writeUnsigned8(sr.sn.getNodeId());
    out.writeUnsigned16(sr.domainNdx);
    out.writeUnsigned16(sr.nidNdx);
  }
  for (int i = 0 ; i<dmRecCnt; i++)
  {
    DomainRecord dr = domRec[i];
    out.writeByteArray(dr.subnetMask, 32);
    out.writeByteArray(dr.groupMask, 32);
    out.writeUnsigned8(dr.domainId.getLength());
    out.writeUnsigned8(0);    //unused
    out.writeByteArray(dr.domainId.getDomainId(), 6); 
  }
}
/**
 * Subnet/node record with indexes into the domain and neuron id records.
 */
  public static class SubnetNodeRecord
  {
    public BSubnetNode sn;
    public int domainNdx;
    public int nidNdx;
  } // End of SubnetNodeRecord class
  /**
   * Domain record with subnet and group masks.
   */
  public static class DomainRecord
  {
    public byte[] subnetMask;
    public byte[] groupMask;
    public BDomainId domainId;
  } // End of DomainRecord class
  

} // End of ChannelRouting class
