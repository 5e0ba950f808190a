// Stand-in for the UI toolkit's tree pane (javax.baja.ui.pane.BTreePane): a tree in a scroll pane.
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.tree.BTree;

public class BTreePane extends BScrollPane
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTreePane.class);

  public BTreePane() {}
  public BTreePane(BTree tree) { super(tree); }

  /** The tree shown, or null. */
  public BTree getTree() { return getContent() instanceof BTree ? (BTree)getContent() : null; }
}
