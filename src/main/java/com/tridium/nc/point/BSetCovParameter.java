package com.tridium.nc.point;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Used as a struct argument that names a point and carries a message id for tracing the COV status
 * change.
 */
@NiagaraType
/*
 Identifies a point whose COV status is set, with an optional message id.
 */
@NiagaraProperties({
  // An empty point id is the default; callers are expected to supply one through make.
  @NiagaraProperty(name = "pointId", type = "String", defaultValue = "\"\""),
  @NiagaraProperty(name = "messageId", flags = 6, type = "String", defaultValue = "locally invoked COV status change")
})
public class BSetCovParameter
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Property "pointId"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code pointId} property.
   * @see #getPointId
   * @see #setPointId
   */
  public static final Property pointId = newProperty(0, "", null);

  /**
   * Get the {@code pointId} property.
   * @see #pointId
   */
  public String getPointId() { return getString(pointId); }

  /**
   * Set the {@code pointId} property.
   * @see #pointId
   */
  public void setPointId(String v) { setString(pointId, v, null); }

////////////////////////////////////////////////////////////////
// Property "messageId"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code messageId} property.
   * @see #getMessageId
   * @see #setMessageId
   */
  public static final Property messageId = newProperty(6, "locally invoked COV status change", null);

  /**
   * Get the {@code messageId} property.
   * @see #messageId
   */
  public String getMessageId() { return getString(messageId); }

  /**
   * Set the {@code messageId} property.
   * @see #messageId
   */
  public void setMessageId(String v) { setString(messageId, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetCovParameter.class);

  // A null or empty message id leaves the default text in place rather than clearing it, so the
  // struct never carries an empty message id.
  public static BSetCovParameter make(String pointId, String messageId)
  {
    BSetCovParameter rv = new BSetCovParameter();
    rv.setPointId(pointId);
    if ((messageId != null) && !messageId.equals(""))
    {
      rv.setMessageId(messageId);
    }
    return rv;
  }

  // Equivalent to passing a null message id, which keeps the default message text.
  public static BSetCovParameter make(String pointId)
  {
    return make(pointId, null);
  }
}
