/*
 * Workbench view over a BBackupService that shows its backup records in a table, with a job bar
 * and a Backup command. Backup prompts for a local .dist file (the first prompt creates ~backups
 * as the default directory, and later prompts start in the last chosen one) and submits a
 * BFoxBackupJob to the station's JobService. Before submitting it sends file-channel command 901
 * on the chosen path, and afterwards it subscribes a shared static subscriber that sends 902 once
 * the job completes and then drops the job. Component events on the loaded job make the view
 * re-read the record list into the table model.
 */
package com.tridium.backup.ui;

import com.tridium.backup.BBackupRecord;
import com.tridium.backup.BFoxBackupJob;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.installable.BDistributionFile;
import com.tridium.ui.theme.Theme;
import com.tridium.util.TimeFormat;
import com.tridium.workbench.job.BJobBar;

import java.util.logging.Level;

import javax.baja.backup.BBackupService;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BBackupManager is a UI for backing up the station.
 *
 */
public class BBackupManager
  extends BWbComponentView
{
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupManager.class);

  //endregion Type

  //region Fields

  static final Lexicon lex = Lexicon.make(BBackupManager.class);

  /** backup icon (16x16) */
  static final BImage icon = BImage.make("module://icons/x16/backup.png");

  /** path for the default backup directory */
  public static final String DEFAULT_BACKUPS_DIR_PATH = "~backups";

  /** the default backup directory (shared across all instances of BBackupManager) */
  static BOrd defaultDir = null;

  /**
   * Created on first use by finishFoxBackupJob and reused for every submitted job. Each job is
   * unsubscribed once its state becomes complete.
   */
  static JobCompleteSubscriber jobCompleteSubscriber;

  //endregion Fields

  //region Constructors

  public BBackupManager()
  {
    // Shows progress of the job most recently submitted through the Backup command.
    jobBar = new BJobBar();
    attach(jobBar);

    // The inner pane pads the job bar 5 px left and right on the window background, and the outer
    // pane adds default insets.
    BBorderPane jobPane = new BBorderPane(jobBar, BBorder.none, BInsets.make(0, 5, 0, 5));
    jobPane.setFill(Theme.widget().getWindowBackground());
    jobPane = new BBorderPane(jobPane, BBorder.none, BInsets.DEFAULT);

    // The model reads the recs field at call time, so reload only has to replace recs and call
    // updateTable.
    table = new BTable(new Model());
    BTitlePane tablePane = BTitlePane.makePane(lex.getText("backups"), table);

    BGridPane buttonPane = new BGridPane();
    buttonPane.add(null, new BButton(cmdBackup));

    // Job bar on top, record table in the center, Backup button at the bottom with a 10 px gap
    // above.
    BEdgePane edge = new BEdgePane();
    edge.setTop(new BBorderPane(jobPane, BInsets.make(0, 0, 5, 0)));
    edge.setCenter(tablePane);
    edge.setBottom(new BBorderPane(buttonPane, 10, 0, 0, 0));
    setContent(edge);
  }

  //endregion Constructors

  //region Actions

  class Backup
    extends Command
  {
    Backup(BWidget owner) { super(owner, lex, "backup"); }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // A null result means the user cancelled the file chooser, so nothing is submitted or
      // loaded.
      BOrd jobOrd = promptAndSubmit(getOwner(), backupService);
      if (jobOrd == null) return null;

      // Sync up so job can be found
      backupService.getComponentSpace().sync();
      BFoxBackupJob job = (BFoxBackupJob) jobOrd.get(backupService);

      // Start up job bar
      BBackupManager.this.registerForComponentEvents(job);
      jobBar.load(job);

      return null;
    }
  }

  //endregion Actions

  //region Job Complete Subscriber

  private static class JobCompleteSubscriber
    extends Subscriber
  {
    /**
     * Acts only on a jobState property change of a BFoxBackupJob whose new state is complete;
     * every other event is ignored.
     */
    @Override
    public void event(BComponentEvent event)
    {
      // If component is a FoxBackupJob then cast it
      if (event.getSourceComponent() instanceof BFoxBackupJob)
      {
        final BFoxBackupJob job = (BFoxBackupJob) event.getSourceComponent();

        // If job is complete then notify the file channel about the post path
        if (event.getId() == BComponentEvent.PROPERTY_CHANGED &&
            event.getSlot().equals(BJob.jobState))
        {
          BJobState JobState = (BJobState) event.getValue();
          if (JobState.isComplete())
          {
            try
            {
              BFoxSession session = (BFoxSession)BOrd.toSession(job);
              FilePath filePath = new FilePath(job.getPostPath());

              // file channel command 902 on the post path
              session.getConnection().getChannels().getFileChannel().
              fw(902, filePath, null, null, null);

            }
            catch(Exception e)
            {
              // Failures are logged and not rethrown. The finally block still unsubscribes, so
              // later events from the job are not handled again.
              BBackupService.log.log(Level.SEVERE, "Cannot finish cleaning up backup job", e);
            }
            finally
            {
              // don't bother subscribing anymore
              unsubscribe(job);
            }
          }
        }
      }
    }
  }

  //endregion Job Complete Subscriber

  //region Backup Job

  public static BOrd promptAndSubmit(BWidget owner, BBackupService backupService)
    throws Exception
  {
    // get the fox session of the backup service
    BFoxSession session = (BFoxSession)BOrd.toSession(backupService);

    // get the local OS backup dir
    BFileSystem fs = BFileSystem.INSTANCE;
    // Only the first call makes the ~backups directory and caches its ord. Later calls start in
    // whichever directory was last chosen.
    if (defaultDir == null)
    {
      FilePath dirPath = new FilePath(DEFAULT_BACKUPS_DIR_PATH);
      fs.makeDir(dirPath);
      defaultDir = BOrd.make(dirPath);
    }

    // create default filename and prompt user to choose a file
    String name = makeDefaultBackupFileName(session.getStationName());
    BFileChooser chooser = BFileChooser.makeSave(owner);
    chooser.setCurrentDirectory(defaultDir);
    chooser.setDefaultFileName(name);
    chooser.addFilter(new ExtFileFilter(BDistributionFile.TYPE.getDisplayName(null), "dist"));
    BOrd ord = chooser.show();
    if (ord == null) return null;
    // Because defaultDir is static, the chosen directory carries over to the next prompt in any
    // BBackupManager instance.
    defaultDir = chooser.getCurrentDirectory();
    // toFilePath throws IllegalStateException if the chosen ord has no file path query.
    String filePath = toFilePath(ord).getBody();

    // submit job
    return submitBackupJob(filePath, session);
  }

  public static String makeDefaultBackupFileName(String stationName)
  {
    String timestamp = TimeFormat.format(Clock.time(), "YYMMDD_HHmm");
    // For station Main this returns "backup_Main_" plus the current time formatted as YYMMDD_HHmm
    // plus ".dist".
    return "backup_" + stationName + "_" + timestamp + ".dist";
  }

  /**
   * Steps run in order: the job gets the session's remote id and the file path, command 901 is
   * sent on that path, the job is submitted, and then the completion subscriber is attached.
   */
  public static BOrd submitBackupJob(String filePath, BFoxSession session)
  {
    // submit job
    String remoteId = session.getConnection().session().getRemoteId();
    BFoxBackupJob job = new BFoxBackupJob();
    job.setPostSessionId(remoteId);
    job.setPostPath(filePath);

    // file channel command 901 on the post path
    session.getConnection().getChannels().getFileChannel().
    fw(901, filePath, null, null, null);

    // Submit the backup job
    BJobService jobService = (BJobService)BOrd.make("service:baja:JobService").get(session);
    BOrd jobOrd = jobService.submit(job, null);
    // Errors while attaching the subscriber are only logged inside finishFoxBackupJob, so the
    // submitted job's ord is still returned.
    finishFoxBackupJob(jobOrd, jobService);
    return jobOrd;
  }


  public static void finishFoxBackupJob(BOrd jobOrd, BComponent base)
  {
    try
    {
      BComponentSpace space = (BComponentSpace)base.getSpace();
      // The sync is needed so the job resolved below through "station:|" plus the job ord exists
      // in base's space.
      space.sync();

      BFoxBackupJob backupJob = (BFoxBackupJob) BOrd.make("station:|" + jobOrd).get(base);
      if (jobCompleteSubscriber == null)
      {
        jobCompleteSubscriber = new JobCompleteSubscriber();
      }
      jobCompleteSubscriber.subscribe(backupJob);
    }
    catch (Exception e)
    {
      BBackupService.log.log(Level.SEVERE, "Cannot finish cleaning up backup job", e);
    }
  }

  /**
   * Get the first FilePath query of the ord.
   */
  static FilePath toFilePath(BOrd ord)
  {
    // Returns the first FilePath among the ord's parsed queries and ignores any queries before or
    // after it.
    OrdQuery[] q = ord.parse();
    for (int i = 0; i < q.length; ++i)
      if (q[i] instanceof FilePath)
        return (FilePath)q[i];
    throw new IllegalStateException();
  }

  //endregion Backup Job

