// Stand-in for the framework's utilities (javax.baja.util): a glob pattern ("*" any text, "?" one
// character) that accepts the strings it matches.
package javax.baja.util;

import java.util.regex.Pattern;

public class PatternFilter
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

  public String toString() { return pattern; }

  private final String pattern;
  private final Pattern regex;
}
