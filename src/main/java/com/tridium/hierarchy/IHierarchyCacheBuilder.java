package com.tridium.hierarchy;

import javax.baja.hierarchy.BLevelElem;
import javax.baja.sys.Context;

/**
 * Builds the cache tree of a hierarchy.
 */
public interface IHierarchyCacheBuilder
{
  /**
   * Builds a cache tree given a context.
   *
   * @param cx context used to create cache tree.
   * @return root of cache tree.
   * @throws Exception if error occur building.
   */
  BLevelElem buildCache(Context cx) throws Exception;
}
