package com.tridium.pdf;

/**
 * The standard CJK (Chinese, Japanese, Korean) CID fonts a PDF viewer supplies itself, so that
 * text beyond Latin characters can be shown without embedding a font. The "pdf.font" lexicon
 * entry names the font to use; each font has its character collection (ordering), its UCS-2
 * CMap encoding and the values of its font descriptor.
 */
public class PdfCidFontInfo
{
  /** The CJK font types; UNKNOWN when no CJK font applies. */
  public enum CJK
  {
    UNKNOWN("", "", "", "", "0", "[0 0 0 0]", ""),
    SIMPLIFIED_CHINESE("STSong-Light", "GB1", "UniGB-UCS2-H", "0 0 2 0 5 0 0 0 0 0 0 0", "6", "[-25 -254 1000 880]", "UnicodeBigUnmarked"),
    TRADITIONAL_CHINESE("MSung-Light", "CNS1", "UniCNS-UCS2-H", "0 0 2 0 5 0 0 0 0 0 0 0", "6", "[-160 -259 1015 888]", "UnicodeBigUnmarked"),
    JAPANESE("HeiseiMin-W3", "Japan1", "UniJIS-UCS2-H", "0 0 2 0 5 0 0 0 0 0 0 0", "6", "[-123 -257 1001 910]", "UnicodeBigUnmarked"),
    KOREAN("HYSMyeongJo-Medium", "Korea1", "UniKS-UCS2-H", "0 0 2 0 5 0 0 0 0 0 0 0", "6", "[0 -148 1001 880]", "UnicodeBigUnmarked");

    CJK(String fontName, String ordering, String encoding, String panose, String flags, String fontBox, String charset)
    {
      this.fontName = fontName;
      this.ordering = ordering;
      this.encoding = encoding;
      this.panose = panose;
      this.flags = flags;
      this.fontBox = fontBox;
      this.charset = charset;
    }

    final String fontName, ordering, encoding, panose, flags, fontBox, charset;
  }

  /**
   * Font info from a font description: the font name, as the "pdf.font" lexicon entry gives it.
   */
  public PdfCidFontInfo(String cidFontDesc)
  {
    type = cjkFontType(cidFontDesc);
    fontName = type == CJK.UNKNOWN ? "" : type.fontName;
  }

  public String getFontName() { return fontName; }
  public CJK getType() { return type; }

  /**
   * The CJK type a font description names (case and surrounding blanks ignored), or UNKNOWN.
   */
  public static CJK cjkFontType(String cidFontDesc)
  {
    if (cidFontDesc == null) return CJK.UNKNOWN;
    String name = cidFontDesc.trim();
    for (CJK t : CJK.values())
      if (t != CJK.UNKNOWN && t.fontName.equalsIgnoreCase(name))
        return t;
    return CJK.UNKNOWN;
  }

  /** The CMap name, which is both the Type0 font's /Encoding and the suffix of its base font. */
  public static String getEncodingForType(CJK type) { return type.encoding; }
  /** The /Ordering of the character collection (registry Adobe). */
  public static String getOrderingForType(CJK type) { return type.ordering; }
  public static String getPanoseForType(CJK type) { return type.panose; }
  public static String getFlagsForType(CJK type) { return type.flags; }
  public static String getFontBoxForType(CJK type) { return type.fontBox; }
  public static String getFontNameForType(CJK type) { return type.fontName; }
  /** The Java charset that text in this font is written in (two bytes a character, big endian). */
  public static String getFontEncodingForType(CJK type) { return type.charset; }

  private final CJK type;
  private final String fontName;
}
