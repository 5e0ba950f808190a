package com.tridium.history.db;

import com.tridium.history.file.BFileHistoryTable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.DatabaseClosedException;
import javax.baja.history.HistoryException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.security.BPermissions;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalHistoryDatabase is the history database of the station: each
 * history is one file, named after the history, in a folder named after
 * its device, under the database folder (the station's "history" folder).
 * Configs are indexed in memory (ConfigIndex); open tables are cached.
 */
public class BLocalHistoryDatabase
  extends BHistoryDatabase
{
  /** The thread that loads the index at start; it does not count as table access. */
  public static volatile Thread WARM_UP_THREAD;

  /** The file extension of a history file. */
  public static final String EXTENSION = ".hdb";

  /** The database of the service, in the station's "history" folder. */
  public BLocalHistoryDatabase(BHistoryService service)
  {
    this(new File(Sys.getStationHome(), "history"));
    this.service = service;
  }

  /** A database in the folder. */
  public BLocalHistoryDatabase(File dir)
  {
    this.dir = dir;
  }

  /** The database in the folder of the station of that name (a station being migrated). */
  public BLocalHistoryDatabase(File dir, String stationName)
  {
    this(dir);
    this.stationName = stationName;
  }

////////////////////////////////////////////////////////////////
// BHistoryDatabase
////////////////////////////////////////////////////////////////

  public synchronized void open()
  {
    if (open) return;
    dir.mkdirs();
    configIndex = new ConfigIndex(this);
    WARM_UP_THREAD = Thread.currentThread();
    try { configIndex.init(); }
    finally { WARM_UP_THREAD = null; }
    open = true;
    if (hasHistoryEventListeners()) fireHistoryEvent(BHistoryEvent.makeDbOpened());
  }

  /** Write the buffered records of the open tables to their files. */
  public void flush()
  {
    if (!open) return;
    synchronized (tableCache)
    {
      for (BHistoryDbTable t : tableCache.values())
      {
        try { if (t.isOpen()) t.flush(); }
        catch (Exception e) { log.log(Level.WARNING, "Cannot flush history table", e); }
      }
    }
    if (hasHistoryEventListeners()) fireHistoryEvent(BHistoryEvent.makeDbFlushed());
  }

  public synchronized void close()
  {
    if (!open) return;
    synchronized (tableCache)
    {
      for (BHistoryDbTable t : new ArrayList<>(tableCache.values()))
      {
        try { t.close(); }
        catch (Exception e) { log.log(Level.WARNING, "Cannot close history table", e); }
      }
      tableCache.clear();
    }
    open = false;
    if (hasHistoryEventListeners()) fireHistoryEvent(BHistoryEvent.makeDbClosed());
  }

  public boolean isOpen() { return open; }

  public void checkOpen()
  {
    if (!open) throw new DatabaseClosedException();
  }

  /** A connection to the database, which is opened on first use. */
  public HistoryDatabaseConnection getDbConnection(Context cx)
  {
    if (!open) open();
    return new LocalDbConnection(this, cx);
  }

  public BHistoryService getService() { return service; }

////////////////////////////////////////////////////////////////
// BHistorySpace
////////////////////////////////////////////////////////////////

  public String getDeviceName() { return getLocalStationName(); }

  public BHistoryDevice[] listDevices()
  {
    checkOpen();
    return configIndex.listDevices(true);
  }

  /** The histories of every device of the database. */
  public BIHistory[] getHistories()
  {
    ArrayList<BIHistory> list = new ArrayList<>();
    for (BHistoryDevice d : listDevices()) java.util.Collections.addAll(list, listHistories(d));
    return list.toArray(new BIHistory[0]);
  }

  public BIHistory[] listHistories(BHistoryDevice device)
  {
    checkOpen();
    return configIndex.listHistories(device, true);
  }

  public boolean deviceExists(String deviceName)
  {
    checkOpen();
    return configIndex.deviceExists(deviceName);
  }

  public BHistoryDevice getDevice(String deviceName)
  {
    if ("^".equals(deviceName)) deviceName = getLocalStationName();
    return deviceExists(deviceName) ? new BHistoryDevice(this, deviceName) : null;
  }

  /** A cursor over the configs of all histories. */
  public TableCursor<BHistoryConfig> cursor()
  {
    checkOpen();
    return new HistoryDbCursor(this, configIndex.cursor());
  }

////////////////////////////////////////////////////////////////
// Index and tables
////////////////////////////////////////////////////////////////

  public ConfigIndex getConfigIndex() { return configIndex; }

  /** The config of the history, or null if there is none. */
  public BHistoryConfig getConfig(BHistoryId id)
  {
    if (id == null || id.isNull()) return null;
    return configIndex.get(id);
  }

  /** The name of this station: the device name of the local histories. */
  public String getLocalStationName()
  {
    if (stationName != null) return stationName;
    try
    {
      BStation station = Sys.getStation();
      if (station != null && station.getStationName() != null && !station.getStationName().isEmpty())
        return station.getStationName();
    }
    catch (Exception e)
    {
    }
    return "station";
  }

  /** True if the history was made by this station. */
  public boolean isLocal(BHistoryId id)
  {
    return "^".equals(id.getDeviceName()) || getLocalStationName().equals(id.getDeviceName());
  }

  /** The cache of open tables, also the lock for opening and removing tables. */
  public HashMap<BHistoryId, BHistoryDbTable> getTableCache() { return tableCache; }

  /** The open table of the history, loaded from its file on first use; null if it has no file. */
  public BHistoryDbTable getTable(BHistoryId id)
  {
    synchronized (tableCache)
    {
      BHistoryDbTable table = tableCache.get(id);
      // a table whose file is gone (deleted or renamed) is dropped
      if (table instanceof BFileHistoryTable && !((BFileHistoryTable)table).getFiles()[0].exists())
      {
        tableCache.remove(id);
        table = null;
      }
      if (table == null)
      {
        File f = getFile(id, false);
        if (!f.exists()) return null;
        try
        {
          table = BFileHistoryTable.createFromFile(this, f, isLocal(id));
        }
        catch (Exception e)
        {
          throw new HistoryException("Cannot load history " + id, e);
        }
        tableCache.put(id, table);
      }
      if (!table.isOpen()) table.open();
      return table;
    }
  }

  /** Drop the table from the cache. */
  public void removeTable(BHistoryId id)
  {
    synchronized (tableCache) { tableCache.remove(id); }
  }

  /** Called by a table once it is closed. */
  public void tableClosed(BHistoryDbTable table)
  {
    synchronized (tableCache)
    {
      BHistoryId id = table.getConfig().getId();
      if (tableCache.get(id) == table) tableCache.remove(id);
    }
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  public File getDirectory() { return dir; }

  /** The folder of the device's histories, or null if it has none. */
  public File getDeviceDirectory(String deviceName)
  {
    File d = new File(dir, deviceName);
    return d.isDirectory() ? d : null;
  }

  /** The file of the history; with create, its device folder is made. */
  public File getFile(BHistoryId id, boolean create)
  {
    String dev = isLocal(id) ? getLocalStationName() : id.getDeviceName();
    File d = new File(dir, dev);
    if (create) d.mkdirs();
    return new File(d, id.getHistoryName() + EXTENSION);
  }

  /** Delete the folder and all it holds. */
  public void deleteDirectory(File d)
  {
    File[] kids = d.listFiles();
    if (kids != null) for (File k : kids) { if (k.isDirectory()) deleteDirectory(k); else k.delete(); }
    d.delete();
  }

  /** The devices that have a folder in the database folder. */
  public BHistoryDevice[] listDevicesFromFile()
  {
    ArrayList<BHistoryDevice> list = new ArrayList<>();
    File[] kids = dir.listFiles();
    if (kids != null)
      for (File k : kids)
        if (k.isDirectory()) list.add(new BHistoryDevice(this, k.getName()));
    return list.toArray(new BHistoryDevice[0]);
  }

  /** The histories whose files are in the device's folder; their tables are loaded. */
  public BIHistory[] listHistoriesFromFile(BHistoryDevice device)
  {
    ArrayList<BIHistory> list = new ArrayList<>();
    File[] kids = new File(dir, device.getDeviceName()).listFiles();
    if (kids != null)
    {
      boolean local = getLocalStationName().equals(device.getDeviceName());
      for (File k : kids)
      {
        if (!k.getName().endsWith(EXTENSION)) continue;
        try
        {
          BFileHistoryTable table = BFileHistoryTable.createFromFile(this, k, local);
          BHistoryId id = table.getConfig().getId();
          synchronized (tableCache) { if (!tableCache.containsKey(id)) tableCache.put(id, table); }
          list.add(new BLocalDbHistory(this, id)
          {
            public BHistoryConfig getConfig() { return table.getConfig(); }
          });
        }
        catch (Exception e)
        {
          log.log(Level.SEVERE, "Cannot read history file " + k, e);
        }
      }
    }
    return list.toArray(new BIHistory[0]);
  }

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  /** Whether one of the system tags of the history's config matches one of the patterns. */
  public static boolean acceptSystemTags(BHistoryConfig config, javax.baja.util.PatternFilter[] patterns)
  {
    for (String tag : config.getSystemTags().getNames())
      for (javax.baja.util.PatternFilter p : patterns)
        if (p.accept(tag)) return true;
    return false;
  }

  /** The permissions of the context's user on the history. */
  public static BPermissions getPermissionsForId(BHistoryDatabase db, BHistoryId id, Context cx)
  {
    if (cx == null || cx.getUser() == null) return BPermissions.all;
    try (javax.baja.history.HistorySpaceConnection conn = db.getConnection(cx))
    {
      BIHistory h = conn.getHistory(id);
      return h == null ? BPermissions.all : h.getPermissions(cx);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalHistoryDatabase.class);

  private final File dir;
  private BHistoryService service;
  private String stationName;
  private volatile boolean open;
  private ConfigIndex configIndex;
  private final HashMap<BHistoryId, BHistoryDbTable> tableCache = new HashMap<>();
}
