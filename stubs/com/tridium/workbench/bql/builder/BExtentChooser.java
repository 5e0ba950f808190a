// Stand-in for the BQL builder's extent chooser (com.tridium.workbench.bql.builder.BExtentChooser):
// picks the extent (root nav node) of a query; subclasses tell the base type of its rows.
package com.tridium.workbench.bql.builder;

import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BPane;

public abstract class BExtentChooser
  extends BPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExtentChooser.class);

  /** The chosen extent. */
  public BINavNode getRoot() { return root; }
  public void setRoot(BINavNode root) { this.root = root; rootChanged(root); }

  /** Told when the extent changes. */
  public abstract void rootChanged(BINavNode root);

  /** The type of the extent's rows. */
  public Type getBaseType() { return BObject.TYPE; }

  private BINavNode root;
}
