/*
 * Moves the history meta tables HISTORY_CONFIG and HISTORY_TYPE_MAP to UTC timestamp storage,
 * adding a DB_TIMEZONE column where it is missing and rewriting the TIMESTAMP column of every
 * table they list. The inherited update job calls getTableNamesToUpdate to pick the meta tables
 * that exist, then updateTable for each, then updateEnding. Each upgrade first records in
 * DB_TIMEZONE the zone that rows were written in, then addUtcOffsetsForMetaTable converts the
 * listed tables out of that zone, and finally every row is marked UTC. The connection, statement,
 * dialect, metadata and database come from the base class, and historyUpdater supplies the storage
 * policy being replaced.
 */
package com.tridium.rdb.util.history;

import com.tridium.rdb.jdbc.trans.BSqlType;
import com.tridium.rdb.util.BRdbmsUpdater;
import com.tridium.rdb.util.BStoredTimeZone;
import com.tridium.rdb.util.BTimezoneUpdateJob;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbmsTimestampStorage;
import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BHistoryTimezoneUpdateJob implements the job to change history meta tables
 * from a legacy DB timezone policy to UTC if necessary.
 * 
 */
public class BHistoryTimezoneUpdateJob
  extends BTimezoneUpdateJob
{ 
//////////////////////////////////////////////////////////////////
// Class
//////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryTimezoneUpdateJob.class);

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
  
  // BHistoryTimezoneUpdater with history specific update information
  private BHistoryTimezoneUpdater historyUpdater;
  
  // Vocabulary
  private static final String HISTORY_CONFIG_TABLE = "HISTORY_CONFIG";
  private static final String HISTORY_TYPE_MAP_TABLE = "HISTORY_TYPE_MAP";
  private static final String RECORD_TYPE_COLUMN = "RECORDTYPE";
  private static final String TABLE_NAME_COLUMN = "TABLE_NAME";
  private static final String HISTORY_ID_COLUMN = "ID_";
  private static final String HISTORY_CONFIG_TIMEZONE_COLUMN = "TIMEZONE";
  /**
   * Holds the zone whose wall-clock times a listed table was written in; whether this column
   * exists is how schemaUpgradeRequired tells an upgraded meta table from a legacy one.
   */
  private static final String DB_TIMEZONE_COLUMN = "DB_TIMEZONE";
  private static final String UTC_OFFSET_COLUMN = "UTC_OFFSET";
  private static final String TIMESTAMP_COLUMN = "TIMESTAMP";
  private static final String ID_COLUMN = "ID";
  
//////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BHistoryTimezoneUpdateJob() {}
  
  /**
   * Constructor with a BHistoryTimezoneUpdater reference.
   */
  public BHistoryTimezoneUpdateJob(BRdbmsUpdater updater)
  {
    super(updater);
    
    // The cast means the updater passed in must be a BHistoryTimezoneUpdater; a job built with the
    // no-arg constructor leaves this null, and both upgrade routines dereference it.
    historyUpdater = (BHistoryTimezoneUpdater) updater;
  }

//////////////////////////////////////////////////////////////////
// Utility Methods
//////////////////////////////////////////////////////////////////
  
  @Override
  protected void updateEnding()
  {
    super.updateEnding();
    
    // The database switches to UTC storage and drops both legacy timezone flags only when the
    // table rewrites were committed, so the settings and the data move together.
    if (transactionCommitted)
    {
      // Update the database to no longer use any timezone storage policy that isn't UTC.
      database.setTimestampStorage(BRdbmsTimestampStorage.utcTimestamp);
      
      BRdbmsHistoryDeviceExt historyDeviceExt = (BRdbmsHistoryDeviceExt) database.get("histories");
      historyDeviceExt.setUseLastTimestamp(false);
      historyDeviceExt.setUseHistoryConfigTimeZone(false);
    }
  }

  @Override
  protected String[] getTableNamesToUpdate()
    throws Exception
  {
    // Only meta tables that exist are returned, config first; with neither present the array is
    // empty and updateTable is never called.
    Array<String> tableNames = new Array<>(String.class);
    if (dialect.tableExists(database, conn, HISTORY_CONFIG_TABLE))
      tableNames.add(HISTORY_CONFIG_TABLE);
    
    if (dialect.tableExists(database, conn, HISTORY_TYPE_MAP_TABLE))
      tableNames.add(HISTORY_TYPE_MAP_TABLE);
    
    return (String[])tableNames.trim();
  }

  /**
   * Collects TABLE_NAME from every row of the given meta table, keeping duplicates.
   */
  private String[] getHistoryTableNames(String metaTableName)
    throws Exception
  {
    // Gather historized tables
    Array<String> historyTableNames = new Array<>(String.class);
    
    String sql = "SELECT * FROM " + metaTableName;
    ResultSet rs = statement.executeQuery(sql);
    while (rs.next())
      historyTableNames.add(rs.getString(TABLE_NAME_COLUMN));
    rs.close();
    
    return (String[])historyTableNames.trim();
  }
  
  @Override
  protected void updateTable(String tableName)
    throws Exception
  {
    // Any other table name falls through and is left untouched.
    if (tableName.equals(HISTORY_CONFIG_TABLE))
      upgradeHistoryConfigTable();
    else if (tableName.equals(HISTORY_TYPE_MAP_TABLE))
      upgradeHistoryTypeMapTable();
  }

  private void upgradeHistoryConfigTable()
    throws SQLException
  {
    // A legacy table with no DB_TIMEZONE column is given one, filled with the zone its history
    // timestamps were written under.
    if (schemaUpgradeRequired(HISTORY_CONFIG_TABLE)) 
    {
      String addDbTimeZomeColumnSql = getAddDbTimezoneColumnSql(HISTORY_CONFIG_TABLE);
      statement.execute(addDbTimeZomeColumnSql);
      
      // Under the station policy every row gets the local zone as a quoted literal; under any
      // other policy timezone is null and the SQL becomes SET DB_TIMEZONE = TIMEZONE, copying each
      // history's own configured zone.
      BTimeZone timezone = historyUpdater.getCurrentTimestampStoragePolicy().equals(BStoredTimeZone.stationTimeZone) ? BTimeZone.getLocal() : null;
      String newTimezoneValue = (timezone == null) ? HISTORY_CONFIG_TIMEZONE_COLUMN : "'" + timezone + "'";
      String updateTimezoneSql = "UPDATE " + HISTORY_CONFIG_TABLE + " SET " + DB_TIMEZONE_COLUMN + " = " + newTimezoneValue;
      statement.execute(updateTimezoneSql);
    }
    else
    {
      log().message("No schema upgrades required for table " + HISTORY_CONFIG_TABLE);
    }
    
    // Must run before the UTC update below, because it reads DB_TIMEZONE to learn each table's
    // source zone; on a later run the column already reads UTC, so reading and writing happen in
    // the same zone.
    addUtcOffsetsForMetaTable(HISTORY_CONFIG_TABLE);
    
    String updateTimezoneSql = "UPDATE " + HISTORY_CONFIG_TABLE + " SET " + DB_TIMEZONE_COLUMN + " = '" + BTimeZone.UTC + "'";
    statement.execute(updateTimezoneSql);
  }
  
  private void upgradeHistoryTypeMapTable()
    throws SQLException
  {
    // The legacy type map has no per-history columns, so its rows are read out, deleted and
    // re-created with ID_, TIMEZONE and DB_TIMEZONE filled per history.
    if (schemaUpgradeRequired(HISTORY_TYPE_MAP_TABLE))
    {
      ResultSet rs = null;
      Array<String> tableEntries = new Array<>(String.class);
      
      // Store existing table data
      String queryTableSql = "SELECT * FROM " + HISTORY_TYPE_MAP_TABLE;
      rs = statement.executeQuery(queryTableSql);
      while (rs.next())
        tableEntries.add(rs.getString(TABLE_NAME_COLUMN) + "&" + rs.getString(RECORD_TYPE_COLUMN));
      rs.close();
      
      // Delete current table data
      String deleteSql = "DELETE FROM " + HISTORY_TYPE_MAP_TABLE;
      // After the rows are re-created, a table with N distinct HISTORY_ID values gets N rows, and
      // a table holding no records gets none.
      statement.execute(deleteSql);
      
      // Add  columns and prepare to re-store previous data with new schema
      String addHistoryIdColumnSql = dialect.makeAddColumnSql(HISTORY_TYPE_MAP_TABLE, HISTORY_ID_COLUMN, BSqlType.sqlNVarchar, 100, "<id>");
      String addHistoryConfigTimezoneColumnSql = dialect.makeAddColumnSql(HISTORY_TYPE_MAP_TABLE, HISTORY_CONFIG_TIMEZONE_COLUMN, BSqlType.sqlNVarchar, 100, BTimeZone.NULL.toString());
      statement.addBatch(addHistoryIdColumnSql);
      statement.addBatch(addHistoryConfigTimezoneColumnSql);
      statement.addBatch(getAddDbTimezoneColumnSql(HISTORY_TYPE_MAP_TABLE));
      statement.executeBatch();
      
      // Re-store previous data
      String[] metaTableEntries = (String[])tableEntries.trim();
      // Keyed by the packed entry, so duplicate table and record type pairs collapse to one, and
      // the insert order is unspecified.
      Map<String, String[]> tableEntryToHistoryIds = new HashMap<>();
      for (int i = 0; i < metaTableEntries.length; i++)
      {
        String metaTableEntry = metaTableEntries[i];
        int seperatorIndex = metaTableEntries[i].lastIndexOf("&");
        String historyTableName = metaTableEntries[i].substring(0, seperatorIndex);
        
        Array<String> historyIds = new Array<>(String.class);
        // Each listed history table is expected to have a HISTORY_ID column.
        String distinctIdsSql = "SELECT DISTINCT HISTORY_ID FROM " + historyTableName;
        rs = statement.executeQuery(distinctIdsSql);
        while (rs.next())
          historyIds.add(rs.getString("HISTORY_ID"));
        rs.close();
        String[] distinctHistoryIds = (String[])historyIds.trim();
        
        tableEntryToHistoryIds.put(metaTableEntry, distinctHistoryIds);
      }
      
      Iterator<Map.Entry<String, String[]>> it = tableEntryToHistoryIds.entrySet().iterator();
      while(it.hasNext())
      {
        Map.Entry<String, String[]> entry = it.next();
        String tableEntry = entry.getKey();
        int seperatorIndex = tableEntry.lastIndexOf("&");
        String table = tableEntry.substring(0, seperatorIndex);
        String recordType = tableEntry.substring(seperatorIndex + 1);
        BStoredTimeZone timeZoneBase = historyUpdater.getCurrentTimestampStoragePolicy();
        String[] distinctHistoryIds = entry.getValue();
        
        // One history-space connection is opened per table entry and closed by try-with-resources
        // after its inserts.
        try (HistorySpaceConnection historyConn = getHistorySpace().getConnection(null))
        {
          for (int i = 0; i < distinctHistoryIds.length; i++)
          {
            String historyId = distinctHistoryIds[i];
            BIHistory history = historyConn.getHistory(BHistoryId.make(historyId));
            // NULL when the history is missing.
            BTimeZone historyConfigTimezone = (history != null) ? history.getConfig().getTimeZone() : BTimeZone.NULL;
            // The history config policy gives this history's zone, the station policy the local
            // zone and any other policy NULL.
            BTimeZone dbTimeZone = 
              (timeZoneBase.equals(BStoredTimeZone.stationTimeZone) ? BTimeZone.getLocal() : 
              (timeZoneBase.equals(BStoredTimeZone.historyConfigTimeZone) ? historyConfigTimezone : 
              BTimeZone.NULL));
            
            String[] columns = new String[] { RECORD_TYPE_COLUMN, TABLE_NAME_COLUMN, HISTORY_ID_COLUMN, HISTORY_CONFIG_TIMEZONE_COLUMN, DB_TIMEZONE_COLUMN};
            BString[] columnValues = new BString[] { BString.make(recordType), BString.make(table), BString.make(historyId), BString.make(historyConfigTimezone.toString()), BString.make(dbTimeZone.toString())};
            BFacets[] columnFacets = new BFacets[columnValues.length];
            
            // A fresh prepared statement is built and closed for each inserted row.
            PreparedStatement ps = conn.prepareStatement(dialect.makeInsertSql(HISTORY_TYPE_MAP_TABLE, new Property[0], columns));
            try
            {
              dialect.insertRecord(ps, null, new Property[0], columnValues, columnFacets);
              ps.executeBatch();
            }
            finally
            {
              ps.close();
            }
          }
        }
      }
    }
    else
    {
      log().message("No schema upgrades required for table " + HISTORY_TYPE_MAP_TABLE);
    }
    
    // As for the config table, offsets are applied while DB_TIMEZONE still holds each table's
    // source zone.
    addUtcOffsetsForMetaTable(HISTORY_TYPE_MAP_TABLE);
    
    String updateTimezoneSql = "UPDATE " + HISTORY_TYPE_MAP_TABLE + " SET " + DB_TIMEZONE_COLUMN + " = '" + BTimeZone.UTC + "'";
    statement.execute(updateTimezoneSql);
  }

  private void addUtcOffsetsForMetaTable(String metaTableName)
    throws SQLException
  {
    // If one table appears with two zones, for example histories with different config zones under
    // the history config policy, the map keeps the last pair read and that table is converted
    // once, from that zone alone.
    ResultSet rs = statement.executeQuery("SELECT DISTINCT " + TABLE_NAME_COLUMN + ", " +  DB_TIMEZONE_COLUMN + " FROM " + metaTableName);
    Map<String, String> tableNameToTimezoneMap = new HashMap<String, String>();
    while (rs.next())
      tableNameToTimezoneMap.put(rs.getString(TABLE_NAME_COLUMN), rs.getString(DB_TIMEZONE_COLUMN));
    rs.close();

    Iterator<Map.Entry<String, String>> it = tableNameToTimezoneMap.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<String, String> entry = it.next();
      String tableName = entry.getKey();
      String timezone = entry.getValue();
      addUtcOffsetsToTable(tableName, timezone);
    }
  }
  
  private void addUtcOffsetsToTable(String tableName, String timezone)
    throws SQLException
  {
    // Dialects without timestamp support store no zone-dependent values, so the table is left as
    // is.
    if (!dialect.supportsTimestamp())
    {
      log().message("UTC offset column update not required for table " + tableName);
      return;
    }
    
    // Only the text before the first '(' is used as a Java zone id; a value without '(' makes
    // indexOf return -1 and substring throw, and an id Java does not recognise yields GMT.
    String timezoneId = timezone.substring(0, timezone.indexOf("(")).trim();
    TimeZone tz = TimeZone.getTimeZone(timezoneId);
    Calendar calender = Calendar.getInstance(tz);
    
    PreparedStatement ps = conn.prepareStatement("UPDATE " + tableName + " SET " + TIMESTAMP_COLUMN + " = ? WHERE " + ID_COLUMN + " = ?");
    try
    {
      String sql = "SELECT " + ID_COLUMN + ", " + TIMESTAMP_COLUMN + " FROM " + tableName;
      ResultSet rs = statement.executeQuery(sql);
      try
      {
        while (rs.next())
        {
          int id = rs.getInt(ID_COLUMN);
          // Reading with the source-zone calendar turns the stored wall-clock time into an
          // instant, and writing with the UTC calendar stores that instant's UTC wall clock; 10:00
          // stored under a UTC−5 zone becomes 15:00.
          Timestamp ts = rs.getTimestamp(TIMESTAMP_COLUMN, calender);
          ps.setTimestamp(1, ts, UTC_CALENDER);
          ps.setInt(2, id);
          ps.addBatch();
        }
      }
      finally
      {
        rs.close();
      }
      // All row updates for the table go out as one batch after the result set is closed.
      ps.executeBatch();
    }
    finally
    {
      ps.close();
    }
  }
  
  /**
   * An upgrade is needed when the driver's metadata lists no DB_TIMEZONE column for the table; the
   * table name is passed exactly as given.
   */
  private boolean schemaUpgradeRequired(String tableName)
    throws SQLException
  {
    ResultSet rs = metadata.getColumns(null, null, tableName, DB_TIMEZONE_COLUMN);
    boolean schemaUpgradeRequired = !rs.next();
    rs.close();
    return schemaUpgradeRequired;
  }
  
  private String getAddDbTimezoneColumnSql(String tableName)
  {
    String defaultValue = BTimeZone.NULL.toString();
    return dialect.makeAddColumnSql(tableName, DB_TIMEZONE_COLUMN, BSqlType.sqlNVarchar, 100, defaultValue);
  }
  
  private String getAddUtcOffsetColumnSql(String tableName)
  {
    return dialect.makeAddColumnSql(tableName, UTC_OFFSET_COLUMN, BSqlType.sqlLong, -1, "0");
  }
  
  @SuppressWarnings("deprecation")
  private BHistorySpace getHistorySpace()
  {
    // Returns the history database of the running station's history service.
    BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    return hs.getDatabase();
  }
  
  /**
   * Shared by every job instance as the calendar for writing timestamps in UTC.
   */
  private final static Calendar UTC_CALENDER = Calendar.getInstance(BTimeZone.UTC.getJavaTimeZone());
}
