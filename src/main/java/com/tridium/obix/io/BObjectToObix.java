/*
 * Exports the object an export operation targets as an oBIX document, using the "obix" file
 * extension and the oBIX file type.
 */
package com.tridium.obix.io;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BObixFile;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObjectToObix 
 */
public class BObjectToObix 
    extends BExporter
{
  ///////////////////////////////////////////////////////////////
  // Define
  ///////////////////////////////////////////////////////////////

    /**
     * Returns the type of the implementing class.
     */

    public Type getType()
    { 
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BObjectToObix.class);


  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  public BObjectToObix()
  {
  } 
  
  public void export(ExportOp op)
    throws Exception
  {
    // The encoder writes straight to the op's output stream and is given the ord of the exported
    // object as a string.
    ObixEncoder enc = new ObixEncoder("", op.getOrd().toString(op), op.getOutputStream());
    // The prolog is written before the body so it leads the document.
    enc.getWriter().prolog();
    enc.encode(op);
    // commit runs after encoding to finish the document written to the stream.
    enc.commit();
  } 
  
  public String getFileExtension()
  {
    return "obix";
  }  

  public TypeInfo getFileType()
  {
    // Ties the exported output to the oBIX file type in the registry.
    return BObixFile.TYPE.getTypeInfo();
  }

}
