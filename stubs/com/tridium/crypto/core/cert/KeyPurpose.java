// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): what a certificate's key is for.
package com.tridium.crypto.core.cert;

public enum KeyPurpose
{
  SERVER_CERT, CLIENT_CERT, CA_CERT, CODE_SIGNING_CERT;

  /** The purpose as a number: its place in values(). */
  public int getValue() { return ordinal(); }
}
