/*
 * Exchanges alarm messages with a remote station over a fox channel and ties them to that
 * station's alarm device extension. Inbound requests go through process, which dispatches on the
 * command ("new", "ack" or "update") to a private handler. Each handler checks the session user's
 * permission on the alarm service and decodes the "alarm" tuples. New alarms are routed to local
 * alarm classes, while acks and updates go through the alarmAck and alarmUpdate actions to
 * doAlarmAck and doAlarmUpdate. The public overloads do the reverse: they encode records into a
 * request, send it, and record the last send time or failure on the extension that getDeviceExt
 * resolves from the connection on each call.
 */
package com.tridium.nd.alarm;

import com.tridium.alarm.AlarmClassRouteAlarmInvocation;
import com.tridium.alarm.BTextOp;
import com.tridium.alarm.fox.FoxAlarmCodec;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.IncompatibleVersionException;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraStation;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;

/*
 * The Channel class associated with BNiagaraAlarmDeviceExt. The codes here
 * handle all the messages new, ack, update.
 */
public class BAlarmChannel
  extends BFoxChannel
{
////////////////////////////////////////////////////////////////
//Custom Actions
////////////////////////////////////////////////////////////////

  public static final Action alarmAck = newAction(4,
                                                  new
                                                    BAlarmRecord(),
                                                  null);

  /**
   * Invokes the ack action; post intercepts this action, so the work reaches doAlarmAck through
   * the alarm service's queue and not on this call.
   */
  public void alarmAck(BAlarmRecord alarm) { invoke(alarmAck, alarm, null); }

  public static final Action alarmUpdate = newAction(4,
                                                  new
                                                    BAlarmRecord(),
                                                  null);

  /**
   * Invokes the update action, whose handler is doAlarmUpdate; post passes this action straight to
   * the superclass.
   */
  public void alarmUpdate(BAlarmRecord alarm) { invoke(alarmUpdate, alarm, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAlarmChannel.class);

  BUser lastUser;

  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  public BAlarmChannel()
  {
    // Names the channel "alarm"; makeRequest builds requests on it, and process answers the
    // commands that arrive on it.
    super("alarm");
  }

  /////////////////////////////////////////////////////////////////
  // Session
  /////////////////////////////////////////////////////////////////

  public void checkProcess(FoxRequest req)
    throws Throwable
  {
  }

  public void checkSendRequest(FoxRequest req)
    throws Exception
  {
    // Only "new" is refused on a legacy session; ack and update requests still go on to the
    // superclass check.
    if (getConnection().session().isLegacyConnection() && req.command == "new")
      throw new IncompatibleVersionException("Niagara4 station cannot send alarms to a NiagaraAX station");

    super.checkSendRequest(req);
  }

  /**
   * Returns the handler's response for a known command; any other command falls through the try
   * and ends in InvalidCommandException.
   */
  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    String command = request.command;
    if (logger.isLoggable(Level.FINE))
      logger.fine("AlarmChannel.command = " + command);

    try
    {
      // getDeviceExt returns null when the connection target can't be resolved; this check rejects
      // such requests before any handler runs.
      if (getDeviceExt() == null)
        throw new IllegalStateException("Connection target station could not be resolved");
      if (command == "new") return newAlarms(request);
      else if (command == "ack") return ackAlarms(request);
      else if (command == "update") return updateAlarms(request);
    }
    catch (Exception ex)
    {
      // Printing before rethrowing keeps a local trace while the fox session still receives the
      // failure.
      ex.printStackTrace();
      throw ex;
    }

    throw new InvalidCommandException(command);
  }

  /**
   * Ack invocations are wrapped in an AlarmClassRouteAlarmInvocation and enqueued on a queue that
   * the alarm service supplies, so their processing is serialized with that service's other queued
   * invocations. In that case the method returns null, so callers get no future for an ack.
   */
  public IFuture post(Action action, BValue argument, Context cx)
  {
    if (action == alarmAck)
    {
      // acks are queued on the alarm service instead of being invoked directly
      Queue q = (Queue)Sys.getService(BAlarmService.TYPE).fw(601);
      // The argument must be a BAlarmRecord, or the cast throws before anything is queued.
      q.enqueue(AlarmClassRouteAlarmInvocation.make(this,action,(BAlarmRecord)argument,cx));
    }
    else return super.post(action,argument,cx);
    return null;
  }


  /////////////////////////////////////////////////////////////////
  // new Alarm message
  /////////////////////////////////////////////////////////////////

  private FoxResponse newAlarms(FoxRequest request)
    throws Exception
  {
    if (logger.isLoggable(Level.FINE)) logger.fine("received: new");

    // Handles an inbound "new" request and stamps the receive time before the permission check, so
    // even rejected requests update it.
    BUser user = (BUser)getSessionContext().getUser();
    FoxResponse resp = new FoxResponse(request);
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BNiagaraAlarmDeviceExt devicelet = getDeviceExt();
    devicelet.setLastReceivedTime(BAbsTime.make());

    // check permissions
    if (logger.isLoggable(Level.FINE)) logger.fine("checking required permissions");
    try
    {
      // Injecting alarms needs adminWrite on the alarm service; a failed check is rethrown and
      // aborts the whole batch before any alarm is decoded.
      user.check(as, BPermissions.adminWrite);
      if (logger.isLoggable(Level.FINE)) logger.fine("AlarmChannel: " + user + " has valid permissions");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }

    // decode alarms
    FoxTuple[] msgs = request.list("alarm");
    if (logger.isLoggable(Level.FINE)) logger.fine("received " + msgs.length + " alarms");

    // route each alarm to its local alarm class
    Array<AlarmClassRouteAlarmInvocation> futuresArray = new Array<>(AlarmClassRouteAlarmInvocation.class);
    for (int i = 0; i < msgs.length; ++i) {
     BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm((FoxMessage)msgs[i]);

     // Runs before the class lookup below, so routing uses the overridden class name.
     modifyAlarmClass(alarm, devicelet);
      // add alarm source ord hop
      BOrdList src = alarm.getSource();
      // Appends this device extension's slot path to the source list, so the record shows the hop
      // through this station; a source [a] becomes [a, ext slot path].
      BOrdList newSrc = BOrdList.add(src, BOrd.make(devicelet.getSlotPath()));
      alarm.setSource(newSrc);

      // route alarm onto our local AlarmService
      if (logger.isLoggable(Level.FINE))
        trace("BAlarmChannel: new -> routeAlarm " +
          alarm.getTimestamp() + " " + alarm.getSource().encodeToString());
      // An existing sourceName is reshaped by the extension's text op. When the name is absent,
      // only a replace op acts, applied to an empty string, so replace can supply a name that
      // other ops would leave out.
      BString sourceName = (BString)alarm.getAlarmData().get("sourceName");
      if (sourceName != null)
      {
        String newName = getDeviceExt().getSourceName().customize(sourceName.toString());
        alarm.setAlarmData(BFacets.make(alarm.getAlarmData(), "sourceName", BString.make(newName)));
      }
      else if (getDeviceExt().getSourceName().getOp() == BTextOp.replace)
      {
        String newName = getDeviceExt().getSourceName().customize("");
        alarm.setAlarmData(BFacets.make(alarm.getAlarmData(), "sourceName", BString.make(newName)));
      }
      BObject hyperlink = alarm.getAlarmData().get("hyperlinkOrd");
      if (hyperlink != null)
      {
        // The extension's parent must be a BNiagaraStation, or the cast throws.
        BNiagaraStation station = (BNiagaraStation)getDeviceExt().getParent();
        String prependString = AlarmWorker.makeStationSessionOrdSegment(station);

        BString hyperlinkString = (BString)hyperlink;
        // Prepends the station session segment only once, so a hyperlink that already carries it,
        // as an echoed alarm would, isn't prefixed twice.
        if (!hyperlink.toString().startsWith(prependString))
          hyperlinkString = BString.make(prependString + hyperlink.toString());
        alarm.setAlarmData(BFacets.make(alarm.getAlarmData(), "hyperlinkOrd", hyperlinkString));
      }

      BAlarmClass alarmClassObj = as.lookupAlarmClass(alarm.getAlarmClass());
      AlarmClassRouteAlarmInvocation future;
      // Posting routeAlarm returns an invocation future that is collected so the loop below can
      // wait on the database writes.
      future = (AlarmClassRouteAlarmInvocation)alarmClassObj.post(BAlarmClass.routeAlarm,alarm,null);
      futuresArray.add(future);
    }
    AlarmClassRouteAlarmInvocation[] futures = futuresArray.trim();

    // wait until all db writes are complete.
    boolean dbWritesFinished = false;
    // Polls every 10 ms until every future reports finished; the response isn't returned until
    // then. With no alarms the loop still runs once and sleeps 10 ms.
    while(!dbWritesFinished)
    {
      dbWritesFinished=true;
      for(int i=0; i<futures.length; i++)
      {
        if (!futures[i].isFinished())
          dbWritesFinished = false;
      }
      Thread.sleep(10);
    }

    // check if there were any exceptions
    boolean dbWriteFailed = false;
    Exception dbWriteException = null;
    // Every future is checked, but if several failed only the last exception found is reported.
    for(int i=0; i<futures.length; i++)
    {
      Exception futureException = futures[i].getException();
      if (futureException != null)
      {
        dbWriteException = futureException;
        dbWriteFailed = true;
      }
    }

    // tell sender about dbWrite future
    // only communicate this when the caller has enabled it
    if (request.getBoolean("dbWriteSuccessEnabled", false))
    {
      // Only senders that set dbWriteSuccessEnabled get the result, which the outbound newAlarms
      // always sets. Other senders get an empty response, and their alarms are still written.
      resp.add("dbWriteSuccess", !dbWriteFailed);
      if (dbWriteFailed)
        resp.add("failureCause", dbWriteException.getMessage());
    }

    return resp;
  }

  /**
   * Modify the alarm class if alarm class override is in use
   */
  private static void modifyAlarmClass(BAlarmRecord alarm, BNiagaraAlarmDeviceExt devicelet)
  {
    // The override is a template in which %alarmClass% stands for the incoming class. For example,
    // an override of "Remote_%alarmClass%" with an incoming class of "Fire" gives "Remote_Fire".
    // Both names are unescaped before the replacement and the result is escaped again, so escaped
    // characters don't stop the token from matching. A null or empty override leaves the class
    // unchanged.
    String alarmClass = devicelet.getAlarmClass();
    if (alarmClass != null && !alarmClass.equals(""))
    {
      alarm.setAlarmClass(SlotPath.escape(TextUtil.replace(SlotPath.unescape(alarmClass),
        "%alarmClass%", SlotPath.unescape(alarm.getAlarmClass()))));
    }
  }

  public void newAlarms(BAlarmRecord[] alarms)
    throws Exception
  {
    // Sends a "new" batch and blocks in sendSync for the reply, so a database failure on the
    // remote side surfaces here as an exception.
    FoxRequest msg = makeRequest("new");
    msg.add("dbWriteSuccessEnabled", true);
    // Tracks the latest lastUpdate in the batch; for an empty array it stays BAbsTime.NULL, and
    // that value is what gets stored as the last send time.
    BAbsTime lastTime = BAbsTime.NULL;
    if (logger.isLoggable(Level.FINE)) logger.fine("sending " + alarms.length + " alarms");
    for (int i = 0; i < alarms.length; ++i)
    {
      msg.add("alarm", FoxAlarmCodec.encodeAlarm(alarms[i]));
      if (alarms[i].getLastUpdate().isAfter(lastTime))
        lastTime = alarms[i].getLastUpdate();
    }

    try
    {
      FoxResponse resp = sendSync(msg);
      // dbWriteSuccess defaults to true, so a reply without the flag counts as success.
      if (!resp.getBoolean("dbWriteSuccess", true))
        throw new Exception(resp.getString("failureCause", "Remote Alarm Database Failure"));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Failure time and cause are recorded on the extension before the exception is rethrown to
      // the caller.
      getDeviceExt().setLastSendFailureTime(BAbsTime.make());
      getDeviceExt().setLastSendFailureCause(ex.toString());
      throw ex;
    }
    // Reached only when the send succeeded, so the last send time moves forward only on success.
    getDeviceExt().setLastSendTime(lastTime);
  }

  /////////////////////////////////////////////////////////////////
  // ack message
  /////////////////////////////////////////////////////////////////

  public void ackAlarms(BAlarmRecord[] alarms)
    throws Exception
  {
    // Sends an ack batch with sendAsync, so nothing here waits for or sees the remote station's
    // processing; only a local send failure is recorded.
    FoxRequest msg = makeRequest("ack");
    if (logger.isLoggable(Level.FINE)) logger.fine("sending " + alarms.length + " alarm acks");
    BAbsTime lastTime = BAbsTime.NULL;
    for (int i = 0; i < alarms.length; ++i)
    {
      msg.add("alarm", FoxAlarmCodec.encodeAlarm(alarms[i]));
      if (alarms[i].getLastUpdate().isAfter(lastTime))
        lastTime = alarms[i].getLastUpdate();
    }

    if (logger.isLoggable(Level.FINE)) logger.fine("sending: ack");
    try
    {
      sendAsync(msg);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      getDeviceExt().setLastSendFailureTime(BAbsTime.make());
      getDeviceExt().setLastSendFailureCause(ex.toString());
      throw ex;
    }
    getDeviceExt().setLastSendTime(lastTime);
  }

  private FoxResponse ackAlarms(FoxRequest request)
    throws Exception
  {
    if (logger.isLoggable(Level.FINE)) logger.fine("received: ack");

    // Handles an inbound ack request, which needs adminWrite like "new". The response is returned
    // once every ack is queued, possibly before any of them is applied.
    BUser user = (BUser)getSessionContext().getUser();
    FoxResponse resp = new FoxResponse(request);
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BNiagaraAlarmDeviceExt devicelet = getDeviceExt();
    devicelet.setLastReceivedTime(BAbsTime.make());

    // check permissions
    if (logger.isLoggable(Level.FINE)) logger.fine("checking required permissions");
    try
    {
      user.check(as, BPermissions.adminWrite);
      if (logger.isLoggable(Level.FINE)) logger.fine("AlarmChannel: " + user + " has valid permissions");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }

    // decode alarms
    FoxTuple[] msgs = request.list("alarm");
    if (logger.isLoggable(Level.FINE)) logger.fine("received " + msgs.length + " alarm acks");

    // invoke the alarmAck action for each
    for (int i = 0; i < msgs.length; ++i)
    {
      BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm((FoxMessage)msgs[i]);

      if (logger.isLoggable(Level.FINE))
        trace("BAlarmChannel: ack -> routeAlarm: " +
          alarm.getTimestamp() + " ");

      // Goes through post, which enqueues the ack on the alarm service's queue.
      alarmAck(alarm);
    }

    return resp;
  }

  /**
   * Applies one queued ack against the local alarm database, looked up by UUID. An unknown record
   * is appended. A stored record that isn't acked is updated, keeping the stored sourceName so the
   * name customized on receipt survives. A record that is already acked is routed back through the
   * device extension and the method returns without calling ackAlarm.
   */
  public void doAlarmAck(BAlarmRecord alarm)
    throws Exception
  {
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmRecord dbRec = null;
    try (AlarmDbConnection conn = as.getAlarmDb().getDbConnection(null))
    {
      // remote alarm source is always the source in the database since it is
      // receiving the ack message.  Lookup the alarm in database, if not there,
      // add the record otherwise update the record and notify the remote source
      // of the db history
      dbRec = conn.getRecord(alarm.getUuid());
      if (dbRec == null)
      {
        if (logger.isLoggable(Level.FINE)) logger.fine("add new alarm");
        alarm.setLastUpdate(BAbsTime.now());
        conn.append(alarm);
      } else
      {
        // make sure we don't ack an already acked alarm.
        // This would happen in case of alarm echoing (alarm that was received from remote and
        // sent back from source for whatever reason)
        if (dbRec.getAckState() != BAckState.acked)
        {
          if (logger.isLoggable(Level.FINE)) logger.fine("update alarm ackState = " + alarm.getAckState());
          alarm.setLastUpdate(BAbsTime.now());
          BObject sourceName = dbRec.getAlarmData().get("sourceName");
          if (sourceName != null) // Transfer sourceName if exists in the database
          {
            // The stored facet value is cast to BIDataValue so it can be placed into the new
            // facets.
            alarm.setAlarmData(BFacets.make(alarm.getAlarmData(), "sourceName", (BIDataValue) sourceName));
          }
          conn.update(alarm);
        } else
        {
          if (logger.isLoggable(Level.FINE)) logger.fine("already have ack for " + alarm.getUuid() + " notifying sender...");
          getDeviceExt().doRouteAlarm(dbRec); // notify sender that we already have the ack
          return;
        }
      }
    }
    // Takes the stored alarm class, which may differ from the sender's class after the override in
    // modifyAlarmClass, so ackAlarm works against the local class.
    if (dbRec != null)
    {
      // make sure AlarmClass is correct
      alarm.setAlarmClass(dbRec.getAlarmClass());
    }
    as.ackAlarm(alarm);
  }

  /////////////////////////////////////////////////////////////////
  // Alarm Update Message
  /////////////////////////////////////////////////////////////////

  public void updateAlarms(BAlarmRecord[] alarms) throws Exception
  {
    // Sends an update batch with sendAsync. An InvalidCommandException is swallowed, and the last
    // send time is still set in that case, so a station without update support doesn't count as a
    // failure.
    FoxRequest msg = makeRequest("update");
    if (logger.isLoggable(Level.FINE)) logger.fine("sending " + alarms.length + " alarm updates");
    BAbsTime lastTime = BAbsTime.NULL;
    for (int i = 0; i < alarms.length; ++i)
    {
      msg.add("alarm", FoxAlarmCodec.encodeAlarm(alarms[i]));
      if (alarms[i].getLastUpdate().isAfter(lastTime))
        lastTime = alarms[i].getLastUpdate();
    }

    if (logger.isLoggable(Level.FINE)) logger.fine("sending: update");
    try
    {
      sendAsync(msg);
    }
    catch (InvalidCommandException ice)
    {
      // remote station does not support the update command
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      getDeviceExt().setLastSendFailureTime(BAbsTime.make());
      getDeviceExt().setLastSendFailureCause(ex.toString());
      throw ex;
    }
    getDeviceExt().setLastSendTime(lastTime);
  }

  private FoxResponse updateAlarms(FoxRequest request) throws Exception
  {
    if (logger.isLoggable(Level.FINE)) logger.fine("received: update");

    // Handles an inbound update request, which needs only operatorWrite, a lower level than ack or
    // new. Each update then runs through the alarmUpdate action.
    BUser user = (BUser)getSessionContext().getUser();
    FoxResponse resp = new FoxResponse(request);
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BNiagaraAlarmDeviceExt devicelet = getDeviceExt();
    devicelet.setLastReceivedTime(BAbsTime.make());

    // check permissions
    if (logger.isLoggable(Level.FINE)) logger.fine("checking required permissions");
    try
    {
      user.check(as, BPermissions.operatorWrite);
      if (logger.isLoggable(Level.FINE)) logger.fine("AlarmChannel: " + user + " has valid permissions");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }

    // decode alarms
    FoxTuple[] msgs = request.list("alarm");
    if (logger.isLoggable(Level.FINE)) logger.fine("received " + msgs.length + " alarm updates");

    // invoke the alarmUpdate action for each
    for (int i = 0; i < msgs.length; ++i)
    {
      BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm((FoxMessage)msgs[i]);
      if (logger.isLoggable(Level.FINE))
        trace("BAlarmChannel: update -> routeToSource: " + alarm.getTimestamp() + " ");

      alarmUpdate(alarm);
    }
    return resp;
  }

  /**
   * Merges one update into the local database by UUID. An unknown record is appended as received
   * and becomes the record that is routed. For a known record, only a changed, non-null notes
   * facet is copied onto the stored record; all other fields from the sender are ignored. If the
   * incoming notes are missing or equal to the stored ones, isUseful becomes false and nothing is
   * written or routed.
   */
  public void doAlarmUpdate(BAlarmRecord alarm) throws Exception
  {
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmRecord dbRec = null;
    boolean isUseful = true; // When updating an existing record, true if the notes have changed

    try (AlarmDbConnection conn = as.getAlarmDb().getDbConnection(null))
    {
      // remote alarm source is always the source in the database since it is
      // receiving the update message.  Lookup the alarm in database, if not there,
      // add the record otherwise update the record
      dbRec = conn.getRecord(alarm.getUuid());
      if (dbRec == null)
      {
        if (logger.isLoggable(Level.FINE)) logger.fine("add updated alarm");
        alarm.setLastUpdate(BAbsTime.now());
        conn.append(alarm);
        dbRec = alarm;
      } else
      {
        if (logger.isLoggable(Level.FINE)) logger.fine("update updated alarm");

        //Only update the record if the note has been updated.
        if (alarm.getAlarmData().get("notes") != null &&
          !alarm.getAlarmData().get("notes").equals(dbRec.getAlarmData().get("notes")))
        {
          dbRec.setAlarmData(BFacets.make(dbRec.getAlarmData(), "notes",
                                            (BIDataValue)alarm.getAlarmData().get("notes")));
          dbRec.setLastUpdate(BAbsTime.now());
          conn.update(dbRec);
        } else
        {
          isUseful = false;
        }
      }
    }

    if (isUseful) // Only forward if the update is useful
    {
      // Routes toward the alarm source first, then to the alarm service's general routing, both
      // with the database copy and not the incoming record.
      as.doRouteToSource(dbRec); //route the alarm up the ord hierarchy so the alarm source gets it
      as.doRouteAlarm(dbRec); //route the alarm to the parent Alarm Service
    }
  }

  /////////////////////////////////////////////////////////////////
  // Utility
  /////////////////////////////////////////////////////////////////
  /**
   * @return the Devicelet that handles the alarms coming in over this Channel
   */
  public final BNiagaraAlarmDeviceExt getDeviceExt()
  {
    // Resolves the station from the connection on every call instead of caching it. Any failure,
    // including a missing target, is printed and returns null, which callers must handle.
    try
    {
      return ((BNiagaraStation)getConnection().getConnectionTarget(BNiagaraStation.class)
              .orElseThrow(NullPointerException::new)).getAlarms();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * One shared logger; every debug message in this class is gated on FINE.
   */
  public static final Logger logger = Logger.getLogger("niagara.alarms");
}
