package com.tridium.workbench.auth;

import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BICredentials;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * A connection handler for a session on a host: a session scheme (fox, foxs,
 * platform) with its default port, the host's ord editor and the credentials to
 * connect with. The connection's ord is the host ord, then the session scheme with
 * its port when that is not the default ("ip:host|fox:", "ip:host|fox:1912").
 */
public abstract class BHostCnxHandler
  extends BCnxHandler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHostCnxHandler.class);

  protected BHostCnxHandler(String scheme, int defaultPort, BHostOrdFE ordFE, BICredentials cred, Lexicon lex, String key)
  {
    super(lex, key);
    this.sessionScheme = scheme;
    this.defaultPort = defaultPort;
    this.port = defaultPort;
    this.ordFE = ordFE;
    this.credentials = cred;
  }

  public BWidget getEditor() { return ordFE; }

  public BOrd getHostOrd() { return hostOrd; }

  public int getPort() { return port; }

  public int getDefaultPort() { return defaultPort; }

  public String getSessionScheme() { return sessionScheme; }

  /** Point the handler (and its editor) at the host. */
  public void setHost(BHost host)
  {
    hostOrd = host.getAbsoluteOrd();
    loadEditor();
  }

  /** Set the port (shown in the editor). */
  public void setPort(int port)
  {
    this.port = port;
    loadEditor();
  }

  public BOrd toHyperlink() { return BOrd.make(addressToOrd()); }

  public String toAuthenticationRealm() { return addressToOrd(); }

  public BICredentials getCredentials() { return credentials; }

  public void setCredentials(BICredentials credentials) { this.credentials = credentials; }

  /** The host ord, then the session scheme with the port when it is not the default. */
  protected String addressToOrd()
  {
    String ord = hostOrd + "|" + sessionScheme + ":";
    if (port != defaultPort) ord += port;
    return ord;
  }

  private void loadEditor()
  {
    // loaded as the handlers' constructors load it: for the workbench menu
    BasicContext cx = new BasicContext(BFacets.make("wbMenu", BString.make("true")));
    if (hostOrd != null) ordFE.loadValue(BOrd.make(hostOrd + "|" + sessionScheme + ":" + port), cx);
  }

  protected BOrd hostOrd = BOrd.make("ip:");
  protected int port;
  protected final int defaultPort;
  protected final String sessionScheme;
  protected final BHostOrdFE ordFE;
  private BICredentials credentials;
}
