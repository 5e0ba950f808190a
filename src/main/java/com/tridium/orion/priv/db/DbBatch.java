/*
 * Shared base for batched SQL statements over objects of a single OrionType: subclasses collect
 * objects with add and run them in execute. The constructor captures the session's database, its
 * dialect, connection and table definition once, so every execute on a batch uses the same
 * connection and table layout.
 */
package com.tridium.orion.priv.db;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.BatchStatement;
import com.tridium.rdb.jdbc.RdbmsDialect;

import java.sql.Connection;
import java.util.logging.Logger;

import javax.baja.nre.util.Array;

public abstract class DbBatch implements BatchStatement
{
  public DbBatch( DbOrionSession session, OrionType type )
  {
    this.session  = session;
    this.db       = (BLocalOrionDatabase)session.getOrionDatabase();
    this.dialect  = (RdbmsDialect)db.getRdbms().getRdbmsContext();
    this.conn     = session.getConnection();
    this.type     = type;
    this.arr      = new Array( type.getTypeClass() );
    this.tableDef = TableDefinition.get( db, type );
  }

  public void add( BIOrionObject object )
  {
    // Every object must have exactly this OrionType, since subclasses reuse one prepared statement
    // built for this type's table.
    if( !object.getOrionType().equals( type ) )
      throw new OrionException(
          "Type mismatch: object type (" + object.getOrionType() +
          ")  is not the same as the batch type (" + type + ")." );

    arr.add( object );
  }

  public BIOrionObject get( int index )
  {
    return (BIOrionObject)arr.get( index );
  }

  public int size()
  {
    return arr.size();
  }

  public void clear()
  {
    arr.clear();
  }

  public OrionType getOrionType()
  {
    return type;
  }

  /**
   * 0 sends the whole batch in one executeBatch; a positive n flushes every n rows, e.g. 5 objects
   * with n=2 go out as 2, 2, then 1.
   */
  public void setChunkSize( int chunkSize )
  {
    if( chunkSize < 0 )
      throw new OrionException( "Invalid chunkSize of '" + chunkSize + "'.  " +
          "The chunkSize must be >= 0." );
    this.chunkSize = chunkSize;
  }

  public int getChunkSize()
  {
    return this.chunkSize;
  }

  protected final Logger log = Logger.getLogger( "orion.jdbc" );
  protected final DbOrionSession session;
  protected final BLocalOrionDatabase db;
  protected final RdbmsDialect dialect;
  protected final Connection conn;
  protected final OrionType type;
  protected final Array arr;
  protected final TableDefinition tableDef;
  protected int chunkSize;
}
