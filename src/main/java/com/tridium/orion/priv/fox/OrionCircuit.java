/*
 * Carries Orion session operations between a client and a station, one fox circuit per call. On
 * the client, each operation builds a "req" message, with objects as the "objs" blob, types as
 * encoded type ids, and SQL or parameters added through the channel. call then opens a circuit
 * named by the command, writes the session or an empty "session" message, then the request, and
 * reads the reply. On the station, circuitOpened reads that same sequence, and serve dispatches
 * the command to the session or database and fills the reply. Category-mask changes travel both
 * ways as path-and-mask ops that applySync makes below an Orion root.
 */
package com.tridium.orion.priv.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BNameFactory;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionRoot;
import com.tridium.orion.BOrionService;
import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.BTypeDependency;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.sys.OrionSyncBuffer;
import com.tridium.orion.priv.util.CursorUtil;
import com.tridium.orion.sql.BatchStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.category.BCategoryMask;
import javax.baja.collection.AbstractCursor;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.query.BQuery;
import javax.baja.sync.SetCategoryMaskOp;
import javax.baja.sync.SyncBuffer;
import javax.baja.sync.SyncOp;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;

/**
 * OrionCircuit carries the operations of the "orion" fox channel that move Orion objects and types:
 * each is a circuit of the operation's command on which the client writes its session, then one
 * request message (objects in the "objs" blob, in the XML that OrionOutput writes and OrionInput
 * reads), and the server answers one response message ("err" when it failed). The server also
 * sends the category changes of its Orion space to the client ("sync").
 */
class OrionCircuit
{
  OrionCircuit(BOrionChannel channel)
  {
    // The channel supplies the circuits, session handling, parameter encoding and encryption
    // contexts for every call.
    this.channel = channel;
  }

////////////////////////////////////////////////////////////////
// Client side: objects
////////////////////////////////////////////////////////////////

  void insert(FoxOrionSession session, BIOrionObject obj)
    throws Exception
  {
    FoxMessage req = new FoxMessage("req");
    req.add("objs", objects(new BIOrionObject[] { obj }));
    // The station returns the inserted object, so the values the database assigned are copied
    // back, but only when exactly one object arrived.
    BIOrionObject[] result = objects(session, call(session, "insert", req));
    if (result.length == 1) obj.copyFrom(result[0]);
    // The database is set whether or not the copy happened.
    obj.setOrionDatabase(session.getOrionDatabase());
  }

  void update(FoxOrionSession session, BIOrionObject obj, boolean force)
    throws Exception
  {
    FoxMessage req = new FoxMessage("req");
    req.add("objs", objects(new BIOrionObject[] { obj }));
    req.add("force", force);
    // The reply carries nothing back. The station re-reads the object through updates, so every
    // property counts as modified, and passes force to its session.
    call(session, "update", req);
  }

  void persist(FoxOrionSession session, BIOrionObject obj)
    throws Exception
  {
    FoxMessage req = new FoxMessage("req");
    req.add("objs", objects(new BIOrionObject[] { obj }));
    BIOrionObject[] result = objects(session, call(session, "persist", req));
    // This works like insert, copying back the station's object, but leaves the object's database
    // unchanged.
    if (result.length == 1) obj.copyFrom(result[0]);
  }

  boolean delete(FoxOrionSession session, BIOrionObject obj)
    throws Exception
  {
    FoxMessage req = new FoxMessage("req");
    req.add("objs", objects(new BIOrionObject[] { obj }));
    // The station fills "deleted" from its session's delete result.
    return call(session, "delete", req).getBoolean("deleted");
  }

  BIOrionObject read(FoxOrionSession session, BIOrionObject obj)
    throws Exception
  {
    FoxMessage req = new FoxMessage("req");
    req.add("objs", objects(new BIOrionObject[] { obj }));
    // When the station's read finds nothing, it adds no "objs" blob, so first returns null.
    return first(objects(session, call(session, "read", req)));
  }

  BIOrionObject read(FoxOrionSession session, OrionType type, BSimple key)
    throws Exception
  {
    FoxMessage req = typed(type);
    // The key travels as a one-element parameter list; the station takes element 0.
    channel.encodeParameters(req, new BSimple[] { key });
    return first(objects(session, call(session, "readKey", req)));
  }

