// Stand-in for the framework's XML element (javax.baja.xml): an element with its attributes and
// child elements, read through the JDK's XML parser.
package javax.baja.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XElem
  extends XContent
{
  XElem(Element e) { this.e = e; }

  /** A new element of the name, in a document of its own. */
  public XElem(String name) { this(make(name).e); }

  /** A new element in the namespace. */
  public XElem(XNs ns, String name)
  {
    this(make(ns == null || ns.prefix() == null || ns.prefix().isEmpty() ? name : ns.prefix() + ':' + name).e);
    if (ns != null) e.setUserData("xns", ns, null);
  }

  /** A new element in the namespace of the prefix and uri, which it declares. */
  public XElem(String prefix, String uri, String name)
  {
    this(new XNs(prefix, uri), name);
    defineNs(prefix, uri);
  }

  /** The element's namespace: as made, else found from the xmlns attributes of it and its parents. */
  public XNs ns()
  {
    Object ns = e.getUserData("xns");
    if (ns != null) return (XNs)ns;
    String tag = e.getTagName();
    int i = tag.indexOf(':');
    String prefix = i < 0 ? "" : tag.substring(0, i);
    String attr = i < 0 ? "xmlns" : "xmlns:" + prefix;
    for (Node n = e; n instanceof Element; n = n.getParentNode())
      if (((Element)n).hasAttribute(attr)) return new XNs(prefix, ((Element)n).getAttribute(attr));
    return null;
  }

  /** The name with its prefix. */
  public String qname() { return e.getTagName(); }

  /** The element holding this one, null for the root. */
  public XElem parent()
  {
    org.w3c.dom.Node p = e.getParentNode();
    return p instanceof Element ? new XElem((Element)p) : null;
  }

  /** The text of the element. */
  public String string() { return e.getTextContent(); }

  /** Add an element or text at the end of the content. */
  public XElem addContent(XContent c)
  {
    if (c instanceof XText) return addText(((XText)c).text);
    e.appendChild(e.getOwnerDocument().adoptNode(((XElem)c).e));
    return this;
  }

  public XElem addText(String text) { e.appendChild(e.getOwnerDocument().createTextNode(text)); return this; }

  public XElem defineNs(XNs ns) { return defineNs(ns.prefix(), ns.uri()); }

  public XElem defineDefaultNs(String uri) { e.setAttribute("xmlns", uri); return this; }

  /** The same as copy(). */
  public XElem deepcopy() { return copy(); }

  /** A deep copy, in a document of its own. */
  public XElem copy()
  {
    try
    {
      org.w3c.dom.Document d = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      XElem c = new XElem((Element)d.importNode(e, true));
      if (e.getUserData("xns") != null) c.e.setUserData("xns", e.getUserData("xns"), null);
      return c;
    }
    catch (javax.xml.parsers.ParserConfigurationException x) { throw new IllegalStateException(x); }
  }


  /** The element's name. */
  public String name() { String t = e.getTagName(); return t.substring(t.indexOf(':') + 1); }

  /** All child elements. */
  public XElem[] elems()
  {
    List<XElem> list = new ArrayList<>();
    NodeList kids = e.getChildNodes();
    for (int i = 0; i < kids.getLength(); i++)
      if (kids.item(i) instanceof Element) list.add(new XElem((Element)kids.item(i)));
    return list.toArray(new XElem[0]);
  }

  /** The i-th child element. */
  public XElem elem(int i) { return elems()[i]; }

  /** The count of the content (child elements; text is not kept as content). */
  public int contentSize() { return elems().length; }

  /** The i-th content item. */
  public XContent content(int i) { return elem(i); }

  /** Declares a namespace prefix on this element. */
  public XElem defineNs(String prefix, String uri) { e.setAttribute("xmlns:" + prefix, uri); return this; }

  /** Writes the element and its content as XML text. */
  public void write(XWriter out)
  {
    try
    {
      javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
      java.io.StringWriter sw = new java.io.StringWriter();
      t.transform(new javax.xml.transform.dom.DOMSource(e), new javax.xml.transform.stream.StreamResult(sw));
      out.w(sw);
    }
    catch (javax.xml.transform.TransformerException x) { throw new IllegalStateException(x); }
  }

  /** Prints the element to standard output. */
  /** Writes the element as an XML document to the file. */
  public void write(java.io.File file) throws java.io.IOException { try (XWriter w = new XWriter(file)) { w.prolog(); write(w); w.w("\n"); } }

  public void dump() { XWriter w = new XWriter(System.out); write(w); w.w("\n").flush(); }

  /** A new element of the name, in a document of its own. */
  public static XElem make(String name)
  {
    try { return new XElem(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(name)); }
    catch (javax.xml.parsers.ParserConfigurationException x) { throw new IllegalStateException(x); }
  }

  /** Sets the attribute. */
  public XElem addAttr(String name, String value) { e.setAttribute(name, value); return this; }

  /** The child elements with the given name. */
  public XElem[] elems(String name)
  {
    List<XElem> list = new ArrayList<>();
    NodeList kids = e.getChildNodes();
    for (int i = 0; i < kids.getLength(); i++)
    {
      Node n = kids.item(i);
      if (n instanceof Element && ((Element)n).getTagName().equals(name)) list.add(new XElem((Element)n));
    }
    return list.toArray(new XElem[0]);
  }

  /** The first child element with the name, or null. */
  public XElem elem(String name) { XElem[] e = elems(name); return e.length == 0 ? null : e[0]; }

  /** The attribute's value; a missing attribute is an error. */
  public String get(String name)
  {
    if (!e.hasAttribute(name)) throw new XException("missing attribute " + name, this);
    return e.getAttribute(name);
  }

  /** The attribute's value, or def when it is missing. */
  public String get(String name, String def)
  {
    return e.hasAttribute(name) ? e.getAttribute(name) : def;
  }

  /** The attribute as an int (decimal, or hex after 0x), or def when missing. */
  public int geti(String name, int def)
  {
    String s = get(name, null);
    if (s == null) return def;
    s = s.trim();
    return s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
  }

  /** The attribute as a boolean, or def when missing. */
  public boolean getb(String name, boolean def)
  {
    String s = get(name, null);
    return s == null ? def : Boolean.parseBoolean(s.trim());
  }

  /** An element with no name yet (see setName), in a document of its own. */
  public XElem() { this("elem"); }

  /** Set the attribute, replacing any value it had. */
  public XElem setAttr(String name, String value) { e.setAttribute(name, value); return this; }

  public XElem removeAttr(String name) { e.removeAttribute(name); return this; }

  /** Rename the element. */
  public XElem setName(String name) { e = (Element)e.getOwnerDocument().renameNode(e, null, name); return this; }

  /** Put the element in the place of the i-th child element. */
  public XElem replaceContent(int i, XContent c)
  {
    Element old = elem(i).e, neu = ((XElem)c).e;
    if (old == neu) return this;
    if (neu.getOwnerDocument() != e.getOwnerDocument()) neu = (Element)e.getOwnerDocument().importNode(neu, true);
    e.replaceChild(neu, old);
    return this;
  }

  /** The value of the i-th attribute. */
  public String attrValue(int i) { return e.getAttributes().item(i).getNodeValue(); }

  /** The line of the element in its document; the stand-in's parser keeps no lines (0). */
  public int line() { return 0; }

  /** Take the child out of this element. */
  public XElem removeContent(XContent c) { e.removeChild(((XElem)c).e); return this; }
  /** Take the i-th child element out of this element. */
  public XElem removeContent(int i) { return removeContent(elem(i)); }
  /** Remove every child of the element. */
  public XElem clearContent() { while (e.getFirstChild() != null) e.removeChild(e.getFirstChild()); return this; }

  /** The attribute as an int; a missing attribute is an error. */
  public int geti(String name) { return Integer.parseInt(get(name).trim()); }

  /** The attribute as a long, or def when missing. */
  public long getl(String name) { return Long.parseLong(get(name).trim()); }

  /** The index of the attribute, -1 when the element has none of that name. */
  public int attrIndex(String name)
  {
    org.w3c.dom.NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) if (attrs.item(i).getNodeName().equals(name)) return i;
    return -1;
  }

  public long getl(String name, long def)
  {
    String s = get(name, null);
    return s == null ? def : Long.parseLong(s.trim());
  }

  private Element e;
}
