// Stand-in for the framework core (javax.baja.sys): an immutable set of named values describing a slot
// (units, precision, range, editors...). Encoded as key=type:value pairs joined by '|'.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.units.BUnit;

public final class BFacets extends BSimple implements Context
{
  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String UNITS = "units";
  public static final String PRECISION = "precision";
  public static final String RADIX = "radix";
  public static final String RANGE = "range";
  public static final String TRUE_TEXT = "trueText";
  public static final String FALSE_TEXT = "falseText";
  public static final String MULTI_LINE = "multiLine";
  public static final String FIELD_EDITOR = "fieldEditor";
  public static final String UX_FIELD_EDITOR = "uxFieldEditor";
  public static final String FIELD_WIDTH = "fieldWidth";
  public static final String SHOW_SECONDS = "showSeconds";
  public static final String SHOW_MILLISECONDS = "showMilliseconds";
  public static final String TARGET_TYPE = "targetType";
  public static final String SECURITY = "security";
  public static final String UNIT_CONVERSION = "unitConversion";
  public static final String SHOW_SEPARATORS = "showSeparators";
  public static final String FORCE_SIGN = "forceSign";
  public static final String ALLOW_NULL = "allowNull";

  public static final BFacets NULL = new BFacets(new LinkedHashMap<>());
  public static final BFacets DEFAULT = NULL;

