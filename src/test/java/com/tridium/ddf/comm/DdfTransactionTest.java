/*
 * Tests BDdfMultipleTransactionCommunicator using three test components: a transmitter that
 * records the bytes of each request, a tagged request that records whatever the communicator hands
 * back, and an unsolicited manager that keeps stray frames. Each test gets a new communicator that
 * is wired to the transmitter and manager, started before the test and stopped after it. Requests
 * go out through communicate; frames are fed in through frameReceived, where the frame's tag picks
 * the outstanding or expired request. The tests then read the transaction manager's outstanding
 * and expired counts.
 */
package com.tridium.ddf.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddf.comm.defaultComm.BDdfUnsolicitedMgr;
import com.tridium.ddf.comm.multipleTransaction.BDdfMultipleTransactionCommunicator;
import com.tridium.ddf.comm.multipleTransaction.BDdfMultipleTransactionMgr;
import com.tridium.ddf.comm.req.BDdfRequest;
import com.tridium.ddf.comm.req.BIDdfCustomRequest;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The multiple transaction communicator: requests sent one after the other stay outstanding
 * together, and each received frame goes to the request whose tag it carries.
 */
class DdfTransactionTest
{
  /** A driver's transmitter: keeps the bytes it sends. */
  public static class BTestTransmitter extends BDdfTransmitter
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestTransmitter.class);
    /**
     * Records the request's bytes instead of writing them to a link; a copy-on-write list lets the
     * communicator's threads add entries while the test reads them.
     */
    public void forceTransmit(com.tridium.ddf.comm.req.BIDdfRequest req) { sent.add(req.toByteArray()); }
    final List<byte[]> sent = new CopyOnWriteArrayList<>();
  }

  /** A driver's request: tagged by its text, answered by a frame that carries the tag. */
  public static class BTestRequest extends BDdfRequest implements BIDdfCustomRequest
  {
    /**
     * Leaves tag null, so getTag and toByteArray would throw NullPointerException; the tests
     * always use the tag constructor.
     */
    public BTestRequest() {}
    BTestRequest(String tag) { this.tag = tag; }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestRequest.class);
    public BSimple getTag() { return BString.make(tag); }
    public byte[] toByteArray() { return tag.getBytes(); }
    /**
     * A frame whose first byte is '!' throws, which the communicator routes to
     * processErrorResponse; any other frame becomes a response whose payload slot holds the
     * frame's text.
     */
    public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
    {
      if (frame.getFrameBytes()[0] == '!') throw new DdfResponseException("refused");
      BDdfResponse rsp = new BDdfResponse();
      rsp.add("payload", BString.make(new String(frame.getFrameBytes())));
      return rsp;
    }
    public void processResponse(BIDdfResponse r) { response = ((BDdfResponse)r).get("payload").toString(); }
    public void processLateResponse(BIDdfResponse r) { late = ((BDdfResponse)r).get("payload").toString(); }
    public void processErrorResponse(DdfResponseException e) { error = e.getMessage(); }
    public void processTimeout() { timedOut = true; }
    String tag;
    /**
     * Volatile because the callbacks may run on the communicator's threads while the test thread
     * polls or reads them.
     */
    volatile String response, late, error;
    volatile boolean timedOut;
  }

  /** Keeps the unsolicited frames it is given. */
  public static class BTestUnsolicitedMgr extends BDdfUnsolicitedMgr
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestUnsolicitedMgr.class);
    public void processUnsolicitedFrame(IDdfDataFrame f) { frames.add(new String(f.getFrameBytes())); }
    final List<String> frames = new CopyOnWriteArrayList<>();
  }

  /**
   * The tag decides which request a frame matches; the frame size is the payload's character
   * count, which equals its byte count for the ASCII payloads used here.
   */
  static IDdfDataFrame frame(String tag, String payload)
  {
    return new IDdfDataFrame()
    {
      public byte[] getFrameBytes() { return payload.getBytes(); }
      public int getFrameSize() { return payload.length(); }
      public BSimple getFrameTag() { return BString.make(tag); }
    };
  }

  BDdfMultipleTransactionCommunicator comm;
  BTestTransmitter transmitter;
  BTestUnsolicitedMgr unsolicited;

  @BeforeEach
  void start()
  {
    comm = new BDdfMultipleTransactionCommunicator();
    transmitter = new BTestTransmitter();
    comm.add("transmitter", transmitter);
    unsolicited = new BTestUnsolicitedMgr();
    comm.setUnsolicitedManager(unsolicited);
    comm.startCommunicator();
  }

  @AfterEach
  void stop()
  {
    comm.stopCommunicator();
  }

  BDdfMultipleTransactionMgr mgr() { return (BDdfMultipleTransactionMgr)comm.getTransactionManager(); }

  @Test
  void responsesInTheOtherOrderAreMatchedToTheirRequestsByTag()
  {
    BTestRequest a = new BTestRequest("A"), b = new BTestRequest("B");
    comm.communicate(a);
    comm.communicate(b);
    // Both requests stay outstanding together before any answer arrives, and the transmitter saw
    // them in call order, so index 1 is B.
    assertEquals(2, mgr().getOutstandingCount());
    assertArrayEquals("B".getBytes(), transmitter.sent.get(1));

    // The answers arrive in the reverse order and are asserted right after frameReceived returns,
    // with no waiting.
    comm.frameReceived(frame("B", "answer to B"));
    comm.frameReceived(frame("A", "answer to A"));

    assertEquals("answer to A", a.response);
    assertEquals("answer to B", b.response);
    assertEquals(0, mgr().getOutstandingCount());
  }

  @Test
  void frameOfNoRequestGoesToTheUnsolicitedManager() throws Exception
  {
    BTestRequest a = new BTestRequest("A");
    comm.communicate(a);
    comm.frameReceived(frame("Z", "event"));
    // Unsolicited frames are delivered asynchronously, so this polls up to 100 times at 10 ms (1
    // s).
    for (int i = 0; i < 100 && unsolicited.frames.isEmpty(); i++) Thread.sleep(10);
    assertEquals(List.of("event"), unsolicited.frames);
    assertEquals(1, unsolicited.getUnsolicitedMessageCount());
    // The stray frame leaves A unanswered and still outstanding.
    assertNull(a.response);
    assertEquals(1, mgr().getOutstandingCount());
  }

  @Test
  void unansweredRequestIsRetriedThenExpiresAndTakesItsLateAnswer() throws Exception
  {
    // One retry gives 1 + 1 = 2 transmissions before the request times out after 50 ms; it then
    // moves from outstanding to expired.
    transmitter.setMaxRetryCount(1);
    BTestRequest c = new BTestRequest("C");
    c.setResponseTimeout(BRelTime.make(50));
    comm.communicate(c);
    for (int i = 0; i < 100 && !c.timedOut; i++) Thread.sleep(10);
    assertTrue(c.timedOut);
    assertEquals(2, transmitter.sent.size());
    assertEquals(1L, transmitter.getRetransmissionCount());
    assertEquals(0, mgr().getOutstandingCount());
    assertEquals(1, mgr().getExpiredCount());

    // A frame for an expired request goes to processLateResponse and removes the request from the
    // expired list.
    comm.frameReceived(frame("C", "late"));
    assertEquals("late", c.late);
    assertEquals(0, mgr().getExpiredCount());
  }

  @Test
  void errorFrameEndsTheRequestWithItsError()
  {
    BTestRequest d = new BTestRequest("D");
    comm.communicate(d);
    // The payload "!" takes the error path in processReceive, so the request ends with
    // processErrorResponse and gets no response.
    comm.frameReceived(frame("D", "!"));
    assertEquals("refused", d.error);
    assertNull(d.response);
    assertEquals(0, mgr().getOutstandingCount());
  }
}
