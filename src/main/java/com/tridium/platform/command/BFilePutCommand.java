/*
 * Implements the put command. It reads a comma-separated list of local paths and a remote
 * directory from the arguments, and opens a daemon session with the inherited getSession. It then
 * hands one put operation covering every path to a PlatformFileManager made for that session. The
 * session is closed in finally however the transfer ends.
 */
package com.tridium.platform.command;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.PlatformFileManager;
import com.tridium.util.CommandLineArguments;

import javax.baja.file.FilePath;
import javax.baja.platform.FileTransferOperation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The "put" platform command: signs in to a platform daemon and copies local files into a
 * directory of the platform.
 */
public class BFilePutCommand
  extends BDaemonSessionCommand
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilePutCommand.class);

  public static final BFilePutCommand INSTANCE = new BFilePutCommand();

  public String getCommandName() { return "put"; }

  public String getCommandDescription() { return "copy local files to a platform"; }

  public void usage()
  {
    println("usage:");
    println("  plat put -h:<host ord> -src:<local file path>[,<local file path>...] -dest:<remote directory path>");
    println("           [-p:<port>] [-usr:<user>] [-pwd:<password>] [-noinput]");
    println("    copy the files into the directory (\"!\" system home, \"~\" user home) of the platform");
  }

  public int invoke(CommandLineArguments args)
    throws Exception
  {
    // Both -src and -dest are required; a missing one, or a help request, prints usage and returns
    // EXIT_INVALID_USAGE.
    if (args.hasHelpOption() || args.getOption("src") == null || args.getOption("dest") == null) { usage(); return EXIT_INVALID_USAGE; }
    // "-src:a.txt, b.txt" gives the paths "a.txt" and "b.txt" after trimming; a trailing comma
    // adds no entry because split drops trailing empty strings.
    String[] sources = args.getOption("src").split(",");
    FilePath[] paths = new FilePath[sources.length];
    for (int i = 0; i < sources.length; i++) paths[i] = new FilePath(sources[i].trim());

    BDaemonSession session = getSession(args);
    // No session could be made from the arguments, so this is treated as bad usage.
    if (session == null) { usage(); return EXIT_INVALID_USAGE; }
    try
    {
      PlatformFileManager.make(session).transfer(FileTransferOperation.makePut(paths, new FilePath(args.getOption("dest"))), null);
      // The count printed is the number of paths given, not a figure reported back by the
      // transfer.
      println("copied %d file(s) to %s on %s", paths.length, args.getOption("dest"), session.getAddressString());
      return EXIT_SUCCESS;
    }
    finally
    {
      // Runs even when the transfer throws, so the session is closed before the exception
      // propagates.
      session.close();
    }
  }
}
