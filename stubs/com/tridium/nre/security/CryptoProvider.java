// Stand-in for the station's runtime security setup (com.tridium.nre.security): the runtime's crypto
// provider (Bouncy Castle, registered with the JCA) and its settings.
package com.tridium.nre.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CryptoProvider
{
  CryptoProvider() {}

  /** The kinds of failure the provider reports. */
  public enum CryptoError { NONE, FIPS_PASSWORD_LENGTH }

  /** The key store type the runtime writes: the JDK's default. */
  public String getDefaultKeyStoreType() { return java.security.KeyStore.getDefaultType(); }

  /** The Bouncy Castle provider, registered with the JCA the first time. */
  public synchronized Provider getProvider()
  {
    Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
    if (p == null)
    {
      p = new BouncyCastleProvider();
      Security.addProvider(p);
    }
    return p;
  }

  /** What kind of failure the throwable reports: this runtime is not in FIPS mode, so never a FIPS one. */
  public CryptoError parseThrowable(Throwable t) { return CryptoError.NONE; }
}
