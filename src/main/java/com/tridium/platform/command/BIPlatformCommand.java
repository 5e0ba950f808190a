/*
 * Contract for commands run by the plat program. Each command has a name, usage text and an
 * optional description. invoke runs the command with its parsed arguments and returns one of the
 * EXIT codes. A license vendor and feature pair can limit which commands are offered.
 */
package com.tridium.platform.command;

import com.tridium.util.CommandLineArguments;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIPlatformCommand
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIPlatformCommand.class);
  
  /**
   * Exit codes returned by invoke. BPlat itself returns 2 for invalid usage and 1 when a command
   * throws.
   */
  public static final int EXIT_SUCCESS = 0;
  public static final int EXIT_FAILURE = 1;
  public static final int EXIT_INVALID_USAGE = 2;
  public static final int EXIT_FINISHED_WITH_ERRORS = 3;
  public static final int EXIT_NO_ACTION = 4;
  
////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////
  
  public void usage();
  /**
   * The args passed in exclude the command name.
   */
  public int invoke(CommandLineArguments args) throws Exception;
  public String getCommandName();
  public default boolean includeInCommandListing() {
    return true;
  }
  public default String getCommandDescription() {
    return null;
  }
  /**
   * A null vendor or feature makes BPlat skip the license check for the command.
   */
  public default String getLicenseVendor() {
    return null;
  }
  public default String getLicenseFeature() {
    return null;
  }
}
