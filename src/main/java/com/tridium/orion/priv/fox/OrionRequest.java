/*
 * Sends and answers the Orion fox channel's single request and response commands. On the client
 * side each method builds a request with the channel's makeRequest, adds its arguments as named
 * fields and sends it synchronously. It then decodes fields of the same names from the response;
 * session commands also stamp the session on the request and pass each response to
 * assignSessionId. On the server side process switches on the command name and resolves the
 * database or session from the request through OrionCircuit and the channel. It writes results
 * under the field names the client reads, so both halves must change together.
 */
package com.tridium.orion.priv.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.orion.BIOrionApp;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionModule;
import com.tridium.orion.BOrionRoot;
import com.tridium.orion.BOrionService;
import com.tridium.orion.BOrionType;
import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.BSqlUpdate;
import com.tridium.orion.sql.PropertyValue;

import javax.baja.category.BCategoryMask;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.query.BExpression;
import javax.baja.security.BPermissions;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.util.BTypeSpec;

/**
 * OrionRequest carries the requests of the "orion" fox channel that need no stream of objects: the
 * client side sends them (ping, the databases, modules and types of the station's Orion space, and
 * a session's commit, rollback, close, DDL, raw SQL, existence tests and query updates or deletes),
 * the server side (process) answers them from the station's Orion service.
 */
class OrionRequest
{
  /**
   * The channel serves both sides: it makes and sends requests, encodes parameters, and holds the
   * sessions and the permission checks.
   */
  OrionRequest(BOrionChannel channel)
  {
    this.channel = channel;
  }

////////////////////////////////////////////////////////////////
// Client side
////////////////////////////////////////////////////////////////

  /** Asks the station to answer; fails when it cannot. */
  void ping()
    throws Exception
  {
    // The response is discarded: the server answers "ping" with an empty response, so only whether
    // sendSync returns or throws matters.
    channel.sendSync(channel.makeRequest("ping"));
  }

  /** The root of the station's Orion space; its databases are loaded on demand. */
  BOrionRoot loadOrionRoot()
    throws Exception
  {
    // The server answers "root" with an empty response, so this round trip only proves the station
    // answers; the root is made here and handed to the circuit handler.
    channel.sendSync(channel.makeRequest("root"));
    BOrionRoot root = new BOrionRoot();
    channel.circuitHandler.setRoot(root);
    return root;
  }

  FoxDbSpec[] getOrionDatabases()
    throws Exception
  {
    // The server lists only databases whose permissions grant operator read, so this array can be
    // shorter than the station's list, or empty.
    FoxTuple[] dbs = channel.sendSync(channel.makeRequest("dbs")).list("db");
    FoxDbSpec[] specs = new FoxDbSpec[dbs.length];
    for (int i = 0; i < specs.length; ++i)
    {
      FoxMessage m = (FoxMessage)dbs[i];
      // Categories and permissions travel as encoded strings and are decoded through the NULL and
      // DEFAULT instances.
      specs[i] = new FoxDbSpec(m.getString("name"), m.getString("id"),
        (BCategoryMask)BCategoryMask.NULL.decodeFromString(m.getString("categories")),
        (BPermissions)BPermissions.DEFAULT.decodeFromString(m.getString("permissions")));
    }
    return specs;
  }

  /** The id of the database the app of the ord is registered on; null when none. */
  String getDbForApp(BOrd appOrd)
    throws Exception
  {
    FoxRequest req = channel.makeRequest("dbForApp");
    req.add("app", appOrd.toString());
    // The server adds "id" only when it finds a database for the app, so the default null stands
    // for no database.
    return channel.sendSync(req).getString("id", null);
  }

  BOrionModule[] listModules(BFoxOrionDatabase db)
    throws Exception
  {
    FoxRequest req = channel.makeRequest("modules");
    req.add("dbId", db.getId());
    FoxTuple[] list = channel.sendSync(req).list("module");
    BOrionModule[] modules = new BOrionModule[list.length];
    for (int i = 0; i < modules.length; ++i)
    {
      FoxMessage m = (FoxMessage)list[i];
      modules[i] = new BOrionModule(m.getString("name"), (BPermissions)BPermissions.DEFAULT.decodeFromString(m.getString("permissions")));
    }
    return modules;
  }

