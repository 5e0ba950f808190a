/*
 * Keeps CCN controller entries as child components of this list. setControllerList copies each
 * given entry and adds the copy under a unique, escaped name derived from its device name.
 * getControllerList returns the current BCcnControllerEntry children, and the array-taking
 * constructor runs the same adding step.
 */
package com.tridium.ccn.components;

import com.tridium.ccn.util.TargetNameContainer;
import com.tridium.util.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * A list of controller entries for the CCN network
 *
 */
public class BCcnControllerList extends BComponent
{
////////////////////////////////////////////////////////////////
// Base Object Interface
////////////////////////////////////////////////////////////////

	public Type getType()
   {
	   return TYPE;
   }
   public static final Type TYPE = Sys.loadType(BCcnControllerList.class);

   

   public BCcnControllerList()
   {
   }
   
   public BCcnControllerList(BCcnControllerEntry[] list)
   {
	   setControllerList(list);
   }
   
   public BCcnControllerEntry[] getControllerList()
   {
      BCcnControllerEntry[] controllerList = null;
      // getChildren filtered by class, so only controller entries come back, whatever else the
      // list holds.
      controllerList = (BCcnControllerEntry[])getChildren(BCcnControllerEntry.class);
      return controllerList;
   }
   

   public void setControllerList(BCcnControllerEntry[] controllerList)
   {
	   for (int i=0; i<controllerList.length; i++)
	   {
		   // A copy is added rather than the caller's element, so the given array's entries are
		   // never reparented.
		   BCcnControllerEntry entry = new BCcnControllerEntry(controllerList[i]);
		   HashMap claimMap = null;
		   claimMap = new HashMap();
		   // Built by ObjectUtil.generateUniqueName from the device name and a TargetNameContainer
		   // over this list, with a new empty claim map for each entry.
		   String deviceName = ObjectUtil.generateUniqueName(entry.getDevName(), new TargetNameContainer(this,claimMap));
		   
		   this.add(SlotPath.escape(deviceName), entry);
	   }
   }

}
