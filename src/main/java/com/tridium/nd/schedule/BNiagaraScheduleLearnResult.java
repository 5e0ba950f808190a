package com.tridium.nd.schedule;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraScheduleLearnResult is the result of a schedule learn.
 */
public class BNiagaraScheduleLearnResult extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "supervisorId"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code supervisorId} property.
   * @see #getSupervisorId
   * @see #setSupervisorId
   */
  public static final Property supervisorId = newProperty(0, "", null);
  
  /**
   * Get the {@code supervisorId} property.
   * @see #supervisorId
   */
  public String getSupervisorId() { return getString(supervisorId); }
  
  /**
   * Set the {@code supervisorId} property.
   * @see #supervisorId
   */
  public void setSupervisorId(String v) { setString(supervisorId, v, null); }

////////////////////////////////////////////////////////////////
// Property "typeStr"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code typeStr} property.
   * @see #getTypeStr
   * @see #setTypeStr
   */
  public static final Property typeStr = newProperty(0, "", null);
  
  /**
   * Get the {@code typeStr} property.
   * @see #typeStr
   */
  public String getTypeStr() { return getString(typeStr); }
  
  /**
   * Set the {@code typeStr} property.
   * @see #typeStr
   */
  public void setTypeStr(String v) { setString(typeStr, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /** Type for this object. */
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleLearnResult.class);
}
