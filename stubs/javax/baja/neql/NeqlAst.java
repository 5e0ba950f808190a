// Stand-in for the framework's NEQL engine (javax.baja.neql): parses a NEQL predicate into its syntax
// tree, for the query translators: tag ids (GetTag), literals, comparisons (= != < <= > >= like),
// and, or, not and parentheses; the same language NeqlEntityEvaluator evaluates.
package javax.baja.neql;

import java.util.ArrayList;
import java.util.List;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BString;

final class NeqlAst
{
  static Expression parse(String text)
  {
    NeqlAst p = new NeqlAst(text);
    Expression e = p.or();
    if (p.pos < p.tokens.size()) throw new NeqlEntityEvaluator.NeqlSyntaxException("Unexpected \"" + p.tokens.get(p.pos) + "\" in " + text);
    return e;
  }

  private NeqlAst(String text)
  {
    this.text = text;
    int i = 0;
    while (i < text.length())
    {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) { i++; continue; }
      if (c == '(' || c == ')') { tokens.add(String.valueOf(c)); i++; continue; }
      if (c == '"' || c == '\'')
      {
        int end = text.indexOf(c, i + 1);
        if (end < 0) throw new NeqlEntityEvaluator.NeqlSyntaxException("Unterminated string in " + text);
        tokens.add(text.substring(i, end + 1));
        i = end + 1;
        continue;
      }
      if ("=!<>".indexOf(c) >= 0)
      {
        int end = i + 1 < text.length() && text.charAt(i + 1) == '=' ? i + 2 : i + 1;
        tokens.add(text.substring(i, end));
        i = end;
        continue;
      }
      int start = i;
      while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "()=!<>\"'".indexOf(text.charAt(i)) < 0) i++;
      tokens.add(text.substring(start, i));
    }
  }

  private Expression or()
  {
    Expression left = and();
    while (accept("or")) left = new OrExpression(left, and());
    return left;
  }

  private Expression and()
  {
    Expression left = not();
    while (accept("and")) left = new AndExpression(left, not());
    return left;
  }

  private Expression not()
  {
    if (accept("not")) return new NotExpression(not());
    return comparison();
  }

  private Expression comparison()
  {
    Expression left = primary();
    if (pos >= tokens.size()) return left;
    switch (tokens.get(pos))
    {
      case "=": pos++; return new EqualExpression(left, primary());
      case "!=": pos++; return new NotEqualExpression(left, primary());
      case "<": pos++; return new LessExpression(left, primary());
      case "<=": pos++; return new LessOrEqualExpression(left, primary());
      case ">": pos++; return new GreaterExpression(left, primary());
      case ">=": pos++; return new GreaterOrEqualExpression(left, primary());
      case "like": pos++; return new LikeExpression(left, primary());
      default: return left;
    }
  }

  private Expression primary()
  {
    if (pos >= tokens.size()) throw new NeqlEntityEvaluator.NeqlSyntaxException("Unexpected end of " + text);
    String t = tokens.get(pos++);
    if (t.equals("("))
    {
      Expression inner = or();
      if (!accept(")")) throw new NeqlEntityEvaluator.NeqlSyntaxException("Missing ) in " + text);
      return inner;
    }
    if (t.startsWith("\"") || t.startsWith("'")) return literal(BString.make(t.substring(1, t.length() - 1)));
    if (t.equals("true") || t.equals("false")) return literal(BBoolean.make(t));
    try { return literal(BDouble.make(Double.parseDouble(t))); }
    catch (NumberFormatException e) {}
    if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') throw new NeqlEntityEvaluator.NeqlSyntaxException("Unexpected \"" + t + "\" in " + text);
    int colon = t.indexOf(':');
    return colon < 0 ? new GetTagExpression(null, t) : new GetTagExpression(t.substring(0, colon), t.substring(colon + 1));
  }

  private static Expression literal(Object value) { return new LiteralExpression((BIDataValue)value); }

  private boolean accept(String t)
  {
    if (pos < tokens.size() && tokens.get(pos).equals(t)) { pos++; return true; }
    return false;
  }

  private final String text;
  private final List<String> tokens = new ArrayList<>();
  private int pos;
}
