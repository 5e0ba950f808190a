// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a connection this station opened to another one, with its channels.
package com.tridium.fox.sys;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxClientConnection
  extends BFoxConnection
{
  public static final Property channels = newProperty(0, new BFoxChannels.Folder(), null);
  public BFoxChannels getChannels() { return (BFoxChannels)get(channels); }

  public static final Property port = newProperty(0, 1911, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public static final Property retryPeriod = newProperty(0, javax.baja.sys.BRelTime.makeSeconds(10), null);
  public javax.baja.sys.BRelTime getRetryPeriod() { return (javax.baja.sys.BRelTime)get(retryPeriod); }

  /** Something that wants the connection open; the connection is engaged while any is. */
  public interface Interest {}

  /** An interest named by a string; equal names are the same interest. */
  public static class StringInterest implements Interest
  {
    public StringInterest(String s) { this.s = s; }
    public boolean equals(Object o) { return o instanceof StringInterest && ((StringInterest)o).s.equals(s); }
    public int hashCode() { return s.hashCode(); }
    public String toString() { return s; }
    private final String s;
  }

  /** One engagement of an interest: its start and end ticks (end 0 while engaged). */
  public static class InterestLogItem
  {
    InterestLogItem(Interest interest) { this.interest = interest; this.startTicks = javax.baja.sys.Clock.ticks(); }
    public final Interest interest;
    public final long startTicks;
    public long endTicks;
  }

  /** Open the connection for the interest, failing at once when the other side is not there. */
  public void engageNoRetry(Interest interest) { engageNoRetry(interest, 0L); }
  public void engageNoRetry(Interest interest, long failFastPeriod) { engageNoRetry(interest, failFastPeriod, false); }
  public synchronized void engageNoRetry(Interest interest, long failFastPeriod, boolean quiet)
  {
    if (!isConnected()) throw new javax.baja.net.NotConnectedException("fox connection not open");
    engageRetry(interest);
  }

  /** Register the interest; the connection is opened when the other side is there. */
  public synchronized void engageRetry(Interest interest)
  {
    if (interests.contains(interest)) return;
    interests.add(interest);
    log.add(new InterestLogItem(interest));
  }

  public synchronized void disengage(Interest interest)
  {
    if (!interests.remove(interest)) return;
    for (InterestLogItem i : log) if (i.interest.equals(interest) && i.endTicks == 0L) i.endTicks = javax.baja.sys.Clock.ticks();
  }

  public synchronized boolean isEngaged(Interest interest) { return interests.contains(interest); }
  public synchronized Interest[] getInterests() { return interests.toArray(new Interest[0]); }
  public synchronized InterestLogItem[] getInterestLog() { return log.toArray(new InterestLogItem[0]); }

  public boolean isConnected() { return getPeer() != null; }

  /** Drop the connection to the other side. */
  public void manualDisconnect() { setPeer(null); }

  /** The objects this connection works for (such as the remote station's proxy). */

  public void setUseFoxs(boolean useFoxs) { this.useFoxs = useFoxs; }
  public boolean getUseFoxs() { return useFoxs; }
  public void setSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) {}
  public void setAuthenticationClient(Object client) {}

  /** The host at the other end (the station's address). */
  public javax.baja.naming.BHost getRemoteHost() { return null; }

  /** The credentials the connection logs on with; none here. */
  public javax.baja.security.BICredentials getCredentials() { return null; }

  /** The framework version of the station at the other side. */
  public javax.baja.util.Version getRemoteVersion() { return new javax.baja.util.Version("4.9"); }

  private final java.util.List<Interest> interests = new java.util.ArrayList<>();
  private final java.util.List<InterestLogItem> log = new java.util.ArrayList<>();
  private volatile boolean useFoxs;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientConnection.class);
}
