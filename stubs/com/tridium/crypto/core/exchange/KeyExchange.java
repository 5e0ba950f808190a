// Stand-in for the framework's crypto core (com.tridium.crypto.core.exchange): the key exchange
// algorithms the client offers, most preferred first.
package com.tridium.crypto.core.exchange;

public final class KeyExchange
{
  private KeyExchange() {}

  /** The 256-bit key exchange bundles offered, comma separated. */
  public static String getPreferredKeyExchangeCiphers256() { return "pbkdf2-sha256.1"; }
}
