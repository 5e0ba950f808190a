// Stand-in for the framework's fox ord scheme (com.tridium.fox.sys.BFoxScheme): its query names the port.
package com.tridium.fox.sys;

import javax.baja.naming.OrdQuery;

public final class BFoxScheme
{
  private BFoxScheme() {}

  /** A "fox:<port>" query; the default port is 1911. */
  public static class FoxQuery implements OrdQuery
  {
    public FoxQuery(String body) { this.body = body; }
    public String getScheme() { return "fox"; }
    public String getBody() { return body; }
    public int getPort() { return body.isEmpty() ? 1911 : Integer.parseInt(body.trim()); }
    private final String body;
  }

  public static final BFoxScheme INSTANCE = new BFoxScheme();

  /** The query of a "fox:" body. */
  public OrdQuery parse(String body) { return new FoxQuery(body); }
}
