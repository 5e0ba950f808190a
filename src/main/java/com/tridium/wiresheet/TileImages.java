/*
 * Builds the 12x12 tile images used to draw wiresheet links from character patterns and picks a
 * tile set for a link's state. get builds the default sets on its first call, then picks the
 * selected, green, dashed or plain set. When a highlight code is given, it wraps that set in a
 * CompositeWimages that paints a colored halo under the link. Halo sets are built per color on
 * demand and cached in a static map, and each halo color can be overridden by a system property.
 * Tiles are scaled by wixel/12 when painted.
 */
package com.tridium.wiresheet;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;

public class TileImages implements WsConst
{
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Get Wimages instance given specified parameters.
   *
   * @param linkColorCode the color id for the link.
   * @param linkHighlightColorCode the highlight color id for the link (-1 if not highlighted).
   * @param selected true if the link is selected.
   * @return the corresponding Wimages instance.
   */
  public static Wimages
  get(int linkColorCode, int linkHighlightColorCode, boolean selected)
  {
    // loadDefaults fills every default set at once, so a null tiles field means nothing has been
    // built yet.
    if (tiles == null)
      loadDefaults();

    Wimages wimgs;

    // Selection takes precedence over the color code: code 1 is green, code 2 is dashed and any
    // other code is the plain set.
    if (selected)
      wimgs = selectedTiles;
    else if (linkColorCode == 1)
      wimgs = greenTiles;
    else if (linkColorCode == 2)
      wimgs = dashedTiles;
    else
      wimgs = tiles;

    // A code of -1 means no highlight; otherwise the halo set goes first in the composite, so it
    // is painted under the link tile.
    if (linkHighlightColorCode > -1)
      wimgs = new CompositeWimages(getHighlightWimages(linkHighlightColorCode), wimgs);

    return wimgs;
  }

////////////////////////////////////////////////////////////////
// Wimages
////////////////////////////////////////////////////////////////

  /**
   * Wimages abstracts the painting of wiresheet link tile images.
   */
  public abstract static class Wimages
  {
    protected Wimages()                              {}

    /**
     * Paint a link tile image;
     */
    public abstract void paint(Graphics g, int wixel, int tileIndex, double x, double y);

    protected abstract Wimages makeHighlighted();
  }

  private final static class StdWimages extends Wimages
  {
    private StdWimages(BImage[] imgs)                {this.imgs       = imgs;}

    public void paint(Graphics g, int wixel, int tileIndex, double x, double y)
    {
      // At wixel 9 the 12-pixel tile is scaled by 0.75 to 9 pixels.
      BImage link = imgs[tileIndex].transform(BTransform.makeScale(wixel / 12.0, wixel / 12.0));
      g.drawImage(link, x, y);
    }

    protected Wimages makeHighlighted()
    {
      BImage[] newImgs = new BImage[imgs.length];

      // Slot 0 stays null, as in makeWimages, which never fills it.
      for (int i = 1; i < newImgs.length; i++)
      {
        newImgs[i] = imgs[i].getHighlightedImage();
      }

      return new StdWimages(newImgs);
    }

    private BImage[] imgs;
  }

  private final static class CompositeWimages extends Wimages
  {
    private CompositeWimages(Wimages wimgs1, Wimages wimgs2)
    {
      this.wimgs1     = wimgs1;
      this.wimgs2     = wimgs2;
    }

    public void paint(Graphics g, int wixel, int tileIndex, double x, double y)
    {
      // wimgs1 is painted first, so wimgs2 lands on top of it.
      wimgs1.paint(g, wixel, tileIndex, x, y);
      wimgs2.paint(g, wixel, tileIndex, x, y);
    }

    protected Wimages makeHighlighted()
    {
      // Only the second set is highlighted; the first, the halo, is kept as is.
      return new CompositeWimages(wimgs1, wimgs2.makeHighlighted());
    }

    private Wimages                     wimgs1;
    private Wimages                     wimgs2;
  }

////////////////////////////////////////////////////////////////
// Colors
////////////////////////////////////////////////////////////////

