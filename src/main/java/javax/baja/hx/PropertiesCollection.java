package javax.baja.hx;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.io.HtmlWriter;

/**
 * A set of named values for one element of an hx page (its styles, its properties or its event
 * handlers), written as one script call that applies them on the page.
 */
public abstract class PropertiesCollection
{
  /** Set the value of the name, in place of an earlier one. */
  public PropertiesCollection add(String name, String value)
  {
    values.put(name, value);
    return this;
  }

  /** Add the value to the name's value, separated by a space (as class names are). */
  public PropertiesCollection append(String name, String value)
  {
    String v = values.get(name);
    values.put(name, v == null || v.isEmpty() ? value : v + " " + value);
    return this;
  }

  /** Set the value of the name as given (a value written as the page script takes it, not escaped). */
  public PropertiesCollection addUnsafe(String name, String value)
  {
    values.put(name, value);
    unsafe.add(name);
    return this;
  }

  public String get(String name) { return values.get(name); }
  public boolean isEmpty() { return values.isEmpty(); }

  /** Write the call that applies the values to the element of the op's path. */
  public void write(HxOp op) { write(op.getPath(), op); }

  /** Write the call that applies the values to the element of the id; nothing when empty. */
  public void write(String id, HxOp op)
  {
    if (values.isEmpty()) return;
    HtmlWriter out = op.getHtmlWriter();
    out.w(function()).w("(\"").w(HxUtil.escapeJsStringLiteral(id)).w("\",{");
    boolean first = true;
    for (Map.Entry<String, String> e : values.entrySet())
    {
      if (!first) out.w(",");
      first = false;
      out.w("\"").w(HxUtil.escapeJsStringLiteral(e.getKey())).w("\":");
      if (unsafe.contains(e.getKey())) out.w(String.valueOf(e.getValue()));
      else out.w("\"").w(HxUtil.escapeJsStringLiteral(String.valueOf(e.getValue()))).w("\"");
    }
    out.w("});");
  }

  /** The page script function that applies this kind of values. */
  protected abstract String function();

  /** CSS style values. */
  public static class Styles extends PropertiesCollection
  {
    protected String function() { return "hx.setStyles"; }
  }

  /** Element properties (className, innerHTML, value, ...). */
  public static class Properties extends PropertiesCollection
  {
    protected String function() { return "hx.setProperties"; }
  }

  /** Event handlers (onmousedown, ...): script source by event name. */
  public static class Events extends PropertiesCollection
  {
    protected String function() { return "hx.setEvents"; }
  }

  private final Map<String, String> values = new LinkedHashMap<>();
  private final java.util.Set<String> unsafe = new java.util.HashSet<>();
}
