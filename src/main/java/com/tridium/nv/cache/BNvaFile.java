/*
 * A data file type for the archive files written by NvaEncoder, with its own MIME type and a
 * database icon.
 */
package com.tridium.nv.cache;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Niagara Virtual Arch(ive) file holding encoded
 * Niagara Virtual Cache entries.
 * 
 */
public final class BNvaFile
  extends BDataFile
{
 
////////////////////////////////////////////////////////////////
//Constructors
////////////////////////////////////////////////////////////////
 
  public BNvaFile(BIFileStore mem)
  {
    // Backs this file with the given store.
    super(mem);
  }
  
  /**
   * No-argument constructor that leaves the store unset.
   */
  public BNvaFile()
  {
    
  }
 
////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////
 
  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNvaFile.class);
  
////////////////////////////////////////////////////////////////
//DataFile
////////////////////////////////////////////////////////////////
 
  @Override
public String getMimeType()
  {
    // Marks the content as a Niagara Virtual archive, separate from other data files.
    return "application/x-baja-niagara-virtual-archive";
  }
  @Override
public BIcon getIcon() { return icon; }
  /**
   * A single static icon that every instance shares, loaded once when the class is initialized.
   */
  private static final BIcon icon = BIcon.std("database.png");
}
