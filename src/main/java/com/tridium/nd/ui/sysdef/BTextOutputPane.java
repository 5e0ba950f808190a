/*
 * Displays text that any thread can append without touching the editor model directly. Appends are
 * written, under a lock, into one of two character buffers. paint swaps the buffers, drains the
 * filled one into the editor model, then trims whole lines from the top once the text length
 * exceeds the size limit. While the pane is started, a background thread watches the time of the
 * last drain, and after output goes quiet it requests one more repaint with scroll to end; the
 * scroll only happens when auto scroll is enabled.
 */
package com.tridium.nd.ui.sysdef;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import javax.baja.gx.Graphics;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

/**
 * BTextOutputPane is a special text editor used for displaying text only (not editing).
 */
public class BTextOutputPane
  extends BTextEditorPane
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>Type</code> property.
   */
  @Override
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BTextOutputPane.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
 
  public BTextOutputPane()
  {
    // Default size is 20 rows by 80 columns.
    this(20, 80);
  }
  
  public BTextOutputPane(byte[] buf, int offset, int len)
  {
    this();
    // Bytes are decoded with the platform default charset.
    append(buf, offset, len);
  }
  
  public BTextOutputPane(Throwable t)
  {
    this();
    append(t);
  }
  
  public BTextOutputPane(String text)
  {
    this();
    append(text);
  }
  
  public BTextOutputPane(int rows, int cols, Throwable t)
  {
    this(rows, cols);
    append(t);
  }
  
  public BTextOutputPane(int rows, int cols, String text)
  {
    this(rows, cols);
    append(text);
  }
  
  public BTextOutputPane(int rows, int cols)
  {
    // The false argument makes the pane display-only, as the class comment describes.
    super("", rows, cols, false);
  }
  
  @Override
  public void started() throws Exception
  {
    super.started();
    // Ends any earlier thread before starting a new one, so a restart leaves only one running.
    if (autoScrollThread != null) autoScrollThread.terminate();
    autoScrollThread = new AutoScrollThread();
    autoScrollThread.start();
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    // terminate only clears the loop flag; the thread exits after its current sleep.
    if (autoScrollThread != null) autoScrollThread.terminate();
    autoScrollThread = null;
  }
  
  /**
   * Clear the contents of the text pane
   */
  public void clear()
  {
    setText("");
  }
  
  /**
   * Set the text and reset currentSize to its length
   * (so the buffer trimming in paint stays accurate).
   */
  @Override
  public void setText(String text)
  {
    // Holding the monitor keeps a concurrent append from interleaving with the reset of
    // currentSize.
    synchronized (monitor)
    {
      super.setText(text);
      currentSize = text.length();
    }
  }

  public void append(Throwable t)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The stack trace is printed into memory and converted with the default charset, then appended
    // like any other text.
    t.printStackTrace(new PrintStream(out));
    append(out.toString());
  }

  public void append(byte[] buf, int offset, int len)
  {
    append(new String(buf, offset, len));
  }
  
  public BTextOutputPane append(String text)
  {
    synchronized (monitor)
    {
      // Appending only buffers the text; the model changes later, when paint drains the buffer.
      output.write(text, 0, text.length());
    }
    // The repaint request is what causes the buffered text to be drained.
    repaint();
    return this;
  }
  
  @Override
  public void paint(Graphics g)
  {
    CharArrayWriter poutput = null;
    // Read without the lock; text appended after this check is drained by the repaint that its own
    // append requests.
    boolean haveData = output.size() > 0;
    
    if (haveData)
    {
      // Any newly drained data marks the view for scrolling to the end on this paint.
      toEnd = true;
      synchronized (monitor)
      {
        // Switch Output buffers in mutual exclusion
        // with output writers.
        if (output == outputA)
        {
          output = outputB;
          poutput = outputA;
        }
        else
        {
          output = outputA;
          poutput = outputB;
        }
      }
    
      try
      {
        // Writes the drained characters through TextModelWriter, which inserts them at the model's
        // end; reset then empties the buffer for reuse as the next write target.
        poutput.writeTo(textModelWriter);
        poutput.reset();
      
        // Now clean up the text as necessary.
        currentSize = getEditor().getModel().getTextLength();
      
        // Example: with maxSize 32768 the target is 95%, or 31129.6, so text of 33000 characters
        // loses top lines until the count falls to that target or below.
        if (currentSize > maxSize)
        {
          // Need to remove some content, otherwise we'll never stop
          // Reduce to 95% of maxSize
          int linePos = 0;
          // Trimming to 95% rather than exactly to maxSize leaves room, so not every later drain
          // has to trim again.
          while (currentSize > (double)maxSize * 0.95)
          {
            // Each removed line counts its columns plus one for its newline.
            Line line = getEditor().getModel().getLine(linePos);
        
            // Subtract the number of characters from the currentSize.
            currentSize -= line.getColumnCount() + 1;
        
            // linePos ends as the first kept line, and the removal runs from position (0,0) to the
            // start of that line.
            linePos++;
          }
        
          // Fall to simple brute force method - remove all content to the beginning
          // of that line.
          getEditor().getModel().remove(new Position(0, 0), new Position(linePos, 0));
        }
      }
      catch (Exception e)
      {
        System.out.println("*** exception adding/removing data:");
        e.printStackTrace();
      }

      // Recorded so AutoScrollThread can tell when output has gone quiet.
      lastUpdate = Clock.ticks();
    }
    
    // toEnd is cleared after one scroll, so the view scrolls once per batch rather than on every
    // repaint.
    if (autoScroll && toEnd)
    {
      getEditor().scrollToVisible(getEditor().getModel().getEndPosition());
      toEnd = false;
    }

    super.paint(g);
  }
  
  /**
   * The flag only causes a scroll in paint when auto scroll is on; the caret is moved regardless.
   */
  public void scrollToEnd()
  {
    getEditor().moveCaretPosition(getEditor().getModel().getEndPosition());
    toEnd = true;
    repaint();
  }
  
  /**
   * Size is in characters, compared against the model's text length; it applies from the next
   * paint that drains data.
   */
  public void setOutputBufferSize(int size)
  {
    maxSize = size;
  }
  
  public void setUseAutoScroll(boolean value)
  {
    autoScroll = value;
  }
  
  public boolean useAutoScroll()
  {
    return autoScroll;
  }

  //////////////////////////////////////////////////////////////////
  // TextModelWriter Class
  //////////////////////////////////////////////////////////////////

  private class TextModelWriter
    extends Writer
  {
    @Override
    public void close()
      throws IOException
    {
    }

    @Override
    public void flush()
      throws IOException 
    {
    }

    @Override
    public void write(char cbuf[], int off, int len)
      throws IOException
    {
      // Inserting at the end position keeps drained text in append order.
      getEditor().getModel().insert(getEditor().getModel().getEndPosition(), cbuf, off, len);
    }

  }

  public class AutoScrollThread
    extends Thread
  {
    public AutoScrollThread()
    {
      super("tAutoScroll");
    }
    
    public void run()
    {
      while (running)
      {
        // While drains keep happening within 500 ticks, dirty is set; once output has been quiet
        // for longer, a single repaint with scroll to end is sent and dirty is cleared.
        if (Clock.ticks() - lastUpdate > 500)
        {
          if (dirty)
          {
            toEnd = true;
            repaint();
            dirty = false;
          }
        }
        else dirty = true;

        // The 500 sleep sets how often the quiet check runs; an interrupt is ignored and the loop
        // continues.
        try { Thread.sleep(500); }
        catch (Exception e) {}
      }
    }
    
    public void terminate()
    {
      running = false;
    }
    
    /**
     * Volatile, so the thread observes the change made by terminate.
     */
    private volatile boolean running = true;
    /**
     * Only this thread reads or writes dirty, so it is not volatile.
     */
    private boolean dirty = true;
  }
  
  private boolean autoScroll = false;
  /**
   * Guards buffer writes and the buffer swap in paint, so no append is lost mid-swap.
   */
  private Object monitor = new Object();
  private CharArrayWriter outputA = new CharArrayWriter();
  private CharArrayWriter outputB = new CharArrayWriter();
  /**
   * Current write target, switched between outputA and outputB by paint.
   */
  private CharArrayWriter output = outputA;
  private TextModelWriter textModelWriter = new TextModelWriter();
  private long maxSize = DEFAULT_OUTPUTBUFFERSIZE;
  private long currentSize = 0;
  private boolean toEnd = false;
  private long lastUpdate = 0;
  private AutoScrollThread autoScrollThread = null;
  /**
   * 32768 characters, the limit checked in paint unless setOutputBufferSize changes it.
   */
  private static final int DEFAULT_OUTPUTBUFFERSIZE = 32 * 1024;  // 32K characters

}
