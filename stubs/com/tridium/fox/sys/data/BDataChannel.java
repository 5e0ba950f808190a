// Stand-in for the framework's fox data queries (com.tridium.fox.sys.data): the "data" channel;
// resolve asks the other station to resolve an ord (such as a BQL query) and gives the value it
// resolved to (as a value document); entity queries give the entities the other station's ords
// resolve to (ord, tags and relations), and entities can be exported to a consumer there.
package com.tridium.fox.sys.data;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataChannel
  extends BFoxChannel
{
  public BDataChannel() { super("data"); }

  public BObject resolve(BOrd ord) throws Exception
  {
    FoxRequest req = makeRequest("resolve");
    req.add("ord", ord.toString());
    FoxResponse resp = sendSync(req);
    String err = resp.getString("err", null);
    if (err != null) throw new Exception(err);
    String table = resp.getString("table", null);
    if (table != null) return com.tridium.data.DataTableDecoder.decode(new java.io.DataInputStream(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(table))));
    return ValueDocDecoder.unmarshal(resp.getString("value"));
  }

  /**
   * The entities the ords resolve to on the other station: the validators check the query first
   * (here), the filters sift what comes back; offset and count (-1 for all) cut the list.
   */
  public java.util.List<javax.baja.tag.Entity> resolveEntitiesToList(javax.baja.naming.BOrdList ords, int offset, int count,
    BIPreQueryValidator[] validators, BIPostQueryFilter[] filters) throws Exception
  {
    com.tridium.fox.sys.NiagaraStation station = getConnection().getConnectionTarget(com.tridium.fox.sys.NiagaraStation.class).orElse(null);
    if (validators != null) for (BIPreQueryValidator v : validators) v.validateRemoteQuery(station, ords, offset, count, null);
    FoxRequest req = makeRequest("entities");
    for (BOrd ord : ords) req.add("ord", ord.toString());
    FoxResponse resp = sendSync(req);
    String err = resp.getString("err", null);
    if (err != null) throw new Exception(err);
    java.util.stream.Stream<javax.baja.tag.Entity> entities = java.util.Arrays.stream(resp.list("e")).map(t -> decode((com.tridium.fox.message.FoxMessage)t));
    if (filters != null) for (BIPostQueryFilter f : filters) entities = f.postQueryFilter(entities, null);
    entities = entities.skip(Math.max(0, offset));
    if (count >= 0) entities = entities.limit(count);
    return entities.collect(java.util.stream.Collectors.toList());
  }

  /** True when every consumer ord on the other station names a consumer that takes exported entities. */
  public boolean canExportEntities(javax.baja.naming.BOrdList consumerOrds) throws Exception
  {
    FoxRequest req = makeRequest("canExport");
    for (BOrd ord : consumerOrds) req.add("ord", ord.toString());
    return sendSync(req).getBoolean("ok", false);
  }

  /** Sends the entities (through the filters) to the consumers of the ords on the other station. */
  public void exportEntities(javax.baja.naming.BOrdList consumerOrds, java.util.stream.Stream<javax.baja.tag.Entity> entities,
    javax.baja.sys.Context cx, BIPostQueryFilter[] filters) throws Exception
  {
    if (filters != null) for (BIPostQueryFilter f : filters) if (f != null) entities = f.postQueryFilter(entities, cx);
    FoxRequest req = makeRequest("export");
    for (BOrd ord : consumerOrds) req.add("ord", ord.toString());
    entities.forEach(e -> req.add("e", encode(e)));
    String err = sendSync(req).getString("err", null);
    if (err != null) throw new Exception(err);
  }

  public FoxResponse process(FoxRequest req) throws Exception
  {
    if (req.command.equals("entities") || req.command.equals("canExport") || req.command.equals("export")) return processEntities(req);
    if (!req.command.equals("resolve")) throw new InvalidCommandException(req.command);
    FoxResponse resp = new FoxResponse(req);
    try
    {
      BObject v = BOrd.make(req.getString("ord")).get(Sys.getStation());
      if (v instanceof javax.baja.collection.BITable)
      {
        // a table (such as a query's result) travels as a data table
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        com.tridium.data.DataTableEncoder.encode(com.tridium.data.BToDataTable.toDataTable((javax.baja.collection.BITable<?>)v), new java.io.DataOutputStream(bytes), getSessionContext());
        resp.add("table", java.util.Base64.getEncoder().encodeToString(bytes.toByteArray()));
        return resp;
      }
      if (!(v instanceof BValue)) throw new IllegalArgumentException("not a value: " + v);
      resp.add("value", ValueDocEncoder.marshal((BValue)v));
    }
    catch (Exception e)
    {
      resp.add("err", e.toString());
    }
    return resp;
  }

  private FoxResponse processEntities(FoxRequest req)
  {
    FoxResponse resp = new FoxResponse(req);
    try
    {
      String[] ords = req.listStrings("ord");
      switch (req.command)
      {
        case "entities":
          for (String ord : ords)
            for (javax.baja.tag.Entity e : entitiesOf(BOrd.make(ord).get(Sys.getStation()))) resp.add("e", encode(e));
          break;
        case "canExport":
          boolean ok = ords.length > 0;
          for (String ord : ords)
          {
            BObject c = BOrd.make(ord).get(Sys.getStation());
            ok &= c instanceof EntityExportConsumer && (!(c instanceof EntityExportSource) || ((EntityExportSource)c).isEntityExportEnabled());
          }
          resp.add("ok", ok);
          break;
        default:
          java.util.List<javax.baja.tag.Entity> list = new java.util.ArrayList<>();
          for (com.tridium.fox.message.FoxTuple t : req.list("e")) list.add(decode((com.tridium.fox.message.FoxMessage)t));
          for (String ord : ords) ((EntityExportConsumer)BOrd.make(ord).get(Sys.getStation())).consumeEntitiesFromRemoteExport(list, getSessionContext());
      }
    }
    catch (Exception e)
    {
      resp.add("err", e.toString());
    }
    return resp;
  }

  /** The entities of a resolved query: an entity, or the entities of a table or iterable. */
  private static java.util.List<javax.baja.tag.Entity> entitiesOf(Object o) throws Exception
  {
    java.util.List<javax.baja.tag.Entity> list = new java.util.ArrayList<>();
    if (o instanceof javax.baja.tag.Entity) list.add((javax.baja.tag.Entity)o);
    else if (o instanceof javax.baja.collection.BITable)
    {
      try (javax.baja.sys.Cursor<?> c = ((javax.baja.collection.BITable<?>)o).cursor())
      {
        while (c.next()) if (c.get() instanceof javax.baja.tag.Entity) list.add((javax.baja.tag.Entity)c.get());
      }
    }
    else if (o instanceof Iterable) for (Object x : (Iterable<?>)o) if (x instanceof javax.baja.tag.Entity) list.add((javax.baja.tag.Entity)x);
    return list;
  }

  /** An entity as a message: its ord, its tags (id, data type symbol, value) and its relations. */
  static com.tridium.fox.message.FoxMessage encode(javax.baja.tag.Entity e)
  {
    com.tridium.fox.message.FoxMessage m = new com.tridium.fox.message.FoxMessage("e");
    BOrd ord = e instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)e).getAbsoluteOrd() : e.getOrdToEntity().orElse(BOrd.NULL);
    m.add("ord", ord.toString());
    for (javax.baja.tag.Tag t : e.tags().getAll())
    {
      try { m.add("t", t.getId() + "\n" + t.getValue().getType().getDataTypeSymbol() + "\n" + t.getValue().encodeToString()); }
      catch (java.io.IOException x) { throw new javax.baja.sys.BajaRuntimeException(x); }
    }
    for (javax.baja.tag.Relation r : e.relations().getAll())
      m.add("r", r.getId() + "\n" + r.isInbound() + "\n" + r.getEndpointOrd());
    return m;
  }

  static javax.baja.tag.Entity decode(com.tridium.fox.message.FoxMessage m)
  {
    javax.baja.tag.util.BasicEntity e = new javax.baja.tag.util.BasicEntity(BOrd.make(m.getString("ord", "")));
    for (String t : m.listStrings("t"))
    {
      String[] p = t.split("\n", 3);
      Type type = javax.baja.data.DataTypes.getBySymbol(p[1].isEmpty() ? 's' : p[1].charAt(0));
      try
      {
        javax.baja.data.BIDataValue v = type == null ? javax.baja.sys.BString.make(p[2])
          : (javax.baja.data.BIDataValue)((javax.baja.sys.BSimple)type.getInstance()).decodeFromString(p[2]);
        e.tags().set(javax.baja.tag.Id.newId(p[0]), v);
      }
      catch (java.io.IOException x) { e.tags().set(javax.baja.tag.Id.newId(p[0]), javax.baja.sys.BString.make(p[2])); }
    }
    for (String r : m.listStrings("r"))
    {
      String[] p = r.split("\n", 3);
      e.relations().add(new javax.baja.tag.BasicRelation(javax.baja.tag.Id.newId(p[0]), BOrd.make(p[2]), new javax.baja.tag.util.TagSet(), Boolean.parseBoolean(p[1])));
    }
    return e;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataChannel.class);
}
