/*
 * Visits each TypeNode at most once per visitor instance: visit records the node in a set and
 * calls doVisit only for a node not seen before, returning false otherwise, and clear forgets
 * every recorded node.
 */
package com.tridium.box.typenode;

import java.util.HashSet;
import java.util.Set;

public abstract class TypeNodeVisitor
{
  public final boolean visit(TypeNode typeNode)
    throws Exception
  {
    if (visitedTypeNodes.contains(typeNode))
    {
      return false;
    }

    // The node is recorded before doVisit so that a recursive visit of the same node from inside
    // doVisit returns false instead of looping.
    visitedTypeNodes.add(typeNode);

    return doVisit(typeNode);
  }

  public abstract boolean doVisit(TypeNode typeNode)
    throws Exception;

  public void clear()
  {
    visitedTypeNodes.clear();
  }

  private Set<TypeNode> visitedTypeNodes = new HashSet<TypeNode>();
}
