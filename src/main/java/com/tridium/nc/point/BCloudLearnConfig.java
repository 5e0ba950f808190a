/*
 * Holds the single setting of a learn points run: the ord of the query whose rows are the points
 * to learn.
 */
package com.tridium.nc.point;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * What the learn points action learns: the query that finds the station points to export.
 */
@NiagaraType
@NiagaraProperty(name = "pointQuery", type = "baja:Ord", defaultValue = "BOrd.make(\"station:|slot:/|bql:select * from control:ControlPoint\")")
public class BCloudLearnConfig
  extends BStruct
{
  /**
   * By default, a BQL query selects every control point under the station root. The learn job
   * resolves it against the points extension and casts each row to a control point.
   */
  public static final Property pointQuery = newProperty(0, BOrd.make("station:|slot:/|bql:select * from control:ControlPoint"), null);
  public BOrd getPointQuery() { return (BOrd) get(pointQuery); }
  public void setPointQuery(BOrd v) { set(pointQuery, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudLearnConfig.class);
}
