/*
 * Builds a tree of path nodes that records which server files must be deleted and which must be
 * kept, then turns that tree into delete entries on a file transfer message. Paths are normalized
 * and placed under one of three root maps (sys home, user home, local absolute), each node holding
 * a status made of keep/clean bits. Marking a node propagates: an "all" state is pushed down to
 * existing children and a matching "some" state is pushed up to ancestors. Callers mark files with
 * clean and keep first, then call addTransferElements to collect the deletions.
 */
package com.tridium.platform.daemon.file;

import com.tridium.platform.daemon.message.FileTransferMessage;

import java.util.Iterator;
import java.util.TreeMap;

import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;

/**
 * This is a utility class to track what files are
 * to be cleaned (deleted on the server).  This class
 * includes functionality for tracking the state of
 * a file and cascading that up (to the parents)
 * and down (to the children).
 */
public class DirectoryClean
{
  /**
   * Mark the specified file as needing to be
   * cleaned (i.e. deleted).
   */
  public void clean(BIFileStore store)
  {
    if (store == null) return;
    // The store is attached before the transition so a directory's child nodes already exist when
    // CLEAN_ALL cascades down to them.
    FilePath path = normalizePath(store.getFilePath());
    Node node = makeNode(path);
    node.setStore(store);
    node.transition(CLEAN_ALL);
  }

  /**
   * Mark the specified filename as should be kept.
   * This should only be done if not cleaned.
   */
  public void keep(FilePath path)
  {
    // Keeping a path that was already cleaned still works: for example, after cleaning directory d
    // with children a and b, keeping d/a leaves d as KEEP_SOME|CLEAN_SOME, a as KEEP_ALL and b as
    // CLEAN_ALL, so only b is deleted.
    makeNode(normalizePath(path)).transition(KEEP_ALL);
  }

  /**
   * Add all the elements to clean to the specified
   * file transfer message.
   */
  public void addTransferElements(FileTransferMessage message)
  {
    // Roots are visited as sys home, then user home, then local; each TreeMap yields its nodes
    // sorted by name.
    Iterator<Node> sysHomeIter = sysHomeAbsRootsByName.values().iterator();
    while(sysHomeIter.hasNext())   sysHomeIter.next().addTransferElements(message);

    Iterator<Node> userHomeIter = userHomeAbsRootsByName.values().iterator();
    while(userHomeIter.hasNext()) userHomeIter.next().addTransferElements(message);

    Iterator<Node> localIter = localAbsRootsByName.values().iterator();
    while(localIter.hasNext())     localIter.next().addTransferElements(message);
  }

  /**
   * Dump to standard out
   */
  public void dump()
  {
    Iterator<Node> sysHomeIter = sysHomeAbsRootsByName.values().iterator();
    while(sysHomeIter.hasNext())   sysHomeIter.next().dump("!");

    Iterator<Node> userHomeIter = userHomeAbsRootsByName.values().iterator();
    while(userHomeIter.hasNext()) userHomeIter.next().dump("~");

    Iterator<Node> localIter = localAbsRootsByName.values().iterator();
    while(localIter.hasNext())     localIter.next().dump("/");
  }

  /**
   * Ensure path is normalized.
   */
  private FilePath normalizePath(FilePath value)
  {
    // Sys home and user home paths are already in normal form; a null path is passed through
    // unchanged.
    if (value == null || value.isSysHomeAbsolute() || value.isUserHomeAbsolute())
      return value;

    if (!value.isLocalAbsolute())
      throw new IllegalArgumentException("path must be sys home or local absolute");

    if (value.depth() == 0)                    return value;
    // Only local absolute paths whose first name is exactly "niagara" or "niagarad" are rewritten;
    // any other local path is kept as local absolute.
    if (!value.nameAt(0).equals("niagara") &&
        !value.nameAt(0).equals("niagarad")) return value;

    if (value.nameAt(0).equals("niagara"))
    {
      // Drops the leading "niagara" name and rebuilds the rest under the sys home root; for
      // example, local names niagara, a, b become a, b under "!".
      FilePath result = new FilePath("!");
      for(int i=1; i<value.depth(); ++i)
        result = result.merge(value.nameAt(i));
      return result;
    }
    else
    {
      FilePath result = new FilePath("~");
      for(int i=1; i<value.depth(); ++i)
        result = result.merge(value.nameAt(i));
      return result;
    }
  }

