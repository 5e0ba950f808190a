// Stand-in for the runtime's security API (com.tridium.nre.security): the bundle of an encoding
// that has no algorithm parameters (only a transaction).
package com.tridium.nre.security;

public final class NullAlgorithmBundle
  extends com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle
{
  private NullAlgorithmBundle() { super("null", null, null); }

  public static NullAlgorithmBundle getInstance() { return INSTANCE; }

  private static final NullAlgorithmBundle INSTANCE = new NullAlgorithmBundle();
}
