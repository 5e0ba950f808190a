// Stand-in for the developer driver framework's request helpers (com.tridium.ddf.comm.req.util): the
// outcome of a request (its response, a late response, an error, a timeout) goes to the request
// when it handles outcomes itself (BIDdfCustomRequest), else to its pingable, readable or writable
// sources as their ping, read or write result; communicateSync sends a request and waits for its
// outcome.
package com.tridium.ddf.comm.req.util;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BIDdfCustomRequest;
import com.tridium.ddf.comm.req.BIDdfPingRequest;
import com.tridium.ddf.comm.req.BIDdfReadRequest;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.req.BIDdfWriteRequest;
import com.tridium.ddf.comm.req.IDdfPingable;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.util.Map;
import java.util.WeakHashMap;

public final class DdfRequestUtil
{
  private DdfRequestUtil() {}

  public static BIDdfResponse processReceive(BIDdfRequest req, IDdfDataFrame frame) throws DdfResponseException
  {
    return req.processReceive(frame);
  }

  public static void processResponse(BIDdfRequest req, BIDdfResponse rsp)
  {
    if (req instanceof BIDdfCustomRequest) ((BIDdfCustomRequest)req).processResponse(rsp);
    else if (req instanceof BIDdfPingRequest && ((BIDdfPingRequest)req).getAutoPingOk()) pingOk((BIDdfPingRequest)req);
    done(req, rsp);
  }

  public static void processLateResponse(BIDdfRequest req, BIDdfResponse rsp)
  {
    if (req instanceof BIDdfCustomRequest) ((BIDdfCustomRequest)req).processLateResponse(rsp);
    else if (req instanceof BIDdfPingRequest && ((BIDdfPingRequest)req).getAutoPingOkLate()) pingOk((BIDdfPingRequest)req);
  }

  public static void processErrorResponse(BIDdfRequest req, DdfResponseException e)
  {
    if (req instanceof BIDdfCustomRequest) ((BIDdfCustomRequest)req).processErrorResponse(e);
    else fail(req, String.valueOf(e.getMessage()), true);
    done(req, null);
  }

  public static void processTimeout(BIDdfRequest req)
  {
    if (req instanceof BIDdfCustomRequest) ((BIDdfCustomRequest)req).processTimeout();
    else fail(req, "timeout", false);
    done(req, null);
  }

  /** Sends the request and waits for its outcome; the response, or null after an error or timeout. */
  public static BIDdfResponse communicateSync(BIDdfCommunicator comm, BIDdfRequest req)
  {
    Outcome o = new Outcome();
    synchronized (WAITING) { WAITING.put(req, o); }
    comm.communicate(req);
    synchronized (o)
    {
      long end = System.currentTimeMillis() + 60000;
      while (!o.done && System.currentTimeMillis() < end)
      {
        try { o.wait(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
      }
      return o.response;
    }
  }

  private static void pingOk(BIDdfPingRequest req)
  {
    IDdfPingable[] src = req.getPingableSource();
    if (src != null) for (IDdfPingable p : src) p.pingOk();
  }

  private static void fail(BIDdfRequest req, String cause, boolean error)
  {
    if (req instanceof BIDdfPingRequest)
    {
      BIDdfPingRequest ping = (BIDdfPingRequest)req;
      if (error ? ping.getAutoPingFailOnError() : ping.getAutoPingFailOnTimeout())
      {
        IDdfPingable[] src = ping.getPingableSource();
        if (src != null) for (IDdfPingable p : src) p.pingFail(cause);
      }
    }
    else if (req instanceof BIDdfReadRequest)
    {
      BIDdfReadRequest read = (BIDdfReadRequest)req;
      if (error ? read.getAutoReadFailOnError() : read.getAutoReadFailOnTimeout())
      {
        IDdfReadable[] src = read.getReadableSource();
        if (src != null) for (IDdfReadable r : src) r.readFail(cause);
      }
    }
    else if (req instanceof BIDdfWriteRequest)
    {
      BIDdfWriteRequest write = (BIDdfWriteRequest)req;
      if (error ? write.getAutoWriteFailOnError() : write.getAutoWriteFailOnTimeout())
      {
        IDdfWritable[] src = write.getWritableSource();
        if (src != null) for (IDdfWritable w : src) w.writeFail(cause);
      }
    }
  }

  private static void done(BIDdfRequest req, BIDdfResponse rsp)
  {
    Outcome o;
    synchronized (WAITING) { o = WAITING.remove(req); }
    if (o == null) return;
    synchronized (o)
    {
      o.response = rsp;
      o.done = true;
      o.notifyAll();
    }
  }

  private static final class Outcome
  {
    BIDdfResponse response;
    boolean done;
  }

  private static final Map<BIDdfRequest, Outcome> WAITING = new WeakHashMap<>();
}
