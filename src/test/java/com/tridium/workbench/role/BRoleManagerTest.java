/*
 * Adds a role service with two roles to the station's Services folder and loads it into the role
 * manager. It then checks the table row rendered for each role's permissions. The teardown removes
 * the service only when it is present, so a setup that failed early does not make it throw.
 */
package com.tridium.workbench.role;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The role manager lists the roles of the role service with their permissions. */
class BRoleManagerTest
{
  @AfterEach
  void cleanUp()
  {
    BComponent services = (BComponent)Sys.getStation().get("Services");
    if (services.get("roleService") != null) services.remove("roleService");
  }

  @Test
  void listsRolesWithPermissions()
  {
    BRoleService service = new BRoleService();
    ((BComponent)Sys.getStation().get("Services")).add("roleService", service);
    BRole admins = new BRole();
    admins.setPermissions(BPermissionsMap.SUPER_USER);
    service.add("admins", admins);
    BRole operators = new BRole();
    // Index 0 is left null and index 1 gets bits 1|2, which the table shows as 1=rw.
    operators.setPermissions(BPermissionsMap.make(new BPermissions[] { null, BPermissions.make(1 | 2) }));
    service.add("operators", operators);

    BRoleManager manager = new BRoleManager();
    manager.loadValue(service);
    String tree = manager.toTreeString();
    assertTrue(tree.contains("| admins | superUser |"), tree);
    assertTrue(tree.contains("| operators | 1=rw |"), tree);
  }
}
