/*
 * Client-side Orion space that gets its root and database information over a Fox session through a
 * channel named "orion". init stores the session and loads the root from that channel, so it must
 * run before any method that calls getChannel. getChannel looks up the channel on the session's
 * connection and adds a new one on first use. Checked failures from the request handler are
 * wrapped in OrionException, and runtime exceptions pass through unchanged. Transactions commit by
 * sending their sync buffer through the channel's circuit handler.
 */
package com.tridium.orion.priv.fox;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BIFoxProxySpace;
import com.tridium.orion.BIOrionApp;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionModule;
import com.tridium.orion.BOrionRoot;
import com.tridium.orion.BOrionSpace;
import com.tridium.orion.BOrionType;
import com.tridium.orion.OrionException;
import com.tridium.orion.priv.sys.OrionLoadCallbacks;

import java.util.HashMap;

import javax.baja.naming.BOrd;
import javax.baja.rdb.BRdbms;
import javax.baja.space.LoadCallbacks;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxOrionSpace
   extends BOrionSpace
   implements BIFoxProxySpace
{

   public LoadCallbacks getLoadCallbacks()
   {
    return loadCallbacks;
   }

   public void init(BFoxSession foxSession) throws Exception
   {
      this.foxSession = foxSession;

      // The root component is requested from the remote side rather than built locally.
      setRootComponent(getChannel().requestHandler.loadOrionRoot());
   }

   public void cleanup(BFoxSession foxSession) throws Exception
   {
      // After cleanup getFoxSession returns null, so getChannel would throw a NullPointerException
      // until init runs again.
      this.foxSession = null;
   }

   public BOrionDatabase getOrionDatabase(String dbId)
   {
      BOrionRoot root = (BOrionRoot)getRootComponent();
      // Slots are loaded first so the database children exist before lookup by id.
      root.loadSlots();
      return (BOrionDatabase)root.get(dbId);
   }

   public BOrionDatabase getOrionDatabase(BRdbms rdbms)
   {
      return getOrionDatabase(rdbms.getName());
   }


   public BOrionDatabase getOrionDatabaseForApp(BOrd appOrd)
   {
      // Only non-null results are cached, so an app with no database asks the remote side again on
      // each call.
      BOrionDatabase db = dbsByAppOrd.get(appOrd);
      if (db == null)
      {
         try
         {
            String dbId = getChannel().requestHandler.getDbForApp(appOrd);
            if (dbId != null)
               db = getOrionDatabase(dbId);
            if (db != null)
               dbsByAppOrd.put(appOrd, db);
         }
         catch (RuntimeException ex)
         {
            // Runtime exceptions are rethrown as they are, so only checked exceptions get wrapped.
            throw ex;
         }
         catch (Exception ex)
         {
            // Failures are thrown so they are not mistaken for an app with no database.
            throw new OrionException("Cannot get database for " + appOrd, ex);
         }
      }
      return db;
   }


   public BOrionDatabase getOrionDatabaseForApp(BIOrionApp app)
   {
      // The app must be a BComponent, and its ord in the session becomes the cache key.
      return getOrionDatabaseForApp(((BComponent)app).getOrdInSession());
   }

   public BOrionDatabase[] getOrionDatabases() throws Exception
   {
      BOrionChannel channel = getChannel();
      FoxDbSpec[] dbIds = channel.requestHandler.getOrionDatabases();
      // A new proxy is built for each spec on every call; these results are not cached.
      BFoxOrionDatabase[] dbs = new BFoxOrionDatabase[dbIds.length];
      for (int i = 0; i < dbIds.length; ++i)
         dbs[i] = new BFoxOrionDatabase(this, dbIds[i]);
      return dbs;
   }

   public BOrionModule[] listModules(BOrionDatabase db)
   {
      BOrionChannel channel = getChannel();
      try
      {
         return channel.requestHandler.listModules((BFoxOrionDatabase)db);
      }
      catch (RuntimeException ex)
      {
         throw ex;
      }
      catch (Exception ex)
      {
         throw new OrionException("Cannot list modules for " + db.getName(), ex);
      }
   }

   public BOrionType[] listTypes(BOrionDatabase db, BOrionModule module)
   {
      BOrionChannel channel = getChannel();
      try
      {
         return channel.requestHandler.listTypes((BFoxOrionDatabase)db, module);
      }
      catch (RuntimeException ex)
      {
         throw ex;
      }
      catch (Exception ex)
      {
         throw new OrionException("Cannot list modules for " + db.getName(), ex);
      }
   }

   public Transaction newTransaction(Context cx)
   {
      // The anonymous subclass commits by pushing the buffered changes to the remote side in one
      // call.
      return new Transaction(this, getEncodingContext(cx))
      {
         public void commit(Context cx) throws Exception
         {
            BFoxOrionSpace.this.getChannel().circuitHandler.commitSyncBuffer(this);
         }
      };
   }

   public BFoxSession getFoxSession() { return foxSession; }

   /**
    * Synchronized so that two threads cannot both find no channel and each add one under "orion".
    */
   public synchronized BOrionChannel getChannel()
   {
      BOrionChannel channel = null;
      BFoxClientConnection conn = getFoxSession().getConnection();
      channel = (BOrionChannel)conn.getChannels().get("orion");
      if (channel == null)
      {
         channel = new BOrionChannel();
         conn.getChannels().add("orion", channel);
      }

      return channel;
   }

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BFoxOrionSpace.class);

   private BFoxSession foxSession;
   private OrionLoadCallbacks loadCallbacks = new OrionLoadCallbacks();
   /**
    * Cache of app ord to database, kept across cleanup and init for the life of this object.
    */
   private HashMap<BOrd, BOrionDatabase> dbsByAppOrd = new HashMap<BOrd, BOrionDatabase>();
}
