// Stand-in for the XML helpers of an older SAML toolkit (com.onelogin.saml; Maven Central serves only
// its later com.onelogin.saml2 packages): read XML text into a namespace-aware document, write a
// document as text, copy a document, and query one by XPath with the SAML prefixes (samlp, saml, ds,
// xenc) bound. Done with the JDK's XML parser, transformer and XPath.
package com.onelogin.saml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class Utils
{
  private Utils() {}

  private static final Map<String, String> PREFIXES = Map.of(
    "samlp", "urn:oasis:names:tc:SAML:2.0:protocol",
    "saml", "urn:oasis:names:tc:SAML:2.0:assertion",
    "ds", "http://www.w3.org/2000/09/xmldsig#",
    "xenc", "http://www.w3.org/2001/04/xmlenc#");

  /** The document of the XML text, or null when it is no well-formed XML (a DTD is refused). */
  public static Document loadXML(String xml)
  {
    try
    {
      return builderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** The document as XML text (no XML declaration). */
  public static String getStringFromDocument(Document doc)
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(doc), new StreamResult(out));
      return out.toString();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("cannot write the XML document", e);
    }
  }

  /** A deep copy of the document. */
  public static Document copyDocument(Document doc)
    throws ParserConfigurationException
  {
    Document copy = builderFactory().newDocumentBuilder().newDocument();
    Node root = copy.importNode(doc.getDocumentElement(), true);
    copy.appendChild(root);
    return copy;
  }

  /** The nodes of the document that the XPath expression selects. */
  public static NodeList query(Document doc, String xpath)
    throws XPathExpressionException
  {
    XPath x = XPathFactory.newInstance().newXPath();
    x.setNamespaceContext(new NamespaceContext()
    {
      public String getNamespaceURI(String prefix) { return PREFIXES.getOrDefault(prefix, XMLConstants.NULL_NS_URI); }
      public String getPrefix(String uri) { return null; }
      public Iterator<String> getPrefixes(String uri) { return null; }
    });
    return (NodeList)x.evaluate(xpath, doc, XPathConstants.NODESET);
  }

  private static DocumentBuilderFactory builderFactory()
    throws ParserConfigurationException
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return f;
  }
}
