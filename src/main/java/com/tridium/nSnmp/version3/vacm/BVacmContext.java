package com.tridium.nSnmp.version3.vacm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVacmContext.java
 * 
 * BVacmContext is a VACM context entry.
 * 
 *
 */

/*-
  class BVacmContext
  {
    properties
    {
      vacmContextName: String
        defaultValue: ""
    }
  }
-*/

public class BVacmContext extends BComponent
{

	//region Property "vacmContextName"

	  /**
	   * Slot for the {@code vacmContextName} property.
	   * @see #getVacmContextName
	   * @see #setVacmContextName
	   */
	  public static final Property vacmContextName = newProperty(0, "", null);

	  /**
	   * Get the {@code vacmContextName} property.
	   * @see #vacmContextName
	   */
	  public String getVacmContextName() { return getString(vacmContextName); }

	  /**
	   * Set the {@code vacmContextName} property.
	   * @see #vacmContextName
	   */
	  public void setVacmContextName(String v) { setString(vacmContextName, v, null); }

	  //endregion Property "vacmContextName"

	  //region Type

	  @Override
	  public Type getType() { return TYPE; }
	  /**
	   * The context name is compared with exact, case-sensitive equality by
	   * BVacmContextTable.getBVacmContext.
	   */
	  public static final Type TYPE = Sys.loadType(BVacmContext.class);

	  //endregion Type
	  
	  public String getContextInfo() {
		  // Text for diagnostics only; nothing in this class parses it.
		  return "[VACM Context: Context Name: " + getVacmContextName() + "]";
	  }
	  
}
