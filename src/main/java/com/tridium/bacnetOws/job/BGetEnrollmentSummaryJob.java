/*
 * Sends one GetEnrollmentSummary request to the device address in a BGetESummConfig and adds each
 * returned summary to the job as a child. The full constructor stores the config and also adds it
 * as the "filter" child. The no-argument constructor leaves the config null, so run returns at
 * once. run requires the network to be set, and its exception message directs callers to
 * BacnetNetwork.submitDeviceManagerJob. On success the job completes with success; on any
 * exception it adds a failureCause child, logs a failure and rethrows.
 */
package com.tridium.bacnetOws.job;

import com.tridium.bacnet.asn.NEnrollmentSummary;
import com.tridium.bacnet.job.BDeviceManagerJob;
import com.tridium.bacnetOws.datatypes.BGetESummConfig;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.job.BJobState;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Job that sends a GetEnrollmentSummary request to a device and adds
 * each returned enrollment summary to the job.
 *
 */
public class BGetEnrollmentSummaryJob extends BDeviceManagerJob
{
  // getEnrollmentSummary-Request ::= SEQUENCE {
  //     acknowledgmentFilter          [0] ENUMERATED{
  //         all (0),
  //         acked (1),
  //         not-acked (2)
  //         },
  //     enrollmentFilter              [1] RecipientProcess OPTIONAL,
  //     eventStateFilter              [2] ENUMERATED{
  //         offnormal (0),
  //         fault (1),
  //         normal (2),
  //         all (3),
  //         active (4)
  //         } OPTIONAL,
  //     eventTypeFilter               [3] EventType OPTIONAL,
  //     priorityFilter                [4] SEQUENCE {
  //         minPriority                   [0] Unsigned (0..255),
  //         maxPriority                   [1] Unsigned (0..255)
  //         } OPTIONAL,
  //     notificationClassFilter       [5] Unsigned OPTIONAL
  //     }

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
  public static final Type TYPE = Sys.loadType(BGetEnrollmentSummaryJob.class);
  //  Instance Fields
  private BGetESummConfig params;
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BGetEnrollmentSummaryJob()
  {
  }
  public BGetEnrollmentSummaryJob(BBacnetNetwork bacnet, BGetESummConfig params)
  {
    super(bacnet);
    this.params = params;
    // The same config object is kept in the field for run and exposed as the "filter" child, so
    // the criteria are part of the job's state.
    add("filter", params);
  }

  ////////////////////////////////////////////////////////////////
  // Run
  ////////////////////////////////////////////////////////////////
  public void run(Context cx) throws Exception
  {
    if (bacnet == null) {
      throw new IllegalStateException("Must submit thru BacnetNetwork.submitDeviceManagerJob()");
    }
    // A job built with the no-argument constructor has no params, so run ends here without sending
    // a request or calling complete.
    if (params == null) {
      return;
    }
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Getting enrollment information from " + params.getDeviceAddress() + "\nCriteria:" + params);
    }
    try {
      // The acknowledgment and event state ordinals are passed even at their defaults. Enrollment
      // and event type become null when unused, priority always goes as a two-element {min, max}
      // array, and the notification class is -1 when unused.
      Vector<NEnrollmentSummary> esum = client().getEnrollmentSummary(
        params.getDeviceAddress(),
        params.getAcknowledgmentFilter().getOrdinal(), params.getEnrollmentFilter(),
        params.getEventState().getOrdinal(), params.getEventTypeFilter(),
        new int[]{params.getPriority().getMinPriority(), params.getPriority().getMaxPriority()},
        params.getNotificationClassFilter());

      logger.fine("Enrollment Summary response:");
      Iterator<NEnrollmentSummary> it = esum.iterator();
      // Pre-increment in the print numbers the summaries from 1.
      int i = 0;
      while (it.hasNext()) {
        NEnrollmentSummary nesum = it.next();
        System.out.println("\nEnrollmentSummary #" + ++i + ":" + nesum);
        // Each summary's toJob result is added with a null name.
        add(null, nesum.toJob());
      }
      System.out.println("\n");
      log().success(lex.getText("getESumm.success"));
      // The job is marked as succeeded only after every summary has been added.
      complete(BJobState.success);
    }
    catch (Exception e) {
      logger.log(Level.INFO, "Exception sending GetEnrollmentSummary to " + params.getDeviceAddress() + ": " + e, e);
      // The exception is the format argument for the lexicon's getESumm.fail pattern.
      String msg = MessageFormat.format(lex.getText("getESumm.fail"), e);
      add("failureCause", BString.make(e.toString()));
      log().failed(msg);
      // The failureCause child and the failed log entry are in place before the exception
      // propagates to the job framework.
      throw e;
    }
  }
  static Lexicon lex = Lexicon.make("bacnetOws");
}
