package com.tridium.platform.daemon.file;

import java.io.IOException;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.IterableCursor;

/** 
 * Directory cursor iterates all the contents, including content of
 * sub directories.
 *
 */
public class DirectoryCursor
  implements IterableCursor<BObject>
{
  
  /** 
   * Constructor.
   */
  public DirectoryCursor(BIDirectory dir)
  {            
    // Entries are sorted by path so iteration order is deterministic.
    dirContents = new Array(dir.listFiles()).sort(
                                                     (o1, o2) -> 
                                                     {
                                                       return FilePathComparator.INSTANCE.compare(((BIFile) o1).getFilePath(), ((BIFile) o2).getFilePath());                                        
                                                     }
    );
    
  }

  public Context getContext() {
    return null;
  }


  /**
   * Advance the cursor to next item.
   *
   * @return true if more items in cursor, otherwise false.
   */
  public boolean next()
  {
    if (closed)
      throw new CursorException("closed");
   
    // move the ball
    if (carat<0)
      carat = 0;
    else
      if ((current != null && current instanceof DirectoryCursor))
       {
         DirectoryCursor currentCursor = (DirectoryCursor)current;
        // once the sub-dir is exhausted, the directory itself is next
        if (!currentCursor.next())
        {
          current = dirContents.get(carat);
          carat++;
        }
        return true;
      }
    
    // advance cursor
    if (carat<dirContents.size())
    {      
      if (dirContents.get(carat) instanceof BDirectory)
      {
        // create new sub-dir iteration
        DirectoryCursor currentCursor = new DirectoryCursor((BDirectory)dirContents.get(carat));
        // An empty sub-directory yields the directory entry at once.
        if (currentCursor.next())
          current = currentCursor;        
        else
        {
          current = dirContents.get(carat);
          carat++;
        }       
      }      
      else
      {
        current = dirContents.get(carat);       
        carat++;
      }       
      // The top-level list is only read at construction; files added later are not seen.
      return true;
    }
    else
    {
      current = null;
      return false;  // end of list
    }
  }

  /**
   * Advance the cursor, skipping any objects that are
   * not of type BComponent.
   */
  public boolean nextComponent() { return next(BComponent.class); }

  /**
   * Advance the cursor, skipping any objects that are not of the
   * specified type.
   */
  public boolean next(Class<?> cls)
  {
    boolean result = next();
    // next(Class) skips any entry whose class is not assignable to the given class; it returns
    // false once the cursor runs out.
    while(result)
      if (cls.isAssignableFrom(get().getClass())) return true;
      else result = next();

    return false;
  }
  
  public boolean nextNonDirectory()
  {
    boolean result = next();
    while(result)
      if (getFile() instanceof BDirectory) result = next();
      else return true;
    
    return false;
  }

  /**
   * Get the current object the cursor is positioned
   * at.  If the cursor is closed then a CursorException
   * is thrown.
   */
  public BObject get() 
  {
    if (closed)
      throw new CursorException("closed");
    
    // While a sub-directory cursor is active, it supplies the current item.
    if (current != null && current instanceof DirectoryCursor)
      return ((DirectoryCursor)current).get();
    else
      return (BObject)current;
  }            
  
  /**
   * Close the cursor.
   */
  public void close()
  {
    closed = true;
  }
  
  public BIFile getFile()
  {
    return (BIFile) get();
  }
  
  private int carat = -1;
  private Array<BIFile> dirContents;
  private Object current = null;
  private volatile boolean closed;
  
  // Testing
  public static void main(String[] args)
  {
    
    try
    {
    BFileSystem.INSTANCE.makeDir(new FilePath("^testCursor"));    
    BFileSystem.INSTANCE.makeDir(new FilePath("^testCursor/0"));
    BFileSystem.INSTANCE.makeDir(new FilePath("^testCursor/0/0.0"));
    BFileSystem.INSTANCE.makeDir(new FilePath("^testCursor/1"));
    BFileSystem.INSTANCE.makeFile(new FilePath("^testCursor/a.txt"));
    BFileSystem.INSTANCE.makeFile(new FilePath("^testCursor/0/0a.txt"));
    BFileSystem.INSTANCE.makeFile(new FilePath("^testCursor/0/0b.txt"));
    BFileSystem.INSTANCE.makeFile(new FilePath("^testCursor/0/0.0/0.0a.txt"));
    BFileSystem.INSTANCE.makeFile(new FilePath("^testCursor/0/0.0/0.0b.txt"));
    
    BIDirectory dir = (BIDirectory) BFileSystem.INSTANCE.findFile(new FilePath("^testCursor"));
    
    System.out.println("full iteration");
    DirectoryCursor cursor =  new DirectoryCursor(dir);
    while(cursor.next())
    {
      BIFile file = (BIFile) cursor.get();
      System.out.println(" " + file.getFilePath().getBody());     
    }
    
    System.out.println("directories only");
    DirectoryCursor c =  new DirectoryCursor(dir);
    while(c.next(BIDirectory.class))
    {
      BIFile file = (BIFile) c.get();
      System.out.println(" " + file.getFilePath().getBody());     
    }
  
    
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    
    System.exit(0);
    
    
  }
    
    
}
