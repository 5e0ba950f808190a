/*
 * Builds a signed SAML 2.0 Response that answers an AuthnRequest for an authenticated user,
 * returning it as an XML string. The constructor fixes the response and assertion IDs and one
 * issue instant. getXMLResponse streams the Response, then the Assertion and its attributes,
 * through a single StAX writer into a byte buffer, and parses the result into a DOM. It signs the
 * assertion, encrypts the document if encryption is configured, and then signs the whole response.
 * Issuer, time skew settings, the encrypter and the signing key alias all come from the
 * BSAMLIdPService found through Sys.
 */
package com.tridium.saml.idp;

import com.onelogin.saml.Utils;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.saml.SAMLException;
import com.tridium.saml.SAMLIdPConfigurationException;
import com.tridium.saml.attributes.BSAMLUserPropertyType;
import com.tridium.saml.rp.AuthnRequest;
import com.tridium.saml.utils.SAMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIService;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Values for an IdP Response
 *
 */
public class IdPResponse
{
  /**
   * Create an IdP Response
   */
  public IdPResponse(AuthnRequest authnRequest, BUser authenticatedUser, boolean encryptionConfigured,
                     X509Certificate encryptingCertificate, BCircleOfTrust circleOfTrust)
  {
    // Set once and read by the XML writers: the request supplies destination, InResponseTo and
    // audience, the user supplies NameID and attributes, and the circle of trust filters
    // prototypes.
    this.authnRequest = authnRequest;
    this.authenticatedUser = authenticatedUser;
    this.encryptionConfigured = encryptionConfigured;
    this.encryptingCertificate = encryptingCertificate;
    this.circleOfTrust = circleOfTrust;

    // Fixed at construction, so calling getXMLResponse twice gives the same IDs and times.
    // IssueInstant, AuthnInstant and the Conditions window are all derived from this one instant.
    responseId = UUID.randomUUID();
    assertionId = UUID.randomUUID();
    issueInstant = ZonedDateTime.now();
  }

  /**
   * Get the response as an XML string
   * @return the XML response as a string
   */
  public String getXMLResponse() throws SAMLException
  {
    // A missing service throws the unchecked BajaRuntimeException, not SAMLException, so callers
    // that catch only SAMLException will not see it.
    Optional<BIService> service = Sys.findService(BSAMLIdPService.TYPE);

    if (!service.isPresent())
    {
      throw new BajaRuntimeException("SAML IdP Service could not be found when requesting Issuer for IdP Response.");
    }

    BSAMLIdPService idpService = (BSAMLIdPService) service.get();

    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream())
    {
      XMLOutputFactory xmlFactory = XMLOutputFactory.newInstance();
      // The bytes are written as UTF-8 and decoded with the same charset when they are parsed
      // below.
      XMLStreamWriter xmlWriter = xmlFactory.createXMLStreamWriter(byteArrayOutputStream, "UTF-8");

      xmlWriter.writeStartElement("samlp", "Response", "urn:oasis:names:tc:SAML:2.0:protocol");
      xmlWriter.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
      // signXml reads this ID back to build the reference URI "#Niagara_<uuid>", so the element
      // being signed must carry an ID attribute.
      xmlWriter.writeAttribute("ID", "Niagara_" + responseId.toString());
      xmlWriter.writeAttribute("Version", "2.0");
      xmlWriter.writeAttribute("IssueInstant", getIssueInstant());
      xmlWriter.writeAttribute("Destination", getDestination());
      // The request ID is given a leading underscore, so an ID of "abc" becomes "_abc".
      xmlWriter.writeAttribute("InResponseTo", getInResponseTo());

      xmlWriter.writeStartElement("saml", "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
      xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
      xmlWriter.writeCharacters(getIssuer(idpService));
      xmlWriter.writeEndElement();

      // Status must stay a direct child of the Response, because signResponse inserts the response
      // signature just before it, which puts the signature between Issuer and Status.
      xmlWriter.writeStartElement("samlp", "Status", "urn:oasis:names:tc:SAML:2.0:protocol");
      xmlWriter.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");

      xmlWriter.writeStartElement("samlp", "StatusCode", "urn:oasis:names:tc:SAML:2.0:protocol");
      xmlWriter.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
      xmlWriter.writeAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");
      xmlWriter.writeEndElement();

      xmlWriter.writeEndElement();

      // The Assertion is the last child of the Response, after Status.
      writeAssertion(xmlWriter, idpService);

      // Closes the Response. The flush is needed so the buffer holds every byte before it is
      // decoded.
      xmlWriter.writeEndElement();
      xmlWriter.flush();

      // Signing works on a DOM, so the streamed text is parsed again. A null result means the
      // parse failed.
      Document response = Utils.loadXML(byteArrayOutputStream.toString("UTF-8"));

      if (response == null)
      {
        throw new SAMLException("Failed to create response XML");

      }

      // Assertion is signed before encryption
      signAssertion(response);

      // The encrypter receives the document after the assertion has been signed, and whatever it
      // returns replaces the response. The response signature that follows therefore covers the
      // encrypted form.
      if (encryptionConfigured)
      {
        response = idpService.getEncrypter().encryptResponse(response, encryptingCertificate);
      }

      // Response is signed after encryption
      signResponse(response);

      return Utils.getStringFromDocument(response);
    }
    catch (XMLStreamException | IOException e)
    {
      // Only stream and I/O errors are wrapped here. SAMLExceptions from signing or attribute
      // writing pass through unchanged.
      throw new SAMLException("Error generating SAML Response", e);
    }
  }

