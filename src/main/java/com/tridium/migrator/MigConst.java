/*
 * Shared constants for the migrator: major and build version numbers, fixed version objects for
 * 3.8.38 and 4.0.8, a console logging level, and one-letter selector strings for controller and
 * supervisor. Fields declared in an interface are implicitly static and final.
 */
package com.tridium.migrator;

import com.tridium.install.BVersion;

import java.util.logging.Level;

import javax.baja.util.Version;

public interface MigConst
{
///////////////////////////////////////////////////////////////////////////
// VERSIONS
///////////////////////////////////////////////////////////////////////////

  /**
   * 3 - eg. 3.8.112
   */
  public static final int MAJOR_VERSION_3 = 3;

  /**
   * 4 - eg. 4.0.0.0
   */
  public static final int MAJOR_VERSION_4 = 4;

  public static final int BUILD_VERSION_10 = 10;

  /**
   * This one uses the install package's BVersion with a vendor string, while VERSION_4_0_8 uses
   * the plain util Version class.
   */
  public static final BVersion B_VERSION_3_8_38 = new BVersion("Tridium", "3.8.38");

  public static final Version VERSION_4_0_8 = new Version("4.0.8");

///////////////////////////////////////////////////////////////////////////
// Logging
///////////////////////////////////////////////////////////////////////////

  public static final Level CONSOLE = new ConsoleInfoLevel();

///////////////////////////////////////////////////////////////////////////
// Flags
///////////////////////////////////////////////////////////////////////////

  /**
   * Controller selector.
   */
  public static final String SEL_CONTROLLER = "c";

  /**
   * Supervisor selector.
   */
  public static final String SEL_SUPER = "s";
}
