package com.tridium.platform.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchiveReader
{
  public ZipArchiveReader(File archiveFile, boolean isVerbose) throws IOException
  {
    if (!archiveFile.exists())
    {
      throw new IllegalArgumentException("File does not exist: " + archiveFile);
    }
    else if (archiveFile.isDirectory())
    {
      throw new IllegalArgumentException("File is directory: " + archiveFile);
    }

    in = new ZipInputStream(new FileInputStream(archiveFile));
    this.isVerbose = isVerbose;
    if (isVerbose) System.out.println("archive file name: " + archiveFile);
  }
  
  public void extractAll(File dir) throws IOException
  {
    //make sure dir exists
    if (!dir.exists())
    {
      throw new IllegalArgumentException("Path does not exist " + dir);
    }
    else if (!dir.isDirectory())
    {
      throw new IllegalArgumentException("Path not a directory: " + dir);
    }

    try
    {
      // The trailing separator stops a sibling such as "dir2" from matching the prefix of "dir".
      String dirPrefix = dir.getCanonicalPath() + File.separator;
      byte[] buffer = new byte[65000];
      ZipEntry entry;
      while((entry = in.getNextEntry()) != null)
      {
        String name = dir.getPath() + "/" + entry.getName();
        //skip entries that would be extracted outside of dir
        if (!new File(name).getCanonicalPath().startsWith(dirPrefix))
        {
          in.closeEntry();
          continue;
        }
        //If the entry is a directory that does not exist (due to the possibility of the 
        //zip entry not being in the same order as the actual directory structure)
        //create it
        String parentDir = name.substring(0, name.lastIndexOf('/'));
        //try to create all of the directories that need to exist
        new File(parentDir).mkdirs();
        if (entry.isDirectory())
        {
          //create directory
          File newDir = new File(name);
          newDir.mkdir();
          if (isVerbose)
          {
            System.out.println("ZipArchiveReader: creating dir " + name);
          }
        }
        else
        {
          //create file
          FileOutputStream out = new FileOutputStream(new File(name));
          try
          {
            if (isVerbose)
            {
              System.out.println("ZipArchiveReader: expanding " + name);
            }
            // The stream reads only the current entry, so -1 marks its end.
            int bytesRead = in.read(buffer);
            while (bytesRead >= 0)
            {
              out.write(buffer, 0, bytesRead);
              bytesRead = in.read(buffer);
            }
            out.flush();
          }
          finally
          {
            out.close();
          }
        }
        in.closeEntry();
      }
    }
    finally
    {
      in.close();
    }
  }
  
  private ZipInputStream in;
  private boolean isVerbose = false;
}
