package com.tridium.gx.micro.awt;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Simple utility class to pull out font information from a system installed true type
 * font and serialize metadata into a binary file.
 */
public class MicroFontWriter
{
    /**
     * Generate font files for the specified font name, in the specified out directory. Various characteristics of the
     * resulting font file can be specified, such as the font size(s) wanted and font weight (plain, bold, italic,
     * bold-italic), plus the maximum unicode code point to capture character widths for - this last param can really
     * reduce the size of generated files if tweaked to exclude large unicode character sets if one knows beforehand
     * what char sets (ie, latin, cyrillic, asian, etc) are needed.
     *
     * The sizes array may be, for example, { 10, 12, 14, 16 } and the boolean flags indicate if a plain, bold, italic
     * and/or bolditalic font file should be generated.
     *
     * The maxCodePoint indicates the highest code point to bother including in the font file, for example if code point
     * 256 is used, then characters from 0 to 256 will get included, ie latin characters, but not cyrillic, asian, etc.
     */
    public void generateFontFiles(Path outDir, String fontName, int[] sizes,
                                  boolean plain, boolean bold, boolean italic, boolean bolditalic,
                                  int maxCodePoint)
    {
        // Each size may produce up to four files, one per selected style, in the order plain,
        // bold, italic, bold italic.
        for (int i = 0; i < sizes.length; i++)
        {
            if (plain)
                generateFontFile(new Font(fontName, Font.PLAIN, sizes[i]), outDir, maxCodePoint);
            if (bold)
                generateFontFile(new Font(fontName, Font.BOLD, sizes[i]), outDir, maxCodePoint);
            if (italic)
                generateFontFile(new Font(fontName, Font.ITALIC, sizes[i]), outDir, maxCodePoint);
            if (bolditalic)
                generateFontFile(new Font(fontName, Font.BOLD | Font.ITALIC, sizes[i]), outDir, maxCodePoint);
        }
    }

    private void generateFontFile(Font font, Path outDir, int maxCodePoint)
    {
        try
        {
            FontInfo info = makeFontInfo(font, outDir);

            // FORMAT:
            //   u1    leading
            //   u1    height
            //   u1    ascent
            //   u1    descent
            //   char  max code point
            //   char  numGlyphs
            //   char  glyphs[numGlyphs]
            //   u1    widths[numGlyphs]

            header(info);
            characters(info, maxCodePoint);

            // FORMAT: The same font metrics again, measured at 72pt.
            // All integer data is bigendian.

            //   utf   psName           font.getPSName()
            //   u1    fl               fm.getLeading()
            //   u1    fh               fm.getHeight()
            //   u1    fa               fm.getAscent()
            //   u1    fd               fm.getDescent()
            //   char  max code point
            //   char  numGlyphs
            //   char  glyphs[numGlyphs]
            //   u1    widths[numGlyphs]

            pdf(info, maxCodePoint);

            // Closing also finishes the GZIP trailer; without it the file is not readable as gzip.
            // On an exception the stream is left open and the partial file remains.
            info.out.flush();
            info.out.close();
        }
        catch (Exception e)
        {
            // A failure for one font is printed and skipped, so the remaining sizes and styles are
            // still generated.
            e.printStackTrace();
        }
    }

    private FontInfo makeFontInfo(Font font, Path outDir) throws Exception
    {
        FontInfo info = new FontInfo();
        info.name = toStr(font);
        info.font = font;
        info.fm = Toolkit.getDefaultToolkit().getFontMetrics(info.font);
        // Creates the output directory and any missing parents before opening the stream.
        Files.createDirectories(outDir);
        // The file name comes from toStr, for example "bold italic 12pt Dialog.font", so one file
        // is written per size and style; an existing file of the same name is overwritten.
        info.out = new OutStream(new GZIPOutputStream(new FileOutputStream(outDir.resolve(info.name + ".font").toFile())));
        return info;
    }

    private void header(FontInfo info) throws Exception
    {
        int fl = info.fm.getLeading();
        int fh = info.fm.getHeight();
        int fa = info.fm.getAscent();
        int fd = info.fm.getDescent();

        info.out.u1(fl);
        info.out.u1(fh);
        info.out.u1(fa);
        info.out.u1(fd);
    }

