// Stand-in for the hardware kit's table of approved USB expansion devices (com.tridium.hdk8000, a
// module not in this tree). The table lists the maker's own expansion modules, none of which the
// stand-in host has: it is empty, so no USB serial device is approved.
package com.tridium.hdk8000;

import java.util.Set;

public class Hdk8000
{
  /** Whether the USB device (ids and strings as the USB map gives them) is an approved expansion. */
  public boolean validatePort(String vendorId, String productId, String vendor, String product)
  {
    return KNOWN_DEVICES.contains(vendorId.toLowerCase() + ":" + productId.toLowerCase());
  }

  private static final Set<String> KNOWN_DEVICES = Set.of();
}
