package com.tridium.nSnmp.point.agent;

import com.tridium.nSnmp.IAccessNetwork;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpAgentPointFolder represents a folder within the points database
 *
 */
public class BSnmpAgentPointFolder
  extends BPointFolder
{
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BSnmpAgentPointFolder.class);

  /**
   * The nearest ancestor from parent up that implements IAccessNetwork (the agent), or null when
   * none is found.
   */
  static IAccessNetwork snmpNetwork(BComplex parent)
  {
    while (parent != null && !(parent instanceof IAccessNetwork))
    {
      parent = parent.getParent();
    }
    return (IAccessNetwork)parent;
  }

  /**
   * Registers agent points added to this folder with the network of the nearest IAccessNetwork
   * ancestor; without one, the NullPointerException is swallowed.
   */
  @Override
  public void childParented(Property prop, BValue newChild, Context context)
  {
    super.childParented(prop, newChild, context);
    
    try
    {
      if ( !(newChild instanceof BControlPoint) ) return;

      if ( !(((BControlPoint)newChild).getProxyExt() instanceof BSnmpAgentProxyExt
          )) return;
    
      IAccessNetwork snmpNetwork = snmpNetwork(getParent());
      if (snmpNetwork.snmpNet() == null) return;
          
      snmpNetwork.snmpNet().registerIoObject(((BSnmpAgentProxyExt)(((BControlPoint)newChild).getProxyExt())));   
    }
    catch(NullPointerException e) {}
  }
  
  /**
   * Unregisters agent points removed from this folder; null failures are swallowed like in
   * childParented.
   */
  @Override
  public void childUnparented(Property prop, BValue oldChild, Context context)
  {
    super.childUnparented(prop, oldChild, context);

    try
    {
      if ( !(oldChild instanceof BControlPoint) ) return;

      if ( !(((BControlPoint)oldChild).getProxyExt() instanceof BSnmpAgentProxyExt
          )) return;
    
      IAccessNetwork snmpNetwork = snmpNetwork(getParent());
      if (snmpNetwork.snmpNet() == null) return;
          
      snmpNetwork.snmpNet().unregisterIoObject(((BSnmpAgentProxyExt)(((BControlPoint)oldChild).getProxyExt())));   
    }
    catch(NullPointerException e) {}
  }
}
