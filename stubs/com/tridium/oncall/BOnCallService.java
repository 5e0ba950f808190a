// Stand-in for the on-call module's service (com.tridium.oncall): holds the on-call lists and keeps
// a record of their shifts (who was on call on which list, from when to when, in memory); a user
// report lists the shifts of one contact's user in a time range.
package com.tridium.oncall;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.oncall.util.BOnCallContactUserEventInfo;

public class BOnCallService
  extends BAbstractService
  implements javax.baja.util.BIRestrictedComponent
{
  /** The last contact's shift on the list ends now and the next contact's begins. */
  synchronized void shiftChanged(BOnCallList list, BOnCallContact last, BOnCallContact next)
  {
    BAbsTime now = BAbsTime.now();
    for (Shift s : shifts) if (s.list == list && s.end.isNull()) s.end = now;
    shifts.add(new Shift(list, next, now));
  }

  /**
   * The shifts of a contact's user: info holds "ord" (the contact), "start" and "end"; the result
   * holds "userName" and one BOnCallContactUserEventInfo a shift that overlaps the range.
   */
  public synchronized BComponent createUserReport(BComponent info)
  {
    BOnCallContact contact = (BOnCallContact)((BOrd)info.get("ord")).get(this);
    BAbsTime start = (BAbsTime)info.get("start");
    BAbsTime end = (BAbsTime)info.get("end");
    String userName = contact.getUserName();
    BComponent result = new BComponent();
    result.add("userName", BString.make(userName));
    for (Shift s : shifts)
    {
      if (!s.contact.getUserName().equals(userName)) continue;
      if (s.start.isAfter(end) || (!s.end.isNull() && s.end.isBefore(start))) continue;
      BOnCallContactUserEventInfo e = new BOnCallContactUserEventInfo();
      e.setList(s.list.getName());
      e.setContact(s.contact.getName());
      e.setOnCallStart(s.start);
      e.setOnCallEnd(s.end);
      result.add(null, e);
    }
    return result;
  }

  private static final class Shift
  {
    Shift(BOnCallList list, BOnCallContact contact, BAbsTime start) { this.list = list; this.contact = contact; this.start = start; }
    final BOnCallList list;
    final BOnCallContact contact;
    final BAbsTime start;
    BAbsTime end = BAbsTime.NULL;
  }

  private final List<Shift> shifts = new ArrayList<>();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnCallService.class);
}
