/*
 * Reports the outcome of finished jobs in a message dialog. Reinitialize-device and
 * device-communication-control jobs get a success text, or a fail text built from the job's
 * failureCause. Every other job type goes to the inherited jobComplete. Job types are matched by
 * exact Type identity, so subtypes of those two jobs also go to the superclass.
 */
package com.tridium.bacnetAws.ui.device;

import com.tridium.bacnetAws.job.BDeviceCommControlJob;
import com.tridium.bacnetAws.job.BReinitializeDeviceJob;
import com.tridium.bacnetOws.ui.device.BacnetOwsDeviceLearn;

import java.text.MessageFormat;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.sys.BString;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.util.UiLexicon;

public class BacnetAwsDeviceLearn extends BacnetOwsDeviceLearn
  {
    public BacnetAwsDeviceLearn(BBacnetAwsDeviceManager mgr)
    {
      super(mgr);
    }

    /**
     * Custom job listener allows us to hide away job details and give the
     * user results of the job.
     */
    public void jobComplete(BJob job)
    {
      String msg;
      Type jobType = job.getType();
      // The job is leased before its state and failureCause are read.
      job.lease(1);

      if (jobType == BReinitializeDeviceJob.TYPE)
      {
        msg = null;
        if (job.getJobState() == BJobState.success)
        {
          msg = awslex.getText("reinitDevice.success");
        }
        else
        {
          BString s = (BString)job.get("failureCause");
          // A missing failureCause becomes an empty string, not null, as the first MessageFormat
          // argument.
          String cause = (s != null) ? s.getString() : "";
          msg = MessageFormat.format(awslex.getText("reinitDevice.fail"), cause);
        }

        BDialog.message(getManager(), awslex.getText("reinitDevice.title"), msg);
      }
      else if (jobType == BDeviceCommControlJob.TYPE)
      {
        msg = null;
        if (job.getJobState() == BJobState.success)
          msg = awslex.getText("devCommCtrl.success");
        else
        {
          BString s = (BString)job.get("failureCause");
          String cause = (s != null) ? s.getString() : "";
          msg = MessageFormat.format(awslex.getText("devCommCtrl.fail"), cause);
        }

        BDialog.message(getManager(), awslex.getText("devCommCtrl.title"), msg);
      }
      else
      {
        // Jobs of any other type, such as backup and restore submissions, keep the inherited
        // handling.
        super.jobComplete(job);
      }
    }
    
    /**
     * Instance lexicon for this class's keys, separate from the manager's wslex used by the
     * controller.
     */
    UiLexicon awslex = UiLexicon.makeUiLexicon(BacnetAwsDeviceLearn.class);

  }