  /**
   * Create a node hierarchy for the specified path
   */
  private Node makeNode(FilePath path)
  {
    // A path with no names cannot be stored, because each node needs a first name to key it in a
    // root map.
    if (path.depth() == 0)
      throw new IllegalArgumentException("root path");

    TreeMap<String, Node> rootsByName = null;
    if (path.isSysHomeAbsolute())        rootsByName = sysHomeAbsRootsByName;
    else if (path.isUserHomeAbsolute())  rootsByName = userHomeAbsRootsByName;
    else if (path.isLocalAbsolute())     rootsByName = localAbsRootsByName;
    else
      throw new IllegalArgumentException("Path must be sys home or local absolute");

    Node node = rootsByName.get(path.nameAt(0));
    if (node == null)
    {
      node = new Node(null, path.nameAt(0));
      rootsByName.put(path.nameAt(0), node);
    }

    // Intermediate directories are created as needed and start as UNKNOWN until a transition
    // reaches them.
    for(int i=1; i<path.depth(); ++i)
      node = node.makeChild(path.nameAt(i));

    return node;
  }

//////////////////////////////////////////////////////////////////////////
// Instance Fields
//////////////////////////////////////////////////////////////////////////

  private TreeMap<String, Node> sysHomeAbsRootsByName   = new TreeMap<String, Node>();
  private TreeMap<String, Node> userHomeAbsRootsByName = new TreeMap<String, Node>();
  private TreeMap<String, Node> localAbsRootsByName      = new TreeMap<String, Node>();

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  private static final int UNKNOWN       = 0x0;
  /**
   * Each status is a separate bit, so KEEP_SOME|CLEAN_SOME (0x11) can record a directory that has
   * both kept and cleaned content.
   */
  private static final int KEEP_SOME     = 0x1;
  private static final int KEEP_ALL      = 0x2;
  private static final int CLEAN_SOME    = 0x10;
  private static final int CLEAN_ALL     = 0x20;

  /**
   * Cascade flags are masked off as a transition spreads, so an update moving up never turns back
   * down and one moving down never turns back up.
   */
  private static final int CASCADE_PARENT    = 0x1;
  private static final int CASCADE_CHILD     = 0x10;
  private static final int CASCADE_ANY       = 0x11;

//////////////////////////////////////////////////////////////////////////
// Node
//////////////////////////////////////////////////////////////////////////

  private static class Node
  {
    /**
     * A null parent marks a root node, which is where upward cascades stop.
     */
    public Node(Node parent, String name)
    {
      this.parent = parent;
      this.name = name;
    }

    /**
     * Get or create the named child node.
     */
    public Node makeChild(String childName)
    {
      Node result = childByName.get(childName);
      if (result == null)
      {
        result = new Node(this, childName);
        childByName.put(childName, result);
      }
      return result;
    }

    /**
     * Set the store once; for a directory, also create
     * the child nodes from its children.
     */
    public void setStore(BIFileStore value)
    {
      // Only the first store is kept; if clean is called again for the same path, the later store
      // is ignored and its children are not fetched again.
      if (store == null)
      {
        store = value;
        if (store instanceof BDaemonDirectoryStore)
        {
          Array<BIFileStore> kids = ((BDaemonDirectoryStore)store)
            .getChildren(BCacheAccessPolicy.lazyFetch, true, true, false);
          for(int i=0; i<kids.size(); ++i)
          {
            BIFileStore kidStore = kids.get(i);
            // Child nodes are keyed by the last name of each child store's path, so they join any
            // nodes that keep or clean already made under that name.
            Node child = makeChild(kidStore.getFilePath().getName());
            child.setStore(kidStore);
          }
        }
      }
    }

    /**
     * Iterate the hierarchy to add all the remaining files
     * to clean to the specified file transfer message.
     */
    public void addTransferElements(FileTransferMessage message)
    {
      // A fully cleaned node becomes one delete entry for its whole subtree, so its children are
      // not visited.
      if (status == CLEAN_ALL)
        message.addDelete(store.getFilePath());
      else
      {
        // Mixed or partly cleaned nodes are walked so that only their CLEAN_ALL descendants
        // produce deletes; nodes that are only kept or UNKNOWN add nothing.
        if ((status & CLEAN_SOME) > 0)
        {
          Iterator<Node> i = childByName.values().iterator();
          while(i.hasNext()) i.next().addTransferElements(message);
        }
      }
    }

