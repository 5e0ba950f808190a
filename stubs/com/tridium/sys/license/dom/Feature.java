// Stand-in for the runtime's licence file model (com.tridium.sys.license.dom): a feature element of
// a licence (<feature name="..." attribute="..."/>).
package com.tridium.sys.license.dom;

import javax.baja.xml.XElem;

public class Feature
{
  protected Feature(XElem elem) { this.elem = elem; }

  static Feature make(XElem elem) { return "brand".equals(elem.get("name", null)) ? new Brand(elem) : new Feature(elem); }

  public String getName() { return elem.get("name", ""); }
  public String get(String attribute, String def) { return elem.get(attribute, def); }

  /** The brand feature: the brand the licence is for and whom it accepts. */
  public static class Brand
    extends Feature
  {
    Brand(XElem elem) { super(elem); }

    public String getBrandId() { return get("brand.id", null); }
    public String getWbIn() { return get("accept.wb.in", null); }
    public String getWbOut() { return get("accept.wb.out", null); }
    public String getStationIn() { return get("accept.station.in", null); }
    public String getStationOut() { return get("accept.station.out", null); }
  }

  final XElem elem;
}
