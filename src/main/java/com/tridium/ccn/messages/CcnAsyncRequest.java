package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.comm.CcnComm;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.AsynchronousRequestHelper;
import com.tridium.platCcn.CcnResponseBuffer;

import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;

/**
 * Sends CCN request messages through the CcnComm, retrying as configured
 * on the network, and returns the received responses.
 *
 */
public class CcnAsyncRequest extends AsynchronousRequestHelper implements CcnMessageConst
{
  /**
   * Constructor which stores the given CcnComm and CcnNetwork instances.
   * @param comm The CCN Comm handler queuing requests for this request handler.
   * @param ccnNetwork The network which owns this request handler.
   */
  public CcnAsyncRequest(CcnComm comm, BCcnNetwork ccnNetwork)
  {
    this.comm = comm;
    this.ccnNetwork = ccnNetwork;
  }

  /**
   * Re-implements the method to return the name "CCNAR"
   */
  public String getName()
  {
    return "CCNAR";  //todo translate?
  }
  
  /**
   * Sends the request, waits for a response, and returns it if received.
   * @param msg The message to be sent.
   */
  public CcnResponseMessage sendAsyncRequest(CcnRequestMessage msg)
  {
	return send(msg, true);
  }
  
  /**
   * @deprecated
   * Send is now synchronized internally.
   * Synchronization not necessary.
   * Sends the request, waits for a response, and returns it if received.
   * @param msg The message to be sent.
   */
  @Deprecated
  private CcnResponseMessage sendRequest(CcnRequestMessage msg)
  {
	return send(msg, false);
  }
  
  /**
   * Synchronized so only one request is on the wire at a time; the async flag has no effect on
   * sending.
   */
  private synchronized CcnResponseMessage send(CcnRequestMessage msg , boolean async)
  {
    CcnSendRequest req = new CcnSendRequest(msg);
    req.execute();

    ccnNetworkLog.trace(System.currentTimeMillis() + ":: AsyncReq Send RESP After Execution about to return");
    // execute runs in this thread and completes before this, so getResponse returns at once; null
    // means timeout or no response expected.
    return req.getResponse(0);
  }

  ////////////////////////////////////////////////////////////////
  // Inner Classes
  ////////////////////////////////////////////////////////////////

  /**
   * Stops the CcnAsyncRequester
   */
  private class CcnStopRequest implements AsynchronousRequest
  {
    public CcnStopRequest()
    {
    }

    /**
     * Notifies a waiting request that it can continue.
     */
    public synchronized void execute()
    {
      complete = true;
      notify();
    }

    /**
     * Stops the queue from continuing until this request is completed.
     */
    public synchronized void stop()
    {
      if (!complete)
      {
        try
        {
          // Waits without a timeout until execute sets complete; an interruption ends the wait
          // early.
          wait();
        }
        catch (Exception e) {}
      }
    }

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    private boolean complete = false;
  }

  /**
   * CcnSendRequest is an inner class which actually sends the CCN request messages
   * via the CcnComm class and stores the received responses.
   *
   */
  private class CcnSendRequest implements AsynchronousRequest
  {
    /**
     * Constructor which stores the CCN request message to be sent.
     */
    public CcnSendRequest(CcnRequestMessage msg)
    {
      this.reqMsg = msg;
    }

    /**
     * Sends the request and stores the response.
     */
    public synchronized void execute()
    {
      CcnResponseBuffer respBuf = null;
      CcnResponseMessage respMsg = null;

      try
      {
        if (reqMsg == null)
        {
          return;
        }
        int retryCount = ccnNetwork.getRetryCount();

        // The bus is taken from the definition for the known request kinds and stays 0 for others;
        // it is recorded but not used in sending.
        curBus = 0;

        if (reqMsg instanceof CcnReadTableRequest)
        {
          curBus = ((CcnReadTableRequest)reqMsg).getTableDef().getBus();
        }
        else if (reqMsg instanceof CcnChangeTableNameRequest)
        {
          curBus = ((CcnChangeTableNameRequest)reqMsg).getTableDef().getBus();
        }
        else if (reqMsg instanceof CcnWriteTableRequest)
        {
          curBus = ((CcnWriteTableRequest)reqMsg).getTableDef().getBus();
        }
        else if (reqMsg instanceof CcnReadVariableRequest)
        {
          curBus = ((CcnReadVariableRequest)reqMsg).getVarDef().getBus();
        }
        else if (reqMsg instanceof CcnWriteVariableRequest)
        {
          curBus = ((CcnWriteVariableRequest)reqMsg).getVarDef().getBus();
        }
        else if (reqMsg instanceof CcnAutoVariableRequest)
        {
          curBus = ((CcnAutoVariableRequest)reqMsg).getVarDef().getBus();
        }
        else if (reqMsg instanceof CcnReadObjectDataRequest)
        {
            curBus = ((CcnReadObjectDataRequest)reqMsg).getObjDef().getBus();
        }


        int i=0;

       // If responseExpected is false, stop after the first send without retrying.
        int attempt = 1;

        // Sends at most retryCount+1 times and stops early on a valid response or when no response
        // is expected.
        for (; i < (retryCount+1); i++ )
        {

          long txTimeMillis = Clock.ticks();
          ccnNetworkLog.trace("CCN Tx: " + txTimeMillis + " " + reqMsg );
          respBuf = comm.sendCcnRequest(reqMsg);
          // Pid is reset to -1 after each send so a retry gets a fresh one.
          reqMsg.setPid((byte)-1);

          if (!reqMsg.getResponseExpected())
          {
            break;
          }

          if ((respBuf != null) && respBuf.isValidResponse())
          {
            break;
          }
         // Error handling
          long toTimeTicks = Clock.ticks();

          BAbsTime toTime = BAbsTime.make(System.currentTimeMillis());

          ccnNetworkLog.trace("Date/Time is " + toTime + " CCN MessageTimeOut - " + toTimeTicks);

          attempt++;
        }  //end "for"

       // There was a response
        if ((respBuf != null) && respBuf.isValidResponse())
        {
            respMsg = reqMsg.toCcnResponse(respBuf);
            response = respMsg;
          complete = true;
          notify();
          return;
        }
         // There was a timeout or no response was expected
        else
        {
          complete = true;
          notify();
          return;
        }
      }
      catch (Exception e)
      {
        // Any failure still marks the request complete and notifies, so a waiter is never left
        // blocked.
        e.printStackTrace();
        // There was an error
        complete = true;
        notify();
        return;
      }
    //end "try"
    }  // end "execute"

    /**
     * Waits until the request has completed, then returns it's response.
     */
    public synchronized CcnResponseMessage getResponse(int timeout)
    {
      if (!complete)
      {
        try
        {
          // A timeout of 0 waits until notified.
          wait(timeout);
        }
        catch (Exception e)
        {
        }
      }

      return response;
    }

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    private CcnRequestMessage reqMsg = null;
    private CcnResponseMessage response = null;
    private boolean complete = false;
    private int curBus;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  public CcnComm comm;
  public BCcnNetwork ccnNetwork;

  Log ccnNetworkLog = Log.getLog("CCNNetworkLog");
  
}
