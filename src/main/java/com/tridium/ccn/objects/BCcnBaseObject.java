/*
 * Base component for CCN objects that must sit somewhere beneath a CCN device. It finds its
 * nearest device and network ancestors by walking up the parent chain and caches them in the
 * device and network fields, and started() fills both caches up front. amIOutOfService reads the
 * cached device, and commSuccess updates a private comms flag according to the registered field.
 * The class also holds status-flag codes, outcome codes and action codes for other code to use.
 */
package com.tridium.ccn.objects;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;

import javax.baja.log.Log;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnBaseObject
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(com.tridium.ccn.objects.BCcnBaseObject.class);

  /**
   * Scans the whole ancestor array, so a device at any depth is enough; an empty array, or one
   * with no device, throws instead of returning false.
   */
  public boolean isParentLegal(BComponent[] parentage) throws IllegalChildException
  {
    for (int i=0; i<parentage.length; i++)
      if (parentage[i] instanceof BCcnDevice)
        return true;
    throw new IllegalChildException(getType() + " " +
                                    "objects must reside " +
                                    "somewhere under a Ccn device.", null, null);
  }

  public boolean isLinked()
  {
    return true;
  }


  public void started()
    throws Exception
  {
    super.started();
    getCcnDevice();
    getCCNNetwork();
  }

  public BCcnDevice getCcnDevice()
  {
    // The walk runs only while the cache is null, so when no device ancestor exists it repeats on
    // every call; once a device is found, a later move under another device is not seen.
    if( device == null )
    {
      BComplex c = getParent();

      while( c != null )
      {
        if( c instanceof BCcnDevice)
        {
             device = (BCcnDevice)c;
             break;

        }
        else
        {
          c = c.getParent();
        }

      }

    }
     return device;
  }


  public BCcnNetwork getCCNNetwork()
  {
    // Same lazy walk as getCcnDevice, but it stops at the first network ancestor, which may lie
    // above the device.
    if( network == null )
    {
      BComplex c = getParent();

      while( c != null )
      {
        if( c instanceof BCcnNetwork)
        {
             network = (BCcnNetwork)c;
             break;

        }
        else
        {
          c = c.getParent();
        }

      }

    }
     return network;
  }


   BCcnDevice      device = null;

   BCcnNetwork      network = null;
   public Type getType() { return TYPE; }

   /**
    * Codes passed as whichStatus to setPropertiesStatusFlag, in groups of four (down, fault, out
    * of service, override) for all, input and output properties; OUTPUT_DOWN is 8.
    */
   protected static final byte ALL_DOWN      = 0;
   protected static final byte ALL_FAULT     = 1;
   protected static final byte ALL_OOS       = 2;
   protected static final byte ALL_OVR       = 3;
   protected static final byte INPUT_DOWN    = 4;
   protected static final byte INPUT_FAULT   = 5;
   protected static final byte INPUT_OOS     = 6;
   protected static final byte INPUT_OVR     = 7;
   protected static final byte OUTPUT_DOWN   = 8;
   protected static final byte OUTPUT_FAULT  = 9;
   protected static final byte OUTPUT_OOS    = 10;
   protected static final byte OUTPUT_OVR    = 11;

   protected boolean amIOutOfService()
   {
       // A missing device ancestor counts as out of service.
       BCcnDevice dev = getCcnDevice();
       return (dev == null || dev.areYouOutOfService());
    }

  /**
   * The test reduces to polling || !registered: for example, registered=true with polling=false
   * leaves the flag set, while an unregistered object clears it on any success.
   */
  final public void commSuccess(boolean polling)
  {
    // clear the unsuccessful-comms flag when a registered object is polled,
    // or whenever the object is not registered
    if (registered & polling || !registered)
    {
      unsuccessfulCommsFlag = false;
    }
  }

  public void setOutputPropertiesDownStatusFlag(boolean isdown)
  {
    setPropertiesStatusFlag(isdown, OUTPUT_DOWN);
  }

  /**
   * The body is empty here, so setOutputPropertiesDownStatusFlag has no effect unless a subclass
   * overrides this method.
   */
  protected void setPropertiesStatusFlag(boolean bNewStatus, byte whichStatus)
  {
  }

  protected boolean registered = false;
  private boolean unsuccessfulCommsFlag = false;

   public static final int SUCCESSFUL_OPERATION      = 0;
   public static final int NO_OPERATION_NODE_OOS     = 1;
   public static final int UNRESPONSIVE_OPERATION    = 2;
   public static final int UNSUCCESSFUL_OPERATION    = 3;

   public static final int POLL_ACTION  = 0;
   public static final int WRITE_ACTION = 1;
   Log ccnNetworkLog = Log.getLog("CCNNetworkLog");

}
