package com.tridium.platform.daemon.file;

import com.tridium.platform.daemon.DaemonFileUtil;

import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;

/**
 * StoreCache caches file stores by path, along with paths known to be
 * missing and folders whose children have all been cached.
 */
public class StoreCache
{
  /**
   * Get the cache status for the path.
   *
   * @param path the path.
   * @return the cache status.
   */
  public int getCacheStatus(FilePath path)
  {
    // A recorded miss is checked first and wins, even if a store was also cached for the same
    // path.
    if (pathsNotFound.contains(path))
    {
      return NOT_FOUND;
    }
    else if (storeByPath.containsKey(path))
    {
      return FOUND;
    }
    else
    {
      // A completed parent means all of its children were read, so a child that is absent from the
      // store map cannot exist. A root path with no parent stays UNKNOWN.
      if (path.getParent() != null && completedPaths.contains(path.getParent()))
        return NOT_FOUND;
      else
        return UNKNOWN;
    }
  }

  /**
   * Get the store for the path.
   *
   * @param path the path
   * @return the store
   */
  public BIFileStore getStore(FilePath path)
  {
    return storeByPath.get(path);
  }

  /**
   * Cache result for the store.
   *
   * @param file the BIFileStore
   */
  public void cacheResult(BIFileStore file)
  {
    storeByPath.put(file.getFilePath(), file);
  }

  /**
   * Caches the result as not found in the cache.
   *
   * @param path the path.
   */
  public void cacheNotFound(FilePath path)
  {
    pathsNotFound.add(path);
  }

  /**
   * Mark the path as completed.  Meaning all children have been read and
   * cached.
   *
   * @param path the path.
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
    storeByPath.clear();
    completedPaths.clear();
  }

  /**
   * Clear the folder for the path and all sub-folders.
   *
   * @param pathToClear the path.
   */
  public void clear(FilePath pathToClear)
  {
    // Every entry at or below pathToClear is dropped from all three collections, so the next
    // lookup in that subtree reports UNKNOWN again.
    TreeSet<FilePath> newPathsNotFound = pathsNotFound.stream()
      .filter((path) -> !DaemonFileUtil.isSubPath(path, pathToClear))
      .collect(Collectors.toCollection(() -> new TreeSet<>(FilePathComparator.INSTANCE)));
    TreeMap<FilePath, BIFileStore> newStoreByPath = new TreeMap<>(FilePathComparator.INSTANCE);
    storeByPath.keySet()
      .stream()
      .filter((path) -> !DaemonFileUtil.isSubPath(path, pathToClear))
      .forEach((path) ->
                 {
                   // The previous value returned by put is ignored; each key is copied only once
                   // into the new map.
                   BIFileStore store = newStoreByPath.put(path, storeByPath.get(path));
                 });
    // Reassigned directly, while the other two collections go through temporaries and are swapped
    // in at the end.
    completedPaths = completedPaths.stream()
      .filter((path) -> !DaemonFileUtil.isSubPath(path, pathToClear))
      .collect(Collectors.toCollection(() -> new TreeSet<>(FilePathComparator.INSTANCE)));

    pathsNotFound = newPathsNotFound;
    storeByPath = newStoreByPath;
  }

  /**
   * Dump the contents of the cache to stdout for debugging.
   */
  public void dump()
  {
    System.out.println("cached not found:");
    for (FilePath aPathsNotFound : pathsNotFound)
    {
      System.out.println("  " + aPathsNotFound);
    }

    System.out.println("cached stores:");
    for (FilePath filePath : storeByPath.keySet())
    {
      System.out.println("  " + filePath);
    }

    System.out.println("cached completed:");
    for (FilePath completedPath : completedPaths)
    {
      System.out.println("  " + completedPath);
    }
  }

  /**
   * These sets and maps are not synchronized, so concurrent callers need their own locking.
   */
  private TreeSet<FilePath> pathsNotFound = new TreeSet<>(FilePathComparator.INSTANCE);

  private TreeMap<FilePath, BIFileStore> storeByPath = new TreeMap<>(FilePathComparator.INSTANCE);

  private TreeSet<FilePath> completedPaths = new TreeSet<>(FilePathComparator.INSTANCE);

  /**
   * The values 0, 1 and 2 are what getCacheStatus returns; callers compare against these
   * constants.
   */
  public static final int FOUND = 0;

  public static final int NOT_FOUND = 1;

  public static final int UNKNOWN = 2;
}
