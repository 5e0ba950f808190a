/*
 * Binds a control point to one oBIX resource, named by its href, and keeps its value current
 * through a server subscription or, failing that, through the client's poll scheduler. Reads,
 * subscribes and writes go through the point device extension, which calls back into readOk,
 * subscribeOk, subscribeFail, subscribeFailTryPolling, batchWrite and batchWriteResult. The
 * subscription property moves from unsubscribed to pending to subscribed, and subscribeOk records
 * the href it used so that a later href change or unsubscribe releases the right entry. A forced
 * update, or a read while the device facets still hold the uninitialized flag, learns facets and
 * ops from the server response, adds action slots to the parent point and merges the learned
 * facets into the point's own facets.
 */
package com.tridium.obix.driver.point;

import com.tridium.obix.driver.util.BIObixPollable;
import com.tridium.obix.driver.util.BObixSubscription;
import com.tridium.obix.driver.util.BObixTuningPolicy;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIRemoteAlarmSource;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BIWritablePoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

import obix.Contract;
import obix.Err;
import obix.Int;
import obix.Obj;
import obix.Op;
import obix.Reltime;
import obix.Uri;
import obix.io.ObixEncoder;
import obix.net.BatchIn;
import obix.net.ErrException;

/**
 * OBIX Point Proxy Extension.
 *
 */
@NiagaraType
@NiagaraProperties({

    // The default device facets hold only uninitialized=true, so the first successful readOk runs
    // force() and then merges the learned facets into the point.
    @NiagaraProperty
    (
        name = "deviceFacets",
        type = "BFacets",
        defaultValue = "makeDeviceFacets()",
        override = true
    ),

    @NiagaraProperty
    (
      name    = "href",
      type    = "String",
      defaultValue = ""
    )
    ,
    @NiagaraProperty
    (
      name    = "subscription",
      type    = "BObixSubscription",
      defaultValue = "BObixSubscription.unsubscribed",
      flags = 67
    )
})
@NiagaraActions
({
    @NiagaraAction
    (
        name = "forceUpdate"
    ),
    @NiagaraAction
    (
        name = "ackAlarm",
        parameterType = "BAlarmRecord",
        defaultValue = "new BAlarmRecord()",
        flags = 4,
        returnType = "BBoolean"
    )
})
public class BObixProxyExt
  extends BProxyExt
  implements
    BIObixPollable,
    BIRemoteAlarmSource
{
//region Properties
  public static final Property deviceFacets = newProperty(0, makeDeviceFacets(), null);

  public String getHref() { return getString(href); }
  public void setHref(String v) { setString(href, v, null); }
  public static final Property href = newProperty(0, "", null);

  public BObixSubscription getSubscription() { return (BObixSubscription)get(subscription); }
  public void setSubscription(BObixSubscription v) { set(subscription, v, null); }
  public static final Property subscription = newProperty(67, BObixSubscription.unsubscribed, null);

//endregion Properties

//region Actions
  public void forceUpdate() { invoke(forceUpdate, null, null); }
  public static final Action forceUpdate = newAction(0, null);

  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
//endregion Actions

//region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixProxyExt.class);
//endregion Type

//region Lifecycle

  @Override
  public final void atSteadyState()
    throws Exception
  {
    // The license check is queued on the network rather than run inline, and is skipped while
    // disabled; changed() runs it again when enabled is set.
    super.atSteadyState();
    if (!isDisabled())
    {
      getObixNetwork().enqueue(new Runnable() { public void run() { checkObixLicense(); } });
    }

    proxyAtSteadyState();
  }

  @Override
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    // The context is stored even while decoding, because batchWrite later takes its language from
    // it to pick the lexicon for error text.
    context = cx;
    if (cx == Context.decoding) return;
    if (isRunning() == false) return;

    // The old entry is released under subscribedHref, the href that was actually subscribed, and
    // not under the new href value; a new subscribe is attempted only if the point is
    // read-subscribed.
    if (prop.equals(href))
    {
      if (subscribedHref != null && getSubscription().isSubscribed())
      {
        getObixPointDeviceExt().unsubscribe(subscribedHref, this, cx);
      }

      if (isReadSubscribed())
      {
        readSubscribed(cx);
      }
    }
    else if (prop.equals(enabled))
    {
      if (!isDisabled()) checkObixLicense();
    }
    else if (prop.equals(tuningPolicyName))
    {
      // A change of tuning policy pushes the new policy's stale time to the device extension's
      // refresh period.
      getObixPointDeviceExt().updateRefreshPeriod(getTuningPolicy().getStaleTime());
    }
  }

  @Override
  public final void started()
    throws Exception
  {
    super.started();
    proxyStarted();
  }

  @Override
  public void stopped() throws Exception
  {
    // Both are lazily cached by getObixPointDeviceExt and getFolder, so clearing them here makes a
    // restarted point look them up again.
    deviceExt   = null;
    folder      = null;
    super.stopped();
  }
