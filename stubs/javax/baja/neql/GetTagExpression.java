// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class GetTagExpression extends Expression
{
  public GetTagExpression(String namespace, String key) { super(3); this.namespace = namespace; this.key = key; }

  /** The namespace; null when the id had none (the context's default applies). */
  public String getNamespace() { return namespace; }
  public String getKey() { return key; }

  private final String namespace, key;
}
