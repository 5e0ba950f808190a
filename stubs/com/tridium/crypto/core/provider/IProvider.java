// Stand-in for the framework's crypto core (com.tridium.crypto.core.provider): a security provider and
// its services grouped by type.
package com.tridium.crypto.core.provider;

import java.util.Enumeration;

public interface IProvider
{
  String getName();
  double getVersion();
  String getDescription();
  Enumeration<? extends IProviderSection> sections();
}
