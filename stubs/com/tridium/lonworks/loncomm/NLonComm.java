// Stand-in for the LonWorks driver framework's comm: starts the link layer its network's comm config makes; received messages go to the listeners registered for their message codes (com.tridium.lonworks.loncomm).
package com.tridium.lonworks.loncomm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.io.LonLinkLayer;

public class NLonComm extends LonComm
{
  public NLonComm(BLonNetwork network) { this.network = network; }

  public BLonNetwork lonNetwork() { return network; }

  public synchronized void start() throws Exception
  {
    if (link != null) return;
    LonLinkLayer l = network.getLonCommConfig().makeLonLinkLayer(this, network);
    if (l == null) return;
    l.start();
    link = l;
  }

  public synchronized void stop()
  {
    if (link != null) link.stop();
    link = null;
  }

  public LonLinkLayer getLinkLayer() { return link; }

  public boolean getLinkDebug() { return linkDebug; }
  public void setLinkDebug(boolean b) { linkDebug = b; }

  /** A listener of unsolicited messages with a message code. */
  public interface LonListener { void receiveLonMessage(NAppBuffer msg); }

  public void registerLonListener(Object listener, int messageCode, Object filter, Class<?> messageClass)
  {
    listeners.add(new Object[] { listener, messageCode });
  }

  /** An unsolicited message from the link. */
  public void receiveLonMessage(NAppBuffer msg)
  {
    received.add(msg);
    for (Object[] l : listeners)
      if (l[0] instanceof LonListener && ((Integer)l[1] == msg.getMessageCode() || (Integer)l[1] < 0))
        ((LonListener)l[0]).receiveLonMessage(msg);
  }

  /** A response or completion from the link. */
  public void handleResponseMessage(NAppBuffer msg) { responses.add(msg); }

  /** What came in (unsolicited, and responses), newest last. */
  public List<NAppBuffer> getReceived() { return received; }
  public List<NAppBuffer> getResponses() { return responses; }

  private final BLonNetwork network;
  private volatile LonLinkLayer link;
  private volatile boolean linkDebug;
  private final List<Object[]> listeners = new CopyOnWriteArrayList<>();
  private final List<NAppBuffer> received = new CopyOnWriteArrayList<>();
  private final List<NAppBuffer> responses = new CopyOnWriteArrayList<>();
}

