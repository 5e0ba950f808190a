package com.tridium.obix.server;

import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.WrapperException;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.obix.io.BIObixAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmServiceAgent is a Niagara agent that provides obix 
 * representation of an alarm service.
 */
@NiagaraType(
  agent = @AgentOn(
    types = { "alarm:AlarmService" },
    requiredPermissions ="r"
  )
)
public class BAlarmServiceAgent extends BObixAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmServiceAgent.class);
 
////////////////////////////////////////////////////////////////
// Alarm Obix Read
////////////////////////////////////////////////////////////////  

  /**
   * Encode alarm attribute into obix format.
   */
  public static void encodeAlarm(BAlarmRecord rec, ObixEncoder out, Obj obj, Context cx)
  {
    // initalize contract - default for all alarms
    obj.reset().setName(out.getName());
    // Every alarm carries these base contracts; point and stateful contracts are appended below
    // only when they apply.
    obj.addContract("obix:Alarm obix:AckAlarm");

    // set display attribute with data in "msgText"
    String message = rec.getAlarmData().gets("msgText", null);
    if (message != null)
      obj.setDisplay(message);

    // check for point alarm
    BObject val = rec.getAlarmValue();
    if (val != null)
      obj.addContract("obix:PointAlarm");

    // check for stateful alarm
    if (rec.getAlarmTransition() != BSourceState.alert)
      obj.addContract("obix:StatefulAlarm");
    
    // write alarm uri href
    String href = null;
    try
    {
      href = ObixUtils.makeAlarmUri(out, rec.getUuid().encodeToString());
    }
    catch (Exception x)
    {
      x.printStackTrace(); // TODO This should not fail in the wild, but could
    }
    // A failed uri build leaves href null, which also suppresses the ack operation below.
    obj.setHref(href);
    obj.write(out, true);
    
    // write ack operation
    Array<String> written = new Array<>(String.class);
    if (href != null)
    {
      obj.initOp("ack", "obix:AlarmAckIn", "obix:AlarmAckOut");
      obj.setHref(ObixUtils.concat(href, "ack"));
      safeWrite(written, obj, out);
    }
    
    // write source as an obix ref only if source is 
    // non null and resolvable
    boolean sourceWritten = false;
    // Only the first ord of the source list is resolved and published as the source reference.
    BOrdList list = rec.getSource();
    if (list.size() > 0)
    {
      try
      {
        BOrd ord = list.get(0);
        OrdTarget tgt = ord.resolve(Sys.getStation(), cx);
        String path = ObixUtils.toPath(tgt);
        obj.initRef("source", ObixUtils.makeSlotPathUri(out, path));
        safeWrite(written, obj, out);
        sourceWritten = true;
      }
      catch (Exception x)
      {
        x.printStackTrace(); // TODO We get here if we don't resolve a source -- This doesn't matter as we transfer it in the facets of the alarm record, but could still be problematic - application logic?
      }
    }

    // write alarm value as simple
    boolean alarmValueWritten = false;
    if (val != null && val.isSimple())
    {
      try
      {
        ObixUtils.encodeSimple(out, obj.reset(), val.asSimple(), cx);
        obj.setName("alarmValue");
        safeWrite(written, obj, out);
        alarmValueWritten = true;
      }
      catch (Exception x)
      {
        x.printStackTrace(); // TODO This should not be fatal from a convert standpoint
      }
    }
    
    // write ack time and user if non null
    if (rec.isAcknowledged() && !rec.getAckTime().isNull())
    {
      obj.initAbstime("ackTimestamp", rec.getAckTime());
      safeWrite(written, obj, out);
      obj.initStr("ackUser", rec.getUser());
      safeWrite(written, obj, out);
    }
    
    // write normal time if non null
    if (!rec.getNormalTime().isNull())
    {
      obj.initAbstime("normalTimestamp", rec.getNormalTime());
      safeWrite(written, obj, out);
    }

    // write timestamp
    obj.initAbstime("timestamp", rec.getTimestamp());
    safeWrite(written, obj, out);

    // write other fields
    try
    {
      obj.initStr("niagara-uuid", rec.getUuid().encodeToString());
      safeWrite(written, obj, out);
      obj.initInt("priority", rec.getPriority());
      safeWrite(written, obj, out);
      obj.initStr("alarmClass", rec.getAlarmClass());
      safeWrite(written, obj, out);
    }
    catch (Exception x)
    {
      // we should never get here since uuid, priority,
      // and alarm class should never have string encoding
      // issue - throw as unchecked
      throw new WrapperException(x);
    }

    // encode BFacets as tags - unless reserved names
    BFacets alarmData = rec.getAlarmData();
    String[] keys = alarmData.list();
    for (String k : keys)       
    {
      BObject value = alarmData.get(k);
      
      // if these match reserved keys, then
      // save out describing original values
      if ("alarmValue".equals(k) && alarmValueWritten) continue;  
      else if ("source".equals(k) && sourceWritten)
      {
        obj.initStr("originalSource", value.toString());
        safeWrite(written, obj, out);
        continue;
      }
      else if ("priority".equals(k))
      {
        // A priority value that is not an integer throws NumberFormatException out of this method.
        obj.initInt("originalPriority", Integer.parseInt(value.toString()));
        safeWrite(written, obj, out);
        continue;
      }
      else if ("alarmClass".equals(k))
      {
        obj.initStr("originalAlarmClass", value.toString());
        safeWrite(written, obj, out);
        continue;
      }
      
      // Booleans, doubles and integers keep their obix type; every other facet value is written as
      // its string form.
      if (value instanceof BBoolean)
      {
        obj.initBool(k, ((BBoolean)value).getBoolean());
        safeWrite(written, obj, out);
      }
      else if (value instanceof BDouble)
      {
        obj.initReal(k, ((BDouble)value).getDouble());
        safeWrite(written, obj, out);
      }
      else if (value instanceof BInteger)
      {
        obj.initInt(k, ((BInteger)value).getInt());
        safeWrite(written, obj, out);
      }
      else
      {
        obj.initStr(k, value.toString());
        safeWrite(written, obj, out);
      }      
    }
 
    // Add the source station name, which would otherwise be stripped off during serialization
    obj.initStr("sourceStation", Sys.getStation().getStationName());
    safeWrite(written, obj, out);
    
    // Closes the alarm element opened by the write with true near the top of this method.
    obj.reset().endElem(out);
  }
  
  /**
   * Helper to protect against name collisions in obix alarm
   */
  private static void safeWrite(Array<String> written, Obj obj, ObixEncoder out)
  {
    String name = obj.getName();
    // The first element written under a name wins; later duplicates are dropped and only reported
    // when debugging.
    if (!written.contains(name))
    {
      written.add(name);
      obj.write(out, false);
    }
    else if (out.isDebug())
    {
      System.out.println("obj '" + obj + "' not written: duplicate element!");
    }
  }
  
