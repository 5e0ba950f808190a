package com.tridium.workbench.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import com.tridium.workbench.util.BWbJobServiceView;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * Job monitor status bar: the bar at the foot of the shell shows the state of the jobs of the station
 * the workbench is connected to (a failed job outranks a running one), and a click on it shows the
 * workbench's job service tool.
 */
class BJobStatusBarTest
{
  @AfterEach
  void tearDown()
  {
    Sys.getStation().getServices().remove("jobBarFox");
    for (BJob j : BJobService.getService().getJobs()) if (j instanceof Gate) j.dispose();
  }

  @Test
  void theBarShowsTheJobsStateAndLinksToTheJobServiceTool() throws Exception
  {
    File home = Files.createTempDirectory("wbhome").toFile();
    String oldHome = System.setProperty("user.home", home.getPath());
    try
    {
      // finished jobs that other tests left would outrank a running one
      for (BJob j : BJobService.getService().getJobs()) if (j.getJobState() != BJobState.running) j.dispose();
      BNiagaraWbFrame shell = WbMain.start(new String[] { "station:|slot:/Services" });
      BJobStatusBar bar = (BJobStatusBar)shell.pane.getBottom();

      // the workbench connects to the station while one job runs; a job submitted then, which
      // fails, reaches the bar live through the session's job service
      Gate running = new Gate(1, null);
      running.submit(null);
      connect("jobBarFox");
      await(bar, BJobStatusBar.running);
      new Gate(0, new Exception("broken")).submit(null);
      await(bar, BJobStatusBar.failed);
      running.go.countDown();

      bar.mousePressed(null);
      assertNull(shell.tab().fault);
      assertTrue(shell.tab().getView() instanceof BWbJobServiceView);
      shell.close();
    }
    finally { System.setProperty("user.home", oldHome); }
  }

  /** A fox service of the station on a free port, and the workbench's session to it. */
  private static void connect(String name) throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Station st = new Station(new PrintStream(PrintStream.nullOutputStream()));
    st.run("add /Services " + name + " com.tridium.fox.sys.BFoxService");
    st.run("set /Services/" + name + "/foxPort port " + port);
    BOrd.make("ip:localhost|fox:" + port).get();
  }

  private static void await(BJobStatusBar bar, BImage icon) throws InterruptedException
  {
    for (int i = 0; i < 100 && !icon.equals(bar.getImage()); i++) Thread.sleep(100);
    assertEquals(icon, bar.getImage());
  }

  /** A job that runs until its gate opens, then ends in success or with the error. */
  public static class Gate extends BSimpleJob
  {
    public Gate() {}
    Gate(int count, Exception error) { go = new CountDownLatch(count); this.error = error; }

    public void run(Context cx) throws Exception
    {
      go.await();
      if (error != null) throw error;
    }

    CountDownLatch go = new CountDownLatch(0);
    Exception error;

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(Gate.class);
  }
}
