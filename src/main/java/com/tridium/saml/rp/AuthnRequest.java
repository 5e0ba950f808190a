/*
 * Models a SAML 2.0 AuthnRequest that is created new through make or read back through
 * parseAuthnRequest. Both paths produce the same six immutable fields. getRequest writes them out
 * as XML with StAX, adding an Issuer and a NameIDPolicy, and parseAuthnRequest reads that shape
 * back. The ID is written as "_" plus the UUID and parsed back by removing the underscore, so a
 * written request round-trips to the same UUID. The class is Serializable so that it can be stored
 * between requests.
 */
package com.tridium.saml.rp;

import java.io.Serializable;
import java.io.StringWriter;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.tridium.saml.SAMLAuthnRequestException;
import com.tridium.saml.SAMLException;

/**
 * A SAML 2.0 AuthnRequest: made by the service provider (SAMLRPServlet) for the redirect to the
 * identity provider, and parsed by the identity provider (SAMLIdPAuthnRequestServlet), which keeps it
 * in the session until the login is processed. Its ID is "_" and a UUID.
 */
public final class AuthnRequest
  implements Serializable
{
  /**
   * These namespaces are package-visible so that Response can import them statically.
   */
  static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
  static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
  private static final String HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

  private AuthnRequest(UUID id, String issueInstant, String assertionConsumerServiceURL, String issuerURL,
                       String destination, String protocolBinding)
  {
    this.id = id;
    this.issueInstant = issueInstant;
    this.assertionConsumerServiceURL = assertionConsumerServiceURL;
    this.issuerURL = issuerURL;
    this.destination = destination;
    this.protocolBinding = protocolBinding;
  }

  /** A new request, issued now, asking for a response posted to the assertion consumer service. */
  public static AuthnRequest make(String assertionConsumerServiceURL, String issuerURL, String destination)
  {
    // The issue instant is the current time in UTC, formatted as ISO_INSTANT, so it always ends in
    // "Z". The binding is always HTTP-POST.
    return new AuthnRequest(UUID.randomUUID(),
      ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT),
      assertionConsumerServiceURL, issuerURL, destination, HTTP_POST);
  }

  /** The request of the XML text; SAMLAuthnRequestException when it is no AuthnRequest. */
  public static AuthnRequest parseAuthnRequest(String xml)
    throws SAMLException
  {
    // This reuses Response's parser, which rejects DTDs, so a parse failure surfaces as that
    // method's SAMLResponseException. The root is matched by namespace and local name, so any
    // prefix is accepted.
    Element root = Response.parse(xml).getDocumentElement();
    if (!PROTOCOL.equals(root.getNamespaceURI()) || !"AuthnRequest".equals(root.getLocalName()))
      throw new SAMLAuthnRequestException("Not an AuthnRequest: " + root.getTagName());
    String id = root.getAttribute("ID");
    // An absent ID attribute reads as "", which fails here.
    if (!id.startsWith("_"))
      throw new SAMLAuthnRequestException("Invalid AuthnRequest ID <" + id + ">");
    UUID uuid;
    try
    {
      // The UUID is parsed from the ID after the "_", which reverses what getRequest writes.
      uuid = UUID.fromString(id.substring(1));
    }
    catch (IllegalArgumentException e)
    {
      throw new SAMLAuthnRequestException("Invalid AuthnRequest ID <" + id + ">", e);
    }
    // This searches all descendants, so exactly one Issuer may appear anywhere in the request.
    NodeList issuers = root.getElementsByTagNameNS(ASSERTION, "Issuer");
    if (issuers.getLength() != 1)
      throw new SAMLAuthnRequestException("Expected one Issuer in the AuthnRequest");
    // Missing attributes become empty strings, and none of them, including ProtocolBinding, are
    // checked further.
    return new AuthnRequest(uuid, root.getAttribute("IssueInstant"),
      root.getAttribute("AssertionConsumerServiceURL"), issuers.item(0).getTextContent().trim(),
      root.getAttribute("Destination"), root.getAttribute("ProtocolBinding"));
  }

  /** The request as XML text. */
  public String getRequest()
    throws SAMLException
  {
    try
    {
      StringWriter out = new StringWriter();
      XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
      w.writeStartElement("samlp", "AuthnRequest", PROTOCOL);
      // The writer does not repair namespaces, so without these declarations the samlp and saml
      // prefixes would be left undeclared.
      w.writeNamespace("samlp", PROTOCOL);
      w.writeNamespace("saml", ASSERTION);
      // The underscore is needed because an XML ID must not start with a digit, and a UUID can.
      w.writeAttribute("ID", "_" + id);
      w.writeAttribute("Version", "2.0");
      w.writeAttribute("IssueInstant", issueInstant);
      w.writeAttribute("Destination", destination);
      w.writeAttribute("ProtocolBinding", protocolBinding);
      w.writeAttribute("AssertionConsumerServiceURL", assertionConsumerServiceURL);
      w.writeStartElement("saml", "Issuer", ASSERTION);
      w.writeCharacters(issuerURL);
      w.writeEndElement();
      // Attributes written after an empty element belong to it, so Format and AllowCreate go on
      // NameIDPolicy.
      w.writeEmptyElement("samlp", "NameIDPolicy", PROTOCOL);
      w.writeAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
      w.writeAttribute("AllowCreate", "true");
      // Because an empty element needs no end tag, this call closes AuthnRequest.
      w.writeEndElement();
      w.close();
      return out.toString();
    }
    catch (XMLStreamException e)
    {
      throw new SAMLException("Cannot write the AuthnRequest", e);
    }
  }

  /** The request's ID without its leading "_". */
  public UUID getId() { return id; }
  public String getIssueInstant() { return issueInstant; }
  public String getAssertionConsumerServiceURL() { return assertionConsumerServiceURL; }
  public String getIssuerURL() { return issuerURL; }
  public String getDestination() { return destination; }
  public String getProtocolBinding() { return protocolBinding; }

  public String toString()
  {
    return "AuthnRequest[ID=_" + id + ", IssueInstant=" + issueInstant + ", Issuer=" + issuerURL +
      ", Destination=" + destination + ", AssertionConsumerServiceURL=" + assertionConsumerServiceURL +
      ", ProtocolBinding=" + protocolBinding + ']';
  }

  private final UUID id;
  private final String issueInstant;
  private final String assertionConsumerServiceURL;
  private final String issuerURL;
  private final String destination;
  private final String protocolBinding;

  /**
   * A fixed serial version keeps instances readable after they have been serialized.
   */
  private static final long serialVersionUID = 1L;
}