//endregion Lifecycle

//region Overridden Actions
  public BBoolean doAckAlarm(BAlarmRecord alarm) throws Exception
  {
    return getObixClient().getAlarms().doAckAlarm(alarm);
  }

  public void doForceUpdate()
  {
    // Setting force makes the next readOk rebuild the action slots even after the uninitialized
    // facet is gone.
    force = true;
    read();
  }
//endregion Overridden Actions

//region BObixPollable
  public Type   getDeviceExtType()        { return BObixPointDeviceExt.TYPE; }

  public BReadWriteMode getMode()
  {
    if (getParent() instanceof BIWritablePoint)
    {
      return BReadWriteMode.readWrite;
    }
    else
    {
      return BReadWriteMode.readonly;
    }
  }

  public BObixPointFolder         getFolder()             {

    // Walks up the ancestors to the nearest BObixPointFolder and caches it; when none is found,
    // null is returned and the walk is repeated on the next call.
    if (folder == null)
    {
      BComplex cur = this.getParent();
      while(cur != null)
      {
        if (cur instanceof BObixPointFolder)
        {
          folder = (BObixPointFolder)cur;
          break;
        }
        else
        {
          cur = cur.getParent();
        }
      }
    }
    return folder;
  }
  public Logger getLogger()                 { return getObixPointDeviceExt().getLogger(); }

  public BObixClient              getObixClient()         { return (BObixClient)getDevice(); }

  public BObixPointDeviceExt      getObixPointDeviceExt() {
    if (deviceExt == null)
    {
      // Cached until stopped() clears it.
      deviceExt = (BObixPointDeviceExt)getDeviceExt();
    }
    return deviceExt;
  }

  public BObixNetwork             getObixNetwork()
  {
    return getObixClient().getObixNetwork();
  }

  public BPollFrequency getPollFrequency() { return ((BObixTuningPolicy)getTuningPolicy()).getPollFrequency(); }

  public boolean isReadSubscribed() { return readSubscribed;}

  public void poll()
  {
    // Reads only while the subscription reports unsubscribed; in any other state, values are
    // expected to arrive through the subscription.
    if (getSubscription().isUnsubscribed())
    {
      read();
    }
  }

  public IFuture post(Action a, BValue arg, Context cx)
  {
    // The invocation runs later on the network's queue, so callers always get null and not a
    // future.
    getObixNetwork().enqueue(new Invocation(this, a, arg, cx));
    return null;
  }

  public void read()
  {
    getObixPointDeviceExt().read(this);
  }

  public void readSubscribed(Context cx)
  {
    context = cx;
    // The license is checked lazily on the first read or write if atSteadyState's queued check has
    // not yet completed.
    if (!licenseChecked) checkObixLicense();

    if (fatalFault) { readFail(fatalFaultCause); return; }

    // The flag is set before the early returns below, so href changes and force() still treat the
    // point as wanting a subscription.
    readSubscribed = true;

    if (getSubscription().isSubscribed())
    {
      // already subscribed - nothing to do
      return;
    }

    // An empty href cannot be subscribed; subscribeFail resets the state to unsubscribed and marks
    // the read as failed.
    if (getHref().equals(""))
    {
      subscribeFail("Empty href");
    }
    else
    {
      // Pending is set before the request is handed off; the device extension later completes it
      // through subscribeOk, subscribeFail or subscribeFailTryPolling.
      setSubscription(BObixSubscription.pending);
      getObixPointDeviceExt().subscribe(this, BObixPointDeviceExt.readSubscribedCx);
    }
  }

  public void readUnsubscribed(Context cx)
  {
    readSubscribed = false;
    context = cx;
    // When pending or subscribed, the device extension releases the subscription, preferring the
    // recorded subscribedHref; otherwise the point may have been handed to the poll scheduler by
    // subscribeFailTryPolling, so it is removed there.
    if (!getSubscription().isUnsubscribed())
    {
      getObixPointDeviceExt().unsubscribe(subscribedHref != null ? subscribedHref : getHref(), this, cx);
    }
    else
    {
      getObixClient().getPollScheduler().unsubscribe(this);
    }

    setSubscription(BObixSubscription.unsubscribed);
  }

  public void setStale(boolean stale, Context cx)
  {
    super.setStale(stale, cx);
    context = cx;
    // A stale point is resubscribed only at steady state, with a valid client and a subscription
    // that claims to be active.
    if (Sys.atSteadyState())
    {
      if (stale && getObixClient().getStatus().isValid() && getSubscription().isSubscribed())
      {
        if (getObixPointDeviceExt().getSubDebug())
          System.out.println("setting stale on " + this + " in " + getObixClient() + "; resubscribing");
        getObixPointDeviceExt().subscribe(this, BObixPointDeviceExt.staleCx);
      }
    }
  }

  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("ObixProxyExt");
    out.prop("deviceExt", deviceExt);
    out.prop("folder", folder);
    out.prop("force", force);
    out.prop("readSubscribed", readSubscribed);
    out.prop("subscribedHref", subscribedHref);
    out.prop("licenseChecked", licenseChecked);
    out.prop("fatalFault", fatalFault);
    out.prop("fatalFaultCause", fatalFaultCause);
    out.endProps();
    super.spy(out);
  }

  public String toString(Context cx) { return "ObixPxExt:" + getHref(); }

  public boolean write(Context cx)
  {
    context = cx;
    if (!licenseChecked) checkObixLicense();

    if (fatalFault)
    {
      writeFail(fatalFaultCause);
      return false;
    }

    // An empty href makes the write return false without calling writeFail.
    if(getHref().equals("")) return false;

    // The device extension later calls batchWrite to encode the value and batchWriteResult with
    // the server's reply.
    getObixPointDeviceExt().write(this, cx);
    return true;
  }
