// Stand-in for the framework's NEQL engine (javax.baja.neql): turns a NEQL predicate into a test on
// an entity's tags. Supported: tag ids ("ns:name", or "name" in the context's default namespace)
// that test presence, comparisons of a tag's value with a literal (= != < <= > >= like, with
// "string", 'string', numbers, true/false), "and", "or", "not", parentheses, and true/false.
package javax.baja.neql;

import com.tridium.neql.NamespaceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.baja.data.BIDataValue;
import javax.baja.sys.Context;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;

public final class NeqlEntityEvaluator
{
  public NeqlEntityEvaluator() {}

  /** The value of the boolean expression for the entity. */
  public boolean evalBoolean(Expression expression, Entity entity, Context cx) { return expression.test(entity); }

  /**
   * @throws NeqlSyntaxException if the predicate does not parse.
   */
  public static Predicate<Entity> makePredicate(String neql, Context cx)
  {
    String ns = cx instanceof NamespaceContext ? ((NamespaceContext)cx).getDefaultNamespace() : null;
    Parser p = new Parser(neql, ns);
    Predicate<Entity> predicate = p.or();
    if (p.pos < p.tokens.size()) throw new NeqlSyntaxException("Unexpected \"" + p.tokens.get(p.pos) + "\" in " + neql);
    return predicate;
  }

  /** A NEQL syntax error. */
  public static class NeqlSyntaxException extends IllegalArgumentException
  {
    public NeqlSyntaxException(String msg) { super(msg); }
  }

////////////////////////////////////////////////////////////////
// Parser
////////////////////////////////////////////////////////////////

  private static final class Parser
  {
    Parser(String text, String ns)
    {
      this.text = text;
      this.ns = ns;
      tokenize(text);
    }

    Predicate<Entity> or()
    {
      Predicate<Entity> left = and();
      while (accept("or")) left = left.or(and());
      return left;
    }

    Predicate<Entity> and()
    {
      Predicate<Entity> left = not();
      while (accept("and")) left = left.and(not());
      return left;
    }

    Predicate<Entity> not()
    {
      if (accept("not")) return not().negate();
      return primary();
    }

    Predicate<Entity> primary()
    {
      String t = next();
      if (t.equals("("))
      {
        Predicate<Entity> inner = or();
        if (!accept(")")) throw new NeqlSyntaxException("Missing ) in " + text);
        return inner;
      }
      if (t.equals("true")) return e -> true;
      if (t.equals("false")) return e -> false;
      if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') throw new NeqlSyntaxException("Unexpected \"" + t + "\" in " + text);

      Id parsed = Id.newId(t);
      final Id id = !parsed.hasDictionary() && ns != null ? Id.newId(ns, parsed.getName()) : parsed;
      if (pos < tokens.size() && OPS.contains(tokens.get(pos)))
      {
        String op = next();
        String literal = next();
        return e -> compare(e.tags().get(id), op, literal);
      }
      return e -> e.tags().contains(id);
    }

    boolean accept(String t)
    {
      if (pos < tokens.size() && tokens.get(pos).equals(t)) { pos++; return true; }
      return false;
    }

    String next()
    {
      if (pos >= tokens.size()) throw new NeqlSyntaxException("Unexpected end of " + text);
      return tokens.get(pos++);
    }

    private void tokenize(String s)
    {
      int i = 0;
      while (i < s.length())
      {
        char c = s.charAt(i);
        if (Character.isWhitespace(c)) { i++; continue; }
        if (c == '(' || c == ')') { tokens.add(String.valueOf(c)); i++; continue; }
        if (c == '"' || c == '\'')
        {
          int end = s.indexOf(c, i + 1);
          if (end < 0) throw new NeqlSyntaxException("Unterminated string in " + s);
          tokens.add(s.substring(i, end + 1));
          i = end + 1;
          continue;
        }
        if ("=!<>".indexOf(c) >= 0)
        {
          int end = i + 1;
          if (end < s.length() && s.charAt(end) == '=') end++;
          String op = s.substring(i, end);
          if (op.equals("!")) throw new NeqlSyntaxException("Unexpected ! in " + s);
          tokens.add(op);
          i = end;
          continue;
        }
        int start = i;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "()=!<>\"'".indexOf(s.charAt(i)) < 0) i++;
        tokens.add(s.substring(start, i));
      }
      if (tokens.isEmpty()) throw new NeqlSyntaxException("Empty predicate");
    }

    final String text;
    final String ns;
    final List<String> tokens = new ArrayList<>();
    int pos;
  }

////////////////////////////////////////////////////////////////
// Comparison
////////////////////////////////////////////////////////////////

  static boolean compare(Optional<BIDataValue> value, String op, String literal)
  {
    if (!value.isPresent()) return op.equals("!=");

    String actual = String.valueOf(value.get());
    boolean quoted = literal.startsWith("\"") || literal.startsWith("'");
    String expected = quoted ? literal.substring(1, literal.length() - 1) : literal;

    if (op.equals("like"))
    {
      return Pattern.matches(expected.replace(".", "\\.").replace("*", ".*"), actual);
    }

    int cmp;
    Double a = quoted ? null : toDouble(actual);
    Double b = quoted ? null : toDouble(expected);
    if (a != null && b != null) cmp = Double.compare(a, b);
    else cmp = actual.compareTo(expected);

    switch (op)
    {
      case "=":  return cmp == 0;
      case "!=": return cmp != 0;
      case "<":  return cmp < 0;
      case "<=": return cmp <= 0;
      case ">":  return cmp > 0;
      case ">=": return cmp >= 0;
      default:   throw new NeqlSyntaxException("Unknown operator " + op);
    }
  }

  private static Double toDouble(String s)
  {
    try { return Double.valueOf(s); }
    catch (NumberFormatException e) { return null; }
  }

  private static final List<String> OPS = List.of("=", "!=", "<", "<=", ">", ">=", "like");
}
