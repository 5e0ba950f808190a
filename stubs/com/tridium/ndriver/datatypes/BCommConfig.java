// Stand-in for the developer driver toolkit's comm config (com.tridium.ndriver.datatypes): the
// network's comm settings; it makes the driver's link layer and message factories and runs the
// network's NComm while the network is enabled and not in fault. The plain config makes no link
// layer, so its comm can not send.
package com.tridium.ndriver.datatypes;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.comm.ICommListener;
import com.tridium.ndriver.comm.ILinkLayer;
import com.tridium.ndriver.comm.IMessageFactory;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.comm.NLinkMessageFactory;

public class BCommConfig extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommConfig.class);

  protected NLinkMessageFactory makeLinkMessageFactory() { return null; }

  protected IMessageFactory makeMessageFactory() { return null; }

  public ILinkLayer makeLinkLayer(NComm comm) { return null; }

  public synchronized NLinkMessageFactory getLinkMessageFactory()
  {
    if (lnkFac == null) lnkFac = makeLinkMessageFactory();
    return lnkFac;
  }

  public synchronized IMessageFactory getMessageFactory()
  {
    if (msgFac == null) msgFac = makeMessageFactory();
    return msgFac;
  }

  /** The prefix of the comm's thread and log names: the network's name. */
  public String getResourcePrefix()
  {
    BNNetwork net = getNetwork();
    return net != null ? net.getNetworkName() : getType().getTypeName();
  }

  public synchronized NComm comm()
  {
    if (comm == null) comm = new NComm(this);
    return comm;
  }

  public void setDefaultListener(ICommListener l) { listener = l; }
  public ICommListener getDefaultListener() { return listener; }

  public BNNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BNNetwork) return (BNNetwork)p;
    return null;
  }

  public void started() throws Exception { statusUpdate(); }

  public void stopped() throws Exception { comm().stop(); }

  /** Runs the comm while the network is enabled and not in fault; stops it otherwise. */
  public void statusUpdate()
  {
    BNNetwork net = getNetwork();
    boolean run = isRunning() && net != null && net.getEnabled() && !net.getStatus().isFault();
    if (!run) { comm().stop(); return; }
    try
    {
      comm().start();
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, getResourcePrefix() + " comm failed to start: " + e, e);
      comm().stop();
    }
  }

  private static final Logger LOG = Logger.getLogger("ndriver.comm");

  private NComm comm;
  private ICommListener listener;
  private NLinkMessageFactory lnkFac;
  private IMessageFactory msgFac;
}
