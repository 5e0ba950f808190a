// Stand-in for the station's runtime security setup (com.tridium.nre.security): gives the security info
// provider, which reads the JSSE key store properties javax.net.ssl.keyStore / keyStorePassword.
package com.tridium.nre.security;

public final class SecurityInitializer
{
  private SecurityInitializer() {}

  public static SecurityInitializer getInstance() { return INSTANCE; }

  public SecurityInfoProvider getSecurityInfoProvider() { return provider; }

  /** The crypto provider of the runtime. */
  public CryptoProvider getCryptoProvider() { return CRYPTO; }

  /** The runtime's crypto settings. */
  public static final class CryptoProvider
  {
    /** The key store type the runtime writes: the JDK's default. */
    public String getDefaultKeyStoreType() { return java.security.KeyStore.getDefaultType(); }
  }

  private static final CryptoProvider CRYPTO = new CryptoProvider();

  private final SecurityInfoProvider provider = new SecurityInfoProvider()
  {
    public String getKeyStorePath() { return System.getProperty("javax.net.ssl.keyStore"); }

    public char[] getKeyStorePassword() { return System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray(); }
  };

  private static final SecurityInitializer INSTANCE = new SecurityInitializer();
}
