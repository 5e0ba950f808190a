// Stand-in for the workbench's BQL query builder dialog (com.tridium.workbench.bql.builder): edits
// a BQL query over the nav tree of the root. The stand-in shows no dialog: open() gives the query
// it was made with, as if the user confirmed it.
package com.tridium.workbench.bql.builder;

import javax.baja.nav.BINavNode;
import javax.baja.naming.BOrd;
import javax.baja.ui.BWidget;

public class BBqlQueryBuilder
{
  public BBqlQueryBuilder(BINavNode root, BOrd query, boolean showExtent)
  {
    this.root = root;
    this.query = query;
  }

  /** The query the user confirmed; null when cancelled. */
  public BOrd open(BWidget owner) { return query; }

  /** The nav tree the query's extent is chosen from. */
  public BINavNode getRoot() { return root; }

  private final BINavNode root;
  private final BOrd query;
}
