/*
 * Counts the rows of an Orion type. Each overload builds or narrows a query and hands it to the
 * BQuery version. That version turns the query into a count(*) projection, runs it, and reads the
 * count from the first property of the first result row.
 */
package com.tridium.orion.priv.util;

import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.model.BDynamicOrionObject;
import com.tridium.orion.sql.BSqlField;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.orion.sql.SqlColumns;

import javax.baja.query.BExpression;
import javax.baja.query.BQuery;
import javax.baja.query.util.Funcs;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BInteger;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;

public abstract class CountingUtil
{
  public static int getCount(OrionType orionType, OrionSession orionSession)
  {
    BSqlQuery query = BSqlQuery.make(orionType);
    return getCount(query,orionSession);
  }
  
  public static int getCount(OrionType orionType, Property prop, BSimple value, OrionSession orionSession)
  {
    // Build the query
    BSqlField recField = new BSqlField(orionType, prop);
    BExpression e = Predicates.eq(recField, value);
    return getCount(orionType,e,orionSession);
  }
  
  public static int getCount(OrionType orionType, BExpression exp, OrionSession orionSession)
  {
    BSqlQuery query = BSqlQuery.make(orionType);
    query.where(exp);
    return getCount(query,orionSession);
  }
  
  /**
   * Changes the query passed in: its selection is replaced with count(*) and any ordering is
   * removed, so the caller's query object no longer selects its original columns afterwards.
   */
  public static int getCount(BQuery query, OrionSession orionSession)
  {
    ///////////////////////////////////////////////////////////////////////////////////////
    // Add the count to the query 
    ///////////////////////////////////////////////////////////////////////////////////////
    
    // create the count restriction.  count(*)    
    query.select(SqlColumns.projection(SqlColumns.make(Funcs.count("*"))));
    
    // If we have an ordering then remove it.
    if( query.hasOrdering())
        query.remove(query.getOrdering());

    // execute the query
    OrionCursor cursor = orionSession.select(query);
    
    // Try-with-resources closes the cursor whether the count is returned or reading the row
    // throws.
    try( cursor )
    {
      int count = 0;
      // If the cursor returns no row, the count stays 0.
      if (cursor.next())
      {
        // Expects the row to be a BDynamicOrionObject whose first property holds a BInteger; any
        // other shape fails with a ClassCastException here.
        BDynamicOrionObject obj = (BDynamicOrionObject)cursor.get();
        OrionType orionType = obj.getOrionType();
        Property[] dps = orionType.getProperties();
        
        // The count should be returned as the first property
        count = ((BInteger)obj.get(dps[0])).getInt();
      }  
      return count;
      
    }
  }
  
}
