/*
 * Implements the stations command. After handling help, it opens a daemon session from the
 * arguments and fetches all stations the daemon reports through RemotePlatformStation. It prints a
 * count line and then one name-and-status line per station, and the session is closed in finally.
 */
package com.tridium.platform.command;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.RemotePlatformStation;
import com.tridium.util.CommandLineArguments;

import javax.baja.platform.RemoteStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The "stations" platform command: signs in to a platform daemon and lists its stations with
 * their status.
 */
public class BStationListCommand
  extends BDaemonSessionCommand
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationListCommand.class);

  public static final BStationListCommand INSTANCE = new BStationListCommand();

  public String getCommandName() { return "stations"; }

  public String getCommandDescription() { return "list the stations of a platform"; }

  public void usage()
  {
    println("usage:");
    println("  plat stations -h:<host ord> [-p:<port>] [-usr:<user>] [-pwd:<password>] [-noinput]");
    println("    list the stations of the platform daemon on the host");
  }

  public int invoke(CommandLineArguments args)
    throws Exception
  {
    // A help request is a successful run here and returns EXIT_SUCCESS after printing usage.
    if (args.hasHelpOption()) { usage(); return EXIT_SUCCESS; }
    BDaemonSession session = getSession(args);
    if (session == null) { usage(); return EXIT_INVALID_USAGE; }
    try
    {
      // Zero stations still prints the count line, as "0 station(s) on host:port".
      RemoteStation[] stations = RemotePlatformStation.getAllStations(session);
      println("%d station(s) on %s", stations.length, session.getAddressString());
      for (RemoteStation s : stations) println("  %s  %s", s.getName(), s.getStatus());
      return EXIT_SUCCESS;
    }
    finally
    {
      // Closes the session even when fetching the station list throws.
      session.close();
    }
  }
}
