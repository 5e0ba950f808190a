package com.tridium.platform.daemon.file;

import com.tridium.platform.daemon.DaemonFileUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;

/**
 * This is the default cache used by the daemon for comparison
 * of file contents.
 */
public class FileCache
  extends StoreCache
{
  ///////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public FileCache(BFileSpace pSpace) 
  { 
    space = pSpace;
  }

  /**
   * Check to see if there is enough information in the
   * cache to determine the state of a file without
   * checking the remote server.
   */
  public int getCacheStatus(FilePath path)
  {
    // thinking about it we could do a lookup
    // on our hierarchy to support not_found and found
    // within an un-expired directory.
    if (pathsNotFound.contains(path))
      return NOT_FOUND;
    else
      if (fileByPath.containsKey(path))
        return FOUND;
    else
      if (completedPaths.contains(path.getParent()))
        return NOT_FOUND;
    else        
      return UNKNOWN;
  }

  /**
   * Get a cached file based upon exact path match.  This
   * method will return null if not yet cached.
   */
  public BIFile getFile(FilePath path)
  {
    return fileByPath.get(path);
  }

  /**
   * Get the store corresponding to the specified path
   * from the cache.  Return null if not previously cached
   * or if the cached value is a notExist record.
   */
  public BIFileStore getStore(FilePath path)
  {
    BIFile file = getFile(path);
    return (file == null)?null:file.getStore();
  }

  /**
   * Get the cached files.
   */
  public Collection<BIFile> getCachedFiles()
  {
    return fileByPath.values();
  }

  /**
   * Get the cached file paths.
   */
  public Set<FilePath> getCachedFilePaths()
  {
    return fileByPath.keySet();
  }

  /**
   * Add cache information for the specified file store.
   * This is used by store to cache intermediate
   * stores based upon what is happening.
   */
  public void cacheResult(BIFileStore store)
  {
    // The store is wrapped as a file through the owning space before it is cached.
    cacheResult(space.makeFile(store));
  }

  /**
   * Add cache information for the specified file store.
   * This is used by store to cache intermediate
   * stores based upon what is happening.
   */
  public void cacheResult(BIFile file)
  {
    fileByPath.put(file.getFilePath(), file);
  }

  /**
   * Add path to list of files not found.
   */
  public void cacheNotFound(FilePath path)
  {
    pathsNotFound.add(path);
  }

  /**
   * Cache the fact that we are completed at the specified directory.
   */
  public void cacheCompleted(FilePath path)
  {
    completedPaths.add(path);
  }

  /**
   * Clear the cache.
   */
  public void clear()
  {
    pathsNotFound.clear();
    fileByPath.clear();
    completedPaths.clear();
  }

  /**
   * Remove the specified path from the cache.
   * This should be performed by FilePath comparisons.
   */
  public void clear(FilePath pathToClear)
  {
    // The sets are rebuilt instead of being edited in place, and every entry for which
    // DaemonFileUtil.isSubPath holds against the given path is dropped.
    TreeSet<FilePath> newPathsNotFound = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
    Iterator<FilePath> notFoundIter = pathsNotFound.iterator();
    while(notFoundIter.hasNext())
    {
      FilePath path = notFoundIter.next();
      if (!DaemonFileUtil.isSubPath(path, pathToClear))
        newPathsNotFound.add(path);
    }

    TreeMap<FilePath, BIFile> newFileByPath = new TreeMap<FilePath, BIFile>(FilePathComparator.INSTANCE);
    Iterator<FilePath> fileIter = fileByPath.keySet().iterator();
    while(fileIter.hasNext())
    {
      FilePath path = fileIter.next();
      if (!DaemonFileUtil.isSubPath(path, pathToClear))
        newFileByPath.put(path, fileByPath.get(path));
    }

    TreeSet<FilePath> newCompleted = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
    Iterator<FilePath> completedIter = completedPaths.iterator();
    while(completedIter.hasNext())
    {
      FilePath path = completedIter.next();
      if (!DaemonFileUtil.isSubPath(path, pathToClear))
        newCompleted.add(path);
    }

    pathsNotFound = newPathsNotFound;
    fileByPath = newFileByPath;
    completedPaths = newCompleted;
  }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  private TreeSet<FilePath> pathsNotFound = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
  private TreeMap<FilePath, BIFile> fileByPath = new TreeMap<FilePath, BIFile>(FilePathComparator.INSTANCE);
  private TreeSet<FilePath> completedPaths = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
  private BFileSpace space;

  /**
   * These values match the codes that findStore checks: 0 found, 1 not found, 2 unknown.
   */
  public static final int FOUND = 0;
  public static final int NOT_FOUND = 1;
  public static final int UNKNOWN = 2;
}
