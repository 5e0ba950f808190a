package com.tridium.rdb.hsqldb;

import com.tridium.rdb.aes.AesSysKeyEncoder;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.sys.station.BStationSaveJob;
import com.tridium.sys.station.Station;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.BRdbmsTimestampStorage;
import javax.baja.rdb.RdbmsContext;
import javax.baja.rdb.ddl.Constraint;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.Version;

import org.hsqldb.DatabaseURL;
import org.hsqldb.jdbc.JDBCConnection;
import org.hsqldb.persist.HsqlProperties;

/**
 * Provides the HSQLDB implementation of the RdbmsService
 *
 */
public class BHsqlDatabase extends BRdbms
{

////////////////////////////////////////////////////////////////
// Property "hostAddress"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code hostAddress} property.
   */
  public static final Property hostAddress = newProperty(5, BOrd.NULL, null);

////////////////////////////////////////////////////////////////
// Property "baseDirectory"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code baseDirectory} property.
   * @see #getBaseDirectory
   * @see #setBaseDirectory
   */
  public static final Property baseDirectory = newProperty(0, BOrd.make("file:^^hsqldb"), BFacets.make("targetType", "baja:IDirectory"));

  /**
   * Get the {@code baseDirectory} property.
   * @see #baseDirectory
   */
  public BOrd getBaseDirectory() { return (BOrd) get(baseDirectory); }

  /**
   * Set the {@code baseDirectory} property.
   * @see #baseDirectory
   */
  public void setBaseDirectory(BOrd v) { set(baseDirectory, v, null); }

////////////////////////////////////////////////////////////////
// Property "databaseName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code databaseName} property.
   * @see #getDatabaseName
   * @see #setDatabaseName
   */
  public static final Property databaseName = newProperty(0, "", null);

  /**
   * Get the {@code databaseName} property.
   * @see #databaseName
   */
  public String getDatabaseName() { return getString(databaseName); }

  /**
   * Set the {@code databaseName} property.
   * @see #databaseName
   */
  public void setDatabaseName(String v) { setString(databaseName, v, null); }

////////////////////////////////////////////////////////////////
// Property "password"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code password} property.
   * @see #getPassword
   * @see #setPassword
   */
  public static final Property password = newProperty(0, BPassword.make("niagara"), null);

  /**
   * Get the {@code password} property.
   * @see #password
   */
  public BPassword getPassword() { return (BPassword)get(password); }

  /**
   * Set the {@code password} property.
   * @see #password
   */
  public void setPassword(BPassword v) { set(password, v, null); }

////////////////////////////////////////////////////////////////
// Property "defragOnSave"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defragOnSave} property.
   * @see #getDefragOnSave
   * @see #setDefragOnSave
   */
  public static final Property defragOnSave = newProperty(0, false, null);

  /**
   * Get the {@code defragOnSave} property.
   * @see #defragOnSave
   */
  public boolean getDefragOnSave() { return getBoolean(defragOnSave); }

  /**
   * Set the {@code defragOnSave} property.
   * @see #defragOnSave
   */
  public void setDefragOnSave(boolean v) { setBoolean(defragOnSave, v, null); }

////////////////////////////////////////////////////////////////
// Property "defragAndSavePeriodicSchedule"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defragAndSavePeriodicSchedule} property.
   * @see #getDefragAndSavePeriodicSchedule
   * @see #setDefragAndSavePeriodicSchedule
   */
  public static final Property defragAndSavePeriodicSchedule = newProperty(0, new BTimeTrigger(BIntervalTriggerMode.make(true, BTime.make(2, 0, 0), BTime.make(23, 29, 29), BRelTime.makeDays(30), BDaysOfWeekBits.make(1))), null);

  /**
   * Get the {@code defragAndSavePeriodicSchedule} property.
   * @see #defragAndSavePeriodicSchedule
   */
  public BTimeTrigger getDefragAndSavePeriodicSchedule() { return (BTimeTrigger)get(defragAndSavePeriodicSchedule); }