  private static BColor loadColor(int index, BColor defaultColor)
  {
    // The color is read from a system property in a privileged block: index 3 reads
    // niagara.wiresheet.linkHighlightColor3 and falls back to the HTML string of the given default
    // color.
    return BColor.make(
      AccessController.doPrivileged(
        (PrivilegedAction<String>)() ->
          System.getProperty("niagara.wiresheet.linkHighlightColor" + index, defaultColor.toHtmlString())));
  }

////////////////////////////////////////////////////////////////
// Images
////////////////////////////////////////////////////////////////

  /**
   * Deliminate between standard and highlight image construction.
   */
  private abstract static class ImageDecoder
  {
    /**
     * pattern holds 12 rows of 12 characters, read as pattern[y].charAt(x).
     */
    abstract BImage make(String[] pattern, BColor col1, BColor col2);
  }

  private static class StdImageDecoder extends ImageDecoder
  {
    private StdImageDecoder()                        {}

    BImage make(String[] pattern, BColor col1, BColor col2)
    {
      BImage tile = BImage.make(12, 12);
      Graphics g = tile.getGraphics();
      for (int x=0; x<12; ++x)
        for (int y=0; y<12; ++y)
        {
          char c = pattern[y].charAt(x);
          // 'x' cells get col1 and every other drawn character ('.' in these patterns) gets col2.
          if (c == ' ' || c == 'j') continue; // transparent

          BColor col;
          if      (c == 'x') col = col1;
          else               col = col2;
          g.setBrush(col);
          // A zero-length line sets exactly one pixel.
          g.strokeLine(x,y, x,y);
        }
      g.dispose();
      return tile;
    }
  }

  private static class HighlightImageDecoder extends ImageDecoder
  {
    private HighlightImageDecoder()                  {}

    /**
     * col2 is unused here: only the 'j' cells are drawn, in col1, which gives the halo that runs
     * alongside the link.
     */
    BImage make(String[] pattern, BColor col1, BColor col2)
    {
      BImage tile = BImage.make(12, 12);
      Graphics g = tile.getGraphics();
      g.setBrush(col1);

      for (int x=0; x<12; ++x)
        for (int y=0; y<12; ++y)
        {
          char c = pattern[y].charAt(x);
          if (c == 'j')
            g.strokeLine(x,y, x,y);
        }

      g.dispose();
      return tile;
    }
  }

  private static Wimages makeWimages(ImageDecoder imgDecoder, BColor col)
  {
    // The second color defaults to white; the halo decoder ignores it.
    return makeWimages(imgDecoder, col, BColor.white);
  }

  private static Wimages makeWimages(ImageDecoder imgDecoder, BColor col1, BColor col2)
  {
    return makeWimages(imgDecoder, col1, col2, false);
  }

  private static Wimages makeWimages(ImageDecoder imgDecoder, BColor col1, BColor col2, boolean dashed)
  {
    // initialize tiles (first tile is never used)
    BImage[] tiles = new BImage[11];

    // The dashed flag only changes the straight runs and the stubs in slots 1 to 4; crossings and
    // bends are shared.
    if (dashed)
    {
      tiles[1]  = imgDecoder.make(hd, col1, col2);
      tiles[2]  = imgDecoder.make(vd, col1, col2);
      tiles[3]  = imgDecoder.make(stubTargetDashed, col1, col2);
      tiles[4]  = imgDecoder.make(stubSourceDashed, col1, col2);
    }
    else
    {
      tiles[1]  = imgDecoder.make(h, col1, col2);
      tiles[2]  = imgDecoder.make(v, col1, col2);
      tiles[3]  = imgDecoder.make(stubTarget, col1, col2);
      tiles[4]  = imgDecoder.make(stubSource, col1, col2);
    }

    tiles[5]  = imgDecoder.make(hCross, col1, col2);
    tiles[6]  = imgDecoder.make(vCross, col1, col2);
    tiles[7]  = imgDecoder.make(left2up, col1, col2);
    tiles[8]  = imgDecoder.make(left2down, col1, col2);
    tiles[9]  = imgDecoder.make(right2up, col1, col2);
    tiles[10] = imgDecoder.make(right2down, col1, col2);

    return new StdWimages(tiles);
  }

////////////////////////////////////////////////////////////////
// Defaults
////////////////////////////////////////////////////////////////

