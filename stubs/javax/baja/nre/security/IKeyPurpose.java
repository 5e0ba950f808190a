// Stand-in for the runtime's security API (javax.baja.nre.security): what a certificate's key is for
// (its key usage and extended key usage extensions follow from it).
package javax.baja.nre.security;

import com.tridium.crypto.core.cert.KeyPurpose;

public interface IKeyPurpose
{
  KeyPurpose getPurpose();

  IKeyPurpose SERVER_CERT = () -> KeyPurpose.SERVER_CERT;
  IKeyPurpose CLIENT_CERT = () -> KeyPurpose.CLIENT_CERT;
  IKeyPurpose CA_CERT = () -> KeyPurpose.CA_CERT;
  IKeyPurpose CODE_SIGNING_CERT = () -> KeyPurpose.CODE_SIGNING_CERT;
}
