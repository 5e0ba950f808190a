/*
 * Turns a BFont into MicroFont metrics by reading a gzip-compressed font file and memoizing the
 * result per BFont. At class load the static block scans the microFont folder under the shared
 * user home, each module's microFont folder and the fonts module into name-to-file maps, which
 * later lookups search in that order. File names encode style, whole-point size and family. The
 * same scan collects the available plain Arial sizes that getSubstitute falls back on.
 */
package com.tridium.gx.micro;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BFont;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Sys;

/**
 * The MicroFontReader class reads the requested font data from MicroFont files and caches the
 * font data it has read.
 *
 */
public class MicroFontReader
{

  /**
   * Reads MicroFont details from MicroFont cache or MicroFont files based on the given font object.
   */
  public static MicroFont read(BFont font)
  {
    // Example: a bold italic 12.5pt Arial font maps to "bold italic 12pt Arial.font".
    String fileName = createFileName(font); // [bold ][italic ]<font size>pt <font name>.font

    // A font whose file is missing or unreadable is never stored, so each later call searches
    // again and returns null again.
    MicroFont mfont = cache.get(font);
    if (mfont == null)
    {
      // Truncated to whole points, matching the size in the file name.
      int size = (int) font.getSize();
      int style = font.getStyle();
      mfont = new MicroFont(font.getName(), style, size, fileName);
      BOrd ord = findFontFile(fileName);

      if (ord == null)
      {
        if (MicroEnv.logger.isLoggable(Level.FINE))
        {
          MicroEnv.logger.log(Level.FINE, fileName + " not found");
        }
        return null;
      }
      if (MicroEnv.logger.isLoggable(Level.FINE))
      {
        MicroEnv.logger.log(Level.FINE, "Found " + ord.toString());
      }
      BIFile file = (BIFile)ord.get();
      try (InStream in =
                  new InStream(new BufferedInputStream(new GZIPInputStream(file.getInputStream()))))
      {
        // Layout read below: four screen metric bytes, a highest code point, a count of
        // displayable code points, that many code points, one width byte for each, then a UTF
        // PostScript name and the same block again for PDF.
        mfont.leading = in.u1();
        mfont.height = in.u1();
        mfont.ascent = in.u1();
        mfont.descent = in.u1();

        // character() reads a two-byte big-endian unsigned value. Adding one makes the stored
        // highest code point a valid index, so a stored 126 gives a 127-entry array.
        int totalCodePointCount = in.character() + 1;
        int displayableCodePointCount = in.character();
        int[] displayableCodePoints = new int[displayableCodePointCount];
        for (int i = 0; i < displayableCodePointCount; i++)
        {
          displayableCodePoints[i] = in.character();
        }

        int averageDisplayableCharacterWidth = 0;
        mfont.characterWidths = new byte[totalCodePointCount];
        for (int i = 0; i < displayableCodePoints.length; i++)
        {
          // Widths come in the same order the displayable code points were listed.
          byte width = (byte)in.u1();
          averageDisplayableCharacterWidth += width;
          mfont.characterWidths[displayableCodePoints[i]] = width;
        }
        // Integer division, so widths summing to 1003 over 100 code points average to 10.
        mfont.averageDisplayableCharacterWidth = averageDisplayableCharacterWidth / displayableCodePoints.length;

        mfont.psName = in.utf();
        mfont.pdfLeading = in.u1();
        mfont.pdfHeight = in.u1();
        mfont.pdfAscent = in.u1();
        mfont.pdfDescent = in.u1();

        int totalPDFCodePointCount = in.character() + 1;
        int displayablePDFCodePointCount = in.character();
        int[] displayablePDFCodePoints = new int[displayablePDFCodePointCount];
        for (int i = 0; i < displayablePDFCodePointCount; i++)
        {
          displayablePDFCodePoints[i] = in.character();
        }

        int averageDisplayablePDFCharacterWidth = 0;
        mfont.pdfCharacterWidths = new byte[totalPDFCodePointCount];
        for (int i = 0; i < displayablePDFCodePoints.length; i++)
        {
          byte width = (byte)in.u1();
          averageDisplayablePDFCharacterWidth += width;
          mfont.pdfCharacterWidths[displayablePDFCodePoints[i]] = width;
        }
        mfont.averageDisplayablePDFCharacterWidth = averageDisplayablePDFCharacterWidth / displayablePDFCodePoints.length;

        // Cached only after both blocks parse. An IOException part way through leaves the cache
        // untouched.
        cache.put(font, mfont);
        if (MicroEnv.logger.isLoggable(Level.FINER))
        {
          MicroEnv.logger.log(Level.FINER, fileName + " added to cache");
        }
      }
      catch (IOException e)
      {
        MicroEnv.logger.log(Level.WARNING, "Failed to read " + fileName, e);
        return null;
      }
    }
    else if (MicroEnv.logger.isLoggable(Level.FINER))
    {
      MicroEnv.logger.log(Level.FINER, fileName + " loaded from cache");
    }
    return mfont;
  }


