package com.tridium.platform.daemon.file;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * How a daemon file space reads file information: only from what is
 * cached, from the daemon when not cached yet, or always from the daemon.
 */
public final class BCacheAccessPolicy
  extends BFrozenEnum
{
  public static final int CACHE_ONLY  = 0;
  public static final int LAZY_FETCH  = 1;
  public static final int FORCE_FETCH = 2;

  public static final BCacheAccessPolicy cacheOnly  = new BCacheAccessPolicy(CACHE_ONLY);
  public static final BCacheAccessPolicy lazyFetch  = new BCacheAccessPolicy(LAZY_FETCH);
  public static final BCacheAccessPolicy forceFetch = new BCacheAccessPolicy(FORCE_FETCH);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCacheAccessPolicy.class);

  public static BCacheAccessPolicy make(int ordinal)
  {
    return (BCacheAccessPolicy)cacheOnly.getRange().get(ordinal, false);
  }

  public static BCacheAccessPolicy make(String tag)
  {
    return (BCacheAccessPolicy)cacheOnly.getRange().get(tag);
  }

  private BCacheAccessPolicy(int ordinal) { super(ordinal); }

  public static final BCacheAccessPolicy DEFAULT = lazyFetch;
}
