// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the cached pages of a browser.
package com.teamdev.jxbrowser.chromium;

public class CacheStorage
{
  public void clearCache() { cleared++; }

  /** How many times the cache was cleared. */
  public int getClearCount() { return cleared; }

  private volatile int cleared;
}
