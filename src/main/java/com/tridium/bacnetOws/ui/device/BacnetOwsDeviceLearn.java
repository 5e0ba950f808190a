/*
 * Extends the BACnet device learn mode so that, when a GetEnrollmentSummary or GetEventInformation
 * job finishes, its results or failure cause are shown in dialogs. Jobs of any other type go to
 * the inherited handler. On success, each BString child of the job is turned into text by the
 * matching NEnrollmentSummary, NEventSummary or NAlarmSummary fromJob method, and the texts are
 * joined in a text pane. On failure, the job's failureCause string, or an empty string if it is
 * absent, is formatted into the fail text. All text comes from the lexicon made for this class.
 */
package com.tridium.bacnetOws.ui.device;

import com.tridium.bacnet.asn.NAlarmSummary;
import com.tridium.bacnet.asn.NEnrollmentSummary;
import com.tridium.bacnet.asn.NEventSummary;
import com.tridium.bacnet.ui.device.BacnetDeviceLearn;
import com.tridium.bacnetOws.job.BGetEnrollmentSummaryJob;
import com.tridium.bacnetOws.job.BGetEventInformationJob;

import java.text.MessageFormat;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.sys.BString;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.util.UiLexicon;

/**
 * BACnet Network Driver Device Manager Learn Mode.
 *
 */
public class BacnetOwsDeviceLearn extends BacnetDeviceLearn
{

  public BacnetOwsDeviceLearn(BBacnetOwsDeviceManager mgr)
  {
    super(mgr);
  }

  public void jobComplete(BJob job)
  {
    Type jobType = job.getType();
    // The job is leased before its state, properties and children are read below.
    job.lease(1);
    if (jobType == BGetEnrollmentSummaryJob.TYPE)
    {
      if (job.getJobState() == BJobState.success)
      {
        BTextEditorPane pane = new BTextEditorPane("", 20, 120, false);
        StringBuffer sb = new StringBuffer(owslex.getText("getESumm.header"));
        // The job's filter property follows the header, and the blank line separates it from the
        // summaries.
        sb.append("Filter:").append(job.get("filter"));
        sb.append("\n\n");
        
        // Each BString child is taken as one encoded summary, so a job with none shows only the
        // header and filter.
        BString[] esums = (BString[])job.getChildren(BString.class);
        for(int i=0; i < esums.length; i++)
        {
          sb.append(NEnrollmentSummary.fromJob(esums[i].getString()));
        }

        pane.setText(sb.toString());
        BDialog.message(getManager(), owslex.getText("getESumm.title"), pane);
      }
      else  // handle failure
      {
        // A missing failureCause becomes an empty string, so the fail pattern gets empty text
        // instead of the word null.
        BString s = (BString)job.get("failureCause");
        String cause = (s != null)?s.getString():"";
        String msg = MessageFormat.format(owslex.getText("getESumm.fail"), cause);
        BDialog.message(getManager(), owslex.getText("getESumm.title"), msg);
      }
    }
    else if (jobType == BGetEventInformationJob.TYPE)
    {
      if (job.getJobState() == BJobState.success)
      {
        BTextEditorPane pane = new BTextEditorPane("", 20, 120, false);
        StringBuffer sb = new StringBuffer();
        String msg = null;
        String cause = null;
        BString s=null;
        // Even on success the job reports which service produced its data, and this value decides
        // how the result is shown.
        int returnValue = ((BGetEventInformationJob)job).getServiceChoice();

        switch (returnValue)
        {
          case 3:   // fell back to alarm summary
            s = (BString)job.get("failureCause");
            cause = (s != null)?s.getString():"";
            msg = MessageFormat.format(owslex.getText("getEventInfo.fail"), cause);
            // The user first sees a notice that the service is unsupported and that alarm
            // summaries follow, with a warning.
            sb.append(owslex.getText("getEventInfo.unsupported"))
            .append("\n").append(owslex.getText("getEventInfo.alarmSummary"))
            .append("\n(").append(owslex.getText("getASumm.warning")).append(")");
            BDialog.message(getManager(), owslex.getText("getEventInfo.title"), sb.toString());

            // Clearing the buffer lets it build the second dialog's text, the alarm list.
            sb.setLength(0);
            sb.append(owslex.getText("getASumm.header")).append("\n\n");
            BString[] alarms = (BString[])job.getChildren(BString.class);
            for(int i=0; i < alarms.length; i++)
              sb.append(NAlarmSummary.fromJob(alarms[i].getString()));
            pane.setText(sb.toString());
            BDialog.message(getManager(), owslex.getText("getASumm.title"), pane);
            break;
          case 29:   // event information results
            sb.append(owslex.getText("getEventInfo.header")).append("\n\n");
            BString[] events = (BString[])job.getChildren(BString.class);
            for(int i=0; i < events.length; i++)
            {
              sb.append(NEventSummary.fromJob(events[i].getString()));
            }
            pane.setText(sb.toString());
            BDialog.message(getManager(), owslex.getText("getEventInfo.title"), pane);
            break;
          // Any other service value is treated as a failure even though the job succeeded, so the
          // formatted failureCause is shown in the pane.
          default:
            s = (BString)job.get("failureCause");
            cause = (s != null)?s.getString():"";
            msg = MessageFormat.format(owslex.getText("getEventInfo.fail"), cause);
            pane.setText(msg);
            BDialog.message(getManager(), owslex.getText("getEventInfo.title"), pane);
            break;
        }
      }
      else // failure
      {
        BString s = (BString)job.get("failureCause");
        String cause = (s != null)?s.getString():"";
        String msg = MessageFormat.format(owslex.getText("getEventInfo.fail"), cause);
        BDialog.message(getManager(), owslex.getText("getEventInfo.title"), msg);
      }
    }
    else
    {
      // Other job types keep the inherited completion handling.
      super.jobComplete(job);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  UiLexicon owslex = UiLexicon.makeUiLexicon(BacnetOwsDeviceLearn.class);

}
