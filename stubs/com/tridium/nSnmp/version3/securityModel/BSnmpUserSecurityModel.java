// Stand-in for the SNMP driver's v3 security model (com.tridium.nSnmp.version3.securityModel, a
// package not in this tree): the security model handed to the message processing model; only passed on.
package com.tridium.nSnmp.version3.securityModel;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BSnmpUserSecurityModel extends BInterface
{
  Type TYPE = Sys.loadType(BSnmpUserSecurityModel.class);
}
