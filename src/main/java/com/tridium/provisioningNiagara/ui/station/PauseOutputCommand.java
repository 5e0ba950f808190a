package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.util.Lexicon;

/**
 * This toggle command pauses or reloads the station output pane
 *
 */
public class PauseOutputCommand extends ToggleCommand
{


  public PauseOutputCommand(BAbstractButton parent, BStationProxyOutputPane outputPane)
  {
      // The empty key leaves the text to the getLabel and getDescription overrides, which change
      // with the toggle state.
      super(parent, lex, "");
      this.outputPane = outputPane;
  }

  /**
   * Disabled and deselected in unknown mode, otherwise enabled
   */
  public void checkEnabled()
  {
      if(outputPane.getStation().getStationStatus() == BStationStatus.unknown)
      {
          // Deselect before disabling so the pane is not left paused behind a button the user
          // cannot click.
          if(isSelected())
          {
              setSelected(false);
              // Reloads the output and the button text, as a click on the toggle does.
              doInvoke();
          }
          setEnabled(false);
      } else setEnabled(true);

  }

  /**
   * Switch between pause and load depending on state
   */
  public String getLabel()
  {
      // When selected, output is paused, so the label offers to load it again.
      if(isSelected())
          return lex.getText("ProvisioningStationDirector.pauseOutputCommand.loadOutput.label");
      return lex.getText("ProvisioningStationDirector.pauseOutputCommand.pauseOutput.label");
  }

  /**
   * Switch between pause and load depending on state
   */
  public String getDescription()
  {
      if(isSelected())
          return lex.getText("ProvisioningStationDirector.pauseOutputCommand.loadOutput.description");
      return lex.getText("ProvisioningStationDirector.pauseOutputCommand.pauseOutput.description");
  }

  /**
   * Stop or restart the output updates
   */
  public CommandArtifact doInvoke()
  {
      try
      {
          BAbstractButton button = (BAbstractButton)getOwner();
          // The button text is refreshed on every toggle because the label depends on the
          // selection state.
          button.setText(getLabel());
          // The selection has already flipped at this point: selected means pause now, deselected
          // means reload.
          if (isSelected() == true)
          {
              outputPane.stopUpdates();
          }
          else
          {
              outputPane.load();
          }
      }
      catch(Throwable e)
      {
          CommandUtil.error(this, e);
      }
      return null;
  }

  private static Lexicon lex = Lexicon.make("provisioningNiagara");
  private BStationProxyOutputPane outputPane;
}
