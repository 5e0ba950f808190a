/*
 * Component holding the inputs for a region download: an ord to an spl file that may be read
 * locally, the region's name and type, and a blob for spl data.
 */
package com.tridium.aapup.datatypes;

import javax.baja.naming.BOrd;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class represents the parameters that define the region to be downloaded.
 * 
 * 
 */
public class BDownloadRegionParams
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Property splFile = newProperty(1, BOrd.NULL, BFacets.make("allowLocalAccess", BBoolean.TRUE));
  public BOrd getSplFile() { return (BOrd)get(splFile); }
  public void setSplFile(BOrd v) { set(splFile, v, null); }

  public static final Property regionName = newProperty(0, "", null);
  public String getRegionName() { return getString(regionName); }
  public void setRegionName(String v) { setString(regionName, v, null); }

  /**
   * The blob starts as an empty byte array, so reading it before anything is stored gives zero
   * bytes rather than null.
   */
  public static final Property splBlob = newProperty(4, BBlob.make(new byte[0]), null);
  public BBlob getSplBlob() { return (BBlob)get(splBlob); }
  public void setSplBlob(BBlob v) { set(splBlob, v, null); }

  /**
   * Region type defaults to 4, and this class puts no limit on the values set.
   */
  public static final Property regionType = newProperty(0, 4, null);
  public int getRegionType() { return getInt(regionType); }
  public void setRegionType(int v) { setInt(regionType, v, null); }
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDownloadRegionParams.class);
  
}
