/*
 * Shows a directory hierarchy as a tree in which each folder has a checkbox. The model builds
 * every node for the root directory and its whole subtree at once. The controller sends a mouse
 * press to the expander, the checkbox or the label. Nodes hold the checked and check-enabled
 * flags. Changing a check can spread to children or parents by cascade policy, and every node that
 * changed is collected into one event. The model passes that event to the owning tree's
 * nodeChecked topic. The renderer draws the box to the left of the usual icon and text.
 */
package com.tridium.platform.ui.util;

import com.tridium.ui.theme.Theme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeNodeRenderer;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.util.PatternFilter;

public class BDirectoryTree
  extends BTree
{
  /**
   * Fired with a BDirectoryNodeEvent that lists the nodes whose checked flag changed in one
   * setChecked call, including nodes reached by cascading.
   */
  public static final Topic nodeChecked = newTopic(0, null);

  public void fireNodeChecked(BDirectoryNodeEvent event)
  {
     fire(nodeChecked, event, null);
  }

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectoryTree.class);

////////////////////////////////////////////////////////////////
//Constructors
////////////////////////////////////////////////////////////////

  public BDirectoryTree()
  {
    // The default model has no root, so the tree shows nothing until setRootDirectory is called.
    this(new DirectoryTreeModel(), new DirectoryTreeController());
  }

  public BDirectoryTree(TreeModel model)
  {
    this(model, new DirectoryTreeController());
  }

  public BDirectoryTree(TreeModel model, TreeController controller)
  {
    super(model, controller);
    // The getDirectory* accessors cast the model, controller and renderer to the nested types, so
    // replacing any of them with another type makes those accessors throw ClassCastException.
    setNodeRenderer(new DirectoryTreeNodeRenderer());
    setSelection(new TreeSelection());
  }

////////////////////////////////////////////////////////////////
//Model
////////////////////////////////////////////////////////////////

  public void setModel(TreeModel model)
  {
    super.setModel(model);
  }

  public DirectoryTreeModel getDirectoryTreeModel() 
  {
    return (DirectoryTreeModel)getModel(); 
  }

////////////////////////////////////////////////////////////////
//Controller
////////////////////////////////////////////////////////////////

  public void setController(TreeController controller)
  {
    super.setController(controller);
  }

  public DirectoryTreeController getDirectoryTreeController() 
  {
    return (DirectoryTreeController)getController(); 
  }

////////////////////////////////////////////////////////////////
//Renderer
////////////////////////////////////////////////////////////////

  public DirectoryTreeNodeRenderer getDirectoryTreeNodeRenderer()
  {
    return (DirectoryTreeNodeRenderer)getNodeRenderer();
  }

////////////////////////////////////////////////////////////////
//DirectoryTreeController
////////////////////////////////////////////////////////////////

  public static class DirectoryTreeController
    extends TreeController
  {

////////////////////////////////////////////////////////////////
//Event Handling
////////////////////////////////////////////////////////////////

    public void mousePressed(BMouseEvent evt)
    {                         
      // Focus is taken on every press, even one that lands on empty space.
      getTree().requestFocus();
      		
      double x = evt.getX(); 
      double y = evt.getY();
      // The cast assumes every node in the model is a DirectoryTreeNode.
      DirectoryTreeNode target = (DirectoryTreeNode)getTree().yToTreeNode(y);    
 
      if(target != null)
      {
	// Hit tests run in a fixed order: expander first, then checkbox, then label. A press anywhere
	// else on the row clears the selection.
	if (target.inExpander(x, y))
	{
	  // toggle open-close state
	  getTree().toggleExpanded(target);
	}
	else if(target.inCheckBox(x))
	{
	  // Clicks on a disabled checkbox are ignored here, and toggleChecked also skips disabled
	  // nodes while it cascades.
	  if (target.isCheckEnabled())
	  {
	    // toggle checked state and relayout
  	    target.toggleChecked(getCascadeDescendantPolicy(), getCascadeAncestorPolicy());
	    // Relayout is needed so the changed check marks, and any changed widths, are painted
	    // again.
	    getTree().relayout();
	  }
	}
	else if(target.isSelection(x, y))
	{
	  // mouse selection
	  mouseSelection(target, evt);
	      
	  // handle select action
	  if (!evt.isButton3Down() && evt.getClickCount() == 2)
	  {
	    // The select action runs only on a double click that is not made with the third button.
	    doSelectAction(target, evt.getX(), evt.getY());
	  }
	}
	else   			
        { 		
	  // Clearing target means a popup raised from this press gets no node.
	  target = null;
	  mouseSelection(null, evt);
	}
      		
      }
      else
      {
	mouseSelection(null, evt);
      } 
  
      // The popup check comes after selection handling, so a right click on a label selects that
      // node before the menu opens.
      if (evt.isPopupTrigger()) 
      {
	popup(evt, target);
      }

    }

////////////////////////////////////////////////////////////////
//Cascade Policies
////////////////////////////////////////////////////////////////
  
    public BTreeCascadePolicy getCascadeAncestorPolicy()
    {
      return cascadeAncestorPolicy;
    }
    public void setCascadeAncestorPolicy(BTreeCascadePolicy value)
    {
      cascadeAncestorPolicy = value;
    }

    public BTreeCascadePolicy getCascadeDescendantPolicy()
    {
      return cascadeDescendantPolicy;
    }
    public void setCascadeDescendantPolicy(BTreeCascadePolicy value)
    {
      cascadeDescendantPolicy = value;
    }

////////////////////////////////////////////////////////////////
//Fields
////////////////////////////////////////////////////////////////

    private BTreeCascadePolicy cascadeAncestorPolicy=BTreeCascadePolicy.never;
    /**
     * The controller passes these defaults to toggleChecked on every checkbox click: descendants
     * use always and ancestors use never.
     */
    private BTreeCascadePolicy cascadeDescendantPolicy=BTreeCascadePolicy.always;
  }

