// Stand-in for the runtime's platform helper (com.tridium.nre.platform): tells what kind of host the
// station runs on; the stand-in host is a full (not embedded) one.
package com.tridium.nre.platform;

public final class PlatformUtil
{
  private PlatformUtil() {}

  public static PlatformProvider getPlatformProvider() { return PROVIDER; }

  public static class PlatformProvider
  {
    public boolean isEmbedded() { return false; }
  }

  private static final PlatformProvider PROVIDER = new PlatformProvider();
}
