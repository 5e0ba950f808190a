// Stand-in for the framework's secure fox ord scheme (com.tridium.fox.sys.BFoxsScheme): its query names the port.
package com.tridium.fox.sys;

import javax.baja.naming.OrdQuery;

public final class BFoxsScheme
{
  private BFoxsScheme() {}

  /** A "foxs:<port>" query; the default port is 4911. */
  public static class FoxQuery implements OrdQuery
  {
    public FoxQuery(String body) { this.body = body; }
    public String getScheme() { return "foxs"; }
    public String getBody() { return body; }
    public int getPort() { return body.isEmpty() ? 4911 : Integer.parseInt(body.trim()); }
    private final String body;
  }

  public static final BFoxsScheme INSTANCE = new BFoxsScheme();

  /** The query of a "foxs:" body. */
  public OrdQuery parse(String body) { return new FoxQuery(body); }
}
