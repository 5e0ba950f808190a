// Stand-in for the UI toolkit's slider theme (com.tridium.ui.theme): the slider's thumb size.
package com.tridium.ui.theme;

import javax.baja.ui.BWidget;

public class SliderTheme extends WidgetTheme
{
  public double getThumbWidth(BWidget slider) { return 10; }
  public void paintTrack(javax.baja.gx.Graphics g, BWidget slider, javax.baja.gx.RectGeom track) { g.setBrush(getControlShadow()); g.fillRect(track.x(), track.y(), track.width(), track.height()); }
  public void paintThumb(javax.baja.gx.Graphics g, BWidget slider, javax.baja.gx.RectGeom thumb) { g.setBrush(getControlForeground()); g.fillRect(thumb.x(), thumb.y(), thumb.width(), thumb.height()); }
}
