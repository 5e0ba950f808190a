// Stand-in for the workbench's console (com.tridium.workbench.console): a text pane that runs
// commands (as processes of this host) and shows their output; a callback is told how a command
// ended. Lines that name a source file and position go to the console's hyperlink interceptor.
package com.tridium.workbench.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BConsole
  extends BWidget
{
  /** Told when a command the console ran has ended. */
  public interface ExecCallback
  {
    void consoleExecDone(BConsole console, int exitCode);
  }

  /** Takes the console's links to a position in a file (as compilers print them); true if it showed it. */
  public interface HyperlinkInterceptor
  {
    boolean consoleHyperlink(File file, int line1, int col1, int line2, int col2);
  }

  /** Runs the command (split at spaces) on a thread; its output lines are appended. */
  public void exec(String command, ExecCallback callback)
  {
    Thread t = new Thread(() ->
    {
      int exit;
      try
      {
        Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
        {
          for (String line; (line = in.readLine()) != null; ) appendLine(line);
        }
        exit = p.waitFor();
      }
      catch (Exception e)
      {
        appendLine(String.valueOf(e));
        exit = -1;
      }
      if (callback != null) callback.consoleExecDone(this, exit);
    }, "Console exec");
    t.setDaemon(true);
    t.start();
  }

  public synchronized void appendLine(String line) { lines.add(line); }

  /** Move to the previous / next line that names a source position (as compilers print them). */
  public synchronized void showPrev() { for (int i = current - 1; i >= 0; i--) if (isLink(lines.get(i))) { current = i; return; } }
  public synchronized void showNext() { for (int i = current + 1; i < lines.size(); i++) if (isLink(lines.get(i))) { current = i; return; } }
  private static boolean isLink(String line) { return line.matches(".*\\.java:\\d+:.*"); }
  private int current = -1;
  /** Scrolls to the last line (nothing to scroll here). */
  public void showLast() {}
  public synchronized String[] getLines() { return lines.toArray(new String[0]); }

  public String describe() { return "Console (" + lines.size() + " lines)"; }

  private final List<String> lines = new ArrayList<>();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConsole.class);
}
