package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.BIDdfTransmitter;
import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDdfTransmitter 
  extends BStruct
  implements BIDdfTransmitter
{

  /*-
  class BDdfTransmitter
  {
    properties
    {
      transmissionAttempts : long 
        <defaultValue=0, min=0, flags=readonly>
      transmissionCount : long 
        <defaultValue=0, min=0, flags=readonly>
      retransmissionCount : long 
        <defaultValue=0, min=0, flags=readonly>
      maxRetryCount : int <defaultValue=0, min=0, facets=MGR_INCLUDE>
    }
    actions
    {
    }
  }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "transmissionAttempts"

  /**
   * Slot for the <code>transmissionAttempts</code> property.
   * @see #getTransmissionAttempts
   * @see #setTransmissionAttempts
   */
  public static final Property transmissionAttempts = newProperty(Flags.READONLY, 0, BFacets.make("min", BInteger.make(0)));
  
  /** 
   * Get the value of the <code>transmissionAttempts</code> property.
   * @see #transmissionAttempts
   */
  public long getTransmissionAttempts() { return getLong(transmissionAttempts); } 
  
  /** 
   * Set the value of the <code>transmissionAttempts</code> property.
   * @see #transmissionAttempts
   */
  public void setTransmissionAttempts(long v) { setLong(transmissionAttempts, v, null); } 
  
  //endregion Property "transmissionAttempts"

  //region Property "transmissionCount"

  /**
   * Slot for the <code>transmissionCount</code> property.
   * @see #getTransmissionCount
   * @see #setTransmissionCount
   */
  public static final Property transmissionCount = newProperty(Flags.READONLY, 0, BFacets.make("min", BInteger.make(0)));
  
  /** 
   * Get the value of the <code>transmissionCount</code> property.
   * @see #transmissionCount
   */
  public long getTransmissionCount() { return getLong(transmissionCount); } 
  
  /** 
   * Set the value of the <code>transmissionCount</code> property.
   * @see #transmissionCount
   */
  public void setTransmissionCount(long v) { setLong(transmissionCount, v, null); } 
  
  //endregion Property "transmissionCount"

  //region Property "retransmissionCount"

  /**
   * Slot for the <code>retransmissionCount</code> property.
   * @see #getRetransmissionCount
   * @see #setRetransmissionCount
   */
  public static final Property retransmissionCount = newProperty(Flags.READONLY, 0, BFacets.make("min", BInteger.make(0)));
  
  /** 
   * Get the value of the <code>retransmissionCount</code> property.
   * @see #retransmissionCount
   */
  public long getRetransmissionCount() { return getLong(retransmissionCount); } 
  
  /** 
   * Set the value of the <code>retransmissionCount</code> property.
   * @see #retransmissionCount
   */
  public void setRetransmissionCount(long v) { setLong(retransmissionCount, v, null); } 
  
  //endregion Property "retransmissionCount"

  //region Property "maxRetryCount"

  /**
   * Slot for the <code>maxRetryCount</code> property.
   * @see #getMaxRetryCount
   * @see #setMaxRetryCount
   */
  public static final Property maxRetryCount = newProperty(0, 0, DdfFacets.combine( MGR_INCLUDE ,  BFacets.make("min", BInteger.make(0)) ));
  
  /** 
   * Get the value of the <code>maxRetryCount</code> property.
   * @see #maxRetryCount
   */
  public int getMaxRetryCount() { return getInt(maxRetryCount); } 
  
  /** 
   * Set the value of the <code>maxRetryCount</code> property.
   * @see #maxRetryCount
   */
  public void setMaxRetryCount(int v) { setInt(maxRetryCount, v, null); } 
  
  //endregion Property "maxRetryCount"

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfTransmitter.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  /**
   * A call to <code>transmitRequest()</code> may fail for a variety of reasons. 
   * This method updates the appropriate statistics and 
   * performs exception handling. Statistics are only updated while
   * the parent component is running.
   */
  public final void transmitRequest(BIDdfRequest ddfRequest) {
    // The parent may be null when the transmitter is not mounted; statistics are then skipped
    // entirely and only the transmit is attempted.
    BComplex parent = (BComplex)this.getParent();
    boolean isRunning = false;
    if (parent != null) {
      // isRunning is captured once here so attempts and successes are counted under the same
      // condition, even if the parent stops during forceTransmit.
      if ((isRunning = (parent.isComponent() && ((BComponent)parent).isRunning()))) {
        setTransmissionAttempts(getTransmissionAttempts()+1);
      }
    }
    try {
      // Any exception thrown by the subclass transmit is absorbed below, so callers never see a
      // failure; only the attempt counter advances without the transmission counter.
      forceTransmit(ddfRequest);
      if (isRunning) {
        setTransmissionCount(getTransmissionCount()+1);
      }
    } catch (Exception e) {    
      // Falls back to standard output when there is no communicator or log, so a transmit error is
      // always reported somewhere.
      if (getDdfCommunicator() != null && getDdfCommunicator().getLog() != null) {
        getDdfCommunicator().getLog().error("TransmitError",e);
      } else {
        System.out.print("ERROR: ");
        e.printStackTrace();
      }
    }
  }


  /**
   * Returns the parent's DdfCommunicator.
   */
  public BIDdfCommunicator getDdfCommunicator() {
    // The parent is cached on first use; it must implement BIDdfCommunicator or this cast throws
    // ClassCastException.
    if (communicator == null) {
      communicator = (BIDdfCommunicator)getParent();
    }
    return communicator;
  }

//////////////////////////////////////////////////////////
// BIDdfTransmitter Implementation
//////////////////////////////////////////////////////////

  /**
   * Perform a variety of intialization actions.
   *
   * Default implementation is to do nothing.
   */
  public void startTransmitter() {
    
  }

  /**
   * Perform a variety of cleanup actions.
   *
   * Default implementation is to set the DdfCommunicator
   * instance to null.
   */
  public void stopTransmitter() {
    // Clearing the cache makes the next getDdfCommunicator call re-read the parent, picking up a
    // re-parented transmitter.
    communicator = null;
  }

  /**
   * Reset the statistics.
   */
  public void resetStatistics() {
    // Counters only ever grow by one per transmit, so resetting to zero keeps them within their
    // min=0 facet.
    setTransmissionAttempts(0);
    setTransmissionCount(0);
    setRetransmissionCount(0);
  }

//////////////////////////////////////////////////////////
// Utility
//////////////////////////////////////////////////////////

  /**
   * If the request's remaining retry count is -1, return the
   * maximum retry count; otherwise, return the remaining count.
   */
  public int getMaxRetryCount(BIDdfRequest ddfRequest) {
    // -1 marks a request with no per-request retry budget yet, so the transmitter's configured
    // maxRetryCount applies; any other value, including 0, is returned as is.
    if (ddfRequest.getRemainingRetryCount() == -1) {
      return getMaxRetryCount();
    }
    return ddfRequest.getRemainingRetryCount();
  }
  
  /**
   * Package-visible cache of the parent communicator; null until first lookup and again after
   * stopTransmitter.
   */
  BIDdfCommunicator communicator;
}
