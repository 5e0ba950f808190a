package com.tridium.platform.daemon.file;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonResponseException;
import com.tridium.platform.daemon.message.GetDirectoryMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;

import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BDaemonDirectoryStore is a directory in a platform daemon's file store. Its children are
 * read from the daemon's listing of the directory (a GetDirectoryMessage answered with
 * {@code <dir localPath=...>} holding a {@code <file name= size= crc= lastModified=/>} or
 * {@code <dir name=...>} element for each child, the sub-directories filled in when the listing
 * recurses), and kept until the store is reset.
 */
public class BDaemonDirectoryStore
  extends BDaemonFileStore
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonDirectoryStore.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  protected BDaemonDirectoryStore(BDaemonFileSpace fileSpace, FilePath filePath, XElem attrs)
  {
    super(fileSpace, filePath, attrs);
    localPath = attrs.get("localPath", null);
  }

  /**
   * The directory at the path, or null if the daemon has none there.
   */
  public static BDaemonDirectoryStore make(BDaemonFileSpace space, FilePath path)
    throws ConnectException
  {
    return make(space, path, false, false, false, null);
  }

  public static BDaemonDirectoryStore make(BDaemonFileSpace space, FilePath path, StoreCache cache)
    throws ConnectException
  {
    return make(space, path, false, false, false, cache);
  }

  /**
   * The directory at the path, listed (recursively if asked, with the crc of each file if
   * asked), or null if the daemon has none there. A directory the cache knows is taken from it;
   * the directory and what the listing holds are put in the cache.
   */
  public static BDaemonDirectoryStore make(BDaemonFileSpace space, FilePath path, boolean recurseDirs,
                                           boolean sendCrc, boolean sendPath, StoreCache cache)
    throws ConnectException
  {
    if (cache != null)
    {
      int status = cache.getCacheStatus(path);
      if (status == StoreCache.NOT_FOUND) return null;
      BIFileStore cached = cache.getStore(path);
      if (status == StoreCache.FOUND && cached instanceof BDaemonDirectoryStore)
      {
        BDaemonDirectoryStore dir = (BDaemonDirectoryStore)cached;
        if (dir.children != null && (!recurseDirs || dir.recursive) && (!sendCrc || dir.withCrc)) return dir;
      }
    }

    XElem listing = list(space, path, recurseDirs, sendCrc, sendPath);
    if (listing == null)
    {
      if (cache != null) cache.cacheNotFound(path);
      return null;
    }
    BDaemonDirectoryStore dir = new BDaemonDirectoryStore(space, path, listing);
    dir.load(listing, recurseDirs, sendCrc, cache);
    return dir;
  }

  /**
   * The daemon's listing of the directory, or null if it has no directory there.
   */
  private static XElem list(BDaemonFileSpace space, FilePath path, boolean recurseDirs, boolean sendCrc, boolean sendPath)
    throws ConnectException
  {
    BDaemonSession session = space.getDaemonSession();
    try (InputStream in = session.getInputStream(new GetDirectoryMessage(path, recurseDirs, sendCrc, sendPath, space)))
    {
      return XParser.make(in).parse();
    }
    catch (DaemonResponseException e)
    {
      if (e.responseCode == 404) return null;
      throw e;
    }
    catch (ConnectException | RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Make the children of the listing (and, for a recursive one, theirs).
   */
  private void load(XElem listing, boolean recurseDirs, boolean sendCrc, StoreCache cache)
  {
    Array<BIFileStore> kids = new Array<>(BIFileStore.class);
    BDaemonFileSpace space = getDaemonFileSpace();
    for (XElem kid : listing.elems())
    {
      FilePath kidPath = getFilePath().merge(kid.get("name"));
      if (kid.name().equals("dir"))
      {
        BDaemonDirectoryStore dir = new BDaemonDirectoryStore(space, kidPath, kid);
        if (recurseDirs) dir.load(kid, true, sendCrc, cache);
        kids.add(dir);
      }
      else if (kid.name().equals("file"))
      {
        BDaemonFileStore file = new BDaemonFileStore(space, kidPath, kid);
        if (cache != null) cache.cacheResult(file);
        kids.add(file);
      }
    }
    children = kids;
    recursive = recurseDirs;
    withCrc = sendCrc;
    if (cache != null)
    {
      cache.cacheResult(this);
      cache.cacheCompleted(getFilePath());
    }
  }

////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////

  /**
   * The path of the directory on the daemon's host.
   */
  public String getLocalPath() { return localPath; }

  public Array<BIFileStore> getChildren(BCacheAccessPolicy policy)
  {
    return getChildren(policy, false, false, false);
  }

  /**
   * The directory's children: those already read unless the policy forces a fetch (with only
   * the cache, none if nothing was read yet).
   */
  public synchronized Array<BIFileStore> getChildren(BCacheAccessPolicy policy, boolean recurseDirs, boolean sendCrc, boolean sendPath)
  {
    boolean fetch = policy == BCacheAccessPolicy.forceFetch ||
      (policy == BCacheAccessPolicy.lazyFetch && (children == null || (recurseDirs && !recursive) || (sendCrc && !withCrc)));
    if (fetch)
    {
      try
      {
        XElem listing = list(getDaemonFileSpace(), getFilePath(), recurseDirs, sendCrc, sendPath);
        if (listing == null) return new Array<>(BIFileStore.class);
        load(listing, recurseDirs, sendCrc, null);
      }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new BajaRuntimeException(e); }
    }
    return children == null ? new Array<>(BIFileStore.class) : children.copy();
  }

  public BIFileStore getChild(String name)
  {
    return getChild(name, BCacheAccessPolicy.lazyFetch);
  }

  public BIFileStore getChild(String name, BCacheAccessPolicy policy)
  {
    for (BIFileStore kid : getChildren(policy))
      if (kid.getFileName().equals(name)) return kid;
    return null;
  }

  public BIFileStore[] listChildren()
  {
    return getChildren(BCacheAccessPolicy.lazyFetch).trim();
  }

  /**
   * Forget the children, so they are read again when next asked for.
   */
  public synchronized void reset()
  {
    children = null;
    recursive = false;
    withCrc = false;
  }

////////////////////////////////////////////////////////////////
// BIFileStore
////////////////////////////////////////////////////////////////

  @Override
  public boolean isDirectory() { return true; }

  @Override
  public InputStream getInputStream()
    throws IOException
  {
    throw new IOException(getFilePath() + " is a directory");
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final String localPath;
  private Array<BIFileStore> children;
  private boolean recursive;
  private boolean withCrc;
}
