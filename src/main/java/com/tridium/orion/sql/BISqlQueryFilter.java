package com.tridium.orion.sql;

import com.tridium.orion.BOrionDatabase;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The filter may change the query it is given or return a new one. Callers must continue with the
 * returned query.
 */
public interface BISqlQueryFilter
        extends BInterface {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BISqlQueryFilter.class);

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /**
   * Apply a filter to the 'query'.
   * A filter can be used to add a WHERE clause or change the
   * projection, etc.
   *
   * @param query  The query that is to be filtered.
   * @param db     A db that can be used to resolve types.
   * @param cx     BFacets can be used to customize the behavior
   *               of the filter.
   * @return The filter can modify or replace the query
   *         object.
   * @see BSqlQuery
   */
  public BSqlQuery filter(BSqlQuery query, BOrionDatabase db, Context cx);

} // End BISqlQueryFilter

////////////////////////////////////////////////////////////////
// End BISqlQueryFilter
////////////////////////////////////////////////////////////////
