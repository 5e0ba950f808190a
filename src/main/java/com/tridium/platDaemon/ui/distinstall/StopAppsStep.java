package com.tridium.platDaemon.ui.distinstall;

import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.ui.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BImage;
import javax.baja.platform.BStationStatus;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BScrollPane;

/**
 * Reviews the applications that the installation stops: every running application when the
 * distribution allows no running application, else the running stations. When the distribution
 * only updates the running stations (they keep running and load the new modules after the
 * install), a station that is starting or stopping is stopped all the same. With nothing to stop
 * the step is skipped.
 */
public class StopAppsStep
  extends DistInstallWizardStep
{
  /**
   * @param stopAllApps true to stop every application, false to stop the stations only
   */
  public StopAppsStep(DistInstallWizardModel model, boolean stopAllApps)
    throws Exception
  {
    super(model);

    long flags = model.getRequiredScenario().getProcessingFlags();
    BAppSurrogate[] apps = model.getAppSurrogates();
    boolean stop = (flags & 3L) > 0;
    if (!stop)
    {
      for (BAppSurrogate app : apps)
        if (app instanceof BStationSurrogate && (app.isAppStarting() || app.isAppStopping())) stop = true;
    }

    List<BAppSurrogate> running = new ArrayList<>();
    for (BAppSurrogate app : apps)
    {
      BStationStatus status = app.getAppStatus();
      if ((status == BStationStatus.starting || status == BStationStatus.running || status == BStationStatus.stopping) &&
          (stopAllApps || app instanceof BStationSurrogate))
        running.add(app);
    }

    if (stop) model.setAppsToStop(running.toArray(new BAppSurrogate[0]));
    else model.setStationsToSync(running.toArray(new BAppSurrogate[0]));

    skipped = running.isEmpty();
    if (skipped) return;

    BIndentPane pane = new BIndentPane();
    pane.add(getLexiconText(stop ? "DistInstaller.StopAppsStep.stopHeader" : "DistInstaller.StopAppsStep.syncHeader"));
    pane.indent();
    for (BAppSurrogate app : running)
      pane.add(new BLabel(BImage.make(app.getIcon()), app.getAppName() + " (" + app.getAppStatus().getDisplayTag(null) + ")"));
    pane.unindent();
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 3, 3, 3, 3));
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    setContent(scroll);
  }

  public String getStepName()
  {
    return "StopAppsStep";
  }

  public boolean isSkipped()
  {
    return skipped;
  }

  private boolean skipped;
}