////////////////////////////////////////////////////////////////
// Read
////////////////////////////////////////////////////////////////  

  public void encodeFinishing()
    throws Exception
  {
    super.encodeFinishing();
    
    // resolve encoder and BAlarmService
    ObixEncoder out = getEncoder();
    String href = out.getHref();
    Obj obj = new Obj();
    
    // count leaf
    BAlarmService service = (BAlarmService)getTarget().get();
    BAlarmDatabase db = service.getAlarmDb();
    if (db != null)
    {
      int count = 0;
      // Open alarms are counted by walking the cursor, so the cost grows with the number of open
      // alarms.
      try (AlarmDbConnection conn = db.getDbConnection(null))
      {
        try (Cursor<BAlarmRecord> cursor = conn.getOpenAlarms())
        {
          while (cursor.next()) count++;
        }
      }
      obj.initInt("count", count)
         .setMin(String.valueOf(0));
    }
    else
    {
      // Without an alarm database the count is still written, as zero, so the contract shape stays
      // the same.
      obj.initInt("count", 0)
         .setMin(String.valueOf(0));          
    }
    obj.write(out, false);
    
    // query operation
    obj.initOp("query", "obix:AlarmFilter", "obix:AlarmQueryOut");
    obj.setHref(out.getChildHref(href, "~alarmQuery"));
    obj.write(out, false);
      
    // feed operation
    obj.initFeed("feed", "obix:AlarmFilter", "obix:Alarm");
    obj.setHref(out.getChildHref(href, "~alarmFeed"));
    obj.write(out, false);
  }
  
  public String processAttr(String name, String value)
  {
    if (name.equals("is"))
    {
      return BIObixAgent.addToList(value, "obix:AlarmSubject"); 
    }
    return value;
  }