  BIOrionObject read(FoxOrionSession session, OrionType type, com.tridium.orion.sql.PropertyValue[] values)
    throws Exception
  {
    FoxMessage req = typed(type);
    // The values go under "pv", and the station decodes them against the same type.
    channel.encodePropertyValues(req, "pv", values);
    return first(objects(session, call(session, "readValues", req)));
  }

  BIOrionObject readRaw(FoxOrionSession session, OrionType type, String sql) throws Exception { return preadRaw(session, type, sql, null); }

  BIOrionObject preadRaw(FoxOrionSession session, OrionType type, String sql, BSimple[] params)
    throws Exception
  {
    FoxMessage req = typed(type);
    req.add("sql", sql);
    // With no parameters, nothing is encoded beyond the type and SQL.
    if (params != null) channel.encodeParameters(req, params);
    return first(objects(session, call(session, "readSql", req)));
  }

  OrionCursor qselect(FoxOrionSession session, BQuery query)
    throws Exception
  {
    FoxMessage req = new FoxMessage("req");
    // The query is sent as value-document text, which the station unmarshals before selecting.
    req.add("query", ValueDocEncoder.marshal(query));
    // No type is given here, so the cursor takes its type from the first returned object.
    return cursor(session, null, call(session, "qselect", req));
  }

  OrionCursor select(FoxOrionSession session, OrionType type, String sql) throws Exception { return pselect(session, type, sql, null); }

  OrionCursor pselect(FoxOrionSession session, OrionType type, String sql, BSimple[] params)
    throws Exception
  {
    FoxMessage req = typed(type);
    req.add("sql", sql);
    if (params != null) channel.encodeParameters(req, params);
    return cursor(session, type, call(session, "selectSql", req));
  }

  OrionCursor select(FoxOrionSession session, OrionType type, com.tridium.orion.sql.PropertyValue[] values)
    throws Exception
  {
    FoxMessage req = typed(type);
    channel.encodePropertyValues(req, "pv", values);
    return cursor(session, type, call(session, "selectValues", req));
  }

  OrionCursor scan(FoxOrionSession session, OrionType type)
    throws Exception
  {
    // A scan sends only the type.
    return cursor(session, type, call(session, "scan", typed(type)));
  }

  OrionCursor linkedScan(FoxOrionSession session, BIOrionObject obj, OrionType linkType, OrionType scanType)
    throws Exception
  {
    FoxMessage req = new FoxMessage("req");
    req.add("objs", objects(new BIOrionObject[] { obj }));
    // The link type and scan type both go as encoded type ids, and the station resolves both in
    // its session's database.
    req.add("link", linkType.getOrionTypeId().encodeToString());
    req.add("type", scanType.getOrionTypeId().encodeToString());
    return cursor(session, scanType, call(session, "linkedScan", req));
  }

  void batchInsert(FoxOrionSession session, FoxBatch batch) throws Exception { batch(session, "batchInsert", batch); }
  void batchUpdate(FoxOrionSession session, FoxBatch batch) throws Exception { batch(session, "batchUpdate", batch); }
  void batchPersist(FoxOrionSession session, FoxBatch batch) throws Exception { batch(session, "batchPersist", batch); }
  void batchDelete(FoxOrionSession session, FoxBatch batch) throws Exception { batch(session, "batchDelete", batch); }

  /**
   * Sends all objects of the batch in order, with the batch's type, and runs them on the station
   * as one batch statement.
   */
  private void batch(FoxOrionSession session, String command, FoxBatch batch)
    throws Exception
  {
    BIOrionObject[] objs = new BIOrionObject[batch.size()];
    for (int i = 0; i < objs.length; ++i) objs[i] = batch.get(i);
    FoxMessage req = typed(batch.getOrionType());
    req.add("objs", objects(objs));
    // Only batch inserts and persists get objects back. For updates and deletes the result is
    // empty, so nothing is copied.
    BIOrionObject[] result = objects(session, call(session, command, req));
    // inserted and persisted objects come back with what the database gave them (their identities)
    for (int i = 0; i < result.length && i < objs.length; ++i) objs[i].copyFrom(result[i]);
  }

////////////////////////////////////////////////////////////////
// Client side: types and sync
////////////////////////////////////////////////////////////////

