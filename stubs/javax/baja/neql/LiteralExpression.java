// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class LiteralExpression extends Expression
{
  public LiteralExpression(javax.baja.data.BIDataValue value) { super(5); this.value = value; }

  public javax.baja.data.BIDataValue getValue() { return value; }

  private final javax.baja.data.BIDataValue value;
}
