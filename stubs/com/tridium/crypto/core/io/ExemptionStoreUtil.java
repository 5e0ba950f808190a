// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): operations on an exemption
// store.
package com.tridium.crypto.core.io;

public class ExemptionStoreUtil
{
  public ExemptionStoreUtil(ICoreExemptionStore store) { this.store = store; }

  /** Delete the host's exemption (only a transient one when transientOnly). */
  public void deleteExemptionsForHostname(String hostname, boolean transientOnly)
  {
    Boolean t = store.exemptions().get(hostname);
    if (t != null && (t || !transientOnly)) store.exemptions().remove(hostname);
  }

  private final ICoreExemptionStore store;
}
