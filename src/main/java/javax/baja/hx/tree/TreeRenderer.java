/*
 * Writes one tree node as an opening div holding a toggle image, an optional icon and a text link.
 * endNode closes the div, so children written between the two calls nest inside it.
 */
package javax.baja.hx.tree;

import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;

public class TreeRenderer
{
  public int getIndent()
  {
    return 16;
  }
  
  public BOrd getCollapsedIcon()
  {
    return collapsed;
  }
  
  public BOrd getExpandedIcon()
  {
    return expanded;
  }
  
  public void startNode(TreeNode node, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div class='tree-node'");
    // The test is true only for a non-null parent, so every non-root node starts hidden and
    // indented by getIndent (16) pixels from its parent's div.
    if ( node.getParent() instanceof TreeNode)
      out.w(" style='").w("visibility:hidden; display:none;").w("padding-left:").w(getIndent()).w("px;").w("'");
    out.w(">");

    // Every node, even a leaf, starts with the collapsed toggle image, which runs the tree
    // script's toggleExpansion on click.
    BOrd state = getCollapsedIcon();
    HxUtil.makeImageJS(BImage.make(state), "style='vertical-align: middle;' onclick='tree.toggleExpansion(event);'", op);
    
    BImage icon = node.getIcon();
    // render the passed-in icon if it is valid
    if ( icon != null && icon.getOrdList().size() > 0 )
      HxUtil.makeImageJS(icon, "style='vertical-align:middle;'", op);
    
    out.w("&nbsp;");
    
    BOrd ord = node.getHyperlink();
    out.w("<a href='").w(ord).w("'>");
    out.safe(node.getText(op));
    out.w("</a>");
  }

  public void endNode(TreeNode node, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("</div>");
  }

  
  static BOrd collapsed = BOrd.make("module://hx/com/tridium/hx/images/collapsed.png");
  static BOrd expanded  = BOrd.make("module://hx/com/tridium/hx/images/expanded.png");

  
}
