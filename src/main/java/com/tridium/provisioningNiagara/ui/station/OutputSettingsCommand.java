/*
 * Lets the user edit the station proxy's log buffer size and log buffer file size in a modal
 * dialog, then pushes the new values to the station. doInvoke builds a grid of labelled integer
 * field editors seeded from the proxy's current values. If the dialog returns 1, both values are
 * written into the proxy's properties before updateLogBufferSize is called, so the update sees the
 * new values. The command is enabled for every status except unknown once loadStation has run.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.platform.BStationStatus;
import javax.baja.sys.BInteger;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * This command opens a dialog to edit the station's log buffer size
 * and log buffer file size
 *
 */
public class OutputSettingsCommand extends Command
{
  public OutputSettingsCommand(BWidget parent)
  {
      super(parent, lex, "ProvisioningStationDirector.command.outputSettings");
  }


  public void loadStation(BStationProxy station) { this.station = station; checkEnabled(); }

  /**
   * This command is always enabled if we are not in unknown mode
   */
  public void checkEnabled()
  {
      setEnabled(station.getStationStatus() != BStationStatus.unknown);
  }


  /**
   * Open up the dialog
   */
  public CommandArtifact doInvoke()
  {
      try
      {
          // With two columns, each addLabelWidgetPair call fills one row with a label and its
          // editor.
          BGridPane gPaneWidget = new BGridPane(2);
          BIntegerFE logBufferSizeFE = new BIntegerFE();
          logBufferSizeFE.loadValue(BInteger.make(station.getLogBufferSize()));
          BIntegerFE logBufferFileSizeFE = new BIntegerFE();
          logBufferFileSizeFE.loadValue(BInteger.make(station.getLogBufferFileSize()));

          // The row labels come from the platDaemon lexicon, while the dialog title comes from the
          // provisioningNiagara lexicon.
          LabelUtil.addLabelWidgetPair(gPaneWidget, LexiconText.make("platDaemon", "ProvisioningStationDirector.command.outputSettings.logBufferSize" ), logBufferSizeFE );
          LabelUtil.addLabelWidgetPair(gPaneWidget, LexiconText.make("platDaemon", "ProvisioningStationDirector.command.outputSettings.logBufferFileSize" ), logBufferFileSizeFE );

          if( BDialog.open(
                    getOwner(),
                    lex.getText("ProvisioningStationDirector.command.outputSettings.dlgTitle"),
                    gPaneWidget,
                    3 ) == 1)
          {
              // Each saveValue result is cast to BInteger. A failure here, as anywhere in the
              // dialog flow, is caught below and reported through CommandUtil.error.
              station.set(BStationProxy.logBufferSize, (BInteger)logBufferSizeFE.saveValue() );
              station.set(BStationProxy.logBufferFileSize, (BInteger)logBufferFileSizeFE.saveValue() );
              station.updateLogBufferSize();
          }
      }
      catch(Throwable e)
      {
          CommandUtil.error(this, e);
      }
      return null;
  }

  private BStationProxy station;
  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
