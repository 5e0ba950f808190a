/*
 * Resolves the alarmFeed and alarmQuery sub-scheme names of an obix ord against an alarm service
 * or an alarm class target. The base target's object decides which constructor of the feed or
 * query wrapper is used, and the first path name picks the wrapper. The new object is returned in
 * an ObixTarget chained to the base, and any other object or name ends in BadUriErr.
 */
package com.tridium.obix.naming;

import com.tridium.obix.server.BAlarmServiceFeed;
import com.tridium.obix.server.BAlarmServiceQuery;
import com.tridium.obix.util.BadUriErr;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ObixAlarmScheme obix sub-scheme to access to BAlarmService and BAlarmClass.
 */
public class BObixAlarmScheme
  extends BObject
  implements BIObixScheme
{

////////////////////////////////////////////////////////////////
// BIAgent/BIObixScheme
////////////////////////////////////////////////////////////////

  public boolean isCachable()
  {
    return true;
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // nameAt(0) is the first path name, the same name the obix scheme used to pick this
    // sub-scheme.
    ObixQuery q = (ObixQuery)query;
    String s = q.nameAt(0);
    BObject o = base.get();
    if (o instanceof BAlarmService)
    {
      BAlarmService svc = (BAlarmService)o;
      if (s.equals("alarmFeed")) return new ObixTarget(base, new BAlarmServiceFeed(svc));
      if (s.equals("alarmQuery")) return new ObixTarget(base, new BAlarmServiceQuery(svc));
    }
    if (o instanceof BAlarmClass)
    {
      BAlarmClass ac = (BAlarmClass)o;
      if (s.equals("alarmFeed")) return new ObixTarget(base, new BAlarmServiceFeed(ac));
      if (s.equals("alarmQuery")) return new ObixTarget(base, new BAlarmServiceQuery(ac));
    }
    
    // Reached when the object is neither an alarm service nor an alarm class, or when the name
    // matches neither string.
    throw new BadUriErr();
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixAlarmScheme.class);
  
}
