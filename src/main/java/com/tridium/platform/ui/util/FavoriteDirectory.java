/*
 * Stores and restores a remembered directory in a named GUI options file, under an entry keyed by
 * directoryKey that holds either a "path" string (loadByPath/savePath) or an "ord" value
 * (loadByOrd/saveOrd). Each load reads the options afresh and falls back to a caller-supplied
 * default, creating that directory on disk. Each save loads the options, creates or updates the
 * entry, then saves the whole options object. Most failures are printed and swallowed; only
 * creating the fallback directory after a failed load can throw to the caller.
 */
package com.tridium.platform.ui.util;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.ui.options.BOptions;
import javax.baja.util.BFolder;

public class FavoriteDirectory
{
  /**
   * Returns the stored directory when its path resolves to a directory; otherwise it creates and
   * returns defaultDir, or returns null when defaultDir is null.
   */
  public static BDirectory loadByPath(String guiOptionsName,
                                      String directoryKey,
                                      FilePath defaultDir)
  {
    BDirectory directory = null;
    try
    {
      BOptions opts = BOptions.load(guiOptionsName, BOptions.TYPE);
      BValue optValue = opts.get(directoryKey);
      if ((optValue != null) &&
          (optValue instanceof BComponent))
      {
        BValue path = ((BComponent) optValue).get("path");
        if ((path != null) &&
            (path instanceof BString))
        {
          // If the stored path names something that is not a BDirectory, the cast throws
          // ClassCastException, which lands in the catch below and falls back to defaultDir.
          directory = (BDirectory) BFileSystem.INSTANCE.findFile(new FilePath(path.toString()));
        }
      }
      if ((directory != null) &&
          (directory.isDirectory()))
      {
        return directory;
      }
      if (defaultDir != null)
      {
        directory = BFileSystem.INSTANCE.makeDir(defaultDir, null);
        return directory;
      }
      return null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Errors from creating the fallback here propagate: runtime exceptions as they are, anything
      // else wrapped in BajaRuntimeException.
      try
      {
        if (defaultDir != null)
        {
          directory = BFileSystem.INSTANCE.makeDir(defaultDir, null);
          return directory;
        }
        return null;
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Throwable t)
      {
        throw new BajaRuntimeException(t);
      }
    }
  }

  public static void savePath(String guiOptionsName,
                              String directoryKey,
                              javax.baja.file.BDirectory directory)
  {
    if (directory != null)
    {
      savePath(guiOptionsName, directoryKey, directory.getFilePath());
    }
  }

  /**
   * Only path.getBody() is stored as a BString, and loadByPath rebuilds a FilePath from that
   * string; a null path throws inside the try and is only printed.
   */
  public static void savePath(String guiOptionsName,
                              String directoryKey,
                              FilePath path)
  {
    try
    {
      BOptions opts = BOptions.load(guiOptionsName, BOptions.TYPE);
      BValue optValue = opts.get(directoryKey);

      // An existing component entry is updated in place. A non-component value under the key is
      // replaced by a new folder through set, and a missing key gets a new folder through add.
      if ((optValue != null) &&
          (optValue instanceof BComponent))
      {
        BComponent c = (BComponent) optValue;
        Property p = c.getProperty("path");
        if (p == null)
        {
          c.add("path", BString.make(path.getBody()));
        }
        else
        {
          c.set(p, BString.make(path.getBody()));
        }
      }
      else
      {
        BComponent c = new BFolder();
        c.add("path", BString.make(path.getBody()));
        if (optValue == null)
        {
          opts.add(directoryKey, c);
        }
        else
        {
          opts.set(directoryKey, c);
        }
      }
      // Changes are lost unless the options object is saved here.
      opts.save();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * A null filePath means there is no fallback ord, so the result can be null.
   */
  public static BOrd loadByOrd(String guiOptionsName,
                               String directoryKey,
                               FilePath filePath)
  {
    if (filePath == null)
    {
      return loadByOrd(guiOptionsName, directoryKey, (BOrd)null);
    }
    return loadByOrd(guiOptionsName, directoryKey, BOrd.make(filePath));
  }

  public static BOrd loadByOrd(String guiOptionsName,
                               String directoryKey,
                               BOrd fallbackOrd)
  {
    // Starting from the fallback means a load error, a missing entry or a non-ord value all yield
    // the fallback.
    BOrd ord = fallbackOrd;
    try
    {
      BOptions opts = BOptions.load(guiOptionsName, BOptions.TYPE);
      BValue optValue = opts.get(directoryKey);
      if ((optValue != null) &&
          (optValue instanceof BComponent))
      {
        BValue value = ((BComponent) optValue).get("ord");
        if ((value != null) &&
            (value instanceof BOrd))
        {
          ord = (BOrd)value;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    if (ord != null)
    {
      try
      {
        OrdQuery[] queries = ord.parse();
        // Only an ord that parses to a bare file path, or to a "local" query followed by a file
        // path, has its directory created; any other ord is returned without touching the file
        // system.
        if ((queries.length == 1 && queries[0] instanceof FilePath) ||
            (queries.length == 2 && queries[0].getScheme().equals("local") && queries[1] instanceof FilePath))
        {
          // In both accepted shapes the FilePath is the last query.
          FilePath path = (FilePath)queries[queries.length - 1];
          BFileSystem.INSTANCE.makeDir(path, null);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    return ord;
  }

  public static void saveOrd(String guiOptionsName, String directoryKey, BDirectory directory)
  {
    if (directory != null)
    {
      saveOrd(guiOptionsName, directoryKey, directory.getNavOrd());
    }
  }

  public static void saveOrd(String guiOptionsName, String directoryKey, BOrd ord)
  {
    // A null ord leaves the options file untouched.
    if (ord == null)
      return;
    try
    {
      BOptions opts = BOptions.load(guiOptionsName, BOptions.TYPE);
      BValue optValue = opts.get(directoryKey);

      // Mirrors savePath but writes the BOrd itself under "ord".
      if ((optValue != null) &&
          (optValue instanceof BComponent))
      {
        BComponent c = (BComponent) optValue;
        Property p = c.getProperty("ord");
        if (p == null)
        {
          c.add("ord", ord);
        }
        else
        {
          c.set(p, ord);
        }
      }
      else
      {
        BComponent c = new BFolder();
        c.add("ord", ord);
        if (optValue == null)
        {
          opts.add(directoryKey, c);
        }
        else
        {
          opts.set(directoryKey, c);
        }
      }
      opts.save();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