//endregion BObixPollable

//region Protected methods
  protected void batchWrite(BatchIn bin)

  {
    BComplex parent = getParent();

    BFacets deviceFacet = getDeviceFacets();
    BEnumRange range = deviceFacet == null ? null : (BEnumRange) deviceFacet.get("range");

    // An enum writable cannot be written without a range facet; the message comes from the
    // obixDriver lexicon in the context's language, or the empty language when no context has been
    // stored.
    if (parent instanceof BEnumWritable && (range == null || range.isNull()))
    {
      String language = context == null ? "" : context.getLanguage();
      Lexicon lexicon = Lexicon.make( "obixDriver",language);
      String    errorMsg = lexicon == null ? "No Range defined" : lexicon.get("ErrorMsg.enumRange", "No Range defined");
      writeFail(errorMsg);
    }
    else
    {
      BStatusValue val = getWriteValue();
      Obj o = convert(val);
      // The status is cleared so that only the value is sent to the server.
      o.setStatus(null);

      try
      {
        // Without a writeOp facet, the value is written directly to the point's href, which
        // convert set on it; a null value resets the write instead. With writeOp, the value is
        // wrapped in an obix:WritePointIn and the writePoint operation is invoked.
        if (getWriteOp() == null)
        {
          if (o.isNull() == false)
          {
            bin.write(o);
          }
          else
          {
            writeReset();
          }
        }
        else
        {
          Obj writePointIn = new Obj();
          writePointIn.setIs(new Contract("obix:WritePointIn"));
          writePointIn.add("value", o);
          bin.invoke(new Uri(getWriteOp()), writePointIn);
        }
      }
      catch (ErrException x)
      {
        // Errors are reported only while the point is running.
        if (isRunning())
        {
          writeFail(getErrorString(x.err));
        }
      }
      catch (Exception x)
      {
        if (isRunning())
        {
          writeFail(x.toString());
        }
      }
    }
  }

  /**
   * batchWriteResult
   *
   * @param o Result object
   */
  protected void batchWriteResult(Obj o)

  {
    if (o.isErr())
    {
      writeFail(getErrorString((Err)o));
    }
    else
    {
      writeOk(convert(o));
    }
  }

  /**
   * force
   *
   * @param obj obj object for this proxy point
   */
  protected void force(Obj obj)

  {
    // Slots added by an earlier force are removed first, so repeated forces do not pile up
    // duplicate buttons or actions.
    if (isRunning()==false) return;

    BControlPoint pt = (BControlPoint)getParent();
    if (pt == null) return;

    BObixClient client = getObixClient();
    if (client == null) return;

    BValue value;
    Property[] props = pt.getPropertiesArray();
    for (int i = 0; i < props.length; i++)
    {
      value = pt.get(props[i]);
      if (value instanceof BObixForceUpdate)
      {
        pt.remove(props[i]);
      }
      if (value instanceof BObixProxyAction)
      {
        pt.remove(props[i]);
      }
    }

    // add force update button
    pt.add("forceUpdate?", new BObixForceUpdate());

    // process the ops
    Obj[] kids = obj.list();
    // Only ops whose href resolves and whose input and output contracts pass isSimple become
    // actions.
    for (int i = 0; i < kids.length; i++)
    {
      if (!kids[i].isOp()) continue;
      Op op2 = (Op)kids[i];

      Uri href = getObixPointDeviceExt().getFullNormalizedHref(op2, obj);
      if (href == null) continue;

      // if we can't display op - ie not simple - don't show
      if (!isSimple(op2.getIn()) || !isSimple(op2.getOut())) continue;

      // get op arg and return types
      Type in  = getSimpleType(op2.getIn().primary());
      // Either type may be null: isSimple accepts an absent contract, obix:Nil or a plain
      // obix:obj, for which getSimpleType returns null; for example, an op whose input is obix:Nil
      // gets a null input type.
      Type out = getSimpleType(op2.getOut().primary());

      // create/add action
      href = client.getRelativeUri(href);
      BObixProxyAction a = new BObixProxyAction(href.get(), in, out);

      // map some default ops
      int flags = 0;
      String name = op2.getName();
      // These operation names get flag bit 0x100 added to the action slot.
      if (name.equals("manualSet") ||
              name.equals("manualActive") ||
              name.equals("manualInactive") ||
              name.equals("manualAuto") ||
              name.equals("override") ||
              name.equals("cancel") ||
              name.equals("setOverrideValue"))
        flags |= 0x100;

      // if op has no display name, then hide it
      name = op2.toDisplayName();
      if (name.equals("")) { flags |= 4; name = op2.getName(); }

      pt.add(name + "?", a, flags);
    }

    // boolUri, enumUri and unitsUri name resources on the server; each one is read through the
    // client and its result is merged into the device facets.
    String s = getDeviceFacets().gets("boolUri", null);
    if (s != null)
    {
      Uri uri = new Uri(s);
      BFacets bool = ((BObixClient)getDevice()).makeBoolRange(uri);
      BFacets newFacets = BFacets.make(getDeviceFacets(), bool);
      setDeviceFacets(newFacets);
    }

    // if we have enumUri, learn its range and add that to
    // our device facets
    s = getDeviceFacets().gets("enumUri", null);
    if (s != null)
    {
      Uri uri = new Uri(s);
      BFacets newFacets = BFacets.make(getDeviceFacets(), "range",
              ((BObixClient)getDevice()).makeEnumRange(uri));
      setDeviceFacets(newFacets);
    }

    // if we have unitsUri, learn the units from it,
    // and add that to our device facets
    s = getDeviceFacets().gets("unitsUri", null);
    if (s != null)
    {
      Uri uri = new Uri(s);
      BFacets newFacets = BFacets.make(getDeviceFacets(), "units",
              ((BObixClient)getDevice()).makeUnits(uri));
      setDeviceFacets(newFacets);
    }

    // if we had uninitialized flag, then we were waiting
    // for secondary facets to load, now that they have been
    // learned, we can remove the uninitialized flag
    if (getDeviceFacets().getb("uninitialized", false))
    {
      // first stop uninitalized facet from confusing the proxy point
      BFacets f = BFacets.makeRemove(getDeviceFacets(), "uninitialized");
      // The flag is cleared on the device facets first; the marker facets are stripped only from
      // the local copy, so the device facets keep element and writeOp, which convert and
      // batchWrite still read.
      setDeviceFacets(f);

      // now remove tridium's special facets
      f = BFacets.makeRemove(f, "element");
      f = BFacets.makeRemove(f, "boolUri");
      f = BFacets.makeRemove(f, "enumUri");
      f = BFacets.makeRemove(f, "unitsUri");

      // now merge the f into the control point's facets
      BFacets pointFacets = (BFacets)getParent().get("facets");
      pointFacets = BFacets.make(pointFacets, f);
      // writeOp is not stripped, so it is merged into the point facets along with the learned
      // range, units and other facets.
      getParent().set("facets", pointFacets);
    }

    // if read-subscribed but not yet subscribed, subscribe now
    if (isReadSubscribed() && getSubscription().isUnsubscribed())
    {
      // The point asked for a subscription, for example while facets were still uninitialized, and
      // is still unsubscribed, so it is subscribed here.
      getObixPointDeviceExt().subscribe(this, BObixPointDeviceExt.forceCx);
    }
  }

  /** Hook called at the end of atSteadyState */
  protected void proxyAtSteadyState() throws Exception {}

  /** Hook called at the end of started */
  protected void proxyStarted() throws Exception {}

  /**
   * readOk
   *
   * @param obj Response object
   */
  protected void readOk(Obj obj)

  {
    try
    {
      if (fatalFault) { readFail(fatalFaultCause); return; }
      if (obj.isErr())
      {
        readFail(getErrorString((Err)obj));
        return;
      }

      // learn additional facets about this point from
      // the response object - the most important is the
      // exact obix contract which enables all the tridium
      // specific features like enumRange, boolRange, units
      BFacets base = getDeviceFacets();
      BFacets newFacets = makeFacets(base, obj, getObixClient());
      // The facets are replaced only when they changed, which avoids a property change on every
      // read.
      if (!base.equals(newFacets)) setDeviceFacets(newFacets);

      // if we have a force flag, then generate stubs
      // for the child actions (only once)
      if (force || getDeviceFacets().getb("uninitialized", false))
      {
        Obj forceObj = getObixPointDeviceExt().getForceObj(obj);
        force = false;
        force(forceObj);
      }

      // convert incoming object into tridium status value,
      // and mark point ok
      BStatusValue v = convert(obj);

      readOk(v);

      // A value the server marks as not ok gets a fault cause, and an ok value clears it.
      if (!v.getStatus().isOk())
        setFaultCause("Status reported by server.");
      else setFaultCause("");
    }
    catch (Exception x)
    {
      if (isRunning())
      {
        getLogger().log(Level.SEVERE, "Receiving - " + obj.getHref(), x);
        readFail(x.toString());
      }
    }
  }

  protected void subscribeFail(String cause)
  {
    // The subscription is dropped and the read fails, with no fallback to polling.
    getLogger().fine(toPathString() + ": subscribe failure (" + cause + ")");
    setSubscription(BObixSubscription.unsubscribed);
    readFail(cause);

  }

  protected void subscribeFailTryPolling(String cause)
  {
    getLogger().fine(toPathString() + ": subscribe failure (" + cause + ")");
    setSubscription(BObixSubscription.unsubscribed);

    // With a usable href, the point falls back to the client's poll scheduler; it fails only when
    // the href is empty.
    if(!getHref().equals(""))
    {
      getObixClient().getPollScheduler().subscribe(this);
    }
    else
    {
      readFail(cause);
    }
  }

  protected void subscribeOk()
  {
    // Records which href was subscribed so that changed() and readUnsubscribed release the same
    // entry, and takes the point off the poll scheduler because the subscription now supplies its
    // values.
    subscribedHref = getHref();
    this.setSubscription(BObixSubscription.subscribed);
    getObixClient().getPollScheduler().unsubscribe(this);
  }
