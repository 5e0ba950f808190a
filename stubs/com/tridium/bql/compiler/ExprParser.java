// Stand-in for the framework's BQL compiler (com.tridium.bql.compiler.ExprParser): parses a BQL
// predicate (comparisons of property paths and literals, types among them, joined by AND, OR, NOT/! and parentheses)
// into an expression that evaluates to a BBoolean.
package com.tridium.bql.compiler;

import com.tridium.bql.expression.BPath;

import javax.baja.query.BExpression;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.BDouble;

public class ExprParser
{
  /** The expression of all the tokens; IllegalArgumentException on a syntax error or no text. */
  public BExpression parse(BqlTokenizer tokens)
  {
    if (tokens.peek() == null) throw new IllegalArgumentException("Empty expression");
    BExpression e = or(tokens);
    if (tokens.peek() != null) throw new IllegalArgumentException("Unexpected " + tokens.peek());
    return e;
  }

  private BExpression or(BqlTokenizer t)
  {
    BExpression e = and(t);
    while ("OR".equalsIgnoreCase(t.peek())) { t.next(); e = new Logic(e, and(t), false); }
    return e;
  }

  private BExpression and(BqlTokenizer t)
  {
    BExpression e = unary(t);
    while ("AND".equalsIgnoreCase(t.peek())) { t.next(); e = new Logic(e, unary(t), true); }
    return e;
  }

  private BExpression unary(BqlTokenizer t)
  {
    if ("!".equals(t.peek()) || "NOT".equalsIgnoreCase(t.peek())) { t.next(); return new Not(unary(t)); }
    BExpression left = operand(t);
    String op = t.peek();
    if (op != null && (op.equals("=") || op.equals("!=") || op.equals("<") || op.equals("<=") || op.equals(">") || op.equals(">=")))
    {
      t.next();
      return new Compare(left, op, operand(t));
    }
    return left;
  }

  private BExpression operand(BqlTokenizer t)
  {
    String tok = t.next();
    if (tok == null) throw new IllegalArgumentException("Unexpected end of expression");
    if (tok.equals("("))
    {
      BExpression e = or(t);
      if (!")".equals(t.next())) throw new IllegalArgumentException("Missing )");
      return e;
    }
    if (tok.startsWith("'") || tok.startsWith("\"")) return new Literal(BString.make(tok.substring(1, tok.length() - 1)));
    if (tok.equalsIgnoreCase("true") || tok.equalsIgnoreCase("false")) return new Literal(BBoolean.make(tok));
    if (Character.isDigit(tok.charAt(0)) || tok.charAt(0) == '-') return new Literal(BDouble.make(Double.parseDouble(tok)));
    if ("()!=<>".contains(tok) || tok.equals("!=") || tok.equals("<=") || tok.equals(">=")) throw new IllegalArgumentException("Unexpected " + tok);
    if ("(".equals(t.peek()))
    {
      t.next();
      java.util.List<BExpression> args = new java.util.ArrayList<>();
      if (!")".equals(t.peek()))
        do { args.add(or(t)); } while (",".equals(t.peek()) && t.next() != null);
      if (!")".equals(t.next())) throw new IllegalArgumentException("Missing ) of " + tok);
      return new Call(tok, args.toArray(new BExpression[0]));
    }
    if (tok.matches("\\w+:\\w+")) return new Literal(javax.baja.util.BTypeSpec.make(tok));   // a type ("type != module:Name")
    return new BPath(tok);
  }

  private static final class Literal extends BExpression
  {
    Literal(BObject v) { this.v = v; }
    public BObject evaluate(BObject target, Context cx) { return v; }
    private final BObject v;
  }

  private static final class Not extends BExpression
  {
    Not(BExpression e) { this.e = e; }
    public BObject evaluate(BObject target, Context cx) { return BBoolean.make(!isTrue(e.evaluate(target, cx))); }
    private final BExpression e;
  }

