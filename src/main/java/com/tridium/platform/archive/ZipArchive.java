/*
 * Builds a zip archive by writing entries into a ".working" file beside the target and only moving
 * it into place on close. The constructor opens the working stream and prunes old backups. Each
 * writeFile call then appends one file as an entry, and close finishes the stream, moves any
 * existing archive aside through BajaFileUtil.renameToBackup and renames the working file to the
 * archive name. The static unzip empties a destination directory and extracts an archive into it
 * with ZipArchiveReader, falling back to a leftover working file when the archive itself is
 * absent.
 */
package com.tridium.platform.archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BajaFileUtil;

public class ZipArchive implements FileArchive
{
  public ZipArchive(String archivePath, String archiveName, int maxBackups)
  {
    try
    {
      this.archivePath = archivePath;
      this.archiveName = archiveName;
      archiveFile = new File(archivePath, archiveName);
      workingFile = new File(archiveFile + ".working");
      this.maxBackups = maxBackups;
      
      if (archiveFile.isDirectory())
      {
        throw new IllegalArgumentException("File is directory: " + archiveFile);
      }

      // The working file is opened before the backup pruning below, so an exception in the pruning
      // is caught by the method's catch but still leaves the stream usable.
      out = new ZipOutputStream(new FileOutputStream(workingFile));
      out.setMethod(ZipEntry.DEFLATED);
      
      //remove zip backups beyond maxBackups
      String name = archiveName.substring(0, archiveName.indexOf('.'));
      // The backup prefix is the archive name up to its first dot; a name with no dot makes
      // indexOf return -1, substring throws, and the catch prints the trace and skips pruning.
      File dir = new File(archivePath);
      File[] files = BajaFileUtil.getBackups(dir, name);
      if(files != null && files.length != 0)
      {
        //delete backups chopping off the extra
        for(int ndx = files.length -1; ndx > maxBackups; ndx-- )
        {
          if (log.isLoggable(Level.FINE)) log.fine("deleting " + files[ndx]);
          // The loop deletes indices maxBackups+1 through length-1 and keeps the rest. For
          // example, with 5 backups and maxBackups 2 it deletes indices 4 and 3 and keeps 0, 1 and
          // 2.
          if (!files[ndx].delete())
          {
            log.warning("failed to delete zip archive backup \"" +
                        files[ndx].getName() + "\"");
          }
        }
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }
  
  public void writeFile(File file, String entryName)
  {
    try
    {
      // A missing source file is only logged, and no entry is written for it.
      if (file.exists() == false)
      {
        log.warning(file + " does not exist!");
        return;
      }
      else if (file.isDirectory())
      {    
        throw new IllegalArgumentException("File is directory: " + file);
      }

      // Entry names are normalised to forward slashes with one leading slash removed, so
      // "\dir\a.txt" becomes "dir/a.txt". An empty name makes charAt(0) throw, and the outer catch
      // swallows it.
      entryName = entryName.replace('\\','/');
      if (entryName.charAt(0) == '/') entryName = entryName.substring(1);
      
      ZipEntry entry = new ZipEntry(entryName);
      // For a DEFLATED entry the declared size is checked when the entry closes, so a file that
      // changes length while being copied makes closeEntry throw.
      entry.setSize(file.length());
      entry.setTime(file.lastModified());
      
      // A ZipException here, for example for a duplicate entry name, is logged and the file is
      // skipped, leaving the stream open for later entries.
      try { out.putNextEntry(entry); }
      catch(ZipException ex)
      {
        log.log(Level.WARNING, "Archive " + archiveName +
                               " unable to put zip entry ", ex);
        return;
      }
      if (log.isLoggable(Level.FINE)) log.fine("Adding " + entryName);
      FileInputStream fis = new FileInputStream(file);
      BufferedInputStream in = new BufferedInputStream(fis);
      try
      {
        byte[] buf = new byte[4096];
        int thisRead;
        while ((thisRead = in.read(buf)) != -1)
        {
          out.write(buf, 0, thisRead);
        }
      }
      finally
      {
        in.close();
      }
      out.closeEntry();      
    }
    catch(Exception e) { e.printStackTrace(); }
  }
  
  public void close()
  {
    try 
    { 
      out.flush();
      out.close(); 
      //move old archive to backup
      //rename working file to zip File
      if (log.isLoggable(Level.FINE))
      {
        log.fine("renaming archive file \"" + archiveFile + "\" to backup...");
      }
      // The existing archive is moved aside first, so the rename below targets a free name.
      BajaFileUtil.renameToBackup(archiveFile, maxBackups);

      if (log.isLoggable(Level.FINE))
      {
        log.fine("renaming working file \"" + workingFile + "\" to archive \"" +
                 archiveFile + "\"...");
      }
      // A failed rename leaves the finished zip under its ".working" name, which unzip can still
      // pick up.
      if (!workingFile.renameTo(archiveFile))
      {
        log.severe("failed to rename working zip \"" +
                   workingFile.getName() +
                   "\" to \"" +
                   archiveFile.getName() +
                   "\"");
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }
  
  /**
   * Unzip the archive file with the given zipPath and zipName to the supplied destination directory. 
   * @param destPath Path representing a directory to place zip contents.
   */
  public static void unzip(String zipPath, String zipName, String destPath) throws IOException
  {
    File destDir = new File(destPath);
    //make sure destDir exists
    if (!destDir.exists())
    {
      // mkdir creates only the last path element, so the parent of destPath must already exist.
      if(!destDir.mkdir())
      {
        log.severe("Failed to create zip archive destination dir \"" +
                   destDir.getPath() +"\"");
        throw new IOException("Failed to create zip archive destination dir \"" +
                   destDir.getPath() +"\"");
      }
    }
    else if (!destDir.isDirectory())
    {
      throw new IllegalArgumentException("destDir <" + destDir + "> is not a directory");
    }
    
    // Everything already in the destination is deleted before extraction, even when nothing is
    // extracted afterwards.
    File[] kids = destDir.listFiles();
    if (kids != null) for(int ndx = 0; ndx < kids.length; ndx++)
    {
      BajaFileUtil.delete(kids[ndx]);
    }
    
    File zip = new File(zipPath, zipName);
    if (!zip.exists())
    {
      //if working zip exists rename it.
      File working = new File(zipPath, zipName + ".working");
      // With neither the archive nor its working file present, the method returns and leaves the
      // destination empty.
      if (!working.exists()) return;
      else //rename zip file
      {
        if (!working.renameTo(zip))
        {
          log.severe("Failed to rename working zip archive \"" +
                   working.getName() +"\" to \"" + zip.getName() +"\"");
          throw new IOException("Failed to rename working zip archive \"" +
                   working.getName() +"\" to \"" + zip.getName() +"\"");
        }
      }
    }
    ZipArchiveReader reader = new ZipArchiveReader(zip, false);
    reader.extractAll(destDir);
  }
  
  String archiveName;
  String archivePath;
  private File archiveFile;
  private File workingFile;
  private ZipOutputStream out;
  int maxBackups;
  
  /**
   * One logger is shared by all instances and by the static unzip.
   */
  public static Logger log = Logger.getLogger("platform.zipArchive");
}
