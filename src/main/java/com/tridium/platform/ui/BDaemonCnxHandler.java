/*
 * A workbench connection handler for platform daemon sessions that builds on the host handler by
 * adding a daemon port. A BDaemonSessionOrdFE collects the host and port. Before a hyperlink or
 * authentication realm is produced, saveHostAddress reads that editor, splits the ord into hostOrd
 * and port, and falls back to defaultPort. doSaveCnx saves the editor again with history on, and
 * doClearCnx returns the handler to its starting state.
 */
package com.tridium.platform.ui;

import com.tridium.platform.daemon.BDaemonScheme;
import com.tridium.workbench.auth.BHostCnxHandler;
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

/**
 * Connection handler for opening platform daemon sessions.
 */
public class BDaemonCnxHandler
   extends BHostCnxHandler
{
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BDaemonCnxHandler.class);

   private static final String KEY = "open.daemon";
   /**
    * Create an open.daemon cnxHandler with the module lexicon.
    */
   public BDaemonCnxHandler()
   {
      // Takes the lexicon from this type's own module and uses the "open.daemon" key.
      this(TYPE.getModule().getLexicon(), KEY);
   }
   /**
    * Create a daemon cnxHandler with the specified lexicon and key.
    */
   public BDaemonCnxHandler(Lexicon lex, String key)
   {
      // Defaults are the daemon scheme id, port 3011, a daemon session ord editor and empty
      // username/password credentials.
      this(BDaemonScheme.INSTANCE.getId(), 
          3011, 
          new BDaemonSessionOrdFE(), 
          new BUsernameAndPassword(), 
          lex, 
          key);
   }
   /**
    * Create a daemon cnxHandler with the specified scheme, port, editor and credentials.
    */
   public BDaemonCnxHandler(String scheme, int defaultPort, BHostOrdFE ordFE, BICredentials cred, Lexicon lex, String key)
   {
      super(scheme, defaultPort, ordFE, cred, lex, key);
      // The editor loads through a context carrying the facet wbMenu=true, the same context
      // doClearCnx builds.
      BFacets facets = BFacets.make("wbMenu", BString.make("true"));
      BasicContext context = new BasicContext(facets);
      
      // Starts with an "ip:" ord that has no host text.
      hostOrd = BOrd.make("ip:");
      this.ordFE.loadValue(hostOrd, context);
   }
   
   /**
    * The editor is read first so the inherited link is built from the current host and port; any
    * failure is rethrown as a BajaRuntimeException holding only the message.
    */
   public BOrd toHyperlink()
   {
      try
      {
         saveHostAddress();
      }
      catch (Exception e)
      {
         throw new BajaRuntimeException(e.getMessage());
      }
      
      return super.toHyperlink();
   }

   /**
    * Follows the same save-then-delegate order as toHyperlink, so the realm uses the current host
    * and port.
    */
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
   
   public int getPort()
   {
      return port;
   }
   
   public String getSessionScheme()
   {
      return sessionScheme;
   }

   protected void saveHostAddress() throws Exception
   {
      // Go get the address
      ordFE.setModified();
      // History is turned off for this read, whereas doSaveCnx turns it on before saving.
      ordFE.setAutoSaveHistory(false);
      BOrd ord = (BOrd)ordFE.saveValue();

      // parse the ord into its pieces
      OrdQuery[] queries = ord.parse();
      // Only the first query of the ord is kept as the host; any later queries are inspected below
      // for a port.
      hostOrd = BOrd.make(queries[0]);

      // Set the port for the default
      port = defaultPort;

      // If we have something in the host...
      if (!ord.isNull())
      {
         // Find the port query if there is one
         for (int i = 1; i < queries.length; i++)
         {
            // The first daemon query after the host sets the port, e.g. one carrying 4000 gives
            // port 4000; with none, port stays at defaultPort.
            if (queries[i] instanceof BDaemonScheme.DaemonQuery)
            {
               BDaemonScheme.DaemonQuery query = (BDaemonScheme.DaemonQuery)queries[i];
               port = query.getPort();
               break;
            }
         }
      }
   }
   
    
    /**
     * Saves with history enabled; failures are only printed, so callers get no error.
     */
    public void doSaveCnx()
    {
       try
       {
          ordFE.setAutoSaveHistory(true);
          ordFE.setModified(); 
          ordFE.saveValue();
       }
       catch (Exception e)
       {
          e.printStackTrace();
       }
    }

   /**
    * Resets the editor, port and credentials to the same state the constructor starts with.
    */
   public void doClearCnx()
   {
      BFacets facets = BFacets.make("wbMenu", BString.make("true"));
      BasicContext context = new BasicContext(facets);
      hostOrd = BOrd.make("ip:");
      ordFE.loadValue(hostOrd, context);
      port = defaultPort;
      setCredentials(new BUsernameAndPassword());
   }
   
}
