/*
 * Configures the workbench connection handler for the foxs scheme, with default port 4911, a foxs
 * session ord field editor and username/password credentials. saveHostAddress splits the ord
 * entered in the editor into a host ord and a port for the base handler, and isSecure reports the
 * connection as secure.
 */
package com.tridium.platcrypto.fox.ui;

import com.tridium.fox.sys.BFoxsScheme;
import com.tridium.workbench.nav.BFoxCnxHandler;
import com.tridium.workbench.ord.BFoxsSessionOrdFE;
import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * A BFoxSCnxHandler represents a secure (foxs) connection to a station.
 *
 */
public class BFoxSCnxHandler extends BFoxCnxHandler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSCnxHandler.class);

  /**
   * Lexicon key passed to the base handler by the no-argument constructor.
   */
  private static final String KEY = "open.ssl.station";

  public BFoxSCnxHandler()
  {
    // Uses this module's own lexicon; the other constructors let callers supply the lexicon and
    // key, or every base setting.
    super("foxs", 4911, new BFoxsSessionOrdFE(), new BUsernameAndPassword(), TYPE.getModule().getLexicon(), KEY);
  }

  public BFoxSCnxHandler(Lexicon lex, String key)
  {
    super("foxs", 4911, new BFoxsSessionOrdFE(), new BUsernameAndPassword(), lex, key);
  }

  public BFoxSCnxHandler(String scheme, int defaultPort, BHostOrdFE ordFE, BICredentials cred, Lexicon lex, String key)
  {
    super(scheme, defaultPort, ordFE, cred, lex, key);
  }

  /**
   * Extract host ord, scheme, and port from the ord field editor.
   */
  @Override
  protected void saveHostAddress()
    throws Exception
  {
    // Turns off history auto-save before reading the editor's value.
    ordFE.setAutoSaveHistory(false);
    BOrd ord = (BOrd)ordFE.saveValue();
    OrdQuery[] queries = ord.parse();
    // Only the first query of the parsed ord becomes the host ord; later queries are scanned only
    // for a port.
    hostOrd = BOrd.make(queries[0]);

    // Falls back to the default port when no fox query follows the host query.
    int foxPort = defaultPort;

    for (int i = 1; i < queries.length; ++i)
    {
      // Only the first fox query counts because of the break. For queries [host, fox query on
      // 4912], the port becomes 4912; with only [host], it stays 4911 for the default
      // constructors.
      if (queries[i] instanceof BFoxsScheme.FoxQuery)
      {
        BFoxsScheme.FoxQuery foxQuery = (BFoxsScheme.FoxQuery)queries[i];
        foxPort = foxQuery.getPort();
        break;
      }
    }
    port = foxPort;
  }

  @Override
  public boolean isSecure()
  {
    return true;
  }

}
