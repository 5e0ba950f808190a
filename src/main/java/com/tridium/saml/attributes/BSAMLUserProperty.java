package com.tridium.saml.attributes;

import com.tridium.saml.SAMLException;

import java.util.List;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSAMLUserProperty is an abstract BStruct that represents the property it is mapping to and the
 * data it contains.
 */
@NiagaraType
@NiagaraProperty(
  name = "userPropertyType",
  type = "BSAMLUserPropertyType",
  defaultValue = "BSAMLUserPropertyType.email"
)
public abstract class BSAMLUserProperty
  extends BStruct
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "userPropertyType"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>userPropertyType</code> property.
   * @see #getUserPropertyType
   * @see #setUserPropertyType
   */
  public static final Property userPropertyType = newProperty(0, BSAMLUserPropertyType.email, null);

  /**
   * Get the <code>userPropertyType</code> property.
   * @see #userPropertyType
   */
  public BSAMLUserPropertyType getUserPropertyType() { return (BSAMLUserPropertyType)get(userPropertyType); }

  /**
   * Set the <code>userPropertyType</code> property.
   * @see #userPropertyType
   */
  public void setUserPropertyType(BSAMLUserPropertyType v) { set(userPropertyType, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Subclasses may override getUserPropertyType and setUserPropertyType to pin the type, as the
   * expiration and prototype properties do; the slot value is then ignored.
   * makeBValueFromAttribute receives every attribute value. The expiration and standard properties
   * use only the first value, while the prototype property tests each one.
   */
  public static final Type TYPE = Sys.loadType(BSAMLUserProperty.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  // region Abstract Methods

  /**
   * Optionally returns info to introspect on the attribute.
   * @return An Optional which contains the {@link BISAMLUserPropertyInfo} or is empty.
   */
  public abstract Optional<BISAMLUserPropertyInfo> getAttributeInfo();

  /**
   * Updates the {@link BISAMLUserPropertyInfo} of the property.
   * @param info The Info to update.
   */
  public abstract void setAttributeInfo(BISAMLUserPropertyInfo info);

  /**
   * Perform validation on the user property based on the type available of this property and make
   * a BValue with the supplied attributeValues.
   * @param attributeValues All of the attribute values.
   * @return The BValue with the available data.
   * @throws SAMLException Thrown if the data cannot be applied to the User Property.
   */
  public abstract BValue makeBValueFromAttribute(List<String> attributeValues) throws SAMLException;

  // endregion Abstract Methods
}
