package com.tridium.nv;

import javax.baja.agent.BAbstractPxView;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BSlotInfo contains all of the information about a slot necessary to
 * mimic that slot locally in Niagara (such as slotName, type, and flags).
 */
@NiagaraType
@NiagaraProperties({
  // This describes one remote slot. By default the slot is an empty-named, writable, non-component
  // property with no ord, facets or encoded default.
  @NiagaraProperty(
    name = "slotName",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "slotDisplayName",
    type = "BFormat",
    defaultValue = "BFormat.DEFAULT"
  ),
  @NiagaraProperty(
    name = "slotOrd",
    type = "BOrd",
    defaultValue = "BOrd.NULL"
  ),
  @NiagaraProperty(
    name = "isFrozen",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "isComponent",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "isWritable",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "slotType",
    type = "BSlotType",
    defaultValue = "BSlotType.property"
  ),
  @NiagaraProperty(
    name = "isNiagaraVirtual",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "typeSpec",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "facets",
    type = "BFacets",
    defaultValue = "BFacets.NULL"
  ),
  @NiagaraProperty(
    name = "slotFlags",
    type = "int",
    defaultValue = "BNiagaraVirtualComponent.NIAGARA_VIRTUAL_SLOT_FLAG"
  ),
  @NiagaraProperty(
    name = "returnTypeSpec",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "encodedValue",
    type = "BString",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "slotIcon",
    type = "BIcon",
    defaultValue = "BIcon.DEFAULT"
  )
})
public final class BSlotInfo
  extends BStruct {

  public BSlotInfo() {
  }

  ////////////////////////////////////////////////////////////////
  // 'slotName' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code slotName} property.
   *
   * @see com.tridium.nv.BSlotInfo#getSlotName
   * @see com.tridium.nv.BSlotInfo#setSlotName
   */
  public static final Property slotName =
    newProperty(0, "", null);

  /**
   * Get the {@code slotName} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotName
   */
  public String getSlotName() {
    // This is the slot's actual name on the remote side. The local slot name may differ, and in
    // that case the add records this name in the nVirtualSN facet.
    return getString(slotName);
  }

  /**
   * Set the {@code slotName} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotName
   */
  public void setSlotName(String v) {
    setString(slotName, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'slotDisplayName' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code slotDisplayName} property.
   *
   * @see com.tridium.nv.BSlotInfo#getSlotDisplayName
   * @see com.tridium.nv.BSlotInfo#setSlotDisplayName
   */
  public static final Property slotDisplayName =
    newProperty(0, BFormat.DEFAULT, null);

  /**
   * Get the {@code slotDisplayName} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotDisplayName
   */
  public BFormat getSlotDisplayName() {
    return (BFormat) get(slotDisplayName);
  }

  /**
   * Set the {@code slotDisplayName} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotDisplayName
   */
  public void setSlotDisplayName(BFormat v) {
    set(slotDisplayName, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'slotOrd' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code slotOrd} property.
   *
   * @see com.tridium.nv.BSlotInfo#getSlotOrd
   * @see com.tridium.nv.BSlotInfo#setSlotOrd
   */
  public static final Property slotOrd = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code slotOrd} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotOrd
   */
  public BOrd getSlotOrd() {
    // BOrd.NULL means the ord is not known. For a component slot it is then derived from the
    // parent's ord plus slotName.
    return (BOrd) get(slotOrd);
  }

  /**
   * Set the {@code slotOrd} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotOrd
   */
  public void setSlotOrd(BOrd v) {
    set(slotOrd, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'isFrozen' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code isFrozen} property.
   *
   * @see com.tridium.nv.BSlotInfo#getIsFrozen
   * @see com.tridium.nv.BSlotInfo#setIsFrozen
   */
  public static final Property isFrozen =
    newProperty(0, false, null);

  /**
   * Get the {@code isFrozen} property.
   *
   * @see com.tridium.nv.BSlotInfo#isFrozen
   */
  public boolean getIsFrozen() {
    // This is copied into the nVirtualFroz facet of the local slot.
    return getBoolean(isFrozen);
  }

  /**
   * Set the {@code isFrozen} property.
   *
   * @see com.tridium.nv.BSlotInfo#isFrozen
   */
  public void setIsFrozen(boolean v) {
    setBoolean(isFrozen, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'isComponent' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code isComponent} property.
   *
   * @see com.tridium.nv.BSlotInfo#getIsComponent
   * @see com.tridium.nv.BSlotInfo#setIsComponent
   */
  public static final Property isComponent =
    newProperty(0, false, null);

  /**
   * Get the {@code isComponent} property.
   *
   * @see com.tridium.nv.BSlotInfo#isComponent
   */
  public boolean getIsComponent() {
    // When true, the slot becomes a virtual component of type typeSpec. In that case slotType and
    // isWritable are not consulted for the flags.
    return getBoolean(isComponent);
  }

  /**
   * Set the {@code isComponent} property.
   *
   * @see com.tridium.nv.BSlotInfo#isComponent
   */
  public void setIsComponent(boolean v) {
    setBoolean(isComponent, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'isWritable' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code isWritable} property.
   *
   * @see com.tridium.nv.BSlotInfo#getIsWritable
   * @see com.tridium.nv.BSlotInfo#setIsWritable
   */
  public static final Property isWritable =
    newProperty(0, true, null);

  /**
   * Get the {@code isWritable} property.
   *
   * @see com.tridium.nv.BSlotInfo#isWritable
   */
  public boolean getIsWritable() {
    // When false on a property slot, bit 1 is ORed into slotFlags. Otherwise the flags are
    // computed from the value and facets.
    return getBoolean(isWritable);
  }

  /**
   * Set the {@code isWritable} property.
   *
   * @see com.tridium.nv.BSlotInfo#isWritable
   */
  public void setIsWritable(boolean v) {
    setBoolean(isWritable, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'slotType' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code slotType} property.
   *
   * @see com.tridium.nv.BSlotInfo#getSlotType
   * @see com.tridium.nv.BSlotInfo#setSlotType
   */
  public static final Property slotType =
    newProperty(0, BSlotType.property, null);

  /**
   * Get the {@code slotType} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotType
   */
  public BSlotType getSlotType() {
    // For an action slot, typeSpec is read as the parameter type and returnTypeSpec as the return
    // type.
    return (BSlotType) get(slotType);
  }

  /**
   * Set the {@code slotType} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotType
   */
  public void setSlotType(BSlotType v) {
    set(slotType, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'isNiagaraVirtual' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code isNiagaraVirtual} property.
   *
   * @see com.tridium.nv.BSlotInfo#getIsNiagaraVirtual
   * @see com.tridium.nv.BSlotInfo#setIsNiagaraVirtual
   */
  public static final Property isNiagaraVirtual =
    newProperty(0, false, null);

  /**
   * Get the {@code isNiagaraVirtual} property.
   *
   * @see com.tridium.nv.BSlotInfo#isNiagaraVirtual
   */
  public boolean getIsNiagaraVirtual() {
    return getBoolean(isNiagaraVirtual);
  }

  /**
   * Set the {@code isNiagaraVirtual} property.
   *
   * @see com.tridium.nv.BSlotInfo#isNiagaraVirtual
   */
  public void setIsNiagaraVirtual(boolean v) {
    setBoolean(isNiagaraVirtual, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'typeSpec' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code typeSpec} property.
   *
   * @see com.tridium.nv.BSlotInfo#getTypeSpec
   * @see com.tridium.nv.BSlotInfo#setTypeSpec
   */
  public static final Property typeSpec =
    newProperty(0, "", null);

  /**
   * Get the {@code typeSpec} property.
   *
   * @see com.tridium.nv.BSlotInfo#typeSpec
   */
  public String getTypeSpec() {
    // This means the value type for a property, the component type when isComponent is set, or the
    // parameter type for an action. An empty string means no type.
    return getString(typeSpec);
  }

  /**
   * Set the {@code typeSpec} property.
   *
   * @see com.tridium.nv.BSlotInfo#typeSpec
   */
  public void setTypeSpec(String v) {
    setString(typeSpec, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'facets' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   *
   * @see com.tridium.nv.BSlotInfo#getFacets
   * @see com.tridium.nv.BSlotInfo#setFacets
   */
  public static final Property facets =
    newProperty(0, BFacets.NULL, null);

  /**
   * Get the {@code facets} property.
   *
   * @see com.tridium.nv.BSlotInfo#facets
   */
  public BFacets getFacets() {
    return (BFacets) get(facets);
  }

  /**
   * Set the {@code facets} property.
   *
   * @see com.tridium.nv.BSlotInfo#facets
   */
  public void setFacets(BFacets v) {
    set(facets, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'slotFlags' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code slotFlags} property.
   *
   * @see com.tridium.nv.BSlotInfo#getSlotFlags
   * @see com.tridium.nv.BSlotInfo#setSlotFlags
   */
  public static final Property slotFlags =
    newProperty(0, BNiagaraVirtualComponent.NIAGARA_VIRTUAL_SLOT_FLAG, null);

  /**
   * Get the {@code slotFlags} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotFlags
   */
  public int getSlotFlags() {
    // Defaults to the virtual slot flag. Bit 0x2 is always cleared before the slot is added.
    return getInt(slotFlags);
  }

  /**
   * Set the {@code slotFlags} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotFlags
   */
  public void setSlotFlags(int v) {
    setInt(slotFlags, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'returnTypeSpec' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code returnTypeSpec} property.
   *
   * @see com.tridium.nv.BSlotInfo#getReturnTypeSpec
   * @see com.tridium.nv.BSlotInfo#setReturnTypeSpec
   */
  public static final Property returnTypeSpec =
    newProperty(0, "", null);

  /**
   * Get the {@code returnTypeSpec} property.
   *
   * @see com.tridium.nv.BSlotInfo#returnTypeSpec
   */
  public String getReturnTypeSpec() {
    // This is only used for action slots. An empty string, or a spec that cannot be resolved,
    // gives no return type.
    return getString(returnTypeSpec);
  }

  /**
   * Set the {@code returnTypeSpec} property.
   *
   * @see com.tridium.nv.BSlotInfo#returnTypeSpec
   */
  public void setReturnTypeSpec(String v) {
    setString(returnTypeSpec, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'encodedValue' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code encodedValue} property.
   *
   * @see com.tridium.nv.BSlotInfo#getEncodedValue
   * @see com.tridium.nv.BSlotInfo#setEncodedValue
   */
  public static final Property encodedValue =
    newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code encodedValue} property.
   *
   * @see com.tridium.nv.BSlotInfo#encodedValue
   */
  public String getEncodedValue() {
    // This holds the default value in value-document form, and getDefaultValue decodes it lazily.
    // An empty string means no encoded default.
    return getString(encodedValue);
  }

  /**
   * Set the {@code encodedValue} property.
   *
   * @see com.tridium.nv.BSlotInfo#encodedValue
   */
  public void setEncodedValue(String v) {
    setString(encodedValue, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // 'slotIcon' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code slotIcon} property.
   *
   * @see com.tridium.nv.BSlotInfo#getSlotIcon
   * @see com.tridium.nv.BSlotInfo#setSlotIcon
   */
  public static final Property slotIcon =
    newProperty(0, BIcon.DEFAULT, null);

  /**
   * Get the {@code slotIcon} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotIcon
   */
  public BIcon getSlotIcon() {
    return (BIcon) get(slotIcon);
  }

  /**
   * Set the {@code slotIcon} property.
   *
   * @see com.tridium.nv.BSlotInfo#slotIcon
   */
  public void setSlotIcon(BIcon v) {
    set(slotIcon, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSlotInfo.class);

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  /**
   * Get the default value defined in this {@code SlotInfo}.
   *
   * @return a possibly null default value
   */
  public BValue getDefaultValue() {
    // The decoded value is cached in val. If decoding fails, val stays null and decoding is tried
    // again on the next call.
    if (val == null) {
      String encodedValue = getEncodedValue();
      if (!encodedValue.isEmpty()) {
        try {
          val = ValueDocDecoder.unmarshal(encodedValue);
        } catch (Exception e) {}
      }
    }
    // Null when no default was set and encodedValue is empty or cannot be decoded.
    return val;
  }

  /**
   * Set the default value of this {@code SlotInfo}.
   *
   * @param val a possibly null default value
   */
  public void setDefaultValue(BValue val) {
    // Only Px view defaults are also written to encodedValue. Any other default exists only in
    // this field.
    this.val = val;
    if (val instanceof BAbstractPxView) {
      try {
        // If encoding fails, encodedValue is left unchanged while val still holds the new value.
        setEncodedValue(ValueDocEncoder.marshal(val));
      } catch (Exception e) {}
    }
  }

  // Private (fields)

  private BValue val;
}
