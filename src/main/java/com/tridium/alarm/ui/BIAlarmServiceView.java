package com.tridium.alarm.ui;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAlarmServiceView is implemented by a view which can be queried to get an
 * alarm service.
 *
 */
public interface BIAlarmServiceView
  extends BInterface
{

  /**
   * Return the alarm service for the given alarm record.
   *
   */
  public BAlarmService getAlarmService(BAlarmRecord alarm);

  /**
   * The Type is loaded through Sys so the framework can recognize views that implement this
   * interface.
   */
  public static final Type TYPE = Sys.loadType(BIAlarmServiceView.class);

}