////////////////////////////////////////////////////////////////
//DirectoryTreeModel
////////////////////////////////////////////////////////////////

  public static class DirectoryTreeModel
    extends TreeModel
  {

////////////////////////////////////////////////////////////////
//Config
////////////////////////////////////////////////////////////////

    public void setRootDirectory(BDirectory dir)
    {
      // A null directory empties the tree, and getRootCount then returns 0.
      if(dir == null)
      {
        root = null;
      }
      else
      {
	// Building the root lists the whole directory subtree at once through DirectoryTreeNode.init.
	root = new DirectoryTreeNode(this, dir);
	// The root's own checkbox is disabled, so clicks and enabled-observing cascades leave it
	// unchanged. The one-argument setChecked can still change it.
	root.setCheckEnabled(false);
      }

      updateTree();
    }

////////////////////////////////////////////////////////////////
//Event Handling
////////////////////////////////////////////////////////////////

  public void fireNodeChecked(BDirectoryNodeEvent event)
  {
     // If the model is not attached to a BDirectoryTree, the event is dropped without notice.
     BTree t = getTree();
     if (t instanceof BDirectoryTree)  
       ((BDirectoryTree)t).fireNodeChecked(event);
  }
  
////////////////////////////////////////////////////////////////
//TreeModel
////////////////////////////////////////////////////////////////

    public int getRootCount()
    {
      return root == null ? 0 : 1;
    }
    
    public Iterator<BDirectory> getCheckedDirectories()
    {
      return getCheckedDirectories(true);
    }

    public Iterator<BDirectory> getCheckedDirectories(boolean checkValue)
    {
      ArrayList<BDirectory> result = new ArrayList<BDirectory>();
      // The walk is pre-order, so each directory comes before its subdirectories in the result.
      getCheckedDirectories(root, checkValue, result);
      return result.iterator();
    }

    private void getCheckedDirectories(DirectoryTreeNode node, boolean checkValue, Collection<BDirectory> list)
    {
      // With checkValue false, this collects the unchecked directories instead.
      if (node.isChecked() == checkValue)
        list.add(node.getDirectory());
      
      for(int i=0; i<node.getChildCount(); i++)
      {
	getCheckedDirectories((DirectoryTreeNode)node.getChild(i), checkValue, list);
      }      
    }
    
    public void setDirectoryStates(DirectoryTreeNode node, PatternFilter[] filter, boolean checkValue, boolean enableValue, boolean expandedValue)
    {
      if(node != null)
      {
	String name = node.getDirectory().getFileName();
	// Each filter is matched against the node's own file name, not its full path. Children are
	// visited whether or not the node matched.
	for (int i=0; i<filter.length; i++)
	{
	  if (filter[i].accept(name))
	  {
	    // The one-argument setChecked does not cascade and ignores the enabled flag. It fires its
	    // own event, so each matching filter can fire one.
	    node.setChecked(checkValue);
	    node.setCheckEnabled(enableValue);
	    node.setExpanded(expandedValue);
	  }
	}
		
	for(int i=0; i<node.getChildCount(); i++)
	{
	  setDirectoryStates((DirectoryTreeNode)node.getChild(i), filter, checkValue, enableValue, expandedValue);
	}
      }
    }

    public TreeNode getRoot(int index) 
    { 
      return root;
    }

    public TreeNode findNode(FilePath path)
    {
      // Example: for root path /a/b and path /a/b/c/d, the prefix check passes on depth 2, and the
      // walk then follows child c and then child d by name.
      FilePath rootPath = root.getDirectory().getFilePath();      
      if ((path.getAbsoluteMode() != rootPath.getAbsoluteMode()) || 
          (path.depth() < rootPath.depth()))
      {   
        return null;
      }
      else
      {
        // Every name in the root's path must equal the name at the same place in the requested
        // path. Otherwise the path lies outside this tree.
        for (int i = 0; i < rootPath.depth(); i++)
        {
          if (!rootPath.nameAt(i).equals(path.nameAt(i)))   
            return null;
        }
      }
  
      DirectoryTreeNode node = root;
      for (int i = rootPath.depth(); i < path.depth(); i++)
      {
        // The lookup is a linear scan that returns the first child with that file name, or null,
        // which ends the search.
        node = (DirectoryTreeNode)node.getChild(path.nameAt(i));
        
        if (node == null)
          return null;
      }
      return node;
    }
 
////////////////////////////////////////////////////////////////
//Fields
////////////////////////////////////////////////////////////////
    
    private DirectoryTreeNode root;
  
  }

