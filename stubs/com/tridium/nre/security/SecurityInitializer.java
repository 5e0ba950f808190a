// Stand-in for the station's runtime security setup (com.tridium.nre.security): gives the security info
// provider. The station's key store is the file the JSSE property javax.net.ssl.keyStore names, else
// security/keystore.p12 under the station home; its password is javax.net.ssl.keyStorePassword, else
// the station's key ring: a random secret kept in security/keyring under the station home (made the
// first time).
package com.tridium.nre.security;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.baja.sys.Sys;

public final class SecurityInitializer
{
  private SecurityInitializer() {}

  public static SecurityInitializer getInstance() { return INSTANCE; }

  public SecurityInfoProvider getSecurityInfoProvider() { return provider; }

  /** Whether the runtime runs in FIPS mode: the stand-in runtime does not. */
  public boolean isFips() { return false; }

  /** The crypto provider of the runtime. */
  public CryptoProvider getCryptoProvider() { return CRYPTO; }

  /** The folder of the station's stores: security under the station home. */
  public static File getSecurityDir() { return new File(Sys.getStationHome(), "security"); }

  private static synchronized char[] keyRing()
  {
    File f = new File(getSecurityDir(), "keyring");
    try
    {
      if (!f.isFile())
      {
        byte[] secret = new byte[24];
        new SecureRandom().nextBytes(secret);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Base64.getEncoder().encode(secret));
        f.setReadable(false, false);
        f.setReadable(true, true);
      }
      return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim().toCharArray();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("cannot read the station's key ring " + f, e);
    }
  }

  private static final CryptoProvider CRYPTO = new CryptoProvider();

  private final SecurityInfoProvider provider = new SecurityInfoProvider()
  {
    public String getKeyStorePath()
    {
      String p = System.getProperty("javax.net.ssl.keyStore");
      return p != null ? p : new File(getSecurityDir(), "keystore.p12").getPath();
    }

    public char[] getKeyStorePassword()
    {
      String p = System.getProperty("javax.net.ssl.keyStorePassword");
      return p != null ? p.toCharArray() : keyRing();
    }
  };

  private static final SecurityInitializer INSTANCE = new SecurityInitializer();
}
