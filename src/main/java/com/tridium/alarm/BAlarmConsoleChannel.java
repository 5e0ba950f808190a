package com.tridium.alarm;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.tridium.alarm.fox.FoxAlarmCodec;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmConsoleChannel is the station end of the "alarmui" fox channel that
 * alarm consoles use.  A console asks for the initial alarm query of a
 * console recipient, which also subscribes it: each alarm the recipient gets
 * is then sent to the console ("new").  Consoles send acknowledgements
 * ("ack"), updated alarms ("updateAlarm") and unsubscribe ("unregister").
 */
public class BAlarmConsoleChannel
  extends BFoxChannel
{
  /** Held while a console looks up or replaces the channel of a connection. */
  public static final Object CHANNEL_MUTEX = new Object();

  public BAlarmConsoleChannel() { this("alarmui"); }
  public BAlarmConsoleChannel(String name) { super(name); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmConsoleChannel.class);

  public FoxResponse process(FoxRequest request) throws Exception
  {
    String command = request.command;
    if (command.equals("getInitialAlarmQuery")) return initialQuery(request);
    if (command.equals("ack")) return ack(request);
    if (command.equals("updateAlarm")) return update(request);
    if (command.equals("unregister")) return unregister(request);
    throw new InvalidCommandException(command);
  }

  /** The recipient's query; its alarms are sent to the console from now on. */
  private FoxResponse initialQuery(FoxRequest request)
    throws java.io.IOException
  {
    FoxResponse resp = new FoxResponse(request);
    String recipOrd = request.getString("ord");
    try
    {
      BConsoleRecipient recipient = recipient(recipOrd);
      resp.add("query", recipient.getInitialAlarmQuery(getSessionContext()));
      synchronized (handlers)
      {
        if (!handlers.containsKey(recipOrd))
        {
          BiConsumer<BConsoleRecipient, BAlarmRecord> h = (r, alarm) -> sendNew(recipOrd, alarm);
          recipient.registerAlarmHandler(h);
          handlers.put(recipOrd, h);
        }
      }
    }
    catch (Exception e)
    {
      resp.add("error", String.valueOf(e.getMessage()));
    }
    return resp;
  }

  /** Sends an alarm of the recipient to the console; a failure is sent back as an error. */
  private void sendNew(String recipOrd, BAlarmRecord alarm)
  {
    try
    {
      FoxRequest msg = makeRequest("new");
      FoxMessage rec = new FoxMessage();
      rec.add("alarm", FoxAlarmCodec.encodeAlarm(alarm));
      rec.add("ord", recipOrd);
      msg.add("alarmRec", rec);
      sendAsync(msg);
    }
    catch (Exception e)
    {
      log.log(Level.FINE, "Cannot send alarm to console", e);
    }
  }

  /** Acknowledges the alarms through the alarm service. */
  private FoxResponse ack(FoxRequest request)
  {
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    for (FoxTuple t : request.list("alarm"))
    {
      try { service.ackAlarm(FoxAlarmCodec.decodeAlarm((FoxMessage)t)); }
      catch (Exception e) { sendError(request.getString("ord", ""), "Cannot acknowledge alarm", e); }
    }
    return null;
  }

  /** Updates an alarm in the alarm database. */
  private FoxResponse update(FoxRequest request)
  {
    FoxResponse resp = new FoxResponse(request);
    try
    {
      BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm(request.getMessage("alarm"));
      BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      try (javax.baja.alarm.AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.update(alarm); }
    }
    catch (Exception e)
    {
      resp.add("error", String.valueOf(e.getMessage()));
    }
    return resp;
  }

  /** Stops sending the recipient's alarms. */
  private FoxResponse unregister(FoxRequest request)
    throws java.io.IOException
  {
    FoxResponse resp = new FoxResponse(request);
    String recipOrd = request.getString("ord");
    BiConsumer<BConsoleRecipient, BAlarmRecord> h;
    synchronized (handlers) { h = handlers.remove(recipOrd); }
    try { if (h != null) recipient(recipOrd).unregisterAlarmHandler(h); }
    catch (Exception e) { resp.add("error", String.valueOf(e.getMessage())); }
    return resp;
  }

  private void sendError(String recipOrd, String message, Exception e)
  {
    try
    {
      FoxRequest msg = makeRequest("error");
      msg.add("msg", message);
      msg.add("error", String.valueOf(e.getMessage()));
      msg.add("ord", recipOrd);
      sendAsync(msg);
    }
    catch (Exception ignore) {}
  }

  /** The console recipient at the ord in this station. */
  private static BConsoleRecipient recipient(String ord)
  {
    return (BConsoleRecipient)BOrd.make(ord).resolve(Sys.getStation()).get();
  }

  /** The connection ended: its consoles are unsubscribed. */
  public void sessionClosed(Throwable cause)
  {
    synchronized (handlers)
    {
      for (Map.Entry<String, BiConsumer<BConsoleRecipient, BAlarmRecord>> e : handlers.entrySet())
      {
        try { recipient(e.getKey()).unregisterAlarmHandler(e.getValue()); }
        catch (Exception ignore) {}
      }
      handlers.clear();
    }
  }

  private final Map<String, BiConsumer<BConsoleRecipient, BAlarmRecord>> handlers = new HashMap<>();
  private static final Logger log = Logger.getLogger("alarm");
}