  /**
   * Set the {@code defragAndSavePeriodicSchedule} property.
   * @see #defragAndSavePeriodicSchedule
   */
  public void setDefragAndSavePeriodicSchedule(BTimeTrigger v) { set(defragAndSavePeriodicSchedule, v, null); }


////////////////////////////////////////////////////////////////
// Property "checkpointDefragSize"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code checkpointDefragSize} property.
   * @see #getCheckpointDefragSize
   * @see #setCheckpointDefragSize
   */
  public static final Property checkpointDefragSize = newProperty(4, 2, null);

  /**
   * Get the {@code checkpointDefragSize} property.
   * @see #checkpointDefragSize
   */
  public int getCheckpointDefragSize() { return getInt(checkpointDefragSize); }

  /**
   * Set the {@code checkpointDefragSize} property.
   * @see #checkpointDefragSize
   */
  public void setCheckpointDefragSize(int v) { setInt(checkpointDefragSize, v, null); }

////////////////////////////////////////////////////////////////
// Action "defragAndSave"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defragAndSave} action.
   * @see #defragAndSave()
   */
  public static final Action defragAndSave = newAction(0, null);

  /**
   * Invoke the {@code defragAndSave} action.
   * @see #defragAndSave
   */
  public void defragAndSave() { invoke(defragAndSave, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHsqlDatabase.class);

  // Properties of a pre-2.0 database, kept after they were upgraded in checkForHsql_1_8_to_2_0_Upgrade
  private Properties oldPropertiesFile;

  /**
   * Adds the trigger link each time the service starts. The link runs from the schedule's
   * fireTrigger to the defragAndSave action.
   */
  public void rdbmsStarted() throws Exception {
    // Link the periodic BTimeTrigger to the defragAndSave action so that it periodically
    // does a CHECKPOINT DEFRAG and saves the station.
    add("defragAndSavePeriodicSchedulePeriodicScheduleLink", new BLink(getDefragAndSavePeriodicSchedule().getOrdInSession(), "fireTrigger", "defragAndSave", true), 6);

    // need to update the whether CHECKPOINT DEFRAG will occur on save and the Action and the BTimeTrigger who invoked it.
    updateDefragAndSaveFlags();
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // The flags depend on defragOnSave, so they are recomputed when it changes. A replaced
    // schedule trigger also needs its flags reapplied.
    if(defragOnSave.equals(property) || defragAndSavePeriodicSchedule.equals(property)) {
      updateDefragAndSaveFlags();
    }
  }

  /**
   * Sets bits 1 and 4 on both the action and the trigger property when defragOnSave is true, and
   * clears them when it is false. Only these two bits change; any other flags are kept.
   */
  private void updateDefragAndSaveFlags() {
    int defragAndSaveFlag = getFlags(defragAndSave);
    int defragAndSaveTriggerFlag = getFlags(defragAndSavePeriodicSchedule);
    if(getDefragOnSave()){
      defragAndSaveFlag = defragAndSaveFlag | 1;
      defragAndSaveFlag = defragAndSaveFlag | 4;

      defragAndSaveTriggerFlag = defragAndSaveTriggerFlag | 1;
      defragAndSaveTriggerFlag = defragAndSaveTriggerFlag | 4;

    } else {
      defragAndSaveFlag = defragAndSaveFlag & ~1;
      defragAndSaveFlag = defragAndSaveFlag & ~4;

      defragAndSaveTriggerFlag = defragAndSaveTriggerFlag & ~1;
      defragAndSaveTriggerFlag = defragAndSaveTriggerFlag & ~4;
    }

    // need to set the flags on these components (Action and BTimeTrigger)
    // so that users can see or not see that a CHECKPOINT DEFRAG will occur when the component is,
    // or calls the defragAndSave action.
    setFlags(defragAndSave, defragAndSaveFlag);
    setFlags(defragAndSavePeriodicSchedule, defragAndSaveTriggerFlag);
  }

  public void stopped() throws Exception
  {
    Connection conn = null;
    try
    {
      if ( logger.isLoggable(Level.FINE) )
        logger.fine("SHUTDOWN");

      conn = getConnection();
      // SHUTDOWN closes the HSQL database files when the service stops. A failure is rethrown as a
      // BajaRuntimeException after the connection is closed.
      conn.createStatement().execute("SHUTDOWN");
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
    finally
    {
      if ( conn != null )
        conn.close();
    }
  }

  /**
   * Does nothing when defragOnSave is set, because every save already issues CHECKPOINT DEFRAG
   * through issueCheckpoint. Otherwise it sets the defrag limit, defragments, and then saves the
   * station synchronously. The station is not saved if the defrag step fails.
   */
  public void doDefragAndSave() throws Exception
  {
    if(getDefragOnSave()) {
      if(logger.isLoggable(Level.FINE)) {
        logger.fine("Cannot issue CHECKPOINT DEFRAG on " + getName() + " (" + getType() + ") as redundant where on each save sation alreading issuing CHECKPOINT DEFRAG");
      }
      return;
    }
    Connection conn = null;
    String sql;
    try
    {
      // connection to open the HSQL database through this service
      conn = getConnection();

      // set the size of the CHECKPOINT DEFRAG on the HSQL database
      sql = "SET FILES DEFRAG " + getCheckpointDefragSize();
      if ( logger.isLoggable(Level.FINE) )
        logger.fine(sql);
      conn.createStatement().execute(sql);


      // issue a CHECKPOINT DEFRAG
      sql = "CHECKPOINT DEFRAG";
      if ( logger.isLoggable(Level.FINE) )
        logger.fine(sql);
      conn.createStatement().execute(sql);

    }
    catch(Exception e)
    {
      // log that the CHECKPOINT DEFRAG failed
      logger.log(Level.SEVERE, "Cannot issue checkpoint on " + getName() + " (" + getType() + ")", e);

      // after a failed CHECKPOINT DEFRAG the station is not saved
      return;

    }
    finally
    {
      if ( conn != null )
        conn.close();

    }

    // The save runs only after the defrag succeeds and the connection is closed. A failure in the
    // save is logged and not rethrown.
    try {
      // saves the station to disk
      BStationSaveJob job = new BStationSaveJob();
      Station.saveSync(job);
    } catch (Exception e){
      logger.log(Level.SEVERE, "Cannot save sation after issuing \"CHECKPOINT DEFRAG\"", e);
    }
  }

  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "rdbHsqlDb");
  }

