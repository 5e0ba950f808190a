/*
 * Buffers text appended to a text editor pane and moves it into the editor's model only when the
 * pane paints, trimming the oldest lines once the model grows past a size limit. Appends write
 * into one of two character buffers under a shared monitor. Paint swaps the buffers, drains the
 * filled one into the model through an inner writer, and then removes leading lines. A background
 * thread, started in started and ended in stopped, asks for a scroll-to-end repaint once updates
 * pause; scrolling only happens when auto-scroll is on.
 */
package com.tridium.platform.ui.util;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.baja.gx.Graphics;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

public class BTextOutputPane
  extends BTextEditorPane
{
  /*-
  class BTextOutputPane
  {
    properties
    {
    }
  }
  +-*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
/**
   * The {@code Type} for this object's class.
   * @see com.tridium.platform.ui.util.BTextOutputPane#getType()
   */
  public static final Type TYPE = Sys.loadType(BTextOutputPane.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BTextOutputPane(byte[] buf, int offset, int len)
  {
  	this();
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

  public BTextOutputPane()
  {
    // Default size is 20 rows by 80 columns; every constructor eventually reaches the two-argument
    // one.
    this(20, 80);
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
    super("", rows, cols, false);
  }

////////////////////////////////////////////////////////////////
// Component State
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    super.started();

    // A restart first ends any earlier thread so that only one keeps polling; terminate only
    // clears a flag, so the old thread finishes after its current sleep.
    if (autoScrollThread != null)
      autoScrollThread.terminate();

    autoScrollThread = new AutoScrollThread();
    autoScrollThread.start();
  }

  public void stopped()
    throws Exception
  {
    super.stopped();

    if (autoScrollThread != null)
      autoScrollThread.terminate();

    autoScrollThread = null;
  }

  public void clear()
  {
  	setText("");
  }

  public void setText(String text)
  {
    synchronized (monitor)
    {
      super.setText(text);
      // The estimate is replaced by the model's real text length at the next paint that has
      // pending data.
      currentSize = text.length(); // close enough
    }
  }

  public void append(Throwable t)
  {
  	ByteArrayOutputStream out = new ByteArrayOutputStream();
  	t.printStackTrace(new PrintStream(out));
  	append(out.toString());
  }

  public void append(byte[] buf, int offset, int len)
  {
  	append(new String(buf, offset, len, StandardCharsets.UTF_8));
  }

  public void append(String text)
  {
    synchronized (monitor)
    {
      // Text only reaches the editor model at the next paint; this call just queues it and asks
      // for a repaint.
      output.write(text, 0, text.length());
    }

    repaint();
  }

  public void paint(Graphics g)
  {
    CharArrayWriter poutput = null;
    boolean haveData = output.size() > 0;

    if (haveData)
    {
    	toEnd = true;

    	// Swap the buffers so appends can continue while the pending text is flushed
    	synchronized (monitor)
    	{
    		// After the swap, new appends go to the other buffer, so the old one can be drained
    		// without holding the monitor.
    		if (output == outputA)
    		{
    			output  = outputB;
    			poutput = outputA;
    		}
    		else
    		{
    			output  = outputA;
    			poutput = outputB;
    		}
    	}

      try
      {
      	poutput.writeTo(textModelWriter);
        // Emptying the drained buffer lets it be reused on the next swap.
        poutput.reset();

      	currentSize = getEditor().getModel().getTextLength();

      	// Example: with maxSize 32768 the target is 31129.6; a 33000-character model of 100-column
      	// lines (101 each, counting the newline) drops 19 lines, leaving 31081.
      	if (currentSize > maxSize)
        {
          int linePos = 0;
          while (currentSize > maxSize * 0.95) // Remove to 95% of maxSize
          {
          	Line line = getEditor().getModel().getLine(linePos);
            currentSize -= line.getColumnCount() + 1;
            linePos++;
          }

          getEditor().getModel().remove(new Position(0,0), new Position(linePos, 0));
        }
      }
      catch (Exception e)
      {
        System.out.println("*** exception adding/removing data:");
        e.printStackTrace();
      }

      // The scroll thread compares against this time to tell when output has gone quiet.
      lastUpdate = Clock.ticks();
    }

    // toEnd stays set while auto-scroll is off and is cleared only after an actual scroll.
    if (autoScroll && toEnd)
    {
    	getEditor().scrollToVisible(getEditor().getModel().getEndPosition());
    	toEnd = false;
    }

    super.paint(g);
  }

  public void scrollToEnd()
  {
    // Only the caret moves here; the view scrolls during paint, and only if auto-scroll is on.
    getEditor().moveCaretPosition(getEditor().getModel().getEndPosition());
    toEnd = true;
    repaint();
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

	public void setOutputBufferSize(long size)
	{
	  this.maxSize = size;
	}

	public long getOutputBufferSize()
	{
	  return maxSize;
	}

	public void setUseAutoScroll(boolean value)
	{
		autoScroll = value;
	}

	public boolean useAutoScroll()
	{
		return autoScroll;
	}

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

  private class TextModelWriter extends Writer
  {
    public TextModelWriter()
    {
    }

    public void close()
      throws IOException
    {
    }

    public void flush()
      throws IOException
    {
    }

    public void write(char[] cbuf, int off, int len)
      throws IOException
    {
      // Each chunk is inserted at the model's current end, so drained text keeps its order.
      getEditor().getModel().insert(getEditor().getModel().getEndPosition(), cbuf, off, len);
    }
  }// class TextModelWriter

  public class AutoScrollThread
    extends Thread
  {
    public AutoScrollThread()
    {
      super("TextOutputPane:AutoScroll");
    }

    public void run()
    {
      while (running)
      {
        // While updates keep arriving within 500 ticks, dirty stays true; after a quiet gap, one
        // scroll repaint is requested and dirty is cleared until activity resumes.
        if ((Clock.ticks() - lastUpdate > 500L))
        {
          if (dirty)
          {
            toEnd = true;
            repaint();
            dirty = false;
          }
        }
        else
        {
          dirty = true;
        }

        try { sleep(500L); } catch (Exception e) {}
      }
    }

    public void terminate()
    {
      running = false;
    }

    /**
     * Volatile so that a terminate call from another thread is seen by the loop.
     */
    private volatile boolean running = true;
    private boolean dirty   = true;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private         boolean      autoScroll      = false;
  private final   Object       monitor         = new Object();
  private final   CharArrayWriter outputA      = new CharArrayWriter();
  private final   CharArrayWriter outputB      = new CharArrayWriter();
  private         CharArrayWriter output       = outputA;
  private final   TextModelWriter textModelWriter = new TextModelWriter();
  /**
   * Measured in characters, since paint compares it with the model's text length.
   */
  private         long         maxSize         = 32768L;
  private         long         currentSize     = 0L;
  private         boolean      toEnd           = false;
  private         long         lastUpdate      = 0L;
  private         AutoScrollThread autoScrollThread = null;
}
