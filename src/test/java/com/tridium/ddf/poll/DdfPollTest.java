/*
 * Checks that two pollables with the same poll group code, once both are subscribed, get one
 * shared read request whose answer gives a value to both. The transmitter subclass records each
 * request it is asked to send. It answers on a new thread by calling its parent communicator's
 * frameReceived with a frame tagged like the request. The request parses the frame text into a
 * number and calls readOk on every readable it carries. The test waits for both pollables to fill,
 * checks the first sent request, and always unsubscribes and stops the communicator at the end.
 */
package com.tridium.ddf.poll;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddf.comm.req.BDdfReadRequest;
import com.tridium.ddf.comm.req.BIDdfCustomRequest;
import com.tridium.ddf.comm.req.BIDdfReadRequest;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.Test;

/**
 * Polling: pollables of one poll group are polled together, by one read request sent through
 * their communicator, whose answer reads all of them.
 */
class DdfPollTest
{
  /** Answers each request it sends with a frame carrying the request's tag and the value 21. */
  public static class BAnsweringTransmitter extends BDdfTransmitter
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BAnsweringTransmitter.class);
    /**
     * The request is recorded before the answer is started, so the test can inspect it. The answer
     * runs on its own thread, so frameReceived is called after forceTransmit has returned.
     */
    public void forceTransmit(BIDdfRequest req)
    {
      sent.add(req);
      // The transmitter must sit under a BDdfCommunicator, or this cast fails.
      BDdfCommunicator comm = (BDdfCommunicator)getParent();
      new Thread(() -> comm.frameReceived(new IDdfDataFrame()
      {
        public byte[] getFrameBytes() { return "21".getBytes(); }
        public int getFrameSize() { return 2; }
        // Returning the request's own tag is what lets the communicator pair this frame with the
        // request still waiting for an answer.
        public BSimple getFrameTag() { return req.getTag(); }
      })).start();
    }
    /**
     * Copy-on-write, because the transmit path appends to it while the test thread reads it.
     */
    final List<BIDdfRequest> sent = new CopyOnWriteArrayList<>();
  }

  /** A driver's read request: the frame's text is the value of each readable it reads. */
  public static class BValueReadRequest extends BDdfReadRequest implements BIDdfCustomRequest
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BValueReadRequest.class);
    public byte[] toByteArray() { return "read".getBytes(); }
    public BIDdfResponse processReceive(IDdfDataFrame frame)
    {
      BDdfResponse rsp = new BDdfResponse();
      // The bytes "21" are stored as the string "21" under the key "value"; processResponse parses
      // that to 21.0.
      rsp.add("value", BString.make(new String(frame.getFrameBytes())));
      return rsp;
    }
    public void processResponse(BIDdfResponse r)
    {
      double v = Double.parseDouble(((BDdfResponse)r).get("value").toString());
      // One response is handed to every readable this request carries, which is how a single
      // request reads a whole group.
      for (IDdfReadable readable : getReadableSource()) readable.readOk(new BStatusNumeric(v));
    }
    public void processLateResponse(BIDdfResponse r) {}
    public void processErrorResponse(DdfResponseException e) {}
    public void processTimeout() {}
  }

  /** A driver's point: polled in group "G" by value read requests. */
  public static class BTestPollable extends BComponent implements BIDdfPollable
  {
    public BTestPollable() {}
    /**
     * The public no-argument constructor leaves comm null; tests use this one to tie the pollable
     * to their communicator.
     */
    BTestPollable(BIDdfCommunicator comm) { this.comm = comm; }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestPollable.class);
    public Type getReadRequestType() { return BValueReadRequest.TYPE; }
    /**
     * Both test pollables return the same code "G", so they share one group.
     */
    public Object getPollGroupCode() { return "G"; }
    public BIDdfCommunicator getDdfCommunicator() { return comm; }
    public BIDdfReadRequest makePollRequest() { return new BValueReadRequest(); }
    /**
     * The cast holds because BValueReadRequest only ever passes a BStatusNumeric.
     */
    public void readOk(BStatusValue v) { read.add(((BStatusNumeric)v).getValue()); }
    public void readFail(String cause) {}
    BIDdfCommunicator comm;
    final List<Double> read = new CopyOnWriteArrayList<>();
  }

  @Test
  void pollablesOfAGroupArePolledByOneRequest() throws Exception
  {
    BDdfCommunicator comm = new BDdfCommunicator();
    BAnsweringTransmitter transmitter = new BAnsweringTransmitter();
    comm.add("transmitter", transmitter);
    BTestPollable a = new BTestPollable(comm), b = new BTestPollable(comm);
    // The communicator is started before any pollable is registered or subscribed.
    comm.start();
    try
    {
      BDdfPollGroup.register(a);
      BDdfPollGroup.register(b);
      // Polling of a pollable is driven by its subscription; both are subscribed here with a null
      // context.
      BDdfPollGroup.readSubscribed(a, null);
      BDdfPollGroup.readSubscribed(b, null);
      // Waits at most 200 × 10 ms = 2 s for each pollable to have at least one value. Polling may
      // repeat, so the asserts look only at the first value.
      for (int i = 0; i < 200 && (a.read.isEmpty() || b.read.isEmpty()); i++) Thread.sleep(10);
      assertEquals(List.of(21.0), a.read.subList(0, 1));
      assertEquals(List.of(21.0), b.read.subList(0, 1));
      assertEquals(BValueReadRequest.class, transmitter.sent.get(0).getClass());
      // A readable source of length 2 shows that the first request carried both a and b, not one
      // of them.
      assertEquals(2, ((BIDdfReadRequest)transmitter.sent.get(0)).getReadableSource().length);
    }
    finally
    {
      // These calls are in finally, so the pollables are unsubscribed even when an assertion
      // fails. The communicator is stopped only after both are unsubscribed.
      BDdfPollGroup.readUnsubscribed(a, null);
      BDdfPollGroup.readUnsubscribed(b, null);
      comm.stop();
    }
  }
}
