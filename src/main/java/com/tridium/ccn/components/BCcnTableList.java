/*
 * Keeps CCN table entries as child components named after their escaped table names. setTableList
 * skips null elements, copies every other entry and adds the copy unless that name already exists,
 * so the first entry with a given name wins. getTableList returns the current BCcnTableEntry
 * children.
 */
package com.tridium.ccn.components;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * A BCcnTableList is a basic component that holds a list of BCcnTableEntry objects
 *
 */
public class BCcnTableList extends BComponent
{

////////////////////////////////////////////////////////////////
// Base Object Interface
////////////////////////////////////////////////////////////////
   
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BCcnTableList.class);

   public BCcnTableList()
   {
   }
   
   public BCcnTableList(BCcnTableEntry[] list)
   {
	   setTableList(list);
   }
   
   public BCcnTableEntry[] getTableList()
   {
      BCcnTableEntry[] tableList = null;
      tableList = (BCcnTableEntry[])getChildren(BCcnTableEntry.class);
      return tableList;
   }
   
   public void setTableList(BCcnTableEntry[] tableList)
   {
	   for (int i=0; i<tableList.length; i++)
	   {
		   if (tableList[i] != null)
		   {
			   BCcnTableEntry entry = new BCcnTableEntry(tableList[i]);
			   // The check uses the source element's name and the add uses the copy's, which match
			   // because the copy takes the name over.
			   if (this.get(SlotPath.escape(tableList[i].getTableName())) == null) {
				   this.add(SlotPath.escape(entry.getTableName()), entry);
			   }
		   }
	   }
   }

}
