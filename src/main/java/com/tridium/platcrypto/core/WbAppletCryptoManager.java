/*
 * Gives the applet a core crypto manager that does no store or certificate work. Nearly every
 * method throws UnsupportedOperationException, so callers can't reach key stores, trust stores,
 * provider info, certificate generation or CSR creation through it. Only two methods answer
 * instead of throwing: getExemptionStore returns null and canGenerateCertificate returns false.
 */
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreProviderInfo;
import com.tridium.crypto.core.io.ICoreTrustStore;

/**
 * WbAppletCryptoManager is the ICoreCryptoManager used by the applet; it
 * supports none of the store or certificate operations.
 *
 */
public class WbAppletCryptoManager
        implements ICoreCryptoManager
{
    /**
     * This throws too, so the applet can't report whether it is secure at all.
     */
    public boolean isSecure()
    {
        throw new UnsupportedOperationException("not supported by the applet");
    }

    @Override
    public ICoreKeyStore getKeyStore() throws Exception
    {
        throw new UnsupportedOperationException("not supported by the applet");
    }
    
    @Override
    public ICoreTrustStore getUserTrustStore() throws Exception
    {
        throw new UnsupportedOperationException("not supported by the applet");
    }

    @Override
    public ICoreTrustStore getUserUntrustedStore() throws Exception
    {
        throw new UnsupportedOperationException("not supported by the applet");
    }

    @Override
    public ICoreTrustStore getSystemTrustStore() throws Exception
    {
        throw new UnsupportedOperationException("not supported by the applet");
    }

    @Override
    public ICoreExemptionStore getExemptionStore() throws Exception
    {
        // Returns null instead of throwing, so a caller that uses or wraps the result must check
        // for null first.
        return null;
    }
    
    @Override
    public ICoreProviderInfo getProviderInfo() throws Exception
    {
        throw new UnsupportedOperationException("not supported by the applet");
    }

    /**
     * Generation and its status query both throw, so no request id is ever produced here.
     */
    @Override
    public int generateSelfSignedCert(NCertificateParameters params)
            throws Exception
    {
        throw new UnsupportedOperationException("not supported by the applet");
    }

    @Override
    public int getCertGenerationStatus(int requestId)
            throws Exception
    {
        throw new UnsupportedOperationException("not supported by the applet");
    }

    /**
     * Answers false instead of throwing, so a caller can test for certificate support without
     * catching an exception.
     */
    public boolean canGenerateCertificate()
    {
        return false;
    }

    @Override
    public NPKCS10CertificationRequest generateCSR(String alias, String passwd)
            throws Exception
    {
        throw new UnsupportedOperationException("not supported by the applet");
    }

    private WbAppletTrustStore userTrustStore = null;
    private WbAppletTrustStore systemTrustStore = null;
}
