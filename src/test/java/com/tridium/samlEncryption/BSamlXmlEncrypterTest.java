package com.tridium.samlEncryption;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.xml.security.encryption.XMLCipher;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.onelogin.saml.Utils;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;

import standin.SamlIdentityProvider;

/**
 * The identity provider's response encryption: the assertion of a signed SAML response is replaced by
 * an encrypted assertion that only the service provider's private key opens.
 */
class BSamlXmlEncrypterTest
{
  private static final String A = "urn:oasis:names:tc:SAML:2.0:assertion";

  @Test
  void encryptsTheAssertionForTheServiceProvider() throws Exception
  {
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    KeyPair idp = CertUtils.generateKeyPair(2048), sp = CertUtils.generateKeyPair(2048);
    X509Certificate idpCert = CertUtils.generateSelfSignedCert(new NCertificateParameters("idp", "CN=idp", "CN=idp", from, to,
      2048, KeyPurpose.CLIENT_CERT, null, null, null), idp);
    X509Certificate spCert = CertUtils.generateSelfSignedCert(new NCertificateParameters("sp", "CN=sp", "CN=sp", from, to,
      2048, KeyPurpose.CLIENT_CERT, null, null, null), sp);
    Document response = Utils.loadXML(new SamlIdentityProvider("https://idp.localhost/", idp.getPrivate(), idpCert, spCert, "carol",
      Map.of("email", List.of("carol@localhost"))).response("_1", "https://localhost/saml/assertionConsumerService", "https://localhost/saml/"));

    Document encrypted = new BSamlXmlEncrypter().encryptResponse(response, spCert);
    assertEquals(0, encrypted.getElementsByTagNameNS(A, "Assertion").getLength());
    assertEquals(1, encrypted.getElementsByTagNameNS(A, "EncryptedAssertion").getLength());
    assertEquals(1, response.getElementsByTagNameNS(A, "Assertion").getLength());   // the given document stays as it was

    // the service provider's key opens it again
    Element data = (Element)encrypted.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData").item(0);
    XMLCipher cipher = XMLCipher.getInstance();
    cipher.init(XMLCipher.DECRYPT_MODE, null);
    cipher.setKEK(sp.getPrivate());
    cipher.doFinal(encrypted, data);
    assertEquals("carol", encrypted.getElementsByTagNameNS(A, "NameID").item(0).getTextContent());
  }

  /** The station's add takes one encrypter under the identity provider service, and none elsewhere. */
  @Test
  void oneEncrypterGoesUnderTheIdentityProviderOnly()
  {
    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    standin.Station st = new standin.Station(new java.io.PrintStream(buf, true));
    try
    {
      for (String line : new String[] {
        "add /Services EncTestIdP com.tridium.saml.idp.BSAMLIdPService",
        "add /Services/EncTestIdP Encrypter com.tridium.samlEncryption.BSamlXmlEncrypter",
        "add /Services/EncTestIdP Encrypter2 com.tridium.samlEncryption.BSamlXmlEncrypter",
        "add /Drivers EncTest com.tridium.samlEncryption.BSamlXmlEncrypter" })
        st.run(line);
      String[] lines = buf.toString().lines().filter(l -> l.startsWith("added ") || l.startsWith("error: ")).toArray(String[]::new);
      assertEquals(List.of("added /Services/EncTestIdP saml:SAMLIdPService", "added /Services/EncTestIdP/Encrypter samlEncryption:SamlXmlEncrypter",
        "error: add: IllegalParentException.parentAndChild", "error: add: IllegalParentException.parentAndChild"), List.of(lines));
    }
    finally
    {
      javax.baja.sys.Sys.getStation().getServices().remove("EncTestIdP");
    }
  }
}