//endregion Protected methods

//region Controlpoint helper methods
  /**
   * makeFacets
   *
   * @param base   Base facets to use when building
   * @param obj Object to use when building
   * @param c      Obix client to use when building
   */
  static BFacets makeFacets(BFacets base, Obj obj, BObixClient c)
    throws Exception
  {
    // The client builds the base facets; this adds the element name and, for an obix:WritablePoint
    // with a writePoint child, the op href relative to the client, both merged into the client's
    // facets.
    BFacets newFacets = c.makeFacets(base, obj);

    Hashtable<String, BIDataValue> t = new Hashtable<>();
    t.put("element", BString.make(obj.getElement()));

    if (obj.getIs() != null && obj.getIs().contains(writablePoint))
    {
      Obj op = obj.get("writePoint");
      if (op != null)
      {
        t.put("writeOp", BString.make(c.getRelativeUri(op.getNormalizedHref()).get()));
      }
    }

    return BFacets.make(newFacets, BFacets.make(t));
  }

  static Uri writablePoint = new Uri("obix:WritablePoint");

//endregion Controlpoint helper methods

//region Management methods
  /**
   * Checks points on non-Tridium servers against the
   * driver license's foreign point limit.
   */
  private void checkObixLicense()

  {
    // When isTridiumServer() returns null, the method exits without setting licenseChecked, so the
    // next read, write or enable tries again; when it returns false, the foreign point limit is
    // checked.
    if (this.licenseChecked) return;

    BObixClient client = getObixClient();

    Boolean isTridium = client.isTridiumServer();
    if (isTridium == null) return;

    if (isTridium.booleanValue() == false)
    {
      // check foreign point against license point count
      String licenseFault = getObixNetwork().checkObixLimit("foreignPoint.limit");
      if (licenseFault != null) configFatal(licenseFault);
    }

    this.licenseChecked = true;
  }

