// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): lets every load go on.
package com.teamdev.jxbrowser.chromium;

public class DefaultLoadHandler implements LoadHandler
{
  @Override
  public boolean onLoad(LoadParams params) { return false; }
}
