/*
 * Gives remote access to a station's crypto manager over the Fox session of a parent component.
 * The store getters wrap the same parent in new ChannelKeyStore, ChannelTrustStore,
 * ChannelExemptionStore or ChannelProviderInfo objects, bound to a CryptoStoreId where one is
 * needed. Certificate and CSR generation call the crypto channel directly. Each call that starts
 * with checkChannel looks the channel up again on the session, so no connection state is kept
 * between calls.
 */
package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.io.CryptoStoreId;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreProviderInfo;
import com.tridium.crypto.core.io.ICoreTrustStore;

import javax.baja.sys.BComponent;

/**
 * ChannelCryptoManager forwards an ICoreCryptoManager over a channel.
 *
 *
 */
public class ChannelCryptoManager extends ChannelBase implements ICoreCryptoManager
{
  public ChannelCryptoManager(BComponent parent)
  {
    super(parent);
    // ChannelBase keeps its own copy private, so this field holds the parent that the getters hand
    // to each new store wrapper.
    this.parent = parent;
  }

  ///////////////////////////////////////////////////////////////////////////
  // ICoreCryptoManager
  ///////////////////////////////////////////////////////////////////////////

  public ICoreKeyStore getKeyStore() throws Exception
  {
    return new ChannelKeyStore(parent, CryptoStoreId.USER_KEY_STORE);
  }

  public ICoreTrustStore getUserTrustStore() throws Exception
  {
    return new ChannelTrustStore(parent, CryptoStoreId.USER_TRUST_STORE);
  }

  public ICoreTrustStore getUserUntrustedStore() throws Exception
  {
    return new ChannelTrustStore(parent, CryptoStoreId.USER_UNTRUSTED_STORE);
  }

  public ICoreTrustStore getSystemTrustStore() throws Exception
  {
    return new ChannelTrustStore(parent, CryptoStoreId.SYSTEM_TRUST_STORE);
  }

  public ICoreExemptionStore getExemptionStore() throws Exception
  {
    return new ChannelExemptionStore(parent);
  }

  public ICoreProviderInfo getProviderInfo() throws Exception
  {
    return new ChannelProviderInfo(parent);
  }

  public int generateSelfSignedCert(NCertificateParameters certParams) throws Exception
  {
    checkChannel();
    return channel.mgrGenerateSelfSignedCert(certParams);
  }

  public int getCertGenerationStatus(int requestId) throws Exception
  {
    // There is no checkChannel here: this uses the channel field left by an earlier call on this
    // object, such as generateSelfSignedCert, whose returned request id it takes.
    return channel.mgrGetCertGenerationStatus(requestId);
  }

  public NPKCS10CertificationRequest generateCSR(String alias, String passwd) throws Exception
  {
    checkChannel();
    return channel.keyStoreGenerateCSR(alias, passwd);
  }

  public boolean canGenerateCertificate()
  {
    return true;
  }

  private BComponent parent = null;
}
