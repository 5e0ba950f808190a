package com.tridium.seriestransform.terminal;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Maps elements from a source schemas into an outgoing schemas for an associated terminal node.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name="elementName",
                   type="String",
                   defaultValue=""),
  @NiagaraProperty(name="typeName",
                   type="String",
                   defaultValue="")
})
public class BTerminalMapping
  extends BComponent
{
//////////////////////////////////////////////////////////////////
// Property "elementName"
//////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the '<code>elementName</code>' property.
   * @see #getElementName
   * @see #setElementName
   */
  public static final Property elementName = newProperty(0, "", null);
  
  /**
   * Get the '<code>elementName</code>' property.
   * @see #elementName
   */
  public String getElementName() { return getString(elementName); }
  
  /**
   * Set the '<code>elementName</code>' property.
   * @see #elementName
   */
  public void setElementName(String v) { setString(elementName, v, null); }

//////////////////////////////////////////////////////////////////
// Property "typeName"
//////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the '<code>typeName</code>' property.
   * @see #getTypeName
   * @see #setTypeName
   */
  public static final Property typeName = newProperty(0, "", null);
  
  /**
   * Get the '<code>typeName</code>' property.
   * @see #typeName
   */
  public String getTypeName() { return getString(typeName); }
  
  /**
   * Set the '<code>typeName</code>' property.
   * @see #typeName
   */
  public void setTypeName(String v) { setString(typeName, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTerminalMapping.class);

  
  public BTerminalMapping()
  {
  }

  public BTerminalMapping(String elementName, String typeName)
  {
    setElementName(elementName);
    setTypeName(typeName);
  }

  public String toString(Context context)
  {
    return getElementName() + ": " + getTypeName();
  }

  public String toDebugString()
  {
    return getElementName() + ": " + getTypeName();
  }

}
