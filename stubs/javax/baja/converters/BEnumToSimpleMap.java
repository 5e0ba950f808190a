// Stand-in for the framework's value converters (javax.baja.converters.BEnumToSimpleMap): a map of
// enum ordinals (each entry a set of them) to simple values, with a default. Its string form: the
// default, then each entry, ";" between them, e.g. "-;0,1=baja:String:off"; each value is
// "typeSpec:encoded" (URL-encoded), "-" for none.
package javax.baja.converters;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEnumToSimpleMap
  extends BSimple
{
  public static BEnumToSimpleMap make(int[][] ordinals, BSimple[] values, BSimple def)
  {
    int[][] o = new int[ordinals.length][];
    for (int i = 0; i < o.length; i++) o[i] = ordinals[i].clone();
    return new BEnumToSimpleMap(o, values.clone(), def);
  }

  public static final BEnumToSimpleMap DEFAULT = new BEnumToSimpleMap(new int[0][], new BSimple[0], null);

  private BEnumToSimpleMap(int[][] ordinals, BSimple[] values, BSimple def)
  {
    this.ordinals = ordinals;
    this.values = values;
    this.def = def;
  }

  public int size() { return values.length; }
  public boolean isNull() { return values.length == 0; }
  public int[][] getOrdinals()
  {
    int[][] o = new int[ordinals.length][];
    for (int i = 0; i < o.length; i++) o[i] = ordinals[i].clone();
    return o;
  }
  public BSimple[] getValues() { return values.clone(); }
  /** The value for ordinals in no entry; null when there is none. */
  public BSimple getDefault() { return def; }

  /** The value of the first entry that holds the ordinal, else the default. */
  public BSimple get(int ordinal)
  {
    for (int i = 0; i < values.length; i++) for (int o : ordinals[i]) if (o == ordinal) return values[i];
    return def;
  }

  /** The type of the values (the default's when there are none). */
  public Type getValueType() { return values.length > 0 ? values[0].getType() : def != null ? def.getType() : BSimple.TYPE; }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder(value(def));
    for (int i = 0; i < values.length; i++)
    {
      s.append(';');
      for (int j = 0; j < ordinals[i].length; j++) s.append(j > 0 ? "," : "").append(ordinals[i][j]);
      s.append('=').append(value(values[i]));
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    if (s.isEmpty()) return DEFAULT;
    String[] parts = s.split(";");
    int n = parts.length - 1;
    int[][] ords = new int[n][];
    BSimple[] vals = new BSimple[n];
    for (int i = 0; i < n; i++)
    {
      String p = parts[i + 1];
      int eq = p.indexOf('=');
      String[] os = p.substring(0, eq).split(",");
      ords[i] = new int[os.length];
      for (int j = 0; j < os.length; j++) ords[i][j] = Integer.parseInt(os[j].trim());
      vals[i] = value(p.substring(eq + 1));
    }
    return new BEnumToSimpleMap(ords, vals, value(parts[0]));
  }

  /** A value as "typeSpec:encoded", URL-encoded; "-" for none. */
  static String value(BSimple v)
  {
    if (v == null) return "-";
    try { return URLEncoder.encode(v.getType().getTypeSpec() + ":" + v.encodeToString(), StandardCharsets.UTF_8); }
    catch (java.io.IOException e) { throw new javax.baja.sys.BajaRuntimeException(e.toString()); }
  }

  static BSimple value(String s)
  {
    if (s.equals("-")) return null;
    String t = URLDecoder.decode(s, StandardCharsets.UTF_8);
    int c = t.indexOf(':', t.indexOf(':') + 1);
    try { return (BSimple)((BSimple)Sys.getType(t.substring(0, c)).getInstance()).decodeFromString(t.substring(c + 1)); }
    catch (java.io.IOException e) { throw new javax.baja.sys.BajaRuntimeException(e.toString()); }
  }

  public boolean equals(Object o) { return o instanceof BEnumToSimpleMap && encodeToString().equals(((BEnumToSimpleMap)o).encodeToString()); }
  public int hashCode() { return encodeToString().hashCode(); }

  private final int[][] ordinals;
  private final BSimple[] values;
  private final BSimple def;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumToSimpleMap.class);
}
