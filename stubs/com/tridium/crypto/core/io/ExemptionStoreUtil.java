// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): operations on an exemption
// store.
package com.tridium.crypto.core.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.tridium.crypto.core.cert.NHostExemption;

public class ExemptionStoreUtil
{
  public ExemptionStoreUtil(ICoreExemptionStore store) { this.store = store; }

  /**
   * Delete the exemptions of the host (its "host" or "host:port" entries), only transient ones when
   * transientOnly, and save the store when any went.
   */
  public void deleteExemptionsForHostname(String hostname, boolean transientOnly)
    throws Exception
  {
    List<String> gone = new ArrayList<>();
    for (NHostExemption e : Collections.list(store.exemptions()))
    {
      String h = e.getHost();
      boolean sameHost = h.equals(hostname) || h.startsWith(hostname + ":");
      if (sameHost && (e.isTransient() || !transientOnly)) gone.add(h);
    }
    for (String h : gone) store.deleteExemption(h);
    if (!gone.isEmpty()) store.save();
  }

  private final ICoreExemptionStore store;
}
