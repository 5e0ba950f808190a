package com.tridium.saml.rp;

import java.io.StringReader;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.security.crypto.CertManagerFactory;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.tridium.saml.SAMLConfigurationException;
import com.tridium.saml.SAMLException;
import com.tridium.saml.SAMLResponseException;
import com.tridium.saml.authnScheme.BISamlXmlDecrypter;
import com.tridium.saml.authnScheme.BSAMLAuthenticationScheme;

import static com.tridium.saml.rp.AuthnRequest.ASSERTION;
import static com.tridium.saml.rp.AuthnRequest.PROTOCOL;

/**
 * A SAML 2.0 Response received by the service provider's assertion consumer service. It is checked
 * against the scheme: success status, a valid signature of the identity provider (the scheme's IdP
 * certificate in the user trust store) over the response or its one assertion, destination, time
 * conditions and audience; an encrypted assertion is decrypted by the scheme's decrypter. Then it
 * gives the subject's name and the assertion's attributes.
 */
public final class Response
{
  private static final String DSIG = XMLSignature.XMLNS;

  /**
   * @param scheme the SAML scheme of the login
   * @param xml the response's XML text
   * @param currentURL the URL it was received at (its expected destination)
   */
  public Response(BSAMLAuthenticationScheme scheme, String xml, String currentURL)
    throws SAMLException
  {
    this.scheme = scheme;
    this.currentURL = currentURL;
    this.document = parse(xml);
  }

  /**
   * Checks the response; throws SAMLResponseException for any failure.
   *
   * @param requestId the ID of the request it must answer, or null for no such check
   */
  public void checkValidity(String requestId)
    throws SAMLException
  {
    Element root = document.getDocumentElement();
    if (!PROTOCOL.equals(root.getNamespaceURI()) || !"Response".equals(root.getLocalName()))
      throw new SAMLResponseException("Not a SAML Response: " + root.getTagName());
    root.setIdAttribute("ID", true);

    NodeList codes = root.getElementsByTagNameNS(PROTOCOL, "StatusCode");
    String status = codes.getLength() == 0 ? "" : ((Element)codes.item(0)).getAttribute("Value");
    if (!"urn:oasis:names:tc:SAML:2.0:status:Success".equals(status))
      throw new SAMLResponseException("SAML Response status is <" + status + ">");

    if (requestId != null && !requestId.equals(root.getAttribute("InResponseTo")))
      throw new SAMLResponseException("SAML Response is not in response to <" + requestId + ">");
    String destination = root.getAttribute("Destination");
    if (!destination.isEmpty() && !destination.equals(currentURL))
      throw new SAMLResponseException("SAML Response destination <" + destination + "> is not <" + currentURL + ">");

    PublicKey idpKey = getIdpCertificate().getPublicKey();
    // the response's own signature covers what the identity provider sent, encrypted or not
    boolean signed = checkSignature(root, idpKey);

    if (root.getElementsByTagNameNS(ASSERTION, "EncryptedAssertion").getLength() > 0)
    {
      BISamlXmlDecrypter[] decrypters = scheme.getChildren(BISamlXmlDecrypter.class);
      if (decrypters.length == 0)
        throw new SAMLResponseException("SAML Response holds an encrypted assertion, but the scheme has no decrypter");
      document = decrypters[0].decryptAssertion(document);
      root = document.getDocumentElement();
    }

    NodeList assertions = root.getElementsByTagNameNS(ASSERTION, "Assertion");
    if (assertions.getLength() != 1 || assertions.item(0).getParentNode() != root)
      throw new SAMLResponseException("Expected one Assertion in the SAML Response, found " + assertions.getLength());
    assertion = (Element)assertions.item(0);
    assertion.setIdAttribute("ID", true);
    signed |= checkSignature(assertion, idpKey);
    if (!signed)
      throw new SAMLResponseException("SAML Response and its assertion are not signed");

    checkConditions();
  }