    private void characters(FontInfo info, int maxCodePoint) throws Exception
    {
        List<Integer> displayableCodePoints = new ArrayList<>();
        List<Integer> displayableCharacterWidths = new ArrayList<>();

        for (int character = 0; character <= maxCodePoint; character++)
        {
            if (info.font.canDisplay(character))
            {
                int characterWidth = info.fm.charWidth(character);

                // Widths are stored unsigned in one byte, so a negative advance is written as its
                // magnitude rather than being wrapped by u1.
                if (characterWidth < 0)
                    characterWidth = characterWidth * -1;

                displayableCodePoints.add(character);
                displayableCharacterWidths.add(characterWidth);
            }
        }

        // Truncated to 16 bits by the char cast, so a maxCodePoint above 65535 is recorded modulo
        // 65536 while the loop still scans the full range; code points beyond 65535 also collide
        // in the glyph table.
        info.out.character((char) maxCodePoint);
        info.out.character((char) displayableCodePoints.size());
        for (int codePoint : displayableCodePoints)
        {
            info.out.character((char) codePoint);
        }

        // Widths follow all glyphs rather than being interleaved, in the same order as the code
        // point list, so entry i of each list describes the same character.
        for (int characterWidth : displayableCharacterWidths)
        {
            info.out.u1(characterWidth);
        }
    }

    /**
     * Writes the PostScript name, metrics and character widths of the font measured at 72pt.
     */
    private void pdf(FontInfo info, int maxCodePoint) throws Exception
    {
        // Metrics are measured again at 72pt, so widths there read directly as thousandths of an
        // em scaled by 72/1000; a 36pt-wide glyph at 72pt means half an em.
        Font f = new Font(info.font.getName(), info.font.getStyle(), 72);

        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
        String ps = f.getPSName();
        int fl = fm.getLeading();
        int fh = fm.getHeight();
        int fa = fm.getAscent();
        int fd = fm.getDescent();

        List<Integer> displayableCodePoints = new ArrayList<>();
        List<Integer> displayableCharacterWidths = new ArrayList<>();

        for (int character = 0; character <= maxCodePoint; character++)
        {
            if (f.canDisplay(character))
            {
                int characterWidth = fm.charWidth(character);

                // Same sign handling as characters so both sections store widths the same way.
                if (characterWidth < 0)
                    characterWidth = characterWidth * -1;

                displayableCodePoints.add(character);
                displayableCharacterWidths.add(characterWidth);
            }
        }

        // writeUTF prefixes a two-byte length and uses modified UTF-8, so the name must encode to
        // at most 65535 bytes or an exception aborts this file.
        info.out.utf(ps);
        info.out.u1(fl);
        info.out.u1(fh);
        info.out.u1(fa);
        info.out.u1(fd);
        info.out.character((char) maxCodePoint);
        info.out.character((char) displayableCodePoints.size());
        for (int codePoint : displayableCodePoints)
        {
            info.out.character((char) codePoint);
        }

        for (int characterWidth : displayableCharacterWidths)
        {
            info.out.u1(characterWidth);
        }
    }

    private class FontInfo
    {
        public String name;
        public Font font;
        public FontMetrics fm;
        public OutStream out;
    }

    private class OutStream extends DataOutputStream
    {
        public OutStream(OutputStream out)
        {
            super(out);
        }

        public void u1(int b) throws IOException
        {
            // Only the low 8 bits are kept, so any value above 255 or below 0 wraps; a width of
            // 300 is stored as 44 and a negative descent as its two's complement byte.
            write(0xFF & b);
        }

        /**
         * Writes the high byte first, big-endian like the rest of the stream.
         */
        public void u2(int b) throws IOException
        {
            write(0xFF & (b >> 8));
            write(0xFF & b);
        }

        public void character(char c) throws IOException
        {
            writeChar(c);
        }

        public void utf(String s) throws IOException
        {
            writeUTF(s);
        }
    }

    private String toStr(Font font)
    {
        return getStyle(font) + font.getSize() + "pt " + font.getName();
    }

    private String getStyle(Font font)
    {
        int s = font.getStyle();

        // Bold italic is tested first because the single-flag checks below would also match it.
        if ((s & (Font.BOLD | Font.ITALIC)) == (Font.BOLD | Font.ITALIC))
            return "bold italic ";

        if ((s & Font.ITALIC) == Font.ITALIC)
            return "italic ";

        if ((s & Font.BOLD) == Font.BOLD)
            return "bold ";

        return "";
    }
}
