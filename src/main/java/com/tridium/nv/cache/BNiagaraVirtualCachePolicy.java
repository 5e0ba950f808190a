package com.tridium.nv.cache;

import com.tridium.nv.BNiagaraVirtualPolicy;

import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * The Cache Policy facet of the Niagara Virtual Service holds the
 * service's Cache and is responsible for making sure the Cache
 * is the correct type.
 * 
 */
public final class BNiagaraVirtualCachePolicy extends BNiagaraVirtualPolicy
{
////////////////////////////////////////////////////////////////
//Class Code
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the cacheType property.
   * The Cache Type.  
   */
  public static final Property cacheType = newProperty(0, BTypeSpec.make("niagaraVirtual:DefaultNiagaraVirtualCache"),
      BFacets.make("targetType", BString.make("niagaraVirtual:NiagaraVirtualCache")));
  
  /**
   * Get the cacheType property.
   * The Cache Type.  
   * @see BNiagaraVirtualCachePolicy#cacheType
   */
  public BTypeSpec getCacheType() { return (BTypeSpec)get(cacheType); }
  
  /**
   * Set the cacheType property.
   * The Cache Type.  
   * @see BNiagaraVirtualCachePolicy#cacheType
   */
  public void setCacheType(BTypeSpec v) { set(cacheType, v, null); }
   
  /**
   * Slot for the cache property.
   * The Cache
   */
  public static final Property cache = newProperty(0, new BDefaultNiagaraVirtualCache(), null);
   
  /**
   * Get the cache property. 
   * The Cache 
   * @see com.tridium.nv.cache.BNiagaraVirtualCachePolicy#cache
   */
  public BNiagaraVirtualCache getCache() { return (BNiagaraVirtualCache)get(cache); }
   
  /**
   * Set the cache property. 
   * The Cache 
   * @see com.tridium.nv.cache.BNiagaraVirtualCachePolicy#cache
   */
  public void setCache(BNiagaraVirtualCache v) { set(cache, v, null); }
 
//////////////////////////////////////////////////////////////////
//Type
//////////////////////////////////////////////////////////////////
 
  @Override
public Type getType() { return TYPE; }
  /**
   * Registers this class with the type system; getType must return this instance.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualCachePolicy.class);
 
//////////////////////////////////////////////////////////////////
//BINiagaraVirtualPolicy Members
//////////////////////////////////////////////////////////////////
 
  @Override
public String getPolicyName() { return "cachePolicy"; }

////////////////////////////////////////////////////////////////
// BINiagaraVirtualPolicy overrides
////////////////////////////////////////////////////////////////
 
  @Override
public void policiesServiceStarted() throws Exception
  { 
    // Runs at service start so a cache restored with a stale type is replaced before it is used.
    checkCacheType();
  }
  
    
  @Override
public void changed(Property property, Context context)  
  {
    // Checked only while running; changes made during load are handled once policiesServiceStarted
    // runs.
    if (isRunning() && property == cacheType)
      {
        checkCacheType();
      } 
  }
  
  // Replaces the cache with a new instance when its type differs from cacheType
  private void checkCacheType()
  {
    // Compares resolved types exactly, so a subtype of the configured type is still replaced.
    if (!getCacheType().getResolvedType().equals(getCache().getType()))
      {
        // The new instance replaces the old cache wholesale; its entries are not carried over.
        setCache((BNiagaraVirtualCache)getCacheType().getInstance());
      }
  }
}
