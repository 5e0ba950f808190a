/*
 * Two-valued frozen enum, roles or users, selecting the filtering applied in a permissions browser
 * tree; roles is the default. Both make methods look values up through the range that the
 * constants share.
 */
package com.tridium.workbench.user;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPermissionsBrowserFilterType is the type of contextual
 * filtering to apply in the BorschtUserManager permissions
 * panel Tree.
 */
@NiagaraType
@NiagaraEnum(
  range = {
          @Range(value = "roles", ordinal = BPermissionsBrowserFilterType.ROLES),
          @Range(value = "users", ordinal = BPermissionsBrowserFilterType.USERS),
  },
  defaultValue = "roles"
)
public final class BPermissionsBrowserFilterType extends BFrozenEnum
{
  private BPermissionsBrowserFilterType(int ordinal) { super(ordinal); }

  // These ordinals match the values declared in the @Range annotations.
  public static final int ROLES = 0;
  public static final int USERS = 1;

  public static final BPermissionsBrowserFilterType roles = new BPermissionsBrowserFilterType(ROLES);
  public static final BPermissionsBrowserFilterType users = new BPermissionsBrowserFilterType(USERS);

  public static BPermissionsBrowserFilterType make(int ordinal)
  {
    // Looks up by ordinal: 0 gives roles and 1 gives users.
    return (BPermissionsBrowserFilterType)roles.getRange().get(ordinal, false);
  }

  public static BPermissionsBrowserFilterType make(String tag)
  {
    // Looks up by tag, either "roles" or "users".
    return (BPermissionsBrowserFilterType)roles.getRange().get(tag);
  }

  public static final BPermissionsBrowserFilterType DEFAULT = roles;

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsBrowserFilterType.class);

}