    /**
     * Dump to standard out
     */
    public void dump(String prefix)
    {
      System.out.print(prefix);
      System.out.print(name);
      System.out.print("  ");
      // The combined status prints both keepSome and cleanSome.
      if (status == UNKNOWN) System.out.print("unknown ");
      if ((status & KEEP_SOME) > 0) System.out.print("keepSome ");
      if ((status & KEEP_ALL)  > 0) System.out.print("keepAll ");
      if ((status & CLEAN_SOME) > 0) System.out.print("cleanSome ");
      if ((status & CLEAN_ALL)  > 0) System.out.print("cleanAll ");
      System.out.println();

      // The child prefix grows by this node's name and a slash, so each line shows the full path
      // from its root marker.
      Iterator<Node> i = childByName.values().iterator();
      while(i.hasNext()) i.next().dump(prefix + name + '/');
    }

    /**
     * Transition this node to the specified state.
     */
    public void transition(int value)
    {
      transition(value, CASCADE_ANY);
    }
    private void transition(int value, int cascadePolicy)
    {
      // KEEP_ALL is final: once kept, no later clean or keep can change the node.
      if (value == status || status == KEEP_ALL) return;
      if (value == UNKNOWN) throw new IllegalArgumentException("Can't transition to unknown");

      // KEEP_ALL replaces any earlier clean state, including CLEAN_ALL.
      if (value == KEEP_ALL)
      {
        status = KEEP_ALL;
        transitionParent(KEEP_SOME, cascadePolicy);
        transitionChildren(KEEP_ALL, cascadePolicy);
      }
      else if (value == KEEP_SOME)
      {
        // A node that already has both bits set is left unchanged.
        if (status == UNKNOWN)
        {
          status = KEEP_SOME;
          transitionParent(KEEP_SOME, cascadePolicy);
        }
        else if (status == CLEAN_ALL || status == CLEAN_SOME)
        {
          status = KEEP_SOME | CLEAN_SOME;
          transitionParent(KEEP_SOME, cascadePolicy);
        }
      }
      else if (value == CLEAN_SOME)
      {
        // Nodes in CLEAN_ALL or in the combined state already cover CLEAN_SOME, so they are left
        // as they are.
        if (status == UNKNOWN)
        {
          status = CLEAN_SOME;
          transitionParent(CLEAN_SOME, cascadePolicy);
        }
        else if (status == KEEP_SOME)
        {
          status = KEEP_SOME | CLEAN_SOME;
          transitionParent(CLEAN_SOME, cascadePolicy);
        }
      }
      else if (value == CLEAN_ALL)
      {
        // From UNKNOWN, children are marked first and then ancestors learn that part of their
        // content is cleaned.
        if (status == UNKNOWN)
        {
          status = CLEAN_ALL;
          transitionChildren(CLEAN_ALL, cascadePolicy);
          transitionParent(CLEAN_SOME, cascadePolicy);
        }
        else if ((status & KEEP_SOME) > 0)
        {
          // A node with kept content only gains the CLEAN_SOME bit and never becomes CLEAN_ALL, so
          // its kept children survive; KEEP_ALL children ignore the cascade.
          status |= CLEAN_SOME;
          transitionChildren(CLEAN_ALL, cascadePolicy);
          transitionParent(CLEAN_SOME, cascadePolicy);
        }
        else if (status == CLEAN_SOME)
        {
          // The status stays CLEAN_SOME, so deletes are later sent one per child instead of one
          // for the whole directory.
          transitionChildren(CLEAN_ALL, cascadePolicy);
        }
      }
    }

    private void transitionParent(int value, int cascadePolicy)
    {
      // Clearing CASCADE_CHILD lets the ancestor update its own status without pushing its state
      // back down over siblings.
      if ((cascadePolicy & CASCADE_PARENT) > 0 &&
          parent != null)
        parent.transition(value, cascadePolicy & ~CASCADE_CHILD);
    }

    private void transitionChildren(int value, int cascadePolicy)
    {
      // Clearing CASCADE_PARENT stops each child from sending a "some" state back up while the
      // parent is still being updated.
      if ((cascadePolicy & CASCADE_CHILD) > 0)
      {
        Iterator<Node> i = childByName.values().iterator();
        while(i.hasNext())
          i.next().transition(value, cascadePolicy & ~CASCADE_PARENT);
      }
    }

  ///////////////////////////////////////////////////////////////
  // Instance Fields
  ///////////////////////////////////////////////////////////////
  
    private Node parent;
    private String name;
    private TreeMap<String, Node> childByName = new TreeMap<String, Node>();
    /**
     * Holds one of UNKNOWN, KEEP_SOME, KEEP_ALL, CLEAN_SOME, CLEAN_ALL or KEEP_SOME|CLEAN_SOME.
     */
    private int status = UNKNOWN;
    private BIFileStore store;
  }
}
