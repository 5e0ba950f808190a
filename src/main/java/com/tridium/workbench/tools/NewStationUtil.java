package com.tridium.workbench.tools;

import java.util.ListIterator;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BITemplate;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Array;

/**
 * This class grabs a list of .ntpl (new station templates) files
 * based on a pre-defined convention.
 */
public class NewStationUtil
{
  /**
   * Returns an empty array instead of failing when the defaults directory cannot be resolved.
   */
  static public BIFile[] getDefaultNewStationTemplates()
  {
    try {
      BDirectory newStationDir = (BDirectory)BOrd.make("file:!defaults/workbench/newStations").get();
      return newStationDir.listFiles();
    } catch (UnresolvedException e) {
      return new BIFile[] {};
    }
  }

  static public BIFile[] getUserNewStationTemplates()
  {
    try {
      // makeDir creates the user template directory on first use; any failure yields an empty
      // list.
      return BFileSystem.INSTANCE.makeDir(new FilePath("~stationTemplates"), null).listFiles();
    } catch (Exception ex) {
      // ignore
    }
    return new BIFile[] {};
  }

  static public BDirectory getUserNewStationDirectory() 
  {
    try {
      // Returns null when the directory cannot be made, so callers must check for null.
      return BFileSystem.INSTANCE.makeDir(new FilePath("~stationTemplates"));
    } catch (Exception ex) {
    }
    return null;
  }

  /**
   * List .ntpl templates from the default new station templates directory
   * and the user's station templates directory. A user template whose file
   * name matches a default template is left out, so the default one is used.
   *
   * <p>
   * @return array of .ntpl files.
   */
  static public BIFile[] getNewStationTemplates()
  {
    Array<BIFile> templates = new Array<>(BIFile.class);
    templates.addAll(getDefaultNewStationTemplates());
    // User templates are merged after the defaults, so on a duplicate name the default one wins.
    BIFile[] dbaFiles = getUserNewStationTemplates();

    for(BIFile newFile : dbaFiles)
    {
      boolean exist = false;

      for(ListIterator<BIFile> iterator = templates.iterator(); iterator.hasNext(); )
      {
        BIFile next = iterator.next();
        // Files are matched by file name only, not by full path.
        if(newFile.getFileName().equals(next.getFileName()))
        {
          exist = true;
          break;
        }
      }

      if(!exist)
        templates.add(newFile);
    }

    // The filter runs on the merged list, so non-template files, directories and files without the
    // "ntpl" extension from either source are dropped; trim sizes the result array to fit.
    return templates.filter(obj ->
    {
      if ((obj instanceof BIFile) && (obj instanceof BITemplate) && !(obj instanceof BDirectory) &&
        ((BIFile) obj).getExtension().equals("ntpl"))
        return true;
      else
        return false;
    }).trim();
  }

}
