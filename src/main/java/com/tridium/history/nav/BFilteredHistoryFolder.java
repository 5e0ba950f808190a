/*
 * Wraps a history folder so that devices, subfolders and histories below it are filtered, and
 * re-wraps each device or folder child so the filters carry on down the tree. Lookups by name wrap
 * but never filter, while getNavChildren both wraps and filters. Any child that is not a device,
 * folder or history passes through unchanged.
 */
package com.tridium.history.nav;

import com.tridium.history.BHistoryFolder;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BIHistory;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilteredHistoryFolder provides a filtered view of a history folder.
 *
 */
public class BFilteredHistoryFolder
  extends BFilteredHistoryNavNode
{

  public BFilteredHistoryFolder()
  {
  }
  
  public BFilteredHistoryFolder(BHistoryFolder historyFolder)
  {
    // Both filters null: nothing below this folder is hidden.
    this(historyFolder, null, null);
  }
  
  public BFilteredHistoryFolder(BHistoryFolder historyFolder, IFilter historyFilter, IFilter folderFilter)
  {
    this.historyNavNode = historyFolder;
    this.historyFilter = historyFilter;
    this.folderFilter = folderFilter;
  }
  
  public boolean hasNavChildren()
  {
    return true;
  }

  public BINavNode getNavChild(String name)
  {
    // Lookup by name applies no filter, so a child that getNavChildren would hide can still be
    // reached by its name.
    BINavNode navChild = historyNavNode.getNavChild(name);
    
    if (navChild instanceof BHistoryDevice)
    {
      return new BFilteredHistoryDevice((BHistoryDevice) navChild, historyFilter);
    }
    else if (navChild instanceof BHistoryFolder)
    {
      return new BFilteredHistoryFolder((BHistoryFolder) navChild, historyFilter, folderFilter);
    }

    // Other children, and null when the name is unknown, are returned unwrapped.
    return navChild;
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

    return navChild;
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
        // deviceFilter is set only through setDeviceFilter, since the constructors leave it null.
        // While it is null every device is kept.
        if (deviceFilter == null || deviceFilter.accept(navChildren[i]))
        {
          filteredNavChildren.add(new BFilteredHistoryDevice((BHistoryDevice) navChildren[i], historyFilter));
        }
      }
      else if (navChildren[i] instanceof BHistoryFolder)
      {
        if (folderFilter == null || folderFilter.accept(navChildren[i]))
        {
          // Nested folder wrappers get the history and folder filters only, so their deviceFilter
          // starts out null.
          filteredNavChildren.add(new BFilteredHistoryFolder((BHistoryFolder) navChildren[i], historyFilter, folderFilter));
        }
      }
      else if (historyFilter == null || !(navChildren[i] instanceof BIHistory) || historyFilter.accept(navChildren[i]))
      {
        filteredNavChildren.add(navChildren[i]);
      }
    }
    return filteredNavChildren.toArray(new BINavNode[filteredNavChildren.size()]);      
  }
  
  // //////////////////////////////////////////////////////////////////////////
  // Type
  // //////////////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilteredHistoryFolder.class);
}
