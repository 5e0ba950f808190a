package com.tridium.saml.attributes;

import com.tridium.saml.SAMLException;

import java.util.List;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Sets a user property of a specified type.
 */
@NiagaraType
public class BSAMLStandardUserProperty
  extends BSAMLUserProperty
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSAMLStandardUserProperty.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Optional<BISAMLUserPropertyInfo> getAttributeInfo()
  {
    // Standard properties carry no extra settings, so there is never info to expose.
    return Optional.empty();
  }

  @Override
  public void setAttributeInfo(BISAMLUserPropertyInfo info)
  {
    // Standard properties carry no info, so this is a no-op.
  }

  /**
   * Only the first value is used and the rest are dropped; an empty list throws
   * IndexOutOfBoundsException. The inherited userPropertyType slot decides which user field the
   * string fills.
   */
  @Override
  public BValue makeBValueFromAttribute(List<String> attributeValues) throws SAMLException
  {
    // StandardUserProperty can only have one value, so return the first one.
    return BString.make(attributeValues.get(0));
  }
}
