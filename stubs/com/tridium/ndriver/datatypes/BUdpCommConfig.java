// Stand-in for the developer driver toolkit's UDP comm config (com.tridium.ndriver.datatypes): the
// comm of a driver that talks UDP. Its address is the local port the link binds (on this machine's
// loopback address); each datagram is one link message, sent to the message's BIpAddress, and a
// received one carries its sender's address.
package com.tridium.ndriver.datatypes;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.ndriver.comm.ILinkLayer;
import com.tridium.ndriver.comm.LinkMessage;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.comm.NLinkMessageFactory;
import com.tridium.ndriver.comm.NMessage;

public class BUdpCommConfig extends BCommConfig
{
  public static final Property address = newProperty(0, new BIpAddress(), null);
  public BIpAddress getAddress() { return (BIpAddress)get(address); }
  public void setAddress(BIpAddress v) { set(address, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUdpCommConfig.class);

  /** A change of one of the config's own properties (called while running). */
  public void ccChanged(Property p, Context cx) {}

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning()) ccChanged(p, cx);
  }

  /** The port the link is bound to (after start; 0 before). */
  public int getBoundPort() { return link == null ? 0 : link.boundPort(); }

  protected NLinkMessageFactory makeLinkMessageFactory()
  {
    return new NLinkMessageFactory(MAX)
    {
      protected LinkMessage createLinkMessage() { return new UdpLinkMessage(); }
    };
  }

  public ILinkLayer makeLinkLayer(NComm comm)
  {
    link = new UdpLink(comm);
    return link;
  }

  /** One datagram. */
  static class UdpLinkMessage extends LinkMessage
  {
    UdpLinkMessage() { super(MAX); }

    public boolean setMessage(NMessage msg) throws Exception
    {
      address = msg.getAddress();
      return msg.toOutputStream(getOutputStream());
    }

    public boolean receive(InputStream in) { return true; }
  }

  class UdpLink implements ILinkLayer, Runnable
  {
    UdpLink(NComm comm) { this.comm = comm; }

    int boundPort() { return socket == null ? 0 : socket.getLocalPort(); }

    public void start() throws Exception
    {
      BIpAddress a = getAddress();
      socket = new DatagramSocket(new InetSocketAddress(a.getInetAddress(), a.getPort()));
      thread = new Thread(this, getResourcePrefix() + ".udp");
      thread.setDaemon(true);
      thread.start();
    }

    public void stop()
    {
      DatagramSocket s = socket;
      socket = null;
      if (s != null) s.close();
    }

    public void verifySettings(BCommConfig cfg) {}

    public void sendMessage(LinkMessage msg) throws Exception
    {
      BIpAddress to = (BIpAddress)msg.address;
      socket.send(new DatagramPacket(msg.getByteArray(), msg.getLength(), to.getInetAddress(), to.getPort()));
    }

    public void run()
    {
      byte[] buf = new byte[MAX];
      while (socket != null)
      {
        try
        {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          socket.receive(p);
          LinkMessage lm = getLinkMessageFactory().getLinkMessage();
          lm.getOutputStream().write(p.getData(), p.getOffset(), p.getLength());
          lm.address = new BIpAddress(p.getAddress(), p.getPort());
          comm.receiveMessage(lm);
        }
        catch (Exception e)
        {
          if (socket != null) LOG.log(Level.FINE, "udp receive failed", e);
        }
      }
    }

    public void spy(SpyWriter out) { out.prop("port", boundPort()); }

    public void resetStats() {}

    final NComm comm;
    volatile DatagramSocket socket;
    Thread thread;
  }

  static final int MAX = 8192;
  private static final Logger LOG = Logger.getLogger("ndriver.udp");
  private UdpLink link;
}
