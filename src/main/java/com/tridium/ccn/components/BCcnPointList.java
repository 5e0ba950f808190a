/*
 * Keeps CCN point entries as child components. setPointList copies each given entry and adds the
 * copy under a name built from several of its properties, skipping entries with an empty field
 * name and names already present. getPointList reads the BCcnPointEntry children back.
 */
package com.tridium.ccn.components;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnPointList extends BComponent
{
  public Type getType()  {   return TYPE;  }
  public static final Type TYPE = Sys.loadType(BCcnPointList.class);

  
  private BCcnPointEntry[] pointList = null;
   
  public BCcnPointList()
  {
    this.pointList = new BCcnPointEntry[0];
  }
 
  public BCcnPointList(BCcnPointEntry[] list)
  {
    setPointList(list);
  }
  
  public BCcnPointEntry[] getPointList()
  {
     BCcnPointEntry[] pointList = null;
     pointList = (BCcnPointEntry[])this.getChildren(BCcnPointEntry.class);
     return pointList;
  }
  
  public void setPointList(BCcnPointEntry[] pointList)
  {
    for(int i=0; i<pointList.length; i++)
    {
      BCcnPointEntry entry = new BCcnPointEntry(pointList[i]);
      
	  if ( (entry.getFieldName().length() != 0) && (entry.getFieldName() != null) ) {
		// Name is the index joined directly to the trimmed field name, then type, description,
		// flags and offset after underscores, escaped for slot use. For example, 3, "OAT", 2,
		// "Temp", 0, 0 gives 3OAT_2_Temp_0_0.
		if (this.get(SlotPath.escape (entry.getFieldIndex() + entry.getFieldName().trim() + "_" + entry.getPointDataType() + "_" + entry.getDescription() + "_" + entry.getConfigFlags() + "_" + entry.getDiscreteTextOffset())) == null) {
		  this.add(SlotPath.escape(entry.getFieldIndex() + entry.getFieldName().trim() + "_" + entry.getPointDataType() + "_" + entry.getDescription() + "_" + entry.getConfigFlags() + "_" + entry.getDiscreteTextOffset()), entry);
		}
      }
    }
  }
};
