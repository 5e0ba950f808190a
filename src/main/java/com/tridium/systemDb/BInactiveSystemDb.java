/*
 * Provides a system database that never runs. Starting the server and opening a connection both
 * throw a localized inactive-database error, and shutdown does nothing. The running check reports
 * false, and no ord query is accepted, while doQuery returns null.
 */
package com.tridium.systemDb;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryScheme;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.CloseableIterator;

/**
 * A system database that is not active: starting it or connecting to it fails,
 * and it handles no queries.
 */
@NiagaraType
public final class BInactiveSystemDb
  extends BSystemDb
{
////////////////////////////////////////////////////////////////
// Packaging
////////////////////////////////////////////////////////////////
 
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInactiveSystemDb.class);
 
////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////

  protected void initializeDbServer()
  {
    // This and makeConnection raise the same systemDb lexicon key, so any attempt to start or use
    // this database reports one localized message.
    throw new LocalizableRuntimeException("systemDb", "systemDb.error.inactiveSystemDb"); 
  }
  
  protected void shutdownDbServer()
  {
  }
 
  protected boolean isDbServerRunning() 
  { 
    return false;
  }
 
  public SystemDbConnection makeConnection(Context cx)
  { 
    throw new LocalizableRuntimeException("systemDb", "systemDb.error.inactiveSystemDb");
  }

  /**
   * Answering false for every base and scheme declines all queries, whatever the target.
   */
  public boolean canHandle(OrdTarget base, BQueryScheme scheme)
  {
    return false;
  }

  protected CloseableIterator<Entity> doQuery(OrdTarget base, OrdQuery query, boolean useLightweightResults, boolean includeLightweightRelations)
  {
    return null;
  }
  
}
