package com.tridium.workbench.shell;

import java.awt.Rectangle;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BFrame;

/**
 * BNiagaraWbFrame is a workbench shell in its own frame window; the
 * frame's bounds and state are kept by WbState.
 */
public class BNiagaraWbFrame
  extends BNiagaraWbShell
{
  public BNiagaraWbFrame() { this(null); }

  public BNiagaraWbFrame(Type profileType)
  {
    super(profileType);
    frame.setContent(null);
  }

  /** Open the frame with the saved state; the shell's widgets start as the window opens. */
  public void open()
  {
    WbState.load(this);
    frame.open();
    start();
  }

  /** Save the state and close the frame. */
  @Override
  public void close()
  {
    WbState.save(this);
    frame.close();
    stop();
  }

  @Override
  public Rectangle getFrameBounds()
  {
    return new Rectangle((int)frame.getX(), (int)frame.getY(), (int)frame.getWidth(), (int)frame.getHeight());
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbFrame.class);

  /** The native window; it stays empty here, the shell is the widget tree. */
  public final BFrame frame = new BFrame();
}
