/*
 * Inserts a batch of objects of one type, calling beforeInsert on each, writing rows in the way
 * the dialect's insertion mode requires, then calling afterInsert on each and emptying the batch.
 * Identity mode reads database-generated keys back from the statement, identity-lookup mode asks
 * the dialect for them after each executed group, and sequence mode looks up a key for each object
 * before its row is loaded. The prepared statement is built on first use and reused by later
 * execute calls.
 */
package com.tridium.orion.priv.db;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.sql.Insert;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

public class DbBatchInsert extends DbBatch
{
  public DbBatchInsert( DbOrionSession session, OrionType type )
  {
    super( session, type );
  }

  public void execute()
  {
    if( arr.size() == 0 ) return;

    // iterate once to call beforeX()
    for( int i=0; i<arr.size(); i++ )
    {
      BIOrionObject obj = (BIOrionObject)arr.get( i );
      // Any veto aborts before a statement is built or run, leaving every object in the batch.
      if( !obj.beforeInsert( session ) )
      {
        if( log.isLoggable( Level.FINE ) )
          log.log( Level.FINE, "VETOED BATCH INSERT: index " + i + ", object " + obj );
        return;
      }
    }

    try
    {
      // dialect insertion mode: 0 = sequence, 1 = identity, 2 = identity lookup
      switch( dialect.getInsertionMode() )
      {
        case 0:
          executeSequence();
          break;
        case 1:
          executeIdentity();
          break;
        case 2:
          executeIdentityLookup();
          break;
        default:
          // An unknown insertion mode fails before any row is written; it is not wrapped in
          // OrionException since only SQLException is caught.
          throw new IllegalStateException();
      }
    }
    catch( SQLException e ) { throw new OrionException( e ); }

    // loop again to call afterInsert
    for( int i=0; i<arr.size(); i++ )
    {
      BIOrionObject obj = (BIOrionObject)arr.get( i );
      obj.afterInsert( session );
    }

    clear();
  }

  private void executeIdentity() throws SQLException
  {
    // identCol may be null; that decides whether the statement prepared below asks the driver for
    // generated keys.
    ColumnDefinition identCol = tableDef.getIdentityColumn();

    // build predefined sql for each type
    if( prep == null )
      prep = session.makeAutoKeyStatement(
          db, conn, Insert.buildInsertSql( tableDef, false ), identCol==null ? Statement.NO_GENERATED_KEYS
          : Statement.RETURN_GENERATED_KEYS );

    if( dialect.supportsBatchInsert() )
    {
      int chunk = getChunkSize();
      int n = 0;
      // from and to bound the objects added since the last flush, so the keys returned by each
      // executeBatch are matched to exactly those objects.
      int from = 0;
      int to = 0;
      for( int i=0; i<arr.size(); i++ )
      {
        BIOrionObject obj = (BIOrionObject)arr.get( i );
        Insert.loadInsertStatement( prep, tableDef, false, obj );
        prep.addBatch();
        n++;
        to++;

        // With 5 objects and chunk 2, flushes at to=2 and to=4 read keys into slices [0,2) and
        // [2,4), and the final flush below reads [4,5).
        if( chunk > 0 && n >= chunk )
        {
          prep.executeBatch();
          Insert.retrieveIdentityKeys( prep, identCol, (BIOrionObject[])arr.slice( from, to ).trim() );
          n = 0;
          from = to;
        }
      }

      // With chunk 0 this is the only flush, and the slice spans the whole batch.
      if( chunk == 0 || n > 0 )
      {
        prep.executeBatch();
        Insert.retrieveIdentityKeys( prep, identCol, (BIOrionObject[])arr.slice( from, to ).trim() );
      }
    }
    else
    {
      for( int i=0; i<arr.size(); i++ )
      {
        BIOrionObject obj = (BIOrionObject)arr.get( i );
        Insert.loadInsertStatement( prep, tableDef, false, obj );
        prep.executeUpdate();
        // Without batch support each row is executed alone and its key read back into that one
        // object straight away.
        Insert.retrieveIdentityKeys( prep, identCol, new BIOrionObject[] { obj } );
      }
    }
  }

  private void executeIdentityLookup() throws SQLException
  {
    ColumnDefinition identCol = tableDef.getIdentityColumn();

    // build predefined sql for each type
    if( prep == null )
      prep = session.makeStatement( db, conn, Insert.buildInsertSql( tableDef, false ) );

    if( dialect.supportsBatchInsert() )
    {
      int chunk = getChunkSize();
      int n = 0;
      int from = 0;
      int to = 0;
      for( int i=0; i<arr.size(); i++ )
      {
        BIOrionObject obj = (BIOrionObject)arr.get( i );
        Insert.loadInsertStatement( prep, tableDef, false, obj );
        prep.addBatch();
        n++;
        to++;

        if( chunk > 0 && n >= chunk )
        {
          prep.executeBatch();
          // Keys here come from a dialect lookup on the connection rather than from the statement,
          // and are read right after each group executes, before more rows are added.
          Insert.retrieveIdentityLookupKeys( dialect, conn, identCol, (BIOrionObject[])arr.slice( from, to ).trim() );
          n = 0;
          from = to;
        }
      }

      if( chunk == 0 || n > 0 )
      {
        prep.executeBatch();
        Insert.retrieveIdentityLookupKeys( dialect, conn, identCol, (BIOrionObject[])arr.slice( from, to ).trim() );
      }
    }
    else
    {
      for( int i=0; i<arr.size(); i++ )
      {
        BIOrionObject obj = (BIOrionObject)arr.get( i );
        Insert.loadInsertStatement( prep, tableDef, false, obj );
        prep.executeUpdate();
        Insert.retrieveIdentityLookupKeys( dialect, conn, identCol, new BIOrionObject[] { obj } );
      }
    }
  }

  private void executeSequence() throws SQLException
  {
    ColumnDefinition identCol = tableDef.getIdentityColumn();

    // prepare and populate each object's identity
    if( prep == null )
      prep = session.makeStatement( db, conn, Insert.buildInsertSql( tableDef, true ) );

    if( dialect.supportsBatchInsert() )
    {
      int chunk = getChunkSize();
      int n = 0;
      for( int i=0; i<arr.size(); i++ )
      {
        BIOrionObject obj = (BIOrionObject)arr.get( i );
        // The key is looked up for this object before its values are loaded into the statement,
        // and no keys are read back after execution in this mode.
        Insert.lookupSequenceKey( dialect, conn, tableDef, identCol, obj );
        Insert.loadInsertStatement( prep, tableDef, true, obj );
        prep.addBatch();
        n++;
        if( chunk > 0 && n >= chunk )
        {
          prep.executeBatch();
          n = 0;
        }
      }

      if( chunk == 0 || n > 0 )
        prep.executeBatch();
    }
    else
    {
      for( int i=0; i<arr.size(); i++ )
      {
        BIOrionObject obj = (BIOrionObject)arr.get( i );
        Insert.lookupSequenceKey( dialect, conn, tableDef, identCol, obj );
        Insert.loadInsertStatement( prep, tableDef, true, obj );
        prep.executeUpdate();
      }
    }
  }

  RdbmsPreparedStatement prep = null;
}
