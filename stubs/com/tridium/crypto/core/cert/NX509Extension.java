// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): a certificate extension with
// its value parsed into a tree of ASN.1 primitives.
package com.tridium.crypto.core.cert;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.Extension;

public class NX509Extension
{
  public NX509Extension(Extension ext)
  {
    this.ext = ext;
  }

  public static NX509Extension[] make(org.bouncycastle.asn1.x509.Extensions exts)
  {
    if (exts == null) return new NX509Extension[0];
    ASN1ObjectIdentifier[] oids = exts.getExtensionOIDs();
    NX509Extension[] r = new NX509Extension[oids.length];
    for (int i = 0; i < oids.length; i++) r[i] = new NX509Extension(exts.getExtension(oids[i]));
    return r;
  }

  public Extension getExtension() { return ext; }
  public ASN1ObjectIdentifier getOid() { return ext.getExtnId(); }
  public boolean isCritical() { return ext.isCritical(); }

  /** The extension's name where known, else its object identifier. */
  public String getIdentifier()
  {
    String name = NAMES.get(ext.getExtnId().getId());
    return name != null ? name + " (" + ext.getExtnId().getId() + ")" : ext.getExtnId().getId();
  }

  /** The extension's value dumped line by line. */
  public String[] getExtensionText()
  {
    return ASN1Dump.dumpAsString(ext.getParsedValue(), true).split("\n");
  }

  public NASN1Primitive getObject() { return new NASN1Primitive(ext.getParsedValue()); }

  /** One node of an extension value: its ASN.1 class, its value as text, its children. */
  public static class NASN1Primitive
  {
    NASN1Primitive(ASN1Encodable obj) { this.obj = obj.toASN1Primitive(); }

    public Class<?> getType() { return typeOf(obj); }

    public String getValue()
    {
      if (obj instanceof ASN1String) return ((ASN1String)obj).getString();
      if (obj instanceof ASN1ObjectIdentifier)
      {
        String name = NAMES.get(((ASN1ObjectIdentifier)obj).getId());
        return name != null ? name : ((ASN1ObjectIdentifier)obj).getId();
      }
      return obj.toString();
    }

    public NASN1Primitive[] getChildren()
    {
      List<NASN1Primitive> list = new ArrayList<>();
      if (obj instanceof ASN1Sequence) for (ASN1Encodable e : (ASN1Sequence)obj) list.add(new NASN1Primitive(e));
      else if (obj instanceof ASN1Set) for (ASN1Encodable e : (ASN1Set)obj) list.add(new NASN1Primitive(e));
      else if (obj instanceof ASN1TaggedObject) list.add(new NASN1Primitive(((ASN1TaggedObject)obj).getBaseObject()));
      return list.toArray(new NASN1Primitive[0]);
    }

    private static Class<?> typeOf(ASN1Primitive p)
    {
      if (p instanceof ASN1ObjectIdentifier) return ASN1ObjectIdentifier.class;
      if (p instanceof ASN1Sequence) return ASN1Sequence.class;
      if (p instanceof ASN1Set) return ASN1Set.class;
      if (p instanceof ASN1TaggedObject) return ASN1TaggedObject.class;
      return p.getClass();
    }

    private final ASN1Primitive obj;
  }

  /** The object identifier under which this stand-in names a host id in a certificate (an own choice). */
  public static final String HOST_ID_OID = "1.3.6.1.4.1.28271.1.1";

  static final java.util.Map<String, String> NAMES = new java.util.HashMap<>();
  static
  {
    NAMES.put("2.5.29.14", "SubjectKeyIdentifier");
    NAMES.put("2.5.29.15", "KeyUsage");
    NAMES.put("2.5.29.17", "SubjectAlternativeName");
    NAMES.put("2.5.29.18", "IssuerAlternativeName");
    NAMES.put("2.5.29.19", "BasicConstraints");
    NAMES.put("2.5.29.35", "AuthorityKeyIdentifier");
    NAMES.put("2.5.29.37", "ExtendedKeyUsage");
    NAMES.put(HOST_ID_OID, "tridiumHostId");
  }

  private final Extension ext;
}
