// Stand-in for the chart module's chart pane (javax.baja.chart.BChartPane): a header, a canvas and
// the charts added to it as children.
package javax.baja.chart;

import javax.baja.gx.BColor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BChartPane
  extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChartPane.class);

  /** The colours given to series in turn. */
  public static final BColor[] DEFAULT_COLORS =
  {
    BColor.make(0, 0, 255), BColor.make(255, 0, 0), BColor.make(0, 128, 0), BColor.make(255, 165, 0),
    BColor.make(128, 0, 128), BColor.make(0, 128, 128), BColor.make(165, 42, 42), BColor.make(128, 128, 128),
  };

  public BChartHeader getHeader() { return header; }
  public BChartCanvas getCanvas() { return canvas; }

  /** Draws the charts again. */
  public void refresh() { repaint(); }

  public BChart[] getCharts() { return getChildren(BChart.class); }

  /** The title line, then the charts one below the other. */
  @Override public void computePreferredSize()
  {
    double y = header.getTitle().isEmpty() ? 0 : javax.baja.gx.BFont.DEFAULT.getHeight(), w = javax.baja.gx.BFont.DEFAULT.width(header.getTitle());
    for (BChart c : getCharts())
    {
      c.computePreferredSize();
      c.setBounds(0, y, c.getPreferredWidth(), c.getPreferredHeight());
      y += c.getPreferredHeight();
      w = Math.max(w, c.getPreferredWidth());
    }
    setPreferredSize(w, y);
  }

  @Override public void paint(javax.baja.gx.Graphics g)
  {
    if (header.getTitle().isEmpty()) return;
    g.setFont(javax.baja.gx.BFont.DEFAULT);
    g.drawString(header.getTitle(), 0, javax.baja.gx.BFont.DEFAULT.getAscent());
  }

  @Override public String describe()
  {
    return "ChartPane" + (header.getTitle().isEmpty() ? "" : " \"" + header.getTitle() + "\"");
  }

  private final BChartHeader header = new BChartHeader();
  private final BChartCanvas canvas = new BChartCanvas();
}
