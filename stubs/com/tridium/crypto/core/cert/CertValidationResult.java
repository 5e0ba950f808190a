// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): the outcome of validating
// a peer's certificate chain.
package com.tridium.crypto.core.cert;

public class CertValidationResult
{
  public CertValidationResult(String hostname, boolean valid) { this.hostname = hostname; this.valid = valid; }

  public String getHostname() { return hostname; }
  public boolean isValid() { return valid; }

  private final String hostname;
  private final boolean valid;
}
