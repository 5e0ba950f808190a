/*
 * Holds one entry of BCloudRoleMappings: when a trimmed role from a cloud token equals cloudRole,
 * that parent's mapCloudRoles adds each station role listed in niagaraRoles to its result.
 */
package com.tridium.nc.security;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Maps a role of the cloud to station roles (their names, comma separated).
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "cloudRole", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "niagaraRoles", type = "String", defaultValue = "")
})
public class BRoleMapping
  extends BComponent
{
  // Compared with exact, case-sensitive equals against the trimmed token role; this value itself
  // is not trimmed, so stored surrounding spaces prevent a match.
  public static final Property cloudRole = newProperty(0, "", null);
  public String getCloudRole() { return getString(cloudRole); }
  public void setCloudRole(String v) { setString(cloudRole, v, null); }

  // Split on commas, trimmed, blanks dropped: " admin, ,viewer" gives admin and viewer.
  public static final Property niagaraRoles = newProperty(0, "", null);
  public String getNiagaraRoles() { return getString(niagaraRoles); }
  public void setNiagaraRoles(String v) { setString(niagaraRoles, v, null); }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Together with the parent's isChildLegal, keeps mappings only where mapCloudRoles searches.
    return parent instanceof BCloudRoleMappings;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleMapping.class);
}
