/*
 * Provides a console view on a BAndoverNetwork: Start submits a console job, and Stop cancels it
 * and resets the buttons. Text fragments arriving as job or network events are appended to an
 * output pane. Each fragment restarts a one-second timer whose finalScrollFix action scrolls to
 * the end once output pauses. exec forwards a command string to the running job, and deactivating
 * the view stops a running console.
 */
package com.tridium.andoverAC256.ui;

import com.tridium.andoverAC256.BAndoverNetwork;
import com.tridium.andoverAC256.job.BAndoverConsoleJob;
import com.tridium.platform.ui.util.BTextOutputPane;
import com.tridium.platform.ui.util.LimitedTextModel;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.view.BWbComponentView;

public class BAndoverConsole extends BWbComponentView
{
  public static final Property displayText = newProperty(0, "", null);
  public String getDisplayText() { return getString(displayText); }
  public void setDisplayText(String v) { setString(displayText, v, null); }

  /**
   * Invoked by the scheduled clock ticket, and dispatched to doFinalScrollFix.
   */
  public static final Action finalScrollFix = newAction(0, null);
  public void finalScrollFix() { invoke(finalScrollFix, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverConsole.class);

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BAndoverConsole()
  {
    console = new BTextOutputPane();
    console.setUseAutoScroll(true);
    console.getEditor().setController(new AndoverTextController(this));
    console.getEditor().setModel(new LimitedTextModel());
    setTransferWidget(console.getEditor());

    // command button pane setup
    BGridPane buttonPane = new BGridPane();
    buttonPane.setColumnCount(2);
    buttonPane.add(null, new BButton(cmdStartConsole));
    buttonPane.add(null, new BButton(cmdStopConsole));
    // Stop starts disabled because no job exists until Start runs.
    cmdStopConsole.setEnabled(false);
    cmdStartConsole.setEnabled(true);

    // setup main pane
    BEdgePane edge = new BEdgePane();
    edge.setCenter(console);
    edge.setBottom(new BBorderPane(buttonPane, 10, 0, 0, 0));

    setContent(edge);
    registerForComponentEvents(console);

    console.getEditor().requestFocus();
  }

  ////////////////////////////////////////////////////////////////
  // BWbView
  ////////////////////////////////////////////////////////////////

  /**
   * Updates the manager when the view is loaded.
   */
  public void doLoadValue(BObject object, Context cx)
  {
    network = (BAndoverNetwork) object;
  }

  public void deactivated()
  {
    // Stop is enabled only between Start and either Stop or job completion, so this cancels only a
    // console that is still running. Exceptions are printed and not rethrown.
    if (cmdStopConsole.isEnabled())
    {
      try
      {
        cmdStopConsole.doInvoke();
      }
      catch (Exception e) { e.printStackTrace(); }
    }
  }

  public void exec(String cmd)
  {
    try
    {
      // When no console job is running, the command is dropped.
      if (consoleJob!=null) consoleJob.setCommand(BString.make(cmd));
    }
    catch (Exception e) { e.printStackTrace(); }
  }


  /**
   * Watch for job progress
   */
  public void handleComponentEvent(BComponentEvent event)
  {
    super.handleComponentEvent(event);

    if (event.getSourceComponent() == consoleJob)
    {
      // The flag limits the button reset to the first completion event; it is cleared again when
      // a new job is started.
      if (consoleJob.getJobState().isComplete() && consoleJobComplete==false)
      {
        // Completion restores the buttons exactly once; consoleJobComplete is cleared again when a
        // new job starts.
        consoleJobComplete = true;
        cmdStartConsole.setEnabled(true);
        cmdStopConsole.setEnabled(false);
      }
      else
      {
        if (event.getId() == 0) ;
        // Events with id 5 on the job's responseFragment slot carry new output text.
        if (event.getId() == 5 && event.getSlotName() == "responseFragment")
        {
          updateDisplay(event);
        }
      }
      return;
    }

    if (event.getSourceComponent() == network)
    {
      // Network terminalUpdated events feed the display too, even when no console job is running.
      if (event.getId() == 5 && event.getSlotName() == "terminalUpdated")
        updateDisplay(event);
    }
  }


  private void updateDisplay(BComponentEvent event)
  {
    // The event value is assumed to be a BString holding the fragment.
    BString newFrag = (BString) event.getValue();

    // Debounces scrolling: each fragment cancels the pending ticket and schedules a new one a
    // second out. For example, fragments at 0, 0.4 and 0.8 seconds produce a single scroll at
    // about 1.8 seconds.
    if (scrollFixTicket!=null) scrollFixTicket.cancel();
    scrollFixTicket = Clock.schedule(this, BRelTime.makeSeconds(1), finalScrollFix, null);
    console.append(newFrag.getString());

    // Focus returns to the editor only for fragments from the job, not for network updates.
    if (consoleJob != null && event.getSourceComponent() == consoleJob)
      console.getEditor().requestFocus();

  }

  public void scrollToEnd()
  {
    console.scrollToEnd();
  }

  public void doFinalScrollFix()
  {
    console.scrollToEnd();
    // Cleared once it has fired, so the next fragment does not cancel a spent ticket.
    scrollFixTicket = null;
  }

  /**
   * Perform prompting console job
   */
  class StartConsole extends Command
  {
    StartConsole(BWidget owner)
    {
      super(owner, lexicon, "startConsole");
    }

    public CommandArtifact doInvoke()  throws Exception
    {
      cmdStopConsole.setEnabled(true);
      setEnabled(false);
      // Reset so the completion handler fires again for this new job.
      consoleJobComplete = false;

      jobOrd = network.submitConsoleJob();

      network.getComponentSpace().sync();
      consoleJob = (BAndoverConsoleJob) jobOrd.get(network);

      // Register to hear changes for job status update.
      registerForComponentEvents(consoleJob);

      console.getEditor().requestFocus();
      return null;
    }
  }

  /**
   * Terminate prompting console job
   */
  class StopConsole extends Command
  {
    StopConsole(BWidget owner)
    {
      super(owner, lexicon, "stopConsole");
    }

    public CommandArtifact doInvoke()  throws Exception
    {
      // consoleJob must be non-null here. Clearing it afterwards means later events from the
      // cancelled job no longer match consoleJob, so the buttons are reset here rather than by the
      // completion handler.
      consoleJob.cancel();
      consoleJob = null;
      jobOrd     = null;
      cmdStartConsole.setEnabled(true);
      setEnabled(false);
      return null;
    }
  }

  static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BAndoverConsole.class);
  static final BImage icon = BImage.make("module://icons/x16/textFileEditor.png");

  public static final int BUFFER_SIZE = 500;

  BTextOutputPane console;
  StartConsole cmdStartConsole    = new StartConsole(this);
  StopConsole cmdStopConsole      = new StopConsole(this);
  BAndoverNetwork network;              // Network we are managing
  boolean consoleJobComplete      = false;
  BAndoverConsoleJob consoleJob   = null;
  BOrd jobOrd                     = null;
  private Clock.Ticket scrollFixTicket;
}
