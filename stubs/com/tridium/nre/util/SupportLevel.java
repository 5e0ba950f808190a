// Stand-in for the framework's runtime utilities (com.tridium.nre.util): how far a host supports a
// runtime profile.
package com.tridium.nre.util;

public enum SupportLevel
{
  unsupported, optional, required
}
