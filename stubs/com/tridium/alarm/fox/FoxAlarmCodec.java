// Stand-in for the alarm module's fox codec (com.tridium.alarm.fox): an alarm record as a fox
// message (its value document under "xml") and back.
package com.tridium.alarm.fox;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;

import com.tridium.fox.message.FoxMessage;

public final class FoxAlarmCodec
{
  private FoxAlarmCodec() {}

  public static FoxMessage encodeAlarm(BAlarmRecord alarm) throws Exception
  {
    FoxMessage msg = new FoxMessage("alarm");
    msg.add("xml", ValueDocEncoder.marshal(alarm));
    return msg;
  }

  public static BAlarmRecord decodeAlarm(FoxMessage msg) throws Exception
  {
    return (BAlarmRecord)ValueDocDecoder.unmarshal(msg.getString("xml"));
  }
}
