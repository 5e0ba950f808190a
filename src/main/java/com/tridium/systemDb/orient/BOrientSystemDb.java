package com.tridium.systemDb.orient;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientGraphFactory;
import com.tinkerpop.blueprints.util.wrappers.id.IdVertex;
import com.tridium.systemDb.BSystemDb;
import com.tridium.systemDb.SystemDbConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.CloseableIterator;
import javax.baja.util.CloseableIteratorWrapper;

/**
 * BOrientSystemDb is the system database kept in an embedded OrientDB graph database: the
 * database files live in the station home's "systemDb/orient" folder; connections share the
 * graph factory of the running database, and queries are translated to OrientDB SQL.
 */
@NiagaraType
public final class BOrientSystemDb
  extends BSystemDb
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrientSystemDb.class);

  public static Logger getLogger() { return LOG; }

  /** The OrientDB system database runs under the system database's licence feature. */
  @Override
  protected void checkLicense()
  {
    Sys.getLicenseManager().checkFeature("tridium", "systemDb");
  }

  @Override
  protected synchronized void initializeDbServer() throws Exception
  {
    if (factory == null) factory = open();
  }

  @Override
  protected synchronized void shutdownDbServer()
  {
    if (factory != null) factory.close();
    factory = null;
  }

  @Override
  protected synchronized boolean isDbServerRunning()
  {
    return factory != null;
  }

  @Override
  public synchronized SystemDbConnection makeConnection(Context cx) throws Exception
  {
    if (factory == null) throw new NotRunningException();
    // opened, as the service's ping takes a connection made to prove the database reachable
    OrientSystemDbConnection conn = new OrientSystemDbConnection(factory, cx);
    conn.connect();
    return conn;
  }

  /**
   * The entities the query finds: each vertex becomes an entity of its ord with its tags (and
   * relations when asked for).
   */
  @Override
  protected CloseableIterator<Entity> doQuery(OrdTarget scope, OrdQuery query, boolean useLightweightResults, boolean includeLightweightRelations)
  {
    List<Entity> result = new ArrayList<>();
    try (OrientSystemDbConnection conn = (OrientSystemDbConnection)makeConnection(scope))
    {
      conn.connect();
      for (Vertex v : conn.getVerticesForQuery(scope, query))
      {
        Vertex base = v instanceof IdVertex ? ((IdVertex)v).getBaseVertex() : v;
        Object id = base.getProperty("__id");
        if (id == null) continue;
        result.add(conn.vertexToLightweightEntity(v, BOrd.make(id.toString()), includeLightweightRelations));
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
    return new CloseableIteratorWrapper<>(result.iterator());
  }

  /** Drops the database and makes it anew, empty; the factory of the new one. */
  synchronized OrientGraphFactory deleteAndRebuildDatabase() throws Exception
  {
    shutdownDbServer();
    try (ODatabaseDocumentTx db = new ODatabaseDocumentTx(url()))
    {
      if (db.exists()) { db.open("admin", "admin"); db.drop(); }
    }
    factory = open();
    return factory;
  }

  private static OrientGraphFactory open()
  {
    OrientGraphFactory f = new OrientGraphFactory(url());
    f.setupPool(1, 10);
    return f;
  }

  /** The embedded database in the station home ("systemDb/orient"). */
  private static String url()
  {
    return "plocal:" + new File(Sys.getStationHome(), "systemDb" + File.separator + "orient").getAbsolutePath();
  }

  private static final Logger LOG = Logger.getLogger("systemDb.orient");

  private OrientGraphFactory factory;
}