////////////////////////////////////////////////////////////////
// Shared Utilities (BAlarmServiceQuery, BAlarmServiceFeed)
////////////////////////////////////////////////////////////////
 
  static class IterationResults
  {
    int count;
    BAbsTime first;
    BAbsTime last;
  };
  
  /**
   * Iterates through the specified table and generates the obix data elements
   * up to the specified limit.
   * 
   * @param limit - Limits number of alarms returned.
   * @param results - Table of alarm records.
   * @param obj - Object for encoding.
   * @param out - Encoder to use.
   * @param cx - Context to use.
   * 
   * @return number of elements iterated with the first and latest update timestamps.
   */
  static IterationResults iterateResults(BInteger limit, BITable<BAlarmRecord> results, Obj obj, ObixEncoder out, Context cx)
  {
    int count = 0;
    BAbsTime first = null;
    BAbsTime last = null;
    // A null limit means no limit.
    int max = Integer.MAX_VALUE;
    
    // limit
    if (limit != null) max = limit.getInt();
    
    // iterate
    BAlarmRecord rec = null;
    Cursor<BAlarmRecord> cur = results.cursor();
    try
    {
    // The first record is read ahead so both timestamps can be seeded before the loop starts.
    if (cur.next()) rec = cur.get();

    // get first & last timestamps of result
    if (rec != null)
    {
      first = rec.getLastUpdate();
      last = first;
    }
    
    // A limit of zero or less writes no alarms, but first and last still hold the first record's
    // update time.
    while(count < max && rec != null)
    {
      // maintain last timestamp
      if (last.isBefore(rec.getLastUpdate()))
      {
        last = rec.getLastUpdate();
      }
      
      // encode returned alarm
      BAlarmServiceAgent.encodeAlarm(rec, out, obj.reset(), cx);
      // Committing after each alarm keeps a large result from building up in memory before it is
      // sent.
      out.commit(); // force existing encoding to wire to save memory

      // increment while we have more alarms
      count++;
      if (cur.next()) rec = cur.get();
      else rec = null;
    }
    }
    finally
    {
      cur.close();
    }
    
    IterationResults result = new IterationResults();
    result.count = count;
    result.first = first;
    result.last = last;
    return result;
  }

  /**
   * Get the bql query for change notifications.
   * 
   * @param start - Specified start time for getting changed alarms.
   * @param end - Specified end time for ending at the changed alarms.
   * @param ac - Alarm class used in the query's where clause.
   * 
   * @return bql statement for querying changed alarm records.
   */
  static String queryChanges(BAbsTime start, BAbsTime end, BAlarmClass ac)
  {
    StringBuilder buf = new StringBuilder("alarm:|bql:select *");
    boolean where = false;
    if (ac != null)
    {
      where = true;
      buf.append(" where");
      // The class name is placed between quotes unescaped, so a name containing a quote changes
      // the query.
      buf.append(" alarmClass = '").append(ac.getName()).append('\'');
    }
    if (start != null && !start.isNull())
    {
      if (!where)
      {
        where = true;
        buf.append(" where");
      }
      else
        buf.append(" and");
      
      // The lower bound is exclusive so a poll starting at the previous last time does not resend
      // that alarm.
      buf.append(" lastUpdate > '");
      buf.append(start.encodeToString()).append('\'');
    }
    if (end != null && !end.isNull())
    {
      if (!where)
        buf.append(" where");
      else
        buf.append(" and");

      buf.append(" lastUpdate <= '");
      buf.append(end.encodeToString()).append('\'');
    }
    
    return buf.toString();
  }

  /**
   * Get the bql query for watch refresh. Unlike the change
   * notification query, it selects only open alarms.
   * 
   * @param start - Specified start time for getting changed alarms.
   * @param end - Specified end time for ending at the changed alarms.
   * @param ac - Alarm class used in the query's where clause.
   * 
   * @return bql statement for querying changed alarm records.
   */
  static String queryRefresh(BAbsTime start, BAbsTime end, BAlarmClass ac)
  {
    StringBuilder buf = new StringBuilder("alarm:|bql:select * from openAlarms");
    boolean where = false;
    if (ac != null)
    {
      where = true;
      buf.append(" where");
      buf.append(" alarmClass = '").append(ac.getName()).append('\'');
    }
    if (start != null && !start.isNull())
    {
      if (!where)
      {
        where = true;
        buf.append(" where");
      }
      else
        buf.append(" and");
      
      // Refresh uses an inclusive lower bound, unlike the change query.
      buf.append(" lastUpdate >= '");
      buf.append(start.encodeToString()).append('\'');
    }
    if (end != null && !end.isNull())
    {
      if (!where)
        buf.append(" where");
      else
        buf.append(" and");

      buf.append(" lastUpdate <= '");
      buf.append(end.encodeToString()).append('\'');
    }
        
    return buf.toString();
  }

}
