/*
 * Console recipient that hands its alarm callbacks to the portal tool: handling and acceptance go
 * to the tool, and the default time range is read from and written to the tool's options, with
 * each write saved at once.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.bql.util.BDynamicTimeRange;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPortalConsoleRecipient extends BConsoleRecipient
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPortalConsoleRecipient.class);
  BAlarmPortalTool tool;

  /**
   * Only the tool-taking constructor is usable; this one always throws.
   */
  public BPortalConsoleRecipient()
  {
    throw new IllegalStateException();
  }
  
  public BPortalConsoleRecipient( BAlarmPortalTool tool)
  {
  this.tool = tool;
  }
  
  public void handleAlarm(BAlarmRecord alarm)
  { 
    tool.handleAlarm(alarm);
  }
  
  public boolean accept(BAlarmRecord alarm)
  {
    return tool.accept(alarm);
  }

  public BDynamicTimeRange getDefaultTimeRange()
  {
    return tool.options.getDefaultTimeRange();
  }
  
  public void setDefaultTimeRange(BDynamicTimeRange v)
  {
    tool.options.setDefaultTimeRange(v);
    tool.options.save();
  }
}