////////////////////////////////////////////////////////////////
//DirectoryTreeNode
////////////////////////////////////////////////////////////////

  public static class DirectoryTreeNode
    extends TreeNode
  {

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////

    public DirectoryTreeNode(DirectoryTreeModel model, BDirectory dir)
    {
      super(model);
      init(dir);
    }

    public DirectoryTreeNode(BDirectory dir, DirectoryTreeNode parent)
    {
      super(parent);
      init(dir);
    }

    /**
     * Only directories become child nodes, and each child builds its own subtree in turn. Checked
     * exceptions from listing are wrapped in RuntimeException, while runtime exceptions pass
     * through unchanged.
     */
    private void init(BDirectory dir)
    {
      this.dir = dir;

      childNodes = new ArrayList<TreeNode>();
      try
      {       
        for(BIFile kid : dir.listFiles())
	{
	  if (kid.isDirectory())
	    childNodes.add(new DirectoryTreeNode((BDirectory)kid, this));
	}        
      }
      catch(RuntimeException re)
      {
        throw re;
      }
      catch(Exception e)
      {
        throw new RuntimeException(e);
      }
      
      // Every node starts expanded, so the whole built tree is visible at first.
      setExpanded(true);
    }

    public BIFile getFile() { return getDirectory(); }
    
    public BDirectory getDirectory() { return dir; }

////////////////////////////////////////////////////////////////
//Checking
////////////////////////////////////////////////////////////////

    public boolean inCheckBox(double x)
    {
      // The hit zone is 10 units wide and starts 10 units past the expander. Example: getX() 0 and
      // an expander width of 16 give a zone from 26 to 36.
      double checkBoxX0 = getX() + Theme.tree().getExpanderWidth() + 10.0;
      double checkBoxX1 = checkBoxX0 + 10.0;
      return x >= checkBoxX0 && x <= checkBoxX1;
    }

    public boolean isChecked()
    {
      return checked;
    }

    public void setChecked(boolean value)
    {
      setChecked(value, BTreeCascadePolicy.never, BTreeCascadePolicy.never, false);
    }

    public void setChecked(boolean value, BTreeCascadePolicy cascadeDescendants)
    {
      setChecked(value, cascadeDescendants, BTreeCascadePolicy.never, false);
    }
    
    public void setChecked(boolean value, BTreeCascadePolicy cascadeDescendants, BTreeCascadePolicy cascadeAncestors, boolean observeEnabled)
    {      
      // One event collects every change made during the cascade and is fired once after it
      // finishes, even when nothing changed.
      BDirectoryNodeEvent event = new BDirectoryNodeEvent();
      setChecked(value, cascadeDescendants, cascadeAncestors, event, observeEnabled);
      ((DirectoryTreeModel)getModel()).fireNodeChecked(event);      
    }
    
    private void setChecked(boolean value, BTreeCascadePolicy cascadeDescendants, BTreeCascadePolicy cascadeAncestors, BDirectoryNodeEvent event, boolean observeEnabled)
    {
      // A node is recorded only if its flag actually changes. When observeEnabled is true, a
      // disabled node keeps its state, but the cascade still passes through it to its neighbours.
      if ((checked != value) && (isCheckEnabled() || !observeEnabled))
      {
        checked = value; 
        event.addNode(this);
      }
    
      // Children are called with ancestor cascading turned off, and parents with descendant
      // cascading turned off. Each recursion therefore goes in one direction only and never comes
      // back.
      if (cascadeDescendants.cascade(value))      
      {
	for(int i=0; i<getChildCount(); i++)
	{
	  ((DirectoryTreeNode)getChild(i)).setChecked(value, BTreeCascadePolicy.always, BTreeCascadePolicy.never, event, observeEnabled);
	}
      }
       
      if (cascadeAncestors.cascade(value))
      {
	TreeNode parent = getParent();
	if(parent != null && parent instanceof DirectoryTreeNode)
	{
	  ((DirectoryTreeNode)parent).setChecked(value, BTreeCascadePolicy.never, BTreeCascadePolicy.always, event, observeEnabled);
	}
      }
    }

    public boolean isCheckEnabled()
    {
      return checkEnabled;
    }

    public void setCheckEnabled(boolean value)
    {
      setCheckEnabled(value, false);
    }

    public void setCheckEnabled(boolean value, boolean cascade)
    {
      // With cascade true, every descendant gets the same enabled value. Checked flags are not
      // touched.
      checkEnabled = value;
      if(cascade)
      {
	for(int i=0; i<getChildCount(); i++)
	  ((DirectoryTreeNode)getChild(i)).setCheckEnabled(value, true);
      }
    }

    
//////////////////////////////////////////////////////////////// 
//Checked State  
//////////////////////////////////////////////////////////////// 
 
    public void toggleChecked()
    {
      toggleChecked(BTreeCascadePolicy.never, BTreeCascadePolicy.never);
    }
 
    public void toggleChecked(BTreeCascadePolicy cascadeDescendants)
    {
      toggleChecked(cascadeDescendants, BTreeCascadePolicy.never);       
    }
 
    public void toggleChecked(BTreeCascadePolicy cascadeDescendants, BTreeCascadePolicy cascadeAncestors)
    {
      // Toggling observes the enabled flag, so disabled nodes keep their state during a
      // user-driven cascade.
      setChecked(!isChecked(), cascadeDescendants, cascadeAncestors, true);
    }
 
////////////////////////////////////////////////////////////////
//DirectoryTreeNode
////////////////////////////////////////////////////////////////
    
    public String getText()
    {
      return dir.getFileName();
    }

    public BImage getIcon()
    {
      // The greyed icon marks nodes whose checkbox is disabled.
      return checkEnabled ? icon : disabledIcon;
    }

    public int getChildCount()
    {
      return childNodes.size();
    }
    
    public TreeNode getChild(int index)
    {
      return childNodes.get(index);
    }
    
    public TreeNode getChild(String dirName)
    {                     
      for(int i=0; i<getChildCount(); i++)
      {
        // Names are compared exactly, and the first match is returned.
        if(((DirectoryTreeNode)getChild(i)).getDirectory().getFileName().equals(dirName))
        {
          return getChild(i);
        }
      }
      return null;
    }

////////////////////////////////////////////////////////////////
//Fields
////////////////////////////////////////////////////////////////
  
    private boolean checked=true;
    /**
     * Nodes start both checked and enabled, so a newly built tree reports every directory from
     * getCheckedDirectories().
     */
    private boolean checkEnabled=true;
    
    private ArrayList<TreeNode> childNodes;
    private BDirectory dir;
   
    public static final BImage icon = BImage.make("module://icons/x16/folder.png");
    /**
     * Derived from the folder icon, so both images stay in step.
     */
    public static final BImage disabledIcon = icon.getDisabledImage(); 
  }


