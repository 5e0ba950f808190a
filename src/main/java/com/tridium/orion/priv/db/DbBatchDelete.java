/*
 * Deletes a batch of objects of one type by their key values, calling each object's beforeDelete,
 * then issuing the deletes, then each afterDelete. The delete statement is prepared once and kept
 * in prep, so later execute calls on the same batch reuse it.
 */
package com.tridium.orion.priv.db;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.sql.Delete;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;

import java.sql.SQLException;
import java.util.logging.Level;

public class DbBatchDelete extends DbBatch
{
  public DbBatchDelete( DbOrionSession session, OrionType type )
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
      // A single veto stops the whole batch before any SQL runs, and the objects stay in the batch
      // because clear is never reached.
      if( !obj.beforeDelete( session ) )
      {
        if( log.isLoggable( Level.FINE ) )
          log.log( Level.FINE, "VETOED BATCH DELETE: index " + i + ", object " + obj );
        return;
      }
    }

    try
    {
      // build predefined sql for each type
      if( prep == null )
      {
        // The SQL shape comes from the first object's keys and is reused for every object, each
        // loading its own key values into it.
        BIOrionObject obj = (BIOrionObject)arr.get( 0 );
        String sql = Delete.buildDeleteSql( tableDef, type, PropertyValue.makeKeys( obj ) );
        prep = session.makeStatement( db, conn, sql );
      }

      if( dialect.supportsBatchDelete() )
      {
        int chunk = getChunkSize();
        int n = 0;
        for( int i=0; i<arr.size(); i++ )
        {
          BIOrionObject obj = (BIOrionObject)arr.get( i );
          Delete.loadDeleteStatement( prep, tableDef, type, PropertyValue.makeKeys( obj ) );
          prep.addBatch();
          n++;
          if( chunk > 0 && n >= chunk )
          {
            prep.executeBatch();
            n = 0;
          }
        }

        // With chunk 0 nothing was flushed inside the loop; otherwise this sends the leftover
        // rows, e.g. 5 objects at chunk 2 leave 1.
        if( chunk == 0 || n > 0 )
          prep.executeBatch();
      }
      else
      {
        // loop once to delete each object
        for( int i=0; i<arr.size(); i++ )
        {
          BIOrionObject obj = (BIOrionObject)arr.get( i );
          Delete.loadDeleteStatement( prep, tableDef, type, PropertyValue.makeKeys( obj ) );
          prep.executeUpdate();
        }
      }
    }
    catch( SQLException e ) { throw new OrionException( e ); }

    // loop again to call afterDelete
    for( int i=0; i<arr.size(); i++ )
    {
      BIOrionObject obj = (BIOrionObject)arr.get( i );
      obj.afterDelete( session );
    }

    clear();
  }

  RdbmsPreparedStatement prep = null;
}
