/*
 * Carries one or more directory tree nodes from a source widget as a widget event. Nodes are kept
 * in the order given, duplicates included. getNodes copies them into a new array on each call, so
 * changing that array does not alter the event.
 */
package com.tridium.platform.ui.util;

import java.util.ArrayList;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;

public class BDirectoryNodeEvent extends BWidgetEvent
{
  public BDirectoryNodeEvent(BWidget source, BDirectoryTree.DirectoryTreeNode pNode) 
  {
    this(source);
    nodes.add(pNode);
  }
  
  /**
   * Elements are added in array order; a null array throws before any node is added.
   */
  public BDirectoryNodeEvent(BWidget source, BDirectoryTree.DirectoryTreeNode[] pNodes) 
  {
    this(source);
    for(int i = 0; i < pNodes.length; i++)
    {
      nodes.add(pNodes[i]);
    }
  }
  
  public void addNode(BDirectoryTree.DirectoryTreeNode pNode)
  {
    nodes.add(pNode);
  }
  
  public BDirectoryTree.DirectoryTreeNode[] getNodes()
  {
    BDirectoryTree.DirectoryTreeNode[] result = new BDirectoryTree.DirectoryTreeNode[nodes.size()];
    nodes.toArray(result);
    return result;
  }
  
  public BDirectoryNodeEvent() {}
  /**
   * Every constructor except the no-argument one passes id 1 to the superclass through this one.
   */
  public BDirectoryNodeEvent(BWidget source) { super(1, source); }
  private ArrayList<BDirectoryTree.DirectoryTreeNode> nodes = new ArrayList<>();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectoryNodeEvent.class);
}
