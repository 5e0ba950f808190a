// The stand-in SAML identity provider: an outside sign-in server that a station's SAML scheme sends its
// users to. It listens on localhost only, at /idp/login (HTTP redirect binding): it checks the
// AuthnRequest's signature with the service provider's certificate, signs in its one configured user
// (no login page: the user and the attributes it asserts are set when it is made), and answers with
// an HTML form that posts a SAML Response, its assertion signed with the identity provider's key, to
// the request's assertion consumer service.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Inflater;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SamlIdentityProvider
{
  private static final String P = "urn:oasis:names:tc:SAML:2.0:protocol", A = "urn:oasis:names:tc:SAML:2.0:assertion";

  /**
   * @param entityId the identity provider's issuer name
   * @param key, cert its signing key and certificate
   * @param spCert the service provider's certificate its requests are signed with
   * @param user the user it signs in, and the attributes it asserts for that user
   */
  public SamlIdentityProvider(String entityId, PrivateKey key, X509Certificate cert, X509Certificate spCert,
                              String user, Map<String, List<String>> attributes)
  {
    this.entityId = entityId;
    this.key = key;
    this.cert = cert;
    this.spCert = spCert;
    this.user = user;
    this.attributes = attributes;
  }

  public SamlIdentityProvider start() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/idp/login", this::login);
    server.start();
    return this;
  }

  public int getPort() { return server.getAddress().getPort(); }
  public void stop() { server.stop(0); }

  private void login(HttpExchange x) throws IOException
  {
    try
    {
      String raw = x.getRequestURI().getRawQuery();
      Map<String, String> q = new LinkedHashMap<>();
      for (String p : raw.split("&")) q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
      // the signature covers the query's SAMLRequest and SigAlg parameters as they were sent
      String signed = "SAMLRequest=" + q.get("SAMLRequest") + "&SigAlg=" + q.get("SigAlg");
      Signature sig = Signature.getInstance("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(URLDecoder.decode(q.get("SigAlg"), "UTF-8"))
        ? "SHA1withRSA" : "SHA256withRSA");
      sig.initVerify(spCert.getPublicKey());
      sig.update(signed.getBytes(StandardCharsets.UTF_8));
      if (!sig.verify(Base64.getDecoder().decode(URLDecoder.decode(q.get("Signature"), "UTF-8"))))
      {
        send(x, 403, "text/plain", "AuthnRequest signature is not valid");
        return;
      }
      Element request = parse(inflate(Base64.getMimeDecoder().decode(URLDecoder.decode(q.get("SAMLRequest"), "UTF-8")))).getDocumentElement();
      String acs = request.getAttribute("AssertionConsumerServiceURL");
      String issuer = request.getElementsByTagNameNS(A, "Issuer").item(0).getTextContent().trim();
      // A RelayState query parameter is left out of the verified string and is not posted back
      // with the response, whereas the HTTP-Redirect binding signs it when present and the
      // identity provider returns it to the service provider.
      String response = Base64.getEncoder().encodeToString(response(request.getAttribute("ID"), acs, issuer).getBytes(StandardCharsets.UTF_8));
      send(x, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + acs +
        "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + response + "\"/></form></body></html>");
    }
    catch (Exception e)
    {
      send(x, 400, "text/plain", String.valueOf(e));
    }
  }

  /** The signed SAML Response to the request. */
  public String response(String inResponseTo, String acs, String audience) throws Exception
  {
    Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    d.setXmlStandalone(true);
    Element r = el(d, d, P, "samlp:Response");
    // the declarations stand in the document, so that the signed form is the one the receiver reads
    r.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", P);
    r.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", A);
    r.setAttribute("ID", "_" + UUID.randomUUID());
    r.setAttribute("Version", "2.0");
    r.setAttribute("IssueInstant", now.toString());
    r.setAttribute("Destination", acs);
    r.setAttribute("InResponseTo", inResponseTo);
    el(d, r, A, "saml:Issuer").setTextContent(entityId);
    el(d, el(d, r, P, "samlp:Status"), P, "samlp:StatusCode").setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");
    Element a = el(d, r, A, "saml:Assertion");
    a.setAttribute("ID", "_" + UUID.randomUUID());
    a.setAttribute("Version", "2.0");
    a.setAttribute("IssueInstant", now.toString());
    el(d, a, A, "saml:Issuer").setTextContent(entityId);
    // The assertion built here carries no SubjectConfirmation and no AuthnStatement, while the
    // SAML Web Browser SSO profile has the identity provider's assertion include a bearer
    // SubjectConfirmation and an AuthnStatement.
    Element subject = el(d, a, A, "saml:Subject");
    el(d, subject, A, "saml:NameID").setTextContent(user);
    Element conditions = el(d, a, A, "saml:Conditions");
    conditions.setAttribute("NotBefore", now.minusSeconds(60).toString());
    conditions.setAttribute("NotOnOrAfter", now.plusSeconds(300).toString());
    el(d, el(d, conditions, A, "saml:AudienceRestriction"), A, "saml:Audience").setTextContent(audience);
    Element statement = el(d, a, A, "saml:AttributeStatement");
    for (Map.Entry<String, List<String>> e : attributes.entrySet())
    {
      Element attr = el(d, statement, A, "saml:Attribute");
      attr.setAttribute("Name", e.getKey());
      for (String v : e.getValue()) el(d, attr, A, "saml:AttributeValue").setTextContent(v);
    }
    a.setIdAttribute("ID", true);
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    KeyInfoFactory kf = f.getKeyInfoFactory();
    f.newXMLSignature(
      f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec)null),
        f.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
        List.of(f.newReference("#" + a.getAttribute("ID"), f.newDigestMethod(DigestMethod.SHA256, null),
          List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null),
                  f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec)null)), null, null))),
      kf.newKeyInfo(List.of(kf.newX509Data(List.of(cert)))))
      .sign(new DOMSignContext(key, a, subject));
    StringWriter out = new StringWriter();
    javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.transform(new DOMSource(d), new StreamResult(out));
    return out.toString();
  }

  private static Element el(Document d, org.w3c.dom.Node parent, String ns, String name)
  {
    Element e = d.createElementNS(ns, name);
    parent.appendChild(e);
    return e;
  }

  private static Document parse(String xml) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  private static String inflate(byte[] data) throws Exception
  {
    Inflater inf = new Inflater(true);
    inf.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    while (!inf.finished() && !inf.needsInput()) out.write(buf, 0, inf.inflate(buf));
    inf.end();
    return out.toString(StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange x, int code, String type, String body) throws IOException
  {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }

  private final String entityId, user;
  private final PrivateKey key;
  private final X509Certificate cert, spCert;
  private final Map<String, List<String>> attributes;
  private HttpServer server;
}
