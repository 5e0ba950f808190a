/*
 * Point container for an SNMP agent device that keeps the network's IO registry matched to its
 * agent proxy points. Once descendants start, each existing point whose proxy is a
 * BSnmpAgentProxyExt is registered. Points added or removed later are registered or unregistered
 * through the child callbacks. The parent is treated as an IAccessNetwork to reach the network,
 * and two actions ask its input and output tables for the next index after an offset.
 */
package com.tridium.nSnmp.point.agent;

import com.tridium.nSnmp.BSnmpAgent;
import com.tridium.nSnmp.IAccessNetwork;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpAgentPointDeviceExt is the point device extension for an SNMP agent.
 *
 */
public class BSnmpAgentPointDeviceExt
  extends BPointDeviceExt
{
  
////////////////////////////////////////////////////////////////
// Action "findNextInputIndex"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code findNextInputIndex} action.
   * @see #findNextInputIndex(BInteger parameter)
   */
  public static final Action findNextInputIndex = newAction(6, BInteger.make(1), null);

  /**
   * Invoke the {@code findNextInputIndex} action.
   * @see #findNextInputIndex
   */
  public BInteger findNextInputIndex(BInteger parameter) { return (BInteger)invoke(findNextInputIndex, parameter, null); }

////////////////////////////////////////////////////////////////
// Action "findNextOutputIndex"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code findNextOutputIndex} action.
   * @see #findNextOutputIndex(BInteger parameter)
   */
  public static final Action findNextOutputIndex = newAction(6, BInteger.make(1), null);

  /**
   * Invoke the {@code findNextOutputIndex} action.
   * @see #findNextOutputIndex
   */
  public BInteger findNextOutputIndex(BInteger parameter) { return (BInteger)invoke(findNextOutputIndex, parameter, null); }

  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BSnmpAgentPointDeviceExt.class);
   
// The type of device this extension belongs to
  @Override
  public Type getDeviceType()
    { return BSnmpAgent.TYPE; }
  
// The type of proxy extension allowed for this device
  public Type getProxyExtType()
    { return BSnmpAgentProxyExt.TYPE; }
  
// The type of point folder allowed for this device
  public Type getPointFolderType()
    { return BSnmpAgentPointFolder.TYPE; }
  
  /**
   * Only a BSnmpAgent may hold this extension.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BSnmpAgent;
  }
  
  @Override
  public void descendantsStarted() throws Exception
  {
    // Registration waits until all descendants have started, so every proxy extension exists when
    // it is handed to the network.
    super.descendantsStarted();
    
    try
    {
      IAccessNetwork snmpNetwork = (IAccessNetwork)getParent();
  
      // Without a network nothing is registered. A NullPointerException anywhere in the loop is
      // swallowed and ends registration silently.
      if (snmpNetwork.snmpNet() == null) return;

      BControlPoint [] points = getPoints();
      for (int i=0; i<points.length; i++)
      {
        // Points with other proxy types are skipped.
        if (points[i].getProxyExt() instanceof BSnmpAgentProxyExt)
        {
          BSnmpAgentProxyExt ext = (BSnmpAgentProxyExt)points[i].getProxyExt();
          snmpNetwork.snmpNet().registerIoObject(ext);
        }
      }
    }
    catch(NullPointerException e) {}
  }
  
  @Override
  public void childParented(Property prop, BValue newChild, Context context)
  {
    super.childParented(prop, newChild, context);
          
    try
    {
      // Only control points with an agent proxy are registered; anything else is ignored.
      if ( !(newChild instanceof BControlPoint) ) return;

      if ( !(((BControlPoint)newChild).getProxyExt() instanceof BSnmpAgentProxyExt
          )) return;
    
      // Repeats the start-time registration for points added while running, such as a point
      // dropped into the agent's points after startup.
      IAccessNetwork snmpNetwork = (IAccessNetwork)getParent();
      if (snmpNetwork.snmpNet() == null) return;
                    
      snmpNetwork.snmpNet().registerIoObject(((BSnmpAgentProxyExt)(((BControlPoint)newChild).getProxyExt())));   
    }
    catch(NullPointerException e) {}
  }
  
  @Override
  public void childUnparented(Property prop, BValue oldChild, Context context)
  {
    super.childUnparented(prop, oldChild, context);
    
    try
    {
      if ( !(oldChild instanceof BControlPoint) ) return;
      
      IAccessNetwork snmpNetwork = (IAccessNetwork)getParent();
      
      if (!(((BControlPoint)oldChild).getProxyExt() instanceof BSnmpAgentProxyExt)) return;
      
      if (snmpNetwork.snmpNet() == null) return;
      
      // Unregisters the removed point's proxy, mirroring childParented.
      snmpNetwork.snmpNet().unregisterIoObject(((BSnmpAgentProxyExt)(((BControlPoint)oldChild).getProxyExt())));
    }
    catch(NullPointerException e) {}
  }
  
  /**
   * Returns the index that the network's input table gives as the next one after the offset; the
   * action's default argument is 1.
   */
  public BInteger doFindNextInputIndex(BInteger offset)
  {
    int startIndex = offset.getInt();
    IAccessNetwork snmpNetwork = (IAccessNetwork)getParent();
    int nextIndex = snmpNetwork.snmpNet().inputs().getNextIndex(startIndex);
    return BInteger.make(nextIndex);
  }
  
  /**
   * Same lookup, against the network's output table.
   */
  public BInteger doFindNextOutputIndex(BInteger offset)
  {
    int startIndex = offset.getInt();
    IAccessNetwork snmpNetwork = (IAccessNetwork)getParent();
    int nextIndex = snmpNetwork.snmpNet().outputs().getNextIndex(startIndex);
    return BInteger.make(nextIndex);
  }  
}