  OrionType getType(BFoxOrionDatabase db, BOrionTypeId id)
    throws Exception
  {
    FoxMessage req = new FoxMessage("req");
    req.add("dbId", db.getId());
    req.add("type", id.encodeToString());
    // A null session makes call write an empty "session" message. needsSession is false for this
    // command, so the station reads and discards that message.
    FoxMessage resp = call(null, "getType", req);
    byte[] types = resp.getBlob("types", null);
    // The station adds no "types" blob when it has no such type, so this returns null.
    return types == null ? null : new OrionInput(db, new ByteArrayInputStream(types), decoding()).readType();
  }

  BTypeDependency[] getDependentTypes(BFoxOrionDatabase db, OrionType toType)
    throws Exception
  {
    FoxMessage req = new FoxMessage("req");
    req.add("dbId", db.getId());
    req.add("type", toType.getOrionTypeId().encodeToString());
    FoxTuple[] list = call(null, "dependents", req).list("dep");
    BTypeDependency[] deps = new BTypeDependency[list.length];
    for (int i = 0; i < deps.length; ++i)
      deps[i] = (BTypeDependency)BTypeDependency.makeSelf(toType.getOrionTypeId()).decodeFromString(((com.tridium.fox.message.FoxString)list[i]).value);
    return deps;
  }

  BNameFactory getNameFactory(BFoxOrionDatabase db, OrionType type)
    throws Exception
  {
    FoxMessage req = new FoxMessage("req");
    req.add("dbId", db.getId());
    req.add("type", type.getOrionTypeId().encodeToString());
    String f = call(null, "nameFactory", req).getString("factory", null);
    // A missing "factory" means the station's database had no name factory for the type.
    return f == null ? null : (BNameFactory)ValueDocDecoder.unmarshal(f);
  }

  /** Sends the category changes of the transaction to the station, which makes them in its Orion space. */
  void commitSyncBuffer(SyncBuffer buffer)
    throws Exception
  {
    // Only the category ops of the transaction are sent, and syncMessage filters again to
    // SetCategoryMaskOp.
    FoxMessage req = syncMessage(OrionSyncBuffer.getCategoryOps(buffer));
    // The station applies these with keep set, so its service also records each mask.
    call(null, "commitSync", req);
  }

////////////////////////////////////////////////////////////////
// Server side
////////////////////////////////////////////////////////////////

  /** Sends the category changes of the station's Orion space to the client. */
  void sendSyncBufferToClient(SyncBuffer buffer)
    throws Exception
  {
    // An empty or null buffer opens no circuit.
    if (buffer == null || buffer.size() == 0) return;
    FoxCircuit c = channel.openCircuit("sync");
    try
    {
      c.writeMessage(new FoxMessage("session"));
      c.writeMessage(syncMessage(buffer));
      // The reply is read before the circuit closes, so this returns only after the client has
      // served the "sync" circuit and answered.
      c.readMessage();
    }
    finally { c.close(); }
  }

