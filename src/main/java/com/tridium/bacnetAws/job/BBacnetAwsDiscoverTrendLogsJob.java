package com.tridium.bacnetAws.job;

import com.tridium.bacnet.job.BBacnetDiscoverTrendLogsJob;
import com.tridium.bacnetAws.history.BBacnetAwsHistoryDeviceExt;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job that discovers trend log, trend log multiple and event log objects of a BACnet device.
 * @see com.tridium.bacnet.job.BBacnetDiscoverTrendLogsJob
 */
public class BBacnetAwsDiscoverTrendLogsJob
    extends BBacnetDiscoverTrendLogsJob
{
/*-
class BBacnetAwsDiscoverTrendLogsJob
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
public static final Type TYPE = Sys.loadType(BBacnetAwsDiscoverTrendLogsJob.class);



//endregion /*+ @end type +*/

//endregion /*+ ------------- END COMPONENT GENERATED CODE ----------- */

  /**
   * Constructor necessary for serialization
   */
  public BBacnetAwsDiscoverTrendLogsJob()
  {
  }
  
  /**
   * Constructor
   */
  public BBacnetAwsDiscoverTrendLogsJob(BBacnetAwsHistoryDeviceExt deviceExt)
  {
    // The filtering of object types is done by doForId below.
    super(deviceExt);
  }

  // 20 = trend log, 27 = trend log multiple, 25 = event log
  protected boolean doForId(BBacnetObjectIdentifier objectId)
  {
    // Only object types 20, 27 and 25 are selected; all other types are skipped.
    return objectId.getObjectType() == 20
              || objectId.getObjectType() == 27
              || objectId.getObjectType() == 25;
  }
}
