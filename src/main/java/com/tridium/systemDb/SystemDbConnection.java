package com.tridium.systemDb;

import com.tridium.nre.security.NiagaraBasicPermission;

import java.io.IOException;
import java.security.Permission;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BFacets;
import javax.baja.tag.Entity;

/**
 * This is the base class for runtime connections to BSystemDb.
 */
public abstract class SystemDbConnection implements AutoCloseable
{
  /**
   * This method disposes this SystemDbConnection releasing
   * associated resources, e.g. the connection to the database.
   */
  public abstract void close()
    throws IOException;

  /**
   * Add an object to the System DB.
   */
  public final void addEntity(Entity entity)
    throws Exception
  {
    // Every public mutator checks permission before delegating, so a do* method can assume the
    // caller may modify the System DB. A denied caller gets a SecurityException and the subclass
    // is never reached.
    checkModifySystemDb();
    doAddEntity(entity);
  }

  /**
   * This method needs to be overriden by implementing adaptors.
   * Subclasses just need to ensure adding to the DB is done in it.
   */
  protected abstract void doAddEntity(Entity entity)
    throws Exception;

  /**
   * Add multiple objects to the SystemDb.
   */
  public final void addEntities(Stream<Entity> entities)
    throws Exception
  {
    checkModifySystemDb();
    // The stream is handed over unconsumed; the subclass is responsible for consuming it, and a
    // stream can be consumed only once.
    doAddEntities(entities);
  }

  /**
   * This method needs to be overriden by implementing adaptors.
   * Subclasses just need to ensure adding to the DB is done in it.
   */
  protected abstract void doAddEntities(Stream<Entity> entities)
    throws Exception;

  /**
   * Removes object from the SystemDb.
   */
  public final void removeEntity(Entity entity)
    throws Exception
  {
    checkModifySystemDb();
    doRemoveEntity(entity);
  }

  /**
   * This method needs to be overriden by implementing adaptors.
   * Subclasses just need to ensure removal is done in it.
   */
  protected abstract void doRemoveEntity(Entity entity)
    throws Exception;

  /**
   * Remove all entries from the SystemDb.
   */
  public final int removeAllEntities()
    throws Exception
  {
    checkModifySystemDb();
    return doRemoveAllEntities();
  }

  /**
   * This method needs to be overriden by implementing adaptors.
   */
  protected abstract int doRemoveAllEntities()
    throws Exception;

  /**
   * Remove multiple objects from the SystemDb. The implementation will replace any limit facet
   * on the scope with {@code queryLimit: -1} to ensure that ALL results which match the scope and
   * query are removed.
   */
  public final int removeEntities(OrdTarget scope, OrdQuery query)
    throws Exception
  {
    checkModifySystemDb();
    // A non-negative queryLimit would cap how many matches are removed, so it is swapped for
    // queryLimit -1. A missing or already negative limit leaves the scope as given, and a null
    // scope is passed through unchanged.
    OrdTarget removeScope =
      (scope != null
        && scope.getFacets() != null
        && scope.getFacets().geti("queryLimit", -1) >= 0)
        ? OrdTarget.makeWithFacets(scope, BFacets.make(scope.getFacets(), REMOVE_LIMIT_FACETS))
        : scope;

    // Subclasses receive the adjusted scope, so they never see a caller's non-negative limit.
    return doRemoveEntities(removeScope, query);
  }

  /**
   * This method needs to be overriden by implementing adaptors.
   * Subclasses just need to ensure removal is done in it.
   */
  protected abstract int doRemoveEntities(OrdTarget scope, OrdQuery query)
    throws Exception;

  /**
   * Remove all entries from SystemDb matching one of the station names supplied
   */
  public final int removeStationEntities(String... stationNames)
    throws Exception
  {
    checkModifySystemDb();
    // An empty stationNames array is passed through unchanged; what it removes is up to the
    // subclass.
    return doRemoveStationEntities(stationNames);
  }

  /**
   * This method needs to be overriden by implementing adapters.
   */
  protected abstract int doRemoveStationEntities(String... stationNames)
    throws Exception;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final String CATEGORY_MASK_RESERVED_PROP_NAME = "CategoryMask";

  /**
   * Reserved property names that entity property names should not reuse.
   */
  public static final String TAG_TYPES_RESERVED_PROP_NAME = "TagTypes";


////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public static class AddEntityException extends Exception
  {
    public AddEntityException(String msg)
    {
      super(msg);
    }
    public AddEntityException(Exception e)
    {
      super(e);
    }
  }


////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /**
   * Utility method for checking the current access controller to see if the calling user has
   * permission to add or remove objects to the System DB.
   */
  private void checkModifySystemDb()
  {
    SecurityManager sm;
    // With no SecurityManager installed the check is skipped and every caller may modify.
    if ((sm = System.getSecurityManager()) != null)
      sm.checkPermission(systemDbAddRemovePermission);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected static final Logger LOGGER;
  static
  {
    // Shares the BSystemDb logger so subclass messages appear under the same logger.
    LOGGER = BSystemDb.LOGGER;
  }

  /**
   * One shared permission guards all add and remove paths. Reads are not checked here.
   */
  private static final Permission systemDbAddRemovePermission =
    new NiagaraBasicPermission("SYSTEM_DB_MODIFY");
  private static final BFacets REMOVE_LIMIT_FACETS = BFacets.make("queryLimit", -1);
}
