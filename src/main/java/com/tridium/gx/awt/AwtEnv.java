package com.tridium.gx.awt;

import com.tridium.gx.GxEnv;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.imageio.ImageIO;

/**
 * AwtEnv is the graphics environment over AWT: it keeps the AWT peers of fonts, colors and
 * images. An image's pixels come from the bytes its ord names, decoded when the peer is made;
 * a memory image (made from bytes or a size) keeps its own pixels.
 */
public abstract class AwtEnv
  extends GxEnv
{
  /** A graphics drawing on the given AWT surface. */
  public abstract Graphics makeGraphics(Graphics2D g);

  public BImage makeImage(byte[] imageData)
  {
    Image image = decode(imageData);
    if (image == null) throw new IllegalArgumentException("Cannot decode image");
    return register(image);
  }

  public BImage makeImage(double w, double h)
  {
    return register(new BufferedImage((int)Math.ceil(w), (int)Math.ceil(h), BufferedImage.TYPE_INT_ARGB));
  }

  public static AwtFontPeer peer(BFont font)
  {
    synchronized (fonts)
    {
      return fonts.computeIfAbsent(font, AwtFontPeer::new);
    }
  }

  public static Color peer(BColor c)
  {
    return new Color(c.getArgb(), true);
  }

  public static AwtImagePeer peer(BImage image)
  {
    synchronized (images)
    {
      AwtImagePeer p = images.get(image);
      if (p == null)
      {
        Image loaded = load(image);
        // an image that cannot be read shows as a blank placeholder
        p = new AwtImagePeer(loaded != null ? loaded : new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
        images.put(image, p);
      }
      return p;
    }
  }

  /** Quality rendering hints for one-off drawing (snapshots, exports). */
  public static void makeHighQuality(Graphics2D g)
  {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
  }

  private static BImage register(Image image)
  {
    BImage b = BImage.make("memory:" + memoryIds.incrementAndGet());
    synchronized (images) { images.put(b, new AwtImagePeer(image)); }
    return b;
  }

  private static Image load(BImage image)
  {
    if (image.isNull()) return null;
    try (InputStream in = image.getOrd().openStream())
    {
      return decode(in.readAllBytes());
    }
    catch (Exception e)
    {
      log.log(Level.FINE, "Cannot load image " + image, e);
      return null;
    }
  }

  private static Image decode(byte[] bytes)
  {
    try
    {
      return ImageIO.read(new ByteArrayInputStream(bytes));
    }
    catch (IOException e)
    {
      log.log(Level.FINE, "Cannot decode image", e);
      return null;
    }
  }

  /** Paints nothing: used while an image paint's image is not loaded yet. */
  public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

  private static final Map<BFont, AwtFontPeer> fonts = new WeakHashMap<>();
  private static final Map<BImage, AwtImagePeer> images = new WeakHashMap<>();
  private static final AtomicInteger memoryIds = new AtomicInteger();
  private static final Logger log = Logger.getLogger("gx.awt");
}
