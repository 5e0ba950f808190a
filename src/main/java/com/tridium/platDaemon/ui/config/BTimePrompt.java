package com.tridium.platDaemon.ui.config;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonTimeUtil;
import com.tridium.platform.timezone.BDstSupportLevel;
import com.tridium.platform.timezone.TimeZoneUtil;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BDateFE;

import java.net.ConnectException;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * This is the dialog you will get when you
 * edit the time on a remote device.
 *
 */

public class BTimePrompt extends BEdgePane
{

  /**
   * Constructor
   */
  private BTimePrompt(BDaemonSession daemonSession, BTimeZone[] timeZones)
    throws ConnectException, AuthenticationException
  {
    this.daemonSession = daemonSession;
    this.timeZones = timeZones;

    //get the default tz and current date
    BTimeZone currentTz = DaemonTimeUtil.getLocalTimeZone(daemonSession, timeZones);
    BAbsTime currentDateTime = DaemonTimeUtil.getLocalTime(daemonSession, currentTz, timeZones);
    BTime currentTime = BTime.make(currentDateTime);

    // Two columns so each label sits beside its editor.
    BGridPane ledger = new BGridPane(2);
    ledger.setRowGap(5);
    ledger.setHalign(BHalign.left);
    ledger.setValign(BValign.top);

    //add date FE
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.dialog.timePrompt.dateLabel"), dateFE = new BDateFE(currentDateTime));

    //add time FE
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.dialog.timePrompt.timeLabel"), timeFE = BWbFieldEditor.makeFor(currentTime, HOUR_MINUTE));
    //load the value
    timeFE.loadValue(currentTime, HOUR_MINUTE);
    //add time zone selector
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.dialog.timePrompt.tzLabel"), timeZoneChoice = new BListDropDown());
    timeZoneChoice.getList().setModel(new TimeZoneListModel());
    // Preselects the remote host's current zone, which must be one of the supplied zones for the
    // list to show it.
    timeZoneChoice.setSelectedItem(currentTz);

    //create main portion of dialog
    mainContent = new BBorderPane(ledger, 10, 10, 10, 10);
    setCenter(mainContent);

    //they've changed the date, time, or time zone
    linkTo(null, dateFE, BDateFE.pluginModified, handleModified);
    linkTo(null, timeFE, BWbFieldEditor.pluginModified, handleModified);
    linkTo(null, timeZoneChoice, BListDropDown.listActionPerformed, handleModified);

    //size dialog
    mainContent.computePreferredSize();

    //create commands
    useLocalCommand = new UseLocalCommand();
    saveCommand = new SaveCommand();
  }

  /**
   * Opens the dialog.  If "Save" is clicked, returns a new instance, else returns null.
   */
  public static BTimePrompt prompt(BWidget owner, BDaemonSession daemonSession, BTimeZone[] timeZones)
    throws ConnectException, AuthenticationException
  {
    BTimePrompt result = new BTimePrompt(daemonSession, timeZones);

    // Only the Save command carries result code 1; Use Local (-1) and Cancel return null from this
    // method.
    if (1 == BCommandDialog.open(owner, lex.getText("PlatformAdministration.dialog.timePrompt.title"), result, new DialogCommand[] { result.useLocalCommand, result.saveCommand, DialogCommand.makeCancel(result) }))
    {
      return result;
    }

    return null;
  }

  /**
   * Get the date/time selected by the user.  The date is determined from the date field editor and the time from the time field editor.
   */
  public BAbsTime getDateTime()
  {
    try
    {
      BAbsTime date = (BAbsTime)dateFE.saveValue();
      BTime time = (BTime)timeFE.saveValue();

      // Seconds and milliseconds are set to zero; the instant is built in the selected zone, not
      // the local one.
      return BAbsTime.make(date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute(), 0, 0, getSelectedTimeZone());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Returns null when either editor holds an invalid value.
      return null;
    }
  }

  /**
   * Get the selected TimeZone.
   */
  private BTimeZone getSelectedTimeZone()
  {
    return (BTimeZone)timeZoneChoice.getSelectedItem();
  }

  /**
   * Get the selected TimeZone made compatible with the host's DST support level, or UTC if it is not supported.
   */
  public BTimeZone getTimeZone()
  {
    BDstSupportLevel supportLevel = getDaemonSession().getHostProperties().getTimezoneDayModeSupport();

    BTimeZone targetZone = getSelectedTimeZone();
    // A zone the host cannot support with its DST level is replaced by UTC rather than rejected.
    return TimeZoneUtil.isSupported(targetZone, supportLevel) ? TimeZoneUtil.makeCompatible(targetZone, supportLevel) : BTimeZone.UTC;
  }

