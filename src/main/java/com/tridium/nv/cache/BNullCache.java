/*
 * A cache that stores nothing. doLookup always returns null, lookup returns an empty array, and
 * update, remove and doClear have empty bodies.
 */
package com.tridium.nv.cache;

import com.tridium.nv.BSlotInfo;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Class BNullCache implements a Null Cache for
 * the Niagara Virtual Device Service.  This cache does not
 * cache slot information.
 * 
 */
public final class BNullCache
  extends BNiagaraVirtualCache
{
  
  public BNullCache() {}
 
////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullCache.class);
  
  
////////////////////////////////////////////////////////////////
////BINiagaraVirtualCache
////////////////////////////////////////////////////////////////
    
  @Override
public BSlotInfo doLookup(String stationName, BOrd handle) throws Exception { return null; }
  
  /**
   * Returns a new zero-length array rather than null, so callers can loop over the result without
   * a null check.
   */
  @Override
public CachedSlotInfo[] lookup(String stationName) { return new CachedSlotInfo[0]; }
  
  /**
   * The entry is discarded, so a later doLookup for the same handle still returns null.
   */
  @Override
public void update(String stationName,  BOrd virtual, BSlotInfo info) {}
  
  @Override
public void remove(String stationName, BOrd[] virtuals) {}
  
  @Override
public void doClear() throws Exception {}
 
}
