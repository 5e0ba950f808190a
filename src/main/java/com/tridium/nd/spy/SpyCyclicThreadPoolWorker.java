/*
 * Exposes the network's cyclic thread pool worker as a set of spy pages joined by a common
 * navigation bar. The directory resolves a page name against the header names of four page
 * objects, and the empty name gives the registered overview, which write also renders. Every page
 * first writes the header, linking each of the four pages except the one being shown, then asks
 * the worker to write its own section. The work page is itself a directory that builds a stack
 * trace page on demand for names beginning with "stack".
 */
package com.tridium.nd.spy;

import com.tridium.nd.BCyclicThreadPoolWorker;
import com.tridium.nd.BNiagaraNetwork;

import javax.baja.spy.ISpyDir;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

/**
 * SpyCyclicThreadPoolWorker displays the overview, the status and 
 * workers of the BCyclicThreadPoolWorker.
 *
 */
public final class SpyCyclicThreadPoolWorker extends Spy implements ISpyDir
{
  public static final String spyName = "threadPoolWorker"; // spy:/niagaraNetwork/spyName
  public static final String workSpyName = "work";

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public SpyCyclicThreadPoolWorker(BNiagaraNetwork network)
  {
    // Only the worker is kept; the page objects read this field when they write, not when they are
    // built.
    worker = network.getWorkers();
  }

///////////////////////////////////////////////////////////////
// Spy
///////////////////////////////////////////////////////////////

  public void write(SpyWriter out) throws Exception
  {
    spyRegisteredOverview.write(out);
  }

///////////////////////////////////////////////////////////////
// ISpyDir
///////////////////////////////////////////////////////////////

  public String[] list()
  {
    // Returns no names, so subpages are reachable only through find, which checks the header names
    // of the pages in threadPoolSpies.
    return emptyArray;
  }

  public Spy find(String name) 
  {
    // A name that matches none of the four header names returns null; the empty name matches the
    // overview page.
    for (int i = 0; i < threadPoolSpies.length; i++)
      if (threadPoolSpies[i].getHeaderName().equals(name))
        return threadPoolSpies[i];

    return null;
  }

///////////////////////////////////////////////////////////////
// Base Class Spy
///////////////////////////////////////////////////////////////

  private abstract class ThreadPoolSpy extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      // The header is given this page so writeHeader can show it as plain text and every other
      // page as a link.
      writeHeader(out, this);
    }
    protected abstract String getHeaderName();
    protected abstract String getHeaderDisplayName();
  }

///////////////////////////////////////////////////////////////
// SpyRegisteredOverview
///////////////////////////////////////////////////////////////

  private class SpyRegisteredOverview extends ThreadPoolSpy
  {
    public void write(SpyWriter out) throws Exception
    {
      super.write(out);
      worker.spyRegisteredOverview(out);
    }
    protected String getHeaderName()        { return ""; }  // spy:/niagaraNetwork/spyName/
    protected String getHeaderDisplayName() { return "Registered Overview"; }
  }

///////////////////////////////////////////////////////////////
// SpyWorker
///////////////////////////////////////////////////////////////

  private class SpyWorker extends ThreadPoolSpy
  {
    public void write(SpyWriter out) throws Exception
    {
      super.write(out);
      worker.spyWorker(out);
    }
    protected String getHeaderName()        { return "worker"; }
    protected String getHeaderDisplayName() { return "Worker"; }
  }

///////////////////////////////////////////////////////////////
// SpyRegisteredObjects
///////////////////////////////////////////////////////////////

  private class SpyRegisteredObjects extends ThreadPoolSpy
  {
    public void write(SpyWriter out) throws Exception
    {
      // When the worker is not running, the Worker page is written instead, so its header marks
      // Worker, not Registered Objects, as the current page.
      if (!worker.isRunning())  // worker not running: show the worker page instead
      {
        spyWorker.write(out);
        return;
      }
      super.write(out);
      worker.spyRegisteredObjects(out);
    }
    protected String getHeaderName()        { return "registeredObjects"; }
    protected String getHeaderDisplayName() { return "Registered Objects"; }
  }

