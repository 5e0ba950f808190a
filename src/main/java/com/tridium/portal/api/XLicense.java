/*
 * Holds the fields of a license request and converts them three ways: to a plain text form for
 * submitting by hand, to an XML element for the web service, and back from such an element. Six
 * fixed fields are public. Any other name/value pairs go into a private list through add, and get
 * checks them after the fixed names.
 */
package com.tridium.portal.api;

import java.util.ArrayList;
import java.util.Base64;

import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;

/**
 * XLicense models the representation of a license for submitting
 * to the Portal Web Service.
 */
public class XLicense
{
/////////////////////////////////////////////////////////////////
// Constants
/////////////////////////////////////////////////////////////////  

  /**
   * License status: not found.
   */
  public static final String NOT_FOUND = "Not Found";

  /**
   * License status: pending.
   */
  public static final String PENDING = "Pending";

  /**
   * License status: active.
   */
  public static final String ACTIVE = "Active";

  /**
   * License status: expired.
   */
  public static final String EXPIRED = "Expired";
  
  /**
   * License status: revoked.
   */
  public static final String REVOKED = "Revoked";  

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////  

  public XLicense()
  {
  }

  public void add(String name, String value)
  {
    // Pairs are appended without checking for an existing name, so duplicates are kept and get
    // returns the first match.
    dynamic.add(new String[] { name, value });
  }

  public String get(String name)
  {
    // name must not be null. The six fixed names are checked first, so a dynamic pair that reuses
    // one of those names is never returned.
    if (name.equals("hostId"))
      return hostId;
    if (name.equals("name"))
      return this.name;
    if (name.equals("company"))
      return company;
    if (name.equals("email"))
      return email;
    if (name.equals("po"))
      return po;
    if (name.equals("version"))
      return version;

    for (String[] attr : dynamic)
    {
      if (attr[0].equals(name))
        return attr[1];
    }

    return null;
  }

/////////////////////////////////////////////////////////////////
// Serialization
/////////////////////////////////////////////////////////////////  

  /**
   * Convert to a string we can submit to the portal.
   */
  public String toSubmitString()
  {
    // Each line holds the name and a colon, padded to nine characters: "po:" gets 6 spaces and
    // "company:" gets 1. A null or empty field shows its default, with hostId defaulting to this
    // host and version to the portal API version.
    StringBuffer s = new StringBuffer();
    append(s, "hostId", hostId, PortalApi.MY_HOST_ID);
    append(s, "name", name, "<your name>");
    append(s, "company", company, "<your company>");
    append(s, "email", email, "<your email>");
    append(s, "po", po, "<po number if applicable>");
    append(s, "version", version, "" + PortalApi.VERSION);
    return s.toString();
  }

  private void append(StringBuffer s, String name, String val, String def)
  {
    s.append(name).append(':');
    s.append(TextUtil.getSpaces(8 - name.length()));
    if (val == null || val.length() == 0)
      s.append(def);
    else
      s.append(val);
    s.append('\n');
  }

  /**
   * Encode this as xml.
   */
  public XElem encode(String elemName)
  {
    XElem elem = new XElem(elemName);
    // Null fields are left out, but empty strings are still written. Dynamic pairs follow the
    // fixed fields.
    encode(elem, "hostId", hostId);
    encode(elem, "name", name);
    encode(elem, "company", company);
    encode(elem, "email", email);
    encode(elem, "po", po);
    encode(elem, "version", version);

    for (String[] attr : dynamic)
      encode(elem, attr[0], attr[1]);

    // if have file, encode as base64
    if (file != null)
    {
      XElem xfile = new XElem("file");
      // The file text is turned into bytes with the platform default charset and MIME base64
      // encoded, with lines of at most 70 characters separated by a newline. decode reverses this
      // using the same default charset.
      xfile.addText(Base64.getMimeEncoder(70, new byte[]{(byte)'\n'}).encodeToString(file.getBytes()));
      elem.addContent(xfile);
    }

    return elem;
  }

  private void encode(XElem elem, String key, String value)
  {
    if (value != null)
      elem.addAttr(key, value);
  }

  public static XLicense decode(XElem elem)
  {
    // Only the six fixed attributes and the file are read back; other attributes are not restored
    // as dynamic pairs.
    XLicense lic = new XLicense();
    lic.hostId = elem.get("hostId", null);
    lic.name = elem.get("name", null);
    lic.company = elem.get("company", null);
    lic.email = elem.get("email", null);
    lic.po = elem.get("po", null);
    lic.version = elem.get("version", null);

    XElem xfile = elem.elem("file");
    if (xfile != null)
      lic.file = new String(Base64.getMimeDecoder().decode(xfile.string()));

    return lic;
  }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////  

  /**
   * License attributes
   */
  public String hostId;
  public String name;
  public String company;
  public String email;
  public String po;
  public String version;
  public String file;

  /**
   * Additional name/value attributes
   */
  private ArrayList<String[]> dynamic = new ArrayList<>(8);
}
