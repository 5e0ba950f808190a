/*
 * Reads an image's pixel size once, in the constructor, and keeps it as a Size. processFile opens
 * the file's stream and sends SVG files to a StAX pass that reads the width and height attributes
 * of the svg element. Every other file goes to readDimensions, which recognises GIF, JPEG, PNG,
 * BMP and TIFF from their leading bytes and reads the size fields from the header through readInt.
 * SVG lengths with units are turned into pixels by toPixels. The XML factory is shared by all
 * instances, built once and set to resolve entities through a resolver that returns null and to
 * read no DTDs.
 */
package com.tridium.gx.micro;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.file.types.image.BSvgFile;
import javax.baja.gx.Size;
import javax.baja.nre.util.TextUtil;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the pixel dimensions of an image file from its header
 * (GIF, JPEG, PNG, BMP, TIFF) or from the root element of an SVG file.
 */
public class MicroImageInfo
{
  public MicroImageInfo(BIFile file)
    throws IOException
  {
    // An XMLStreamException from SVG parsing is printed and swallowed, which leaves dimensions
    // null, so getDimensions can then return null; an IOException still reaches the caller.
    try
    {
      processFile(file);
    }
    catch(XMLStreamException e)
    {
      e.printStackTrace();
    }
  }

  public Size getDimensions() { return dimensions; }

  private void processFile(BIFile file)
    throws IOException, XMLStreamException
  {
    InputStream is = null;
    try
    {
      is = file.getStore().getInputStream();
      if (file instanceof BSvgFile)
      {
        dimensions = readDimensionsSvg(is);
      }
      else
      {
        dimensions = readDimensions(is);
      }
    }
    finally
    {
      // Closed in finally, so the stream is released whether reading succeeds, returns early or
      // throws.
      if (is != null) is.close();
    }
  }

