package com.tridium.workbench.propsheet;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/**
 * PropSheetState records which entries are expanded.
 */
public class PropSheetState
{
  ////////////////////////////////////////////////////////
  // Save/Restore
  ////////////////////////////////////////////////////////

  /**
   * Save the current state of the sheet.
   */
  static void save(BPropertySheet view)
  {
    try
    {
      // get the view key (if null we don't have a shell)
      String key = toKey(view);
      // Without a shell there is no key, so nothing is saved.
      if (key == null) return;
      
      // save the root state
      PropSheetState state = new PropSheetState(key);
      // The empty path stands for the root and is skipped on restore.
      state.save("", view.sheet.root);
      
      // remember it in the cache
      add(state);
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Restore the state of the sheet.
   */
  static void restore(BPropertySheet view)
  {
    try
    {
      String key = toKey(view);
      PropSheetState state = get(key);
      if (state != null)
      {
        state.restore(view.sheet.root);
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * The key is the active ord without the view query,
   * or null if the view has no shell.
   */
  static String toKey(BWbView view)
  {
    BWbShell shell = view.getWbShell();
    if (shell == null) return null;
    // Views of the same target share one saved state whatever view query was used.
    return  "" + shell.getActiveOrdTarget().getOrdWithoutViewQuery();
  }
  
  ////////////////////////////////////////////////////////
  // Cache
  ////////////////////////////////////////////////////////

  /**
   * Get the state with this key or the last one if none found.
   */
  static PropSheetState get(String key)
  {
    for (int i=history.size()-1; i>=0; --i)
    {
      PropSheetState state = history.get(i);
      if (state.key.equals(key)) return state;
    }
    // If no state matches the key, the most recent one is used, so expansion carries over between
    // targets with matching slot names.
    return (PropSheetState)history.last();
  }
  
  /**
   * Add a new state to the cache.
   */
  static void add(PropSheetState state)
  {
    // Holds at most 11 states; the oldest is dropped first.
    if (history.size() > 10) history.remove(0);
    history.add(state);
  }
  
  ////////////////////////////////////////////////////////
  // State
  ////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  PropSheetState(String key)
  {
    this.key = key;
  }
  
  /**
   * Record expansion of entry.
   */
  void save(String path, BPropertyEntry entry)
  {
    // record this path and get the child entries
    expands.add(path);
    BPropertyEntry[] kids = entry.getChildEntries();
    
    // walk down the tree saving expanded entries
    for (int i=0; i<kids.length; ++i)
    {
      BPropertyEntry kid = kids[i];
      // Collapsed entries end the walk, so their expanded descendants are not recorded.
      if (kid.isExpanded)
      {
        // Paths are built from slot names, for example "/a/b", and parsed back as a SlotPath on
        // restore.
        save(path + "/" + kid.property.getName(), kid);
      }
    }
  }

  /**
   * Expand entries which are recorded.
   */
  void restore(BPropertyEntry root)
  {
    // try to expand everything
    if (expands.size() == 0) return;
    for (int i=0; i<expands.size(); ++i)
    {
      String pathStr = expands.get(i);
      if (pathStr.length() == 0) continue;  // root 
      SlotPath path = new SlotPath(pathStr);
      tryToExpand(root, path);
    }
    
    // layout
    root.relayout();
  }
  
  void tryToExpand(BPropertyEntry entry, SlotPath path)
  {
    for (int i=0; i<path.depth(); ++i)
    {
      String name = path.nameAt(i);
      // Child entries are looked up under the slot name prefixed with "e_"; a missing or non-entry
      // child stops the walk.
      Object kid = entry.get("e_" + name);
      if (!(kid instanceof BPropertyEntry)) return;
      entry = (BPropertyEntry)kid;
      // Each ancestor along the path is expanded before its child is looked up, since the children
      // may not exist until expansion.
      entry.expand();
    }
  }
  
  ////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////

  static Array<PropSheetState> history = new Array<PropSheetState>(PropSheetState.class);
  final String key;
  Array<String> expands = new Array<String>(String.class);
}
