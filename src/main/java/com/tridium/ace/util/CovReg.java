package com.tridium.ace.util;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.BAceNetwork;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.enums.BAceCovRegisterTypeEnum;
import com.tridium.ace.message.AceConst;
import com.tridium.ace.message.AceCovRegistration;
import com.tridium.ace.message.AceMessage;
import com.tridium.ace.point.BAceProxyExt;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CovReg keeps a device's change-of-value registrations: an app component is registered (all its
 * properties) while it is subscribed and unregistered when it no longer is; a proxy point's
 * property is registered while the point is subscribed. Registrations are sent to the device on
 * the network's async thread.
 */
public class CovReg
{
  public CovReg(BAceDevice dev)
  {
    this.dev = dev;
  }

  /**
   * Registers or unregisters the component, as its subscription asks, when that changed.
   */
  public void add(BAceComponent comp)
  {
    boolean reg = comp.isSubscribed();
    // true when the registration already is as asked
    if (comp.verifyRegistration(reg)) return;
    int oid = comp.getObjectId();
    if (oid < 0) return;
    send(reg ? BAceCovRegisterTypeEnum.Register : BAceCovRegisterTypeEnum.Unregister, oid, AceConst.ACE_ALL_PROP_ID);
  }

  /**
   * Registers the proxy point's property.
   */
  public void add(BAceProxyExt ext)
  {
    send(BAceCovRegisterTypeEnum.Register, ext.getCompId(), ext.getPropId());
  }

  /**
   * Unregisters the proxy point's property.
   */
  public void delete(BAceProxyExt ext)
  {
    send(BAceCovRegisterTypeEnum.Unregister, ext.getCompId(), ext.getPropId());
  }

  private void send(final BAceCovRegisterTypeEnum typ, final int oid, final int pid)
  {
    if (!dev.isCommEnabled()) return;
    dev.getAceNetwork().postAsync(new Runnable()
    {
      public void run()
      {
        try
        {
          AceCovRegistration msg = AceCovRegistration.make(typ, oid, pid);
          msg.setAddress(dev.getAddress());
          if (LOG.isLoggable(Level.FINE)) LOG.fine("send:" + msg.toTraceString());
          AceMessage rsp = (AceMessage)dev.getAceNetwork().ncomm().sendRequest(msg);
          if (rsp.isError()) LOG.warning("cov " + typ.getTag() + " " + oid + ":" + pid + " refused");
        }
        catch (Exception e)
        {
          LOG.warning("cov " + typ.getTag() + " " + oid + ":" + pid + " failed: " + e.getMessage());
        }
      }
    });
  }

  private final BAceDevice dev;

  private static final Logger LOG = BAceNetwork.COV_LOG;
}
