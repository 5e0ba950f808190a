/*
 * Runs a job found by an ord under a progress dialog, then shows the job's log in a dialog whose
 * buttons close it or save the log text to a file. open hands a JobWorker to BProgressDialog; the
 * worker's doRun resolves the job, polls its state and copies its log into a buffer. doCancel sets
 * a flag, wakes the polling loop and cancels the job once it is known. The log dialog is built
 * only when the worker ends uncancelled, and the Export command reads that same worker's buffer.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.BJoinJob;
import com.tridium.ui.theme.Theme;

import java.io.OutputStream;

import javax.baja.file.BIFile;
import javax.baja.gx.BSize;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * This class abstracts out the tracking and dialog display
 * of a job.
 */
public final class JobTracker
{

  public static void open(BWidget owner, BComponent base, BOrd jobOrd)
  {
    JobWorker jobWorker = new JobWorker(base, jobOrd);
    BProgressDialog.open(owner, lex.getText("jobTracker.running"), jobWorker);
    // The worker counts as cancelled both when the user cancels and when the job itself ends in
    // the canceled state, so neither case shows a log.
    if (jobWorker.isCancelled()) return;

    if (!jobWorker.isCancelled())
    {
      // Creates TextEditor widget with job log
      BTextEditor textField = new BTextEditor(jobWorker.getLog(), false);
      BConstrainedPane pane = new BConstrainedPane(new BScrollPane(textField));
      pane.setMinSize(BSize.make(800.0D, 600.0D));

      // Creates BGridPane with widgets
      BGridPane buttonPane = new BGridPane();
      Ok okCmd = new Ok(buttonPane, uilex.getText("dialog.ok"));
      buttonPane.add(null, new BButton(okCmd));
      Export exportCmd = new Export(buttonPane, uilex.getText("commands.export.label"), jobWorker);
      buttonPane.add(null, new BButton(exportCmd));
      // The column count equals the number of buttons added (two here), so Ok and Export sit side
      // by side in one row.
      buttonPane.setColumnCount(((BButton[])buttonPane.getChildren(BButton.class)).length);

      // Creates BEdgePane with text editor and grid pane
      BEdgePane edgePane = new BEdgePane();
      edgePane.setCenter(pane);
      edgePane.setBottom(new BBorderPane(buttonPane, 5.0, 5.0, 0.0, 5.0));

      // Opens dialog
      BDialog.open(owner, lex.getText("jobTracker.log"), edgePane, 0);
    }
  }

////////////////////////////////////////////////////////////////
// Job Progress Worker
////////////////////////////////////////////////////////////////

  private static class JobWorker extends BProgressDialog.Worker
  {
    private JobWorker(BComponent base, BOrd jobOrd)
    {
      this.base = base;
      this.jobOrd = jobOrd;
    }

    public void doRun() throws Exception
    {
      getDialog().getProgressBar().setIndeterminate(true);
      getDialog().getProgressBar().setBackgroundBrush(Theme.widget().getSelectionForeground());
      getDialog().getProgressBar().setBarBrush(Theme.widget().getSelectionBackground());
      updateProgress(lex.getText("jobTracker.start"));

      // Syncing the component space first means the ord resolves against current state rather than
      // a stale local copy.
      base.getComponentSpace().sync();
      BJob job = (BJob)jobOrd.get(base);
      // jobRef is published under mon because doCancel locks mon before cancelling it; a cancel
      // that arrives before this point is caught by the check just below.
      synchronized (mon)
      {
        jobRef = job;
      }
      if (isCancelled())
      {
        job.cancel();
        return;
      }

      Subscriber sub = new Subscriber()
      {
        public void event(BComponentEvent event) { } // do nothing
      };
      try
      {
        // subscribe to the job to keep change state events flowing
        sub.subscribe(job);

        // wait until the job state is reported as complete
        // or the worker is cancelled
        Property currentProgProp = job.getProperty("currentProgress");
        synchronized (mon)
        {
          // wait releases mon, so doCancel can enter, notify and wake this loop early; otherwise
          // the loop polls the job state every 100 ms.
          while(!job.getJobState().isComplete())
          {
            mon.wait(100L);

            // update progress if there is a currentProgress property
            if (currentProgProp != null)
            {
              String currentProg = job.get(currentProgProp).toString();
              // An empty currentProgress value leaves the previously shown progress text in place.
              if (currentProg.length() > 0)
                updateProgress(BFormat.format(currentProg, this));
            }

            // Returning here skips reading the log, so open later sees a cancelled worker and
            // shows no log.
            if (cancelled) return;
          }
        }

        base.getComponentSpace().sync();
        if (job.getJobState() == BJobState.canceled) cancelled = true;
      }
      finally
      {
        sub.unsubscribeAll();
      }

      // populate feedback into log buffer
      if (!isCancelled())
      {
        JobLog log;
        // A BJoinJob reads its own log; any other job has its log string decoded into items.
        if (job instanceof BJoinJob)
          log = ((BJoinJob)job).readJoinJobLog();
        else
          log = JobLog.decode(job.readLog().getString());
        JobLogItem[] items = log.getItems();
        for(int i=0; i<items.length; ++i)
          buffLog.append(items[i].toString(null) + "\n");
      }
    }