  BOrionType[] listTypes(BFoxOrionDatabase db, BOrionModule module)
    throws Exception
  {
    FoxRequest req = channel.makeRequest("types");
    req.add("dbId", db.getId());
    // The server fails the request with an OrionException when the database has no module of this
    // name.
    req.add("module", module.getModuleName());
    FoxTuple[] list = channel.sendSync(req).list("type");
    BOrionType[] types = new BOrionType[list.length];
    for (int i = 0; i < types.length; ++i)
    {
      FoxMessage m = (FoxMessage)list[i];
      // The server sends only the type name, so the module name is taken from the argument.
      types[i] = new BOrionType(module.getModuleName(), m.getString("name"), (BPermissions)BPermissions.DEFAULT.decodeFromString(m.getString("permissions")));
    }
    return types;
  }

  /** The type of the relational database the session's Orion database is kept in. */
  BTypeSpec getRdbmsTypeSpec(FoxOrionSession session)
    throws Exception
  {
    FoxRequest req = channel.makeRequest("rdbmsType");
    req.add("dbId", session.getOrionDatabase().getId());
    return (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(channel.sendSync(req).getString("type"));
  }

  void commit(FoxOrionSession session) throws Exception { sessionRequest(session, "commit"); }

  void rollback(FoxOrionSession session) throws Exception { sessionRequest(session, "rollback"); }

  void closeSession(FoxOrionSession session)
    throws Exception
  {
    // With a negative session id no close request is sent; the session is only marked closed
    // locally.
    if (session.getSessionId() < 0) { session.closed(); return; }
    sessionRequest(session, "close");
    // Marked closed only after the remote close returns; if the send throws, the session stays
    // open here.
    session.closed();
  }

  void invokeDdl(FoxOrionSession session, String ddl)
    throws Exception
  {
    FoxRequest req = sessionRequest("ddl", session);
    req.add("ddl", ddl);
    send(session, req);
  }

  int insertRaw(FoxOrionSession session, String sql, BSimple[] params) throws Exception { return raw(session, "insertRaw", sql, params); }
  int updateRaw(FoxOrionSession session, String sql, BSimple[] params) throws Exception { return raw(session, "updateRaw", sql, params); }
  int deleteRaw(FoxOrionSession session, String sql, BSimple[] params) throws Exception { return raw(session, "deleteRaw", sql, params); }

  boolean exists(FoxOrionSession session, OrionType type, PropertyValue[] values)
    throws Exception
  {
    FoxRequest req = sessionRequest("exists", session);
    req.add("type", type.getOrionTypeId().encodeToString());
    // Values are encoded under the prefix "pv"; the server decodes them against the type it looks
    // up from the same encoded type id.
    channel.encodePropertyValues(req, "pv", values);
    return send(session, req).getBoolean("exists");
  }

  int qupdate(FoxOrionSession session, BSqlUpdate update)
    throws Exception
  {
    FoxRequest req = sessionRequest("qupdate", session);
    // The update travels as a marshalled value document string, which the server unmarshals and
    // casts back to BSqlUpdate.
    req.add("update", ValueDocEncoder.marshal(update));
    return send(session, req).getInt("count");
  }

  int qdelete(FoxOrionSession session, OrionType type, BExpression condition)
    throws Exception
  {
    FoxRequest req = sessionRequest("qdelete", session);
    req.add("type", type.getOrionTypeId().encodeToString());
    // A null condition leaves the field out; the server reads it with a null default and passes
    // null on to delete.
    if (condition != null) req.add("condition", ValueDocEncoder.marshal(condition));
    return send(session, req).getInt("count");
  }

  private int raw(FoxOrionSession session, String command, String sql, BSimple[] params)
    throws Exception
  {
    FoxRequest req = sessionRequest(command, session);
    req.add("sql", sql);
    // With null params no parameter fields are added.
    if (params != null) channel.encodeParameters(req, params);
    return send(session, req).getInt("count");
  }

  /**
   * This overload takes the session first and also sends the request; the one below takes the
   * command first and only builds it.
   */
  private void sessionRequest(FoxOrionSession session, String command)
    throws Exception
  {
    send(session, sessionRequest(command, session));
  }

  private FoxRequest sessionRequest(String command, FoxOrionSession session)
  {
    FoxRequest req = channel.makeRequest(command);
    // The server reads the session back from this request, for example its "sessionId" field in
    // the close case.
    channel.setSession(session, req);
    return req;
  }

  private FoxResponse send(FoxOrionSession session, FoxRequest req)
    throws Exception
  {
    FoxResponse resp = channel.sendSync(req);
    // Every session command's response passes through here, so the session takes up whatever id
    // the server's getSession recorded in it.
    channel.assignSessionId(session, resp);
    return resp;
  }

////////////////////////////////////////////////////////////////
// Server side
////////////////////////////////////////////////////////////////

  FoxResponse process(FoxRequest req)
    throws Exception
  {
    FoxResponse resp = new FoxResponse(req);
    String cmd = req.command;
    // Read once per request; the dbs and dbForApp cases search the service's Orion space.
    BOrionService service = OrionCircuit.service();
    switch (cmd)
    {
      // Both commands need no data; an empty response is the whole answer.
      case "ping":
      case "root":
        return resp;

      case "dbs":
        for (BOrionDatabase db : service.getOrionSpace().getOrionDatabases())
        {
          BPermissions permissions = channel.getPermissionsFor(db);
          // Databases the user may not read as operator are left out entirely, not sent with
          // reduced permissions.
          if (!permissions.hasOperatorRead()) continue;
          FoxMessage m = new FoxMessage("db");
          m.add("name", db.getName());
          m.add("id", db.getId());
          m.add("categories", db.getCategoryMask().encodeToString());
          m.add("permissions", permissions.encodeToString());
          resp.add("db", m);
        }
        return resp;

      case "dbForApp":
      {
        // The ord is resolved against the station and must yield a BIOrionApp, or the cast fails
        // the request.
        BOrionDatabase db = service.getOrionSpace().getOrionDatabaseForApp((BIOrionApp)BOrd.make(req.getString("app")).get(Sys.getStation()));
        if (db != null) resp.add("id", db.getId());
        return resp;
      }

      case "modules":
        // Unlike dbs, modules are not filtered; each carries its own permissions for the client to
        // apply.
        for (BOrionModule module : OrionCircuit.database(req).getModules())
        {
          FoxMessage m = new FoxMessage("module");
          m.add("name", module.getModuleName());
          m.add("permissions", channel.getPermissionsFor(module).encodeToString());
          resp.add("module", m);
        }
        return resp;

      case "types":
      {
        BOrionModule module = OrionCircuit.database(req).getModule(req.getString("module"));
        if (module == null) throw new OrionException("No module " + req.getString("module"));
        for (BOrionType type : module.getTypes())
        {
          FoxMessage m = new FoxMessage("type");
          m.add("name", type.getTypeName());
          m.add("permissions", channel.getPermissionsFor(type).encodeToString());
          resp.add("type", m);
        }
        return resp;
      }

      case "rdbmsType":
        resp.add("type", OrionCircuit.database(req).getRdbms().getType().getTypeSpec().encodeToString());
        return resp;

      case "commit":
        channel.getSession(req, resp, true).commit();
        return resp;

      case "rollback":
        channel.getSession(req, resp, true).rollback();
        return resp;

      case "close":
      {
        // The session is fetched before its id is unregistered, and unregistered before close, so
        // the id is gone even if close throws.
        OrionSession session = channel.getSession(req, resp, false);
        channel.unregisterSession(req.getInt("sessionId"));
        session.close();
        return resp;
      }

      case "ddl":
      {
        String ddl = req.getString("ddl");
        // The lambda ignores its context argument and always returns the same DDL text sent by the
        // client.
        channel.getSession(req, resp, true).invokeDdl(cx -> ddl);
        return resp;
      }

      case "insertRaw":
        resp.add("count", channel.getSession(req, resp, true).insert(req.getString("sql"), channel.decodeParameters(req)));
        return resp;

      case "updateRaw":
        resp.add("count", channel.getSession(req, resp, true).update(req.getString("sql"), channel.decodeParameters(req)));
        return resp;

      case "deleteRaw":
        resp.add("count", channel.getSession(req, resp, true).delete(req.getString("sql"), channel.decodeParameters(req)));
        return resp;

      case "exists":
      {
        OrionSession session = channel.getSession(req, resp, true);
        // The type is resolved in the session's own database from the id string the client
        // encoded.
        OrionType type = session.getOrionDatabase().getType(BOrionTypeId.make(req.getString("type")));
        resp.add("exists", session.exists(type, channel.decodePropertyValues(type, req, "pv")));
        return resp;
      }

      case "qupdate":
      {
        OrionSession session = channel.getSession(req, resp, true);
        resp.add("count", session.update((BSqlUpdate)ValueDocDecoder.unmarshal(req.getString("update"))));
        return resp;
      }

      case "qdelete":
      {
        OrionSession session = channel.getSession(req, resp, true);
        OrionType type = session.getOrionDatabase().getType(BOrionTypeId.make(req.getString("type")));
        String condition = req.getString("condition", null);
        // A missing condition is passed to delete as null rather than unmarshalled.
        resp.add("count", session.delete(type, condition == null ? null : (BExpression)ValueDocDecoder.unmarshal(condition)));
        return resp;
      }

      default:
        // Any command name not handled above fails the request.
        throw new InvalidCommandException(cmd);
    }
  }

  private final BOrionChannel channel;
}
