package com.tridium.nSnmp.table;

import com.tridium.nSnmp.enums.BSnmpVariableTypeEnum;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpSequenceElement
 *
 */
public class BSnmpSequenceElement
  extends BStruct
{

//region /*+------------ BEGIN BAJA AUTO GENERATED CODE ------------+*/
//@formatter:off

////////////////////////////////////////////////////////////////
// Property "objectIdentifier"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code objectIdentifier} property.
   * @see #getObjectIdentifier
   * @see #setObjectIdentifier
   */
  public static final Property objectIdentifier = newProperty(0, "", null);
  
  /**
   * Get the {@code objectIdentifier} property.
   * @see #objectIdentifier
   */
  public String getObjectIdentifier() { return getString(objectIdentifier); }
  
  /**
   * Set the {@code objectIdentifier} property.
   * @see #objectIdentifier
   */
  public void setObjectIdentifier(String v) { setString(objectIdentifier, v, null); }

////////////////////////////////////////////////////////////////
// Property "elementName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code elementName} property.
   * @see #getElementName
   * @see #setElementName
   */
  public static final Property elementName = newProperty(0, "", null);
  
  /**
   * Get the {@code elementName} property.
   * @see #elementName
   */
  public String getElementName() { return getString(elementName); }
  
  /**
   * Set the {@code elementName} property.
   * @see #elementName
   */
  public void setElementName(String v) { setString(elementName, v, null); }

////////////////////////////////////////////////////////////////
// Property "elementType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code elementType} property.
   * @see #getElementType
   * @see #setElementType
   */
  public static final Property elementType = newProperty(0, BSnmpTableElementTypeEnum.DEFAULT, null);
  
  /**
   * Get the {@code elementType} property.
   * @see #elementType
   */
  public BSnmpTableElementTypeEnum getElementType() { return (BSnmpTableElementTypeEnum)get(elementType); }
  
  /**
   * Set the {@code elementType} property.
   * @see #elementType
   */
  public void setElementType(BSnmpTableElementTypeEnum v) { set(elementType, v, null); }

////////////////////////////////////////////////////////////////
// Property "variableType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code variableType} property.
   * @see #getVariableType
   * @see #setVariableType
   */
  public static final Property variableType = newProperty(0, BSnmpVariableTypeEnum.DEFAULT, null);
  
  /**
   * Get the {@code variableType} property.
   * @see #variableType
   */
  public BSnmpVariableTypeEnum getVariableType() { return (BSnmpVariableTypeEnum)get(variableType); }
  
  /**
   * Set the {@code variableType} property.
   * @see #variableType
   */
  public void setVariableType(BSnmpVariableTypeEnum v) { set(variableType, v, null); }

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code facets} property.
   * @see #getFacets
   * @see #setFacets
   */
  public static final Property facets = newProperty(4, BFacets.NULL, null);
  
  /**
   * Get the {@code facets} property.
   * @see #facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }
  
  /**
   * Set the {@code facets} property.
   * @see #facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "writeable"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code writeable} property.
   * @see #getWriteable
   * @see #setWriteable
   */
  public static final Property writeable = newProperty(0, false, null);
  
  /**
   * Get the {@code writeable} property.
   * @see #writeable
   */
  public boolean getWriteable() { return getBoolean(writeable); }
  
  /**
   * Set the {@code writeable} property.
   * @see #writeable
   */
  public void setWriteable(boolean v) { setBoolean(writeable, v, null); }

////////////////////////////////////////////////////////////////
// Property "displayHint"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code displayHint} property.
   * @see #getDisplayHint
   * @see #setDisplayHint
   */
  public static final Property displayHint = newProperty(0, "", null);
  
  /**
   * Get the {@code displayHint} property.
   * @see #displayHint
   */
  public String getDisplayHint() { return getString(displayHint); }
  
  /**
   * Set the {@code displayHint} property.
   * @see #displayHint
   */
  public void setDisplayHint(String v) { setString(displayHint, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * One column of an SNMP table. BSnmpTable pairs the i-th binding of a response with the i-th
   * element, so element order must match the order of the columns being read. Rows name their
   * value slots with SlotPath.escape(elementName), and BSnmpTableRow looks up the element by that
   * slot name. For writes to find the element, its slot name in the sequence must equal the
   * escaped elementName. Without bulk requests, objectIdentifier is the column OID that is
   * requested, and the first element's OID marks where the walk stops. facets may hold a "range"
   * used for enum and boolean values. displayHint is applied only to string values.
   */
  public static final Type TYPE = Sys.loadType(BSnmpSequenceElement.class);

//@formatter:on
//endregion /*+------------ END BAJA AUTO GENERATED CODE --------------+*/


///////////////////////////////////////////////////////////////
// BComplex
////////////////////////////////////////////////////////////////
  
  public boolean isNavChild()
  {
    // Returning false keeps the elements out of the navigation tree.
    return false;
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    // Gives the OID, ':', the element name, '>' and the element type. For example
    // "1.3.6.1.4.1:speed>" followed by the type.
    return getObjectIdentifier() + ':' + getElementName() + '>' + getElementType(); }

}
