// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the version of the library.
package com.teamdev.jxbrowser.chromium;

public final class ProductInfo
{
  private ProductInfo() {}

  /** The version of the stand-in. */
  public static String getVersion() { return "0-standin"; }
}