  /**
   * Expects the writer to sit inside the open Response element. It writes Issuer, Subject,
   * Conditions, AuthnStatement and an optional AttributeStatement in that order, which matters
   * because signAssertion places its signature before Subject.
   */
  private void writeAssertion(XMLStreamWriter xmlWriter, BSAMLIdPService idpService) throws XMLStreamException, SAMLException
  {
    xmlWriter.writeStartElement("saml", "Assertion", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
    // Uses a different UUID from the response, so the two enveloped signatures refer to different
    // IDs.
    xmlWriter.writeAttribute("ID", "Niagara_" + assertionId.toString());
    xmlWriter.writeAttribute("Version", "2.0");
    xmlWriter.writeAttribute("IssueInstant", getIssueInstant());

    xmlWriter.writeStartElement("saml", "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeCharacters(getIssuer(idpService));
    xmlWriter.writeEndElement();

    xmlWriter.writeStartElement("saml", "Subject", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");

    xmlWriter.writeStartElement("saml", "NameID", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
    // The NameID carries the plain username with the unspecified format.
    xmlWriter.writeAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
    xmlWriter.writeCharacters(getUsername());
    xmlWriter.writeEndElement();

    xmlWriter.writeEndElement();

    // No namespace is written here. The saml prefix is already bound by the enclosing Assertion.
    xmlWriter.writeStartElement("saml", "Conditions", "urn:oasis:names:tc:SAML:2.0:assertion");
    // With an issue time of 12:00:00Z and no skew, the window runs from 11:59:00Z to 12:05:00Z.
    xmlWriter.writeAttribute("NotBefore", getNotBefore(idpService));
    xmlWriter.writeAttribute("NotOnOrAfter", getNotOnOrAfter(idpService));

    xmlWriter.writeStartElement("saml", "AudienceRestriction", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");

    xmlWriter.writeStartElement("saml", "Audience", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
    // The audience is the issuer URL taken from the incoming request.
    xmlWriter.writeCharacters(getAudience());
    xmlWriter.writeEndElement();

    xmlWriter.writeEndElement();

    xmlWriter.writeEndElement();

    xmlWriter.writeStartElement("saml", "AuthnStatement", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
    // AuthnInstant reuses the issue instant rather than recording a separate login time.
    xmlWriter.writeAttribute("AuthnInstant", getIssueInstant());

    xmlWriter.writeStartElement("saml", "AuthnContext", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");

    xmlWriter.writeStartElement("saml", "AuthnContextClassRef", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeCharacters("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");
    xmlWriter.writeEndElement();

    xmlWriter.writeEndElement();

    xmlWriter.writeEndElement();

    writeAttributes(xmlWriter);

    xmlWriter.writeEndElement();
  }

  /**
   * Collects the user's profile values and circle-of-trust prototypes. It writes an
   * AttributeStatement only if at least one of them is present, with one Attribute per present
   * value in a fixed order.
   */
  private void writeAttributes(XMLStreamWriter xmlWriter) throws XMLStreamException, SAMLException
  {
    String fullName = authenticatedUser.getFullName();
    String email = authenticatedUser.getEmail();
    BAbsTime expirationAbsTime = authenticatedUser.getExpiration();
    String language = authenticatedUser.getLanguage();
    String cellPhoneNumber = authenticatedUser.getCellPhoneNumber();

    // Exactly one mixin is required. Zero or several raise a configuration exception that names
    // the user.
    BSAMLCoTPrototypesMixIn[] samlPrototypesMixin = authenticatedUser.getChildren(BSAMLCoTPrototypesMixIn.class);

    if (samlPrototypesMixin.length != 1)
    {
      throw new SAMLIdPConfigurationException(String.format("Incorrect number of SAMLCoTPrototypesMixins found on user: %s. Expected 1.",
                                                            authenticatedUser.getName()));
    }

    // The mixin slot named after the circle of trust holds a comma-separated list of slot-escaped
    // prototype names.
    String samlPrototypes = ((BString) samlPrototypesMixin[0].get(circleOfTrust.getName())).getString();
    Set<String> samlPrototypeValues = new HashSet<>();

    // Lookups use the escaped name, but the unescaped name is stored, and the set drops
    // duplicates. For "a,,b,a" where only "a" exists on the circle, the result is {"a"}, and the
    // empty piece is skipped.
    for (String samlPrototype : samlPrototypes.split(","))
    {
      // Only include prototypes that are still listed on the circle of trust
      if (circleOfTrust.getPrototypes().get(samlPrototype) != null && !samlPrototype.isEmpty())
      {
        samlPrototypeValues.add(SlotPath.unescape(samlPrototype));
      }
    }

    // When nothing is present, no AttributeStatement is written at all, so no empty element is
    // emitted.
    if (fullName.isEmpty() && email.isEmpty() && expirationAbsTime.isNull() && language.isEmpty() &&
      cellPhoneNumber.isEmpty() && samlPrototypeValues.size() == 0)
    {
      return;
    }

    xmlWriter.writeStartElement("saml", "AttributeStatement", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");

    if (!fullName.isEmpty())
    {
      writeAttribute(xmlWriter, BSAMLUserPropertyType.fullName.getTag(),
                     Collections.singleton(fullName));
    }

    if (!email.isEmpty())
    {
      writeAttribute(xmlWriter, BSAMLUserPropertyType.email.getTag(),
                     Collections.singleton(email));
    }

    if (!expirationAbsTime.isNull())
    {
      try
      {
        // The user's time zone is used only to build the ZonedDateTime. ISO_INSTANT renders it in
        // UTC, so epoch millis 0 becomes "1970-01-01T00:00:00Z" whatever the zone.
        ZonedDateTime expirationDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(expirationAbsTime.getMillis()),
                                                               ZoneId.of(expirationAbsTime.getTimeZone().getId()));
        String expiration = expirationDate.format(DateTimeFormatter.ISO_INSTANT);
        writeAttribute(xmlWriter, BSAMLUserPropertyType.expiration.getTag(),
                       Collections.singleton(expiration));
      }
      catch (Exception e)
      {
        // Any failure in this block is wrapped, including a time zone ID that ZoneId.of does not
        // recognise.
        throw new SAMLException("Could not generate 'expiration' attribute for SAML Response", e);
      }
    }

    if (!language.isEmpty())
    {
      writeAttribute(xmlWriter, BSAMLUserPropertyType.language.getTag(),
                     Collections.singleton(language));
    }

    if (!cellPhoneNumber.isEmpty())
    {
      writeAttribute(xmlWriter, BSAMLUserPropertyType.cellPhoneNumber.getTag(),
                     Collections.singleton(cellPhoneNumber));
    }

    // Prototypes form one multi-valued attribute. HashSet iteration order is unspecified, so the
    // order of the values can vary between runs.
    if (samlPrototypeValues.size() > 0)
    {
      writeAttribute(xmlWriter, BSAMLUserPropertyType.prototypeName.getTag(),
                     samlPrototypeValues);
    }

    xmlWriter.writeEndElement();
  }

  /**
   * Writes one Attribute with the given Name and one AttributeValue per set element. An empty set
   * would produce an Attribute with no values, but callers pass only non-empty sets.
   */
  private static void writeAttribute(XMLStreamWriter xmlWriter, String attributeName, Set<String> attributeValues)
    throws XMLStreamException
  {
    xmlWriter.writeStartElement("saml", "Attribute", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
    xmlWriter.writeAttribute("Name", attributeName);

    for (String attributeValue : attributeValues)
    {
      xmlWriter.writeStartElement("saml", "AttributeValue", "urn:oasis:names:tc:SAML:2.0:assertion");
      xmlWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");

      xmlWriter.writeCharacters(attributeValue);
      xmlWriter.writeEndElement();
    }

    xmlWriter.writeEndElement();
  }

  private String getIssueInstant()
  {
    // ISO_INSTANT converts the local zoned time to UTC with a trailing Z.
    return issueInstant.format(DateTimeFormatter.ISO_INSTANT);
  }

  private String getDestination()
  {
    return authnRequest.getAssertionConsumerServiceURL();
  }

  private String getInResponseTo()
  {
    return "_" + authnRequest.getId();
  }

  private static String getIssuer(BSAMLIdPService idpService)
  {
    return idpService.getEntityId();
  }

  private String getUsername()
  {
    return authenticatedUser.getUsername();
  }

  /**
   * Starts one minute before the issue instant and moves back by the configured skew when enabled.
   * With a 2-minute skew, an issue time of 12:00:00Z gives 11:57:00Z.
   */
  private String getNotBefore(BSAMLIdPService idpService)
  {
    ZonedDateTime notBefore = issueInstant.minus(minimumNotBefore);

    if (idpService.getApplyTimeSkewToResponse())
    {
      notBefore = notBefore.minus(idpService.getTimeSkew().toDuration());
    }

    return notBefore.format(DateTimeFormatter.ISO_INSTANT);
  }

  /**
   * Runs five minutes past the issue instant, plus the skew when enabled. With a 2-minute skew,
   * 12:00:00Z gives 12:07:00Z.
   */
  private String getNotOnOrAfter(BSAMLIdPService idpService)
  {
    ZonedDateTime notOnOrAfter = issueInstant.plus(minimumNotOnOrAfter);

    if (idpService.getApplyTimeSkewToResponse())
    {
      notOnOrAfter = notOnOrAfter.plus(idpService.getTimeSkew().toDuration());
    }

    return notOnOrAfter.format(DateTimeFormatter.ISO_INSTANT);
  }

  private String getAudience()
  {
    return authnRequest.getIssuerURL();
  }

  /**
   * Searches every descendant by namespace and local name, not just direct children. Anything
   * other than exactly one match throws.
   */
  private static Element getElement(Element rootElement, String namespace, String elementName) throws SAMLException
  {
    NodeList nodeList = rootElement.getElementsByTagNameNS(namespace, elementName);

    if (nodeList.getLength() != 1)
    {
      throw new SAMLException("Invalid number of " + elementName + " elements. Expected 1.");
    }
    Node node = nodeList.item(0);

    // Since element name/namespace were filtered, this should never be an issue
    return (Element) node;
  }

  private static String getSigningCertificateAlias()
  {
    // The service is looked up again on each call, and signXml can call this up to three times.
    Optional<BIService> idpService = Sys.findService(BSAMLIdPService.TYPE);

    if (!idpService.isPresent())
    {
      throw new BajaRuntimeException("SAML IdP Service could not be found when requesting Signing Certificate Alias for IdP Response.");
    }

    return ((BSAMLIdPService) idpService.get()).getIdpSigningCert();
  }

  /**
   * Runs before encryption, while the Assertion and Subject are still plain DOM elements. The
   * signature goes inside the Assertion just before Subject, which puts it right after the Issuer.
   */
  private static void signAssertion(Document response) throws SAMLException
  {
    Element rootElement = response.getDocumentElement();
    Element assertionElement = getElement(rootElement, "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
    Element subjectElement = getElement(rootElement, "urn:oasis:names:tc:SAML:2.0:assertion", "Subject");

    signXml(assertionElement, subjectElement);
  }

  private static void signResponse(Document response) throws SAMLException
  {
    // Both dumps are logged only at FINEST and show the document before and after the outer
    // signature.
    SAMLUtils.log(Level.FINEST, "Unsigned generated response:\n" + Utils.getStringFromDocument(response));

    Element rootElement = response.getDocumentElement();
    Element statusElement = getElement(rootElement, "urn:oasis:names:tc:SAML:2.0:protocol", "Status");

    // The root Response is signed, with its signature inserted before Status.
    signXml(response.getDocumentElement(), statusElement);

    SAMLUtils.log(Level.FINEST, "Signed XML document:\n" + Utils.getStringFromDocument(response));
  }

  /**
   * Creates an enveloped XML signature over the element named by its ID attribute. It uses
   * exclusive canonicalization, a SHA-256 digest and RSA-SHA256, with the certificate and key
   * taken from the core keystore under the IdP's configured alias. The signature element is
   * inserted into elementToSign just before nextSibling.
   */
  private static void signXml(Element elementToSign, Element nextSibling) throws SAMLException
  {
    try
    {
      XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");

      // Registering ID as a DOM ID attribute lets the signature code resolve the "#..." reference.
      // Without it, the same-document reference cannot be dereferenced.
      elementToSign.setIdAttribute("ID", true);
      String elementUri = '#' + elementToSign.getAttributes().getNamedItem("ID").getNodeValue();

      // The enveloped transform excludes the signature element itself from the digest, since
      // that element is inserted inside the element being signed.
      Reference elementReference = signatureFactory.newReference(elementUri,
                                                                 signatureFactory.newDigestMethod(DigestMethod.SHA256, null),
                                                                 Arrays.asList(signatureFactory.newTransform(CanonicalizationMethod.ENVELOPED,
                                                                                                             (TransformParameterSpec) null),
                                                                               signatureFactory.newTransform(CanonicalizationMethod.EXCLUSIVE,
                                                                                                             (TransformParameterSpec) null)),
                                                                 null, null);
      SignedInfo signedInfo = signatureFactory.newSignedInfo(signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                                                                                                        (C14NMethodParameterSpec) null),
                                                             signatureFactory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                                                             Collections.singletonList(elementReference));
      CoreCryptoManager coreCryptoManager = CoreCryptoManager.get();
      ICoreKeyStore keyStore = coreCryptoManager.getKeyStore();
      X509Certificate signingCertificate;
      Key key;

      try
      {
        signingCertificate = keyStore.getCertificate(getSigningCertificateAlias());
        // The key is fetched with a null password.
        key = keyStore.getKey(getSigningCertificateAlias(), null);
      }
      catch (Exception e)
      {
        throw new SAMLIdPConfigurationException("Could not find configured signing cert <" + getSigningCertificateAlias() + '>', e);
      }

      // The keystore may return null instead of throwing. Both cases are reported as the same
      // configuration error.
      if (signingCertificate == null || key == null)
      {
        throw new SAMLIdPConfigurationException("Could not find configured signing cert <" + getSigningCertificateAlias() + '>');
      }

      KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
      List<Object> x509Content = new ArrayList<>();

      // KeyInfo carries both the subject name and the certificate itself, so a receiver can see
      // which certificate verifies the signature.
      x509Content.add(signingCertificate.getSubjectX500Principal().getName());
      x509Content.add(signingCertificate);

      X509Data x509Data = keyInfoFactory.newX509Data(x509Content);
      KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));

      // The context sets the parent element and the insertion point of the generated Signature
      // element.
      DOMSignContext documentSignContext = new DOMSignContext(key, elementToSign, nextSibling);
      XMLSignature signature = signatureFactory.newXMLSignature(signedInfo, keyInfo);

      signature.sign(documentSignContext);
    }
    catch (SAMLException e)
    {
      // SAMLException and its configuration subclass are rethrown as they are, so they are not
      // wrapped a second time by the generic handler below.
      throw e;
    }
    catch (Exception e)
    {
      throw new SAMLException(e.getMessage(), e);
    }
  }

  private final AuthnRequest authnRequest;
  private final BUser authenticatedUser;
  private final UUID responseId;
  private final UUID assertionId;
  private final ZonedDateTime issueInstant;
  private final X509Certificate encryptingCertificate;
  private final boolean encryptionConfigured;
  /**
   * The name selects the slot read from the user's mixin, and its prototypes decide which listed
   * names are emitted.
   */
  BCircleOfTrust circleOfTrust;

  /**
   * Base validity window around the issue instant, before any configured skew is added.
   */
  private static final Duration minimumNotBefore = Duration.ofMinutes(1);
  private static final Duration minimumNotOnOrAfter = Duration.ofMinutes(5);

}
