// Stand-in for the station's runtime security setup (com.tridium.nre.security): a named permission that
// guarded operations check.
package com.tridium.nre.security;

import java.security.BasicPermission;

public class NiagaraBasicPermission
  extends BasicPermission
{
  public NiagaraBasicPermission(String name) { super(name); }
}
