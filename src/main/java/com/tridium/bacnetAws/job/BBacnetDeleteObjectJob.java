/*
 * Deletes objects on a BACnet device and removes their local components. Object ids and component
 * ords are parsed from the parameter strings and paired by index. Each ord is resolved in the
 * job's component space to get the component and its display name. The component is removed from
 * its parent only after the device delete succeeds.
 */
package com.tridium.bacnetAws.job;

import com.tridium.bacnet.job.BDeviceManagerJob;
import com.tridium.bacnetAws.datatypes.BObjectParameters;
import com.tridium.driver.util.StringUtil;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.BBacnetObject;
import javax.baja.bacnet.BacnetException;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetDeleteObjectJob deletes objects in a BACnet device and removes their components.
 */
public class BBacnetDeleteObjectJob
  extends BDeviceManagerJob
{
  /*-
  class BBacnetDeleteObjectJob
  {
  }
  -*/
//region /*+ ------------- BEGIN COMPONENT GENERATED CODE ------------- */
//region /*+ @interface +*/
////////////////////////////////////////////////////////////////
// +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ 
//+++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ 
////////////////////////////////////////////////////////////////
//endregion /*+ @interface +*/

//region /*+ @begin type +*/
public Type getType() { return TYPE; }
/**
 * Type registered with the framework for this job.
 */
public static final Type TYPE = Sys.loadType(BBacnetDeleteObjectJob.class);



//endregion /*+ @end type +*/

//endregion /*+ ------------- END COMPONENT GENERATED CODE ----------- */
  
  BObjectParameters params;
  /**
   * The target device whose address receives each delete request.
   */
  BBacnetDevice dev;

  public BBacnetDeleteObjectJob()
  {
  }
  
  /**
   * Casts the device's network to BBacnetNetwork for the superclass so bacnet points at that
   * network.
   */
  public BBacnetDeleteObjectJob(BBacnetDevice d, BObjectParameters p)
  {
    super((BBacnetNetwork)d.getNetwork());
    dev = d;
    params = p;
  }

  @Override
  public void run(Context cx) throws Exception {
    
      BBacnetObjectIdentifier[] oids = (BBacnetObjectIdentifier[])StringUtil.getSimpleArray(params.getObjectIds(), BBacnetObjectIdentifier.DEFAULT);      
      // The ords must line up with the object ids, since the entry at index i names the component
      // for oids[i].
      BOrd[] ords = (BOrd[])StringUtil.getSimpleArray(params.getOrds(), BOrd.DEFAULT);
      
      for (int i = 0; i < oids.length; i++)
      {
          // Resolved before the try, so a failure to resolve or cast is not a BacnetException and
          // ends the job.
          BBacnetObject bo = (BBacnetObject)ords[i].resolve(getComponentSpace()).get();
          String name = bo.getDisplayName(null);
          
          try
          {
              // If the device refuses the delete, the exception skips the remove, so the local
              // component stays in place.
              bacnet.getBacnetComm().deleteObject(dev.getAddress(), oids[i]);              
              ((BComponent)bo.getParent()).remove(bo);
              log().message("Deleted " + name);
          }
          catch (BacnetException e)
          {
              e.printStackTrace();
              log().failed("Error deleting " + name, e);
          }
      }      
  }
}
