package com.tridium.history.fox;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.history.RecordInputCursor;
import com.tridium.history.io.RecordInput;
import com.tridium.history.io.RecordOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BHistoryChannel is the "history" fox channel: the client side forwards the history operations
 * of a remote history space (and of history imports and exports) to the other station, whose side
 * runs them on its local history database. Configs, summaries and single records travel as value
 * documents; runs of records as the record stream of RecordOutput/RecordInput.
 */
public class BHistoryChannel extends BFoxChannel
{
  public static final Type TYPE = Sys.loadType(BHistoryChannel.class);
  public Type getType() { return TYPE; }

  public BHistoryChannel()
  {
    super("history");
  }

////////////////////////////////////////////////////////////////
// Client side
////////////////////////////////////////////////////////////////

  public BHistoryConfig getConfig(BHistoryId id) throws Exception
  {
    return (BHistoryConfig)value(call("getConfig", id), "config");
  }

  public BHistorySummary getSummary(BHistoryId id) throws Exception
  {
    return (BHistorySummary)value(call("getSummary", id), "summary");
  }

  public BHistoryRecord getLastRecord(BHistoryId id) throws Exception
  {
    FoxResponse resp = call("getLastRecord", id);
    return resp.getString("record", null) == null ? null : (BHistoryRecord)value(resp, "record");
  }

  public boolean exists(BHistoryId id) throws Exception
  {
    return call("exists", id).getBoolean("exists", false);
  }

