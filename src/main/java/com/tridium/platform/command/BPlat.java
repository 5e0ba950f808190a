/*
 * Implements the 'plat' command-line entry point. The first argument is dispatched to one of the
 * BIPlatformCommand types found in the registry. Commands are discovered once, filtered by license
 * checks, sorted by name and cached. Both dispatch and usage output go through that cached list.
 * parse returns the chosen command's result, 2 for missing or unknown commands and 1 when anything
 * is thrown, and main exits with any non-zero code.
 */
package com.tridium.platform.command;

import com.tridium.sys.Nre;
import com.tridium.util.CommandLineArguments;

import java.util.TreeSet;

import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class provides the main entry point to the 'plat' program.
 *
 */
public class BPlat
  extends BObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlat.class);

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////
  
  public static void commands()
  {
    BIPlatformCommand[] commands = getLicensedCommands();
    for(int i=0; i<commands.length; ++i)
    {
      // Commands can opt out of the listing while still being dispatchable through parse.
      if(commands[i].includeInCommandListing())
      {
        println("  " + commands[i].getCommandName());
        println("    " + commands[i].getCommandDescription());
      }
    }
    // These daemon entries are fixed text, printed after the licensed commands rather than taken
    // from the registry.
    println("  installdaemon");
    println("    install the Niagara Platform service (Windows only)");
    println("  uninstalldaemon");
    println("    remove the Niagara Platform service (Windows only)");
    println("  stopdaemon");
    println("    stop the Niagara Platform service (Windows only)");
    println("  restartdaemon");
    println("    restart the Niagara Platform service (Windows only)");
  }
  
  public static void usage()
  {
    // A command name is expected at parameters[1]. With fewer than two parameters, or a name that
    // matches no licensed command, the general usage is printed instead.
    if(Nre.args.parameters.length < 2)
    {
      showUsage();
      return;
    }
    
    BIPlatformCommand[] commands = getLicensedCommands();
    for(int i=0; i<commands.length; ++i)
    {
      if(Nre.args.parameters[1].equals(commands[i].getCommandName()))
      {
        commands[i].usage();
        return;
      }
    }
    
    showUsage();
  }
  
  private static void showUsage()
  {
    println("");
    println("usage:");
    println("  plat <command> <flags> <command-flags>");
    println("commands:");
    commands();
    println("optional flags:");
    println("  -usage        plat -usage prints this message");
    println("                  plat <command> -usage prints command");
    println("                  specific usage");
    println("  -?            same as -usage");
    println("  -help         same as -usage");
    println("  -locale:<x>   set the default locale (en_US)");
    println("  -@<option>    pass option to Java VM");
    println("  -buildreg     force rebuild of the registry");
    println("");
  }
  
  private static BIPlatformCommand[] getLicensedCommands()
  {
    // The list is built on the first call and reused, so license state is read only once per
    // process.
    if (licensedCommands == null)
    {
      // create tree sorted on command name
      TreeSet<BIPlatformCommand> resultSet = new TreeSet<>((o1, o2) -> o1.getCommandName().compareTo(o2.getCommandName()));
      
      TypeInfo[] types = Sys.getRegistry().getConcreteTypes(BIPlatformCommand.TYPE.getTypeInfo());
      for (int i=0; i<types.length; i++)
      {
        BIPlatformCommand instance = (BIPlatformCommand)types[i].getInstance();
        try
        {
          // A command with a null vendor or feature is not license-checked and is always included.
          // A failed check silently omits the command from both listing and dispatch.
          if ((instance.getLicenseVendor() != null) && (instance.getLicenseFeature() != null))
          {
            Sys.getLicenseManager().checkFeature(instance.getLicenseVendor(), instance.getLicenseFeature());
          }
          resultSet.add(instance);
        }
        catch (FeatureNotLicensedException | LicenseDatabaseException ignore)
        {
        }
      }
      
      licensedCommands = new BIPlatformCommand[resultSet.size()];
      resultSet.toArray(licensedCommands);
    }
    
    return licensedCommands;
  }
  
  public static int parse(String commandLine)
  {
    return parse(TextUtil.splitAndTrim(commandLine, ' '));
  }
  
  public static int parse(String[] args)
  {
    try
    {
      if(args.length == 0)
      {
        showUsage();
        return 2;  // invalid usage
      }
    
      BIPlatformCommand[] commands = getLicensedCommands();
      for(int i=0; i<commands.length; ++i)
      {
        if (args[0].equals(commands[i].getCommandName()))
        {
          // The command name is stripped, so ["cmd", "-x", "y"] passes ["-x", "y"] to the command.
          String[] sendArgs = new String[args.length-1];
          System.arraycopy(args, 1, sendArgs, 0, args.length-1);
          return commands[i].invoke(new CommandLineArguments(sendArgs));
        }
      }

      showUsage();
      return 2;  // invalid usage
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      return 1;
    }
  }
  
  public static void main(String[] args)
  {
    // A non-zero return code becomes the process exit status.
    int rc = parse(args);
    // A zero result returns normally without calling System.exit.
    if (rc != 0) System.exit(rc);
  }

  static void println(String s) { System.out.println(s); }    


////////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////////
  
  private static BIPlatformCommand[] licensedCommands = null;

}
