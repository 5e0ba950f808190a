package com.tridium.orion.priv.query;

import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.OrionSession;
import com.tridium.query.BICompiledQuery;
import com.tridium.query.BQueryEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.query.BQuery;
import javax.baja.query.QueryRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSqlEngine
  extends BQueryEngine
  implements BICompiledQuery
{
  
    public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlEngine.class);
  
  public BSqlEngine()
  {
    // The no-arg form compiles nothing itself; it carries no model, so execute() on it before
    // doCompile has nothing to export.
    this( (QueryTableModel)null );
  }
  
  public BSqlEngine( BOrd baseOrd )
  {
    super( baseOrd );
    this.executionModel = null;
  }
  
  protected BSqlEngine( QueryTableModel executionModel )
  {
    this.executionModel = executionModel;
  }

  /**
   * Compile the query by loading its result from the database at baseOrd.
   */
  public BICompiledQuery doCompile( BQuery query )
    throws QueryRuntimeException
  {

    // Only a single base extent is supported; more than one is refused before any session is
    // opened.
    if( query.getExtent().list().length > 1 )
      throw new QueryRuntimeException( "SQL Engine cannot compile " + 
        "queries with multiple base extents." );

    // TODO: resolve extent to a BIOrionDatabase with a table backing
    // for now, assume it is the BOrionDatabase in baseOrd
    OrionSession s = null;
    try
    {
      // The session lives only for compilation: QueryTableModel reads all rows into memory in its
      // constructor, so closing the session in finally leaves the compiled query usable.
      s = ((BOrionDatabase)baseOrd.get()).createSession( null );
      return new BSqlEngine( new QueryTableModel( s, query ) );
    }
    catch( QueryRuntimeException qce )
    {
      // Query errors are rethrown unchanged, with the trace printed only when FINE logging is on;
      // any other failure is wrapped.
      if( log.isLoggable( Level.FINE ) ) qce.printStackTrace();
      throw qce; 
    }
    catch( Exception x ) 
    { 
      x.printStackTrace();
      throw new QueryRuntimeException( x ); 
    }
    finally
    {
      if( s != null ) s.close();
    }

  }

  /**
   * implements BICompiledQuery
   */
  public BITable<?> execute() 
  { 
    return execute( null ); 
  }
  
  /**
   * Return the result of executing this query in the given context.
   */
  public BITable<?> execute( Context cx )
  { 
    // Each call builds a fresh table from the rows captured at compile time; the database is not
    // queried again.
    return executionModel.export( ); 
  }

  protected static final Logger log = Logger.getLogger("orion.sqlEngine");
  private QueryTableModel executionModel;
  
}
