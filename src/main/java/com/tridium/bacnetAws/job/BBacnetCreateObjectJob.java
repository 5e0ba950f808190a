/*
 * Creates objects in a remote BACnet device and adds a matching local object component for each
 * under a parent component. run parses parallel lists of object ids and names from the parameters
 * and asks the device to create each object. A negative instance number lets the device choose the
 * instance. Each object that is created becomes a BBacnetObject named from the list. A
 * BacnetException on one object is logged and the loop moves on to the next.
 */
package com.tridium.bacnetAws.job;

import com.tridium.bacnet.job.BDeviceManagerJob;
import com.tridium.bacnetAws.datatypes.BCreateObjectParameters;
import com.tridium.driver.util.StringUtil;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.BBacnetObject;
import javax.baja.bacnet.BacnetException;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetCreateObjectJob creates objects in a BACnet device and adds them under the parent component.
 */
public class BBacnetCreateObjectJob
  extends BDeviceManagerJob
{
  /*-
  class BBacnetCreateObjectJob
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
public static final Type TYPE = Sys.loadType(BBacnetCreateObjectJob.class);



//endregion /*+ @end type +*/

//endregion /*+ ------------- END COMPONENT GENERATED CODE ----------- */
  
  BCreateObjectParameters params;
  BBacnetDevice dev;

  public BBacnetCreateObjectJob()
  {
  }
  
  /**
   * The job's network is taken from the device.
   */
  public BBacnetCreateObjectJob(BBacnetDevice d, BCreateObjectParameters p)
  {
    super((BBacnetNetwork)d.getNetwork());
    dev = d;
    params = p;
  }

  @Override
  public void run(Context cx) throws Exception {
    
      // The names list is indexed by the same position as the ids, so it needs at least as many
      // entries.
      BBacnetObjectIdentifier[] oids = (BBacnetObjectIdentifier[])StringUtil.getSimpleArray(params.getObjectIds(), BBacnetObjectIdentifier.DEFAULT);      
      String[] names = StringUtil.getStringArray(params.getNames());
      BComponent parent = (BComponent)params.getParentOrd().get();
      
      for (int i = 0; i < oids.length; i++)
      {
          String name = names[i];
          try
          {
              BBacnetObjectIdentifier oid = oids[i], returned = null;

              // With a negative instance only the object type is sent, so the device picks the
              // instance; otherwise the full identifier is requested.
              if (oid.getInstanceNumber() < 0)
                  returned = bacnet.getBacnetComm().createObject(dev.getAddress(), oid.getObjectType(), null);
              else
                  returned = bacnet.getBacnetComm().createObject(dev.getAddress(), oid, null);
              // A null result is skipped without any log entry.
              if (returned != null)
              {
                  BBacnetObject bo = BBacnetObject.make(returned);
                  bo.setObjectName(name);
                  // check for instance == -1, which means already exists!
                  if (bo.getObjectId().getInstanceNumber() < 0)
                      throw new BacnetException("Duplicate Object Id");

                  // The component is added under the same name that was set as its object name.
                  parent.add(name, bo);
                  log().message("Created " + name);
              }
          }
          catch (BacnetException e)
          {
              // Per-object failures are printed and logged without stopping the remaining
              // creations.
              e.printStackTrace();
              log().failed("Error creating " + name, e);
          }
      }      
  }
}
