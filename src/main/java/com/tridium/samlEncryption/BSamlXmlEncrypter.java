/*
 * Encrypts the first SAML assertion of a response for the holder of a given certificate, as a
 * component that may sit only once, directly under a SAML IdP service. The response is copied, and
 * a fresh 256-bit AES key from a shared strong SecureRandom encrypts the assertion element. That
 * key is wrapped with the certificate's RSA public key and carried in the KeyInfo of the
 * EncryptedData. A saml:EncryptedAssertion then takes the assertion's place. Every failure
 * surfaces as SAMLResponseException, and the result is a reparsed copy of the edited document.
 */
package com.tridium.samlEncryption;

import com.onelogin.saml.Utils;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.saml.SAMLException;
import com.tridium.saml.SAMLResponseException;
import com.tridium.saml.idp.BISamlXmlEncrypter;
import com.tridium.saml.idp.BSAMLIdPService;

import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/// Object to encrypt SAML responses
@NiagaraType
public class BSamlXmlEncrypter
      extends BComponent
      implements BISamlXmlEncrypter
{

   @Override
   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BSamlXmlEncrypter.class);

   /// Shared by all instances; used to generate the AES keys.
   private static SecureRandom random;

   /**
    * Runs once when the class loads; if no strong algorithm is available it only logs a warning
    * instead of failing class loading.
    */
   static
   {
      try
      {
         random = SecureRandom.getInstanceStrong();
      }
      catch (NoSuchAlgorithmException e)
      {
         Logger.getLogger("samlEncryption").warning(e.getLocalizedMessage());
      }
   }

   /// Only use at the top level of a [com.tridium.saml.idp.BSAMLIdPService], and only once there.
   @Override
   public boolean isParentLegal(BComponent parent) {
      // A parent matches only if its type is exactly BSAMLIdPService and it has no
      // BISamlXmlEncrypter child yet, so adding a second encrypter is refused.
      return parent.getType() == BSAMLIdPService.TYPE
             && parent.getChildren(BISamlXmlEncrypter.class).length == 0;
   }

   @Override
   public Document encryptResponse(Document unencryptedResponse, X509Certificate encryptingCertificate)
         throws SAMLException
   {
      final Document encryptedResponse;
      try
      {
         // Later steps change the document in place, so they work on the result of copyDocument
         // rather than on the caller's document.
         encryptedResponse = Utils.copyDocument(unencryptedResponse);
      }
      catch (ParserConfigurationException e)
      {
         throw new SAMLResponseException(e.getLocalizedMessage());
      }

      // Runs the library initialisation with this code's own permissions, and it must happen
      // before any XMLCipher is created.
      AccessController.doPrivileged(
            (PrivilegedAction<Void>)() -> {
               Init.init();
               return null;
            });

      final PublicKey keyEncryptionKey = encryptingCertificate.getPublicKey();

      try
      {
         // 32 bytes × 8 = 256 bits, the key length that AES_256 needs.
         final byte[] randomBytes = new byte[32];
         random.nextBytes(randomBytes);
         final SecretKey aesKey = new SecretKeySpec(randomBytes, "AES");
         XMLCipher cipher = XMLCipher.getProviderInstance(
               XMLCipher.AES_256,
               SecurityInitializer.getInstance().getCryptoProvider().getProvider().getName());
         cipher.init(XMLCipher.ENCRYPT_MODE, aesKey);
         // Only the first Assertion directly under the Response root is taken; any later ones stay
         // in plain text.
         final NodeList assertionNodes = Utils.query(encryptedResponse, "/samlp:Response/saml:Assertion");
         final Element assertion = (Element)assertionNodes.item(0);

         EncryptedData encryptedData = cipher.encryptData(encryptedResponse, assertion);
         // Encrypt and attach the AES key.
         cipher = XMLCipher.getProviderInstance(
               XMLCipher.RSA_v1dot5,
               SecurityInitializer.getInstance().getCryptoProvider().getProvider().getName());
         // The same variable now holds a key-transport cipher, which wraps the AES key with the
         // recipient's RSA public key.
         cipher.init(XMLCipher.WRAP_MODE, keyEncryptionKey);
         EncryptedKey encryptedKey = cipher.encryptKey(encryptedResponse, aesKey);
         KeyInfo keyInfo = new KeyInfo(encryptedResponse);
         keyInfo.add(encryptedKey);
         encryptedData.setKeyInfo(keyInfo);

         // Serialize the EncryptedData element into the Document
         Element encryptedDataElement = cipher.martial(encryptedResponse, encryptedData);

         // Form the EncryptedAssertion element
         Element encryptedAssertion = encryptedResponse.createElement("saml:" + "EncryptedAssertion");
         // createElement does not bind prefixes, so the saml prefix is declared on the new element
         // itself.
         encryptedAssertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", "urn:oasis:names:tc:SAML:2.0:assertion");
         encryptedAssertion.appendChild(encryptedDataElement);
         // Swap the encrypted and plain versions.
         assertion.getParentNode().replaceChild(encryptedAssertion, assertion);
      }
      catch (Exception e)
      {
         // Keeps the original exception as the cause, so callers see a single exception type.
         throw new SAMLResponseException(e.getMessage(), e);
      }

      // Serialising and reparsing yields a newly parsed Document built from the edited copy.
      return Utils.loadXML(Utils.getStringFromDocument(encryptedResponse));
   }
}
