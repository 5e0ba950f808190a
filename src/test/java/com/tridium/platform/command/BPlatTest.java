package com.tridium.platform.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.util.CommandLineArguments;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * plat runs the licensed command of the given name (a script runs many, with shared default
 * options); an unlicensed or unknown command gives the usage text.
 */
class BPlatTest
{
  static StringBuilder ran = new StringBuilder();

  public static class BEchoTestCommand extends BAbstractPlatformCommand
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BEchoTestCommand.class);
    public String getCommandName() { return "echoTest"; }
    public void usage() {}
    public int invoke(CommandLineArguments args)
    {
      ran.append(String.join(",", args.parameters)).append(" user=").append(args.getOption("u")).append(';');
      return 0;
    }
  }

  public static class BLicensedTestCommand extends BEchoTestCommand
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BLicensedTestCommand.class);
    public String getCommandName() { return "licensedTest"; }
    public String getLicenseVendor() { return "testVendor"; }
    public String getLicenseFeature() { return "plat"; }
  }

  // the commands are listed once, on the first use of plat: load the test ones before
  static { Sys.loadType(BEchoTestCommand.class); Sys.loadType(BLicensedTestCommand.class); }

  @TempDir Path dir;

  /** A daemon command run from a script signs in to the stand-in daemon and prints its stations. */
  @Test
  void scriptRunsDaemonCommands() throws Exception
  {
    standin.PlatformDaemon daemon = new standin.PlatformDaemon(dir.resolve("daemon").toFile(), 0, java.util.Map.of("admin", "secret123")).start();
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try
    {
      Files.createDirectories(dir.resolve("daemon/niagara_user/stations/hvac"));
      Path script = Files.writeString(dir.resolve("plat.txt"),
        "option -h:ip:localhost -p:" + daemon.getPort() + " -usr:admin -pwd:secret123 -noinput\nstations\n");
      System.setOut(new PrintStream(buf, true));
      assertEquals(0, BPlat.parse(new String[] { "script", "-f:" + script }));
    }
    finally
    {
      System.setOut(out);
      daemon.stop();
    }
    assertTrue(buf.toString().contains("1 station(s)") && buf.toString().contains("hvac  idle"), buf.toString());
  }

  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void runsLicensedCommandsAndScripts() throws Exception
  {
    Sys.loadType(BEchoTestCommand.class);
    Sys.loadType(BLicensedTestCommand.class);
    Path script = Files.writeString(dir.resolve("cmds.txt"), "option -u:admin\nplat echoTest a\n-?\n\nechoTest b -u:other\nquit\nechoTest c\n");

    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf));
    try
    {
      assertEquals(0, BPlat.parse(new String[] { "script", "-f:" + script }));
      assertEquals("a user=admin;b user=other;", ran.toString());

      assertEquals(2, BPlat.parse("licensedTest x"));
      assertEquals(2, BPlat.parse(new String[0]));
      // a line of the word plat alone is skipped, not an error that ends the script
      assertEquals(0, BPlat.parse(new String[] { "script", "-f:" + Files.writeString(dir.resolve("plat.txt"), "plat\nquit\n") }));
    }
    finally
    {
      System.setOut(out);
    }
    assertEquals("a user=admin;b user=other;", ran.toString());
    String usage = buf.toString();
    assertTrue(usage.contains("echoTest") && usage.contains("script") && !usage.contains("licensedTest"), usage);
    assertTrue(usage.contains("Script commands:"), usage);   // a line of options only (-?) shows the script's help
  }
}
