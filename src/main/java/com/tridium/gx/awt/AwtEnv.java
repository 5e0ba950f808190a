package com.tridium.gx.awt;

import com.tridium.gx.GxEnv;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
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
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * AwtEnv is the graphics environment over AWT: it keeps the AWT peers of fonts, colors and
 * images. An image's pixels come from the bytes its ord names, decoded when the peer is made;
 * a memory image (made from bytes or a size) keeps its own pixels. A GIF of several frames gets a
 * GifAnimator.
 */
public abstract class AwtEnv
  extends GxEnv
{
  /** A graphics drawing on the given AWT surface. */
  public abstract Graphics makeGraphics(Graphics2D g);

  public BImage makeImage(byte[] imageData)
  {
    ImageData data = decode(imageData);
    if (data == null) throw new IllegalArgumentException("Cannot decode image");
    return register(data);
  }

  public BImage makeImage(double w, double h)
  {
    return register(new ImageData(new BufferedImage((int)Math.ceil(w), (int)Math.ceil(h), BufferedImage.TYPE_INT_ARGB)));
  }

  /** The image greyed as a disabled widget shows it (DisabledImageFactory), made once an image. */
  public static BImage makeDisabledImage(BImage image)
  {
    synchronized (disabled)
    {
      return disabled.computeIfAbsent(image, i -> register(new ImageData(DisabledImageFactory.convert(peer(i).image()))));
    }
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
        ImageData loaded = load(image);
        // an image that cannot be read shows as a blank placeholder
        p = loaded != null ? new AwtImagePeer(loaded) : new AwtImagePeer(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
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

  private static BImage register(ImageData data)
  {
    BImage b = BImage.make("memory:" + memoryIds.incrementAndGet());
    synchronized (images) { images.put(b, new AwtImagePeer(data)); }
    return b;
  }

  private static ImageData load(BImage image)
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

  private static ImageData decode(byte[] bytes)
  {
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)))
    {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
      if (!readers.hasNext()) return null;
      ImageReader reader = readers.next();
      reader.setInput(in);
      try
      {
        GifAnimator animator = reader.getFormatName().equalsIgnoreCase("gif") && reader.getNumImages(true) > 1 ? gifAnimator(reader) : null;
        ImageData data = new ImageData(animator != null ? animator.getAnimatedImage() : reader.read(0));
        data.animator = animator;
        return data;
      }
      finally
      {
        reader.dispose();
      }
    }
    catch (IOException e)
    {
      log.log(Level.FINE, "Cannot decode image", e);
      return null;
    }
  }

  /**
   * The frames of a GIF as they show: each drawn at its place over what the one before left (its
   * place cleared after a frame to be restored to the background), with its delay in ms, and the
   * loop count of the NETSCAPE2.0 extension (0: for ever).
   */
  private static GifAnimator gifAnimator(ImageReader reader)
    throws IOException
  {
    IIOMetadataNode screen = node((IIOMetadataNode)reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
    BufferedImage canvas = new BufferedImage(Integer.parseInt(screen.getAttribute("logicalScreenWidth")),
      Integer.parseInt(screen.getAttribute("logicalScreenHeight")), BufferedImage.TYPE_INT_ARGB);
    GifAnimator animator = new GifAnimator();
    animator.frames = new GifAnimator.Frame[reader.getNumImages(false)];
    for (int i = 0; i < animator.frames.length; ++i)
    {
      IIOMetadataNode meta = (IIOMetadataNode)reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
      IIOMetadataNode at = node(meta, "ImageDescriptor"), control = node(meta, "GraphicControlExtension"), apps = node(meta, "ApplicationExtensions");
      BufferedImage image = reader.read(i);
      int x = Integer.parseInt(at.getAttribute("imageLeftPosition")), y = Integer.parseInt(at.getAttribute("imageTopPosition"));
      Graphics2D g = canvas.createGraphics();
      g.drawImage(image, x, y, null);
      GifAnimator.Frame frame = new GifAnimator.Frame();
      frame.image = new BufferedImage(canvas.getColorModel(), canvas.copyData(null), false, null);
      // a delay of 0 or 10 ms shows for 100 ms, as browsers show it
      int delay = control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
      frame.delay = delay <= 10 ? 100 : delay;
      animator.duration += frame.delay;
      animator.frames[i] = frame;
      if (control != null && control.getAttribute("disposalMethod").equals("restoreToBackgroundColor"))
      {
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(x, y, image.getWidth(), image.getHeight());
      }
      g.dispose();
      for (int j = 0; apps != null && j < apps.getLength(); ++j)
      {
        IIOMetadataNode app = (IIOMetadataNode)apps.item(j);
        byte[] b = (byte[])app.getUserObject();
        if (app.getAttribute("applicationID").equals("NETSCAPE") && app.getAttribute("authenticationCode").equals("2.0") && b != null && b.length >= 3)
          animator.loopCount = (b[1] & 0xff) | (b[2] & 0xff) << 8;
      }
    }
    return animator;
  }

  private static IIOMetadataNode node(IIOMetadataNode parent, String name)
  {
    for (int i = 0; i < parent.getLength(); ++i)
      if (parent.item(i).getNodeName().equals(name)) return (IIOMetadataNode)parent.item(i);
    return null;
  }

  /** Paints nothing: used while an image paint's image is not loaded yet. */
  public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

  private static final Map<BFont, AwtFontPeer> fonts = new WeakHashMap<>();
  private static final Map<BImage, AwtImagePeer> images = new WeakHashMap<>();
  private static final Map<BImage, BImage> disabled = new WeakHashMap<>();
  private static final AtomicInteger memoryIds = new AtomicInteger();
  private static final Logger log = Logger.getLogger("gx.awt");
}
