// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): may cancel the loads of a page.
package com.teamdev.jxbrowser.chromium;

public interface LoadHandler
{
  /** True cancels the load. */
  boolean onLoad(LoadParams params);
}
