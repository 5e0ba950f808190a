// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL query.
package javax.baja.neql;

public interface AstNode
{
  /** 1 for a select query (a predicate to test entities with). */
  int getNodeType();
}
