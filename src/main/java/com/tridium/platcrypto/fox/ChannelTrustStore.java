/*
 * Implements the trust store interfaces for a store on the far side of a Fox session, choosing
 * which remote store by the CryptoStoreId given at construction. Each method runs checkChannel to
 * look up the crypto channel on the parent's session, then forwards its arguments together with
 * that id to a matching channel method and returns the result. Nothing is cached locally, so load
 * has nothing to do, getLastModified reports zero, and the raw KeyStore is never exposed.
 */
package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.CryptoStoreId;
import com.tridium.crypto.core.io.ICoreTrustStore;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.baja.security.crypto.ITrustStore;
import javax.baja.sys.BComponent;

/**
 * ChannelTrustStore forwards an ITrustStore over a channel.
 *
 *
 */
public class ChannelTrustStore extends ChannelBase implements ITrustStore, ICoreTrustStore
{
  /**
   * Selects the remote store, for example USER_TRUST_STORE or SYSTEM_TRUST_STORE from
   * ChannelCryptoManager; it is protected so ChannelKeyStore can pass it to its key calls.
   */
  protected CryptoStoreId id;

  public ChannelTrustStore(BComponent parent, CryptoStoreId id)
  {
    super(parent);
    this.id = id;
  }

  ///////////////////////////////////////////////////////////////////////////
  // ITrustStore
  ///////////////////////////////////////////////////////////////////////////

  public Enumeration<String> aliases() throws Exception
  {
    checkChannel();
    return channel.keyStoreAliases(id);
  }

  public boolean containsAlias(String alias) throws Exception
  {
    checkChannel();
    return channel.keyStoreContainsAlias(id, alias);
  }

  public void deleteEntry(String alias) throws Exception
  {
    checkChannel();
    channel.keyStoreDeleteEntry(id, alias);
  }

  public X509Certificate getCertificate(String alias) throws Exception
  {
    checkChannel();
    return channel.keyStoreGetCertificate(id, alias);
  }

  public String getCertificateAlias(X509Certificate cert) throws Exception
  {
    checkChannel();
    return channel.keyStoreGetCertificateAlias(id, cert);
  }

  public X509Certificate[] getCertificateChain(String alias) throws Exception
  {
    checkChannel();
    return channel.keyStoreGetCertificateChain(id, alias);
  }

  public Date getCreationDate(String alias) throws Exception
  {
    checkChannel();
    return channel.keyStoreGetCreationDate(id, alias);
  }

  public boolean isCertificateEntry(String alias) throws Exception
  {
    checkChannel();
    return channel.keyStoreIsCertificateEntry(id, alias);
  }

  public boolean isKeyEntry(String alias) throws Exception
  {
    checkChannel();
    return channel.keyStoreIsKeyEntry(id, alias);
  }

  public void setCertificateEntry(String alias, X509Certificate cert) throws Exception
  {
    checkChannel();
    channel.keyStoreSetCertificateEntry(id, alias, cert);
  }

  public int size() throws Exception
  {
    checkChannel();
    return channel.keyStoreSize(id);
  }

  public long getLastModified() throws Exception
  {
    checkChannel();

    //the modification date is not obtained through fox
    return 0L;
  }

  public boolean isReadOnly() throws Exception
  {
    checkChannel();
    // Unlike the exemption store, this returns the remote answer for the store named by id.
    return channel.storeIsReadOnly(id);
  }

  public void load() throws Exception
  {
    checkChannel();
    //nothing to load locally
  }

  public void save() throws Exception
  {
    checkChannel();
    // Persisting happens remotely for the store named by id; there is no local copy to write.
    channel.keyStoreSave(id);
  }

  ///////////////////////////////////////////////////////////////////////////
  // ICoreTrustStore
  ///////////////////////////////////////////////////////////////////////////

  public Enumeration<NX509CertificateEntry> getCertificates() throws Exception
  {
    checkChannel();
    return channel.keyStoreGetCertificates(id);
  }

  public String findCertificate(X509Certificate cert) throws Exception
  {
    checkChannel();
    return channel.keyStoreFindCertificate(id, cert);
  }

  public void deleteEntries(String[] aliases) throws Exception
  {
    checkChannel();
    channel.keyStoreDeleteEntries(id, aliases);
  }

  public KeyStore getKeyStore() throws Exception
  {
    // Throws before any channel check, so this fails the same way whether or not a session or
    // crypto channel exists.
    throw new UnsupportedOperationException("can't access raw keystore remotely");
  }
}
