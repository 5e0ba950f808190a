package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.BIDdfTransactionMgr;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfRawTransmitRequest;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.comm.rsp.BIDdfMultiFrameResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.comm.rsp.IDdfTransmitAckResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The transaction manager of a communicator: each request sent starts a transaction; each frame
 * received goes to the outstanding request (through its processReceive), and what the request makes
 * of it ends the transaction (a completed response or an error) or keeps it open (a partial
 * response of several frames); a request with no answer within its response timeout is sent again
 * while it has retries left, else it times out. Frames no request takes go to the communicator's
 * unsolicited manager. This manager has one request outstanding at a time; the multiple transaction
 * manager keeps several, matched by tag.
 */
public class BDdfTransactionMgr
  extends BComponent
  implements BIDdfTransactionMgr, IDdfFacetConst
{
  /** The response timeout of requests that do not set their own. */
  public static final Property defaultResponseTimeout = newProperty(0, BRelTime.makeSeconds(2), MGR_INCLUDE);
  public BRelTime getDefaultResponseTimeout() { return (BRelTime)get(defaultResponseTimeout); }
  public void setDefaultResponseTimeout(BRelTime v) { set(defaultResponseTimeout, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfTransactionMgr.class);

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BIDdfCommunicator;
  }

  public BIDdfCommunicator getDdfCommunicator()
  {
    return (BIDdfCommunicator)getParent();
  }

  public void startTransactionMgr()
  {
  }

  /** Times out the request still outstanding. */
  public void stopTransactionMgr()
  {
    for (ScheduledFuture<?> f : timeouts.values()) f.cancel(false);
    timeouts.clear();
    BIDdfRequest req = outstanding;
    outstanding = null;
    if (req != null) DdfRequestUtil.processTimeout(req);
  }

  /** The request becomes the outstanding one. */
  protected void beginTransaction(BIDdfRequest req)
  {
    outstanding = req;
  }

  /** The frame goes to the outstanding request; unsolicited when it takes none. */
  protected void frameReceived(IDdfDataFrame frame)
  {
    BIDdfRequest req = outstanding;
    boolean consumed = false;
    if (req != null)
    {
      synchronized (req)
      {
        try
        {
          BIDdfResponse rsp = DdfRequestUtil.processReceive(req, frame);
          if (rsp != null)
          {
            consumed = true;
            if (rsp instanceof IDdfTransmitAckResponse) transmitRspAckBytes((IDdfTransmitAckResponse)rsp);
            if (isCompletedResponse(rsp))
            {
              end(req);
              DdfRequestUtil.processResponse(req, rsp);
            }
            else
            {
              reScheduleToCheckForTimeout(req);
            }
          }
        }
        catch (DdfResponseException e)
        {
          consumed = true;
          if (e instanceof IDdfTransmitAckResponse) transmitRspAckBytes((IDdfTransmitAckResponse)e);
          end(req);
          DdfRequestUtil.processErrorResponse(req, e);
        }
        catch (Exception e)
        {
          consumed = true;
          end(req);
          DdfRequestUtil.processErrorResponse(req, new DdfResponseException(e));
        }
      }
    }
    if (!consumed) routeToUnsolicited(frame);
  }

  private void end(BIDdfRequest req)
  {
    if (outstanding == req) outstanding = null;
    ScheduledFuture<?> f = timeouts.remove(req);
    if (f != null) f.cancel(false);
  }

  /** The response timeout ran out: the request is sent again while it has retries, else it times out. */
  protected void doCheckOutstandingTimeout(BIDdfRequest req)
  {
    timeouts.remove(req);
    if (outstanding != req) return;
    synchronized (req)
    {
      if (req.getRemainingRetryCount() > 0)
      {
        req.setRemainingRetryCount(req.getRemainingRetryCount() - 1);
        try
        {
          BDdfTransmitter t = getDdfCommunicator().getDdfTransmitter();
          t.forceTransmit(req);
          t.setRetransmissionCount(t.getRetransmissionCount() + 1L);
        }
        catch (Exception e)
        {
          getDdfCommunicator().getLog().trace("RetransmissionError - " + e);
        }
        scheduleToCheckForTimeout(req);
        return;
      }
      outstanding = null;
    }
    DdfRequestUtil.processTimeout(req);
  }

  /** Checks the request after its response timeout. */
  protected void scheduleToCheckForTimeout(BIDdfRequest req)
  {
    long ms = req.getResponseTimeout() == null ? -1 : req.getResponseTimeout().getMillis();
    if (ms <= 0) ms = getDefaultResponseTimeout().getMillis();
    ScheduledFuture<?> old = timeouts.put(req, TIMER.schedule(() -> doCheckOutstandingTimeout(req), ms, TimeUnit.MILLISECONDS));
    if (old != null) old.cancel(false);
  }

  /** Starts the request's response timeout again (another frame of its response came). */
  protected void reScheduleToCheckForTimeout(BIDdfRequest req)
  {
    ScheduledFuture<?> f = timeouts.remove(req);
    if (f != null) f.cancel(false);
    scheduleToCheckForTimeout(req);
  }

  protected void routeToUnsolicited(IDdfDataFrame frame)
  {
    BIDdfCommunicator comm = getDdfCommunicator();
    if (comm instanceof BDdfCommunicator) ((BDdfCommunicator)comm).getUnsolicitedManager().enqueueUnsolicitedFrame(frame);
  }

  /** Sends the bytes that acknowledge a response frame. */
  protected void transmitRspAckBytes(IDdfTransmitAckResponse ack)
  {
    getDdfCommunicator().getDdfTransmitter().transmitRequest(new BDdfRawTransmitRequest(ack.getAckBytes()));
  }

  /** A response of several frames is complete once its last frame came; any other at once. */
  protected boolean isCompletedResponse(BIDdfResponse rsp)
  {
    return !(rsp instanceof BIDdfMultiFrameResponse) || ((BIDdfMultiFrameResponse)rsp).isComplete();
  }

  private volatile BIDdfRequest outstanding;
  private final Map<BIDdfRequest, ScheduledFuture<?>> timeouts = new ConcurrentHashMap<>();
  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r ->
  {
    Thread t = new Thread(r, "DdfTransactionTimeouts");
    t.setDaemon(true);
    return t;
  });
}
