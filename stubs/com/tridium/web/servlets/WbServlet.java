// Stand-in for the station's web framework (com.tridium.web.servlets): the browser workbench servlet's
// switch for its embedded browser (system property niagara.wb.disableJxBrowser).
package com.tridium.web.servlets;

public final class WbServlet
{
  private WbServlet() {}

  public static final boolean disableJxBrowser = Boolean.getBoolean("niagara.wb.disableJxBrowser");
}
