/*
 * A tree table row for the nav file editor that holds a display name, an ord and an icon. Its
 * children live in its own kids list, which getChildCount and getChild read. TransferSupport
 * creates, copies and removes these nodes by editing kids directly.
 */
package com.tridium.workbench.nav.editor;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;

/**
 * Tree table nodes for the NavFileEditor table
 */
class Node
  extends TreeTableNode
{
  /**
   * Builds a node attached straight to the model, as for a root.
   */
  public Node(TreeTableModel model, String name, BOrd ord, BImage icon)
  { 
    super(model); 
    this.name = name;
    this.ord = ord;
    this.icon = icon;
  }
  
  /**
   * Builds a node under the given parent node.
   */
  public Node(TreeTableNode node, String name, BOrd ord, BImage icon)
  { 
    super(node); 
    this.name = name;
    this.ord = ord;
    this.icon = icon;
  }
  
  /**
   * The node's subject is its ord rather than its name.
   */
  public Object getSubject() { return ord; }
  
  public Object getValueAt(int col)
  {
    // Column 0 gives the name; every other column gives the ord's text.
    return col == 0 ? name : ord.toString();
  }
  
  public BImage getIcon() { return icon; } 
  
  public int getChildCount() { return kids.size(); }
  
  public TreeTableNode getChild(int index) { return kids.get(index); }
  
  String   name;
  BOrd ord;
  BImage   icon;
  ArrayList<Node> kids = new ArrayList<>();
  
}
