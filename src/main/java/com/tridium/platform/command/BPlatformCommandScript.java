/*
 * Runs a script of platform commands read from a file given by -f, or from standard input with a
 * "> " prompt, handing each line to BPlat.parse. Every option passed to this command except f
 * becomes a default option, and the script itself can change those defaults with option and
 * removeopt, list them with showoptions, print help or quit. Before a line is run, any default the
 * line does not set itself is appended to its text, so options on the line win. The reader is
 * closed when input ends, on quit, or on an exception.
 */
package com.tridium.platform.command;

import com.tridium.util.CommandLineArguments;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlatformCommandScript is the plat command used to run a script of platform commands.
 *
 */
public class BPlatformCommandScript extends BAbstractPlatformCommand
{
  ////////////////////////////////////////////////////////////////
  // BPlatCommand
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPlatformCommandScript.class);

  /**
   * Get the name of the command.
   */
  public String getCommandName() { return "script"; }

  /**
   * Get the description of the command.
   */
  public String getCommandDescription() { return "run one or more platform commands in a script"; }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  public void usage()
  {
    println("usage:");
    println("  plat script <flags>");
    println("optional flags:");
    println("  -f:<filePath> reads the script from the given file, instead");
    println("                of from standard input");
    println("  -echo         echo commands read from the script");
    println("  -usage        prints this message");
    println("  -?            same as -usage");
    println("  -help         same as -usage");
    println("  -locale:<x>   set the default locale (en_US)");
    println("  -@<option>    pass option to Java VM");
    println("  -buildreg     force rebuild of the registry");
    println("");
  }

  public void help()
  {
    println("Script commands:");
    println("  quit");
    println("    Quit this program");
    println("  help");
    println("    Display this help message");
    println("  option -<optName>:<optVal>*");
    println("    Set the default value for the given command option(s)");
    println("  removeopt -<optName>");
    println("    Remove a default option value previously set with 'option'");
    println("  showoptions");
    println("    Show all default option values");
    println("  <command> <commandopts>");
    println("    Execute one of the platform commands listed below");
    println("Platform commands:");
    BPlat.commands();
  }

  public int invoke(CommandLineArguments args)
    throws Exception
  {
    BufferedReader in;
    String line;
    boolean prompt = false;
    // Echo prints each raw line before it is trimmed or parsed, so blank and built-in lines are
    // echoed too.
    boolean echo   = args.hasOption("echo");

    // The help check comes before any input is opened, so asking for usage never touches the
    // script file or standard input.
    if (args.hasHelpOption()) { usage(); return 0; }

    // process the script file or use standard in
    if (args.hasOption("f"))
    {
      BIFile file =
        BFileSystem.INSTANCE.findFile(
          new FilePath(args.getOption("f")));
      if (file == null)
      {
        // A missing script file ends the command with exit code 1 before any line is read.
        System.out.println("File not found");
        return 1;
      }
      in = new BufferedReader(new InputStreamReader(file.getInputStream()));
    }
    else
    {
      in = new BufferedReader(new InputStreamReader(System.in));
      prompt = true;
    }

    // create default option map
    HashMap<String,String> defaultArgs = new HashMap<>();
    // Every invocation option except f is copied, echo included if given, so running "plat script
    // -user:admin" makes user:admin a default for every command in the script.
    for(int i=0; i<args.options.length; i++)
      if (!args.options[i].equals("f"))
        defaultArgs.put(args.options[i], args.optionValues[i]);

    if (prompt)
    {
      System.out.println("Type 'quit' to exit, 'help' for instructions");
      System.out.print("> ");
    }
    try
    {
    while ((line = in.readLine()) != null)
    {
      if (echo) System.out.println(line);
      // get rid of leading and trailing whitespace
      line = line.trim();
      // The trimmed line is split on spaces into parameters and options; only the parsed form is
      // used to pick the case below, while the line text is what gets run.
      CommandLineArguments parsed = new CommandLineArguments(TextUtil.splitAndTrim(line, ' '));

      // handle and remove 'plat' if present, assuming it cannot be an argument value
      while (parsed.parameters.length > 0 && parsed.parameters[0].equals("plat"))
      {
        // Dropping four characters assumes the trimmed line starts with "plat"; a "plat" that
        // only appears after options would be cut wrongly.
        line = line.substring(4).trim();
        // Parsing again after each strip lets the loop remove repeated leading "plat" words.
        parsed = new CommandLineArguments(TextUtil.splitAndTrim(line, ' '));
      }

      // no command
      if (parsed.parameters.length == 0 || parsed.parameters[0].trim().length() == 0)
      {
        // A line holding only options and no command word prints the script help; a fully empty
        // line just prompts again.
        if (parsed.options.length > 0)
          help();

        if (prompt)
          System.out.print("> ");
        continue;
      }

      // quit
      if (parsed.parameters[0].equals("quit"))
        break;

      // help
      if (parsed.parameters[0].equals("help"))
      {
        help();

        if (prompt)
          System.out.print("> ");
        continue;
      }

      // option
      if (parsed.parameters[0].equals("option"))
      {
        // A later option with the same name overwrites the earlier default.
        for(int i=0; i<parsed.options.length; i++)
          defaultArgs.put(parsed.options[i], parsed.optionValues[i]);

        if (prompt)
          System.out.print("> ");
        continue;
      }

      // remove option
      if (parsed.parameters[0].equals("removeopt"))
      {
        // Names that were never set are ignored by the map removal.
        for(int i=0; i<parsed.options.length; i++)
          defaultArgs.remove(parsed.options[i]);

        if (prompt)
          System.out.print("> ");
        continue;
      }

      // show options
      if (parsed.parameters[0].equals("showoptions"))
      {
        System.out.println("Default options:");
        // HashMap iteration order is not defined, so defaults may be listed in any order.
        for (Iterator<String> i = defaultArgs.keySet().iterator(); i.hasNext();)
        {
          String key = i.next();
          System.out.println("  " + key + ":" + defaultArgs.get(key));
        }

        if (prompt)
          System.out.print("> ");
        continue;
      }

      // normal command
      for (Iterator<String> i = defaultArgs.keySet().iterator(); i.hasNext();)
      {
        // Example: with defaults {user:admin} the line "stop -port:3011" becomes "stop -port:3011
        // -user:admin", while "stop -user:guest" is left as it is.
        String key = i.next();
        if (!parsed.hasOption(key))
          line += " -" + key + ":" + defaultArgs.get(key);
      }

      // The augmented text, not the parsed object, is passed on, so BPlat.parse sees the defaults
      // as if typed on the line.
      BPlat.parse(line);

      if (prompt)
        System.out.print("> ");
    }
    }
    finally
    {
      // Whichever reader was opened is closed here, including the one over standard input.
      in.close();
    }
    return 0;
  }

  public static final BPlatformCommandScript INSTANCE = new BPlatformCommandScript();
}
