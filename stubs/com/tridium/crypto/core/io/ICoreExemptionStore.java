// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): the store of certificate
// exemptions by host name, each transient (granted for a bootstrap) or not.
package com.tridium.crypto.core.io;

import java.util.Map;

public interface ICoreExemptionStore
{
  /** Host name to whether its exemption is transient. */
  Map<String, Boolean> exemptions();
}
