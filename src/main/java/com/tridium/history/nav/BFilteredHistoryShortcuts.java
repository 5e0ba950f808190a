/*
 * Wraps a history shortcuts node so that its histories pass through the history filter. Nested
 * shortcut nodes are re-wrapped with the same filter, so filtering reaches every level. Children
 * that are neither shortcuts nor histories are dropped from the listing, but they can still be
 * returned by a lookup by name.
 */
package com.tridium.history.nav;

import com.tridium.history.BHistoryShortcuts;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BIHistory;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilteredHistoryShortcuts provides a filtered view of history shortcuts.
 *
 */
public class BFilteredHistoryShortcuts
  extends BFilteredHistoryNavNode
{

  public BFilteredHistoryShortcuts()
  {
  }

  public BFilteredHistoryShortcuts(BHistoryShortcuts shortcuts)
  {
    // A null history filter keeps every history.
    this(shortcuts, null);
  }
  
  public BFilteredHistoryShortcuts(BHistoryShortcuts shortcuts, IFilter historyFilter)
  {
    this.historyNavNode = shortcuts;
    this.historyFilter = historyFilter;
  }
  
  public boolean hasNavChildren()
  {
    return true;
  }
  
  public BINavNode getNavChild(String name)
  {
    // Lookup by name does not filter: a rejected history is still returned by its name.
    BINavNode navChild = historyNavNode.getNavChild(name);
    
    if (navChild instanceof BHistoryShortcuts)
    {
      return new BFilteredHistoryShortcuts((BHistoryShortcuts) navChild, historyFilter);
    }

    return navChild;
  }
  
  public BINavNode resolveNavChild(String name)
  {
    BINavNode navChild = historyNavNode.resolveNavChild(name);
    
    if (navChild instanceof BHistoryShortcuts)
    {
      return new BFilteredHistoryShortcuts((BHistoryShortcuts) navChild, historyFilter);
    }
    
    return navChild;
  }

  public BINavNode[] getNavChildren()
  {
    BINavNode[] histories = historyNavNode.getNavChildren();
    if (histories.length == 0)
    {
      return histories;
    }
    List<BINavNode> filteredHistories = new ArrayList<BINavNode>();
    for (int i = 0; i < histories.length; i++)
    {
      // Nested shortcut nodes are always listed, even when no history below them passes the
      // filter.
      if (histories[i] instanceof BHistoryShortcuts)
      {
        filteredHistories.add(new BFilteredHistoryShortcuts((BHistoryShortcuts) histories[i], historyFilter));
      }
      else if (histories[i] instanceof BIHistory)
      {
        if (historyFilter == null || historyFilter.accept(histories[i]))
        {
          filteredHistories.add(histories[i]);
        }
      }
    }
    return filteredHistories.toArray(new BINavNode[filteredHistories.size()]);      
  }
 
  // //////////////////////////////////////////////////////////////////////////
  // Type
  // //////////////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilteredHistoryShortcuts.class);
}
