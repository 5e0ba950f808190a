package com.tridium.provisioningNiagara.program;

import com.tridium.program.BRobotCode;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProvisioningRobot holds a robot's code, source and checksum.
 *
 */
@NiagaraType
@NiagaraSlots(
  properties = {
    @NiagaraProperty(
      name = "robotCode",
      type = "program:RobotCode",
      defaultValue = "new BRobotCode()",
      flags = Flags.HIDDEN
    ),
    @NiagaraProperty(
      name = "source",
      type = "String",
      defaultValue = "",
      flags = Flags.HIDDEN
    ),
    @NiagaraProperty(
      name = "checksum",
      type = "int",
      defaultValue = "0",
      flags = Flags.HIDDEN
    )
  }
)
public class BProvisioningRobot
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Property "robotCode"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code robotCode} property.
   * @see #getRobotCode
   * @see #setRobotCode
   */
  public static final Property robotCode = newProperty(Flags.HIDDEN, new BRobotCode(), null);

  /**
   * Get the {@code robotCode} property.
   * @see #robotCode
   */
  public BRobotCode getRobotCode() { return (BRobotCode)get(robotCode); }

  /**
   * Set the {@code robotCode} property.
   * @see #robotCode
   */
  public void setRobotCode(BRobotCode v) { set(robotCode, v, null); }

////////////////////////////////////////////////////////////////
// Property "source"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code source} property.
   * @see #getSource
   * @see #setSource
   */
  public static final Property source = newProperty(Flags.HIDDEN, "", null);

  /**
   * Get the {@code source} property.
   * @see #source
   */
  public String getSource() { return getString(source); }

  /**
   * Set the {@code source} property.
   * @see #source
   */
  public void setSource(String v) { setString(source, v, null); }

////////////////////////////////////////////////////////////////
// Property "checksum"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code checksum} property.
   * @see #getChecksum
   * @see #setChecksum
   */
  public static final Property checksum = newProperty(Flags.HIDDEN, 0, null);

  /**
   * Get the {@code checksum} property.
   * @see #checksum
   */
  public int getChecksum() { return getInt(checksum); }

  /**
   * Set the {@code checksum} property.
   * @see #checksum
   */
  public void setChecksum(int v) { setInt(checksum, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningRobot.class);

////////////////////////////////////////////////////////////////
// Permissions
////////////////////////////////////////////////////////////////

  /** Disallow certain permissions */
  public final BPermissions getPermissions(Context cx)
  {
    BPermissions p = super.getPermissions(cx);

    // A null context or a context with no user gets the base permissions unchanged.
    if (cx != null && cx.getUser() != null && !cx.getUser().getPermissions().isSuperUser())
    {
      int newPerms = 0;
      if (p.hasOperatorRead()) newPerms |= BPermissions.OPERATOR_READ;
      if (p.hasAdminRead()) newPerms |= BPermissions.ADMIN_READ;

      // Every write and invoke bit is dropped, since only the two read bits are ever set in
      // newPerms.
      return BPermissions.make(newPerms);
    }

    return p;
  }

////////////////////////////////////////////////////////////////
// UI (Presentation)
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return ICON; }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private static final BIcon ICON = BIcon.std("script.png");
}