  /**
   * Shared user home files win over module files, and both win over the fonts module, so a file
   * placed in the user folder overrides a shipped one of the same name.
   */
  private static BOrd findFontFile(String fileName)
  {
    BIFile fontFile = sharedUserHomeFontFiles.get(fileName);
    if (fontFile != null)
    {
      return fontFile.getAbsoluteOrd();
    }
    fontFile = moduleFontFiles.get(fileName);
    if (fontFile != null)
    {
      return fontFile.getAbsoluteOrd();
    }
    fontFile = defaultFontFiles.get(fileName);
    if (fontFile != null)
    {
      return fontFile.getAbsoluteOrd();
    }
    return null;
  }

  private static void getAvailableFontFiles()
  {
    // A set, so a size found in several places counts once.
    HashSet<Integer> tempPlainArialSizes = new HashSet<>();
    File microFontFolder =
        Sys.getNiagaraSharedUserHome().toPath().resolve("microFont/").toFile();
    FilePath microFontFilePath = BFileSystem.INSTANCE.localFileToPath(microFontFolder);
    if (BFileSystem.INSTANCE.findFile(microFontFilePath) != null)
    {
      BOrd sharedUserHomeOrd = BFileSystem.INSTANCE.localFileToOrd(microFontFolder);
      BIDirectory directory = (BIDirectory) sharedUserHomeOrd.get();
      for (BIFile file : directory.listFiles())
      {
        if (file.getExtension().equals("font"))
        {
          sharedUserHomeFontFiles.put(file.getFileName(), file);
          if (file.getFileName().endsWith("Arial.font") && !file.getFileName().contains("bold")
              && !file.getFileName().contains("italic"))
          {
            // The number before "pt" is the size, so "14pt Arial.font" adds 14.
            tempPlainArialSizes.add(Integer.parseInt(file.getFileName().split("pt")[0]));
          }
        }
      }
    }


    for (String moduleName : Sys.getRegistry().getDefs("microFont"))
    {
      // The fonts module is skipped here and read separately below as the lowest-priority source.
      if (!moduleName.equals("fonts"))
      {
        try
        {
          BOrd ord = BOrd.make("module://" + moduleName + "/microFont");
          BIDirectory directory = (BIDirectory)ord.get();
          for (BIFile file : directory.listFiles())
          {
            if (file.getExtension().equals("font"))
            {
              // get a key, check if it is in the hash map already
              String key = file.getFileName();
              // When two modules ship the same file name, the first module scanned keeps it.
              if (moduleFontFiles.get(key) != null)
              {
                MicroEnv.logger.log(Level.INFO, "Ignoring duplicate " + key
                                + " found in module://" + moduleName + "/microFont");
              }
              else
              {
                moduleFontFiles.put(key, file);
                if (file.getFileName().endsWith("Arial.font") && !file.getFileName().contains("bold")
                    && !file.getFileName().contains("italic"))
                {
                  tempPlainArialSizes.add(Integer.parseInt(file.getFileName().split("pt")[0]));
                }
              }
            }
          }
        }
        catch (UnresolvedException e)
        {
          // A module registered for microFont but lacking the folder is logged and skipped, not
          // fatal.
          MicroEnv.logger.log(Level.INFO, "microFont folder missing from module://"
                          + moduleName, e);
        }
      }
    }
    BOrd defaultFontsOrd;
    try
    {
      defaultFontsOrd = BOrd.make("module://fonts/microFont");
      BIDirectory directory = (BIDirectory)defaultFontsOrd.get();
      for (BIFile file : directory.listFiles())
      {
        defaultFontFiles.put(file.getFileName(), file);
        if (file.getFileName().endsWith("Arial.font") && !file.getFileName().contains("bold")
            && !file.getFileName().contains("italic"))
        {
          tempPlainArialSizes.add(Integer.parseInt(file.getFileName().split("pt")[0]));
        }
      }
    }
    catch (UnresolvedException e)
    {
      MicroEnv.logger.log(Level.SEVERE, "Default fonts module not found (module://fonts)", e);
    }
    // Sorted ascending, so getSubstitute can take the first size not below the request.
    plainArialSizes = tempPlainArialSizes.toArray(new Integer[0]);
    Arrays.sort(plainArialSizes);
  }

