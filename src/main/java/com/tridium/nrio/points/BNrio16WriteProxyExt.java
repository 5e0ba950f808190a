package com.tridium.nrio.points;

import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.nrio.BIWritable;
import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio16WriteProxyExt is the BProxyExt representation for writeable
 * NRIO16 proxy points.
 *
 */

public class BNrio16WriteProxyExt
  extends BNrio16ProxyExt
  implements BIBasicPollable, BIWritable, NrioMessageConst
{

//////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////

  /** Shouldn't ever call this explicitly. */
  public BNrio16WriteProxyExt()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNrio16WriteProxyExt.class);

////////////////////////////////////////////////////////////////
// Pollable Proxy interface
////////////////////////////////////////////////////////////////

  /**
   * Remember the started instance so a conflicting change can be undone.
   */
  public void started()
    throws Exception
  {
    // The base start-up runs first and may disable this proxy because of a conflict, before the
    // instance is recorded below.
    super.started();

    if (isRunning())
    {
      BNrioNetwork network = (BNrioNetwork)getNetwork();
      // Stores the starting instance so a later change to a conflicting instance can be reverted
      // to it.
      undoInstance = getInstance();
    }
  }

  public void stopped()
    throws Exception
  {
    if (isRunning())
    {
      BNrioNetwork network = (BNrioNetwork)getNetwork();
      // Also unsubscribes here, even though the base stopped() unsubscribes too; a second
      // unsubscribe is harmless to the shown flow.
      network.getPollScheduler().unsubscribe(this);
    }

    super.stopped();
  }

  /**
   * Should we subscribe to the nrio driver when the point is read from history?
   */
  public boolean requiresPointSubscription()
  {
    return false;
  }


  public void readSubscribed(Context cx)
    throws Exception
  {
  }

  public void readUnsubscribed(Context cx)
    throws Exception
  {
  }
    
  /**
   * Check for instance conflicts when the instance or enabled property changes.
   */
  public void changed(Property prop, Context context)
  {
    // Values set while decoding are skipped below, so loading a station does not trigger conflict
    // checks.
    super.changed(prop, context);

    // if we aren't running, we shouldn't queue anything
    if ((isRunning()) && (context != Context.decoding))
    {
      // Check to make sure instance number
      // if it's a new instance number, make sure it doesn't
      // conflict with existing instance number
      // if so, put in fault

      if (prop.equals(instance))
      {
        // The point is checked with its new instance already set; on a conflict, the instance goes
        // back to the last accepted value.
        BControlPoint conflictPoint = device().checkForProxyExtConflicts(getParentPoint());
        if (conflictPoint != null)
        {
          readFail(getLexicon().getText("readFail.pointInstanceConflict") + " " + conflictPoint.getName());
          // Calling setInstance here causes changed() to run again with the old instance, which
          // then passes the check and updates undoInstance.
          setInstance(undoInstance);
        }
        else
        {
          undoInstance = getInstance();
        }
        // Device values are refreshed whether or not the change was accepted.
        device().updateProxyValues();
      }
      else if ((prop.equals(enabled)) && (getEnabled()))
      {
        // The check runs only when the proxy is being enabled; disabling it never checks for
        // conflicts.
        BControlPoint conflictPoint = device().checkForProxyExtConflicts(getParentPoint());
        if (conflictPoint != null)
        {
          readFail(getLexicon().getText("readFail.pointInstanceConflict") + " " + conflictPoint.getName());
          setEnabled(false);
        }
        else
        {
          // Clears any earlier conflict fault by reporting the current read value as good.
          readOk(getReadValue());
        }

        device().updateProxyValues();
      }
    }
  }

  public void poll()
  {
    BNrioNetwork network = network();
    // explicit call to log.isTraceOn since we're building string up
    // front - more efficient this way if trace isn't on
    if (network.getLog().isTraceOn())
      network.getLog().trace(this + ".poll()");

    // Writable points echo their own write value, while all other points ask the device to refresh
    // every proxy value.
    read();

    // we'll only maintain subscription while the status is stale
    if (!getStatus().isStale())
    {
      // Once a read has cleared the stale status, the point stops being polled until something
      // subscribes it again.
      network.getPollScheduler().unsubscribe(this);
    }
  }

  private void read()
  {
    if (getParentPoint().isWritablePoint())
      readOk(getWriteValue());
    else
      device().updateProxyValues();
  }

////////////////////////////////////////////////////////////////
// Proxy methods
////////////////////////////////////////////////////////////////

  public boolean write(Context cx)
    throws Exception
  {
    // Uses the point's active output value; a null status means no write is made and nothing is
    // echoed back.
    BStatusValue out = getWriteValue();

    // no write if the output value is null
    if (!out.getStatus().isNull())
    {
      BNrioNetwork network = network();

      // always update read value with output value,
      // since nrio machine won't send update on bit change
      readOk(out);

      // now try to write
      writeData(out);
    }

    // Returning false means the framework does not treat this call as a completed write; the
    // result is reported through writeOk or writeFail.
    return false;
  }

  /**
   * Write the value to the device output and report the result.
   */
  @Override
  public void writeData(BStatusValue out)
  {
    // A null network means the proxy is not mounted under an NRIO network, so the method returns
    // quietly without reporting anything.
    BNrioNetwork network = (BNrioNetwork)getNetwork();

    // make sure we're bound to a nrio 16 device
    if (network == null)
      return;
    if (!(device() instanceof BNrio16Module))
      return;

    // Non-zero by default, so a value that is not boolean ends in writeFail with code 1.
    int wrStatus = 1;

    // Only boolean values are written, through setDoValue; a status code of 0 from the device
    // means success.
    if (isBoolean())
      wrStatus  = device().setDoValue( ((BStatusBoolean)out).getValue(), getInstance());
    else
    {
      network.getLog().message("**** subclass should override writeData *******");
    }
    if (wrStatus == 0)
      writeOk(out);
    else
      writeFail("writeError: " + wrStatus);
  }

  @Override
  public String toString(Context cx)
  {
    return super.toString(cx);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  protected BNrioDevice device()
  {
    // Widens the base class's device() to BNrioDevice, which lets writeData's instanceof check
    // reject other module kinds.
    return (BNrioDevice)getDevice();
  }

  protected BNrioNetwork network()
  {
    return (BNrioNetwork)getDevice().getNetwork();
  }

  /**
   * Is this proxy extension handling boolean values.
   * @return true if the extension is a BBoolean, false otherwise.
   */
  public boolean isBoolean()
  {
    return getParentPoint().getOutStatusValue() instanceof BStatusBoolean;
  }

  /**
   * Is this proxy extension handling enumerated values.
   */
  public boolean isEnum()
  {
    return getParentPoint().getOutStatusValue() instanceof BStatusEnum;
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  public static final byte[] ACTIVE_DATA = new byte[] { 0x01 };
  /**
   * Same byte values as in BNrio16ProxyExt; these fields hide that class's ACTIVE_DATA and
   * INACTIVE_DATA.
   */
  public static final byte[] INACTIVE_DATA = new byte[] { 0x00 };

  // used to undo instance change if new instance conflict
  private int undoInstance = -1;
}
