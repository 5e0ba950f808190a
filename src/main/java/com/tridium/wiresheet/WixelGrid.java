/*
 * Keeps one byte per wixel cell of the wiresheet in a single row-major array, marking what
 * occupies each cell. Components mark their interior with 12 and their outline with 11, and
 * clearLinks zeroes every other non-zero value while keeping those marks. Any change of width or
 * height allocates a new zero-filled array, so all marks are lost and must be set again. A new
 * grid starts at 120 by 120 cells.
 */
package com.tridium.wiresheet;

public class
WixelGrid
    implements WsConst
{
////////////////////////////////////////////////////////////////
// External API
////////////////////////////////////////////////////////////////

  public WixelGrid(BWireSheetPane ws)
  {
    this.ws = ws;
    setWixelSize(120, 120);
  }

  public final int get(int x, int y)
  {
    // Unlike set, this does no bounds check. Cell (5, 2) on a 120-wide grid is at index 2*120 + 5
    // = 245.
    return grid[y * width + x];
  }
////////////////////////////////////////////////////////////////
// Wixel Operations
////////////////////////////////////////////////////////////////

  public final void
  set(int x, int y, int w, int h, int mask)
  {
    int xLen = x + w;
    int yLen = y + h;
    for(int i=x; i<xLen; ++i)
      for(int j=y; j<yLen; ++j)
      {
        // Cells off the grid are skipped, so a rectangle may hang over an edge.
        if (i < 0 || i >= width || j < 0 || j >= height)
          continue;
        // Only the low 8 bits of mask are stored.
        grid[j * width + i] = (byte)mask;
      }
  }

  public final void
  set(int x, int y, int mask)
  {
    if (x < 0 || x >= width || y < 0 || y >= height)
      return;
    grid[y * width + x] = (byte)mask;
  }

  // 12 marks a component's interior, 11 its outline
  public final boolean
  isComponent(int x, int y)
  {
    int g = get(x, y);
    return g == 12 || g == 11;
  }

  public final void
  setComponent(int x, int y, int w, int h)
  {
    set(x+1, y+1, w-2, h-2, 12);
    for(int i=x; i<x+w; ++i) { set(i, y, 11); set(i, y+h-1, 11); }
    for(int i=y; i<y+h; ++i) { set(x, i, 11); set(x+w-1, i, 11); }
  }

////////////////////////////////////////////////////////////////
// Grid Sizing
////////////////////////////////////////////////////////////////

  public void
  postLoad()
  {
    // The new array is all zeros, so every component and link mark is dropped.
    this.grid = new byte[width * height];
  }

  public void
  clearLinks()
  {
    for(int i=0; i<grid.length; ++i)
      if (grid[i] != 12 && grid[i] != 11 && grid[i] != 0)
         grid[i] = 0;
  }

  public int
  getWixelWidth()
  {
    return width;
  }

  public void
  setWixelWidth(int width)
  {
    if (this.width != width)
    {
      this.width = width;
      postLoad();
    }
  }

  public int
  getWixelHeight()
  {
    return height;
  }

  public void
  setWixelHeight(int height)
  {
    if (this.height != height)
    {
      this.height = height;
      postLoad();
    }
  }

  public void setWixelSize(int width, int height) {
    if ((this.width != width) || (this.height != height)) {
      this.width = width;
      this.height = height;
      postLoad();
    }
  }

  private BWireSheetPane ws;
  private byte[] grid;
  private int width;
  private int height;
  /**
   * Pixel size of one wixel; glyphs scale their drawing by wixel/12.
   */
  public int wixel = 12;
}