  private Size readDimensions(InputStream is)
    throws IOException
  {
    // The first three bytes are read before the format is known, and each branch below counts them
    // as already consumed when it skips to its size fields.
    int firstByte  = is.read();
    int secondByte = is.read();
    int thirdByte  = is.read();
    // -1 marks a side that was not found; an unrecognised format returns Size(-1, -1).
    double width   = -1;
    double height  = -1;

    if (firstByte == 'G' && secondByte == 'I' && thirdByte == 'F')
    {
      // GIF 87a and GIF89a
      is.skip(3);
      // Three bytes read plus three skipped puts the stream at offset 6, so width and height are
      // the little-endian 16-bit values at bytes 6–7 and 8–9.
      width  = readInt(is, 2, false);

      height = readInt(is, 2, false);
    }
    else if (firstByte == 0xFF && secondByte == 0xD8)
    {
      // JPEG: walk the segments until a start-of-frame marker
      while (thirdByte == 0xFF)
      {
        // thirdByte held the 0xFF prefix of a segment; this reads its marker byte, then the
        // big-endian segment length, which counts its own two bytes.
        int marker = is.read();
        int len    = readInt(is, 2, true);
        // Markers 192, 193 and 194 (0xC0–0xC2) are start-of-frame segments; after the one-byte
        // precision they store height before width.
        if (marker == 192 || marker == 193 || marker == 194)
        {
          is.skip(1);
          height = readInt(is, 2, true);
          width  = readInt(is, 2, true);
          return new Size(width, height);
        }

        // Skips the rest of this segment (len includes the two length bytes just read) and reads
        // the next byte. If that byte is not 0xFF, or read returned -1 at end of stream, the loop
        // stops and the -1 sizes are returned.
        is.skip(len - 2);
        thirdByte = is.read();
      }
    }
    else if (firstByte == 0x89 && secondByte == 'P' && thirdByte == 'N')
    {
      // PNG
      is.skip(15);
      // Three bytes read plus 15 skipped puts the stream at offset 18, so width is the big-endian
      // pair at bytes 18–19. After skipping 2, height is bytes 22–23. These are the low halves of
      // the 32-bit header fields at offsets 16 and 20.
      width  = readInt(is, 2, true);

      is.skip(2);
      height = readInt(is, 2, true);

      return new Size(width, height);
    }
    else if (firstByte == 'B' && secondByte == 'M')
    {
      // BMP
      is.skip(15);
      // Same offsets as the PNG branch (bytes 18–19 and 22–23) but little-endian, so the low
      // halves of the BMP header's 32-bit width and height fields are read.
      width  = readInt(is, 2, false);

      is.skip(2);
      height = readInt(is, 2, false);

      return new Size(width, height);
    }
    else
    {
      int fourthByte = is.read();
      // 'MM' marks big-endian TIFF byte order and 'II' little-endian, each followed by the magic
      // number 42 written in that order.
      if ((firstByte == 'M' && secondByte == 'M' && thirdByte == 0 && fourthByte == 42) ||
         (firstByte == 'I' && secondByte == 'I' && thirdByte == 42 && fourthByte == 0))
      {
        // TIFF
        boolean bigEndian = firstByte == 'M';
        int ifd           = 0;
        // The first IFD offset is counted from the start of the file; 8 header bytes have been
        // read, so skipping ifd - 8 lands on the entry count.
        ifd = readInt(is, 4, bigEndian);

        is.skip(ifd - 8);
        int entries = readInt(is, 2, bigEndian);
        // Each 12-byte IFD entry holds a tag, a type, a count and a 4-byte value field. The loop
        // returns as soon as both tag 256 (width) and tag 257 (height) have been seen, and falls
        // through with -1 for any side that is missing.
        for (int i = 1; i <= entries; i++)
        {
          int tag       = readInt(is, 2, bigEndian);
          int fieldType = readInt(is, 2, bigEndian);
          long count    = readInt(is, 4, bigEndian);
          int valOffset;
          // Types 3 and 8 are 16-bit values stored in the first two bytes of the value field, so
          // the two padding bytes are skipped to stay aligned on the next entry.
          if ((fieldType == 3 || fieldType == 8))
          {
            valOffset = readInt(is, 2, bigEndian);

            is.skip(2);
          }
          else
          {
            valOffset = readInt(is, 4, bigEndian);
          }
          if (tag == 256) width       = valOffset;
          else if (tag == 257) height = valOffset;

          if (width != -1 && height != -1)
            return new Size(width, height);
        }
      }
    }
    return new Size(width, height);
  }

  private int readInt(InputStream is, int noOfBytes, boolean bigEndian)
    throws IOException
  {
    int ret   = 0;
    // Big-endian reading starts at the highest byte position and moves down 8 bits per byte,
    // little-endian the reverse: bytes 0x01 0x02 give 258 big-endian and 513 little-endian.
    int shift = bigEndian ? (noOfBytes - 1) * 8 : 0;
    int step  = bigEndian ? -8 : 8;

    for (int i = 0; i < noOfBytes; i++)
    {
      ret |= (is.read() << shift);
      shift += step;
    }
    return ret;
  }

  @Override
  public String toString()
  {
    // Gives "null" when no dimensions were read.
    return "" + this.dimensions;
  }

  public Size readDimensionsSvg(InputStream in)
          throws XMLStreamException, IOException
  {
    XMLStreamReader parser = getFactory().createXMLStreamReader(in);

    try
    {
      double width      = 1;
      double height     = 1;
      boolean widthFound  = false;
      boolean heightFound = false;

      // Reads events until a svg start element has supplied width or height, or the document ends;
      // a side that is not given stays 1.
      while (!widthFound && !heightFound)
      {
        int event = 0;

        event = parser.next();

        if (event == XMLStreamReader.END_DOCUMENT)
        {
          break;
        }

        // The element name is compared lower-cased, so SVG or Svg also match.
        if (event == XMLStreamReader.START_ELEMENT && parser.getLocalName().toLowerCase().equals("svg"))
        {
          String widthString  = parser.getAttributeValue(null, "width");
          String heightString = parser.getAttributeValue(null, "height");

          if (widthString != null)
          {
            width      = parseSvgDimensionAttribute(widthString);
            widthFound = true;
          }

          if (heightString != null)
          {
            height      = parseSvgDimensionAttribute(heightString);
            heightFound = true;
          }
        }
      }
      return new Size(width, height);
    }
    finally
    {
      // The reader is closed on every exit; the stream itself is left to the caller, as
      // processFile does.
      parser.close();
    }
  }