  public BIHistory getHistory(BFoxHistorySpace space, BHistoryId id) throws Exception
  {
    FoxResponse resp = call("getHistory", id);
    return new BFoxHistory(space, id, (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(resp.getString("recordType")),
      permissions(resp), resp.getString("displayName", null));
  }

  /** The records after start (and up to end; null for no bound) as a cursor, oldest first. */
  public Cursor<BHistoryRecord> timeQuery(BHistoryId id, BAbsTime start, BAbsTime end, boolean subscribed) throws Exception
  {
    return timeQuery(id, false, start, end);
  }

  public Cursor<BHistoryRecord> timeQuery(BHistoryId id, boolean descending, BAbsTime start, BAbsTime end) throws Exception
  {
    FoxRequest req = request("timeQuery", id);
    req.add("descending", descending);
    if (start != null && !start.isNull()) req.add("start", start.encodeToString());
    if (end != null && !end.isNull()) req.add("end", end.encodeToString());
    FoxResponse resp = check(sendSync(req));
    byte[] records = resp.getBlob("records", new byte[0]);
    RecordInput in = new RecordInput(new DataInputStream(new ByteArrayInputStream(records)));
    in.setUniqueRecords(true);
    RecordInputCursor c = new RecordInputCursor(in, null);
    if (records.length == 0) c.close();   // no records: the station sends an empty stream, without header
    return c;
  }

  public void append(BHistoryId id, BIHistoryRecordSet records) throws Exception
  {
    List<BHistoryRecord> list = new ArrayList<>();
    for (int i = 0; i < records.getRecordCount(); i++) list.add(records.getRecord(i));
    append(id, list);
  }

  public void append(BHistoryId id, Cursor<BHistoryRecord> records) throws Exception
  {
    List<BHistoryRecord> list = new ArrayList<>();
    while (records.next()) list.add((BHistoryRecord)records.get().newCopy());
    append(id, list);
  }

  private void append(BHistoryId id, List<BHistoryRecord> records) throws Exception
  {
    if (records.isEmpty()) return;
    FoxRequest req = request("append", id);
    req.add("records", write(records));
    check(sendSync(req));
  }

  public void update(BHistoryId id, BHistoryRecord record) throws Exception
  {
    FoxRequest req = request("update", id);
    req.add("record", ValueDocEncoder.marshal(record));
    check(sendSync(req));
  }

  public void createHistory(BHistoryConfig config) throws Exception
  {
    FoxRequest req = makeRequest("createHistory");
    req.add("config", ValueDocEncoder.marshal(config));
    check(sendSync(req));
  }

  public void deleteHistories(BOrd[] ords) throws Exception { check(sendSync(ords("deleteHistories", ords))); }

  public void clearAllRecords(BOrd[] ords) throws Exception { check(sendSync(ords("clearAllRecords", ords))); }

  public void clearOldRecords(BOrd[] ords, BAbsTime before) throws Exception
  {
    FoxRequest req = ords("clearOldRecords", ords);
    req.add("before", before.encodeToString());
    check(sendSync(req));
  }

  public void renameHistory(BHistoryId id, String historyName) throws Exception
  {
    FoxRequest req = request("renameHistory", id);
    req.add("name", historyName);
    check(sendSync(req));
  }

  public int updateHistorySubscriptionCount(BHistoryId id, BComponent source, int change, Context cx) throws Exception
  {
    FoxRequest req = request("updateSubscriptionCount", id);
    req.add("change", change);
    return check(sendSync(req)).getInt("count", 0);
  }

  public BPermissions getPermissionsByOrd(BOrd ord) throws Exception
  {
    FoxRequest req = makeRequest("getPermissions");
    req.add("ord", ord.toString());
    return permissions(check(sendSync(req)));
  }

  public BHistoryDevice[] listDevices(BFoxHistorySpace space) throws Exception
  {
    FoxResponse resp = check(sendSync(makeRequest("listDevices")));
    String[] names = resp.listStrings("device");
    BHistoryDevice[] devices = new BHistoryDevice[names.length];
    for (int i = 0; i < names.length; i++) devices[i] = new BFoxHistoryDevice(space, names[i], null);
    return devices;
  }

  public BIHistory[] listHistories(BFoxHistorySpace space, BHistoryDevice device) throws Exception
  {
    FoxRequest req = makeRequest("listHistories");
    req.add("device", device.getDeviceName());
    FoxResponse resp = check(sendSync(req));
    String[] ids = resp.listStrings("id"), types = resp.listStrings("recordType");
    BIHistory[] histories = new BIHistory[ids.length];
    for (int i = 0; i < ids.length; i++)
      histories[i] = new BFoxHistory(space, BHistoryId.make(ids[i]), (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(types[i]), null);
    return histories;
  }

  public boolean deviceExists(String deviceName) throws Exception
  {
    FoxRequest req = makeRequest("deviceExists");
    req.add("device", deviceName);
    return check(sendSync(req)).getBoolean("exists", false);
  }

  public BHistoryDevice getDevice(BFoxHistorySpace space, String deviceName) throws Exception
  {
    return deviceExists(deviceName) ? new BFoxHistoryDevice(space, deviceName, null) : null;
  }

  /**
   * The nav children of a history folder of the other station's database: sub-folders (added to
   * childFolders by name) and the histories at that level, as mirrors.
   */
  public javax.baja.nav.BINavNode[] getFolderNavChildren(BFoxHistorySpace space, String[] folderPath,
    com.tridium.history.BHistoryFolder parent, java.util.Map<String, javax.baja.nav.BINavNode> childFolders) throws Exception
  {
    FoxRequest req = makeRequest("folderChildren");
    for (String name : folderPath) req.add("path", name);
    FoxResponse resp = check(sendSync(req));
    List<javax.baja.nav.BINavNode> kids = new ArrayList<>();
    for (String name : resp.listStrings("folder"))
    {
      String[] path = java.util.Arrays.copyOf(folderPath, folderPath.length + 1);
      path[folderPath.length] = name;
      com.tridium.history.BHistoryFolder f = new com.tridium.history.BHistoryFolder(space, path, parent);
      childFolders.put(f.getNavName(), f);
      kids.add(f);
    }
    String[] ids = resp.listStrings("id"), types = resp.listStrings("recordType");
    for (int i = 0; i < ids.length; i++)
    {
      BFoxHistory h = new BFoxHistory(space, BHistoryId.make(ids[i]), (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(types[i]), null);
      com.tridium.history.BHistoryMirror m = new com.tridium.history.BHistoryMirror(h, parent);
      childFolders.put(m.getNavName(), m);
      kids.add(m);
    }
    return kids.toArray(new javax.baja.nav.BINavNode[0]);
  }

  /** Resolves the (bql) ord on the other station; the result comes back as a value. */
  public BObject resolve(BOrd ord) throws Exception
  {
    FoxRequest req = makeRequest("resolve");
    req.add("ord", ord.toString());
    return value(check(sendSync(req)), "value");
  }

  /**
   * Posts a report (the px document of a chart built by the chart builder) to the other station,
   * which keeps it; the id returned fetches it back.
   */
  public int postReport(byte[] report) throws Exception
  {
    FoxRequest req = makeRequest("postReport");
    req.add("report", report);
    return check(sendSync(req)).getInt("id");
  }

  /** The report posted under the id, or null when the other station no longer keeps it. */
  public byte[] getReport(int id) throws Exception
  {
    FoxRequest req = makeRequest("getReport");
    req.add("id", id);
    return check(sendSync(req)).getBlob("report", null);
  }

////////////////////////////////////////////////////////////////
// Server side
////////////////////////////////////////////////////////////////

  @Override
  public FoxResponse process(FoxRequest req) throws Exception
  {
    FoxResponse resp = new FoxResponse(req);
    try
    {
      serve(req, resp);
    }
    catch (InvalidCommandException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      resp.add("error", e.getClass().getName() + ": " + e.getMessage());
    }
    return resp;
  }

  private void serve(FoxRequest req, FoxResponse resp) throws Exception
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistorySpace db = service.getDatabase();
    String cmd = req.command;
    try (HistorySpaceConnection conn = db.getConnection(null))
    {
      switch (cmd)
      {
        case "listDevices":
          for (BHistoryDevice d : db.listDevices()) resp.add("device", d.getDeviceName());
          return;
        case "listHistories":
          for (BIHistory h : db.listHistories(db.getDevice(req.getString("device"))))
          {
            if (!readable(h)) continue;
            resp.add("id", h.getId().toString());
            resp.add("recordType", h.getRecordType().encodeToString());
          }
          return;
        case "deviceExists":
          resp.add("exists", db.deviceExists(req.getString("device")));
          return;
        case "getPermissions":
          resp.add("permissions", getPermissionsFor(db).encodeToString());
          return;
        case "createHistory":
          if (!getPermissionsFor(db).hasAdminWrite()) throw new HistoryException("Not allowed to create histories");
          conn.createHistory((BHistoryConfig)ValueDocDecoder.unmarshal(req.getString("config")));
          return;
        case "deleteHistories":
          adminWrite(db); conn.deleteHistories(ords(req)); return;
        case "clearAllRecords":
          adminWrite(db); conn.clearAllRecords(ords(req)); return;
        case "clearOldRecords":
          adminWrite(db); conn.clearOldRecords(ords(req), (BAbsTime)BAbsTime.DEFAULT.decodeFromString(req.getString("before"))); return;
        case "folderChildren":
          com.tridium.history.BHistoryFolder folder = new com.tridium.history.BHistoryFolder(db, req.listStrings("path"), db);
          for (javax.baja.nav.BINavNode kid : folder.getNavChildren())
          {
            if (kid instanceof com.tridium.history.BHistoryFolder) {
              String id = kid.getNavName();
              resp.add("folder", javax.baja.naming.SlotPath.unescape(id.substring(id.lastIndexOf('/') + 1)));
            }
            else if (kid instanceof BIHistory && readable((BIHistory)kid))
            {
              resp.add("id", ((BIHistory)kid).getId().toString());
              resp.add("recordType", ((BIHistory)kid).getRecordType().encodeToString());
            }
          }
          return;
        case "postReport":
          resp.add("id", postReport(req));
          return;
        case "getReport":
          byte[] report;
          synchronized (reports) { report = reports.get(req.getInt("id")); }
          if (report != null) resp.add("report", report);
          return;
        case "resolve":
          BObject o = BOrd.make(req.getString("ord")).get(Sys.getStation());
          if (!(o instanceof BValue)) throw new HistoryException("Cannot send " + o.getType() + " back");
          resp.add("value", ValueDocEncoder.marshal((BValue)o));
          return;
        default:
          break;
      }

      BHistoryId id = BHistoryId.make(req.getString("id"));
      if (cmd.equals("exists")) { resp.add("exists", conn.exists(id)); return; }
      BIHistory h = conn.getHistory(id);
      if (h == null) throw new HistoryException("History not found: " + id);
      if (!readable(h)) throw new HistoryException("Not allowed to read " + id);
      switch (cmd)
      {
        case "getHistory":
          resp.add("recordType", h.getRecordType().encodeToString());
          resp.add("displayName", h.getNavDisplayName(null));
          resp.add("permissions", h.getPermissions(getSessionContext()).encodeToString());
          return;
        case "getConfig":
          resp.add("config", ValueDocEncoder.marshal(h.getConfig()));
          return;
        case "getSummary":
          resp.add("summary", ValueDocEncoder.marshal(conn.getSummary(h)));
          return;
        case "getLastRecord":
          BHistoryRecord last = conn.getLastRecord(h);
          if (last != null) resp.add("record", ValueDocEncoder.marshal(last));
          return;
        case "timeQuery":
          BAbsTime start = time(req, "start"), end = time(req, "end");
          List<BHistoryRecord> list = new ArrayList<>();
          try (Cursor<BHistoryRecord> c = conn.timeQuery(h, start, end, req.getBoolean("descending", false)).cursor())
          {
            while (c.next()) list.add(c.get());
          }
          resp.add("records", write(list));
          return;
        case "append":
          writable(h);
          RecordInput in = new RecordInput(new DataInputStream(new ByteArrayInputStream(req.getBlob("records", new byte[0]))));
          in.setUniqueRecords(true);
          for (BObject r; (r = in.read()) != null; ) conn.append(h, set((BHistoryRecord)r));
          return;
        case "update":
          writable(h);
          conn.update(h, (BHistoryRecord)ValueDocDecoder.unmarshal(req.getString("record")));
          return;
        case "renameHistory":
          adminWrite(db);
          conn.renameHistory(id, req.getString("name"));
          return;
        case "updateSubscriptionCount":
          resp.add("count", ((com.tridium.history.BHistory)h).updateHistorySubscriptionCount(null, req.getInt("change"), null));
          return;
        default:
          throw new InvalidCommandException(cmd);
      }
    }
  }

  /** Keeps a posted report under the next id; the oldest is dropped once MAX_REPORTS are kept. */
  private static int postReport(FoxRequest req) throws Exception
  {
    byte[] report = req.getBlob("report");
    synchronized (reports)
    {
      int id = ++lastReportId;
      reports.put(id, report);
      return id;
    }
  }

  private boolean readable(BIHistory h) { return getPermissionsFor((BObject)h).hasOperatorRead(); }

  private void writable(BIHistory h) throws HistoryException
  {
    if (!getPermissionsFor((BObject)h).hasAdminWrite()) throw new HistoryException("Not allowed to write " + h.getId());
  }

  private void adminWrite(BHistorySpace db) throws HistoryException
  {
    if (!getPermissionsFor(db).hasAdminWrite()) throw new HistoryException("Not allowed to change the history database");
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private FoxRequest request(String command, BHistoryId id)
  {
    FoxRequest req = makeRequest(command);
    req.add("id", id.toString());
    return req;
  }

  private FoxResponse call(String command, BHistoryId id) throws Exception
  {
    return check(sendSync(request(command, id)));
  }

  private FoxRequest ords(String command, BOrd[] ords)
  {
    FoxRequest req = makeRequest(command);
    for (BOrd ord : ords) req.add("ord", ord.toString());
    return req;
  }

  private static BOrd[] ords(FoxRequest req)
  {
    String[] s = req.listStrings("ord");
    BOrd[] ords = new BOrd[s.length];
    for (int i = 0; i < s.length; i++) ords[i] = BOrd.make(s[i]);
    return ords;
  }

  /** A failure on the other side comes back as the "error" of the response. */
  private static FoxResponse check(FoxResponse resp) throws HistoryException
  {
    String err = resp.getString("error", null);
    if (err != null) throw new HistoryException(err);
    return resp;
  }

  private static BValue value(FoxResponse resp, String name) throws Exception
  {
    return ValueDocDecoder.unmarshal(resp.getString(name));
  }

  private static BPermissions permissions(FoxResponse resp)
  {
    String s = resp.getString("permissions", null);
    return s == null ? null : (BPermissions)BPermissions.none.decodeFromString(s);
  }

  private static BAbsTime time(FoxRequest req, String name) throws Exception
  {
    String s = req.getString(name, null);
    return s == null ? null : (BAbsTime)BAbsTime.DEFAULT.decodeFromString(s);
  }

  private static byte[] write(List<BHistoryRecord> records) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (records.isEmpty()) return bytes.toByteArray();
    RecordOutput out = new RecordOutput(new DataOutputStream(bytes));
    for (BHistoryRecord r : records) out.write(r);
    out.close();
    return bytes.toByteArray();
  }

  /** The posted reports this station keeps, by id, oldest first. */
  private static final int MAX_REPORTS = 50;
  private static int lastReportId;
  private static final java.util.Map<Integer, byte[]> reports = new java.util.LinkedHashMap<Integer, byte[]>()
  {
    protected boolean removeEldestEntry(java.util.Map.Entry<Integer, byte[]> eldest) { return size() > MAX_REPORTS; }
  };

  /** One record as a record set, for an append. */
  private static BIHistoryRecordSet set(BHistoryRecord r)
  {
    return new com.tridium.history.BHistoryRecordGroup(new BHistoryRecord[] { r });
  }
}