  public String getBajaTimeZoneId()
  {
    // Returns the selected zone's own id, not the DST-adjusted one from getTimeZone.
    return getSelectedTimeZone().getId();
  }

  private BDaemonSession getDaemonSession()
  {
    return daemonSession;
  }

  /**
   * The user has modified the date, time, or time zone, enable the save button.
   */
  public void doHandleModified()
  {
    saveCommand.setEnabled(true);
  }

  /**
   * The UseLocalCommand will figure out the local host's date and time, and will use the local host's timezone, if an equivalent or matching time zone can be found.
   * This command is used to give the user an easy way to sync the remote device's system time with the local system time.
   */
  private class UseLocalCommand extends DialogCommand
  {
    public UseLocalCommand()
    {
      super(BTimePrompt.this, -1, lex.getText("PlatformAdministration.dialog.timePrompt.useLocal"), null, null, null);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        //get the local host's time, and set time and date fes to it.
        BAbsTime now = BAbsTime.now();
        timeFE.loadValue(BTime.make(now), HOUR_MINUTE);
        dateFE.loadValue(now);

        //try to get an equivalent time zone
        BTimeZone selectedTz = DaemonTimeUtil.getEquivalentTimeZone(BTimeZone.getLocal(), timeZones);

        if (selectedTz == null)
        {
          //couldn't find an equivalent, check for a time zone matching by Id
          boolean foundZone = false;
          String localId = BTimeZone.getLocal().getId();

          for (BTimeZone timeZone : timeZones)
          {
            if (timeZone.getId().equals(localId))
            {
              timeZoneChoice.setSelectedItem(timeZone);
              foundZone = true;
              break;
            }
          }

          //still couldn't find it
          if (!foundZone)
          {
            // With no matching zone the local instant is re-expressed in the zone still selected,
            // so the editors show the same moment in that zone.
            now = BAbsTime.make(now, (BTimeZone)timeZoneChoice.getSelectedItem());
            timeFE.loadValue(BTime.make(now), HOUR_MINUTE);
            dateFE.loadValue(now);
          }
        }
        else
        {
          //found an equivalent time zone
          timeZoneChoice.setSelectedItem(selectedTz);
        }

        //repaint
        getDialog().repaint();

        //enable save command
        saveCommand.setEnabled(true);
      }
      catch (Throwable t)
      {
        // Any failure, including unchecked ones, is reported to the user instead of closing the
        // dialog.
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

  /**
   * The SaveCommand closes the dialog with the save result.
   */
  private class SaveCommand extends DialogCommand
  {
    public SaveCommand()
    {
      super(BTimePrompt.this, 1, UiLexicon.bajaui().getText("commands.save.label"), null, null, null);

      //disabled until the user changes something
      setEnabled(false);
    }
  }

  /**
   * TimeZoneListModel is a ListModel for a single column of the available time zones.
   */
  private class TimeZoneListModel extends ListModel
  {
    public TimeZoneListModel()
      throws ConnectException, AuthenticationException
    {
    }

    public int getItemCount()
    {
      // The list reads the shared zones array directly, so it reflects that array as it stands.
      return timeZones.length;
    }

    public BTimeZone getTimeZone(int index)
    {
      return timeZones[index];
    }

    public Object getItem(int index)
    {
      return getTimeZone(index);
    }
  }

  /**
   * Get the type
   */
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Static type for BTimePrompt
   */
  public static final Type TYPE = Sys.loadType(BTimePrompt.class);
  private BWbFieldEditor timeFE;
  private BDateFE dateFE;
  private BListDropDown timeZoneChoice;
  private DialogCommand useLocalCommand;
  private DialogCommand saveCommand;
  private BDaemonSession daemonSession;
  private BWidget mainContent;
  private BTimeZone[] timeZones;

  private static Lexicon lex = Lexicon.make("platDaemon");
  private final static BFacets HOUR_MINUTE = BFacets.make("timeFormat", "HH:mm");

  /**
   * handleModified
   */
  public static final Action handleModified = newAction(0, null);

  /**
   * Callback for "handleModified" action.
   */
  public void handleModified()
  {
    // Invoked as an action so linked widget events reach doHandleModified through the component
    // framework.
    invoke(handleModified, null, null);
  }
}
