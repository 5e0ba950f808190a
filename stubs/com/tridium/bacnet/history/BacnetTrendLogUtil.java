// Stand-in for the BACnet driver's trend log helpers (com.tridium.bacnet.history).
package com.tridium.bacnet.history;

public final class BacnetTrendLogUtil
{
  private BacnetTrendLogUtil() {}

  /** The next sequence number of a log (they wrap after 2^32 - 1 to 1). */
  public static long incrementSequenceNumber(long n) { return n >= 0xffffffffL || n < 0 ? 1 : n + 1; }
}

