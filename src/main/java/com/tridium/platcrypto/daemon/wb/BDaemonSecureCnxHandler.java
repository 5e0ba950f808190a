/*
 * Workbench connection handler for the SSL platform daemon. Its first two constructors pass the
 * platformssl scheme id, port 5011, a secure session ord editor and username-and-password
 * credentials to BDaemonCnxHandler, with the lexicon and key either supplied by the caller or
 * taken from this module. It reports itself as secure and reads the port from the ord the user
 * entered.
 */
package com.tridium.platcrypto.daemon.wb;

import com.tridium.platform.ui.BDaemonCnxHandler;
import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * @see BDaemonCnxHandler
 */
public class BDaemonSecureCnxHandler extends BDaemonCnxHandler
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSecureCnxHandler.class);

  private final static String KEY = "open.ssl.daemon";

  public BDaemonSecureCnxHandler()
  {
    super(
      BDaemonSecureScheme.INSTANCE.getId(),
      BDaemonSecureScheme.DEFAULT_PORT,
      new BDaemonSecureSessionOrdFE(),
      new BUsernameAndPassword(),
      TYPE.getModule().getLexicon(),
      KEY
    );
  }

  /**
   * Constructor.
   */
  public BDaemonSecureCnxHandler(Lexicon lex, String key)
  {
    super(
      BDaemonSecureScheme.INSTANCE.getId(),
      BDaemonSecureScheme.DEFAULT_PORT,
      new BDaemonSecureSessionOrdFE(),
      new BUsernameAndPassword(),
      lex, key
    );
  }

  /**
   * Constructor.
   */
  public BDaemonSecureCnxHandler(String scheme, int defaultPort, BHostOrdFE ordFE, BICredentials defaultCreds, Lexicon lex, String key)
  {
    super(scheme, defaultPort, ordFE, defaultCreds, lex, key);
  }

  @Override
  public boolean isSecure()
  {
    return true;
  }

  @Override
  protected void saveHostAddress()
    throws Exception
  {
    // History auto-save is switched off before the editor value is read.
    ordFE.setAutoSaveHistory(false);
    BOrd hostOrd = (BOrd)ordFE.saveValue();
    this.hostOrd = hostOrd;
    // The port starts at 5011 and stays there when the ord is null or holds no platformssl query.
    this.port = BDaemonSecureScheme.DEFAULT_PORT;
    if (hostOrd.isNull())
    {
      return;
    }
    OrdQuery[] queries = hostOrd.parse();
    // The loop starts at index 1, so the first query is never checked, and the first DaemonQuery
    // after it sets the port: an ord whose platformssl query has port 5012 gives 5012.
    for (int i=1; i<queries.length; ++i)
    {
      OrdQuery query = queries[i];
      if (query instanceof BDaemonSecureScheme.DaemonQuery)
      {
        BDaemonSecureScheme.DaemonQuery daemonQuery = (BDaemonSecureScheme.DaemonQuery)query;
        port = daemonQuery.getPort();
        return;
      }
    }
  }
}
