package com.tridium.hierarchy;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 Defines possible status values for the cache status of a hierarchy.

 @see javax.baja.hierarchy.BHierarchy#setCacheStatus(BHierarchyCacheStatus)
 @see #cached
 @see #cachingFailed
 @see #caching
 @see #notCached
 */
@NiagaraType
@NiagaraEnum(range = {
  @Range(value = "notCached", ordinal = 0),
  @Range(value = "caching", ordinal = 1),
  @Range(value = "cached", ordinal = 2),
  @Range(value = "cachingFailed", ordinal = 3),
  @Range(value = "notCachedOnStarted", ordinal = 4)
})
public final class BHierarchyCacheStatus
  extends BFrozenEnum
{


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /** Ordinal for notCached */
  public static final int NOT_CACHED = 0;

  /** Ordinal for caching */
  public static final int CACHING = 1;

  /** Ordinal for cached */
  public static final int CACHED = 2;

  /** Ordinal for cachingFailed */
  public static final int CACHING_FAILED = 3;

  /** Ordinal for notCachedOnStarted */
  public static final int NOT_CACHED_ON_STARTED = 4;

  /** BHierarchyCacheStatus constant for notCached (ordinal NOT_CACHED = 0). */
  public static final BHierarchyCacheStatus notCached = new BHierarchyCacheStatus(NOT_CACHED);

  /** BHierarchyCacheStatus constant for caching (ordinal CACHING = 1). */
  public static final BHierarchyCacheStatus caching = new BHierarchyCacheStatus(CACHING);

  /** BHierarchyCacheStatus constant for cached (ordinal CACHED = 2). */
  public static final BHierarchyCacheStatus cached = new BHierarchyCacheStatus(CACHED);

  /** BHierarchyCacheStatus constant for cachingFailed (ordinal CACHING_FAILED = 3). */
  public static final BHierarchyCacheStatus cachingFailed = new BHierarchyCacheStatus(CACHING_FAILED);

  /** BHierarchyCacheStatus constant for notCachedOnStarted (ordinal NOT_CACHED_ON_STARTED = 4). */
  public static final BHierarchyCacheStatus notCachedOnStarted = new BHierarchyCacheStatus(NOT_CACHED_ON_STARTED);

  /**
   Factory method with ordinal.
   Use this method for deserialization (decoding).
   */
  public static BHierarchyCacheStatus make(int ordinal)
  {
    // Passing false means an ordinal outside 0 to 4 is not accepted as a dynamic value.
    return (BHierarchyCacheStatus) notCached.getRange().get(ordinal, false);
  }

  public static BHierarchyCacheStatus make(String tag)
  {
    return (BHierarchyCacheStatus) notCached.getRange().get(tag);
  }

  /** Private constructor. */
  private BHierarchyCacheStatus(int ordinal)
  {
    super(ordinal);
  }

  // A hierarchy that has never been cached reports notCached.
  public static final BHierarchyCacheStatus DEFAULT = notCached;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }

  /** Singleton type instance */
  public static final Type TYPE = Sys.loadType(BHierarchyCacheStatus.class);


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
