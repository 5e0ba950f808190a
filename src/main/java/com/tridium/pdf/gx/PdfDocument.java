/*
 * Writes a PDF file in sequence to an OutputStream. start writes the header and each page is
 * written as the next one is added. end writes the catalog, page tree, font objects,
 * cross-reference table and trailer. Object numbers come from one counter, numObjects, shared by
 * pages, streams and fonts, with 1 and 2 reserved for the catalog and page tree. Every byte goes
 * through write or writeln, which advance offset so that markOffset can record where each object
 * starts for the xref table.
 */
package com.tridium.pdf.gx;

import com.tridium.gx.micro.MicroFontPeer;
import com.tridium.pdf.PdfCidFontInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.baja.gx.BFont;
import javax.baja.gx.Insets;
import javax.baja.gx.Size;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

public class PdfDocument
{

  public PdfDocument(OutputStream out)
  {
    this(out, 612, 792);
  }

  public PdfDocument(OutputStream out, int width, int height)
  {
    this.out = out;

    pages = new Vector<PdfPage>();
    xref = new Hashtable<Integer, Integer>();

    rootId = 1;
    pageTreeId = 2;
    numObjects = 3;

    fonts = new Vector<PdfObject>();
    fontHash = new Hashtable<String, Integer>();

    pageSize.set(width, height);

    // Prefers the PdfGraphicsSE implementation created reflectively from the pdf module; any
    // Throwable, including a missing class, falls back to the base PdfGraphics.
    try
    {
      graphics = (PdfGraphics)(Sys.newInstance("pdf", "com.tridium.pdf.gx.awt.se.PdfGraphicsSE"));
    }
    catch (Throwable e)
    {
      graphics = new PdfGraphics();
    }
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  public void start()
  {
    // Must be the first output, because offset starts at zero and every later xref entry is
    // counted from here.
    writeln("%PDF-" + version);
    byte[] binData = {'%', (byte)0xAA, (byte)0xAB, (byte)0xAC, (byte)0xAD, '\n'};
    write(binData);
  }
  
  public void end()
  {
    try
    {
      // The page in progress is written only when replaced or here, so pages still open at end
      // would otherwise never reach the file.
      if (currentPage != null)
        currentPage.toPdf();

      writeFooter();
      // Flushes but does not close the stream; the caller keeps ownership of it.
      out.flush();
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Pages
////////////////////////////////////////////////////////////////

  public PdfPage addNewPage()
  {
    try
    {
      // Writing the previous page before allocating the new id keeps page objects in creation
      // order, and the shared graphics is then retargeted to the new page.
      if (currentPage != null)
        currentPage.toPdf();
      
      currentPage = new PdfPage(this, numObjects++, 0);
      pages.add(currentPage);
      graphics.setPage(currentPage);

      return currentPage;
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public PdfPage getCurrentPage()
  {
    return currentPage;
  }

  /**
   * Pages are counted once created, so this is the 1-based number of the current page, or 0 before
   * addNewPage.
   */
  public int getCurrentPageNumber()
  {
    return pages.size();
  }

////////////////////////////////////////////////////////////////
// Page Size and Margins
////////////////////////////////////////////////////////////////

  public Size getPageSize() { return pageSize; }
  public void setPageSize(double width, double height) { pageSize.set(width, height); }

  public Insets getMargins() { return margins; }
  public void setMargins(double top, double left, double bottom, double right)
  {
    margins.set(top, left, bottom, right);
  }

////////////////////////////////////////////////////////////////
// Graphics
////////////////////////////////////////////////////////////////

  public PdfGraphics getGraphics()
  {
    return graphics;
  }

////////////////////////////////////////////////////////////////
// Streams
////////////////////////////////////////////////////////////////

  public PdfStream createStream()
  {
    // Each stream takes the next object number at creation, so ids are allocated even if the
    // stream is never written.
    return new PdfStream(this, numObjects++, 0);
  }

  public PdfImageStream createImageStream()
  {
    return new PdfImageStream(this, numObjects++, 0);
  }

  @Deprecated
  public PdfImageMaskStream createImageMaskStream()
  {
    return new PdfImageMaskStream(this, numObjects++, 0);
  }

////////////////////////////////////////////////////////////////
// Fonts
////////////////////////////////////////////////////////////////

  public int getFontId(BFont font)
  {
    // The cache key adds suffixes to the family name, so bold italic "Arial" becomes "ArialBI" and
    // each style is embedded once.
    String key = font.getName();
    if (font.isBold())
      key = key + "B";
    if (font.isItalic())
      key = key + "I";

    Integer i = fontHash.get(key);
    if (i == null)
    {
      PdfFont f = new PdfFont(font, this, numObjects, 0, Lexicon.make("pdf").getText("pdf.encoding"));
      // Each new font reserves three consecutive object numbers starting at its own id, for the
      // font and its related objects.
      numObjects += 3;
      fonts.add(f);
      fontHash.put(key, new Integer(f.getObjectId()));
      return f.getObjectId();
    }
    return i.intValue();
  }

  public int getFontId(MicroFontPeer f)
  {
    // Keys share fontHash with BFont names and reference names, so equal strings from different
    // sources map to the same font id.
    String key = f.getPostScriptName();

    Integer i = fontHash.get(key);
    if (i == null)
    {
      PdfFont pf = new PdfFont(f, this, numObjects, 0, Lexicon.make("pdf").getText("pdf.encoding"));
      numObjects += 3;
      fonts.add(pf);
      fontHash.put(key, new Integer(pf.getObjectId()));
      return pf.getObjectId();
    }
    return i.intValue();
  }

  public int getReferenceFontId(String name, PdfCidFontInfo.CJK cjkFont)
  {
    Integer i = fontHash.get(name);
    if (i == null)
    {
      PdfFontReference f = new PdfFontReference(this, numObjects, 0, cjkFont, Lexicon.make("pdf").getText("pdf.font"));
      numObjects += 3;
      fonts.add(f);
      fontHash.put(name, new Integer(f.getObjectId()));
      return f.getObjectId();
    }
    return i.intValue();
  }

  public int getPageTreeId() { return pageTreeId; }

  /**
   * Records the byte position reached so far; calling it immediately before an object's "N 0 obj"
   * line is what makes the xref entry point at that object.
   */
  public void markOffset(int objId)
  {
    xref.put(new Integer(objId), new Integer(offset));
  }

  /**
   * Writes, in order, the catalog, the page tree listing every page as an indirect reference with
   * its count, and all cached fonts, then the xref table and trailer. Fonts are written only here,
   * so a font requested on any page is emitted once at the end.
   */
  public void writeFooter() throws IOException
  {

    markOffset(rootId);
    writeln(rootId + " 0 obj");
    writeln("<< /Type /Catalog /Pages " + pageTreeId + " 0 R >>");
    writeln("endobj");

    String str = "<< /Type /Pages /Kids [";

    Enumeration<PdfPage> pageEnumeration = pages.elements();
    while (pageEnumeration.hasMoreElements())
    {
      PdfPage page = pageEnumeration.nextElement();
      str = str + page.getObjectId() + " " + page.getGenerationNum() + " R ";
    }

    str = str + "] /Count " + pages.size() + " >>";

    markOffset(pageTreeId);
    writeln(pageTreeId + " 0 obj");
    writeln(str);
    writeln("endobj");

    Enumeration<PdfObject> fontEnumeration = fonts.elements();
    while (fontEnumeration.hasMoreElements())
    {
      PdfObject fontObject = fontEnumeration.nextElement();

      if (fontObject instanceof PdfFontReference)
      {
        PdfFontReference f = (PdfFontReference)fontObject;
        f.toPdf();
      }
      else
      {
        PdfFont f = (PdfFont)fontObject;
        f.toPdf();
      }
    }

    // write xref and trailer
    int xrefOffset = offset;
    // The offset captured before this line is what startxref reports, so nothing may be written
    // between that capture and the xref keyword.
    writeln("xref");
    writeln("0 " + (xref.size() + 1));
    writeln("0000000000 65535 f ");
    // Ids never passed to markOffset are skipped, so the table lists one line per marked object
    // plus the free entry, which matches the count written above.
    for (int i = 1; i < numObjects; i++)
    {
      Integer value = xref.get(new Integer(i));
      if (value != null)
      {
        int off = value.intValue();
        // Pads to exactly ten digits by prefixing zeros and trimming from the front; e.g. offset
        // 1234 gives "00000000001234", and four deletions leave "0000001234".
        StringBuffer sb = new StringBuffer("0000000000" + off);
        while (sb.length() > 10) {
          sb.deleteCharAt(0);
        }
        writeln(sb.toString() + " 00000 n ");
      }
    }

    writeln("trailer");
    // The file identifier is built from a fresh digest on each call, and the same value fills both
    // slots of the ID array.
    writeln("<< /Size " + (xref.size()+1) +
            " /Root " + rootId + " 0 R" +
            " /ID " + createInfoId(createDocumentId())+ ">>");

    writeln("startxref");
    writeln(xrefOffset+"");
    writeln("%%EOF");

  }
  private static byte[] createDocumentId()
  {
    MessageDigest sha256;
    try
    {
      // The seed mixes the clock, free memory and a static counter, so two documents made in the
      // same millisecond still hash differently.
      sha256 = MessageDigest.getInstance("Sha-256");
    }
    catch (NoSuchAlgorithmException e)
    {
     throw new BajaRuntimeException(e);
    }
    long time = System.currentTimeMillis();

    long mem  = Runtime.getRuntime().freeMemory();
    String s = time+"+"+mem+"+"+(seq++);

    sha256.update(s.getBytes());
    return sha256.digest();
  }
  private static byte[] bytes = { 0x30,0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
                                  0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66 };
  /**
   * Uses only the first 16 digest bytes. Each byte is split into its high and low four bits, and
   * each is mapped through the bytes table to one character. Masking with 0x0F keeps the index in
   * 0..15 even for negative bytes, where the shift sign-extends. For example, 0x3C gives table[3]
   * and then table[12].
   */
  private static String createInfoId(byte[] id)
  {
    byte[] b =new byte[2];
    StringBuffer buf = new StringBuffer(90);
    buf.append('[');
    buf.append('<');
    for (int k=0; k<16; k++)
    {
      b[0] = bytes[(id[k]>>4) & 0x0F];
      b[1] = bytes[id[k] & 0x0F];
      buf.append(new String(b));
    }
    buf.append('>');
    buf.append('<');
    for (int k=0; k<16; k++)
    {
      b[0] = bytes[(id[k]>>4) & 0x0F];
      b[1] = bytes[id[k] & 0x0F];
      buf.append(new String(b));
    }
    buf.append('>');
    buf.append(']');
    return buf.toString();
  }

  /**
   * Starts at the load time of the class and rises by one per document id, so it only keeps
   * successive seeds distinct.
   */
  private static long seq = System.currentTimeMillis();
////////////////////////////////////////////////////////////////
// Streams
////////////////////////////////////////////////////////////////

  public void write(byte[] data)
  {
    try
    {
      // Offsets are counted before writing, so they stay aligned with the bytes handed to the
      // stream as long as each call succeeds.
      offset += data.length;
      out.write(data);
    } catch (IOException e) {
      throw new BajaRuntimeException(e);
    }
  }

  public void write(String str)
  {
    try {
      // Counts characters rather than encoded bytes, so offsets match the output only when each
      // character encodes to one byte.
      offset += str.length();
      out.write(str.getBytes());
    } catch (IOException e) {
      throw new BajaRuntimeException(e);
    }
  }

  public void writeln(String str) {
    try {
      offset += str.length() + 1;
      out.write(str.getBytes());
      out.write('\n');
    } catch (IOException e) {
      throw new BajaRuntimeException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final String version = "1.4";

  private PdfGraphics graphics;

  private OutputStream out;
  /**
   * Running count of bytes written since start; markOffset stores it for xref entries and
   * writeFooter reports it after startxref.
   */
  private int offset;

  /**
   * Maps object number to byte offset; only marked objects appear, and its size sets both the xref
   * count and the trailer /Size.
   */
  private Hashtable<Integer, Integer> xref;
  
  /**
   * Next unused object number; ids below it have been handed out, and the xref loop scans from 1
   * up to it.
   */
  private int numObjects;
  private int rootId;
  private int pageTreeId;

  private Vector<PdfObject> fonts;
  private Hashtable<String, Integer> fontHash;

  private Vector<PdfPage> pages;
  private PdfPage currentPage;

  private Size pageSize = new Size(612, 792);  // US letter size, in points.
  private Insets margins = new Insets(36, 36, 36, 36);  // 1/2" margins, in points.

}
