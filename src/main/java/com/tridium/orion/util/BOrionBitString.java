package com.tridium.orion.util;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;

import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a BitString in an ORION database.
 */
public abstract class BOrionBitString extends BOrionObject
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code bits} property.
   * @see #getBits
   * @see #setBits
   */
  public static final Property bits = newProperty(0, 0, BFacets.make("key", true));

  /**
   * Get the {@code bits} property.
   * @see #bits
   */
  public int getBits() { return getInt(bits); }

  /**
   * Set the {@code bits} property.
   * @see #bits
   */
  public void setBits(int v) { setInt(bits, v, null); }

  /**
   * Slot for the {@code tagStr} property.
   * @see #getTagStr
   * @see #setTagStr
   */
  public static final Property tagStr = newProperty(0, "", BFacets.make("width", 512));

  /**
   * Get the {@code tagStr} property.
   * @see #tagStr
   */
  public String getTagStr() { return getString(tagStr); }

  /**
   * Set the {@code tagStr} property.
   * @see #tagStr
   */
  public void setTagStr(String v) { setString(tagStr, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return getTypeFromSpace(TYPE); }
  /**
   * The type is loaded from this class, and ORION_TYPE depends on it, so TYPE must stay declared
   * first; static fields initialize in textual order and the cast would otherwise see null.
   */
  public static final Type TYPE = Sys.loadType(BOrionBitString.class);
  /**
   * The cast assumes the loaded type is an OrionType; if it is not, class initialization fails
   * with a ClassCastException.
   */
  public static final OrionType ORION_TYPE = (OrionType)BOrionBitString.TYPE;
}
