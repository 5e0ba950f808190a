/*
 * Workbench view for an on-call contact: start and end date editors sit above a table of that
 * contact's user report. Edits to either editor fire the refresh action, and doRefresh queues work
 * that asks the on-call service for the report and shows it with the PDF exporter's Model, or
 * shows an error. The chosen dates are kept in static fields when a view is deactivated and
 * reloaded when any view next loads a value. getStart and getEnd expose the editors' dates to the
 * PDF view exporter.
 */
package com.tridium.oncall.ui;

import com.tridium.oncall.BOnCallContact;
import com.tridium.oncall.BOnCallService;
import com.tridium.oncall.export.BOnCallUserReportPdfExporter;
import com.tridium.oncall.util.BOnCallContactUserEventInfo;
import com.tridium.oncall.util.OnCallToolkit;
import com.tridium.ui.UiEnv;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

public final class BOnCallUserReportView
  extends BWbComponentView
{

  //region Refresh the report on demand and when the dates change
  public void refresh() { invoke(refresh, null, null); }

  /**
   * Invoking this action runs doRefresh.
   */
  public static final Action refresh = newAction(16, null);
  //endregion Refresh the report on demand and when the dates change

  //region TYPE
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BOnCallUserReportView.class);
  //endregion TYPE

  public BOnCallUserReportView()
  {
    // A modified start or end editor invokes refresh, so the report reloads whenever a date
    // changes.
    linkTo(startFe, BWbPlugin.setModified, refresh);
    linkTo(endFe, BWbPlugin.setModified, refresh);

    // Four columns put both label and editor pairs on one row: start label, start editor, end
    // label, end editor.
    BGridPane grid = new BGridPane(4);
    grid.setHalign(BHalign.left);

    grid.add(null, new BBorderPane(new BLabel("Start: "), 0,0,0,10));
    grid.add(null, new BBorderPane(startFe, 10,10,10,0));

    grid.add(null, new BBorderPane(new BLabel("End: "), 0,0,0,10));
    grid.add(null, new BBorderPane(endFe, 10,10,10,0));

    pane.setTop(grid);
    setContent(pane);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    super.doLoadValue(value, cx);

    // Kept because doRefresh runs later and needs a context for the table's column names.
    lastCx = cx;

    // The editors start from the dates that the most recently deactivated view saved, or from now
    // and one month ahead at first use, and show only the date.
    startFe.loadValue(lastStart, new BasicContext(cx, DATE_TIME_FACETS));
    endFe.loadValue(lastEnd, new BasicContext(cx, DATE_TIME_FACETS));

    // Runs after both editors are loaded, so the first report uses those dates.
    refresh();
  }

  @Override
  public void deactivated()
  {
    // Save off user's most recent dates for later startup
    try
    {
      // Stores the dates in the static fields so the next load, in this or any other view, starts
      // from them.
      lastStart = (BAbsTime)startFe.saveValue();
      lastEnd = (BAbsTime)endFe.saveValue();
    }
    catch (Exception e)
    {
      // On failure the error is only logged and the earlier stored dates stay.
      OnCallToolkit.log.error("Saving dates for User Report View", e);
    }
  }

  public void doRefresh()
    throws Exception
  {
    // The work is queued through UiEnv instead of running inside the action call, and the widgets
    // are rebuilt inside that queued task.
    UiEnv.get().invokeLater(
      new Runnable() {
        public void run()
        {
          try
          {
            // Matched by exitBusy in finally, which also runs on the early return for a bad date
            // range.
            enterBusy();

            //get the contact object
            BOnCallContact contact = (BOnCallContact)getCurrentValue();

            //get a reference to the BOnCallService on the station
            BOnCallService srv = (BOnCallService)BOrd.make("service:onCall:OnCallService").get(contact);

            // Get the values from the fe
            BAbsTime start = (BAbsTime)startFe.saveValue();
            // saveValue throws if an editor holds an invalid value; the catch then clears the
            // report and shows an error dialog.
            BAbsTime end = (BAbsTime)endFe.saveValue();

            // check to see if end time is before start time
            if (end.isBefore(start))
            {
              // Only an end strictly before the start is rejected, so equal dates still produce a
              // report; an end one day before the start shows this message instead of a table.
              pane.setCenter(new BLabel(LEX.getText("userReport.startEndTimeError")));
              return;
            }

            //Create a BComponent for this class and add as an opt parameter
            BComponent info = new BComponent();

            // The contact is identified by its handle ord, along with the chosen date range.
            info.add("ord", contact.getHandleOrd());
            info.add("start", start);
            info.add("end", end);

            BComponent result = srv.createUserReport(info);

            // Only event-info children of the result become rows.
            BOnCallContactUserEventInfo[] evs = (BOnCallContactUserEventInfo[])result.getChildren(BOnCallContactUserEventInfo.class);

            // build model and table to use as view
            BTable table = new BTable(new BOnCallUserReportPdfExporter.Model(evs, lastCx));

            // Replaces whatever the center showed before, whether an old table, an error label or
            // an empty widget.
            pane.setCenter(BTitlePane.makePane(LEX.getText("userReport.report"), table));
          }
          catch(Exception e)
          {
            OnCallToolkit.log.error("Loading On Call Contact User Report", e);

            try
            {
              // Removes any stale table before the error dialog appears.
              pane.setCenter(new BNullWidget());
              BDialog.error(BOnCallUserReportView.this,
                            LEX.getText("userReport.reportError"),
                            LEX.getText("userReport.errorCouldNotLoad"),
                            e);
            } catch (Exception ex)
            {
              // If even the dialog fails, that failure is only logged.
              OnCallToolkit.log.error("Fatal error loading report", ex);
            }
          }
          finally
          {
            exitBusy();
          }
        }
      });
  }

  /**
   * Get start date of user report
   */
  public BAbsTime getStart()
  {
    try
    {
      // Returns BAbsTime.NULL instead of throwing, so the PDF exporter always receives a value.
      return (BAbsTime) startFe.saveValue();
    }
    catch (Exception e)
    {
      return BAbsTime.NULL;
    }
  }

  /**
   * Get end date of user report
   */
  public BAbsTime getEnd()
  {
    try
    {
      return (BAbsTime) endFe.saveValue();
    }
    catch (Exception e)
    {
      return BAbsTime.NULL;
    }
  }

  private BEdgePane pane = new BEdgePane();
  /**
   * Both editors are made for BAbsTime values and are loaded with real dates in doLoadValue.
   */
  private BWbFieldEditor startFe = BWbFieldEditor.makeFor(BAbsTime.NULL);
  private BWbFieldEditor endFe = BWbFieldEditor.makeFor(BAbsTime.NULL);
  /**
   * Null until the first doLoadValue.
   */
  private Context lastCx = null;

  // static vars used to store previous start and end of generated report
  private static BAbsTime lastStart = BAbsTime.now();
  /**
   * Static, so the dates are shared by every view in the process; the defaults are computed once
   * when the class initializes.
   */
  private static BAbsTime lastEnd = BAbsTime.now().nextMonth();

  private static final Lexicon LEX = Lexicon.make(BOnCallUserReportView.class);
  /**
   * Hides time and time zone so the editors work in whole dates, matching the exporter's date-only
   * properties.
   */
  private static final BFacets DATE_TIME_FACETS = BFacets.make("showDate", BBoolean.TRUE,
                                                               "showTime", BBoolean.FALSE,
                                                               "showTimeZone", BBoolean.FALSE);
}