  private void checkConditions()
    throws SAMLException
  {
    ZonedDateTime now = ZonedDateTime.now();
    for (Element conditions : children(assertion, "Conditions"))
    {
      String notBefore = conditions.getAttribute("NotBefore");
      if (!notBefore.isEmpty() && now.isBefore(ZonedDateTime.parse(notBefore)))
        throw new SAMLResponseException("SAML assertion is not valid before " + notBefore);
      String notOnOrAfter = conditions.getAttribute("NotOnOrAfter");
      if (!notOnOrAfter.isEmpty() && !now.isBefore(ZonedDateTime.parse(notOnOrAfter)))
        throw new SAMLResponseException("SAML assertion expired at " + notOnOrAfter);
      String entityId = scheme.getEntityId();
      NodeList audiences = conditions.getElementsByTagNameNS(ASSERTION, "Audience");
      if (audiences.getLength() > 0 && !entityId.isEmpty())
      {
        boolean found = false;
        for (int i = 0; i < audiences.getLength(); i++)
          found |= entityId.equals(audiences.item(i).getTextContent().trim());
        if (!found)
          throw new SAMLResponseException("SAML assertion is not meant for <" + entityId + ">");
      }
    }
  }

  /**
   * Checks the signature that is a child of the element, if any: it must reference that element
   * and be valid for the key. Returns whether there was one.
   */
  private static boolean checkSignature(Element signedElement, PublicKey key)
    throws SAMLException
  {
    List<Element> signatures = new ArrayList<>();
    for (Node n = signedElement.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && DSIG.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName()))
        signatures.add((Element)n);
    if (signatures.isEmpty()) return false;
    if (signatures.size() > 1) throw new SAMLResponseException("More than one signature on " + signedElement.getLocalName());
    try
    {
      DOMValidateContext cx = new DOMValidateContext(key, signatures.get(0));
      XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(cx);
      List<?> refs = signature.getSignedInfo().getReferences();
      if (refs.size() != 1 || !("#" + signedElement.getAttribute("ID")).equals(((Reference)refs.get(0)).getURI()))
        throw new SAMLResponseException("Signature does not reference the signed " + signedElement.getLocalName());
      if (!signature.validate(cx))
        throw new SAMLResponseException("Invalid signature on " + signedElement.getLocalName());
      return true;
    }
    catch (SAMLException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new SAMLResponseException("Cannot check signature on " + signedElement.getLocalName(), e);
    }
  }

  private X509Certificate getIdpCertificate()
    throws SAMLException
  {
    X509Certificate cert;
    try
    {
      cert = CertManagerFactory.getInstance().getUserTrustStore().getCertificate(scheme.getIdpCert());
    }
    catch (Exception e)
    {
      throw new SAMLConfigurationException("Cannot read IdP certificate <" + scheme.getIdpCert() + '>', e);
    }
    if (cert == null)
      throw new SAMLConfigurationException("No IdP certificate <" + scheme.getIdpCert() + "> in the user trust store");
    return cert;
  }

  /** The name of the assertion's subject. */
  public String getNameId()
    throws SAMLException
  {
    for (Element subject : children(checkedAssertion(), "Subject"))
      for (Element nameId : children(subject, "NameID"))
        return nameId.getTextContent().trim();
    throw new SAMLResponseException("SAML assertion has no NameID");
  }

  /** The assertion's attributes: their values by attribute name. */
  public Map<String, List<String>> getUserAttributes()
    throws SAMLException
  {
    Map<String, List<String>> attributes = new LinkedHashMap<>();
    for (Element statement : children(checkedAssertion(), "AttributeStatement"))
      for (Element attribute : children(statement, "Attribute"))
      {
        List<String> values = attributes.computeIfAbsent(attribute.getAttribute("Name"), k -> new ArrayList<>());
        for (Element value : children(attribute, "AttributeValue"))
          values.add(value.getTextContent().trim());
      }
    return attributes;
  }

  private Element checkedAssertion()
    throws SAMLException
  {
    if (assertion == null) throw new SAMLResponseException("SAML Response has not been checked");
    return assertion;
  }

  private static List<Element> children(Element parent, String localName)
  {
    List<Element> list = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && ASSERTION.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
        list.add((Element)n);
    return list;
  }

  /** The document of a SAML message's XML text, read with no DTD or external entities. */
  static Document parse(String xml)
    throws SAMLException
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      f.setExpandEntityReferences(false);
      return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
    catch (Exception e)
    {
      throw new SAMLResponseException("Cannot parse SAML message", e);
    }
  }

  private final BSAMLAuthenticationScheme scheme;
  private final String currentURL;
  private Document document;
  private Element assertion;
}
