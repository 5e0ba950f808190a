/*
 * Defines the alarm import table: new rows use the alarm import type reported by the device
 * extension, and the columns show name, href, alarm class and subscription. The name and href
 * columns are kept in fields so the learn can fill them when a discovered result is added.
 */
package com.tridium.obix.driver.alarm.ui;

import com.tridium.obix.driver.alarm.BObixAlarmImport;

import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ObixAlarmModel provides flat table support of the discovery results.
 *
 */
public class ObixAlarmModel
  extends MgrModel
{
  public ObixAlarmModel(BObixAlarmManager manager)
  {
    super(manager);

    this.manager = manager;
  }

  public MgrTypeInfo[] getNewTypes()
  {
    return new MgrTypeInfo[] {
      MgrTypeInfo.make(manager.getDeviceExt().getAlarmImportType())
    };
  }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[]
    {
      name = new MgrColumn.Name(),
      href = new MgrColumn.Prop(BObixAlarmImport.href, 1),
      new MgrColumn.Prop(BObixAlarmImport.alarmClass, 1),
      new MgrColumn.Prop(BObixAlarmImport.subscription, 2),
    };
  }

  MgrColumn href, name;

  private BObixAlarmManager manager;
}
