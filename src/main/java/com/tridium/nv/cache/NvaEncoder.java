/*
 * Collects archive entries under an in-memory root component and writes each batch as a zipped
 * value document named cache1.nva, cache2.nva and so on, in a directory resolved from an ORD. add
 * creates the root on first use, tagging it with a version string, and calls save once the
 * per-file entry limit is reached. close flushes whatever is still pending. The first save
 * resolves or creates the directory and deletes every .nva file already in it, so each encoder
 * replaces any earlier cache.
 */
package com.tridium.nv.cache;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Comparator;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;

/**
 * The Niagara Virtual Archive Encoder writes Niagara Virtual Archive
 * entries into zipped ".nva" files in a cache directory, starting a
 * new file whenever the per-file entry limit is reached.
 * 
 */
public final class NvaEncoder 
{
  
////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////
 
  private NvaEncoder(BFileSpace space, BOrd dir)
  {
    this.space = space;
    this.dirOrd = dir;
  }
  
////////////////////////////////////////////////////////////////
//NvaEncoder
////////////////////////////////////////////////////////////////
 
  public static NvaEncoder make(BFileSpace space, BOrd dir)
  {
    return new NvaEncoder(space, dir);
  }
  
  public static NvaEncoder make(BOrd dir)
  {
    return NvaEncoder.make(BFileSystem.INSTANCE, dir);
  }
  
  public void add(BNvaEntry entry) throws Exception
  {
    if (root == null)
    {
      root = new BComponent();
      root.add("version", version, 1);
    }
    root.add("entry?", entry, 1);
    
    // The counter is incremented before the comparison, so with the default limit of 3000 the
    // 3000th add writes a file, and the next add starts a fresh root.
    if (++limit >= nvaFileEntryLimit)
      save();
  }
  
  public void close() throws Exception
  { 
    // With nothing pending, root is null and save writes no file, but it still runs initDir if no
    // save has run yet, so closing an empty encoder clears the directory.
    save();
  }
  
////////////////////////////////////////////////////////////////
//Save 
////////////////////////////////////////////////////////////////
  
  private void initDir() throws Exception
  {
    FilePath path = null;
    // Only the first FilePath query in the parsed ORD is used; any other queries are skipped.
    OrdQuery[] queries = dirOrd.parse();
    for(int i = 0; i < queries.length; i++)
    {
      if (queries[i] instanceof FilePath)
      {
        path = (FilePath)queries[i];
        break;
      }
    }
    
    if (path == null) 
      throw new Exception("Could not find valid path in Cache Directory ORD!");
    
    BIFile of = null;
    // A missing path is created as a directory, while an existing non-directory file fails the
    // check below.
    if ((of = space.findFile(path)) == null)
      of = (BIFile)space.makeDir(path);
    
    if (!of.isDirectory())
      throw new Exception("Cache Dir does not point to a valid Directory!");
    
    dir = (BDirectory)of;
    
    // reset the cache Directory
    BIFile[] cacheFiles = getCacheFilesFromDir(dir);
    for(int i = 0; i < cacheFiles.length; i++)
    {
      cacheFiles[i].delete();
    }
  }
  
  private void save() throws Exception
  {
    // The directory is set up before the null-root check, so the old cache is cleared even when
    // there is nothing to write.
    if (dir == null)
      initDir();
    
    if (root == null) return;
    
    // count only grows, so the third save writes cache3.nva; a file already at that path is
    // deleted first.
    FilePath newPath = dir.getFilePath().merge(fileName+(++count)+".nva");
    BFileSystem space = BFileSystem.INSTANCE;
    BIFile file = space.findFile(newPath);
    if (file!= null) file.delete();
    
    file = space.makeFile(newPath);
    ValueDocEncoder encoder = new ValueDocEncoder(file.getOutputStream());
    try
    {
      encoder.setZipped(true);
      encoder.encodeDocument(root); 
      encoder.close();
    }
    catch (Exception e)
    {
      // On failure the partial file is removed and root and limit are left unchanged, but count
      // has already advanced, so a retry writes under the next number.
      try { encoder.close(); } catch (Exception ignore) {}
      file.delete();
      throw e;
    }
    
    root = null;
    limit = 0;
  }

  ////////////////////////////////////////////////////////////////
  //Cache Files
  ////////////////////////////////////////////////////////////////
  
  // Returns the ".nva" files of the directory, ordered by the number in their names
  static BIFile[] getCacheFilesFromDir(BIDirectory dir)
  {
    Array<BIFile> fileArray = new Array<>(BIFile.class);
    fileArray.addAll(dir.listFiles());
    fileArray = fileArray.filter(new IFilter()
    {
      public boolean accept(Object obj)
      {
        BIFile file = (BIFile)obj;
        return file.getExtension().toLowerCase().equals("nva");
      }
    });

    fileArray = fileArray.sort(new Comparator<BIFile>()
    {
      public int compare(BIFile f1, BIFile f2)
      {
        // Sorting by number puts cache12.nva after cache2.nva, which a plain string sort would
        // not; names without digits compare as 0.
        int f1Num = parseOutInt(f1.getFileName());
        int f2Num = parseOutInt(f2.getFileName());
        if (f1Num == f2Num)
          return 0;

        if (f1Num < f2Num)
          return -1;

        return 1;
      }
    });
    return (BIFile[])fileArray.trim();
  }
 
  private static int parseOutInt(String s)
  {
    // Every digit anywhere in the name is kept, so cache1_2.nva yields 12.
    StringBuffer buff = new StringBuffer();
    char[] chars = s.toCharArray();
    for(int i = 0; i < chars.length; i++)
    {
      if (chars[i] >= '0' && chars[i] <= '9')
        buff.append(chars[i]);
    }

    if (buff.length() == 0)
      buff.append('0');

    return Integer.parseInt(buff.toString());
  }
  
  ////////////////////////////////////////////////////////////////
  //Attributes
  ////////////////////////////////////////////////////////////////
 
  private BOrd dirOrd;
  private BFileSpace space;
  private BDirectory dir;
  private BComponent root = null;
  /**
   * limit counts the entries in the current batch, and count counts the files written so far.
   */
  private int limit = 0;
  private int count = 0;
  
  private static final BString version = BString.make("1.0.0.0");
  private static final String fileName = "cache";
  private static final int defaultNvaFileEntryLimit = 3000;
  private static int nvaFileEntryLimit = defaultNvaFileEntryLimit;
  
 // Get the configuration value for the niagara.niagaraVirtuals.nvaFileEntryLimit property 
  static
  {
    // The property is read inside doPrivileged; values below 5 are raised to 5, and non-numeric
    // values fall back to 3000.
    String entryStr = AccessController.doPrivileged(
        (PrivilegedAction<String>)() ->
      System.getProperty("niagara.niagaraVirtuals.nvaFileEntryLimit",
          String.valueOf(defaultNvaFileEntryLimit))
   );

    try
    {
      nvaFileEntryLimit = Integer.parseInt(entryStr);
      if (nvaFileEntryLimit < 5) nvaFileEntryLimit = 5;
    } catch(NumberFormatException e) {
      nvaFileEntryLimit = defaultNvaFileEntryLimit;
    }
  }  
}
