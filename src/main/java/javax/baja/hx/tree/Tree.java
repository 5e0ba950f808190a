/*
 * Writes a tree model as nested HTML divs. write adds the tree script, opens one outer div and
 * walks each root depth-first. writeNode calls the renderer's startNode, recurses into every
 * child, then calls endNode, so child markup lands inside its parent's markup.
 */
package javax.baja.hx.tree;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;

public class Tree
{
  public Tree(TreeModel model)
  {
    this.model = model;
  }
  
  public TreeRenderer getRenderer()
  {
    return renderer;
  }

  public void setRenderer(TreeRenderer renderer)
  {
    this.renderer = renderer;
  }
  
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    op.addJavaScript(BOrd.make("module://hx/javax/baja/hx/tree/tree.js"));

    out.w("<div>");
    
    for(int i=0; i<model.getRootCount(); ++i)
      writeNode(model.getRoot(i), op);
    
    out.w("</div>");
  }
  
  public void writeNode(TreeNode node, HxOp op)
    throws Exception
  {
    renderer.startNode(node, op);
    
    int count = node.getChildCount();
    for(int i=0; i<count; ++i)
      writeNode(node.getChild(i), op);
      
    renderer.endNode(node, op);
  } 
    
  private TreeModel model;
  /**
   * Default renderer; setRenderer must be called before write to take effect.
   */
  private TreeRenderer renderer = new TreeRenderer();
}
