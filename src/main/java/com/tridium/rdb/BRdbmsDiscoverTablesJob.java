/*
 * Walks a database's JDBC metadata in three passes to build one read-only child per discovered
 * table, each offering that table's columns as choices for timestamp, value and status. run first
 * gathers catalog names plus an empty-string catalog, then lists "TABLE"-type tables per catalog
 * into three parallel vectors, then queries each table's columns and adds a BRdbmsDiscoveredTable
 * child. Progress runs 0–10 for catalogs, 10–30 for tables and 30–100 for columns. doCancel sets a
 * volatile flag that run checks inside every loop, throwing JobCancelException.
 */
package com.tridium.rdb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.naming.SlotPath;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.security.BPassword;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The rdbms discover tables job allows for discovery of rdbms tables that may
 * be exported to.  It is used by the rdbms history device extension to discover
 * tables that may be trend exported to.
 *
 */
public class BRdbmsDiscoverTablesJob
  extends BSimpleJob
{

  /** Get the Type for this class. */
  public Type getType() { return TYPE; }

  /** Type for this class. */
  public static final Type TYPE = Sys.loadType(BRdbmsDiscoverTablesJob.class);

  /**
   * The extension supplies the device whose credentials and connection are used; the no-argument
   * constructor leaves it null, and run then refuses to start.
   */
  public BRdbmsDiscoverTablesJob(BRdbmsHistoryDeviceExt histDevExt)
  {
    this.histDevExt = histDevExt;
  }

////////////////////////////////////////////////////////////////
// Job
////////////////////////////////////////////////////////////////

  public BRdbmsDiscoverTablesJob()
  {
  }

  public void doCancel(Context cx)
  {
    // Set before delegating so the next flag check inside run stops the loops.
    discoverCanceled = true;
    super.doCancel(cx);
  }

  /**
   * Run the discover job.
   */
  public void run(Context cx) throws Exception
  {
    if (histDevExt == null)
      throw new IllegalStateException("Must submit through RdbmsHistoryDeviceExt.submitRdbTableDiscoveryJob()");

    if (discoverCanceled)
      throw new JobCancelException();

    progress(0);
    log().start("Rdb Table Discovery");
    // Clears earlier children so a rerun starts fresh and the "s"+i slot names cannot collide.
    removeAll();

    Connection con = null;
    ResultSet rs = null;
    try
    {
      BRdbms db = (BRdbms) histDevExt.getDevice();

      String userName = db.getUserName();
      // Null credentials are replaced with an empty name and the default password before
      // connecting.
      if (userName == null) userName = "";

      BPassword password = db.getPassword();
      if (password == null) password = BPassword.DEFAULT;

      con = db.getConnection(userName, password);
      DatabaseMetaData metaData;
      Vector<String> searchList;
      log().message("  Finding catalogs...");

      metaData = con.getMetaData();
      rs = metaData.getCatalogs();

      searchList = new Vector<>();

      // always try empty string as catalog
      searchList.addElement("");

      // add every discovered catalog
      while (rs.next())
      {
        if (discoverCanceled)
          throw new JobCancelException();
        String catalog = rs.getString("TABLE_CAT");
        log().message("    Found catalog: " + catalog);
        // Null catalog names are skipped because the empty-string entry already covers tables with
        // no catalog.
        if (catalog != null)
          searchList.addElement(catalog);
      }

      // close the results of getCatalogs
      if (rs != null) try { rs.close(); } catch (Exception e) {}

      // Now we have a list of catalogs in searchList(), let's go through
      // and find all tables
      progress(10);
      int numCatalogs = searchList.size();
      // The count subtracts one for the empty-string entry, e.g. two real catalogs give size 3 and
      // log "Found 2".
      log().message("  Found " + (numCatalogs-1) + " total catalogs.");
      log().message("  Finding tables in each catalog...");

      // These three vectors stay parallel: index i in each describes the same table row, and
      // catalog or schema may be null.
      Vector<String> tableList = new Vector<>();
      Vector<String> catalogList = new Vector<>();
      Vector<String> schemaList = new Vector<>();
      for (int i = 0; i < numCatalogs; i++)
      {
        // Example: with 4 catalog entries, i=2 gives (2/4)*20 + 10 = 20.
        progress((int)(((float)i / (float)numCatalogs) * 20f) + 10);

        if (discoverCanceled)
          throw new JobCancelException();

        String catalog = searchList.elementAt(i);

        try
        {
          // Under JDBC an empty catalog selects tables without a catalog, null schema and name
          // patterns do not filter, and typeFilter keeps only "TABLE" rows.
          rs = metaData.getTables(catalog, null, null, typeFilter);
        }
        catch (SQLException e)
        {
          log().failed("    Encountered problem finding tables for catalog " + catalog, e);
          if (rs != null) try { rs.close(); } catch (Exception e2) {}
          // A catalog whose lookup fails is logged and skipped so the remaining catalogs are still
          // searched.
          continue;
        }

        while (rs.next())
        {
          if (discoverCanceled)
            throw new JobCancelException();

          String tableCatalog = rs.getString("TABLE_CAT");
          if (catalog.isEmpty() &&
              tableCatalog != null)
          {
            // If catalog parameter was "", we are supposed to ignore any tables with a catalog.
            // Prevents duplicates of tables through catalog names.
            continue;
          }
          String tableName = rs.getString("TABLE_NAME");
          String tableSchema = rs.getString("TABLE_SCHEM");
          // All three values are added for every kept row, even a null name, so indices remain
          // aligned.
          catalogList.addElement(tableCatalog);
          tableList.addElement(tableName);
          schemaList.addElement(tableSchema);
        }

        // close the results of getTables
        if (rs != null) try { rs.close(); } catch (Exception e) {}
      }  // end catalog loop

      progress(30);
      int numTables = tableList.size();
      log().message("  Found " + numTables + " total tables.");
      log().message("  Finding columns for each table...");

      for (int i = 0; i < numTables; i++)
      {
        // Example: with 10 tables, i=5 gives (5/10)*70 + 30 = 65.
        progress((int)(((float)i / (float)numTables) * 70f) + 30);
        if (discoverCanceled)
          throw new JobCancelException();

        String tableName = tableList.elementAt(i);
        // A null name adds no child, but i still advances, so slot names keep list positions such
        // as s0 then s2.
        if (tableName != null)
        {
          BRdbmsDiscoveredTable discovery = new BRdbmsDiscoveredTable(tableName);

          // The instanceof test is false for null; a null catalog or schema is stored as "" on the
          // child but passed as null to getColumns, which JDBC treats as no restriction.
          boolean nonNullCatalog = (catalogList.elementAt(i) instanceof String);
          String catalog = catalogList.elementAt(i);
          discovery.setCatalogName(nonNullCatalog ? catalog : "");
          boolean nonNullSchema = (schemaList.elementAt(i) instanceof String);
          String schema = schemaList.elementAt(i);
          discovery.setSchemaName(nonNullSchema ? schema : "");

          // always fetch table columns
          try
          {
            rs = metaData.getColumns(nonNullCatalog ? catalog : null, nonNullSchema ? schema : null, tableName, null);
          }
          catch (SQLException e)
          {
            log().failed("    Encountered problem finding columns for table "+tableName+" (catalog="+(nonNullCatalog ? catalog : "null")+", schema="+(nonNullSchema ? schema : "null")+")", e);
            if (rs != null) try { rs.close(); } catch (Exception e2) {}
            // A table whose column lookup fails is logged and gets no child.
            continue;
          }

          Vector<String> columnList = new Vector<>();
          while (rs.next())
          {
            if (discoverCanceled)
              throw new JobCancelException();
            columnList.addElement(rs.getString("COLUMN_NAME"));
          }

          // close the result set for getColumns()
          if (rs != null) try { rs.close(); } catch (Exception e) {}

          // set timestamp, value and status columns with the discovered columns
          int numColumns = columnList.size();
          // With no columns the three enum properties keep their defaults, but the child is still
          // added.
          if (numColumns > 0)
          {
            // Names are escaped into slot-path tags and duplicates dropped so each tag appears
            // once in the range.
            String[] colEnumTags = columnList.stream().distinct().map(SlotPath::escape).toArray(String[]::new);
            try
            {
              BEnumRange range = BEnumRange.make(colEnumTags);
              // All three selections start on ordinal 0, the first column found.
              discovery.setTimestampColumn(BDynamicEnum.make(0, range));
              discovery.setValueColumn(BDynamicEnum.make(0, range));
              discovery.setStatusColumn(BDynamicEnum.make(0, range));
            }
            catch (Exception e)
            {
              // A failed range build is logged and the child is still added without column
              // choices.
              log().failed("    Error creating range from columns for table "+tableName, e);
            }
          }

          add("s"+i, discovery, Flags.READONLY);
        }
      }  // end of table loop
      progress(100);

      log().message("  Finished finding columns for each table.");
      // numTables counts every listed row, including those that produced no child.
      log().success("Rdb Table Discovery complete (" + numTables + " tables found).");
    }
    finally
    {
      // Closes whatever result set is still open after a cancel or error, then the connection.
      if (rs != null) try { rs.close(); } catch (Exception e) {}
      if (con != null) try { con.close(); } catch (Exception e) {}
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static BIcon icon = BIcon.std("find.png");
  /**
   * Passed to getTables so views and other object types are not discovered.
   */
  private static String[] typeFilter = { "TABLE" };

////////////////////////////////////////////////////////////////
// Private/Internal
////////////////////////////////////////////////////////////////

  BRdbmsHistoryDeviceExt histDevExt;
  /**
   * Written by doCancel and read by run.
   */
  volatile boolean discoverCanceled = false;

}