  private static void loadDefaults()
  {
    // Plain links use dark grey edges around a grey core, dashed links use teal, and green links
    // use two greens.
    tiles     = makeWimages(stdImageDecoder,       BColor.make(64, 64, 64),   BColor.make(128, 128, 128));
    dashedTiles  = makeWimages(stdImageDecoder,     BColor.make(0, 64, 64),    BColor.make(0, 128, 128), true);
    greenTiles   = makeWimages(stdImageDecoder,     BColor.make(0, 128, 0),    BColor.make(0, 200, 0));
    blueTiles    = makeWimages(stdImageDecoder,     BColor.make(0, 64, 64),    BColor.make(0, 128, 128));
    // The selected set is the plain set with each tile's highlighted image.
    selectedTiles = tiles.makeHighlighted();
  }

  /**
   * Returns the Wimages instance for a specified highlight color.
   *
   * @param linkHighlightColorCode the highlight color code.
   * @return the Wimages instance.
   */
  private static Wimages getHighlightWimages(int linkHighlightColorCode)
  {
    // Codes beyond the table wrap around: with 20 colors, code 23 becomes 3.
    if (linkHighlightColorCode >= hlColors.length)
    {
      linkHighlightColorCode = linkHighlightColorCode % hlColors.length;
    }

    Integer index = new Integer(linkHighlightColorCode);

    // The cache is keyed by the wrapped index, so each halo set is built at most once.
    Wimages wimages = hlWimagesMap.get(index);

    if (wimages == null)
    {
      wimages = makeWimages(highlightImageDecoder, hlColors[linkHighlightColorCode]);
      hlWimagesMap.put(index, wimages);
    }

    return wimages;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final String[] h =
  {
    "            ",
    "            ",
    "jjjjjjjjjjjj",
    "            ",
    "xxxxxxxxxxxx",
    "............",
    "xxxxxxxxxxxx",
    "            ",
    "jjjjjjjjjjjj",
    "            ",
    "            ",
    "            ",
  };

  /**
   * Vertical run: a '.' core between 'x' edges, with 'j' halo columns two cells out on each side.
   */
  private static final String[] v =
  {
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
  };

  /**
   * Horizontal run with a three-column gap where a crossing vertical link shows through.
   */
  private static final String[] hCross =
  {
    "            ",
    "            ",
    "jjjjjj   jjj",
    "            ",
    "xxxxxx   xxx",
    "......   ...",
    "xxxxxx   xxx",
    "            ",
    "jjjjjj   jjj",
    "            ",
    "            ",
    "            ",
  };

  /**
   * Vertical run that jogs two columns right in its middle rows to step aside at a crossing.
   */
  private static final String[] vCross =
  {
    "  j x.x j   ",
    "  j x.x j   ",
    "   j x.x j  ",
    "    j x.x j ",
    "    j x.x j ",
    "    j x.x j ",
    "    j x.x j ",
    "    j x.x j ",
    "   j x.x j  ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
  };

  private static final String[] right2down =
  {
    "            ",
    "            ",
    "        jjjj",
    "       j    ",
    "      j  xxx",
    "     j xx...",
    "    j x..xxx",
    "   j x..x   ",
    "   j x.x jjj",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
  };

  private static final String[] right2up =
  {
    "  j x.x j   ",
    "  j x.x j   ",
    "   j x.x jjj",
    "   j x..x   ",
    "    j x..xxx",
    "     j xx...",
    "      j  xxx",
    "       jj   ",
    "         jjj",
    "            ",
    "            ",
    "            ",
  };

  private static final String[] left2down =
  {
    "            ",
    "            ",
    "jj          ",
    "  jj        ",
    "xx  j       ",
    "..xx j      ",
    "xx..x j     ",
    "  x..x j    ",
    "jj x.x j    ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
  };

  private static final String[] left2up =
  {
    "  j x.x j   ",
    "  j x.x j   ",
    "jj x.x j    ",
    "  x..x j    ",
    "xx..x j     ",
    "..xx j      ",
    "xx  j       ",
    "  jj        ",
    "jj          ",
    "            ",
    "            ",
    "            ",
  };

  private static final String[] stubSource =
  {
    "    jjjjj   ",
    "   j     j  ",
    "jjj xxxxx j ",
    "   x.....x j",
    "xxxx.....x j",
    ".........x j",
    "xxxx.....x j",
    "   x.....x j",
    "jjj xxxxx j ",
    "   j     j  ",
    "    jjjjj   ",
    "            ",
  };

  private static final String[] stubTarget =
  {
    "   jjjjj    ",
    "  j     j   ",
    " j xxxxx jjj",
    "j x.....x   ",
    "j x.....xxxx",
    "j x.........",
    "j x.....xxxx",
    "j x.....x   ",
    " j xxxxx jjj",
    "  j     j   ",
    "   jjjjj    ",
    "            ",
  };

  /**
   * Dashed runs leave two blank cells at each end, so neighboring tiles show a gap.
   */
  private static final String[] hd =
  {
    "            ",
    "            ",
    "  jjjjjjjj  ",
    "            ",
    "  xxxxxxxx  ",
    "  ........  ",
    "  xxxxxxxx  ",
    "            ",
    "  jjjjjjjj  ",
    "            ",
    "            ",
    "            ",
  };

  private static final String[] vd =
  {
    "            ",
    "            ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "  j x.x j   ",
    "            ",
    "            ",
  };

  /**
   * The dashed stubs have a hollow center instead of a solid '.' fill.
   */
  private static final String[] stubSourceDashed =
  {
    "    jjjjj   ",
    "   j     j  ",
    "jjj xxxxx j ",
    "   x.. ..x j",
    "xxxx.   .x j",
    "....    .x j",
    "xxxx.   .x j",
    "   x.. ..x j",
    "jjj xxxxx j ",
    "   j     j  ",
    "    jjjjj   ",
    "            ",
  };

  private static final String[] stubTargetDashed =
  {
    "   jjjjj    ",
    "  j     j   ",
    " j xxxxx jjj",
    "j x.. ..x   ",
    "j x.   .xxxx",
    "j x.    ....",
    "j x.   .xxxx",
    "j x.. ..x   ",
    " j xxxxx jjj",
    "  j     j   ",
    "   jjjjj    ",
    "            ",
  };

  /**
   * The default sets stay null until the first call to get.
   */
  private static Wimages tiles;
  private static Wimages dashedTiles;
  private static Wimages greenTiles;
  private static Wimages blueTiles;
  private static Wimages selectedTiles;

  private static final ImageDecoder stdImageDecoder       = new StdImageDecoder();
  private static final ImageDecoder highlightImageDecoder = new HighlightImageDecoder();

  /**
   * Halo sets keyed by wrapped highlight code.
   */
  private static final Map<Integer, Wimages> hlWimagesMap = new HashMap<>();

  /**
   * 20 halo colors: property suffixes 1 to 20 map to highlight codes 0 to 19.
   */
  private static final BColor[] hlColors =
  {
    loadColor(1, selectionFg),
    loadColor(2, BColor.green),
    loadColor(3, BColor.purple),
    loadColor(4, BColor.orange),
    loadColor(5, BColor.blue),
    loadColor(6, BColor.brown),
    loadColor(7, BColor.magenta),
    loadColor(8, BColor.midnightBlue),
    loadColor(9, BColor.darkGreen),
    loadColor(10, BColor.darkOrange),
    loadColor(11, BColor.darkGoldenrod),
    loadColor(12, BColor.indigo),
    loadColor(13, BColor.cadetBlue),
    loadColor(14, BColor.grey),
    loadColor(15, BColor.peru),
    loadColor(16, BColor.darkKhaki),
    loadColor(17, BColor.firebrick),
    loadColor(18, BColor.black),
    loadColor(19, BColor.hotPink),
    loadColor(20, BColor.slateBlue),
  };
}