  private int parseSvgDimensionAttribute(String attrStr)
  {
    try
    {
      // Rounds half up to whole pixels: 10.4 gives 10 and 10.5 gives 11. Any parse failure, such
      // as a percentage like "100%", yields 1.
      return (int)(toPixels(attrStr) + 0.5);
    }
    catch (Exception e)
    {
      if (LOG.isLoggable(Level.FINE))
        LOG.log(Level.FINE, "Cannot parse double", e);
      return 1;
    }
  }

  public static double toPixels(String attrStr)
  {
    // The unit suffix is matched lower-cased, and the number is the text before the unit's first
    // letter, scaled to 96-per-inch pixels: "12pt" gives 12*4/3 = 16, and "2.54cm" and "1in" both
    // give 96. A value with no unit is parsed as plain pixels, and unparseable text throws
    // NumberFormatException.
    String withUnits = attrStr.toLowerCase();
    if (withUnits.endsWith("px"))
    {
      return Double.parseDouble(TextUtil.split(withUnits, 'p')[0]);
    }
    else if (withUnits.endsWith("pt"))
    {
      return Double.parseDouble(TextUtil.split(withUnits, 'p')[0])*4/3;
    }
    else if (withUnits.endsWith("pc"))
    {
      return Double.parseDouble(TextUtil.split(withUnits, 'p')[0])*16;
    }
    else if (withUnits.endsWith("em"))
    {
      return Double.parseDouble(TextUtil.split(withUnits, 'e')[0])*12;
    }
    else if (withUnits.endsWith("ex"))
    {
      return Double.parseDouble(TextUtil.split(withUnits, 'e')[0])*6;
    }
    else if (withUnits.endsWith("in"))
    {
      return Double.parseDouble(TextUtil.split(withUnits, 'i')[0])*96;
    }
    else if (withUnits.endsWith("cm"))
    {
      return Double.parseDouble(TextUtil.split(withUnits, 'c')[0])*96/2.54;
    }
    else if (withUnits.endsWith("mm"))
    {
      return Double.parseDouble(TextUtil.split(withUnits, 'm')[0])*96/25.4;
    }
    else
    {
      return Double.parseDouble(withUnits);
    }
  }

  /**
   * Installed on the shared factory; returns null for every entity request without opening
   * anything itself.
   */
  private static class MyXMLResolver implements XMLResolver
  {
    @Override
    public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
      throws XMLStreamException
    {
      return null;
    }
  }

  /**
   * The factory is cached in a static field; it is built, configured and read under the class lock,
   * so only one is ever built and no caller sees it before it is configured.
   */
  public XMLInputFactory getFactory()
  {
    synchronized (MicroImageInfo.class)
    {
    if (factory != null)
      return factory;

    factory = XMLInputFactory.newInstance();

    // disable entity resolution
    factory.setXMLResolver(new MyXMLResolver());

    // disable DTDs, validation, namespaces, entity replacement and coalescing
    factory.setProperty("javax.xml.stream.supportDTD",               Boolean.FALSE);
    factory.setProperty("javax.xml.stream.isValidating",             Boolean.FALSE);
    factory.setProperty("javax.xml.stream.isNamespaceAware",         Boolean.FALSE);
    factory.setProperty("javax.xml.stream.isReplacingEntityReferences", Boolean.FALSE);
    factory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
    factory.setProperty("javax.xml.stream.isCoalescing",             Boolean.FALSE);

    return factory;
    }
  }
  /**
   * Set once by processFile; null if SVG parsing threw.
   */
  private Size dimensions;

  private static Logger LOG = Logger.getLogger("gx.image");
  /**
   * Shared by all instances; read and written only inside getFactory's class lock.
   */
  private static XMLInputFactory factory;
}
