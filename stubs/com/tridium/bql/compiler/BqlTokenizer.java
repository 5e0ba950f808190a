// Stand-in for the framework's BQL compiler (com.tridium.bql.compiler.BqlTokenizer): splits BQL
// predicate text into tokens: names (dotted paths, keywords, "module:Type" specs), numbers, quoted
// strings, the operators ( ) ! = != < <= > >= and the comma.
package com.tridium.bql.compiler;

import java.util.ArrayList;
import java.util.List;

public class BqlTokenizer
{
  public BqlTokenizer(String text)
  {
    int i = 0, n = text.length();
    while (i < n)
    {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) { i++; continue; }
      int start = i;
      if (c == '\'' || c == '"')
      {
        int end = text.indexOf(c, i + 1);
        if (end < 0) throw new IllegalArgumentException("Unterminated string at " + i);
        tokens.add(text.substring(i, end + 1));
        i = end + 1;
      }
      else if (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))
      {
        i++;
        while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.' || text.charAt(i) == '_' || text.charAt(i) == ':')) i++;
        tokens.add(text.substring(start, i));
      }
      else if ((c == '!' || c == '<' || c == '>') && i + 1 < n && text.charAt(i + 1) == '=')
      {
        tokens.add(text.substring(i, i + 2));
        i += 2;
      }
      else if ("()!=<>,".indexOf(c) >= 0)
      {
        tokens.add(String.valueOf(c));
        i++;
      }
      else throw new IllegalArgumentException("Unexpected '" + c + "' at " + i);
    }
  }

  /** The next token without taking it; null at the end. */
  public String peek() { return at < tokens.size() ? tokens.get(at) : null; }

  /** Takes the next token; null at the end. */
  public String next() { return at < tokens.size() ? tokens.get(at++) : null; }

  private final List<String> tokens = new ArrayList<>();
  private int at;
}
