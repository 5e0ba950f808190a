package com.tridium.event;

import com.tridium.fox.message.FoxBlob;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraStation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Level;

import javax.baja.event.BEvent;
import javax.baja.event.BEventService;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

/**
 * BEventChannel sends events to and receives events from a remote station.
 */
public class BEventChannel
  extends BFoxChannel
{
  /**
   * Default constructor
   */
  public BEventChannel()
  {
    super(CHANNEL_NAME);
  }

  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEventChannel.class);

  ////////////////////////////////////////////////////////////////
  // FoxChannelHandler
  ////////////////////////////////////////////////////////////////

  /**
   * Process a request.
   */
  @Override
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    String command = req.command;
    
    if (BEventService.log.isLoggable(Level.FINE))
      BEventService.log.fine("Request received '" + command + "'");

    if (command.equals("event"))
    {
      return event(req);
    }
    else
    {
      throw new InvalidCommandException(command);
    }
  }
  
  /**
   * Circuit opening.
   */
  @Override
  public void circuitOpened(FoxCircuit c)
    throws Throwable
  {
    String command = c.command;

    if (BEventService.log.isLoggable(Level.FINE))
      BEventService.log.fine("Circuit open '" + command + "'");

    if (command.equals("eventStream"))
    {
      event(c);
    }
    else
    {
      throw new InvalidCommandException(command);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Operations
  ////////////////////////////////////////////////////////////////

  /**
   * Send a event across the wire.
   */
  public synchronized void sendEvent(BEvent event)
  {
    sendEvent(event, true);
  }

  /**
   * Send a event across the wire.  If <code>queueOnFailure</code> is
   * <code>true</code> then add event to queue for send at a later time.
   */
  public synchronized void sendEvent(BEvent event, boolean queueOnFailure)
  {
    BEventService.log.fine("Sending event.");

    try
    {
      BNiagaraStation station =
        (BNiagaraStation)getConnection().getConnectionTarget(BNiagaraStation.class)
        .orElseThrow(NullPointerException::new);

      // Each send engages the station under the "eventChannel" key with a 5000 ms limit; the
      // finally block releases that same key, so both strings must change together.
      station.engageNoRetry("eventChannel", 5000);
      sendAsync(makeRequest(event));
      // The send is asynchronous, so this time records a successful hand-off to the connection,
      // not a confirmed delivery at the remote station.
      getDeviceExt().setLastSendTime(BAbsTime.now());
    }
    catch (Exception e)
    {
      if (BEventService.log.isLoggable(Level.FINE))
        BEventService.log.log(Level.SEVERE, "Unable to send event.", e);

      // Queued events stay in memory until flush() runs, which clientOpened() triggers on the next
      // client connection.
      if (queueOnFailure)
        queue.enqueue(event);

      getDeviceExt().setLastSendFailureTime(BAbsTime.make());
      getDeviceExt().setLastSendFailureCause(e.toString());
    }
    finally
    {
      // The station is looked up again here because the lookup inside try may be the step that
      // failed; if no station is found, this throws out of the finally block.
      BNiagaraStation station =
        (BNiagaraStation)getConnection().getConnectionTarget(BNiagaraStation.class)
        .orElseThrow(NullPointerException::new);
      station.disengage("eventChannel");
    }
  }

  /**
   * Send one or more event across the wire.
   */
  public synchronized void sendEvents(BEvent[] events)
    throws Exception
  {
    sendEvents(events, true);
  }

  /**
   * Send one or more event across the wire.  If <code>queueOnFailure</code>
   * is <code>true</code> then add events to queue for send at a later time.
   */
  public synchronized void sendEvents(BEvent[] events, boolean queueOnFailure)
    throws Exception
  {
    BEventService.log.fine("Sending events.");

    try
    {
      BNiagaraStation station =
        (BNiagaraStation)getConnection().getConnectionTarget(BNiagaraStation.class)
        .orElseThrow(NullPointerException::new);

      station.engageNoRetry("eventChannel", 5000);
      sendAsync(makeRequest(events));
      getDeviceExt().setLastSendTime(BAbsTime.now());
    }
    catch (Exception e)
    {
      if (BEventService.log.isLoggable(Level.FINE))
        BEventService.log.log(Level.SEVERE, "Unable to send events.", e);

      // queue events one by one, flush() dequeues single events
      if (queueOnFailure)
        for (BEvent event : events)
          queue.enqueue(event);

      getDeviceExt().setLastSendFailureTime(BAbsTime.make());
      getDeviceExt().setLastSendFailureCause(e.toString());
    }
    finally
    {
      BNiagaraStation station =
        (BNiagaraStation)getConnection().getConnectionTarget(BNiagaraStation.class)
        .orElseThrow(NullPointerException::new);
      station.disengage("eventChannel");
    }
  }

  /**
   * Handle a "event" request.
   */
  private FoxResponse event(FoxRequest req)
  {
    FoxTuple[] tuples = req.list("event");

    if (BEventService.log.isLoggable(Level.FINE))
      BEventService.log.fine("Received " + tuples.length + " event(s).");

    processEvents(tuples);

    return new FoxResponse(req);
  }

  /**
   * Flush all queued events to remote station via
   * an "eventStream" circuit.
   */
  public synchronized void flush()
  {
    // check if any events to flush
    if (queue.isEmpty()) return;

    if (BEventService.log.isLoggable(Level.FINE))
      BEventService.log.fine("Flushing " + queue.size() + " queued events.");

    // This starts as null so the finally block can tell whether the circuit was ever opened before
    // it closes it.
    FoxCircuit c = null;

    try
    {
      // open circuit "eventStream"
      c = openCircuit("eventStream");

      // engage client station
      BNiagaraStation clientStation =
        (BNiagaraStation)getConnection().getConnectionTarget(BNiagaraStation.class)
        .orElseThrow(NullPointerException::new);

      // The stream uses its own engage key, "eventChannelStream", which is separate from the key
      // the single sends use; disengage in finally must pass the same string.
      clientStation.engageNoRetry("eventChannelStream", 5000);

      try
      {
        while (!queue.isEmpty())
        {
          BEventService.log.fine("Flushing event.");

          FoxRequest req = makeRequest((BEvent)queue.peek());

          // The remote reader loops until it sees "last", so the final queued message must carry
          // that flag; without it the receiving side keeps waiting for more messages.
          if (queue.size() == 1)
          {
            // mark last event
            req.add("last", true);

            // final write
            c.writeMessage(req);
            queue.dequeue();

            break;
          }
          else
          {
            // write out event to circuit
            c.writeMessage(req);
            queue.dequeue();
          }
        }

        getDeviceExt().setLastSendTime(BAbsTime.now());
      }
      catch (Exception e)
      {
        getDeviceExt().setLastSendFailureTime(BAbsTime.make());
        getDeviceExt().setLastSendFailureCause(e.toString());
      }

      // close circuit
      c.close();
    }
    catch (Exception e)
    {
      // unable to open circuit or engage station
      BEventService.log.log(Level.SEVERE, "Unable to flush events.", e);
    }
    finally
    {
      // disengage client station
      BNiagaraStation clientStation =
        (BNiagaraStation)getConnection().getConnectionTarget(BNiagaraStation.class)
        .orElseThrow(NullPointerException::new);
      clientStation.disengage("eventChannelStream");

      // This covers the case where the try exits before the explicit close above is reached.
      if (c != null && c.isOpen()) c.close();
    }

    BEventService.log.fine("Circuit closed.");
  }

  /**
   * Handle a "eventStream" request.
   */
  private void event(FoxCircuit c)
    throws Exception
  {
    try
    {
      FoxMessage req;

      do
      {
        req = c.readMessage();

        FoxTuple[] tuples = req.list("event");

        if (BEventService.log.isLoggable(Level.FINE))
          BEventService.log.fine("Received " + tuples.length + " event(s).");

        processEvents(tuples);
      }
      while (!req.getBoolean("last", false));
    }
    catch (Exception e)
    {
      BEventService.log.log(Level.SEVERE, "Error streaming events.", e);
    }

    c.close();
    BEventService.log.fine("Circuit closed.");
  }

  /**
   * Make a request based on a BEvent.
   */
  private FoxRequest makeRequest(BEvent event)
  {
    // If encoding fails, the request is still returned and sent, just without an "event" tuple, so
    // the receiver processes zero events.
    FoxRequest msg = makeRequest("event");

    try
    {
      // encode event as document
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ValueDocEncoder enc = new ValueDocEncoder(out);

      enc.encodeDocument(event);
      enc.close();

      msg.add("event", out.toByteArray());
    }
    catch (Exception e)
    {
      BEventService.log.log(Level.SEVERE, "Unable to encode event", e);
    }

    return msg;
  }

  /**
   * Make a request based on one or more BEvents.
   */
  private FoxRequest makeRequest(BEvent[] events)
  {
    FoxRequest msg = makeRequest("event");

    // If one event fails to encode, only that event is skipped; the rest still go in the same
    // request.
    for (BEvent event : events)
    {
      try
      {
        // encode event as document
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ValueDocEncoder enc = new ValueDocEncoder(out);

        enc.encodeDocument(event);
        enc.close();

        msg.add("event", out.toByteArray());
      }
      catch (Exception e)
      {
        BEventService.log.log(Level.SEVERE, "Unable to encode event", e);
      }
    }

    return msg;
  }

  /**
   * Convert serialized <code>BEvent</code> to <code>BEvent</code> and submit to
   * the local <code>BEventService</code>.
   */
  private void processEvents(FoxTuple[] tuples)
  {
    for (FoxTuple tuple : tuples)
    {
      try
      {
        // decode event document
        ByteArrayInputStream in = new ByteArrayInputStream(((FoxBlob)tuple).data);
        ValueDocDecoder dec = new ValueDocDecoder(in);

        BEvent event = (BEvent)dec.decodeDocument();
        dec.close();

        // adjust source
        BOrdList source = event.getSource();
        // The local device ext's ord is appended to the source list, so every station the event
        // passes through adds itself. For example, a list [A] received via station S becomes [A,
        // S].
        source = BOrdList.add(source, getDeviceExt().getSlotPathOrd());
        event.setSource(source);

        // process the event locally
        BEventService.get().process(event);
      }
      catch (Exception e)
      {
        BEventService.log.log(Level.SEVERE, "Unable to procese event(s).", e);
      }
    }
  }

  /**
   * Return the {@link BNiagaraEventDeviceExt} for the {@link BNiagaraStation}
   * representing the remote station.
   *
   * @return the {@link BNiagaraEventDeviceExt} for the remote station, or null
   */
  private BNiagaraEventDeviceExt getDeviceExt()
  {
    try
    {
      BNiagaraStation remoteStation =
        (BNiagaraStation)getConnection().getConnectionTarget(BNiagaraStation.class)
        .orElseThrow(NullPointerException::new);

      BNiagaraEventDeviceExt[] eventExts =
        remoteStation.getChildren(BNiagaraEventDeviceExt.class);

      // Only the first event ext under the station is used. With no children, the index throws,
      // the error is logged and null is returned, so callers then get a NullPointerException.
      return eventExts[0];
    }
    catch (Exception e)
    {
      BEventService.log.log(Level.SEVERE, "Unable to find BNiagaraEventDeviceExt.", e);
    }

    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  // used to cache failed sends
  private final Queue queue = new Queue();
  /**
   * The device ext looks this channel up by the literal "Event", which must match this value.
   */
  public static final String CHANNEL_NAME = "Event";
}
