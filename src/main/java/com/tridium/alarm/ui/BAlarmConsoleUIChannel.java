/*
 * Client-side Fox channel "alarmui", which carries alarm console traffic between the client and
 * the station. Incoming "new" and "error" commands are routed to every console registered under
 * the message's recipient ord. Outgoing requests ack alarms, update an alarm, fetch a console's
 * initial query and unregister. A console is registered only by a successful getInitialAlarmQuery,
 * through the parallel recips and consoles arrays. recipOrdMap and the portal tool decide how
 * alarms for portal consoles, and for the null console entry, get an extra source ord.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BAlarmConsoleChannel;
import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.fox.FoxAlarmCodec;
import com.tridium.alarm.ui.portal.BAlarmPortalTool;
import com.tridium.alarm.ui.portal.BPortalAlarmConsole;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;

import java.io.IOException;
import java.util.HashMap;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmConsoleUIChannel extends BAlarmConsoleChannel
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public BAlarmConsoleUIChannel()
  {
    super("alarmui");
  }

  /**
   * @return Type
   */
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BAlarmConsoleUIChannel.class);

////////////////////////////////////////////////////////////////
//Methods
////////////////////////////////////////////////////////////////

  /** Process request on client. */
  public FoxResponse process(FoxRequest request) throws Exception
  {
    String command = request.command;
    if (isTraceOn()) trace("AlarmConsoleChannel: command = " + command);
    
    // Only "new" and "error" are handled; any other command raises InvalidCommandException.
    if (command == "new") return newAlarms(request);
    if (command == "error") return error(request);
    else
      throw new InvalidCommandException(command);
  }

  /** Called when dispatch receives new alarm data. */
  private FoxResponse newAlarms(FoxRequest request)
  {
    if (isTraceOn()) { trace("received: new"); request.dump(); }
    // Each "alarmRec" tuple holds an encoded "alarm" and the recipient "ord" it belongs to.
    FoxTuple[] msgs = request.list("alarmRec");
    for (int m = 0; m < msgs.length; m++)
    {
      try
      {
        // decode alarm on client
        BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm(((FoxMessage)msgs[m]).getMessage("alarm"));
        
        // dispatch to correct console
        String recipOrd = ((FoxMessage)msgs[m]).getString("ord");
        BAlarmConsole[] consoles = getConsolesRegisteredOn(recipOrd);
        for (int i = 0; i < consoles.length; ++i) 
        {
          // A null entry comes from the portal tool overload, which registers a null console.
          // Those alarms go to the tool, but only when recipOrdMap holds a console ord for the
          // recipient.
          if (consoles[i] == null)
          {
            BOrdList src = alarm.getSource();
            // A copy is changed so the decoded alarm shared by other consoles keeps its original
            // source list.
            BAlarmRecord rec = (BAlarmRecord)alarm.newCopy();
            BOrd ord = recipOrdMap.get(recipOrd);
            if (ord != null)
            {
              src = BOrdList.add(src, ord);
              rec.setSource(src);
              tool.processAlarm(rec);
            }
          }
          else if (consoles[i] instanceof BPortalAlarmConsole)
          {
            BOrdList src = alarm.getSource();
            BAlarmRecord rec = (BAlarmRecord)alarm.newCopy();
            BOrd ord = recipOrdMap.get(recipOrd);
            if (ord != null)
            {
              src = BOrdList.add(src, ord);
              rec.setSource(src);
              consoles[i].processAlarm(rec);
            }
          }
          else 
          {
            consoles[i].processAlarm(alarm);
          }
        }
      }
      catch(Exception e) { e.printStackTrace(); }
    }
    // A null response means no reply is sent for this command.
    return null;
  }

  /** Ack alarms on server. */
  public void ackAlarms(BConsoleRecipient recip, BAlarmRecord[] alarms) throws Exception
  {
    
    // send the acks to the server in batches
    int BATCH_SIZE = 100;
    int start = 0;
    // Example: 250 alarms are sent as batches 0–99, 100–199 and 200–249; an empty array sends
    // nothing.
    int stop = BATCH_SIZE < alarms.length ? BATCH_SIZE : alarms.length;
    
    while (start < alarms.length) 
    {
      FoxRequest msg = makeRequest("ack");
      msg.add("ord", recip.getOrdInSession().encodeToString());
      for(int i=start; i < stop; i++) 
      {
        msg.add("alarm", FoxAlarmCodec.encodeAlarm(alarms[i]));
      }
    
      if (isTraceOn()) { trace("sending: ack"); }
      try 
      {
        int msgSize = msg.list("alarm").length;
        sendAsync(msg);
      }
      catch(Exception e) 
      {
        throw e;
      }
      start = stop;
      stop += BATCH_SIZE;
      stop = stop < alarms.length ? stop : alarms.length;
      try
      {
        // A 100 ms pause separates consecutive batches.
        Thread.sleep(100);
      }
      catch(Exception e) { }
    }  
  }

  /** Ask server for a console's remote query and subscribe for new alarms. */
  public String getInitialAlarmQuery(BAlarmConsole console, BConsoleRecipient recip) throws Exception
  {
    return getInitialAlarmQuery(console, recip, BOrd.NULL);
  }

  public String getInitialAlarmQuery(BAlarmPortalTool tool, BConsoleRecipient recip) throws Exception
  {
    // The tool is kept for routing alarms that reach the null console entry registered next.
    this.tool = tool;
    return getInitialAlarmQuery(null, recip, BOrd.NULL);
  }
  
  public String getInitialAlarmQuery(BAlarmConsole console, BConsoleRecipient recip, BOrd consoleOrd) 
	  throws Exception
  {
    FoxRequest msg = makeRequest("getInitialAlarmQuery");
    String recipOrd = recip.getOrdInSession().encodeToString();
    msg.add("ord", recipOrd);
    
    // A mapping is recorded only for a real console ord; both overloads pass BOrd.NULL, so they
    // add none.
    if ((consoleOrd != null) && (!consoleOrd.isNull()))
    {
      recipOrdMap.put(recipOrd, consoleOrd);
    }
    
    try 
    { 
      FoxResponse resp = sendSync(msg); 
      String error = resp.getString("error", null);
      if (error != null) throw new Exception(error);

      // Registration happens only after the server replied without an error field.
      register(console, recipOrd);
      return resp.getString("query");
    }
    catch (IOException e)
    { 
      // On an I/O failure an empty query is returned and the console is not registered.
      return ""; 
    }
  }

  private FoxResponse error(FoxRequest request)
  {
    try 
    {
      String message = request.getString("msg");
      Exception error = new Exception(request.getString("error"));
      String recipOrd = request.getString("ord");
      BAlarmConsole[] consoles = getConsolesRegisteredOn(recipOrd);
      for (int i = 0; i < consoles.length; ++i) 
      {
        if (consoles[i] == null)
        {
          continue;
        }
        else 
        {
          // Null console entries are skipped, so errors reach only real consoles.
          consoles[i].showError(message, error);
        }
      }
    }
		catch (Exception e)
		{
      e.printStackTrace();
		}
    return null;
  }

  public void unregister(BConsoleRecipient recip) throws Exception
  {
    FoxRequest msg = makeRequest("unregister");
    String recipOrd = recip.getOrdInSession().encodeToString();
    msg.add("ord", recipOrd);
    
    try 
    { 
      FoxResponse resp = sendSync(msg); 
      String error = resp.getString("error", null);
      if (error != null) throw new Exception(error);
    }
    catch (IOException e)
    { 
    }
  }

  /** Send an updated alarm to the server. */
  public void updateAlarm(BAlarmRecord alarm) throws Exception
  {
    FoxRequest msg = makeRequest("updateAlarm");
    msg.add("alarm", FoxAlarmCodec.encodeAlarm(alarm));

    if (isTraceOn()) 
    { 
      trace("sending: update : timestamp: " + alarm.getTimestamp()); 
      trace("              source: " + alarm.getSource().encodeToString()); 
    }

    try 
    { 
      FoxResponse resp = sendSync(msg); 
      String error = resp.getString("error", null);
      if (error != null) throw new Exception(error);
    }
    catch (IOException e)
    { 
    }
    catch(Exception e) 
    {
      throw e;
    }
  }

  /**
   * recips and consoles are parallel: the console at index i was registered under the ord at index
   * i.
   */
  private Array<String> recips = new Array<String>(String.class);
  private Array<BAlarmConsole> consoles = new Array<BAlarmConsole>(BAlarmConsole.class);
  private HashMap<String, BOrd> recipOrdMap = new HashMap<String, BOrd>();
  private BAlarmPortalTool tool;

  private void register(BAlarmConsole console, String recipOrd)
  {
    recips.add(recipOrd);
    consoles.add(console);
  }

  public void unregister(BAlarmConsole console)
  {
    // Only the first registration of the console is removed, together with its ord at the same
    // index.
    int index = consoles.indexOf(console);
    if (index < 0) return;
    if (consoles.size() > index) consoles.remove(index);
    if (recips.size() > index) recips.remove(index);
  }

  private BAlarmConsole[] getConsolesRegisteredOn(String recipOrd)
  {
    // Duplicate and null consoles are kept, so one recipient ord can fan out to several consoles.
    Array retVal = new Array(BAlarmConsole.class);
    for(int i=0; i < recips.size(); i++) 
    {
      if (recips.get(i).equals(recipOrd))
        retVal.add(consoles.get(i));
    }
    return (BAlarmConsole[])retVal.trim();   
  }

}
