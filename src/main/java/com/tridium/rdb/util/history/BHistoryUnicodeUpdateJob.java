package com.tridium.rdb.util.history;

import com.tridium.rdb.util.BRdbmsUpdater;
import com.tridium.rdb.util.BUnicodeUpdateJob;

import java.sql.ResultSet;
import java.sql.Statement;

import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryUnicodeUpdateJob is the history implementation of the current
 * Unicode character storage policy update utility.
 */
public class BHistoryUnicodeUpdateJob
  extends BUnicodeUpdateJob
{  
//////////////////////////////////////////////////////////////////
// Framework Methods
//////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryUnicodeUpdateJob.class);

//////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////
  
  // 0 arg Constructor
  public BHistoryUnicodeUpdateJob() {}
  
  public BHistoryUnicodeUpdateJob(BRdbmsUpdater dbUpdater) { super(dbUpdater); }
  
///////////////////////////////////////////////////////////////////
// Abstract Methods and Update Hooks
///////////////////////////////////////////////////////////////////
  
  @Override
  protected void updateEnding()
  {
    super.updateEnding();
    // The flag is set only once the tables are converted and committed, so an update whose table
    // conversion failed leaves the database on its old scheme.
    if (transactionCommitted && !getJobState().isComplete())
      database.setUseUnicodeEncodingScheme(true);
  }

  /**
   * Get the list of table names that need to be updated.
   * 
   * Also, gather the history specific table names
   * and add them to the array of tables to be updated.
   */
  protected String[] getTableNamesToUpdate()
    throws Exception
  {
    // Each meta table is listed before the history tables it names; a table named in both meta
    // tables, or in several rows, appears more than once.
    Array<String> tableNames = new Array<>(String.class);
    if (dialect.tableExists(database, conn, HISTORY_CONFIG_TABLE))
    {
    	tableNames.add(HISTORY_CONFIG_TABLE);
    	tableNames.addAll(getHistoryTableNames(HISTORY_CONFIG_TABLE, statement));
    }
    if (dialect.tableExists(database, conn, HISTORY_TYPE_MAP_TABLE))
    {
    	tableNames.add(HISTORY_TYPE_MAP_TABLE);
    	tableNames.addAll(getHistoryTableNames(HISTORY_TYPE_MAP_TABLE, statement));
    }
    
    return (String[])tableNames.trim();
  }
  
 /**
  * Uses the statement passed in; the result set is closed before returning, so the caller can
  * reuse that statement at once.
  */
 private String[] getHistoryTableNames(String metaHistoryTableName, Statement statement)
    throws Exception
  {
    // Gather the history table names listed in the meta table
    Array<String> historyTableNames = new Array<>(String.class);
    
    // Execute the query to get the database table names available for each
    // historized table
    String sql = "SELECT * FROM " + metaHistoryTableName;
    ResultSet rs = statement.executeQuery(sql);
    while (rs.next())
      historyTableNames.add(rs.getString(TABLE_NAME_COLUMN));
    rs.close();
    
    return (String[])historyTableNames.trim();
  }
  
/////////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////////
    
  private static final String HISTORY_CONFIG_TABLE = "HISTORY_CONFIG";
  private static final String HISTORY_TYPE_MAP_TABLE = "HISTORY_TYPE_MAP";
  private static final String TABLE_NAME_COLUMN = "TABLE_NAME";
}
