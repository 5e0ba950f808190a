package javax.baja.workbench.web;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;

/**
 * BWbWebProfile is the profile of a workbench started from a web
 * browser: its subclasses say which bars, side bars, tools and views
 * it shows.
 */
public abstract class BWbWebProfile
  extends BWbProfile
{
  public BWbWebProfile() {}

  public BWbWebProfile(BWbShell shell) { super(shell); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbWebProfile.class);
}
