// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): a host's key store, trust
// stores, exemptions and providers, and certificate generation.
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;

public interface ICoreCryptoManager
{
  ICoreKeyStore getKeyStore() throws Exception;
  ICoreTrustStore getUserTrustStore() throws Exception;
  ICoreTrustStore getUserUntrustedStore() throws Exception;
  ICoreTrustStore getSystemTrustStore() throws Exception;
  ICoreExemptionStore getExemptionStore() throws Exception;
  ICoreProviderInfo getProviderInfo() throws Exception;

  /** Start generating a key pair and self-signed certificate; gives the request id, -1 when refused. */
  int generateSelfSignedCert(NCertificateParameters params) throws Exception;

  /** A generation request's status: one of the STATUS_ constants. */
  int getCertGenerationStatus(int requestId) throws Exception;

  /** A certificate signing request for the key entry under the alias. */
  NPKCS10CertificationRequest generateCSR(String alias, String password) throws Exception;

  boolean canGenerateCertificate();

  /** Whether the manager is reached over a secure connection (a local one is). */
  default boolean isSecure() { return true; }

  // as the callers read a status: -1 failed (an unknown request too), 2 done, any other still running
  int STATUS_UNKNOWN = -1;
  int STATUS_PENDING = 0;
  int STATUS_DONE = 2;
  int STATUS_FAILED = -1;
}
