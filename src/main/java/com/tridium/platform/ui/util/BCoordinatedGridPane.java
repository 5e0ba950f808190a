/*
 * Lays out child widgets in a row-major grid, where each cell takes the widest width in its column
 * and the tallest height in its row. Several panes can share one ColumnSupport so that their
 * columns line up. The first pane registered in a support is the root, and its column count, gap,
 * stretch column and uniform-width settings govern every member. Layout runs in this order:
 * computePreferredSize gets the column widths from the support, then measures its row heights.
 * doLayout then positions the kids and records the offsets and row heights that paint uses to draw
 * the row bands.
 */
package com.tridium.platform.ui.util;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.nre.util.Array;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BPane;

/**
 * BCoordinatedGridPane creates a grid layout for its kids. Each child
 * widget is given the width of the widest widget in its column and
 * the height of the tallest widget in its row.
 * <p/>
 * Grid panes can share a "column support" object if they have common
 * columns.
 */
public class BCoordinatedGridPane
    extends BPane
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  public static final Property columnCount = newProperty(0, 2, BFacets.make("min", BInteger.make(1)));

  public int getColumnCount()
  {
    return getInt(columnCount);
  }

  public void setColumnCount(int v)
  {
    setInt(columnCount, v, null);
  }

  /**
   * Places the whole grid vertically inside the pane when the pane is taller than its preferred
   * height; rowAlign instead places each kid within its own row.
   */
  public static final Property valign = newProperty(0, BValign.center, null);

  public BValign getValign()
  {
    return (BValign)get(valign);
  }

  public void setValign(BValign v)
  {
    set(valign, v, null);
  }

  public static final Property halign = newProperty(0, BHalign.center, null);

  public BHalign getHalign()
  {
    return (BHalign)get(halign);
  }

  public void setHalign(BHalign v)
  {
    set(halign, v, null);
  }

  public static final Property rowAlign = newProperty(0, BValign.center, null);

  public BValign getRowAlign()
  {
    return (BValign)get(rowAlign);
  }

  public void setRowAlign(BValign v)
  {
    set(rowAlign, v, null);
  }

  /**
   * Places each kid within its column's width; an ordinal of 3 stretches the kid to fill the cell.
   */
  public static final Property columnAlign = newProperty(0, BHalign.left, null);

  public BHalign getColumnAlign()
  {
    return (BHalign)get(columnAlign);
  }

  public void setColumnAlign(BHalign v)
  {
    set(columnAlign, v, null);
  }

  public static final Property rowGap = newProperty(0, 3.0, null);

  public double getRowGap()
  {
    return getDouble(rowGap);
  }

  public void setRowGap(double v)
  {
    setDouble(rowGap, v, null);
  }

  public static final Property columnGap = newProperty(0, 3.0, null);

  public double getColumnGap()
  {
    return getDouble(columnGap);
  }

  public void setColumnGap(double v)
  {
    setDouble(columnGap, v, null);
  }

  public static final Property uniformRowHeight = newProperty(0, false, null);

  public boolean getUniformRowHeight()
  {
    return getBoolean(uniformRowHeight);
  }

  public void setUniformRowHeight(boolean v)
  {
    setBoolean(uniformRowHeight, v, null);
  }

  public static final Property uniformColumnWidth = newProperty(0, false, null);

  public boolean getUniformColumnWidth()
  {
    return getBoolean(uniformColumnWidth);
  }

  public void setUniformColumnWidth(boolean v)
  {
    setBoolean(uniformColumnWidth, v, null);
  }

  /**
   * A value of -1 means no row takes the spare height; otherwise that row index absorbs it, and
   * the grid is no longer offset by valign.
   */
  public static final Property stretchRow = newProperty(0, -1, BFacets.make("min", BInteger.make(-1)));

  public int getStretchRow()
  {
    return getInt(stretchRow);
  }

  public void setStretchRow(int v)
  {
    setInt(stretchRow, v, null);
  }

  public static final Property stretchColumn = newProperty(0, -1, BFacets.make("min", BInteger.make(-1)));

  public int getStretchColumn()
  {
    return getInt(stretchColumn);
  }

  public void setStretchColumn(int v)
  {
    setInt(stretchColumn, v, null);
  }

  public static final Property colorRows = newProperty(0, false, null);

  public boolean getColorRows()
  {
    return getBoolean(colorRows);
  }

  public void setColorRows(boolean v)
  {
    setBoolean(colorRows, v, null);
  }

  public static final Property colorEvenRows = newProperty(0, false, null);

  public boolean getColorEvenRows()
  {
    return getBoolean(colorEvenRows);
  }

  public void setColorEvenRows(boolean v)
  {
    setBoolean(colorEvenRows, v, null);
  }

  /**
   * Fill used for the alternating row bands when colorRows is set.
   */
  public static final Property bandBrush = newProperty(0, BColor.make(190, 190, 190).toBrush(), null);

  public BBrush getBandBrush()
  {
    return (BBrush)get(bandBrush);
  }

  public void setBandBrush(BBrush v)
  {
    set(bandBrush, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BCoordinatedGridPane.class);

  /**
   * Builds a pane that joins the master's ColumnSupport, so both share column widths.
   */
  public BCoordinatedGridPane(BCoordinatedGridPane master)
  {
    setMaster(master);
  }

  public BCoordinatedGridPane(int columnCount)
  {
    setColumnCount(columnCount);
  }

  public BCoordinatedGridPane()
  {
  }

  /**
   * Kids fill the grid in array order, left to right and then down, wrapping after columnCount
   * cells.
   */
  public BCoordinatedGridPane(int columnCount, BWidget[] childWidgets)
  {
    setColumnCount(columnCount);
    for (BWidget childWidget : childWidgets)
    {
      add(null, childWidget);
    }
  }

  public BCoordinatedGridPane(BWidget[] childWidgets)
  {
    for (BWidget childWidget : childWidgets)
    {
      add(null, childWidget);
    }
  }


  /**
   * Copies the column settings before joining the master's support, so this pane keeps matching
   * values if it later becomes the root. While it is not the root, the support reads only the
   * root's settings.
   */
  public void setMaster(BCoordinatedGridPane master)
  {
    // grid-specific props

    setColumnCount(master.getColumnCount());
    setColumnGap(master.getColumnGap());
    setStretchColumn(master.getStretchColumn());
    setColumnSupport(master.getColumnSupport());

    setUniformColumnWidth(master.getUniformColumnWidth());
  }

  public ColumnSupport getColumnSupport()
  {
    return colSupport;
  }

  /**
   * Leaving the old support first matters: if this pane was that support's root, the next pane in
   * its list becomes the root. Joining a support twice is ignored by addPane.
   */
  public void setColumnSupport(ColumnSupport value)
  {
    if (colSupport != value)
    {
      colSupport.removePane(this);
      colSupport = value;
      colSupport.addPane(this);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Layout Overrides
  ////////////////////////////////////////////////////////////////

  /**
   * Computes this pane's preferred size
   */
  public void computePreferredSize()
  {
    BWidget[] kids = getChildWidgets();
    double hgap = colSupport.getColumnGap();
    double vgap = getRowGap();

    // Only the root actually recomputes; the other members get the widths cached from the root's
    // last pass, or null if the root has not computed yet. That is why the root must be measured
    // before the panes that share its support.
    columnWidths = colSupport.computeColumnWidths(this);
    if (columnWidths == null)
    {
      return;
    }

    // The column count comes from the shared widths, so it follows the root's setting. For
    // example, 7 kids in 3 columns gives 2 full rows plus a remainder, so 3 rows.
    int columns = columnWidths.length;
    int rows = kids.length / columns;
    if ((kids.length % columns) > 0)
    {
      rows++;
    }

    rowHeights = new double[rows];

    double maxh = 0;

    int n = 0;

    for (int r = 0; r < rowHeights.length; ++r)
    {
      for (double aCw : columnWidths)
      {
        if (n >= kids.length)
        {
          break;
        }
        BWidget kid = kids[n++];
        // An invisible kid still uses up its cell, because n has already advanced, but it adds
        // nothing to the row's height.
        if (!kid.isVisible())
        {
          continue;
        }
        kid.computePreferredSize();

        rowHeights[r] = Math.max(rowHeights[r], kid.getPreferredHeight());
        maxh = Math.max(rowHeights[r], maxh);
      }
    }

    if (getUniformRowHeight())
    {
      for (int r = 0; r < rowHeights.length; r++)
      {
        rowHeights[r] = maxh;
      }
    }

    double pw = 0;
    double ph = 0;

    // Gaps go only between columns, never at the edges. For example, widths 50 and 80 with a gap
    // of 3 give 133.
    for (int i = 0; i < columnWidths.length; i++)
    {
      if (i > 0)
      {
        pw += hgap;
      }

      pw += columnWidths[i];
    }

    for (int i = 0; i < rowHeights.length; i++)
    {
      if (i > 0)
      {
        ph += vgap;
      }

      ph += rowHeights[i];
    }

    setPreferredSize(pw, ph);
  }

  // called by column support to compute overall columns
  private double[] computeColumnWidths(double[] initialWidths)
  {
    BWidget[] kids = getChildWidgets();
    int columns = initialWidths.length;
    int rows = kids.length / columns;
    if ((kids.length % columns) > 0)
    {
      rows++;
    }

    double[] result = new double[columns];
    System.arraycopy(initialWidths, 0, result, 0, columns);

    int i = 0;

    for (int r = 0; r < rows; r++)
    {
      for (int c = 0; c < result.length; c++)
      {
        // Running out of kids partway through a row ends the scan early, so the cells after it
        // keep their incoming widths.
        if (i >= kids.length)
        {
          return result;
        }
        BWidget kid = kids[i++];
        if (!kid.isVisible())
        {
          continue;
        }
        kid.computePreferredSize();

        result[c] = Math.max(result[c], kid.getPreferredWidth());
      }
    }
    return result;
  }

  /**
   * Sets the bounds for each child widget.
   */
  public void doLayout(BWidget[] kids)
  {
    // Recomputes the sizes first, so the bounds always follow the current kids and the current
    // shared widths.
    computePreferredSize();

    if (columnWidths == null)
    {
      return;
    }

    double pw = getPreferredWidth();
    double ph = getPreferredHeight();
    double w = getWidth();
    double h = getHeight();
    double hgap = colSupport.getColumnGap();
    double vgap = getRowGap();

    int hlayout = getColumnAlign().getOrdinal();
    int vlayout = getRowAlign().getOrdinal();

    int stretchRow = getStretchRow();
    int stretchCol = colSupport.getStretchColumn();

    xOffset = 0;

    // The grid is offset only when there is spare width and no stretch column. For example, a
    // width of 200 with a preferred width of 133 and centered alignment gives an xOffset of 33.5.
    if (w > pw && stretchCol < 0)
    {
      int hpalign = getHalign().getOrdinal();
      if (hpalign == 1)
      {
        xOffset = (w - pw) / 2.0;
      }
      if (hpalign == 2)
      {
        xOffset = w - pw;
      }
    }

    yOffset = 0;

    if (h > ph && stretchRow < 0)
    {
      int vpalign = getValign().getOrdinal();
      if (vpalign == 1)
      {
        yOffset = (h - ph) / 2.0;
      }
      if (vpalign == 2)
      {
        yOffset = h - ph;
      }
    }

    if (stretchCol >= 0 && stretchCol < columnWidths.length && w > pw)
    {
      // The array belongs to the ColumnSupport and is shared with the other panes, so a copy is
      // widened instead. Otherwise the extra width would leak into the sibling panes and build up
      // on each layout.
      columnWidths = columnWidths.clone();
      columnWidths[stretchCol] += w - pw;
    }

    if (stretchRow >= 0 && stretchRow < rowHeights.length && h > ph)
    {
      // The rowHeights array is owned by this pane, so it is stretched in place. paint reads it
      // later, so the bands follow the stretched row.
      rowHeights[stretchRow] += h - ph;
    }

    int i = 0;
    double cx = 0;
    double ry = 0;

    for (double aRh : rowHeights)
    {
      cx = 0;
      for (double aCw : columnWidths)
      {
        if (i >= kids.length)
        {
          return;
        }

        BWidget kid = kids[i++];
        double colw = aCw;
        double rowh = aRh;

        double kx = xOffset + cx;
        double ky = yOffset + ry;

        double kw = colw;
        double kh = rowh;

        // When an alignment is not 3, the kid keeps its preferred size and is placed inside the
        // cell by the offset for its ordinal: 0 for the near edge, half the slack for 1, the full
        // slack for 2.
        if (hlayout != 3)
        {
          kw = kid.getPreferredWidth();
          if (hlayout == 1)
          {
            kx = xOffset + cx + ((colw - kw) / 2.0);
          }
          if (hlayout == 2)
          {
            kx = xOffset + cx + colw - kw;
          }
        }

        if (vlayout != 3)
        {
          kh = kid.getPreferredHeight();
          if (vlayout == 1)
          {
            ky = yOffset + ry + ((rowh - kh) / 2.0);
          }
          if (vlayout == 2)
          {
            ky = yOffset + ry + rowh - kh;
          }
        }

        // The coordinates are truncated to whole pixels, so fractional offsets such as 33.5 become
        // 33.
        kid.setBounds((int)kx, (int)ky, (int)kw, (int)kh);

        cx += aCw + hgap;
      }
      ry += aRh + vgap;
    }
  }

  /**
   * Paints the row bands, then the pane itself.
   */
  public void paint(Graphics g)
  {
    double vgap = getRowGap();
    double w = getWidth();
    if (getColorRows())
    {
      g.setBrush(getBandBrush());

      double vgapHalf = vgap / 2.0;
      double ry = yOffset;

      // With colorEvenRows off, the bands go on indices 0, 2, 4 and so on; with it on, they go on
      // 1, 3, 5, which are the second, fourth and later rows.
      int remainder = getColorEvenRows() ? 1 : 0;

      for (int r = 0; r < rowHeights.length; r++)
      {
        if ((r % 2) == remainder)
        {
          // Each band reaches half a gap above and below its row, so neighbouring bands and gaps
          // meet without a seam.
          g.fillRect(0, ry - vgapHalf, w, rowHeights[r] + vgap);
        }
        ry += rowHeights[r] + vgap;
      }
    }

    // The bands are drawn before the superclass paints, so the kids appear on top of them.
    super.paint(g);
  }

  ////////////////////////////////////////////////////////////////
  // Overrides
  ////////////////////////////////////////////////////////////////

  public void changed(Property prop, Context context)
  {
    relayout();
  }

  public BIcon getIcon()
  {
    return icon;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("widgets/gridPane.png");

  /**
   * Set by doLayout and read by paint, so the bands stay aligned with the offset grid.
   */
  double xOffset;
  double yOffset;
  /**
   * Empty at first, so paint draws no bands before the first layout.
   */
  double[] rowHeights = new double[0];
  double[] columnWidths = new double[0];

  /**
   * Each pane starts as the only member, and so the root, of its own support.
   */
  ColumnSupport colSupport = new ColumnSupport(this);

  /**
   * Holds the panes whose columns are coordinated, together with the last widths the root
   * computed.
   */
  public static class ColumnSupport
  {
    public ColumnSupport(BCoordinatedGridPane pane)
    {
      panes.add(pane);
    }

    public void addPane(BCoordinatedGridPane pane)
    {
      if (!panes.contains(pane))
      {
        panes.add(pane);
      }
    }

    public void removePane(BCoordinatedGridPane pane)
    {
      panes.remove(pane);
    }

    public int getColumnCount()
    {
      // The first pane in the list is the root, and its settings stand for the whole group.
      BCoordinatedGridPane rootPane = panes.get(0);
      return rootPane.getColumnCount();
    }

    public double getColumnGap()
    {
      BCoordinatedGridPane rootPane = panes.get(0);
      return rootPane.getColumnGap();
    }

    public int getStretchColumn()
    {
      BCoordinatedGridPane rootPane = panes.get(0);
      return rootPane.getStretchColumn();
    }

    public boolean getUniformColumnWidth()
    {
      BCoordinatedGridPane rootPane = panes.get(0);
      return rootPane.getUniformColumnWidth();
    }

    /**
     * Only a call for the root rebuilds the widths; any other caller gets the cached array as it
     * is.
     */
    public double[] computeColumnWidths(BCoordinatedGridPane computeFor)
    {
      BCoordinatedGridPane rootPane = panes.get(0);
      if (computeFor == rootPane)
      {
        int ncols = rootPane.getColumnCount();
        // The clamp keeps the column count above zero, so the row division in each pane never
        // divides by zero.
        if (ncols < 1)
        {
          ncols = 1;
        }
        columnWidths = new double[ncols];
        for (int i = 0; i < ncols; i++)
        {
          columnWidths[i] = 0;
        }

        // Each pane in turn raises the widths with its own kids, so the result is the maximum for
        // each column across the group.
        for (int i = 0; i < panes.size(); i++)
        {
          columnWidths = panes.get(i).computeColumnWidths(columnWidths);
        }

        // With uniform width on, every column takes the widest column's width. For example, 50 and
        // 80 become 80 and 80.
        if (rootPane.getUniformColumnWidth())
        {
          double maxw = 0;
          for (double aCw : columnWidths)
          {
            maxw = Math.max(aCw, maxw);
          }
          for (int i = 0; i < columnWidths.length; i++)
          {
            columnWidths[i] = maxw;
          }
        }

      }
      return columnWidths;
    }

    /**
     * Null until the root first computes, and shared by reference with every pane that asks for
     * it.
     */
    private double[] columnWidths;

    private Array<BCoordinatedGridPane> panes = new Array<>(BCoordinatedGridPane.class);
  }
}
