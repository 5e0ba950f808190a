package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreTrustStore;

/**
 * A trust store seen by the workbench applet: the store it wraps, read through the
 * framework's trust store API.
 */
public class WbAppletTrustStore
        extends NTrustStore
{
    public WbAppletTrustStore(ICoreTrustStore trustStore)
    {
        super(trustStore);
    }
}
