/*
 * Lists the available crypto providers and looks one up by its name.
 */
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.provider.IProvider;

import java.util.Enumeration;

public interface IProviderInfo
{
    public Enumeration<? extends IProvider> providers() throws Exception;

    public IProvider getProvider(String providerName) throws Exception;
}
