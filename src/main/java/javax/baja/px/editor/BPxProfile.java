/*
 * Agent object holding an editor for customizing it. Each hook returns the default it is given
 * unchanged, so a subclass alters the side bars, menus, toolbar or status-bar supplement by
 * overriding only the hooks it needs.
 */
package javax.baja.px.editor;

import javax.baja.agent.BIAgent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;

/**
 * PxProfile provides customizations for the PxEditor
 */
public class BPxProfile
  extends BObject
  implements BIAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxProfile.class);

  public BPxProfile(BPxEditor editor) { this.editor = editor; }

  public BPxSideBar[] getSideBars(BPxSideBar[] defaultSideBars) { return defaultSideBars; }
  public BMenu[] getViewMenus(BMenu[] defaultMenus) { return defaultMenus; }
  public BToolBar getViewToolBar(BToolBar defaultToolBar) { return defaultToolBar; }
  public BWidget getViewStatusBarSupplement(BWidget defaultSupplement) { return defaultSupplement; }

  public BPxEditor getPxEditor() { return editor; }

  private BPxEditor editor;
}
