/*
 * Represents a remote BACnet device on an Aws network that can create and delete objects on
 * itself. Each action passes its parameters to a job class and returns the ord produced by
 * submitting that job, so callers follow the work through the job rather than through an object
 * reference. Two topics carry creation and deletion events as strings. The device may sit only
 * under an Aws network or an Aws device folder.
 */
package com.tridium.bacnetAws;

import com.tridium.bacnetAws.datatypes.BCreateObjectParameters;
import com.tridium.bacnetAws.datatypes.BObjectParameters;
import com.tridium.bacnetAws.job.BBacnetCreateObjectJob;
import com.tridium.bacnetAws.job.BBacnetDeleteObjectJob;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnetAws.config.BBacnetAwsConfigDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BBacnetAwsDevice extends BBacnetDevice. It contains BacnetAws specific objects.
 * 
 */
public class BBacnetAwsDevice
    extends BBacnetDevice
{
   ////////////////////////////////////////////////////////////////
   // Properties
   ////////////////////////////////////////////////////////////////

  public static final Property config = newProperty(0, new BBacnetAwsConfigDeviceExt(), null);

  /**
   * By the framework's do-prefixed convention, invoking this action reaches doCreateObject below.
   */
  public static final Action createObject = newAction(4, new BCreateObjectParameters(), null);

   /**
    * Invoke as an Action.
    */
   public BOrd createObject( BCreateObjectParameters parameter ) { return (BOrd) invoke( createObject, parameter, null ); }

  public static final Action deleteObject = newAction(4, new BObjectParameters(), null);

   /**
    * Invoke as an Action.
    */
   public BOrd deleteObject( BObjectParameters parameter ) { return (BOrd) invoke( deleteObject, parameter, null ); }

  public static final Topic objectCreated = newTopic(0, null);

  /**
   * Fires objectCreated with the given string as the event payload.
   */
  public void fireObjectCreated( BString event) { fire(objectCreated, event, null); }

  public static final Topic objectDeleted = newTopic(0, null);

  public void fireObjectDeleted( BString event) { fire(objectDeleted, event, null); }

   //////////////////////////////////////////////////////////////////////////
   // Component
   //////////////////////////////////////////////////////////////////////////

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BBacnetAwsDevice.class);

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Rejects any parent other than an Aws network or an Aws device folder, so a plain BACnet
    // network or folder cannot hold this device.
    return (parent instanceof BBacnetAwsNetwork || // devices
            parent instanceof BBacnetAwsDeviceFolder);      // device subfolders
  }

   public BOrd doCreateObject(BCreateObjectParameters parameter)
   {
     // Builds a create-object job bound to this device and submits it with a null context. The
     // returned ord refers to the job, not to any created object.
     return new BBacnetCreateObjectJob(this, parameter).submit(null);
   }

   public BOrd doDeleteObject(BObjectParameters parameter)
   {
     // Same pattern as doCreateObject, but uses the delete job with the ords or object ids carried
     // in the parameters.
     return new BBacnetDeleteObjectJob(this, parameter).submit(null);
   }
}