  /**
   * Creates a file name for a font file based on the given font attributes.
   */
  private static String createFileName(BFont font)
  {
    String fileName = ((int) font.getSize()) + "pt " + font.getName();
    if (font.isItalic())
    {
      // Italic is prefixed first and bold after it, giving "bold italic" order when both apply.
      fileName = "italic " + fileName;
    }
    if (font.isBold())
    {
      fileName = "bold " + fileName;
    }
    return fileName + ".font";
  }

  /**
   * Reads information from MicroFont files based on the position of data (Big Endian). MicroFont files use Big Endian
   * to represent their data.
   */
  private static class InStream extends DataInputStream
  {
    public InStream(InputStream stream)
    {
      super(stream);
    }

    public int u1() throws IOException
    {
      // Masks to an unsigned value, so the byte 0xC8 yields 200.
      return 0xFF & read();
    }

    public int u2() throws IOException
    {
      return (0xFF & read()) << 8 |
             (0xFF & read());
    }

    public char character() throws IOException
    {
      return readChar();
    }

    public String utf() throws IOException
    {
      return readUTF();
    }

  }

  /**
   * Picks a replacement whose file exists. It tries Courier New for monospaced or Courier, then
   * the plain style of the same family for bold or italic, then plain Arial. Example: with Arial
   * files at 8, 12 and 16, a 10pt font becomes 12pt Arial and a 20pt font becomes 16pt Arial.
   * MicroEnv stores the result per font, so this runs once for each missing font.
   */
  public static BFont getSubstitute(BFont font)
  {
    // if monospaced, try checking courier new
    if (font.getName().equals("monospaced") || font.getName().equals("Courier"))
    {
      // Keeps the requested size and style, so a bold 10pt monospaced font first tries "bold 10pt
      // Courier New.font".
      BFont substitute = BFont.make("Courier New", font.getSize(), font.getStyle());
      if (findFontFile(createFileName(substitute)) != null)
      {
        return substitute;
      }
    }
    // if bold or italic, try checking the plain font
    if (font.isBold() || font.isItalic())
    {
      BFont substitute = BFont.make(font.getName(), font.getSize(), 0);
      if (findFontFile(createFileName(substitute)) != null)
      {
        return substitute;
      }
    }
    // else, just attempt to substitute in a plain arial font
    for (int i = 0; i < plainArialSizes.length; i++)
    {
      if (plainArialSizes[i] >= (int) font.getSize())
      {
        return BFont.make("Arial", plainArialSizes[i], 0);
      }
    }
    return BFont.make("Arial", plainArialSizes[plainArialSizes.length - 1], 0);
  }

  /** Stores the read font data from the font files. */
  private static ConcurrentHashMap<BFont, MicroFont> cache = new ConcurrentHashMap<>();

  /**
   * Written only by the static block during class initialization and only read afterwards.
   */
  private static HashMap<String, BIFile> sharedUserHomeFontFiles = new HashMap<>();
  private static HashMap<String, BIFile> moduleFontFiles = new HashMap<>();
  private static HashMap<String, BIFile> defaultFontFiles = new HashMap<>();

  private static Integer[] plainArialSizes;

  static {
      // Runs once, when the class is first initialized, so the maps reflect the folders at that
      // moment and files added later are not found.
      getAvailableFontFiles();
  }
}
