package com.tridium.platform.daemon.file;

import com.tridium.net.HttpUtil;
import com.tridium.platform.daemon.BDaemonSession;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileSpace;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BDaemonFileSpace is a read-only file space that wraps
 * communication with a platform daemon's file store.
 */
public abstract class BDaemonFileSpace extends BFileSpace
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /** The instance Type for this object. */
  @SuppressWarnings("hiding")
  public static final Type TYPE = Sys.loadType(BDaemonFileSpace.class);
  
  /**
   * Creates the daemon file space with the "file" scheme.
   */
  public BDaemonFileSpace()
  {
    super("file", LexiconText.make("platform", "nav.daemonFileSpace"));
  }

  public abstract BDaemonSession getDaemonSession();
  
  /**
   * True only for a daemon file space whose host is not Niagara 4; any other file space gives
   * false.
   */
  public static boolean isAxDaemonFileSpace(BIFileSpace fileSpace)
  {
    if (!(fileSpace instanceof BDaemonFileSpace))
    {
      return false;
    }
    
    return !((BDaemonFileSpace) fileSpace).getDaemonSession().getHostProperties().isNiagara4();
  }
  
  ////////////////////////////////////////////////////////////////
  // Initialization
  ////////////////////////////////////////////////////////////////
  
  /**
   * Initializes the DaemonFileSpace if it has not already been initialized.
   */
  protected void init()
    throws ConnectException, AuthenticationException
  {
    // Returns at once while roots are being built, so a call that re-enters during the build
    // cannot recurse. If the build throws, roots stays null and the next call tries again.
    if (initializing || roots != null)
      return;
    
    initializing = true;
    
    try
    {
      ArrayList<BDirectory> rootsArray = new ArrayList<BDirectory>();
      
      String sysHomeLocalPath = null;
      String userHomeLocalPath = null;
        
      // read only system home root
      BDaemonDirectoryStore sysHomeRootStore = BDaemonDirectoryStore.make(this, new FilePath("!"));
      // A null store leaves that root out of the list and leaves its local path null.
      if (sysHomeRootStore != null)
      {
        sysHomeLocalPath = sysHomeRootStore.getLocalPath();
        
        BDirectory sysHomeRootDir = new BDirectory(sysHomeRootStore, LexiconText.make("platform", "nav.sysHomeReadOnly"));
        sysHomeRootDir.setIcon(BIcon.std("home.png"));

        rootsArray.add(sysHomeRootDir);
      }
        
      // read only user home root
      BDaemonDirectoryStore userHomeRootStore = BDaemonDirectoryStore.make(this, new FilePath("~"));
      if (userHomeRootStore != null)
      {
        // The user home local path is recorded for every host, so paths under it can still be
        // mapped, but it is listed as a root only for Niagara 4 hosts.
        userHomeLocalPath = userHomeRootStore.getLocalPath();
        
        if (getDaemonSession().getHostProperties().isNiagara4())
        {
          BDirectory userHomeRootDir = new BDirectory(userHomeRootStore, LexiconText.make("platform", "nav.userHomeReadOnly"));
          userHomeRootDir.setIcon(BIcon.std("home.png"));
        
          rootsArray.add(userHomeRootDir);
        }
      }
      
      // read only root
      BDaemonDirectoryStore rootStore = BDaemonDirectoryStore.make(this, new FilePath("/"));
      if (rootStore != null)
      {
        BDirectory rootDir = new BDirectory(rootStore, LexiconText.make("platform", "nav.rootReadOnly"));
        
        rootsArray.add(rootDir);
        
        String rootStoreLocalPath = rootStore.getLocalPath();
        
        // determine the paths from the file system root
        if (sysHomeLocalPath != null && sysHomeLocalPath.startsWith(rootStoreLocalPath))
        {
          // The home path is kept relative to the file system root. For example, a root local path
          // of "C:/" and a sys home of "C:/niagara" give "niagara". A home outside the root leaves
          // this null, and getAltPath then returns null for that home.
          sysHomePathFromRoot = new FilePath(sysHomeLocalPath.substring(rootStoreLocalPath.length()));
        }
        if (userHomeLocalPath != null && userHomeLocalPath.startsWith(rootStoreLocalPath))
        {
          userHomePathFromRoot = new FilePath(userHomeLocalPath.substring(rootStoreLocalPath.length()));
        }
      }
      
      // Assigned only after every store was made, so the roots are never seen half built.
      roots = rootsArray.toArray(new BDirectory[rootsArray.size()]);
    }
    finally
    {
      // Cleared on every exit, including a failed build, so later calls can retry.
      initializing = false;
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Utility
  ////////////////////////////////////////////////////////////////

  public String filePathToUri(FilePath path)
  {
    return toDaemonUriPath(path).getBody();
  }

  /**
   * Attempts to convert the file path to a daemon uri path.
   *
   * @param path The file path.  Must be a local absolute, system
   * home absolute, or user home absolute path.
   *
   * @return a daemon uri path
   *
   * @throws BajaRuntimeException if the path is not a local
   * absolute, system home absolute, or user home absolute path
   */
  public FilePath toDaemonUriPath(FilePath path)
  {
    if (path.getScheme().equals("daemonuri"))
    {
      // A daemonuri path is returned unchanged, so converting twice is harmless.
      return path; // if the path is already a daemonuri, do nothing
    }

    FilePath result;

    int startIx = 0;
    String[] names = path.getNames();
    if (path.isLocalAbsolute())
    {
      // check for /niagara path which is an alias for sys home
      // /niagara_user path which is an alias for user home

      if ((names.length > 0) && names[0].equals("niagara"))
      {
        // The alias name is consumed by startIx so it is not repeated. For example, "/niagara/a/b"
        // becomes daemonuri "/niagara/a/b", and "/x/y" becomes "/files/x/y".
        result = new FilePath("daemonuri", "/niagara");
        startIx = 1;
      }
      else if ((names.length > 0) && names[0].equals("niagara_user"))
      {
        result = new FilePath("daemonuri", "/niagara_user");
        startIx = 1;
      }
      else
      {
        result = new FilePath("daemonuri", "/files");
      }
    }
    else if (path.isSysHomeAbsolute() || path.isUserHomeAbsolute())
    {
      if (getDaemonSession().getHostProperties().isNiagara4())
      {
        if (path.isSysHomeAbsolute())
        {
          result = new FilePath("daemonuri", "/niagara");
        }
        else
        {
          result = new FilePath("daemonuri", "/niagara_user");
        }
      }
      else // pre-Niagara 4 hosts only map to /niagara
      {
        // On these hosts sys home and user home paths both map to /niagara.
        result = new FilePath("daemonuri", "/niagara");
      }
    }
    else
    {
      throw new BajaRuntimeException("file path must be local absolute, sys home, or user home " + path.getBody());
    }

    for (int i=startIx; i<names.length; ++i)
    {
      // Each name is URL-encoded on its own before it is appended.
      result = result.merge(HttpUtil.encodeUrl(names[i]));
    }

    return result;
  }

  ////////////////////////////////////////////////////////////////
  // BNavNode
  ////////////////////////////////////////////////////////////////

  public boolean hasNavChildren() { return true; }

  public String getNavDescription(Context cx)
  {
    return getLexicon().getText("DaemonFileSpace.navDesc");
  }
  
  ////////////////////////////////////////////////////////////////
  // Alternate paths
  ////////////////////////////////////////////////////////////////

  public FilePath getAltPath(FilePath filePath)
  {
    // Returns null while init is running so that init cannot be re-entered from here.
    if (initializing) return null;
    
    try { init(); }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new BajaRuntimeException(e); }

    if (filePath.isLocalAbsolute())
    {
      // Sys home is tried first, so a path under both homes maps to "!". For example, with
      // sysHomePathFromRoot "niagara", "/niagara/a/b" becomes "!a/b".
      FilePath result;
      
      // 3 = sys home absolute, 5 = user home absolute
      result = translateLocalAbsolute(filePath, sysHomePathFromRoot, 3);
      
      if (result == null)
      {
        result = translateLocalAbsolute(filePath, userHomePathFromRoot, 5);
      }

      return result;
    }
    else if (filePath.isUserHomeAbsolute())
    {
      // With userHomePathFromRoot "u/home", "~a" becomes "/u/home/a".
      if (userHomePathFromRoot == null) return null;
      
      FilePath result = new FilePath("/");
      
      result = result.merge(userHomePathFromRoot);
      
      for(int i=0; i<filePath.depth(); i++)
      {
        result = result.merge(filePath.nameAt(i)); 
      }
      
      return result;
    }
    else if (filePath.isSysHomeAbsolute())
    {
      if (sysHomePathFromRoot == null) return null;
      
      FilePath result = new FilePath("/");
      
      result = result.merge(sysHomePathFromRoot);
      
      for(int i=0; i<filePath.depth(); i++)
      {
        result = result.merge(filePath.nameAt(i)); 
      }
      
      return result;
    }
    
    return null;
  }
  
  /**
   * Checks to see if the sourcePath is under the targetPath and
   * translates it to sysHome (mode 3) or userHome (mode 5) absolute
   * according to targetPathAbsMode.
   * 
   * Returns null if translation not possible.
   */
  private FilePath translateLocalAbsolute(FilePath sourcePath, FilePath targetPath, int targetPathAbsMode)
  {
    // A null target, or a source shallower than the target, cannot be translated. A source equal
    // to the target gives a bare "!" or "~".
    if ((targetPath == null) || (sourcePath.depth() < targetPath.depth())) return null;
    
    for(int i=0; i<targetPath.depth(); i++)
    {
      if (!sourcePath.nameAt(i).equals(targetPath.nameAt(i))) return null;
    }
    
    FilePath result;

    if (targetPathAbsMode == 3)
    {
      result = new FilePath("!");
    }
    else if (targetPathAbsMode == 5)
    {
      result = new FilePath("~");
    }
    else return null;
    
    for(int i=targetPath.depth(); i<sourcePath.depth(); i++)
    {
      result = result.merge(sourcePath.nameAt(i)); 
    }
    
    return result;
  }

  public BIFile[] listFiles()
  {
    try
    {
      init();
      // A copy is returned so callers cannot change the shared roots array.
      return (BIFile[])roots.clone();
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  public BIFile getChild(BIFile parent, String name)
  {
    // The overloads without a policy always force a fetch from the daemon.
    return getChild(parent, name, BCacheAccessPolicy.forceFetch);
  }

  public BIFile[] getChildren(BIFile file)
  {
    return getChildren(file, BCacheAccessPolicy.forceFetch);
  }

  @Override
  public BIFile findFile(FilePath path)
  {
    return findFile(path, BCacheAccessPolicy.forceFetch);
  }
  
  @Override
  public BIFileStore findStore(FilePath path)
  {
    return findStore(path, BCacheAccessPolicy.forceFetch);
  }
  
  public abstract BIFile getChild(BIFile parent, String name, BCacheAccessPolicy policy);
  public abstract BIFile[] getChildren(BIFile file, BCacheAccessPolicy policy);
  public abstract BIFile findFile(FilePath path, BCacheAccessPolicy policy);
  public abstract BIFileStore findStore(FilePath path, BCacheAccessPolicy policy);
  
  /**
   * Causes this file space to fire any nav events necessary to update the tree.
   */
  @SuppressWarnings("unchecked")
  public void notify(final Set<FilePath> removed, final Set<FilePath> transferred)
  {
    FileCache parentCache = new FileCache(this);
    
    // make a set that holds nav events in the reverse order that they should be fired.
    // this is so that the events fire from the bottom of the nav tree up to the top,
    // thereby ensuring that we always fire events for nodes that exist in the tree.
    Set<NavEvent> events = new TreeSet<NavEvent>(new Comparator<NavEvent>()
    {
      @Override
      public int compare(NavEvent thisEvt, NavEvent thatEvt)
      {
        // Events sort by id with the higher id first, then by parent ord text, then by child name.
        // Events that match on all three are collapsed into one by the set.
        if (thisEvt.getId() != thatEvt.getId()) return (thisEvt.getId() < thatEvt.getId()) ? 1 : -1;
        
        int result = thisEvt.getParentOrd().toString().compareTo(thatEvt.getParentOrd().toString());

        if (result != 0) return result;

        // Id 1 is ordered by new child name; any other id by old child name.
        if (thisEvt.getId() == 1) // ADDED
        {
          return thisEvt.getNewChildName().compareTo(thatEvt.getNewChildName());
        }
        else // REMOVED
        {
          return thisEvt.getOldChildName().compareTo(thatEvt.getOldChildName());
        }
      }
    });

    Set<FilePath> allRemoved;
    
    // The comparator drops duplicate paths. Alternate paths are added so that a file reachable
    // both as local absolute and as home absolute gets an event under each spelling.
    allRemoved = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
    allRemoved.addAll(removed);
    
    for(Iterator<FilePath> i = removed.iterator(); i.hasNext(); )
    {
      FilePath removedPath = getAltPath(i.next());
      if (removedPath != null)
      {
        allRemoved.add(removedPath);
      }
    }

    for(Iterator<FilePath> i = allRemoved.iterator() ; i.hasNext(); )
    {
      FilePath removedPath = i.next();
      // The shared cache means each parent directory is looked up at most once per call.
      BDirectory parentDir = findDirectoryForNotify(removedPath.getParent(), parentCache);

      if (parentDir != null)
      {
        // cacheOnly limits removal events to nodes already loaded in the tree.
        if (getChild(parentDir, removedPath.getName(), BCacheAccessPolicy.cacheOnly) != null)
        {
          events.add(NavEvent.makeRemoved(parentDir.getNavOrd(), removedPath.getName(), null));
        }
      }
    }

    Set<FilePath> allTransferred;
    
    allTransferred = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
    allTransferred.addAll(transferred);
    
    for(Iterator<FilePath> i = transferred.iterator(); i.hasNext(); )
    {
      FilePath transferredPath = getAltPath(i.next());
      if (transferredPath != null)
      {
        allTransferred.add(transferredPath);
      }
    }

    for(Iterator<FilePath> i = allTransferred.iterator(); i.hasNext(); )
    {
      FilePath transferredPath = i.next();
      
      BDirectory parentDir = findDirectoryForNotify(transferredPath.getParent(), parentCache);
      
      if (parentDir != null)
      {
        if (getChild(parentDir, transferredPath.getName(), BCacheAccessPolicy.cacheOnly) == null)
        {
          // ADDED fires only if the child is not yet cached under its parent.
          events.add(NavEvent.makeAdded(parentDir.getNavOrd(), transferredPath.getName(), null));
        }
      }
      else  
      {
        // The parent is not cached, so the walk runs down from the base and fires ADDED at the
        // first missing level. For example, for "!a/b/c" with only "a" cached, "b" is added under
        // "a". The loop stops before the leaf.
        BIFile baseNode = (BIFile)getNavChild(transferredPath.getAbsoluteBase());
        
        // A base that is not a nav child produces no event.
        if (baseNode == null) continue;
        
        // need to find the closest nav ancestor and fire there
        for(int ixNode=0; ixNode<transferredPath.depth()-1; ixNode++)
        {
          BIFile transferredNode = getChild(baseNode, transferredPath.nameAt(ixNode), BCacheAccessPolicy.cacheOnly);
          
          if (transferredNode == null)
          {
            events.add(NavEvent.makeAdded(baseNode.getNavOrd(), transferredPath.nameAt(ixNode), null));
            break;
          }
          
          baseNode = transferredNode;
        }
      }
    }

    // now reset all of the cached directories so that any
    // cached files are flushed when the file space next loads them.
    for(Iterator<BIFile> i = parentCache.getCachedFiles().iterator(); i.hasNext(); )
    {
      // Only BDirectory results are cached by findDirectoryForNotify, so this cast holds. Each
      // store must be a BDaemonDirectoryStore. The reset happens before the events fire, so any
      // reload they trigger fetches fresh listings.
      BDirectory f = (BDirectory)i.next();
      ((BDaemonDirectoryStore)f.getStore()).reset();
    }
    
    // now fire the nav events in the reverse order we've stored them
    for(Iterator<NavEvent> i = events.iterator(); i.hasNext(); )
    {
      NavEvent evt = i.next();
      // Set order equals firing order.
      BNavRoot.INSTANCE.fireNavEvent(evt);
    }
  }

  private BDirectory findDirectoryForNotify(FilePath fp, FileCache cache)
  {
    if (fp == null) return null;
    
    // Any status other than 0 or 2 returns null without a lookup.
    switch(cache.getCacheStatus(fp))
    {
      case 0: // already cached
        return (BDirectory)cache.getFile(fp);
      case 2: // not looked up yet
        // The lookup uses only the cache; a miss is recorded so the same path is not looked up
        // again.
        BDirectory result = (BDirectory)findFile(fp, BCacheAccessPolicy.cacheOnly);
        if (result == null)
        {
          cache.cacheNotFound(fp);
        }
        else
        {
          cache.cacheResult(result);
        }
        return result;
      default:
        return null;
    }
  }

  /**
   * Fires the nav events needed after the file at FilePath fp was transferred.
   */
  public void notifyTransferred(FilePath fp)
  {
    Set<FilePath> s = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
    s.add(fp);
    
    // An empty removed set means only ADDED events can result.
    notify(new TreeSet<FilePath>(FilePathComparator.INSTANCE), s);
  }

  /**
   * Fires a nav event that causes the nav node at FilePath fp
   * to be removed if it is currently cached.
   * @param fp a FilePath
   */
  public void notifyRemoved(FilePath fp)
  {
    Set<FilePath> s = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
    s.add(fp);

    notify(s, new TreeSet<FilePath>(FilePathComparator.INSTANCE));
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  protected FilePath sysHomePathFromRoot = null;
  protected FilePath userHomePathFromRoot = null;
  protected BDirectory[] roots = null;
  protected boolean initializing = false;
}
