// Stand-in for the UI toolkit's find pattern (javax.baja.ui.text.FindPattern): plain text to find.
package javax.baja.ui.text;

public class FindPattern
{
  public FindPattern(String text, boolean matchCase)
  {
    this.text = text == null ? "" : text;
    this.matchCase = matchCase;
  }

  /** The string with every match of the pattern replaced. */
  public String replace(String s, String replacement)
  {
    if (text.isEmpty()) return s;
    String flags = matchCase ? "" : "(?i)";
    return s.replaceAll(flags + java.util.regex.Pattern.quote(text), java.util.regex.Matcher.quoteReplacement(replacement));
  }

  public String getText() { return text; }

  private final String text;
  private final boolean matchCase;
}
