package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Individual SAML Attribute Mapping
 */
@NiagaraType
@NiagaraProperties({
  // Pairs one SAML attribute name with the user property it fills. The default userProperty is a
  // standard property, and its userPropertyType slot defaults to email. A new mapping therefore
  // writes its attribute into email until that property or its type is changed. The attribute name
  // is held as a plain string.
  @NiagaraProperty(
    name = "SAMLAttributeName",
    type = "String",
    defaultValue = "attributeName"
  ),
  @NiagaraProperty(
    name = "userProperty",
    type = "BSAMLUserProperty",
    defaultValue = "new BSAMLStandardUserProperty()"
  )
})
public class BSAMLAttributeMapping
  extends BStruct
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "SAMLAttributeName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>SAMLAttributeName</code> property.
   * @see #getSAMLAttributeName
   * @see #setSAMLAttributeName
   */
  public static final Property SAMLAttributeName = newProperty(0, "attributeName", null);

  /**
   * Get the <code>SAMLAttributeName</code> property.
   * @see #SAMLAttributeName
   */
  public String getSAMLAttributeName() { return getString(SAMLAttributeName); }

  /**
   * Set the <code>SAMLAttributeName</code> property.
   * @see #SAMLAttributeName
   */
  public void setSAMLAttributeName(String v) { setString(SAMLAttributeName, v, null); }

////////////////////////////////////////////////////////////////
// Property "userProperty"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>userProperty</code> property.
   * @see #getUserProperty
   * @see #setUserProperty
   */
  public static final Property userProperty = newProperty(0, new BSAMLStandardUserProperty(), null);

  /**
   * Get the <code>userProperty</code> property.
   * @see #userProperty
   */
  public BSAMLUserProperty getUserProperty() { return (BSAMLUserProperty)get(userProperty); }

  /**
   * Set the <code>userProperty</code> property.
   * @see #userProperty
   */
  public void setUserProperty(BSAMLUserProperty v) { set(userProperty, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSAMLAttributeMapping.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
