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

  @TempDir Path dir;

  @Test
  void runsLicensedCommandsAndScripts() throws Exception
  {
    Sys.loadType(BEchoTestCommand.class);
    Sys.loadType(BLicensedTestCommand.class);
    Path script = Files.writeString(dir.resolve("cmds.txt"), "option -u:admin\nplat echoTest a\n\nechoTest b -u:other\nquit\nechoTest c\n");

    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf));
    try
    {
      assertEquals(0, BPlat.parse(new String[] { "script", "-f:" + script }));
      assertEquals("a user=admin;b user=other;", ran.toString());

      assertEquals(2, BPlat.parse("licensedTest x"));
      assertEquals(2, BPlat.parse(new String[0]));
    }
    finally
    {
      System.setOut(out);
    }
    assertEquals("a user=admin;b user=other;", ran.toString());
    String usage = buf.toString();
    assertTrue(usage.contains("echoTest") && usage.contains("script") && !usage.contains("licensedTest"), usage);
  }
}
