package com.tridium.nc.security;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station roles that the roles of a cloud user's token give: one role mapping per cloud role.
 */
@NiagaraType
public class BCloudRoleMappings
  extends BComponent
{
  /**
   * The station roles (comma separated, each once) that the cloud roles (comma separated) map to;
   * empty when none of them is mapped.
   */
  public String mapCloudRoles(String cloudRoles)
  {
    Set<String> roles = new LinkedHashSet<>();
    for (String cloudRole : cloudRoles.split(","))
    {
      for (BRoleMapping mapping : getChildren(BRoleMapping.class))
      {
        if (mapping.getCloudRole().equals(cloudRole.trim()))
        {
          for (String role : mapping.getNiagaraRoles().split(","))
          {
            if (!role.trim().isEmpty()) roles.add(role.trim());
          }
        }
      }
    }
    return String.join(",", roles);
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child instanceof BRoleMapping;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudRoleMappings.class);
}
