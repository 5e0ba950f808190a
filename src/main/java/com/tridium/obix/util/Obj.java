package com.tridium.obix.util;

import java.util.Map;

import javax.baja.obix.io.BIObixAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.xml.XWriter;

/**
 * Obj is the description of one oBIX element being encoded: its
 * element name and its attributes.  It is filled in by the encoder
 * and the agents, then written through an ObixEncoder, either closed
 * at once or opened so children follow before endElem.
 */
public class Obj
  implements ObixConstants
{

  public Obj() {}

  /** An object of the element (obj, ref, op...). */
  public Obj(String element) { this.element = element; }

////////////////////////////////////////////////////////////////
// Init
////////////////////////////////////////////////////////////////

  /**
   * Clear every attribute and go back to a plain obj element.
   */
  public Obj reset()
  {
    element = OBJ;
    written = null;
    name = href = is = of = in = out = val = display = displayName = icon = null;
    min = max = precision = range = status = units = tz = null;
    isNull = null;
    writable = null;
    return this;
  }

  public Obj initObj(String name) { return init(OBJ, name); }

  public Obj initStr(String name, String val) { init(STR, name); this.val = val; return this; }

  public Obj initInt(String name, int val) { init(INT, name); this.val = String.valueOf(val); return this; }

  public Obj initReal(String name, double val) { init(REAL, name); this.val = String.valueOf(val); return this; }

  public Obj initBool(String name, boolean val) { init(BOOL, name); this.val = String.valueOf(val); return this; }

  public Obj initAbstime(String name, String val) { init(ABSTIME, name); this.val = val; return this; }

  public Obj initAbstime(String name, BAbsTime val)
  {
    init(ABSTIME, name);
    if (val == null || val.isNull()) isNull = Boolean.TRUE;
    else this.val = ObixUtils.dateTime(val);
    return this;
  }

  public Obj initRef(String name, String href) { init(REF, name); this.href = href; return this; }

  public Obj initList(String name, String of) { init(LIST, name); this.of = of; return this; }

  public Obj initOp(String name, String in, String out) { init(OP, name); this.in = in; this.out = out; return this; }

  public Obj initFeed(String name, String in, String of) { init(FEED, name); this.in = in; this.of = of; return this; }

  public Obj initErr(String href, String msg) { init(ERR, null); this.href = href; this.display = msg; return this; }

  private Obj init(String element, String name)
  {
    reset();
    this.element = element;
    this.name = name;
    return this;
  }

  /**
   * Turn this object into a ref to itself: the value attributes are dropped.
   */
  public Obj makeRef()
  {
    element = REF;
    val = null; min = max = precision = range = status = units = tz = null;
    writable = null;
    return this;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getElement() { return element; }
  public Obj setElement(String v) { element = v; written = null; return this; }

  public String getName() { return name; }
  public Obj setName(String v) { name = v; return this; }

  public String getHref() { return href; }
  public Obj setHref(String v) { href = v; return this; }

  public String getIs() { return is; }
  public Obj setIs(String v) { is = v; return this; }

  /**
   * Add a contract to the is attribute, unless it is there already.
   */
  public Obj addContract(String c) { if (c != null) is = BIObixAgent.addToList(is, c); return this; }

  /**
   * Add a contract at the head of the is attribute.
   */
  public Obj addPrimaryContract(String c) { if (c != null) is = BIObixAgent.addToList(is, c, true); return this; }

  public String getIn() { return in; }
  public Obj setIn(String v) { in = v; return this; }

  public String getOut() { return out; }
  public Obj setOut(String v) { out = v; return this; }

  public String getVal() { return val; }
  public Obj setVal(String v) { val = v; return this; }

  public String getDisplay() { return display; }
  public Obj setDisplay(String v) { display = v; return this; }

  public String getDisplayName() { return displayName; }
  public Obj setDisplayName(String v) { displayName = v; return this; }

  public Obj setIcon(String v) { icon = v; return this; }

  public boolean isNull() { return isNull != null && isNull.booleanValue(); }
  public Obj setNull(boolean v) { isNull = v ? Boolean.TRUE : null; return this; }
  public Obj setNull(Boolean v) { isNull = v; return this; }

  public Obj setWritable(Boolean v) { writable = v; return this; }

  public String getMin() { return min; }
  public Obj setMin(String v) { min = v; return this; }

  public String getMax() { return max; }
  public Obj setMax(String v) { max = v; return this; }

  public String getPrecision() { return precision; }
  public Obj setPrecision(String v) { precision = v; return this; }

  public String getRange() { return range; }
  public Obj setRange(String v) { range = v; return this; }

  public String getStatus() { return status; }
  public Obj setStatus(String v) { status = v; return this; }

  public String getUnits() { return units; }
  public Obj setUnits(String v) { units = v; return this; }

  public Obj setTz(String v) { tz = v; return this; }

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  public void write(ObixEncoder enc, boolean open) { write(enc, open, null); }

  /**
   * Write the element with its attributes; the agent, when given,
   * may change the element name and each attribute.  An open
   * element is closed later by endElem.
   */
  public void write(ObixEncoder enc, boolean open, BIObixAgent agent)
  {
    String elem = element;
    if (agent != null) elem = agent.processElem(elem);
    written = elem;

    XWriter w = enc.getWriter();
    w.indent(enc.getIndent()).w("<").w(elem);
    if (enc.getIndent() == 0) w.attr(" xmlns", OBIX_NS);

    attr(w, agent, ATTR_NAME, name);
    attr(w, agent, ATTR_HREF, href);
    if (enc.getEncodeIs()) attr(w, agent, ATTR_IS, is);
    attr(w, agent, ATTR_OF, of);
    attr(w, agent, ATTR_IN, in);
    attr(w, agent, ATTR_OUT, out);
    attr(w, agent, ATTR_VAL, val);
    attr(w, agent, ATTR_DISPLAY_VAL, display);
    attr(w, agent, ATTR_DISPLAY_NAME, displayName);
    attr(w, agent, ATTR_ICON, icon);
    attr(w, agent, ATTR_NULL, isNull == null ? null : isNull.toString());
    attr(w, agent, ATTR_WRITABLE, writable == null ? null : writable.toString());
    if (enc.getEncodeFacets())
    {
      attr(w, agent, ATTR_MIN, min);
      attr(w, agent, ATTR_MAX, max);
      attr(w, agent, ATTR_PRECISION, precision);
      attr(w, agent, ATTR_RANGE, range);
      attr(w, agent, ATTR_UNIT, units);
    }
    attr(w, agent, ATTR_STATUS, status);
    attr(w, agent, ATTR_TZ, tz);

    // attributes asked for by the servlet are written once, on the next element
    Map<String, String> extra = enc.attributes();
    for (Map.Entry<String, String> e : extra.entrySet())
      w.attr(" " + e.getKey(), e.getValue());
    extra.clear();

    if (open)
    {
      w.w(">\n");
      enc.indent();
    }
    else w.w("/>\n");
  }

  /**
   * Close the element opened by write(enc, true), under the name it was written with, unless
   * reset, init or setElement named the element to close since.
   */
  public void endElem(ObixEncoder enc)
  {
    enc.outdent();
    enc.getWriter().indent(enc.getIndent()).w("</").w(written != null ? written : element).w(">\n");
  }

  private static void attr(XWriter w, BIObixAgent agent, String name, String value)
  {
    if (agent != null) value = agent.processAttr(name, value);
    if (value != null) w.attr(" " + name, value);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String element = OBJ;
  private String written;
  private String name, href, is, of, in, out, val, display, displayName, icon;
  private String min, max, precision, range, status, units, tz;
  private Boolean isNull;
  private Boolean writable;
}
