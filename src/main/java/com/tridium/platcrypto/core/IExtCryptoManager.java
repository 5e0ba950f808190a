/*
 * Extends the public crypto manager interface with an exemption store, provider info, a base
 * directory and the core crypto manager. The cert manager service implements it.
 */
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.io.File;

import javax.baja.security.crypto.ICryptoManager;

public interface IExtCryptoManager
        extends ICryptoManager
{
    public ICoreExemptionStore getExemptionStore() throws Exception;

    public IProviderInfo getProviderInfo() throws Exception;

    public File getBaseDir();

    public ICoreCryptoManager getCoreCryptoManager() throws Exception;
}