    public void doCancel() throws Exception
    {
      // The flag is set before taking the lock, so the polling loop sees it on its next check even
      // if it is not waiting at that moment.
      cancelled = true;
      synchronized (mon)
      {
        mon.notify();
        // A null jobRef means doRun has not resolved the job yet; doRun then cancels the job
        // itself after publishing it.
        if (jobRef != null) jobRef.cancel();
      }
    }

    private boolean isCancelled() { return cancelled; }

    private String getLog() { return buffLog.toString(); }

    /**
     * volatile because doCancel writes it while doRun reads it, and the two may run on different
     * threads.
     */
    private volatile boolean cancelled = false;
    private Object mon = new Object();
    private BComponent base;
    private BOrd jobOrd;
    private BJob jobRef;
    /**
     * Filled only by doRun; getLog later reads it for the editor text and the export.
     */
    private StringBuffer buffLog = new StringBuffer();

  }

////////////////////////////////////////////////////////////////
// Ok Command
////////////////////////////////////////////////////////////////

  /**
   * Command class that handles "ok" button behaviour.
   */
  private static class Ok extends Command
  {
    public Ok(BWidget owner, String text) { super(owner, text); }

    public CommandArtifact doInvoke() throws Exception
    {
      // Starts from the button pane and walks up the parent chain to the dialog that holds it.
      BDialog dlg = findDialog(getOwner());
      dlg.close();
      return null;
    }

    private BDialog findDialog(BWidget w)
    {
      if (w == null) return null;
      if (w instanceof BDialog) return (BDialog)w;
      // Each step casts the parent to BWidget and recurses, ending at the first BDialog or
      // returning null at the top.
      return findDialog((BWidget)w.getParent());
    }
  }

////////////////////////////////////////////////////////////////
// Export Command
////////////////////////////////////////////////////////////////

  /**
   * Command class that handles export behaviour.
   */
  private static class Export extends Command
  {
    public Export(BWidget owner, String text, JobWorker worker)
    {
      super(owner, text);
      this.worker = worker;
    }
    public CommandArtifact doInvoke() throws Exception
    {
      // use file chooser to select file
      BFileChooser chooser = BFileChooser.makeSave(getOwner());
      chooser.setCurrentDirectory(BOrd.make("local:|file:/C:"));
      chooser.setDefaultFileName("jobReport.txt");
      BOrd fileOrd = chooser.show();
      // A null ord means the chooser was dismissed, so nothing is written.
      if (fileOrd == null) return null;

      // write textbuffer to file
      BIFile file = (BIFile)fileOrd.get();
      OutputStream out = null;
      try
      {
        out = file.getOutputStream();
        // The log is written as UTF-8 bytes, and the finally block closes the stream even when the
        // write throws.
        out.write(worker.getLog().getBytes("UTF-8"));
      }
      finally
      {
        if (out != null) out.close();
      }
      return null;
    }

    private JobWorker worker;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make(BJoinProfileManager.class);
  /**
   * Supplies the standard labels used for the Ok and Export buttons.
   */
  private static final UiLexicon uilex = UiLexicon.bajaui();

}