  public static BFacets make(String[] keys, BObject[] values)
  {
    Map<String, BObject> m = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) if (values[i] != null) m.put(keys[i], values[i]);
    return new BFacets(m);
  }

  public static BFacets make(String[] keys, javax.baja.data.BIDataValue[] values)
  {
    BObject[] v = new BObject[values.length];
    for (int i = 0; i < v.length; i++) v[i] = (BObject)values[i];
    return make(keys, v);
  }
  public static BFacets make(String[] keys, BInteger[] values) { return make(keys, (BObject[])values); }
  public static BFacets make(String[] keys, BBoolean[] values) { return make(keys, (BObject[])values); }
  public static BFacets make(String[] keys, BString[] values) { return make(keys, (BObject[])values); }
  public static BFacets make(String key, BObject value) { return make(new String[] { key }, new BObject[] { value }); }
  public static BFacets make(String key, boolean value) { return make(key, BBoolean.make(value)); }
  /** A data value (BIDataValue) or other object that is a BObject. */
  public static BFacets make(String key, Object value) { return make(key, (BObject)value); }
  /** Facets of a map of names to data values (BObjects). */
  /** The facets of their string encoding. */
  public static BFacets make(String encoded)
  {
    try { return (BFacets)NULL.decodeFromString(encoded); }
    catch (java.io.IOException e) { throw new IllegalArgumentException(encoded, e); }
  }

  public static BFacets make(Map<String, ?> map)
  {
    Map<String, BObject> m = new LinkedHashMap<>();
    for (Map.Entry<String, ?> e : map.entrySet()) if (e.getValue() != null) m.put(e.getKey(), (BObject)e.getValue());
    return new BFacets(m);
  }
  public static BFacets make(String key, int value) { return make(key, BInteger.make(value)); }
  public static BFacets make(String key, String value) { return make(key, BString.make(value)); }
  public static BFacets make(String k1, BObject v1, String k2, BObject v2) { return make(new String[] { k1, k2 }, new BObject[] { v1, v2 }); }
  public static BFacets make(String k1, Object v1, String k2, Object v2, String k3, Object v3)
  {
    return make(k1, (BObject)v1, k2, (BObject)v2, k3, (BObject)v3);
  }
  public static BFacets make(String k1, BObject v1, String k2, BObject v2, String k3, BObject v3)
  {
    return make(new String[] { k1, k2, k3 }, new BObject[] { v1, v2, v3 });
  }

  /** The facets of a with those of b over them. */
  public static BFacets make(BFacets a, BFacets b)
  {
    if (a == null) return b == null ? NULL : b;
    if (b == null) return a;
    Map<String, BObject> m = new LinkedHashMap<>(a.map);
    m.putAll(b.map);
    return new BFacets(m);
  }

  public static BFacets make(BFacets a, String key, Object value) { return make(a, make(key, (BObject)value)); }

  /** The facets with an object's text pickled in. */
  /** makePickle's option to leave the facets as they are (not interned). */
  public static final int SKIP_INTERN_PICKLE = 1;
  /** The facets, with the options (SKIP_INTERN_PICKLE): as they are, facets being immutable. */
  public static BFacets makePickle(BFacets a, int options) { return a == null ? NULL : a; }
  public static BFacets makePickle(BFacets a, Object o) { return o instanceof BComponent ? makePickle(a, (BComponent)o) : make(a, "pickle", (BObject)BString.make(o == null ? "" : o.toString())); }
  /** The facets with the component's ord added under "pickle", so a handler can find it again. */
  public static BFacets makePickle(BFacets a, BComponent c) { return make(a, "pickle", BString.make(c == null ? "" : c.getNavOrd().toString())); }

  /**
   * The component pickled in (makePickle) when its ord still resolves; else the facets as text
   * (their encoded, pickled form).
   */
  public BObject getPickle()
  {
    BObject p = map.get("pickle");
    if (p instanceof BString && !((BString)p).getString().isEmpty())
    {
      try
      {
        BObject c = javax.baja.naming.BOrd.make(((BString)p).getString()).get();
        if (c instanceof BComponent) return c;
      }
      catch (RuntimeException notAnOrd) {}
    }
    try { return BString.make(encodeToString()); }
    catch (java.io.IOException e) { throw new BajaRuntimeException(e); }
  }

  public static BFacets makeRemove(BFacets a, String key)
  {
    Map<String, BObject> m = new LinkedHashMap<>(a.map);
    m.remove(key);
    return new BFacets(m);
  }

  public static BFacets makeNumeric() { return makeNumeric(BUnit.NULL, 1); }
  public static BFacets makeNumeric(int precision) { return makeNumeric(BUnit.NULL, precision); }
  public static BFacets makeNumeric(BUnit unit, int precision) { return make(UNITS, unit, PRECISION, BInteger.make(precision)); }
  public static BFacets makeNumeric(BUnit unit, BInteger precision, BDouble min, BDouble max)
  {
    return makeNumeric(unit == null ? BUnit.NULL : unit, precision.getInt(), min.getDouble(), max.getDouble());
  }
  public static BFacets makeNumeric(BUnit unit, int precision, double min, double max)
  {
    return make(new String[] { UNITS, PRECISION, MIN, MAX },
                new BObject[] { unit, BInteger.make(precision), BDouble.make(min), BDouble.make(max) });
  }

  public static BFacets makeInt(BUnit unit) { return makeInt(unit, Integer.MIN_VALUE, Integer.MAX_VALUE); }
  public static BFacets makeInt() { return makeInt(null, Integer.MIN_VALUE, Integer.MAX_VALUE); }
  public static BFacets makeInt(int min, int max) { return makeInt(null, min, max); }
  public static BFacets makeInt(BUnit unit, int min, int max, int radix)
  {
    return make(new String[] { UNITS, MIN, MAX, "radix" }, new BObject[] { unit, BInteger.make(min), BInteger.make(max), BInteger.make(radix) });
  }
  public static BFacets makeInt(BUnit unit, int min, int max)
  {
    return make(new String[] { UNITS, MIN, MAX }, new BObject[] { unit, BInteger.make(min), BInteger.make(max) });
  }

  public static BFacets makeBoolean() { return makeBoolean("true", "false"); }
  public static BFacets makeBoolean(BString trueText, BString falseText) { return makeBoolean(trueText.getString(), falseText.getString()); }
  public static BFacets makeBoolean(String trueText, String falseText)
  {
    return make(TRUE_TEXT, BString.make(trueText), FALSE_TEXT, BString.make(falseText));
  }

  public static BFacets makeEnum() { return make(RANGE, BEnumRange.DEFAULT); }
  public static BFacets makeEnum(BEnumRange range) { return make(RANGE, range); }

  private BFacets(Map<String, BObject> map) { this.map = map; }

  /** Facets serve as the context they describe. */
  public BFacets getFacets() { return this; }

  public BObject get(String key) { return map.get(key); }
  public BObject get(String key, BObject def) { BObject v = map.get(key); return v == null ? def : v; }
  public int geti(String key, int def) { BObject v = map.get(key); return v instanceof BNumber ? ((BNumber)v).getInt() : def; }
  public double getd(String key, double def) { BObject v = map.get(key); return v instanceof BNumber ? ((BNumber)v).getDouble() : def; }
  public boolean getb(String key, boolean def) { BObject v = map.get(key); return v instanceof BBoolean ? ((BBoolean)v).getBoolean() : def; }
  public String gets(String key, String def) { BObject v = map.get(key); return v == null ? def : v.toString(); }
  public BUnit getUnits() { BObject v = map.get(UNITS); return v instanceof BUnit ? (BUnit)v : BUnit.NULL; }
  public String[] list() { return map.keySet().toArray(new String[0]); }
  public boolean isNull() { return map.isEmpty(); }
  public boolean isEmpty() { return map.isEmpty(); }
  public int size() { return map.size(); }

  public String encodeToString() throws java.io.IOException
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet())
    {
      if (sb.length() > 0) sb.append('|');
      BObject v = e.getValue();
      String text;
      text = v instanceof BSimple ? ((BSimple)v).encodeToString() : v.toString();
      sb.append(e.getKey()).append('=').append(v.getType().getTypeClass().getName()).append(':').append(text);
    }
    return sb.toString();
  }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    Map<String, BObject> m = new LinkedHashMap<>();
    if (!s.isEmpty())
    {
      // a value may hold a '|' (an ord such as station:|slot:/a): a pair starts only where key=class: follows
      for (String part : s.split("\\|(?=[^|=:]+=[A-Za-z_$][\\w.$]*:)"))
      {
        int eq = part.indexOf('='), colon = part.indexOf(':', eq);
        if (eq < 0 || colon < 0) throw new java.io.IOException("bad facets: " + s);
        BSimple proto = (BSimple)Sys.getType(part.substring(eq + 1, colon)).getInstance();
        m.put(part.substring(0, eq), proto.decodeFromString(part.substring(colon + 1)));
      }
    }
    return new BFacets(m);
  }

  public String toString(Context cx) { return map.toString(); }

  public boolean equals(Object o) { return o instanceof BFacets && ((BFacets)o).map.equals(map); }
  public int hashCode() { return map.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacets.class);

  private final Map<String, BObject> map;
}