//endregion Management methods

//region Helper methods
  private BStatusValue convert(Obj obj) { return getObixClient().makeStatusValue(obj, getDeviceFacets()); }

  // The client makes the oBIX object; the element facet then re-encodes numbers as obix:int or
  // obix:reltime and strings as obix:uri, keeping the null flag in each case.
  private Obj convert(BStatusValue val)
  {
    Object o = getObixClient().makeObj(val, getDeviceFacets());
    String e = getElement();

    // rehandle numeric values -> obix:int / obix:reltime
    if (e.equals("int") && val instanceof BStatusNumeric)
    {
      BDouble v = (BDouble)val.getValueValue();
      Int oInt = new Int();
      // The cast truncates toward zero, so 21.7 is sent as 21 and -3.9 as -3.
      oInt.set((int)v.getDouble());
      oInt.setNull(((Obj)o).isNull());
      o = oInt;
    }
    else if (e.equals("reltime") && val instanceof BStatusNumeric)
    {
      Reltime oRel = new Reltime();
      BNumber num =(BNumber)( val.getValueValue());
      // The numeric value is taken as milliseconds, so 1500 becomes a reltime of 1500 ms.
      BRelTime v = BRelTime.make(num.getLong());
      oRel.set(v.getMillis());
      oRel.setNull(((Obj)o).isNull());
      o = oRel;
    }

    // hack to rehandle BString -> obix:uri
    else if (e.equals("uri") && val instanceof BStatusString)
    {
      BStatusString ss = (BStatusString)val;
      Obj tmp = new Uri(ss.getValue());
      tmp.setNull(((Obj)o).isNull());
      o = tmp;
    }

    // we need to set the href in the obix object so that
    // response callbacks can come to us from the same resource
    ((Obj)o).setHref(new Uri(getHref()));

    return (Obj)o;
  }

  // With no element facet the default is obj, which matches no re-encoding branch in convert.
  private String getElement() { return getDeviceFacets().gets("element", "obj"); }

  private String getErrorString(Err err)
  {
    String ret = err.getDisplay();
    if (ret != null && ret.length() > 0) return ret;
    // When the error carries no display text, its encoded form is used instead.
    return ObixEncoder.toString(err);
  }

  // Maps the seven primitive oBIX contracts to types; any other URI, or one without the obix:
  // prefix, gives null.
  private Type getSimpleType(Uri uri)
  {
    if (uri == null) return null;
    String s = uri.get();
    if (!s.startsWith("obix:")) return null;
    if (s.equals("obix:abstime")) return BAbsTime.TYPE;
    if (s.equals("obix:bool"))    return BBoolean.TYPE;
    if (s.equals("obix:enum"))    return BIEnum.TYPE;
    if (s.equals("obix:int"))     return BInteger.TYPE;
    if (s.equals("obix:real"))    return BDouble.TYPE;
    if (s.equals("obix:reltime")) return BRelTime.TYPE;
    if (s.equals("obix:str"))     return BString.TYPE;
    return null;
  }

  private String getWriteOp() { return getDeviceFacets().gets("writeOp", null); }

  // An absent contract, a null primary, obix:Nil or a single obix:obj counts as simple, meaning no
  // argument or no result.
  private boolean isSimple(Contract c)
  {
    if (c == null) return true;
    Uri uri = c.primary();
    if (uri == null)  return true;
    if (uri.get().equals("obix:Nil")) return true;
    if (uri.get().equals("obix:obj") && c.size() == 1) return true;
    return getSimpleType(uri) != null;
  }

  private static BFacets makeDeviceFacets()
  {
    return BFacets.make(BFacets.NULL, "uninitialized", BBoolean.TRUE);
  }
//endregion Helper methods

//region Fields
  private static final String R2CMD_MANUAL_SET = "manualSet";
  private static final String R2CMD_MANUAL_ACTIVE = "manualActive";
  private static final String R2CMD_MANUAL_INACTIVE = "manualInactive";
  private static final String R2CMD_MANUAL_AUTO = "manualAuto";
  private static final String R2CMD_OVERRIDE = "override";
  private static final String R2CMD_CANCEL = "cancel";
  private static final String R2CMD_SET_OVERRIDE_VALUE = "setOverrideValue";

  private BObixPointDeviceExt deviceExt         = null;
  private BObixPointFolder    folder            = null;
  private boolean             force             = false;
  private boolean             readSubscribed    = false;
  // Set only by subscribeOk; it stays null until the first successful subscribe.
  private String              subscribedHref    = null;
  private boolean             licenseChecked    = false;
  private boolean             fatalFault        = false;
  private String              fatalFaultCause   = null;

  // Last context seen by changed, readSubscribed, readUnsubscribed, setStale or write.
  private Context             context           = null;

//endregion Fields

}
