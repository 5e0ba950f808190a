package com.tridium.orion.util;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;

import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a BEnum in an ORION database.
 */
public abstract class BOrionEnum extends BOrionObject
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code ordinal} property.
   * @see #getOrdinal
   * @see #setOrdinal
   */
  public static final Property ordinal = newProperty(0, 0, BFacets.make("key", true));

  /**
   * Get the {@code ordinal} property.
   * @see #ordinal
   */
  public int getOrdinal() { return getInt(ordinal); }

  /**
   * Set the {@code ordinal} property.
   * @see #ordinal
   */
  public void setOrdinal(int v) { setInt(ordinal, v, null); }

  /**
   * Slot for the {@code tag} property.
   * @see #getTag
   * @see #setTag
   */
  public static final Property tag = newProperty(0, "", BFacets.make("width", 512));

  /**
   * Get the {@code tag} property.
   * @see #tag
   */
  public String getTag() { return getString(tag); }

  /**
   * Set the {@code tag} property.
   * @see #tag
   */
  public void setTag(String v) { setString(tag, v, null); }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BOrionEnum() {}

  /**
   * The ordinal and tag are copied from the enum, so a null enum throws a NullPointerException
   * here and leaves nothing set.
   */
  public BOrionEnum(BEnum e)
  {
    // The ordinal is the key column, so two enums with the same ordinal map to the same key even
    // if their tags differ.
    setOrdinal(e.getOrdinal());
    setTag(e.getTag());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return getTypeFromSpace(TYPE); }
  /**
   * TYPE must stay declared before ORION_TYPE, because the cast reads it during static
   * initialization.
   */
  public static final Type TYPE = Sys.loadType(BOrionEnum.class);
  public static final OrionType ORION_TYPE = (OrionType)BOrionEnum.TYPE;
}
