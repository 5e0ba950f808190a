package com.tridium.history.hx;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.agent.BDynamicPxView;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxEncoder;

/**
 * BHxHistoryChartPxView is the px view the hx history chart and table are
 * shown through: its px document is the widget pane it was made with (a
 * history chart or table bound to the history by a view binding).
 */
public class BHxHistoryChartPxView
  extends BDynamicPxView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxHistoryChartPxView.class);

  public BHxHistoryChartPxView() { this(null); }

  public BHxHistoryChartPxView(BWidget pane) { this.pane = pane; }

  /** The px document of the pane. */
  public String generateXml(Object arg, Context cx)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new PxEncoder(out).encodeDocument(pane);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  private final BWidget pane;
}
