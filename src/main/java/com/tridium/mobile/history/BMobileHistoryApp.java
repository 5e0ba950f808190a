/*
 * Registers the mobile history app with the framework by supplying its type, two icons, a display
 * name from the module lexicon key "historyApp", and the license name "history" that the base
 * class validates against. getAgents starts from the inherited agent list and moves the mobile
 * history navigation view to its head.
 */
package com.tridium.mobile.history;

import com.tridium.mobile.BAbstractNiagaraMobileWebApp;

import javax.baja.agent.AgentList;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Provides access to the mobile history app.
 *
 */
public final class BMobileHistoryApp
  extends BAbstractNiagaraMobileWebApp
{
////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileHistoryApp.class);

////////////////////////////////////////////////////////////////
//  Getters
////////////////////////////////////////////////////////////////

  public BIcon getIcon() {
    return icon;
  }

  public String getAppDisplayName(Context cx)
  {
    // A new lexicon is made for the caller's context on each call, so the name follows that
    // context's language.
    return Lexicon.make(getType().getModule(), cx).get("historyApp");
  }

  public BIcon getAppDisplayIcon()
  {
    return appIcon;
  }

  @Override
  public AgentList getAgents(final Context cx) {
    final AgentList agents = super.getAgents(cx);
    // Moving this view to the top places it ahead of every agent the base class returned.
    agents.toTop("mobile:MobileHistoryAppView");
    return agents;
  }

////////////////////////////////////////////////////////////////
//  Validation
////////////////////////////////////////////////////////////////

  /**
   * Get the name of the license that is required to use this app.
   */
  @Override
  protected final String getAppLicenseName()
  {
    return "history";
  }

  ///////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.make(BIcon.std("history.png"), BIcon.std("badges/mobile.png"));
  /**
   * Loaded from the module's own resources, unlike icon, which layers the mobile badge over a
   * standard history image.
   */
  private static final BIcon appIcon = BIcon.make("module://mobile/rc/history/HistoryIcon.png");

}