///////////////////////////////////////////////////////////////
// SpyWork
///////////////////////////////////////////////////////////////

  /**
   * SpyWork displays information about the Work that is being processed.
   * There is a significant overhead associated with displaying exactly
   * what work is being processed in the Worker.
   *
   */
  private class SpyWork extends ThreadPoolSpy implements ISpyDir
  {
    public void write(SpyWriter out) throws Exception
    {
      super.write(out);
      out.w("<p>Spying the Work that's processed will have an impact on performance. ")
         .w("To enable or disable process spying, please set the 'niagara.network.spywork'")
         .w(" System Property to either true or false. To see individual work stack traces, ")
         .w("please also set 'niagara.network.spywork.stacktrace' to true. Please note, this")
         .w(" will cause even more of a performance hit. <hr>");
      worker.spyWorkInfo(out);
    }

    // ISpyDir
    public String[] list()
    {
      return emptyArray;
    }

    public Spy find(String name) 
    {
      // A name such as "stack3" is accepted here; a new page object is built for each lookup and
      // holds only the name.
      if (name.startsWith("stack")) // stack0 .. stackN, indexed work items
        return new SpyWorkStackTrace(name); // allows each stack trace to be displayed on its own page

      return null;
    }

    protected String getHeaderName()        { return workSpyName; }
    protected String getHeaderDisplayName() { return "Work"; }
  }

///////////////////////////////////////////////////////////////
// SpyWorkStackTrace
///////////////////////////////////////////////////////////////

  /**
   * SpyWorkStackTrace displays the stack trace for a specific work unit.
   *
   */
  private class SpyWorkStackTrace extends Spy
  {
    private SpyWorkStackTrace(String name)
    {
      this.name = name;
    }

    public void write(SpyWriter out) throws Exception
    {
      // Drops the five characters of the "stack" prefix, so "stack12" gives index 12, which
      // selects the work item whose trace the worker writes.
      int index = Integer.parseInt(name.substring(5, name.length()));
      worker.spyWorkStackTrace(index, out);
    }

    private String name;
  }

///////////////////////////////////////////////////////////////
// Utility Methods
///////////////////////////////////////////////////////////////

  private void writeHeader(SpyWriter out, Spy spy)
  {
    out.w("<p><b>Cyclic Thread Pool Worker -</b> ");
    for (int i = 0; i < threadPoolSpies.length; i++)
    {
      ThreadPoolSpy s = threadPoolSpies[i];
      // Pages are compared by reference, so only the exact page object being written appears
      // without a link.
      out.w("[").w(getSpyHeaderLink(s.getHeaderName(), s.getHeaderDisplayName(), s != spy)).w("] ");
    }
    out.w("</p><hr>");
  }

  private String getSpyNav(String name)
  {
    StringBuffer buff = new StringBuffer();
    buff.append("spy:/niagaraNetwork/").append(spyName);
    // The overview's empty header name maps to the bare path
    // "spy:/niagaraNetwork/threadPoolWorker", while "work" maps to
    // "spy:/niagaraNetwork/threadPoolWorker/work".
    if (name.length() > 0) buff.append("/").append(name);
    return buff.toString();
  }

  private String getSpyHeaderLink(String name, String displayName, boolean anchor)
  {
    if (anchor) return "<a href='" + getSpyNav(name) + "'>" + displayName + "</a>";
    else return displayName;
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private SpyRegisteredOverview spyRegisteredOverview = new SpyRegisteredOverview();
  private SpyRegisteredObjects spyRegisteredWorkers = new SpyRegisteredObjects();
  private SpyWorker spyWorker = new SpyWorker();
  private SpyWork spyWork = new SpyWork();
  /**
   * Built after the four fields above because field initializers run in textual order; placed
   * earlier, it would hold nulls. This order is also the order of the header links and of matching
   * in find.
   */
  private ThreadPoolSpy[] threadPoolSpies =  { spyRegisteredOverview, spyRegisteredWorkers, spyWorker, spyWork };
  private static final String[] emptyArray = new String[0];

  private BCyclicThreadPoolWorker worker;
}
