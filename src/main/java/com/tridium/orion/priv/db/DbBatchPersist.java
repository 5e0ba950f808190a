/*
 * Sorts a batch of objects into updates and inserts by querying, per object, whether a row with
 * its key values already exists. It then runs the update sub-batch before the insert sub-batch and
 * clears its own list.
 */
package com.tridium.orion.priv.db;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.sql.Fetch;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DbBatchPersist extends DbBatch
{
  public DbBatchPersist( DbOrionSession session, OrionType type )
  {
    super( session, type );
    fetch       = new Fetch( session );
    batchUpdate = new DbBatchUpdate( session, type );
    batchInsert = new DbBatchInsert( session, type );
  }

  public void execute()
  {
    // An empty batch returns before any table definition is looked up or any statement is
    // prepared.
    if( arr.size() == 0 ) return;

    TableDefinition tableDef = TableDefinition.get( db, type );
    try
    {
      // pre-read all existing objects
      BIOrionObject obj = (BIOrionObject)arr.get( 0 );
      PropertyValue[] propValues = PropertyValue.makeKeys( obj );
      // The select is built once from the first object's keys and reused; each object's key values
      // are loaded into it in turn.
      RdbmsPreparedStatement prep =
          session.makeStatement( db, conn, fetch.buildPreparedSelect( tableDef, propValues ) );

      for( int i=0; i<arr.size(); i++ )
      {
        obj = (BIOrionObject)arr.get( i );
        propValues = PropertyValue.makeKeys( obj );
        fetch.loadPreparedSelect( tableDef, propValues, prep );
        ResultSet rs = prep.executeQuery();
        // Only the existence of a first row matters: any match routes the object to update, none
        // to insert.
        boolean exists = rs.next();
        if( exists )
          batchUpdate.add( obj );
        else
          batchInsert.add( obj );
      }

      // The sub-batches keep their own veto rules, so a vetoed update does not stop the inserts,
      // and this batch's own list is cleared once they have run.
      batchUpdate.execute();
      batchInsert.execute();
      clear();
    }
    catch( SQLException e ) { throw new OrionException( e ); }
  }

  private final Fetch fetch;
  private final DbBatchUpdate batchUpdate;
  private final DbBatchInsert batchInsert;
}
