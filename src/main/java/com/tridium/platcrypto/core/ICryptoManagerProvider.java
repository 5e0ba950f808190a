/*
 * Lets a caller get the core crypto manager behind a service.
 */
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreCryptoManager;

public interface ICryptoManagerProvider
{
    public ICoreCryptoManager getCoreCryptoManager() throws Exception;
}
