/*
 * Presents the daemon's default "file:" namespace as a read-only navigation and file space.
 * Navigation calls init, which delegates to the superclass only while roots is still null, and
 * then works against the roots array. Every mutating operation throws a localized readonly error.
 * Lookups go through the five-argument findStore, which checks an optional StoreCache according to
 * the access policy, otherwise asks the daemon session for a file header and builds a directory or
 * file store from it. Checked exceptions are rethrown wrapped in BajaRuntimeException, while
 * runtime exceptions pass through unchanged.
 */
package com.tridium.platform.daemon.file;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileHeaderMessage;

import java.io.IOException;
import java.net.ConnectException;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is the daemon file space binding for the default
 * space (namespace file:).
 *
 */
public class BDefaultDaemonFileSpace
  extends BDaemonFileSpace
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultDaemonFileSpace.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BDaemonSession getDaemonSession() { return (BDaemonSession)getNavParent(); }  

  /**
   * Once roots is non-null, later navigation calls return here without calling super.init again.
   */
  protected void init()
    throws ConnectException, AuthenticationException
  {
    if (roots != null) return;

    super.init();
  }
  
////////////////////////////////////////////////////////////////
// Navigation
////////////////////////////////////////////////////////////////
  
  public boolean hasNavChildren() { return true; }   // we got roots

  /**
   * Linear search of roots by exact, case-sensitive file name, returning null when nothing
   * matches; a ConnectException or AuthenticationException from init surfaces wrapped in
   * BajaRuntimeException.
   */
  public BINavNode getNavChild(String navName)
  {
    try
    {
      init();
      for (int i=0; i<roots.length; ++i)
        if (roots[i].getFileName().equals(navName))
          return roots[i];
      return null;
    }
    catch(RuntimeException re) { throw re; }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  public BINavNode[] getNavChildren()
  {
    try
    {
      init();
      // Returns a clone so callers cannot replace entries in the shared roots array.
      return (BINavNode[])roots.clone();
    }
    catch(RuntimeException re) { throw re; }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }
  
  public BOrd getOrdInSession()
  {
    return ordInSession;
  }

  public String getNavDescription(Context cx)  
  {
    return getLexicon().getText("DaemonFileSpace.navDesc");
  }

  private BOrd ordInSession = BOrd.make("file:");
  
////////////////////////////////////////////////////////////////
// File space
////////////////////////////////////////////////////////////////
     
  public BDirectory makeDir(FilePath path, Context cx) 
    throws IOException
  {
    // Each of the four mutators throws this same unchecked error whatever the path, so callers
    // never see the declared IOException from them.
    throw new LocalizableRuntimeException("platform", "DaemonFileSpace.readonly");
  }
     
  public BIFile makeFile(FilePath path, Context cx) 
    throws IOException
  {
    throw new LocalizableRuntimeException("platform", "DaemonFileSpace.readonly");
  }
     
  public void delete(FilePath path, Context cx) 
    throws IOException
  {
    throw new LocalizableRuntimeException("platform", "DaemonFileSpace.readonly");
  }
     
  public void move(FilePath from, FilePath to, 
                   Context cx) 
    throws IOException
  {
    throw new LocalizableRuntimeException("platform", "DaemonFileSpace.readonly");
  }

  /**
   * No cache is passed, so the cache status is always 2 (unknown): with cacheOnly this returns
   * null, and any other policy queries the daemon. Directory stores are wrapped in BDirectory, and
   * other stores go through makeFile.
   */
  public BIFile findFile(FilePath path, BCacheAccessPolicy cachePolicy)
  {            
    try
    { 
      BIFileStore store = findStore(null, path, false, false, cachePolicy);
      if (store == null)
        return null;
      else if (store instanceof BDaemonDirectoryStore)
        return new BDirectory(store);
      else
        return makeFile(store);
    }
    catch(RuntimeException re) { throw re; }
    catch(Exception e) { throw new BajaRuntimeException(e);          }  
  }


  public BIFileStore findStore(FilePath path)
  {                          
    try
    {
      return findStore(null, path, false, false, BCacheAccessPolicy.lazyFetch);
    }
    catch(RuntimeException re) { throw re; }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  public BIFileStore findStore(FilePath path, BCacheAccessPolicy policy) 
  {                          
    try
    {
      return findStore(null, path, false, false, policy);
    }
    catch(RuntimeException re) { throw re; }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }
  
  public BIFileStore findStore(StoreCache cache, FilePath path, boolean recurseDirs, boolean sendCrc) 
    throws AuthenticationException, IOException
  {
    return findStore(cache, path, recurseDirs, sendCrc, BCacheAccessPolicy.lazyFetch);
  }

  /**
   * Status 2 means the cache is bypassed, either because the policy is forceFetch or because there
   * is no cache. For example, with a cache that reports 1 for a path and a lazyFetch policy, null
   * is returned without contacting the daemon.
   */
  public BIFileStore findStore(StoreCache cache, FilePath path, boolean recurseDirs, boolean sendCrc, BCacheAccessPolicy cachePolicy) 
    throws AuthenticationException, IOException
  {
    // if it is in the cache, use it (0 = found, 1 = not found, 2 = unknown)
    int cacheStatus = (cachePolicy == BCacheAccessPolicy.forceFetch || cache == null)?2:cache.getCacheStatus(path);
    if (cacheStatus == 1)  return null;
    if (cacheStatus == 0) return cache.getStore(path);

    // if only using cache, return null now
    if (cachePolicy == BCacheAccessPolicy.cacheOnly)
      return null;
    
    // otherwise fetch the file header from the daemon
    FileHeaderInfo header = DaemonFileUtil.getFileHeaderInfo(
                              getDaemonSession(),
                              new FileHeaderMessage(path, this));
    // A null header means the path does not exist. Recording it in the cache lets later lookups
    // that share this cache return null without another daemon request.
    if (header == null)
    {
      if (cache != null)
        cache.cacheNotFound(path);                                 
      return null;
    }

    // if we have a file, create file store
    BIFileStore store;
    // Directory stores are built by BDaemonDirectoryStore.make, which receives recurseDirs,
    // sendCrc and the cache directly. Nothing here adds them to the cache itself.
    if (header.isDirectory())
      store = BDaemonDirectoryStore.make(this, path, recurseDirs, sendCrc, false, cache);
    else
      if (path.depth() == 1 || !sendCrc)
      {
        // A top-level file (depth 1), or any file when no CRC is wanted, gets the header's length
        // and -1 for the CRC.
        store = new BDaemonFileStore(this, path, header.getContentLength(), -1);
        if (cache != null)
          cache.cacheResult(store);             
      }
    else
    {
      // for a file whose crc is wanted, ask the parent directory for it
      BDaemonDirectoryStore parentStore = BDaemonDirectoryStore.make(this, path.getParent(), recurseDirs, true, false, cache);
      // If the parent directory store cannot be built, the file falls back to a store without a
      // CRC. For example, a/b.txt with sendCrc set builds directory a with CRCs and takes child
      // b.txt from it.
      if (parentStore == null)
      {
        store = new BDaemonFileStore(this, path, header.getContentLength(), -1);
        if (cache != null)
          cache.cacheResult(store);           
      }
      else
        store = parentStore.getChild(path.getName());
    }
    return store;
  }

////////////////////////////////////////////////////////////////
// BIFileNode
////////////////////////////////////////////////////////////////

  public BIFile getChild(BIFile parent, String childName, BCacheAccessPolicy cachePolicy)
  {
    // The cast assumes that a directory's store is a BDaemonDirectoryStore. A non-directory parent
    // returns null, and so does a child name that the store cannot find.
    if (parent.isDirectory())
    {
      BDaemonDirectoryStore store = (BDaemonDirectoryStore)parent.getStore();
      BIFileStore childStore = store.getChild(childName, cachePolicy);
      return childStore == null?null:makeFile(childStore);
    }
    else    
      return null;
  }

  public BIFile[] getChildren(BIFile parent, BCacheAccessPolicy cachePolicy)
  {
    // A non-directory parent yields null rather than an empty array. Otherwise each child store is
    // wrapped through makeFile, in the order the directory store returns them.
    if (parent.isDirectory())
    {
      BDaemonDirectoryStore store = (BDaemonDirectoryStore)parent.getStore();
      Array<BIFileStore> kids = store.getChildren(cachePolicy);
      
      BIFile[] result = new BIFile[kids.size()];
      for(int i=0; i<result.length; ++i)
        result[i] = makeFile(kids.get(i));

      return result;
    }
    else    
      return null;
  }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.std("drive.png");
}
