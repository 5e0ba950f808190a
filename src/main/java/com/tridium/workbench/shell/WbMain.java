package com.tridium.workbench.shell;

import com.tridium.sys.Nre;
import com.tridium.util.CommandLineArguments;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.kiosk.BKioskProfile;

/**
 * WbMain starts the workbench: it makes the application and one
 * frame shell (with the profile of the -profile option), opens the
 * ords given as parameters, or the profile's start ord, in tabs, and
 * prints the shell's widget tree.
 *
 *   WbMain [-profile:<profile class>] [ord ...]
 */
public class WbMain
{
  public static void main(String[] args)
    throws Exception
  {
    BNiagaraWbFrame shell = start(args);
    System.out.print(shell.toTreeString());
    shell.close();
  }

  /**
   * Start the workbench on these arguments and return its shell.
   */
  public static BNiagaraWbFrame start(String[] args)
    throws Exception
  {
    Nre.args = new CommandLineArguments(args);
    String profile = Nre.args.getOption("profile");
    Type profileType = profile == null ? null : Sys.loadType(Class.forName(profile));

    BWbApplication app = new BWbApplication();
    BNiagaraWbFrame shell = new BNiagaraWbFrame(profileType);
    kiosk = shell.getProfile() instanceof BKioskProfile;
    app.addShell(shell);
    shell.open();

    String[] ords = Nre.args.parameters;
    if (ords.length == 0) ords = new String[] { shell.getProfile().getStartOrd().toString() };
    for (int i = 0; i < ords.length; ++i)
    {
      if (i > 0) shell.commands.newTab.invoke();
      shell.hyperlink(BOrd.make(ords[i]));
    }
    return shell;
  }

  /** True if the workbench runs with a kiosk profile. */
  public static boolean isKiosk() { return kiosk; }

  public static String brandTitle = "Workbench";
  public static String brandSplash = "module://workbench/com/tridium/workbench/media/splash.png";

  static boolean kiosk;
}