  void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    try
    {
      // The reply is created before serving so that getSession and serve can both add fields to
      // it.
      FoxMessage resp = new FoxMessage("resp");
      try
      {
        String cmd = circuit.command;
        OrionSession session = needsSession(cmd) ? channel.getSession(circuit, resp, true) : null;
        // With no session, the first message is read and dropped here, so the next read is always
        // the request.
        if (session == null) circuit.readMessage();
        FoxMessage req = circuit.readMessage();
        serve(cmd, session, req, resp);
      }
      catch (Exception e)
      {
        // A fresh reply replaces any partly filled one, so a failure sends back only "err",
        // holding the message or the exception's text.
        resp = new FoxMessage("resp");
        resp.add("err", e.getMessage() == null ? e.toString() : e.getMessage());
      }
      // Exactly one reply is written per circuit, and the finally block then closes it.
      circuit.writeMessage(resp);
    }
    finally { circuit.close(); }
  }

  private static boolean needsSession(String cmd)
  {
    // These five commands work on a database chosen by dbId or on an Orion root, so they need no
    // session.
    return !(cmd.equals("getType") || cmd.equals("dependents") || cmd.equals("nameFactory") || cmd.equals("commitSync") || cmd.equals("sync"));
  }

  private void serve(String cmd, OrionSession session, FoxMessage req, FoxMessage resp)
    throws Exception
  {
    switch (cmd)
    {
      case "insert":
      {
        // Single-object commands use the first decoded object. An empty "objs" blob makes the
        // index fail, and that failure comes back as "err".
        BIOrionObject obj = objects(session, req)[0];
        session.insert(obj);
        resp.add("objs", objects(new BIOrionObject[] { obj }));
        return;
      }
      case "update":
        // updates marks every property modified, so the whole row is written.
        session.update(updates(session, req)[0], req.getBoolean("force", false));
        return;
      case "persist":
      {
        BIOrionObject obj = objects(session, req)[0];
        session.persist(obj);
        resp.add("objs", objects(new BIOrionObject[] { obj }));
        return;
      }
      case "delete":
        resp.add("deleted", session.delete(objects(session, req)[0]));
        return;
      case "read":
        result(resp, session.read(objects(session, req)[0]));
        return;
      case "readKey":
        result(resp, session.read(type(session, req), channel.decodeParameters(req)[0]));
        return;
      case "readValues":
      {
        OrionType type = type(session, req);
        result(resp, session.read(type, channel.decodePropertyValues(type, req, "pv")));
        return;
      }
      case "readSql":
        result(resp, session.read(type(session, req), req.getString("sql"), channel.decodeParameters(req)));
        return;
      case "qselect":
        results(resp, session.select((BQuery)ValueDocDecoder.unmarshal(req.getString("query"))));
        return;
      case "selectSql":
        results(resp, session.select(type(session, req), req.getString("sql"), channel.decodeParameters(req)));
        return;
      case "selectValues":
      {
        OrionType type = type(session, req);
        results(resp, session.select(type, channel.decodePropertyValues(type, req, "pv")));
        return;
      }
      case "scan":
        results(resp, session.scan(type(session, req)));
        return;
      case "linkedScan":
      {
        BOrionDatabase db = session.getOrionDatabase();
        // The link type comes from the session's database by its encoded id, and the scanned type
        // comes through type().
        results(resp, session.linkedScan(objects(session, req)[0], db.getType(BOrionTypeId.make(req.getString("link"))), type(session, req)));
        return;
      }
      case "batchInsert":
      case "batchUpdate":
      case "batchPersist":
      case "batchDelete":
      {
        OrionType type = type(session, req);
        // Batch updates are decoded through updates so that every column of each object is
        // written.
        BIOrionObject[] objs = cmd.equals("batchUpdate") ? updates(session, req) : objects(session, req);
        BatchStatement batch = cmd.equals("batchInsert") ? session.batchInsert(type) : cmd.equals("batchUpdate") ? session.batchUpdate(type)
          : cmd.equals("batchPersist") ? session.batchPersist(type) : session.batchDelete(type);
        for (BIOrionObject o : objs) batch.add(o);
        batch.execute();
        // Objects go back in their request order, so the client can copy them back by position.
        if (cmd.equals("batchInsert") || cmd.equals("batchPersist")) resp.add("objs", objects(objs));
        return;
      }
      case "getType":
      {
        OrionType type = database(req).getType(BOrionTypeId.make(req.getString("type")));
        // With no such type the reply is empty, and the client's getType returns null.
        if (type == null) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OrionOutput out = new OrionOutput(bytes, encoding());
        out.writeType(type);
        out.flush();
        // The type is written by OrionOutput with the encoding context, and the client reads it
        // back with OrionInput.
        resp.add("types", bytes.toByteArray());
        return;
      }
      case "dependents":
      {
        BOrionDatabase db = database(req);
        for (BTypeDependency d : db.getDependentTypes(db.getType(BOrionTypeId.make(req.getString("type")))))
          resp.add("dep", d.encodeToString());
        return;
      }
      case "nameFactory":
      {
        BOrionDatabase db = database(req);
        BNameFactory f = db.getNameFactory(db.getType(BOrionTypeId.make(req.getString("type"))));
        if (f != null) resp.add("factory", ValueDocEncoder.marshal(f));
        return;
      }
      case "commitSync":
        // Changes sent by a client are made in the service's Orion space and also kept in the
        // service.
        applySync(req, service().getOrionSpace().getRootComponent(), true);
        return;
      case "sync":
        // On the client, changes arrive only after setRoot has given a root; until then they are
        // dropped.
        if (root != null) applySync(req, root, false);
        return;
      default:
        throw new InvalidCommandException(cmd);
    }
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** Runs the command on a circuit: the session (if any), the request, then the response. */
  private FoxMessage call(FoxOrionSession session, String command, FoxMessage req)
    throws Exception
  {
    FoxCircuit c = channel.openCircuit(command);
    try
    {
      // The circuit carries, in order, the session, then the request, then one reply.
      if (session != null) channel.setSession(session, c);
      else c.writeMessage(new FoxMessage("session"));
      c.writeMessage(req);
      FoxMessage resp = c.readMessage();
      String err = resp.getString("err", null);
      // An error text from the station surfaces as an OrionException, and the session id is not
      // taken from a failed reply.
      if (err != null) throw new OrionException(err);
      // A successful reply may carry the session id the station gave this session.
      if (session != null) channel.assignSessionId(session, resp);
      return resp;
    }
    finally { c.close(); }
  }

  private static FoxMessage typed(OrionType type)
  {
    FoxMessage req = new FoxMessage("req");
    req.add("type", type.getOrionTypeId().encodeToString());
    return req;
  }

  /**
   * An empty result gives null rather than an exception.
   */
  private static BIOrionObject first(BIOrionObject[] objs) { return objs.length == 0 ? null : objs[0]; }

  /** The objects (with their types) as the XML that OrionInput reads. */
  private byte[] objects(BIOrionObject[] objs)
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    OrionOutput out = new OrionOutput(bytes, encoding());
    // All objects go into one stream, which the reader consumes until readObject returns null.
    for (BIOrionObject o : objs) out.writeObject(o);
    out.flush();
    return bytes.toByteArray();
  }

  /** The objects of the message's "objs" blob. */
  private BIOrionObject[] objects(OrionSession session, FoxMessage msg)
    throws Exception
  {
    byte[] bytes = msg.getBlob("objs", null);
    List<BIOrionObject> list = new ArrayList<>();
    // A missing blob yields an empty array, not an error.
    if (bytes == null) return new BIOrionObject[0];
    OrionInput in = new OrionInput(session, new ByteArrayInputStream(bytes), decoding());
    for (BIOrionObject o; (o = in.readObject()) != null; ) list.add(o);
    return list.toArray(new BIOrionObject[0]);
  }

  /** The objects of the message's "objs" blob, with every property marked modified (for an update). */
  private BIOrionObject[] updates(OrionSession session, FoxMessage msg)
    throws Exception
  {
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    OrionOutput out = new OrionOutput(written, encoding());
    // Each object is decoded normally, re-encoded with writeUpdate, then read back with readUpdate
    // to get it in update form.
    for (BIOrionObject o : objects(session, msg)) out.writeUpdate(o);
    out.flush();
    OrionInput in = new OrionInput(session, new ByteArrayInputStream(written.toByteArray()), decoding());
    List<BIOrionObject> list = new ArrayList<>();
    for (BIOrionObject o; (o = in.readUpdate()) != null; ) list.add(o);
    return list.toArray(new BIOrionObject[0]);
  }

  private void result(FoxMessage resp, BIOrionObject obj)
    throws Exception
  {
    // No blob is added for a null object, which the client reads as no result.
    if (obj != null) resp.add("objs", objects(new BIOrionObject[] { obj }));
  }

  private void results(FoxMessage resp, OrionCursor cursor)
    throws Exception
  {
    // Every row is read into memory at once, and the cursor is closed even if encoding fails.
    try { resp.add("objs", objects(cursor.toArray())); }
    finally { cursor.close(); }
  }

  private OrionCursor cursor(FoxOrionSession session, OrionType type, FoxMessage resp)
    throws Exception
  {
    BIOrionObject[] objs = objects(session, resp);
    // An explicit type wins; otherwise the first object's type is used, or null when nothing came
    // back.
    return new ListCursor(session, type != null ? type : objs.length > 0 ? objs[0].getOrionType() : null, objs);
  }

  private static OrionType type(OrionSession session, FoxMessage req)
    throws Exception
  {
    OrionType type = session.getOrionDatabase().getType(BOrionTypeId.make(req.getString("type")));
    // An unknown type id fails the command, and its text reaches the client as "err".
    if (type == null) throw new OrionException("Unknown type " + req.getString("type"));
    return type;
  }

  static BOrionService service()
  {
    BOrionService service = BOrionService.getService();
    // Without an Orion service on the station, commands that need it fail here.
    if (service == null) throw new OrionException("No Orion service.");
    return service;
  }

  static BOrionDatabase database(FoxMessage req)
    throws Exception
  {
    BOrionDatabase db = service().getOrionDatabase(req.getString("dbId"));
    // The dbId in the request must name a database of the service.
    if (db == null) throw new OrionException("No Orion database " + req.getString("dbId"));
    return db;
  }

  /**
   * The channel makes the encryption context: true gives the one for writing, false the one for
   * reading.
   */
  private Context encoding() { return channel.makeOrionEncryptionContext(null, true); }
  private Context decoding() { return channel.makeOrionEncryptionContext(null, false); }

  /** The category ops of the buffer: the slot path of each component below the Orion root, and its mask. */
  private static FoxMessage syncMessage(SyncBuffer buffer)
  {
    FoxMessage msg = new FoxMessage("sync");
    for (SyncOp op : buffer.list())
    {
      // Only category-mask ops are carried; any other op in the buffer is skipped.
      if (!(op instanceof SetCategoryMaskOp)) continue;
      FoxMessage m = new FoxMessage("op");
      m.add("path", path(op.getComponent()));
      m.add("mask", ((SetCategoryMaskOp)op).getMask());
      msg.add("op", m);
    }
    return msg;
  }

  private static String path(BComponent c)
  {
    StringBuilder s = new StringBuilder();
    // The path is built by walking up the parents to the Orion root, prepending each escaped name.
    // For example, a root holding a that holds b gives "/a/b".
    for (BComplex p = c; p != null && !(p instanceof BOrionRoot); p = p.getParent())
      s.insert(0, "/" + SlotPath.escape(p.getName()));
    return s.toString();
  }

  /** Makes the category changes of the message on the components below the root. */
  private void applySync(FoxMessage msg, BComponent root, boolean keep)
    throws Exception
  {
    for (FoxTuple t : msg.list("op"))
    {
      FoxMessage m = (FoxMessage)t;
      BComponent c = root;
      // Splitting "/a/b" gives "", "a", "b"; the empty leading segment is skipped.
      for (String name : m.getString("path").split("/"))
      {
        if (name.isEmpty()) continue;
        // Slots are loaded before each lookup so that children not yet loaded are found.
        c.loadSlots();
        BObject kid = c.get(name);
        // If a name is missing or is not a component, that op is skipped rather than failing the
        // whole message.
        if (!(kid instanceof BComponent)) { c = null; break; }
        c = (BComponent)kid;
      }
      if (c == null) continue;
      BCategoryMask mask = (BCategoryMask)BCategoryMask.NULL.decodeFromString(m.getString("mask"));
      c.setCategoryMask(mask, null);
      // With keep set, the service also stores the mask under the "orion:" ord of the same path.
      if (keep) service().setCategoryMask(BOrd.make("orion:" + m.getString("path")), mask);
    }
  }

  /** The client's Orion root (loadOrionRoot), where category changes of the station arrive. */
  void setRoot(BOrionRoot root) { this.root = root; }

  /** A cursor over objects read from the station. */
  private static final class ListCursor
    extends AbstractCursor<BObject>
    implements OrionCursor
  {
    /**
     * Iterates an array already fetched from the station, so it needs no connection while
     * iterating.
     */
    ListCursor(OrionSession session, OrionType type, BIOrionObject[] objs)
    {
      this.session = session;
      this.type = type;
      this.objs = objs;
    }

    public OrionType getOrionType() { return type; }
    public OrionSession getSession() { return session; }
    public Context getContext() { return session; }

    public BIOrionObject[] toArray() { return CursorUtil.toArray(this); }

    public boolean nextComponent() { return next(BComponent.class); }

    /**
     * Elements that are not instances of the class are skipped; false means the array is used up.
     */
    public boolean next(Class<?> typeClass)
    {
      while (next()) if (typeClass.isInstance(get())) return true;
      return false;
    }

    /**
     * index starts at -1, so the first advance moves to element 0.
     */
    protected boolean advanceCursor() { return ++index < objs.length; }
    protected BObject doGet() { return (BObject)objs[index]; }

    private final OrionSession session;
    private final OrionType type;
    private final BIOrionObject[] objs;
    private int index = -1;
  }

  private final BOrionChannel channel;
  /**
   * The root is volatile so that a root given by setRoot is seen by whichever thread serves the
   * next sync circuit.
   */
  private volatile BComponent root;
}
