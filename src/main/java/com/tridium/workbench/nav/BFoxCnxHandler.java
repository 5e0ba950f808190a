/*
 * Handles opening a Fox station connection from a host ord editor. Before the hyperlink or
 * authentication realm is produced, the editor's ord is saved and split into a host ord and a Fox
 * port. doSaveCnx stores the value with history, and doClearCnx resets the editor, port and
 * credentials to their starting state.
 */
package com.tridium.workbench.nav;

import com.tridium.fox.sys.BFoxScheme;
import com.tridium.fox.sys.BFoxsScheme;
import com.tridium.workbench.auth.BHostCnxHandler;
import com.tridium.workbench.ord.BFoxSessionOrdFE;
import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BFoxCnxHandler 
  extends BHostCnxHandler
{

  public BFoxCnxHandler() 
  { 
    this(TYPE.getModule().getLexicon(), KEY); 
  }

  public BFoxCnxHandler(Lexicon lex, String key) 
  { 
    // Defaults to the "fox" scheme on port 1911 with username/password credentials.
    this("fox", 1911, new BFoxSessionOrdFE(), new BUsernameAndPassword(), lex, key); 
  }

  public BFoxCnxHandler(String scheme, int defaultPort, BHostOrdFE ordFE, BICredentials cred, Lexicon lex, String key) 
  { 
    super(scheme, defaultPort, ordFE, cred, lex, key); 
    BFacets facets = BFacets.make("wbMenu", BString.make("true"));
    BasicContext context = new BasicContext( facets);

    // The editor starts from an empty "ip:" ord loaded with a wbMenu facet; doClearCnx repeats
    // these steps to reset it.
    hostOrd = BOrd.make ( "ip:" );
    this.ordFE.loadValue(hostOrd, context);
  }

  @Override
  public BOrd toHyperlink()
  {
    try
    {
      // Refreshes hostOrd and port from the editor before the superclass builds the link. A
      // failure is rethrown as a BajaRuntimeException carrying only the message;
      // toAuthenticationRealm follows the same pattern.
      saveHostAddress();
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e.getMessage()); 
    }
    return super.toHyperlink();
  }

  @Override
  public String toAuthenticationRealm()
  {
    try
    {
      saveHostAddress();
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e.getMessage()); 
    }
    return super.toAuthenticationRealm();
  }

  @Override
  public int getPort()
  {
    return port;
  }

  @Override
  public String getSessionScheme()
  {
    return sessionScheme;
  }

  /**
   * Saves without auto-saved history. The first query becomes hostOrd. The port comes from the
   * first later fox or foxs query, or else defaultPort. For example, an ip query followed by a fox
   * query with port 4911 gives 4911, while an ip query alone gives 1911 on the default handler.
   */
  protected void saveHostAddress() throws Exception
  {
    ordFE.setModified();
    ordFE.setAutoSaveHistory(false);
    BOrd ord = (BOrd)ordFE.saveValue();
    OrdQuery[] queries = ord.parse();
    hostOrd = BOrd.make(queries[0]);
    int foxPort = defaultPort;
    for (int i = 1; i < queries.length; i++)
    {
      // Get port
      if ( queries[i] instanceof BFoxScheme.FoxQuery )
      {
        BFoxScheme.FoxQuery foxQuery = (BFoxScheme.FoxQuery) queries[i];
        foxPort = foxQuery.getPort();
        break;
      }
      else if ( queries[i] instanceof BFoxsScheme.FoxQuery )
      {
        BFoxsScheme.FoxQuery foxQuery = (BFoxsScheme.FoxQuery) queries[i];
        foxPort = foxQuery.getPort();
        break;
      }
    }
    port = foxPort;
  }

  public void doSaveCnx()
  {
    try
    {
      // Unlike saveHostAddress, this turns auto-save history on before saving.
      ordFE.setAutoSaveHistory(true);
      ordFE.setModified();
      ordFE.saveValue();
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  public void doClearCnx()
  {
    BFacets facets = BFacets.make("wbMenu", BString.make("true"));
    BasicContext context = new BasicContext( facets );
    hostOrd = BOrd.make ( "ip:" );
    ordFE.loadValue(hostOrd, context);
    port = defaultPort;
    try
    {
      // Credentials are replaced by a fresh instance of their current type; if creating it throws,
      // plain username/password credentials are used.
      setCredentials((BICredentials)getCredentials().getType().getInstance());
    }
    catch(Exception e) { setCredentials(new BUsernameAndPassword()); }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxCnxHandler.class);

  private static final String KEY = "open.station";
}