///////////////////////////////////////////////////////////////////
// Content
///////////////////////////////////////////////////////////////////

  @Override
  public void doLoadValue(BObject object, Context cx)
  {
    // The loaded value must be a BBackupService, or the cast throws.
    backupService = (BBackupService)object;
    reload();

  }

  @Override
  public void handleComponentEvent(BComponentEvent event)
  {
    // Every component event reloads the list, not just job state changes.
    super.handleComponentEvent(event);
    reload();
  }

  public void reload()
  {
    // The array is replaced with the service's current records before the table is told to
    // refresh.
    recs = BBackupRecord.list(backupService);
    table.getModel().updateTable();
  }

  class Model
    extends TableModel
  {
    /**
     * With the initial empty array the table shows no rows until a value is loaded.
     */
    public int    getRowCount()                      { return recs.length; }
    public int    getColumnCount()                   { return 4; }
    public String getColumnName(int col)
    {
      switch(col)
      {
        case 0: return BBackupRecord.timestamp.getDefaultDisplayName(null);
        case 1: return BBackupRecord.host.getDefaultDisplayName(null);
        case 2: return BBackupRecord.path.getDefaultDisplayName(null);
        case 3: return BBackupRecord.user.getDefaultDisplayName(null);
      }
      // Only columns 0 to 3 exist, so this is reached only for an out-of-range index; getValueAt
      // does the same.
      return "???";
    }
    public Object getSubject(int row)
    {
      return recs[row];
    }

    public Object getValueAt(int row, int col)
    {
      BBackupRecord rec = recs[row];
      switch(col)
      {
        case 0: return rec.getTimestamp();
        case 1: return rec.getHost();
        case 2: return rec.getPath();
        case 3: return rec.getUser();
      }
      return "???";
    }
    /**
     * Every row shows the same backup icon.
     */
    public BImage getRowIcon(int row) { return icon; }

  }

  ///////////////////////////////////////////////////////////////////
  // Command Registry
  ///////////////////////////////////////////////////////////////////

  /**
   * Prompt for a backup file and submit a backup job for the station of base.
   */
  public static void stationBackupCommand(BWidget owner, BObject base)
    throws Exception
  {
    try
    {
      // The service is resolved by ord relative to base. If it is missing, the
      // ServiceNotFoundException becomes a localizable error from the backup lexicon.
      BBackupService service = (BBackupService)BOrd.make("service:backup:BackupService").get(base);
      promptAndSubmit(owner, service);
    }
    catch (ServiceNotFoundException snfe)
    {
      throw new LocalizableRuntimeException("backup", "BackupManager.error.noBackupService");
    }
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  BJobBar jobBar;
  BTable table;
  /**
   * Field initializers run before the constructor body, so the command already exists when the
   * constructor builds its button.
   */
  Command cmdBackup = new Backup(this);
  BBackupService backupService;
  /**
   * Starts empty so the table model works before doLoadValue supplies a service.
   */
  BBackupRecord[] recs = new BBackupRecord[0];
}
