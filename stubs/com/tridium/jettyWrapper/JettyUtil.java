// Stand-in for the station's embedded-server wrapper (com.tridium.jettyWrapper): settings every Jetty
// server of the station starts from.
package com.tridium.jettyWrapper;

import org.eclipse.jetty.server.HttpConfiguration;

public final class JettyUtil
{
  private JettyUtil() {}

  /** Run once before any Jetty class logs: Jetty does not announce its log choice. */
  public static Void jettyPreconfigure()
  {
    System.setProperty("org.eclipse.jetty.util.log.announce", "false");
    return null;
  }

  /** An HTTP configuration that tells clients neither the server's name nor its version. */
  public static HttpConfiguration makeBasicHttpConfiguration()
  {
    HttpConfiguration config = new HttpConfiguration();
    config.setSendServerVersion(false);
    config.setSendXPoweredBy(false);
    return config;
  }
}
