package javax.baja.obix.driver;

import com.tridium.obix.driver.alarm.BObixAlarmDeviceExt;
import com.tridium.obix.driver.history.BObixHistoryDeviceExt;
import com.tridium.obix.driver.point.BObixPointDeviceExt;
import com.tridium.obix.driver.schedule.BObixScheduleDeviceExt;
import com.tridium.obix.driver.util.BObixPollScheduler;
import com.tridium.obix.driver.util.BObixState;
import com.tridium.obix.util.WrapperException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

import obix.Abstime;
import obix.Bool;
import obix.Int;
import obix.Obj;
import obix.Real;
import obix.Reltime;
import obix.Status;
import obix.Str;
import obix.Uri;
import obix.Val;
import obix.io.ObixEncoder;
import obix.net.BatchIn;
import obix.net.ObixSession;
import obix.net.SessionWatch;
import obix.net.WatchListener;

/**
 * BObixClient is the <code>BDevice</code> that represents
 * a remote oBIX server.
 *
 */
@NiagaraProperties({
  @NiagaraProperty(
    name = "lobby",
    type = "String",
    defaultValue = "http://url/to/lobby/here",
    flags = 64
  ),

  @NiagaraProperty(
    name = "authUser",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "authPass",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT"
  ),
  @NiagaraProperty(
      name = "debugResponses",
      type = "boolean",
      defaultValue = "false"
    ),
  @NiagaraProperty(
    name = "debugRequests",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "pollScheduler",
    type = "BObixPollScheduler",
    defaultValue = "new BObixPollScheduler()"
  ),
  @NiagaraProperty(
    name = "state",
    type = "BObixState",
    defaultValue = "BObixState.detached",
    flags = 67
  ),
  @NiagaraProperty(
    name = "alarms",
    type = "BObixAlarmDeviceExt",
    defaultValue = "new BObixAlarmDeviceExt()"
  ),
  @NiagaraProperty(
    name = "histories",
    type = "BObixHistoryDeviceExt",
    defaultValue = "new BObixHistoryDeviceExt()"
  ),
  @NiagaraProperty(
    name = "points",
    type = "BObixPointDeviceExt",
    defaultValue = "new BObixPointDeviceExt()"
  ),
  @NiagaraProperty(
    name = "schedules",
    type = "BObixScheduleDeviceExt",
    defaultValue = "new BObixScheduleDeviceExt()",
    flags = 4
  ),
  @NiagaraProperty(
    name = "sessionTimeout",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(15)",
    flags = 4,
    facets = {
      @Facet(name = "BFacets.SHOW_SECONDS", value = "true"),
      @Facet(name = "BFacets.SHOW_MILLISECONDS", value = "true")
    }
  ),
  @NiagaraProperty(
    name = "watchSafetyFactor",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(10)",
    facets = {
      @Facet(name = "BFacets.SHOW_SECONDS", value = "true"),
      @Facet(name = "BFacets.SHOW_MILLISECONDS", value = "true"),
      @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(5)")
    }
  )
})
@NiagaraActions ({
  @NiagaraAction(
    name = "attach",
    flags = 20
  ),
  @NiagaraAction(
    name = "detach",
    flags = 20
  ),
  @NiagaraAction(
    name = "reattach",
    flags = 16
  ),
})
@NiagaraType
public class BObixClient
  extends BDevice
{

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Override for atSteadyState is final for
   * BObixClient to do its work, but deviceAtSteadyState
   * can be overridden. 
   */
  public final void atSteadyState() throws Exception
  {
    // The device attaches only after the framework reaches steady state, and only when it is
    // enabled. The subclass hook runs after the attach attempt.
    super.atSteadyState();
    if (getEnabled()) attach();
    deviceAtSteadyState();
  }
      
  /**
   * Subclass override hook.
   */
  protected void deviceAtSteadyState()
    throws Exception
  {
  }
  
  /**
   * Override for started is final for
   * BObixClient to do its work, but deviceStarted
   * can be overridden. 
   */
  public final void started() throws Exception
  {
    // The cached network is cleared so getObixNetwork() searches again from the parent chain,
    // which may have changed while stopped.
    network = null;
    super.started();    
    deviceStarted();
  }
  
  public void stopped() throws Exception
  {
    try 
    { 
      // The device is marked down before detaching. Failures are swallowed so super.stopped()
      // always runs.
      setStatus(BStatus.makeDown(getStatus(), true)); 
      if (getState().isEngaged()) detach();
    } 
    catch (Exception e) {}
    super.stopped();
  }
  
  /**
   * Subclass override hook.
   */
  protected void deviceStarted()
    throws Exception
  {    
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Property changes made while decoding, or while the device is not running, do not trigger
    // attach or detach.
    if (cx == Context.decoding) return;
    
    if (!isRunning()) return;
    
    if (p.equals(lobby) || p.equals(authUser) || p.equals(authPass))
    {
      // A new lobby or new credentials invalidate the cached lobby URI. Reattach then builds a new
      // session.
      lobbyUri = null;
      reattach();
    }
    else if (p.equals(status))
    {
      // Going down, disabled or fault drops the session. Any other status change reattaches a
      // disengaged device.
      if (isDown() || isDisabled() || isFault())
      { 
        if (getState().isEngaged()) detach();
      }
      else
      { 
        if (getState().isDisengaged()) attach();
      }
    }
    else if (p.equals(enabled) && !isDisabled())
    {
      // Re-enabling opens the session on the network's queue rather than on the thread that
      // changed the property.
      Runnable r = new Runnable() { public void run() { session(); } };
      this.getObixNetwork().enqueue(r);
    }
  }
 
////////////////////////////////////////////////////////////////
// Attach 
////////////////////////////////////////////////////////////////
        
  public void doAttach()
  {
    // Attach is a no-op when already engaged, disabled, or in fatal fault, for example after a
    // failed license check.
    if (getState().isEngaged() || isDisabled() || isFatalFault()) return;

    if (lobby.isEquivalentToDefaultValue(get(lobby)))
    {
      configFail("Configure Lobby URI");
      return;
    }
    configOk();
  
    getLogger().fine("Attaching on " + getName());
    try
    {
      setAttaching();
      session();
      setAttached();
      // Any failure in opening the session marks the ping failed and returns detached. The point
      // and alarm extensions are attached only after the device is attached.
      pingOk();
    }
    catch(Throwable x)
    {
      getLogger().log(Level.SEVERE, "Device attach:" + getName(), x);
      pingFail(x.toString());
      setDetached();
      return;
    }
    
    // Each extension attaches in its own try, so a failure in points does not prevent alarms from
    // attaching.
    try
    {
      getPoints().attach();
    }
    catch (Throwable x)
    {
      getLogger().log(Level.SEVERE, "Point device extension attach:" + getName(), x);
    }

    try
    {
      getAlarms().attach();
    }
    catch (Throwable x)
    {
      getLogger().log(Level.SEVERE, "Alarm device extension attach:" + getName(), x);
    }
  }

////////////////////////////////////////////////////////////////
// Detach 
////////////////////////////////////////////////////////////////
  
  /**
   * Do detach.
   */
  public void doDetach() { doDetach(false); }
  
  /**
   * Do detach.
   */
  private void doDetach(boolean keepSubs)
  {
    if (getState().isDisengaged()) return;
    getLogger().fine("Detaching on " + getName());    
    try
    {    
      // The state is set to detached before the session is closed. Close errors are ignored so the
      // session field is always cleared.
      setDetached();
      if (session != null)
      {
        try { session.close(); } catch (Exception e) {}
      }
      session = null;
    }
    catch(Throwable x)
    {
      getLogger().log(Level.SEVERE, "Device detach:" + getName(), x);
    }

    try
    {
      // keepSubs is true only from reattach, so point subscriptions survive a detach followed by
      // an attach.
      getPoints().detach(keepSubs);
    }
    catch (Throwable x)
    {
      getLogger().log(Level.SEVERE, "Point device extension detach:" + getName(), x);
    }

    try
    {
      getAlarms().detach();
    }
    catch (Throwable x)
    {
      getLogger().log(Level.SEVERE, "Alarm device extension detach:" + getName(), x);
    }
  }
  
////////////////////////////////////////////////////////////////
// Reattach 
////////////////////////////////////////////////////////////////
  
  /**
   * Reattach re-attaches device.  Any subscriptions are not 
   * detached but will be resubscribed after reattach complete.
   */
  public void doReattach()
  {
    doDetach(true);
    // Points are verified between detach and attach, while no session is held.
    getPoints().doVerifyPoints();
    doAttach();
  }

////////////////////////////////////////////////////////////////
// Ping 
////////////////////////////////////////////////////////////////
 
  /**
   * Ping this obixclient.
   */
  public void doPing()
  {
    try
    {
      if (lobby.isEquivalentToDefaultValue(get(lobby)))
      {
        configFail("Configure Lobby URI");
        return;
      }
      configOk();
      
      // An attached device pings the live session and re-runs the extension attaches. A detached
      // device attempts a full attach. The attaching state does nothing.
      if (getState().isAttached())
      {
        session().ping();
        getPoints().attach();
        getAlarms().attach();
        pingOk();
      }
      else if (getState().isDetached())
      {
        attach();
      }
    }
    catch (Throwable t)
    {
      getLogger().log(Level.SEVERE, "Ping failed", t);
      // Unlike attach, this uses the message, which may be null.
      pingFail(t.getMessage());
    }
  }
  
////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////
  
  /**
   * Get the type of network this device belongs to.
   */
  public Type getNetworkType() { return BObixNetwork.TYPE; }

  /**
   * Return an absolute URI within the scope of this
   * obix server. 
   */
  public final Uri getAbsoluteUri(Uri arg)
  {
    if (arg.isAbsolute()) return arg;
    // Relative URIs are resolved against the slash-terminated lobby.
    return arg.normalize(lobby());
  }

  /**
   * Get the obixnetwork containing this device.
   */
  public final BObixNetwork getObixNetwork()
  {
    // The first BObixNetwork ancestor is cached. If none is found, null is returned and the search
    // is tried again on the next call.
    if (network == null)
    {
      BComplex cur = getParent();
      while (cur != null)
      {
        if (cur instanceof BObixNetwork)
        {
          network = (BObixNetwork) cur;
          break;
        }
        cur = cur.getParent();
      }
    }
    return network;
  }

  /**
   * Return an relative URI within the scope of this
   * obix server. 
   */
  public final Uri getRelativeUri(Uri arg)
  {
    if (arg.isRelative()) return arg;
    Uri lob = lobby();
    // This strips the lobby's authority length from the front of an absolute URI that lies under
    // the lobby. If the authority ends in a slash, one character fewer is removed so the result
    // keeps its leading slash. URIs outside the lobby are returned unchanged.
    if (arg.get().startsWith(lob.get())) 
    {
      String abs = arg.get();
      String auth = lob.getAuthority();
      if (auth.endsWith("/"))
        return new Uri(abs.substring(auth.length() - 1));
      else
        return new Uri(abs.substring(auth.length()));
    }
    else return arg;
  }

  /**
   * Return if the obix server is a Tridium Niagara server.
   * Returns null if cannot contact lobby (tolerate) or server
   * fails to provide valid information.
   */
  public final Boolean isTridiumServer()
  {
    return isTridiumServer(session());
  }

////////////////////////////////////////////////////////////////
// ObixExchanger API
////////////////////////////////////////////////////////////////
 
  public BatchIn makeBatch()
    throws Exception
  {
    return session().makeBatch();
  }

////////////////////////////////////////////////////////////////
// DataTypeMapper API
////////////////////////////////////////////////////////////////

  public BFacets makeBoolRange(Uri uri)
  {
    Obj obj = obixRead(uri);
    obixReadFully(obj);
    
    String trueText = "true";
    Obj tmpObj = obj.get("true");
    if ((tmpObj != null) && (tmpObj.getDisplayName() != null))
      trueText = tmpObj.getDisplayName();
    
    String falseText = "false";
    tmpObj = obj.get("false");
    if ((tmpObj != null) && (tmpObj.getDisplayName() != null))
      falseText = tmpObj.getDisplayName();

    return BFacets.makeBoolean(BString.make(trueText), BString.make(falseText));
  }
  
  public BFacets makeFacets(BFacets base, Obj obj)
  {
    BFacets ret = base;
    Hashtable<String, BIDataValue> facetValues = new Hashtable<String, BIDataValue>();

    if (obj.isVal())
    {
      if (obj.isBool())
      {
        Bool oBool = (Bool)obj;
        Uri uri = normalize(oBool, oBool.getRange());
        if (uri != null)
        {
          // The boolUri facet is added only when it differs from the base facets, so an unchanged
          // range does not rebuild the facets.
          String current = base.gets("boolUri", "");
          if (!uri.get().equals(current))
            facetValues.put("boolUri", BString.make(getRelativeUri(uri).get()));
        }
        else
        {
          ret = BFacets.makeRemove(ret, "trueText");
          ret = BFacets.makeRemove(ret, "falseText");
        }
      }
      else if (obj.isReal())
      {
        Real oReal = (Real)obj;
        facetValues.put("min",       BDouble.make(oReal.getMin()));
        facetValues.put("max",       BDouble.make(oReal.getMax()));
        facetValues.put("precision", BInteger.make(oReal.getPrecision()));
        Uri uri = normalize(oReal, oReal.getUnit());
        if (uri != null)
        {
          String current = base.gets("unitsUri", "");
          if (!uri.get().equals(current))
            facetValues.put("unitsUri", BString.make(getRelativeUri(uri).get()));
        }
        else
          ret = BFacets.makeRemove(ret, "units");
      }
      else if (obj.isInt())
      {
        Int oInt = (Int)obj;
        facetValues.put("min",       BDouble.make(oInt.getMin()));
        facetValues.put("max",       BDouble.make(oInt.getMax()));
        Uri uri = normalize(oInt, oInt.getUnit());
        if (uri != null)
        {
          String current = base.gets("unitsUri", "");
          if (!uri.get().equals(current))
            facetValues.put("unitsUri", BString.make(getRelativeUri(uri).get()));
        }
        else
          ret = BFacets.makeRemove(ret, "units");
      }
      else if (obj.isEnum())
      {
        obix.Enum oEnum = (obix.Enum)obj;
        Uri uri = normalize(oEnum, oEnum.getRange());
        if (uri != null)
        {
          String current = base.gets("enumUri", "");
          if (!uri.get().equals(current))
            facetValues.put("enumUri", BString.make(getRelativeUri(uri).get()));
        }
        else
          ret = BFacets.makeRemove(ret, "range");
      }
      else if (obj.isReltime())
      {
        // A reltime is carried as milliseconds, which matches the millis used in makeObj and
        // makeStatusValue.
        facetValues.put("units", BUnit.getUnit("millisecond"));
      }
    }
    
    // When nothing was added, the base facets come back unchanged, apart from any removals.
    if (facetValues.size() > 0)
      ret = BFacets.make(ret, BFacets.make(facetValues));
    return ret;
  }
  
  public BEnumRange makeEnumRange(Uri uri)
  {
    String val = uri.get();
    if (val.startsWith("obix:"))
    {
      // Built-in oBIX ranges map to the Niagara weekday and month ranges. Any other "obix:" range
      // fails at once instead of being read from the server.
      if (val.equals("obix:Weekday")) return BWeekday.sunday.getRange();
      if (val.equals("obix:Month")) return BMonth.may.getRange();
      
      throw new RuntimeException("Unknown range: " + val);
    }
    else
    {
      Obj obj = obixRead(uri);
      obixReadFully(obj);
      Obj[] kids = obj.list();
      int len = kids.length;
      String[] tags = new String[len];
      // Child names are escaped so they are valid enum tags. makeObj unescapes them on the way
      // back out.
      for (int i = 0; i < len; i++)
        tags[i] = SlotPath.escape(kids[i].getName());
      return BEnumRange.make(tags);
    }
  }
  
  public Obj makeObj(BValue val, Context cx)
  {
    Obj ret = null;
    
    if (val == null)
    {
      ret = new Obj();
      ret.setNull(true);
      return ret;
    }
    
    if (val instanceof BIBoolean)
    {
      BIBoolean v = (BIBoolean)val;
      ret = new Bool(v.getBoolean());
    }
    else if (val instanceof BAbsTime)
    {
      BAbsTime v = (BAbsTime)val;
      ret = new Abstime(v.getMillis(), TimeZone.getTimeZone(v.getTimeZone().getId()));
    }
    else if (val instanceof BRelTime)
    {
      BRelTime v = (BRelTime)val;
      ret = new Reltime(v.getMillis());
    }
    else if (val instanceof BInteger)
    {
      BInteger v = (BInteger)val;
      ret = new Int(v.getInt());
    }
    else if (val instanceof BINumeric)
    {
      BINumeric v = (BINumeric)val;
      ret = new Real(v.getNumeric());
    }
    else if (val instanceof BIEnum)
    {
      BIEnum v = (BIEnum)val;
      obix.Enum oEnum = new obix.Enum();
      oEnum.set(SlotPath.unescape(v.getEnum().getTag()));

      BEnumRange range = null;
      // A range in the caller's context wins over the value's own enum facets. When either is
      // present, the tag comes from the range by ordinal, replacing the value's own tag.
      if (cx != null)
        range = (BEnumRange)cx.getFacets().get("range");
      if (range == null)
        range = (BEnumRange)v.getEnumFacets().get("range");
      
      if (range != null)
        oEnum.set(SlotPath.unescape(range.getTag(v.getEnum().getOrdinal())));
      ret = oEnum;
    }
    else 
    {
      Str oStr = new Str();
      // Simple values use their encoded string form. If encoding throws, or the value is complex,
      // the context display string is used instead.
      try  
      {        
        if  (val.isSimple()) 
          oStr.set(val.asSimple().encodeToString());
        else 
          oStr.set(val.toString(cx));
      } 
      catch (Exception x)    
      { 
        oStr.set(val.toString(cx));
      } 
      ret = oStr;
    }
    
    if (val instanceof BIStatus)
    {
      BIStatus status = (BIStatus)val;
      BStatus s = status.getStatus();
      
      // Only one oBIX status can be set, so the first match in this order wins: disabled, fault,
      // down, unacked alarm, alarm, unacked, overridden.
      if (s.isDisabled())
        ret.setStatus(Status.disabled);
      else if (s.isFault())
        ret.setStatus(Status.fault);
      else if (s.isDown())
        ret.setStatus(Status.down);
      else if (s.isAlarm() && s.isUnackedAlarm())
        ret.setStatus(Status.unackedAlarm);
      else if (s.isAlarm())
        ret.setStatus(Status.alarm);
      else if (s.isUnackedAlarm())
        ret.setStatus(Status.unacked);
      else if (s.isOverridden())
        ret.setStatus(Status.overridden);

      if (s.isNull()) ret.setNull(true);
    }

    // A value is sent as oBIX null when the value itself is null, when its status is null, or when
    // a status value wraps a null value.
    if (val.isNull())
      ret.setNull(true);
    else if (val instanceof BStatusValue)
    {
      BStatusValue sv = (BStatusValue)val;
      if (sv.getValueValue().isNull())
        ret.setNull(true);
    }
    
    return ret;
  }
  
  public BSimple makeSimple(Obj obj, Context cx)
  {
    BSimple ret = null;
    
    if (obj.isBool())
    {
      Bool oBool = (Bool)obj;
      if (oBool.get())
        ret = BBoolean.TRUE;
      else
        ret = BBoolean.FALSE;
    }
    else if (obj.isReal())
    {
      Real oReal = (Real)obj;
      ret = BDouble.make(oReal.get());
    }
    else if (obj.isInt())
    {
      Int oInt = (Int)obj;
      // oBIX ints are long and are truncated to int here, so values beyond the int range wrap.
      ret = BInteger.make((int)oInt.get());
    }
    else if (obj.isEnum())
    {
      // This needs a non-null context. Without a range, the enum string must parse as an ordinal.
      BEnumRange range = (BEnumRange)cx.getFacets().get("range");
      obix.Enum oEnum = (obix.Enum)obj;
      if (range == null)
        try { ret = BDynamicEnum.make(Integer.parseInt(oEnum.get())); } catch (Exception x) { throw new WrapperException(x); }
      else
      {
        // The tag is looked up in the range first. If that fails, the string is parsed as an
        // ordinal. If both fail, the exception from the range lookup is the one wrapped.
        try { ret = range.get(SlotPath.escape(oEnum.get())); } catch (Exception x) 
        {
          try { ret = BDynamicEnum.make(Integer.parseInt(oEnum.get())); } catch (Exception e) { throw new WrapperException(x); }
        }
      }
    }
    else if (obj.isReltime())
    {
      Reltime oRel = (Reltime)obj;
      ret = BRelTime.make(oRel.get());
    }
    else if (obj.isVal())
    {
      Val oVal = (Val)obj;
      ret = BString.make(oVal.encodeVal());
    }
    else
    {
      ret = BString.make(obj.toDisplayString());
    }
    
    return ret;
  }
  
  public BStatusValue makeStatusValue(Obj obj, BFacets facets)
  {
    BStatusValue ret = null;
    
    if (obj.isBool())
    {
      Bool oBool = (Bool)obj;
      ret = new BStatusBoolean();
      ret.setValueValue(BBoolean.make(oBool.get()));
    }
    else if (obj.isReal())
    {
      Real oReal = (Real)obj;
      ret = new BStatusNumeric();
      ret.setValueValue(BDouble.make(oReal.get()));
    }
    else if (obj.isInt())
    {
      Int oInt = (Int)obj;
      ret = new BStatusNumeric();
      ret.setValueValue(BDouble.make(oInt.get()));
    }
    else if (obj.isEnum())
    {
      BEnumRange range = (BEnumRange)facets.get("range");
      obix.Enum oEnum = (obix.Enum)obj;
      BStatusEnum tmp = new BStatusEnum();
      ret = tmp;
      if (range == null)
      {
        try { tmp.setValue(BDynamicEnum.make(Integer.parseInt(oEnum.get()))); } catch (Exception x) { throw new WrapperException(x);}
      }
      else
      {
        try { tmp.setValue(range.get(SlotPath.escape(oEnum.get()))); } 
        catch (Exception x) 
        {
          try { tmp.setValueValue(BDynamicEnum.make(Integer.parseInt(oEnum.get()))); } catch (Exception e) { throw new WrapperException(x); }
        }
      }
    }
    else if (obj.isReltime())
    {
      Reltime oRel = (Reltime)obj;
      ret = new BStatusNumeric();
      ret.setValueValue(BDouble.make(oRel.get()));
    }
    else if (obj.isVal())
    {
      Val oVal = (Val)obj;
      ret = new BStatusString();
      ret.setValueValue(BString.make(oVal.encodeVal()));
    }
    else
    {
      ret = new BStatusString();
      ret.setValueValue(BString.make(obj.toDisplayString()));
    }
    
    Status s = obj.getStatus();
    // An oBIX status not listed here, including no status, leaves the status value's default
    // status in place.
    if (s == Status.alarm)
      ret.setStatus(BStatus.alarm);
    else if (s == Status.disabled)
      ret.setStatus(BStatus.disabled);
    else if (s == Status.down)
      ret.setStatus(BStatus.down);
    else if (s == Status.fault)
      ret.setStatus(BStatus.fault);
    else if (s == Status.ok)
      ret.setStatus(BStatus.ok);
    else if (s == Status.overridden)
      ret.setStatus(BStatus.overridden);
    else if (s == Status.unacked)
      ret.setStatus(BStatus.unackedAlarm);
    else if (s == Status.unackedAlarm)
      ret.setStatus(BStatus.makeAlarm(BStatus.unackedAlarm, true));

    // hack to support activeLevel via obix string
    String displ = obj.getDisplay();
    if (displ != null)
    {
      int at = displ.indexOf("@");
      // Display text such as "72.0 @ 8" sets activeLevel to the text after '@', here "8". An '@'
      // as the first character is ignored.
      if (at > 0)
        ret.setStatus("activeLevel", BString.make(displ.substring(at + 1).trim()));
    }
    
    if (obj.isNull())
      ret.setStatusNull(true);
    
    return ret;
  }
  
  public BUnit makeUnits(Uri uri)
  {
    if (uri.get().startsWith("obix:units/"))
    {
      // 11 is the length of "obix:units/". Underscores become spaces to form the Niagara unit
      // name, so "obix:units/degrees_fahrenheit" gives "degrees fahrenheit".
      String s = uri.get().substring(11);
      s = s.replace('_', ' ');
      BUnit unit =  BUnit.getUnit(s);
      if (unit == null)
        throw new RuntimeException("Unit not found: " + s);
      return unit;
    }
    
    Obj obj = obixRead(uri);
    obixReadFully(obj);
    
    String name = obj.getDisplay();
    // A unit is read from the server and matched by display name first. Only when that fails is it
    // built from symbol, scale and the seven SI dimension exponents. A missing child throws.
    BUnit ret = BUnit.getUnit(name);
    if (ret != null) return ret;
    
    String symbol = obj.get("symbol").getStr();
    double scale = obj.get("scale").getReal();
    Obj dim = obj.get("dimension");
    BDimension dimension =
      BDimension.make((int)dim.get("m").getInt(),
                      (int)dim.get("kg").getInt(),
                      (int)dim.get("sec").getInt(),
                      (int)dim.get("A").getInt(),
                      (int)dim.get("K").getInt(),
                      (int)dim.get("mol").getInt(),
                      (int)dim.get("cd").getInt());
    return BUnit.make(name, symbol, dimension, scale);
  }
  
////////////////////////////////////////////////////////////////
//ObixExchanger API
////////////////////////////////////////////////////////////////

  /**
   * Create a watch. This is a high level call to makeWatch
   * on the current session.
   */
  public SessionWatch makeWatch(String debugName, long watchPollRate, WatchListener listener)
    throws Exception
  {
    return session().makeWatch(debugName, watchPollRate, listener);
  }
  
  /**
   * Invoke an obix operation.  A call to this method is synchronized
   * until a response to the request is received from the oBIX server.
   * Thus while the request is in progress, this method will block 
   * the calling thread.
   */
  public Obj obixInvoke(Uri uri, Obj arg) 
  {
    try
    { 
      debug(true, "Invoke Request: " + uri.get(), arg);
      Obj ret = session().invoke(getAbsoluteUri(uri), arg); 
      debug(false, "Invoke Response: ", ret);
      return ret;
    }
    catch (Exception x) { throw new WrapperException(x); }
  }
  
  /**
   * Read from the oBIX tree.  A request is synchronously
   * sent to get the latest value with the server.
   * This call blocks until a reply is received.
   */
  public Obj obixRead(Uri uri)
  {
    try
    { 
      debug(true, "Read Request: ", uri);
      Obj ret = session().read(getAbsoluteUri(uri)); 
      debug(false, "Read Response: ", ret);
      return ret;
    }
    catch (Exception x) { throw new WrapperException(x); }
  }

  /**
   * Iterate the children objects which themselves are references
   * and read the object from the oBIX tree.  A request is synchronously 
   * sent to the server for each child reference and the response is
   * spliced in place of the reference.  
   * This call blocks until all requests are complete.
   */
  public void obixReadChildren(Obj obj)
  {
    Obj[] kids = obj.list();
    if (kids == null) return;
    // Iterating backwards keeps the indexes of the unvisited entries valid while refs are replaced
    // in the parent.
    for (int i = kids.length-1; i >= 0; --i)
    {
      if (kids[i].isRef())
      {
        Obj kid = obixRead(kids[i].getNormalizedHref());
        obj.replace(kids[i], kid);
      }
    }
  }

  /**
   * Recursively iterate the children objects which themselves are references
   * and read the object from the oBIX tree.  A request is synchronously 
   * sent to the server for each child reference and the response is
   * spliced in place of the reference.  
   * This call blocks until all requests are complete.
   */
  public void obixReadFully(Obj obj)
  {
    Obj[] kids = obj.list();
    for (int i = kids.length-1; i >= 0; --i)
    {
      if (kids[i].isRef())
      {
        Obj kid = obixRead(kids[i].getNormalizedHref());
        obj.replace(kids[i], kid);
        // The array slot is updated so the recursion descends into the fetched object, not the old
        // ref.
        kids[i] = kid;
      }
      obixReadFully(kids[i]);
    }
  }

  /**
   * Write to the oBIX tree.  A request is synchronously 
   * sent to change the value rerpresented in the tree and 
   * the response obj is returned.  This
   * call blocks until response is received.
   */
  public Obj obixWrite(Obj arg)
  {
    try
    { 
      debug(true, "Write Request: ", arg);
      // The href is rewritten in place on the caller's object to an absolute URI before writing.
      arg.setHref(getAbsoluteUri(arg.getHref()));
      Obj ret = session().write(arg);
      debug(false, "Write Response: ", ret);
      return ret;
    }
    catch (Exception x) { throw new WrapperException(x); }
  }
  
  /**
   * Read the resource represented by the uri as binary data.
   */
  public InputStream open(Uri uri)
    throws Exception
  {
    return session().open(getAbsoluteUri(uri));
  }
  
  /**
   * Send an async action to the obix network's queue.
   */
  public IFuture post(Action a, BValue arg, Context cx) 
  { 
    getObixNetwork().enqueue(new Invocation(this, a, arg, cx)); 
    // The invocation only runs later on the network queue, so no future is returned.
    return null;
  }
  
  /**
   * Queue a ping of the obix server on the obix network's queue.
   */
  public IFuture postPing()
  {
    getObixNetwork().enqueue(new Invocation(this, ping, null, null));
    return null;  
  }


////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("ObixClient");
    out.prop("licenseChecked", licenseChecked());
    out.prop("session", session);
    out.prop("network", network);
    out.prop("lobbyUri", lobbyUri);
    out.endProps();
    super.spy(out);
  }

