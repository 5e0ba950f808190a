package javax.baja.workbench.commands;

import com.tridium.backup.ui.BBackupManager;

import javax.baja.backup.BBackupService;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * StationBackupCommand asks the host station's backup service for a backup, which
 * the workbench saves (BBackupManager.promptAndSubmit).
 */
public class StationBackupCommand extends Command
{
  public StationBackupCommand(BWidget owner, BObject base)
  {
    super(owner, UiLexicon.bajaui(), "commands.stationBackup");
    this.base = base;
  }

  /**
   * Submit the backup job of the station's backup service.
   */
  public CommandArtifact doInvoke()
    throws Exception
  {
    BBackupService service = (BBackupService)BOrd.make("station:|service:backup:BackupService").get(base);
    BBackupManager.promptAndSubmit(getOwner(), service);
    return null;
  }

  BObject base;
}
