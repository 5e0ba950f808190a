package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Marker Component to store Attribute Mapping configuration
 */
@NiagaraType
public class BSAMLAttributeMapper extends BComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * No frozen properties are declared, so any mapping configuration this component holds lives in
   * dynamic slots.
   */
  public static final Type TYPE = Sys.loadType(BSAMLAttributeMapper.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
