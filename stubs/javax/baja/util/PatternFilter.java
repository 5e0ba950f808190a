// Stand-in for the framework's utilities (javax.baja.util): a glob pattern ("*" any text, "?" one
// character) that accepts the strings it matches.
package javax.baja.util;

import java.util.regex.Pattern;

public class PatternFilter
  implements javax.baja.nre.util.IFilter
{
  public PatternFilter(String pattern)
  {
    StringBuilder rx = new StringBuilder();
    for (char c : pattern.toCharArray())
    {
      if (c == '*') rx.append(".*");
      else if (c == '?') rx.append('.');
      else rx.append(Pattern.quote(String.valueOf(c)));
    }
    this.pattern = pattern;
    this.regex = Pattern.compile(rx.toString());
  }

  public boolean accept(String s) { return s != null && regex.matcher(s).matches(); }
  public boolean accept(Object o) { return o != null && accept(o.toString()); }

  public String toString() { return pattern; }

  private final String pattern;
  private final Pattern regex;

  public String getPattern() { return pattern; }

  /** The filters of a comma separated list of patterns. */
  public static PatternFilter[] parseList(String list) { return parseList(list, ","); }

  /** The filters of a list of patterns separated by the separator. */
  public static PatternFilter[] parseList(String list, String sep)
  {
    java.util.List<PatternFilter> result = new java.util.ArrayList<>();
    if (list != null)
      for (String p : list.split(java.util.regex.Pattern.quote(sep)))
        if (!p.trim().isEmpty()) result.add(new PatternFilter(p.trim()));
    return result.toArray(new PatternFilter[0]);
  }
}
