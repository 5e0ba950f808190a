/*
 * Dispatches incoming driver messages and applies change-of-value reports to the network's
 * devices. Messages that are not AceMessages are ignored, type 63 is dropped silently, and other
 * unhandled types only print a note. For a change of value, the sender's address selects the
 * device, and each object and property value is pushed to that device's component and proxy
 * points.
 */
package com.tridium.ace.comm;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.BAceNetwork;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.message.AceCov;
import com.tridium.ace.message.AceMessage;
import com.tridium.ace.message.AceObjPropValue;
import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.comm.ICommListener;
import com.tridium.ndriver.comm.NMessage;
import com.tridium.ndriver.datatypes.BCommConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AceListener listens for incoming ace messages.
 *
 *
 */
public class AceListener implements ICommListener
{
  public AceListener(BCommConfig cfg)
  {
    // Resolved once, at construction, by walking up from the comm config.
    net = (BAceNetwork)DrUtil.getParent(cfg, BAceNetwork.TYPE);
  }

  public void receiveMessage(NMessage msg)
  {
    if ( !( msg instanceof AceMessage ))
    {
      return;
    }

    // Type 4 messages are cast to AceCov before processing.
    switch( ((AceMessage)msg).getType() )
    {
      case 4: // change of value
        processCov((AceCov)msg);
        break;
      case 63: // ignored
        break;
      default:
        System.out.println("received unhandled message type");
        break;
    }

  }

  void processCov( AceCov cov)
  {
    // get device that sent message
    BAceDevice dev = net.getDevice(cov.getAddress());
    // An unknown sender address causes the whole message to be dropped with a warning.
    if ( dev == null )
    {
      net.log().warning("can't find device for "+cov.getAddress());
      return;
    }
    if ( COV_LOG.isLoggable(Level.FINEST)) COV_LOG.finest("rcv:"+cov.toTraceString());

    AceObjPropValue[] ov = cov.getPropVals();
    for( int i = 0; i < ov.length; i++)
    {
      int oid = ov[i].objectId;
      int pid = ov[i].propertyId;
      BAceComponent comp = dev.getComponent(oid);
      if ( comp != null )
      {
        comp.updateValue(pid, ov[i].primVal);
      }

      // Called whether or not a component exists, so proxy points still receive values for objects
      // without a component.
      dev.updateProxyPoint(oid, pid, ov[i].primVal);
    }
  }

  BAceNetwork net;

  // Logging
  private static Logger COV_LOG = BAceNetwork.COV_LOG;
}
