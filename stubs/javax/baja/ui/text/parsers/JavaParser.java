// Stand-in for the UI toolkit's Java parser (javax.baja.ui.text.parsers): splits lines of Java
// source into segments for the renderer: keywords (1), string and character literals (2), numbers
// (3), comments to the end of the line (4) and the rest (0).
package javax.baja.ui.text.parsers;

import java.util.Set;

import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextParser;

public class JavaParser
  extends TextParser
{
  protected Segment nextSegment()
  {
    Segment ws = parseWhitespace();
    if (ws != null) return ws;
    if (current == '/' && next == '/')
    {
      while (advance()) {}
      return newSegment(4);
    }
    if (current == '"' || current == '\'')
    {
      int quote = current;
      while (advance() && current != quote) if (current == '\\') advance();
      advance();
      return newSegment(2);
    }
    if (Character.isDigit(current))
    {
      while (advance() && (Character.isLetterOrDigit(current) || current == '.')) {}
      return newSegment(3);
    }
    if (Character.isJavaIdentifierStart(current))
    {
      StringBuilder word = new StringBuilder();
      do word.append((char)current); while (advance() && Character.isJavaIdentifierPart(current));
      return newSegment(KEYWORDS.contains(word.toString()) ? 1 : 0);
    }
    advance();
    return newSegment(0);
  }

  private static final Set<String> KEYWORDS = Set.of(
    "abstract", "boolean", "break", "byte", "case", "catch", "char", "class", "continue", "default", "do",
    "double", "else", "extends", "final", "finally", "float", "for", "if", "implements", "import",
    "instanceof", "int", "interface", "long", "new", "null", "package", "private", "protected", "public",
    "return", "short", "static", "super", "switch", "this", "throw", "throws", "try", "void", "while",
    "true", "false", "var");
}
