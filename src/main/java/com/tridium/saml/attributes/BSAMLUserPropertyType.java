/*
 * Defines the frozen enum of user property kinds that an attribute mapping can target (ordinals 1
 * to 7, default email) and a factory that builds the matching BSAMLUserProperty struct for a kind.
 * Expiration and prototypeName get their own subclasses, whose getUserPropertyType returns a fixed
 * kind and whose setter does nothing. Every other kind gets a BSAMLStandardUserProperty with its
 * userPropertyType slot set to the requested kind. The int constants serve as the switch labels in
 * that factory.
 */
package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum of all available BUser Properties that can be mapped.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range(value = "fullName", ordinal = 1),
    @Range(value = "expiration", ordinal = 2),
    @Range(value = "language", ordinal = 3),
    @Range(value = "email", ordinal = 4),
    @Range(value = "prototypeName", ordinal = 5),
    @Range(value = "cellPhoneNumber", ordinal = 6),
    @Range(value = "username", ordinal = 7)
  },
  defaultValue = "email"
)
public final class BSAMLUserPropertyType
  extends BFrozenEnum
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int FULL_NAME = 1;
  public static final int EXPIRATION = 2;
  public static final int LANGUAGE = 3;
  public static final int EMAIL = 4;
  public static final int PROTOTYPE_NAME = 5;
  public static final int CELL_PHONE_NUMBER = 6;
  public static final int USERNAME = 7;

  public static final BSAMLUserPropertyType fullName = new BSAMLUserPropertyType(FULL_NAME);
  public static final BSAMLUserPropertyType expiration = new BSAMLUserPropertyType(EXPIRATION);
  public static final BSAMLUserPropertyType language = new BSAMLUserPropertyType(LANGUAGE);
  public static final BSAMLUserPropertyType email = new BSAMLUserPropertyType(EMAIL);
  public static final BSAMLUserPropertyType prototypeName = new BSAMLUserPropertyType(PROTOTYPE_NAME);
  public static final BSAMLUserPropertyType cellPhoneNumber = new BSAMLUserPropertyType(CELL_PHONE_NUMBER);
  public static final BSAMLUserPropertyType username = new BSAMLUserPropertyType(USERNAME);

  public static BSAMLUserPropertyType make(int ordinal)
  {
    // All constants share one range, so looking the ordinal up through fullName works for any of
    // them.
    return (BSAMLUserPropertyType)fullName.getRange().get(ordinal, false);
  }

  public static BSAMLUserPropertyType make(String tag)
  {
    // Looks up by tag name, e.g. "email" yields the email constant with ordinal 4.
    return (BSAMLUserPropertyType)fullName.getRange().get(tag);
  }

  // Private, so the seven constants above are the only instances.
  private BSAMLUserPropertyType(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSAMLUserPropertyType.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * The default user property type.
   */
  public static final BSAMLUserPropertyType DEFAULT = BSAMLUserPropertyType.email;

////////////////////////////////////////////////////////////////
// Static Methods
////////////////////////////////////////////////////////////////

  /**
   * Generates a SAMLUserProperty from a SAMLUserPropertyType.
   *
   * @param type The SAMLUserPropertyType of the UserProperty.
   * @return The corresponding SAML User Property type.
   */
  public static BSAMLUserProperty generateSAMLUserProperty(BSAMLUserPropertyType type)
  {
    BSAMLUserProperty userProperty;
    // Chooses by ordinal, e.g. ordinal 2 gives an expiration property, while ordinal 3 (language)
    // falls to the default branch.
    switch (type.getOrdinal())
    {
      // No type is set here because this subclass always reports expiration and ignores the
      // setter.
      case BSAMLUserPropertyType.EXPIRATION:
        userProperty = new BSAMLExpirationUserProperty();
        break;
      case BSAMLUserPropertyType.PROTOTYPE_NAME:
        userProperty = new BSAMLPrototypeUserProperty();
        break;
      default:
        userProperty = new BSAMLStandardUserProperty();
        // Required because the standard property's slot defaults to email; without this call, a
        // fullName mapping would come out as email.
        userProperty.setUserPropertyType(type);
    }

    return userProperty;
  }
}
