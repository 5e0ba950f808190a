// Stand-in for the station's embedded-server wrapper (com.tridium.jettyWrapper): thread counts of the
// Jetty server: acceptor and selector threads per connector (a setting below 1 takes Jetty's own
// default for the number of cores) and the base count of request threads.
package com.tridium.jettyWrapper;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public final class JettyThreadUtil
{
  private JettyThreadUtil() {}

  /** Threads kept for requests beyond the connectors' own: one a core. */
  public static int getBaseThreadCount(int cores)
  {
    return cores;
  }

  public static int calcAcceptorThreads(int configured, int cores)
  {
    return configured >= 0 ? configured : Math.max(1, Math.min(4, cores / 8));
  }

  public static int calcSelectorThreads(int configured, int cores)
  {
    return configured > 0 ? configured : Math.max(1, Math.min(4, cores / 2));
  }

  public static int calcThreads(int acceptors, int selectors, int cores)
  {
    return calcAcceptorThreads(acceptors, cores) + calcSelectorThreads(selectors, cores);
  }

  /** The acceptor and selector threads of the server's connectors. */
  public static int getThreadCount(Server server)
  {
    int n = 0;
    for (Connector c : server.getConnectors())
    {
      if (c instanceof ServerConnector)
        n += ((ServerConnector)c).getAcceptors() + ((ServerConnector)c).getSelectorManager().getSelectorCount();
    }
    return n;
  }
}
