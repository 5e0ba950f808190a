// Stand-in for the framework's runtime environment (com.tridium.sys): the runtime's native helpers.
package com.tridium.sys;

public final class NreLib
{
  private NreLib() {}

  /** Print every thread's stack to standard output. */
  public static void dumpThreads()
  {
    for (java.lang.management.ThreadInfo t : java.lang.management.ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
      System.out.print(t);
  }

  /** The address of this host that reaches the remote address (the local end of a route to it). */
  public static java.net.InetAddress getLocalHost(java.net.InetAddress remote) throws java.io.IOException
  {
    try (java.net.DatagramSocket s = new java.net.DatagramSocket())
    {
      s.connect(remote, 9);
      return s.getLocalAddress();
    }
  }

  public static String getHostModel() { return Nre.getHostModel(); }
  public static String getHostId() { return Nre.getHostId(); }
}
