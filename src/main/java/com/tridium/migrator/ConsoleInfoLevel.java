/*
 * A logging level with an empty name and integer value 820.
 */
package com.tridium.migrator;

import java.util.logging.Level;

public class ConsoleInfoLevel
    extends Level
{
  public ConsoleInfoLevel()
  {
    super("", CONSOLE_INFO_LEVEL);
  }

  public final static int CONSOLE_INFO_LEVEL = 820;

}
