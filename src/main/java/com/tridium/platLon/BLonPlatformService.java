package com.tridium.platLon;

import com.tridium.platform.BPlatformService;

import java.util.logging.Logger;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The LonPlatformService is the class
 * that acts as the middle ware between
 * the NPlatformNode JNI code on the defined
 * platform.
 */
public abstract class BLonPlatformService
  extends BPlatformService
{
  /*-
  class BLonPlatformService
  {
    properties
    {
    }
    actions
    {
    }
    topics
    {
    }
  }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  /*@ $com.tridium.platLon.BLonPlatformService(2979906276)1.0$ @*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Each subclass keeps its own TYPE; getType must return the one for the concrete class.
   */
  public static final Type
    TYPE = Sys.loadType(BLonPlatformService.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////

  public
  BLonPlatformService()
  {
    // The description text comes from the module lexicon under the key
    // LonPlatformService.description, so every subclass shows the same description unless it sets
    // its own.
    setPlatformServiceDescription(getLexicon().getText("LonPlatformService.description"));
  }


  /**
   * Get all the service type this instance can attach to.
   *
   * @return array of service type that this implements
   */
  public Type[] getServiceTypes()
  {
    // Only this abstract type is listed, so each platform subclass is found under the common
    // LonPlatformService type and not under its own.
    return new Type[] { TYPE };
  }

  /**
   * The feature license required to install and run this service.
   */
  @Override
  public String getLicenseFeature()
  {
    // This license feature name is the one that gates install and run for every LON platform
    // subclass.
    return "lonworks";
  }


  /////////////////////////////////////////////////////////////////
  // LON Data Transport and Mgmt
  /////////////////////////////////////////////////////////////////

  /**
   * Open a network channel for communication
   * with the device connected to LON
   * interface.
   */
  public abstract int driverInit(String deviceName) throws Exception;


  /**
   * Write to the lon interface
   */
  public abstract void write(int handle, byte[] netBytes, int msgLen)  throws Exception;

  /**
   * Read from the lon interface
   */
  public abstract boolean read(int handle , byte[] buf)  throws Exception;

  /**
   * Close the network connection; does nothing by default.
   */
  public void
  close(int ldvHandle)
  {
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  public static Logger log = Logger.getLogger("platlon"); // get log
}
