/*
 * Presents the station itself as a virtual LonWorks node on an IP channel. On start it gives the
 * device identity data on first use, then registers the device with the network's address manager
 * and a listener for ServicePin messages. Changes to its neuron ID, subnet/node, channel or
 * address table, and each completed bind, push fresh routes to the IP channel's local member. Ping
 * always succeeds, and several inherited hooks are replaced with no-ops.
 */
package com.tridium.lonIp;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonworks.netmessages.ServicePin;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.lonworks.BLocalLonDevice;
import javax.baja.lonworks.datatypes.BDeviceData;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BProgramId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.lonworks.enums.BLonMfgId;
import javax.baja.lonworks.enums.BLonNodeState;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIpLocalDevice extends BLocalLonDevice
{
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BIpLocalDevice.class);
  
////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////   
  
  public void started() throws Exception
  {
    updateFaultCause();
    BDeviceData dd = getDeviceData();
    // Identity is assigned only while the neuron ID is still the default, so a stored ID and the
    // settings below survive restarts.
    if (dd.getNeuronId().equals(BNeuronId.DEFAULT))
    {
      dd.setNeuronId(createNeuronId());
      dd.setProgramId(IpLonProgramId);
      dd.setNodeState(BLonNodeState.configOnline);
      dd.setSubnetNodeId(BSubnetNode.make(1, 127));
      dd.setChannelId(1);
    }
    // Set on every start, not only on first use.
    dd.setAddressCount(15);
    lonNetwork().addressManager().registerLonDevice(this);
    lonNetwork().lonComm().registerLonListener(lonNetwork().netMessageReceiver(), 127, null, ServicePin.class);
  }

  /**
   * Generate a random Neuron ID to be assigned to the virtual
   * localdevice.
   */
  private BNeuronId createNeuronId()
  {
    // Math.random yields a double in [0,1); its low 48 bits, all mantissa, become the ID, least
    // significant byte first, so the exponent bits never enter it.
    double rdm = Math.random();
    long lg = Double.doubleToLongBits(rdm);
    byte[] nid = new byte[6];
    for(int i=0; i<nid.length; i++)
    {
      nid[i]=(byte)(lg & 0xff);
      lg = lg >> 8;
    }
    
    return BNeuronId.make(nid);
  }
  
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    AgentInfo[] aia = list.list();
    for (int i=0; i<aia.length; i++)
      if (aia[i].getAgentType().getTypeName().equals("LocalNvManager")) list.remove(i);
    return list;
  }
  
  /**
   * Property add, remove, checkAdd and rename events are deliberately ignored here.
   */
  public void added(Property prop, Context context) {}
  
  public void removed(Property prop, BValue value, Context context) {}
  
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context context) {}
  
  public void renamed(Property prop, String oldName, Context context) {}
  
////////////////////////////////////////////////////////////////
// Ping
////////////////////////////////////////////////////////////////  
  public void doPing()
  {
    // Reports success without sending anything on the network.
    pingOk();
  }

////////////////////////////////////////////////////////////////
// Virtual Overrides
////////////////////////////////////////////////////////////////  
  public void forceStart() { }
  public void updateDomainTable() { }
  public void deviceDataChanged(Property prop, Context context) 
  {
    // Changes to any other device data property leave the routes as they are.
    if ((prop == BDeviceData.neuronId) || (prop == BDeviceData.subnetNodeId) ||
        (prop == BDeviceData.channelId) || (prop == BDeviceData.addressTable))
    {
      BIpChannel ipChan = (BIpChannel)getNetwork().get("ipChannel");
      // Without an ipChannel child in the network there are no routes to update.
      if (ipChan == null)
        return;
      
      BChannelMember locMem = ipChan.getLocalMember();
      if (locMem != null)
        locMem.updateLocalRoutes(this, true);
    }
  }
  public void updateNodeState() { }
  public void bindComplete()    
  {
    // Same route refresh as in deviceDataChanged, run once a bind finishes.
    BIpChannel ipChan = (BIpChannel)getNetwork().get("ipChannel");
    if (ipChan == null)
      return;
    
    BChannelMember locMem = ipChan.getLocalMember();
    if (locMem != null)
      locMem.updateLocalRoutes(this, true);
  }
    
  /**
   * Program ID given to the device the first time it starts.
   */
  private static final BProgramId IpLonProgramId = BProgramId.make((byte)9, BLonMfgId.tridium, 259, 32768, (byte)4);

}
