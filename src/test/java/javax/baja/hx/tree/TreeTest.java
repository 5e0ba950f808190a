/*
 * Builds a two-node tree, root a with one child b, and checks the exact HTML that a Tree writes
 * for it. Node makes its children recursively from the varargs names, so each child is a leaf.
 * Each node's hyperlink is a slot ord built from its name.
 */
package javax.baja.hx.tree;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;

import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.Test;

/** A tree writes each node as a link, its children nested inside it and hidden until expanded. */
class TreeTest
{
  static class Node extends TreeNode
  {
    Node(TreeModel model, TreeNode parent, String name, String... kids)
    {
      super(model, parent);
      this.name = name;
      this.kids = new Node[kids.length];
      // Children share the model and take this node as their parent; with no names passed they
      // become leaves.
      for (int i = 0; i < kids.length; i++) this.kids[i] = new Node(model, this, kids[i]);
    }
    public String getText(Context cx) { return name; }
    public BImage getIcon() { return null; }
    public BOrd getHyperlink() { return BOrd.make("slot:/" + name); }
    public int getChildCount() { return kids.length; }
    public TreeNode getChild(int index) { return kids[index]; }
    private final String name;
    private final Node[] kids;
  }

  @Test
  void nestsChildrenInsideTheirParent()
    throws Exception
  {
    TreeModel model = new TreeModel()
    {
      final Node root = new Node(this, null, "a", "b");
      // The index is ignored because the root count is 1.
      public TreeNode getRoot(int index) { return root; }
      public int getRootCount() { return 1; }
    };
    HxOp op = new HxOp(new StubWebOp(BOrd.make("station:|slot:/").resolve()));
    new Tree(model).write(op);
    String html = op.getContent().toString();
    assertTrue(html.startsWith("<div><div class='tree-node'><img "), html);
    // The child's node div comes right after the parent's link, hidden and indented 16 px until it
    // is expanded.
    assertTrue(html.contains("<a href='slot:/a'>a</a><div class='tree-node' style='visibility:hidden; display:none;padding-left:16px;'>"), html);
    // b's node is the hidden div itself, so the three closing tags end b's node, a's node and the
    // outer div.
    assertTrue(html.endsWith("<a href='slot:/b'>b</a></div></div></div>"), html);
  }
}
