/*
 * Resolves each ord of a vector against the alarm service as an alarm source extension and sets or
 * clears the transition mask in its alarm enable bits. It logs and reports progress for each ord.
 * A cancel stops the loop before the next ord. Failures are collected and fail the job only after
 * every ord was tried.
 */
package com.tridium.alarm;

import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BOrd;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmExtStatusJob switches one alarm transition (to offnormal or to
 * fault) of a set of alarm extensions on or off.  The alarm service submits
 * it; one failure fails the job, the others are still done.
 */
public class BAlarmExtStatusJob
  extends BJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmExtStatusJob.class);

  public BAlarmExtStatusJob(BAlarmService alarmService, BVector extOrds, int transition, boolean enable)
  {
    this.alarmService = alarmService;
    this.extOrds = extOrds;
    this.transition = transition;
    this.enable = enable;
  }

  /**
   * With this constructor alarmService stays null, so doRun throws at once.
   */
  public BAlarmExtStatusJob() {}

  public void doRun(Context cx)
    throws Exception
  {
    if (alarmService == null) throw new IllegalStateException("Must submit thru AlarmService");
    String what = (enable ? "Enabling " : "Disabling ") + BAlarmTransitionBits.ALL.getTag(transition) + " on selected alarm extensions";
    log().start(what);
    boolean success = true;
    // Math.max keeps the divisor at least 1 for an empty vector; with 4 ords, progress after the
    // second is 2*100/4 = 50.
    int done = 0, total = Math.max(1, extOrds.getSlotCount());
    for (SlotCursor<Property> c = extOrds.getProperties(); c.next(BOrd.class); )
    {
      // Checked before each ord, so extensions changed earlier stay changed.
      if (canceled) throw new JobCancelException();
      BOrd ord = (BOrd)c.get();
      try
      {
        BAlarmSourceExt ext = (BAlarmSourceExt)ord.resolve(alarmService).get();
        int bits = ext.getAlarmEnable().getBits();
        // Example: bits 0b011 with transition 0b010 and enable false gives 0b001.
        bits = enable ? bits | transition : bits & ~transition;
        // Writes only when the bits differ, so an extension already as asked is left untouched.
        if (bits != ext.getAlarmEnable().getBits()) ext.setAlarmEnable(BAlarmTransitionBits.make(bits));
      }
      catch (Exception e)
      {
        log().failed("  Cannot change " + ord, e);
        success = false;
      }
      progress(++done * 100 / total);
    }
    if (!success) throw new Exception("Problems " + what.toLowerCase());
    log().success(what + " complete");
    success();
  }

  public void doCancel(Context cx)
  {
    canceled = true;
    // Moves to canceling only from a running state.
    if (getJobState().isRunning()) setJobState(BJobState.canceling);
  }

  private BAlarmService alarmService;
  private BVector extOrds;
  private int transition;
  private boolean enable;
  private volatile boolean canceled;
}
