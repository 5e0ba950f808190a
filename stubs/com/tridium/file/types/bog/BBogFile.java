// Stand-in for the framework's bog files (com.tridium.file.types.bog): a file holding a component
// tree. The stand-in reads its own plain XML form: nested <p n="name" t="module:Type" v="value"/>
// elements under a root element; t makes a new value of that type (left out for a frozen property,
// which keeps its value and takes v or the nested elements), v is a simple's string form. A document
// whose one element is named "root" (a value document, as ValueDocEncoder writes one) has that
// component as the root of its space, as a station's config.bog has its station.
package com.tridium.file.types.bog;

import java.io.InputStream;

import javax.baja.file.BAbstractFile;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BBogFile extends BAbstractFile
{
  public BBogFile() {}

  /** The bog file of the store. */
  public BBogFile(javax.baja.file.BIFileStore store) { super(store); }

  /** Read the file's component tree, unless it is open; its space (a file that cannot be read throws BajaRuntimeException). */
  public javax.baja.space.BSpace open()
  {
    if (space != null) return space;
    try { space = (BBogSpace)doOpen(); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e); }
    return space;
  }

  /** The space of the file's component tree, read. */
  protected javax.baja.space.BSpace doOpen() throws Exception
  {
    BComponent root = new BComponent();
    try (InputStream in = getInputStream())
    {
      Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      decodeChildren(doc, root);
    }
    BComponent[] top = root.getChildComponents();
    if (top.length == 1 && root.getPropertiesArray().length == 1 && top[0].getName().equals("root"))
    {
      root = top[0];
      root.getParent().remove(root);
    }
    return new BBogSpace(root);
  }

  /** A decoder of the file's value document. */
  protected javax.baja.io.ValueDocDecoder getDecoder() throws java.io.IOException { return new javax.baja.io.ValueDocDecoder(this); }

  /**
   * Take the document's header (its version and password encoding) into the space. The stand-in's
   * spaces keep none of it: the file answers for it (getBogVersion, getPBEEncodingInfo).
   */
  protected void processHeaderInformation(javax.baja.io.ValueDocDecoder decoder, BBogSpace space) {}

  /** The top components of the file, as a mark. */
  public javax.baja.space.Mark readComponents() throws Exception
  {
    if (space == null) open();
    BComponent[] kids = space.getRootComponent().getChildComponents();
    return new javax.baja.space.Mark(kids);
  }

  /** Write the open space's root back into the file (as a value document). */
  public void save() throws Exception
  {
    if (space == null) open();
    try (javax.baja.io.ValueDocEncoder e = new javax.baja.io.ValueDocEncoder(getOutputStream())) { e.encodeDocument(space.getRootComponent()); }
  }

  public boolean isOpen() { return space != null; }
  public void close() { space = null; }
  public BBogSpace getBogSpace() { return space; }

  private static void decodeChildren(Element e, BComplex parent) throws Exception
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && ((Element)n).getTagName().equals("p")) decode((Element)n, parent);
  }

  private static void decode(Element e, BComplex parent) throws Exception
  {
    String name = e.getAttribute("n");
    String type = e.getAttribute("t");
    String text = e.hasAttribute("v") ? e.getAttribute("v") : null;
    Property frozen = parent.getProperty(name);
    BValue value = type.isEmpty() && frozen != null ? parent.get(frozen) : (BValue)Sys.getType(type).getInstance();
    if (value instanceof BSimple && text != null) value = (BValue)((BSimple)value).decodeFromString(text);
    if (value instanceof BComplex) decodeChildren(e, (BComplex)value);
    if (frozen != null) { if (parent.get(frozen) != value) parent.set(frozen, value, Context.decoding); }
    else parent.add(name, value, 0, null, Context.decoding);
  }

  public static final Type TYPE = Sys.loadType(BBogFile.class);
  public Type getType() { return TYPE; }

  private BBogSpace space;

  /** The version of the bog document (the version attribute of its root, "1.0" without one). */
  public javax.baja.util.Version getBogVersion() throws Exception
  {
    Element root = rootElement();
    String v = root == null ? "" : root.getAttribute("version");
    return new javax.baja.util.Version(v.isEmpty() ? "1.0" : v);
  }

  /** Whether the document's passwords are encoded with the station's key ring. */
  public boolean usesKeyRingEncryption() throws Exception { Element r = rootElement(); return r != null && r.hasAttribute("keyRing"); }

  /** Whether the document's passwords are encoded with a pass phrase (it has reversible encoding info). */
  public boolean usesReversibleEncryptionPassPhrase() throws Exception { Element r = rootElement(); return r != null && r.hasAttribute("reversibleEncodingValidator"); }

  /** The pass phrase encoding info of the document, or null. */
  public com.tridium.nre.security.PBEEncodingInfo getPBEEncodingInfo() throws Exception
  {
    Element r = rootElement();
    if (r == null || !r.hasAttribute("reversibleEncodingValidator")) return null;
    return new com.tridium.nre.security.PBEEncodingInfo(r.getAttribute("reversibleEncodingValidator"),
      r.getAttribute("reversibleEncodingSalt"), Integer.parseInt(r.getAttribute("reversibleEncodingIterationCount")));
  }

  private Element rootElement() throws Exception
  {
    try (InputStream in = getInputStream())
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }
  }
}
