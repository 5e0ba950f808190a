// Stand-in for the web module's file servlet (com.tridium.web.servlets.FileServlet): only its
// permission checks on a resolved file, used by the code that hands out download/upload links.
package com.tridium.web.servlets;

import javax.baja.naming.OrdTarget;

public final class FileServlet
{
  private FileServlet() {}

  /** Whether the user of the target's context may read the file. */
  public static boolean canRead(OrdTarget target) { return target.canRead(); }

  /** Whether the user of the target's context may write the file. */
  public static boolean canWrite(OrdTarget target) { return target.canWrite(); }
}
