// Stand-in for the framework's XML parser (javax.baja.xml): parses a document with the JDK's XML
// parser (no external entities) and hands back its root element.
package javax.baja.xml;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

public class XParser
{
  public static XParser make(InputStream in) { return new XParser(in); }
  public static XParser make(java.io.File f) throws java.io.IOException { return new XParser(new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(f.toPath()))); }

  private XParser(InputStream in) { this.in = in; }

  /** Parses the document; the stream is closed either way. */
  public XElem parse(boolean close) throws Exception { return parse(); }

  public XElem parse() throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    try { return new XElem(f.newDocumentBuilder().parse(in).getDocumentElement()); }
    finally { in.close(); }
  }

  private final InputStream in;
}
