/*
 * Reads back the archive files written by NvaEncoder and presents their entries as one cursor of
 * BNvaEntry values. Each file is decoded whole into a component whose properties hold the entries.
 * The cursor moves through the files one after another, skipping any property that is not a
 * BNvaEntry. In reverse mode the file order is flipped and each file's properties are also walked
 * last to first. Each entry handed out is a deep copy.
 */
package com.tridium.nv.cache;

import javax.baja.collection.AbstractCursor;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;

/**
 * Decoder is a reader of data encoded into the Niagara Virtual
 * Archive file format.  The current implementation of Decoder 
 * uses a cursor to iterate over the archived entries.
 * 
 */
public final class NvaDecoder 
{
  
////////////////////////////////////////////////////////////////
//Constructors
////////////////////////////////////////////////////////////////
 
  public static NvaDecoder make(BIFile file)
  {
    // Wraps a single file, with no directory listing or sorting.
    return new NvaDecoder(new BIFile[] {file});
  }
  
  public static NvaDecoder make(BObject base, BOrd dir)
  {
    try
    {
      BIDirectory bd = (BIDirectory)dir.get(base);
      // Uses the encoder's numeric ordering, so cache2.nva comes before cache10.nva.
      return new NvaDecoder(NvaEncoder.getCacheFilesFromDir(bd)); 
    }
    catch(Exception e) 
    {
      // If the ORD does not resolve or does not point to a directory, the decoder gets no files,
      // so its cursors yield nothing instead of throwing.
      return new NvaDecoder(new BIFile[0]);
    }
  }

////////////////////////////////////////////////////////////////
//NvaDecoder
////////////////////////////////////////////////////////////////
  
  public Cursor<BNvaEntry> getCursor() throws Exception
  {
    return new NvaCursor(files, false);
  }
  
  public Cursor<BNvaEntry> getReverseCursor() throws Exception
  {
    return new NvaCursor(files, true);
  }
  
////////////////////////////////////////////////////////////////
//NvaCursor
////////////////////////////////////////////////////////////////
  
  private static final class NvaCursor 
    extends AbstractCursor<BNvaEntry>
  {

    private NvaCursor(BIFile[] nFiles, boolean reverse)
    {
      if (reverse)
      {
        // Copies into a new array so the caller's array keeps its order; for example [a, b, c]
        // becomes [c, b, a].
        BIFile[] temp = new BIFile[nFiles.length];
        for (int i = 0; i < nFiles.length; i++)
        {
          temp[i] = nFiles[nFiles.length - 1 - i];
        }
        nFiles = temp;
      }
      
      this.nFiles = nFiles;
      this.reverse = reverse;
    }
    
    @Override
    protected BNvaEntry doGet()
    {
      if (cursor == null)
          return null;
      
      BObject obj = (BObject)cursor.get();
      
      if (obj == null)
        return null;
      
      if (!(obj instanceof BNvaEntry))
        return null;

      // A deep copy lets callers change or keep the entry without touching the decoded document.
      return (BNvaEntry) obj.asValue().newCopy(true);
    }

    protected boolean advanceCursor() 
    {
      if (cursor != null)
      {
        boolean res = next(cursor, BNvaEntry.class); 
        
        if (res) return true;
      }
         
      // Opens files until one yields a BNvaEntry, passing over files that hold only the version
      // string. A decoding failure ends the whole iteration, because loadCursorFromNextFile then
      // returns false.
      while (loadCursorFromNextFile())
      {
        if (next(cursor, BNvaEntry.class)) return true;
      }
      
      return false;
    }
    
    private boolean loadCursorFromNextFile()
    {
      if (fileIndex >= nFiles.length)
      {
        cursor = null;
        return false;
      }
      
      BValue val = null;
      try
      {
        // fileIndex is advanced before decoding, so a file that fails is never tried again.
        val = new ValueDocDecoder(nFiles[fileIndex++]).decodeDocument();
        BComponent comp = (BComponent)val;
        // Together with the reversed file order, this reads the archive from its last written
        // entry back to its first.
        if (reverse)
          cursor= new ReversePropertyCursor(comp);
        else
          cursor = comp.getProperties();
        return true;
      }
      catch (Exception e)
      {
        System.out.println("Decoding Niagara Virtual Archive File...");
        e.printStackTrace();
        cursor = null;
        return false;  
      }
    }

    private int fileIndex = 0;
    private Cursor<BValue> cursor;
    private boolean reverse = false;
    private BIFile[] nFiles;
  }
  
  private static boolean next(Cursor<BValue> c, Class<?> cls)
  {    
    // Skips values of other types, such as the version string the encoder stores first in each
    // document.
    while (c.next())
    {
      if (cls.isInstance(c.get())) 
      return true;
    }
    return false;
  }
  
////////////////////////////////////////////////////////////////
//ReverseCursor
////////////////////////////////////////////////////////////////
  
  private static class ReversePropertyCursor 
    extends AbstractCursor<BValue>
  {
    ReversePropertyCursor(BComplex clx)
    {
      this.clx = clx;
      this.props = clx.getPropertiesArray();
      // index starts one past the end. advanceCursor decrements before reading, so the first value
      // returned is the last property.
      this.index = props.length;
      this.val = null;
    }
    
    @Override
    protected BValue doGet()
    {
      return this.val;
    }


    protected boolean advanceCursor() 
    {
      if (--index < 0)
      {
        return false;
      }
      val = clx.get(props[index]);
      return true;
    }

    private int index = 0;
    private Property[] props;
    private BComplex clx;
    private BValue val;
  }

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////
  
  private BIFile[] files;

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////
  
  private NvaDecoder(BIFile[] files)
  {
    this.files = files;
  }
  
}
