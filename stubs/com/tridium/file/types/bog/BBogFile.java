// Stand-in for the framework's bog files (com.tridium.file.types.bog): a file holding a component
// tree. The stand-in reads its own plain XML form: nested <p n="name" t="module:Type" v="value"/>
// elements under a root element; t makes a new value of that type (left out for a frozen property,
// which keeps its value and takes v or the nested elements), v is a simple's string form.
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
  /** Read the file's component tree. */
  public void open() throws Exception
  {
    BComponent root = new BComponent();
    try (InputStream in = getInputStream())
    {
      Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      decodeChildren(doc, root);
    }
    space = new BBogSpace(root);
  }

  /** The top components of the file, as a mark. */
  public javax.baja.space.Mark readComponents() throws Exception
  {
    if (space == null) open();
    BComponent[] kids = space.getRootComponent().getChildComponents();
    return new javax.baja.space.Mark(kids);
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
}
