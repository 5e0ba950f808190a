// Stand-in for the batch job module's step log file (com.tridium.batchJob): the record of one
// step's run that a step summary leads to; here the run's details as the service keeps them.
package com.tridium.batchJob;

import javax.baja.batchJob.BIJobStepSummary;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;

public class BBatchJobStepLogFile
{
  public static BBatchJobStepLogFile find(BIJobStepSummary summary, BObject base)
  {
    if (summary == null || summary.getStepDetails() == null) throw new UnresolvedException("no step log");
    return new BBatchJobStepLogFile(summary.getStepDetails());
  }

  private BBatchJobStepLogFile(BJobStepDetails details) { this.details = details; }

  public BJobStepDetails getDetails() { return details; }

  private final BJobStepDetails details;
}
