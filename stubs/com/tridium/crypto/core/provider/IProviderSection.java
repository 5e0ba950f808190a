// Stand-in for the framework's crypto core (com.tridium.crypto.core.provider): a provider's services of
// one type (Cipher, Signature, ...).
package com.tridium.crypto.core.provider;

import java.util.Enumeration;

public interface IProviderSection
{
  String getName();
  Enumeration<? extends IProviderEntry> entries();
}
