package com.tridium.platcrypto.core;

import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.ICoreTrustStore;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.baja.security.crypto.ITrustStore;

/**
 * NTrustStore is a simple pass-thru class for ITrustStore.
 *
 */
public class NTrustStore
        implements ITrustStore, ICoreTrustStore
{
    public NTrustStore(ICoreTrustStore trustStore)
    {
        this.trustStore = trustStore;
    }

    ///////////////////////////////////////////////////////////////
    // TrustStore API
    ///////////////////////////////////////////////////////////////
    
    public Enumeration<String> aliases()
            throws Exception
    {
        return trustStore.aliases();
    }

    public boolean containsAlias(String alias)
            throws Exception
    {
        return trustStore.containsAlias(alias);
    }
    
    public void deleteEntry(String alias)
            throws Exception
    {
        trustStore.deleteEntry(alias);
    }

    public X509Certificate getCertificate(String alias)
            throws Exception
    {
        return trustStore.getCertificate(alias);
    }

    /**
     * Returns the alias of the entry whose certificate matches the given
     * certificate.
     */
    public String getCertificateAlias(X509Certificate cert)
            throws Exception
    {
        return trustStore.getCertificateAlias(cert);
    }

    public X509Certificate[] getCertificateChain(String alias)
            throws Exception
    {
        return trustStore.getCertificateChain(alias);
    }

    public Date getCreationDate(String alias)
            throws Exception
    {
        return trustStore.getCreationDate(alias);
    }

    public boolean isCertificateEntry(String alias)
            throws Exception
    {
        return trustStore.isCertificateEntry(alias);
    }
    
    public boolean isKeyEntry(String alias)
            throws Exception
    {
        return trustStore.isKeyEntry(alias);
    }

    public void setCertificateEntry(String alias, X509Certificate cert)
            throws Exception
    {
        trustStore.setCertificateEntry(alias, cert);
    }

    public int size()
            throws Exception
    {
        return trustStore.size();
    }

    /**
     * Plain trust stores hold no private keys, so generation is refused; NKeyStore overrides this.
     */
    public boolean canGenerateCertificate()
    {
        return false;
    }
    
    ///////////////////////////////////////////////////////////////
    // Helper methods
    ///////////////////////////////////////////////////////////////
    
    public Enumeration<NX509CertificateEntry> getCertificates()
            throws Exception
    {
        return trustStore.getCertificates();
    }

    private ICoreTrustStore trustStore;

    /**
     * Search the store for a matching certificate.
     *
     * @param cert the certificate to search for.
     * @return the alias to the certificate
     * @throws Exception
     */
    public String findCertificate(X509Certificate cert)
        throws Exception
    {
        return trustStore.findCertificate(cert);
    }

    public void deleteEntries(String[] aliases) throws Exception
    {
        trustStore.deleteEntries(aliases);
    }

    /**
     * Return the latest modified timestamp detected for the truststore.
     * This method can be used to detect changes to the truststore
     * prior to calling the {@link #load()} method.
     *
     * @return the latest modified timestamp for the truststore.
     */
    @Override
    public long getLastModified()
            throws Exception
    {
        return trustStore.getLastModified();
    }

    @Override
    public boolean isReadOnly()
            throws Exception
    {
        return trustStore.isReadOnly();
    }

    @Override
    public void load()
            throws Exception
    {
        trustStore.load();
    }

    @Override
    public void save()
            throws Exception
    {
        trustStore.save();
    }

    @Override
    public KeyStore getKeyStore()
            throws Exception
    {
        return trustStore.getKeyStore();
    }
}
