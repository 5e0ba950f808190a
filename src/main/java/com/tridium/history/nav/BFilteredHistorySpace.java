/*
 * Top-level filtered view of a history space. It lists only devices and folders, each passed
 * through its own filter and wrapped so the history and folder filters apply further down. Lookups
 * by name wrap device and folder children and return null for anything else. Unlike the folder
 * view, any other kind of child is dropped rather than passed through.
 */
package com.tridium.history.nav;

import com.tridium.history.BHistoryFolder;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistorySpace;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilteredHistorySpace provides a filtered view of a history space.
 *
 */
public class BFilteredHistorySpace
  extends BFilteredHistoryNavNode
{

  public BFilteredHistorySpace()
  {
  }

  public BFilteredHistorySpace(BHistorySpace historySpace)
  {
    // All filters null: every device and folder is listed.
    this(historySpace, null, null);
  }
  
  public BFilteredHistorySpace(BHistorySpace historySpace, IFilter deviceFilter, IFilter historyFilter)
  {
    // This constructor leaves folderFilter null, so all folders are accepted unless the
    // four-argument form is used.
    this.historyNavNode = historySpace; 
    this.deviceFilter = deviceFilter;
    this.historyFilter = historyFilter;
  }
  
  public BFilteredHistorySpace(BHistorySpace historySpace, IFilter deviceFilter, IFilter historyFilter, IFilter folderFilter)
  {
    this(historySpace, deviceFilter, historyFilter);
    this.folderFilter = folderFilter;
  }
  
  public boolean hasNavChildren() 
  {
    return true;
  }
  
  public BINavNode getNavChild(String name)
  {
    BINavNode navChild = historyNavNode.getNavChild(name);
    
    if (navChild instanceof BHistoryDevice)
    {
      // Only the history filter is passed down. Device wrappers do not use device or folder
      // filters.
      return new BFilteredHistoryDevice((BHistoryDevice) navChild, historyFilter);
    }
    else if (navChild instanceof BHistoryFolder)
    {
      return new BFilteredHistoryFolder((BHistoryFolder) navChild, historyFilter, folderFilter);
    }

    // Unlike the folder view, an unknown name or a child of any other kind gives null here, not
    // the raw node.
    return null;
  }
  
  public BINavNode resolveNavChild(String name)
  {
    BINavNode navChild = historyNavNode.resolveNavChild(name);
    
    if (navChild instanceof BHistoryDevice)
    {
      return new BFilteredHistoryDevice((BHistoryDevice) navChild, historyFilter);
    }
    else if (navChild instanceof BHistoryFolder)
    {
      return new BFilteredHistoryFolder((BHistoryFolder) navChild, historyFilter, folderFilter);
    }

    return null;
  }

  public BINavNode[] getNavChildren()
  {
    BINavNode[] navChildren = historyNavNode.getNavChildren();
    
    if (navChildren.length == 0)
    {
      return navChildren;
    }

    List<BINavNode> filteredNavChildren = new ArrayList<BINavNode>();
    for (int i = 0; i < navChildren.length; i++)
    {
      if (navChildren[i] instanceof BHistoryDevice)
      {
        // The device filter is checked against the raw device before it is wrapped.
        if (deviceFilter == null || deviceFilter.accept(navChildren[i]))
        {
          filteredNavChildren.add(new BFilteredHistoryDevice((BHistoryDevice) navChildren[i], historyFilter));
        }
      }
      else if (navChildren[i] instanceof BHistoryFolder)
      {
        if (folderFilter == null || folderFilter.accept(navChildren[i]))
        {
          filteredNavChildren.add(new BFilteredHistoryFolder((BHistoryFolder) navChildren[i], historyFilter, folderFilter));
        }
      }
    }
    return filteredNavChildren.toArray(new BINavNode[filteredNavChildren.size()]);      
  }
  
  // //////////////////////////////////////////////////////////////////////////
  // Type
  // //////////////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilteredHistorySpace.class);
}
