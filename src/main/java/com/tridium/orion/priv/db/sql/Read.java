/*
 * Reads a single Orion object, or checks whether one exists. The object can be found by a query,
 * by the key values of an existing object, by a single key, by a set of property values, or by a
 * caller-supplied SELECT. Apart from the query-based read, which uses session.select, the lookups
 * go through the inherited Fetch helpers on the session's connection and turn SQLException into
 * OrionException. Each read passes its result through canRead and returns null when the object may
 * not be read.
 */
package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.DbOrionSession;
import com.tridium.orion.priv.db.TableDefinition;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.baja.query.BQuery;
import javax.baja.security.BPermissions;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;

public class Read extends Fetch
{
  public Read(DbOrionSession session)
  {
    super(session);
  }
    
////////////////////////////////////////////////////////////////
// BOrion Read Methods
////////////////////////////////////////////////////////////////    

  public BIOrionObject read(BQuery query)
  {
    // Without operator read permission for the query, null is returned before any select runs.
    BPermissions permissions = getPermissionsForQuery(query);
    
    if (!permissions.hasOperatorRead())
      return null;
    
    BIOrionObject[] res = session.select(query).toArray();

    BIOrionObject o;
    
    // Zero matches gives null and one match gives that object. Two or more are treated as an error
    // rather than picking one.
    switch(res.length)
    {
      case 0: o = null; break;
      case 1: o = res[0]; break;
      default:
        throw new OrionException("More than one object found");
    }

    if (canRead(o))
      return o;
    
    return null;
  }

////////////////////////////////////////////////////////////////

  public BIOrionObject read(BIOrionObject obj)
  {
    OrionType type = obj.getOrionType();
    
    // The WHERE values come from the object's own key properties, for example one value for a
    // single-key type and two for a two-part key. The object itself is also handed to the fetch,
    // whereas the other overloads pass null.
    Property[] props = type.getKey();
    
    PropertyValue[] propValues = new PropertyValue[props.length];
    
    for(int i=0; i<props.length; i++)
      propValues[i] = new PropertyValue(props[i], obj.get(props[i]));
    
    try
    {
      BIOrionObject o = prepareAndFetchRecord(
        db, 
        conn, 
        obj, 
        TableDefinition.get(db, type), 
        propValues);
      
      if (!canRead(o))
        return null;
      
      return o;
    }
    catch(SQLException e)
    {
      throw new OrionException(e);
    }
  }
////////////////////////////////////////////////////////////////
  
  public BIOrionObject read(OrionType type, BSimple key)
  {
    Property[] properties = type.getKey();
    
    // A null key list and a composite key are both rejected, since a single BSimple can fill only
    // one key property.
    if (properties == null || properties.length != 1)
      throw new OrionException("The type " + type + " does not have exactly one key property.");

    try
    {
      PropertyValue[] keys = new PropertyValue[] {
        new PropertyValue(properties[0], key)
      };
        
      BIOrionObject o = prepareAndFetchRecord(
        db, 
        conn, 
        null, 
        TableDefinition.get(db, type), 
        keys);
      
      if (!canRead(o))
        return null;
      
      return o;
    }
    catch(SQLException e)
    {
      throw new OrionException(e);
    }
  }
////////////////////////////////////////////////////////////////

  public BIOrionObject read(OrionType type, PropertyValue propValue)
  {
    return read(type, new PropertyValue[] { propValue });
  }
////////////////////////////////////////////////////////////////
  
  public BIOrionObject read(OrionType type, PropertyValue[] propValues)
  {
    try
    {
      BIOrionObject o = prepareAndFetchRecord(
        db, 
        conn, 
        null, 
        TableDefinition.get(db, type), 
        propValues);
      
      if (!canRead(o))
        return null;
      
      return o;
    }
    catch(SQLException e)
    {
      throw new OrionException(e);
    }
  }
////////////////////////////////////////////////////////////////    

  public BIOrionObject read(OrionType type, String sql, BSimple[] paramValues)
  {
    // Dynamic types may be read with free SQL only by sessions that have admin read on the
    // database.
    if (type.isDynamic() && !db.getPermissions(session).hasAdminRead())
      throw new OrionException("Admin permissions required.");
    
    // The leading word is upper-cased before the comparison, so a statement starting with "select"
    // passes, while one starting with "UPDATE" is rejected before anything runs.
    String word = firstWord(sql.trim()).toUpperCase();
    
    if (!word.equals("SELECT"))
      throw new OrionException("Invalid SELECT statement: " + sql);
    
    try
    {      
      BIOrionObject o = fetchRecord(
        null, 
        TableDefinition.get(db, type), 
        makeQueryResultSet(
          sql, 
          paramValues));
        
      if (!canRead(o))
        return null;

      return o;
    }
    catch(SQLException e)
    {
      throw new OrionException(e);
    }
  }
////////////////////////////////////////////////////////////////     

  public boolean exists(OrionType type, PropertyValue[] propValues)
  {
    try
    {
      TableDefinition tableDef = TableDefinition.get(db, type);
      
      // Builds a select on the given property values only to test for a row; no object is built
      // and no read check is applied.
      RdbmsPreparedStatement prep = session.makeStatement(
        db,
        conn,
        buildPreparedSelect(tableDef, propValues));
      
      loadPreparedSelect(tableDef, propValues, prep);
      
      try(ResultSet rs = prep.executeQuery())
      {
        // The answer is whether the first next() finds a row. The try-with-resources block closes
        // the result set either way.
        return rs.next();
      }
    }
    catch(SQLException e)
    {
      throw new OrionException(e);
    }
  }
} // Read
