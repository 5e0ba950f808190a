/*
 * Carries the settings of a learn histories run as a struct of three properties: two exclusion
 * pattern strings and the export start time. Each property has a getter and a setter over its
 * Niagara slot.
 */
package com.tridium.nc.history;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * What the learn histories action learns: the history devices and histories left out (patterns
 * separated by ';', none by default) and the time from which the learned exports send records.
 */
@NiagaraType
@NiagaraProperty(name = "deviceExclusionPatterns", type = "String", defaultValue = "")
@NiagaraProperty(name = "historyExclusionPatterns", type = "String", defaultValue = "")
@NiagaraProperty(name = "beginExportTime", type = "BAbsTime", defaultValue = "BAbsTime.NULL")
public class BCloudHistoryExportLearnConfig
  extends BStruct
{
  public static final Property deviceExclusionPatterns = newProperty(0, "", null);
  public String getDeviceExclusionPatterns() { return getString(deviceExclusionPatterns); }
  public void setDeviceExclusionPatterns(String v) { setString(deviceExclusionPatterns, v, null); }

  public static final Property historyExclusionPatterns = newProperty(0, "", null);
  public String getHistoryExclusionPatterns() { return getString(historyExclusionPatterns); }
  public void setHistoryExclusionPatterns(String v) { setString(historyExclusionPatterns, v, null); }

  /**
   * The value is read back with a cast to BAbsTime. The default BAbsTime.NULL is the null time,
   * not a real instant.
   */
  public static final Property beginExportTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getBeginExportTime() { return (BAbsTime) get(beginExportTime); }
  public void setBeginExportTime(BAbsTime v) { set(beginExportTime, v, null); }

  @Override
  public Type getType() { return TYPE; }
  /**
   * TYPE is loaded once per class and returned by getType, which Niagara uses to find the struct's
   * slots.
   */
  public static final Type TYPE = Sys.loadType(BCloudHistoryExportLearnConfig.class);
}
