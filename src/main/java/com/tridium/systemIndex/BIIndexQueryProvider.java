package com.tridium.systemIndex;

import javax.baja.naming.BOrdList;
import javax.baja.query.BIQueryHandler;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface indicating that the component provides index queries. Not every component that
 * provides index queries directly implements this interface because its used only if the component
 * can compute its own query ords (which are complex ords using queries specified in the component).
 * This is used by System Index so that it can ensure only valid index query ords are configured.
 */
public interface BIIndexQueryProvider
    extends BInterface
{
  
  /**
   * Return the BOrdList of operational index queries.
   */
  public BOrdList getOperationalIndexQueries();
  
  /**
   * Validate the index query ords of this component. This method will throw an exception if
   * there are one or more invalid ords, but will not resolve the ords.
   *
   * @param cx operating context
   * @throws Exception if the index queries are null, or any one of the index query ords is invalid.
   * @see BIQueryHandler#validateQueryOrds(BOrdList)
   */
  public default void validateIndexQueries(Context cx)
      throws Exception
  {
    // A null (isNull) list is rejected here so that an unconfigured provider fails with a
    // localized message instead of reaching the query validator.
    BOrdList indexQueries = getOperationalIndexQueries();
    if (indexQueries.isNull())
    {
      throw new LocalizableException("systemIndex", "systemIndex.missingIndexQueries");
    }
    // This only checks that the ords are well formed; it never resolves them, so no query runs
    // during validation.
    BIQueryHandler.validateQueryOrds(indexQueries);
  }
  
  /**
   * Type handle for this interface, so descriptors and indexers can be tested against it with
   * Type.is.
   */
  public static final Type TYPE = Sys.loadType(BIIndexQueryProvider.class);
}
