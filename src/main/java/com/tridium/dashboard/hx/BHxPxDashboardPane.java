/*
 * Renders a dashboard pane into an Hx web page. It first syncs the pane's stored properties. If
 * the pane has a message, it writes that centered lexicon message instead of any widget markup.
 * Otherwise, when the content is a web widget inside a shell with an active ord target, it queues
 * onload JavaScript that initializes the client-side dashboard with the pane's formatted id and
 * whether any stored property was applied.
 */
package com.tridium.dashboard.hx;

import com.tridium.dashboard.ui.BDashboardPane;
import com.tridium.workbench.web.browser.BWebWidget;

import java.io.StringWriter;
import java.util.Optional;

import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BIActiveOrdShell;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.web.WebDev;

/**
 * Hx agent for a DashboardPane: writes the pane's message, or adds the onload
 * JavaScript that initializes the dashboard for its web widget.
 */
@NiagaraType
  (
    agent = @AgentOn(types = { "dashboard:DashboardPane" })
  )
public final class BHxPxDashboardPane extends BHxPxWidget
{
  private BHxPxDashboardPane() {}
  public Type getType() { return TYPE; }

  public void write(final HxOp op) throws Exception
  {
    final BDashboardPane pane = (BDashboardPane) op.get();
    // Runs before the message check so that a failed service lookup can set the pane's error
    // state, which getMessageLexKey then reports; the result becomes the third initialize
    // argument.
    final boolean dashboardPropsSet = pane.syncProperties();
    final BWidget w = pane.getContent();
    
    // Handle on FAILURE ...
    final String lexKey = pane.getMessageLexKey();
    // A non-empty key means an error or missing web widget, and the message replaces all widget
    // output.
    if (!lexKey.isEmpty())
    {
      op.getWriter().write(String.format("<div style='text-align: center; vertical-align: middle;'>%s</div>",
                                         Lexicon.make(getType().getModule(), op).get(lexKey)));
      return;
    }
    if (!(w instanceof BWebWidget)) return;

    // onload ...
    final BWebWidget ww = (BWebWidget) w;
    final Optional<BIActiveOrdShell> shell = BDashboardPane.findActiveOrdShell(ww);
    if (!shell.isPresent()) return;
    final String id = pane.getDashboardId(shell.get());
    // The op made for the web widget supplies its element id, which the script uses to find the
    // first .bajaux-widget beneath it.
    final HxOp wwOp = op.make(new OrdTarget(op, ww));
    final StringWriter out = new StringWriter();
    final boolean wdEnabled = WebDev.get("dashboard").isEnabled();

    // without WebDev, load the built module before requiring the dashboard
    if (!wdEnabled) out.write("require(['nmodule/dashboard/rc/dashboard.built.min'], function() {");
    // The %b renders the sync result as true or false inside the script.
    out.write(String.format("require(['jquery', 'nmodule/dashboard/rc/dashboard'], function($, db) {$(function () {db.initialize($(document.getElementById('%s')).find('.bajaux-widget:first'), '%s', %b);});});",
                            wwOp.getPath(), id, dashboardPropsSet));
    if (!wdEnabled) out.write("});");
    op.addOnload(out.toString());
  }

  // Shared singleton instance used as the agent.
  public static final BHxPxDashboardPane INSTANCE = new BHxPxDashboardPane();
  public static final Type TYPE = Sys.loadType(BHxPxDashboardPane.class);
}
