package com.tridium.saml.authnScheme;

import com.tridium.saml.SAMLException;

import java.security.cert.X509Certificate;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.w3c.dom.Document;

/**
 * This interface is used to decrypt a serialized encrypted assertion and return
 * the decrypted assertion document.
 */
@NiagaraType
public interface BISamlXmlDecrypter extends BInterface {

  /**
   * Decrypts an encrypted assertion document and returns the decrypted assertion.
   * 
   * @param encryptedAssertionDocument the encrypted assertion document
   * @return the decrypted assertion XML document
   * @throws {@link com.tridium.saml.SAMLException} in case of an error with decryption 
   */
  public Document decryptAssertion(Document encryptedAssertionDocument) throws SAMLException;

  /**
   * Returns the {@link X509Certificate} that is used to encrypt the assertion. 
   * 
   * @return {@link X509Certificate}
   * @throws {@link com.tridium.saml.SAMLException} in case of an error with key extraction  
   */
  public X509Certificate getEncryptionCertificate() throws SAMLException;

  /**
   * Niagara type handle for this interface, loaded once when the interface is initialized so that
   * implementers can be found by type.
   */
  public static final Type TYPE = Sys.loadType(BISamlXmlDecrypter.class);
}
