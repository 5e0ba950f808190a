/*
 * Declares a Niagara marker interface with no methods, whose only member registers its Type
 * through Sys.loadType.
 */
package com.tridium.provisioningNiagara.security;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public interface BISecurityJobStepFactory
  extends BInterface {

  Type TYPE = Sys.loadType(BISecurityJobStepFactory.class);

} // BISecurityJobStepFactory
