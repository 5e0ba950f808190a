package com.tridium.videoDriver.ui.camera;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * Stacks its child widgets as layers over one another (a video player under a message, say):
 * each child fills the pane, the last one on top.
 */
@NiagaraType
public class BVideoLayerPane
  extends BPane
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoLayerPane.class);

  @Override
  public void doLayout(BWidget[] children)
  {
    for (BWidget w : children) w.setBounds(0, 0, getWidth(), getHeight());
  }
}
