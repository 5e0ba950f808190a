package com.tridium.devkit.codegen;

/**
 * Turns a free-form name (a display name such as "Ultimate Driver" or "Acme Co.") into a Java
 * name: the words are joined in camel case and every character a Java identifier cannot hold is
 * dropped.
 */
public final class NameUtilFromLonGen
{
  private NameUtilFromLonGen() {}

  /**
   * The Java name of the text: "Ultimate Driver" gives "ultimateDriver" (or "UltimateDriver" when
   * capitalize is true). A name that would start with a character no identifier may start with
   * (a digit) gets a leading underscore.
   */
  public static String toJavaName(String name, boolean capitalize)
  {
    StringBuilder s = new StringBuilder();
    boolean wordStart = false;
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c))
      {
        wordStart = s.length() > 0;
        continue;
      }
      if (s.length() == 0)
        c = capitalize ? Character.toUpperCase(c) : Character.toLowerCase(c);
      else if (wordStart)
        c = Character.toUpperCase(c);
      s.append(c);
      wordStart = false;
    }
    if (s.length() > 0 && !Character.isJavaIdentifierStart(s.charAt(0)))
      s.insert(0, '_');
    return s.toString();
  }
}
