package com.tridium.kitControl;

import java.util.Vector;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInterstartDelayMaster grants start permission via checkInterstartDelay()
 * to one requester at a time. Requesters denied while a delay is active
 * are queued and re-executed one by one as each delay expires.
 */

public class BInterstartDelayMaster
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code slaveLink} property. Set to this component's
   * absolute ord when started.
   * @see #getSlaveLink
   * @see #setSlaveLink
   */
  public static final Property slaveLink = newProperty(Flags.READONLY | Flags.TRANSIENT, BOrd.NULL, null);

  /**
   * Get the {@code slaveLink} property.
   * @see #slaveLink
   */
  public BOrd getSlaveLink() { return (BOrd)get(slaveLink); }

  /**
   * Set the {@code slaveLink} property.
   * @see #slaveLink
   */
  public void setSlaveLink(BOrd v) { set(slaveLink, v, null); }

  /**
   * Slot for the {@code defaultDelay} property.
   * default delay if not configured in the requesting control.
   * @see #getDefaultDelay
   * @see #setDefaultDelay
   */
  public static final Property defaultDelay = newProperty(0, BRelTime.DEFAULT, null);

  /**
   * Get the {@code defaultDelay} property.
   * default delay if not configured in the requesting control.
   * @see #defaultDelay
   */
  public BRelTime getDefaultDelay() { return (BRelTime)get(defaultDelay); }

  /**
   * Set the {@code defaultDelay} property.
   * default delay if not configured in the requesting control.
   * @see #defaultDelay
   */
  public void setDefaultDelay(BRelTime v) { set(defaultDelay, v, null); }

  /**
   * Indicates where there is an active interstart delay.  This is used as a mutex.
   *
   * Slot for the {@code activeDelay} property.
   * @see #getActiveDelay
   * @see #setActiveDelay
   */
  public static final Property activeDelay = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);

  /**
   * Get the {@code activeDelay} property.
   * @see #activeDelay
   */
  public boolean getActiveDelay() { return getBoolean(activeDelay); }

  /**
   * Set the {@code activeDelay} property.
   * @see #activeDelay
   */
  public void setActiveDelay(boolean v) { setBoolean(activeDelay, v, null); }

  /**
   * Slot for the {@code delayTime} property.
   * The length of the active interstart delay.
   * @see #getDelayTime
   * @see #setDelayTime
   */
  public static final Property delayTime = 
    newProperty(Flags.READONLY | Flags.TRANSIENT, BRelTime.DEFAULT, null);

  /**
   * Get the {@code delayTime} property.
   * The length of the active interstart delay.
   * @see #delayTime
   */
  public BRelTime getDelayTime() { return (BRelTime)get(delayTime); }

  /**
   * Set the {@code delayTime} property.
   * @see #delayTime
   */
  public void setDelayTime(BRelTime v) { set(delayTime, v, null); }

  /**
   * Slot for the {@code delayStartTime} property.
   * The moment at which the interstart delay starts.
   * @see #getDelayStartTime
   * @see #setDelayStartTime
   */
  public static final Property delayStartTime = newProperty(Flags.READONLY | Flags.TRANSIENT, 
                                                            BAbsTime.DEFAULT, null);

  /**
   * Get the {@code delayStartTime} property.
   * The moment at which the interstart delay starts.
   * @see #delayStartTime
   */
  public BAbsTime getDelayStartTime() { return (BAbsTime)get(delayStartTime); }

  /**
   * Set the {@code delayStartTime} property.
   * @see #delayStartTime
   */
  public void setDelayStartTime(BAbsTime v) { set(delayStartTime, v, null); }

  /**
   * Number of components waiting to start after the interstart delay.
   *
   * Slot for the {@code numObjectsWaiting} property.
   * @see #getNumObjectsWaiting
   * @see #setNumObjectsWaiting
   */
  public static final Property numObjectsWaiting = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);

  /**
   * Get the {@code numObjectsWaiting} property.
   * Number of components waiting to start after the interstart delay.
   * @see #numObjectsWaiting
   */
  public int getNumObjectsWaiting() { return getInt(numObjectsWaiting); }

  /**
   * Set the {@code numObjectsWaiting} property.
   * @see #numObjectsWaiting
   */
  public void setNumObjectsWaiting(int v) { setInt(numObjectsWaiting, v, null); }

  /**
   * Slot for the {@code delayTimerExpired} action.
   * @see #delayTimerExpired()
   */
  public static final Action delayTimerExpired = newAction(0, null);

  /**
   * Invoke the {@code delayTimerExpired} action.
   * @see #delayTimerExpired
   */
  public void delayTimerExpired() { invoke(delayTimerExpired, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInterstartDelayMaster.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Populate the slave link with this component's absolute ord
   */
  @Override
  public void started()
  {
    // The absolute ord is published so that controls can use it as their master ord.
    setSlaveLink(getAbsoluteOrd());
  }

  /**
   * Grant permission to the first output requested and deny the rest,
   * adding them to the waiting list. The delay expiry is scheduled.
   */
  public boolean checkInterstartDelay(BComponent output, BRelTime delay)
  {
    // activeDelay works as a mutex. Only the requester that arrives while it is false is granted,
    // and then it starts the timer.
    if (!getActiveDelay())
    {
      long dtime = delay.getMillis();
      if (dtime == 0)
        dtime = getDefaultDelay().getMillis();

      // When both delays are zero, permission is granted without taking the mutex or scheduling a
      // timer, so other requesters are not blocked.
      if (dtime == 0)
        return true;

      // set the timer values
      activeDelayEndTime = Clock.ticks() + dtime;
      // These properties only describe the running delay. Only activeDelay and the scheduled
      // action affect behaviour.
      setDelayStartTime(Clock.time());
      setActiveDelay(true);
      // For example, a request with delay 0 and a default of 30 s blocks every other start until
      // the action fires 30 s later.
      setDelayTime(BRelTime.make(dtime));

      // set the delay to expire after the interstart delay value
      Clock.schedule(this, BRelTime.make(dtime),
                     delayTimerExpired, null);
      // The granted requester is never added to the wait list.
      return true;
    }
    else
    {  
      // only keep them in the list once
      if (!waitList.contains(output))
      {
        // Because of the contains check, a point denied several times is queued once and keeps its
        // original place in the FIFO order.
        waitList.addElement(output);
        setNumObjectsWaiting(waitList.size());
      }
      
      // A denied requester must rely on doDelayTimerExpired to re-execute it. It is not notified
      // in any other way.
      return false;
    }
  }

  /**
   * Handler for the delayTimerExpired action.
   */
  public void doDelayTimerExpired()
  {
    System.out.println("*************** doDelayTimeExpired");
    // Releasing the mutex before re-executing lets the dequeued point's checkInterstartDelay call
    // be granted and start the next delay.
    setDelayStartTime(BAbsTime.DEFAULT);
    setActiveDelay(false);

    // Execute points in the waiting list until one of them starts a new delay
    while (!waitList.isEmpty() && !getActiveDelay())
    {
      // get the first remaining point in the list
      BControlPoint point = (BControlPoint)waitList.elementAt(0);
      // The point is removed before execute, so its re-request finds activeDelay false instead of
      // queueing it again. Points are released until one starts a new delay.
      waitList.removeElementAt(0);
      // The cast requires every queued component to be a BControlPoint.
      point.execute();
      
    }

    // Update list size
    setNumObjectsWaiting(waitList.size());
  }

////////////////////////////////////////////////////////////////
// Kit Support Methods
////////////////////////////////////////////////////////////////

  // Clock tick at which the active delay ends
  long activeDelayEndTime = 0;
  /**
   * The wait list is an in-memory FIFO of denied requesters. It is not persisted, so it is empty
   * after a restart.
   */
  int activeDelayTime = 0;
  Vector<BComponent> waitList = new Vector<BComponent>();
}
