/*
 * Describes one point offered by discovery: its IO type, a display label, its numeric id, and the
 * modes it supports. The discover job creates one instance per id in each point group of the
 * description file and puts them in a folder for the point extension.
 */
package com.tridium.edgeIo.datatypes;

import com.tridium.edgeIo.enums.BEdgeIoTypeEnum;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the parameters and data for the edge io point discovery job.
 */
@NiagaraType
@NiagaraProperties
({
  @NiagaraProperty(
    name = "pointType",
    type = "BEdgeIoTypeEnum",
    defaultValue = "BEdgeIoTypeEnum.DEFAULT"
  ),
  @NiagaraProperty(
    name = "pointLabel",
    type = "String",
    defaultValue = "U" 
  ),
  @NiagaraProperty(
    name = "pointId",
    type = "int",
    defaultValue = "-1",
    facets = @Facet(name="BFacets.RADIX", value = "16")
  ),
  @NiagaraProperty(
    name = "pointDiscoverMode",
    type = "String",
    defaultValue = "voltageInput"
  ),

})

public class BEdgeIoPointDiscoverParams extends BStruct
{
  public static final Property pointType = newProperty(0, BEdgeIoTypeEnum.DEFAULT, null);

  public BEdgeIoTypeEnum getPointType() { return (BEdgeIoTypeEnum) get(pointType); }

  public void setPointType(BEdgeIoTypeEnum v) { set(pointType, v, null); }

  public static final Property pointLabel = newProperty(0, "U", null);

  public String getPointLabel() { return getString(pointLabel); }

  public void setPointLabel(String v) { setString(pointLabel, v, null); }

  // The radix 16 facet shows the id in hexadecimal; the default of -1 remains only when the
  // no-argument constructor is used.
  public static final Property pointId = newProperty(0, -1, BFacets.make("radix", 16));

  public int getPointId() { return getInt(pointId); }

  public void setPointId(int v) { setInt(pointId, v, null); }

  // Holds a comma-joined mode list as built by getModeEnumArray, e.g.
  // "voltageInput,resistanceInput,pulseInput"; the default names a single mode.
  public static final Property pointDiscoverMode = newProperty(0, "voltageInput", null);

  public String getPointDiscoverMode() { return getString(pointDiscoverMode); }

  public void setPointDiscoverMode(String v) { setString(pointDiscoverMode, v, null); }

  // Niagara creates struct instances through a public no-argument constructor, so this one must
  // remain.
  public BEdgeIoPointDiscoverParams()
  {
  }
  
  public BEdgeIoPointDiscoverParams(BEdgeIoTypeEnum ioType, int pointNdx, int pointId, String mode)
  {
    setPointType(ioType);
    // ioType must not be null here; a short name of X with index 3 gives the label X3.
    setPointLabel(ioType.getShortName() + Integer.toString(pointNdx));
    setPointId(pointId);
    setPointDiscoverMode(mode);
  }
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoPointDiscoverParams.class);
  
}
