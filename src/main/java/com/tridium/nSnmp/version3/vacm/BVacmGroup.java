package com.tridium.nSnmp.version3.vacm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * BVacmGroup class
 *
 */
public class BVacmGroup extends BComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com-tridium-nSnmp-version3-vacm-BVacmGroup@*/

////////////////////////////////////////////////////////////////
// Property "securityModel"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code securityModel} property.
   * The security model which must be in use for this row to apply.
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#getSecurityModel
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#setSecurityModel
   */
  public static final Property securityModel = newProperty(0, 3, null);

  /**
   * Get the {@code securityModel} property.
   * The security model which must be in use for this row to apply.
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#securityModel
   */
  public int getSecurityModel() { return getInt(securityModel); }

  /**
   * Set the {@code securityModel} property.
   * The security model which must be in use for this row to apply.
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#securityModel
   */
  public void setSecurityModel(int v) { setInt(securityModel, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "securityName"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code securityName} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#getSecurityName
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#setSecurityName
   */
  public static final Property securityName = newProperty(0, "", null);

  /**
   * Get the {@code securityName} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#securityName
   */
  public String getSecurityName() { return getString(securityName); }

  /**
   * Set the {@code securityName} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#securityName
   */
  public void setSecurityName(String v) { setString(securityName, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "vacmGroupName"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code vacmGroupName} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#getVacmGroupName
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#setVacmGroupName
   */
  public static final Property vacmGroupName = newProperty(0, "", null);

  /**
   * Get the {@code vacmGroupName} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#vacmGroupName
   */
  public String getVacmGroupName() { return getString(vacmGroupName); }

  /**
   * Set the {@code vacmGroupName} property.
   * @see com.tridium.nSnmp.version3.vacm.BVacmGroup#vacmGroupName
   */
  public void setVacmGroupName(String v) { setString(vacmGroupName, v, null); }

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Only the securityModel and securityName properties are used as the lookup key in
   * BVacmGroupTable.getVacmGroup. vacmGroupName is the value a matching row yields. The
   * securityModel default is 3, so a row added without setting it matches only lookups that pass
   * 3. The string properties default to empty, and a lookup with an empty name matches such a row.
   */
  public static final Type TYPE = Sys.loadType(BVacmGroup.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
