package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface for {@link BSAMLUserProperty} attribute info types.
 */
@NiagaraType
public interface BISAMLUserPropertyInfo
  extends BInterface
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BISAMLUserPropertyInfo.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
