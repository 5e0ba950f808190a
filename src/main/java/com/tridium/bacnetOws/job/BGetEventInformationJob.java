/*
 * Reads the event information of the device whose object id is held in a BGetEventInfoConfig,
 * choosing the BACnet service from what the device reports as supported. GetEventInformation is
 * preferred, and each summary is added as a child and also handed to the server's event handler.
 * Otherwise GetAlarmSummary is used and its summaries are only added as children. If neither
 * service is supported, a failureCause message is added and run returns without throwing.
 * serviceChoice records the service used (29 or 3) and otherwise keeps its default of -1. Any
 * exception, including an unknown object id, is logged, recorded as failureCause and rethrown.
 */
package com.tridium.bacnetOws.job;

import com.tridium.bacnet.asn.NAlarmSummary;
import com.tridium.bacnet.asn.NEventSummary;
import com.tridium.bacnet.job.BDeviceManagerJob;
import com.tridium.bacnetOws.datatypes.BGetEventInfoConfig;

import java.text.MessageFormat;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.util.BacnetBitStringUtil;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Job that reads the event information of a device, using
 * GetEventInformation if supported and GetAlarmSummary otherwise.
 *
 */
public class BGetEventInformationJob
  extends BDeviceManagerJob
{
  // getEventInformation-Request ::= SEQUENCE {
  //     lastReceivedObjectIdentifier     [0] BACnetObjectIdentifier OPTIONAL
  // }

  public final static Property serviceChoice =
    newProperty(0, -1, null);

  /**
   * Stays at the default -1 unless one of the two services was requested.
   */
  public int getServiceChoice()
  {
    return this.getInt(serviceChoice);
  }

  public void setServiceChoice(int v)
  {
    setInt(serviceChoice, v, null);
  }

  /////////////////////////////////////////////////////////////////
  //  Type
  /////////////////////////////////////////////////////////////////
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Type
   */
  public static final Type TYPE = Sys.loadType(BGetEventInformationJob.class);

  //  Instance Fields
  private BGetEventInfoConfig params;

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * DO NOT USE THIS CONSTRUCTOR.
   */
  public BGetEventInformationJob()
  {
  }

  public BGetEventInformationJob(BBacnetNetwork bacnet, BGetEventInfoConfig params)
  {
    super(bacnet);
    // Unlike the enrollment job, the config is only kept in the field and is not added as a child.
    this.params = params;
  }

  ////////////////////////////////////////////////////////////////
  // Run
  ////////////////////////////////////////////////////////////////

  public void run(Context cx) throws Exception
  {
    if (bacnet == null) {
      throw new IllegalStateException("Must submit thru BacnetNetwork.submitDeviceManagerJob()");
    }
    if (params == null) {
      return;
    }

    try {
      // An unknown object id throws inside the try block, so it too ends with a failureCause child
      // and a rethrow.
      BBacnetDevice device = bacnet.lookupDeviceById(
        params.getObjectId());
      if (device == null) {
        throw new IllegalArgumentException("No BacnetDevice found for objectId " + params.getObjectId());
      }

      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Getting event information from " +
          device.getObjectId() + " at " + device.getAddress() + "...");
      }

      // The bit index names the getEventInformation bit in the services-supported bit string that
      // the device reports.
      if (device.isServiceSupported(
            BacnetBitStringUtil.getBitIndex("BacnetServicesSupported", "getEventInformation"))) {
        // Null is passed for the optional lastReceivedObjectIdentifier from the request grammar
        // above.
        Vector<NEventSummary> v = client().getEventInformation(device.getAddress(), null);
        // GetEventInformation service choice
        setServiceChoice(29);

        ListIterator<NEventSummary> i = v.listIterator();
        while (i.hasNext()) {
          NEventSummary esum = i.next();
          add(null, esum.toJob());
          // Only this branch also feeds summaries to the server's event handler, tagged with the
          // device's object id.
          server().getEventHandler().processEventSummary(esum, device.getObjectId());
        }
      }
      else if (device.isServiceSupported(
                 BacnetBitStringUtil.getBitIndex("BacnetServicesSupported", "getAlarmSummary"))) {
        String msg1 = lex.getText("getEventInfo.unsupported");
        // The unsupported notice goes to the job log before the fallback is tried.
        log().message(msg1);

        String warn = lex.getText("getASumm.warning");
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(msg1 + "\n  Trying GetAlarmSummary - " + warn);
        }
        // The getASumm.warning text is only logged at FINE level; it is not shown in the job log.
        Vector<NAlarmSummary> v = client().getAlarmSummary(device.getAddress());
        // GetAlarmSummary service choice
        setServiceChoice(3);

        ListIterator<NAlarmSummary> i = v.listIterator();
        while (i.hasNext()) {
          NAlarmSummary asum = i.next();
          add(null, asum.toJob());
        }
      }
      else {
        String msg = lex.getText("getASumm.unsupported");
        log().message(msg);

        logger.info(msg);
        // No exception is thrown here, so run returns normally with only this failureCause child.
        add("failureCause", BString.make(msg));
      }

    }
    catch (Exception e) {
      logger.log(Level.INFO, "Exception sending GetEventInformation: " + e, e);
      String msg = MessageFormat.format(lex.getText("getEventInfo.fail"), e);
      add("failureCause", BString.make(e.toString()));
      log().failed(msg);
      // The exception is rethrown after the failure has been recorded, so the job framework still
      // sees it.
      throw e;
    }
  }

  /**
   * The shared "bacnetOws" lexicon supplies the getEventInfo and getASumm texts used above.
   */
  static Lexicon lex = Lexicon.make("bacnetOws");
}
