package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * Used solely to store information to complement attributes using the attribute definition "expiration"
 */
@NiagaraType
@NiagaraProperties({
  // format is a java.text.SimpleDateFormat pattern, applied by BSAMLExpirationUserProperty to the
  // first attribute value. zone is used only through its id, which is passed to
  // java.util.TimeZone, and an id Java does not know becomes GMT. The zone applies only when the
  // parsed text carries no zone of its own. Because the default pattern ends in "z", a zone in the
  // value takes precedence.
  @NiagaraProperty(
    name = "format",
    type = "String",
    defaultValue = "d-MMM-yy h:mm:ss a z"
  ),
  @NiagaraProperty(
    name = "zone",
    type = "BTimeZone",
    defaultValue = "BTimeZone.getTimeZone(\"UTC\")"
  )
})
public final class BSAMLExpirationInfo
  extends BStruct
  implements BISAMLUserPropertyInfo
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "format"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>format</code> property.
   * @see #getFormat
   * @see #setFormat
   */
  public static final Property format = newProperty(0, "d-MMM-yy h:mm:ss a z", null);

  /**
   * Get the <code>format</code> property.
   * @see #format
   */
  public String getFormat() { return getString(format); }

  /**
   * Set the <code>format</code> property.
   * @see #format
   */
  public void setFormat(String v) { setString(format, v, null); }

////////////////////////////////////////////////////////////////
// Property "zone"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>zone</code> property.
   * @see #getZone
   * @see #setZone
   */
  public static final Property zone = newProperty(0, BTimeZone.getTimeZone("UTC"), null);

  /**
   * Get the <code>zone</code> property.
   * @see #zone
   */
  public BTimeZone getZone() { return (BTimeZone)get(zone); }

  /**
   * Set the <code>zone</code> property.
   * @see #zone
   */
  public void setZone(BTimeZone v) { set(zone, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSAMLExpirationInfo.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