  /**
   * Throws if databaseName is empty, because it forms the database file name in the URL. For
   * example, a base directory /stations/s/hsqldb and the name db give
   * jdbc:hsqldb:file:/stations/s/hsqldb/db.
   */
  public Connection getConnection(String userName, BPassword password)
    throws SQLException
  {
    if (getDatabaseName().length() == 0)
      throw new BajaRuntimeException("Database Name cannot be empty");

    Connection conn = null;
    try
    {
      // The upgrade check must run before the URL properties are built, because its result decides
      // whether the default properties are added.
      boolean firstCheck = checkForHsql_1_8_to_2_0_Upgrade();

      FilePath filePath = (FilePath)getBaseDirectory().parse()[0];
      // Creates the base directory if it is missing, so that HSQLDB can create its files there.
      // The cast to BLocalFileStore assumes the directory is on the local file system.
      BDirectory dir = AccessController.doPrivileged((PrivilegedExceptionAction<BDirectory>)() -> BFileSystem.INSTANCE.makeDir(filePath));
      String home = ((BLocalFileStore)dir.getStore()).getLocalFile().getAbsolutePath();
      String url = "jdbc:hsqldb:file:" + home + File.separator + getDatabaseName();
      final Properties info = new Properties();
      // Default properties are sent only on the first connection of this instance. Later
      // connections rely on the properties file, which is either written by the upgrade step or
      // created by HSQLDB on the first open.
      if (firstCheck)
        // must set properties at this level or all default properties will be used instead of properties file upon startup
        addProps(info);
      info.put("user", userName);
      info.put("password", AccessController.doPrivileged((PrivilegedAction<String>)password::getValue));
      
      final HsqlProperties hprops = AccessController.doPrivileged((PrivilegedExceptionAction<HsqlProperties>)() -> {
        return DatabaseURL.parseURL(url, true, true);
      });
      hprops.addProperties(info);

      // open the connection in a privileged block
      conn = AccessController.doPrivileged((PrivilegedExceptionAction<JDBCConnection>)() -> {
        return new JDBCConnection(hprops);
      });
      // The raw JDBCConnection is returned wrapped in an HsqlConnection.
      return new HsqlConnection(conn);
    }
    catch(Exception e)
    {
      // Every failure, including an SQLException, is rethrown as a BajaRuntimeException.
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * These are the connection defaults used for new databases and for properties files upgraded
   * from 1.8.
   */
  public static void addProps(Properties info)
  {
    // Asks HSQLDB to check the supplied connection properties.
    info.put("check_props", "true");
    // do not write data statements to the log
    info.put("hsqldb.log_data", "false");
    // use cache; much faster
    info.put("hsqldb.default_table_type", "cached");
    // limit logging
    info.put("hsqldb.applog", "0");
    // disable the lock file so that the database is not reported as locked
    // when the station is opened after a non-clean close
    info.put("hsqldb.lock_file", "false");
  }

  /**
   * Runs its check only once per instance. The first call returns true, even when no properties
   * file exists yet, so the caller adds the default HSQL properties to the connection. Every later
   * call returns false and the connection keeps the settings already stored in the database files.
   */
  private synchronized boolean checkForHsql_1_8_to_2_0_Upgrade()
    throws Exception
  {
    if (checkedForHsql_1_8_to_2_0_Upgrade)
      return false;
    else
      checkedForHsql_1_8_to_2_0_Upgrade = true;

    BIFile propsFile = null;
    try
    {
      // Resolving the properties file throws when it does not exist yet, which means the database
      // is new or was never opened. No upgrade is possible in that case.
      propsFile = (BIFile)BOrd.make(getBaseDirectory() + "/" + getDatabaseName() + ".properties").get();
    }
    catch (Exception e)
    {
      // if the database file does not exist, just quit out now
      return true;
    }

    Properties props = new Properties();
    try (InputStream in = propsFile.getInputStream()) {
      props.load(in);
    }
    String versionProp = props.getProperty("version");
    Version version = new Version(versionProp);
    Version version20 = new Version("2.0");

    // Only databases whose properties file reports a version below 2.0 are upgraded. A file with
    // version 2.0 or later is left untouched, and the method still returns true.
    if (version.compareTo(version20) < 0) {
      //Warn the user that the upgrade is happening
      logger.info("Upgrading HSQL Database from " + version + " to 2.X");

      //Warn the user if the database was modified at the time that the backup occured
      String stringModified = props.getProperty("modified");
      if (stringModified != null && stringModified.equals("yes")) {
        String warningText = "***This HSQL " + version + " Database was being modified " +
          "while the HSQL backup occured; if you plan on safely upgrading a backup " +
          "of a Hsql 1.8 database to HSQL 2.X, you may need to shutdown the " +
          "station using Hsql 1.8 before backing it up.";
        logger.warning(warningText);
      }

      // rewrite new 2.0 Hsql properties file
      addProps(props);
      // A failure to rewrite the properties file is printed and then ignored, so the script
      // rewrite below still runs.
      try (OutputStream out = propsFile.getOutputStream()) {
        props.store(out, "none");
      } catch (IOException e) {
        e.printStackTrace();
      }

      // keep the upgraded properties
      oldPropertiesFile = props;

      //Altering the script file so that it uses a 2.0 compatible UUID Java type
      BIFile scriptFile = (BIFile)BOrd.make(getBaseDirectory()+"/"+getDatabaseName()+".script").get();
      // Rewrites every " BINARY" in the script as " BINARY(16)" so that stored UUID columns match
      // getUuidType. Any other unsized BINARY text in the script is rewritten as well.
      String bigString = BajaFileUtil.readString(scriptFile);
      bigString = TextUtil.replace(bigString, " BINARY", " BINARY(16)");
      scriptFile.write(bigString.getBytes());
        
      return true;
    }
    return true;
  }

  private boolean checkedForHsql_1_8_to_2_0_Upgrade = false;

  public RdbmsContext getRdbmsContext()
  {
    return dialect;
  }

  private final RdbmsDialect dialect = new RdbmsDialect()
  {
    // Used as the validation query for connections from this database.
    public String getValidationQuery()
    {
      return "CALL USER()";
    }

    // defragments on checkpoint only when defragOnSave is set
    public void issueCheckpoint(Connection conn)
      throws SQLException
    {
      if (BHsqlDatabase.logger.isLoggable(Level.FINE))
        BHsqlDatabase.logger.fine("**********ISSUE  CHECKPOINT DEFRAG ********** ->" + BHsqlDatabase.this.getDefragOnSave());

      if (BHsqlDatabase.this.getDefragOnSave())
      {
        // Passes the checkpointDefragSize property (default 2) as the SET FILES DEFRAG value
        // before running the defrag.
        executeSql(conn, "SET FILES DEFRAG " + BHsqlDatabase.this.getCheckpointDefragSize());
        executeSql(conn, "CHECKPOINT DEFRAG");
      }
      else
      {
        executeSql(conn, "SET FILES DEFRAG 0");
        executeSql(conn, "CHECKPOINT");
      }
    }

    private void executeSql(Connection conn, String sql)
      throws SQLException
    {
      if (BHsqlDatabase.logger.isLoggable(Level.FINE))
        BHsqlDatabase.logger.fine(sql);
      try (Statement stmt = conn.createStatement()) {
        stmt.execute(sql);
      }
    }

    public boolean supportsBatchInsert()
    {
      return false;
    }

    public boolean supportsBatchUpdate()
    {
      return false;
    }

    public boolean supportsBatchDelete()
    {
      return true;
    }

    public int getInsertionMode()
    {
      return 2;
    }

    public String getIdentityCreation()
    {
      return "GENERATED BY DEFAULT AS IDENTITY";
    }

    public String getIdentityLookup()
    {
      return "CALL IDENTITY()";
    }

    public String getSequenceName(String tableName)
    {
      throw new UnsupportedOperationException();
    }

    public String getSequenceLookup(String tableName)
    {
      throw new UnsupportedOperationException();
    }

    public String getAlterColumn()
    {
      return "ALTER COLUMN";
    }

    public String getAlterColumnSuffix()
    {
      return null;
    }

    public boolean getAlterColumnSupportsNotNull()
    {
      return false;
    }

    public String getStringLengthFunctionName()
    {
      return "CHAR_LENGTH";
    }

    public int getMaxTableName()
    {
      return 128;
    }

    public int getMaxIndexName()
    {
      return 128;
    }

    public int getMaxConstraintName()
    {
      return 128;
    }

    public int getMaxColumnName()
    {
      return 128;
    }

    public boolean allowsUnicodeNames()
    {
      return false;
    }

    // The column name is always double-quoted, so its case is kept. The schema and table names are
    // left unquoted. For example, schema s, table t and column c give s.t."c".
    public String getColumnIdentifier(String schemaName, String tableName, String columnName)
    {
      if(schemaName == null || schemaName.length() <= 0) {
        return tableName + ".\"" + columnName + "\"";
      } else {
        return schemaName + "." + tableName + ".\"" + columnName + "\"";
      }
    }

    public String getTableIdentifier(String schemaName, String tableName)
    {
      if(schemaName != null && schemaName.length() > 0) {
        tableName = schemaName + "." + tableName;
      }
      return tableName;
    }

    public String getDropIndex(String tableName, String indexName)
    {
      return "DROP INDEX " + indexName;
    }

    public String getDropConstraint(String tableName, Constraint constraint)
    {
      return "ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraint.getName();
    }

    public String getIntType()
    {
      return "INTEGER";
    }

    public String getLongType()
    {
      return "BIGINT";
    }

    public String getFloatType()
    {
      return "REAL";
    }

    public String getDoubleType()
    {
      return "DOUBLE PRECISION";
    }

    public String getCharType()
    {
      return (BHsqlDatabase.this.getUseUnicodeEncodingScheme()) ? "CHAR" : "CHAR";
    }

    public String getVarCharType()
    {
      return (BHsqlDatabase.this.getUseUnicodeEncodingScheme()) ? "NVARCHAR" : "VARCHAR";
    }

    public String getUuidType()
    {
      return "BINARY(16)";
    }

    public String getDateType()
    {
      return "DATE";
    }

    public String getBooleanType()
    {
      return "BOOLEAN";
    }

    public String getTimestampType()
    {
      return "TIMESTAMP";
    }

    public boolean supportsBooleanType()
    {
      return true;
    }

    public boolean supportsDateType()
    {
      return true;
    }

    // Millisecond timestamps are supported only for the localTimestamp and utcTimestamp storage
    // modes.
    public boolean supportsMillisecondTimestamp()
    {
    	return BHsqlDatabase.this.getTimestampStorage().equals(BRdbmsTimestampStorage.localTimestamp) || BHsqlDatabase.this.getTimestampStorage().equals(BRdbmsTimestampStorage.utcTimestamp);
    }

    public boolean useUtcTimestamps() {
    	return BHsqlDatabase.this.getTimestampStorage().equals(BRdbmsTimestampStorage.utcTimestamp);
    	}

    public String getBlobType()
    {
      return "LONGVARBINARY";
    }

    public boolean usesDefaultBlobTranslator()
    {
      return true;
    }

    public void setBlobValue(RdbmsPreparedStatement prep, int parameterIndex, byte[] value)
    {
      throw new UnsupportedOperationException();
    }

    public String getClobType()
    {
      return "LONGVARCHAR";
    }

    public boolean usesDefaultClobTranslator()
    {
      return true;
    }

    public void setClobValue(RdbmsPreparedStatement prep, int parameterIndex, String value)
    {
      throw new UnsupportedOperationException();
    }

    public AesSysKeyEncoder getSysEncoder()
    {
      return BHsqlDatabase.this.getEncoder();
    }

    // Only 0 (NO ACTION) and 1 (CASCADE) are mapped; any other value throws IllegalStateException.
    public String getOnDelete(int onDelete)
    {
      switch(onDelete)
      {
        case 0:
          return "NO ACTION";
        case 1:
          return "CASCADE";
        default:
          throw new IllegalStateException();
      }
    }

    public boolean supportsDropColumn()
    {
      return true;
    }

    public boolean supportsRenameTable()
    {
      return false;
    }

    public boolean supportsClusteredIndex()
    {
      return false;
    }

    public int getJdbcTypeBlob()
    {
      return Types.LONGVARBINARY;
    }

    public int getJdbcTypeBoolean()
    {
      return Types.BOOLEAN;
    }

    public int getJdbcTypeChar()
    {
      return Types.CHAR;
    }

    public int getJdbcTypeClob()
    {
      return Types.LONGVARCHAR;
    }

    public int getJdbcTypeDouble()
    {
      return Types.DOUBLE;
    }

    public int getJdbcTypeFloat()
    {
      return Types.REAL;
    }
    
    public int getJdbcTypeInt()
    {
      return Types.INTEGER;
    }
    
    public int getJdbcTypeLong()
    {
      return Types.BIGINT;
    }
    
    // Timestamps are bound as the BIGINT JDBC type, even though getTimestampType declares the
    // column as TIMESTAMP.
    public int getJdbcTypeTimestamp()
    {
      return Types.BIGINT;
    }
    
    public int getJdbcTypeUuid()
    {
      return Types.BINARY;
    }
    
    public int getJdbcTypeVarchar()
    {
      return Types.VARCHAR;
    }

    public int getJdbcTypeDate()
    {
      return Types.DATE;
    }
    
};

  public static final Logger logger = Logger.getLogger("rdb");
}
