/*
 * Adds backup-specific content to a batch-job step details view. The upper pane gets a row showing
 * the backup file path, and the button bar gets a restore command. When invoked, the command asks
 * for confirmation and then finds the niagaraProv channel through the base's fox session. If the
 * platform rejects the distribution passphrase, it prompts up to three times for another one, then
 * starts the restore job and hyperlinks to its result. getFilePath supplies the path text shown in
 * the label, the confirm message and the failure message.
 */
package com.tridium.provisioningNiagara.ui.backup;

import com.tridium.batchJob.ui.JobTable;
import com.tridium.batchJob.ui.driver.BDeviceStepDetailsView;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;
import com.tridium.provisioningNiagara.backup.BBackupStepDetails;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.util.Objects;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;

/**
 * BBackupStepDetailsView
 */
public class BBackupStepDetailsView extends BDeviceStepDetailsView {

  /**
   * Holds the step details and base it was built with, plus any passphrase the user enters, which
   * is passed to startRestoreJob.
   */
  private class RestoreCommand extends Command {
    public RestoreCommand(BWidget owner, BObject base, BBackupStepDetails details) {
      super(owner, BBackupStepDetailsView.this.getLexicon(), "BackupStepDetailsView.restoreCommand");
      this.details = details;
      this.base = base;
      // The enabled state is set once, at construction, and only steps whose state is success can
      // be restored.
      setEnabled(details.getState() == BJobState.success);
    }

    public CommandArtifact doInvoke() {
      try {
        String title = BBackupStepDetailsView.this.getLexicon().getText("BackupStepDetailsView.restoreCommand.confirmTitle");
        String message = BBackupStepDetailsView.this.getLexicon().getText("BackupStepDetailsView.restoreCommand.confirmMessage",
              new Object[] { details.getDeviceId(), getFilePath(details.getBackupFileOrd())});
        if (BDialog.YES == BDialog.confirm(getOwner(), title, message)) {
          OrdQuery[] ordQueries = details.getBackupFileOrd().parse();
          // Only an ord whose final query is a FilePath can be restored; any other ord gets the
          // failure dialog in the else branch.
          if (ordQueries[ordQueries.length - 1] instanceof FilePath) {
            FilePath path = (FilePath) ordQueries[ordQueries.length - 1];

            // A failed cast or channel lookup throws, and the exception is reported through
            // CommandUtil.error in the catch block.
            BFoxSession foxSession = (BFoxSession) BOrd.toSession(base);
            BNiagaraProvisioningChannel channel = (BNiagaraProvisioningChannel) foxSession.getConnection().getChannels().
                  get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
            // When the platform already accepts the distribution passphrase, no prompt appears and
            // passphrase is passed to startRestoreJob unchanged.
            boolean promptForPassPhrase = !channel.validateDistPassphraseToPlatform(details.getDeviceId().toString(),
                  path);
            // check to see if the passphrase used in the distribution file is different than the sw distribution passphrase
            if(promptForPassPhrase)
            {
              boolean isValid;
              // For example, two wrong entries followed by a correct third entry store the third
              // entry and leave the loop; three wrong entries end the loop with no passphrase
              // stored.
              for(int i = 0; i < MAX_PASSPHRASE_RETRY; i++)
              {
                BGridPane gridPane = new BGridPane(2);
                gridPane.setValign(BValign.top);
                gridPane.setHalign(BHalign.left);
                BPasswordFE passwordFE = new BPasswordFE();
                LabelUtil.addLabelWidgetPair(gridPane, BBackupStepDetailsView.this.getLexicon().getText("BackupStepDetailsView.passphrase.prompt"),
                      passwordFE); // prompt

                int result = BDialog.open(getOwner(), BBackupStepDetailsView.this.getLexicon().getText("BackupStepDetailsView.passphrase.title"),
                      new BEdgePane(new BBorderPane(new BLabel(BBackupStepDetailsView.this.getLexicon().getText("BackupStepDetailsView.passphrase.desc"),
                            BHalign.left), 0, 0, 5, 0), null, null, null, gridPane), 3, BDialog.QUESTION_ICON);

                // Cancelling the dialog abandons the restore. An empty entry just uses up one
                // try.
                if (result != BDialog.OK)
                {
                  return null;
                }

                // A null value skips validation but still uses up one of the tries.
                BPassword value = (BPassword) passwordFE.saveValue();
                if(Objects.nonNull(value))
                {
                  isValid = channel.validatePassphraseToDist(path, value);
                  if(isValid)
                  {
                    passphrase = value; // got a good passphrase
                    break;
                  }
                }
              }

              // could not get a good passphrase, we want to fail out
              if(passphrase == null || passphrase.isDefault())
              {
                // Reached when every try failed, so the restore is abandoned after an error that
                // names the backup file.
                CommandUtil.error(this, new Throwable(BBackupStepDetailsView.this.getLexicon().getText("BackupStepDetailsView.passphrase.failed",
                      new Object[]{ getFilePath(details.getBackupFileOrd()) })));
                return null;
              }
            }

            // start the restore job
            Context cx = Context.NULL;
            // Runs with a null context, and the workbench shell navigates to whatever
            // startRestoreJob returns.
            BWbShell.getWbShell(getOwner()).hyperlink(details.startRestoreJob(base, passphrase, cx));
          }
          else {
            BDialog.message(getOwner(), BBackupStepDetailsView.this.getLexicon().getText("RestoreBackupCommand." +
                  "ordFailure.dlgTitle"), BBackupStepDetailsView.this.getLexicon().getText("RestoreBackupCommand." +
                  "ordFailure.dlgMessage"));
            return null;
          }
        }
        return null;
      }
      catch (Exception e) {
        CommandUtil.error(this, e);
      }
      return null;
    }

    private BBackupStepDetails details;
    private BObject base;
    private BPassword passphrase = null;
    /**
     * Sets how many passphrase dialogs appear before the restore fails.
     */
    int MAX_PASSPHRASE_RETRY = 3;
  }

  /**
   * @return the <code>Type</code> instance which represents this
   * class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupStepDetailsView.class);

  public void loadDetails(BWidget owner, BObject base, BJobStepDetails details, BGridPane upperPane,
                                                   BButtonPane buttons, JobTable.LogModel logModel)
        throws Exception {
    // The superclass fills its rows first, so the backup file row appears below them; details must
    // be a BBackupStepDetails or the casts below throw.
    super.loadDetails(owner, base, details, upperPane, buttons, logModel);

    // backup file
    BLabel backupFileLabel = new BLabel();
    LabelUtil.addLabelWidgetPair(upperPane, LexiconText.make("provisioningNiagara", "BackupStepDetailsView." +
          "backupFile"), backupFileLabel);
    backupFileLabel.setText(getFilePath(((BBackupStepDetails)details).getBackupFileOrd()));

    // command
    buttons.add(new RestoreCommand(owner, base, (BBackupStepDetails)details));
  }

  /**
   * Returns the body of the ord's last query. For example, local:|file:^backups/a.dist parses into
   * two queries, and the result is ^backups/a.dist.
   */
  private String getFilePath(BOrd ord) {
    OrdQuery[] q = ord.parse();
    return q[q.length-1].getBody();
  }
}
