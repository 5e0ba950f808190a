// Stand-in for the on-call module's report row (com.tridium.oncall.util): one time a contact was on
// call: the list, the contact, and when the shift began and ended (null while it goes on).
package com.tridium.oncall.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOnCallContactUserEventInfo
  extends BStruct
{
  public static final Property list = newProperty(0, "", null);
  public String getList() { return getString(list); }
  public void setList(String v) { setString(list, v, null); }

  public static final Property contact = newProperty(0, "", null);
  public String getContact() { return getString(contact); }
  public void setContact(String v) { setString(contact, v, null); }

  public static final Property onCallStart = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getOnCallStart() { return (BAbsTime)get(onCallStart); }
  public void setOnCallStart(BAbsTime v) { set(onCallStart, v, null); }

  public static final Property onCallEnd = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getOnCallEnd() { return (BAbsTime)get(onCallEnd); }
  public void setOnCallEnd(BAbsTime v) { set(onCallEnd, v, null); }

  public String toDebugString()
  {
    return getList() + "/" + getContact() + " " + getOnCallStart() + " - " + (getOnCallEnd().isNull() ? "now" : getOnCallEnd().toString());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnCallContactUserEventInfo.class);
}
