/*
 * Passes provider listing and lookup straight to a wrapped core provider info. One object thus
 * satisfies both the public provider info interface and the core one.
 */
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreProviderInfo;
import com.tridium.crypto.core.provider.IProvider;

import java.util.Enumeration;

public class NProviderInfo
        implements IProviderInfo, ICoreProviderInfo
{
    public NProviderInfo(ICoreProviderInfo providerInfo)
    {
        this.providerInfo = providerInfo;
    }

    @Override
    public Enumeration<? extends IProvider> providers()
            throws Exception
    {
        return providerInfo.providers();
    }

    @Override
    public IProvider getProvider(String name)
            throws Exception
    {
        return providerInfo.getProvider(name);
    }
    
    private ICoreProviderInfo providerInfo;
}
