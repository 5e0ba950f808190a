package com.tridium.alarm.user;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BFormat;

/**
 * Alarm recipient that can deliver alarms to individual users.
 */
public interface BIUserAlarmRecipient
  extends BInterface
{

///////////////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////////////

  /**
   * Handle a single alarm being sent to a particular user.
   */
  public void handleAlarmForUser(BUser user, BAlarmRecord alarm);

  /**
   * Replace "%alarmData.field%" references in the recipient text with the
   * alarm data values, then format the result against the alarm record.
   */
  public static String formatAlarmDataValues(BFormat recipientText, BAlarmRecord alarm, Context cx)
  {
    // The raw pattern is edited before BFormat sees it, so percent signs in alarm data values are
    // doubled to stay literal when formatted against the record with the rest of the pattern.
    String formatStr = recipientText.getFormat();
    for (String name : BAlarmRecord.getAlarmDataFields())
    {
      // Only fields flagged for format use and present in the alarm data are replaced. References
      // to any other field stay in the pattern unchanged.
      if (alarm.isAlarmDataFieldFormat(name) && alarm.getAlarmData().get(name) != null)
      {
        // String.replace swaps every occurrence. For example, field "count" with value 3 turns
        // "%alarmData.count% hits" into "3 hits".
        formatStr = formatStr.replace("%alarmData." + name + '%', alarm.getAlarmData().get(name).toString().replace("%", "%%"));
      }
    }
    return BFormat.make(formatStr).format(alarm, cx);
  }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIUserAlarmRecipient.class);

}
