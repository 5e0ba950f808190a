// Stand-in for the framework's query model (javax.baja.query.BQueryNode): a node of a query's tree
// (the query, its projection, extent, expressions...); the parts of a node are its children.
package javax.baja.query;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BQueryNode extends BComponent
{
  /** The child part of the name, or null. */
  protected BQueryNode part(String name) { return (BQueryNode)get(name); }

  /** Sets (or, for null, removes) the child part of the name. */
  protected void part(String name, BQueryNode node)
  {
    if (get(name) != null) remove(name);
    if (node != null) add(name, node);
  }

  public static final Type TYPE = Sys.loadType(BQueryNode.class);
  public Type getType() { return TYPE; }
}
