/*
 * Adapts a core key store to both the public IKeyStore and the core key store interfaces. The same
 * core object goes to the NTrustStore superclass, which handles the trust-store calls. It is also
 * kept in this class for the key calls, which pass straight through. Unlike its superclass, it
 * reports that it can generate certificates.
 */
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreKeyStore;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.baja.security.crypto.IKeyStore;

/**
 * NKeyStore is a simple pass-thru class for IKeyStore.
 *
 */
public class NKeyStore
        extends NTrustStore
        implements IKeyStore, ICoreKeyStore
{
    public NKeyStore(ICoreKeyStore keyStore)
    {
        super(keyStore);
        this.keyStore = keyStore;
    }

    @Override
    public boolean canGenerateCertificate()
    {
        return true;
    }
    
    ///////////////////////////////////////////////////////////////
    // KeyStore API
    ///////////////////////////////////////////////////////////////
    
    public Key getKey(String alias, char[] password)
            throws Exception
    {
        return keyStore.getKey(alias, password);
    }

    public void setKeyEntry(String alias, byte[] encKey, X509Certificate[] chain)
            throws Exception
    {
        keyStore.setKeyEntry(alias, encKey, chain);
    }

    public void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain)
            throws Exception
    {
        keyStore.setKeyEntry(alias, key, password, chain);
    }
    
    private ICoreKeyStore keyStore;
}
