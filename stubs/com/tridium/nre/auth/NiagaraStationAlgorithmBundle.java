// Stand-in for the runtime's sign-in algorithms (com.tridium.nre.auth): the algorithm bundle the
// station keeps its password hashes with, PBKDF2 over HMAC-SHA256 (the hash of its SCRAM logins).
package com.tridium.nre.auth;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

public final class NiagaraStationAlgorithmBundle
  extends CryptographicAlgorithmBundle
{
  private NiagaraStationAlgorithmBundle()
  {
    super("pbkdf2hmacsha256.1", "PBKDF2WithHmacSHA256", "AES/CBC/PKCS5Padding");
  }

  public static NiagaraStationAlgorithmBundle getInstance() { return INSTANCE; }

  /** The MAC of the bundle's hash. */
  public String getMacAlgorithm() { return "HmacSHA256"; }

  /** The digest of the bundle's hash. */
  public String getDigestAlgorithm() { return "SHA-256"; }

  private static final NiagaraStationAlgorithmBundle INSTANCE = new NiagaraStationAlgorithmBundle();
}
