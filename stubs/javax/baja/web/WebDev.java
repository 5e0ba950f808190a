// Stand-in for the station's web framework (javax.baja.web.WebDev): the web developer mode, that
// serves a module's web files from a development folder instead of the module.
package javax.baja.web;

import javax.baja.sys.BAbsTime;

public final class WebDev
{
  private WebDev() {}

  /** When the development settings last changed: never here (no development folders are set up). */
  public static BAbsTime getLastModified() { return BAbsTime.NULL; }

  /** The development setting of a module's web files: none is enabled here. */
  public static WebDev get(String module) { return new WebDev(); }
  public boolean isEnabled() { return false; }
}
