package com.tridium.saml.idp;

import com.tridium.saml.SAMLException;

import java.security.cert.X509Certificate;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.w3c.dom.Document;

/**
 * This interface is used to encrypt the assertion of a serialized SAML Response
 * and return the resulting SAML Response document.
 */
@NiagaraType
public interface BISamlXmlEncrypter
  extends BInterface
{
  /**
   * Encrypts the assertion of a SAML Response document with the given certificate.
   * 
   * @param samlResponseDocument The SAML Response document that contains an unencrypted assertion
   * @param encryptionCertificate The certificate to encrypt the assertion with
   * @return the encrypted assertion SAML Response XML document
   * @throws {@link com.tridium.saml.SAMLException} in case of an error with encryption 
   */
  public Document encryptResponse(Document samlResponseDocument, X509Certificate encryptionCertificate) throws SAMLException;

  /**
   * Niagara type handle for this interface, used to find implementations by type.
   */
  public static final Type TYPE = Sys.loadType(BISamlXmlEncrypter.class);
}
