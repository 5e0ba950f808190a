/*
 * Prepares a QNX JACE for station shutdown when its NRE is missing or older than a fixed release.
 * It turns off auto start on each station that has it, asks the device to reboot, waits until the
 * daemon reports a new session timestamp, and then turns auto start back on for those same
 * stations. Each of the four steps is reported to the listener as its own task, and the cancel
 * hint is checked between steps. Auto start is restored in a finally block, so it still runs when
 * a step fails or is canceled.
 */
package com.tridium.install;

import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.net.SocketException;

import javax.baja.nre.util.Array;
import javax.baja.platform.ICancelHint;
import javax.baja.util.Lexicon;

/**
 * DaemonPlatformUtil provides platform utility methods for
 * Niagara daemon applications.
 *
 */
public class DaemonPlatformUtil
{
  /**
   * On a QNX JACE with an NRE older than 3.0.103, auto start is turned off
   * for all stations, the device is rebooted and auto start is restored.
   */
  public static void doExtraStationShutdownTasks(BDaemonPlatform target, DaemonSessionTaskListener listener, ICancelHint cancelHint)
    throws Exception
  {
    BPart os = target.getOsPart();
    if (os.getPartName().startsWith("qnx-jace") || os.getPartName().startsWith("tridium-qnx7"))
    {
      BPart nre = target.getNrePart();
      // The extra steps run when the NRE part is null or does not meet fixedNre.
      if (nre.isNull() || !nre.meets(fixedNre))
      {
        // A no-op listener is used so that the task calls below need no null checks.
        if (listener == null)
          listener = DaemonSessionTaskListener.NULL_TASK_LISTENER;

        BDaemonSession session = target.getDaemonSession();
        // The timestamp is taken before the reboot; a changed value later shows that the device
        // has restarted.
        String sessionTimestamp = session.getHostProperties().getSessionTimestamp();

        Lexicon lex = Lexicon.make("platform");
        // Records only the stations that were changed, so that only those get auto start back.
        Array<BStationSurrogate> autoStartStations = new Array<BStationSurrogate>(BStationSurrogate.class);

        DaemonSessionTask task = new DaemonSessionTask(lex, "DaemonPlatformUtil.settingAutoStart.title", "DaemonPlatformUtil.settingAutoStart.message");
        try
        {
          listener.taskStarted(task);
          try
          {
            BStationSurrogate[] stations = BStationSurrogate.makeAll(session);
            for(BStationSurrogate station : stations)
            {
              // Canceling here still reaches the outer finally, which restores the stations
              // changed so far.
              checkCanceled(cancelHint);
              if (station.getIsAutoStart())
              {
                // Only auto start is turned off; the station's auto restart setting is passed back
                // as it is.
                station.updateSettings(false, station.getIsAutoRestart());
                autoStartStations.add(station);
              }
            }
          }
          finally { listener.taskFinished(task); }

          task = new DaemonSessionTask(lex, "DaemonPlatformUtil.sendingReboot.title", "DaemonPlatformUtil.sendingReboot.message");
          listener.taskStarted(task);
          try
          {
            // When the normal reboot request returns false, a forced reboot is sent, after one
            // more cancel check.
            if (!session.sendRebootRequest(false))
            {
              checkCanceled(cancelHint);
              session.sendForceRebootRequest();
            }
          }
          finally { listener.taskFinished(task); }

          task = new CancelableDaemonSessionTask(lex, "DaemonPlatformUtil.reconnecting.title", "DaemonPlatformUtil.reconnecting.message", cancelHint);
          listener.taskStarted(task);
          try
          {
            session.getHostProperties().reset();
            boolean connected = false;
            // a new session timestamp means the device has rebooted
            while(!connected)
            {
              checkCanceled(cancelHint);
              try
              {
                // A SocketException while the device is down is ignored and the loop tries again;
                // the loop ends only on a new timestamp or a cancel.
                session.reloadHostProperties(15000);
                connected = !session.getHostProperties().getSessionTimestamp().equals(sessionTimestamp);
              }
              catch(SocketException e) {}
            }
            task.setMessage(lex.getText("DaemonPlatformUtil.reconnecting.successMessage"));
            listener.taskUpdated(task);
          }
          finally { listener.taskFinished(task); }
        }
        finally
        {
          // Runs even after a failure or cancel; if nothing was changed, the loop below does
          // nothing.
          task = new DaemonSessionTask(lex, "DaemonPlatformUtil.restoringAutoStart.title", "DaemonPlatformUtil.restoringAutoStart.message");
          listener.taskStarted(task);
          try
          {
            for(int i = 0; i < autoStartStations.size(); i++)
            {
              BStationSurrogate station = autoStartStations.get(i);
              station.updateSettings(true, station.getIsAutoRestart());
            }
          }
          finally { listener.taskFinished(task); }
        }
      }
    }
  }

  /**
   * The thrown exception unwinds through the finally blocks, so listener tasks are finished and
   * auto start is restored.
   */
  private static void checkCanceled(ICancelHint cancelHint)
  {
    if (cancelHint != null && cancelHint.isCanceled())
      throw new ICancelHint.CanceledException();
  }

  /**
   * First NRE that does not need the extra station shutdown tasks.
   */
  private static final BDependency fixedNre = new BDependency("nre-core-qnx-ppc", new BVersion(null, "3.0.103"), BNrePart.TYPE.getTypeSpec());
}
