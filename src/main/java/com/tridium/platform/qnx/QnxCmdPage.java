/*
 * Renders one spy page: write puts the title in a heading, then, inside a preformatted block,
 * either the JVM's heap, non-heap, thread and uptime figures or the combined output of the command
 * run as a child process. All of this text passes through the writer's safe escaping.
 */
package com.tridium.platform.qnx;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

/**
 * QnxCmdPage is a platform diagnostics spy page that shows the output of a host command (its
 * words separated by spaces). The command "jmxinfo" shows the JVM's own figures instead.
 */
class QnxCmdPage extends Spy
{
  QnxCmdPage(String title, String command)
  {
    this.title = title;
    this.command = command;
  }

  @Override
  public String getTitle()
  {
    return title;
  }

  @Override
  public void write(SpyWriter out) throws Exception
  {
    out.w("<h3>").safe(title).w("</h3>\n<pre>");
    out.safe(command.equals("jmxinfo") ? jmxInfo() : run());
    out.w("</pre>\n");
  }

  private String run()
  {
    try
    {
      // The command is split on single spaces with no quoting, so "ps -A" runs as ["ps", "-A"];
      // redirectErrorStream merges the command's error output into the one stream read below, so
      // error text shows on the page too.
      Process p = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
      try (InputStream in = p.getInputStream())
      {
        // readAllBytes returns once the process closes its output; waitFor then waits for it to
        // end, and its exit code is not shown.
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return text;
      }
    }
    catch (Exception e)
    {
      // Any failure, such as a command that cannot be started, becomes the page text instead of an
      // exception.
      return "Cannot run \"" + command + "\": " + e;
    }
  }

  private static String jmxInfo()
  {
    MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    return "heap: " + heap + "\nnon-heap: " + nonHeap +
      "\nthreads: " + ManagementFactory.getThreadMXBean().getThreadCount() +
      " (peak " + ManagementFactory.getThreadMXBean().getPeakThreadCount() + ")" +
      "\nuptime: " + ManagementFactory.getRuntimeMXBean().getUptime() + " ms\n";
  }

  private final String title;
  private final String command;
}
