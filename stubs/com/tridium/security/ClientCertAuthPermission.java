// Stand-in for the station's security permissions (com.tridium.security): the permission to add or read
// client certificate login information of a web session.
package com.tridium.security;

import java.security.BasicPermission;

public final class ClientCertAuthPermission
  extends BasicPermission
{
  public ClientCertAuthPermission(String name) { super(name); }
}