////////////////////////////////////////////////////////////////
// Abstract/Sub-classers
////////////////////////////////////////////////////////////////

  /**
   * Get the full URI for the obj.  This is used when 
   * resolving enum range and units requests.  The default
   * implementation simply returns the argument uri as
   * the result.
   */
  protected Uri getFullRelativeUri(Obj obj, Uri uri) { return uri; }


////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////
  
  /**
   * Check whether the remote server is a Tridium server and,
   * if it is not, that the foreign device limit is not exceeded.
   */
  private void checkObixLicense(ObixSession s) 
  {
    if (licenseChecked()) return;    
    if (isDown()) return;
    
    synchronized(sync)
    {
      try
      {
        Boolean isTridium = isTridiumServer(s);
        // A null answer means the server could not be asked. The method returns before setting
        // licenseChecked, so the check runs again on the next session() call.
        if (isTridium == null) return;
        if (isTridium == false)
        {
          String licenseFault = getObixNetwork().checkObixLimit("foreignDevice.limit");
          if (licenseFault != null)
          {
            configFatal(licenseFault);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        configFatal(e.toString());
      }
      // This is reached after a definite answer or after a config fault. Either way the check is
      // never repeated, even if the limit changes later.
      licenseChecked = true;
    }
  }
  
  private void debug(boolean request, String title, Obj obj)
  {
    if (request && !getDebugRequests()) return;
    if (!request && !getDebugResponses()) return;
    
    try
    {
      // The encoder is created once and always writes to standard output. Encoding errors are
      // ignored so debugging never breaks a request.
      if (debugger == null) debugger = ObixEncoder.make(System.out, null);
       
      System.out.println(title);
      debugger.encode(obj);
      debugger.flush();
    }
    catch (Exception ignore) { }
  }

  /**
   * Return if the obix server is a Tridium Niagara server.
   * Returns null if cannot contact lobby (tolerate) or server
   * fails to provide valid information.
   */
  private Boolean isTridiumServer(ObixSession s) 
  {
    // The result is cached for the life of this object, and only TRUE or FALSE are stored. A null
    // return leaves the next call free to retry, so a down device or a refused connection never
    // pins the answer.
    if (tridium != null) return tridium;
    if (isDown()) return null;
    
    try
    {
      // The lobby read here goes through the caller's session, not session(), because
      // checkObixLicense calls this while session() is still inside its sync block. Routing it
      // through session() would re-enter the license check.
      Obj lobby = s.read(lobby());
      if (lobby == null) return null;
      Obj about = lobby.get("about");
      if (about == null) return null;
      if (about.getHref() != null) 
      {
        about = s.read(about.getNormalizedHref());
        Obj vn = about.get("vendorName");
        String vnstr = vn.getStr();
        if (vnstr.indexOf("Tridium") >= 0)
        {
          Obj pn = about.get("productName");
          String pnstr = pn.getStr();
          if (pnstr.indexOf("Niagara") >= 0)
          {
            tridium = Boolean.TRUE;
            return tridium;
          }
        }
      }
      // A lobby that has an about object with no href, or vendor and product names that don't
      // match, counts as a non-Tridium server. This is a definite answer and is cached.
      tridium = Boolean.FALSE;
    }
    catch (ConnectException e)
    {
      // Connection fail to lobby - let it fail everything
      pingFail(e.toString());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any other failure, such as a missing vendorName or productName child, also counts as
      // non-Tridium. That makes the license check apply the foreign device limit.
      tridium = Boolean.FALSE;
    }
    return tridium;
  }

  private boolean licenseChecked()
  {
    synchronized(sync)
    {
      return licenseChecked;
    }
  }

  /**
   * Return the lobby URI, ending with a slash.
   */
  private Uri lobby()
  {
    if (lobbyUri == null)
    {
      String s = getLobby();
      if (!s.endsWith("/")) s += "/";
      lobbyUri = new Uri(s);
    }
    return lobbyUri;
  }

  private Uri normalize(Obj obj, Uri uri)
  {
    // A null or empty range or unit URI means there is none. Callers then remove the matching
    // facet.
    if (uri == null || uri.get().equals("")) return null;
    if (obj == null) return uri;
    
    // Relative range and unit hrefs are resolved against the root of the object they came from. If
    // that root has no href, the raw URI is returned.
    Uri base = obj.getRoot().getHref();
    if (base != null) base = getAbsoluteUri(base);
    if (base == null || base.get().equals(""))
      return uri;
    Uri fruri = getFullRelativeUri(obj, uri);
    return fruri.normalize(base);
  }

  private ObixSession session()
  {
    try
    {
      if (session == null)
      {
        // The session is built from the raw lobby string, not the slash-terminated lobby() form.
        // The session timeout is narrowed from long millis to int.
        ObixSession s = new ObixSession(
          new Uri(getLobby()),
          getAuthUser(),
          AccessController.doPrivileged((PrivilegedAction<String>)getAuthPass()::getValue),
          (int)getSessionTimeout().getMillis());
        s.open();
        // The field is set only after open() succeeds, so a failed open leaves session null and
        // the next call tries again.
        session = s;
      }
      
      synchronized(sync)
      {
        // The check runs on every session() call until it sets licenseChecked. After that it costs
        // one synchronized read. It runs after the session is stored, so a failed license check
        // does not discard an open session.
        if (!licenseChecked()) checkObixLicense(session);
      }
    }
    catch (IOException x) 
    { 
      // IO failures also mark the ping as failed before they are rethrown. Other failures are only
      // wrapped.
      pingFail(x.toString());
      throw new WrapperException(x); 
    }
    catch (Exception x) { throw new WrapperException(x); }
    return session;
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////
  
  /**
   * Set state to attached.
   */
  private final void setAttached() { setState(BObixState.attached); }

  /**
   * Set state to attaching.
   */
  private final void setAttaching() { setState(BObixState.attaching); }

  /**
   * Set state to detached.
   */
  private final void setDetached() { setState(BObixState.detached); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private ObixEncoder debugger;
  // licenseChecked is accessed under sync. tridium, lobbyUri and session are not.
  private boolean licenseChecked   = false;
  private Boolean tridium          = null;
  private Uri lobbyUri;
  private ObixSession session;
  private BObixNetwork network;
  private Object sync = new Object();
  
////////////////////////////////////////////////////////////////
// Auto-generated
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN AUTO-GENERATED CODE ------------ +*/
//@formatter:off
/*+ <editor-fold defaultstate="collapsed" desc="+ Misc Property +"> +*/
/**
 * lobby property.
 * @see javax.baja.obix.driver.BObixClient#getLobby
 * @see javax.baja.obix.driver.BObixClient#setLobby
 */
public static final Property lobby = newProperty(64, "http://url/to/lobby/here", null);

/**
 * Get the lobby property.
 * @see javax.baja.obix.driver.BObixClient#lobby
 */
public String getLobby() { return getString(lobby); }

/**
 * Set the lobby property.
 * @see javax.baja.obix.driver.BObixClient#lobby
 */
public void setLobby(String v) { setString(lobby, v, null); }

/**
 * authUser property.
 * @see javax.baja.obix.driver.BObixClient#getAuthUser
 * @see javax.baja.obix.driver.BObixClient#setAuthUser
 */
public static final Property authUser = newProperty(0, "", null);

/**
 * Get the authUser property.
 * @see javax.baja.obix.driver.BObixClient#authUser
 */
public String getAuthUser() { return getString(authUser); }

/**
 * Set the authUser property.
 * @see javax.baja.obix.driver.BObixClient#authUser
 */
public void setAuthUser(String v) { setString(authUser, v, null); }

/**
 * authPass property.
 * @see javax.baja.obix.driver.BObixClient#getAuthPass
 * @see javax.baja.obix.driver.BObixClient#setAuthPass
 */
public static final Property authPass = newProperty(0, BPassword.DEFAULT, null);

/**
 * Get the authPass property.
 * @see javax.baja.obix.driver.BObixClient#authPass
 */
public BPassword getAuthPass() { return (BPassword)get(authPass); }

/**
 * Set the authPass property.
 * @see javax.baja.obix.driver.BObixClient#authPass
 */
public void setAuthPass(BPassword v) { set(authPass, v, null); }

/**
 * debugResponses property.
 * @see javax.baja.obix.driver.BObixClient#getDebugResponses
 * @see javax.baja.obix.driver.BObixClient#setDebugResponses
 */
public static final Property debugResponses = newProperty(0, false, null);

/**
 * Get the debugResponses property.
 * @see javax.baja.obix.driver.BObixClient#debugResponses
 */
public boolean getDebugResponses() { return getBoolean(debugResponses); }

/**
 * Set the debugResponses property.
 * @see javax.baja.obix.driver.BObixClient#debugResponses
 */
public void setDebugResponses(boolean v) { setBoolean(debugResponses, v, null); }

/**
 * debugRequests property.
 * @see javax.baja.obix.driver.BObixClient#getDebugRequests
 * @see javax.baja.obix.driver.BObixClient#setDebugRequests
 */
public static final Property debugRequests = newProperty(0, false, null);

/**
 * Get the debugRequests property.
 * @see javax.baja.obix.driver.BObixClient#debugRequests
 */
public boolean getDebugRequests() { return getBoolean(debugRequests); }

/**
 * Set the debugRequests property.
 * @see javax.baja.obix.driver.BObixClient#debugRequests
 */
public void setDebugRequests(boolean v) { setBoolean(debugRequests, v, null); }

/**
 * pollScheduler property.
 * @see javax.baja.obix.driver.BObixClient#getPollScheduler
 * @see javax.baja.obix.driver.BObixClient#setPollScheduler
 */
public static final Property pollScheduler = newProperty(0, new BObixPollScheduler(), null);

/**
 * Get the pollScheduler property.
 * @see javax.baja.obix.driver.BObixClient#pollScheduler
 */
public BObixPollScheduler getPollScheduler() { return (BObixPollScheduler)get(pollScheduler); }

/**
 * Set the pollScheduler property.
 * @see javax.baja.obix.driver.BObixClient#pollScheduler
 */
public void setPollScheduler(BObixPollScheduler v) { set(pollScheduler, v, null); }

/**
 * state property.
 * @see javax.baja.obix.driver.BObixClient#getState
 * @see javax.baja.obix.driver.BObixClient#setState
 */
public static final Property state = newProperty(67, BObixState.detached, null);

/**
 * Get the state property.
 * @see javax.baja.obix.driver.BObixClient#state
 */
public BObixState getState() { return (BObixState)get(state); }

/**
 * Set the state property.
 * @see javax.baja.obix.driver.BObixClient#state
 */
public void setState(BObixState v) { set(state, v, null); }

/**
 * alarms property.
 * @see javax.baja.obix.driver.BObixClient#getAlarms
 * @see javax.baja.obix.driver.BObixClient#setAlarms
 */
public static final Property alarms = newProperty(0, new BObixAlarmDeviceExt(), null);

/**
 * Get the alarms property.
 * @see javax.baja.obix.driver.BObixClient#alarms
 */
public BObixAlarmDeviceExt getAlarms() { return (BObixAlarmDeviceExt)get(alarms); }

/**
 * Set the alarms property.
 * @see javax.baja.obix.driver.BObixClient#alarms
 */
public void setAlarms(BObixAlarmDeviceExt v) { set(alarms, v, null); }

/**
 * histories property.
 * @see javax.baja.obix.driver.BObixClient#getHistories
 * @see javax.baja.obix.driver.BObixClient#setHistories
 */
public static final Property histories = newProperty(0, new BObixHistoryDeviceExt(), null);

/**
 * Get the histories property.
 * @see javax.baja.obix.driver.BObixClient#histories
 */
public BObixHistoryDeviceExt getHistories() { return (BObixHistoryDeviceExt)get(histories); }

/**
 * Set the histories property.
 * @see javax.baja.obix.driver.BObixClient#histories
 */
public void setHistories(BObixHistoryDeviceExt v) { set(histories, v, null); }

/**
 * points property.
 * @see javax.baja.obix.driver.BObixClient#getPoints
 * @see javax.baja.obix.driver.BObixClient#setPoints
 */
public static final Property points = newProperty(0, new BObixPointDeviceExt(), null);

/**
 * Get the points property.
 * @see javax.baja.obix.driver.BObixClient#points
 */
public BObixPointDeviceExt getPoints() { return (BObixPointDeviceExt)get(points); }

/**
 * Set the points property.
 * @see javax.baja.obix.driver.BObixClient#points
 */
public void setPoints(BObixPointDeviceExt v) { set(points, v, null); }

/**
 * schedules property.
 * @see javax.baja.obix.driver.BObixClient#getSchedules
 * @see javax.baja.obix.driver.BObixClient#setSchedules
 */
public static final Property schedules = newProperty(4, new BObixScheduleDeviceExt(), null);

/**
 * Get the schedules property.
 * @see javax.baja.obix.driver.BObixClient#schedules
 */
public BObixScheduleDeviceExt getSchedules() { return (BObixScheduleDeviceExt)get(schedules); }

/**
 * Set the schedules property.
 * @see javax.baja.obix.driver.BObixClient#schedules
 */
public void setSchedules(BObixScheduleDeviceExt v) { set(schedules, v, null); }

/**
 * sessionTimeout property.
 * @see javax.baja.obix.driver.BObixClient#getSessionTimeout
 * @see javax.baja.obix.driver.BObixClient#setSessionTimeout
 */
public static final Property sessionTimeout = newProperty(4, BRelTime.makeSeconds(15), BFacets.make(BFacets.make("showSeconds", true), BFacets.make("showMilliseconds", true)));

/**
 * Get the sessionTimeout property.
 * @see javax.baja.obix.driver.BObixClient#sessionTimeout
 */
public BRelTime getSessionTimeout() { return (BRelTime)get(sessionTimeout); }

/**
 * Set the sessionTimeout property.
 * @see javax.baja.obix.driver.BObixClient#sessionTimeout
 */
public void setSessionTimeout(BRelTime v) { set(sessionTimeout, v, null); }

/**
 * watchSafetyFactor property.
 * @see javax.baja.obix.driver.BObixClient#getWatchSafetyFactor
 * @see javax.baja.obix.driver.BObixClient#setWatchSafetyFactor
 */
public static final Property watchSafetyFactor = newProperty(0, BRelTime.makeSeconds(10), BFacets.make(BFacets.make(BFacets.make("showSeconds", true), BFacets.make("showMilliseconds", true)), BFacets.make("min", BRelTime.makeSeconds(5))));

/**
 * Get the watchSafetyFactor property.
 * @see javax.baja.obix.driver.BObixClient#watchSafetyFactor
 */
public BRelTime getWatchSafetyFactor() { return (BRelTime)get(watchSafetyFactor); }

/**
 * Set the watchSafetyFactor property.
 * @see javax.baja.obix.driver.BObixClient#watchSafetyFactor
 */
public void setWatchSafetyFactor(BRelTime v) { set(watchSafetyFactor, v, null); }

/*+ </editor-fold> +*/

/*+ <editor-fold defaultstate="collapsed" desc="+ Action attach +"> +*/
/**
 * attach action.
 * @see javax.baja.obix.driver.BObixClient#attach()
 */
public static final Action attach = newAction(20, null);

/**
 * Invoke the attach action.
 * @see javax.baja.obix.driver.BObixClient#attach
 */
public void attach() { invoke(attach, null, null); }

/*+ </editor-fold> +*/

/*+ <editor-fold defaultstate="collapsed" desc="+ Action detach +"> +*/
/**
 * detach action.
 * @see javax.baja.obix.driver.BObixClient#detach()
 */
public static final Action detach = newAction(20, null);

/**
 * Invoke the detach action.
 * @see javax.baja.obix.driver.BObixClient#detach
 */
public void detach() { invoke(detach, null, null); }

/*+ </editor-fold> +*/

/*+ <editor-fold defaultstate="collapsed" desc="+ Action reattach +"> +*/
/**
 * reattach action.
 * @see javax.baja.obix.driver.BObixClient#reattach()
 */
public static final Action reattach = newAction(16, null);

/**
 * Invoke the reattach action.
 * @see javax.baja.obix.driver.BObixClient#reattach
 */
public void reattach() { invoke(reattach, null, null); }

/*+ </editor-fold> +*/

//@formatter:on
/*+ ------------ END AUTO-GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// TYPE
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }

public static final Type TYPE = Sys.loadType(BObixClient.class);
}
