/*
 * Returns cursors of Orion objects for a BQuery, for raw SELECT text, or for matching property
 * values. A BQuery is resolved by AutoResolveVisitor into SQL and parameters, then wrapped in a
 * QueryResolveCursor. A BSqlQuery page is applied in memory by PaginatedCursor when the visitor
 * reports no database pagination.
 */
package com.tridium.orion.priv.db.sql;

import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.DbCursor;
import com.tridium.orion.priv.db.DbOrionSession;
import com.tridium.orion.priv.db.EmptyOrionCursor;
import com.tridium.orion.priv.db.QueryResolveCursor;
import com.tridium.orion.priv.db.TableDefinition;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;

import java.sql.SQLException;

import javax.baja.query.BQuery;
import javax.baja.security.BPermissions;
import javax.baja.sys.BSimple;

public class Select
  extends Fetch
{
  public Select(DbOrionSession session)
  {
    super(session);
  }
  
/////////////////////////////////////////////////////////////////
// Select Methods
///////////////////////////////////////////////////////////////// 
  
  public OrionCursor select(BQuery query)
  {    
    BPermissions permissions = getPermissionsForQuery(query);
    
    if (!permissions.hasOperatorRead())
    {      
      // Without operator read the query is still resolved, only to learn its result type, so the
      // empty cursor carries the right type.
      AutoResolveVisitor visitor = new AutoResolveVisitor(db, this);
      
      visitor.visit(query);
      
      OrionType resultType = visitor.getResultType();
     
      return new EmptyOrionCursor(session, resultType);
    }
    
    // The single-extent rule is checked only after the permission check, so unpermitted
    // multi-extent queries get an empty cursor instead of this error.
    if (query.getExtent().list().length > 1)
      throw new OrionException("Orion does not support BQuerys with multiple base extents. Use BSqlQuery and add join statements.");
   
    AutoResolveVisitor visitor = new AutoResolveVisitor(db, this);
    visitor.visit(query);
    logBQuery(visitor);
    
    OrionCursor cursor = null;
    
    try
    {      
      cursor = new QueryResolveCursor(
        session, 
        visitor, 
        makeQueryResultSet(
          visitor.getQueryString(), 
          visitor.getParameters()));            
    }      
    catch(SQLException e)
    {
      throw new OrionException(e);
    }
    
    if (query instanceof BSqlQuery)
    {
      BSqlQuery sql = (BSqlQuery)query;
      
      // Only when the visitor reports no database pagination is the page applied here, by skipping
      // and limiting rows of the full result.
      if (sql.hasPage() && !visitor.dbSupportsPagination())
        cursor = new PaginatedCursor(cursor, sql.getPage());
    }
    
    return cursor;
  }
 ////////////////////////////////////////////////////////////////
 
  public OrionCursor select(OrionType type, String sql, BSimple[] paramValues)
  {
    // Raw SQL against a dynamic type needs admin read. Other types only need the text to start
    // with SELECT.
    if (type.isDynamic() && !db.getPermissions(session).hasAdminRead())
      throw new OrionException("Admin permissions required.");
    
    String word = firstWord(sql.trim()).toUpperCase();
    
    if (!word.equals("SELECT"))
      throw new OrionException("Invalid SELECT statement: " + sql);
    
    try
    {
      // This path passes true for both DbCursor flags, unlike the other select and scan paths,
      // which pass false.
      return new DbCursor(
        session, 
        type, 
        makeQueryResultSet(
          sql, 
          paramValues),true,true);
    }
    catch(SQLException e)
    {
      throw new OrionException(e);
    }
  }
////////////////////////////////////////////////////////////////  
  
  public OrionCursor select(OrionType type, PropertyValue propValue)
  {
    return select(type, new PropertyValue[] { propValue });
  }
////////////////////////////////////////////////////////////////    
    
  public OrionCursor select(OrionType type, PropertyValue[] propValues)
  {
    TableDefinition tableDef = TableDefinition.get(db, type);
    // The SQL is built outside the try, so exceptions from building it are not wrapped.
    String sql = buildPreparedSelect(tableDef, propValues);
    
    try
    {
      RdbmsPreparedStatement prep = session.makeStatement(
        db, 
        conn,       
        sql);      
      
      loadPreparedSelect(tableDef, propValues, prep);      
      
      return new DbCursor(
        session, 
        type,
        prep.executeQuery(),
        false,
        false);
    }
    catch(SQLException e)
    {
      throw new OrionException(e);
    }
  }
  ////////////////////////////////////////////////////////////////    
} // Select
