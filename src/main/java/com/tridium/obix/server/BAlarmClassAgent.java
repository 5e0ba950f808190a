package com.tridium.obix.server;

import com.tridium.obix.util.Obj;

import javax.baja.alarm.BAlarmClass;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmClassAgent is a Niagara agent that provides obix representations of
 * instances of Alarm:AlarmClass.  The provided Obix representation is 
 * based on the oBIX Alarming specification and contains a count of
 * open alarms in the class; and operations for viewing the alarms. 
 */
@NiagaraType(
  agent = @AgentOn(
    types = { "alarm:AlarmClass" },
    requiredPermissions ="r"
  )
)
public class BAlarmClassAgent extends BObixAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassAgent.class);
  
////////////////////////////////////////////////////////////////
// Read
////////////////////////////////////////////////////////////////  

  public void encodeFinishing()
    throws Exception
  {
    // The base class writes its own children first, so the alarm count, query and feed appear
    // after them in the same element.
    super.encodeFinishing();
    
    // resolve encoder and BAlarmClass
    ObixEncoder out = getEncoder();
    String href = out.getHref();
    Obj obj = new Obj();
    
    // count leaf
    BAlarmClass ac = (BAlarmClass)getTarget().get();
    // The open alarm count can never be negative, so the leaf declares a minimum of zero for
    // clients.
    obj.initInt("count", ac.getOpenAlarmCount())
       .setMin(String.valueOf(0));
    obj.write(out, false);
    
    // query operation
    obj.initOp("query", "obix:AlarmFilter", "obix:AlarmQueryOut");
    // The operation hrefs are children of this object's href, so the query and feed resolve back
    // to this alarm class.
    obj.setHref(out.getChildHref(href, "~alarmQuery"));
    obj.write(out, false);
      
    // feed operation
    obj.initFeed("feed", "obix:AlarmFilter", "obix:Alarm");
    obj.setHref(out.getChildHref(href, "~alarmFeed"));
    obj.write(out, false);
  }
  
  public String processAttr(String name, String value)
  {
    // Only the "is" attribute is extended; adding obix:AlarmSubject to the existing contract list
    // lets clients treat this class as an alarm subject.
    if (name.equals("is"))
    {
      return BIObixAgent.addToList(value, "obix:AlarmSubject"); 
    }
    return value;
  }

}
