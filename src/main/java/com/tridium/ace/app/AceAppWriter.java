package com.tridium.ace.app;

import com.tridium.ace.kit.Catalog;
import com.tridium.ace.sys.BAceApp;
import com.tridium.ace.sys.BAceAppFile;
import com.tridium.ace.sys.BAceSpace;

import java.io.IOException;
import java.io.OutputStream;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;

/**
 * AceAppWriter provides the mechanism for encoding a componet tree into a file output stream representing an
 * Ace applicaton file.
 */
public abstract class AceAppWriter
{
  /**
   * Encode a tree object of Ace components into a serialized output stream.
   * @param ord Ord representing an Ace application file.
   * @param root Top level ACE component.
   * @param catalog Mapping of component references to types for this environment.
   */
  public void encode(BOrd ord, BAceAppFile root, Catalog catalog)
    throws IOException
  {
    // The ord must resolve to a BIFile, otherwise a ClassCastException is thrown.
    BIFile f = (BIFile)ord.resolve().get();
    try (OutputStream out = f.getOutputStream())
    {
      encode(out, root, catalog);
    }
  }

  /**
   * Encode a tree object of Ace components into a serialized output stream.
   * @param outputStream Stream to hold the serialized application.
   * @param root A BAceAppFile tyupe that holds a reference to the root of app.
   * @param catalog Mapping of component references to types for this environment.
   */
  public void encode(OutputStream outputStream, BAceAppFile root, Catalog catalog)
    throws IOException
  {
   
    // An app file with no space is reported as an IOException, so callers handle it like any other
    // write failure.
    BAceSpace aceSpace = root.getAceSpace();
    if (aceSpace == null)
    {
      throw new IOException("BAceSpace is null");
    } 
    // Only the space's root component is written; if the root is null, that null is passed on to
    // the abstract encode.
    BAceApp aceApp = aceSpace.getRootComponent();

    encode(outputStream, aceApp, catalog);
  }
  
  /**
   * Encode a tree object of Ace components into a serialized output stream.
   * @param outputStream Stream to hold the serialized application.
   * @param root Top level ACE component.
   * @param catalog Mapping of component references to types for this environment.
   */
  public abstract void encode(OutputStream outputStream, BAceApp root, Catalog catalog)
    throws IOException;
}
