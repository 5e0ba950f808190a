/*
 * Builds a spy directory of QNX diagnostic pages, each pairing a display label with a shell
 * command line, mostly binaries under /proc/boot. The host model and the JVM's os.arch decide
 * which optional entries are added: NPM3, NPM6 and NPM6E get the ndio status entry; those three
 * plus JVLN get etfs-watch; only "ppc" gets flash statistics. write then renders the directory as
 * a one-column table with one link row per child page.
 */
package com.tridium.platform.qnx;

import com.tridium.sys.NreLib;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyPage;
import javax.baja.spy.SpyWriter;

/**
 * Spy page for Qnx platform diagnostics
 */
class QnxDiagnosticsPage extends SpyDir
{
  QnxDiagnosticsPage()
  {
    add("df -k",         new QnxCmdPage("df -k", "/proc/boot/df -k"));
    add("ifconfig -a",   new QnxCmdPage("ifconfig -a", "/proc/boot/ifconfig -a"));

    // The host model is read once and reused by both model checks below; comparisons ignore case,
    // so "npm6e" also matches.
    String model = NreLib.getHostModel();
    if( model.equalsIgnoreCase("NPM3") || model.equalsIgnoreCase("NPM6") || model.equalsIgnoreCase("NPM6E"))
      add("ndio status", new QnxCmdPage("ndio status", "/proc/boot/ndioc status" ) );

    add("netstat -A",    new QnxCmdPage("netstat -A", "/proc/boot/netstat -A"));
    add("nicinfo",       new QnxCmdPage("nicinfo", "/proc/boot/nicinfo"));
    add("pidin",         new QnxCmdPage("pidin", "/proc/boot/pidin"));
    add("pidin arg",     new QnxCmdPage("pidin arg", "/proc/boot/pidin arg"));
    add("pidin env",     new QnxCmdPage("pidin env", "/proc/boot/pidin env"));
    add("pidin family",  new QnxCmdPage("pidin family", "/proc/boot/pidin family"));
    add("pidin fds",     new QnxCmdPage("pidin fds", "/proc/boot/pidin fds"));
    add("pidin in",      new QnxCmdPage("pidin in", "/proc/boot/pidin in"));
    add("pidin mem",     new QnxCmdPage("pidin mem", "/proc/boot/pidin mem"));
    add("pidin pmem",    new QnxCmdPage("pidin pmem", "/proc/boot/pidin pmem"));
    add("pidin times",   new QnxCmdPage("pidin times", "/proc/boot/pidin times"));
    add("pidin ttimes",  new QnxCmdPage("pidin ttimes", "/proc/boot/pidin ttimes"));
    add("fd usage",      new QnxCmdPage("fd usage", "/proc/boot/fdcount -a"));

    // the flash disk is the '/' mount
    add("flash disk usage",  new QnxCmdPage("flash disk usage", "/proc/boot/du -k /"));

    // flash statistics are only offered on ppc
    String arch = AccessController.doPrivileged(
                          (PrivilegedAction<String>)() -> System.getProperty("os.arch"));
    // The os.arch value must equal "ppc" ignoring case; any other architecture string leaves this
    // entry out.
    if(arch.equalsIgnoreCase("ppc"))
    {
      add("flash statistics", new QnxCmdPage("flash statistics", "/proc/boot/etfsctl -i"));
    }

    add("JMX Info", new QnxCmdPage("JMX info", "jmxinfo"));

    // QNX etfs performance logger stats, only offered on these host models
    if( model.equalsIgnoreCase("NPM3" ) ||
        model.equalsIgnoreCase("NPM6" ) ||
        model.equalsIgnoreCase("NPM6E") ||
        model.equalsIgnoreCase("JVLN"))
    {
      add("etfs-watch",    new QnxCmdPage( "etfs-watch", "/proc/boot/cat /tmp/etfs-watch-stats.txt"));
    }
  }

  @Override
  public void write(SpyWriter out) throws Exception
  {
    out.startTable(false);
    out.trTitle("Platform Diagnostics", 1);

    // Rows follow the order of the names returned by list(); each name is resolved back to its
    // page through find.
    String[] list = list();
    String n;
    SpyPage p;
    for(int i=0; i<list.length; ++i)
    {
      n = list[i];
      p = find(n);
      String title = p.getTitle();
      // A page without a title falls back to its directory name, so a null title under "pidin"
      // gives the link text "pidin"; the link target is always the name.
      if (title == null) title = n;

      out.w("<tr><td>").
          a( n, title ).
          w( "</td></tr>\n" );
    }
    out.endTable();
  }
}
