package com.tridium.nc.point;

import com.tridium.ndriver.discover.BNDiscoveryPreferences;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Discovery preferences for point discovery.
 */
@NiagaraType 
@NiagaraProperty(name = "doNotAskAgain", type = "boolean", flags = 4, defaultValue = "false", override = true)
@NiagaraProperty(name = "pointQuery", type = "baja:Ord", defaultValue = "BOrd.make(\"station:|slot:/|bql:select * from control:ControlPoint\")")
public class BCloudPointDiscoveryPreferences 
  extends BNDiscoveryPreferences   
{

  /**
   * Override of the inherited doNotAskAgain property.
   */
  public static final Property doNotAskAgain = newProperty(4, false, null);

  /**
   * Get/set the pointquery property.
   * Query used to find the control points offered for discovery.
   * @see #getPointQuery
   * @see #setPointQuery
   */
  public BOrd getPointQuery() { return (BOrd)get(pointQuery); }
  
  /**
   * @see #getPointQuery
   * @see #setPointQuery
   */
  public void setPointQuery(BOrd v) { set(pointQuery, v, null); }
  
  /** 
   * Slot for the pointQuery property.
   * Query used to find the control points offered for discovery.
   * @see #getPointQuery
   * @see #setPointQuery
   */
  public static final Property pointQuery = newProperty(0, BOrd.make("station:|slot:/|bql:select * from control:ControlPoint"), null);
  
  
  /**
   * Slots above keep doNotAskAgain off by default and default pointQuery to a BQL select of every
   * ControlPoint under the station root.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudPointDiscoveryPreferences.class);

  /**
   * Discovery results built with these preferences are BCloudPointDiscoveryLeaf rows, matching
   * what BCloudPointDiscoveryLeaf.make produces from each control point found.
   */
  public Type getDiscoveryLeafType()
  {
    return BCloudPointDiscoveryLeaf.TYPE;
  }

}
