/*
 * Workbench view that shows either the chart editor or a report viewer, chosen by the "id"
 * parameter of the active ord's view query. Without an id it loads the editor for the current
 * object and disables saving. With an id it loads the posted report into a viewer and enables the
 * save command, which acts only while a viewer is shown. Content of the right kind is reused
 * instead of replaced, and the view also exposes the history space and an ord that reopens it on
 * the current object.
 */
package com.tridium.history.ui.chart;

import javax.baja.history.BHistorySpace;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.view.BWbView;

/**
 *  HistoryChartBuilder provides a GUI for loading and displaying chart views of the history data.
 */
public class BHistoryChartBuilder extends BWbView
{
  /*-
  class BHistoryChartBuilder
  {
    properties
    {
    }

  }
  -*/

  // AUTO-GENERATED CODE BELOW
  // DO NOT MODIFY

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryChartBuilder.class);

  // END AUTO-GENERATED CODE

/**
 * Load the value into the view.
 */
  public void doLoadValue(BObject value, Context cx)
  {
    // The id comes from the view query, e.g. "...|view:history:HistoryChartBuilder?id=7" selects
    // report 7.
    OrdTarget target = getWbShell().getActiveOrdTarget();
    ViewQuery viewQuery = target.getViewQuery();
    String idText = null;
    if(viewQuery != null)
      idText = viewQuery.getParameter("id", null);
    if(idText == null)
    {
      // A reused editor is given this view as its builder again before loading, since its shell
      // and history space come from it.
      if (getContent() instanceof BChartEditor)
      {
        ((BChartEditor)getContent()).builder = this;
        ((BChartEditor)getContent()).load(value);
      }
      else
      {
        BChartEditor editor = new BChartEditor(this);
        setContent(editor);
        editor.load(value);
      }
      saveCmd.setEnabled(false);
      setTransferWidget(((BChartEditor)getContent()).getTransferWidget());
    }
    else
    {
      // An id that does not parse is reported and -1 is passed to the viewer.
      int id = -1;
      try
      {
        id = Integer.parseInt(idText);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      if (getContent() instanceof BReportViewer)
        ((BReportViewer)getContent()).load(id);
      else
      {
        BReportViewer viewer = new BReportViewer(this);
        setContent(viewer);
        viewer.load(id);
      }

      saveCmd.setEnabled(true);
      setTransferWidget(((BReportViewer)getContent()).getTransferWidget());
    }
  }

  /**
   * Get the ord that can be used to refer to this view.
   */
  public BOrd getBuilderOrd()
  {
    // Spaces and components supply their absolute ord, nav nodes their nav ord; the view spec is
    // then appended and normalized.
    BObject val = getCurrentValue();
    BOrd absOrd = null;
    if (val instanceof BSpace)
      absOrd = ((BSpace)val).getAbsoluteOrd();
    else if (val instanceof BComponent)
      absOrd = ((BComponent)val).getAbsoluteOrd();
    else if (val instanceof BINavNode)
      absOrd = ((BINavNode)val).getNavOrd();
    return BOrd.make(absOrd, "view:history:HistoryChartBuilder").normalize();
  }

  // Get the command to save report
  public Command getSaveCommand()
  {
    return saveCmd;
  }

  // Set the save chart enabled or disabled
  public void setSaveReportEnabled(boolean en)
  {
    Command cmd = getSaveCommand();
    if(cmd != null)
      cmd.setEnabled(en);
  }

/**
 * Return view toolbar
 */
  public BToolBar getViewToolBar()
  {
    Command saveCmd = getSaveCommand();
    if (saveCmd == null) return null;
    BToolBar tb = new BToolBar();
    tb.add("save", saveCmd);
    return tb;
  }

  /**
   * Resolves "history:" against the current value; on failure the trace is printed and null is
   * returned.
   */
  public BHistorySpace getHistorySpace() {
    try
    {
      return (BHistorySpace) BOrd.make("history:").get(getCurrentValue());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  /**
   *  The save command saves the displayed chart report
   */
  private class SaveChartCommand extends Command {

    public SaveChartCommand() {
      super(BHistoryChartBuilder.this, Sys.getModuleForClass(BHistoryChartBuilder.class),
            "chartBuilder.saveChart");
    }

    /**
     *  Implements the actual Save chart function
     */
    public CommandArtifact doInvoke() {
      // Saving acts only when the content is a report viewer; errors are shown in a dialog.
      try {
        BWidget content = BHistoryChartBuilder.this.getContent();
        if (content instanceof BReportViewer)
          ((BReportViewer)BHistoryChartBuilder.this.getContent()).save();
      } catch (Exception e) {
        BDialog.error(BHistoryChartBuilder.this, "Cannot save chart.", e);
      }
      return null;
    }
  }

  /**
   * One command per view, shared by the toolbar and by the enable and disable calls in doLoadValue
   * and setSaveReportEnabled.
   */
  private Command saveCmd = new SaveChartCommand();
}
