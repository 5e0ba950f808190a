/*
 * Updates a batch of objects of one type: every object's beforeUpdate runs first, then rows are
 * updated as JDBC batches or one at a time depending on the dialect, then every afterUpdate runs
 * and the batch is emptied.
 */
package com.tridium.orion.priv.db;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.sql.Update;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;

import java.sql.SQLException;
import java.util.logging.Level;

public class DbBatchUpdate extends DbBatch
{
  public DbBatchUpdate( DbOrionSession session, OrionType type )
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
      // The first object to veto ends execute with no rows changed and the batch left intact.
      if( !obj.beforeUpdate( session ) )
      {
        if( log.isLoggable( Level.FINE ) )
          log.log( Level.FINE, "VETOED BATCH UPDATE: index " + i + ", object " + obj );
        return;
      }
    }

    try
    {
      // build predefined sql for each type
      if( prep == null )
      {
        // Built once from the table definition rather than from any object, then reused for every
        // object and later execute calls.
        String sql = Update.buildUpdateSql( tableDef, type, true, null );
        prep = session.makeStatement( db, conn, sql );
      }

      if( dialect.supportsBatchUpdate() )
      {
        int chunk = getChunkSize();
        int n = 0;
        for( int i=0; i<arr.size(); i++ )
        {
          BIOrionObject obj = (BIOrionObject)arr.get( i );
          Update.loadUpdateStatement( prep, tableDef, type, true, obj );
          prep.addBatch();
          n++;
          if( chunk > 0 && n >= chunk )
          {
            prep.executeBatch();
            n = 0;
          }
        }

        // Sends whatever the loop left: the whole batch when chunk is 0, or the remainder, e.g. 7
        // objects at chunk 3 leave 1.
        if( chunk == 0 || n > 0 )
          prep.executeBatch();
      }
      else
      {
        // loop once to update each object
        for( int i=0; i<arr.size(); i++ )
        {
          BIOrionObject obj = (BIOrionObject)arr.get( i );
          Update.loadUpdateStatement( prep, tableDef, type, true, obj );
          prep.executeUpdate();
        }
      }
    }
    catch( SQLException e ) { throw new OrionException( e ); }

    // loop again to call afterUpdate
    for( int i=0; i<arr.size(); i++ )
    {
      BIOrionObject obj = (BIOrionObject)arr.get( i );
      obj.afterUpdate( session );
    }

    clear();
  }

  RdbmsPreparedStatement prep = null;
}
