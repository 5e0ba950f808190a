package com.tridium.saml.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.tridium.authn.BAuthenticationService;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.saml.authnScheme.BSAMLAuthenticationScheme;
import com.tridium.saml.rp.AuthnRequest;

/**
 * The station as SAML identity provider: its service faults on the refused licence feature (the
 * login endpoints then refuse); its circles of trust keep their endpoints in step with the entity
 * id; it lists the users and schemes a circle can hold; the dashboard rates the service providers'
 * TLS; and behind the check the response for a service provider's request is signed with the IdP's
 * certificate (its assertion's signature holding out of the response too) and carries the prototype
 * the user takes in that circle.
 */
class BSAMLIdPServiceTest
{
  @BeforeAll
  static void station() throws Exception
  {
    BComponent services = Sys.getStation().getServices();
    users = (BUserService)Sys.findService(BUserService.TYPE).orElse(null);
    if (users == null) services.add("IdpUserService", users = addedUsers = new BUserService());
    authn = (BAuthenticationService)Sys.findService(BAuthenticationService.TYPE).orElse(null);
    if (authn == null) services.add("IdpAuthenticationService", authn = addedAuthn = new BAuthenticationService());
    authn.getAuthenticationSchemes().add("idpTestScheme", scheme = new BSAMLAuthenticationScheme());
    BUser dave = new BUser();
    dave.setEmail("dave@localhost");
    users.add("idpdave", dave);
    service = new BSAMLIdPService();
    services.add("IdpTestService", service);
    cot = new BCircleOfTrust();
    service.getCircleOfTrustFolder().add("cot", cot);
  }

  @AfterAll
  static void stop() throws Exception
  {
    BComponent services = Sys.getStation().getServices();
    services.remove(service);
    users.remove("idpdave");
    authn.getAuthenticationSchemes().remove(scheme);
    if (addedUsers != null) services.remove(addedUsers);
    if (addedAuthn != null) services.remove(addedAuthn);
  }

  @Test
  void serviceFaultsUnlicensedAndKeepsItsCirclesOfTrust()
  {
    assertTrue(service.getStatus().isFault());
    assertEquals("saml.license.feature.missing", service.getFaultCause());
    assertFalse(service.isOperational());

    assertEquals(service.getEntityId() + "idp/auth/httpredirect/cot/" + cot.getUniqueId(), cot.getHttpRedirectEndpoint());
    service.setEntityId("https://localhost:4443/saml/");
    assertEquals("https://localhost:4443/saml/idp/auth/httpredirect/cot/" + cot.getUniqueId(), cot.getHttpRedirectEndpoint());

    assertTrue(service.getUsers().getString().contains("\"name\":\"idpdave\""), service.getUsers().getString());
    assertTrue(service.getAuthSchemes().getString().contains("\"name\":\"idpTestScheme\""), service.getAuthSchemes().getString());
    assertNotNull(service.buildStationServiceProvider(null));
  }

  @Test
  void dashboardRatesTheServiceProvidersTls()
  {
    BStationServiceProvider secure = new BStationServiceProvider();
    secure.setIssuerUrl("https://sp.localhost/saml/");
    BStationServiceProvider plain = new BStationServiceProvider();
    plain.setIssuerUrl("http://sp.localhost/saml/");
    cot.getServiceProviders().add("secure", secure);
    cot.getServiceProviders().add("plain", plain);
    try
    {
      BSamlIdpSecurityDashboardProviderAgent agent = new BSamlIdpSecurityDashboardProviderAgent();
      agent.setSecurityDashboardItemsSource(service);
      List<SecurityDashboardItem> items = agent.getSecurityDashboardItems(null);
      assertEquals(2, items.size());
      assertEquals(SecurityDashboardItem.OK, items.get(0).getLevel());
      // without TLS but with encrypted responses: a warning
      assertEquals(SecurityDashboardItem.WARNING, items.get(1).getLevel());
    }
    finally
    {
      cot.getServiceProviders().remove(secure);
      cot.getServiceProviders().remove(plain);
    }
  }

  @Test
  void responseToARequestIsSignedByTheIdentityProvider() throws Exception
  {
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    KeyPair pair = CertUtils.generateKeyPair(2048);
    X509Certificate cert = CertUtils.generateSelfSignedCert(new NCertificateParameters(SIGNING, "CN=idp", "CN=idp",
      from, to, 2048, KeyPurpose.CLIENT_CERT, null, null, null), pair);
    CoreCryptoManager.get().getKeyStore().setKeyEntry(SIGNING, pair.getPrivate(), null, new X509Certificate[] { cert });
    service.setIdpSigningCert(SIGNING);
    try
    {
      AuthnRequest request = AuthnRequest.make("https://sp.localhost/saml/assertionConsumerService",
        "https://sp.localhost/saml/", cot.getHttpRedirectEndpoint());
      // the prototype the user takes in this circle: one the circle lists, chosen in the user's mix-in
      cot.getPrototypes().add("idpOperators", BString.make("idpOperators"));
      BUser dave = users.getUser("idpdave");
      BSAMLCoTPrototypesMixIn mixIn = dave.getChildren(BSAMLCoTPrototypesMixIn.class)[0];
      mixIn.set("cot", BString.make("idpOperators,notInCircle"));
      String xml = new IdPResponse(request, dave, false, null, cot).getXMLResponse();

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
      assertEquals("_" + request.getId(), doc.getDocumentElement().getAttribute("InResponseTo"));
      assertEquals("idpdave", text(doc, "NameID"));
      assertEquals("https://sp.localhost/saml/", text(doc, "Audience"));
      assertTrue(xml.contains(">idpOperators<") && !xml.contains("notInCircle"), xml);
      assertTrue(xml.contains(">dave@localhost<"), xml);
      NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      assertTrue(signatures.getLength() > 0);
      for (int i = 0; i < signatures.getLength(); i++)
      {
        Element signed = (Element)signatures.item(i).getParentNode();
        signed.setIdAttribute("ID", true);
        DOMValidateContext cx = new DOMValidateContext(cert.getPublicKey(), signatures.item(i));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(cx).validate(cx));
      }
      // the assertion's signature holds out of the response too, where a service provider reads a decrypted one
      Document alone = dbf.newDocumentBuilder().newDocument();
      alone.appendChild(alone.importNode(doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0), true));
      alone.getDocumentElement().setIdAttribute("ID", true);
      DOMValidateContext cx = new DOMValidateContext(cert.getPublicKey(), alone.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
      assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(cx).validate(cx));
    }
    finally
    {
      CoreCryptoManager.get().getKeyStore().deleteEntry(SIGNING);
      cot.getPrototypes().remove("idpOperators");
    }
  }

  private static String text(Document doc, String localName)
  {
    return doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", localName).item(0).getTextContent();
  }

  private static final String SIGNING = "idptestsigning";
  private static BUserService users, addedUsers;
  private static BAuthenticationService authn, addedAuthn;
  private static BSAMLAuthenticationScheme scheme;
  private static BSAMLIdPService service;
  private static BCircleOfTrust cot;
}