  private static final class Logic extends BExpression
  {
    Logic(BExpression a, BExpression b, boolean and) { this.a = a; this.b = b; this.and = and; }
    public BObject evaluate(BObject target, Context cx)
    {
      boolean x = isTrue(a.evaluate(target, cx));
      return BBoolean.make(and ? x && isTrue(b.evaluate(target, cx)) : x || isTrue(b.evaluate(target, cx)));
    }
    private final BExpression a, b;
    private final boolean and;
  }

  private static final class Compare extends BExpression
  {
    Compare(BExpression a, String op, BExpression b) { this.a = a; this.op = op; this.b = b; }
    public BObject evaluate(BObject target, Context cx)
    {
      BObject x = a.evaluate(target, cx), y = b.evaluate(target, cx);
      if (x == null || y == null) return BBoolean.make(op.equals("!=") ? x != y : x == y && op.contains("="));
      int c;
      if (x instanceof BINumeric && y instanceof BINumeric) c = Double.compare(((BINumeric)x).getNumeric(), ((BINumeric)y).getNumeric());
      else if (x instanceof BAbsTime && y instanceof BAbsTime) c = Long.compare(((BAbsTime)x).getMillis(), ((BAbsTime)y).getMillis());
      else c = text(x).compareTo(text(y));
      switch (op)
      {
        case "=": return BBoolean.make(c == 0);
        case "!=": return BBoolean.make(c != 0);
        case "<": return BBoolean.make(c < 0);
        case "<=": return BBoolean.make(c <= 0);
        case ">": return BBoolean.make(c > 0);
        default: return BBoolean.make(c >= 0);
      }
    }
    private final BExpression a, b;
    private final String op;
  }

  /**
   * A call of a public method of the target: "name(args)", "path.name(args)" on the object at the
   * path, or "module:Type.name(args)" on a target of that type (null for others).
   */
  private static final class Call extends BExpression
  {
    Call(String name, BExpression[] args) { this.name = name; this.args = args; }
    public BObject evaluate(BObject target, Context cx)
    {
      int dot = name.lastIndexOf('.');
      BObject on = target;
      if (dot > 0)
      {
        String q = name.substring(0, dot);
        if (q.indexOf(':') > 0) { if (target == null || !target.getType().is(javax.baja.sys.Sys.getType(q))) return null; }
        else on = new BPath(q).evaluate(target, cx);
      }
      if (on == null) return null;
      Object[] values = new Object[args.length], typed = new Object[args.length + 1];
      typed[0] = target;
      for (int i = 0; i < args.length; i++)
      {
        BObject v = args[i].evaluate(target, cx);
        values[i] = v instanceof BString ? ((BString)v).getString() : v;
        typed[i + 1] = v;
      }
      String m = name.substring(dot + 1);
      // "module:Type.f(args)" also names the type's function: its static method of the target and the arguments
      if (dot > 0 && name.substring(0, dot).indexOf(':') > 0)
        for (java.lang.reflect.Method method : target.getClass().getMethods())
          if (method.getName().equals(m) && method.getParameterCount() == typed.length && java.lang.reflect.Modifier.isStatic(method.getModifiers()))
            try { return (BObject)method.invoke(null, typed); }
            catch (ReflectiveOperationException | IllegalArgumentException e) { /* try another */ }
      for (java.lang.reflect.Method method : on.getClass().getMethods())
        if (method.getName().equals(m) && method.getParameterCount() == args.length)
          try
          {
            Object r = method.invoke(on, values);
            return r instanceof Boolean ? BBoolean.make((Boolean)r) : r instanceof String ? BString.make((String)r) : (BObject)r;
          }
          catch (ReflectiveOperationException | IllegalArgumentException e) { /* try another */ }
      return null;
    }
    private final String name;
    private final BExpression[] args;
  }

  static boolean isTrue(BObject v) { return v instanceof BBoolean && ((BBoolean)v).getBoolean(); }

  static String text(BObject v)
  {
    if (v instanceof BString) return ((BString)v).getString();
    try { return v instanceof BSimple ? ((BSimple)v).encodeToString() : v.toString(); }
    catch (java.io.IOException e) { return v.toString(); }
  }
}
