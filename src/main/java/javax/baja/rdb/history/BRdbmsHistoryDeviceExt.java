package javax.baja.rdb.history;

import com.tridium.rdb.BRdbmsDiscoverTablesJob;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.naming.BOrd;
import javax.baja.rdb.BRdbms;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRdbmsHistoryDeviceExt is the base implementation for 
 * a RDBMS history extension.
 *
 */
public abstract class BRdbmsHistoryDeviceExt
    extends BHistoryDeviceExt
{

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////  
  
  /**
   * Use last timestamp.
   */
  public final static Property useLastTimestamp = newProperty(0, false, null);
  public boolean getUseLastTimestamp() { return getBoolean(useLastTimestamp); }
  public void setUseLastTimestamp(boolean v) { setBoolean(useLastTimestamp, v, null); }

  /**
   * Use history configuration timezone.
   */
  public final static Property useHistoryConfigTimeZone = newProperty(0, false, null);
  public boolean getUseHistoryConfigTimeZone() { return getBoolean(useHistoryConfigTimeZone); }
  public void setUseHistoryConfigTimeZone(boolean v) { setBoolean(useHistoryConfigTimeZone, v, null); }
  

  ///////////////////////////////////////////////////////////////////
  // Actions
  ///////////////////////////////////////////////////////////////////

  /**
   * Run the discovery job
   */
  public final static Action submitRdbTableDiscoveryJob = newAction(4, null);    
  public BOrd submitRdbTableDiscoveryJob() {  return (BOrd)invoke(submitRdbTableDiscoveryJob, null, null); }

  /**
   * Update the timestamps.
   */
  public final static Action updateLastTimestamp = newAction(132, null);    
  public void updateLastTimestamp() {  invoke(updateLastTimestamp, null, null); }

  /**
   * Clears all the timestamps.
   */
  public final static Action clearLastTimestamp = newAction(132, null);    
  public void clearLastTimestamp() {  invoke(clearLastTimestamp, null, null); }
  
  ////////////////////////////////////////////////////////////////
  // BHistoryDeviceExt
  ////////////////////////////////////////////////////////////////  
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsHistoryDeviceExt.class);
  
  public Type getImportDescriptorType() { return BRdbmsHistoryImport.TYPE; }
  public boolean supportsGenericArchiveFolder() { return true; }
    
  ////////////////////////////////////////////////////////////////
  // BRdbmsHistoryDeviceExt
  ////////////////////////////////////////////////////////////////

  /**
   * @see #submitRdbTableDiscoveryJob
   */
  public BOrd doSubmitRdbTableDiscoveryJob(Context cx)
  {
    // cannot discover if device is not operational
    if (getDevice().isFatalFault() || getDevice().isDown() || getDevice().isDisabled())
      return null;

    // The job is built against this extension, so discovery uses this extension's device and
    // connection.
    BRdbmsDiscoverTablesJob job = new BRdbmsDiscoverTablesJob(this);
    return job.submit(cx);
  }
    
  /**
   * @see #updateLastTimestamp
   */
  public void doUpdateLastTimestamp()
  {
    LOG.fine("Beginning timestamp update...");
    
    long time = System.currentTimeMillis();
    
    // The device must be a BRdbms, or this cast fails.
    BRdbms db = (BRdbms)getDevice();
    
    // this should never get called when in by history id mode.
    ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
    // By-history-id exports have no HISTORY_TYPE_MAP tables to read, so the timestamp lookup below
    // cannot work in that mode.
    if (db.getExportMode().getOrdinal() == BRdbmsHistoryExportMode.BY_HISTORY_ID)
      throw new BajaRuntimeException("updateLastTimestamp does not work when the export mode is set to BY_HISTORY_ID.");
    
    // turn list of descriptors into a map to correlate with the results of the query.
    Map<String, BAbsTime> timestampMap = makeTimestampMap(db);
    
    // set descriptor timestamps.
    BRdbmsHistoryExport[] descriptors =   (BRdbmsHistoryExport[])getChildren(BRdbmsHistoryExport.class);
    
    // Every export descriptor is overwritten, including ones whose history has no rows, so stale
    // timestamps never survive an update.
    for (int i = 0; i < descriptors.length; i++)
    {
      BHistoryId id = descriptors[i].getHistoryId();
      
      BAbsTime lastTimestamp = (BAbsTime)timestampMap.get(id.toString());
      // A history with no exported rows goes back to BAbsTime.NULL, the same state
      // clearClearLastTimestamp produces.
      descriptors[i].setLastTimestamp(lastTimestamp == null ? BAbsTime.NULL : lastTimestamp);
    }
    
    time = System.currentTimeMillis() - time;
    LOG.fine("Updated " + descriptors.length + " timestamps (" + time + "ms)");
  }

  /**
   * Creates a map of history ids to last timestamp.
   */  
  private Map<String, BAbsTime> makeTimestampMap(BRdbms db)
  {
    try
    {
      Map<String, BAbsTime> map = new HashMap<String, BAbsTime>();
      
      // This connection uses the database's own credentials, not any per-descriptor ones, and
      // try-with-resources closes it even if a query fails.
      try (Connection c = db.getConnection(db.getUserName(), db.getPassword()))
      {
        // Each distinct table name in the map is scanned once, even when many history types share
        // it.
        try (ResultSet maxTableResults = c.createStatement().executeQuery("SELECT DISTINCT TABLE_NAME FROM HISTORY_TYPE_MAP"))
        {
          String tableName;
          while (maxTableResults.next())
          {
            tableName = maxTableResults.getString("TABLE_NAME");
  
            // The table name comes from the database and is concatenated into the SQL, so it must
            // already be a valid identifier.
            String maxQuery = "SELECT MAX(TIMESTAMP) AS MAX_TIMESTAMP, HISTORY_ID FROM "+tableName+" GROUP BY HISTORY_ID";
            try (ResultSet maxTimestamps = c.createStatement().executeQuery(maxQuery))
            {
              BAbsTime timestamp;
              while (maxTimestamps.next())
              {
                // A NULL MAX_TIMESTAMP would throw here and abort the whole map through the catch
                // below.
                timestamp = BAbsTime.make(maxTimestamps.getTimestamp("MAX_TIMESTAMP").getTime());
                // If a history id occurs in several tables, the table read last overwrites the
                // earlier entry.
                map.put(maxTimestamps.getString("HISTORY_ID"), timestamp);
              }
            }
          }
        }
      }
          
      return map;
    }
    catch(Exception e)
    {
      // Any SQL or conversion failure is rethrown unchecked, so no descriptor timestamps change on
      // error.
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * @see #clearLastTimestamp
   */
  public void doClearLastTimestamp()
  {
    BRdbmsHistoryExport[] descriptors =   (BRdbmsHistoryExport[])getChildren(BRdbmsHistoryExport.class);
    
    for (int i = 0; i < descriptors.length; i++)
      descriptors[i].setLastTimestamp(BAbsTime.NULL);
    
    LOG.fine("Cleared " + descriptors.length + " timestamps.");
  }
    
  /**
   * Gets the user name for the descriptor.  If the descriptor user name is null or empty, this method checks the
   * db and uses its user name, if that is null or empty an empty string is returned.
   */
  public String getUserName(BRdbms db, BRdbmsHistoryExport descriptor)
  {
    String userName = descriptor.getUserName();
    // An empty descriptor user name falls back to the database setting, so the descriptor only
    // needs filling in to override it.
    if (userName != null && !userName.equals("")) return userName;
    
    userName = db.getUserName();
    if (userName != null && !userName.equals("")) return userName;

    return "";
  }
  
  /**
   * Gets the password for the descriptor.  If the descriptor password is null or empty, this method checks the
   * db and uses its password, if that is null or empty BPassword.DEFAULT is returned.
   */
  public BPassword getPassword(BRdbms db, BRdbmsHistoryExport descriptor)
  {
    BPassword password = descriptor.getPassword();
    // BPassword.DEFAULT means unset; it falls back to the database password the same way an empty
    // user name does.
    if (password != null && !password.equals(BPassword.DEFAULT)) return password;
    
    password = db.getPassword();
    if (password != null && !password.equals(BPassword.DEFAULT)) return password;
    
    return BPassword.DEFAULT;
  }
  
  private static final Logger LOG = Logger.getLogger("rdb");    
  
  
  
}
