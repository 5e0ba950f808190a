// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): names the stores of a crypto
// manager.
package com.tridium.crypto.core.io;

public enum CryptoStoreId
{
  USER_KEY_STORE, USER_TRUST_STORE, USER_UNTRUSTED_STORE, SYSTEM_TRUST_STORE, USER_EXEMPTION_STORE;

  public String getValue() { return name(); }

  public static CryptoStoreId getEnum(String value)
  {
    for (CryptoStoreId id : values())
      if (id.name().equalsIgnoreCase(value)) return id;
    throw new IllegalArgumentException("unknown crypto store " + value);
  }
}
