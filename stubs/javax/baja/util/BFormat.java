// Stand-in for the framework utilities (javax.baja.util): a text pattern whose %path% parts are
// replaced by values read from an object: each dot-separated name is a property of a complex or a
// key of facets ("%alarmData.sourceName%"); "%%" gives "%"; a path that reads nothing stays as written.
package javax.baja.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFormat extends BSimple
{
  public static final BFormat DEFAULT = new BFormat("");

  public static BFormat make(String format) { return new BFormat(format == null ? "" : format); }

  private BFormat(String format) { this.format = format; }

  public String getFormat() { return format; }

  /** The pattern of a lexicon text ("%lexicon(module:key:arg...)%"), formatted to the text of the reader's lexicon. */
  public static String getLexiconPattern(String module, String key, String[] args)
  {
    StringBuilder s = new StringBuilder("%lexicon(").append(module).append(':').append(key);
    if (args != null) for (String a : args) s.append(':').append(a);
    return s.append(")%").toString();
  }

  public String format(Object target) { return format(target, null); }

  /** Format the pattern against the target. */
  /** The value as a pattern that formats to its text (a literal '%' doubled). */
  public static String getEncodedPattern(javax.baja.sys.BObject value) { return value == null ? "" : value.toString(null).replace("%", "%%"); }

  public static String format(String pattern, Object... target) { return format(pattern, target.length > 0 ? target[0] : null, null); }
  public static String format(String pattern, Object target, Context cx) { return make(pattern).format(target, cx); }

  public String format(Object target, Context cx)
  {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < format.length())
    {
      int s = format.indexOf('%', i);
      int e = s < 0 ? -1 : format.indexOf('%', s + 1);
      if (e < 0) { sb.append(format, i, format.length()); break; }
      sb.append(format, i, s);
      String path = format.substring(s + 1, e);
      if (path.isEmpty()) { sb.append('%'); i = e + 1; continue; }
      if (path.startsWith("lexicon(") && path.endsWith(")"))
      {
        String[] f = path.substring(8, path.length() - 1).split(":", -1);
        Object[] args = java.util.Arrays.copyOfRange(f, Math.min(2, f.length), f.length);
        Lexicon lex = Lexicon.make(f[0]);
        sb.append(f.length < 2 ? path : args.length == 0 ? lex.getText(f[1]) : lex.getText(f[1], args));
        i = e + 1;
        continue;
      }
      Object v = resolve(target, path);
      if (v == null) { sb.append(format, s, e); i = e; continue; }
      sb.append(v instanceof BObject ? ((BObject)v).toString(cx) : v.toString());
      i = e + 1;
    }
    return sb.toString();
  }

  private static Object resolve(Object target, String path)
  {
    Object v = target;
    for (String name : path.split("\\."))
    {
      if (v instanceof BFacets) v = ((BFacets)v).get(name);
      else if (v instanceof BComplex && ((BComplex)v).getProperty(name) != null) v = ((BComplex)v).get(name);
      else if (v == null) return null;
      else
      {
        // else a getter of that name without arguments, e.g. "%value.toString%", "%displayName%"
        String m = name.equals("toString") || name.startsWith("get") || name.startsWith("is") ? name
          : "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try { v = v.getClass().getMethod(m).invoke(v); }
        catch (ReflectiveOperationException | RuntimeException e) { return null; }
      }
    }
    return v;
  }

  /** The parts of the pattern, in order: literal text (String) and each %...% call (ReflectCall). */
  public Object[] parse()
  {
    java.util.List<Object> parts = new java.util.ArrayList<>();
    int i = 0;
    while (i < format.length())
    {
      int s = format.indexOf('%', i);
      int e = s < 0 ? -1 : format.indexOf('%', s + 1);
      if (e < 0) { parts.add(format.substring(i)); break; }
      if (s > i) parts.add(format.substring(i, s));
      parts.add(e == s + 1 ? (Object)"%" : new ReflectCall(format.substring(s + 1, e)));
      i = e + 1;
    }
    return parts.toArray();
  }

  /** A %path% call of a pattern: the path of slots or getters it reads from the target. */
  public static final class ReflectCall
  {
    ReflectCall(String path) { this.path = path; }

    /** The value of the path on the target; null (and getEvalFailed) when it cannot be read. */
    public Object eval(Object target, Object arg, Context cx)
    {
      Object v = resolve(target, path);
      evalFailed = v == null;
      return v;
    }

    public boolean getEvalFailed() { return evalFailed; }
    public String toString() { return path; }

    private final String path;
    private boolean evalFailed;
  }

  public String encodeToString() { return format; }
  public BObject decodeFromString(String s) { return make(s); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFormat.class);

  private final String format;
}
