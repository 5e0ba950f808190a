package com.tridium.nSnmp.version3.vacm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVacmAccess.java
 * 
 * BVacmAccess has the access definition for a particular group / view.
 * 
 *
 */

/*-
  class BVacmAccess
  {
    properties
    {
      groupName: String
        defaultValue: ""
      contextName: String
        defaultValue: ""
      securityLevel: int
        defaultValue: 3
      securityModel: int
        defaultValue: 3
      readView: String
        defaultValue: ""
      writeView: String
        defaultValue: ""
      notifyView: String
        defaultValue: ""
    }
  }

  -*/
  
  
public class BVacmAccess extends BComponent  
{
	//region Property "groupName"

	  /**
	   * Slot for the {@code groupName} property.
	   * @see #getGroupName
	   * @see #setGroupName
	   */
	  public static final Property groupName = newProperty(0, "", null);

	  /**
	   * Get the {@code groupName} property.
	   * @see #groupName
	   */
	  public String getGroupName() { return getString(groupName); }

	  /**
	   * Set the {@code groupName} property.
	   * @see #groupName
	   */
	  public void setGroupName(String v) { setString(groupName, v, null); }

	  //endregion Property "groupName"

	  //region Property "contextName"

	  /**
	   * Slot for the {@code contextName} property.
	   * @see #getContextName
	   * @see #setContextName
	   */
	  public static final Property contextName = newProperty(0, "", null);

	  /**
	   * Get the {@code contextName} property.
	   * @see #contextName
	   */
	  public String getContextName() { return getString(contextName); }

	  /**
	   * Set the {@code contextName} property.
	   * @see #contextName
	   */
	  public void setContextName(String v) { setString(contextName, v, null); }

	  //endregion Property "contextName"

	  //region Property "securityLevel"

	  /**
	   * Slot for the {@code securityLevel} property.
	   * @see #getSecurityLevel
	   * @see #setSecurityLevel
	   */
	  public static final Property securityLevel = newProperty(0, 3, null);

	  /**
	   * Get the {@code securityLevel} property.
	   * @see #securityLevel
	   */
	  public int getSecurityLevel() { return getInt(securityLevel); }

	  /**
	   * Set the {@code securityLevel} property.
	   * @see #securityLevel
	   */
	  public void setSecurityLevel(int v) { setInt(securityLevel, v, null); }

	  //endregion Property "securityLevel"

	  //region Property "securityModel"

	  /**
	   * Slot for the {@code securityModel} property.
	   * @see #getSecurityModel
	   * @see #setSecurityModel
	   */
	  public static final Property securityModel = newProperty(0, 3, null);

	  /**
	   * Get the {@code securityModel} property.
	   * @see #securityModel
	   */
	  public int getSecurityModel() { return getInt(securityModel); }

	  /**
	   * Set the {@code securityModel} property.
	   * @see #securityModel
	   */
	  public void setSecurityModel(int v) { setInt(securityModel, v, null); }

	  //endregion Property "securityModel"

	  //region Property "readView"

	  /**
	   * Slot for the {@code readView} property.
	   * @see #getReadView
	   * @see #setReadView
	   */
	  public static final Property readView = newProperty(0, "", null);

	  /**
	   * Get the {@code readView} property.
	   * @see #readView
	   */
	  public String getReadView() { return getString(readView); }

	  /**
	   * Set the {@code readView} property.
	   * @see #readView
	   */
	  public void setReadView(String v) { setString(readView, v, null); }

	  //endregion Property "readView"

	  //region Property "writeView"

	  /**
	   * Slot for the {@code writeView} property.
	   * @see #getWriteView
	   * @see #setWriteView
	   */
	  public static final Property writeView = newProperty(0, "", null);

	  /**
	   * Get the {@code writeView} property.
	   * @see #writeView
	   */
	  public String getWriteView() { return getString(writeView); }

	  /**
	   * Set the {@code writeView} property.
	   * @see #writeView
	   */
	  public void setWriteView(String v) { setString(writeView, v, null); }

	  //endregion Property "writeView"

	  //region Property "notifyView"

	  /**
	   * Slot for the {@code notifyView} property.
	   * @see #getNotifyView
	   * @see #setNotifyView
	   */
	  public static final Property notifyView = newProperty(0, "", null);

	  /**
	   * Get the {@code notifyView} property.
	   * @see #notifyView
	   */
	  public String getNotifyView() { return getString(notifyView); }

	  /**
	   * Set the {@code notifyView} property.
	   * @see #notifyView
	   */
	  public void setNotifyView(String v) { setString(notifyView, v, null); }

	  //endregion Property "notifyView"

	  //region Type

	  public Type getType() { return TYPE; }
	  /**
	   * Entries are matched on groupName, contextName, securityModel and securityLevel together.
	   * For securityLevel, 3 means authPriv in the msgFlags encoding, and the default
	   * securityModel of 3 is USM.
	   */
	  public static final Type TYPE = Sys.loadType(BVacmAccess.class);

	  //endregion Type

}
