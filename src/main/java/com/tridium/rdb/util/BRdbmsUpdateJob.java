package com.tridium.rdb.util;

import com.tridium.rdb.BRdbmsDeprecatedDialect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.baja.driver.BDeviceExt;
import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrdList;
import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract implementation of a job for use in updating a database as part
 * of the RDBMS Updaters framework.  This implementation manages database
 * tables whose name is a function of a property; the property to manage an 
 * update job's table names is up to the specific implementation.  
 * 
 */
public abstract class BRdbmsUpdateJob
  extends BSimpleJob
{
  
/*+ ------------ BEGIN BAJA AUTO GENERATED DECLARATIONS ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsUpdateJob.class);

/*+ ------------ END BAJA AUTO GENERATED DECLARATIONS ------------ +*/

  //
  // Constructors
  //
  /**
   * The zero-arg constructor.  This constructor is used in rare cases where this
   * job will not operate within the context of a BRdbmsUpdater.
   */
  public BRdbmsUpdateJob()
  {    
  }  

  /**
   * The default constructor.
   */
  public BRdbmsUpdateJob(BRdbmsUpdater updater)
  {
    this.updater = updater;
  }  
    
  /**
   * Method called to run the update job.
   */
  public void run(Context cx)
    throws Exception
  {
    // An empty ord list yields no databases, so the loop body never runs and progress is never
    // reported.
    BRdbms[] databases = resolveDatabases(cx);
    
    for( int i=0; i < databases.length; i++ )
    {
      BRdbms database = databases[i];

      /*
       * Check current database status - if it's not valid, don't
       * bother updating it
       */
      if( !database.getStatus().isValid() )
      {
        // Skipped databases get no connection, so updateStarting and updateEnding are not run for
        // them.
        log().message("Skipping update for "+database.getDisplayName(cx) + ". Status is "+database.getStatus());
      }
      else 
      {
        try
        {
          updateStarting(database, cx);
        }
        catch(SQLException e)
        {
          failed(e);
          continue;
        }
        
        log().message("Updating tables for database: "+database.getDisplayName(cx));
        updateTables();
        // Progress counts databases finished, not tables; with 4 databases the second reports
        // (2*1.0/4)*100 = 50.
        progress((int)((i+1)*1.0/(databases.length)*100));
        log().success("Table updates for database: "+database.getDisplayName(cx)+" complete");
  
        updateEnding();
      }
    }
  }
  
  protected void updateStarting(BRdbms database, Context cx) throws SQLException
  {
    this.database = database;
    this.cx = cx;
    // The connection, metadata, dialect and statement stored here are what subclasses use in
    // updateTable, so this must run before updateTables.
    conn = database.getConnection();
    try
    {
      metadata = conn.getMetaData();
      dialect = BRdbmsDeprecatedDialect.make(database);
      
      statement = conn.createStatement();
      
      // With auto-commit off, every table change for this database is one transaction that
      // updateEnding commits or updateTables rolls back.
      conn.setAutoCommit(false);
    }
    catch(SQLException e)
    {
      try
      {
        conn.close();
      }
      catch(SQLException e1)
      {
        failed(e1);
      }
      throw e;
    }
    transactionCommitted = false;
    
    // Descriptors are disabled only after the transaction is open and are enabled again by
    // updateEnding.
    disableDatabaseDescriptors(database);
  }
  
  protected void updateEnding()
  {
    try
    {
      log().message("Committing transaction..");
      // If the commit throws, statement close and auto-commit reset are skipped and
      // transactionCommitted stays false, but the connection is still closed below.
      conn.commit();
      log().message("Transaction comitted..");
      statement.close();
      conn.setAutoCommit(true);
      transactionCommitted = true;
    }	      
    catch(SQLException e)
    {
      failed(e);
    }
    
    if( conn != null )
      try
      {
        conn.close();
      }
      catch(SQLException e)
      {
        failed(e);
      }
      
    // This runs even when commit failed, so descriptors are always enabled again once updateEnding
    // is reached.
    enableDatabaseDescriptors(database);
  }
  
  //////////////////////////////////////////////////////////////////////
  //
  // Protected interface
  //
  //////////////////////////////////////////////////////////////////////
  
  protected abstract String[] getTableNamesToUpdate() throws Exception;
  protected abstract void updateTable(String tableName) throws Exception;
  
  //////////////////////////////////////////////////////////////////////
  //
  // implementation
  //
  //////////////////////////////////////////////////////////////////////
  
  /**
   * Resolve all of the BRdbms components referred to by the database
   * ord property in the updater for this update job.
   */
  private BRdbms[] resolveDatabases(Context cx)
  {
    BOrdList dbOrds = updater.getDatabaseOrds();
    BatchResolve br = new BatchResolve(dbOrds.toArray());
    br.resolve(this,cx);
    Array<BRdbms> databases = new Array(BRdbms.class);
    for (BObject target : br.getTargetObjects()) databases.add((BRdbms)target);
    return (BRdbms[])databases.trim();
  }
    
  /**
   * Update all of the tables in the database associated to this update job
   */
  private void updateTables()
  {
    // Status is checked again here, after descriptors were disabled, and a skip here still leads
    // to commit and re-enable in run.
    if( !database.getStatus().isValid() )
    {
      log().message("Skipping update for database: "+database.getDisplayName(cx) + ". Status is "+database.getStatus());
      return;
    }

    try
    {
      String[] tables = getTableNamesToUpdate();
      for( int i=0; i < tables.length; i++ )
        updateTable(tables[i]);
    }
    catch(Exception e)
    {
      // One failing table stops the rest of this database's tables; the job is marked failed and
      // changes so far are rolled back.
      failed(e);
      
      try
      {
        log().message("Rolling back changes");
        // After this rollback run still calls updateEnding, which commits an empty transaction.
        conn.rollback();
      }
      catch(SQLException e1)
      {
        failed(e1);
      }     
    }
  }
  
  /**
   * When we're done with the updates, re-enable the array of table
   * descriptors.
   * 
   * Remember: We must have committed the transaction before calling
   * this method, otherwise the updates to the database will not be
   * seen by the other threads accessing the database
   */
  protected void enableDatabaseDescriptors(BRdbms database)
  {
    setDescriptorsEnabledState(database,true);
  }

  /**
   * Before we execute any updates to the database, we need to disable
   * all of the descriptors associated to the database, to make sure we
   * maintain integrity
   */
  protected void disableDatabaseDescriptors(BRdbms database)
  {
    setDescriptorsEnabledState(database, false);
  }

  /**
   * Sets the enabled state of every descriptor in the database's
   * descriptor device extensions.
   */
  private void setDescriptorsEnabledState(BRdbms database, boolean enabled)
  {
    BDeviceExt[] exts = database.getDeviceExts();

    for( int i=0; i < exts.length; i++ )
    {
      if ( exts[i] instanceof BDescriptorDeviceExt )
      {
        BDescriptorDeviceExt descriptionDeviceExt = (BDescriptorDeviceExt)exts[i];
        BDescriptor[] descriptors = descriptionDeviceExt.getDescriptors();

        for( int j=0; j < descriptors.length; j++ )
        {
          // Only descriptors inside BDescriptorDeviceExt extensions are touched; other device
          // extensions are left as they are.
          descriptors[j].setEnabled(enabled);
        }
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // instance fields
  //
  //////////////////////////////////////////////////////////////////////
  protected BRdbmsUpdater updater;
  protected Context   cx;
  protected BRdbms    database;
  protected Connection conn;
  protected DatabaseMetaData metadata;
  protected BRdbmsDeprecatedDialect       dialect;
  protected Statement statement;
  
  protected boolean   transactionCommitted;
}
