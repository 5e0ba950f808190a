package com.tridium.workbench.user;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BPermissionsBrowser is the view that shows which permissions the users and roles of a station
 * have; its panes (the filtered check lists, the user roles editor) share its lexicon.
 */
public class BPermissionsBrowser
  extends BWbComponentView
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsBrowser.class);
}
