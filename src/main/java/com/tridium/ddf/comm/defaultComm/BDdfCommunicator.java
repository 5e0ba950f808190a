package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.poll.BDdfPollScheduler;
import com.tridium.ddf.poll.BIDdfPollScheduler;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The communicator of a device or network of a driver built on the developer driver framework: it
 * sends the driver's requests through its transmitter (the driver's BDdfTransmitter property) and
 * keeps them as transactions of its transaction manager, to which the driver's receiver hands each
 * frame it reads (frameReceived); frames that answer no request go to its unsolicited manager. Its
 * poll scheduler polls the driver's pollables through it.
 */
public class BDdfCommunicator
  extends BComponent
  implements BIDdfCommunicator, IDdfFacetConst
{
  public static final Property transactionManager = newProperty(0, new BDdfTransactionMgr(), null);
  public BDdfTransactionMgr getTransactionManager() { return (BDdfTransactionMgr)get(transactionManager); }
  public void setTransactionManager(BDdfTransactionMgr v) { set(transactionManager, v, null); }

  public static final Property unsolicitedManager = newProperty(0, new BDdfNullUnsolicitedMgr(), null);
  public BDdfUnsolicitedMgr getUnsolicitedManager() { return (BDdfUnsolicitedMgr)get(unsolicitedManager); }
  public void setUnsolicitedManager(BDdfUnsolicitedMgr v) { set(unsolicitedManager, v, null); }

  public static final Property pollScheduler = newProperty(0, new BDdfPollScheduler(), null);
  public BIDdfPollScheduler getDdfPollScheduler() { return (BIDdfPollScheduler)get(pollScheduler); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfCommunicator.class);

  /** The driver's transmitter: the first property of the communicator that holds one. */
  public BDdfTransmitter getDdfTransmitter()
  {
    for (Property p : getPropertiesArray())
    {
      BValue v = get(p);
      if (v instanceof BDdfTransmitter) return (BDdfTransmitter)v;
    }
    return null;
  }

  public Log getLog()
  {
    return Log.getLog("ddf." + getWorkerThreadName());
  }

  /** The name of the communicator's threads: its owner's name and its own. */
  public String getWorkerThreadName()
  {
    String own = getName() == null ? getType().getTypeName() : getName();
    return getParent() instanceof BComponent && ((BComponent)getParent()).getName() != null
      ? ((BComponent)getParent()).getName() + ":" + own : own;
  }

  public void started() throws Exception
  {
    super.started();
    startCommunicator();
  }

  public void stopped() throws Exception
  {
    stopCommunicator();
    super.stopped();
  }

  public void startCommunicator()
  {
    getTransactionManager().startTransactionMgr();
    BDdfTransmitter t = getDdfTransmitter();
    if (t != null) t.startTransmitter();
    getUnsolicitedManager().startUnsolicitedMgr();
  }

  public void stopCommunicator()
  {
    getUnsolicitedManager().stopUnsolicitedMgr();
    BDdfTransmitter t = getDdfTransmitter();
    if (t != null) t.stopTransmitter();
    getTransactionManager().stopTransactionMgr();
  }

  /**
   * Sends the request: a request with no retry count of its own gets the transmitter's, the
   * transaction begins, the request's bytes go out and its response timeout starts.
   */
  public void communicate(BIDdfRequest req)
  {
    BDdfTransmitter t = getDdfTransmitter();
    if (t == null) throw new IllegalStateException("no transmitter in " + getWorkerThreadName());
    req.setRemainingRetryCount(t.getMaxRetryCount(req));
    BDdfTransactionMgr mgr = getTransactionManager();
    mgr.beginTransaction(req);
    t.transmitRequest(req);
    mgr.scheduleToCheckForTimeout(req);
  }

  /** A frame the driver's receiver read. */
  public void frameReceived(IDdfDataFrame frame)
  {
    getTransactionManager().frameReceived(frame);
  }
}
