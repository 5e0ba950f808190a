/*
 * Expands an absolute file path string that may hold glob wildcards into the FilePaths that
 * actually exist in a file space. A string that already parses as a FilePath is returned
 * unchanged; otherwise its root prefix is split off and each slash-separated segment is expanded
 * in turn against every path found so far. All but the last segment may match only directories.
 * Lookups go through DaemonFileUtil.findFile with an optional FileCache, and makeFilePathString
 * separately turns a native-style path into FilePath syntax.
 */
package com.tridium.platDaemon.util;

import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.FileCache;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.SyntaxException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;

public class DaemonGlob
{

  public static FilePath[] expandPathString(BFileSpace fs, String pathString)
    throws Exception
  {
    return expandPathString(fs, pathString, null);
  }

  public static FilePath[] expandPathString(BFileSpace fs, String pathString, FileCache fileCache)
    throws Exception
  {
    Array<FilePath> resultList = new Array<>(FilePath.class);
    try
    {
      // If pathString is a valid FilePath, then we don't need to try to expand it.
      FilePath temp = new FilePath(pathString);
      resultList.add(temp);
    }
    catch (SyntaxException se)
    {
      switch (pathString.charAt(0))
      {
        case '/':
        case '^':
        case '!':
          String baseString;
          if (pathString.startsWith("//"))
          {
            int authEnd = pathString.substring(2).indexOf('/');
            baseString = pathString.substring(0, authEnd+3);
          }
          else
          {
            baseString = pathString.substring(0, 1);
          }
          // Expansion starts from the bare root, so the first segment is matched against the
          // root's children.
          resultList.add(new FilePath(baseString));
          String[] names = TextUtil.split(pathString.substring(baseString.length()), '/');
          for (int i=0; i<names.length; i++)
          {
            // The list is replaced by each segment's matches, so once a segment matches nothing,
            // every later segment also yields an empty result.
            resultList = expandWildcard(fs, resultList, names[i], i<names.length-1, fileCache);
          }
          break;
        default:
          throw new BajaRuntimeException(pathString + " is not an absolute FilePath or valid wildcard");
      }
    }

    return (FilePath[])resultList.trim();
  }
  public static Array<FilePath> expandWildcard(BFileSpace fs, Array<FilePath> basePaths, String wildcard, boolean dirsOnly)
    throws Exception
  {
    return expandWildcard(fs, basePaths, wildcard, dirsOnly, null);
  }

  public static Array<FilePath> expandWildcard(BFileSpace fs, Array<FilePath> basePaths, String wildcard, boolean dirsOnly, FileCache fileCache)
    throws Exception
  {
    PathMatcher matcher = null;
    try
    {
      // If wildcard is a valid FilePath, then we don't need to try to expand it.
      new FilePath(wildcard);
    }
    catch (SyntaxException se)
    {
      // A glob matcher is built only when the segment does not parse as a FilePath; a segment that
      // parses is looked up directly.
      matcher = FileSystems.getDefault().getPathMatcher("glob:" + wildcard);
    }

    Array<FilePath> result = new Array<FilePath>(FilePath.class);
    for (int ixPath=0; ixPath<basePaths.size(); ixPath++)
    {
      FilePath basePath = basePaths.get(ixPath);
      if (matcher==null)
      {
        // A literal segment is joined onto the base path and kept only if that file exists and
        // passes the directory check.
        BIFile file = DaemonFileUtil.findFile(fs, basePath.merge(new FilePath(wildcard)), fileCache);
        if (file!=null && (!dirsOnly || file.isDirectory()))
        {
          result.add(file.getFilePath());
        }
      }
      else
      {
        BDirectory dir = (BDirectory)DaemonFileUtil.findFile(fs, basePath, fileCache);
        if (dir!=null)
        {
          BIFile[] kids = dir.listFiles();
          for(BIFile kid:kids)
          {
            String fileName = kid.getFileName();
            // Only child names are matched, so one glob never crosses a directory level.
            if ((!dirsOnly || kid.isDirectory()) && matcher.matches(FileSystems.getDefault().getPath(fileName)))
            {
              result.add(kid.getFilePath());
            }
          }
        }
      }
    }
    return result;
  }

  public static String makeFilePathString(String path)
  {
    path = path.replace('\\','/');
    if (path.endsWith("/")) path = path.substring(0, path.length()-1);
    // "C:\dir\" becomes "C:/dir" after the slash handling above, then "/C:/dir" here.
    if ((path.indexOf(':')>=0) && (path.charAt(0)!='/'))
    {
      path = '/' + path;
    }
    return path;
  }

}
