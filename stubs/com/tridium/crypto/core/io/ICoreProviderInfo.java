// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): the security providers of the
// runtime.
package com.tridium.crypto.core.io;

import java.util.Enumeration;

import com.tridium.crypto.core.provider.IProvider;

public interface ICoreProviderInfo
{
  Enumeration<? extends IProvider> providers() throws Exception;
  IProvider getProvider(String name) throws Exception;
}
