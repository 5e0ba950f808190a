// Stand-in for the LonWorks driver framework's link listener registry: listeners that see each message the link sends and receives (com.tridium.lonworks.loncomm).
package com.tridium.lonworks.loncomm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.baja.lonworks.BLonNetwork;

public class LonLinkListenerRegistry
{
  public interface LinkListener
  {
    void sent(NAppBuffer msg);
    void received(NAppBuffer msg);
  }

  public LonLinkListenerRegistry(BLonNetwork network) { this.log = Logger.getLogger(network.getLogName() + ".link"); }

  public void add(LinkListener l) { listeners.add(l); }

  public void listenerSend(NAppBuffer msg) { for (LinkListener l : listeners) l.sent(msg); }
  public void listenerReceive(NAppBuffer msg) { for (LinkListener l : listeners) l.received(msg); }

  /** Logs the bytes of a message. */
  public void writeLinkDebug(String prefix, byte[] a, int len)
  {
    StringBuilder s = new StringBuilder(prefix);
    for (int i = 0; i < Math.min(len, a.length); i++) s.append(String.format("%02x ", a[i] & 0xff));
    log.fine(s.toString());
  }

  private final Logger log;
  private final List<LinkListener> listeners = new CopyOnWriteArrayList<>();
}

