// Stand-in for the framework's crypto core (com.tridium.crypto.core.provider): one service of a provider:
// its algorithm and implementing class.
package com.tridium.crypto.core.provider;

public interface IProviderEntry
{
  String getKey();
  String getValue();
}