////////////////////////////////////////////////////////////////
//DirectoryNodeRenderer
////////////////////////////////////////////////////////////////

  public static class DirectoryTreeNodeRenderer
    extends TreeNodeRenderer
  {

    
    public double getWidth(TreeNode node)
    {
      // The extra 12 units are the 10-unit box plus a 2-unit gap, which matches the shift that
      // paintNode gives the label.
      return super.getWidth(node) + 10.0 + 2.0;
    }
    
    public BBrush getForeground(TreeNode node)
    {
      DirectoryTreeNode dtn = (DirectoryTreeNode)node;
      return dtn.isCheckEnabled() ? Theme.checkBox().getControlForeground() : Theme.checkBox().getControlShadow();
    }
    
    public void paintNode(Graphics g, TreeNode node, double x, double y)
    {  
      // The standard icon and text are moved right by 12 units to make room for the box drawn at
      // x.
      super.paintNode(g, node, x+12.0, y);
      
      DirectoryTreeNode dtn = (DirectoryTreeNode)node;
      // The 10-unit box is centred vertically in the row: its top is half the row height minus 5.
      double cy = y + getHeight() / 2.0 - 5.0;
      
      double cw = 10.0;
      double ch = 10.0;
      
      g.setBrush(getForeground(node));
      // getForeground returns the shadow colour for disabled nodes, so their boxes appear greyed.
      g.strokeRect(x, cy, cw, ch);
      
      if(dtn.isChecked())
      {
        // The check mark is a cross made of two diagonals. The second line uses cw as its vertical
        // offset, which works only because cw and ch are equal.
        g.strokeLine(x, cy, x+cw, cy+ch);
	g.strokeLine(x, cy+cw, x+cw, cy);
      }
    }
   
  }  

}
